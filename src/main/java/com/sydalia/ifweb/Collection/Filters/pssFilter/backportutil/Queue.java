/*
 * Adds queue-style insert, take-head and inspect-head operations to the untyped Collection.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.backportutil;

import java.util.Collection;

public interface Queue extends Collection {

	boolean add(Object o);

	boolean offer(Object o);

	Object remove();

	Object poll();

	Object element();

	Object peek();
}
