package no.quadevio.sms.event;

import java.util.EventObject;

import no.quadevio.sms.SmsEvent;

/**
 * <code>SmsDeliveryFailedEvent</code> represents the event object for an SMS where the delivery to its recipient has
 * failed.
 */
public class SmsDeliveryFailedEvent extends EventObject implements SmsEvent {

	private long referenceId;
	private String errorCode;

	/**
	 * Creates a new instance of <code>SmsDeliveryFailedEvent</code>.
	 * @param source		The object to pass as event source.
	 * @param referenceId	The reference ID of the message whose delivery failed.
	 * @param errorCode		The delivery error code.
	 */
	public SmsDeliveryFailedEvent(Object source, long referenceId, String errorCode) {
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

	/**
	 * Returns the error code.
	 */
	public String getErrorCode() {
		return errorCode;
	}

}
