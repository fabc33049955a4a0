/*
 * Runs one server for the whole class, with Instrument.xml rewritten before start: an
 * authorized-IP list, index.html excluded by suffix, a webgarden sampling interval and an added
 * "OnTheFly" user-agent section with parsing, accumulation and the second script switched off. A
 * page file under target is served by PageGeneratorServlet in loadfile mode, and each test checks
 * what the filter does to it or to other responses. Every test shares the server, root and
 * Instrument.stat, so tests that stop or reconfigure the filter restore the started state in
 * finally blocks, waiting on the file monitors where needed.
 */
package com.sydalia.ifweb.instrumentation.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

/**
 * The instrumentation filter's jobs, through the real web.xml: pages are made by the PageGeneratorServlet.
 */
public class InstrumentationTest {

	/**
	 * The sample ClientS1_dynamic.tpl holds this text plus a newline, as the restore in
	 * statusFileStartsStopsAndReloads writes it back.
	 */
	private static final String SCRIPT = "<script type=\"text/javascript\" src=\"pssift_s1.js\"></script>";
	private static final String PAGE = "<html><head><title>t</title></head><body>Hello</body></html>";

	private static WebAppServer app;
	private static String page;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebAppServer();
		String xml = new String(Files.readAllBytes(app.instanceFile("etc/Instrument.xml").toPath()), "UTF-8");
		// The settings go in only if the sample file holds these exact texts, tabs and newlines
		// included; otherwise replace changes nothing. The excluded suffix is why /index.html
		// comes back unchanged in otherResponsesPassUnchanged.
		app.write("etc/Instrument.xml", xml.replace("<enable>true</enable>\n\t<instance-id>",
				"<enable>true</enable>\n\t<authorized-ips><ip>10.9.9.9</ip></authorized-ips>\n"
				+ "\t<url-exclude><suffix>index.html</suffix></url-exclude>\n"
				+ "\t<webgarden><sampling-interval>200</sampling-interval></webgarden>\n\t<instance-id>")
				.replace("<user-agent name=\"default\">", "<user-agent name=\"OnTheFly\"><enable>true</enable><accumulation>false</accumulation>"
						+ "<parsing>false</parsing><second-script>false</second-script></user-agent>\n<user-agent name=\"default\">"));
		File pageFile = new File("target/page.html").getAbsoluteFile(); // the page generator reads inside the server's folder
		Files.write(pageFile.toPath(), PAGE.getBytes("ISO-8859-1"));
		// The absolute path is sent as the filename parameter, so it is URL-encoded for its
		// slashes and any other reserved characters.
		page = URLEncoder.encode(pageFile.getPath(), "UTF-8");
		app.start();
		// The start action creates etc/Instrument.stat, which consoleActions shows the stop action
		// removes, so every test begins with instrumentation on.
		app.get("/www_instrument?action=start");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	private static String generated(String params) throws Exception {
		return app.get("/PageGeneratorServlet?mode=loadfile&filename=" + page + params);
	}

	@Test
	public void instrumentsHtmlPages() throws Exception {
		HttpURLConnection conn = app.open("/PageGeneratorServlet?mode=loadfile&useCl=1&filename=" + page);
		String body = new String(WebAppServer.read(conn), "ISO-8859-1");
		// The 6 is the length of "<html>": the script must sit right after the opening tag.
		// Content-Length must match the body with the script added.
		assertEquals("<html>" + SCRIPT, body.substring(0, 6 + SCRIPT.length()));
		assertEquals(body.length(), conn.getContentLength());
		// I4WEB_IID carries the instance id 1 that WebAppServer sets.
		assertTrue(conn.getHeaderField("Set-Cookie").indexOf("I4WEB_IID=1") != -1);
		assertTrue(generated("&step=3").startsWith("<html>" + SCRIPT));
		assertTrue(generated("&charenc=UTF-8").startsWith("<html>" + SCRIPT));
	}

	/** The page compressed, through the accumulating streams (parsing) or the on-the-fly ones (no parsing). */
	private static byte[] compressed(String ce, String userAgent) throws Exception {
		HttpURLConnection conn = app.open("/PageGeneratorServlet?mode=loadfile&useCl=1&ce=" + ce + "&filename=" + page);
		// "OnTheFly" names the user-agent section added in start(); "Parsing" has no section, so
		// it gets the default one, which parses.
		conn.setRequestProperty("User-Agent", userAgent);
		byte[] body = WebAppServer.read(conn);
		assertEquals(body.length, conn.getContentLength());
		// The body is checked against Content-Length before decompressing, so the filter must send
		// the length of the compressed bytes.
		return ce.equals("gzip") ? Utils.unzipData(body) : Utils.inflateData(body);
	}

	@Test
	public void compressedBodiesStillDecompress() throws Exception {
		assertTrue(new String(compressed("gzip", "Parsing"), "ISO-8859-1").startsWith("<html>" + SCRIPT));
		assertTrue(new String(compressed("deflate", "Parsing"), "ISO-8859-1").startsWith("<html>" + SCRIPT));
		// With parsing off, the script and a newline go in front of the whole page instead of
		// after <html>, so the body is matched exactly.
		assertEquals(SCRIPT + "\n" + PAGE, new String(compressed("gzip", "OnTheFly"), "ISO-8859-1"));
		assertEquals(SCRIPT + "\n" + PAGE, new String(compressed("deflate", "OnTheFly"), "ISO-8859-1"));
	}

	@Test
	public void utf16PageWithBomIsInstrumentedInItsCharset() throws Exception {
		File utf16 = new File("target/utf16.html").getAbsoluteFile();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// FF FE marks UTF-16LE; Java's UTF-16 decoder reads that mark, so the check passes only if
		// the mark stays first and the script is written in the same encoding.
		bytes.write(new byte[] {(byte) 0xff, (byte) 0xfe});
		bytes.write(PAGE.getBytes("UTF-16LE"));
		Files.write(utf16.toPath(), bytes.toByteArray());
		byte[] body = WebAppServer.read(app.open("/PageGeneratorServlet?mode=loadfile&charenc=UTF-16&filename="
				+ URLEncoder.encode(utf16.getPath(), "UTF-8")));
		assertTrue(new String(body, "UTF-16").startsWith("<html>" + SCRIPT));
	}

	@Test
	public void otherResponsesPassUnchanged() throws Exception {
		// A non-HTML content type, a path excluded by suffix and an error response all come back
		// without the script.
		assertEquals(PAGE, generated("&ct=image/gif"));
		assertTrue(app.get("/index.html").startsWith("<html>\n<head>"));
		HttpURLConnection conn = app.open("/PageGeneratorServlet?mode=sendError");
		assertEquals(404, conn.getResponseCode());
		assertFalse(new String(WebAppServer.read(conn), "ISO-8859-1").indexOf(SCRIPT) != -1);
	}

	@Test
	public void servesTheAgentScripts() throws Exception {
		HttpURLConnection conn = app.open("/any/path/pssift_s1.js");
		String js = new String(WebAppServer.read(conn), "ISO-8859-1");
		assertTrue(js.indexOf("i4web_client_data") != -1);
		// The Last-Modified header has whole seconds, so sending it back as If-Modified-Since
		// gives exactly the date the server sent, and the server must answer 304.
		long lastModified = conn.getLastModified();
		assertTrue(lastModified > 0);
		assertEquals(200, app.open("/pssift_s2.js").getResponseCode());

		conn = app.open("/any/path/pssift_s1.js");
		conn.setIfModifiedSince(lastModified);
		assertEquals(304, conn.getResponseCode());
	}

	@Test
	public void consoleActions() throws Exception {
		assertTrue(app.get("/www_instrument?action=status").indexOf("Filter Status") != -1);
		assertTrue(app.get("/www_instrument?action=bogus").indexOf("Action 'bogus' not supported") != -1);

		File stat = app.instanceFile("etc/Instrument.stat");
		try {
			// The action can also come from the file name before ".www_instrument" at any path;
			// stop takes effect at once, with no wait.
			app.get("/x/stop.www_instrument?from=a/b");
			assertFalse(stat.exists());
			assertEquals(PAGE, generated(""));
		} finally {
			// Restarting in finally keeps the later tests instrumented even when an assertion
			// above fails.
			app.get("/x/start.www_instrument?from=a/b");
		}
		assertTrue(stat.exists());
		assertTrue(generated("").startsWith("<html>" + SCRIPT));
	}

	@Test
	public void otherClientsAreDeniedTheConsole() throws Exception {
		assertTrue(app.getFromOtherClient("/www_instrument?action=stop").indexOf("Access Denied") != -1);
		// The stat file still existing shows that the refused stop was not carried out.
		assertTrue(app.instanceFile("etc/Instrument.stat").exists());
	}

	@Test
	public void statusFileStartsStopsAndReloads() throws Exception {
		final File stat = app.instanceFile("etc/Instrument.stat");
		try {
			stat.delete();
			// The file monitors poll, so each change is waited for before it is asserted.
			WebAppServer.await(() -> PAGE.equals(generated("")));
			assertEquals(PAGE, generated(""));

			stat.createNewFile();
			WebAppServer.await(() -> generated("").startsWith("<html>" + SCRIPT));
			assertTrue(generated("").startsWith("<html>" + SCRIPT));

			app.write("etc/ClientS1_dynamic.tpl", "<script>reloaded</script>");
			// Moving the modification time 5 s forward makes the monitor see a change even where
			// the file system keeps coarse timestamps, and it reloads the template as well.
			stat.setLastModified(stat.lastModified() + 5000);
			WebAppServer.await(() -> generated("").startsWith("<html><script>reloaded</script>"));
			assertTrue(generated("").startsWith("<html><script>reloaded</script>"));
		} finally {
			app.write("etc/ClientS1_dynamic.tpl", SCRIPT + "\n");
			stat.setLastModified(stat.lastModified() + 5000);
			WebAppServer.await(() -> generated("").startsWith("<html>" + SCRIPT));
		}
	}

	@Test
	public void listsAnIpRangeWithoutBoundsAsAConfigurationError() throws Exception {
		final File stat = app.instanceFile("etc/Instrument.stat");
		String xml = new String(Files.readAllBytes(app.instanceFile("etc/Instrument.xml").toPath()), "UTF-8");
		try {
			app.write("etc/Instrument.xml", xml.replace("<instance-id>", "<include-ip><range/></include-ip>\n\t<instance-id>"));
			stat.setLastModified(stat.lastModified() + 5000);
			// The status page lists configuration errors; the wait ends once the include-ip error
			// shows, then its message is checked.
			WebAppServer.await(() -> app.get("/www_instrument?action=status").indexOf("include-ip") != -1);
			assertTrue(app.get("/www_instrument?action=status").indexOf("Expected to find 'from'") != -1);
		} finally {
			app.write("etc/Instrument.xml", xml);
			stat.setLastModified(stat.lastModified() + 5000);
			WebAppServer.await(() -> generated("").startsWith("<html>" + SCRIPT));
		}
	}

	@Test
	public void logsUnderTheInstanceNameAndListsErrorsOnTheConsole() throws Exception {
		// The log name uses "demo", the instance name the sample configuration gives instance 1,
		// and not the id.
		assertTrue(new File(app.root, "logs/web/demo/pdiFilter_0.log").exists());
		app.get("/www_instrument?action=unknown_action");
		// An error from an earlier request stays listed on the status page.
		assertTrue(app.get("/www_instrument?action=status").indexOf("Action 'unknown_action' not supported") != -1);
	}
}
