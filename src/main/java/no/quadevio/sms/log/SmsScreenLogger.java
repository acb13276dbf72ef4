package no.quadevio.sms.log;

import no.quadevio.sms.SmsLogger;

/**
 * Implementation of the SmsLogger interface, logging to the screen/console. If
 * used in a command line environment, the logged events will appear on
 * "standard out". The logging is not synchronized with this implementation.
 */
public class SmsScreenLogger implements SmsLogger {
	/**
	 * Main logging method, puts the supplied message on the screen/console.
	 * 
	 * @param message The string specifying the message to log.
	 */
	public void log(String message) {
		// A null message prints as the text null; this class adds no lock of its own.
		System.out.println(message);
	}
}
