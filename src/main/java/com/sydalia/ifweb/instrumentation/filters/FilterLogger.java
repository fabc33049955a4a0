/*
 * Holds a shared java.util.logging Logger that stays silent until initLog attaches a handler, plus
 * helpers for console output, timestamps and byte-buffer dumps. The static block turns the logger
 * off and detaches it from parent handlers. initLog switches it to INFO and adds the LogUtils
 * handler, but only when no handler is attached, so repeated calls keep the first one. formatTime
 * supplies the timestamps in ErrorDB rows and ForwardServlet console lines.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.LogUtils;
import com.sydalia.ifweb.Shared.StdOutLogger;

import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;

public class FilterLogger
{
	public static Logger logger = Logger.getAnonymousLogger();
	
	static 
	{
		logger.setLevel(Level.OFF);
		// Without this, records would also reach the root logger's handlers.
		logger.setUseParentHandlers(false);
	}
	
	public static synchronized void initLog(InitParams params, String logFileName)
	{
		Handler[] handlers = logger.getHandlers();
		// Guards against stacking a second handler when several filters initialise.
		if(handlers == null || handlers.length == 0)
		{
			String i3root = params.getI3Root();
			String instanceFolder = params.getInstanceFolder();

			logger.setLevel(Level.INFO);
			logger.addHandler(LogUtils.getI4WebHandler(i3root, instanceFolder, logFileName));
		}
	}
	
	public static void printOut(String message)
	{
		StdOutLogger.printOut("[Precise I4web Instrumentation Filter]: ", message);
	}

	public static void printOut(String message, Throwable t)
	{
		StdOutLogger.printOut("[Precise I4web Instrumentation Filter]: ", message, t);
	}

	public static String getTime() 
	{
		return formatTime(System.currentTimeMillis());
	}

	public static String formatTime(long time) 
	{
		// A negative time yields the literal NA instead of a date.
		if (time < 0) 
		{
			return "NA";
		}

		// A new formatter per call means no SimpleDateFormat instance is shared between threads,
		// which that class does not support.
		SimpleDateFormat m_dateFormater = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
		Date m_date = new Date(time);
		StringBuffer m_dateConvertBuffer = new StringBuffer();
		FieldPosition m_dateConvertField = new FieldPosition(0);
		StringBuffer output = m_dateFormater.format(m_date, m_dateConvertBuffer, m_dateConvertField);
		return output.toString();
	}

	public static String dump(byte[] b, int off, int len, String charEnc)
	{
		StringBuffer r = new StringBuffer();
		// With no charset, the bytes are decoded with the platform default charset, and the
		// Utils.byteArrayToStr listing follows on a new line.
		if (charEnc == null)
		{
			r.append(new String(b, off, len)).append("\n");
			r.append(Utils.byteArrayToStr(b, off, len));
			return r.toString();
		}

		try
		{
			r.append(new String(b, off, len, charEnc));
			// With an explicit charset, the byte listing is appended only for UTF-16.
			if (charEnc.equalsIgnoreCase("UTF-16"))
			{
				r.append("\n").append(Utils.byteArrayToStr(b, off, len));
			}
			return r.toString();
		}
		catch (UnsupportedEncodingException ex)
		{
		}
		// Reached only for an unknown charset. The String constructor throws before anything is
		// appended, so the result is an empty string.
		return r.toString();
	}

	public static String dump(byte[] b, String charEnc)
	{
		// b must be non-null, since its length is read here.
		return dump(b, 0, b.length, charEnc);
	}

	public static String dump(byte[] b)
	{
		return dump(b, 0, b.length, null);
	}

	public static String dump(byte[] b, int off, int len)
	{
		return dump(b, off, len, null);
	}

	public static String dumpWithHeader(byte[] b)
	{
		return new StringBuffer().
			    append("write buf, len=").append(b.length)
				.append("\n")
				.append(dump(b, 0, b.length))
				.toString();
	}

	public static String dumpWithHeader(byte[] b, int off, int len)
	{
		return new StringBuffer().
			    append("write buf, off=").append(off)
				.append(", len=").append(len)
				.append("\n")
				.append(dump(b, off, len))
				.toString();
	}

	public static String dumpWithHeader(byte[] b, String charEnc)
	{
		return new StringBuffer().
			    append("write buf, len=").append(b.length)
				.append(", charEnc=").append(charEnc)
				.append("\n")
				.append(dump(b, 0, b.length, charEnc))
				.toString();
	}

	public static String dumpWithHeader(byte[] b, int off, int len, String charEnc)
	{
		return new StringBuffer().
			    append("write buf, off=").append(off)
				.append(", len=").append(len)
				.append(", charEnc=").append(charEnc)
				.append("\n")
				.append(dump(b, off, len, charEnc))
				.toString();
	}
	
	public static void setInitLog(FilterConfig filterConfig)
	{
		StdOutLogger.setLogStatus(filterConfig);
	}
}
