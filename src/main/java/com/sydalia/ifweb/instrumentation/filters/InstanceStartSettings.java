/*
 * Loads the filter's start-up configuration from an XML file under the configuration path, falling
 * back to an INI handler when the XML handler fails, and copies its flags into final fields. One
 * constructor also builds per-charset byte sets and compressed script blocks from the two template
 * files, optionally with a prolog string placed before the first template. The IByteSetProvider
 * methods hand these out, choosing the prolog variants only when not parsing. shouldProcessRequest
 * chains URL, nesting, user-agent and IP checks to decide whether a request is instrumented. Both
 * constructors read the configuration first, because the logger and every flag come from it.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class InstanceStartSettings implements IByteSetProvider
{
		private final Logger m_log;	
		private final String m_configurationPath;
		/**
		 * Not final because the fallback in getConfigurationFileHandler replaces the XML path with
		 * the INI path.
		 */
		private String m_configurationFile;
		
		/**
		 * Assigned once in each constructor; every later lookup (URL rules, user agent, IPs,
		 * authorized IPs, XML dump) delegates to it.
		 */
		private IConfXml m_confXml;
		
		final boolean m_filterEnabled;		
		final boolean m_enableJsInstrumentation;
		final boolean m_canHandleJsFiles;
		final boolean m_strictServletApi;
		final boolean m_instNoContentType;
		final Cookie m_instanceIdCookie;
		final int m_maxParsingBytes;
		final boolean m_accumulateOnParsing;
		final String m_accumulateOnParsingIgnoreFlush;
		
		private final CharEncByteSet[] m_charEncByteSet;
		/**
		 * Stays null when no non-empty prolog string is configured; the provider methods then fall
		 * back to the plain arrays.
		 */
		private final CharEncByteSet[] m_charEncByteSetWithProlog;
		private final CompBlockData m_scriptBlocks;
		private final CompBlockData m_scriptBlocksWithProlog;

		private JsFile m_firstJsFile;
		private JsFile m_secondJsFile;
		
		/**
		 * Reads only the flags and the two JS files; the byte-set arrays and script blocks are
		 * left null.
		 */
		public InstanceStartSettings(String configPath, ServletContext context) throws Exception
		{	
			m_configurationPath = configPath;
			// Must come first: m_log is taken from the handler, and readJsFiles logs through
			// m_log.
			m_confXml = getConfigurationFileHandler();
			m_log = m_confXml.getGlobalLog();
			m_filterEnabled = m_confXml.isFilterEnabled();			
			m_enableJsInstrumentation = m_confXml.isJsInstrumentation();
			m_canHandleJsFiles = m_confXml.canHandleJsFiles();
			m_strictServletApi = m_confXml.isStrictServletApi();
			m_instNoContentType = m_confXml.isInstNoContentType();
			m_instanceIdCookie = Utils.getI4webCookie(m_confXml.getInstanceId());
			m_maxParsingBytes = m_confXml.getMaxParsingBytes();
			m_accumulateOnParsing = m_confXml.getAccumulateOnParsing();
			m_accumulateOnParsingIgnoreFlush = m_confXml.getAccumulateOnParsingIgnoreFlush();
			readJsFiles(context);
			m_charEncByteSetWithProlog = null;
			m_charEncByteSet = null;			
			m_scriptBlocksWithProlog = null;
			m_scriptBlocks = null;
		}

		/**
		 * Full initialisation: flags, templates, per-charset byte sets with and without prolog,
		 * compressed blocks, then the JS files.
		 */
		public InstanceStartSettings(ServletContext context, String configPath) throws Exception
		{	
			m_configurationPath = configPath;
			m_confXml = getConfigurationFileHandler();
			m_log = m_confXml.getGlobalLog();
			m_filterEnabled = m_confXml.isFilterEnabled();			
			m_enableJsInstrumentation = m_confXml.isJsInstrumentation();
			m_canHandleJsFiles = m_confXml.canHandleJsFiles();
			m_strictServletApi = m_confXml.isStrictServletApi();
			m_instNoContentType = m_confXml.isInstNoContentType();
			m_instanceIdCookie = Utils.getI4webCookie(m_confXml.getInstanceId());
			m_maxParsingBytes = m_confXml.getMaxParsingBytes();
			m_accumulateOnParsing = m_confXml.getAccumulateOnParsing();
			m_accumulateOnParsingIgnoreFlush = m_confXml.getAccumulateOnParsingIgnoreFlush();

			//read first/second templates
			final String tplsDirectory = new StringBuffer().append(m_configurationPath).append(File.separator).append(Constants.ETC_DIR).toString();
			final boolean readDynamicTpls = m_confXml.canHandleJsFiles();
			final String firstTplString = TplFiles.getFirstTpl(tplsDirectory, readDynamicTpls, m_log);			
			final String prologString = m_confXml.getPrologString();
			// The prolog goes only before the first template; for example prolog "P" and template
			// "T" give "PT". A null or empty prolog yields null here, which switches off every
			// prolog variant.
			final String firstTplStringWithProlog = (prologString != null && !"".equals(prologString)) ? new StringBuffer(prologString).append(firstTplString).toString() : null;
			final String secondTplString = TplFiles.getSecondTpl(tplsDirectory, readDynamicTpls, m_log);
			// Either template being null stops start-up with an exception.
			if (firstTplString == null || secondTplString == null)
			{
				throw new IllegalArgumentException("Unable to read template files. filter stopped");
			}
			
			final String[] charEncs = m_confXml.getCharEncInclude();			
			final boolean initfooterBytes = m_confXml.isSecondScriptExpected();
			// Defaults come first, configured charsets after; with 3 default rows and 2 configured
			// names, size is 5 and the configured ones sit at indexes 3 and 4.
			final int size = DEFAULT_ENCODING_INCLUDE.length + ((charEncs != null) ? charEncs.length : 0);
			m_charEncByteSet = new CharEncByteSet[size];
			m_charEncByteSetWithProlog = (firstTplStringWithProlog != null) ? new CharEncByteSet[size] : null;  
						
			for (int i = 0; i < DEFAULT_ENCODING_INCLUDE.length; i++)
			{
				m_charEncByteSet[i] = new CharEncByteSet(this, translateCharEncPrefix(DEFAULT_ENCODING_INCLUDE[i][0]), DEFAULT_ENCODING_INCLUDE[i], initfooterBytes, firstTplString, secondTplString);
				// The prolog array is filled index for index with the plain array, so both share
				// the same charset order.
				if (firstTplStringWithProlog != null && !"".equals(firstTplStringWithProlog))
				{
					m_charEncByteSetWithProlog[i] =  new CharEncByteSet(this, translateCharEncPrefix(DEFAULT_ENCODING_INCLUDE[i][0]), DEFAULT_ENCODING_INCLUDE[i], initfooterBytes, firstTplStringWithProlog, secondTplString);
				}
			}
			
			// i walks the array after the defaults while j walks charEncs; when charEncs is null,
			// size equals the default count and this loop does not run.
			for (int i = DEFAULT_ENCODING_INCLUDE.length, j = 0; i < size; i++,j++)
			{
				 m_charEncByteSet[i] = new CharEncByteSet(this, translateCharEncPrefix(charEncs[j]), charEncs[j], initfooterBytes, firstTplString, secondTplString);
				 if (firstTplStringWithProlog != null && !"".equals(firstTplStringWithProlog))
				 {
					 m_charEncByteSetWithProlog[i] =  new CharEncByteSet(this, translateCharEncPrefix(charEncs[j]), charEncs[j], initfooterBytes, firstTplStringWithProlog, secondTplString);
				 }
			}
			
			m_log.config("Generating compressed blocks ...");
			
			m_scriptBlocks = new CompBlockData(firstTplString, secondTplString);			
			// Mirrors the byte-set arrays: a prolog block exists only when the prolog string does.
			m_scriptBlocksWithProlog = (firstTplStringWithProlog != null) ? new CompBlockData(firstTplStringWithProlog, secondTplString) : null; 
			// The guard skips building the toString text unless CONFIG logging is on.
			if (m_log.isLoggable(Level.CONFIG)) 
			{
				m_log.config("compressed blocks: " + m_scriptBlocks.toString());
				if (m_scriptBlocksWithProlog != null)
				{
					m_log.config("compressed blocks with prolog string: " + m_scriptBlocksWithProlog.toString());
				}
			}
			
			readJsFiles(context);
			m_log.config("Instance start settings read successfully.\n*************************************************************");
		}
		
	
		/**
		 * Both scripts are read from JS_AGENTS_DIR under the configuration path, using the
		 * configured JS MIME type; the second file name is fixed.
		 */
		private void readJsFiles(ServletContext context) throws IOException
		{
			m_log.config("Reading first js file content ...");
			final String scriptsDirectory = new StringBuffer().append(m_configurationPath).append(File.separator).append(Constants.JS_AGENTS_DIR).append(File.separator).toString();
			m_firstJsFile = new JsFile(new StringBuffer(scriptsDirectory).append(Constants.JS_FILE).toString(), context, m_confXml.getJsMimeType());
			m_log.config("Reading second js file content ...");
			m_secondJsFile = new JsFile(new StringBuffer(scriptsDirectory).append("pssift_s2.js").toString(), context, m_confXml.getJsMimeType());
		}
		
		/**
		 * Any Throwable from the XML handler, including class loading errors, triggers the INI
		 * fallback. Errors while reading the INI file are not caught and reach the constructor.
		 */
		private IConfXml getConfigurationFileHandler() throws Exception
		{
			IConfXml confXml = null;
			m_configurationFile = getXmlConfigurationFile();
			try
			{
				confXml = getXmlConfigurationFileHandler(m_configurationFile);
			}
			catch (Throwable e)
			{
				ErrorDB.warn("Warning: not using xml configuration file becuase of error, retrying with ini configuration file.", e);
				FilterLogger.printOut("Using ini configuration file.");
				confXml = new ConfIni();
				m_configurationFile = getIniConfigurationFile();
				confXml.readXml(m_configurationFile);
			}
			return confXml;				
		}
		
		private static IConfXml getXmlConfigurationFileHandler(String xmlFile) throws Exception
		{
			IConfXml confXml = null;
			
			// Loaded by name through reflection, so a missing class surfaces as an exception that
			// the caller turns into the INI fallback.
			Class confXmlClass = Class.forName("com.sydalia.ifweb.instrumentation.filters.ConfXml");
			Object instance = confXmlClass.newInstance();  
			confXml = (IConfXml) instance;
			
			FilterLogger.printOut("Created configuration file handler using class loader.");					
			
			confXml.readXml(xmlFile);
			
			return confXml;
		}
		
		private String getXmlConfigurationFile()
		{
			// ETC_DIR and the file name are joined with no separator between them.
			return new StringBuffer().append(m_configurationPath).append(File.separator).append(Constants.ETC_DIR).append(Constants.INSTRUMENT_XML_FILE_NAME).toString();
		}
		
		private String getIniConfigurationFile()
		{
			return new StringBuffer().append(m_configurationPath).append(File.separator).append(Constants.ETC_DIR).append(Constants.INSTRUMENT_INI_FILE_NAME).toString();
		}
	
		public JsFile getFirstJsFile()
		{
			return m_firstJsFile;
		}
		
		public JsFile getSecondJsFile()
		{
			return m_secondJsFile;
		}
		
		public Logger getGlobalLog()
		{
			return m_log;
		}
		
		/**
		 * Returns true when the charset is matched by any row of DEFAULT_ENCODING_INCLUDE, each
		 * row tested with Utils.doesStringArrayContainsStr.
		 */
		public static boolean isCharEncInDefault(String charset)
		{
			for (int i = 0; i < DEFAULT_ENCODING_INCLUDE.length; i++)
			{
				if (Utils.doesStringArrayContainsStr(charset, DEFAULT_ENCODING_INCLUDE[i]))
				{
					return true;
				}
			}
			return false;
		}		
		
		/**
		 * Returns null to skip the request. Otherwise it returns the context from the URL rules,
		 * carrying the user-agent settings.
		 */
		public RequestContext shouldProcessRequest(HttpServletRequest hreq, String uri)
		{
			RequestContext reqContext = m_confXml.shouldProcessUrl(uri, hreq);
			if (reqContext == null)
			{
				if (m_log.isLoggable(Level.FINE)) 
				{
					m_log.fine(new StringBuffer("ignoring url: ").append(uri).toString());
				}
				return null;
			}
			
			// The attribute is set on the first pass, so a later pass of the same request object
			// through this method is ignored. It is set before the user-agent and IP checks, so a
			// request rejected below stays marked too.
			if (hreq.getAttribute("J2EEINSTRFILTER_NESTED") != null)
			{
				if (m_log.isLoggable(Level.FINE)) 
				{
					m_log.fine(new StringBuffer("---> Nested call - ignoring url: ").append(uri).toString());
				}
				return null;
			}
			else
			{
				hreq.setAttribute("J2EEINSTRFILTER_NESTED", "true");				
			}
			
			final RequestSettings currSettings = m_confXml.getSettingsForUserAgent(hreq);
			
			// Settings with the filter disabled still go on, but only while the global log is at
			// FINE.
			if (currSettings == null || (!currSettings.m_enableFilter && !m_log.isLoggable(Level.FINE))) 
			{
				return null;
			}
			
			final Logger log = currSettings.getLogger();

			// From here on, logging goes to the user-agent logger rather than the global one.
			if (!m_confXml.isIPIncluded(hreq))
			{
				if (log.isLoggable(Level.FINE)) 
				{
					log.fine(new StringBuffer("ignoring ip: ").append(hreq.getRemoteAddr()).append(", for uri='").append(uri).append("'").toString());
				}
				return null;
			}
			
			reqContext.setRequestSettings(currSettings);
			
			return reqContext;
		}
		
		public String toString()
		{
			return new StringBuffer("Filter start settings read from: '")
						.append(m_configurationPath)
						.append("'")
						.append(Constants.NEW_LINE_STR)
						.append("The following settings has been read by the filter: ")
						.append(Constants.NEW_LINE_STR)
						.append(m_confXml.toString())
						.append(Constants.NEW_LINE_STR)
						.toString();
		}

		public String getConfXmlFileAsString()
		{
			StringWriter sw = new StringWriter(2048);
			m_confXml.createAndPrintXml(sw);
			return sw.toString();
		}

		////
		//// START IByteSetProvider Implementation
		////
		public CharEncByteSet getCharEncByteSet(String charEncName, boolean parsing)
		{
			// The prolog set is used only when not parsing and only if it was built; otherwise the
			// plain set is used.
			return ((!parsing) && (m_charEncByteSetWithProlog != null)) ? getCharEncByteSet(charEncName, m_charEncByteSetWithProlog) : getCharEncByteSet(charEncName, m_charEncByteSet); 
		}
		
		private static CharEncByteSet getCharEncByteSet(String charEncName, CharEncByteSet[] charEncByteSet)
		{
			// The name is upper-cased before prefix matching. The first matching entry wins, so
			// default charsets take precedence over configured ones. It returns null when nothing
			// matches.
			charEncName = charEncName.toUpperCase();
			for (int i = 0; i < charEncByteSet.length; i++)
			{
				if (Utils.doesStringArrayContainsStrPrefix(charEncName, charEncByteSet[i].m_charEncNamesPrefix))
				{
					return charEncByteSet[i];
				}
			}
			
			return null;		
		}
		
		/**
		 * Looks the prefix up in column 0 of ENCODING_PREFIX_TRANSLATION and returns column 1 of
		 * the first equal row; when no row matches, the input comes back unchanged.
		 */
		public static String translateCharEncPrefix(String prefix)
		{
			for (int i = 0; i < ENCODING_PREFIX_TRANSLATION.length; i++)
			{
				if (prefix.equals(ENCODING_PREFIX_TRANSLATION[i][0]))
				{
					return ENCODING_PREFIX_TRANSLATION[i][1];
				}
			}
			return prefix;
		}
		
		public CompBlockData getScriptBlocksByteSet(boolean parsing)
		{
			// Chosen by the same rule as getCharEncByteSet.
			return ((!parsing) && (m_scriptBlocksWithProlog != null)) ? m_scriptBlocksWithProlog : m_scriptBlocks;
		}
		////
		//// END IByteSetProvider Implementation
		////



	public boolean isAuthorizedIp(String ipStr)
	{
		// A null list means every address is authorized; otherwise the address is converted to a
		// long and must equal one entry exactly.
		long[] authorizedIps = m_confXml.getAuthorizedIps();
		if (authorizedIps == null)
		{
			return true;
		}
		
		long ip = Utils.convertIPStrToLong(ipStr);
		for (int i = 0 ; i < authorizedIps.length; i++)
		{
			if (ip == authorizedIps[i])
			{
				return true;
			}
		}
		return false;
	}
	
	public String getConfigurationFile()
	{
		// Holds the XML path, or the INI path if the fallback was used.
		return m_configurationFile;
	}

	public IConfXml getConfXml()
	{
		return m_confXml;
	}
}
