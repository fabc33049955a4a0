package com.sydalia.ifweb.instrumentation.filters;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Logger;

/**
 * extends PrintWriter so when close() is called, we ignore it.
 * and then call closePostFactum when all data is written to the stream.
 */
public class FilterPrintWriter extends PrintWriter 
{
	private final Logger m_log;
	private boolean m_closeAsked = false;

	public FilterPrintWriter(OutputStream out, boolean autoFlush, Logger log)
	{
		super(out, autoFlush);
		m_log = log;
	}

	public FilterPrintWriter(Writer out, boolean autoFlush, Logger log)
	{
		super(out, autoFlush);
		m_log = log;
	}

	/**
	 * Only records the request. The stream stays open so later writes still reach it.
	 */
	public void close()
	{
		m_log.fine("close");
		m_closeAsked = true;
	}

	public void flush()
	{
		m_log.fine("flush");
		super.flush();
	}

	/**
	 * Closes the underlying stream only if close() was called earlier; otherwise does nothing.
	 */
	public void closePostFactum()
	{
		if (m_closeAsked)
		{
			m_log.fine("Close was asked before - closing writer");
			super.close();
		}
	}
}
