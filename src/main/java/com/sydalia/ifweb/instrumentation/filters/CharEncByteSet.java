package com.sydalia.ifweb.instrumentation.filters;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Generally supports single byte char sets.
 * half baked for UTF-16 support ...
 */
public class CharEncByteSet 
{
	public final static String PADDING_CHAR = " ";
	
	// first try to locate <h (case insensitive) while ignoring the char
    public final static String PREFIX_PATT_LOWWER = "<h";
    public final static String PREFIX_PATT_UPPER = "<H";
    
	// second look for ... let's start with tml (tml without the h, will reduce 
	//  the need for padding in case props are >16bytes. if need to support single byte char sets only - It's easier 
    public final static String TML_UPPER = "TML";
    public final static String TML_LOWWER = "tml";
    
    public final static String CLOSING_TAG_CHAR = ">";
    
	/**
	 * Used to look up the concrete set once a UTF-16 BOM reveals the byte order.
	 */
	private final IByteSetProvider m_charEncRef;
	   
    // UTF-16 precaution. cannot initialize these properties yet
    public final boolean m_emptyUTF16ByteSet;
    
	public final String m_charEnc;
	public final String[] m_charEncNamesPrefix;
	public final byte[] m_headerBytes;
	public final byte[] m_footerBytes;
	public final int m_totalBytesWithFooter;
	public final int m_totalBytesNoFooter;
	public final byte[][] prefixSearchPatt;
	public final byte[][] suffixSearchPatt;
	public final byte[] closingTagCharBytes;
	
	public final byte[] m_padBytesWFooter;
	public final byte[] m_padBytesNoFooter;
		
	public CharEncByteSet(	IByteSetProvider charEncRef, String charsetToCreate, String namePrefix, boolean initfooterBytes, 
						String firstTplString, String secondTplString) throws UnsupportedEncodingException
	{
		this(charEncRef, charsetToCreate, new String[]{namePrefix}, initfooterBytes, firstTplString, secondTplString);
	}
	
	public CharEncByteSet(	IByteSetProvider charEncRef, String charsetToCreate, String[] namePrefixs, boolean initfooterBytes, 
							String firstTplString, String secondTplString) throws UnsupportedEncodingException
	{
		m_charEncRef = charEncRef;
		m_charEnc = charsetToCreate;	
		m_charEncNamesPrefix = namePrefixs;
		
		// UTF-16 precaution. cannot initialize parameters that are charset specific			
		if (charsetToCreate.equals("UTF-16"))
		{
			// Plain UTF-16 has an unknown byte order until the BOM is read. Byte arrays and
			// patterns stay null, and getUTF16ByteSetByBOM must supply a concrete set before they
			// are used.
			m_emptyUTF16ByteSet = true;
			m_footerBytes = null;
			m_headerBytes = null;
			prefixSearchPatt = suffixSearchPatt = null;
			
			// UTF-16BE is used only for its length. Java's "UTF-16" encoder prepends a BOM, while
			// "UTF-16BE" does not. E.g. a 50-char template gives 100 bytes.
			m_totalBytesNoFooter = firstTplString.getBytes("UTF-16BE").length;
			m_totalBytesWithFooter = m_totalBytesNoFooter + secondTplString.getBytes("UTF-16BE").length;
			byte[] padCharBytes = {0};
			m_padBytesNoFooter = getPaddingBytes(m_totalBytesNoFooter,padCharBytes);
			m_padBytesWFooter = initfooterBytes ? getPaddingBytes(m_totalBytesWithFooter,padCharBytes) : null;
		}
		else
		{
			m_emptyUTF16ByteSet = false;						
			m_headerBytes = firstTplString.getBytes(charsetToCreate);
			m_totalBytesNoFooter = m_headerBytes.length;
			if (initfooterBytes)
			{
				m_footerBytes = secondTplString.getBytes(charsetToCreate);
				m_totalBytesWithFooter =  m_totalBytesNoFooter + m_footerBytes.length;		
			}
			else
			{
				m_footerBytes = null;
				// Without a footer, the total equals the header alone.
				m_totalBytesWithFooter = m_totalBytesNoFooter;		
			}	
			prefixSearchPatt = new byte[][]{PREFIX_PATT_LOWWER.getBytes(charsetToCreate),PREFIX_PATT_UPPER.getBytes(charsetToCreate)};
			suffixSearchPatt = new byte[][]{TML_LOWWER.getBytes(charsetToCreate),TML_UPPER.getBytes(charsetToCreate)};
			byte[] padCharBytes = PADDING_CHAR.getBytes(charsetToCreate);
			m_padBytesNoFooter = getPaddingBytes(m_totalBytesNoFooter,padCharBytes);
			m_padBytesWFooter = initfooterBytes ? getPaddingBytes(m_totalBytesWithFooter,padCharBytes) : null;						
		}		
		
		closingTagCharBytes = CLOSING_TAG_CHAR.getBytes(charsetToCreate);	
	}
	
	
	public byte[] getPaddingBytes(boolean secondScriptIncluded)
	{
		return (secondScriptIncluded) ? m_padBytesWFooter : m_padBytesNoFooter;
	}
	
	/**
	 * Fills len bytes with repeated copies of the pad character. len must be a multiple of
	 * padCharBytes.length, or the last copy runs past the array.
	 */
	private static byte[] getPaddingBytes(int len, byte[] padCharBytes)
	{
		byte[] padBytes = new byte[len];
		
		// currently supports only single byte chars
		for (int i=0; i< len; i+=padCharBytes.length)
		{
			for (int j=0; j<padCharBytes.length; j++)
				padBytes[i+j] = padCharBytes[j]; 
		}
		return padBytes;
	}
	
	/** Byte order marks */ 
    final static byte[] UTF_8_BOM = { (byte)0xef, (byte)0xbb, (byte)0xbf }; // 239,187,191 
    final static byte[] LE_BOM = { (byte)0xff, (byte)0xfe }; // 255,254
    final static byte[] BE_BOM = { (byte)0xfe, (byte)0xff }; // 254,255
    /**
     * 2, the UTF-16 BOM length. The 3-byte UTF-8 BOM is compared with its own length.
     */
    public final static int BOM_SIZE = LE_BOM.length;

	/**
	 * Returns the concrete set chosen by the leading bytes. Returns null when the buffer is
	 * shorter than 2 bytes or no known BOM matches.
	 */
	public CharEncByteSet getUTF16ByteSetByBOM(byte[] bom, int off, boolean useParsing, Logger log)
	{
		if (bom.length < BOM_SIZE)
		{
			if (log.isLoggable(Level.FINE))
				log.fine("Char enc is UTF-16, but buffer size is smaller then BOM size ("+BOM_SIZE+")");

			return null;
		}
		
		if (Utils.byteArraysEquals(bom, off, BOM_SIZE, LE_BOM))  // UTF-16LE	
		{
			log.fine("using UTF-16LE as char enc");													
			return m_charEncRef.getCharEncByteSet("UTF-16LE",useParsing);
		}		
		else if (Utils.byteArraysEquals(bom, off, BOM_SIZE, BE_BOM))  // UTF-16BE	
		{
			log.fine("using UTF-16BE as char enc");
			return m_charEncRef.getCharEncByteSet("UTF-16BE",useParsing);
		}
		else if (Utils.byteArraysEquals(bom, off, UTF_8_BOM.length, UTF_8_BOM))  // UTF-8
		{
			log.fine("using UTF-8 as char enc");
			return m_charEncRef.getCharEncByteSet("UTF-8",useParsing);
		}
		else	
		{
			if (log.isLoggable(Level.FINE))
			{
				log.fine(	"Unrecognized UTF-16 BOM  ("+Integer.toHexString(bom[0])+" "+
						 	Integer.toHexString(bom[1])+")");
			}
			
			return null;
		}
	}
	
	public static int getUnicodeBomLength(String charset) 
  	{
  		// Covers UTF-16, UTF-16BE and UTF-16LE (2 bytes) and UTF-8 (3). Null or any other charset
  		// gives 0.
  		if( charset != null && (charset.startsWith("UTF-16") || charset.startsWith("UTF16")) )
  			return LE_BOM.length;
  		else if("UTF-8".equals(charset) || "UTF8".equals(charset))
  			return UTF_8_BOM.length;
		return 0;
  	}
	
	public byte[] getBytesByCharEnc(String str) throws UnsupportedEncodingException
	{
		return str.getBytes(m_charEnc);
	}
	
	/**
	 * Splits at the first letter, e.g. "head" gives prefix "<h"/"<H" and suffix "ead"/"EAD".
	 * Returns {prefix byte[][], suffix byte[][]}, or null if the charset is unsupported.
	 */
	public Object[] getAllSearchPatterns(String tagNameStr)
	{
		// init the prefix & suffix search pattern
		String prefix = "";
		String suffix = "";
		for (int i=0; i<tagNameStr.length(); i++)
		{
			if (Character.isLetter(tagNameStr.charAt(i)))
			{
				//only the first letter should be ignored in case
				prefix = "<" + tagNameStr.substring(0,i+1);
				if (i+1 < tagNameStr.length())				
					suffix = tagNameStr.substring(i+1);

				break;
			}
		}

		// With no letter, the whole string, without an added '<', becomes the prefix and the
		// suffix stays empty.
		if (prefix.length() == 0)   // in case we get bad value or no character in param - search for param as a whole ...
			prefix = tagNameStr;
		
		
		byte[][] prefixSearchPatts, suffixSearchPatts;
		try
		{	
			prefixSearchPatts = new byte[][]{getBytesByCharEnc(prefix.toLowerCase()),
										  getBytesByCharEnc(prefix.toUpperCase())};
				
			/* no need to search for the string as given if it is already 
			 * either all lower or all upper
			 */
			if (suffix.equals(suffix.toLowerCase()) || suffix.equals(suffix.toUpperCase()))
			{
				suffixSearchPatts = new byte[][]{
						getBytesByCharEnc(suffix.toLowerCase()),
						getBytesByCharEnc(suffix.toUpperCase())
				};
			}
			else
			{
			// otherwise, search for the string, both all lower and all upper
				suffixSearchPatts = new byte[][]{getBytesByCharEnc(suffix),
					   getBytesByCharEnc(suffix.toLowerCase()),
					   getBytesByCharEnc(suffix.toUpperCase())};
			}
		}
		catch(UnsupportedEncodingException exc)
		{			
			return null;
		}

		return new Object[]{prefixSearchPatts,suffixSearchPatts};
	}
}
