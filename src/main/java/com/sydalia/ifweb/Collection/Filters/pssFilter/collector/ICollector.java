/*
 * Contract for a byte collector: start or reconfigure it with CollectorSettings, feed it data,
 * stop it, and query its connection state, port and last error.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter.collector;

import com.sydalia.ifweb.Collection.Filters.pssFilter.I4WebFilterConfiguration;

public interface ICollector {

	public void start(I4WebFilterConfiguration.CollectorSettings settings);
	
	public void setNewSettings(I4WebFilterConfiguration.CollectorSettings settings);
	
	public void stop();
	
	public void addData(byte[] data) throws Exception;

	public boolean isConnected();

	public int getPort();	

	public String getLastError();
}
