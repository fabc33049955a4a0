/*
 * Declares an output stream for instrumentation filters: the usual write, flush and close calls,
 * plus byte count, commit and accumulation queries, the tag to instrument at, and finishing calls.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;

public interface IFilterOutputStream
{
	public void write(int b) throws IOException;

	public void write(byte[] b) throws IOException;

	public void write(byte[] b, int off, int len) throws IOException;

	public void flush() throws IOException;

	public void close() throws IOException;

	public int getTotalBytesWritten();

	public void finishInstrumentation() throws IOException;

	public void closePostFactum() throws IOException;

	public boolean isCommitted();

	public boolean isStreamUsingAccumulation();

	public void setInstrumentAtTag(String instrumentAtTag);

	public void setInstrumentAfterTag(boolean instrumentAfterTag);
}
