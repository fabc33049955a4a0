/*
 * Reduces a string that starts with the pattern to the pattern plus '%', or to the pattern alone
 * when the replacer is off; otherwise it returns null.
 */
package com.sydalia.ifweb.Shared.patterns;

public class PrefixPatternsMethod extends AbstractPatternsMethod{
	
	public final static String PATTERN_PREFIX = "prefix";


	public String applyPatternsMethod(String inputString) {
		if (inputString.startsWith(this.pattern)) {
			
			return new StringBuffer()
				.append(this.pattern).append(this.isUseReplacer()?replacer:"").toString();
		}
		
		return null;

		
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		
		// Keeps the input's own casing: pattern "abc" on "ABCdef" gives "ABC%".
		if (inputString.regionMatches(true, 0, this.pattern, 0, this.pattern.length())) {
			return new StringBuffer()
				.append(inputString.substring(0,this.pattern.length())).append(this.isUseReplacer()?replacer:"").toString();
		}
		
		return null;
	}
	
	public String getName() {
		return PATTERN_PREFIX;
	}

}
