/*
 * Orders AbstractPatternsMethod objects by ascending pattern number, so DataPatternsManager can
 * sort each group. The explicit comparisons return -1, 0 or 1 and cannot overflow the way
 * subtracting the two numbers could.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings;

import com.sydalia.ifweb.Shared.patterns.AbstractPatternsMethod;

import java.util.Comparator;

public class PatternsMethodsComparator implements Comparator {
	public int compare(Object arg0, Object arg1) {
		int pattern0 = ((AbstractPatternsMethod) arg0).getPatternNumber();
		int pattern1 = ((AbstractPatternsMethod) arg1).getPatternNumber();
		if (pattern0 < pattern1) {
			return -1;
		} else if (pattern0 > pattern1) {
			return 1;
		} else {
			return 0;
		}
	}
}
