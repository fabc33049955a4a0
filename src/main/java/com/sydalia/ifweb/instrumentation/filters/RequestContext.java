/*
 * Bundles a servlet request with its URI and carries two values set later during processing: a
 * suffix-specific include flag and the request settings.
 */
package com.sydalia.ifweb.instrumentation.filters;

import javax.servlet.http.HttpServletRequest;

public class RequestContext
{
	public final HttpServletRequest m_request;
	public final String m_requestUri;
	private boolean m_suffixSpecificInclude = false;
	/**
	 * Null until setRequestSettings is called.
	 */
	private RequestSettings m_requestSettings;

	public RequestContext(HttpServletRequest request, String uri)
	{
		m_request = request;
		m_requestUri = uri;
	}

	public void setSuffixSpecificInclude(boolean suffixSpecificInclude)
	{
		m_suffixSpecificInclude = suffixSpecificInclude;
	}

	public boolean isSuffixSpecificIncluded()
	{
		return m_suffixSpecificInclude;
	}

	public void setRequestSettings(RequestSettings requestSettings)
	{
		m_requestSettings = requestSettings;
	}

	public RequestSettings getRequestSettings()
	{
		return m_requestSettings;
	}
}
