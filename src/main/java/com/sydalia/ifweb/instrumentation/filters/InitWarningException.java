/*
 * Checked exception that carries only a message and no cause.
 */
package com.sydalia.ifweb.instrumentation.filters;

public class InitWarningException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InitWarningException(String msg)
	{
		super(msg);
	}
}
