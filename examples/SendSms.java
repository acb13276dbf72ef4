/*
 * Sends one message through the gateway and prints the events that come back, until stopped.
 * Run after the build: java -cp target/classes examples/SendSms.java HOST PORT USERNAME PASSWORD RECIPIENT MESSAGE [MMS-DIRECTORY]
 */

import no.quadevio.sms.Sms;
import no.quadevio.sms.SmsEvent;
import no.quadevio.sms.SmsEventListener;
import no.quadevio.sms.component.SmsTransceiver;
import no.quadevio.sms.event.SmsDeliveredEvent;
import no.quadevio.sms.event.SmsDeliveryFailedEvent;
import no.quadevio.sms.event.SmsReceivedEvent;
import no.quadevio.sms.event.SmsSendingFailedEvent;
import no.quadevio.sms.log.SmsScreenLogger;

/**
 * Six arguments are required and a seventh, an MMS directory, is optional; with fewer than six the
 * usage line is printed and the process exits with code 2.
 */
public class SendSms {

	public static void main(String[] args) {
		if (args.length < 6) {
			System.err.println("Usage: java -cp target/classes examples/SendSms.java HOST PORT USERNAME PASSWORD RECIPIENT MESSAGE [MMS-DIRECTORY]");
			System.exit(2);
		}
		SmsTransceiver transceiver = SmsTransceiver.getInstance();
		// The listener is registered before initialize and send, so it is in place before any
		// message goes out. Event types other than the four tested below print nothing.
		transceiver.addSmsEventListener(new SmsEventListener() {
			public void eventHappened(SmsEvent e) {
				if (e instanceof SmsReceivedEvent) {
					Sms sms = ((SmsReceivedEvent) e).getSms();
					// For a received message the recipient field holds the number the message came
					// from, as the transceiver test shows with msn.
					System.out.println("Received from " + sms.getRecipient() + ": " + sms.getMessage());
				} else if (e instanceof SmsDeliveredEvent) {
					System.out.println("Delivered: " + e.getReferenceId());
				} else if (e instanceof SmsDeliveryFailedEvent) {
					System.out.println("Delivery failed: " + e.getReferenceId() + ", error code " + ((SmsDeliveryFailedEvent) e).getErrorCode());
				} else if (e instanceof SmsSendingFailedEvent) {
					System.out.println("Sending failed: " + e.getReferenceId() + ", return code " + ((SmsSendingFailedEvent) e).getReturnCode());
				}
			}
		});
		// Integer.parseInt throws NumberFormatException if the port argument is not a whole
		// number.
		transceiver.initialize(args[0], Integer.parseInt(args[1]), args[2], args[3], new SmsScreenLogger());

		Sms sms = new Sms();
		sms.setRecipient(args[4]);
		sms.setMessage(args[5]);
		// The MMS directory is read only when a seventh argument is given; otherwise the message
		// is sent as plain text.
		if (args.length > 6) {
			sms.setMmsFromDirectory(args[6]);
		}
		transceiver.send(sms);
	}
}
