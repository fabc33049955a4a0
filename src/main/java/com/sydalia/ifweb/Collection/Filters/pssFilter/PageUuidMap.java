/*
 * Keeps a bounded, time-stamped list of Md5UuidNode entries mapping a float key to a UUID string.
 * put appends at the tail and, when the list is full, makes room first by dropping expired entries
 * and then by dropping the head. get and insertOrUpdate scan from the tail, so the newest entry
 * for a key wins. List scans and changes run under a lock on uuidList.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class PageUuidMap implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Oldest entry at the head, newest at the tail; put does not check for an existing key, so
	 * duplicates can coexist.
	 */
	private final LinkedList uuidList;

    private final int maxNumberOfRecords;

    /**
     * Age limit for cleanup: an entry expires once its timestamp is older than the current time
     * minus this value.
     */
    private final int maxTimeToKeepRecordsMs;

    /**
     * Set to the current time by put, get and insertOrUpdate on this map.
     */
    long lastActivityTime = System.currentTimeMillis();

    public PageUuidMap(final int maxNumberOfRecords, final int maxTimeToKeepRecordsMs)
    {
        super();
        this.uuidList = new LinkedList();
        this.maxNumberOfRecords = maxNumberOfRecords;
        this.maxTimeToKeepRecordsMs = maxTimeToKeepRecordsMs;
    }

    void put(final float urlMd5, final String uuid)
    {
        put(urlMd5, uuid, System.currentTimeMillis());
    }

    /**
     * Eviction runs only when the size equals maxNumberOfRecords. Example: limit 3, list full,
     * cleanup removes nothing, so the head is removed and the new node is appended, leaving 3. The
     * node's timestamp is timeMillis, while lastActivityTime takes the current time.
     */
    void put(final float urlMd5, final String uuid, long timeMillis)
    {
        lastActivityTime = System.currentTimeMillis();

        Md5UuidNode newNode = new Md5UuidNode(urlMd5, uuid, timeMillis);
        synchronized (uuidList)
        {
            if (uuidList.size() == maxNumberOfRecords)
            {
                cleanup();
                if (uuidList.size() == maxNumberOfRecords)
                {
                    Object node = uuidList.remove(0);
                    if (Utils.bDebug)
                    {
                        Utils.logger.fine(new StringBuffer().append("PageUuidMap: Warning - deleting oldest uuid node: ").append(node.toString()).toString());
                    }
                }
            }

            uuidList.addLast(newNode);
            if (Utils.bDebug)
            {
                Utils.logger.fine(new StringBuffer().append("Correlation: map status after add: ").append(this.toString()).toString());
            }
        }
    }

    /**
     * copies all entries from this map to otherMap, replacing entries with the same urlMd5
     * @param otherMap - the map to copy into
     */
    void copyAllTo(PageUuidMap otherMap)
    {
        // Copied nodes keep their original timestamps, so otherMap's cleanup ages them from when
        // they were first stored; each copy may also cause eviction in otherMap.
        synchronized (uuidList)
        {
            ListIterator iter = uuidList.listIterator(); //oldest first, so that the other map keeps the order
            while (iter.hasNext())
            {
                Md5UuidNode node = (Md5UuidNode) iter.next();
                //removing the equal urlMd5 from the other map
                otherMap.get((float) node.getUrlMd5(), true);
                //inserting a new entry in other map
                otherMap.put((float) node.getUrlMd5(), node.getUuid(), node.getTimeStamp());
            }
            if (Utils.bDebug)
            {
                Utils.logger.fine(new StringBuffer().append("Correlation: copyAllTo(other)- other map status after copy").append(otherMap.toString()).toString());
            }
        }
    }

    /**
     * Returns the newest matching UUID; with isDelete only that node is removed and older
     * duplicates stay. Returns null when nothing matches.
     */
    String get(final float urlMd5, boolean isDelete)
    {
        lastActivityTime = System.currentTimeMillis();

        synchronized (uuidList)
        {
            ListIterator iter = uuidList.listIterator(uuidList.size()); //when iterating backwards we need to init with the size
            while (iter.hasPrevious())
            {
                Md5UuidNode node = (Md5UuidNode) iter.previous();
                // The float argument and the stored value both widen exactly to double, so this
                // matches only equal float keys; NaN never matches.
                if (urlMd5 == node.getUrlMd5())
                {
                    if (isDelete)
                    {
                        iter.remove();
                        if (Utils.bDebug)
                        {
                            Utils.logger.fine(new StringBuffer().append("Correlation: map status after delete: ").append(this.toString()).toString());
                        }
                    }
                    return node.getUuid();
                }
            }
            if (Utils.bDebug)
            {
                Utils.logger.fine(new StringBuffer().append("Correlation: map status (no delete): ").append(this.toString()).toString());
            }
        }
        return null;
    }

    /**
     * Returns true when the newest node with this key got the new value in place, keeping its
     * timestamp, and false when a new node was appended.
     */
    boolean insertOrUpdate(final float urlMd5, final String md5Val)
    {
        lastActivityTime = System.currentTimeMillis();

        synchronized (uuidList)
        {
            ListIterator iter = uuidList.listIterator(uuidList.size()); //when iterating backwards we need to init with the size
            while (iter.hasPrevious())
            {
                Md5UuidNode node = (Md5UuidNode) iter.previous();
                if (urlMd5 == node.getUrlMd5())
                {
                    node.setUuid(md5Val);
                    return true;
                }
            }
            // Java locks are reentrant, so put can take the uuidList lock again while it is
            // already held here.
            put(urlMd5, md5Val);
        }

        if (Utils.bDebug)
        {
            Utils.logger.fine(new StringBuffer().append("PageUuidMap: added new entry md5 - ").append(urlMd5).append(" value - ").append(md5Val).toString());
        }
        return false;
    }

    private void cleanup()
    {
        // Example: limit 60000 ms at time 100000 gives 40000; nodes stamped below 40000 are
        // removed and one stamped exactly 40000 stays. The whole list is scanned.
        long minTimeStamp = System.currentTimeMillis() - maxTimeToKeepRecordsMs;
        int removedCount = 0;
        synchronized (uuidList)
        {
            ListIterator iter = uuidList.listIterator();
            while (iter.hasNext())
            {
                final Md5UuidNode node = (Md5UuidNode) iter.next();
                if (node.getTimeStamp() < minTimeStamp)
                {
                    iter.remove();
                    removedCount++;
                }
            }
        }

        if (Utils.bDebug)
        {
            Utils.logger.fine(new StringBuffer().append("PageUuidMap: cleanup removed ").append(removedCount).append(" nodes, left: ").append(uuidList.toString()).toString());
        }
    }

    public String toString()
    {
        String s;
        synchronized (uuidList)
        {
            s = new StringBuffer().append(uuidList.size()).append(": ").append(uuidList.toString()).toString();
        }
        return s;
    }

}
