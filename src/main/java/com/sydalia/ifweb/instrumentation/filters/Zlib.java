package com.sydalia.ifweb.instrumentation.filters;

/**
 * The parts of the deflate and gzip formats the filter needs to put a script into a compressed body.
 */
public class Zlib
{
	private static final int MAX_STORED_BLOCK_LEN = 0xFFFF;

	/**
	 * Wraps the data in deflate stored (uncompressed) blocks.
	 * @param last - whether the final block closes the deflate stream
	 */
	public static byte[] createUnCompressedBlocks(byte[] data, boolean last)
	{
		int numOfBlocks = Math.max(1, (data.length + MAX_STORED_BLOCK_LEN - 1) / MAX_STORED_BLOCK_LEN);
		byte[] result = new byte[data.length + 5 * numOfBlocks];
		int src = 0, dst = 0;
		for (int i = 0; i < numOfBlocks; i++)
		{
			int len = Math.min(MAX_STORED_BLOCK_LEN, data.length - src);
			result[dst++] = (byte) ((last && i == numOfBlocks - 1) ? 1 : 0); // BFINAL, BTYPE=00
			result[dst++] = (byte) len;
			result[dst++] = (byte) (len >> 8);
			result[dst++] = (byte) ~len;
			result[dst++] = (byte) (~len >> 8);
			System.arraycopy(data, src, result, dst, len);
			src += len;
			dst += len;
		}
		return result;
	}

	/**
	 * @return the 4 bytes at off, little-endian
	 */
	public static long bufToLong(byte[] buf, int off)
	{
		return (buf[off] & 0xFFL) | ((buf[off + 1] & 0xFFL) << 8) | ((buf[off + 2] & 0xFFL) << 16) | ((buf[off + 3] & 0xFFL) << 24);
	}

	public static void longToBuf(long val, byte[] buf, int off)
	{
		for (int i = 0; i < 4; i++)
		{
			buf[off + i] = (byte) (val >> (8 * i));
		}
	}

	/**
	 * @return the crc32 of the two blocks one after the other, from the crc32 of each and the length of the second
	 */
	public static long crc32_combine(long crc1, long crc2, int len2)
	{
		if (len2 <= 0)
		{
			return crc1;
		}
		long[] even = new long[32];
		long[] odd = new long[32];

		// operator for one zero bit in odd
		odd[0] = 0xEDB88320L;
		long row = 1;
		for (int n = 1; n < 32; n++)
		{
			odd[n] = row;
			row <<= 1;
		}
		gf2MatrixSquare(even, odd); // two zero bits
		gf2MatrixSquare(odd, even); // four zero bits

		// apply len2 zeros to crc1 (the first square puts the operator for one zero byte in even)
		do
		{
			gf2MatrixSquare(even, odd);
			if ((len2 & 1) != 0)
			{
				crc1 = gf2MatrixTimes(even, crc1);
			}
			len2 >>= 1;
			if (len2 == 0)
			{
				break;
			}
			gf2MatrixSquare(odd, even);
			if ((len2 & 1) != 0)
			{
				crc1 = gf2MatrixTimes(odd, crc1);
			}
			len2 >>= 1;
		} while (len2 != 0);

		return crc1 ^ crc2;
	}

	private static long gf2MatrixTimes(long[] mat, long vec)
	{
		long sum = 0;
		for (int i = 0; vec != 0; i++, vec >>>= 1)
		{
			if ((vec & 1) != 0)
			{
				sum ^= mat[i];
			}
		}
		return sum;
	}

	private static void gf2MatrixSquare(long[] square, long[] mat)
	{
		for (int n = 0; n < 32; n++)
		{
			square[n] = gf2MatrixTimes(mat, mat[n]);
		}
	}
}
