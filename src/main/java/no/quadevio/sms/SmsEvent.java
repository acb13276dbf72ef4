package no.quadevio.sms;

/**
 * An event that a component passes on to its listeners, such as a received
 * message, a delivery report or a sending failure.
 */
public interface SmsEvent {

    /**
     * Returns the reference ID of the message that the event concerns.
     * @return The reference ID.
     */
    long getReferenceId();
}
