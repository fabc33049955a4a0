package com.sydalia.ifweb.Shared.servlet;

import java.io.UnsupportedEncodingException;

public class StringUtil {

	// characters kept as they are: the URL's own delimiters and the unreserved marks
	private static final String KEPT_CHARS = "?&=/:;%-_.!~*'()";

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encodeWebEscape(String str) {
		return encodeWebEscape(str, null);
	}

	/**
	 * Percent-escapes the string's bytes in the given charset (the default one when null).
	 */
	public static String encodeWebEscape(String str, String charEnc) {
		if (str == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = charEnc == null ? str.getBytes() : str.getBytes(charEnc);
		} catch (UnsupportedEncodingException e) {
			bytes = str.getBytes();
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xFF;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEPT_CHARS.indexOf(c) != -1) {
				sb.append((char) c);
			} else {
				sb.append('%').append(HEX_DIGITS[c >> 4]).append(HEX_DIGITS[c & 0xF]);
			}
		}
		return sb.toString();
	}
}
