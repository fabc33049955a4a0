/*
 * Passes every write straight to the underlying stream through AFilterOutputStream, never changing
 * the bytes. It reports zero extra content length, and its finish and close hooks do nothing.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;

public class TransparentFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {
    public TransparentFilterOutputStream(ServletOutputStream out,
                                         ResponseWrapper response,
                                         Logger log) throws IOException {
        super(out, response, log);
    }

    /**
     * Zero means the response's content length stays as the application set it.
     */
    public int getLenToAddToContentLen() {
        return 0;
    }

    public void write(int b) throws IOException {
        super.writeToStream(b);
    }

    public void write(byte[] b) throws IOException {
        super.writeToStream(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        super.writeToStream(b, off, len);
    }

    public void finishInstrumentation() throws IOException {
    }

    public void closePostFactum() throws IOException {
    }
}
