package no.quadevio.sms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is a skeleton implementation that supports registration of
 * listeners and notification of them when specified events occur.
 */
public abstract class AbstractSmsComponent implements SmsComponent {

    private final List listeners = new ArrayList();
    
    protected List getListeners() {
        return listeners;
    }
    
    /**
     * This is thread-safe.
     * {@inheritDoc}
     */
    public synchronized void addSmsEventListener(final SmsEventListener listener) {
        // Duplicates are skipped, so a listener added twice is still notified only once per event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }
    
    /**
     * This is thread-safe.
     * {@inheritDoc}
     */
    public synchronized void removeSmsEventListener(final SmsEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * This is thread-safe. The listeners will be called from separate threads.
     */
    protected synchronized void notifyListeners(final SmsEvent e) {
        for (final Iterator i = listeners.iterator(); i.hasNext(); ) {
            final SmsEventListener listener = (SmsEventListener) i.next();
            // Each listener gets a new thread per event, so listeners run concurrently and in no
            // set order, and the lock is released before any of them finishes.
            new Thread(new Runnable() {
                public void run() {
                    listener.eventHappened(e);
                }
            }).start();
        }
    }
}
