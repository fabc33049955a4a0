package com.sydalia.ifweb.instrumentation.filters;

/**
 * Keeps the last bytes written across writes.
 */
public class FinalBytesDepot
{
	// enough for a tag name split between buffers, in UTF-16 too
	private static final int DEFAULT_SIZE = 32;

	private final byte[] m_bytes;
	private int m_size = 0;

	public FinalBytesDepot()
	{
		this(DEFAULT_SIZE);
	}

	public FinalBytesDepot(int size)
	{
		m_bytes = new byte[size];
	}

	public void addByte(byte[] buf, int off, int len)
	{
		if (len >= m_bytes.length)
		{
			System.arraycopy(buf, off + len - m_bytes.length, m_bytes, 0, m_bytes.length);
			m_size = m_bytes.length;
			return;
		}
		int keep = Math.min(m_size, m_bytes.length - len);
		System.arraycopy(m_bytes, m_size - keep, m_bytes, 0, keep);
		System.arraycopy(buf, off, m_bytes, keep, len);
		m_size = keep + len;
	}

	public int getSize()
	{
		return m_size;
	}

	/**
	 * @return the bytes kept, oldest first
	 */
	public byte[] getBytes()
	{
		return getBytes(m_size);
	}

	/**
	 * @return the oldest len bytes kept
	 */
	public byte[] getBytes(int len)
	{
		byte[] result = new byte[len];
		System.arraycopy(m_bytes, 0, result, 0, len);
		return result;
	}
}
