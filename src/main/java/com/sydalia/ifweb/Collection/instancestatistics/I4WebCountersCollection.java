/*
 * Keeps named long counters in insertion order and finds them by a linear search on the exact
 * name. Names stay unique, because adding an existing name overwrites its value. setCounter and
 * addToCounter ignore unknown names, while addToCounterAndCreate creates them. getCounter returns
 * -1 for an unknown name, the same value as a counter that holds -1, so use isCounterExist to tell
 * the two apart.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import java.util.ArrayList;
import java.util.Iterator;

public class I4WebCountersCollection {
    ArrayList counters=new ArrayList();
    
    public void addCounter(String name) {
        addCounter(name,0);
    }
    
    public void addCounter(String name, long val) {
        if(findCounter(name)==null) {
            // A null name finds no match and then reaches I4WebCounter, which throws
            // NullPointerException.
            I4WebCounter counter=new I4WebCounter(name,val);
            counters.add(counter);
        }
        else
            setCounter(name,val);
    }
    
    public void setCounter(String name, long val) {
        I4WebCounter counter=findCounter(name);
        if(counter==null)
            return;
        counter.val=val;
    }
    
    public void addToCounter(String name, long val) {
        I4WebCounter counter=findCounter(name);
        if(counter==null)
            return;
        counter.val+=val;
    }
    
    public void addToCounterAndCreate(String name, long val) {
        I4WebCounter counter=findCounter(name);
        if(counter==null)
            addCounter(name,val);
        else
            counter.val+=val;
    }
    
    public long getCounter(String name) {
        I4WebCounter counter=findCounter(name);
        if(counter==null)
            return -1;
        return counter.val;
    }
    
    /**
     * Returns the list's own iterator, so calling remove through it deletes counters from this
     * collection.
     */
    public Iterator iterator() {
        return counters.iterator();
    }
    
    public boolean isCounterExist(String name) {
        if(findCounter(name)!=null)
            return true;
        return false;
        }
    
    /**
     * Matching uses equals and is case sensitive, so "Hits" and "hits" are separate counters.
     */
    private I4WebCounter findCounter(String name) {
        Iterator itr=counters.iterator();
        while(itr.hasNext()) {
            I4WebCounter counter=(I4WebCounter)itr.next();
            if(counter.name.equals(name))
                return counter;
        }
        
        return null;
    }
}
