package com.sydalia.ifweb.Shared.patterns;

import java.util.Iterator;
import java.util.List;

/**
 * A pattern method returns a shortened form of its input, or null when it does not apply. Null
 * lets the list application try the next pattern.
 */
public abstract class AbstractPatternsMethod {
	
	protected String pattern;
	protected final static String replacer = "%";
	/**
	 * When true, the matching methods put the replacer "%" where text was cut.
	 */
	private boolean useReplacer = true;
	
	
	protected int patternNumber;
	
	//additional parameter
	protected boolean includeKeyword = false; /*there is such parameter which unlike true/false menaing depends on the specific pattern method.
											 */
	

	public abstract String applyPatternsMethod(String inputString); 
	
	public abstract String applyPatternsMethodForMixedCaseInput(String inputString);
	
	// = = = = = = = = = = getters and setters = = = = = = = = = =
	
	/**
	 * set methods according to the element - not the attribute, that has it's own method
	 * the default method - might be overridden    
	 */	
	public void setPatternFromElement(String pattern) {
		// The pattern is stored in lower case. The plain methods compare it against the input as
		// given, so they match only lower-case text. The mixed-case methods lower or ignore the
		// case of the input.
		this.pattern = pattern.toLowerCase(); /*inorder to provide sufficient comparison */
	}
	
	
	/**
	 * set methods according to the attribute
	 * the default method - might be overridden
	 * @param name
	 * @param value
	 */
	public void setPatternFromAttribute(String name,String value){
		 // Only "showReplaceChar" is handled here, and other names are ignored unless a subclass
		 // reads them. Any value but "true" (case and surrounding spaces ignored) turns the
		 // replacer off.
		 if (name.equalsIgnoreCase("showReplaceChar")){
			  this.useReplacer = value.trim().equalsIgnoreCase( "true");
		  }
	}
	
	
	public void setPatternFromString(String pattern) {
		this.pattern = pattern.toLowerCase(); /*inorder to provide sufficient comparison */;
	}
	
	public abstract String getName();
	
	public int getPatternNumber() {
		return patternNumber;
	}

	public void setPatternNumber(int patternNumber) {
		this.patternNumber = patternNumber;
	}
	
	/** 
	 * @param name
	 * @return the PatternMethod instance that compatible to the string describes it 
	 */
	public static AbstractPatternsMethod getPatternForName(String name) throws Exception{
		// Names are compared exactly and case-sensitively. An unknown name throws.
		if (name.equals(PrefixPatternsMethod.PATTERN_PREFIX))
			return new PrefixPatternsMethod();
		if (name.equals(SuffixPatternsMethod.PATTERN_SUFFIX))
			return new SuffixPatternsMethod();
		if (name.equals(PrefixByKeyPatternsMethod.PATTERN_PREFIX_BY_KEY))
			return new PrefixByKeyPatternsMethod();
		if (name.equals(RegularExPatternsMethod.PATTERN_REGEX))
			return new RegularExPatternsMethod();
				
		throw new Exception("Unknown pattern: "+name);

	}
	/**
	 * Applies the given list of <AbstractPatternsMethod> to the given string.
	 * each pattern is applied in the order it's in the list <AbstractPatternsMethod>.
	 * applies the first pattern that results in a none null result on the given string.
	 * @param s the string we want to apply the list of <AbstractPatternsMethod> on.
	 * @param patterns the list of <AbstractPatternsMethod> that should be applied on the given string.
	 * @return the result of the first <AbstractPatternsMethod> that resulted in a none null value.
	 * if no pattern method is found, s will be returned.
	 */
	private static String applyPatterns(String s,List patterns){
		// Null input passes through every list and stays null.
		if(s == null){
			return null;
		}
	
		// The first non-null result wins and later patterns in the list are not tried. An empty
		// list returns s unchanged.
		for (Iterator iterator = patterns.iterator(); iterator.hasNext();) {
			AbstractPatternsMethod pattern = (AbstractPatternsMethod) iterator.next();
			String result = pattern.applyPatternsMethod(s);
			if (result != null){
				return result;
			}
		}
		
		return s;
	}
	
	/**
	 * Applies the given list of <AbstractPatternsMethod> to the given string.
	 * each pattern is applied in the order it's in the list <AbstractPatternsMethod>.
	 * applies the first pattern that results in a none null result on the given string.
	 * case ignorance of the input is taken under consideration
	 * @param s the string we want to apply the list of <AbstractPatternsMethod> on.
	 * @param patterns the list of <AbstractPatternsMethod> that should be applied on the given string.
	 * @return the result of the first <AbstractPatternsMethod> that resulted in a none null value.
	 * if no pattern method is found, s will be returned.
	 */
	private static String applyPatternsIgnoreCase(String s,List patterns){
		if(s == null){
			return null;
		}
	
		for (Iterator iterator = patterns.iterator(); iterator.hasNext();) {
				AbstractPatternsMethod pattern = (AbstractPatternsMethod) iterator.next();
				String result = pattern.applyPatternsMethodForMixedCaseInput(s);
				if (result != null){
					return result;
				}
				
		}
		
		return s;
	}


	
	/**
	 * Applies each list of <AbstractPatternsMethod> in turn, feeding every result into the next list.
	 * @param s the string we want to apply the list of <AbstractPatternsMethod> on.
	 * @param list the list of lists of <AbstractPatternsMethod> that should be applied on the given string.
	 * @return the result string after all lists were applied.
	 */
	public static String applyListOfListOfPatterns(String s,List list){
		// Each list sees the previous list's output, so list order changes the result. Example:
		// prefix "ab" turns "abcd" into "ab%". A next list with suffix "cd" then no longer matches
		// and keeps "ab%".
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			List patterns = (List) iterator.next();
			s = applyPatterns(s, patterns);
		}
		return s;
	}
	
	
	/**
	 * Applies each list of <AbstractPatternsMethod> in turn, feeding every result into the next list,
	 * while case ignorance of the input is taken under consideration.
	 * @param s the string we want to apply the list of <AbstractPatternsMethod> on.
	 * @param list the list of lists of <AbstractPatternsMethod> that should be applied on the given string.
	 * @return the result string after all lists were applied.
	 */
	public static String applyListOfListOfPatternsIgnoreCase(String s,List list){
		// Same chaining as applyListOfListOfPatterns, using the mixed-case variant of each method.
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			List patterns = (List) iterator.next();
			s = applyPatternsIgnoreCase(s, patterns);
		}
		return s;
	}


	public String getPattern() {
		return pattern;
	}


	public boolean isUseReplacer() {
		return useReplacer;
	}


	public void setUseReplacer(boolean useReplacer) {
		this.useReplacer = useReplacer;
	}


	public boolean isIncludeKeyword() {
		return includeKeyword;
	}


	public void setIncludeKeyword(boolean includeKeyword) {
		this.includeKeyword = includeKeyword;
	}

	
	
}
