/*
 * Shared static helpers for the request filter. They parse configured lists of extensions,
 * headers, ignore-file suffixes and regex patterns. They read cookies from arrays or raw header
 * strings, and locate the filter JAR, its root folder and instance id from the class path. They
 * also normalize referrer strings for correlation. All methods share one anonymous logger and the
 * bDebug flag. The logger is silent until initLog attaches a handler or setTraceMode raises its
 * level, and the costlier fine-level messages are built only while bDebug is true.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Shared.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class Utils {


    /**
     * Counter behind getNumerator, shared by all callers and changed only under the class lock.
     */
    private static short iNumerator = 0;
    public static boolean bDebug = false;
 
    public static Logger logger = Logger.getAnonymousLogger();
    
    /**
     * The logger starts fully off and never forwards to parent handlers, so nothing reaches the
     * console before initLog adds its own handler.
     */
    static
    {
    	logger.setLevel(Level.OFF);
    	logger.setUseParentHandlers(false); // this will not send log messages to console
    }

    /**
     * Debug mode logs everything, while non-debug mode keeps only SEVERE records, which overrides
     * the INFO level set by initLog.
     */
    public static void setTraceMode(boolean debug)
    {
    	bDebug = debug;
    	logger.setLevel(debug ? Level.ALL: Level.SEVERE);
    }
    
    /**
     * Attaches a handler only when the logger has none, so repeated calls add no duplicates; the
     * class lock keeps two concurrent first calls from both adding one.
     */
    public synchronized static void initLog(I4WebFilterConfiguration i4wCfg, String logFileName)
    {
		Handler[] handlers = logger.getHandlers();
		if(null == handlers || 0 == handlers.length)
		{
			String i3root = i4wCfg.i3Root;
			String instanceFolder = i4wCfg.instanceFolder;
			logger.setLevel(Level.INFO); //level will change if debug mode.
			logger.addHandler(LogUtils.getI4WebHandler(i3root, instanceFolder, logFileName));
		}
    	
    }
    
    /**
     * The source string comes back unchanged when it is null or empty, when URL translation is
     * off, or when the conversion reports -1 as failure.
     */
    public static String translateString(I4WebFilterConfiguration i4wCfg, String src)
    {
    	
        if ((src == null) || (src.length() == 0))
            return src;
    	
        if(i4wCfg.doURLTranslation)
        {
            StringBuffer sbTranslatedURI = new StringBuffer(1000);
            int len = StringConversionUtils.convertStringToUTF16(src, sbTranslatedURI, i4wCfg.encoding);
            if(-1 != len)
            {

            	if(bDebug && false == sbTranslatedURI.toString().equals(src))
                    logger.fine("translated string from '" + src + "' to '" + sbTranslatedURI + "'");
                return sbTranslatedURI.toString();
            }
        }
        return src;

    }
    

    
    
    /**
     * Any exception from close is swallowed, including the NullPointerException thrown when s is
     * null.
     */
    public static void safeClose(Reader s)
    {
        try { s.close(); }
        catch(Exception e) {}
    }
    public static void safeClose(Writer s)
    {
        try { s.close(); }
        catch(Exception e) {}
    }
    
    /**
     * Joins every value of every parameter as name=value pairs with '&' and trims the final '&';
     * for example a={1,2} and b={x} give "a=1&a=2&b=x", in the request's enumeration order, with
     * no URL encoding.
     */
    public static String postParamsToQuesryStr(HttpServletRequest req)
    {
		StringBuffer result=new StringBuffer();
		Enumeration e=req.getParameterNames();
		while (e.hasMoreElements())
		{
			String s=(String)e.nextElement();
			String vals[]=req.getParameterValues(s);
			for (int i=0;i<vals.length;i++)
			{
				result.append(s).append('=').append(vals[i]).append('&');
			}
		}
		if (result.length()>0)
			result.setLength(result.length()-1);
		return result.toString();
    }
    
    /**
     * Joins the pattern sources with the separator plus a space, defaulting to ", "; a null array
     * yields an empty buffer.
     */
    public final static StringBuffer pattenArrayAsString(Pattern[] patternArray, String sSeperator)
	{
		StringBuffer str = new StringBuffer("");
		if(null == patternArray)
			return str;
		if(null == sSeperator)
		{
			sSeperator = ",";
		}
	
		for(int i =0;i< patternArray.length;i++)
		{
			if(0 != i)
			{
				str.append(sSeperator + " ");
			}
			
			str.append(patternArray[i].pattern());
		}
		return str;
	}
    
    /**
     * Same joining as pattenArrayAsString, but over plain strings.
     */
    public static StringBuffer extTableAsString(String[] arrExtTable, String sSeperator)
	{
		StringBuffer str = new StringBuffer("");
		if(null == arrExtTable)
			return str;
		if(null == sSeperator)
			sSeperator = ",";
	
		for(int i =0;i<arrExtTable.length;i++)
		{
			if(0 != i)
				str.append(sSeperator + " ");
			str.append(arrExtTable[i]);
		}
		return str;
	}

    /**
     *  out == NULL == Count elements in the string
     *  out != NULL --> contain the elements int the string.
     */
    private static int createExtTableInternal(String extList, String extListSeperator,  String[] out)
	{
    	// The first loop pulls out each "@...@" span as a single entry, even if it contains
    	// separators, and removes it from the list; the remaining text is then split by the
    	// tokenizer, so quoted entries come first in the output.
    	int tmpIdx = -1;
		int tmpIdx1 = -1;
		String tmpStr = "";
		String tmpStr1 = "";
		int count = 0;
		
		// Example with ";" as separator: "js;@a;b@;css" yields "a;b", leaving "js;;css", which the
		// tokenizer splits into js and css, for a count of 3.
		while(-1 != (tmpIdx = extList.indexOf("@")))
		{
			tmpIdx1 = extList.indexOf("@",tmpIdx+1);
			tmpStr = extList.substring(tmpIdx+1,tmpIdx1);

			if(null != out)
				out[count] = tmpStr;
			count++;

			tmpStr1 = extList.substring(tmpIdx1+1,extList.length());
			extList = (new StringBuffer(extList.substring(0,tmpIdx))).append(tmpStr1).toString();
		}
		// The tokenizer skips empty tokens, so doubled separators add no blank entries.
		StringTokenizer tokenizer = new StringTokenizer(extList, extListSeperator);
		
		while(tokenizer.hasMoreTokens())
		{
			tmpStr1 = tokenizer.nextToken();
			if(null != out)
				out[count] = tmpStr1;
			count++;
		}
		
		return count;
	}
    
    /**
     * Runs the parser twice, once to count and once to fill an exactly sized array; it returns
     * null rather than an empty array when nothing is found.
     */
    public static String[] createExtTable(String extList, String extListSeperator)
	{
    	String[] out = null;
    	int count = createExtTableInternal(extList, extListSeperator, null);
    	
    	if(count > 0)
    	{
	    	out = new String[count];
	    	createExtTableInternal(extList, extListSeperator, out);
    	}
    	return out;
	}
    
    /**
     * Splits on ';', trims each entry and drops blank ones, so " A ; ;B" gives [A, B].
     */
    public static List createResHeadersTable(String headersList)
	{
		List vecResHeadersTable= new ArrayList();

		StringTokenizer strTok = new StringTokenizer(headersList,";");
		while(strTok.hasMoreElements())
		{
			String tmp = strTok.nextToken();
			if(null !=tmp)
				tmp = tmp.trim();
			if(false == tmp.equalsIgnoreCase(""))
			{
				vecResHeadersTable.add(tmp);
			}
		}
		return vecResHeadersTable;
	}
    
    /**
     * Builds one "name=value" entry per header name using the first value of that header; it
     * returns null when the container gives no header-name enumeration.
     */
    public static List getHeaders(HttpServletRequest req)
    {
    	ArrayList list = null;
    	Enumeration e = req.getHeaderNames();
		if (null != e)
		{
			list= new ArrayList();	
			while(e.hasMoreElements())
			{
				String headerName = (String)e.nextElement();
				String headerValue = req.getHeader(headerName);
				list.add(headerName + "=" + headerValue);
			}
		}
		return list;
    }
    
    /**
     * Splits on ';' and keeps non-empty tokens in their original order; entries are not trimmed.
     */
    public static LinkedList createIgnoreFilesTable(String buf)
	{
		LinkedList ignoreFilesList = new LinkedList();
		StringTokenizer tokenizer = new StringTokenizer(buf, ";");
		while(tokenizer.hasMoreTokens())
		{
			String token = ((String)tokenizer.nextToken());
			if(null == token || true == token.equalsIgnoreCase(""))
				continue;
			ignoreFilesList.add(token);
		}
		return ignoreFilesList;
	}
    
    /**
     * A file is ignored when it ends with any listed token, compared case-insensitively, so
     * "a.GIF" matches ".gif"; null or empty input never matches.
     */
    public static boolean needToIgnoreFile(LinkedList ignoreFilesList,String file)
	{
		if(null == ignoreFilesList || null == file || 0 == file.length())
			return false;
		int len = file.length();
		ListIterator itr = ignoreFilesList.listIterator();
		while(itr.hasNext())
		{
			String token = (String)itr.next();
			int tokenLen = token.length();
			// A token longer than the file name cannot be its suffix, and skipping it avoids a
			// negative substring index.
			if(len < tokenLen)
				continue;
			if(true == file.substring(len - tokenLen).equalsIgnoreCase(token))
			{
                if(bDebug)
                    logger.fine("Ignoring : '" + file + "' (ending with '" + token +"').");
				return true;
			}
		}
		return false;
	}
    
  //-----------------------------------------------------------------------------------------
	// method getNumerator()
	//-----------------------------------------------------------------------------------------
	/**
	 * The method returns cyclic numerator
	 * @return		Cyclic numerator
	 */
	//-----------------------------------------------------------------------------------------
	public synchronized static short getNumerator()
	{
		// The first call returns 1; after 32767 the next call returns 0, so values cycle through 0
		// to 32767 without overflowing the short.
		if ( iNumerator < Short.MAX_VALUE )
			iNumerator++;
		else		// We have reached to the end of numbers
			iNumerator = 0;

		return iNumerator;
	}
    
	
    /**
     * Returns the first cookie whose name matches ignoring case, or null when the array is null or
     * has no match.
     */
    public static Cookie getCookie(Cookie[] cookieArr, String cookieName)
    {
        for(int i=0; cookieArr != null && i<cookieArr.length; i++) 
        {
            if ((cookieArr[i].getName()).equalsIgnoreCase(cookieName))
            {
                return cookieArr[i];
            }
        }
        return null;

    	
    }

	/**
	 * Returns the matching cookie's value, or "" when none exists; in debug mode it also logs
	 * every cookie as name=value.
	 */
	public static String getI4WCookie(Cookie[] cookieArr, String cookieName)
	{
       Cookie i4wCookie = getCookie(cookieArr, cookieName);
       if(null != i4wCookie)
       {
    	   if(bDebug)
    	   {
    	       String[] cookiesStr = new String[cookieArr.length];
    	        for(int j=0; j <cookiesStr.length ; j++)
    	        {
    	        	cookiesStr[j] = cookieArr[j].getName() + "=" + cookieArr[j].getValue();
    	        }
    	        logger.fine("getI4WCookie: found cookieName=" + cookieName + " on : '" + Utils.objectArrayToString(cookiesStr) + "' --> '" + i4wCookie.getValue() + "'");
    	    }
			   
           return i4wCookie.getValue();
       }
       return "";
	}
	public static String getI4WCookie(String allCookiesStr, String cookieName)
	{
	    String i4wCookie = "";

	    
	    if(null != allCookiesStr)
	    {
	        cookieName = (new StringBuffer()).append(cookieName).append("=").toString();
	        // Example: searching "xa=1; a=2" for "a=" first hits index 1, which is preceded by
	        // 'x', so the search moves on to index 6, which is preceded by a space; the value runs
	        // from index 8 to the end and is "2".
	        int index1 = allCookiesStr.indexOf(cookieName);
	        // the name starts the header or follows a separator, so that no longer name ending with it matches
	        while (index1 > 0 && allCookiesStr.charAt(index1 - 1) != ';' && allCookiesStr.charAt(index1 - 1) != ' ')
	            index1 = allCookiesStr.indexOf(cookieName, index1 + 1);
	        // Without a following ';', the value runs to the end of the header; if the name is
	        // absent, the result stays "".
	        if(-1 != index1)
	        {
	            index1 += cookieName.length();
	            int index2 = allCookiesStr.indexOf(";",index1);
	            if(-1 != index2)
	            {
	                i4wCookie = allCookiesStr.substring(index1,index2);
	            }
	            else
	            {
	                i4wCookie = allCookiesStr.substring(index1);
	            }
	        }
	    }
	    if(bDebug)
        {
	    	logger.fine("getI4WCookie: [" + allCookiesStr + "] --> '" + i4wCookie+ "'");
        }

	    return i4wCookie;
	}
	
	public static String objectArrayToString(Object[] strings)
    {
    	return objectArrayToString(strings, ", ");
    }
    public static String objectArrayToString(Object[] strings, String seperator)
    {
    	if (null == strings)
    		return "[]";
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("[");
    	for(int i =0;i< strings.length;i++)
    	{
    		if(0 != i)
    		{
    			sb.append(seperator);
    		}
    		sb.append(strings[i]);
    	}
    	sb.append("]");
    	return sb.toString();
    }
    
    
    /**
     * Estimates the serialized Cookie header size as name plus value plus 2 for each cookie; for
     * example, a=bc counts 1+2+2=5.
     */
    public static int getCookieLen(Cookie[] cookieArr)
    {
        int len = 0;
        if(null != cookieArr)
        {
            for(int i=0; i < cookieArr.length ; i++)
            {
                Cookie cookie = cookieArr[i];
                len += cookie.getName().length();
                len += + cookie.getValue().length();
                // 1 for "=" and 1 for ";"
                len += 2;
            }
        }
        return len;
    }
    
    /**
     * Finds the key, then the first '@' at or after it, then the first '*' after that, and returns
     * the text in between; "k@abc*" with key "k" gives "abc", and any missing marker gives "".
     */
    public static String getMd5ValFromCookie(String cookie, String key)
    {
        int idx = -1;
        int idx2 = -1;
        int idx3 = -1;
        
        if(-1 != (idx = cookie.indexOf(key)))
        {
           if(-1 != (idx2 = cookie.indexOf("@",idx)))
            {
                if(-1 != (idx3 = cookie.indexOf("*",idx2)))
                {
                	String retStr = cookie.substring(idx2+1,idx3);
                	if(bDebug)
                		logger.fine("ValFromCookie '" + cookie + "' --> '" + retStr + "'");
                    return retStr;
                }
            }
        }
        return "";    

    }

    /**
     * Existence is checked before readability, so a missing file reports not-found rather than
     * access-denied.
     */
    public static int  checkFile(String path)
    {
        File file = new File(path);
           
        if(!file.exists())
        {
            return I4WebConst.PCS_RC_FILE_NOT_FOUND;
        }
        if(!file.canRead())
        {
            return I4WebConst.PCS_RC_ACCESS_DENIED;
        }
        return I4WebConst.PCS_RC_OK;
    }
    /**
     * Returns the first class path entry containing any of the given names, or null; later
     * matching entries are only logged.
     */
    public static String  getJARPath(String[] jarNames)
    {
        String sJARPath = null;
        boolean bFound = false;
        boolean bFoundOneJar = false;
        try
        
        {
            // iterate the class path entries, searching for one that contains any of the given jar names


             String cp = System.getProperty("java.class.path");
        	 
              StringTokenizer tokenizer = new StringTokenizer( cp, File.pathSeparator );

              while (tokenizer.hasMoreTokens() )
              {
            	  String token = tokenizer.nextToken();
            	  if(null == token || true == token.equals("")  )
                      continue;

            	  for(int i=0;i< jarNames.length; i++)
            	  {
            		  if(-1 != token.indexOf(jarNames[i]))
            			  bFoundOneJar = true;
            	  }
            	  if(false == bFoundOneJar)
            		  continue;
            	  
                  if(bFound)  // allwayes good enough if found one jar containing one of the names
                  {
                      logger.fine("Found another filter JAR '" + token + "' . Ignoring.");

                      continue;
                  }

                  logger.info("filter JAR path is '" + token + "'");
                  bFound = true;
                sJARPath = token;
                
              }
        }

        catch (Exception ex)
        {
          logger.log(I4WebConstNew.LEVEL_ERROR,"Can't find filter JAR file in class path",ex);
        }

        return sJARPath;    
    }
    
    /**
     * Returns the path prefix before the instances directory, or "" when it is absent; a null path
     * throws inside the try and is logged, leaving "".
     */
    public static String  getI3RootFromFilterPath(String sJARPath)
    {
    	String sI3Root ="";

    	try
    	{

        	// the I3 root is the part of the path before the instances directory
    		int pos = sJARPath.indexOf(I4WebConst.I4W_INSTANCES_DIR);
        	if(-1 == pos)
        		return "";
        	sI3Root = sJARPath.substring(0,pos);

    	}
    	catch (Exception ex)
    	{
    		logger.log(I4WebConstNew.LEVEL_ERROR,"Can't find I3 path", ex);
    	}
    	logger.info("I3 root is '" + sI3Root + "'");
    	return sI3Root;
    }
    
    public static String  getInstanceIdFromFilterPath(String sJARPath)
    {
    	String sInstanceId ="";
    	try
    	{
        	// the instance id is the path element right after the instances directory
    		int pos1 = sJARPath.indexOf(I4WebConst.I4W_INSTANCES_DIR);
        	if(-1 == pos1)
        		return "";
        	pos1 += I4WebConst.I4W_INSTANCES_DIR.length();
        	// If no separator follows the instance name, substring throws, the catch logs it, and
        	// the id stays "".
        	int pos2 = sJARPath.indexOf(File.separatorChar, pos1);
        	sInstanceId = sJARPath.substring(pos1,pos2);
    	}
    	catch (Exception ex)
    	{
    		logger.log(I4WebConstNew.LEVEL_ERROR,"Can't find instance name", ex);
    	}
    	logger.info("Instance id str is '" + sInstanceId + "'");
    	
    	return sInstanceId;
    
    }

    /**
    * 
    * @param patternsStr - patterns seperated by a delimiter
    * @param PageIdentificationtSeperator - the seperator
    * @return - Pattern array of all patterns in the seperated string.
    */
    public static Pattern[] createPattenrsTable(String patternsStr,  String PageIdentificationtSeperator)
    {
    	if(patternsStr == null)
    		return null;
    	// The separator is a regex for split; each piece is compiled with MULTILINE, and an
    	// invalid piece throws PatternSyntaxException to the caller.
    	String[] patterns = patternsStr.split(PageIdentificationtSeperator);
    	ArrayList pattersArrayList = new ArrayList();
    	for(int i =0; i< patterns.length; i++)
    	{
    		pattersArrayList.add(Pattern.compile(patterns[i], Pattern.MULTILINE));
    	}
    	
    	// split can return no pieces, for example when the input is only separators, and that case
    	// yields null rather than an empty array.
    	if(pattersArrayList.size() > 0)
    	{
    		Pattern[] patternArray = new Pattern[pattersArrayList.size()];
    		pattersArrayList.toArray(patternArray);
    		return patternArray;
    	}
    	return null;
    }
    
    public static boolean isHtmlContentType(String contentTypeStr)
    {
    	// Any content type that merely contains the HTML marker counts as HTML, so parameters such
    	// as a charset suffix do not matter.
    	if(contentTypeStr != null && contentTypeStr.indexOf(I4WebConst.HEADER_VALUE_TEXT_HTML) != -1)
    		return true;
    	return false;
    }
    
    public static String readFileToString(String name) throws IOException
    {
        RandomAccessFile raf = null;
        String fileContent = null;
        try
        {
            raf = new RandomAccessFile(name, "r");
            // The whole file is read into one array sized from its length and decoded with the
            // platform default charset; read errors propagate after the finally block closes the
            // file, while close errors are only printed.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            fileContent = new String(data);
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException ioe)
                {
                    System.err.println("Error closing file");
                    ioe.printStackTrace(System.err);
                }
            }
        }
        return fileContent;
    }

    
    public static boolean endsWithExtension(String str, String suffix) {
        
    	int startIndex = str.length() - suffix.length();

    	// Requires at least one character before the dot and compares the suffix ignoring case:
    	// "a.JS" with "js" gives startIndex 2, and charAt(1) is '.', so it returns true; "js"
    	// itself gives 0 and returns false.
    	if ( startIndex > 0 )
    	    return str.charAt( startIndex - 1 ) == '.'
    	        && str.regionMatches( true, startIndex, suffix, 0, suffix.length() );

    	return false;
    }

    
	/**
	 * Cuts sRef from the first occurrence of the remove string up to the nearest parameter
	 * delimiter after it.
	 */
	private static final String refererRemoveStringForCoorelation(I4WebFilterConfiguration config, String sRef)
	{
	    //should we handle regex? I don't think we have to.
        if (config.refererRemoveString == null)
            return sRef;

        int mark1 = sRef.indexOf(config.refererRemoveString);
        if (mark1 < 0)
            return sRef;

        int mark2 = mark1 + config.refererRemoveString.length();
        int mark3 = -1;

        // Example: with "/p?sid=9&x=1", remove string "sid=" and delimiters "&", mark1 is 3, mark2
        // is 7 and mark3 is 8, giving "/p?&x=1"; with no delimiter, everything from mark1 on is
        // dropped.
        for (int i = 0; i < config.parameterDelimiters.length(); i++)
        {
            int d = sRef.indexOf(config.parameterDelimiters.charAt(i), mark2);
            if (d >= 0 && (mark3 < 0 || d < mark3))
            {
                mark3 = d;
            }
        }
        if (mark3 < 0)
        {
            return sRef.substring(0, mark1);
        }
        else
        {
            String res = sRef.substring(0, mark1);
            res += sRef.substring(mark3);
            return res;
        }
	}
	/**
	 * unsigned decimal string representation of a long
	 */
	public static String bigIntToString(long l) {
		BigInteger bi = BigInteger.valueOf(l);
		if (l >= 0) {
			return bi.toString();
		}
		// Negative values are shifted up by 2^64 to print the unsigned value, so -1 becomes
		// 18446744073709551615.
		return bi.add(BigInteger.ONE.shiftLeft(64)).toString();
	}

	/**
	 * Null or empty input returns null; otherwise the referrer is reduced, then the remove string
	 * is cut out, and finally the result is translated to UTF-16 when configured.
	 */
	public static final String formatReferrerForCorrelation(I4WebFilterConfiguration config, String fullReferer) {
		String sRef;
    	if(null == fullReferer || fullReferer.equals("")) 
    		return null;
		try{
    		// For a full URL only the path and query from getFile are kept, so the scheme and host
    		// drop out; text that does not parse as a URL is used as it stands.
    		URL ref= new URL(fullReferer);
    		sRef = ref.getFile();
    	}catch (MalformedURLException ex){//not full url
    		sRef = fullReferer;
    	}
		sRef = refererRemoveStringForCoorelation(config, sRef);
		sRef = Utils.translateString(config, sRef);
		if (Utils.bDebug)
			logger.fine("Referer : '" + sRef + "'");
    	return sRef;
		
	}

    
}
