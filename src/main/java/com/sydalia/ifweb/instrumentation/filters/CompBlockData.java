/*
 * Prepares two script strings with Zlib.createUnCompressedBlocks, passing false for the first and
 * true for the second. It also stores each string's character count and the CRC-32 of its bytes.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.util.zip.CRC32;

public class CompBlockData
{
	public final byte[] m_firstScriptZipBlock, m_secondScriptZipBlock;
    public final int m_firstScriptStrLen, m_secondScriptStrLen;
    public final long m_firstScriptCrc, m_secondScriptCrc;
		
	public CompBlockData(String firstTplString, String secondTplString)
	{
		// Uses the platform default charset, and the same bytes feed both the blocks and the
		// checksums.
		byte[] firstScriptBytes = firstTplString.getBytes();
		byte[] secondScriptBytes = secondTplString.getBytes();
		m_firstScriptZipBlock = Zlib.createUnCompressedBlocks(firstScriptBytes,false);
		m_secondScriptZipBlock = Zlib.createUnCompressedBlocks(secondScriptBytes,true);
		
		// Character counts, which differ from byte lengths when a character encodes to several
		// bytes.
		m_firstScriptStrLen = firstTplString.length();
		m_secondScriptStrLen = secondTplString.length();
		
		CRC32 crc = new CRC32();
		crc.reset();
		crc.update(firstScriptBytes);
		m_firstScriptCrc = crc.getValue();
		
		// The reset is needed so the second checksum covers only the second script's bytes.
		crc.reset();
		crc.update(secondScriptBytes);
		m_secondScriptCrc = crc.getValue();
	}
	
	public String toString()
	{
		return ("first script: crc="+m_firstScriptCrc+", str size="+m_firstScriptStrLen+", block header: "+
							Utils.byteArrayToStr(m_firstScriptZipBlock,0,5)+", second script: crc="+m_secondScriptCrc+
							", str size="+m_secondScriptStrLen+", block header: "+
							Utils.byteArrayToStr(m_secondScriptZipBlock,0,5));		
	}
}
