package no.quadevio.sms.event;

import java.util.EventObject;

import no.quadevio.sms.Sms;
import no.quadevio.sms.SmsEvent;

/**
 * <code>SmsReceivedEvent</code> represents the event object for a received SMS message.
 */
public class SmsReceivedEvent extends EventObject implements SmsEvent {

	private Sms sms = null;

	/**
	 * Creates a new instance of <code>SmsReceivedEvent</code>.
	 * @param source	The object to pass as event source.
	 * @param sms		The received SMS.
	 */
	public SmsReceivedEvent(Object source, Sms sms) {
		super(source);
		this.sms = sms;
	}

	/**
	 * Returns the received SMS.
	 */
	public Sms getSms() {
		return sms;
	}

	/**
	 * Returns the reference ID.
	 */
	public long getReferenceId() {
		return sms.getId();
	}

}
