package com.sydalia.ifweb.instrumentation.filters;

/**
 * Data structure used in order to maintain an IP range.
 */
public class IPRange
{
	private final String m_fromStr;
	private final String m_toStr;
	
	private final long m_from;
	private final long m_to;

	/**
	 * Creates a new IPRange object.
	 * @param from the starting IP.
	 * @param to the ending IP.
	 * @throws IllegalArgumentException (if IP range is invalid)
	 */
	public IPRange( final String from, final String to )
	{
		m_fromStr = from;
		m_toStr = to;

		m_from = Utils.convertIPStrToLong( from );
		m_to = Utils.convertIPStrToLong( to );

		// Equal bounds are allowed and form a one-address range.
		if ( m_to < m_from )
			throw new IllegalArgumentException( "IP range is illegal" );
	}

	public String toString()
	{
		return "from: " + m_fromStr + "(" + m_from + ") - to: " + m_toStr + "(" + m_to + ")";
	}

	/**
	 * @param ip the IP to check.
	 * @return true if the IP is between 'from'-'to' parameters, false otherwise.
	 */
	public boolean isInRange( final long ip )
	{ return ( ip >= m_from && ip <= m_to ); }

	/**
	 * @return the 'from' param as a String
	 */
	public String getFrom()
	{ return m_fromStr; }
	
	/**
	 * @return the 'to' param as a String
	 */
	public String getTo()
	{ return m_toStr; }
}
