/*
 * Counts characters written through a PrintWriter while forwarding each write, flush, close and
 * error check to the PrintWriter held in the writer field, so the response wrapper can estimate
 * body length.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class I4WebPrintWriterWrapper
        extends PrintWriter {

    /**
     * Target of every forwarded call; the counter below only grows and nothing resets it.
     */
    PrintWriter writer = null;
    int i4wWritten = 0;

    public I4WebPrintWriterWrapper(Writer out, boolean autoFlush) {
        super(out, autoFlush);
    }

    public I4WebPrintWriterWrapper(OutputStream out) {
        super(out);
    }

    public I4WebPrintWriterWrapper(OutputStream out, boolean autoFlush) {
        super(out, autoFlush);
    }

    /**
     * The only constructor that fills the writer field that the overridden methods forward to;
     * I4WebHttpServletResponseWrapper uses this one.
     */
    public I4WebPrintWriterWrapper(PrintWriter writer) {
        super(writer);
        this.writer = writer;
    }

    public int i4wEstimatedOutputLen() {
        return i4wWritten;
    }

    public void flush() {
        if (Utils.bDebug) {
            Utils.logger.fine("I4WebPrintWriterWrapper: flush called.");
        }

        writer.flush();
    }

    public void close() {

        if (Utils.bDebug) {
            Utils.logger.fine("I4WebPrintWriterWrapper: close called.");
        }

        writer.close();
    }

    public boolean checkError() {
        return writer.checkError();
    }

    public void write(int c) {
        i4wWritten ++;
        writer.write(c);
    }

    public void write(char[] buf, int off, int len) {
        i4wWritten += len;
        writer.write(buf, off, len);
    }

    public void write(char[] buf) {
        i4wWritten += buf.length;
        writer.write(buf);
    }

    public void write(String s, int off, int len) {
        i4wWritten += len;
        writer.write(s, off, len);
    }

    public void write(String s) {
        i4wWritten += s.length();
        writer.write(s);
    }

    public void println() {
        // Counts a line break as one character, whatever the length of the platform line
        // separator.
        i4wWritten ++;
        writer.println();
    }

}
