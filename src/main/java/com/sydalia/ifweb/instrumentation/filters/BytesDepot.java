/*
 * Copies incoming chunks into a fixed-size buffer until it is full, and remembers how many bytes
 * of the latest chunk were accepted.
 */
package com.sydalia.ifweb.instrumentation.filters;

/**
 * Gathers the first bytes written, across writes, until it is full.
 */
public class BytesDepot
{
	private final byte[] m_bytes;
	private int m_size = 0;
	private int m_numOfBytesTakenFromLastAdd = 0;

	public BytesDepot(int size)
	{
		m_bytes = new byte[size];
	}

	public void addByte(byte[] buf, int off, int len)
	{
		// Takes only what still fits: with capacity 10, 8 stored and a 5-byte chunk, 2 bytes are
		// taken and the depot becomes full.
		m_numOfBytesTakenFromLastAdd = Math.min(len, m_bytes.length - m_size);
		System.arraycopy(buf, off, m_bytes, m_size, m_numOfBytesTakenFromLastAdd);
		m_size += m_numOfBytesTakenFromLastAdd;
	}

	public boolean isFull()
	{
		return m_size == m_bytes.length;
	}

	public byte[] getBytes()
	{
		return m_bytes;
	}

	public int getNumOfBytesTakenFromLastAdd()
	{
		return m_numOfBytesTakenFromLastAdd;
	}
}
