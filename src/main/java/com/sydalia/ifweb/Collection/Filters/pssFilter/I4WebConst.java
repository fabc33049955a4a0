package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Shared.BaseConstants;

/**
 * Constants shared by the filter. I4WebConstNew extends this class, so both sets can be reached
 * through one name.
 */
public class I4WebConst extends BaseConstants {

    // Return codes
    public static final int PCS_RC_OK               = 0;
    /**
     * Return codes, where 0 means success.
     */
    public static final int PCS_RC_FILE_NOT_FOUND   = 1;
    public static final int PCS_RC_ACCESS_DENIED    = 2;

    // Some definitions of web transaction attributes (names)
    public static final String FILTER_ATTRIB_FLAG     = "i4wFilter_flag";         // where the filter marks if anything was done
    public static final String FILTER_ATTRIB_UUID_MAP = "i4wFilter_uuid_map";     // name of the attribute holding the uuid map

    // Prefix used by the filter
    public static final String FILTER_I4WEB_PREFIX     = "/i4web_";

    // HTTP header names
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_REFERER       = "Referer";
    
    //
    // Custom collection side (in the scope of the Filter)
    //
    public static final int CUSTOM_COLLECTION_SERVER_SIDE = 1;
    public static final int CUSTOM_COLLECTION_CLIENT_SIDE = 2;
    public static final int CUSTOM_COLLECTION_NON = 0;
    
    
    // Ini file sections
    public static final String INI_WEB_SECTION           = "web";
    public static final String INI_GENERAL_SECTION       = "general";
    public static final String INI_CORRELATION_SECTION   = "correlation";
    
    
    // Collection related
	public static final String COLLECTOR_CLASS       	= "com.sydalia.ifweb.Collection.Filters.pssFilter.collector.Collector";
    
	/**
	 * Upper bound on the size of the I4Web cookie.
	 */
	public static final int    WEB_MAX_I4W_COOKIE_SIZE   = 4096;
	
	// Default cookie names
	public static final String I4W_DEFAULT_SESSION_COOKIE_NAME = "JSESSIONID";
    public static final String I4W_DEFAULT_I4W_COOKIE_NAME = "I4Web_uuid";
    
    /**
     * Entries are separated by I4W_DEFAULT_LIST_SEP. Besides file extensions, the list holds some
     * IScript_ names.
     */
    public static final String I4W_DEFAULT_EXT_LIST = "html,swe,asp,aspx,htm,jsp,php,gbl,cfm,pl,php3,do,IScript_PT_NAV_PAGELET,IScript_AppHP,IScript_UniHeader_Frame,IScript_PT_NAV_INFRAME,";
	public static final String I4W_DEFAULT_COMPONENT_EXT_LIST = "gif,js,css,xml,jpg,jpeg"; 
	/**
	 * Each entry is a full regular expression anchored with ^ and $, so it must match the whole
	 * URI. Entries are split on commas, so no pattern may contain a comma.
	 */
	public static final String I4W_DEFAULT_SAP_PAGE_PATTENRS_LIST = "^.*/irj/servlet/prt/portal/.*$,^.*/webdynpro/dispatcher/.*$"; 
    public static final String I4W_DEFAULT_SAP_COMP_PATTENRS_LIST = "^.*veritas_i4t_agents.*$,^.*UserPhotoRenderer$,^.*xfbuilder$";
    
    /**
     * Names of the lists, in the order they are checked. The SAP order below checks component
     * patterns before page patterns.
     */
    public static final String I4W_DEFAULT_PAGE_CHECK_ORDER[] = {"page-extension-list","page-patterns-list", "component-patterns-list"};
    public static final String I4W_DEFAULT_SAP_PAGE_CHECK_ORDER[] = {"page-extension-list","component-patterns-list", "page-patterns-list"};
	public static final String I4W_DEFAULT_LIST_SEP = ",";
	
	public static final String I4W_DEFAULT_PARAMETER_DELIMITERS = "?";
    
    /**
     * Separated by semicolons, unlike the comma lists above.
     */
    public static final String I4W_INITIAL_RES_HEADERS_LIST = "Date;Server;Content-Length;Content-Type;Set-Cookie;Last-Modified;Accept-Ranges";
    public static final int PSS_CUSTOM_FIELD_MAX_FIELDS = 3;
    
    public static final String PSS_JAR_FILTER_NAME = "psww_serverside_filter.jar";
    
    public static final int WEB_MAX_RES_ITERATIONS = 15;  // limit of iterations while searching for the whole content of the response
    
    public static final String DEFAULT_REFERER_REMOVE_STRING = ";jsessionid";
    
    public static final String PSS_FILTER_TRACE_OLD_TXT = "IsDebug";
    public static final String PSS_SESSION_COOKIE_OLD_TXT = "full_session_name";
    public static final String PSS_IGNORE_FILES_OLD_TXT = "ignore_files";
    public static final String PSS_PIPE_NAME_TXT = "PssPipeName";
    public static final String PSS_WEB_DISABLE_CORRELATION_TXT = "web_disable_correlation";
    
	public static final String RESTART_FILE_DIR_VAR_OLD = "RestartFileDir";
	public static final String RESTART_FILE_DIR_VAR = "PssRestartFilesPath";
	
	
	//
	// Smart Link custom collection names for I4W filters
	//
	public static final int CUSTOM_COLLECTION_FILED_1_NUMBER = 1;
	public static final int CUSTOM_COLLECTION_FILED_2_NUMBER = 2;
	public static final int CUSTOM_COLLECTION_CLIENT_IP_NUMBER = 3;

    public static final String CUSTOM_COLLECTION_CLIENT = "client";
    public static final String CUSTOM_COLLECTION_SERVER = "server";
    public static final String CUSTOM_COLLECTION_BOTH = "both";
    
    public static final String ATTR_NAME_SMARTLINK_STC_COLORING_WEB = "I4WebColoring";
    public static final String ATTR_NAME_SMARTLINK_STC_COLORING_OTHER = "i3_header";

    // URI matching method
    public static final int NO_MATCH = 0;
    public static final int PAGE_URI = 1;
    public static final int COMPONENT_URI = 2;
    
    
    //
    // Correlation
    //
    // The name of the output parameter used for the I4Web uuid
    public static final String CORRELATION_UUID_COMMAND = "pss_uuid";
    
    // Names used in I4W filter
    // The name of the JS file
    public static final String CORRELATION_UUID_JS_NAME = "i4web_pss_uuid";
    /**
     * Evaluates to "i4web_pss_uuid.js".
     */
    public static final String CORRELATION_UUID_JS_FULL_NAME = CORRELATION_UUID_JS_NAME+".js";
    // The strings which will be replaced in the JS files - to put the UUID value
    public static final String JS_FILE_MD5_VAL_STRING_TO_REPLACE = "@@id@@";
    public static final String JS_FILE_MD5_STRING_TO_REPLACE = "@@md5@@";
    // Fallback content of the JS file
    public static final String CORRELATION_UUID_FALLBACK_CONTENT = "var I4Web_md5=\""+JS_FILE_MD5_STRING_TO_REPLACE+"\"; var I4Web_md5_value=\""+JS_FILE_MD5_VAL_STRING_TO_REPLACE+"\";";

    //
    // HTTP header values which we care
    //
    public static final String HEADER_VALUE_TEXT_HTML                = "text/html";
    public static final String HEADER_VALUE_IMAGE_GIF          = "image/gif";
    public static final String HEADER_VALUE_APPLICATION_X_JAVASCRIPT = "application/x-javascript";

    // Prefix searched for in js file names
    public static final String JS_PREFIX_SEARCH_STR = "pssift_s";
    
}
