/*
 * Mirrors the prefix method: a string ending with the pattern becomes '%' plus that ending, and
 * any other string gives null.
 */
package com.sydalia.ifweb.Shared.patterns;

public class SuffixPatternsMethod extends AbstractPatternsMethod{

	public final static String PATTERN_SUFFIX = "suffix";

	public String applyPatternsMethod(String inputString) {
		if (inputString.endsWith(this.pattern)) {
			
			return new StringBuffer()
				.append(this.isUseReplacer()?replacer:"").append(this.pattern).toString();
		}
		
		return null;
	}
	
	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		
		// This index is negative when the input is shorter than the pattern; regionMatches then
		// returns false, so the result is null and no exception is thrown.
		int startIndex = inputString.length()-this.pattern.length();
		
		if (inputString.regionMatches(true, startIndex, this.pattern, 0, this.pattern.length())) {
			return new StringBuffer()
				.append(this.isUseReplacer()?replacer:"").append(inputString.substring(startIndex)).toString();
		}
		
		return null;
	}
	
	public String getName() {
		return PATTERN_SUFFIX;
	}

}
