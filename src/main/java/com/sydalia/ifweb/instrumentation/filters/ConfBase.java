/*
 * Holds the instrumentation settings, with defaults, that a subclass fills from its configuration
 * source, and answers per-request questions from them. getSettingsForUserAgent picks a
 * RequestSettings entry by matching the User-Agent header. isIPIncluded checks the remote address
 * against the configured ranges. shouldProcessUrl runs a URL through the exclude and include lists
 * and the header exclusions, and returns a new RequestContext or null. shouldIgnoreContentTypeUrl
 * tests a separate pair of URL lists. A null list field means that setting was not configured, and
 * the list checks skip null lists. The getters return the fields themselves, so callers share the
 * same arrays as this object.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the configuration as specified by the user
 * in his XML configuration file.
 * Exposes services to tell other classes (filters, dumper filter
 * stream etc) what they should do.
 *
 */
public abstract class ConfBase implements IConfXml {

	/**
	 * Extension not to instrument.
	 */
	protected static final String[] DEFAULT_EXTENSION_EXCLUDE =
		new String[] {"gif", "jpg", "jpeg", "css"};
	
	/**
	 * Constants 
	 */
	protected static final String NODE_ROOT = "dynamic-inst";
	/**
	 * Key names under which the settings are read; ConfIni looks each one up in the NODE_ROOT
	 * section.
	 */
	protected static final String NODE_WEBGARDEN = "webgarden";
	protected static final String NODE_WEBGARDEN_INTERVAL = "sampling-interval";
	protected static final String NODE_ENABLE = "enable";
	protected static final String NODE_ENABLE_JS_INSTRUMENTATION = "js-instrumentation";
	protected static final String NODE_HANDLE_JS = "handle-js";
	protected static final String NODE_PROLOG_STR = "prolog-string";
	protected static final String NODE_STRICT_SERVLET_API = "strict-servlet-api";
	protected static final String NODE_INST_NO_CONTENT_TYPE = "inst-no-content-type";
	protected static final String NODE_STDOUT_LOG = "stdout-log";
	protected static final String NODE_JS_MIME_TYPE = "js-mime-type";
	protected static final String NODE_INSTANCE_ID = "instance-id";
	protected static final String NODE_URL_EXCLUDE = "url-exclude";
	protected static final String NODE_URL_INCLUDE = "url-include";
	protected static final String NODE_URL_IGNORE_CONTENT_TYPE = "url-ignore-content-type";
	protected static final String NODE_IP_INCLUDE = "include-ip";
	protected static final String NODE_CHAR_ENC_INCLUDE = "include-char-encoding";
	protected static final String NODE_REQUEST_HEADER_EXCLUDE = "req-header-exclude";
	protected static final String NODE_USER_AGENTS = "user-agents";
	protected static final String NODE_USER_AGENT = "user-agent";
	protected static final String NODE_SUFFIX = "suffix";
	protected static final String NODE_PREFIX = "prefix";
	protected static final String NODE_RANGE = "range";
	protected static final String NODE_CHARE_ENC = "char-enc";
	protected static final String NODE_HEADER = "header";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_FROM = "from";
	protected static final String ATTR_TO = "to";
	protected static final String ATTR_VALUE = "value";
	protected static final String NODE_PRIVATE_LOG = "private-log";
	protected static final String NODE_ACCUMULATION = "accumulation";
	protected static final String NODE_PARSING = "parsing";
	protected static final String NODE_MAX_PARSING_BYTES = "max-parsing-bytes";
	protected static final String NODE_ACCUMULATE_ON_PARSING = "accumulate-on-parsing";
	protected static final String NODE_ACCUMULATE_ON_PARSING_IGNORE_FLUSH = "accumulate-on-parsing-ignore-flush";
	protected static final String NODE_SECOND_SCRIPT = "second-script";
	/**
	 * Used both as the name of the fallback user-agent entry and as the "default" accumulation
	 * string in accStrToInt.
	 */
	protected static final String USER_AGENT_DEFAULT = "default";

	//placement of the script
	protected static final String NODE_INSTRUMENT_AT_TAG = "instrument-at-tag";
	protected static final String NODE_INSTRUMENT_AT_TAG_POSITION = "instrument-at-tag-position";
	/**
	 * ConfIni compares the configured position with this value ignoring case; any other text makes
	 * instrumentAfterTag false.
	 */
	protected static final String VALUE_AFTER = "after";

	//authorized-ips
	protected static final String NODE_AUTHORIZED_IPS = "authorized-ips";

	
	/**
	 * Defaults that stay in force when the source omits a key, because ConfIni passes each field
	 * as its own fallback.
	 */
	protected boolean m_enableFilter = true;
	protected boolean m_enableJsInstrumentation = false;
	protected boolean m_handleJsFiles = true;
	protected boolean m_strictServletApi = true;
	protected boolean m_instNoContentType = false;
	protected boolean m_privateLog = false;
	protected boolean m_stdoutLog = false;
	
	protected int m_maxParsingBytes = 2048;
	protected boolean m_accumulateOnParsing = true;
	/**
	 * Kept as text and printed as-is by toString.
	 */
	protected String m_accumulateOnParsingIgnoreFlush = "default";
	
	protected String m_jsMimeType = "application/x-javascript";
	protected String m_prologStr = null;
	protected String m_instanceId = null;
	
	/**
	 * Null means the list is not configured; shouldProcessUrl and toString skip null lists.
	 */
	protected String[] m_includeEncoding = null; 
	protected String[] m_excludeURLs  = null; 
	protected String[] m_includeURLsPrefix = null;
	protected String[] m_includeURLsSuffix = null;
	
	protected IPRange[] m_includeIPs = null;
	protected HeaderItem[] m_excludeRequestHeaders = null; 
	
	/**
	 * The last entry is the fallback that getSettingsForUserAgent returns when nothing matches, so
	 * the array must be non-null and non-empty before requests arrive.
	 */
	protected RequestSettings[] m_userAgentConf = null;
	protected int m_webgardenSamplingInterval = 2000;
	
	//indicates whether a second script is expected
	protected boolean m_secondScriptExpected = false;

	
	/**
	 *	Logger used by the filter. 
	 */
	protected Logger m_log = FilterLogger.logger;
	
	/**
	 *	Holds the authorized-ips as long values 
	 */
	protected long[] m_authorizedIps;

	/**
	 * Read only by shouldIgnoreContentTypeUrl and toString.
	 */
	protected String[] m_ignoreContentTypeURLsPrefix = null;
	protected String[] m_ignoreContentTypeURLsSuffix = null;
	
	/**
	 * Builds a multi-line text dump of the settings, with the first line wrapped in a bold tag.
	 * The scalar lines and the default exclude list are always printed; each configured list
	 * follows only when its field is non-null, preceded by a new line.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(new StringBuffer().
			append("<b>Global enable filter = ").append(m_enableFilter).append("</b>").
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("Filter handles js files = ").append(m_handleJsFiles).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("fallback js mime type = '").append(m_jsMimeType).append("'").
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("instance id = '").append(m_instanceId != null ? m_instanceId : "null").append("'").
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("prolog string = '").append(Utils.escapeStr(m_prologStr)).append("'").
			append(Constants.NEW_LINE_STR).toString());

		sb.append(new StringBuffer().
			append("strict servlet api = ").append(m_strictServletApi).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("instrument when no content type = ").append(m_instNoContentType).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("log enabled = ").append(m_privateLog).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("max parsing bytes = ").append(m_maxParsingBytes).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("accumulate on parsing = ").append(m_accumulateOnParsing).
			append(Constants.NEW_LINE_STR).toString());
		sb.append(new StringBuffer().
			append("accumulate on parsing ignore flush= ").append(m_accumulateOnParsingIgnoreFlush).
			append(Constants.NEW_LINE_STR).toString());

		sb.append("Default Exclude url suffix list: ");
		sb.append(Utils.objectArrayToString(ConfBase.DEFAULT_EXTENSION_EXCLUDE));
		if (m_excludeURLs != null ) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Exclude url list: ");
			sb.append(Utils.objectArrayToString(m_excludeURLs));			
		}
		if (m_includeURLsSuffix != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Include url suffix list: ");
			sb.append(Utils.objectArrayToString(m_includeURLsSuffix));
		}
		if (m_includeURLsPrefix != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Include url prefix list: ");
			sb.append(Utils.objectArrayToString(m_includeURLsPrefix));
		}
		if (m_includeIPs != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Include ip list:");			
			sb.append(Utils.objectArrayToString(m_includeIPs, Constants.NEW_LINE_STR));
		}
		if (m_excludeRequestHeaders != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Exclude headers list:");			
			sb.append(Utils.objectArrayToString(
				m_excludeRequestHeaders, Constants.NEW_LINE_STR));
		}
		if (m_includeEncoding != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Include character encoding list: ");			
			sb.append(Utils.objectArrayToString(m_includeEncoding));
		}
		if (m_userAgentConf != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("User agents settings:");
			sb.append(Utils.objectArrayToString(m_userAgentConf, Constants.NEW_LINE_STR));
		}
		// The authorized IPs come between the user-agent settings and the ignore-content-type
		// lists.
		printAuthorizedIps(sb);
		if (m_ignoreContentTypeURLsSuffix != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Ignore Content-Type url suffix list: ");
			sb.append(Utils.objectArrayToString(m_ignoreContentTypeURLsSuffix));
		}
		if (m_ignoreContentTypeURLsPrefix != null) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Ignore Content-Type url prefix list: ");
			sb.append(Utils.objectArrayToString(m_ignoreContentTypeURLsPrefix));
		}
		return sb.toString();
	}
	
	/**
	 * Appends each address converted back to dotted text followed by ", ", then trims the last
	 * separator, so addresses a and b print as "a, b". A null or empty array adds nothing.
	 */
	private void printAuthorizedIps(StringBuffer sb) {
		long[] authorizedIps = m_authorizedIps;
		if (authorizedIps  != null && authorizedIps.length > 0) {
			sb.append(Constants.NEW_LINE_STR);
			sb.append("Authorized ips: ");
			for (int i = 0 ; i < authorizedIps.length ; i++) {
				sb.append(Utils.convertIPLongToString(authorizedIps[i])).append(
					", ");
			}
			sb.setLength(sb.length() - 2);
		}		
	}
	
	/** 
	 * 	Convert accumulation settings str to its int value.
	 * 
	 *  @param accStr accumulation settings represented as string
	 *  @return 1 for "default", 2 for "true", 0 otherwise
	 */
	protected static int accStrToInt(String accStr) {		
		// The match ignores case, so "DEFAULT" gives 1, "True" gives 2, and any other text,
		// "false" included, gives 0. A null argument throws NullPointerException.
		if (accStr.equalsIgnoreCase(USER_AGENT_DEFAULT)) {			
			return 1;
		}
		if (accStr.equalsIgnoreCase("true")) {			
			return 2;
		}
		return 0;		
	}
		
	/**
	 * Matches each entry's name as a plain substring of the header, and the first match in array
	 * order wins. With entries {"abc", "xyz", "default"}, the header "foo xyz/1" returns the
	 * second entry, and "foo" returns the last one. A null header returns null.
	 */
	private RequestSettings getSettingsForUserAgent(String userAgent) {
		if (userAgent == null) {
			m_log.config("Request from 'null' user agent. skipping instrumentation.");
			return null;
		}
		
		// last user agent is always default..
		int endIndex = m_userAgentConf.length-1; 
		// Stops before endIndex, so the fallback entry is returned only after every other name has
		// failed to match.
		for (int i=0; i<endIndex; i++) {
			if (userAgent.indexOf(m_userAgentConf[i].m_name) !=-1) {
				return m_userAgentConf[i];
			}
		}
		
		// The guard skips building the message when CONFIG logging is off.
		if (m_log.isLoggable(Level.CONFIG)) {
			m_log.config(
				new StringBuffer().append("Request from unknown user agent: '").
					append(userAgent).append("' using default settings").toString());
		}
		return m_userAgentConf[endIndex]; 
	}
	
	/**
	 * With a single entry, the header is not read at all, so even a request with no User-Agent
	 * gets settings. With more entries, a missing header yields null.
	 */
	public RequestSettings getSettingsForUserAgent(HttpServletRequest hreq) {
		if (m_userAgentConf.length == 1) {
			//optimization
			return m_userAgentConf[0];
		}
		String userAgentStr = hreq.getHeader("User-Agent");
		return getSettingsForUserAgent(userAgentStr);
	}
	
	/**
	 * @param req
	 * @return false when ip is specified but not included.
	 */
	public boolean isIPIncluded(HttpServletRequest req) {
		// With no ranges configured, every address passes.
		if (m_includeIPs == null || m_includeIPs.length == 0) {
			return true;
		}			
		
		// The address is converted to a long so that each IPRange can compare it numerically; the
		// first range that contains it includes the request.
		long ip = Utils.convertIPStrToLong(req.getRemoteAddr());
		for (int i =0; i< m_includeIPs.length; i++) {
			if (m_includeIPs[i].isInRange(ip)) {
				return true;
			}
		} 
		return false;
	}
	
	/**
	* If the given URL and request context matches for IF then 
	* return a newly created RequestContext object. Else return
	* null.
	* 
	* <br>URLs are excluded by suffix; they can be included by suffix or prefix,
	* and requests can be excluded by request header values.
	* @param url		request context URL
	* @param hreq
	* @return  The newly created RequestContext object based on given URL and hreq
	* otherwise null if request not included 
	*/
	public RequestContext shouldProcessUrl(String url, HttpServletRequest hreq){		
		// The checks run in a fixed order: default extensions, configured exclusions, include
		// suffixes, include prefixes, then header exclusions. Both exclusion steps use a plain
		// case-sensitive endsWith, with no dot required before the extension.
		for (int i=0; i<DEFAULT_EXTENSION_EXCLUDE.length; i++) {
			if (url.endsWith(DEFAULT_EXTENSION_EXCLUDE[i])) {
				return null;
			}
		}
		
		if (m_excludeURLs != null) {
			for (int i=0; i<m_excludeURLs.length; i++) {
				if (url.endsWith(m_excludeURLs[i])) {
					return null;
				}
			}
		}
		
		// The context is created only once both exclusion lists have passed.
		RequestContext reqContext = new RequestContext(hreq, url);
			
		if (m_includeURLsSuffix != null) {
			for (int i=0; i<m_includeURLsSuffix.length; i++) {
				if (url.endsWith(m_includeURLsSuffix[i])) {
					// A suffix include returns at once, marked as suffix-specific, and the header
					// exclusions are not applied.
					reqContext.setSuffixSpecificInclude(true);
					return reqContext;
				}
			}
		}
		
		if (m_includeURLsPrefix != null) {
			for (int i=0; i<m_includeURLsPrefix.length; i++) {
				// A prefix include also returns before the header exclusions.
				if (url.startsWith(m_includeURLsPrefix[i])) {
					return reqContext;
				}
			}
		}
	
		/*
		 * If prefix/suffix is specified 
		 * above logic is enough to decide on "include list"
		 */
		if (m_includeURLsPrefix != null) {
	       	// Once a prefix list exists, a URL that matched neither include list is excluded,
	       	// whether or not a suffix list is set.
	       	return null;
		}

		// When only a suffix list exists and it did not match, the request is excluded, except on
		// the two server types checked through InstanceContext; there it goes on to the header
		// checks.
		if (m_includeURLsSuffix != null && 
			!InstanceContext.isSuneOneServer() &&
			!InstanceContext.isOracleIplanetServer()) {
			return null;
		}
		
		if (m_excludeRequestHeaders != null) {
			String currentHeader = null;
			String currentHeaderVal = null;
			// The header value is fetched again only when the header name changes between entries,
			// so entries [A:x, A:y, B:z] call getHeader once for A and once for B. The first entry
			// always fetches, since currentHeader starts as null. A header absent from the request
			// excludes nothing.
			for (int i=0; i<m_excludeRequestHeaders.length; i++) {
				if (!m_excludeRequestHeaders[i].m_header.equals(currentHeader)) {
					currentHeader = m_excludeRequestHeaders[i].m_header;
					currentHeaderVal = hreq.getHeader(currentHeader);
				}
				if (currentHeaderVal != null && 
					m_excludeRequestHeaders[i].doesValueMatch(currentHeaderVal)) {
					return null;
				}
			}
		}
		// Reached when no include list decided the outcome and no header value matched an
		// exclusion.
		return reqContext;
	}	
	
	public boolean isFilterEnabled() {
		return m_enableFilter;
	}

	public boolean isJsInstrumentation() {
		return m_enableJsInstrumentation;
	}

	public String[] getCharEncInclude() {		
		return m_includeEncoding;
	}

	public boolean isSecondScriptExpected() {
		return m_secondScriptExpected;
	}

	public boolean canHandleJsFiles() {
		return m_handleJsFiles;
	}

	public RequestSettings[] getUserAgents() {
		return m_userAgentConf;
	}

	public String[] getExcluedeUrls() {
		return m_excludeURLs;
	}

	public String[] getIncludeUrlSuffix() {
		return m_includeURLsSuffix;
	}

	public String[] getIncludeUrlPrefix() {
		return m_includeURLsPrefix;
	}

	public String getJsMimeType() {
		return m_jsMimeType;
	}

	public String getPrologString() {
		return m_prologStr;
	}

	public String getInstanceId() {
		return m_instanceId;
	}

	public boolean isStrictServletApi() {
		return m_strictServletApi;
	}

	public Logger getGlobalLog() {
		return m_log;
	}

	public int getWebgardenSamplingInterval() {
		return m_webgardenSamplingInterval;
	}

	public long[] getAuthorizedIps() {
		return m_authorizedIps;
	}
	
	public boolean isInstNoContentType() {
		return m_instNoContentType;
	}
	
	public int getMaxParsingBytes(){
		return m_maxParsingBytes;
	}

	public boolean getAccumulateOnParsing(){
		return m_accumulateOnParsing;
	}
	
	public String getAccumulateOnParsingIgnoreFlush() {
		return m_accumulateOnParsingIgnoreFlush;
	}
	
	/**
	 * Returns true on the first configured suffix or prefix that matches; null lists are skipped,
	 * and no match gives false.
	 */
	public boolean shouldIgnoreContentTypeUrl(String url){
		if (m_ignoreContentTypeURLsSuffix!= null) {
			for (String s : m_ignoreContentTypeURLsSuffix ) {
					if (url.endsWith(s)) {
						return true;
					}
			}
		}
		
		if (m_ignoreContentTypeURLsPrefix!= null) {
			for (String s : m_ignoreContentTypeURLsPrefix ) {
					if (url.startsWith(s)) {
						return true;
					}
			}
		}
		return false;
	}
}
