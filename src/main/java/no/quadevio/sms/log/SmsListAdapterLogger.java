package no.quadevio.sms.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import no.quadevio.sms.SmsLogger;

/**
 * Implementation of the SmsLogger interface, using a List implementation to
 * store the logged info. This is handy if you are not using other logging
 * frameworks such as log4j or similar and you want to hold the log events in
 * memory for later processing, or if you want to handle the log events yourself
 * in code.
 * 
 * Synchronized by using the lock on <code>this</code>.
 */
public class SmsListAdapterLogger implements SmsLogger, List
{

	/**
	 * Default constructor using an internal ArrayList for storing.
	 */
	public SmsListAdapterLogger() {
		this.buffer = new ArrayList();
	}

	/**
	 * Constructor for writing to a provided List implementation.
	 * 
	 * @param buffer Write log data here.
	 *
	 * @throws NullPointerException if the supplied list is <code>null</code>.
	 */
	public SmsListAdapterLogger(List buffer) {
		if (buffer == null) { throw new NullPointerException("Cannot insert null"); }
		// The list is kept, not copied, so code holding it can still write to it without this
		// object's lock or the String check.
		this.buffer = buffer;
	}

   /**
	 * Main logging method, puts the supplied message on the "queue" (list).
	 * 
	 * @param message The string specifying the message to log.
	 *
	 * @throws NullPointerException if the supplied message is <code>null</code>.
	 *
	 */
	public synchronized void log(String message) throws NullPointerException {
		if (message == null) { throw new NullPointerException("Cannot insert null"); }
		buffer.add(message);
	}


	// All below methods simply wrap the buffer object for the sake of synchronization!
	// Writing to the list outside this class is allowed.


	public synchronized int size() {
		return buffer.size();
	}

	public synchronized boolean isEmpty() {
		return buffer.isEmpty();
	}

	public synchronized boolean contains(Object o) {
		return buffer.contains(o);
	}

	public synchronized Iterator iterator() {
		// The iterator walks the backing list directly; callers should hold this object's lock
		// while iterating, since each other method locks only for its own call.
		return buffer.iterator();
	}

	public synchronized Object[] toArray() {
		return buffer.toArray();
	}

	public synchronized Object[] toArray(Object[] objects) {
		return buffer.toArray(objects);
	}

	public synchronized boolean add(Object o) {
		if (o == null)
		{
			throw new NullPointerException("Cannot insert null");
		}
		if (!(o instanceof String))
		{
			throw new IllegalArgumentException("Only strings can be logged");
		}
		return buffer.add(o);
	}

	public synchronized boolean remove(Object o) {
		return buffer.remove(o);
	}

	public synchronized boolean containsAll(Collection collection) {
		return buffer.containsAll(collection);
	}

	public synchronized boolean addAll(Collection collection) {
		// Every element is checked before any is added, so one null or non-String leaves the
		// buffer unchanged.
		for (Object o : collection)
		{
			if (o == null)
			{
				throw new NullPointerException("Cannot insert null");
			}
			if (!(o instanceof String))
			{
				throw new IllegalArgumentException("The collection can only contain strings");
			}
		}
		return buffer.addAll(collection);
	}

	public synchronized boolean addAll(int i, Collection collection) {
		// As in addAll above, all elements are checked first so a rejected collection adds nothing
		// at any index.
		for (Object o : collection)
		{
			if (o == null)
			{
				throw new NullPointerException("Cannot insert null");
			}
			if (!(o instanceof String))
			{
				throw new IllegalArgumentException("The collection can only contain strings");
			}
		}
		return buffer.addAll(i, collection);
	}

	public synchronized boolean removeAll(Collection collection) {
		return buffer.removeAll(collection);
	}

	public synchronized boolean retainAll(Collection collection) {
		return buffer.retainAll(collection);
	}

	public synchronized void clear() {
		buffer.clear();
	}

	public synchronized boolean equals(Object o) {
		// Equality and hash follow the current contents, so both change as messages are logged.
		return buffer.equals(o);
	}

	public synchronized int hashCode() {
		return buffer.hashCode();
	}

	public synchronized Object get(int i) {
		return buffer.get(i);
	}

	public synchronized Object set(int i, Object o) {
	  // Replacing an entry keeps the same null and String rules as add.
	  if (o == null)
		{
			throw new NullPointerException("Cannot insert null");
		}
		if (!(o instanceof String))
		{
			throw new IllegalArgumentException("Only strings can be logged");
		}
		return buffer.set(i, o);
	}

	public synchronized void add(int i, Object o) {
		if (o == null)
		{
			throw new NullPointerException("Cannot insert null");
		}
		if (!(o instanceof String))
		{
			throw new IllegalArgumentException("Only strings can be logged");
		}
		buffer.add(i, o);
	}

	public synchronized Object remove(int i) {
		return buffer.remove(i);
	}

	public synchronized int indexOf(Object o) {
		return buffer.indexOf(o);
	}

	public synchronized int lastIndexOf(Object o) {
		return buffer.lastIndexOf(o);
	}

	public synchronized ListIterator listIterator() {
		// Like iterator, this reads the backing list outside the lock once returned.
		return buffer.listIterator();
	}

	public synchronized ListIterator listIterator(int i) {
		return buffer.listIterator(i);
	}

	public synchronized List subList(int i, int i1) {
		// The sublist is a view over the backing list and is not guarded by this object's lock.
		return buffer.subList(i,i1);
	}

	private final List buffer; // log lines are put here for later processing by code external to the logger

}
