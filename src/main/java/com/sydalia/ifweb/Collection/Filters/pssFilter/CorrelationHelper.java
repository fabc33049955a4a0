package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Each instance is bound to one request and its fields hold that request's state. The static
 * uuidMaps is shared by all requests and is keyed by eBS value or by session id.
 */
public class CorrelationHelper {
	
	//--------------- instance fields -------------
	
	// a reference to the current request
	private final HttpServletRequest req;
	private final I4WebFilterConfiguration config;
	
	// fields initiated by retriveCorrelationParameters
	
	// float representation of the md5 value last saved to the map
	// (-1 when there is nothing to verify)
	private float savedmd5 = -1;

	// pageUUID representation of md5
	// final saved value can be appended to cookie or stored
	// within a map
	private String pageUuidStr;

	// map holding UUID strings (map is key by float - md5 value)
	private PageUuidMap pageUuidMap;

 	// length of the request's cookies
	private int cookiesLen;

	// md5 value of the request's URL as a Hex String representation
	private String md5Str;

	// original I4WebUID cookie value
	private String i4w_Cookie;

	// md5 value extracted from i4w cookie
	private String md5Val;

	//------------------- static fields ---------------
	
	private static final String I4W_SESSION_COOKIE_NAME = "eBS";

	// interval (in milliseconds) for uuid maps cleanup
	private static final long UUID_MAPS_CLEANUP_INTERVAL = 5*60*1000;

	// when pageUuidMaps were last accessed, how much time can they remain idle in memory
	private static final long UUID_MAPS_MAX_IDLE_TIME = UUID_MAPS_CLEANUP_INTERVAL + 2*60*1000;

	// holds all uuid maps in memory. maps are removed after
	// being idle for a period defined by UUID_MAPS_MAX_IDLE_TIME
	private static Map uuidMaps = Collections.synchronizedMap(new HashMap());

	// unix time for last pageUuidMaps cleanup
	// setting to current time so cleanup won't run immediately after server restart.
	private static long lastCleanupTime = System.currentTimeMillis();

	// whether or not map cleanup operation is currently running
	// it is used to prevent two cleanups from running at same time
	private static boolean inUuidCleanup = false;

	//--------------- static methods --------------
		
	// returns the uuid part of an md5 value: the text after the first '#',
	// or the whole value when it contains no '#'
	private static String getUUIDfromMd5Val(String md5ValFromCookie){
        if ( md5ValFromCookie==null ) return null;
		String uuid;
		// Example: "abc#123" gives "123"; "abc" gives "abc"; "a#b#c" gives "b#c", because only the
		// first '#' splits.
		int seperatorIndex = md5ValFromCookie.indexOf('#');
		if (seperatorIndex == -1)
			uuid = md5ValFromCookie;
		else
			uuid = md5ValFromCookie.substring(seperatorIndex+1);
		
		if (Utils.bDebug) Utils.logger.fine("Correlation: getUUIDfromMd5Val: '"+md5ValFromCookie+
				                                            "' --> '"+uuid+'\'');
		return uuid;
	}
	
	// gets the page uuid map for the particular session
	// session is regarded according to the http session id
	// or according to cookie eBS
	// if map doesn't exist, it is created and added to the static map of maps
	// (by eBS when present, otherwise by session id)
	private static final PageUuidMap getPageUuidMap(HttpServletRequest req, I4WebFilterConfiguration config) {
		// initiate cleanup
		uuidMapsCleanup();
		
		// Passing false never creates a session. Without one, a map can only be found or created
		// through eBS.
		HttpSession session = req.getSession(false);
		PageUuidMap pageUuidMap = null;

		PageUuidMap pageUuidMapByEbs= null;

		// check for RSC client session
		String ebs= Utils.getI4WCookie(req.getCookies(), I4W_SESSION_COOKIE_NAME);
		// synchronized for both get and creation of map
		synchronized(uuidMaps){
			pageUuidMapByEbs= getPageUuidMapByEbs(ebs);
			
			if(pageUuidMapByEbs!= null){
				// has eBS (RSC client session) and found page uuid map previously found by eBS
				if (Utils.bDebug) {
					Utils.logger.fine("Correlation-getPageUuidMap: found map by ebs. map: "+pageUuidMapByEbs);
				}
				return pageUuidMapByEbs;
			}

			// When there is neither a session nor an eBS value, nothing is created and null is
			// returned at the end.
			if (session == null) { 
				// no http session: a new map is created only if there is an RSC client session
				if (ebs!= null && !"".equals(ebs)) {
					if (Utils.bDebug) Utils.logger.fine("Correlation - getPageUuidMap: Creating new page uuid map."); 
					
					pageUuidMap= new PageUuidMap(config.maxNumberOfRecords, config.maxTimeToKeepRecordsMs);
					// has eBS (RSC client session) and no eBS map was found. adding to static map of maps
					uuidMaps.put(ebs, pageUuidMap);
					 
					if (Utils.bDebug) {
						Utils.logger.severe("Correlation-getPageUuidMap: saved uuidMap by ebs: "+ebs);
					}
					return pageUuidMap;
				} 
				else if (Utils.bDebug) {
					Utils.logger.info("no ebs session and no java session for '"+req.getRequestURI()+"?"+req.getQueryString()+'\'');
				}
			}
			
			if (session == null) {
				if (Utils.bDebug) Utils.logger.warning("Correlation-getPageUuidMap: can't get http session"); 
			}
			else {
				// has session. finding map by sessionid (if exists)
				if (Utils.bDebug) {
					Utils.logger.fine("Correlation - getPageUuidMap: Using session '"+session.toString()+"' id="+session.getId()+
						" creation="+session.getCreationTime()+" maxInactiveTime="+session.getMaxInactiveInterval()); 
				} 
				
				String sessionId= session.getId();
				pageUuidMap=getPageUuidMapBySessionId(sessionId);
				if( pageUuidMap!= null){
					// has session and found page uuid map previously found by sessionid
					
					if (ebs!= null && !"".equals(ebs)) {
						// save map to ebs to prevent from it being used by other browsers of the same device
						uuidMaps.put(ebs, pageUuidMap);
						// removing map from sessionid maps as well. map should be found from now on by ebs
						uuidMaps.remove(sessionId);
						if (Utils.bDebug) {
							Utils.logger.fine("Correlation-getPageUuidMap: found map by sessionId, saved uuidMap by ebs: "+ebs+
									" and removed by sessionId: "+sessionId+" map: "+pageUuidMap);
						}						
					}
					return pageUuidMap;
				}
				else {
					if (Utils.bDebug) Utils.logger.fine("Correlation - getPageUuidMap: Creating new page uuid map."); 
					pageUuidMap= new PageUuidMap(config.maxNumberOfRecords, config.maxTimeToKeepRecordsMs);
					 
					if (ebs!= null && !"".equals(ebs)) {
						// not found previously. putting in ebs map
						uuidMaps.put(ebs, pageUuidMap);
						if (Utils.bDebug) {
							Utils.logger.fine("Correlation-getPageUuidMap: saved uuidMap by ebs: "+ebs);
						}
					}
					else {	
						if (sessionId != null) { // only when the session has an id
							uuidMaps.put(sessionId, pageUuidMap);
							if (Utils.bDebug) {
								Utils.logger.fine("Correlation-getPageUuidMap: saved uuidMap by sessionId: "+sessionId);
							}
						}
					}
				}
			}//else			
			// When the session id is null and there is no eBS, a new map is returned but not
			// stored, so the next request gets another fresh map.
			return pageUuidMap; 
		}//synchronized
	} //getPageUuidMap

	/**
	 * Retrieves page-uuid map stored in uuidMaps by given sessionId
	 */
	private static final PageUuidMap getPageUuidMapBySessionId(String sessionId){
		PageUuidMap pageUuidMap= null;
		if (sessionId != null) {
			pageUuidMap= (PageUuidMap)uuidMaps.get(sessionId);
		} 
		return pageUuidMap;
	}
	
	/**
	 * Retrieves page-uuid map stored in uuidMaps by given eBS cookie value
	 */
	private static final PageUuidMap getPageUuidMapByEbs(String ebs){
		PageUuidMap pageUuidMap= null;
		if (ebs != null && !"".equals(ebs)) {
			pageUuidMap= (PageUuidMap)uuidMaps.get(ebs);
		} //if
		return pageUuidMap;
	}
	
	/**
	 * format of UUID (hex string of a long):
	 * upper bits - the lowest 6 bits of the current time in ms
	 * next 16 bits - keepAliveIndex
	 * last 16 bits - monitor instance id
	 */
	private static String generateUUID(short keepAliveIndex, long monitorInstanceId){
		// Example: keepAliveIndex 1, monitorInstanceId 2, low time bits 5 give 0x500010002,
		// returned as "500010002". The hex string has no leading zeros, so its length varies.
		long uid= 0;
		// timestamp part
		long time= new Date().getTime();
		// Only 0..63 survive, so the time part repeats every 64 ms.
		time&= 63;
		uid|= time;

		// keep alive index and monitor instance id
		uid<<= 32;
		int tmp= 0;			
		tmp|= keepAliveIndex;
		tmp<<= 16;
		// The cast keeps the low 32 bits. monitorInstanceId must fit in 16 bits, or it overlaps
		// keepAliveIndex.
		tmp|= ((int)monitorInstanceId);
		
		// The int widens with sign extension. A negative keepAliveIndex would set all upper 32
		// bits and overwrite the time part.
		uid|= tmp;
		return Long.toHexString(uid);
	}

	private static final float hexStringToFloat(String str){
		// Example: "ff" gives 255.0. A float keeps about 24 significant bits, so for a 128-bit md5
		// the key reflects mostly its leading hex digits. Null or non-hex input throws.
		return (new BigInteger(str, 16)).floatValue();
	}
	/**
	 * i4w_Cookie must be non-null, since its length is read. Callers get it from
	 * retriveCorrelationParameters.
	 */
	private static void setI4WebCookie(HttpServletResponse res, I4WebFilterConfiguration config, int cookiesLen,
			String i4w_Cookie, String tmpCookie) {
		
		// Strict less-than. Example: 3000 + 900 + 50 = 3950 < 4000 appends. If it were 3000 + 980
		// + 50, the second branch replaces the value with the new entry only.
		if(cookiesLen+ i4w_Cookie.length()+ tmpCookie.length() < config.maxI4WebCookieSize) {
			//The product cookie was already set -> Appending cookie
			i4w_Cookie+= tmpCookie;
			Cookie iidCookie = new Cookie(config.i4WebUIDCookie, i4w_Cookie);
			iidCookie.setPath("/");
			res.addCookie(iidCookie);

			if (Utils.bDebug) Utils.logger.fine("Correlation: Appending cookie: '"+iidCookie.getName()+"="+iidCookie.getValue()+'\''); 
		} //if
		else if (cookiesLen+ tmpCookie.length() < config.maxI4WebCookieSize) {
			//Not enough space for appending -> setting cookie with md5 value only
			Cookie iidCookie = new Cookie(config.i4WebUIDCookie, tmpCookie);
			// Same name and path "/", so the browser replaces the earlier value and the old
			// entries are dropped.
			iidCookie.setPath("/");
			res.addCookie(iidCookie); 
			
			if (Utils.bDebug) Utils.logger.fine("Correlation: Setting cookie: '"+iidCookie.getName()+"="+iidCookie.getValue()+'\'');
		} //else
		else {
			//There is not enough space for:
			//	#1. Adding the cookie to an existing one.
			//	#2. Adding cookie with md5 value.
			if (Utils.bDebug) Utils.logger.severe("Correlation: Warning - unable to add cookie '"+tmpCookie+"': "+" cookiesLen="+cookiesLen+", i4w_Cookie.length()="+i4w_Cookie.length()+", tmpCookie.length()="+tmpCookie.length()+", config.maxI4WebCookieSize="+config.maxI4WebCookieSize);
		} //else		
	}


	public CorrelationHelper(HttpServletRequest req, I4WebFilterConfiguration config) {
		this.req = req;
		this.config = config;
		// Resolving the map here may run the idle cleanup and may create and register a new map.
		initPageUuidMap();
	} 

	//------------------- instance methods ----------------
	
	private void clearFields() {
		// savedmd5 and pageUuidMap are not reset, so a pending verification and the resolved map
		// outlive a new retrieve.
		pageUuidStr=null;
		cookiesLen=0;
		md5Str=null;
		i4w_Cookie=null;
		md5Val=null; 
	}

	// assigns the page uuid map when the configuration uses uuid maps
	public void initPageUuidMap() {
		pageUuidMap= config.isCorrelationUseUuidMap() ? getPageUuidMap(req, config) : null; 
	}
	public boolean isMd5Exists(float md5, String UUID) {
		String tmpUUID;

		if (pageUuidMap==null) {
			if (Utils.bDebug) Utils.logger.info("WARNING:(isMd5Exists) pageUuidMap is null");
			return false;
		}

		// false reads without removing the entry.
		tmpUUID = pageUuidMap.get(md5, false);
		
		// A stored empty string counts as absent. A match ignores case.
		if ( tmpUUID != null && !tmpUUID.equalsIgnoreCase("")){
			if (!tmpUUID.equalsIgnoreCase(UUID)){
				return false;
			}
			return true;

		}
		return false;
		
		
	}
	public String getPageUuidStrFromMap() {
		if (pageUuidMap==null) {
			if (Utils.bDebug) Utils.logger.info("WARNING:(getPageUuidStrFromMap) pageUuidMap is null");
			return null;
		}
		// md5Str comes from an earlier retrieve, insert or savePageUUID call on this instance.
		if (md5Str==null) {
			if (Utils.bDebug) Utils.logger.info("WARNING:(getPageUuidStrFromMap) md5 is 0");
			return null;
		}

		return pageUuidMap.get(hexStringToFloat(md5Str),false);

	} //getPageUuidStrFromMap 
	
	// retrieves the correlation parameters mapped to the md5 of the given uri
	public void retriveCorrelationParametersFor3GCorrelation(String uri, boolean deleteFromMap) throws IOException {
		// check for pageUuidMap existence
		if (pageUuidMap==null) {
			if (Utils.bDebug) Utils.logger.severe("ERROR:(retriveCorrelationParametersFor3GCorrelation) pageUuidMap is null");
			return;
		}

		md5Str = HashKey.getMd5Str(uri);
		float md5Float = hexStringToFloat(md5Str);
		if (Utils.bDebug) Utils.logger.fine("Correlation3G: md5ToFloat: '"+md5Str+"' -> '"+md5Float+"'");

		// get uuid mapped to the md5 value.
		md5Val = pageUuidMap.get(md5Float,deleteFromMap);
		pageUuidStr= getUUIDfromMd5Val(md5Val);

		// check for null return value
		if (md5Val==null) {
			if (Utils.bDebug) Utils.logger.severe("Correlation 3G: Warning - unable to get md5 value from map, md5Float="+md5Float+", refferer='"+uri+'\'');
			// On a miss, callers get "" rather than null for both values.
			md5Val= "";
 			pageUuidStr = ""; 
		} //if
	}

	// retrieves the md5 value mapped to the given uri, removing it from the map
    public void retriveCorrelationParametersForUuidJsRequest(String uri) throws IOException {
		// check for pageUuidMap
        if (pageUuidMap==null) {
            if (Utils.bDebug) Utils.logger.info("WARNING:(retriveCorrelationParametersForUuidJsRequest) pageUuidMap is null");
            return;
        }

		md5Str = HashKey.getMd5Str(uri);
		float md5Float = hexStringToFloat(md5Str);
		if (Utils.bDebug) Utils.logger.fine("Correlation: md5ToFloat: '"+md5Str+"' -> '"+md5Float+"'");

		// get the value mapped to the md5 value.
       	md5Val = pageUuidMap.get(md5Float,true);

       	// check for null return value
		if (md5Val==null) {
			if (Utils.bDebug) Utils.logger.severe("Correlation: Warning - unable to get md5 value for uuid js response, md5Float="+md5Float+", refferer='"+uri+'\'');
			md5Val= "";
 			pageUuidStr = "";
		} //if
	}

	public void retriveCorrelationParameters(String uri, Cookie[] cookiesArr) throws IOException {
		// Fields are cleared first, so values from an earlier call on this instance do not carry
		// over.
		this.clearFields();

		// assign values to member variables
		md5Str= HashKey.getMd5Str(uri);
	  	pageUuidStr = null;

	  	// get cookie with all info
	  	i4w_Cookie= Utils.getI4WCookie(cookiesArr, config.i4WebUIDCookie);

	  	// get value of this specific page uuid value
		md5Val = Utils.getMd5ValFromCookie(i4w_Cookie, md5Str);
		// Fallback: the parsed cookies had the product cookie but no entry for this md5, so the
		// raw Cookie header is searched instead.
		if (i4w_Cookie!= null && !"".equals(i4w_Cookie) && (md5Val == null || "".equals(md5Val))) {
			if (Utils.bDebug) Utils.logger.fine("Correlation: Cookie does not contain md5Val, extracting using GetHeader(Cookie)...");

			// the md5 value was not found in the parsed cookies.
			// therefore once more performing with getHeader
 			String cookiesStr = req.getHeader("Cookie");

 			i4w_Cookie = Utils.getI4WCookie( cookiesStr, config.i4WebUIDCookie );
			md5Val = Utils.getMd5ValFromCookie(i4w_Cookie, md5Str);
			// cookiesLen feeds the size check in setI4WebCookie.
			cookiesLen = cookiesStr.length();
		} //if
		else {
			cookiesLen = Utils.getCookieLen(cookiesArr);
		} //else

		// pageUuid is part of md5Val retrieved.
		pageUuidStr= getUUIDfromMd5Val(md5Val); 
	}

	public boolean insertOrUpdateUuidMap(String uri, String stcUuidVal) throws IOException {

		// assign values to member variables
		md5Str= HashKey.getMd5Str(uri);
		
		// md5Str is assigned before the null check, so getMd5Str reflects this uri even when false
		// is returned.
		float md5Float = hexStringToFloat(md5Str);
		if (pageUuidMap == null) {
			if (Utils.bDebug) {
				Utils.logger.warning("Correlation::insertOrUpdateUuidMap - cannot insert/update pageUuidMap because it is null");
			}
			return false;
		} else {
			return pageUuidMap.insertOrUpdate(md5Float, stcUuidVal);
		}

	}

	/**
	 * Creates the page uuid value
	 * 
	 * @param numerator index placed in the uuid
	 * @param instanceID monitor instance id placed in the uuid
	 * @return the generated page uuid
	 */
	public String createPageUUID(short numerator, long instanceID) {
		// generates unique id for the page
		pageUuidStr= generateUUID(numerator, instanceID);

		if (Utils.bDebug) Utils.logger.fine("Correlation: createPageUUID: "+numerator+", "+instanceID+" -> "+pageUuidStr);
		return pageUuidStr;
	}

	public void savePageUUID(HttpServletResponse res, String clientSideStcColoring, boolean saveMd5andUUIDbackup) {
		// is page uuid saved in map or in cookie?
		if (config.isCorrelationMethodClientCookie()) {
			// client cookie method: uuid is kept in the page uuid map
			
			// check for pageUuidMap
			if (pageUuidMap==null) {
				if (Utils.bDebug) Utils.logger.info("WARNING:(savePageUUID) pageUuidMap is null");
				return;
			}

			// md5Str must already be set, or the conversion throws.
			float md5Float = hexStringToFloat(md5Str);
			if (Utils.bDebug) Utils.logger.fine("Correlation: Adding the following to map: "+md5Str+" ("+md5Float+") -> '"+clientSideStcColoring+'\'');

			// map md5 value to uuid by md5 value
			pageUuidMap.put(md5Float, clientSideStcColoring);
			
			// Arms the one-time check in verifyPageUuidMapWasNotChanged.
			if (saveMd5andUUIDbackup)
				savedmd5 = md5Float;

		} //if
		else {
			// uuid is appended to the product cookie

			// new cookie value: md5@uuid*
			StringBuffer bufVal_tmpCookie = new StringBuffer();
			// Example: md5Str "ab12" and coloring "x" give "ab12@x*".
			bufVal_tmpCookie
					.append(md5Str)
					.append("@")
					.append(clientSideStcColoring)
					.append("*");
			String cookieToAdd = bufVal_tmpCookie.toString();
			
			// setting the new cookie
			setI4WebCookie(res, config, cookiesLen, i4w_Cookie, cookieToAdd);
		} //else
	}

	public String getPageUuidStr() {
		return pageUuidStr;
	}

	public String getMd5Str() {
		return md5Str;
	}

	public String getMd5Val() {
		return md5Val;
	}

	public String getI4wCookie() {
		return i4w_Cookie;
	}

	public void verifyPageUuidMapWasNotChanged(Cookie[] cookiesArr) {
		if (config.isCorrelationUseUuidMap()) {
			// if there was a session object there was a chance for it to be invalidated
			if (savedmd5 != -1 && pageUuidMap!=null) { 
				String ebs= Utils.getI4WCookie(cookiesArr, CorrelationHelper.I4W_SESSION_COOKIE_NAME);
				if (getPageUuidMapByEbs(ebs)== null) {
					// no map under ebs. maybe there is session object
					HttpSession session = req.getSession(false); 
					if (session== null) {
						if (Utils.bDebug) {
							Utils.logger.fine("Correlation - verifyPageUuidMapWasNotChanged warning: session is null after filter chain");
						}
						// Returning here leaves savedmd5 set, so the check repeats on the next
						// call.
						return;
					}
	
					String sessionId= session.getId();
					// putting to map by sessionId if not there
					if (getPageUuidMapBySessionId(sessionId)== null && sessionId != null) {
						// A single put relies on the synchronizedMap's own lock.
						uuidMaps.put(sessionId, pageUuidMap);
						if (Utils.bDebug) {
							Utils.logger.fine("UUID map wasn't found for sessionId '"+sessionId+"'. It was reentered.");
						}
					}
				}
							
				// verification should happen once after upload
				savedmd5=-1;
			}
		}
	}
	
	/**
	 * removes idle page-uuid maps from memory
	 * operation is executed once after a predefined interval has passed, and if there isn't an uuid map cleanup task running 
	 */
	private static void uuidMapsCleanup() {
		// Captured once, so every map is judged against the same instant.
		long currentTimeMillis= System.currentTimeMillis();
		int mapsRemoved= 0;
		
		// execute if there's no other thread cleaning up maps, and UUID_MAPS_CLEANUP_INTERVAL has passed
		if (!inUuidCleanup && currentTimeMillis - lastCleanupTime > UUID_MAPS_CLEANUP_INTERVAL) {
			// The flag is a plain static field, read and set without a lock.
			inUuidCleanup= true;
			
			try{
				Object[] keysArray; // array of map keys
				
				// getting all keys in the map
				synchronized(uuidMaps) { // locking the static uuidMaps object
					Set keySet= uuidMaps.keySet();
					// Keys are copied under the lock, so the loop does not hold it. Maps added
					// after the copy are not examined in this run.
					keysArray= keySet.toArray();
				}
				
				for(int i= 0; i < keysArray.length; i++){
					PageUuidMap map= (PageUuidMap) uuidMaps.get(keysArray[i]); // retrieving the map
					
					if(map != null) { // check for unlikely possibility that the map was already removed
						// The limit is 420000 ms (7 minutes). For example, a map last active
						// 450000 ms ago is removed.
						if(currentTimeMillis - map.lastActivityTime > UUID_MAPS_MAX_IDLE_TIME) { // map is considered idle
							uuidMaps.remove(keysArray[i]);
							mapsRemoved++;
						}
					}
				}
				
				// updating the time
				lastCleanupTime= System.currentTimeMillis();
			} catch (ConcurrentModificationException e) {
				// lastCleanupTime is not advanced on failure, so the next call retries at once.
				if (Utils.bDebug) Utils.logger.severe("Correlation - uuidMapsCleanup couldn't complete. map was changed during operation.");
			} catch (Exception e){
				if (Utils.bDebug) Utils.logger.severe("Correlation - uuidMapsCleanup couldn't complete. "+e);

			} finally {
				// The flag is cleared even after an exception, so later cleanups are not blocked.
				inUuidCleanup= false;
			}
			
			if (Utils.bDebug) Utils.logger.fine("Correlation - uuidMapsCleanup: "+mapsRemoved+" UUID maps were removed after being idle.");
		}
	}
} //CorrelationHelper
