/*
 * Holds constants shared across modules: configuration section and key names, default numeric
 * settings, reply texts, numbered mode and server-type codes with their display strings, and
 * relative paths under a products/www tree. Values written as plain literals are compile-time
 * constants, so Java copies them into every class that uses them, and a class that uses them must
 * be recompiled to see a change. Values built with System.getProperty or with StringBuffer and
 * File.separator are computed once, when this class is initialised, in the order they are
 * declared. Directory constants end in a separator so the next name can be appended directly, and
 * the static instance*Dir methods extend that chain for one instance id.
 */
package com.sydalia.ifweb.Shared;

import java.io.File;

/**
 * This is the base constants class it defines different constants used by 
 * all i5 modules and products
 * 
 */
public class BaseConstants {
    /**
     * Computed once at class initialisation from the JVM's os.name property, lower-cased and
     * checked for the substring "win" anywhere in it. For example, "Windows Server" becomes
     * "windows server" and gives true, while "Linux" gives false.
     */
    public static boolean IS_OS_WINDOWS = System.getProperty("os.name").toLowerCase().indexOf("win")!=-1;
    
    /**
     * The running platform's line separator, read once at class load. It is "\r\n" on Windows and
     * "\n" on Unix-like systems, so text built with it matches the local convention rather than
     * one fixed form.
     */
    public static final String NEW_LINE_STR = System.getProperty("line.separator");
    
    /**
     * A fixed width of five bytes. Any reader and writer of the same records must agree on this
     * number, because changing it on one side only would shift every field that follows.
     */
    public static final int INPUT_RECORD_LENGTH_NUM_OF_BYTES = 5;    
    /**
     * Default port for the web collector, for use when no port is configured.
     */
    public static final int DEFAULT_WEB_COLLECTOR_PORT = 20999;
    public static final String RECORD_VERSION = "1.0";
        
    // Log initializatin constants
    public static final String INIT_LOG_VAR = "PssInitLog";
    
    /**
     * Section names of the settings. The string values, not the constant names, are the text that
     * gets matched, so changing a value changes which section is read.
     */
    public static final String PSS_WEB_SECTION_NAME = "web";
    public static final String PSS_GENERAL_SECTION_NAME = "general";
    public static final String PSS_COLLECTION_SETTINGS_SECTION_NAME = "CollectionSettings";
    public static final String PSS_DATA_PATTERN_SECTION_NAME = "DataPatterns";
    public static final String PSS_USER_COLLECTION_SECTION_NAME = "UserCollection";
    public static final String PSS_PAGE_IDENTIFICATION_SECTION_NAME = "PageIndetification";
    
    /**
     * Setting key names. As with the section names, only the quoted text matters outside the Java
     * code, and its case and spelling are kept exactly as written.
     */
    public static final String SERVER_TYPE_TXT = "serverType";
    public static final String AGENT_REAL_NAME_TXT = "realName";
    public static final String PSS_FILTER_TRACE_TXT = "PssFilterTrace";
    public static final String PSS_INSTANCE_NAME_TXT = "PssInstanceName";
    public static final String PSS_I3_ROOT_TXT = "PssI3Root";
    public static final String PSS_CLUSTER_NAME_TXT = "PssClusterName";
    public static final String PSS_INSTANCE_ID_TXT = "PssInstanceID";
    public static final String PSS_REMOTE_MODE_TXT = "PssRemoteMode";
    public static final String PSS_SESSION_COOKIE_TXT = "PssSessionCookieName";
    public static final String PSS_MAX_I4W_COOKIE_SIZE_TXT = "PssMaxI4WCookieSize";
    public static final String PSS_CORRELATION_MODE_TXT = "PssCorrelationMode";
    public static final String PSS_HAS_CLIENT_SIDE_TXT = "PssHasClientSide";
//	  If PssHasClientSide "false", person supposed to setup external client-side instrumentation.
    public static final String PSS_HAS_REAL_CLIENT_SIDE_TXT = "PssHasRealClientSide";
//	  If YES, we have real client-side enabled. If false, then it mean we just have a placeholder for PssHasClientSide.
    public static final String PSS_CLIENT_SIDE_USING_WCC_TXT = "PssClientSideUsingWCC";
//	  can have "true", "false" or "i3" values. "true" means that we use WCC to implement CS correlation and WC is installed
//    "false" means that WC is not installed but CS correlation using different mechanism.
//		"i3" means that we are using i3 middleware for client side.
    public static final String PSS_COMP_EXT_LIST_TXT = "PssCompExtList";
    public static final String PSS_PAGE_EXT_LIST_TXT = "PssExtList";
    public static final String PSS_PAGE_PATTERNS_LIST_TXT = "PagePatternsList";
    public static final String PSS_COMP_PATTERNS_LIST_TXT = "CompPatternsList";
    public static final String PSS_PAGE_CHECK_ORDER_TXT = "PageCheckOrder";
    public static final String PSS_EXT_LIST_SEPARATOR_TXT = "PssExtListSeparator";
    public static final String PSS_IGNORE_CONF_FILE_TXT = "PssIgnoreConfFile";
    public static final String PCS_SHM_DIR_TXT = "pcs_shm_dir";
    public static final String PSS_IGNORE_FILES_TXT = "PssIgnoreFiles";
    public static final String PSS_FILTER_USE_ENCODING_TXT = "PssUseURLEncoding";
    public static final String PSS_FILTER_ENCODING_NAME_TXT = "PssURLEncodingName";
    public static final String PSS_RES_HEADERS_LIST_TXT = "PssHeadersList";
    public static final String PSS_IIS_INSTANCE_NUM_TXT = "iis_instance_number";
    public static final String PSS_WEB_WEBGARDEN = "PssWebgarden";
    public static final String PSS_WEB_WEBGARDEN_SAMPLING = "PssWebgardenSampling";
    
    
    /**
     * Key names written in lower case with underscores, unlike the mixed-case Pss* keys above, so
     * their text must be kept exactly as is.
     */
    public static final String WEB_PARAMETER_DELIMITERS = "web_parameter_delimiters";
    public static final String WEB_CUT_PARAMETERS = "web_cut_parameters";
    public static final String WEB_COLLECT_POST_PARAMS = "collect_post_parameters";
    
    
    public static final String PSS_AUTHORIZED_IPS = "PssAuthIpsList";
    
    public static final String PSS_PRIVATE_LOG = "PssPrivateLog";
    public static final String PSS_WEBSERVER_LOG = "PssWebServerLog";
    public static final String PSS_I3_LOG = "PssI3Log";
    
    public static final String PSS_SMARTLINK_STC_ENABLED = "PssSmartLinkStcEnabled";
    public static final String PSS_SMARTLINK_STC_DETAILED = "PssSmartLinkStcDetailed";
    
    
    public static final String PSS_APPLICATION = "application";
    public static final String PSS_APPLICATION_VERSION = "applicationVersion";
    public static final String SMARTLINK_STC_COLORING_PREFIX_STANDARD = "S";
    public static final String SMARTLINK_STC_COLORING_PREFIX_DETAILED = "D";
    
    /**
     * Keys for the report-thread and queue settings. The suffixes _MS and _SECONDS in the names
     * give the units that the matching DEFAULT_* values below are written in.
     */
    public static final String PSS_REPORT_THREAD_PROCESS_INTERVAL_MS = "PssReportThreadProcessIntervalMs";
    public static final String PSS_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS  = "PssReportThreadLongReconnectTimeoutMs";
    public static final String PSS_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS = "PssReportThreadShortReconnectTimeoutMs";
    public static final String PSS_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS = "PssReportThreadBufferFlushTimeoutSeconds";
    public static final String PSS_REPORT_THREAD_SHORT_RECONNECT_TRIES = "PssReportThreadShortReconnectTries";
    public static final String PSS_NUM_OF_BUFFERS_IN_QUEUE = "PssNumOfBuffersInQueue";
    public static final String PSS_QUEUE_SINGLE_BUFFER_SIZE = "PssQueueSingleBufferSize";
    public static final String PSS_COLLECTOR_IP = "PssCollectorIp";
    public static final String PSS_COLLECTOR_PORT = "PssCollectorPort";
    public static final String PSS_COLLECTOR_PORT_FILE = "PssCollectorPortFile";
            
    /**
     * Defaults paired by name with the keys above. With 10 buffers of 102400 bytes each, the queue
     * holds 1,024,000 bytes in total, which is 100 KiB per buffer.
     */
    public static final int DEFAULT_NUM_OF_BUFFERS_IN_QUEUE                 = 10;
    public static final int DEFAULT_QUEUE_SINGLE_BUFFER_SIZE                = 102400;
    public static final int DEFAULT_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS = 1;
    /**
     * The long reconnect wait of 15000 ms is 15 seconds, and the short wait of 1000 ms is one
     * second. The short wait is tried DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TRIES times, which is
     * 3.
     */
    public static final int DEFAULT_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS = 15000;
    public static final int DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS= 1000;
    public static final int DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TRIES     = 3;
    
    /**
     * Numeric mode codes. Each is paired by name with a string form below: 1 goes with "prefix"
     * and 2 goes with "override".
     */
    public static final int USER_DEFINED_MODE_PREFIX   = 1;
    public static final int USER_DEFINED_MODE_OVERRIDE = 2;

    public static final String USER_DEFINED_MODE_PREFIX_STR   = "prefix";
    public static final String USER_DEFINED_MODE_OVERRIDE_STR = "override";    
    
    public static final String USER_DEFINED_TRAN_DISPLAY_MODE   = "userDefTranDisplayMode";
    public static final String USER_DEFINED_TRAN_COOKIE_CONF    = "userDefTranCookieName";
    public static final String USER_DEFINED_TRAN_HEADER_CONF    = "userDefTranReqHeader";
    public static final String USER_DEFINED_TRAN_PARAM_CONF     = "userDefTranParameterName";
    public static final String USER_DEFINED_TRAN_DOM_CONF		= "userDefTranDomElement";
    public static final String USER_DEFINED_CLIENT_IP_COOKIE_NAME = "user_def_ip_cookie_name";
    public static final String USER_DEFINED_CLIENT_IP_REQ_HEADER = "user_def_ip_req_header";
    public static final String USER_DEFINED_CLIENT_IP_PARAMETER_NAME = "user_def_ip_parameter_name";
            
    
    /**
     * Codes for the kind of custom collection source. The value -1 marks an invalid source, and 0
     * is not assigned to any kind.
     */
    public static final int CUSTOM_COLLECTION_INVALID    = -1;
    public static final int CUSTOM_COLLECTION_PARAM      = 1;
    public static final int CUSTOM_COLLECTION_REQ_HEADER = 2;
    public static final int CUSTOM_COLLECTION_COOKIE     = 3;
    
    /**
     * Uses -1 as the value for "no instance", since real ids are not expected to be negative.
     */
    public static final int INVALID_INSTANCE_ID          = -1;    
    
    public static final String URL_PARAM_URL = "U";
    
    public static final String DATA_RECEIVED_SUCCESS_STR = "Data received successfully";
    public static final String DATA_RECEIVED_ERROR_STR = "Data error";
    public static final String DATA_RECEIVED_COLLECTOR_ERROR_STR = "Collector is not initialized";
    /**
     * Built by wrapping the plain text in html tags, which gives "<html>Data received
     * successfully</html>". Because every part is a literal, this is still a compile-time
     * constant.
     */
    public static final String DATA_RECEIVED_SUCCESS_STR_HTML = "<html>" + DATA_RECEIVED_SUCCESS_STR + "</html>";
    public static final String DATA_RECEIVED_ERROR_STR_HTML = "<html>" + DATA_RECEIVED_ERROR_STR + "</html>";
    
    
    /**
     * Gives "etc" followed by the local separator, such as "etc/" on Unix, so that it can be
     * appended after any directory that ends in a separator.
     */
    public static final String ETC_DIR = new StringBuffer().append("etc").append(File.separator).toString();
    public static final String JS_AGENTS_DIR    = "veritas_i4t_agents";
    public static final String JS_FILE          = "pssift_s1.js";
    
    /**
     * A relative path with no leading separator, "products/www/" on Unix. Every I4W_* directory
     * below is built on top of it and so is also relative.
     */
    public static final String I4W_DIR_PATH = new StringBuffer().append("products").append(File.separator).append("www").append(File.separator).toString();
    /**
     * Gives "products/www/instances/". This is the base for I4W_ETC_DIR and for every instance*Dir
     * method.
     */
    public static final String I4W_INSTANCES_DIR = new StringBuffer().append(I4W_DIR_PATH).append("instances").append(File.separator).toString();
    public static final String I4W_CONF_DIR = new StringBuffer().append(I4W_DIR_PATH).append("conf").append(File.separator).toString();
    public static final String I4W_BIN_DIR = new StringBuffer().append(I4W_DIR_PATH).append("bin").append(File.separator).toString(); 
    public static final String I4W_LIB_DIR = new StringBuffer().append(I4W_DIR_PATH).append("lib").append(File.separator).toString();
    /**
     * Gives "products/www/instances/etc/". It relies on ETC_DIR and I4W_INSTANCES_DIR being
     * declared above it. A qualified forward reference such as BaseConstants.ETC_DIR still
     * compiles, but it would read null at that point, and StringBuffer would then append the text
     * "null".
     */
    public static final String I4W_ETC_DIR = new StringBuffer().append(I4W_INSTANCES_DIR).append(BaseConstants.ETC_DIR).toString();
    /**
     * Gives "products/www/instances/etc/data-port-file.txt" on Unix.
     */
    public static final String I4W_DEFAULT_PORT_FILE = new StringBuffer().append(I4W_ETC_DIR).append("data-port-file.txt").toString();
    public static final String I4W_INSTALL_DIR = new StringBuffer().append(I4W_DIR_PATH).append("install").append(File.separator).toString();
    /**
     * Gives "products/www/install/deploy/" by appending "deploy" to the install directory.
     */
    public static final String I4W_INSTALL_DEPLOY_DIR = new StringBuffer().append(I4W_INSTALL_DIR).append("deploy").append(File.separator).toString();
    public static final String PSS_WW_FILTER_CFG_FILE_NAME = "ww_filter.cfg";
    
    public static final String SERVER_SIDE_FILTER_JAR_NAME = "psww_serverside_filter.jar";
    public static final String SERVER_SIDE_FILTER_NAMMING = "I4Web proxy pssFilter";
    /**
     * Wraps the name in square brackets and adds a colon and a space, so output can start with "["
     * + SERVER_SIDE_FILTER_NAMMING + "]: " followed by the message.
     */
    public static final String SERVER_SIDE_FILTER_STDOUT_PREFIX = "[" + SERVER_SIDE_FILTER_NAMMING + "]: ";

    public static final String STATS_SERVLET_PARAM_I3_ROOT		= "i3Root";
    public static final String STATS_SERVLET_PARAM_INSTANCE_ID	= "instanceId";     
    
    public static final String I4W_BACKUP_DIR = new StringBuffer().append(I4W_DIR_PATH).append("backup").append(File.separator).toString();
    /**
     * Gives "products/www/backup/locations.txt" on Unix.
     */
    public static final String LOCATIONS_CSV_FILE_PATH = new StringBuffer().append(I4W_BACKUP_DIR).append("locations.txt").toString();
    

    /**
     * Short three-letter type and subtype codes. They are compared as exact strings, so their case
     * matters.
     */
    public static final String SMART_LINK_TYPE_TAC = "TAC";
    public static final String SMART_LINK_TYPE_SMT = "SMT";
    
    public static final String SMART_LINK_SUB_TYPE_PS  = "PS1";
    public static final String SMART_LINK_SUB_TYPE_AUT = "AUT";
    public static final String SMART_LINK_SUB_TYPE_JDN = "JDN";

    public static final String APPTIER_TYPE_PEOPLESOFT = "PST";
    public static final String APPTIER_TYPE_SIEBEL     = "SBL";
    public static final String APPTIER_TYPE_WEB        = "WEB";
    
    /**
     * Version labels kept as display text. Some of them are ranges, such as "6.1 - 6.x", rather
     * than single versions.
     */
    public static final String SERVER_VERSION_APACHE_1_3_x         = "1.3.x";
    public static final String SERVER_VERSION_APACHE_2_0_x         = "2.0.x";
    public static final String SERVER_VERSION_APACHE_2_2_x         = "2.2.x";
    public static final String SERVER_VERSION_WEBLOGIC_8_X         = "8.x";
    public static final String SERVER_VERSION_WEBLOGIC_9_X         = "9.x";
    public static final String SERVER_VERSION_WEBLOGIC_10_X         = "10.x";
    public static final String SERVER_VERSION_WEBSPHERE_5_X        = "5.x";
    public static final String SERVER_VERSION_WEBSPHERE_6_0        = "6.0";
    public static final String SERVER_VERSION_WEBSPHERE_6_1_A_OLD  = "6.1 and above";
    public static final String SERVER_VERSION_WEBSPHERE_6_1_A      = "6.1 - 6.x";
    public static final String SERVER_VERSION_WEBSPHERE_7_X        = "7.x";
    public static final String SERVER_VERSION_ORACLE_AS_VERS       = "9.0.4.0.1 - 10.1.3";

    public static final String APP_VERSION_PEOPLESOFT_8_5x = "8.5x";    
    
    public static final String USER_COLLECTION_METHOD_KEY = "method";
    /**
     * The pipe character is escaped because in a Java regular expression "|" means alternation.
     * For example, "a|b".split(USER_COLLECTION_SEPERATOR_REGEXP) gives ["a", "b"], while an
     * unescaped "|" would match the empty string and split the text between every character.
     */
    public static final String USER_COLLECTION_SEPERATOR_REGEXP = "\\|";
    
    /**
     * Display strings for the user collection modes. Each one sits at the index equal to its
     * numeric code in the USER_COLLECTION_MODE array.
     */
    public static final String USER_COLLECTION_MODE_DISABLED_STR         ="disabled";
    public static final String USER_COLLECTION_MODE_AUTO_STR             ="automatic";
    public static final String USER_COLLECTION_MODE_IIS_STR              ="iis";
    public static final String USER_COLLECTION_MODE_J2EE_STR             ="j2ee";
    public static final String USER_COLLECTION_MODE_SITEMINDER_STR       ="siteminder";
    public static final String USER_COLLECTION_MODE_REMOTE_USER_STR      ="remoteuser";
    public static final String USER_COLLECTION_MODE_USER_DEFINED_STR     ="user defined server";
    public static final String USER_COLLECTION_MODE_FORMS_STR            ="Forms";
    public static final String USER_COLLECTION_MODE_USER_DEFINED_CLIENT_STR ="user defined client";
    public static final String USER_COLLECTION_MODE_SIEBEL_STR           ="siebel";
    public static final String USER_COLLECTION_MODE_ORACLE_APPS_STR     ="oracle applications";
    public static final String USER_COLLECTION_MODE_PEOPLESOFT_STR      ="peoplesoft";
    public static final String USER_COLLECTION_MODE_SAP_STR             ="sap";
    
    public static final String USER_COLLECTION_TYPE_KEY = "type";
    public static final String USER_COLLECTION_COLLECT_KEY = "collect";
    public static final String USER_COLLECTION_NAME_KEY = "name";
    public static final String USER_COLLECTION_KEY = "user-collection";
    public static final String USER_COLLECTION_RECORDS_KEY = "records";
    public static final String USER_COLLECTION_RECORD_KEY = "record";
    public static final String USER_COLLECTION_URL_KEY = "url";
    public static final String USER_COLLECTION_FORM_NAME_KEY = "formname";
    public static final String USER_COLLECTION_FIELD_NAME_KEY = "fieldname";
    
    /**
     * Values for the type key that name where a custom value is read from: a cookie, a request
     * header, or a URL parameter.
     */
    public static final String CUSTOM_COLLECTION_TYPE_COOKIE 	  = "cookie-name";
    public static final String CUSTOM_COLLECTION_TYPE_REQ_HEADER  = "req-header-name";    
    public static final String CUSTOM_COLLECTION_TYPE_URL_PARAMETER = "parameter-name";
    
    /**
     * Numeric user collection mode codes, running from 0 to 12 with no gaps. They double as
     * indexes into USER_COLLECTION_MODE, so a new mode has to take the next number and be added at
     * the same position in that array.
     */
    public static final int USER_COLLECTION_MODE_DISABLED        = 0;
    public static final int USER_COLLECTION_MODE_AUTO            = 1;
    public static final int USER_COLLECTION_MODE_IIS             = 2;
    public static final int USER_COLLECTION_MODE_J2EE            = 3;
    public static final int USER_COLLECTION_MODE_SITEMINDER      = 4;
    public static final int USER_COLLECTION_MODE_REMOTE_USER     = 5;
    public static final int USER_COLLECTION_MODE_USER_DEFINED    = 6;
    public static final int USER_COLLECTION_MODE_FORMS           = 7;
    public static final int USER_COLLECTION_MODE_USER_DEFINED_CLIENT = 8;
    public static final int USER_COLLECTION_MODE_SIEBEL          = 9;
    public static final int USER_COLLECTION_MODE_ORACLE_APPS     = 10;
    public static final int USER_COLLECTION_MODE_PEOPLESOFT      = 11;
    public static final int USER_COLLECTION_MODE_SAP             = 12;
    
    public  static final String INSTRUMENT_STAT_FILE_NAME = "Instrument.stat";
    public  static final String INSTRUMENT_XML_FILE_NAME = "Instrument.xml";
    
    /**
     * Starts with a separator rather than ending with one, so it is meant to be appended to a
     * directory path that has no trailing separator. On Unix it gives "/Instrument.ini".
     */
    public static final String INSTRUMENT_INI_FILE_NAME = new StringBuffer().append(File.separator).append("Instrument.ini").toString();
    public static final String MANAGEMENT_TEMPLATE_FILE_NAME = new StringBuffer().append(File.separator).append("Management.tpl").toString();        
        
    /**
     * Thirteen strings listed in the same order as the USER_COLLECTION_MODE_* int codes, so that
     * USER_COLLECTION_MODE[code] gives the display string. For example, code 7 gives "Forms" and
     * code 12 gives "sap". Reordering this list, or the codes, breaks that mapping.
     */
    public static final String[] USER_COLLECTION_MODE = new String[] {USER_COLLECTION_MODE_DISABLED_STR, USER_COLLECTION_MODE_AUTO_STR, USER_COLLECTION_MODE_IIS_STR,
												    				  USER_COLLECTION_MODE_J2EE_STR, USER_COLLECTION_MODE_SITEMINDER_STR, USER_COLLECTION_MODE_REMOTE_USER_STR,
												    				  USER_COLLECTION_MODE_USER_DEFINED_STR,USER_COLLECTION_MODE_FORMS_STR,
												    				  USER_COLLECTION_MODE_USER_DEFINED_CLIENT_STR, USER_COLLECTION_MODE_SIEBEL_STR,
												    				  USER_COLLECTION_MODE_ORACLE_APPS_STR, USER_COLLECTION_MODE_PEOPLESOFT_STR,
												    				  USER_COLLECTION_MODE_SAP_STR};
    
    /**
     * Server type codes paired by name with display strings. The code -1 sits beside the
     * "Unsupported" label, and the known types run from 0 to 10 without gaps.
     */
    public static final int OTHER_SERVER_TYPE           = -1;
    public static final String SERVER_TYPE_UNSUPPORTED_STR   = "Unsupported";
    
    public static final int SERVER_TYPE_APACHE          = 0;
    public static final String SERVER_TYPE_APACHE_STR        = "Apache";
  
    public static final int SERVER_TYPE_IPLANET         = 1;
    public static final String SERVER_TYPE_IPLANET_STR       = "iPlanet";
  
    public static final int SERVER_TYPE_WEBLOGIC        = 2;
    public static final String SERVER_TYPE_WEBLOGIC_STR      = "WebLogic";
  
    public static final int SERVER_TYPE_WEBSPHERE       = 3;
    public static final String SERVER_TYPE_WEBSPHERE_STR     = "WebSphere";
    
    public static final int SERVER_TYPE_IIS             = 4;
    public static final String SERVER_TYPE_IIS_STR           = "IIS";	
    
    public static final int SERVER_TYPE_TOMCAT          = 5;
    public static final String SERVER_TYPE_TOMCAT_STR        = "Tomcat";
    
    public static final int SERVER_TYPE_SUNONE          = 6;
    public static final String SERVER_TYPE_SUNONE_STR        = "Sun ONE";	
    
    public static final int SERVER_TYPE_ORACLE          = 7;
    public static final String SERVER_TYPE_ORACLE_STR        = "Oracle AS";
    
    public static final int SERVER_TYPE_SAP_J2EE          = 8;
    public static final String SERVER_TYPE_SAP_J2EE_STR        = "SAP WAS J2EE";	    

    public static final int SERVER_TYPE_SAP_ABAP          = 9;
    public static final String SERVER_TYPE_SAP_ABAP_STR        = "SAP WAS ABAP";
    
    public static final int SERVER_TYPE_GLASSFISH          = 10;
    public static final String SERVER_TYPE_GLASSFISH_STR        = "GlassFish";
    
    public static final String APP_TYPE_SIEBEL =  "Siebel";
    public static final String APP_TYPE_PEOPLESOFT = "PeopleSoft";
    
    
    /**
     * Key names in lower case joined with hyphens. The three correlation method values are
     * compared as exact text.
     */
    public static final String REG_COMP_EXT_LIST = "component-extension-list";
    public static final String REG_PAGE_EXT_LIST = "page-extension-list";
    public static final String REG_PAGE_PATTERNS_LIST = "page-patterns-list";
    public static final String REG_COMP_PATTERNS_LIST = "component-patterns-list";
    public static final String REG_MAX_TIME_TO_KEEP_RECORDS_MS = "max-time-to-keep-records-ms";
    public static final String REG_ENABLED = "enabled";
    public static final String REG_MAX_NUMBER_OF_RECORDS = "max-number-of-records";
    public static final String REG_CORRELATION_METHOD = "correlation-method";
    public static final String REG_CORRELATION_METHOD_NO_COOKIE = "no-cookie";
    public static final String REG_CORRELATION_METHOD_SERVER_COOKIE = "server-cookie";
    public static final String REG_CORRELATION_METHOD_CLIENT_COOKIE = "client-cookie";
    /**
     * Set to the literal "no-cookie", so it is a compile-time constant that gets inlined wherever
     * it is used.
     */
    public static final String REG_DEFAULT_CORRELATION_METHOD = REG_CORRELATION_METHOD_NO_COOKIE;
    public static final String REG_CORRELATION_PARAMS = "correlation-params";
    /**
     * 300000 ms is 5 minutes. Together with the limit of 200 records, it gives the default bounds
     * on age and on count.
     */
    public static final int DEFAULT_CORRELATION_MAX_TIME_TO_KEEP_RECORDS_MS = 300000;
    public static final int DEFAULT_CORRELATION_MAX_NUMBER_OF_RECORDS = 200;
    
    public static final String WWWEB_RESTART_FILE 	= "pss_restart.stat";
    public static final String WWDYN_RESTART_FILE 	= "Instrument.stat";
    
    // Configuration Server size constants
    public static final int APPLICATION_USER_MAX_SIZE = 255;
    public static final int USER_DEFINED_MAX_SIZE = 255;    
    
    /**
     * A multi-character delimiter used to join post parameters. None of its characters is special
     * in a Java regular expression, so splitting on it takes it literally.
     */
    public static final String POST_PARAMS_DELIMITER = "@_#_@";
    
    
    /** 
     * returns instance Directory inside /products/www/instances dir
     * 
     */
    public static final String instanceDir (String instanceId) 
    {
        // Appends the id to "products/www/instances/" and ends with a separator, so id "3" gives
        // "products/www/instances/3/". A null id is appended by StringBuffer as the text "null",
        // and an empty id leaves two separators in a row.
        return new StringBuffer().append(BaseConstants.I4W_INSTANCES_DIR).append(instanceId).append(File.separator).toString();
    }
    
    /** 
     * returns instance etc Directory inside /products/www/instances dir
     * 
     */
    public static final String instanceEtcDir (String instanceId) 
    {
        // Builds on instanceDir, so id "3" gives "products/www/instances/3/etc/" on Unix.
        return new StringBuffer().append(instanceDir(instanceId)).append(ETC_DIR).toString();
    }
    
    /** 
     * returns instance agents Directory inside /products/www/instances dir
     * 
     */
    public static final String instanceAgentsDir (String instanceId)
    {
    	// Gives the instance directory followed by JS_AGENTS_DIR and a separator. For id "3" that
    	// is "products/www/instances/3/veritas_i4t_agents/".
    	return new StringBuffer().append(instanceDir(instanceId)).append(JS_AGENTS_DIR).append(File.separator).toString();
    }
    
    /** 
     * returns instance lib Directory inside /products/www/instances dir
     * 
     */
    public static final String instanceLibDir (String instanceID) 
    {
        // For id "3" this gives "products/www/instances/3/lib/".
        return new StringBuffer().append(instanceDir(instanceID)).append("lib").append(File.separator).toString();
    }        

    /** 
     * returns instance bin Directory inside /products/www/instances dir
     * 
     */
    public static final String instanceBinDir (String instanceID) 
    {
        // For id "3" this gives "products/www/instances/3/bin/".
        return new StringBuffer().append(instanceDir(instanceID)).append("bin").append(File.separator).toString();
    }
    
    /** 
    * returns JavaScript Directory inside /products/www/instances dir
    * 
    */
    public static final String instanceJavaScriptDir (String instanceID)
    {
    	// Builds the instance directory followed by JS_AGENTS_DIR and a trailing separator. The
    	// result is relative, like every other path here.
    	return new StringBuffer().append(instanceDir(instanceID)).append(JS_AGENTS_DIR).append(File.separator).toString();
    }
    
    /**
     * Declared last, but it only depends on SERVER_SIDE_FILTER_JAR_NAME, which is a literal
     * constant, so declaration order does not matter here. The result is
     * "lib/psww_serverside_filter.jar", a path relative to whichever directory it is joined to.
     */
    public static final String JAR_FILE_NAME_V87 = new StringBuffer().append("lib").append(File.separator).append(SERVER_SIDE_FILTER_JAR_NAME).toString();
    /**
     * Gives "lib/psww_filter.jar", with the separator taken from the running platform.
     */
    public static final String JAR_FILE_NAME = new StringBuffer().append("lib").append(File.separator).append("psww_filter.jar").toString();
}
