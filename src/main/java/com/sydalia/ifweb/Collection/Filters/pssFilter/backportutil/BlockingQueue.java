package com.sydalia.ifweb.Collection.Filters.pssFilter.backportutil;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface BlockingQueue extends Queue {

	boolean add(Object paramObject);

	boolean offer(Object paramObject);

	void put(Object paramObject) throws InterruptedException;

	boolean offer(Object paramObject, long paramLong, TimeUnit paramTimeUnit)
			throws InterruptedException;

	Object take() throws InterruptedException;

	Object poll(long paramLong, TimeUnit paramTimeUnit)
			throws InterruptedException;

	int remainingCapacity();

	boolean remove(Object paramObject);

	boolean contains(Object paramObject);

	int drainTo(Collection paramCollection);

	int drainTo(Collection paramCollection, int paramInt);
}
