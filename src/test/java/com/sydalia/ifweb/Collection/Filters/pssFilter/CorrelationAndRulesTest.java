/*
 * Starts one embedded server and collector for the class; each test rewrites ww_filter.cfg and
 * restarts the filter through configure, then sends requests with chosen cookies and referers and
 * reads fields of the resulting records. The body of the latest response is kept in a static field
 * so tests can inspect what the filter answered. Records are split on ' |' starting at the URI
 * field, so index 6 is the sixth field after the URI.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sydalia.ifweb.WebAppServer;

/**
 * Correlation, Smartlink colouring and the URL rules of ww_filter.cfg, read from the records at the stand-in collector.
 */
public class CorrelationAndRulesTest {

	private static final String RULES = "[CollectionSettings]\n127.0.0.1=3|/|=|1|&|=|2|3|keep%|2|2|key_only\n127.0=3|/|=|3|&|=\n"
			+ "[DataPatterns]\nprefix1=/shop/item\nsuffix1=.html\n";

	private static WebAppServer app;
	private static String body;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebAppServer();
		app.startCollector(0).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/** Restarts the filter with these settings in ww_filter.cfg. */
	private static void configure(String cfg) throws Exception {
		app.write("etc/ww_filter.cfg", cfg);
		// Stopping and starting makes the filter reread the file; the wait holds the next request
		// until the collector settings have arrived.
		app.get("/i4web_stop");
		app.get("/i4web_start");
		WebAppServer.awaitCollectorSettings();
	}

	/** Sends the request and returns the connection, its body read. */
	private static HttpURLConnection request(String path, String cookie, String referer) throws Exception {
		HttpURLConnection conn = app.open(path);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (referer != null) {
			// The referer is built as an absolute URL on this server, so tests pass only the path.
			conn.setRequestProperty("Referer", "http://127.0.0.1:" + app.port + referer);
		}
		// Kept for tests that check the script the filter answered with.
		body = new String(WebAppServer.read(conn));
		return conn;
	}

	/** The field of the completed type-1 record for the URI at the index given, counted from the URI. */
	private static String serverField(String uri, String status, int index) throws Exception {
		// Requiring the status picks the completed record; status 0 marks the earlier active one,
		// as smartlinkColouring shows.
		String record = app.awaitRecord("record type=1", "|" + uri + " |", "|" + status + " |");
		// Example: for '... |/a.html |q=1 |x' the split gives '/a.html', 'q=1', 'x', so index 0 is
		// the URI and index 1 its query.
		return record.substring(record.indexOf("|" + uri + " |") + 1).split(" \\|")[index];
	}

	@Test
	public void serverCookieCorrelation() throws Exception {
		configure("[web]\nPssCorrelationMode=true\n[correlation]\ncorrelation-method=server-cookie\n");
		String cookie = request("/server_cookie.html", null, null).getHeaderField("Set-Cookie");
		// The cookie value is 32 hex digits, '@', then the uuid in hex ending with '*'; that uuid
		// must equal the sixth field after the URI.
		assertTrue(cookie, cookie.matches("I4Web_uuid=[0-9a-f]{32}@[0-9a-f]+\\*;.*"));
		String uuid = cookie.substring(cookie.indexOf('@') + 1, cookie.indexOf('*'));
		assertEquals(uuid, serverField("/server_cookie.html", "404", 6));
	}

	@Test
	public void noCookieCorrelationKeepsThePageUuidPerSession() throws Exception {
		configure("[web]\nPssCorrelationMode=true\n[correlation]\ncorrelation-method=no-cookie\n");
		// The eBS session cookie ties the page, the image it refers to and the client data record
		// together, and all three carry the page's uuid.
		request("/shop/page.html?no_cookie=1", "eBS=s1", null);
		String uuid = serverField("/shop/page.html", "404", 6);
		assertTrue(uuid.length() > 0);
		request("/shop/logo.gif", "eBS=s1", "/shop/page.html?no_cookie=1");
		assertEquals(uuid, serverField("/shop/logo.gif", "404", 6));
		request("/x/i4web_client_data?I=1&E=1&W=1&A=2&U=" + "http%3A//127.0.0.1%3A" + app.port + "/shop/page.html%3Fno_cookie%3D1", "eBS=s1",
				"/shop/page.html?no_cookie=1");
		String client = app.awaitRecord("record type=2", "/shop/page.html");
		assertTrue(client, client.indexOf("|" + uuid + " |") != -1);
	}

	@Test
	public void clientCookieCorrelationAnswersTheUuidScriptOnce() throws Exception {
		configure("[web]\nPssCorrelationMode=true\n[correlation]\ncorrelation-method=client-cookie\n");
		request("/index.html?client_cookie=1", "eBS=s2", null);
		String uuid = serverField("/index.html", "200", 6);
		// The uuid script reveals the value once per page: a second fetch returns an empty
		// I4Web_md5_value.
		request("/i4web_pss_uuid.js", "eBS=s2", "/index.html?client_cookie=1");
		assertTrue(body, body.matches("var I4Web_md5=\"[0-9a-f]{32}\"; var I4Web_md5_value=\"" + uuid + "\";"));
		request("/i4web_pss_uuid.js", "eBS=s2", "/index.html?client_cookie=1");
		assertTrue(body, body.endsWith("var I4Web_md5_value=\"\";"));
	}

	@Test
	public void smartlinkColouring() throws Exception {
		configure("[web]\nPssSmartLinkStcEnabled=true\n");
		request("/colour.html", null, null);
		// Smartlink writes an active record with status 0 and a completed one with 404; both
		// substrings start at the 'S' after the status ('|0 |' is 4 characters, '|404 |' is 6), so
		// their tails must match.
		String active = app.awaitRecord("record type=1", "|/colour.html |", "|0 |S");
		String completed = app.awaitRecord("record type=1", "|/colour.html |", "|404 |S");
		assertEquals(active.substring(active.indexOf("|0 |S") + 4), completed.substring(completed.indexOf("|404 |S") + 6));
		assertTrue(completed, completed.matches(".*\\|404 \\|S \\|-1:[A-Za-z0-9+/]+\\|L_[A-Za-z0-9+/]+\\|#\\d+ \\|.*"));

		HttpURLConnection conn = app.open("/coloured.html");
		// A request that already carries an I4WebColoring header gets empty colour fields and
		// exactly one record.
		conn.setRequestProperty("I4WebColoring", "S-1:x|y|:C#1");
		WebAppServer.read(conn);
		String record = app.awaitRecord("record type=1", "|/coloured.html |");
		assertTrue(record, record.indexOf("|404 | | |") != -1);
		assertEquals(app.printed.toString().indexOf("|/coloured.html |"), app.printed.toString().lastIndexOf("|/coloured.html |"));
	}

	@Test
	public void urlRules() throws Exception {
		// Requests whose suffix is in PssIgnoreFiles produce no record; the absence is checked
		// only after a later request's record has arrived.
		configure("[web]\nPssIgnoreFiles=.ico;.skip\n" + RULES);
		request("/shop/item/123.html?keep1=a&key_only=b&other=c&keep2=d", null, null);
		String record = app.awaitRecord("record type=1", "|/shop/item% |");
		assertTrue(record, record.indexOf("|/shop/item% |keep1=a&key_only=&keep2=d |") != -1);
		request("/index.html?rules=1", null, null);
		// With index 0 the field is the URI itself, here rewritten to '%.html'.
		assertEquals("%.html", serverField("%.html", "200", 0));
		request("/ignored.skip?rules=1", null, null);
		request("/after_ignored.htm", null, null);
		app.awaitRecord("after_ignored");
		assertFalse(app.printed.toString().indexOf("ignored.skip") != -1);
	}

	@Test
	public void userAndLocation() throws Exception {
		// The user is taken from the 'user' request parameter, set in an I4WU cookie and written
		// right after the GET field.
		configure("[UserCollection]\nmethod=user defined server|parameter-name|user\n");
		HttpURLConnection conn = request("/user.html?user=bob", null, null);
		assertTrue(conn.getHeaderFields().get("Set-Cookie").toString().indexOf("I4WU=bob") != -1);
		String record = app.awaitRecord("record type=1", "|/user.html |");
		assertTrue(record, record.indexOf("|127.0.0.1 |2 |") != -1);
		assertTrue(record, record.indexOf("|GET |bob |") != -1);
	}
}
