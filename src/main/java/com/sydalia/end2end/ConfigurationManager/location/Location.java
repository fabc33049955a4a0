package com.sydalia.end2end.ConfigurationManager.location;

import java.io.Serializable;

public class Location implements Comparable, Serializable{

	private static final long serialVersionUID = 5451659368464577158L;

	public IpAddr startAddr;
	
	public IpAddr endAddr;
	
	public int id;

	public Location(IpAddr startAddr, IpAddr endAddr, int id) {
		super();
		this.startAddr = startAddr;
		this.endAddr = endAddr;
		this.id = id;
	}
	
	/**
	 * Orders by start address ascending, then the wider range first when starts tie. Against an
	 * IpAddr it returns 0 when the address lies inside the inclusive range.
	 */
	public int compareTo(Object o) throws ClassCastException {
		// Null sorts below every Location.
		if( o == null) {
		    /*this is > null so return 1*/
			return 1;
		}
		if( o instanceof Location) {
		    //comparing two locations
			Location location = (Location)o;
			
			if( this.startAddr.greaterThan(location.startAddr))
				return 1;
			if( this.startAddr.lessThan(location.startAddr))
				return -1;
			if( this.endAddr.minus(this.startAddr) > location.endAddr.minus(location.startAddr)) 
			    return -1;
			if( this.endAddr.minus(this.startAddr) < location.endAddr.minus(location.startAddr)) 
			    return 1;
			return 0;
		} else if( o instanceof IpAddr) {
		    //comparing an IpAddr with this
			IpAddr addr = (IpAddr)o;
			if( this.startAddr.greaterThan(addr))
				return 1;
			if( this.endAddr.lessThan(addr))
				return -1;
			return 0;				
		} else {
		    //allow only Location/IpAddr classes
			throw new ClassCastException();
		}
	}
	
	/**
	 * is the given ipAddr in our range
	 * @param addr
	 * @return
	 */
	public boolean belongsTo(IpAddr addr) {
		// Both ends are inclusive, so a range whose start equals its end matches exactly one
		// address.
		if( addr.greaterThanEquals(this.startAddr) &&
			addr.lessThanEquals(this.endAddr))
			return true;
		return false;
	}

	/**
	 * Does this location contain 'location', i.e is 'location' a sub range of this range
	 * @param location
	 * @return
	 */
	public boolean contains(Location location) {
		// Inclusive on both ends, so a location contains itself.
		if( this.startAddr.lessThanEquals(location.startAddr) &&
			this.endAddr.greaterThanEquals(location.endAddr))
			return true;
		return false;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){		
		
		String str = new StringBuffer().append(startAddr).append(" - ").append(endAddr).
					append(" (").append(id).append(")").toString();
		return str;
	}

	
}
