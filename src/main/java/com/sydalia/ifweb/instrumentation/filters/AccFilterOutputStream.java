/*
 * Buffers every byte written to the response in memory and rewrites the whole body once, when
 * finishInstrumentation runs. That method resolves a UTF-16 placeholder encoding from the byte
 * order mark and decompresses gzip (ce 1) or deflate (ce 2) bodies. It then picks a writer: one
 * places the header script at a located tag and can add a footer, the other writes rewritten
 * JavaScript. Gzip or deflate output is compressed again. The write methods only fill m_accStream,
 * and the byte growth is kept in m_lenToAddToCL for getLenToAddToContentLen to report afterwards.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class AccFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream
{
    /**
     * Holds the complete response body. When the declared content length is positive it is used as
     * the initial capacity, so the buffer need not regrow.
     */
    private final ByteArrayOutputStream m_accStream;
    private final boolean m_useParsing;
    private final int m_maxParsingBytes;
    private final boolean m_partialParsing;
    private final boolean m_insertSecondScript;
    private final boolean m_enableJsInstrumentation;
    /**
     * Not final because finishInstrumentation replaces a UTF-16 placeholder set with the set
     * chosen from the body's byte order mark.
     */
    private CharEncByteSet m_charEncByteSet;
    /**
     * Bytes the instrumented output adds to the original length. It is 0 until
     * finishInstrumentation sets it and can be negative if re-compressed output shrinks.
     */
    private int m_lenToAddToCL = 0;


    public AccFilterOutputStream(ResponseWrapper wrapper, Logger log, boolean useParsing, int maxParsingBytes,
        boolean insertSecondScript, CharEncByteSet charEncByteSet, boolean enableJsInstrumentation) throws IOException
    {
        super(wrapper.getOriginalOutputStream(), wrapper, log);
        int cl = wrapper.getContentLength();
        m_accStream = (cl > 0) ? new ByteArrayOutputStream(cl) : new ByteArrayOutputStream();
        m_useParsing = useParsing;
        m_maxParsingBytes = maxParsingBytes;
        // A limit of -1 means the whole body is searched. With 4096, only the first 4096 bytes are
        // searched for the tag.
        m_partialParsing = (m_maxParsingBytes != -1);
        m_insertSecondScript = insertSecondScript;
        m_charEncByteSet = charEncByteSet;
        m_enableJsInstrumentation = enableJsInstrumentation;
    }


    /**
     * Must run after all writes, because it consumes the accumulated buffer as the complete body.
     */
    public void finishInstrumentation() throws IOException
    {
        byte[] htmlData = m_accStream.toByteArray();
        if (m_log.isLoggable(Level.FINE))
        {
            m_log.fine("Finishing Acumulative Stream Process");
            m_log.fine("original html data len = "+htmlData.length);

            m_log.fine("Buffer size:");
            m_response.getBufferSize();

            m_log.fine("original buffer:");
            m_log.finest(new String(htmlData,m_response.getCharacterEncoding()));	

            if (Utils.isCompressedContentEncoding(m_response.getContentEncodig()))
                m_log.finest(Utils.byteArrayToStr(htmlData));
        }
        // Checks the length of the body as received, before any change is made to it.
        super.validateContentLength(htmlData.length);

        int firstScriptInsertionIndex = 0;

        /*
         * pre handling if the char enc is UTF-16, need first to check 
         * if by alias it is UTF-16BE or UTF-16LE 
         */
        if (m_charEncByteSet.m_emptyUTF16ByteSet)
        {
            // 1st find out if the resolved char encoding is UTF-16 or an alias ...
            m_charEncByteSet = m_charEncByteSet.getUTF16ByteSetByBOM(htmlData,0,m_useParsing,m_log);
            if (m_charEncByteSet == null) // unable to find the right char set, skipping instrumentation.
            {
                m_log.fine("Unable to find the right char set, skipping instrumentation.");
                super.writeToStream(htmlData);				
                m_streamRef.flush();
                return;
            }
            // Starting at BOM_SIZE keeps inserted bytes after the two byte order mark bytes. The
            // parsing branch later overwrites this index, and only the non-parsing branch uses it
            // as is.
            firstScriptInsertionIndex = CharEncByteSet.BOM_SIZE;
        }

        // handle gzip / deflate encoding ...
        int ce = m_response.getContentEncodig();        
        // Content encoding 1 is gunzipped and 2 is inflated. Any other value leaves the bytes as
        // they are.
        byte[] unzippedHtmlData =  
            (ce == 1)  ?
                Utils.unzipData(htmlData)            : (ce == 2)
                                                          ? Utils.inflateData(htmlData) : htmlData;
        if (m_log.isLoggable(Level.FINEST) && Utils.isCompressedContentEncoding(ce))
            m_log.finest("unzippedHtmlData:"+Constants.NEW_LINE_STR+new String(unzippedHtmlData,m_response.getCharacterEncoding()));	


        IInstrumentationStreamWriter instrumentationStreamWriter = null;

        
        //if we detect script, we need to handle it differently 
        if (Utils.isJavascript(m_response.getSavedContentType(), m_response.getRequestURI())) {
            // With JavaScript instrumentation off, the bytes as received are passed through
            // unchanged and m_lenToAddToCL stays 0.
            if (!m_enableJsInstrumentation) {
                super.writeToStream(htmlData);
                return;
            }            

            String script = new String(unzippedHtmlData, m_response.getCharacterEncoding());
            String uri = m_response.getRequestURI();
            byte[] instrumentedJS = new JSInstrumentation(uri).instrument(script).getBytes(m_response.getCharacterEncoding());
            // The growth is the length difference; for example, a 1000-byte script rewritten to
            // 1240 bytes gives 240.
            instrumentationStreamWriter = new JavascriptInstrumentationStreamWriter(instrumentedJS, instrumentedJS.length - unzippedHtmlData.length);

        }
        else
        // html content
        if (m_useParsing) // we need to check if we have html or a head tag 
        {
            int bytesToParse = unzippedHtmlData.length;
            if (m_partialParsing)
            {
                // For example, a 10000-byte body with a 2048-byte limit is searched only within
                // its first 2048 bytes.
                bytesToParse = Math.min(bytesToParse,m_maxParsingBytes);
                if (m_log.isLoggable(Level.FINE))
                    m_log.fine("Partial parsing. parsing only the first "+bytesToParse+" bytes.");
            }
            
            // Returns -1 when the tag is not found in the searched range, which triggers
            // pass-through below.
            firstScriptInsertionIndex = Utils.getFirstScriptInsertionIndex(null,unzippedHtmlData,0,bytesToParse,m_instrumentAtTag,m_instrumentAfterTag,m_charEncByteSet);
			 
            if (firstScriptInsertionIndex  == -1)
            {
                m_log.fine("Unable to locate '<"+m_instrumentAtTag+"' tag, aborting instrumentation");
                super.writeToStream(htmlData);
                return;
            }
            else if (firstScriptInsertionIndex > bytesToParse && bytesToParse < unzippedHtmlData.length) // we have potential to parse part of the closing tag
            {
                firstScriptInsertionIndex = Utils.findClosingTagCharIndex(unzippedHtmlData,m_charEncByteSet.closingTagCharBytes,bytesToParse,unzippedHtmlData.length/*max value*/);
                if (firstScriptInsertionIndex > unzippedHtmlData.length)
                {
                    m_log.fine("located '<"+m_instrumentAtTag+"' tag in current buffer, but not the tag closing. Writing unchanged buffer");
                    super.writeToStream(htmlData);
                    return;
                }
            }

            if (m_log.isLoggable(Level.FINE))
                m_log.fine("end of <html> / <head> located at index="+firstScriptInsertionIndex);

            instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex,unzippedHtmlData);
        }
        else
        {
            // Without parsing, the header goes at index 0, or after the byte order mark. When
            // JavaScript instrumentation is on, the HTML is rewritten first and its growth is
            // carried as addToCl.
            if (m_enableJsInstrumentation) {
                String script = new String(unzippedHtmlData, m_response.getCharacterEncoding());
                String uri = m_response.getRequestURI();
                byte[] instrumentedJS = 
                    new JSHTMLInstrumentation(uri).instrument(script).getBytes(m_response.getCharacterEncoding());
                int addToCl = instrumentedJS.length - unzippedHtmlData.length;
                instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex,instrumentedJS,addToCl);
            } else
            instrumentationStreamWriter = new HtmlInstrumentationStreamWriter(firstScriptInsertionIndex,unzippedHtmlData);
        }
        
        if (Utils.isCompressedContentEncoding(ce))  // restore the compression
        {
            Deflater def = null;
            DeflaterOutputStream compressStream = null;
            try
            {
                int origContentLength = m_response.getContentLength();
                // An unknown length (-1) lets the output be compressed straight to the stream, so
                // m_lenToAddToCL stays 0 on this path.
                if (origContentLength == -1)
                {
                    if (m_log.isLoggable(Level.FINE))
                        m_log.fine("re-compressing instrumented data directly to stream, unzippedHtmlData len="+unzippedHtmlData.length);

                    BufferedOutputStream bos = null;
                    if (ce == 1)
                    {
                        bos = new BufferedOutputStream(m_streamRef); 
                        compressStream = new GZIPOutputStream(bos);

                    }
                    else
                    {
                        // The nowrap flag set to true makes the Deflater write raw deflate data
                        // without the zlib header and trailer.
                        def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
                        compressStream = new DeflaterOutputStream(m_streamRef,def);
                    }
                    // Only this direct path uses the server-dependent write mode; the in-memory
                    // path below always passes false.
                    instrumentationStreamWriter.doWriteToStream(compressStream, InstanceContext.isOracleServer());
                    compressStream.finish();
                    if (bos != null) bos.flush();					
                }				
                else
                {
                    if (m_log.isLoggable(Level.FINE))
                        m_log.fine("re-compressing instrumented html to byte array in order to update the content length, unzippedHtmlData len="+unzippedHtmlData.length);

                    // With a known length, the output is compressed into memory first so its exact
                    // size can be measured before writing.
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(htmlData.length);				
                    if (ce == 1)				
                        compressStream = new GZIPOutputStream(byteStream);
                    else
                    {
                        def = new Deflater(Deflater.DEFAULT_COMPRESSION,true);
                        compressStream = new DeflaterOutputStream(byteStream,def);
                    }
                    instrumentationStreamWriter.doWriteToStream(compressStream,false);								
                    compressStream.finish();

                    // For example, an original compressed length of 5000 and re-compressed output
                    // of 5180 gives 180.
                    m_lenToAddToCL = byteStream.size() - origContentLength;
                    if (m_log.isLoggable(Level.FINE))
                    {
                        m_log.fine("writing re-compressed instrumented html, length="+(origContentLength+m_lenToAddToCL));
                        m_log.fine(FilterLogger.dump(byteStream.toByteArray()));
                    }
                    super.writeToStream(byteStream);
                }
            }
            finally
            {
                // Runs on success and on failure. Deflater.end releases the native memory the
                // deflater holds.
                if (compressStream != null)
                {
                    compressStream.finish();
                    if (def != null) def.end();
                    compressStream.close();
                }
            } 	
        }
        else
        {
            // Uncompressed output grows by what the writer reports: the header bytes, plus footer
            // bytes if enabled, plus any rewrite delta.
            m_lenToAddToCL = instrumentationStreamWriter.getLenToAddToCL();
            instrumentationStreamWriter.doWriteToStream(m_streamRef, InstanceContext.isOracleServer());            
        }

        m_streamRef.flush();
    }


    /**
     * Lets finishInstrumentation choose content-specific output once and use the same write call
     * for either a compressing stream or the plain stream.
     */
    private interface IInstrumentationStreamWriter
    {
        void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException;		
        int getLenToAddToCL();
    }

    private class HtmlInstrumentationStreamWriter implements IInstrumentationStreamWriter
    {
        private int firstScriptInsertionIndex;
        private byte[] unzippedHtmlData;
        /**
         * Non-zero only when the HTML itself was rewritten by JSHTMLInstrumentation; the
         * two-argument constructor leaves it at 0.
         */
        private int addToCl = 0;
        
        public HtmlInstrumentationStreamWriter(int firstScriptInsertionIndex,byte[] unzippedHtmlData)
        {
            this.firstScriptInsertionIndex = firstScriptInsertionIndex;
            this.unzippedHtmlData = unzippedHtmlData;
        }

        public HtmlInstrumentationStreamWriter(int firstScriptInsertionIndex,byte[] unzippedHtmlData, int addToCl)
        {
            this.firstScriptInsertionIndex = firstScriptInsertionIndex;
            this.unzippedHtmlData = unzippedHtmlData;
            this.addToCl = addToCl;
        }

        public void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException
        {
            AccFilterOutputStream.this.writeToStream(stream,unzippedHtmlData,firstScriptInsertionIndex,writeInOnePart);
        }

        /**
         * For example, a 120-byte header and an 80-byte footer give 200 when the second script is
         * inserted and 120 when it is not, plus addToCl.
         */
        public int getLenToAddToCL()
        {   
            // the length is related to the size of 
            // the first script and probably also the second script
            return m_insertSecondScript ? m_charEncByteSet.m_totalBytesWithFooter + addToCl : m_charEncByteSet.m_totalBytesNoFooter + addToCl;
        }
    }

    
    /**
     * Writes the rewritten script as a whole, without header or footer bytes.
     */
    private class JavascriptInstrumentationStreamWriter implements IInstrumentationStreamWriter
    {
        private byte[] unzippedScript;
        private int lenToAddToCL;
        
        public JavascriptInstrumentationStreamWriter(byte[] unzippedScript, int lenToAddToCL)
        {            
            this.unzippedScript = unzippedScript;
            this.lenToAddToCL = lenToAddToCL;
        }

        public void doWriteToStream(OutputStream stream, boolean writeInOnePart) throws IOException
        {
            AccFilterOutputStream.this.writeToStream(stream,unzippedScript);
        }

        public int getLenToAddToCL()
        {   
            return lenToAddToCL;
        }
    }
    
    
    /**
     * Meaningful only after finishInstrumentation has set the value.
     */
    public int getLenToAddToContentLen()
    {
        return m_lenToAddToCL;
    }


    private void writeToStream(OutputStream stream, byte[] buf, int firstScriptInsertionIndex, boolean writeInOnePart) throws IOException
    {
        // write the data, do not check the buffer size since the response buffer 
        // already took care of it. 
        super.writeFirstScriptToStream(stream, buf, 0, buf.length, firstScriptInsertionIndex, m_charEncByteSet.m_headerBytes, m_charEncByteSet.m_charEnc, writeInOnePart);

        // insert the second tpl (js)
        if (m_insertSecondScript)
        {
            if (m_log.isLoggable(Level.FINE))
            {
                m_log.fine("Writing footer bytes");				
                m_log.fine(FilterLogger.dump(m_charEncByteSet.m_footerBytes,m_charEncByteSet.m_charEnc));				
            }
            // Appended after the entire body, so the footer always ends the output.
            stream.write(m_charEncByteSet.m_footerBytes);
        }
    }


    /**
     * Counts the bytes accumulated so far, not the size of the instrumented output.
     */
    public final int getTotalBytesWritten()
    {
        return m_accStream.size();
    }


    /************************************************************************************************************** 
     * Delegation of OutputStream methods to the m_accStream object.
     **************************************************************************************************************/
    public void write(int b) throws IOException
    {
        // Only the in-memory buffer is filled; nothing reaches the client before
        // finishInstrumentation.
        m_accStream.write(b);		
    }

    public void write(byte[] b) throws IOException
    {
        m_accStream.write(b);
    }

    public void write(byte[] b,int off, int len) throws IOException
    {
        m_accStream.write(b,off,len);	
    }

    public void flush() throws IOException
    {
        // Flushes only the in-memory buffer, so no data is sent to the client early.
        m_accStream.flush();
    }

    public boolean isStreamUsingAccumulation()
    {
        // Always true, because every byte is held in m_accStream until finishInstrumentation.
        return true;
    }
}
