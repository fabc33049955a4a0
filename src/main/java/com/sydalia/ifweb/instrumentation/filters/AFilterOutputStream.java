/*
 * Base for servlet output streams that pass a response's bytes to the original stream while
 * inserting a script into them. Every write helper aimed at the original stream first calls
 * updateContentLengthIfNecessary. On the first such write, it adds the subclass's
 * getLenToAddToContentLen to any length the response already declared, so the header also covers
 * the inserted bytes. writeFirstScriptToStream splits a buffer at an insertion index and writes
 * the parts around the script, either merged into one array or as separate writes. close only
 * records the request, and closePostFactum later closes the original stream if close was asked.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;

public abstract class AFilterOutputStream extends ServletOutputStream implements
        IFilterOutputStream
{
    
    protected int m_totalBytesWritten = 0;
    protected final Logger m_log;
    /**
     * The original stream that receives all output; m_response is the wrapper used to read and
     * change the content length.
     */
    protected final OutputStream m_streamRef;
    protected final ResponseWrapper m_response;
    protected boolean m_closeAsked = false;
    /**
     * Stays true until the first write through a helper that targets m_streamRef; flush and close
     * leave it unchanged.
     */
    private boolean m_firstWrite = true;
    protected String m_instrumentAtTag;
    protected boolean m_instrumentAfterTag;

    AFilterOutputStream( ServletOutputStream out,
                        ResponseWrapper responseWrapper, Logger log )
    {
        m_streamRef = out;
        m_response = responseWrapper;
        m_log = log;
    }

    /**
     * Number of bytes the subclass will insert. It is read once, on the first write, and only when
     * the response declared a length.
     */
    abstract int getLenToAddToContentLen();

    /**
     * Writes the buffer with the first script inserted to the original stream,
     * in one part or in several.
     * 
     * @param buf
     * @param off
     * @param len
     * @param firstScriptInsertionIndex
     * @throws IOException
     */
    protected int writeFirstScriptToStream( byte[] buf, int off, int len,
                                             int firstScriptInsertionIndex,
                                             byte[] firstScriptBytes,
                                             String charEnc,//used for log dump only
                                             boolean writeInOnePart 
                                             )
            throws IOException
    {
        // The length must be fixed before any byte reaches the original stream, because headers
        // cannot change once the response is committed.
        updateContentLengthIfNecessary();
        return writeFirstScriptToStream( m_log, m_streamRef, buf, off, len,
                firstScriptInsertionIndex, firstScriptBytes, charEnc , writeInOnePart);
    }

    private void updateContentLengthIfNecessary()
    {
        if (m_firstWrite )
        {
            m_firstWrite = false;
            int contentLengthToWrite = m_response.getContentLength();
            
            // -1 means no length was declared, and then nothing is changed. Example: declared 1000
            // plus 150 inserted bytes gives 1150.
            if( contentLengthToWrite != -1 )//response set its own content len
            {
                int contentLenToAdd = getLenToAddToContentLen();
                
                if( m_log.isLoggable(Level.FINE) )
                {
                    m_log.fine("first write - changing content length: orig="+contentLengthToWrite+", change="+contentLenToAdd+", newVal=" + (contentLengthToWrite + contentLenToAdd));
                }

                m_response.setContentLengthOnResponse(contentLengthToWrite + contentLenToAdd);
            }
        }
    }

    protected void writeToStream( int b ) throws IOException
    {
        updateContentLengthIfNecessary();
        m_streamRef.write( b );
    }
    protected void writeToStream( byte[] b ) throws IOException
    {
        updateContentLengthIfNecessary();
        m_streamRef.write( b );
    }


    /**
     * Runs on every call, unlike the first-write update, and does not count inserted bytes. It
     * only raises a declared length that is too small: declared 800 with 900 bytes pending sets
     * 900. When no length was declared, nothing changes.
     */
    protected void validateContentLength(int numOfBytesToBeWritten) throws IOException
    {
        int contentLengthToWrite = m_response.getContentLength();

        if( contentLengthToWrite != -1 )//response set its own content len
        {
            
            if( contentLengthToWrite<numOfBytesToBeWritten )
            {
                if( m_log.isLoggable(Level.FINE) )
                {
                    m_log.fine("validateContentLength - set content length is smaller than written bytes (not including instrumentation). Changing content length: orig="+contentLengthToWrite+", newVal=" + numOfBytesToBeWritten);
                }

                m_response.setContentLength(numOfBytesToBeWritten);
            }
        }
    }

    
    protected void writeToStream( byte[] b,int off, int len ) throws IOException
    {
        updateContentLengthIfNecessary();
        m_streamRef.write( b, off, len );        
    }

    public void writeToStream( ByteArrayOutputStream byteStream )
            throws   IOException
    {
        updateContentLengthIfNecessary();
        byteStream.writeTo(m_streamRef);
    }

    /**
     * Writes given bytes to a given stream.
     * If stream is original stream reference then also updates content-length if necessary.
     * 
     * @param stream
     * @param b
     * @throws IOException
     */
    protected void writeToStream( OutputStream stream, byte[] b )
            throws IOException
    {
        // Only writes to the original stream trigger the length update; writing to a side stream
        // such as a buffer leaves the first-write flag untouched.
        if( stream == m_streamRef )
        {
            updateContentLengthIfNecessary();
        }
        stream.write( b );
    }

    /**
     * Writes the buffer with the first script inserted to a given stream,
     * in one part or in several.
     * 
     * @param buf
     * @param off
     * @param len
     * @param firstScriptInsertionIndex
     * @throws IOException
     */
    public void writeFirstScriptToStream( OutputStream stream, byte[] buf,
                                           int off, int len,
                                           int firstScriptInsertionIndex,
                                           byte[] firstScriptBytes,
                                           String charEnc, 
                                           boolean writeInOnePart )
            throws IOException
    {
        if( stream == m_streamRef )
        {
            updateContentLengthIfNecessary();
        }
        writeFirstScriptToStream( m_log, stream, buf, off, len,
                firstScriptInsertionIndex, firstScriptBytes, charEnc , writeInOnePart);
    }

    /**
     * Writes the buffer with the first script inserted to the stream,
     * either merged into one array or in several parts.
     * Returns the number of bytes written to the stream.
     * @param log
     * @param stream
     * @param buf
     * @param off
     * @param len
     * @param firstScriptInsertionIndex
     * @param firstScriptBytes
     * @param charEnc - for logging only
     * @throws IOException
     */
    private static int writeFirstScriptToStream( Logger log,
                                         OutputStream stream,
                                         byte[] buf, int off, int len,
                                         int firstScriptInsertionIndex,
                                         byte[] firstScriptBytes,
                                         String charEnc,
                                         boolean writeInOnePart)
            throws IOException
    {
        // Expects off <= firstScriptInsertionIndex <= off+len, with the index absolute in buf.
        // Example: off 10, len 100, index 30 and 20 script bytes give buf[10..29], then the
        // script, then buf[30..109]. The merged array is 120 bytes, and both paths return 120.
        byte[] b = writeInOnePart?new byte[len + firstScriptBytes.length] : null;
        int firstPartLen = firstScriptInsertionIndex - off;
        // When the index equals off, nothing precedes the script, so the script is written first.
        if( firstPartLen > 0 )
        {
            if ( writeInOnePart)
            {
                System.arraycopy(buf, off, b, 0, firstPartLen);
            }
            else // write immediately to stream without merging header with buffer
            {
                if( log.isLoggable( Level.FINE ) )
                {
                    log.fine( "writing part 1, from " + off + " till "
                            + firstScriptInsertionIndex );
                    log.fine( FilterLogger.dump( buf, off, firstPartLen,
                            charEnc ) );
                }
                stream.write( buf, off, firstPartLen );
            }
        }
        
        int secondPartLen = len - firstPartLen;
        if ( writeInOnePart)
        {
            System.arraycopy(firstScriptBytes, 0,b,firstPartLen,firstScriptBytes.length);
            if( secondPartLen > 0 )
            {

                System.arraycopy(buf, firstScriptInsertionIndex, b,firstPartLen + firstScriptBytes.length, secondPartLen );
            }
            
            if( log.isLoggable( Level.FINE ) )
            {
                log.fine( "writing instrumented buffer in one part." );                
                log.fine( FilterLogger.dump(b, charEnc ));
            }
            // The merged path reaches the stream in a single write call.
            stream.write(b);
            
            return b.length;
        }
        else
        {
            
            if( log.isLoggable( Level.FINE ) )
            {
                log.fine( "writing header bytes." );
                log.fine( FilterLogger.dump( firstScriptBytes, charEnc ) );                
    
                if( secondPartLen > 0 )
                {                
                    log.fine( "writing part 2, from " + firstScriptInsertionIndex
                            + " till the end - " + (len+off)); 
                    
                    log.fine( FilterLogger.dump( buf, firstScriptInsertionIndex, secondPartLen,
                            charEnc ));
                }
            }
            stream.write(firstScriptBytes);

            if( secondPartLen > 0 )
            {
                stream.write( buf, firstScriptInsertionIndex, secondPartLen );
            }
            return firstScriptBytes.length + len;            
        }
    }

    public boolean isCommitted()
    {
        if( m_log.isLoggable( Level.FINE ) )
        {
            m_log.fine( "isCommitted = " + !m_firstWrite );
        }
        // Means this object has written through its helpers, not the container's own committed
        // state.
        return !m_firstWrite;
    }

    @Override
    public void close() throws IOException
    {
        m_log.fine( "close" );
        // Only records the request; the original stream stays open until closePostFactum, so
        // writes through this object can still reach it.
        m_closeAsked = true;
    }

    public void closePostFactum() throws IOException
    {
        if( m_closeAsked )
        {
            m_log.fine( "close asked previously - closing stream ref" );
            m_streamRef.close();
        }
    }

    @Override
    public void flush() throws IOException
    {
        m_log.fine( "flush" );
        // Passes straight through without the length update, so a flush before any write does not
        // mark the stream as written.
        m_streamRef.flush();
    }

    public int getTotalBytesWritten()
    {
    	return m_totalBytesWritten;
    }

    public boolean isStreamUsingAccumulation()
    {
        // The base class reports no accumulation.
        return false;
    }

    public void setInstrumentAtTag( String instrumentAtTag )
    {
        m_instrumentAtTag = instrumentAtTag;
    }

    public void setInstrumentAfterTag( boolean instrumentAfterTag )
    {
        m_instrumentAfterTag = instrumentAfterTag;
    }
}
