/*
 * Client record of the onload type whose event label is "OnLoad". The short constructor leaves
 * every field unset, for createFromServerRecord to fill, and the long one fills fields from the
 * request's query string.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import javax.servlet.http.HttpServletRequest;

public class ClientOnloadRecord extends ClientRecord {

	public ClientOnloadRecord(String instanceIdStr,String instanceName) {
		super(BaseRecord.CLIENT_ONLOAD_RECORD_TYPE,instanceIdStr,instanceName);

	}
	public ClientOnloadRecord(long reqArrivaleTime, String instanceIdStr, String instanceName,
			HttpServletRequest req, String clientIp) {
		super(BaseRecord.CLIENT_ONLOAD_RECORD_TYPE, reqArrivaleTime, instanceIdStr, instanceName,
				req, clientIp);
	}

	public String getEventType() {
		return "OnLoad";
	}

}
