package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps an HttpServletResponse so that when this filter output stream is used
 * it writes the compressed first script block ahead of the first buffer; the
 * length of that block is exposed so the content length can be updated.
 * 
 *
 */
public class DeflateUpdateFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {

	/**
	 * Reused by write(int) so that single-byte writes allocate nothing. For that reason an
	 * instance must not be written from two threads at once.
	 */
	private final byte [] m_singleByteArr = new byte[1];
	private boolean m_firstScriptWritten;
	private final CompBlockData m_scriptBlocks;
	
	public DeflateUpdateFilterOutputStream(ResponseWrapper resp, Logger log, CompBlockData scriptBlocks) throws IOException {
		super(resp.getOriginalOutputStream(), resp, log);
		m_firstScriptWritten = false;
		m_scriptBlocks = scriptBlocks;
	}
	
	/**
	 * Only the first write call gets the script block. The flag is set before writing, so if that
	 * write throws, later writes pass through unchanged.
	 */
	private boolean instrumentForFirstScript(byte[] buf, int off, int len) throws IOException {
		if (m_firstScriptWritten) {
			return false;
		}
		m_firstScriptWritten = true;
		m_totalBytesWritten += super.writeFirstScriptToStream(
			buf, off, len, 
			off,
			m_scriptBlocks.m_firstScriptZipBlock, null,
			InstanceContext.isOracleServer());
		return true;
	}
	
	/**
	 * The whole compressed first script block is added, independent of how the first buffer was
	 * written.
	 */
	public int getLenToAddToContentLen() {
		return m_scriptBlocks.m_firstScriptZipBlock.length;
	}
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine(new StringBuffer().
				append("write int: ").append(b).toString());
		}
		
		m_singleByteArr[0] = (byte)b;
		write(m_singleByteArr, 0, 1);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (m_log.isLoggable(Level.FINE)) {
			m_log.fine(FilterLogger.dumpWithHeader(b, off, len));
		}
		if (!instrumentForFirstScript(b, off, len)) {
			super.writeToStream(b, off, len);
			// Only the caller's own bytes are counted here. The script block was counted by the
			// first write.
			super.m_totalBytesWritten += len;
			m_log.fine("Written the original unchanged buffer.");
		}
	}
	
	/**
	 * Nothing is held back in this stream, so there is nothing to flush and the underlying stream
	 * stays open.
	 */
	public void finishInstrumentation() throws IOException {
		//leaves the underlying stream open
		return;
	}
	
}
