/*
 * Lazily creates one shared Collector; both methods lock the class so creation and teardown cannot
 * interleave. Destroying stops and clears it, so the next get builds a fresh one.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.Collector;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ICollector;

public class CollectorLoader
{
    private static ICollector collector;

    public static synchronized ICollector getCollectorInstance() {

        if(collector != null)  // if the singleton already exist, return
            return collector;

        collector = new Collector();
            
        return collector;
    }


    public static synchronized void destroyCollectorInstance()
    {
	if (collector == null)
	{
	    return;
	}

	collector.stop();
	collector = null;
    }

}
