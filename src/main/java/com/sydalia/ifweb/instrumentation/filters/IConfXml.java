package com.sydalia.ifweb.instrumentation.filters;

import java.io.Writer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The base interface through which all specific implementations will access the configuration xml.
 * This interface's methods should be kept to a minimum, since all implementations MUST implement them
 * (For each method, there MUST be at least a minimum logic in order to provide some default behavior to the filter
 * in case the method is missing in the conf.xml, so that the filter won't break).
 */
public interface IConfXml
{
	/**
	 * read and initialize the conf xml.
	 * 
	 * @param i3ConfPath
	 *           - the path of the configuration xml.
	 * @throws Exception
	 */
	void readXml( final String i3ConfPath ) throws Exception;

	/**
	 * Object already supplies toString(), so declaring it here forces no implementation.
	 */
	String toString();

	RequestSettings getSettingsForUserAgent( HttpServletRequest httpRequest );

	boolean isIPIncluded( HttpServletRequest httpRequest );

	RequestContext shouldProcessUrl( String reqUrl, HttpServletRequest httpRequest );

	boolean isFilterEnabled();

	void createAndPrintXml( Writer writer );

	String[] getCharEncInclude();

	/**
	 * Implementations must give a default when the conf.xml lacks the setting.
	 */
	boolean isSecondScriptExpected();

	boolean canHandleJsFiles();

	RequestSettings[] getUserAgents();

	String[] getExcluedeUrls();

	String[] getIncludeUrlSuffix();

	String[] getIncludeUrlPrefix();

	/**
	 * @param contentTypeUrl
	 * @return true if this filter should ignore this content type, false otherwise.
	 */
	boolean shouldIgnoreContentTypeUrl( String contentTypeUrl );

	String getJsMimeType();

	/**
	 * @return prolog string.
	 */
	String getPrologString();

	boolean isStrictServletApi();

	Logger getGlobalLog();

	String getInstanceId();

	int getWebgardenSamplingInterval();

	/**
	 * Addresses are held as numbers, as IPRange compares them.
	 */
	long[] getAuthorizedIps();

	/**
	 * @return true if JS instrumentation is active, false otherwise.
	 */
	boolean isJsInstrumentation();
	
	/**
	 * @return the m_instMimelessResponse
	 */
	boolean isInstNoContentType();

	/**
	 * @return the m_maxParsingBytes
	 */
	int getMaxParsingBytes();

	/**
	 * @return the m_accumulateOnParsing
	 */
	boolean getAccumulateOnParsing();

	/**
	 * @return the m_accumulateOnParsingIgnFlush
	 */
	String getAccumulateOnParsingIgnoreFlush();
}
