/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lower-case hex digits.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashKey {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 of the string as 32 hex digits.
	 */
	public static String getMd5Str(String str) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
		StringBuffer sb = new StringBuffer(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			// Each byte gives two digits, high nibble first; the mask after the shift drops
			// sign-extended bits, so byte 0xA5 (-91) gives 'a' then '5'.
			sb.append(HEX_DIGITS[(digest[i] >> 4) & 0xF]).append(HEX_DIGITS[digest[i] & 0xF]);
		}
		return sb.toString();
	}
}
