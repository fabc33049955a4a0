/*
 * Holds one named long counter; the name is fixed and non-null, and callers change the value
 * directly.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

public class I4WebCounter {
    public final String name;
    public long val;
    public I4WebCounter(String name, long val) {
        if(name == null)
            throw new NullPointerException();
        this.name=name;
        this.val=val;
    }
}
