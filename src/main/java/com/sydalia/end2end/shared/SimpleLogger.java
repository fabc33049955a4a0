/*
 * Declares a logger with config, fine, finest, severe and warning levels; some calls take a
 * message id, alternate text and parameters, others plain text or a throwable.
 */
package com.sydalia.end2end.shared;

public interface SimpleLogger {

	public void config(String msgID, String alternateText, Object[] params);

	public void config(String msgTxt);

	public void fine(String msgTxt);

	public void finest(String msgTxt);

	public void severe(String msgID, String alternateText, Object[] params);

	public void severe(Throwable ex);

	public void warning(String msgID, String alternateText, Object[] params);
}
