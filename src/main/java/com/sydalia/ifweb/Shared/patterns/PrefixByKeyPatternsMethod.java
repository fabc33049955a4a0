package com.sydalia.ifweb.Shared.patterns;

/**
 * the keyword the pattern  relies on - can be located somwhere in the URL string, and not necerrilly in it's start.
 * a boolean parameter indicating of the keyword should be remained or not.
 * so theere are actually two patterns here : prefix-by-key(true) & prefix-by-key(false)
 */
public class PrefixByKeyPatternsMethod  extends AbstractPatternsMethod{

	public final static String PATTERN_PREFIX_BY_KEY = "prefix-by-key";
	
	

	
	public String applyPatternsMethod(String inputString) {
		 
		
		// The first occurrence counts. Example: pattern "/api" on "x/api/v1" gives "x%", or
		// "x/api%" with includeKeyword.
		int keyWordIndex = inputString.indexOf(this.pattern);
		
		if (keyWordIndex != -1){
			int endIndex = keyWordIndex;
			
			if (this.includeKeyword){
				endIndex += this.pattern.length();
			}
			
			return new StringBuffer().append(inputString.substring(0,endIndex)).append(this.isUseReplacer()?replacer:"").toString();
		}
		
		return null;
	}
	
	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		
		String lowerCaseInput = inputString.toLowerCase();
		// The index is found in the lowered copy but used on the original, so the kept prefix
		// keeps its case. This relies on toLowerCase keeping the length.
		int keyWordIndex = lowerCaseInput.indexOf(this.pattern);
		
		if (keyWordIndex != -1){
			int endIndex = keyWordIndex;
			
			if (this.includeKeyword){
				endIndex += this.pattern.length();
			}
			
			return new StringBuffer().append(inputString.substring(0,endIndex)).append(this.isUseReplacer()?replacer:"").toString();
		}
		
		return null;
	}


	public void setPatternFromAttribute(String name, String value) {
		super.setPatternFromAttribute(name, value);
		
		// Any value but "true" turns includeKeyword off.
		if (name.equalsIgnoreCase("includeKeyword")){
			this.setIncludeKeyword(value.trim().equalsIgnoreCase( "true"));
		}
	}

	public String getName() {
		return PATTERN_PREFIX_BY_KEY;
	}

	
	
}
