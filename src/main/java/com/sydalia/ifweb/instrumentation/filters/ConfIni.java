/*
 * Loads the settings from an INI file through IniManager, reading every key from the NODE_ROOT
 * section and keeping the base default for each key that is missing or unusable. A failure while
 * loading the file is logged as a warning and processing goes on with the defaults. The global
 * fields are filled first, then a single default RequestSettings entry is built from them and from
 * a few extra keys. The manager is dropped afterwards, so the private getters work only while
 * readXml runs. createAndPrintXml writes nothing.
 */
package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.IniManager;

import java.io.Writer;
import java.util.logging.Level;

public class ConfIni extends ConfBase {

	private IniManager iniManager;
	
	public void readXml(String confFileName) throws Exception {		
		iniManager = new IniManager();
		try{
			iniManager.loadFromFile(confFileName);
		} catch (Exception e) {
			 ErrorDB.warn("Error reading from ini file, using default settings",e);
		}
		// Must run before the RequestSettings entry is built, so that the entry receives the
		// enable flag from the file.
		fillGlobalSettings();
		int acc = accStrToInt(getStringGlobalValue(NODE_ACCUMULATION, USER_AGENT_DEFAULT));		
		boolean parsing = getBooleanGlobalValue(NODE_PARSING, false);
		String instrumentAtTagStr = getStringGlobalValue(NODE_INSTRUMENT_AT_TAG, "html");
		boolean instrumentAfterTag = getStringGlobalValue(NODE_INSTRUMENT_AT_TAG_POSITION, VALUE_AFTER).equalsIgnoreCase(VALUE_AFTER);
		
		// A single entry makes getSettingsForUserAgent return it for every request without reading
		// the User-Agent header.
		m_userAgentConf = new RequestSettings[1];
		m_userAgentConf[0] = 
		new RequestSettings(USER_AGENT_DEFAULT, acc, m_enableFilter, parsing, false, instrumentAtTagStr, instrumentAfterTag);
		
		iniManager = null;
	}
	
	public void createAndPrintXml(Writer sw){	
	}

	private void fillGlobalSettings() {

		m_privateLog = getBooleanGlobalValue(NODE_PRIVATE_LOG, m_privateLog);
		// Raises the shared logger to ALL as soon as private-log is true, before the remaining
		// keys are read.
		if (m_privateLog) {
			m_log.setLevel(Level.ALL);
		}

		m_stdoutLog = getBooleanGlobalValue(NODE_STDOUT_LOG, m_stdoutLog);
		m_enableFilter = getBooleanGlobalValue(NODE_ENABLE, m_enableFilter);
		m_handleJsFiles   = getBooleanGlobalValue(NODE_HANDLE_JS, m_handleJsFiles);
		m_strictServletApi  = getBooleanGlobalValue(NODE_STRICT_SERVLET_API, m_strictServletApi);		
		m_jsMimeType  = getStringGlobalValue(NODE_JS_MIME_TYPE, m_jsMimeType);
		m_prologStr  = getStringGlobalValue(NODE_PROLOG_STR, m_prologStr);
		m_instanceId  = getStringGlobalValue(NODE_INSTANCE_ID, m_instanceId);		
		m_maxParsingBytes = getIntGlobalValue(NODE_MAX_PARSING_BYTES, m_maxParsingBytes);
		m_accumulateOnParsing = getBooleanGlobalValue(NODE_ACCUMULATE_ON_PARSING,m_accumulateOnParsing);
		m_accumulateOnParsingIgnoreFlush  = getStringGlobalValue(NODE_ACCUMULATE_ON_PARSING_IGNORE_FLUSH, m_accumulateOnParsingIgnoreFlush);		
	}
	
	private String getStringGlobalValue(String key, String defVal)	{
		String val = iniManager.getKeyValue(NODE_ROOT, key);
		// A missing or empty value falls back to the default.
		return val == null ? defVal : val.equals("") ? defVal : val;
	}
	
	private int getIntGlobalValue(String key, int defVal)	{
		String val = iniManager.getKeyValue(NODE_ROOT, key);
		try{
			// Non-numeric text such as "abc" falls back to the default.
			return val == null ? defVal : Integer.parseInt(val);
		} catch(NumberFormatException e) {
			return defVal;
		}
	}
	
	private boolean getBooleanGlobalValue(String key, boolean defVal)	{
		String val = iniManager.getKeyValue(NODE_ROOT, key);
		// Boolean.valueOf is true only for "true" ignoring case, so "yes" or an empty value gives
		// false, not the default.
		return val == null ? defVal : (Boolean.valueOf(val)).booleanValue();
	}
}
