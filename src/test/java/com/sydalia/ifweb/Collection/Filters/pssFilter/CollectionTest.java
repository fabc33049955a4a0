package com.sydalia.ifweb.Collection.Filters.pssFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

/**
 * The collection filter's records reach the stand-in collector; its commands and log viewer, through the real web.xml.
 */
public class CollectionTest {

	private static WebAppServer app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebAppServer();
		app.write("etc/ww_filter.cfg", "[web]\nPssAuthIpsList=10.9.9.9\nPssWebgarden=true\nPssWebgardenSampling=200\n");
		app.startCollector(0).start();
		// The filter is started explicitly before any test, so tests begin with it on.
		app.get("/i4web_start");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	@Test
	public void sendsAServerRecordForEachRequest() throws Exception {
		HttpURLConnection conn = app.open("/index.html?server=1");
		conn.setRequestProperty("User-Agent", "test-agent");
		WebAppServer.read(conn);
		// Record fields are separated by ' |', so the URI is followed by its query as
		// '|/index.html |server=...'.
		String record = app.awaitRecord("|/index.html |server=");
		assertTrue(record, record.startsWith("record type=1 instance=1 "));
		assertTrue(record, record.indexOf("|127.0.0.1 |2 |") != -1); // client ip, location id
		assertTrue(record, record.indexOf("|test-agent |text/html |GET |") != -1);
		assertTrue(record, record.indexOf("|200 |") != -1);
	}

	@Test
	public void takesTheSessionIdFromTheUrl() throws Exception {
		app.get("/session.html;JSESSIONID=abc123?x=1");
		String record = app.awaitRecord("|/session.html");
		assertTrue(record, record.indexOf("|abc123 |") != -1);
	}

	@Test
	public void sendsClientRecords() throws Exception {
		assertTrue(app.get("/x/i4web_client_data?E=1&U=no_instance").indexOf("Data error") != -1);
		// E=1 yields a type-2 record and E=2 a type-3 record, as the assertions below show; W and
		// A appear as adjacent fields.
		app.get("/x/i4web_client_data?I=1&E=1&U=http%3A//h/onload.html&W=100&A=200&T=Title");
		app.get("/x/i4web_client_data?I=1&E=2&U=http%3A//h/onunload.html&W=100&A=200&B=300&T=Title");
		String onload = app.awaitRecord("onload.html");
		assertTrue(onload, onload.startsWith("record type=2 instance=1 "));
		assertTrue(onload, onload.indexOf("|100 |200 |") != -1);
		assertTrue(onload, onload.indexOf("|Title |") != -1);
		assertTrue(app.awaitRecord("onunload.html").startsWith("record type=3 "));
		assertFalse(app.printed.toString().indexOf("no_instance") != -1);
	}

	@Test
	public void commands() throws Exception {
		// A record is awaited first so the collector connection is up before the status page is
		// read.
		app.get("/index.html?before_status=1");
		app.awaitRecord("before_status");
		String status = app.get("/i4web_status");
		assertTrue(status, status.indexOf("Filter is : <b>On") != -1);
		assertTrue(status, status.indexOf("connection status : <b>OK") != -1);
		assertTrue(status, status.indexOf("127.0.0.1:" + app.collector.getPort()) != -1);

		File restartFile = app.instanceFile("etc/pss_restart.stat");
		// Stopping deletes the restart file; the finally restarts the filter so later tests still
		// find it on even if an assertion fails.
		try {
			assertTrue(app.get("/any/i4web_stop").indexOf("Filter is : <b>Off") != -1);
			assertFalse(restartFile.exists());
			// Sent while stopped; no record for it may reach the collector.
			app.get("/index.html?while_stopped=1");
		} finally {
			assertTrue(app.get("/i4web_start").indexOf("Filter is : <b>On") != -1);
		}
		assertTrue(restartFile.exists());
		// Waits for the collector settings again before the next request is sent.
		WebAppServer.awaitCollectorSettings();
		app.get("/index.html?after_start=1");
		app.awaitRecord("after_start");
		assertFalse(app.printed.toString().indexOf("while_stopped") != -1);

		try {
			assertTrue(app.get("/i4web_trace_on").indexOf("'>on</B>") != -1);
		} finally {
			assertTrue(app.get("/i4web_trace_off").indexOf("'>off</B>") != -1);
		}
		assertTrue(app.get("/i4web_statistics").indexOf("Statistics is unsupported for web server: jetty/") != -1);
		// A client outside PssAuthIpsList is refused, and the restart file stays in place.
		assertTrue(app.getFromOtherClient("/i4web_stop").indexOf("Access Denied") != -1);
		assertTrue(restartFile.exists());
	}

	@Test
	public void restartFileStartsAndStopsTheFilterInWebgarden() throws Exception {
		File restartFile = app.instanceFile("etc/pss_restart.stat");
		try {
			// In webgarden mode the filter follows the restart file: deleting it turns the filter
			// off and recreating it turns it back on, and await polls because the change is not
			// immediate.
			restartFile.delete();
			WebAppServer.await(() -> app.get("/i4web_status").indexOf("Filter is : <b>Off") != -1);
			assertTrue(app.get("/i4web_status").indexOf("Filter is : <b>Off") != -1);
		} finally {
			restartFile.createNewFile();
			WebAppServer.await(() -> app.get("/i4web_status").indexOf("Filter is : <b>On") != -1);
			WebAppServer.awaitCollectorSettings();
		}
		assertTrue(app.get("/i4web_status").indexOf("Filter is : <b>On") != -1);
	}

	@Test
	public void logViewerShowsTheChosenWindow() throws Exception {
		// fromByte=3 and toByte=20 must show exactly log.substring(3, 20), 17 characters, and not
		// the character at index 20.
		String log = new String(java.nio.file.Files.readAllBytes(new File(app.root, "logs/web/demo/pssFilter_0.log").toPath()));
		String page = app.get("/i4web_log?fromByte=3&toByte=20");
		assertTrue(page, page.indexOf("<br>" + log.substring(3, 20) + "<br/>") != -1);
		assertFalse(page, page.indexOf(log.substring(3, 21)) != -1);

		File markup = new File(app.root, "logs/web/demo/markup.log");
		// The viewer HTML-escapes file content, so '<i>' appears as '&lt;i&gt;'.
		java.nio.file.Files.write(markup.toPath(), "<i>x</i>\n".getBytes());
		page = app.get("/i4web_log?logFile=" + java.net.URLEncoder.encode(markup.getPath(), "UTF-8"));
		assertTrue(page, page.indexOf("&lt;i&gt;x&lt;/i&gt;<br/>") != -1);
		// The filter's own config file is refused, so none of its keys appear in the page.
		page = app.get("/i4web_log?logFile=" + java.net.URLEncoder.encode(app.instanceFile("etc/ww_filter.cfg").getPath(), "UTF-8"));
		assertTrue(page, page.indexOf("File cannot be read") != -1);
		assertFalse(page, page.indexOf("PssAuthIpsList") != -1);
	}
}
