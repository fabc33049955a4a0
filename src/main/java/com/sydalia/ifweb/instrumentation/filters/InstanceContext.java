/*
 * Keeps one shared context per instrumentation instance, keyed by lower-cased instance id, which
 * decides whether instrumentation is on and which that instance's filters register with.
 * getInstanceContext builds a context on first request: the constructor records server details
 * once for all contexts, resolves the instance directory and status file, reads the initial
 * settings and starts a RestartFileManager watching that file. The manager's fileCreated,
 * fileDeleted and fileUpdated callbacks drive start and stop, which toggle m_started and reload
 * settings. When the last registered filter unregisters, the context stops monitoring and leaves
 * the map. getManagementResponseStr renders status, settings and diagnostics into an HTML
 * template.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.PidJNI;
import com.sydalia.ifweb.Shared.RestartFileManager;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class InstanceContext implements RestartFileManager.FileListener {
	/**
	 * Fallback insertion point for the add-ons table, used when details are requested but the
	 * template has no "<!-- !AddOns! -->" placeholder.
	 */
	private static final String ADD_ONS_COMMENT = "<!-- AddOns -->";

	/**
	 * Maps lower-cased instance id to its context; touched only under the class lock, from the
	 * static synchronized getInstanceContext and the synchronized(getClass()) block in
	 * destroyInstanceContext.
	 */
	private final static HashMap instancesContextMap = new HashMap();

	/**
	 * Null until the first context is built, and the constructor uses that as the signal to
	 * compute serverInfo, serverType, servletApiVer and pid once for every context.
	 */
	static String serverInfo = null;
	static String servletApiVer;
	static int serverType; //1 - Sap, 2 - Oracle/Iplanet 3 - Oracle/non-Iplanet 4 - Sun one
	static String workingDir = System.getProperty("user.dir");
	static String jarPath = Utils.getJARPath(new String[]{Constants.JAR_FILE_NAME, Constants.JAR_FILE_NAME_V87}); //  jar that contain the class

	static int totalinitializedFilterCount = 0;
	static int totalFilterCount = 0;

	/**
	 * Process id from PidJNI, or "NA_" plus a random number from 0 to 98 when PidJNI is
	 * unavailable.
	 */
	static String pid;

	
	private String m_i3InstancePath;
	private final InitParams m_initParams;
	private final File m_startFileHandle;
	/**
	 * Volatile because getSettingsNoStartCheck and getCurrentStartSettings read it without the
	 * object lock, while loadCurrentSettings writes it under that lock.
	 */
	private volatile InstanceStartSettings m_instanceStartSettings = null;
	/**
	 * Written only under the object lock, in loadCurrentSettings and stopNoSync, but read unlocked
	 * by getCurrentStartSettings and getManagementResponseStr.
	 */
	private volatile boolean m_started = false;
	private final String m_managementTplFileName; 
	/**
	 * Set from FilterLogger.getTime after each successful start or stop; null until the first such
	 * change.
	 */
	private String m_filterStatusChangeTime;

	//number of active filters
	private int m_numberOfFilters = 0;
	/**
	 * Guarded by its own monitor rather than the object lock, so the management page can walk it
	 * while start and stop hold the instance lock.
	 */
	private LinkedList m_servletContextList = new LinkedList();
	private final ServletContext m_context;
	private final RestartFileManager m_webgardenManagementThread;
	/**
	 * Settings read at construction; getSettingsNoStartCheck falls back to them until a start has
	 * loaded newer ones.
	 */
	private final InstanceStartSettings m_initSettings;

	private volatile Logger m_globalLog = null;
	
	private InstanceContext(InitParams initParams, ServletContext context) throws Exception {
		
		m_initParams = initParams;
		
		m_context = context;
		
		String i3Root = m_initParams.getI3Root();
		String instanceIdStr = m_initParams.getInstanceIdStr();
		String instanceFolder = m_initParams.getInstanceFolder();
		
		if (serverInfo == null) {
			serverInfo = context.getServerInfo();
			serverType = Utils.determineServerType(serverInfo);
			
			servletApiVer = new StringBuffer().append(context.getMajorVersion()).
							append(".").append(context.getMinorVersion()).toString();

			PidJNI pidJni = PidJNI.getInstance(i3Root, instanceFolder);
			
			if (pidJni != null) {
				pid = pidJni.getPid();
				
			} else {
				// nextInt(99) yields 0 to 98, so the pid looks like "NA_42".
				pid = new StringBuffer().append("NA_").append(new Random().nextInt(99)).toString();
				FilterLogger.printOut(new StringBuffer().append("Unable to retrieve pid (i3root='").append(i3Root).append("'), setting pid to '").append(pid).toString());
				ErrorDB.warn(new StringBuffer().append("Unable to retrieve pid (i3root='").append(i3Root).append("'), setting pid to '").append(pid).append("'").toString());
			}
		}

		
		FilterLogger.printOut("--------------------------------------------------------------");
		FilterLogger.printOut("----------- Precise for Web Instrumentation Filter -----------");
		FilterLogger.printOut("--------------------------------------------------------------");
		FilterLogger.printOut(new StringBuffer().append("Instance '").append(instanceIdStr).append("' Initilaizing...").toString());
		FilterLogger.printOut(new StringBuffer().append("Init params: ").append(m_initParams.toString()).toString());
		
		FilterLogger.printOut("Checking configuration path ...");
		// Must run before the paths below and before m_initSettings, because it sets
		// m_i3InstancePath; if the directory is missing it throws, so no context is built or
		// mapped.
		initConfigurationPath(i3Root, instanceFolder);
		
		// The status file and the management template both live in the instance's etc directory
		// under i3Root.
		String instanceEtcDir = new StringBuffer().append(i3Root).append(File.separator).append(Constants.instanceEtcDir(instanceFolder)).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		String instrDynStatusFileName = new StringBuffer().append(instanceEtcDir).append(Constants.INSTRUMENT_STAT_FILE_NAME).toString(); //$NON-NLS-1$
		m_startFileHandle = new File(instrDynStatusFileName);
		
		m_managementTplFileName = new StringBuffer().append(instanceEtcDir).append(Constants.MANAGEMENT_TEMPLATE_FILE_NAME).toString();		

		FilterLogger.printOut(new StringBuffer().append("Configuration path found at: '").append(m_i3InstancePath).append("'").toString());

		//Printout some info
		FilterLogger.printOut("InstanceContext: initialized:");
		FilterLogger.printOut(new StringBuffer().append("Java Servlet API version = ").append(servletApiVer).toString());
		FilterLogger.printOut(new StringBuffer().append("server info : '").append(serverInfo).append("'").toString());
		FilterLogger.printOut(new StringBuffer().append("Server type = ").append(Utils.serverTypeIntToString(serverType)).toString());
		FilterLogger.printOut(new StringBuffer().append("Context name = ").append(context.getServletContextName()).toString());
		FilterLogger.printOut(new StringBuffer().append("working dir = '").append(workingDir).append("'").toString());
		FilterLogger.printOut(new StringBuffer().append("context.toString() = ").append(context.toString()).toString());
		FilterLogger.printOut(new StringBuffer().append("JVM classpath = '").append(System.getProperty("java.class.path")).append("'").toString());
		FilterLogger.printOut(new StringBuffer().append("Instrument Jar path = '").append(jarPath).append("'").toString());
		FilterLogger.printOut(new StringBuffer().append("status file path = '").append(instrDynStatusFileName).append("'").toString());
		FilterLogger.printOut("--------------------------------------------------------------");
		
		
		FilterLogger.printOut("Reading xml file at initialization..."); //$NON-NLS-1$
		m_initSettings = new InstanceStartSettings(m_i3InstancePath, m_context);
		IConfXml initConfXml = m_initSettings.getConfXml();
		
		// Every later logging call goes through this logger, so it is set before the monitor
		// thread is started and can call back.
		m_globalLog = initConfXml.getGlobalLog();
		
		
		//create & start the fs manager thread
		m_webgardenManagementThread = new RestartFileManager();
		m_webgardenManagementThread.setFile(m_startFileHandle);
		// The listener is added before monitoring starts so that no file event is delivered
		// without reaching this context.
		m_webgardenManagementThread.addListener(this);
		m_webgardenManagementThread.startMonitoring("DI_RestartManager", initConfXml.getWebgardenSamplingInterval());
		
		m_globalLog.info(new StringBuffer().append("Instance ").append(m_initParams.getInstanceIdStr()).append(" initialized successfully. Product Version: ").append("9.6.3.98 (05/13/2015)").toString());
	}
	
	
	/**
	 * Rebuilds settings from disk on every start. When the filter is disabled it throws before
	 * m_started is set, yet m_instanceStartSettings already holds the new settings, so
	 * getSettingsNoStartCheck reports them while getCurrentStartSettings still returns null.
	 */
	private synchronized void loadCurrentSettings() throws Exception {
		m_instanceStartSettings = new InstanceStartSettings(m_context, m_i3InstancePath);

		if (!m_instanceStartSettings.m_filterEnabled) {
			throw new Exception("Filter is disabled by configuration file, aborting start.");
		}
		
		m_started = true;
	}

	/**
	 * !!!!!Internally we use this method to determine if the filter is ON or OFF !!!!
	 * Either m_started var or another alternative should always be used for switching the filter state.
	 * Use this method with care !!! 
	 */
	public InstanceStartSettings getCurrentStartSettings() {
		// Returns null whenever stopped even though the last loaded settings are kept, so callers
		// treat null as "filter off".
		return m_started ? m_instanceStartSettings : null;
	}
	
	public InstanceStartSettings getSettingsNoStartCheck() {
		// Never null after construction: the last settings loaded by a start, otherwise the
		// initial ones.
		return m_instanceStartSettings != null ? m_instanceStartSettings : m_initSettings;
	}
	
	
	private void initConfigurationPath(String i3Root, String instanceFolder) {
		// Joins i3Root, the platform separator and Constants.instanceDir(instanceFolder); the
		// result must be an existing directory.
		m_i3InstancePath = new StringBuffer().append(i3Root).append(File.separator).append(Constants.instanceDir(instanceFolder)).toString();
		File confDir = new File(m_i3InstancePath);
		if (!(confDir.exists() && confDir.isDirectory())){
			throw new IllegalArgumentException(new StringBuffer().append("The directory '").append(m_i3InstancePath).append("' does not exist or is not a directory.").toString());
		}
	}

	public static synchronized InstanceContext getInstanceContext(InitParams initParams, ServletContext context) throws Exception{
		// Lower-casing makes ids that differ only in case share a context: "Inst1" and "INST1"
		// both map to "inst1".
		String key = initParams.getInstanceIdStr().toLowerCase();
		if (instancesContextMap.containsKey(key)) {
			// An existing context is returned as is, and the initParams and ServletContext passed
			// in are ignored.
			return (InstanceContext)instancesContextMap.get(key);
		}
		
		// If the constructor throws, nothing is put in the map, so the next call tries again.
		InstanceContext newInstanceContext = new InstanceContext(initParams, context);
		
		instancesContextMap.put(key, newInstanceContext);
		
		return newInstanceContext;
	}
	
	public static boolean isSapServer() {
		// Compares against the type computed by the first constructor; before any context exists
		// serverType is 0 and all four checks return false.
		return serverType == 1;
	}
	
	public static boolean isOracleServer() {
		return serverType == 3;
	}
	
	public static boolean isSuneOneServer() {
		return serverType == 4;
	}
	
	public static boolean isOracleIplanetServer() {
		return serverType == 2;
	}

	private synchronized void incrementInstanceFiltersCount() {
		m_numberOfFilters++;
	}

	private synchronized void decreaseInstanceFiltersCount() {
		m_numberOfFilters--;
		// Reaching exactly zero tears the context down; a later getInstanceContext for the same id
		// then builds a fresh one.
		if (m_numberOfFilters == 0) {
			destroyInstanceContext();
		}
	}

	private void destroyInstanceContext() {
		// Takes the class lock that getInstanceContext also holds, so removal cannot interleave
		// with a lookup or creation. Callers arrive holding the instance lock, so the order is
		// instance lock, then class lock.
		synchronized (this.getClass()) {
			m_globalLog.config(
				new StringBuffer()
				.append("Number of active filter = 0 -> Destroying Instance '")
				.append(m_initParams.getInstanceIdStr()).append("' Context.")
				.toString());
				
			if (m_webgardenManagementThread != null) {
				m_webgardenManagementThread.stopMonitoring();
			}

			String key = m_initParams.getInstanceIdStr().toLowerCase();
			instancesContextMap.remove(key);
		}
	}
	
	public synchronized int getFilterCount() {
		return m_numberOfFilters;
	}

	/**
	 * startState 1 creates the status file when it is missing; any other value, such as the 2
	 * passed by the file callbacks, leaves the filter stopped when the file is absent.
	 */
	public void start(int startState) throws Exception {
		startNoSync(startState);
	}
	
	private synchronized void startNoSync(int startState) throws IOException, Exception {
		// Already started: nothing is reloaded, so repeated create events have no effect.
		if (m_started) {
			return;
		}
		
		// Unpinned ErrorDB messages are cleared before each start attempt.
		ErrorDB.clearUnPinedMessages();
		
		boolean startFileExists = Utils.isFileExist(m_startFileHandle);
		
		try {
			if (startFileExists) {
				loadCurrentSettings();
			} else {
				if (startState != 1) {
					if (m_globalLog.isLoggable(Level.CONFIG)) {
						m_globalLog.config(
								new StringBuffer().append("Unable to find the 'start file' - '")
								.append(m_startFileHandle.getAbsolutePath())
								. append("'. instance stopped")
								.toString());
					}
					
					return;
				}

				// Creating the file records the on state on disk, and setting startFileExists
				// ensures the catch block removes the file if loading then fails.
				m_webgardenManagementThread.createRestartFile();
				startFileExists = true; //we should always have it at that point...
				loadCurrentSettings();
			}
		} catch (Exception e) {
			
			//don't keep the filter ON if the 'startFile' exist, the start is failed.
			if (startFileExists) {
				// Removing the file after a failed start keeps the file's presence consistent with
				// m_started being false; the original exception is rethrown.
				m_webgardenManagementThread.deleteRestartFile();
			}
			
			throw e;
		}
		
		// Reached only on a successful start; the early return for a missing file leaves the
		// change time untouched.
		m_filterStatusChangeTime = FilterLogger.getTime();
		
	}
	
	public void stop() throws Exception {
		// The public no-argument stop also deletes the status file; the file callbacks use
		// stop(false) instead.
		stop(true);
	}
	
	public void stop(boolean deleteStartFile) throws Exception {
		stopNoSync(deleteStartFile);
	}
	
	private synchronized void stopNoSync(boolean deleteStatFile) throws IOException {
		// When already stopped nothing happens, and the status file is not deleted even if
		// deleteStatFile is true.
		if (!m_started) {
			return;
		}
		
		if (deleteStatFile) {
			m_webgardenManagementThread.deleteRestartFile();
		}
		
		m_started = false;
		
		m_filterStatusChangeTime = FilterLogger.getTime();
		
		m_globalLog.info("[Precise I4web Instrumentation Filter]: Stopped");
	}	
	
	/**
	 * Reads the template from disk on every call, so edits apply without a restart. On IOException
	 * it logs a warning and uses an inline page with the same placeholders, including the "<!--
	 * !AddOns! -->" one, so with the fallback the add-ons table is always built.
	 */
	private String getManagementResponseTemplate() {
		String resStr = null;
		try {
			resStr = Utils.readFileToString(m_managementTplFileName);
		} catch (IOException ex) {
			m_globalLog.log(Level.WARNING, new StringBuffer().append("Unable to read the file '").append(m_managementTplFileName).append("', using fallback").toString(), ex);
			
			resStr = "<html><head><title> Precise for Web Dynamic Instrumentation Management Console </title>" +
			"<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache \">" +
			"<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\"></head>" +
			"<body><h1> Precise Dynamic Instrumentation Management Console </h1><p>"+
			"<p>Response for '!Calling url!':</p>"+
			"<p style=\"color : red \">(Using fallback management response)<br/><!-- !Error Str! --> </p>" +
			"<p><!-- !Filter Managment State! --></p>"+
			"<p><!-- !Filter Settings! --></p>"+
			"<form>"+
			" <input type=\"button\" VALUE=\"Start\" onClick= parent.location='?action=start'>"+
		    " <input type=\"button\" VALUE=\"Stop\" onClick= parent.location='?action=stop'>"+
	        " <input type=\"button\" VALUE=\"Status\" onClick= parent.location='?action=status'></form>" +
			"	<table>"+
			"	<tr>" +
			"		<td><h2> Filter Status: </h2></td>"+
			"		<td><h2> <!-- !Filter Status! --> </h2></td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Filter Last Status Change Time:  </b></td>"+
			"		<td> <!-- !Status Time! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Process PID:  </b></td>"+
			"		<td> <!-- !Process PID! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Filter Version:  </b></td>"+
			"		<td> <!-- !Filter Version! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Machine Name:  </b></td>"+
			"		<td> <!-- !Machine Name! --> </td>"+
			"	</tr>"+		
			"	<tr>"+
			"		<td><b> Server Info: </b></td>"+
			"		<td> <!-- !Server Info! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Instance Name: </b></td>"+
			"		<td> <!-- !Instance Name! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> I3 Root: </b></td>"+
			"		<td> <!-- !I3 Root! --> </td>"+
			"	</tr>"+
			"	<tr>"+
			"		<td><b> Working Directory: </b></td>"+
			"		<td> <!-- !Work Dir! --> </td>"+
			"	</tr>"+
			
			"	<!-- !AddOns! -->"+
			
			"	</table></p><br/></body></html>";			
		}
		return resStr;
	}

	public String getManagementResponseStr(HttpServletRequest req, String errorStr, Exception ex, String strRequestURL) {
		String str = getManagementResponseTemplate();
		
		if (str == null) {
			return "Got an empty response.";
		}

		// Write data to the template relevant service information to 
		// All fields that will be replaced are denoted <!-- ! ! -->
		String status = null;
		if (m_started) {
			status = "On";
		} else {
			status = "Off";
		}
		
		// The request URL is echoed into the page, so it is HTML-escaped first; this placeholder
		// is matched as the bare text "!Calling url!", not as a full comment.
		str = Utils.strReplace(str, "!Calling url!", escapeHtml(strRequestURL));
		str = Utils.strReplace(str, "<!-- !Filter Status! -->", status);
		str = Utils.strReplace(str, "<!-- !Status Time! -->", m_filterStatusChangeTime);
		
		str = ManagementResponseHelper.fillStaticInstanceDataInString(str);
		str = Utils.strReplace(str, "<!-- !Instance Name! -->", m_initParams.getInstanceName());
		str = Utils.strReplace(str, "<!-- !Instance Id! -->", m_initParams.getInstanceIdStr());
		
		str = Utils.strReplace(str, "<!-- !I3 Root! -->", m_initParams.getI3Root());
		
		// Each line break in the settings text gets a "<br/>" so it renders line by line. The raw
		// configuration XML, headed by its file path, is wrapped in an HTML comment, so it appears
		// in the page source but is not displayed.
		String settingsStr = Utils.strReplace(getSettingsNoStartCheck().toString(), Constants.NEW_LINE_STR, new StringBuffer().append("<br/>").append(Constants.NEW_LINE_STR).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		String xmlFile = new StringBuffer().append("<!-- ").append( getSettingsNoStartCheck().getConfigurationFile()).append(Constants.NEW_LINE_STR).append(getSettingsNoStartCheck().getConfXmlFileAsString()).append(Constants.NEW_LINE_STR).append("-->").append(Constants.NEW_LINE_STR).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		str = Utils.strReplace(str, "<!-- !Filter Settings! -->", //$NON-NLS-1$ 
				new StringBuffer().append(settingsStr).append(Constants.NEW_LINE_STR).append(xmlFile).toString());

		// Applies only to templates that contain this placeholder; the inline fallback does not.
		str = Utils.strReplace(str, "<!-- !Detailed Status Button! -->",  //$NON-NLS-1$
			    "<input type=\"button\" VALUE=\"Detailed status\" onClick= parent.location='?action=status&details=true'>"); //$NON-NLS-1$  
		
		// Whether FINE is loggable decides which option is preselected: when traceOn is true, {0}
		// becomes "selected='selected'" and {1} becomes "", so exactly one option is marked.
		boolean traceOn = m_globalLog.isLoggable(Level.FINE);
		
		String loggingStr = MessageFormat.format("Logging <select name='action' onchange='document.forms[0].submit()'>" +
				"<option label='On' value='trace_on' {0}>On</option>" +
				"<option label='Off' value='trace_off' {1}>Off</option>" +
				"</select>", 
				new Object[]{traceOn ? "selected='selected'" : "", 
				!traceOn ? "selected='selected'" : ""}); //$NON-NLS-1$ //$NON-NLS-2$
		
		str = Utils.strReplace(str, "<!-- !Logging! -->", loggingStr);
		
		// Example: errorStr "Bad action" and ex null give "Bad action<br/>". Newlines are then
		// turned into breaks, and the ErrorDB HTML is appended.
		errorStr = (errorStr == null) ? "" : new StringBuffer().append(errorStr).append("<br/>").toString();
		
		if (ex != null) {
			errorStr = new StringBuffer().append(errorStr).append(": ").append(Utils.exceptionToString(ex)).append("<br/>").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		errorStr = Utils.newLineToBR(errorStr);
		
		errorStr =  new StringBuffer().append(errorStr).append(ErrorDB.toHtmlString()).toString();
		
		str = Utils.strReplace(str, "<!-- !Error Str! -->", errorStr);
		
		boolean addonsPlaceholderExists = false;
		
		// if user ask more info or there is a place holder for it !
		if ((addonsPlaceholderExists = (str.indexOf("<!-- !AddOns! -->") != -1))
			|| "true".equalsIgnoreCase(req.getParameter("details"))) {
			
			// Starts with room for 16384 characters, since the table holds every context attribute
			// plus the additional data.
			StringBuffer sb = new StringBuffer(16384); //16kb
			

			sb.append(ManagementResponseHelper.getStaticInstancesDataAsHtmlTable());
			
			//Filter instance data
			ManagementResponseHelper.addToHtmlTableRow(sb, "Initialized Instrumentation Filters in Current Instance", m_numberOfFilters); //$NON-NLS-1$

			//classloader classpath
			ManagementResponseHelper.addToHtmlTableRow(sb, "Custom Class Loader", ManagementResponseHelper.getClassloaderClasspath(ClassLoader.getSystemClassLoader())); //$NON-NLS-1$
			
			sb.append("<tr><td colSpan=2> ----- Instrumentation filters info --------------------------------------------------------------------- </td></tr>"); //$NON-NLS-1$
			
			// The list's monitor is held while rows are built, so registerFilter and
			// unregisterFilter wait until the page is done.
			synchronized (m_servletContextList) {
				Iterator iter;
				// Filters are numbered from 1 in registration order.
				int i = 1;
				iter = m_servletContextList.iterator();
				while (iter.hasNext()){
					sb.append(new StringBuffer().append("<tr><td colSpan=2> ---- Filter no. ").append(i++).append(" ---- </td></tr>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					ServletContext servletContext = (ServletContext)iter.next();

					ManagementResponseHelper.addToHtmlTableRow(sb, "Servlet context", servletContext.toString()); //$NON-NLS-1$ 
					
					try {
						Enumeration e = servletContext.getAttributeNames();
						List keyList = Utils.list(e);
						// Attribute names are sorted so the rows keep a stable order. A failure on
						// one context is logged at INFO, and the page goes on to the next context.
						Collections.sort(keyList);
						Enumeration sortedEnum = Collections.enumeration(keyList);
						while (sortedEnum.hasMoreElements()) {
							String attrName = (String)sortedEnum.nextElement();
							Object attrValue = servletContext.getAttribute(attrName);
							ManagementResponseHelper.addToHtmlTableRow(sb, attrName, attrValue != null ? attrValue.toString() : "null"); //$NON-NLS-1$
						}
					} catch (Exception e) {
						m_globalLog.log(Level.INFO, "Error while retrieving servlet context attributes.", e);
					}
				}
			}
			
			
			//show addons
			try {
				sb.append(ManagementResponseHelper.getAdditionalData(req));
			} catch (Exception e) {
				m_globalLog.log(Level.INFO, "Error while retrieving request / java system properties.", e);  //$NON-NLS-1$
				sb.append("Error while retrieving request / java system properties."); //$NON-NLS-1$
			}
			
			
			// Fills the AddOns placeholder when present; otherwise the table goes at the
			// ADD_ONS_COMMENT marker.
			if (addonsPlaceholderExists) {
				str = Utils.strReplace(str, "<!-- !AddOns! -->", sb.toString());
			} else {
				str = Utils.strReplace(str, ADD_ONS_COMMENT, sb.toString());
			}
		}
		
		return str;
	}

	/**
	 * Escapes the five HTML-significant characters and returns null for null. Example: "a<b&'c'"
	 * becomes "a&lt;b&amp;&#39;c&#39;"; the extra 16 characters of capacity leave room for a few
	 * entities without regrowing.
	 */
	static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void addServletContext(ServletContext servletContext) {
		synchronized (m_servletContextList) {
			m_servletContextList.add(servletContext);
		}
	}

	private void removeServletContext(ServletContext servletContext) {
		synchronized (m_servletContextList){
			m_servletContextList.remove(servletContext);
		}
	}

	
	/**
	 * Runs under the instance lock so the list and the count change together. Registering the same
	 * ServletContext twice adds it twice and counts it twice.
	 */
	public synchronized void registerFilter(ServletContext servletContext) {
		addServletContext(servletContext);
		incrementInstanceFiltersCount();
	}
	
	/**
	 * The count drops first, so when it reaches zero the context is destroyed before this
	 * ServletContext leaves the list; LinkedList.remove drops only its first occurrence.
	 */
	public synchronized void unregisterFilter(ServletContext servletContext) {
		decreaseInstanceFiltersCount();
		removeServletContext(servletContext);
	}
	
	/**
	 * The total counters are static, shared by all contexts and guarded by the class lock.
	 */
	public static synchronized void incrementTotalInitializedFiltersCount() {
		InstanceContext.totalinitializedFilterCount++;
	}

	/**
	 * Decrease initialized filter count
	 */
	public static synchronized void decreaseTotalInitializedFilterCount() {
		InstanceContext.totalinitializedFilterCount--;
	}

	public static synchronized void incrementTotalFiltersCount(){
		InstanceContext.totalFilterCount++;
	}

	/**
	 * Decrease filter count
	 */
	public static synchronized void decreaseTotalFilterCount(){
		InstanceContext.totalFilterCount--;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Shared.RestartFileManager.FileListener#fileCreated()
	 */
	public void fileCreated() {
		try {
			// Starts with state 2, which never creates the file. Exceptions are logged at WARNING
			// because the callback declares none.
			start(2);
		} catch (Exception e) {
			m_globalLog.log(Level.WARNING, "Error while starting filter.", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Shared.RestartFileManager.FileListener#fileDeleted()
	 */
	public void fileDeleted() {
		try {
			// Passes false because the file is already gone.
			stop(false);
		} catch (Exception e) {
			m_globalLog.log(Level.WARNING, "Error while stopping filter.", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.ifweb.Shared.RestartFileManager.FileListener#fileUpdated()
	 */
	public void fileUpdated() {
		m_globalLog.config("Restarting filter...");
		try {
			// Stopping and then starting reloads the settings from disk. If the start fails, the
			// filter stays off and startNoSync has already deleted the status file.
			stop(false);
			start(2);
		} catch (Exception e) {
			m_globalLog.log(Level.WARNING, "Error while restarting filter.", e);
		}		
	}
	
}
