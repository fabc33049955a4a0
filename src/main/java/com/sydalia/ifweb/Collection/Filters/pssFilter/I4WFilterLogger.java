/*
 * Adapts the SimpleLogger interface to Utils.logger. The config calls log at info level, and the
 * message-ID variants log only their alternate text, ignoring the ID and parameters.
 * severe(Throwable) logs the exception message followed by its stack trace, one frame per line.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.end2end.shared.SimpleLogger;

public class I4WFilterLogger implements SimpleLogger {
	public void config(String msgID, String alternateText, Object[] params) {
		Utils.logger.info(alternateText);
	}
	
	public void config(String msgTxt) {
		Utils.logger.info(msgTxt);
	}
	
	public void fine(String msgTxt) {
		Utils.logger.fine(msgTxt);
	}
	
	public void finest(String msgTxt) {
		Utils.logger.finest(msgTxt);
	}
	
	public void severe(String msgID, String alternateText, Object[] params) {
		Utils.logger.severe(alternateText);
	}
	
	public void severe(Throwable ex) {
		StackTraceElement[] stackTraceArray = ex.getStackTrace();
		String nl = System.getProperty("line.separator");

		StringBuffer stackTraceStr = new StringBuffer();
		// Only this throwable's own frames are appended; frames of any cause are not walked.
		for (int i=0; i<stackTraceArray.length; i++) {
			stackTraceStr.append(stackTraceArray[i].toString() + nl);
		} //for
		
		// A null message is concatenated as the text "null" before the trace.
		Utils.logger.severe(ex.getMessage() + nl + stackTraceStr);
	}
	
	public void warning(String msgID, String alternateText, Object[] params) {
		Utils.logger.warning(alternateText);
	}

}
