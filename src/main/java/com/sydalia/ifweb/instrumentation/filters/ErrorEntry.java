/*
 * Holds one logged problem as immutable fields: when it happened, the message, the throwable, the
 * level, and the context and instance it came from.
 */
package com.sydalia.ifweb.instrumentation.filters;

public class ErrorEntry
{
	private final long m_time;
	private final String m_errorMsg;
	private final Throwable m_exception;
	private final String m_level;
	private final String m_contextName;
	private final String m_instanceId;

	/**
	 * Stores the arguments as given, with no checks, so any of them may be null.
	 */
	public ErrorEntry(long time, String msg, Throwable th, String level, String context, String instanceId)
	{
		m_time = time;
		m_errorMsg = msg;
		m_exception = th;
		m_level = level;
		m_contextName = context;
		m_instanceId = instanceId;
	}

	public long getTime()
	{
		return m_time;
	}

	public String getErrorMsg()
	{
		return m_errorMsg;
	}

	public Throwable getException()
	{
		return m_exception;
	}

	public String getLevel()
	{
		return m_level;
	}

	public String getContextName()
	{
		return m_contextName;
	}

	public String getInstanceId()
	{
		return m_instanceId;
	}
}
