package no.quadevio.sms.log;

import no.quadevio.sms.SmsLogger;

/**
 * Implementation of the SmsLogger interface, ignoring all input. The logging
 * is not synchronized with this implementation.
 */
public class SmsSinkLogger implements SmsLogger {
	/**
	 * Empty implementation.
	 */
	public void log(String message) {
		// do nothing, this implementation swallows all logged messages
	}
}
