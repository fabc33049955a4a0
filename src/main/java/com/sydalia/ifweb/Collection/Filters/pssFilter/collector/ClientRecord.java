/*
 * Holds one browser-side page event and serializes it through BaseRecord's write helpers as one
 * value per line, with no field names. Records are built in three ways. createClientRecord chooses
 * onload or onunload from request parameter E. The request constructor splits the query string and
 * maps each key through a shared ClientRecordTrie to a field code that setField applies.
 * createFromServerRecord builds an onload record from ServerRecord values. A reader can tell
 * fields apart only by their position in serialize.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebConst;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import javax.servlet.http.HttpServletRequest;

public abstract class ClientRecord extends BaseRecord{

	private String url; // document URL
	private String referrer; // document referrer
	private String clientIp; // remote client address
	private String i4wSessionID; // I4W session id
	private String UUID; // page view id
	private long textTime; // page load start (text) OnLoad
	private long eventTime; // dom onLoad time
	private long reqArrivaleTime; // request arrival time
	private boolean isFrameSet; // isFrameset
	private boolean isIFrame; // isIFrame
	private String title; // document title
	private String userDefinedTransaction; // User defined transaction name
	private String appUserName; // Application user name
	private String psDATAPage; // DATA PAGE - psdata page
	private String psDATAComponent; // psdata component
	private String psDATAMenu; // psdata componen menu
	private String tacSessionID;	
	private String domain;  // Used to adjust FQN
	private String userAgent;
	private String windowName;
	private String scriptVersion;   // Instrumentation script version 
	private String charSet;
	private String defaultCharset;
	private String userPlatform;
	private String smartlinkColor;
	private boolean isAbandoned;
	private boolean isAjax;
	private String loginName;
	private String privateIP;
	private String hostName;

	/**
	 * One trie is shared by every instance. This class only reads from it, through getWordValue.
	 */
	private static ClientRecordTrie clientRecordTrie = new ClientRecordTrie();

	
	public abstract String getEventType();

	/**
	 * Creates an onload client record from server info using the
	 * given instance name and id
	 * 
	 * @param serverRecord the server record to copy from
	 * @param instanceIdStr the instance id
	 * @param instanceName the instance name
	 * @param referrerForCorrelation value stored as the referrer
	 * @param isAjax whether the request is an AJAX request
	 * @return the new client record
	 */
	public static ClientRecord createFromServerRecord(ServerRecord serverRecord, String instanceIdStr, String instanceName, String referrerForCorrelation, boolean isAjax) {
		// The short constructor is used, so no query string is parsed, and every field is set
		// explicitly below.
		ClientRecord clientRecord = new ClientOnloadRecord(instanceIdStr, instanceName);
		clientRecord.url = createFullURL(serverRecord.clientUri, serverRecord.protocol, serverRecord.domain, serverRecord.queryString);
		// the correlation referrer is passed as the referrer
		clientRecord.referrer  = referrerForCorrelation;
		clientRecord.clientIp   = serverRecord.clientIP;
		clientRecord.i4wSessionID = null;

		clientRecord.UUID = serverRecord.pageUUID;
		clientRecord.textTime = serverRecord.startTime;
		// With no browser timing, textTime and reqArrivaleTime both take the server start time,
		// and eventTime is -1.
		clientRecord.eventTime = -1;
		clientRecord.reqArrivaleTime = serverRecord.startTime;

		clientRecord.isFrameSet = false;
		clientRecord.isIFrame = false;
		
		clientRecord.title = null;
		clientRecord.userDefinedTransaction = serverRecord.userDefinedTransaction;
		clientRecord.appUserName = serverRecord.applicationUser;
		clientRecord.psDATAPage = null;
		clientRecord.psDATAComponent = null;
		clientRecord.psDATAMenu = null;
		clientRecord.tacSessionID = serverRecord.tacSessionID;
		
		clientRecord.domain = serverRecord.domain;
		clientRecord.userAgent = serverRecord.userAgent;
		clientRecord.windowName = null;
		clientRecord.scriptVersion = null;
		clientRecord.charSet  = null;
		clientRecord.defaultCharset = null;
		clientRecord.userPlatform = null;
		
		// This drops the first character of stcActivatedBy, so that value must be non-null and
		// non-empty, or substring throws.
		clientRecord.smartlinkColor= serverRecord.stcActivatedBy.substring(1);
		clientRecord.isAjax = isAjax;

		return clientRecord;
	}
	
	private static String createFullURL(String uri, String protocol, String domain,
			String uriParams) {
		
		if (uri == null || uri.length() == 0 || protocol == null  || protocol.length()==0 || domain == null || domain.length() == 0) {
			return uri;
		}
		
		return ServerRecord.glueUriAndQuery(protocol + "://" + domain + (uri.charAt(0) == '/' ? "" : "/") + uri,'?', uriParams);
	}

	public ClientRecord(int type, String instanceIdStr, String instanceName) {
		 super(type,instanceIdStr,instanceName);
	}
	
	/**
	 * req must be non-null. A null query string leaves every parsed field at its default, and
	 * clientIp and reqArrivaleTime come only from the arguments, since setField has no codes for
	 * them.
	 */
	public ClientRecord(int type, long reqArrivaleTime, String instanceIdStr, String instanceName,
			HttpServletRequest req, String clientIp) {
		this(type, instanceIdStr, instanceName);
		populateFieldsFromQueryString(req.getQueryString());
		this.clientIp = clientIp;
		this.reqArrivaleTime = reqArrivaleTime;
	}

	/**
	 * Returns null when the request carries no instance id or no E parameter. The instance name is
	 * always "N/A" on this path.
	 */
	public static ClientRecord createClientRecord(long reqArrivaleTime,
			HttpServletRequest req, String clientIp) {
		
		String instanceIdStr = ServletUtils.getInstanceIdFromDataRequest(req);
		
		if (instanceIdStr == null) {
			return null;
		}

		String eventType = req.getParameter("E");
		if (eventType == null) {
			return null;
		}
		
		// Only the exact value "1" means onload; any other E value, such as "2" or "x", yields an
		// onunload record.
		if (eventType.equals("1")) { 
			return new ClientOnloadRecord(reqArrivaleTime, instanceIdStr, "N/A", req, clientIp);
		} else {
			return new ClientOnunloadRecord(reqArrivaleTime, instanceIdStr, "N/A",req, clientIp);
		}
	}
	
	/**
	 * Booleans are written as 1 or 0 and null strings as empty lines. The last write adds one more
	 * empty field before BaseRecord appends the end marker. Changing the order or count of writes
	 * moves every later field for a reader that goes by position.
	 */
	protected void serialize() {
		write(url).write(referrer).write(clientIp).write(i4wSessionID).write(UUID);		
		write(textTime).write(eventTime).write(reqArrivaleTime).write(isFrameSet).write(isIFrame);
		write(title).write(userDefinedTransaction).write(appUserName);
		write(psDATAPage).write(psDATAComponent).write(psDATAMenu).write(tacSessionID);
		write(domain).write(userAgent).write(windowName).write(scriptVersion);
		write(charSet).write(defaultCharset).write(userPlatform);
		write(loginName).write(privateIP).write(hostName).write(smartlinkColor);
		write(isAbandoned).write(isAjax).write("");
	}

	
	//The trie is used to recognize fields.
	public void populateFieldsFromQueryString(String queryStr) {
		if (queryStr == null) {
			return;
		}
		
		// Values are not URL-decoded here. Each pair is split on every '=', so "U=a=b" stores only
		// "a", and "U=" or a bare "U" gives a null value, which setField ignores.
		String[] parts = queryStr.split("&");
		
		for (int i=0; i < parts.length; i++) {
			String[] oneParamParts = parts[i].split("=");
			String key = oneParamParts[0];
			// The trie turns the key into one of the ClientRecordTrie codes. Code -1 is ignored by
			// setField.
			int trieVal = clientRecordTrie.getWordValue(key);
			String val = oneParamParts.length >= 2 ? oneParamParts[1] : null;
			setField(trieVal, val);
		}
	}

	public void setField(int trieVal, String val) {
		// Ignored codes and null or empty values never clear a field, so a repeated key keeps its
		// last non-empty value.
		if (trieVal == -1) {
			return;
		}
		
		if (val == null || val.length() == 0) {
			return;
		}
		
		switch (trieVal) {
			case ClientRecordTrie.U_IND:
				url = val;
				break;
			case ClientRecordTrie.R_IND:
				referrer = val;
				break;
			case ClientRecordTrie.EBS_IND:
				i4wSessionID = val;
				break;
			case ClientRecordTrie.UUID_IND:
				UUID = val;
				break;
			case ClientRecordTrie.W_IND:
				// A non-numeric time throws NumberFormatException, which leaves this method and
				// the constructor that called it.
				textTime = Long.parseLong(val); 
				break;
			case ClientRecordTrie.A_IND:
				eventTime = Long.parseLong(val);
				break;
			// A and B both set eventTime, so whichever comes later in the query string wins.
			case ClientRecordTrie.B_IND:
				eventTime = Long.parseLong(val);
				break;
			case ClientRecordTrie.FS_IND:
				// Boolean.valueOf is true only for "true" in any case, so FS=1 gives false, unlike
				// N and AJ below, which test for "1".
				isFrameSet = Boolean.valueOf(val);
				break;
			case ClientRecordTrie.IFR_IND:
				isIFrame = Boolean.valueOf(val);
				break;
			case ClientRecordTrie.T_IND:
				title = val;
				break;
			case ClientRecordTrie.UDT_IND:
				// Values longer than the limit are cut to its first USER_DEFINED_MAX_SIZE
				// characters.
				if(val != null && val.length()>I4WebConst.USER_DEFINED_MAX_SIZE) {
					userDefinedTransaction = val.substring(0,I4WebConst.USER_DEFINED_MAX_SIZE);
				}
				else {
				    userDefinedTransaction = val;
				}
				break;
			case ClientRecordTrie.AUN_IND:
				// Long names are cut the same way, to APPLICATION_USER_MAX_SIZE characters.
				if(val != null && val.length()>I4WebConst.APPLICATION_USER_MAX_SIZE) {
					appUserName = val.substring(0,I4WebConst.APPLICATION_USER_MAX_SIZE);
				}
				else {
					appUserName = val;
				}
				break;
			case ClientRecordTrie.PSDATAPage_IND:
				psDATAPage = val;
				break;
			case ClientRecordTrie.PSDATAComponent_IND:
				psDATAComponent = val;
				break;
			case ClientRecordTrie.PSDATAMenu_IND:
				psDATAMenu = val;
				break;
			case ClientRecordTrie.TAC_IND:
				tacSessionID = val;
				break;
			case ClientRecordTrie.D_IND:
				domain = val;
				break;
			case ClientRecordTrie.M_IND:
				userAgent = val;
				break;
			case ClientRecordTrie.Q_IND:
				windowName = val;
				break;
			case ClientRecordTrie.V_IND:
				scriptVersion = val;
				break;				
			case ClientRecordTrie.CS_IND:
				charSet = val;
				break;
			case ClientRecordTrie.DCS_IND:
				defaultCharset = val;
				break;
			case ClientRecordTrie.CT_IND:
				userPlatform = val;
				break;
			case ClientRecordTrie.STC_IND:
				// The request value is stored as it is, while createFromServerRecord drops the
				// first character of its source.
				smartlinkColor = val;
				break;				
			case ClientRecordTrie.N_IND:
				// Only the exact string "1" counts as true; "true" gives false.
				isAbandoned = val.equals("1");
				break;
			case ClientRecordTrie.UN_IND:
				loginName = val;
				break;
			case ClientRecordTrie.IPA_IND:
				privateIP = val;
				break;
			case ClientRecordTrie.HN_IND:
				hostName = val;
				break;
			case ClientRecordTrie.AJ_IND:
				isAjax = val.equals("1");
				break;
			 // Codes with no case here, such as SIBView_IND, are accepted by the trie but not
			 // stored.
			 default:	
				break;
		}
	}
	
	/**
	 * Debug text only, not the serialized form. It leaves out scriptVersion, both charsets,
	 * loginName, privateIP and hostName.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(" type:" + getEventType());
		sb.append(" start-time:" + textTime);
		sb.append(" end-time:" + eventTime);
		sb.append(" URL:" + url);
		sb.append(" Ref:" + referrer);
		sb.append(" client ip:" + clientIp);
		sb.append(" I4W session:" + i4wSessionID);
		sb.append(" UUID: " + UUID);
		sb.append(" arrivalTime: " + reqArrivaleTime);
		sb.append(" isFrameSet: " + isFrameSet);
		sb.append(" isIFrame: " + isIFrame);
		sb.append(" Title: " + title);
		sb.append(" User Defined Transaction: " + userDefinedTransaction);
		sb.append(" AppUser: " + appUserName);
		sb.append(" PSPage: " + psDATAPage);
		sb.append(" PSComponent: " + psDATAComponent);
		sb.append(" PSMenu: " + psDATAMenu);
		sb.append(" TacSession: " + tacSessionID);
		sb.append(" Domain: " + domain);
		sb.append(" User Agent: " + userAgent);
		sb.append(" windowName: " + windowName);
		sb.append(" userPlatform: " + userPlatform);
		sb.append(" smartlinkColor: " + smartlinkColor);
		sb.append(" isAJAX: " + isAjax);
		sb.append(" isAbandoned: " + isAbandoned);
		return sb.toString();
	}

	/** Indicates whether the page was reported as abandoned ("N" parameter) */
	public boolean isAbandoned() {
		return isAbandoned;
	}

	public boolean isAjax() {
		return isAjax;
	}
	
	public void setUUID(String UUID) {
		this.UUID = UUID;
	}
	
	public void setSmartlinkColor(String smartlinkColor) {
		this.smartlinkColor = smartlinkColor;
	}

	
}
