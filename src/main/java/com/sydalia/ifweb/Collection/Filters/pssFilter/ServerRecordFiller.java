package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ServerRecord;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both fields are overwritten by each startNewRecord, so fillRecordAfterChain completes the most
 * recently started record; calling it first fails on the null record.
 */
public class ServerRecordFiller {
	ServerRecord i4wRec;
	I4WebFilterConfiguration i4wCfg;
	public ServerRecord startNewRecord(I4WebFilterConfiguration cfgCopy, long reqArrivaleTime,
            HttpServletRequest httpReq, HttpServletResponse httpRes,
            String sUri, String clientUri, String sQueryStr, String postParams, Cookie[] cookiesArr) {
		// This must be assigned first, because getClientIP, getCustomCollectedField and
		// setTacSessionID all read i4wCfg.
		this.i4wCfg = cfgCopy;
		boolean shouldCollectSiebelView = cfgCopy.isSiebelApp;
		boolean shouldCollectSapIView = cfgCopy.isSapJ2ee;
		i4wRec = new ServerRecord(
                                cfgCopy.instanceIdStr,
                                cfgCopy.instanceName);

        i4wRec.uri = sUri;
        i4wRec.clientUri = clientUri;
        i4wRec.queryString = sQueryStr;

        // post parameters take precedence over the query string
        String queryParamsToUse = postParams != null ? postParams : sQueryStr;

        String clientIP = getClientIP(httpReq);
        i4wRec.clientIP = clientIP;
        // Stays null when locations are disabled or no location table is loaded.
        i4wRec.locationID = (cfgCopy.doLocations && I4WebJ2eeFilter.locations != null) ? I4WebJ2eeFilter.locations.getLocationId(clientIP) : null;

        // field number 1 is the user defined transaction
        i4wRec.userDefinedTransaction = getCustomCollectedField(httpReq, 1, queryParamsToUse);

        // collect the Siebel view, or else the SAP iView out of the uri
        if (shouldCollectSiebelView) {
            // Siebel takes precedence: the SAP iView is collected only when the Siebel flag is
            // off.
            i4wRec.siebelView = ServletUtils.getSiebelView(httpReq);
        } else if (shouldCollectSapIView) {
            i4wRec.sapIView = collectSapIViewFromUrl(sUri, httpReq);
        }

        i4wRec.domain = setDomain(httpReq);
        i4wRec.applicationUser = UserCollection.extractUser(httpReq, httpRes, cfgCopy, queryParamsToUse, cookiesArr);

        i4wRec.startTime = reqArrivaleTime;
        i4wRec.method = setMethod(httpReq);
        i4wRec.protocol = setProtocol(httpReq);
        i4wRec.userAgent = setUserAgent(httpReq);
        // This relies on i4wRec.uri having been set above.
        i4wRec.tacSessionID = setTacSessionID(httpReq, i4wRec.uri,cookiesArr);

        // ! Will be assigned by fillRecordAfterChain
        i4wRec.endTime = -1;
        // ! Will be assigned by fillRecordAfterChain
        i4wRec.httpStatus = 0;
        
        // This is a first estimate taken before the chain runs; fillRecordAfterChain recomputes
        // it.
        i4wRec.bytesRecvd = setBytesRecvd(httpReq);
        // ! Will be assigned by fillRecordAfterChain
        i4wRec.bytesSent = 0;
        return i4wRec;
	}
	
    /**
     * set parameters, based on chainRes - used for calculating server times and headers sizes
     * @param httpReq
     * @param httpRes
     */
    public void fillRecordAfterChain(HttpServletRequest httpReq, I4WebHttpServletResponseWrapper httpRes)
    {
        i4wRec.endTime = setTimeStamp(); //request completed. note that even if exception occurred we'll have a time stamp. 
        i4wRec.httpStatus = setHttpStatus(httpRes); //transaction completed with success. 

        i4wRec.bytesRecvd = setBytesRecvd(httpReq); //again in case changed somehow on other filters. est the received buffer.
        i4wRec.bytesSent = setBytesSent(httpRes);
        // Read from the wrapper's own header record rather than from the container.
        i4wRec.contentType = (httpRes).i4wGetHeader("Content-Type");
    }

    /**
     * returns the end time in milliseconds
     * @return the end time in milliseconds
     */
    private static long setTimeStamp()
    {
        return System.currentTimeMillis();
    }

	private static String setProtocol(HttpServletRequest req) {
		return req.getScheme();
	}

	private static String setUserAgent(HttpServletRequest req) {
		return req.getHeader("User-Agent");
	}
    

    /**
     * A session id taken from the URL ends at the first ';', '&' or '?'.
     */
    private static final Pattern SESSION_ID_END = Pattern.compile("[;&?]");

    /**
     * TacSessionID is taken from one of the following:
     *  1. request cookie
     *  2. request parameter
     *  3. url search query
     * @param req - http serv request obj
     * @param url - uri
     * @return the session id, cut to 60 chars, or an empty string
     */
    private String setTacSessionID(HttpServletRequest req, String url, Cookie[] cookiesArr)
    {
        // The order is cookie, then request parameter, then raw URL. The first two match any name
        // that contains sessionCookieName, and the first such match wins.
        String TacSessionID = getRequestCookieContaining(req, i4wCfg.sessionCookieName, cookiesArr);
        if (TacSessionID == null) 
        {
            TacSessionID = getRequestParameterContaining(req, i4wCfg.sessionCookieName);
        }
        if ((TacSessionID == null) && (url != null))
        {
            // Only the first occurrence of the name in the URL is examined.
            int i = url.indexOf(i4wCfg.sessionCookieName);
            if (i > -1)
            {
                i = i + i4wCfg.sessionCookieName.length();
                // Requires '=' directly after the name and at least one character after it. For
                // example, with the name JSESSIONID, "/app;JSESSIONID=abc;x" yields "abc".
                if ((i + 1 < url.length()) && (url.charAt(i) == '='))
                {
                    TacSessionID = url.substring(i + 1);
                    // cut at the first of ';', '&' and '?'
                    Matcher m = SESSION_ID_END.matcher(TacSessionID);
                    i = m.find() ? m.start() : -1;
                    if (i > -1)
                    {
                        TacSessionID = TacSessionID.substring(0, i);
                    }
                }
            }
        }
        if (TacSessionID != null)
        {
            // The id is cut to its first 60 characters; if none is found, "" is returned instead
            // of null.
            if (TacSessionID.length() > 60)
            {
                TacSessionID = TacSessionID.substring(0, 60);
            }
            return TacSessionID;
        }
        else
        {
            return "";
        }        
    }


	/**
     * returns domain
     * @param req
     * @return domain
     */
    public static String setDomain(HttpServletRequest req)
    {
        return req.getServerName();
    }

    /**
     * returns the estimated number of response bytes, body and headers
     * @param res
     */
    private static int setBytesSent(HttpServletResponse res)
    {
        // The response must be an I4WebHttpServletResponseWrapper, otherwise the cast throws. Both
        // lengths are estimates from the wrapper.
        return ((I4WebHttpServletResponseWrapper) res).i4wEstimateContentLength() + ((I4WebHttpServletResponseWrapper) res).i4wEstimateHeadersLength();
    }

	private static String setMethod(HttpServletRequest req) {
		return req.getMethod();
	}
    /**
     * returns the value of the first request parameter whose name contains the given name
     * @param name - the name to look for
     * @return parameter value, or null
     */
    private static String getRequestParameterContaining(HttpServletRequest req, String name)
    {
        Enumeration en = req.getParameterNames();
        String str;
        while (en.hasMoreElements())
        {
            str = (String) en.nextElement();
            // Substring match: which parameter wins depends on the container's enumeration order.
            if ((str.indexOf(name)) != -1)
            {
                return req.getParameter(str);
            }
        }
        return null;
    }

    /**
     * returns user defined transaction field value - either userDefinedTransactionType or customFiledClientIPType, type determindes the value type.
     * @param req
     * @param fieldNo - 1 for the user defined transaction, otherwise the custom collected client ip
     * @param queryParams - the request params
     * @return the user defined transaction value 
     */
    private String getCustomCollectedField(HttpServletRequest req, int fieldNo, String queryParams)
    {
        boolean isHandledByServerSide = false;
        int collectionType = 0;
        String collectionKey =  null;
        if (fieldNo == 1)
        {
            isHandledByServerSide = i4wCfg.isUserDefinedTranCollectedInServer;
            collectionType = i4wCfg.userDefinedTransactionType;
            collectionKey = i4wCfg.userDefinedTransactionKey; 
        }
        else
        {
            // if this isn't recognized as the user defined transaction field, then it must be the custom collected client ip field
            isHandledByServerSide = true;
            collectionType = i4wCfg.customCollectedClientIpType;
            collectionKey = i4wCfg.customCollectedClientIpKey; 
        }
        
        // Returns null when the user-defined transaction is not collected server-side or when no
        // key is configured.
        if (isHandledByServerSide && (collectionKey != null))
        {
            return ServletUtils.getCustomField(req, collectionType, collectionKey, queryParams);
        }
        return null;
    }

    /**
     * returns the size of the request headers and first line.
     * the request size doesn't include the 'get data' when appears in the url.
     * @param req
     * @return the size of the request headers and first line.
     */
    private static int setBytesRecvd(HttpServletRequest req)
    {
        // The request body is not counted.
        return getRequestHeadersSize(req) + getRequestFirstLineLen(req);
    }

    /**
     * returns the number of bytes in all headers in the given request.
     * @param req
     * @return the number of bytes in all headers in the given request.
     */
    private static int getRequestHeadersSize(HttpServletRequest req)
    {
        Enumeration e = req.getHeaderNames();
        int nameSize = 0;
        int valSize = 0;
        String name, value;
        Enumeration e1;
        while (e.hasMoreElements())
        {
            name = (String) e.nextElement();
            // Each name adds its length plus 2 only once, however many values it has. For example,
            // Host with the value a.com adds 4 + 2 + 5 = 11.
            nameSize = nameSize + name.length() + 2; //includes charsequence: name:\r\n
            e1 = req.getHeaders(name);
            while (e1.hasMoreElements())
            {
                value = (String) e1.nextElement();
                valSize = valSize + value.length();
            }
        }
        return nameSize + valSize;
    }
	
    /**
     * return the length of the request first line, according to : Request-Line   =  Method SP Request-URI SP HTTP-Version CRLF.
     * @param req
     * @return the length of the request first line, according to : Request-Line   =  Method SP Request-URI SP HTTP-Version CRLF.
     */
    private static int getRequestFirstLineLen(HttpServletRequest req)
    {
        String method = req.getMethod();
        String url = req.getRequestURI();
        String protocol = req.getProtocol();

        // For example, "GET /app/x HTTP/1.1" counts 4 + 7 + 8 = 19, with no CRLF. getRequestURI
        // excludes the query string, and a null part counts 0.
        int len = (method == null) ? 0 : method.length() + 1; //chunk and space
        len = len + ((url == null) ? 0 : url.length() + 1);
        len = len + ((protocol == null) ? 0 : protocol.length());
        return len;
    }

    /**
     * returns the http status
     * @param res
     */
    private static int setHttpStatus(HttpServletResponse res)
    {
        return ((I4WebHttpServletResponseWrapper) res).i4wGetStatus();
    }

    /**
     * returns the value of the first cookie whose name contains the given name
     * @param name - the name to look for
     * @return cookie value, or null
     */
    private static String getRequestCookieContaining(HttpServletRequest req, String name, Cookie[] cookiesArr)
    {
        if (cookiesArr != null && cookiesArr.length > 0) {
            for (int i = 0; i < cookiesArr.length; i++) {
                // The first cookie whose name contains the given name is used, so a longer cookie
                // name can shadow the exact one.
                if ((cookiesArr[i].getName().indexOf(name)) != -1) {
                    return cookiesArr[i].getValue();
                }
            }
        }
        return null;
    }

    /**
     * returns the ip of the client.
     * @param httpreq
     * @return the ip of the client
     */
    private String getClientIP(HttpServletRequest httpreq)
    {
        return ServletUtils.getClientIP(httpreq, i4wCfg.customCollectedClientIpType, i4wCfg.customCollectedClientIpKey);
    }

    /**
     * returns true if the uri ends with com.XXX.XXX.
     * @param uri
     * @return true if the uri ends with com.XXX.XXX.
     */
    private static boolean uriEndsWithClassName(String uri)
    {
        // True when the text after the last '/' contains "com." anywhere; with no slash, or with a
        // trailing slash, the result is false.
        int indexOfLastSlash = uri.lastIndexOf("/");
        if ((indexOfLastSlash != -1) && (indexOfLastSlash + 1 < uri.length()))
        {
            String subStr = uri.substring(indexOfLastSlash + 1);
            return subStr.startsWith("com.") || (subStr.indexOf("com.") != -1);
        }
        return false;
    }

    /**
     * returns true if the uri contains one of the problematic characters that let's us assume it's an iview.
     * @param unescapeduri
     * @return true if the uri contains one of the problematic characters that let's us assume it's an iview
     */
    private static boolean uriContainsIViewChars(String unescapeduri)
    {
        // Matches "%2f" or "%3f", or the same with '!' in place of '%', in any letter case.
        unescapeduri = unescapeduri.toLowerCase();
        return (unescapeduri.indexOf("%2f") != -1) || (unescapeduri.indexOf("!2f") != -1) || (unescapeduri.indexOf("%3f") != -1)
                || (unescapeduri.indexOf("!3f") != -1);
    }

    private static String considerIViewSpecialCases(String iView, HttpServletRequest req)
    {
        // A null request turns off all special cases; the nested parses below pass null, so they
        // cannot expand again.
        if (req == null){
            return iView;
        }

        try
        {
            if ("launcher".equalsIgnoreCase(iView))
            {
                // if it's launcher for BW - check if there is sap-bw-iViewID. if so - take the right iview name instead of launcher.
                String newUriToParse = req.getParameter("sap-bw-iViewID");
                if (newUriToParse == null)
                {
                    Utils.logger.fine("considerIViewSpecialCases: launcher detected. no iviewID found.'...");
                    return iView;
                }

                // With the character check off, only a "com." last segment is accepted for the
                // nested uri.
                String newIViewName = collectSapIViewFromUrl(newUriToParse, null, false);
                Utils.logger.fine(new StringBuffer().append("considerIViewSpecialCases: launcher detected. newUriToParse='").append(newUriToParse).append(", newIViewName='").append(newIViewName).append("'...").toString());
                return newIViewName != null ? newIViewName : iView;
            }
        }
        catch (Throwable t)
        {
            // Only the launcher branch is guarded; after an error, the remaining checks still run
            // on the original name.
            Utils.logger.log(Level.SEVERE, "Error in considerIViewSpecialCases - ", t);
        }

        //check the case that identifying the iview name requires using IviewModeProxy
        if ("IviewModeProxy".equals(iView))
        {
            String newUriToParse = req.getParameter("iview_id");
            // Unlike the launcher case, this nested parse keeps the encoded-character check on.
            String newIViewName = newUriToParse != null ? collectSapIViewFromUrl(newUriToParse, null) : null;
            return newIViewName != null ? newIViewName : iView;
        }

        // check the case that iview is tabcontent
        if ("tabcontent".equals(iView))
        {
            String displayName = req.getParameter("displayName");
            if ((displayName != null) && !"".equals(displayName))
            {
                return new StringBuffer().append("Tab Content - ").append(displayName).toString();
            }
        }
        // check the case that iview is loading
        else if ("loading".equals(iView))
        {
            String loadingStr = req.getParameter("loadingStr");
            if ((loadingStr != null) && !"".equals(loadingStr))
            {
                return loadingStr;
            }
        }
        return iView;
    }

    /**
     * the value to be put in the iView.
     * the request object is used for tab names - tab content loading launcher IviewModeProxy.
     * @param uri - a uri containing the iview name.
     * @param req - the servlet req.
     * @return the value to be put in the iView.
     */
    public static String collectSapIViewFromUrl(String uri, HttpServletRequest req)
    {
        return collectSapIViewFromUrl(uri, req, true);
    }

    /**
     * collect iview, assumes that application is sap server.
     * @param uri the uri to parse for iview name.
     * @param shouldCheckForIViewChars - true if needs to check that the name should contain one of those characters
     * @param req
     * @return the iView name, or null if it's not iview. 
     */
    private static String collectSapIViewFromUrl(String uri, HttpServletRequest req, boolean shouldCheckForIViewChars)
    {
        if (Utils.bDebug)
            Utils.logger.fine(new StringBuffer().append("collectSapIViewFromUrl: uri='").append(uri).append("'...").toString());
        // When the check is off, only the class-name test applies; a null uri throws.
        if ((shouldCheckForIViewChars && uriContainsIViewChars(uri)) || uriEndsWithClassName(uri))
        {
            int indexOfLastDot;
            // Adding 1 turns "no slash" (-1) into 0, so the whole uri is used.
            int indexOfLastSlash = uri.lastIndexOf("/") + 1;
            // An encoded slash also counts as a separator, in either case of its hex digit.
            int indexOfLastEncodedSlash = Math.max(uri.lastIndexOf("%2f"), uri.lastIndexOf("%2F"));

            if (indexOfLastEncodedSlash != -1)
            {
                indexOfLastEncodedSlash = indexOfLastEncodedSlash + 3;
                indexOfLastSlash = Math.max(indexOfLastSlash, indexOfLastEncodedSlash);
            }
            indexOfLastDot = uri.lastIndexOf(".") + 1;

            // The name starts after the last separator or dot. For example, "/a/b%2Fcom.x.Report"
            // gives "Report".
            int iViewIndex = Math.max(indexOfLastSlash, indexOfLastDot);
            // A uri that ends in a separator or dot yields null.
            if (iViewIndex < uri.length())
            {
                String iView = uri.substring(iViewIndex);
                return considerIViewSpecialCases(iView, req);
            }
        }
        return null;
    }
}
