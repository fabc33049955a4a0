/*
 * Starts the collector from StandInCollector on its default HTTP port before the web app, so
 * ForwardServlet finds it where web.xml points, then switches instrumentation on. The tests check
 * that GET and POST are relayed with query, cookies and body, that requests without a query or
 * under another name get 404, and that PageGeneratorServlet serves compressed pages and refuses
 * files outside the server's folder.
 */
package com.sydalia.ifweb.instrumentation.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

import standin.StandInCollector;

/**
 * ForwardServlet relays to the stand-in collector's HTTP port that web.xml names; PageGeneratorServlet makes test pages.
 */
public class ServletsTest {

	private static WebAppServer app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebAppServer();
		// The collector is started first, so it is already listening when the first request is
		// relayed.
		app.startCollector(StandInCollector.DEFAULT_HTTP_PORT).start();
		app.get("/www_instrument?action=start");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void forwardServletRelaysToTheCollector() throws Exception {
		HttpURLConnection conn = app.open("/x/servlet.collector?a=1");
		conn.setRequestProperty("Cookie", "c=1");
		assertTrue(new String(WebAppServer.read(conn)).indexOf("stand-in collector received a=1") != -1);
		// The collector's printed line shows the relayed query, the Cookie header and an empty GET
		// body.
		assertTrue(app.printed.toString(), app.printed.toString().indexOf("http GET a=1 cookies=c=1 body=") != -1);

		conn = app.open("/x/servlet.collector?b=2");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.getOutputStream().write("beacon".getBytes());
		assertEquals(200, conn.getResponseCode());
		// The POST body reaches the collector, and a request with no Cookie header prints as
		// cookies=null.
		assertTrue(app.printed.toString(), app.printed.toString().indexOf("http POST b=2 cookies=null body=beacon") != -1);

		// Only servlet.collector with a query is relayed; anything else gets 404.
		assertEquals(404, app.open("/x/servlet.collector").getResponseCode());
		assertEquals(404, app.open("/x/other.collector?a=1").getResponseCode());
	}

	@Test
	public void pageGeneratorMakesInstrumentedPages() throws Exception {
		byte[] gzip = WebAppServer.read(app.open("/PageGeneratorServlet?mode=loadfile&filename=myhtmlfile.html&ce=gzip"));
		assertTrue(new String(Utils.unzipData(gzip)).startsWith("<html><script type=\"text/javascript\" src=\"pssift_s1.js\"></script>"));
		assertTrue(app.get("/PageGeneratorServlet").indexOf("Uasge:") != -1);
		String outside = java.net.URLEncoder.encode(app.instanceFile("etc/Instrument.xml").getPath(), "UTF-8");
		assertTrue(app.get("/PageGeneratorServlet?mode=loadfile&ce=gzip&filename=" + outside).indexOf("must name a file in the server's folder") != -1);
		assertTrue(app.get("/PageGeneratorServlet?mode=loadFileAsStr&charenc=UTF-16&createUtf16BomFiles=1&filename=" + outside)
				.indexOf("must name a file in the server's folder") != -1);
		// Both refused requests name the instance's Instrument.xml; exactly one file there still
		// starts with that name, so no copy or BOM file was written next to it.
		assertEquals(1, app.instanceFile("etc").list((dir, name) -> name.startsWith("Instrument.xml")).length);
	}
}
