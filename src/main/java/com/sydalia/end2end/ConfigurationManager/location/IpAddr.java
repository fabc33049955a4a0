package com.sydalia.end2end.ConfigurationManager.location;

import java.io.Serializable;

/**
 * Wraps an IPv4 address held as an unsigned 32-bit value in a long, so every address compares
 * correctly as a plain number.
 */
public class IpAddr implements Serializable
{

	private long addr;
	
	private static final long serialVersionUID = 8917211468266157308L;

	public IpAddr(long addr) {
		this.addr = addr;
	}

	/**
	 * @return Returns the addr.
	 */
	public long getAddr() {
		return addr;
	}

	/**
	 * @param addr The addr to set.
	 */
	public void setAddr(long addr) {
		this.addr = addr;
	}
		
	/**
	 * @param compAddr
	 * @return true if this addr is greater than compAddr
	 */
	public boolean greaterThan(IpAddr compAddr) {
		if(this.addr > compAddr.getAddr())
			return true;
		return false;
	}
	
	public boolean lessThan(IpAddr compAddr) {
		if(this.addr < compAddr.getAddr())
			return true;
		return false;
	}
	
	public boolean equals(Object o) {
		if(o == null || !(o instanceof IpAddr))
			return false;
		if(this.addr == ((IpAddr)o).getAddr())
		    return true;
		return false;
	}
	
	public boolean greaterThanEquals(IpAddr compAddr) {
		// Equality is by numeric value only, matching equals.
		if( this.greaterThan(compAddr) || this.equals(compAddr))
			return true;
		return false;
	}

	public boolean lessThanEquals(IpAddr compAddr) {
		if( this.lessThan(compAddr) || this.equals(compAddr))
			return true;
		return false;
	}
	
	/**
	 * returns the difference between this and minusAddr
	 * @param minusAddr
	 * @return
	 */
	public long minus(IpAddr minusAddr) {
		// Gives the signed distance between addresses; Location uses end minus start as a range's
		// width.
		return this.addr - minusAddr.getAddr();
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		long l1,l2,l3,l4;
		
		l1 = addr & 0xff;
		l2 = ((addr >> 8) & 0xff);
		l3 = ((addr >> 16) & 0xff);
		l4 = ((addr >> 24) & 0xff);
		String str = new StringBuffer().append(l4).append(".").append(l3).append(".").
					append(l2).append(".").append(l1).toString();
		return str;
	}
}
