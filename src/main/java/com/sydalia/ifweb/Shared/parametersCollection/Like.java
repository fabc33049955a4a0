/*
 * Turns an SQL LIKE pattern into a regular expression once, in the constructor, then matches whole
 * strings against it on each call.
 */
package com.sydalia.ifweb.Shared.parametersCollection;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * An SQL LIKE pattern: '%' matches any characters, '_' one character,
 * and the escape character makes the next one literal.
 */
public class Like implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final char DEFAULT_ESCAPE_CHAR = '\\';

	private Pattern pattern;

	public Like(String likePattern, char escape, boolean ignoreCase) {
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < likePattern.length(); i++) {
			char c = likePattern.charAt(i);
			// An escape character in the last position has nothing to protect, so it falls through
			// to the branches below and is handled as an ordinary character.
			if (c == escape && i + 1 < likePattern.length()) {
				regex.append(Pattern.quote(String.valueOf(likePattern.charAt(++i))));
			} else if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets '%' and '_' match line breaks too.
		pattern = Pattern.compile(regex.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0));
	}

	public boolean compare(String str) {
		// matches() requires the whole string to fit, so 'a%' accepts 'abc' but not 'xabc'; null
		// never matches.
		return str != null && pattern.matcher(str).matches();
	}
}
