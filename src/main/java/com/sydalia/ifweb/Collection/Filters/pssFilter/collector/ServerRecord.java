/*
 * Holds the fields of one server-side request, and serialize writes them through BaseRecord's
 * chained write calls in a fixed order. Empty strings keep unused slots in place. Response time is
 * derived from startTime and endTime, and POST parameters take the query string's slot when
 * present. The other methods format the record for logs, join a URI with its query, truncate
 * user-supplied fields and classify the AJAX mode.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebConst;
import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebConstNew;

public class ServerRecord extends BaseRecord
{
	/**
	 * Destination domain (url for javascript)
	 */
	public String domain = null;
	/**
	 * Protocol (http/https)
	 */
	public String protocol = null;
	/**
	 * URI without hostname and params.
	 */
	public String uri = null;
	/**
	 * The GET parameters. 
	 */
	public String queryString = null;
	/**
	 * The referring page (hostname included). 
	 */
	public String clientUri = null;
	/**
	 *  The request's POST parameters
	 */
	public String postParams = null;
	/**
	 * IP address of requesting client. 
	 */
	public String clientIP = null;
	
	public String locationID = null;
	/**
	 * A universally unique ID for the page 
	 */
	public String pageUUID = null;
	/**
	 * Identifier for this client session.
	 */
	public String tacSessionID = null;
	
	/**
	 * Browser identification string, for browser-specific behavior.
	 */
	public String userAgent = null;
	/**
	 * The requesting (HTTP) protocol's content-type
	 */
	public String contentType= null;
	/**
	 * The client's method.  GET, POST, HEAD, etc.
	 */
	public String method= null;

	public String applicationUser = null;
	public String userDefinedTransaction = null;	
	
	/**
	 * Both times feed serialize, which writes startTime and the difference between the two rather
	 * than endTime.
	 */
	public long  startTime = 0;
	public long  endTime = 0;
	
	public int   bytesSent = 0;
	public int   bytesRecvd = 0;
	public int   httpStatus = 0;
	
	//incoming color
	public String stcActivatedBy = null;
	
	//current color
	public String stcActivator  = null;


	
	public String siebelView = null;
	public String sapIView = null;
	
	/**
	 * isPage is not written by serialize and appears only in toString.
	 */
	public boolean isPage = false;
	
	// 0=none, 1=async, 2=sync, 3=sync before onload
	public int ajaxType = I4WebConstNew.AJAX_MODE_NONE;
	
	public ServerRecord(String instanceIdStr, String instanceName)
	{
		super(1, instanceIdStr, instanceName);
	}
	
	protected void serialize()
	{
		// A value of -1 marks an end before the start; for example, start 1000 and end 1250 give
		// 250.
		long responseTime = -1;
		if( endTime >= startTime ){
			responseTime = endTime - startTime;
		}
		
		// these are the data fields
		write( domain ).
		write( protocol ).
		write( uri );
		
		// Only one of postParams and queryString is written, so the field count stays the same for
		// GET and POST requests.
		if( postParams == null ){
			write( queryString );
		}
		else{
			write( postParams );
		}
				
		write( "" ).  // java nesting level
		write( "" ). // call stack
		write( clientIP ).
		write( locationID ).
		write( pageUUID ).
		write( tacSessionID ).
		write( userAgent ).
		write( contentType ).
		write( method ).
		write( applicationUser ).
		write( userDefinedTransaction ).
		write( startTime ).
		write( responseTime ).
		write( bytesSent ).
		write( bytesRecvd ).
		write( httpStatus ).
		write( stcActivatedBy ).
		write( stcActivator ).
		write( siebelView ).		
		write( sapIView ).
		write( "" ); // hidden text
	}
	
	/**
	*	A dump of this object 
	*/
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("RST:"+startTime);
		buf.append(" RET:"+endTime);
		buf.append(" strRequestURI:"+uri);
		buf.append(" Params:"+queryString);
		buf.append(" bytes recv:"+bytesRecvd);
		buf.append(" bytes sent:"+bytesSent);
		buf.append(" Server Name: "+domain);
		buf.append(" Protocol: "+protocol);
		buf.append(" Remote Adr: "+clientIP);
		buf.append(" TacSessionID: "+tacSessionID);
		buf.append(" UserAgent: "+userAgent);
		buf.append(" ContentType: "+contentType);
		buf.append(" Page UUID: "+pageUUID);
		buf.append(" HTTP Status: "+httpStatus);
		buf.append(" STC activatedBy: "+stcActivatedBy);
		buf.append(" STC activator: "+stcActivator);
		buf.append(" Siebel View: "+siebelView);
		buf.append(" Sap iView: "+sapIView);
		buf.append(" Is Page:"+isPage);
		buf.append(" " +
			"AJAX:"+ajaxType+" (0=none, 1=async, 2=sync 3=sync before onload)");
		return buf.toString();
	}
	
	/**
	 * Joins clientUri, the referring page, with queryString; it does not use uri.
	 */
	public String glueUriAndQuery(char delimiter)
	{
		return glueUriAndQuery( clientUri, delimiter, queryString );
	}
	
	/**
	 * Example: "/a", '?' and "x=1" give "/a?x=1", while a null or empty query returns sUri
	 * unchanged.
	 */
	public static String glueUriAndQuery(String sUri,
		char delimiter,
		String sQueryStr )
	{
		return sUri +
			(( sQueryStr!=null )&&( sQueryStr.length() >0) ? delimiter+sQueryStr : "");
	}
	
	public boolean hasIncomingColor()
	{
		return (stcActivatedBy != null);
	}
	
	public boolean hasCurrentColor()
	{
		return (stcActivator != null);
	}
	
	/**
	 * Cuts over-long values down to their first characters up to the maximum size; null fields are
	 * left alone.
	 */
	public void trimFields() {
		if (applicationUser != null && applicationUser.length() > I4WebConst.APPLICATION_USER_MAX_SIZE)
			applicationUser = applicationUser.substring(0, I4WebConst.APPLICATION_USER_MAX_SIZE);
		if (userDefinedTransaction != null && userDefinedTransaction.length() > I4WebConst.USER_DEFINED_MAX_SIZE)
			userDefinedTransaction = userDefinedTransaction.substring(0, I4WebConst.USER_DEFINED_MAX_SIZE);
	}
	
	/**
	 * Only the async and sync modes count, so none and sync before onload return false.
	 */
	public boolean shouldHandleAjaxAsPage()
	{
		return (ajaxType == I4WebConstNew.AJAX_MODE_ASYNC || ajaxType == I4WebConstNew.AJAX_MODE_SYNC);
	}
}
