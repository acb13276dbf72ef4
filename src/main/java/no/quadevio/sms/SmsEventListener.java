package no.quadevio.sms;

/**
 * A listener that a component notifies when an event occurs.
 */
public interface SmsEventListener {

    /**
     * Called by the component when an event occurs.
     * @param e The event.
     */
    void eventHappened(SmsEvent e);
}
