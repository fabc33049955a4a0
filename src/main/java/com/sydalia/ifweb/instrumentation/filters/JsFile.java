/*
 * Reads a whole file into memory once and keeps its bytes, a Latin-1 string of them, its
 * modification time and a MIME type.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * A filter js file, read once into memory.
 */
public class JsFile
{
	public final byte[] m_fileBytes;
	public final String m_fileStr;
	public final long m_fileLastModified;
	public final String m_mimeType;

	public JsFile(String path, ServletContext context, String fallbackMimeType) throws IOException
	{
		File file = new File(path);
		// The file length only sizes the buffer; the loop below still reads until end of file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
		FileInputStream in = new FileInputStream(file);
		try
		{
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				bytes.write(buf, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		m_fileBytes = bytes.toByteArray();
		// ISO-8859-1 maps each byte to one char, so the string has exactly as many chars as the
		// file has bytes.
		m_fileStr = new String(m_fileBytes, "ISO-8859-1");
		m_fileLastModified = file.lastModified();
		String mimeType = context.getMimeType(path);
		// The servlet context's lookup by path comes first; the caller's fallback covers paths it
		// does not recognise.
		m_mimeType = (mimeType != null) ? mimeType : fallbackMimeType;
	}
}
