package com.sydalia.ifweb.Collection.instancestatistics;

import javax.servlet.http.HttpServlet;

/**
 * The I4Web statistics servlet for Weblogic Application server.
 *
 */

public class WebLogicStatistic extends HttpServlet {

	/**
	 * Fixed serialization version. This servlet declares no state or handlers itself.
	 */
	private static final long serialVersionUID = 1L;
}
