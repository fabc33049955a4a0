/*
 * Relays requests whose path ends in servlet.collector to a collector URL and passes the answer
 * back. init reads the collectorServer and collectorPort parameters into static fields and builds
 * collectorUrl. Both doGet and doPost enter processRequest, which appends the incoming query
 * string to that URL and copies the cookies, plus the body for POST, onto an HttpURLConnection. It
 * then copies the status, selected headers, Set-Cookie headers and body back to the client. If the
 * response is still uncommitted, a small HTML page is written instead. Logging goes to standard
 * output while debug is true.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public final static String URI_SUFFIX = "servlet.collector";
	/**
	 * The page's onload calls parent.onIFrameLoad() in the browser.
	 */
	public final static String RESPONSE_OK = "<html><head></head><body onload='parent.onIFrameLoad()'></body></html>";
	public final static String SERVLET_NAME = "Precise I4Web Collector Servlet";
	
	public static final String COLLECOTR_URI_SUFFIX = "/servlet/com.sydalia.ifweb.Collection.ServerCollector.eBWServer";
	
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	
	/**
	 * These static defaults are shared by every instance, and whichever init runs last overwrites
	 * them.
	 */
	public static String collectorServer = "localhost";
	public static String collectorPort = "6666";
	public static String collectorUrl = null; 
	public static boolean debug = true;

	private ServletConfig servletConfig;

	public ForwardServlet()
	{
	}

	public void init(ServletConfig config) throws ServletException
	{
		// The class lock serializes instances that rewrite the shared static fields.
		synchronized (ForwardServlet.class)
		{
			super.init(config);
			servletConfig = config;
 
			for (Enumeration names = servletConfig.getInitParameterNames(); names.hasMoreElements();)
			{
				String initParam = (String)names.nextElement();

				// Parameter names match case-insensitively, and any other parameter is ignored.
				if ("collectorServer".equalsIgnoreCase(initParam))
				{
					collectorServer = servletConfig.getInitParameter(initParam);
					log("read init param: collectorServer=" + collectorServer);
				}
				else if ("collectorPort".equalsIgnoreCase(initParam))
				{
					collectorPort = servletConfig.getInitParameter(initParam);
					log("read init param: collectorPort=" + collectorPort);
				}
			}
			
			collectorUrl = "http://" + collectorServer + ":" + collectorPort + ForwardServlet.COLLECOTR_URI_SUFFIX;

			log("Servlet init complete");
		}
	}

	public void destroy()
	{
		synchronized (ForwardServlet.class)
		{
			log("Servlet destroy");
		}
	}

	public String getServletName()
	{
		return SERVLET_NAME;
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		processRequest(req, resp, METHOD_GET);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException 
	{
		processRequest(req, resp, METHOD_POST);
	}

	
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp, int httpMethod)
			throws ServletException, IOException
	{
		try
		{
			String uri = req.getRequestURI();
			String queryString = req.getQueryString();
			
			String completeUri = queryString != null ? (uri + "?" + queryString) : uri;
			log("---> Got the follwing request: '" + completeUri + "'");

			// For example, a path ending in servlet.collector but with no query string gets a 404.
			if (!uri.endsWith(URI_SUFFIX) || queryString == null)
			{
				log("Uri '" + completeUri + "' is not supported");
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String urlToSend = collectorUrl + "?" + queryString; 
			log("Sending the following url: '" + urlToSend + "'");
			
			URL url = new URL(urlToSend);
			// This is a JVM-wide static setting, so it affects every HttpURLConnection created
			// afterwards.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			transferRequest(req, connection, httpMethod);
			
			// transferResponse logs and swallows its own errors, so a failed relay falls through
			// to the fallback page below if nothing was committed.
			transferResponse(resp, connection);
			connection.disconnect();

			// the success page goes out only when the collector's answer was not relayed
			if (!resp.isCommitted())
			{
				sendResponse(resp, RESPONSE_OK);
			}
		}
		catch (IOException e)
		{
			log("Servlet ended with exception", e);
			// The exception is rethrown after logging so the container still sees the failure.
			throw e;
		}
		catch (RuntimeException e)
		{
			log("Servlet ended with exception", e);
			throw e;
		}
	}
	
	private void transferRequest(HttpServletRequest req, HttpURLConnection connection, int httpMethod) throws ProtocolException
	{
		log("Transfering request...");
		
		TrasferCookiesToRequest(req, connection);
		
		// GET requests send no body and keep the connection's default method.
		if(httpMethod == METHOD_POST)
		{
			log("Processing request as POST");
			connection.setRequestMethod("POST");
			// The method is set before the body stream is opened, because it cannot change once
			// the connection is established.
			TransferRequestBody(req, connection);
		}
	}
	
	private void TransferRequestBody(HttpServletRequest req, HttpURLConnection connection)
	{
		try 
		{
			OutputStream conOut = connection.getOutputStream();
			InputStream reqIn = req.getInputStream();
			copyStream(reqIn, conOut);
		}
		catch (Exception e) 
		{
			// A body failure is only logged; processing still goes on to read the collector's
			// response.
			log("Unable to send request post body to collector", e);
		}
	}
	
	private void transferResponse(HttpServletResponse resp, HttpURLConnection connection)
	{
		log("Transfering response...");
		try 
		{
			// HttpURLConnection throws here for error statuses (400 and above), which skips the
			// header and status copy.
			InputStream conIn = connection.getInputStream();
			OutputStream respOut = resp.getOutputStream();
			// Status and headers are copied before any body byte is written, since the response
			// commits once data is flushed.
			TransferResonseHeaders(resp, connection);
			copyStream(conIn, respOut);
		}
		catch (Exception e) 
		{
			log("Unable to copy collector response to servlet response", e);
		}
	}	
	
	private void TransferResonseHeaders(HttpServletResponse resp, HttpURLConnection connection) throws IOException
	{
		// Only these six headers, plus Set-Cookie, are passed back.
		String[] HeadersToCopyToResponse = {"Content-Type", "Content-Length", "Content-Encoding", "Cache-Control", "Pragma", "Expires"};

		int respCode = connection.getResponseCode();
		log("Collector Response code = " + respCode);
		resp.setStatus(respCode);
		for(int i=0;i<HeadersToCopyToResponse.length;i++)
		{
			String headerVal = connection.getHeaderField(HeadersToCopyToResponse[i]);
			if(headerVal != null)
			{
				log("Transfering header: " + HeadersToCopyToResponse[i] + ": " + headerVal);
				resp.setHeader(HeadersToCopyToResponse[i], headerVal);
			}
		}
		transferCookiesToResponse(connection, resp);
	}

	private void TrasferCookiesToRequest(HttpServletRequest req, HttpURLConnection connection)
	{
		log("Transfering request cookies, if any...");
		
		Enumeration cookies = req.getHeaders("Cookie");
		if(null != cookies)
		{ 
			StringBuffer sb = new StringBuffer(512);
			while (cookies.hasMoreElements()) 
			{
				String cookie = (String)cookies.nextElement();
				if (cookie != null) 
				{
					int sbLen = sb.length();
					// Values are joined with "; " unless the buffer already ends in ';'. For
					// example, "a=1" and "b=2" give "a=1; b=2", while "a=1;" and "b=2" give
					// "a=1;b=2".
					if (sbLen != 0 && sb.charAt(sbLen - 1) != ';') 
					{
						sb.append("; ");
					}
					sb.append(cookie);
					// cookie values carry session data and are not logged
					log("Adding cookie");
				}
			}

			if (sb.length() != 0) 
			{
				String cookieFinal = sb.toString();
				log("Setting request cookie");
				connection.setRequestProperty("Cookie", cookieFinal);
			}
		}
	}
	
	private void transferCookiesToResponse(HttpURLConnection connection, HttpServletResponse resp)
	{
		log("Transfering cookies to response, if any...");

		// Index 0 holds the status line, whose key is null, so the scan starts at 1 and stops at
		// the first null key.
		for (int i = 1;; i++) 
		{
			String key = connection.getHeaderFieldKey(i);
			if (key == null) 
			{
				break;
			}
			else if ("Set-Cookie".equalsIgnoreCase(key)) 
			{
				log("Found Set-Cookie");
				String cookie = connection.getHeaderField(i);
				
				if (cookie != null)
				{
					log("Setting cookie");
					// addHeader, unlike setHeader, keeps every Set-Cookie the collector sent.
					resp.addHeader("Set-Cookie", cookie);
				}
			}
		}
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			int bufLen = 1024;
			byte[] buf = new byte[bufLen];
			log("Writing to request body...");
			while(true)
			{
				// Each chunk of up to 1024 bytes is written on, then echoed to the log while debug
				// is on.
				int readBytes = in.read(buf, 0, bufLen);
				if(readBytes > 0)
				{
					out.write(buf, 0, readBytes);
					log(buf, 0, readBytes);
				}
				if(readBytes == -1)
				{	
					break;
				}
			}
		}
		finally 
		{
			if(in != null)
			{
				try 
				{
					in.close();
				} 
				catch (IOException ex) 
				{
					log("Unalbe to close request input stream", ex);
				}
			}
			
			if(out != null)
			{
				try 
				{
					// This also closes the given output stream, which on the response path is the
					// servlet's output stream.
					out.close();
				} 
				catch (IOException ex) 
				{
					log("Unalbe to close collector connection output stream", ex);
				}
			}	
		}
	}
	
	private void log(byte[] buf, int off, int len)
	{
		if(debug)
		{
			// The bytes are decoded with the platform default charset purely for logging.
			log(new String(buf, off, len));
		}
	}
	
	public void log(String msg) 
	{
		if(debug)
		{
			log(msg, null);
		}
	}
	public void log(String msg, Throwable t) 
	{
		if(debug)
		{
			// Each line is prefixed with the thread's hash code, the formatted time and
			// SERVLET_NAME.
			System.out.println("[" + Thread.currentThread().hashCode() + "] [" + FilterLogger.getTime() + "] [" + ForwardServlet.SERVLET_NAME + "] " + msg);
			if(t != null)
			{
				t.printStackTrace();
			}
		}
	}
	

	private void sendResponse(final HttpServletResponse res, final String responseStr)
	{
		log("Sending servlet response");
		// These three headers stop the browser from caching the page.
		res.setHeader("Cache-Control", "no-store");
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Expires", "-1");
		// RESPONSE_OK is plain ASCII, so its character count equals the number of bytes written.
		res.setContentLength(responseStr.length());

		ServletOutputStream out = null;
		try
		{
			out = res.getOutputStream();
			
			log("Got output stream");
			
			out.print(responseStr);
			out.flush();
			
			log("Servlet Response sent");
		}
		catch (IOException ex)
		{
			log("Unable to get output stream.", ex);
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException ex) 
				{
					log("Unable to close output stream", ex);
				}
			}
		}
	}
}
