/*
 * Checks single rules directly, with no server: how ClientRecordTrie maps client-data keys to
 * indexes, how Like matches SQL-style patterns, how StringUtil and StringConversionUtils treat URL
 * escapes, how Utils strips a session id from a referrer, and how IniManager files keys that come
 * before any section. Each test builds its own objects and shares nothing; only the ini test
 * touches the disk, through a temporary file.
 */
package com.sydalia.ifweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration;
import com.sydalia.ifweb.Collection.Filters.pssFilter.StringConversionUtils;
import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecordTrie;
import com.sydalia.ifweb.Shared.IniManager;
import com.sydalia.ifweb.Shared.parametersCollection.Like;
import com.sydalia.ifweb.Shared.servlet.StringUtil;

/**
 * The rules the records rest on: client-data keys, collection-settings keywords and URL escaping.
 */
public class RulesTest {

	@Test
	public void clientDataKeysAreExactWords() {
		ClientRecordTrie trie = new ClientRecordTrie();
		// getWordValue gives an index only for a whole key: a prefix such as "UU", a longer word
		// such as "UUIDX" and the empty string all give -1.
		assertEquals(ClientRecordTrie.U_IND, trie.getWordValue("U"));
		assertEquals(ClientRecordTrie.UUID_IND, trie.getWordValue("UUID"));
		assertEquals(-1, trie.getWordValue("UU"));
		assertEquals(-1, trie.getWordValue("UUIDX"));
		assertEquals(-1, trie.getWordValue(""));
	}

	@Test
	public void likeMatchesSqlPatterns() {
		// '%' matches any run of characters and '_' exactly one, so "k_y" fails on "kiey", which
		// has two characters between k and y.
		assertTrue(new Like("keep%", Like.DEFAULT_ESCAPE_CHAR, false).compare("keep1"));
		assertTrue(new Like("k_y", Like.DEFAULT_ESCAPE_CHAR, false).compare("key"));
		assertFalse(new Like("k_y", Like.DEFAULT_ESCAPE_CHAR, false).compare("kiey"));
		// The Java text "a\\%" is a\%, so the escape makes '%' literal: it matches "a%" only, and
		// "." is no wildcard either.
		assertFalse(new Like("a\\%", Like.DEFAULT_ESCAPE_CHAR, false).compare("ab"));
		assertTrue(new Like("a\\%", Like.DEFAULT_ESCAPE_CHAR, false).compare("a%"));
		assertFalse(new Like("a.b", Like.DEFAULT_ESCAPE_CHAR, false).compare("axb"));
		assertFalse(new Like("Key", Like.DEFAULT_ESCAPE_CHAR, false).compare("key"));
	}

	@Test
	public void webEscapeKeepsTheUrlDelimiters() throws Exception {
		assertNull(StringUtil.encodeWebEscape(null));
		// The delimiters : / ? = & ; stay, and so does the existing escape %25; a space becomes
		// %20, and é becomes its two UTF-8 bytes %C3%A9 here but the single byte %E9 in
		// ISO-8859-1.
		assertEquals("http://h/p?a=1&b=%20%C3%A9;c%25", StringUtil.encodeWebEscape("http://h/p?a=1&b= \u00e9;c%25", "UTF-8"));
		assertEquals("%E9", StringUtil.encodeWebEscape("\u00e9", "ISO-8859-1"));
	}

	@Test
	public void urlEncodingConversionKeepsATrailingPercent() {
		StringBuffer sb = new StringBuffer();
		// The final '%' has no two digits after it, and the expected output shows it copied
		// unchanged.
		StringConversionUtils.convertStringToUTF16("a=5%", sb, "UTF-8");
		assertEquals("a=5%", sb.toString());
	}

	@Test
	public void refererLosesItsSessionIdUpToTheNearestDelimiter() {
		I4WebFilterConfiguration config = new I4WebFilterConfiguration();
		config.parameterDelimiters = "?&";
		// Scheme and host are dropped, and ";jsessionid=abc" is cut up to the next delimiter '?',
		// so the path and the whole query remain.
		assertEquals("/a.html?x=1&y=2", Utils.formatReferrerForCorrelation(config, "http://h/a.html;jsessionid=abc?x=1&y=2"));
	}

	@Test
	public void iniKeysBeforeAnySectionAreKeptInTheDefaultSection() throws Exception {
		java.io.File file = java.io.File.createTempFile("rules", ".ini");
		java.nio.file.Files.write(file.toPath(), "a=1\n[s]\nb=2\n".getBytes());
		IniManager ini = new IniManager();
		ini.loadFromFile(file.getPath());
		// "a=1" comes before any [section] header, so it is read back from the section named
		// "default".
		assertEquals("1", ini.getKeyValue("default", "a"));
		assertEquals("2", ini.getKeyValue("s", "b"));
	}
}
