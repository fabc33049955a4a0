package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;

/**
 * Extends the TransparentFilterOutputStream class so it can
 * first dump the contents into the logger and also write to the output
 * 
 *
 */
public class DumpFilterOutputStream extends TransparentFilterOutputStream {

	/**
	 * Used only to render the logged dump as text. The bytes written pass through unchanged.
	 */
	final String m_charEnc;
	
	public DumpFilterOutputStream(ServletOutputStream out, 
		String charEnc,
		ResponseWrapper response,
		Logger log) throws IOException {
		super(out, response, log);
		m_charEnc = charEnc;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine(new StringBuffer().
				append("write int: ").append(b).toString());			
		}
		super.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		// The dump is built only when FINE is enabled, which avoids formatting large buffers
		// otherwise. The bytes go to the superclass whether or not logging is on.
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine(FilterLogger.dumpWithHeader(b, m_charEnc));
		}
		super.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine(FilterLogger.dumpWithHeader(b, off, len,  m_charEnc));
		}
		super.write(b, off, len);
	}

}
