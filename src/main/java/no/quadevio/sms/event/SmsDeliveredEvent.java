package no.quadevio.sms.event;

import java.util.EventObject;

import no.quadevio.sms.SmsEvent;

/**
 * <code>SmsDeliveredEvent</code> represents the event object for an SMS that has been delivered to its recipient.
 */
public class SmsDeliveredEvent extends EventObject implements SmsEvent {

	private long referenceId;
	private String errorCode;

	/**
	 * Creates a new instance of <code>SmsDeliveredEvent</code>.
	 * @param source		The object to pass as event source.
	 * @param referenceId	The reference ID of the message that has been delivered.
	 */
	public SmsDeliveredEvent(Object source, long referenceId) {
		super(source);
		this.referenceId = referenceId;
		this.errorCode = null;
	}

	/**
	 * Creates a new instance of <code>SmsDeliveredEvent</code>.
	 * @param source		The object to pass as event source.
	 * @param referenceId	The reference ID of the message that has been delivered.
	 * @param errorCode		The delivery error code.
	 */
	public SmsDeliveredEvent(Object source, long referenceId, String errorCode) {
		super(source);
		this.referenceId = referenceId;
		this.errorCode = errorCode;
	}

	/**
	 * Returns the reference ID.
	 */
	public long getReferenceId() {
		return referenceId;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
