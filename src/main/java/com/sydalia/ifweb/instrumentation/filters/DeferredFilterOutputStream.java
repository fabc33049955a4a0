/*
 * A ServletOutputStream that waits for the first write before asking ResponseWrapper for the real
 * stream, then forwards every write and call to it. Before any write, flush, close,
 * finishInstrumentation and closePostFactum do nothing, and the queries return 0 or false. The two
 * tag setters discard their values.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;

/**
 * Creates an instance of the appropriate stream according to
 * the specific response (Available as soon as the real output stream
 * is ready).
 *
 */
public final class DeferredFilterOutputStream extends ServletOutputStream implements
		IFilterOutputStream {

	private final Logger m_log;
	private final ResponseWrapper m_respWrapper;
	/**
	 * Stays null until the first write, then is set once and kept.
	 */
	private IFilterOutputStream m_stream;

	public DeferredFilterOutputStream(ResponseWrapper resp, Logger log) {
		m_respWrapper = resp;
		m_log = log;
		m_stream = null;
	}

	/**
	 * Returns 0, with a FINE log message, when no write has happened yet.
	 */
	public int getTotalBytesWritten() {
		if (m_stream != null) {
			return m_stream.getTotalBytesWritten();
		}
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine("WARN - 'getTotalBytesWritten' called before stream is ready");	
		}
		return 0;
	}	

	/**
	 * Each write calls this first, so the wrapper chooses the stream only once, at the first
	 * write.
	 */
	private void ensureStreamAvailable() throws IOException {
		if (m_stream == null) {
			m_stream = m_respWrapper.getAppropriateOutputStream();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		ensureStreamAvailable();
		m_stream.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		ensureStreamAvailable();	
		m_stream.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		ensureStreamAvailable();
		m_stream.write(b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {		
		// A flush before any write creates no stream and does nothing.
		if (m_stream != null) {
			m_stream.flush();
		}		
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		if (m_stream != null) {
			m_stream.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.IFilterOutputStream#finishInstrumentation()
	 */
	public void finishInstrumentation() throws IOException {
		if (m_stream != null) {
			m_stream.finishInstrumentation();
		}
	}

	/**
	 * The values are not passed on to the chosen stream.
	 */
	public void setInstrumentAtTag(String instrumentAtTag) {
	}	
	
	public void setInstrumentAfterTag(boolean instrumentAfterTag) {
	}	
	
	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.IFilterOutputStream#isCommitted()
	 */
	public boolean isCommitted() {
		// Reports not committed until a stream exists.
		return (m_stream != null) ? m_stream.isCommitted() : false;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.IFilterOutputStream#closePostFactum()
	 */
	public void closePostFactum() throws IOException {
		if (m_stream != null) {
			m_stream.closePostFactum();
		}		
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.instrumentation.filters.IFilterOutputStream#isStreamUsingAccumulation()
	 */
	public boolean isStreamUsingAccumulation() {
		if (m_stream != null) {
			return m_stream.isStreamUsingAccumulation();
		}
		return false;
	}
	

}
