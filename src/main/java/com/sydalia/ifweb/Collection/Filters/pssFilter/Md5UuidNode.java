/*
 * Holds one correlation entry for PageUuidMap: a float key (urlMd5), the UUID string mapped to it,
 * and a millisecond timestamp that PageUuidMap's cleanup compares against its age limit.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.Serializable;

public class Md5UuidNode implements Serializable
{

	private static final long serialVersionUID = 1L;

	private final long timeStamp;

	private final float urlMd5;

	private String uuid;

	public Md5UuidNode(float urlMd5, String uuid, long myTime)
    {
        this.urlMd5 = urlMd5;
        this.uuid = uuid;
        this.timeStamp = myTime;
    }

    public long getTimeStamp()
    {
        return this.timeStamp;
    }

    /**
     * Widens the stored float to double; callers cast it back to float, which restores the exact
     * stored key.
     */
    public double getUrlMd5()
    {
        return this.urlMd5;
    }

    public String getUuid()
    {
        return this.uuid;
    }

    public void setUuid(String md5Val)
    {
        this.uuid = md5Val;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        sb.append(urlMd5).append("->").append(uuid).append("(").append(timeStamp).append(")");
        return sb.toString();
    }

} // end class Md5UuidNode
