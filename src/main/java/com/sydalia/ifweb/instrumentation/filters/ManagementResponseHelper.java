/*
 * Builds the HTML for an instrumentation management console page and its table fragments.
 * getFilterErrorStatus starts from a fixed page template and swaps placeholder comments such as
 * "<!-- !Error Str! -->" for real text through Utils.strReplace. The error text comes from
 * ErrorDB, the static fields come from InstanceContext, and the AddOns marker is filled with
 * getStaticInstancesDataAsHtmlTable plus getAdditionalData. getAdditionalData lists request
 * attributes, sorted system properties and class loaders. Every table row passes through the
 * String overload of addToHtmlTableRow, which appends key and value as given, so any escaping is
 * done with escapeHtml before the call. The class keeps no state.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ManagementResponseHelper {
	
	/**
	 * The private constructor stops instantiation; every member is static.
	 */
	private ManagementResponseHelper() {
		
	}

	/**
	 * Writes three sections, each opened by a full-width divider row: request attributes, system
	 * properties, then class loaders. Exceptions thrown here are caught by getFilterErrorStatus,
	 * which puts a short message in place of this output.
	 */
	public static String getAdditionalData(HttpServletRequest req) {
		StringBuffer sb=new StringBuffer(4096);
		sb.append("<tr><td colSpan=2> ----- Request attributes ------------------------------------------------------------------------------- </td></tr>"+Constants.NEW_LINE_STR);
		Enumeration enumer=req.getAttributeNames();
		while(enumer.hasMoreElements()){
			String attrName=enumer.nextElement().toString();
			String attrVal=req.getAttribute(attrName).toString();
			addToHtmlTableRow(sb,escapeHtml(attrName),escapeHtml(attrVal));
		}
		
		sb.append("<tr><td colSpan=2> ----- General system properties ------------------------------------------------------------------------ </td></tr>"+Constants.NEW_LINE_STR);
		
		Properties props=System.getProperties();
		Enumeration e = props.propertyNames();
		// Property names are copied into a list and sorted, so the rows come out in alphabetical
		// order rather than hash-table order.
		List keyList=Utils.list(e);
		Collections.sort(keyList);
		Enumeration e2 = Collections.enumeration(keyList);
		while (e2.hasMoreElements()) 
		{
			String propName = e2.nextElement().toString();
			String propValue= props.get(propName).toString();
			addToHtmlTableRow(sb,escapeHtml(propName),escapeHtml(propValue));
		}
		
		ClassLoader cl;
		sb.append("<tr><td colSpan=2> ----- ClassLoaders ------------------------------------------------------------------------------------- </td></tr>");
		cl = J2eeInstrFilter.class.getClassLoader();
		// Walks up the parent chain from the loader that loaded J2eeInstrFilter until getParent
		// returns null. For example, a web-app loader is numbered 0, its parent 1, and so on.
		for (int i=0; cl != null; i++) 
		{
			sb.append("<tr><td colSpan=2> ---- ClassLoader no. "+ i + " ---- </td></tr>"); 
			sb.append(Constants.NEW_LINE_STR);
			appendClassloaderInfo(sb,cl);
			cl = cl.getParent();
		}
		
		sb.append("<tr><td colSpan=2> ---- Current Thread Context Class Loader ---- </td></tr>");sb.append(Constants.NEW_LINE_STR);
		cl = Thread.currentThread().getContextClassLoader();
		appendClassloaderInfo(sb,cl);
		
		sb.append("<tr><td colSpan=2> ---- System Class Loader ---- </td></tr>"); sb.append(Constants.NEW_LINE_STR);
		cl = ClassLoader.getSystemClassLoader();
		appendClassloaderInfo(sb,cl);

		return sb.toString();
	}

	/**
	 * Adds two rows for one loader: its toString text, escaped, and its classpath.
	 */
	private static void appendClassloaderInfo(StringBuffer sb, ClassLoader cl) {
		addToHtmlTableRow(sb,"To String", escapeHtml(cl.toString()));
		addToHtmlTableRow(sb,"Classpath",getClassloaderClasspath(cl));
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so that names and values cannot
	 * break the table markup. For example, "a<b" becomes "a&lt;b". A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Only a URLClassLoader exposes its URLs. The file part of each URL is escaped and followed by
	 * a line break, so an empty URL array yields an empty string. Other loaders get a fixed
	 * message instead.
	 */
	public static String getClassloaderClasspath(ClassLoader classLoader){
		if( classLoader instanceof URLClassLoader){
			URLClassLoader urlClassLoader=(URLClassLoader)classLoader;
			URL[] urls=urlClassLoader.getURLs();
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<urls.length; i++){
				sb.append(escapeHtml(urls[i].getFile()));
				sb.append("<br/>");
			}
			return sb.toString();
		}
		return "ClassLoader not an instance of URLClassLoader";
	}
	
	/**
	 * Five rows about this instance. The two filter counters go through the int overload, and the
	 * server type is turned into a name first.
	 */
	public static String getStaticInstancesDataAsHtmlTable() {
		StringBuffer sb=new StringBuffer(1024);
		addToHtmlTableRow(sb,"Instrumentation Jar path",InstanceContext.jarPath);
		addToHtmlTableRow(sb,"J2EE Servlet API Version",InstanceContext.servletApiVer);
		addToHtmlTableRow(sb,"Server Type",Utils.serverTypeIntToString(InstanceContext.serverType));
		addToHtmlTableRow(sb,"Instrumentation Filters in JVM",InstanceContext.totalFilterCount);
		addToHtmlTableRow(sb,"Initialized Instrumentation Filters in JVM",InstanceContext.totalinitializedFilterCount);
		return sb.toString();
	}
	
	/**
	 * A null exception is shown as "NA"; otherwise Utils.exceptionToString supplies the text.
	 */
	public static void addToHtmlTableRow(StringBuffer sb,String key,Exception value){
		String strVal=(value != null) ? Utils.exceptionToString(value) : "NA";
		addToHtmlTableRow(sb,key,strVal);
	}
	
	public static void addToHtmlTableRow(StringBuffer sb,String key,int value){
		addToHtmlTableRow(sb,key,String.valueOf(value));
	}
	public static void addToHtmlTableRow(StringBuffer sb,String key,boolean value){
		addToHtmlTableRow(sb,key,String.valueOf(value));
	}
	/**
	 * Each row is one tr with two cells: the key in bold followed by a colon, then the value. A
	 * newline follows each group of tags.
	 */
	public static void addToHtmlTableRow(StringBuffer sb,String key,String value){
		sb.append("<tr>");
		sb.append(Constants.NEW_LINE_STR);
		sb.append("<td><b> ");sb.append(key); sb.append(": </b></td>");
		sb.append(Constants.NEW_LINE_STR);
		sb.append("<td> ");sb.append(value); sb.append("</td>");
		sb.append(Constants.NEW_LINE_STR);
		sb.append("</tr>");
		sb.append(Constants.NEW_LINE_STR);
	}
	
	/**
	 * Fills five placeholders; the version text is a fixed literal, not read at run time.
	 */
	public static String fillStaticInstanceDataInString(String html) {
		String str=html;
		str=Utils.strReplace(str,"<!-- !Server Info! -->",InstanceContext.serverInfo);
		str=Utils.strReplace(str,"<!-- !Process PID! -->",InstanceContext.pid);
		str=Utils.strReplace(str,"<!-- !Machine Name! -->",Utils.getComputerName());
		str=Utils.strReplace(str,"<!-- !Filter Version! -->","9.6.3.98 (05/13/2015)");
		str=Utils.strReplace(str,"<!-- !Work Dir! -->",InstanceContext.workingDir);
		return str;
	}
	
	/**
	 * Builds the fallback page used when the filter is not initialized. The Start, Stop and Status
	 * buttons reload the current location with an action query parameter. Markers such as Filter
	 * Status, Status Time, Instance Name and I3 Root are not replaced in this method, so they stay
	 * in the page as invisible HTML comments.
	 */
	public static String getFilterErrorStatus(HttpServletRequest req) {
		String errorStr="Filter not initialized !<br/>" + Constants.NEW_LINE_STR
						+ ErrorDB.toHtmlString();	
		
String html = 
"<html>" +  
 "<head><title> Precise for Web Dynamic Instrumentation Management Console </title>" + 
 "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache \">"+ 
 "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">"+
 "</head>" + 
 "<body><h1> Precise Dynamic Instrumentation Management Console </h1>" + 
 "<p>"+
 "<p>Response for '!Calling url!':</p>" + 
 "<p style=\"color : red \">(Using fallback management response)<br/><!-- !Error Str! --> </p>" +  
 "<p><!-- !Filter Managment State! --></p>" + 
	"<p><!-- !Filter Settings! --></p>" + 
	"<form> <input type=\"button\" VALUE=\"Start\""+
	" onClick= parent.location='?action=start'> "+
	"<input type=\"button\" VALUE=\"Stop\" onClick= parent.location='?action=stop'> "+
	"<input type=\"button\" VALUE=\"Status\" onClick= parent.location='?action=status'>"+
	 "</form>" +
	"\t<table>" +
	"\t<tr>" + 
	"\t\t<td><h2> Filter Status: </h2></td>" +
	"\t\t<td><h2> <!-- !Filter Status! --> </h2></td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Filter Last Status Change Time:  </b></td>" +
	"\t\t<td> <!-- !Status Time! --> </td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Process PID:  </b></td>" +
	"\t\t<td> <!-- !Process PID! --> </td>" +	
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Filter Version:  </b></td>" +
	"\t\t<td> <!-- !Filter Version! --> </td>" +
	"\t</tr>" + 
	"\t<tr>" +
	"\t\t<td><b> Machine Name:  </b></td>" +
	"\t\t<td> <!-- !Machine Name! --> </td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Server Info: </b></td>" +
	"\t\t<td> <!-- !Server Info! --> </td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Instance Name: </b></td>" +
	"\t\t<td> <!-- !Instance Name! --> </td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> I3 Root: </b></td>" +
	"\t\t<td> <!-- !I3 Root! --> </td>" +
	"\t</tr>" +
	"\t<tr>" +
	"\t\t<td><b> Working Directory: </b></td>" +
	"\t\t<td> <!-- !Work Dir! --> </td>" +
	"\t</tr>" + 
	"\t<!-- !AddOns! -->" +
	"\t</table></p>" + 
	"<br/>" +
	"</body>" +
	"</html>";
		// The error text is inserted first and the shared instance placeholders next, both before
		// the AddOns block is built.
		html = Utils.strReplace(html,"<!-- !Error Str! -->",errorStr);
		html = fillStaticInstanceDataInString(html);	
		if (html.indexOf("<!-- !AddOns! -->")!=-1) {
			StringBuffer sb = new StringBuffer(8192);
			sb.append( getStaticInstancesDataAsHtmlTable() );

			// Any failure while collecting request or system data is logged and shown as a short
			// message, so the rest of the page still renders.
			try {
					sb.append(ManagementResponseHelper.getAdditionalData(req));
				} catch (Exception e) {
					FilterLogger.printOut("Error while retrieving request / java system properties.",e);
					sb.append("Error while retrieving request / java system properties.");
				}
				
				html=Utils.strReplace(html,"<!-- !AddOns! -->",sb.toString());
		}
							
		return html;
	}
	
}
