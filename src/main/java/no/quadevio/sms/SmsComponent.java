package no.quadevio.sms;

/**
 * A component that notifies registered listeners of events, such as received
 * messages, delivery reports and sending failures.
 */
public interface SmsComponent {

    /**
     * Registers a listener that will be notified of the events of this
     * component. A listener that is already registered is not added again.
     * @param listener The listener to add.
     */
    void addSmsEventListener(SmsEventListener listener);

    /**
     * Unregisters a listener, so that it will no longer be notified of the
     * events of this component.
     * @param listener The listener to remove.
     */
    void removeSmsEventListener(SmsEventListener listener);
}
