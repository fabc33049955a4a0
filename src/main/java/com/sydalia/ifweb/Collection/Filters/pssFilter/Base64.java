package com.sydalia.ifweb.Collection.Filters.pssFilter;

public class Base64 {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Encodes the value six bits a character, lowest first, leaving out the zero high bits.
	 */
	public static String encodeLong(long value) {
		StringBuffer sb = new StringBuffer(11);
		do {
			sb.append(ALPHABET.charAt((int) (value & 0x3F)));
			value >>>= 6;
		} while (value != 0);
		return sb.toString();
	}
}
