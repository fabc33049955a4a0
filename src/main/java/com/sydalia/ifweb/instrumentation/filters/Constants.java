package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.BaseConstants;

public class Constants extends BaseConstants
{
	// length of "pssift_s", the prefix of the filter's js file names
	public static final int JS_PREFIX_SEARCH_STR_LEN = "pssift_s".length();

	// length of "pssift_s1.js"
	public static final int JS_MIN_LEN = "pssift_s1.js".length();

	// length of the longer js file name form, one character more
	public static final int JS_MAX_LEN = JS_MIN_LEN + 1;

	// index 0 - the name when nothing matches, 1 - Sap, 2 - Oracle/Iplanet, 3 - Oracle/non-Iplanet, 4 - Sun one
	public static final String[] SERVER_TYPE_IDENTIFIER_STRINGS = {"Other", "SAP", "iPlanet", "Oracle", "Sun ONE"};
}
