package com.sydalia.ifweb.instrumentation.filters;

public interface IByteSetProvider
{
	// rows of upper-case charset name prefixes, first match wins; row[0] (translated) is the charset used.
	// UTF-16LE and UTF-16BE come before UTF-16, which is resolved by the BOM.
	public static final String[][] DEFAULT_ENCODING_INCLUDE = {
		{"UTF-16LE", "UTF16LE", "UNICODELITTLE"},
		{"UTF-16BE", "UTF16BE", "UNICODEBIG"},
		{"UTF-16", "UTF16", "UNICODE"},
		{"UTF-8", "UTF8"},
		{"ISO-8859-1", "ISO8859-1", "ISO8859_1", "ISO_8859-1", "8859_1", "LATIN1", "US-ASCII", "ASCII"}
	};

	// {prefix, charset} pairs
	public static final String[][] ENCODING_PREFIX_TRANSLATION = {
		{"UTF16", "UTF-16"},
		{"UTF8", "UTF-8"}
	};

	public CharEncByteSet getCharEncByteSet(String charEncName, boolean parsing);

	public CompBlockData getScriptBlocksByteSet(boolean parsing);
}
