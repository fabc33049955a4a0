/*
 * Applies a lowercased regular expression, compiled both case-sensitively and case-insensitively,
 * and rebuilds the string from its first match. With group numbers set, the result joins all
 * capture groups and swaps the listed ones for '%'. With only a replace string, the result is the
 * text before the match plus the expanded replacement. With neither setting, or with no match, it
 * returns null. Settings come from element and attribute calls, or from one marker-joined string
 * that getPattern writes back, and the pattern must be set before any apply.
 */
package com.sydalia.ifweb.Shared.patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegularExPatternsMethod extends AbstractPatternsMethod{
	
	public final static String PATTERN_REGEX = "regex";
	private final static String INI_DEILIMITER_GROUPS = "<precise_regexp_groups>"; // for ini file: must not be the same as possible chars in groupsToReplace
	private final static String INI_DEILIMITER_REPLACE = "<precise_regexp_replace>"; // for ini file: must not be the same as possible chars in replace
	
	private Pattern regexp; 
	private Pattern regexpNoCase;
	
	/**
	 * Capture group numbers to replace, counted from 1; group 0 is never looked at, and numbers
	 * above the group count have no effect.
	 */
	int[] groupsToReplace;
	/**
	 * Uses Matcher.appendReplacement syntax, so $n refers to group n, and a literal dollar sign or
	 * backslash must be escaped.
	 */
	String replace;
	

	public String applyPatternsMethod(String inputString) {
		return applyPattern(inputString,this.regexp);
	}

	public String applyPatternsMethodForMixedCaseInput(String inputString) {
		return applyPattern(inputString, this.regexpNoCase);		
	}
	
	
	
	/**
	 * Applies the given compiled pattern on a string and the replace or groupsToReplace field
	 * @param inputString
	 * @param pattern
	 * @return the replaced string
	 */
	private String applyPattern(String inputString, Pattern pattern){
		// Groups mode wins when both settings are present, which only the attribute path can
		// produce.
		if (groupsToReplace != null){
			return cleanWithRegularExpression(pattern,
	        		inputString, 
					this.groupsToReplace, 
					this.isUseReplacer()?replacer:"");        		
			
		}
		if (replace != null){
			Matcher matcher = pattern.matcher(inputString);
			if (matcher.find()){
				StringBuffer result = new StringBuffer();
				// Appends the text before the first match and then the expanded replacement; text
				// after the match is not added. With "\d+:(.*)" and "$1", "153:dddrrr" gives
				// "dddrrr".
				matcher.appendReplacement(result, this.replace);
				return result.toString();
			}
		}		
		
		return null;
	}
	
	
	

	@Override
	public void setPatternFromElement(String pattern) {
		super.setPatternFromElement(pattern);
		regexp = Pattern.compile(this.pattern);
		regexpNoCase = Pattern.compile(this.pattern, Pattern.CASE_INSENSITIVE);
	}



	@Override
	public void setPatternFromAttribute(String name, String value) {
		super.setPatternFromAttribute(name, value);
		if (name.equals("replace")){
			this.replace = value;
		}
		else if (name.equals("groups-num")){
			this.groupsToReplace = getGroupsToReplaceArr(value);
		}
	}
	
	@Override
	public void setPatternFromString(String patternStr) {
		String pattern = null;
		int i = patternStr.indexOf(INI_DEILIMITER_REPLACE);
		
		// Requires i > 0, so a marker at position 0 is not split off, and the replace marker is
		// checked before the groups marker. Example: "a(b)<precise_regexp_replace>$1" gives
		// pattern "a(b)" and replace "$1", and only the pattern part is lowercased.
		if (i>0){
			pattern = patternStr.substring(0,i);
			this.replace = patternStr.substring(i+INI_DEILIMITER_REPLACE.length());
		}
		else{
			i = patternStr.indexOf(INI_DEILIMITER_GROUPS);
			if (i>0){
				pattern = patternStr.substring(0,i);
				this.groupsToReplace = getGroupsToReplaceArr(patternStr.substring(i+INI_DEILIMITER_GROUPS.length()));
			}
			else{
				pattern = patternStr;
			}
		}
		
		setPatternFromElement(pattern);
	}


	@Override
	public String getPattern() {
		StringBuffer b = new StringBuffer(this.pattern);
		
		// Reverses setPatternFromString: groups {1,3} are written as "<precise_regexp_groups>1,3"
		// after the pattern, and replace takes priority if both are set.
		if (this.replace != null){
			return b.append(INI_DEILIMITER_REPLACE).append(this.replace).toString();
		}else if ((this.groupsToReplace != null) && (this.groupsToReplace.length>0)){
			b.append(INI_DEILIMITER_GROUPS).append(this.groupsToReplace[0]);
			
			for (int i = 1; i < groupsToReplace.length; i++) {
				b.append(",").append(this.groupsToReplace[i]);				
			}
		}
		
		return b.toString();		
	}


	public String getName() {
		return PATTERN_REGEX;
	}
	
	

	
	
	/**
	 * Only the first match counts, and text outside the groups is dropped. In main, replacing
	 * groups 1 and 3 turns the part up to the colon and the quote into '%' each, giving
	 * "%processpolicyendorsement%" without the trailing "aaa".
	 */
	private static String cleanWithRegularExpression(Pattern pattern, String inputString, int [] groupsToReplace, String replacer){
		StringBuffer outputString = new StringBuffer();

		if (pattern != null && inputString != null){
			Matcher matcher = pattern.matcher(inputString);
			if (!matcher.find()){
				return null;
			}
			int size = matcher.groupCount();
			boolean [] shouldReplaceGroup = new boolean[size+1];//first one is irrelevant
			
			for (int i = 1; i <= size; i++) {
				if (findInList(i,groupsToReplace)){
					shouldReplaceGroup[i] = true;
				}else{
					shouldReplaceGroup[i] = false;
				}
			}
			
			for (int i = 1; i <= size; i++) {
				if (shouldReplaceGroup[i]){
					outputString.append(replacer);
				}else{
					outputString.append(matcher.group(i));
				}
			}
			
			return outputString.toString();
			
		}
		return null;
	}
	
	private static int[] getGroupsToReplaceArr(String groupsNumStr) {
		if (groupsNumStr == null || groupsNumStr.length() == 0){
			return null;
		}
		// "1,3" gives {1,3}; a null or empty string gives null, and an entry such as " 3" or "x"
		// makes Integer.parseInt throw NumberFormatException.
		String[] strGroupsNumArr = groupsNumStr.split(",");
		int[] groupsToReplaceArr = new int[strGroupsNumArr.length];
		int i = 0; 

		for (i = 0; i < strGroupsNumArr.length; i++) {
			groupsToReplaceArr[i] = Integer.parseInt(strGroupsNumArr[i]);
		}
		return groupsToReplaceArr;
	}
	
	private static boolean findInList(int i, int[] list){
		if (list == null){
			return false;
		}
		for (int j = 0; j < list.length; j++) {
			if (list[j] == i){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the groups mode and the replace mode on sample strings and prints the results.
	 */
	public static void main(String[] arguments) {
		String inputStr = "sample.example/siebieldataservice/2007.10:processpolicyendorsement\"aaa";
		Pattern p = Pattern.compile("([^:]*:)([^\"]*)(\")");
		
		int[] groupsToReplaceArr;
		groupsToReplaceArr = getGroupsToReplaceArr("1,3");
		
		System.out.println(cleanWithRegularExpression(p, inputStr, groupsToReplaceArr, "%"));
		
		RegularExPatternsMethod m = new RegularExPatternsMethod();
		m.regexp = Pattern.compile("[^:]*:([^\"]+)");
		m.replace = "$1";
		System.out.println(m.applyPatternsMethod(inputStr));
		
		m.regexp = Pattern.compile("\\d+:(.*)");
		m.replace = "$1";
		System.out.println(m.applyPatternsMethod("153:dddrrr"));
		
		System.out.println("John Smith".hashCode());

		System.out.println("Precise".hashCode());
		
		
	}
	
	
	
}
