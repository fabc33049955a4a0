/*
 * Splits a JavaScript template around two placeholders, the MD5 and then the MD5 value, into fixed
 * start, middle and end pieces. Each response is built by inserting the real values between those
 * pieces. If the file cannot be read or lacks the placeholders in that order, the fallback content
 * is parsed instead. If that also fails, all three pieces are empty.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

public class UuidJs {
	private final String start;
	private final String middle;
	private final String end;
	
	public UuidJs(final String fileName, final String fallbackFileContent) throws Exception{
		String fileContent;
		int md5ValIndex;
		int md5Index;
		try{
			fileContent = Utils.readFileToString(fileName);
		    md5ValIndex = fileContent.indexOf(I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE);
		    md5Index    = fileContent.indexOf(I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE);
		    // The MD5 placeholder must come before the MD5-value placeholder, or the middle
		    // substring would have inverted bounds.
		    if ((md5ValIndex == -1) || (md5Index == -1) || md5Index > md5ValIndex){
		    	throw new Exception("Expected to find '" + I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE + "' and '" + I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE + "' after");
		    }
		}catch (Exception ex) {
			Utils.logger.severe("Unable to read uuid js '" + fileName + "' " + ex.getMessage() + ". Using fallback '" + fallbackFileContent + "'");
		    fileContent = fallbackFileContent;
		    md5ValIndex = fileContent.indexOf(I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE);
		    md5Index    = fileContent.indexOf(I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE);
		    if ((md5ValIndex == -1) || (md5Index == -1) || md5Index > md5ValIndex){
		    	// With all pieces empty, responses consist only of the two inserted values.
		    	end = middle = start=""; // use default response and log error
		    	Utils.logger.severe("Unable to read uuid js '" + fileName + "' : "+
		    			 "Expected to find '"+I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE+"' and '"+I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE+"' after");
		    	return;
		    }
		}
	    start = fileContent.substring(0, md5Index);
		middle = fileContent.substring(md5Index + I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE.length(), md5ValIndex);
		end = fileContent.substring(md5ValIndex + I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE.length());
		
	}
	public String getJsContentForResponse(final String md5, String md5Val)
	{
		// A null MD5 value is sent as "0".
		if(null == md5Val)
			md5Val = "0";
		StringBuffer sb = new StringBuffer(start.length() + md5.length() + middle.length() + md5Val.length() + end.length() + 1);
		
		return sb.append(start).append(md5).append(middle).append(md5Val).append(end).toString();
	}
	
	/**
	 * Reassembles the template with the placeholders back in place.
	 */
	public String toString()
	{
		return new StringBuffer().append(start).append(I4WebConst.JS_FILE_MD5_STRING_TO_REPLACE)
								.append(middle).append(I4WebConst.JS_FILE_MD5_VAL_STRING_TO_REPLACE)
								.append(end).toString();
	}
		
}
