package com.sydalia.ifweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.StandInCollector;

/**
 * Test helper: runs the real web.xml in embedded Jetty, with the filters pointed by the
 * PssI3Root and PssInstanceID system properties at a copy of the sample installation root.
 */
public class WebAppServer {

	public final File root;
	public Server server;
	public int port;
	public StandInCollector collector;
	/** What the stand-in collector printed: a line a record. */
	public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** Copies the sample root: a test may change its files before it starts the server. */
	public WebAppServer() throws Exception {
		// Each server gets its own copy of the root, so files a test changes never touch
		// sample-root.
		root = Files.createTempDirectory("i4web-root").toFile();
		copy(new File("sample-root").toPath(), root.toPath());
		// System properties are process-wide, so the last WebAppServer constructed decides which
		// root the filters use.
		System.setProperty("PssI3Root", root.getPath());
		System.setProperty("PssInstanceID", "1");
	}

	public WebAppServer start() throws Exception {
		return start(null, new java.util.HashMap());
	}

	/** Starts the server; a context that reports the given server info and holds the attributes plays that host. */
	public WebAppServer start(final String serverInfo, java.util.Map attributes) throws Exception {
		// Port 0 takes any free port; the real port can only be read after start().
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/") {
			{
				if (serverInfo != null) {
					// This runs in the instance initializer, before the context starts, so the
					// filters see the given server info from their first call.
					_scontext = new Context() {
						public String getServerInfo() {
							return serverInfo;
						}
					};
				}
			}
		};
		for (Iterator it = attributes.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			context.setAttribute(name, attributes.get(name));
		}
		// Classes on the test classpath win over the webapp's own, so both sides share one copy of
		// each class.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return this;
	}

	/** Starts the stand-in collector on the root, with HTTP on httpPort (0: none). */
	public WebAppServer startCollector(int httpPort) throws IOException {
		collector = new StandInCollector(root, httpPort, new java.io.PrintStream(printed, true));
		return this;
	}

	/** Waits for a line the stand-in collector printed that holds all the texts, and returns the last such line. */
	public String awaitRecord(final String... texts) throws Exception {
		// The lambda can only capture effectively final locals, so the result goes out through a
		// one-element array.
		final String[] found = new String[1];
		await(() -> {
			String[] lines = printed.toString().split("\n");
			// The search walks back from the end, so the first match it finds is the last such
			// line.
			for (int i = lines.length - 1; i >= 0 && found[0] == null; i--) {
				boolean all = true;
				for (int j = 0; j < texts.length; j++) {
					all &= lines[i].indexOf(texts[j]) != -1;
				}
				found[0] = all ? lines[i] : null;
			}
			return Boolean.valueOf(found[0] != null);
		});
		// await() gives up without failing, so the printed output goes into this message instead.
		org.junit.Assert.assertTrue("no record with " + java.util.Arrays.asList(texts) + " in:\n" + printed, found[0] != null);
		return found[0];
	}

	/**
	 * A restart hands the collector new settings, which its sender thread takes within its flush timeout (1 s):
	 * records added before that are dropped with the old buffers.
	 */
	public static void awaitCollectorSettings() throws InterruptedException {
		// Two seconds is twice the one-second flush timeout.
		Thread.sleep(2000);
	}

	public void write(String instanceFileName, String text) throws IOException {
		Files.write(instanceFile(instanceFileName).toPath(), text.getBytes("UTF-8"));
	}

	/** Waits up to ten seconds for the condition, which the filters' file monitors make true. */
	public static void await(java.util.concurrent.Callable condition) throws Exception {
		// 100 tries of 100 ms give ten seconds; only Boolean.TRUE ends the wait early, and the
		// method returns without failing on timeout.
		for (int i = 0; i < 100 && !Boolean.TRUE.equals(condition.call()); i++) {
			Thread.sleep(100);
		}
	}

	public File instanceFile(String name) {
		return new File(root, "products/www/instances/1/" + name);
	}

	public HttpURLConnection open(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so tests see 3xx responses themselves.
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	public String get(String path) throws IOException {
		// ISO-8859-1 maps each byte to one char, so any body decodes without loss.
		return new String(read(open(path)), "ISO-8859-1");
	}

	public static byte[] read(HttpURLConnection conn) throws IOException {
		// Bodies of 4xx and 5xx responses come from the error stream, which may be null; that case
		// gives an empty array.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	/** Sends a GET from the client address 127.0.0.2, which the filters do not always authorize. */
	public String getFromOtherClient(String path) throws IOException {
		java.net.Socket socket = new java.net.Socket();
		socket.bind(new java.net.InetSocketAddress("127.0.0.2", 0));
		socket.connect(new java.net.InetSocketAddress("127.0.0.1", port));
		// HTTP/1.0 makes the server close the connection after its answer, which ends the read
		// loop below.
		socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		for (int b; (b = in.read()) != -1;) {
			answer.write(b);
		}
		socket.close();
		return answer.toString("ISO-8859-1");
	}

	public void stop() throws Exception {
		server.stop();
		if (collector != null) {
			collector.stop();
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		// Files.walk lists a directory before its contents, so target folders exist before their
		// files are copied.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
				Path p = it.next();
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else if (!p.toString().matches(".*(\\.stat|\\.log|\\.lck|data-port-file\\.txt)$")) { // left by runs of the sample
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
