/*
 * Pairs a header name with a value pattern: "*" matches any value, any other value matches as a
 * substring, and items sort by header, then value.
 */
package com.sydalia.ifweb.instrumentation.filters;

public class HeaderItem implements Comparable
{
	private static final String ALL_VALUES = "*"; // '*' sign means to include all values
	public final String m_header;
	public final String m_value;
	private final boolean m_checkVal;
	
	public HeaderItem( final String header, final String value )
	{
		m_header = header;
		m_value = value;
		m_checkVal = !ALL_VALUES.equals(value);
	}

	public boolean doesValueMatch( final String value )
	{
		// Substring test, so a pattern of "gzip" matches "x-gzip, deflate"; a null argument throws
		// here.
		if ( m_checkVal )
		{ return ( value.indexOf(m_value) != -1 ); }

		return true;
	}
	
	public String toString()
	{
		return "header='" + m_header + "', value='" + m_value + "', checkVal=" + m_checkVal;
	}
	
	public int compareTo( Object o )
	{
		int rc = m_header.compareTo( ((HeaderItem)o).m_header );
		return (rc==0)?(m_value.compareTo(((HeaderItem)o).m_value)):rc;
	}
}
