/*
 * Static helpers that read values from a servlet request. getCustomField picks a value by numeric
 * collection type: 1 for parameter, 2 for header, 3 for cookie. getClientIP takes that field,
 * keeps the text before the first comma, trims it, and prefers it over the socket address only
 * when isValidIp accepts it. When an alternate URL string is given, parameter lookups parse that
 * string with getParameterFromUrl instead of reading the request.
 */
package com.sydalia.ifweb.Shared.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class ServletUtils 
{
    private ServletUtils() {}
        
    public static String getClientIP(final HttpServletRequest httpreq, int customCollectionType, String customCollectionKey)
    {
        // A null alternate URL means parameters are read from the request itself.
        return getClientIP(httpreq, customCollectionType, customCollectionKey, null);
    }
    
    public static String getClientIP(final HttpServletRequest httpreq, int customCollectionType, String customCollectionKey, String alternateUrlToSearchParametersOn)
    {
        String clientIpFromCustomCollection = getCustomField( httpreq, customCollectionType, customCollectionKey, alternateUrlToSearchParametersOn );
        if( clientIpFromCustomCollection != null )
        {
            if( clientIpFromCustomCollection.indexOf(",")!=-1 )
            {
                clientIpFromCustomCollection = clientIpFromCustomCollection.substring(0, clientIpFromCustomCollection.indexOf(","));
            }
            clientIpFromCustomCollection = clientIpFromCustomCollection.trim();
        }
        
        if (isValidIp(clientIpFromCustomCollection))
            return clientIpFromCustomCollection;
        
        // Used when the custom field is absent, empty, or rejected by isValidIp.
        return httpreq.getRemoteAddr();
    }
	
    public static String getCustomField(HttpServletRequest req, int collectionType, String collectionKey)
    {
        return getCustomField( req, collectionType, collectionKey, null );
    }
    
    public static String getSiebelView(HttpServletRequest req)
    {
        return getRequestHeader( req, "SWEView" );
    }
    
    public static String getCustomField(HttpServletRequest req, int collectionType, String collectionKey, String alternateUrlToSearchParametersOn)
    {
        // Any other type, 0 included, returns null, so getClientIP falls back to the remote
        // address.
        switch(collectionType)
        {
            case 1: // parameter
                return getRequestParameter( req, collectionKey, alternateUrlToSearchParametersOn);
            case 2: // header
                return getRequestHeader( req, collectionKey);
            case 3: // cookie
                return getRequestCookie( req, collectionKey );           
        }
        return null;
    }

    private static String getRequestParameter(HttpServletRequest req, String name, String alternateUrlToSearchParametersOn)
    {
        if( alternateUrlToSearchParametersOn != null )
        {
            return ServletUtils.getParameterFromUrl( alternateUrlToSearchParametersOn, name);
        }
        return req.getParameter(name);
    }

    /**
     * The name matches only at the very start of uri or right after '&', so a name that follows
     * '?' is not found. The value is returned without URL-decoding.
     */
    public static String getParameterFromUrl(String uri, String name) 
    {
        if (uri == null) return null;
        name = new StringBuffer().append(name).append('=').toString();
        int index = 0;
        if (!uri.startsWith(name)) 
        {
            name = new StringBuffer().append('&').append(name).toString();
            index = uri.indexOf(name);
        }
        if( index < 0 ) return null;
        // Example: for uri "a=1&b=2" and name "b", there is no leading "b=", so "&b=" is found at
        // 3. The value starts at 6 and runs to the end, giving "2"; name "a" gives "1".
        index += name.length();
        int end = uri.indexOf('&', index);
        return (end == -1) ?
                    uri.substring(index) :
                    uri.substring(index, end);
    }
    

    private static String getRequestHeader( HttpServletRequest req, String name )
    {
        return req.getHeader( name );
    }
    
    private static String getRequestCookie( HttpServletRequest req, String name )
    {
        // getCookies returns null when the request carries no cookies; the first cookie with
        // exactly that name wins.
        Cookie[] cookies = req.getCookies();
	if (cookies != null && cookies.length > 0)
	{
            for (int i=0 ; i<cookies.length ; i++)
            {
                if (cookies[i].getName().equals(name))
                    return cookies[i].getValue();
            }
	}
        return null;
    }

    public static boolean isValidIp(String clientIpFromCustomCollection) 
    {
        char prevChar = ' ';
        int num = 0;
        int dotCount = 0;
       
        if (clientIpFromCustomCollection == null)
        {
            return false;
        }
        
        int len;
        if ((len = clientIpFromCustomCollection.length()) == 0)
            return false;
        
        for (int i = 0; i < len; i++) 
        {
            char ch = clientIpFromCustomCollection.charAt(i);
            if ('0' <= ch && ch <= '9') 
            {
                // num is checked after every digit, so a long run such as "99999" fails before it
                // can overflow.
                num = num * 10 + (ch - '0');
                if (num > 255)
                    return false;
            } 
            else 
            {
                // any other character must be a dot
                if (ch != '.')
                    return false;
                
                // No room for 2 consecutive dots.
                if (prevChar == '.')
                    return false;
                
                // No more than 3 dots
                if (++dotCount > 3)
                    return false;
                
                // Must be a valid number
                if (num > 255)
                    return false;
                
                // reset for next number.
                num = 0;
            }
            prevChar = ch;
        }
        // four numbers: three dots, none at the end
        if (num > 255 || dotCount != 3 || prevChar == '.')
            return false;
        return true;
    }

	
	public static String getInstanceIdFromDataRequest(HttpServletRequest req) 
	{
		// Returns the raw "I" parameter, or null when it is absent.
		return req.getParameter( "I");
	}
	
	/**
	 * Returns the "U" parameter, web-escaped in the given encoding if one is set.
	 */
	public static String getUrlFromDataRequestParameters(HttpServletRequest request, String charEncoding) 
	{
		String url = request.getParameter("U");
		if( charEncoding == null || "".equals(charEncoding) )
		{
			// The "U" value goes to StringUtil.encodeWebEscape; a null or empty encoding selects
			// the overload that takes no encoding.
			url = StringUtil.encodeWebEscape(url);
		}else
		{
			url = StringUtil.encodeWebEscape(url, charEncoding);
		}
		return url;
	}

}
