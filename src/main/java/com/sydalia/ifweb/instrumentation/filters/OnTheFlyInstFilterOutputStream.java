package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

/**
 * Inserts the first script into an HTML response at a tag found by parsing. It can hold early
 * buffers back (accumulation) to parse them first. At the end it writes footer or padding bytes,
 * so that the bytes written match the content length raised by getLenToAddToContentLen.
 */
public class OnTheFlyInstFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream {
    private final byte[] m_singleByteArr = new byte[1]; // used for performance in 'write(int)' method

    private FinalBytesDepot m_finalBytes = null;
    private BytesDepot m_UTF16BomBytesDepot = null;
    private boolean m_firstScriptWritten = false;

    private final boolean m_insertSecondScript;
    private final boolean m_useParsing;
    private final int m_maxParsingBytes;
    private final boolean m_partialParsing;
    private final boolean m_accumulateOnParsing;
    private final String m_accumulateOnParsingIgnoreFlush;
    private String m_customTextToHonorFlushIfFound = "<script,<SCRIPT,<Script";
    private String m_customTextToHonorFlushDelimiter = ",";

    private boolean m_dontInstrument = false;

    private CharEncByteSet m_charEncByteSet;

    private byte[] zeroPadBytes = null;
    private int m_lenAddedToCL = 0;
    private ByteArrayOutputStream m_accStream = new ByteArrayOutputStream();

    private boolean m_findOnlyTagClosing = false;

    public OnTheFlyInstFilterOutputStream(ResponseWrapper resp, Logger log,
                                          boolean useParsing, int maxParsingBytes,
                                          boolean accumulateOnParsing, String accumulateOnParsingIgnoreFlush,
                                          boolean insertSecondScript,
                                          CharEncByteSet charEncByteSet) throws IOException {
        super(resp.getOriginalOutputStream(), resp, log);
        m_charEncByteSet = charEncByteSet;
        m_insertSecondScript = insertSecondScript;
        m_useParsing = useParsing;
        m_maxParsingBytes = maxParsingBytes;
        m_accumulateOnParsing = accumulateOnParsing;
        m_accumulateOnParsingIgnoreFlush = accumulateOnParsingIgnoreFlush;
        // A value of -1 means the whole body may be parsed. Any other value limits tag search to
        // the first m_maxParsingBytes bytes of the response.
        m_partialParsing = (m_maxParsingBytes != -1);
    }

    /**
     * Tries to write the first script by looking for proper place to put it
     * according to buffer content (or BOM in case of UTF-16)
     *
     * @param buf the buffer to write
     * @return true if the first script has been successfully been written; false otherwise
     */
    private boolean instrumentForFirstScript(byte[] buf, int off, int len) throws IOException {
        // Only one first script per response. Later buffers return false and are written unchanged
        // by write, since shouldAccumulateBytes is then false.
        if (m_firstScriptWritten) {
            return false;
        }

        if (m_charEncByteSet == null) {
            m_log.fine("could not find the correct char set to use - skipping buffer processing");
            return false;
        }

        if (m_dontInstrument) {
            m_log.fine("file was already marked as not for instrumentation, writing unchanged buffer.");
            return false;
        }

        int firstScriptInsertionIndex = off;
        // With an empty UTF-16 set, the byte order mark chooses the real set. BOM bytes can arrive
        // split across writes, so they are gathered in a depot of BOM_SIZE bytes.
        if (m_charEncByteSet.m_emptyUTF16ByteSet) {
            // Padding is taken from the generic set first, so instrumentForSecondScript can still
            // pad if the BOM lookup returns null.
            zeroPadBytes = m_charEncByteSet.getPaddingBytes(m_insertSecondScript);

            if ((m_UTF16BomBytesDepot == null) && (len >= CharEncByteSet.BOM_SIZE)) {
                m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(buf, off, m_useParsing, m_log);
                if (m_charEncByteSet == null) {
                    return false;
                }

                // The insertion point moves past the BOM so the script never lands in front of it.
                firstScriptInsertionIndex += CharEncByteSet.BOM_SIZE;
            } else {
                if (m_UTF16BomBytesDepot == null) {
                    m_UTF16BomBytesDepot = new BytesDepot(CharEncByteSet.BOM_SIZE);
                }

                m_UTF16BomBytesDepot.addByte(buf, off, len);
                if (!m_UTF16BomBytesDepot.isFull()) {
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("Unable to find all BOM bytes - delaying decesion to next buffer.");
                    }
                    return false;
                }

                m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(m_UTF16BomBytesDepot.getBytes(), 0, m_useParsing, m_log);
                if (m_charEncByteSet == null) {
                    return false;
                }

                // Only the bytes of this buffer that completed the BOM are skipped. BOM bytes from
                // earlier buffers were already passed on by those writes.
                firstScriptInsertionIndex += m_UTF16BomBytesDepot.getNumOfBytesTakenFromLastAdd();
                m_UTF16BomBytesDepot = null;
            }
        }

        if (m_useParsing) {
            // Once the tag start is found, the search for its closing char goes on past the
            // parsing limit.
            if (m_partialParsing && !m_findOnlyTagClosing) {
                if (m_totalBytesWritten >= m_maxParsingBytes) {
                    return false;
                }
            }

            byte[] lastBytes = (m_finalBytes == null) ? null : m_finalBytes.getBytes();

            // Example: limit 1000, 900 bytes written, len 500 gives 100 bytes to parse.
            int bytesLeftToParse = (m_partialParsing) ? Math.min((m_maxParsingBytes - m_totalBytesWritten), len) : len;

            if (!m_findOnlyTagClosing && (bytesLeftToParse < len) && m_log.isLoggable(Level.FINE)) {
                m_log.fine(new StringBuffer().append("Partial parsing (")
                        .append(m_maxParsingBytes).append(" bytes). ")
                        .append("parsing only the first ").append(bytesLeftToParse)
                        .append(" bytes of the buffer.").toString());
            }

            // The HTML check runs only when no bytes are held from a previous buffer. It checks a
            // copy of this buffer's region.
            if ((lastBytes == null) && !Utils.isHtmlFastCheck(java.util.Arrays.copyOfRange(buf, off, off + len), bytesLeftToParse, m_charEncByteSet.m_charEnc, m_log, m_response.getRequestURI())) {
                firstScriptInsertionIndex = -1;
                m_dontInstrument = true;
                m_log.fine("Buffer is not an HTML, will not instrument this file.");
            } else {
                if (m_findOnlyTagClosing) {
                    // the tag was found in a previous buffer, only its closing char is looked for
                    firstScriptInsertionIndex = Utils.findClosingTagCharIndex(buf, m_charEncByteSet.closingTagCharBytes, off, off + len);
                    // An index past off + len means the closing char is not in this buffer.
                    if (firstScriptInsertionIndex > (off + len)) {
                        m_log.fine("the tag closing (>) was not in current buffer, Writing unchanged buffer");
                        if (m_finalBytes == null) {
                            m_finalBytes = new FinalBytesDepot();
                        }
                        // The held bytes become lastBytes for the next call's search.
                        m_finalBytes.addByte(buf, off, len);
                        return false;
                    }
                } else {
                    firstScriptInsertionIndex = Utils.getFirstScriptInsertionIndex(lastBytes, buf, off, bytesLeftToParse, m_instrumentAtTag, m_instrumentAfterTag, m_charEncByteSet);
                }
            }

            // Values below -1 mean the tag start is split across buffers. Its earlier part is
            // already written, so the script cannot go before the tag.
            if (!m_instrumentAfterTag && (firstScriptInsertionIndex < -1)) {
                // starting tag found in some of the other buffers
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine(new StringBuffer().append("The tag '<").append(m_instrumentAtTag)
                            .append("' is splitted between buffers. will not instrument this file.").toString());
                }

                firstScriptInsertionIndex = -1;

                // Writing with false also sets m_dontInstrument. The current buffer is then
                // written by the caller, after the accumulated bytes.
                if (m_accStream.size() > 0) {
                    // there were accumulated bytes, write them and return unchanged buffer
                    writeAccumulatedBytesToStream(false);
                }
                return false;
            }

            if (firstScriptInsertionIndex == -1) {
                m_log.fine(new StringBuffer().append("Unable to locate '<").append(m_instrumentAtTag)
                        .append("' tag in current buffer, writing unchanged buffer").toString());

                // the buffer does not contain the tag - once the parsing limit is passed the file is not instrumented
                if (m_partialParsing && ((bytesLeftToParse + m_totalBytesWritten) >= m_maxParsingBytes)) {
                    m_dontInstrument = true;

                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine(new StringBuffer().append("Partial parsing (")
                                .append(m_maxParsingBytes).append(" bytes). ")
                                .append("Passed the max parsing bytes value, will not instrument this file.").toString());
                    }
                }
                if (m_finalBytes == null) {
                    m_finalBytes = new FinalBytesDepot();
                }

                // write the unchanged buffer
                m_finalBytes.addByte(buf, off, len);
                return false;
            } else if (!m_findOnlyTagClosing && ((firstScriptInsertionIndex - off) > bytesLeftToParse)) {
                // the tag is in current buffer but its closing char ('>') is beyond the parsed bytes:
                // search for the '>' in the rest of the buffer and write the first script before it

                m_findOnlyTagClosing = true;

                // The search starts where parsing stopped. If the whole buffer was parsed, nothing
                // is left to search. The flag set above then makes the next buffer look only for
                // the closing char.
                if ((bytesLeftToParse < len) &&
                        ((firstScriptInsertionIndex = Utils.findClosingTagCharIndex(buf, m_charEncByteSet.closingTagCharBytes, off + bytesLeftToParse, off + len))
                                <= (off + len))) {
                    // the closing char was found in the rest of the buffer
                } else {
                    // the closing char is not in current buffer

                    m_log.fine(new StringBuffer().append("located '<").append(m_instrumentAtTag)
                            .append("' tag in current buffer, but not the closing tag. Writing unchanged buffer").toString());
                    if (m_finalBytes == null) {
                        m_finalBytes = new FinalBytesDepot();
                    }

                    m_finalBytes.addByte(buf, off, len);
                    return false;
                }
            }

            // The tag is located, so the held tail bytes are no longer needed for matching.
            m_finalBytes = null;

            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine(new StringBuffer()
                        .append(m_instrumentAfterTag ? "End" : "Beginning")
                        .append(" of tag '").append(m_instrumentAtTag)
                        .append("' located at index=").append(firstScriptInsertionIndex)
                        .append(", off=").append(off).append(", len=").append(len).toString());
            }
        }

        // Accumulated bytes precede this buffer in the response, so they must go out first.
        // Passing true leaves m_dontInstrument untouched.
        if (m_accStream.size() > 0) {
            // write the accumulated bytes before the instrumented buffer
            writeAccumulatedBytesToStream(true);
        }

        // The total grows by the count returned from the base write, not by len.
        m_firstScriptWritten = true;
        m_totalBytesWritten += super.writeFirstScriptToStream(buf,
                off,
                len,
                firstScriptInsertionIndex,
                m_charEncByteSet.m_headerBytes,
                m_charEncByteSet.m_charEnc,
                InstanceContext.isOracleServer());

        return true;
    }

    /**
     * Returns the number of bytes the instrumentation adds to the content length
     *
     * @return the number of bytes the instrumentation adds to the content length
     */
    public int getLenToAddToContentLen() {
        if (m_charEncByteSet == null) {
            return 0;
        } else if (m_dontInstrument && m_accumulateOnParsing) {
            return 0;
        }

        // The value is stored so instrumentForSecondScript can pad the body when the first script
        // was never written.
        m_lenAddedToCL = (m_insertSecondScript) ? m_charEncByteSet.m_totalBytesWithFooter : m_charEncByteSet.m_totalBytesNoFooter;

        return m_lenAddedToCL;
    }

    /**
     * If the first script was written and the second script is to be inserted, writes the footer bytes on the last write.
     * If the first script was not written but the content length was increased, writes the padding bytes on the last write.
     */
    private void instrumentForSecondScript() throws IOException {
        // Called after every write. It acts only on the write that brings the total to the content
        // length minus the footer, or minus the added length.
        if (m_firstScriptWritten) {
            if (m_insertSecondScript && (m_charEncByteSet != null)) {
                // The BOM was never resolved, so there is no footer to write.
                if (m_charEncByteSet.m_emptyUTF16ByteSet) {
                    return;
                }

                // Example: content length 5000, footer 40 means the footer is written once 4960
                // bytes are counted.
                if (m_response.getContentLength() == (m_totalBytesWritten + m_charEncByteSet.m_footerBytes.length)) {
                    // last write - add the footer

                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("Last write - writing footer");
                        m_log.fine(FilterLogger.dump(m_charEncByteSet.m_footerBytes, m_charEncByteSet.m_charEnc));
                    }

                    m_streamRef.write(m_charEncByteSet.m_footerBytes);
                }
            }
        } else if (m_lenAddedToCL != 0 &&
                ((m_response.getContentLength() - m_lenAddedToCL) == m_totalBytesWritten)) {
            // The content length was raised but no script was written, so padding fills the gap.
            // With a null byte set, the padding saved before the BOM lookup is used.
            byte[] padBytes = (m_charEncByteSet == null) ? zeroPadBytes : m_charEncByteSet.getPaddingBytes(m_insertSecondScript);

            if (padBytes != null) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine(new StringBuffer().append("html / header tag / char encoding not found & ")
                            .append("this is the last write - adding ")
                            .append(m_lenAddedToCL).append(" padding bytes to response:").toString());
                    if (m_charEncByteSet == null) {
                        m_log.fine(FilterLogger.dump(padBytes));
                    } else {
                        m_log.fine(FilterLogger.dump(padBytes, m_charEncByteSet.m_charEnc));
                        m_log.finest(Utils.byteArrayToStr(padBytes));
                    }
                }
                m_streamRef.write(padBytes);
            }
        }
    }


    /**
     * Writes the given byte to the stream,
     * for more details see the overriden method
     */
    public void write(int b) throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine(new StringBuffer().append("write int: ").append(b).toString());
        }

        // This one-byte array is shared by every write(int) call.
        m_singleByteArr[0] = (byte) b;
        write(m_singleByteArr, 0, 1);
    }

    /**
     * Writes the given byte array to the stream
     *
     * @param b the given byte array to write into the stream
     */
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     * Writes the given byte array to the stream
     * this is the essential method of the class
     *
     * @param b   byte array to write
     * @param off offset to use
     * @param len the number of bytes to write
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine(FilterLogger.dumpWithHeader(b, off, len, (m_charEncByteSet != null) ? m_charEncByteSet.m_charEnc : m_response.getCharacterEncoding()));
        }
        // On success the base class wrote the whole buffer and updated the total, so the count
        // below applies only to the unchanged path.
        if (!instrumentForFirstScript(b, off, len)) {
            if (shouldAccumulateBytes(len)) {
                m_accStream.write(b, off, len);
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine(new StringBuffer().append("Accumulated buffer. len=")
                            .append(len).toString());
                }
            } else {
                // accumulation mode is off
                // bytes were not accumulated
                // accumulation has just been canceled:
                //   instrumentation of this file has been ruled out
                //   maximum number of bytes to accumulate limit reached
                if (m_accStream.size() > 0) {
                    // there were accumulated bytes, write them and return unchanged buffer
                    writeAccumulatedBytesToStream(true);
                    m_log.fine("Written the accumulated unchanged buffer.");
                }

                // Accumulated bytes were written just before, keeping the original byte order.
                super.writeToStream(b, off, len);
                m_log.fine("Written the original unchanged buffer.");
            }

            // Accumulated bytes are counted too, even though they are not sent yet. The parsing
            // limit and content-length checks therefore treat them as written.
            m_totalBytesWritten += len;
        }

        instrumentForSecondScript();
    }

    /**
     * Should accumulate only if:
     * 1. This stream is not marked as not for instrumentation
     * 2. The first script was not written yet
     * 3. The configuration wants us to accumulate in order to improve parsing/instrumentation
     * 4. We didn't pass the maximum parsing bytes
     *
     * @param lenOfBufferToAdd the length of the buffer that is about to be written to the stream
     * @return true if the stream should accumulated the bytes; false otherwise
     */
    private boolean shouldAccumulateBytes(int lenOfBufferToAdd) {
        // Example: limit 1000, total 700, len 300 gives 1000, which is not < 1000, so no
        // accumulation.
        return !m_dontInstrument &&
                !m_firstScriptWritten &&
                m_useParsing &&
                m_accumulateOnParsing &&
                (!m_partialParsing || ((m_totalBytesWritten + lenOfBufferToAdd) < m_maxParsingBytes));
    }

    /**
     * Is being called after the filter-chain ended.
     * Writes any accumulated bytes unchanged to the original stream and, if the response
     * has no content length, writes the footer bytes as the last chunk.
     */
    public void finishInstrumentation() throws IOException {
        // Writing with false marks the file as not for instrumentation.
        if (m_accStream.size() > 0) {
            writeAccumulatedBytesToStream(false);
            m_log.fine("Written the accumulated unchanged buffer.");
        }

        // Content length -1 means the response has no length to time the footer by, so the footer
        // is appended at the end.
        if (m_response.getContentLength() == -1) {
            // no content length has been set

            if (m_insertSecondScript && m_firstScriptWritten) {
                // since the response is chunked - should add the footer bytes as the last chunk

                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Chain Ended - Adding footer bytes as last chunk");
                    m_log.fine(FilterLogger.dump(m_charEncByteSet.m_footerBytes, m_charEncByteSet.m_charEnc));
                }

                // A failure to write the last chunk is swallowed and logged only at FINE.
                try {
                    m_streamRef.write(m_charEncByteSet.m_footerBytes);
                } catch (IOException ex) {
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.log(Level.FINE, "Warning - Unable to write last chunk: ", ex);
                    }
                }
            }
        }
    }

    /**
     * write the accumulated bytes to the original stream
     */
    private void writeAccumulatedBytesToStream(boolean instrumenting) throws IOException {
        if (!instrumenting) {
            // this method is called in 2 case scenarios:
            // either we finished accumulating in order to instrument
            // or this method was called in order to write the accumulated bytes unchanged
            // this must be set in order to prevent later instrumentation

            m_dontInstrument = true;
        }

        super.writeToStream(m_accStream.toByteArray());
        // Reset so the same bytes are never written twice.
        m_accStream.reset();
    }

    /**
     * @return true if the stream was working in accumulation mode or if the accumulation mode is turned on otherwise false
     */
    public boolean isStreamUsingAccumulation() {
        // shouldAccumulateBytes(0) tells whether accumulation conditions still hold, regardless of
        // any buffer size.
        return (m_accumulateOnParsing) && ((m_accStream.size() > 0) || shouldAccumulateBytes(0));
    }

    /**
     * accumulate-on-parsing-ignore-flush "true" ignores the flush. "default" honors it only if
     * custom text was accumulated. Any other value writes the accumulated bytes unchanged and
     * gives up instrumentation. While accumulating with nothing held, the flush is not passed on.
     */
    public void flush() throws IOException {
        if (isStreamUsingAccumulation()) {
            // the stream is either accumulating or was given some bytes to accumulate
            if ("true".equalsIgnoreCase(m_accumulateOnParsingIgnoreFlush)) {
                // Flushing a ByteArrayOutputStream does nothing, so the application's flush is
                // dropped.
                m_accStream.flush();
            } else if (m_accStream.size() > 0) {
                // there were bytes to write
                boolean defaultMode = "default".equalsIgnoreCase(m_accumulateOnParsingIgnoreFlush);
                if (!defaultMode || accStreamContainsCustomText()) {
                    writeAccumulatedBytesToStream(false);

                    if (m_log.isLoggable(Level.FINE)) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("Application called flush, accumulate-on-parsing-ignore-flush=")
                                .append(m_accumulateOnParsingIgnoreFlush);

                        if (defaultMode) {
                            stringBuffer.append(" and custom text found in the accumulated buffer");
                        }

                        stringBuffer.append(". Written the accumulated unchanged buffer and will not instrument.");
                        m_log.fine(stringBuffer.toString());
                    }

                    super.flush();
                } else {
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("Application called flush, accumulate-on-parsing-ignore-flush=default but custom text wasn't found in the accumulated buffer. ignoring flush.");
                    }

                    m_accStream.flush();
                }
            }
        } else {
            super.flush();
        }
    }

    /**
     * Searches the accumulated bytes for any of the delimiter-separated texts, encoded in the
     * current charset. A Unicode BOM at the start of the bytes overrides that charset.
     */
    private boolean accStreamContainsCustomText() {
        if (m_customTextToHonorFlushIfFound != null && (m_customTextToHonorFlushIfFound.length() > 0)) {

            byte[] buf = m_accStream.toByteArray();
            String charset = (m_charEncByteSet != null) ? m_charEncByteSet.m_charEnc : m_response.getCharacterEncoding();
            String unicodeCharset = Utils.getUnicodeCharsetByBOM(buf, buf.length);

            if (unicodeCharset != null) {
                charset = unicodeCharset;
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine(new StringBuffer().append("found unicode BOM of ").append(unicodeCharset).append(". Using it.").toString());
                }
            }

            try {
                // split treats the delimiter as a regular expression. An invalid one is logged as
                // a warning and yields false.
                String[] texts = m_customTextToHonorFlushIfFound.split(m_customTextToHonorFlushDelimiter);
                for (int textsInd = 0; textsInd < texts.length; textsInd++) {
                    String text = texts[textsInd];
                    byte[] customTextBytes = null;

                    try {
                        customTextBytes = text.getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        if (m_log.isLoggable(Level.FINE)) {
                            m_log.fine(new StringBuffer().append("The following encoding is not supported. ")
                                    .append(charset).append(" trying with default encoding.").toString());
                        }
                        // An unsupported charset falls back to the platform default encoding.
                        customTextBytes = text.getBytes();
                    }

                    if (customTextBytes != null) {
                        // Example: 10 bytes and a 7-byte text try start positions 0 to 3. A text
                        // longer than the buffer tries none.
                        for (int i = 0; i < (buf.length - customTextBytes.length + 1); i++) {
                            if (Utils.startsWith(buf, i, buf.length, customTextBytes)) {
                                if (m_log.isLoggable(Level.FINE)) {
                                    m_log.fine(new StringBuffer().append("Custom text '").append(text)
                                            .append("' found in the accumulated bytes.").toString());
                                }
                                return true;
                            }
                        }
                    }
                }
            } catch (PatternSyntaxException e) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("Unable to split the string '").append(m_customTextToHonorFlushIfFound).
                        append("'. delimiter is not valid regular expression: '").append(m_customTextToHonorFlushDelimiter).append("'");
                m_log.warning(stringBuffer.toString());
            }
        }
        return false;
    }
}
