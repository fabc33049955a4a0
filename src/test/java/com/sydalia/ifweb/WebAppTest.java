/*
 * Starts one embedded server for the class through WebAppServer, on a copy of the sample root, and
 * checks that a static page and the /i4web_status page come back through the filters.
 */
package com.sydalia.ifweb;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebAppTest {

	private static WebAppServer app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebAppServer().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void servesThePageThroughTheFilter() throws Exception {
		assertTrue(app.get("/index.html").indexOf("<h1>Example page</h1>") != -1);
		assertTrue(app.get("/i4web_status").indexOf("Filter") != -1);
	}
}
