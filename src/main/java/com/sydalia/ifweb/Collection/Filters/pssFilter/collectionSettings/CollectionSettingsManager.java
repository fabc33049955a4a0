/*
 * Chooses a CollectionSettingsPair for a request domain. initFromIniMap rebuilds an ordered list
 * of domain rules from ini entries whose values are pipe-separated fields. getSettingsProcessor
 * scans that list in insertion order and returns the first rule whose domain text occurs inside
 * the given domain, or DEFAULT_PAIR when none does. The rule order, and so which of several
 * overlapping rules wins, follows the iteration order of the map passed to initFromIniMap.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings;

import com.sydalia.ifweb.Collection.Filters.pssFilter.Utils;
import com.sydalia.ifweb.Shared.parametersCollection.CollectionSettingsPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CollectionSettingsManager {
	private ArrayList domainRules = new ArrayList();

	public CollectionSettingsPair getSettingsProcessor(String domain) {
		Iterator it = domainRules.iterator();

		while (it.hasNext()) {
			DomainRule d = (DomainRule) it.next();
			if (domain.indexOf(d.domain) >= 0) {
				return d.settings;
			}
		}
		return CollectionSettingsPair.DEFAULT_PAIR;
	}

	public void addSettingProcessor(String domain,
			CollectionSettingsPair processor) {
		domainRules.add(new DomainRule(
				CollectionSettingsPair.cleanDomain(domain), processor));
	}

	public void initFromIniMap(Map domainRulesStrings) {
		// Clearing happens first, so a null map, or a map whose entries all fail to parse, leaves
		// no rules and every lookup gets DEFAULT_PAIR.
		domainRules.clear();
		if (domainRulesStrings == null) {
			return;
		}
		Iterator iterator = domainRulesStrings.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String domain = (String) entry.getKey();
			// The expected value is uriType|uriDelim|uriEq|paramsType|paramsDelim|paramsEq
			// followed by zero or more partType|ruleType|keyword triples, for example
			// "1|&|=|2|;|:|0|1|foo". StringTokenizer skips empty tokens, so "||" does not yield an
			// empty field, and '|' itself cannot be a delimiter.
			StringTokenizer st = new StringTokenizer((String) entry.getValue(),
					"|");
			try {
				CollectionSettingsPair pair = new CollectionSettingsPair();

				int domainTypeUri = Integer.parseInt(st.nextToken());
				// Only the first character of the token is used, so "&&" acts as "&".
				char delimCharUri = st.nextToken().charAt(0);
				char eqCharUri = st.nextToken().charAt(0);
				pair.initUriProcessor(domainTypeUri, delimCharUri, eqCharUri);

				int domainTypeParams = Integer.parseInt(st.nextToken());
				char delimCharParams = st.nextToken().charAt(0);
				char eqCharParams = st.nextToken().charAt(0);
				pair.initParamsProcessor(domainTypeParams, delimCharParams,
						eqCharParams);

				// A trailing triple with a missing token throws NoSuchElementException, and the
				// whole entry is dropped, because the rule is added only after all parsing ends.
				while (st.hasMoreTokens()) {
					int partType = Integer.parseInt(st.nextToken());
					int ruleType = Integer.parseInt(st.nextToken());
					String keyWord = st.nextToken();
					pair.addExceptionRule(partType, ruleType, keyWord);
				}

				addSettingProcessor(domain, pair);
			} catch (NumberFormatException e) {
				// The bad entry is logged and skipped, and parsing goes on with the remaining
				// entries.
				Utils.logger.warning("Init : Ignoring the collection settings of '" + domain + "': " + e);
			} catch (NoSuchElementException e) {
				Utils.logger.warning("Init : Ignoring the collection settings of '" + domain + "': missing field");
			}
		}
	}

	private static class DomainRule {
		String domain;
		CollectionSettingsPair settings;

		DomainRule(String domain, CollectionSettingsPair settings) {
			this.domain = domain;
			this.settings = settings;
		}
	}
}
