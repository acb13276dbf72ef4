package no.quadevio.sms;

/**
 * A logger for the messages a component writes about its work, such as the
 * lines it sends to and receives from the server.
 */
public interface SmsLogger {

    /**
     * Logs a message.
     * @param message The message to log.
     */
    void log(String message);
}
