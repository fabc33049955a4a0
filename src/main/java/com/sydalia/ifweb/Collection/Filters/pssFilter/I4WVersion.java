package com.sydalia.ifweb.Collection.Filters.pssFilter;

/**
 * This file describes the version of the product.
 */

public class I4WVersion {

	/**
	 * Product version label, kept as a single string constant.
	 */
	public static final String I4W_PRODCUT_VERSION = "9.6.3.98 (05/13/2015)";
	
} //I4WVersion
