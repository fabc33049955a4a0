/*
 * Declares a blocking queue over the untyped Queue: inserts and removals that wait, or give up
 * after a TimeUnit timeout, plus remaining capacity and draining into a Collection, optionally
 * capped by maxElements.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.backportutil;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface BlockingQueue extends Queue {

	boolean add(Object o);

	boolean offer(Object o);

	void put(Object o) throws InterruptedException;

	boolean offer(Object o, long timeout, TimeUnit unit)
			throws InterruptedException;

	Object take() throws InterruptedException;

	Object poll(long timeout, TimeUnit unit)
			throws InterruptedException;

	int remainingCapacity();

	boolean remove(Object o);

	boolean contains(Object o);

	int drainTo(Collection c);

	int drainTo(Collection c, int maxElements);
}
