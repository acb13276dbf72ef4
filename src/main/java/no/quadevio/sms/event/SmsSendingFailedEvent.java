package no.quadevio.sms.event;

import java.util.EventObject;

import no.quadevio.sms.SmsEvent;

/**
 * <code>SmsSendingFailedEvent</code> represents the event object for an SMS that couldn't be sent.
 */
public class SmsSendingFailedEvent extends EventObject implements SmsEvent {

	private long referenceId;
	private long returnCode;

	/**
	 * Creates a new instance of <code>SmsSendingFailedEvent</code>.
	 * @param source		The object to pass as event source.
	 * @param referenceId	The reference ID of the message that couldn't be sent.
	 * @param returnCode	The return code in the acknowledgement from the server.
	 */
	public SmsSendingFailedEvent(Object source, long referenceId, long returnCode) {
		super(source);
		this.referenceId = referenceId;
		this.returnCode = returnCode;
	}

	/**
	 * Returns the reference ID.
	 */
	public long getReferenceId() {
		return referenceId;
	}

	/**
	 * Returns the return code.
	 */
	public long getReturnCode() {
		return returnCode;
	}

}
