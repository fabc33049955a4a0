package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GzipUpdateFilterOutputStream extends AFilterOutputStream implements IFilterOutputStream
{
	private final byte[] m_singleByteArr = new byte[1];
	private final CompBlockData m_scriptBlocks;
	private boolean m_firstScriptWritten = false;
	private final FinalBytesDepot m_finalBytes;
	private int m_gzipHeaderSize = 10;
	private boolean m_fhcrcBitFound = false;
	private int m_lenAddedToCl = 0;

	public GzipUpdateFilterOutputStream( final ResponseWrapper resp, final Logger log, final CompBlockData scriptBlocks ) throws IOException
	{
		super( resp.getOriginalOutputStream(), resp, log );
		m_scriptBlocks = scriptBlocks;
		// holds the 8-byte gzip trailer
		m_finalBytes = new FinalBytesDepot(8);
	}


	// Returns the number of bytes written to the stream.
	private int instrumentForFirstScript( final byte b[], final int off, final int len ) throws IOException
	{
		if (m_firstScriptWritten) return 0;

		if (!m_fhcrcBitFound)
		{
			// the FLG byte is at offset 3 of the gzip header
			final int flgByteIndex = 3 - m_totalBytesWritten + off;

			// The FLG byte falls inside this buffer, so the header size is settled once, here.
			if (flgByteIndex < off + len)
			{
				m_fhcrcBitFound = true;
				final byte flg = b[flgByteIndex];
	
				if ( ( flg & 2 ) == 2 )
				{
					// if the FHCRC bit is set, the header will include 2 extra crc bytes, so we need
					// to add 2 to m_gzipHeaderSize.
					if ( m_log.isLoggable( Level.FINE ) )
					{
						m_log.fine( "Flg byte is found on index = " + flgByteIndex +
							 ", FLG = " + Integer.toHexString(flg) + ", " +
							 "FHCRC bit is turned ON." );
					}

					m_gzipHeaderSize += 2;
				}
				else
				{
					if ( m_log.isLoggable( Level.FINE ) )
						m_log.fine( "Flg byte is found on index = " + flgByteIndex +
							 ", FLG = " + Integer.toHexString(flg) + ", " +
							 "FHCRC bit is turned off." );
				}
			}
		}

		// Where the header ends within this buffer: with a 10-byte header, 4 bytes already written
		// and off 0, the script goes at index 6.
		final int firstScriptInsertionIndex = m_gzipHeaderSize - m_totalBytesWritten + off;

		// The header ends past this buffer, so nothing is inserted. Returning 0 makes write() pass
		// the whole buffer through. An insertion point equal to the buffer end is still accepted.
		if ( firstScriptInsertionIndex > (off + len) )
		{
			if ( m_log.isLoggable( Level.FINE ) )
			{
				m_log.fine( "didn't reach the end of the Gzip header: " + (m_totalBytesWritten + len) +
					 " < " + m_gzipHeaderSize + ", " +
					 " firstScriptInsertionIndex=" + firstScriptInsertionIndex +
					 " > endBufIndex=" + (off+len ));
			}
     
			return 0;
		}

		m_firstScriptWritten = true;

		final int cl = m_response.getContentLength();
		// Only bytes after the insertion point can be held back as possible trailer bytes.
		final int maxLenToAcc = len + off - firstScriptInsertionIndex;
		// this line isn't very intuitive - on the first script we might write some extra bytes
		// added by the last script. This may occur if the CL was increased.
		final int numOfBytesToAcc = getNumOfBytesToAccumulate( cl, len + m_lenAddedToCl, maxLenToAcc );
		final int lenToWrite = len - numOfBytesToAcc;

		if ( numOfBytesToAcc > 0 )
		{
			if ( m_log.isLoggable( Level.FINE ) )
				m_log.fine( "Num of bytes to accumulate = " + numOfBytesToAcc );
		}

		// The count returned by the base class is added to the running total.
		m_totalBytesWritten += super.writeFirstScriptToStream( b, off, lenToWrite,
																			firstScriptInsertionIndex,
															  				m_scriptBlocks.m_firstScriptZipBlock,
																		null, InstanceContext.isOracleServer() );
		// A non-zero result tells write() that the buffer was already written. Write() then treats
		// the remaining len - lenToWrite bytes as held back.
		return lenToWrite;
	}

	
	/**
	 * Records the added length so the first-script accumulation check can count it. If this isn't
	 * called before that check runs, the check uses 0.
	 */
	public int getLenToAddToContentLen() 
	{
		m_lenAddedToCl = m_scriptBlocks.m_firstScriptZipBlock.length;
		return m_lenAddedToCl;
	}

	/**
	 * Stores the held-back tail of the buffer. Once the content length equals what was written
	 * plus 8, only the trailer is left, so the trailer is rewritten at once.
	 */
	private void instrumentForSecondScript( final byte[] b, final int off, final int len, final int numOfBytesToAcc ) throws IOException
	{
		if (!m_firstScriptWritten) return;

		if ( numOfBytesToAcc > 0 )
		{
			if ( m_log.isLoggable( Level.FINE ) )
			{
				m_log.fine( "Accumulating the last " + numOfBytesToAcc + " bytes from the original buffer" );
				m_log.finest( Utils.byteArrayToStr( b, off+len-numOfBytesToAcc, numOfBytesToAcc ) );
			}

			// With off 0, len 100 and 8 to hold back, bytes 92 to 99 go into the depot.
			m_finalBytes.addByte( b, off+len-numOfBytesToAcc, numOfBytesToAcc );
			
			if ( m_response.getContentLength() == m_totalBytesWritten + 8 )
				instrumentGzipTrailer();
		}
		else
			m_log.fine( "no bytes to Accumulate, skipping the last write check." );
	}

	/**
	 * Writes the oldest depot bytes that can no longer be part of the trailer. With 8 saved and 5
	 * new bytes to hold back, the 5 oldest are written. This must run before the current buffer is
	 * written so that output order is kept.
	 */
	private void writeAccumulatedBytes( final int numOfBytesToAcc ) throws IOException
	{
		final int numOfBytesInDepot = m_finalBytes.getSize();
		final int lenFromSavedBytesToWrite = numOfBytesInDepot + numOfBytesToAcc - 8;
		
		if ( lenFromSavedBytesToWrite > 0 )
		{
			final byte[] part = m_finalBytes.getBytes( lenFromSavedBytesToWrite );
			
			if ( m_log.isLoggable( Level.FINE ) )
			{
				m_log.fine( "Writing " + lenFromSavedBytesToWrite + " bytes from " + m_finalBytes.getSize() + " prev saved bytes." );
				m_log.fine( FilterLogger.dump( part ) );
			}
			
			m_streamRef.write( part );
			m_totalBytesWritten += lenFromSavedBytesToWrite;
		}
	}

	private void instrumentGzipTrailer() throws IOException
	{
		// The trailer is the CRC-32 at offset 0 followed by the uncompressed size at offset 4.
		final byte[] gzipTrailer = m_finalBytes.getBytes();
		 
		if ( m_log.isLoggable( Level.FINE ) )
		{
			m_log.fine( "Last write detected. gzip trailer = " +
				( gzipTrailer != null ? Utils.byteArrayToStr( gzipTrailer ) : "null" ) );
		}
				
		// With fewer than 8 bytes the trailer cannot be rebuilt, and nothing is written here.
		if ( gzipTrailer == null || 8 != gzipTrailer.length )
		{
			if ( m_log.isLoggable( Level.FINE ) )
			{
				m_log.fine( "Warn - Gzip trailer is smaller then excpected (" +
					( gzipTrailer != null ? gzipTrailer.length : 0 ) +
					"<" + 8 + ")" );
			}
					      
			return;
		}

		long crc  = Zlib.bufToLong( gzipTrailer, 0 );
		long size = Zlib.bufToLong( gzipTrailer, 4 );
		
		if ( m_log.isLoggable( Level.FINE ) )
		{
			m_log.fine( "data extracted from gzip trailer: crc=" + crc + ", size=" + size );
			m_log.fine( "running Zlib.crc32_combine(" + m_scriptBlocks.m_firstScriptCrc + ", " +
				crc + ", " + (int)size + ") & updating size by " + m_scriptBlocks.m_firstScriptStrLen );
		}
		
		// The script block comes first in the stream, so its CRC is the first argument. The length
		// passed is that of the data which follows it.
		crc = Zlib.crc32_combine( m_scriptBlocks.m_firstScriptCrc, crc, (int)size );
		// The size must also cover the script's uncompressed length, or gzip readers reject the
		// stream.
		size += m_scriptBlocks.m_firstScriptStrLen;
		
		if ( m_log.isLoggable( Level.FINE ) )
			m_log.fine( "writing processed data to trailer: crc=" + crc + ", size=" + size );

		Zlib.longToBuf( crc,  gzipTrailer, 0 );
		Zlib.longToBuf( size, gzipTrailer, 4 );
		
		if ( m_log.isLoggable( Level.FINE ) )
		{
			m_log.fine("final gzip trailer before writing to stream:");
			m_log.fine(FilterLogger.dump(gzipTrailer));
		}

		m_streamRef.write( gzipTrailer );
	}
	
	public void write(final int b) throws IOException
	{
		if ( m_log.isLoggable( Level.FINE ) )
			m_log.fine( "write int: " + b );

		m_singleByteArr[0] = (byte) b;
		// Single bytes go through the buffer path so that accumulation and insertion apply to them
		// too.
		write( m_singleByteArr, 0, 1 );
	}
	
	public void write( final byte[] b ) throws IOException 
    {
        write( b, 0, b.length );
    }
	
	/**
	 * Order matters here: stale depot bytes are written first, then the buffer minus its tail, and
	 * then the tail is held back.
	 */
	public void write( final byte[] b, final int off, final int len ) throws IOException
	{
		if ( m_log.isLoggable( Level.FINE ) )
			m_log.fine( FilterLogger.dumpWithHeader( b, off, len ) );
			
		final int numOfBytesToAcc;
		final int numOfBytesWrittenFromBuf;

		if (m_firstScriptWritten)
		{
			// from the second script on, need to accumulate part of the original data based
			// on the content-length
			numOfBytesToAcc = getNumOfBytesToAccumulate( m_response.getContentLength(), len, len );
			writeAccumulatedBytes( numOfBytesToAcc );
			numOfBytesWrittenFromBuf = 0;
		}
		else
		{
			// If the first script wasn't inserted yet, try to do so now.
			numOfBytesWrittenFromBuf = instrumentForFirstScript( b, off, len );
			
			numOfBytesToAcc = numOfBytesWrittenFromBuf == 0
							  ? 0 : len - numOfBytesWrittenFromBuf;
		}

		// Non-zero means the first-script path has already written the buffer.
		if ( numOfBytesWrittenFromBuf == 0 )
		{
			final int lenToWrite = len - numOfBytesToAcc;
			if ( lenToWrite > 0 )
			{
				super.writeToStream( b, off, lenToWrite );
  	             
				m_totalBytesWritten += lenToWrite;
              
				if ( m_log.isLoggable( Level.FINE ) )
				{
					m_log.fine( "Written " + lenToWrite + " bytes from " + len + ". accumulating the rest." );
					m_log.fine( "Written the following:" );
					m_log.fine( FilterLogger.dump( b, off, lenToWrite ) );
				}
			}
		}

		// need to decide if need to accumulate bytes from the original buffer
		instrumentForSecondScript( b, off, len, numOfBytesToAcc );
	}

	/**
	 * Example: with cl 1000, 900 written and len 50, 1000 > 958, so nothing is held back. With 950
	 * written, up to 8 bytes are held back. A cl of -1 always holds back up to 8.
	 */
	private int getNumOfBytesToAccumulate( final int cl, final int lenNotYetAddedToTotal, final int maxLenToAcc )
	{
		// Since the instrumentation of the 2nd script is delayed in case the original cl is not -1
		// we should not accumulate any number of bytes if we know it's safe not to. The adjusted cl
		// includes the length of the 1st script, so we need to add it to the calculation done here.
		// (m_totalBytesWritten + len) is the length of data written so far, not including the last len bytes.
		// The 8-byte closing footer needs to be added to the data length, since even though
		// it isn't written to the output stream yet, it is part of the data.
	    // len should be added to the result to get each byte in buffer added separately, so that any byte could be accumulated.
		// Both points above, added together, give (m_totalBytesWritten + len + 8).
	    // So if CL is known (cl isn't -1), and cl > m_totalBytesWritten + len + 8 we know
		// that we never have to accumulate any bytes, otherwise we accumulate up to 8 bytes.
		
		return ( cl != -1 &&
		         cl > (m_totalBytesWritten + lenNotYetAddedToTotal + 8) )
				 ? 0 : Math.min( maxLenToAcc, 8 );
	}
	
	/**
	 * With a known content length the trailer was already written during write(). A write failure
	 * here is logged and not rethrown.
	 */
	public void finishInstrumentation() throws IOException
	{
		if ( m_firstScriptWritten && m_response.getContentLength() == -1 )
		{
			// with an unknown content length the trailer is written only when the chain ends.
			m_log.fine( "chainEnded - Instrumenting footer bytes as last chunk" );

			try
			{
				instrumentGzipTrailer();
				m_streamRef.flush();
			}
			catch ( IOException ex )
			{
				if ( m_log.isLoggable( Level.FINE ) )
					m_log.log( Level.FINE, "Warning - Unable to write last chunk: ", ex );
			}
		}
	}
}
