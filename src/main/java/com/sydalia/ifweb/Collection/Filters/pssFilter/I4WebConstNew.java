/*
 * Extends the base filter constants with logging levels, Ajax mode codes, correlation-method names
 * and codes, and user-defined collection settings. It also adds two static helpers that classify
 * or name user-defined collection codes. Because it subclasses I4WebConst, every inherited
 * constant can also be reached through this class.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.util.logging.Level;

public class I4WebConstNew extends I4WebConst {
	
    // the logs levels to use
    public static final Level LEVEL_INFO = Level.INFO;
    public static final Level LEVEL_ERROR = Level.SEVERE;
    
    /**
     * In java.util.logging file patterns %g is replaced by the generation number, so each rotated
     * log file gets its own numbered name.
     */
    public static final String FILTER_LOG_FILE_NAME = "pssFilter_%g.log";
    
    /*
     * Ajax related definitions
     */
    public static final int AJAX_MODE_NONE             = 0;
    public static final int AJAX_MODE_ASYNC            = 1;
    public static final int AJAX_MODE_SYNC             = 2;
    public static final int AJAX_MODE_SYNC_BEFORE_ONLOAD  = 3;
    
    /**
     * Indexed by the AJAX_MODE_* codes above, so the order must stay None, Async, Sync, Sync
     * Before Onload to match codes 0 through 3.
     */
    public static final String AJAX_MODES_STRINGS[] = {"None", "Async", "Sync","Sync Before Onload"};

    public static final String AJAX_MARKER_HEADER_NAME          = "i4w_via-ajax";
    public static final String AJAX_CURR_UUID_HEADER_NAME       = "I4web_curr_uuid";
    
    //
    // Correlation definition
    //
    public static final String REG_CORRELATION_METHOD   = "correlation-method";
    public static final String REG_CORRELATION_METHOD_NO_COOKIE  = "no-cookie";
    public static final String REG_CORRELATION_METHOD_SERVER_COOKIE  = "server-cookie";
    public static final String REG_CORRELATION_METHOD_CLIENT_COOKIE  = "client-cookie";

    // different methods of correlation
    public static final String REG_DEFAULT_CORRELATION_METHOD = REG_CORRELATION_METHOD_NO_COOKIE;
    public static final int CORRELATION_METHOD_NO_COOKIE           = 3;
    public static final int CORRELATION_METHOD_CLIENT_COOKIE        = 2;
    public static final int CORRELATION_METHOD_SERVER_COOKIE         = 1;
    
    
    public static final int DEFAULT_CORRELATION_METHOD = CORRELATION_METHOD_NO_COOKIE;
    
    //
    // User defined collection - definitions
    //
    public static final int USER_DEFINED_MODE_PREFIX = 1;
    public static final int USER_DEFINED_MODE_OVERRIDE = 2;
    
    public static final String USER_DEFINED_MODE_PREFIX_STR = "prefix";
    public static final String USER_DEFINED_MODE_OVERRIDE_STR = "override";

    public static final int CUSTOM_COLLECTION_DOM = 4;
    
    // definition strings for user defined collection entries of web portion - ini keys
    public static final String USER_DEFINED_TRAN_DISPLAY_MODE   = "userDefTranDisplayMode";
    public static final String USER_DEFINED_TRAN_COOKIE_CONF    = "userDefTranCookieName";
    public static final String USER_DEFINED_TRAN_HEADER_CONF    = "userDefTranReqHeader";
    public static final String USER_DEFINED_TRAN_PARAM_CONF     = "userDefTranParameterName";
    public static final String USER_DEFINED_TRAN_DOM_CONF       = "userDefTranDomElement";
    
    // Custom Collection codes
    public static final int USER_DEFINED_TRAN_NAME          = 1;
    public static final int USER_DEFINED_CLIENT_IP          = 2;
    
    /**
     * Compares only against the inherited CUSTOM_COLLECTION_NON (0) and CUSTOM_COLLECTION_DOM (4).
     * Any other value, including ones outside the defined codes, yields true; for example 1 gives
     * true and 4 gives false.
     */
    public static boolean isUserDefinedCollectedInServer(int userDefType)
    {
    	// Everything except DOM and "none" is collected server side
        boolean pRes = (userDefType != CUSTOM_COLLECTION_DOM) && 
        					(userDefType != CUSTOM_COLLECTION_NON);
        
        return pRes;
    }

    
    // Convert user defined collection mode to string for writing to ini file
    public static final String getUserDefinedDisplayModeAsString(int userDefDisplayModeType)
    {
        String pRes = null;
        
        // Maps 1 to "prefix" and 2 to "override". Any other value falls through the switch and the
        // method returns null, so callers writing the ini value must handle null.
        switch(userDefDisplayModeType)
        {
        case USER_DEFINED_MODE_PREFIX:    pRes = USER_DEFINED_MODE_PREFIX_STR; break;
        case USER_DEFINED_MODE_OVERRIDE:    pRes = USER_DEFINED_MODE_OVERRIDE_STR; break;
        }
        
        return pRes;
    }
    
    
}
