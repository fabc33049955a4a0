package com.sydalia.ifweb.Collection.Filters.pssFilter.backportutil;

import java.util.Collection;

public abstract interface Queue extends Collection {

	public abstract boolean add(Object paramObject);

	public abstract boolean offer(Object paramObject);

	public abstract Object remove();

	public abstract Object poll();

	public abstract Object element();

	public abstract Object peek();
}
