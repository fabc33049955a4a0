/*
 * Loads text patterns from an ini map and applies them to strings. Each key is an optional "_"
 * (turn off the replacer), then an optional "$" (include the keyword), then a method name and a
 * trailing decimal pattern number. Entries that follow each other and share a method name form one
 * group. Each group is sorted by pattern number, and applyPatterns passes the list of groups to
 * AbstractPatternsMethod.applyListOfListOfPatterns.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings;

import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import com.sydalia.ifweb.Shared.patterns.AbstractPatternsMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class DataPatternsManager {
	/**
	 * Until initFromIniMap gets a non-null map, this is the immutable empty list, so isEmpty
	 * returns true and applyPatterns gets no groups.
	 */
	private List patterns = Collections.EMPTY_LIST;

	public String applyPatterns(String input) {
		return AbstractPatternsMethod.applyListOfListOfPatterns(input, patterns);
	}

	public boolean isEmpty() {
		return patterns.isEmpty();
	}

	public void initFromIniMap(Map patternsStrings) {
		// Unlike the settings manager, a null map keeps the patterns already loaded.
		if (patternsStrings == null) {
			return;
		}

		patterns = new ArrayList(4);
		Iterator iterator = patternsStrings.entrySet().iterator();
		List list = null;
		String lastName = null;
		while (iterator.hasNext()) {
			try {
				Map.Entry patternEntry = (Map.Entry) iterator.next();
				String patternOrigName = (String) patternEntry.getKey();
				boolean useReplaceChar = true;
				boolean includeKeyword = false;

				if (patternOrigName.startsWith("_")) {
					patternOrigName = patternOrigName.substring(1);
					useReplaceChar = false;
				}

				// The prefixes are checked in this order only, so "_$regex1" sets both flags, but
				// "$_regex1" leaves "_regex" as the method name.
				if (patternOrigName.startsWith("$")) {
					patternOrigName = patternOrigName.substring(1);
					includeKeyword = true;
				}

				// This walks back over the trailing digits. For "regex12", i stops at 'x', which
				// gives name "regex" and number 12. A key with no trailing digits makes
				// Integer.valueOf fail on an empty string, and an all-digit key makes charAt(-1)
				// throw; either way the catch below skips the entry.
				int i = patternOrigName.length() - 1;
				while (Character.isDigit(patternOrigName.charAt(i))) {
					i--;
				}
				String patternMethodName = patternOrigName.substring(0, i + 1);
				int patternNumber = Integer.valueOf(
						patternOrigName.substring(i + 1)).intValue();

				String value = (String) patternEntry.getValue();
				AbstractPatternsMethod patternMethod = AbstractPatternsMethod
						.getPatternForName(patternMethodName);
				patternMethod.setPatternFromString(value);
				patternMethod.setUseReplacer(useReplaceChar);
				patternMethod.setIncludeKeyword(includeKeyword);
				patternMethod.setPatternNumber(patternNumber);

				// Only entries that come one after another are merged. If the map's iteration
				// order puts another name between two "regex" entries, "regex" ends up in two
				// separate groups.
				if ((lastName == null) || (!lastName.equals(patternMethodName))) {
					list = new ArrayList();
					patterns.add(list);
				}
				list.add(patternMethod);
				lastName = patternMethodName;

				Utils.logger.info("Read pattern of type " + patternMethodName
						+ ": " + value);
			} catch (Exception e) {
				// Any failure skips only this entry. Later entries still load.
				Utils.logger.log(Level.SEVERE,
						"Warning: error reading patterns from ini", e);
			}
		}

		Iterator patternsTypesIter = patterns.iterator();
		PatternsMethodsComparator patternsMethodsComparator = new PatternsMethodsComparator();
		while (patternsTypesIter.hasNext()) {
			List patternsMethodsList = (List) patternsTypesIter.next();
			// Collections.sort is stable, so entries with the same pattern number keep their map
			// order.
			Collections.sort(patternsMethodsList, patternsMethodsComparator);
		}
	}
}
