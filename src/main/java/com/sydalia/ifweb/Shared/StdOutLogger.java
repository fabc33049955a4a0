/*
 * Gates console messages behind a static flag that setLogStatus sets from a filter init parameter.
 */
package com.sydalia.ifweb.Shared;

import javax.servlet.FilterConfig;

public class StdOutLogger {

	public static boolean enableStdoutLog = true;

	public static void setLogStatus(FilterConfig filterConfig) {
		String initLog = filterConfig.getInitParameter(BaseConstants.INIT_LOG_VAR);
		// Only "false" in any letter case or "0" turns logging off; a missing or any other value
		// turns it on.
		if ("false".equalsIgnoreCase(initLog) || "0".equals(initLog)) {
			enableStdoutLog = false;
		} else {
			enableStdoutLog = true;
		}
	}

	public static void printOut(String prefix, String str) {
		if (!enableStdoutLog)
			return;

		System.out.println(prefix + str);
	}

	public static void printOut(String prefix, String str, Throwable t) {
		if (!enableStdoutLog)
			return;

		System.out.println(prefix + str);
		if (t != null) {
			t.printStackTrace(System.out);
			// also log to System.err
			System.err.println(prefix + "(Stderr): " + str);
			t.printStackTrace(System.err);
		}
	}
}
