/*
 * Holds the settings of a servlet filter that classifies request URIs and reports collected data
 * to a collector. The constructor fills every field with defaults.
 * loadConfigurationFromSystemProperties, loadConfigurationFromFilterConfig and
 * loadConfigurationFromFile then overwrite those fields in place. The last two send each key/value
 * pair through SetCfgParamFromKey, so a key means the same thing whether it comes from a
 * FilterConfig or an INI section. Only loadConfigurationFromFile turns the raw page-identification
 * strings into the arrays that isPage and returnUriType read, so URI classification uses whatever
 * lists that method last built. Dump and htmlDump render the current state as text or HTML.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings.CollectionSettingsManager;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collectionSettings.DataPatternsManager;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ICollector;
import com.sydalia.ifweb.Shared.BaseConstants;
import com.sydalia.ifweb.Shared.IniManager;

import java.io.File;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;

/**
 * Implements Cloneable so makeCopy can use Object.clone, which copies fields shallowly: the copy
 * shares the arrays, lists, managers, uuidJs and the CollectorSettings instance with this object.
 */
public class I4WebFilterConfiguration implements Cloneable {

	//--------------------------------  Public Members -------------------------------//
	public static final int WEB_GARDEN_SAMPLING_INTERVAL = 2000;
	
	
	/*The filter state*/
	public volatile boolean isActive = false;

    /*A String representing the folder<br>
	 * if PssInstanceID was given - it is the same as the instances's id.<br>
	 * if PssInstanceName was given - it is the same as the instances's name.<br>
	 */
	public String instanceFolder = "";

    /*Instance name*/
    public String instanceName = "";

    /*Instance ID in String form*/
	public String instanceIdStr = "";

	/*i3 root path*/
	public String i3Root = "";

	/*is correlation mode on ?*/
	public boolean isCorrelation = false;

	/*Is the instance has client side support ?*/
	public boolean hasClientSide = false;

    /*Is the instance has real client side support ?*/
    public boolean hasRealClientSide = false;

    /*instance id as an integer (long)*/
	public long instanceID = 0L;

	/*Shared memory pipe directory path*/
	public String pipePath = "";
	
	/**
	 * Left empty unless configured; loadConfigurationFromFile replaces an empty value with the
	 * platform default only when doURLTranslation is on.
	 */
	public String encoding = "";


    /*Maximum value of the I4Web cookie size in chars.*/
    public int maxI4WebCookieSize;

	/*Session cookie name*/
	public String sessionCookieName;

	/*I4Web cookie name*/
	public String i4WebUIDCookie;

    /**
     * Splits the four list strings into arrays and joins them back for the dumps; a change only
     * takes effect when loadConfigurationFromFile rebuilds the arrays.
     */
    private String pageIdentificationtSeperator;
    /**
     * Raw list strings as configured; loadConfigurationFromFile lowercases each one and splits it
     * on pageIdentificationtSeperator into the array of the same kind below.
     */
    private String pageExtListStr;
    private String []pageExtArray;
    private String componentExtListStr;
    private String []componentExtArray;
    private String pagePatternsStr;
    /**
     * The compiled pattern arrays are built only when the matching string is non-null; while they
     * are null, returnUriType reports NO_MATCH for that check.
     */
    private Pattern []pagePatternsArray;
    private String componentPatternsStr;
    private Pattern []componentPatternsArray;
    /**
     * Names of the checks that isPage tries in order; the first check that returns something other
     * than NO_MATCH decides the URI's type.
     */
    private String []pageCheckOrder;


    /*is remote server*/
    public boolean remote = false;

	/*list of files we do not collect info about*/
	public String ignoreFiles = "";
	/*true if we do not use the Precise configuration file.*/
	public boolean ignoreConfFile = false;
	/*LinkedList containning the ignore_files list*/
	public LinkedList listIgnoreFilesList;
	
	/**
	 * When true after a file load, encoding is guaranteed non-empty because the platform default
	 * is filled in.
	 */
	public boolean doURLTranslation = false;

	/*Response headers list*/
	public String resHeadersList;
	/*List containning resHeadersList*/
	public List vecResHeadersTable;

	/*Restart file name with path*/
	public String restartFileName;
	/*Configuration file name with path*/
	public String configFilePath = "";

	/*Characters delimiters*/
	public String parameterDelimiters;
	/**
	 * Set only from its default constant in this class; no configuration key changes it.
	 */
	public String refererRemoveString;

	/**
	 * Parsed with getBoolean, so any value other than "1" or a case-insensitive "true" turns it
	 * off.
	 */
	public boolean collectPostParams = false;

    /**
     * Sized to PSS_CUSTOM_FIELD_MAX_FIELDS by setConfigurationDefaults; the shown code never fills
     * the slots, so they stay null.
     */
    public I4WFilterIniCustomHeaderParams[] customHeaders;
	
	public boolean isSTSEnabled = true;

	/**
	 * The user-defined transaction fields are set together by whichever of the cookie, parameter,
	 * header or DOM keys is read last; isUserDefinedTranCollectedInServer is recomputed each time
	 * from the chosen type.
	 */
	public boolean isUserDefinedTranCollectedInServer;
	public int userDefinedTransactionType;
	public String userDefinedTransactionKey;
	public int userDefinedTransactionDisplayMode;

	/**
	 * Type and key of the custom client IP source; the type stays CUSTOM_COLLECTION_NON until one
	 * of the three client IP keys is read, and Dump prints the line only when it is set.
	 */
	public int customCollectedClientIpType;
	public String customCollectedClientIpKey;

	public boolean isWebgarden = false;
	/**
	 * Falls back to WEB_GARDEN_SAMPLING_INTERVAL when the configured value does not parse as an
	 * int.
	 */
	public int webgardenSampling;
    public boolean isSmartlinkStcEnabled = false;
    /**
     * "S" by default, or "D" when the detailed smart-link key is true.
     */
    public String smartLinkColoringPrefix;
    /**
     * Has the form "-" + id + ":"; a fresh object gives "-0:", and it is rewritten when a non-zero
     * instance id is read from configuration.
     */
    public String smartLinkColoringInstanceIdPrefix;

	/**
	 * Null means no list was configured; otherwise it holds the configured list with a comma added
	 * on each side, so isAuthorizedIp can find exact entries by searching for ",ip,".
	 */
	private String authorizedIps;
	
	/**
	 * The server and application type flags are only ever set to true by the key handler; a later
	 * key with another value does not clear them, and setConfigurationDefaults does not reset
	 * them.
	 */
	public boolean isSapJ2ee = false;
    public boolean isSiebelApp = false;
	public boolean isPeoplesoftApp = false;
	/**
	 * Derived once per file load from isPeoplesoftApp and appVersion, after all sections have been
	 * read.
	 */
	public boolean isPeoplesoft85x = false;
	public String appVersion;

	/**
	 * Holds one of the three CORRELATION_METHOD_* values; the key handler maps any unknown text to
	 * the server-cookie method.
	 */
	public int correlationMethod;
	public int maxTimeToKeepRecordsMs;
    public int maxNumberOfRecords;

	/**
	 * Loaded only by loagUuidJs, and only for the client-cookie correlation method;
	 * setConfigurationDefaults sets it back to null.
	 */
	public UuidJs uuidJs;

	/**
	 * An inner (non-static) class, so getCollectorPortFile reads the enclosing object's i3Root at
	 * call time rather than at construction.
	 */
	public class CollectorSettings {
		public int reconnectShortTimeout, reconnectLongTimeout, shortReconnectTries, flushTimeout, queueBufNum, queueBufSize;
        public String collectorPortFile;
        /**
         * Resets every field to its default first, so a key missing from the section yields the
         * default and not a value from an earlier load; each int falls back to that default
         * through getIntValue.
         */
        void readSettings(IniManager ini, String section) {
			setDefaults();
			reconnectLongTimeout = ini.getIntValue(section, BaseConstants.PSS_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS, reconnectLongTimeout);
			reconnectShortTimeout = ini.getIntValue(section, BaseConstants.PSS_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS, reconnectShortTimeout);
			shortReconnectTries = ini.getIntValue(section, BaseConstants.PSS_REPORT_THREAD_SHORT_RECONNECT_TRIES, shortReconnectTries);
			flushTimeout = ini.getIntValue(section, BaseConstants.PSS_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS, flushTimeout);
			queueBufNum = ini.getIntValue(section, BaseConstants.PSS_NUM_OF_BUFFERS_IN_QUEUE, queueBufNum);
			queueBufSize = ini.getIntValue(section, BaseConstants.PSS_QUEUE_SINGLE_BUFFER_SIZE, queueBufSize);
            final String collectorPortFile = ini.getKeyValue(section, BaseConstants.PSS_COLLECTOR_PORT_FILE);
            // The port file name is replaced only when the key exists, so a missing key keeps
            // I4W_DEFAULT_PORT_FILE.
            if(collectorPortFile != null) {
                this.collectorPortFile = collectorPortFile;
            }
        }
		void setDefaults() {
			reconnectLongTimeout = BaseConstants.DEFAULT_REPORT_THREAD_LONG_RECONNECT_TIMEOUT_MS;
			reconnectShortTimeout = BaseConstants.DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TIMEOUT_MS;
			shortReconnectTries = BaseConstants.DEFAULT_REPORT_THREAD_SHORT_RECONNECT_TRIES;
			flushTimeout = BaseConstants.DEFAULT_REPORT_THREAD_BUFFER_FLUSH_TIMEOUT_SECONDS;
			queueBufNum = BaseConstants.DEFAULT_NUM_OF_BUFFERS_IN_QUEUE;
			queueBufSize = BaseConstants.DEFAULT_QUEUE_SINGLE_BUFFER_SIZE;
            collectorPortFile = BaseConstants.I4W_DEFAULT_PORT_FILE;
        }
        /**
         * Resolves the port file name against the current i3Root; for example, an i3Root of
         * "/opt/x/" and a port file of "a/b" give "/opt/x/a/b".
         */
        public File getCollectorPortFile() {
            return new File(i3Root, collectorPortFile);
        }
	}
	
	/**
	 * Replaced by a new instance on every file load, so a reference kept from before a reload
	 * still sees the old settings.
	 */
	public CollectorSettings collectorSettings = new CollectorSettings();
	/**
	 * The managers are also replaced on each file load, each initialised from its own INI section
	 * map.
	 */
	public CollectionSettingsManager collectionSettingsManager = new CollectionSettingsManager();
	public boolean doCollectionSettings = true;
	public DataPatternsManager dataPatternsManager = new DataPatternsManager();
	public boolean doDataPatterns = true;

	/**
	 * Index into BaseConstants.USER_COLLECTION_MODE; starts at USER_COLLECTION_MODE_AUTO, and
	 * customCollectedUserType and customCollectedUserKey matter only in user-defined mode.
	 */
	public int userCollectionMode;
	public int customCollectedUserType;
	public String customCollectedUserKey;
	
	public boolean doLocations = true;

	/**
	 * Classifies a URI as a page (true) or not. The query string is dropped, then the configured
	 * checks run in pageCheckOrder. If none matches, the URI counts as a page unless its last '.'
	 * comes after its last '/'. For example, "/app/logo.gif?x=1" becomes "/app/logo.gif", where
	 * the dot at 9 follows the slash at 4, so it returns false. "/app/home" has no dot (-1), so it
	 * returns true, and "/v1.2/home" (dot 3, slash 5) also returns true.
	 */
	public boolean isPage(String uri) {
		if(uri == null)
			return false;
		
		int queryStringIndex = uri.indexOf( "?" );
		if(queryStringIndex != -1)
			uri = uri.substring( 0, queryStringIndex );
			
		int uriType = I4WebConst.NO_MATCH;
		if(pageCheckOrder != null) {
			// Stops at the first check that returns a type; a null pageCheckOrder skips straight
			// to the extension fallback.
			for(int i = 0; i < pageCheckOrder.length && uriType == I4WebConst.NO_MATCH; i++) {
				uriType = returnUriType(pageCheckOrder[i], uri);
			}
		}
		
		if(uriType == I4WebConst.PAGE_URI)
			return true;
		else if(uriType == I4WebConst.COMPONENT_URI)
			return false;
		
		int dotPtr = uri.lastIndexOf( '.' );
		int sepPtr = uri.lastIndexOf( '/' );
		if( dotPtr > sepPtr )
			return false;
		else
			return true;
	}
	
	/**
	 * Only narrows the flag: smart-link coloring stays on only if it was enabled and both
	 * collection settings and data patterns are on. Call it after all configuration is loaded,
	 * since a later load can set the flag to true again.
	 */
	public void setSmartlinkEnabled() {
		isSmartlinkStcEnabled = isSmartlinkStcEnabled && doCollectionSettings && doDataPatterns;
		if(Utils.bDebug)
			Utils.logger.fine("isSmartlinkStcEnabled=" + isSmartlinkStcEnabled+"(doCollectionSettings="+doCollectionSettings+", doDataPatterns="+doDataPatterns+")");
	}
	
	/**
	 * Does nothing unless the correlation method is client cookie. The file path is i3Root, plus
	 * the agents directory for instanceFolder, plus the fixed file name, so i3Root (with its
	 * trailing separator) and instanceFolder must be set before this call. A read failure is
	 * logged and leaves uuidJs unchanged.
	 */
	public void loagUuidJs() {
		if ( correlationMethod != I4WebConstNew.CORRELATION_METHOD_CLIENT_COOKIE) {
			return;
		}

		String fileName = i3Root + I4WebConst.instanceAgentsDir(instanceFolder) + I4WebConst.CORRELATION_UUID_JS_FULL_NAME;
		try {
			uuidJs = new UuidJs(fileName, I4WebConst.CORRELATION_UUID_FALLBACK_CONTENT);
			Utils.logger.fine("Read the following uuid js: '"+uuidJs.toString() + "'");
		} catch(Exception ex) {
			Utils.logger.severe("Unable to read uuid js '" + fileName + "' : " + ex.getMessage());
		}
	}
	
	//--------------------------------  Constructors -------------------------------//
	public I4WebFilterConfiguration(){
		// Defaults are applied before any loader runs, so every list and array is non-null except
		// the pattern arrays and pageCheckOrder.
		setConfigurationDefaults();
		configFilePath = "";
	}

	/**
	 * Sets the configuration to default values
	 */
	public void setConfigurationDefaults(){
		isCorrelation = false;
		hasClientSide = false;
		hasRealClientSide = false;
        maxI4WebCookieSize = I4WebConst.WEB_MAX_I4W_COOKIE_SIZE;
        sessionCookieName = I4WebConst.I4W_DEFAULT_SESSION_COOKIE_NAME;
        i4WebUIDCookie = I4WebConst.I4W_DEFAULT_I4W_COOKIE_NAME;
        
		pageIdentificationtSeperator = I4WebConst.I4W_DEFAULT_LIST_SEP;
		pageExtListStr = I4WebConst.I4W_DEFAULT_EXT_LIST;
		componentExtListStr = I4WebConst.I4W_DEFAULT_COMPONENT_EXT_LIST;
		pagePatternsStr = null;
		componentPatternsStr = null;
		pageCheckOrder = null;
		ignoreFiles = "";    
		// Built here so isPage can already classify by extension before any file is loaded.
		pageExtArray = Utils.createExtTable(pageExtListStr, pageIdentificationtSeperator);
        componentExtArray = Utils.createExtTable(componentExtListStr, pageIdentificationtSeperator);
        listIgnoreFilesList = Utils.createIgnoreFilesTable( ignoreFiles );
        doURLTranslation = false;
        resHeadersList = I4WebConst.I4W_INITIAL_RES_HEADERS_LIST;
        vecResHeadersTable = Utils.createResHeadersTable( resHeadersList );
        parameterDelimiters = I4WebConst.I4W_DEFAULT_PARAMETER_DELIMITERS;
        refererRemoveString = I4WebConst.DEFAULT_REFERER_REMOVE_STRING;
        customHeaders = new I4WFilterIniCustomHeaderParams[I4WebConst.PSS_CUSTOM_FIELD_MAX_FIELDS];
        ignoreConfFile = false;
        collectPostParams = false;
        isUserDefinedTranCollectedInServer = false;
        userDefinedTransactionType = I4WebConst.CUSTOM_COLLECTION_NON;
        userDefinedTransactionKey = null;
        customCollectedClientIpType = I4WebConst.CUSTOM_COLLECTION_NON;
        customCollectedClientIpKey = null;
        userDefinedTransactionDisplayMode = I4WebConstNew.USER_DEFINED_MODE_PREFIX;
        isWebgarden = false;
        webgardenSampling = WEB_GARDEN_SAMPLING_INTERVAL;
        correlationMethod = I4WebConstNew.DEFAULT_CORRELATION_METHOD;
        maxNumberOfRecords = BaseConstants.DEFAULT_CORRELATION_MAX_NUMBER_OF_RECORDS;
        maxTimeToKeepRecordsMs = BaseConstants.DEFAULT_CORRELATION_MAX_TIME_TO_KEEP_RECORDS_MS;
        uuidJs = null;
        collectorSettings.setDefaults();
        doCollectionSettings = true;
        doDataPatterns = true;
        isSmartlinkStcEnabled = false;
        smartLinkColoringPrefix = "S";
        smartLinkColoringInstanceIdPrefix = "-" + instanceID + ":";
        setUserCollectionDefaults();
        appVersion = null;
        doLocations = true;
        isSTSEnabled = true;
    }

	/**
	 * Parse all configuration parameters from IniManager.
	 */
	public int loadConfigurationFromFile( String filePath ){
		IniManager iniWWFilter;
		int	rc = 0;

		try{
			// verify the config file exists.
			rc = Utils.checkFile( filePath );
			if ( I4WebConst.PCS_RC_OK != rc ) {
				if ( I4WebConst.PCS_RC_FILE_NOT_FOUND == rc )
					Utils.logger.warning("Configuration file '" + filePath+ "' not found. Skipping.");

				if ( I4WebConst.PCS_RC_ACCESS_DENIED == rc )
					Utils.logger.severe("Configuration file '" + filePath+ "' does not have read permissions.");
				return 0; // for the time bothe we ignore this error.
			}else{
				Utils.logger.info("Initializing filter configuration from '" + filePath + "'");
			}

			// load the IniManger object from this file.
			iniWWFilter = new IniManager();
			iniWWFilter.loadFromFile ( filePath );

			//get all the ini parameters
			GetIniParams( iniWWFilter, I4WebConst.INI_GENERAL_SECTION );
			GetIniParams( iniWWFilter, I4WebConst.INI_WEB_SECTION );
			GetIniParams( iniWWFilter, I4WebConst.INI_CORRELATION_SECTION );
			GetIniParams( iniWWFilter, BaseConstants.PSS_PAGE_IDENTIFICATION_SECTION_NAME );
			GetIniParams( iniWWFilter, BaseConstants.PSS_USER_COLLECTION_SECTION_NAME );
			
			// Runs after all sections because isPeoplesoftApp and appVersion may come from
			// different sections.
			if ( isPeoplesoftApp && BaseConstants.APP_VERSION_PEOPLESOFT_8_5x.equalsIgnoreCase(appVersion)) {
	        	isPeoplesoft85x = true;
	        }
			
			// Collector settings come only from the web section, through a fresh instance whose
			// readSettings starts from defaults.
			collectorSettings = new CollectorSettings();
			collectorSettings.readSettings(iniWWFilter, I4WebConst.INI_WEB_SECTION);

			collectionSettingsManager = new CollectionSettingsManager();
			collectionSettingsManager.initFromIniMap(iniWWFilter.getSectionMap(BaseConstants.PSS_COLLECTION_SETTINGS_SECTION_NAME));

			dataPatternsManager = new DataPatternsManager();
			dataPatternsManager.initFromIniMap(iniWWFilter.getSectionMap(BaseConstants.PSS_DATA_PATTERN_SECTION_NAME));

			// The isSapJ2ee defaults apply only to pattern strings that no key has set, so
			// configured patterns always take precedence.
			if(isSapJ2ee) {
				//adding to config for SAP J2EE
				if(pagePatternsStr == null)
					pagePatternsStr = I4WebConst.I4W_DEFAULT_SAP_PAGE_PATTENRS_LIST;

				if(componentPatternsStr == null)
					componentPatternsStr = I4WebConst.I4W_DEFAULT_SAP_COMP_PATTENRS_LIST;
			}
	
			// The default check order differs for isSapJ2ee; an order set by a key is kept.
			if(pageCheckOrder == null) {
				pageCheckOrder = (isSapJ2ee?I4WebConst.I4W_DEFAULT_SAP_PAGE_CHECK_ORDER:I4WebConst.I4W_DEFAULT_PAGE_CHECK_ORDER);
			}

			if(Utils.bDebug)
				Utils.logger.fine("Before breaking down to page identification lists: componentExtListStr='" + componentExtListStr + "'" +
					",pageExtListStr='" + pageExtListStr + "'" +
					", pagePatternsStr='" + pagePatternsStr + "'" +
					", componentPatternsStr='" + componentPatternsStr + "'" +
					", PageIdentificationtSeperator='" + pageIdentificationtSeperator + "'" );

			// The lists are lowercased here and returnUriType lowercases the URI, which makes
			// extension and pattern checks case-insensitive. The arrays are built only after every
			// section has been read, so where the separator key sits in the file does not matter.
			componentExtArray = Utils.createExtTable( componentExtListStr.toLowerCase(), pageIdentificationtSeperator );
			pageExtArray = Utils.createExtTable( pageExtListStr.toLowerCase(), pageIdentificationtSeperator );
			
			// When the string is null, the existing pattern array is left as it is rather than
			// cleared.
			if(pagePatternsStr != null)
				pagePatternsArray = Utils.createPattenrsTable(pagePatternsStr.toLowerCase(), pageIdentificationtSeperator);
			if(componentPatternsStr != null)
				componentPatternsArray = Utils.createPattenrsTable(componentPatternsStr.toLowerCase(), pageIdentificationtSeperator);

			listIgnoreFilesList = Utils.createIgnoreFilesTable( ignoreFiles );
			vecResHeadersTable = Utils.createResHeadersTable( resHeadersList );
			
			// append file separator to the i3root.
			if (( 0 != i3Root.length() ) &&  ( i3Root.charAt( i3Root.length()-1 ) != File.separatorChar ))
				i3Root += File.separator;

			// Treats both null and "" as unset before falling back to the default encoding.
			if(doURLTranslation && (null == encoding || encoding.equals(""))) {
				encoding = StringConversionUtils.getDefaultEncoding();
			}
			
		} catch ( Exception e ){ 
			Utils.logger.log(Level.SEVERE, "Got Exception in GetConfigurationFromFile", e);
		}
		return rc;
	}

	/**
	 * Initialize Instance ID, Instance name and I3Root from System Properties.
	 */
	public void loadConfigurationFromSystemProperties() {
		
		String instanceNameProp = null;
		String instanceIdProp = null;
		String i3rootProp = null;
		
		try {
			 instanceNameProp = System.getProperty(BaseConstants.PSS_INSTANCE_NAME_TXT);
			 instanceIdProp = System.getProperty(BaseConstants.PSS_INSTANCE_ID_TXT);
			 i3rootProp = System.getProperty(BaseConstants.PSS_I3_ROOT_TXT);
		} catch (Exception e) {
			Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Init : Exception reading the system properties for instanceId, InstanceName and I3Root.", e);
		}
		
    	if ((instanceNameProp != null) && (instanceNameProp.length() > 0)){
    		instanceName = instanceNameProp;
    		Utils.logger.info("Init : took the PssInstanceName from the sysProperty: " + instanceNameProp);
    	}
    		
    	if ((instanceIdProp != null) && (instanceIdProp.length()>0)){
    		try {
	    		// The string is stored before parsing, so a non-numeric id keeps its text in
	    		// instanceIdStr while instanceID keeps its previous value.
	    		instanceIdStr = instanceIdProp;
	    		instanceID = Long.parseLong(instanceIdProp);
	    		
	    		Utils.logger.info("Init : took the PssInstanceID from the sysProperty: " + instanceIdProp);
    		} catch (NumberFormatException e){
    			Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Init : Error taking the PssInstanceID from the sysProperty: " + instanceIdProp, e);
    		}
    	}
    		
    	if ((i3rootProp != null) && (i3rootProp.length()>0)){
    		i3Root = i3rootProp;
    		// append file separator to the i3root.
			if (( 0 != i3Root.length() ) &&  ( i3Root.charAt( i3Root.length()-1 ) != File.separatorChar ))
				i3Root += File.separator;
			
			Utils.logger.info("Init : took the instanceName from the sysProperty: " + i3rootProp);
    	}
    	
    	setInstanceFolder();
	}

			
	/**
	 * Uses the instance id when there is one, otherwise the name: an instanceIdStr of "" or "0"
	 * gives instanceName, and "12" gives "12".
	 */
	private void setInstanceFolder() {
		if ((instanceIdStr.length() == 0)|| ("0".equals(instanceIdStr)))
			instanceFolder = instanceName;
		else
			instanceFolder = instanceIdStr;	
	}

	/**
	 * Parse all configuration parameters from FilterConfig.
	 */
	public void loadConfigurationFromFilterConfig( FilterConfig filterConfig ){
        
        if(Utils.bDebug) {
        	Utils.logger.fine("Loading Init Params");
        }
        
        try{
            Enumeration e = filterConfig.getInitParameterNames();
            // Iterating init parameters and parse their values
            while( e.hasMoreElements() ) {
                String name = (String)e.nextElement();
                String value = filterConfig.getInitParameter( name );
                SetCfgParamFromKey( name, value );
            }

			// append file separator to the i3root.
			if ( i3Root != null && ! i3Root.endsWith( File.separator ) )
				i3Root += File.separator;
			
			setInstanceFolder();
			
		}catch ( Exception e ){
			Utils.logger.log(Level.SEVERE, "Exception in loadConfigurationFromFilterConfig()", e);
        }
        
        if(Utils.bDebug) {
        	Utils.logger.fine("Finished Loading Params");
        }
        
	}

	/**
	 * Logs the filter configuration information as a string with new-line
	 * characters
	 */
	public void Dump() {

		StringBuffer s = new StringBuffer();

		s.append( "\n----------------------------------------------\n" );
		s.append( "|        Precise Filter Configuration        |\n" );
		s.append( "----------------------------------------------\n" );
		s.append( "Filter version : " + I4WVersion.I4W_PRODCUT_VERSION + "\n" );
		s.append( "Filter status : " + ( isActive ? "on" : "off" ) + "\n" );
		s.append( "Trace : '" + ( (Utils.bDebug ) ? "on" : "off" ) + "'\n" );
		// Prints "(pseudo)" only when client side is on but real client side support is off.
		s.append( "Client side : " + ( hasClientSide ? "on" : "off" ) + ( !hasClientSide || hasRealClientSide ? "\n" : " (pseudo)\n" ) );
		s.append( "Correlation : " + ( isCorrelation ? "on" : "off" ) + "\n" );
		s.append( "Correlation method : " + getCorrelationMethodString() + "\n" );
		s.append( "Instance ID : '" + instanceIdStr + "'\n" );
		s.append( "Session cookie name : '" + ( sessionCookieName != null ? sessionCookieName : "n/a" ) + "'\n" );
		s.append( "I4W cookie name : '" + ( i4WebUIDCookie != null ? i4WebUIDCookie : "n/a" ) + "'\n" );
		s.append( "Max I4W cookie length : '" + maxI4WebCookieSize + "'\n" );
		if(componentExtArray != null)
			s.append( "Component Extensions list : '" + Utils.extTableAsString(componentExtArray, pageIdentificationtSeperator) + "'\n" );
		else
			s.append( "Component Extensions list : 'n/a'\n" );
		if(pageExtArray != null)
			s.append( "Page Extensions list : '" + Utils.extTableAsString(pageExtArray, pageIdentificationtSeperator) + "'\n" );
		else
			s.append( "Page Extensions list : 'n/a'\n" );
		if(pagePatternsArray != null)
			s.append( "Page Patterns List : '" + Utils.pattenArrayAsString(pagePatternsArray, pageIdentificationtSeperator) + "'\n" );
		else
			s.append( "Page Patterns List : 'n/a'\n" );
		if(componentPatternsArray != null)
			s.append( "Component Patterns List : '" + Utils.pattenArrayAsString(componentPatternsArray, pageIdentificationtSeperator) + "'\n" );
		else
			s.append( "Component Patterns List : 'n/a'\n" );
		if(pageCheckOrder != null)
			s.append( "Page Check Order : '" + Utils.extTableAsString(pageCheckOrder, ",") + "'\n" );
		else
			s.append( "Page Check Order : 'n/a'\n" );
		s.append( "Ignore files list : '" + ( listIgnoreFilesList != null ? listIgnoreFilesList.toString() : "n/a" ) + "'\n" );
		s.append( "URL translation : " + ( doURLTranslation ? "on" : "off" ) + " (encoding=" + encoding+")\n");
		s.append( "Configuration file : '" + ( configFilePath != null ? configFilePath : "n/a" ) + "'\n" );
		s.append( "Restart file : '" + ( restartFileName != null ? restartFileName : "n/a" ) + "'\n" );
		s.append( "I3 root : '" + ( i3Root != null ? i3Root : "n/a" ) + "'\n" );
		
		// When the transaction is not collected in the server, a line is printed only for the DOM
		// type; otherwise nothing is printed.
		if(isUserDefinedTranCollectedInServer)
			s.append("User Defined Transaction :" + customCollectionTypeAsString(userDefinedTransactionType) + " name = '" + userDefinedTransactionKey + "' display mode = '" + I4WebConstNew.getUserDefinedDisplayModeAsString(userDefinedTransactionDisplayMode) + "'\n");
		else if(userDefinedTransactionType == I4WebConstNew.CUSTOM_COLLECTION_DOM)
			s.append("User Defined Transaction : Collected by client side\n");
		
		if(customCollectedClientIpType != I4WebConst.CUSTOM_COLLECTION_NON)
			s.append("Custom Collected Client ip : " + customCollectionTypeAsString(customCollectedClientIpType) + " name = '" + customCollectedClientIpKey + "'\n");
		
		s.append("User collection method : " + convertUserCollectionNumToStr(userCollectionMode) + "\n");
		if(userCollectionMode == BaseConstants.USER_COLLECTION_MODE_USER_DEFINED) {
			s.append("User collection type : " + customCollectionTypeAsString(customCollectedUserType) + "\n");
			s.append("User collection key : " + customCollectedUserKey + "\n");
		}
		
		s.append("Webgarden : " + (isWebgarden?"on":"off") + "\n");
		s.append("Smartlink Coloring : " + (isSmartlinkStcEnabled?"on":"off") + "\n");

		s.append("STS Enabled : " + (isSTSEnabled?"yes":"no") + "\n");
		
		// user.dir is read defensively because System.getProperty can throw; if it fails, the line
		// shows "n/a".
		String userDir = null;
		try {
			userDir = System.getProperty( "user.dir" );
		} catch ( Exception e ) {}
        
		s.append( "Current dir : '" + ( userDir != null ? userDir : "n/a" ) + "'\n" );
		s.append( "----------------------------------------------\n" );
		s.append( "\n" );

		Utils.logger.info(s.toString());
	}

	/**
	 * Maps a collection type to a label; CUSTOM_COLLECTION_NON and any unknown type give null,
	 * which string concatenation prints as "null".
	 */
	private final static String customCollectionTypeAsString(int customCollectedFieldType) {
	    switch(customCollectedFieldType) {
	    	case I4WebConst.CUSTOM_COLLECTION_NON : return null;
	    	case BaseConstants.CUSTOM_COLLECTION_PARAM : return "Parameter";
	    	case BaseConstants.CUSTOM_COLLECTION_REQ_HEADER : return "Request header";
	    	case BaseConstants.CUSTOM_COLLECTION_COOKIE : return "Cookie";
	    }
	    return null;
	}

	/**
	 * Matches the three type names case-insensitively; any other text, including null, gives
	 * CUSTOM_COLLECTION_INVALID.
	 */
	private final static int customCollectionTypeAsNum(String customCollectedFieldTypeStr) {
	    if(BaseConstants.CUSTOM_COLLECTION_TYPE_COOKIE.equalsIgnoreCase(customCollectedFieldTypeStr))
	    	return BaseConstants.CUSTOM_COLLECTION_COOKIE;
	    else if(BaseConstants.CUSTOM_COLLECTION_TYPE_REQ_HEADER.equalsIgnoreCase(customCollectedFieldTypeStr))
	    	return BaseConstants.CUSTOM_COLLECTION_REQ_HEADER;
	    else if(BaseConstants.CUSTOM_COLLECTION_TYPE_URL_PARAMETER.equalsIgnoreCase(customCollectedFieldTypeStr))
	    	return BaseConstants.CUSTOM_COLLECTION_PARAM;
	    return BaseConstants.CUSTOM_COLLECTION_INVALID;
	}

	/**
	 * Builds an HTML status page. The heading shows the filter state and the collector's last
	 * error (highlighted red when there is one), followed by one line per setting.
	 */
	public String htmlDump(String sWebServerInfo) {

		String out = "";
		out += "<H1>Precise for Web Filter is : <b>"+ (isActive ? "On":"Off") + "</b></H1>";

		// The collector comes from CollectorLoader, and its last error decides whether the heading
		// says "OK" or shows the error.
		ICollector collector = CollectorLoader.getCollectorInstance();
		String lastError = collector.getLastError();
		String errMsg = lastError == null ? null :
			"<span style='background-color: red'>" +lastError+ "</span>";
		
		out += "<H2>Reporting thread connection status : <b>" +
			 ( errMsg == null ? "OK" : errMsg ) + "</b>" +
			 "</H2><hr><br>";

		out += "Filter version: <b>" + I4WVersion.I4W_PRODCUT_VERSION + "</b><br>";
		out += "Web Server : <b>"+(sWebServerInfo != null ? sWebServerInfo : "n/a")+"</b><br>";
		out += "Client side : <b>"+( hasClientSide ? "on" : "off" ) + ( !hasClientSide || hasRealClientSide ? "" : " (pseudo)" ) + "</b><br>";
		out += "Correlation : <b>"+( isCorrelation ? "on" : "off" )+"</b><br>";
		out += "Correlation method: <b>" + getCorrelationMethodString() + "</b><br>";

		// The trace link shows the current state and points to the opposite action: while tracing
		// is on, the word "on" links to i4web_trace_off. Clicking the label "Trace" goes to
		// i4web_log.
		out += "<span onclick='location.replace(\"i4web_log\")'>Trace : </span>"+"<B onclick='location.replace(\"i4web_trace_"+
			 (Utils.bDebug ? "off\")'>on</B><br> " : "on\")'>off</B><br> ");//i4web_trace_off for on dor this time
		out += "Instance Name : <b>'"+( instanceName != null ? instanceName : "n/a" )+"'</b><br>";
		out += "Instance ID : <b>"+ instanceIdStr +"</b><br>";
		out += "Session Cookie Name : <b>'"+( sessionCookieName != null ? sessionCookieName : "n/a")+"'</b><br>";
		out += "I4Web Cookie Name : <b>'"+( i4WebUIDCookie != null ? i4WebUIDCookie : "n/a" )+"'</b><br>";
		out += "Max I4Web Cookie Size : <b>"+(maxI4WebCookieSize)+"</b><br>";
		if(componentExtArray != null)
			out += "Component Extension List : <b>'"+ Utils.extTableAsString(componentExtArray, pageIdentificationtSeperator)+"'</b>"+"<br>";
		else
			out += "Component Extension List : <b>'n/a'</b>"+"<br>";
		if(pageExtArray != null)
			out += "Page Extension List : <b>'"+ Utils.extTableAsString(pageExtArray, pageIdentificationtSeperator)+"'</b>"+"<br>";
		else
			out += "Extension List : <b>'n/a'</b>"+"<br>";
		if(pagePatternsArray != null)
			out += "Page Patterns List : <b>'"+ Utils.pattenArrayAsString(pagePatternsArray, pageIdentificationtSeperator)+"'</b>"+"<br>";
		else
			out += "Page Patterns List : <b>'n/a'</b>"+"<br>";
		if(componentPatternsArray != null)
			out += "Component Patterns List : <b>'"+ Utils.pattenArrayAsString(componentPatternsArray, pageIdentificationtSeperator)+"'</b>"+"<br>";
		else
			out += "Component Patterns List : <b>'n/a'</b>"+"<br>";
		if(pageCheckOrder != null)
			out += "Page Check Order : <b>'"+ Utils.extTableAsString(pageCheckOrder, ",")+"'</b><br>";
		else
			out += "Page Check Order : <b>'n/a'</b><br>";
		out += "Ignore files list : <b>'"+( listIgnoreFilesList != null ? listIgnoreFilesList.toString() : "n/a" )+"'</b><br>";
		out += "URL translation : <b>"+( doURLTranslation ? "on" : "off" ) + " (encoding=" + encoding+") </b>"+"<br>";
		out += "Configuration File : <b>'"+( configFilePath != null ? configFilePath : "n/a" )+"'</b>"+"<br>";
		out += "Restart File : <b>'"+( restartFileName != null ? restartFileName : "n/a" )+"'</b>"+"<br>";
		out += "I3 root : <b>'"+( i3Root != null ? i3Root : "n/a" )+"'</b>"+"<br>";

		String userDir = null;
		try {
			userDir = System.getProperty( "user.dir" );
		} catch ( Exception e ) {}

        out += "Current dir : <b>'"+( userDir != null ? userDir : "n/a" )+"'</b>"+"<br>";
		
        out += "Webgarden : <b>" + (isWebgarden?"on":"off") + "</b><br>";
        out += "SmartLink Coloring : <b>" + (isSmartlinkStcEnabled?"on":"off") + "</b><br>";
        out += "Is Siebel App : <b>" + (isSiebelApp?"true" : "false") + "</b><br>";
        out += "Is Sap J2ee : <b>" + (isSapJ2ee?"true" : "false") + "</b><br>";
        out += "Is Peoplesoft 8.5x : <b>" + (isPeoplesoft85x?"true" : "false") + "</b><br>";

        if(isUserDefinedTranCollectedInServer)
        	out += "User Defined Transaction : <b>" + customCollectionTypeAsString(userDefinedTransactionType) + " name = '" + userDefinedTransactionKey + "' display mode = '" + I4WebConstNew.getUserDefinedDisplayModeAsString(userDefinedTransactionDisplayMode) + "'</b>"+"<br>";
        else if(userDefinedTransactionType == I4WebConstNew.CUSTOM_COLLECTION_DOM)
			out += "User Defined Transaction : <b>Collected by client side</b><br>";
        
        out += "User collection method : <b>" + convertUserCollectionNumToStr(userCollectionMode) + "</b><br>";
		if(userCollectionMode == BaseConstants.USER_COLLECTION_MODE_USER_DEFINED) {
			out += "User collection type : <b>" + customCollectionTypeAsString(customCollectedUserType) + "</b><br>";
			out += "User collection key : <b>" + customCollectedUserKey + "</b><br>";
		}
		
		out += "Collect post parameters : <b>"+ collectPostParams + "</b><br>";
		
		int port = collector.getPort();
		
		// A port of -1 from the collector suppresses the collector address line.
		if(port != -1) {
			out += "Reporting thread collector : <b>127.0.0.1:" + port + "</b>"+"<br>";
		}
		
		out += "Reporting thread long reconnect timeout : <b>" + collectorSettings.reconnectLongTimeout + "ms</b>"+"<br>";
		out += "Reporting thread short reconnect timeout : <b>" + collectorSettings.reconnectShortTimeout + "ms</b>"+"<br>";
		out += "Reporting thread short reconnect tries : <b>" + collectorSettings.shortReconnectTries + "</b>"+"<br>";
		out += "Reporting thread flush timeout : <b>" + collectorSettings.flushTimeout + " seconds</b>"+"<br>";
		out += "Reporting thread number of buffers in queue : <b>" + collectorSettings.queueBufNum + "</b>"+"<br>";
		out += "Reporting thread size of buffer in queue : <b>" + collectorSettings.queueBufSize + " bytes</b>"+"<br>";
		
		return out;
	}

	//--------------------------------  Private Members -------------------------------//
	private void GetIniParams( IniManager ini, String sSectionName ) {
		String[] arrKeys = ini.getAllSectionKeys( sSectionName );

        if ( arrKeys != null ) {
            for ( int i = 0; i< arrKeys.length; i++ ) {
                String name = arrKeys[ i ];
                String value = ini.getKeyValue( sSectionName, arrKeys[ i ]);
                SetCfgParamFromKey( name, value );
            }
        }
    }

    /**
     * Matches the key name case-insensitively against each known name and applies the value to the
     * matching field; unknown keys, and any null name or value, are ignored. The early returns
     * only skip the rest of the chain, which has no shared trailing code, so they behave like the
     * other branches.
     */
    private void SetCfgParamFromKey( String sKeyName, String sKeyValue ) {

        if ( ( null != sKeyName ) && ( null != sKeyValue ) ) {
        	
                if ( sKeyName.equalsIgnoreCase( BaseConstants.PSS_FILTER_TRACE_TXT ) ||
					 sKeyName.equalsIgnoreCase( I4WebConst.PSS_FILTER_TRACE_OLD_TXT )) {
                    // These flags are only ever set to true: "1" or a case-insensitive "true" sets
                    // them, and any other value leaves the current value, so a later "0" cannot
                    // turn them off.
                    if ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"))
		                {
		                	Utils.bDebug = true;
		                    DumpIniParam(sKeyName, sKeyValue);
		                }
				} else if( sKeyName.equalsIgnoreCase(BaseConstants.PSS_CORRELATION_MODE_TXT)){
                    if ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"))
		                {
		            		isCorrelation = true;
		                    DumpIniParam(sKeyName, sKeyValue );
		                }
		        }else if( sKeyName.equalsIgnoreCase(BaseConstants.PSS_HAS_CLIENT_SIDE_TXT)){
                    if ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"))
		                {
		            		hasClientSide = true;
		                    DumpIniParam(sKeyName, sKeyValue );
		                }
		        }else if( sKeyName.equalsIgnoreCase(BaseConstants.PSS_HAS_REAL_CLIENT_SIDE_TXT)){
                    if ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"))
		                {
		            		hasRealClientSide = true;
		                    DumpIniParam(sKeyName, sKeyValue );
		                }
		        } else if (sKeyName.equalsIgnoreCase(I4WebConstNew.REG_CORRELATION_METHOD)) {
		        	// The comparison is exact and case-sensitive; any value other than the
		        	// no-cookie or client-cookie name selects the server-cookie method.
		        	if (sKeyValue.equals(I4WebConstNew.REG_CORRELATION_METHOD_NO_COOKIE))
			        	correlationMethod = I4WebConstNew.CORRELATION_METHOD_NO_COOKIE;
		        	else if (sKeyValue.equals(I4WebConstNew.REG_CORRELATION_METHOD_CLIENT_COOKIE))
			        	correlationMethod = I4WebConstNew.CORRELATION_METHOD_CLIENT_COOKIE;
		        	else
			        	correlationMethod = I4WebConstNew.CORRELATION_METHOD_SERVER_COOKIE;
		        	
                    DumpIniParam(sKeyName, sKeyValue );
		        	return;
		        } else if (sKeyName.equalsIgnoreCase(BaseConstants.REG_MAX_TIME_TO_KEEP_RECORDS_MS)) {
		        	// A value that is not an int keeps the previous limit, but the raw text is
		        	// still logged as the setting.
		        	try {
		        		maxTimeToKeepRecordsMs = Integer.parseInt(sKeyValue);
		        	} catch (Exception e) {
		        		Utils.logger.warning("Init : Error Setting '" + sKeyName + "' to '" + sKeyValue + "'");
		        	}
                    DumpIniParam(sKeyName, sKeyValue );
		        	return;
		        } else if (sKeyName.equalsIgnoreCase(BaseConstants.REG_MAX_NUMBER_OF_RECORDS)) {
		        	try {
		        		maxNumberOfRecords = Integer.parseInt(sKeyValue);
		        	} catch (Exception e) {
		        		Utils.logger.warning("Init : Error Setting '" + sKeyName + "' to '" + sKeyValue + "'");
		        	}
                    DumpIniParam(sKeyName, sKeyValue );
		        	return;
		        } else if( sKeyName.equalsIgnoreCase(I4WebConst.PSS_WEB_DISABLE_CORRELATION_TXT)){
                    // Can only clear isCorrelation; a later correlation-mode key with "1" or
                    // "true" sets it again.
                    if ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"))
		                {
		            		isCorrelation = false;
		                    DumpIniParam(sKeyName, sKeyValue );
		                }
		        }else if( sKeyName.equalsIgnoreCase( BaseConstants.PSS_INSTANCE_NAME_TXT ) ||
                          sKeyName.equalsIgnoreCase( I4WebConst.PSS_PIPE_NAME_TXT)){
                    instanceName = sKeyValue;
                    DumpIniParam(sKeyName, instanceName );
				}else if( ( System.getProperty( "os.name" ).toLowerCase().indexOf( "win" ) == -1 ) &&
                         ( sKeyName.equalsIgnoreCase( BaseConstants.PCS_SHM_DIR_TXT ) ) ){
                    pipePath = sKeyValue;
                    if ( pipePath.length() > 0 && pipePath.charAt( pipePath.length()-1 ) != File.separatorChar )
                        pipePath += File.separatorChar;
					DumpIniParam(sKeyName, sKeyValue );
                }else if( sKeyName.equalsIgnoreCase( BaseConstants.PSS_I3_ROOT_TXT )){
                    // i3Root has been already assigned before
                    if ( i3Root.length() == 0 )     
                        i3Root = sKeyValue;
                    DumpIniParam(sKeyName, i3Root );
				}else if( sKeyName.equalsIgnoreCase( BaseConstants.WEB_PARAMETER_DELIMITERS )){
	                parameterDelimiters = sKeyValue;
	                DumpIniParam(sKeyName, sKeyValue );
                }else if( sKeyName.equalsIgnoreCase( BaseConstants.WEB_COLLECT_POST_PARAMS)){
                    collectPostParams = getBoolean(sKeyValue);
                    DumpIniParam(sKeyName, sKeyValue );
                }else if( sKeyName.equalsIgnoreCase( BaseConstants.PSS_SESSION_COOKIE_TXT ) ||
                		   sKeyName.equalsIgnoreCase( I4WebConst.PSS_SESSION_COOKIE_OLD_TXT ) ){
                    sessionCookieName = sKeyValue;
                    DumpIniParam(sKeyName, sKeyValue );
                }else if( sKeyName.equalsIgnoreCase( BaseConstants.PSS_MAX_I4W_COOKIE_SIZE_TXT )){
                	// A value that does not parse, or is not positive, is ignored without a
                	// warning. A value above WEB_MAX_I4W_COOKIE_SIZE is logged and ignored; for
                	// example, "0" and "abc" both give n=0 and change nothing.
                	int n;
                	try {
                		n = Integer.parseInt(sKeyValue);
                } catch ( Exception e ){
                		n = 0;
                }
                if(n>0){
                	if(n>I4WebConst.WEB_MAX_I4W_COOKIE_SIZE){
                			Utils.logger.warning("Init : 'PssMaxI4WCookieSize' value (" + sKeyValue + ") is bigger than '" + I4WebConst.WEB_MAX_I4W_COOKIE_SIZE + "'. Ignoring.");
                			return;
                	}
                	maxI4WebCookieSize = n;
                    DumpIniParam(sKeyName, sKeyValue );
                }
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_INSTANCE_ID_TXT)){
                // Ids longer than 30 characters are rejected before parsing; BigInteger.longValue
                // keeps only the low 64 bits of the parsed value.
                if(sKeyValue.length() > 30) {
					Utils.logger.warning("Init : 'PssInstanceID' value (" + sKeyValue + ") is longer than 30 digits. Ignoring.");
					return;
				}
                instanceIdStr = sKeyValue;

                long n;
                try {
                n = new BigInteger(sKeyValue).longValue();
						} catch ( Exception e ){
                n = 0;
            }

                // When the parsed id is 0 (unparseable text or "0"), instanceIdStr keeps the raw
                // text and instanceID is unchanged. Otherwise the existing non-zero instanceID
                // wins, and instanceIdStr and the smart-link prefix are rewritten from it.
                if(0L != n) {
                	if(instanceID == 0L) {
                		instanceID = n;
                	}
                	instanceIdStr = Utils.bigIntToString(instanceID);
                    smartLinkColoringInstanceIdPrefix = "-" + instanceIdStr + ":";
                    DumpIniParam(sKeyName, instanceIdStr);
                }
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_RES_HEADERS_LIST_TXT)){
                // Appends rather than replaces: with a starting value s, keys "A" and then "B"
                // give s + ";A;B".
                resHeadersList = resHeadersList + ";" + sKeyValue;
                DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_COMP_EXT_LIST_TXT)){
                componentExtListStr = sKeyValue;
                DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_PAGE_EXT_LIST_TXT)){
                pageExtListStr = sKeyValue;
                DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_PAGE_PATTERNS_LIST_TXT)) {
                    pagePatternsStr = sKeyValue;
                    DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_COMP_PATTERNS_LIST_TXT)) {
                    componentPatternsStr = sKeyValue;
                    DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_PAGE_CHECK_ORDER_TXT)) {
                    // Split on commas without trimming; returnUriType compares each entry exactly
                    // and case-sensitively, so an entry with surrounding spaces never matches.
                    pageCheckOrder = sKeyValue.split(",");
                    DumpIniParam(sKeyName, sKeyValue );
                }else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_EXT_LIST_SEPARATOR_TXT )){
                pageIdentificationtSeperator  = sKeyValue;
                DumpIniParam(sKeyName, sKeyValue );
                }else if( sKeyName.equalsIgnoreCase( BaseConstants.PSS_IGNORE_FILES_TXT ) ||
                              sKeyName.equalsIgnoreCase( I4WebConst.PSS_IGNORE_FILES_OLD_TXT )){
                ignoreFiles = sKeyValue;
                DumpIniParam(sKeyName, sKeyValue);
            }else if( sKeyName.equalsIgnoreCase(BaseConstants.PSS_IGNORE_CONF_FILE_TXT)) {
                ignoreConfFile = getBoolean(sKeyValue);
                DumpIniParam(sKeyName, sKeyValue);
            }else if( sKeyName.equalsIgnoreCase(BaseConstants.PSS_FILTER_ENCODING_NAME_TXT)) {
	                encoding = sKeyValue;
	                DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_FILTER_USE_ENCODING_TXT)) {
                    doURLTranslation = getBoolean(sKeyValue);
                    DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_TRAN_COOKIE_CONF)) {
	                userDefinedTransactionType = BaseConstants.CUSTOM_COLLECTION_COOKIE;
	                userDefinedTransactionKey = sKeyValue;
	            	isUserDefinedTranCollectedInServer = I4WebConstNew.isUserDefinedCollectedInServer(userDefinedTransactionType);
	                DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_TRAN_PARAM_CONF)) {
	                userDefinedTransactionType = BaseConstants.CUSTOM_COLLECTION_PARAM;
	                userDefinedTransactionKey = sKeyValue;
	            	isUserDefinedTranCollectedInServer = I4WebConstNew.isUserDefinedCollectedInServer(userDefinedTransactionType);
	                DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_TRAN_HEADER_CONF)) {
	                userDefinedTransactionType = BaseConstants.CUSTOM_COLLECTION_REQ_HEADER;
	                userDefinedTransactionKey = sKeyValue;
	            	isUserDefinedTranCollectedInServer = I4WebConstNew.isUserDefinedCollectedInServer(userDefinedTransactionType);
	                DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_TRAN_DOM_CONF)) {
	                userDefinedTransactionType = I4WebConstNew.CUSTOM_COLLECTION_DOM;
	                userDefinedTransactionKey = sKeyValue;
	            	isUserDefinedTranCollectedInServer = I4WebConstNew.isUserDefinedCollectedInServer(userDefinedTransactionType);
	                DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_TRAN_DISPLAY_MODE)) {
				// Only the override name changes the display mode; any other value leaves the
				// current mode, which is then logged in text form.
				if(sKeyValue.equalsIgnoreCase(I4WebConstNew.USER_DEFINED_MODE_OVERRIDE_STR))
					userDefinedTransactionDisplayMode = I4WebConstNew.USER_DEFINED_MODE_OVERRIDE;
				DumpIniParam(sKeyName, I4WebConstNew.getUserDefinedDisplayModeAsString(userDefinedTransactionDisplayMode));
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.USER_DEFINED_CLIENT_IP_COOKIE_NAME)) {
				customCollectedClientIpType = BaseConstants.CUSTOM_COLLECTION_COOKIE;
				customCollectedClientIpKey = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.USER_DEFINED_CLIENT_IP_PARAMETER_NAME)) {
				customCollectedClientIpType = BaseConstants.CUSTOM_COLLECTION_PARAM;
				customCollectedClientIpKey = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.USER_DEFINED_CLIENT_IP_REQ_HEADER)) {
					customCollectedClientIpType = BaseConstants.CUSTOM_COLLECTION_REQ_HEADER;
				customCollectedClientIpKey = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.USER_COLLECTION_METHOD_KEY)){
				// An invalid setting resets all three user collection fields to their defaults
				// instead of leaving them partly set.
				try {
					parseUserCollectionSettings(sKeyValue);
				} catch (Exception ex) {
					Utils.logger.severe("Init : Error parsing user collection settings:" + ex.getMessage() + ", using default settings");
					setUserCollectionDefaults();
				}
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.SERVER_TYPE_TXT)) {
				// Only sets isSapJ2ee to true; any other server type leaves the flag as it is.
				if (BaseConstants.SERVER_TYPE_SAP_J2EE_STR.equalsIgnoreCase(sKeyValue))
					isSapJ2ee = true;
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_APPLICATION)) {
				if (BaseConstants.APP_TYPE_SIEBEL.equalsIgnoreCase(sKeyValue)) {
					isSiebelApp = true;
				} else if (BaseConstants.APP_TYPE_PEOPLESOFT.equalsIgnoreCase(sKeyValue)) {
					isPeoplesoftApp = true;
				}
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_APPLICATION_VERSION)){
				appVersion = sKeyValue;
				DumpIniParam(sKeyName, sKeyValue);
			}else if (sKeyName.equalsIgnoreCase(BaseConstants.PSS_AUTHORIZED_IPS)) {
				//add ',' to make exact matching routine easy
				authorizedIps = "," + sKeyValue + ",";
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_WEB_WEBGARDEN)) {
				isWebgarden = getBoolean(sKeyValue);
				DumpIniParam(sKeyName, sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_WEB_WEBGARDEN_SAMPLING)) {
				// A non-numeric value falls back to WEB_GARDEN_SAMPLING_INTERVAL instead of
				// keeping the current value.
				webgardenSampling = getInt(sKeyValue, WEB_GARDEN_SAMPLING_INTERVAL);
			}else if(sKeyName.equalsIgnoreCase("PssFilterDoCollectorSettings")){
				doCollectionSettings = getBoolean(sKeyValue);
			}else if(sKeyName.equalsIgnoreCase("PssFilterDoDataPatterns")){
				doDataPatterns = getBoolean(sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_SMARTLINK_STC_ENABLED)){
				isSmartlinkStcEnabled = getBoolean(sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_SMARTLINK_STC_DETAILED)){
				smartLinkColoringPrefix = getBoolean(sKeyValue) ? "D" : "S";
			}else if(sKeyName.equalsIgnoreCase("PssFilterDoLocations")){
				doLocations = getBoolean(sKeyValue);
			}else if(sKeyName.equalsIgnoreCase("PssSTSEnabled")){
				isSTSEnabled = getBoolean(sKeyValue);
			}else if(sKeyName.equalsIgnoreCase(BaseConstants.PSS_REMOTE_MODE_TXT)) {
				remote = getBoolean(sKeyValue);
			}
        }
    }

	/**
	 * userCollectionMode becomes auto and customCollectedUserType becomes
	 * CUSTOM_COLLECTION_INVALID, so Dump prints no user-defined type or key lines.
	 */
	private void setUserCollectionDefaults() {
		userCollectionMode = BaseConstants.USER_COLLECTION_MODE_AUTO;
		customCollectedUserType = BaseConstants.CUSTOM_COLLECTION_INVALID;
		customCollectedUserKey = null;
	}

	/**
	 * Indexes USER_COLLECTION_MODE directly, so num must be a valid index; -1 from
	 * convertUserCollectionToNum would throw ArrayIndexOutOfBoundsException.
	 */
	public final static String convertUserCollectionNumToStr(int num) {
		return BaseConstants.USER_COLLECTION_MODE[num];
	}

	/**
	 * Returns the case-insensitive position of the name in USER_COLLECTION_MODE, or -1 when no
	 * entry matches.
	 */
	public final static int convertUserCollectionToNum(String userCollectionStr) {
		for (int i=0; i<BaseConstants.USER_COLLECTION_MODE.length; i++){
			if (BaseConstants.USER_COLLECTION_MODE[i].equalsIgnoreCase(userCollectionStr))
				return i;
		}
		return -1;
	}

	/**
	 * Splits the value with USER_COLLECTION_SEPERATOR_REGEXP into mode, type and key tokens. Only
	 * the mode is needed unless it is user-defined, which needs exactly three tokens and a valid
	 * type. Failures throw after userCollectionMode may already hold -1, so the caller must reset
	 * defaults; a null or empty string changes nothing.
	 */
	private void parseUserCollectionSettings(String userCollectionSettingsString) throws Exception {
		if(userCollectionSettingsString == null || "".equals(userCollectionSettingsString))
			return;
		
		String[] varaibles = userCollectionSettingsString.split(BaseConstants.USER_COLLECTION_SEPERATOR_REGEXP);
		userCollectionMode = convertUserCollectionToNum(varaibles[0]);
		if (userCollectionMode == -1)
			throw new Exception("illegal user collection method - '" + varaibles[0] +"', in string '" + userCollectionSettingsString + "'");
		Utils.logger.config("Init : Setting user collection method to '" + varaibles[0] + "'");
		if(BaseConstants.USER_COLLECTION_MODE_USER_DEFINED == userCollectionMode) {
			if(varaibles.length != 3)
				throw new Exception("illegal 'user defined server' method - not enough parameters in '"+ userCollectionSettingsString+"'");
			String type = varaibles[1];
			customCollectedUserType = customCollectionTypeAsNum(type);
			if(customCollectedUserType == BaseConstants.CUSTOM_COLLECTION_INVALID)
				throw new Exception("Invalid custom user collection type - '" + type + "'");
			customCollectedUserKey = varaibles[2];
			Utils.logger.config("Init 'user defined server' method: type=" + type + ", collect=" + customCollectedUserKey);
		}
	}
	
	/**
	 * Only "1" or a case-insensitive "true" gives true; "yes" or "on" gives false. The value must
	 * not be null, which SetCfgParamFromKey guarantees.
	 */
	private static boolean getBoolean(String sKeyValue) {
        return ((sKeyValue.equals("1")) || sKeyValue.equalsIgnoreCase("true"));
	}
	
	/**
	 * Returns defVal only for NumberFormatException; a null value also lands there, since
	 * Integer.parseInt(null) throws that exception.
	 */
	private static int getInt(String sKeyValue, int defVal) {
		try {
			return Integer.parseInt( sKeyValue );
		} catch(NumberFormatException e) {
			return defVal;
		}
	}
	
	/**
	 * Logged at CONFIG level, so these lines show up only when the logger allows CONFIG.
	 */
	private void DumpIniParam( String key, String value ) {
		Utils.logger.config("Init : Setting '" + key + "' to '" + value + "'");
	}

	public boolean isAuthorizedIp(String ip) {
		return 	authorizedIps == null ? 
				true : //if no authorized ips is given we allow all
				ip.equals("127.0.0.1") ||
				authorizedIps.indexOf("," + ip + ",") >= 0;
	}
	/**
	 * An inner class, so instances are tied to an enclosing configuration; this class only
	 * allocates the array for it and never creates instances.
	 */
	public class I4WFilterIniCustomHeaderParams{
		String name, type, parm1;
	}
	
	/**
	 * Returns a shallow copy that shares all object fields with this instance; the null branch
	 * runs only if clone throws, which implementing Cloneable prevents for this class.
	 */
	public I4WebFilterConfiguration makeCopy() {
        try {
            return (I4WebFilterConfiguration) clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
	}
	
	/**
	 * Runs one named check against the URI. The name is compared exactly and case-sensitively with
	 * the four list names, and an unknown name gives NO_MATCH. Extension checks use
	 * Utils.endsWithExtension on the lowercased URI; pattern checks use Matcher.find, so a pattern
	 * may match anywhere in the URI, not only the whole string.
	 */
	public final int returnUriType(String checkName, String uri) {//returns 0 - unknown, 1 - page, 2 - component
		
		if(BaseConstants.REG_COMP_EXT_LIST.equals(checkName)) {
			if(componentExtArray != null)
				for(int i = 0; i < componentExtArray.length; i++) {
					if(Utils.endsWithExtension(uri.toLowerCase(), componentExtArray[i]))
						return I4WebConst.COMPONENT_URI;
				}
		} else if(BaseConstants.REG_PAGE_EXT_LIST.equals(checkName)) {
			if(pageExtArray != null)
				for(int i = 0; i < pageExtArray.length; i++) {
					if(Utils.endsWithExtension(uri.toLowerCase(), pageExtArray[i]))
						return I4WebConst.PAGE_URI;
				}
		} else if(BaseConstants.REG_PAGE_PATTERNS_LIST.equals(checkName)) {
			if(pagePatternsArray != null)
				for(int i = 0; i < pagePatternsArray.length; i++) {
					Matcher matcher = pagePatternsArray[i].matcher(uri.toLowerCase());
					if(matcher.find())
						return I4WebConst.PAGE_URI;
				}
		} else if(BaseConstants.REG_COMP_PATTERNS_LIST.equals(checkName)) {
			if(componentPatternsArray != null)
				for(int i = 0; i < componentPatternsArray.length; i++) {
					Matcher matcher = componentPatternsArray[i].matcher(uri.toLowerCase());
					if(matcher.find())
						return I4WebConst.COMPONENT_URI;
				}
		}
		
		return I4WebConst.NO_MATCH;
		
	}

	/**
	 * Maps correlationMethod back to its configuration name; a value outside the three known
	 * constants gives null.
	 */
	public String getCorrelationMethodString() {
		switch (correlationMethod) {
		case I4WebConstNew.CORRELATION_METHOD_SERVER_COOKIE:
			return I4WebConstNew.REG_CORRELATION_METHOD_SERVER_COOKIE;
		case I4WebConstNew.CORRELATION_METHOD_CLIENT_COOKIE:
			return I4WebConstNew.REG_CORRELATION_METHOD_CLIENT_COOKIE;
		case I4WebConstNew.CORRELATION_METHOD_NO_COOKIE:
			return I4WebConstNew.REG_CORRELATION_METHOD_NO_COOKIE;
		default:
			return null;
		}
	}

	public boolean isCorrelationMethodClientCookie() {
		return correlationMethod == I4WebConstNew.CORRELATION_METHOD_CLIENT_COOKIE;
	}

	public boolean isCorrelationMethodServerCookie() {
		return correlationMethod == I4WebConstNew.CORRELATION_METHOD_SERVER_COOKIE;
	}

	public boolean isCorrelationMethodNoCookie() {
		return correlationMethod == I4WebConstNew.CORRELATION_METHOD_NO_COOKIE;
	}

	/**
	 * True for both the no-cookie and client-cookie methods, and false only for the server-cookie
	 * method or an unknown value.
	 */
	public boolean isCorrelationUseUuidMap() {
		return correlationMethod == I4WebConstNew.CORRELATION_METHOD_NO_COOKIE ||
		  correlationMethod == I4WebConstNew.CORRELATION_METHOD_CLIENT_COOKIE;
	}
    
    
	
}
