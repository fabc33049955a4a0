/*
 * Stand-in for the product's collector process, which is another program and not in this code.
 * It receives the records the collection filter sends over TCP and prints each one on a line; it also answers
 * the collector's HTTP servlet path, to which ForwardServlet relays browser beacons.
 *
 * Run it before the web app:  java stubs/standin/StandInCollector.java sample-root [http-port]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInCollector
{
	public static final String PORT_FILE = "products/www/instances/etc/data-port-file.txt";
	public static final String SERVLET_PATH = "/servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer";
	public static final int DEFAULT_HTTP_PORT = 20998;

	private final ServerSocket m_recordSocket;
	private final HttpServer m_httpServer;
	private final PrintStream m_out;

	public static void main(String[] args) throws Exception
	{
		new StandInCollector(new File(args.length > 0 ? args[0] : "sample-root"),
				args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT, System.out);
		System.out.println("stand-in collector running; Ctrl-C stops it");
	}

	/**
	 * Listens on the loopback address: for records on a free port, written to the root's port file,
	 * and for HTTP on httpPort (0: none).
	 */
	public StandInCollector(File i3Root, int httpPort, PrintStream out) throws IOException
	{
		m_out = out;
		m_recordSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		File portFile = new File(i3Root, PORT_FILE);
		portFile.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(portFile);
		writer.write(m_recordSocket.getLocalPort() + "\n");
		writer.close();
		out.println("records on port " + m_recordSocket.getLocalPort() + " (written to " + portFile + ")");
		startThread(new Runnable() {
			public void run()
			{
				acceptRecordConnections();
			}
		});

		if (httpPort == 0)
		{
			m_httpServer = null;
			return;
		}
		m_httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		m_httpServer.createContext(SERVLET_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				answerHttp(exchange);
			}
		});
		m_httpServer.start();
		out.println("HTTP on port " + m_httpServer.getAddress().getPort() + ", path " + SERVLET_PATH);
	}

	public int getPort()
	{
		return m_recordSocket.getLocalPort();
	}

	public void stop() throws IOException
	{
		m_recordSocket.close();
		if (m_httpServer != null)
		{
			m_httpServer.stop(0);
		}
	}

	private static void startThread(Runnable runnable)
	{
		Thread thread = new Thread(runnable, "StandInCollector");
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptRecordConnections()
	{
		while (!m_recordSocket.isClosed())
		{
			try
			{
				final Socket socket = m_recordSocket.accept();
				startThread(new Runnable() {
					public void run()
					{
						readRecords(socket);
					}
				});
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/**
	 * Reads records as BaseRecord frames them: five ASCII digits N, then N bytes - a newline, the instance id,
	 * the instance name, the type, the version, the fields one a line, and '@'.
	 */
	private void readRecords(Socket socket)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			byte[] lengthBytes = new byte[5];
			while (true)
			{
				in.readFully(lengthBytes);
				int length = Integer.parseInt(new String(lengthBytes, "ISO-8859-1").trim());
				if (length == 0)
				{
					continue;
				}
				byte[] body = new byte[length];
				in.readFully(body);
				String[] lines = new String(body).split("\n", -1);
				StringBuffer record = new StringBuffer("record type=").append(lines[3]).append(" instance=")
						.append(lines[1]).append(" name=").append(lines[2]).append(" version=").append(lines[4]).append(':');
				for (int i = 5; i < lines.length && !"@".equals(lines[i]); i++)
				{
					record.append(" |").append(lines[i]);
				}
				m_out.println(record);
			}
		}
		catch (IOException e)
		{
			m_out.println("record connection closed");
		}
	}

	private void answerHttp(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
		{
			body.write(buf, 0, n);
		}
		String query = exchange.getRequestURI().getRawQuery();
		m_out.println("http " + exchange.getRequestMethod() + " " + query + " cookies=" + exchange.getRequestHeaders().getFirst("Cookie")
				+ " body=" + body.toString("ISO-8859-1"));

		byte[] answer = ("<html><body>stand-in collector received " + query + "</body></html>").getBytes("ISO-8859-1");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
