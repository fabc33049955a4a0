/*
 * Client record of the onunload type, labelled "OnUnload". It is built only from a request, whose
 * query string fills its fields.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import javax.servlet.http.HttpServletRequest;

public class ClientOnunloadRecord extends ClientRecord {

	public ClientOnunloadRecord(long reqArrivaleTime, String instanceIdStr, String instanceName,
	        HttpServletRequest req, String clientIp) {
		super(BaseRecord.CLIENT_ONUNLOAD_RECORD_TYPE,reqArrivaleTime,instanceIdStr,instanceName,req,clientIp);
	}
	public String getEventType() {
		return "OnUnload";
	}

}
