/*
 * Counts bytes written to a servlet output stream while forwarding every write, flush and close to
 * the wrapped stream, so the response wrapper can report an estimated body length.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class I4WebServletOutputStreamWrapper
    extends ServletOutputStream {

    ServletOutputStream stream;
    int i4wWritten = 0;
    
    public I4WebServletOutputStreamWrapper(ServletOutputStream stream) {
        this.stream = stream;
    } 
    
    public int i4wEstimatedOutputLen() {
        return i4wWritten;
    }
    
    public void write(int b) throws IOException {
        i4wWritten += 1;
        stream.write(b);
    } 
    
    public void write(byte b[]) throws IOException {
        i4wWritten += b.length;
        stream.write(b);
    } 
    
    /**
     * Adds len, not b.length, so only the slice actually written is counted. The count is taken
     * before the write, so it still grows if the write throws.
     */
    public void write(byte b[], int off, int len) throws IOException {
        i4wWritten += len;
        stream.write(b, off, len);
    }
    
    public void flush() throws IOException {
        if ( Utils.bDebug != false ) 
            Utils.logger.fine("I4WebServletOutputStreamWrapper: flush called.");

        stream.flush();
    }
    
    public void close() throws IOException {
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebServletOutputStreamWrapper: close called.");

        stream.close();
    }
}
