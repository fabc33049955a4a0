/*
 * Serves test responses whose shape is chosen by the 'mode' request parameter: doGet sends each
 * mode to its own handler and falls back to an HTML usage page. The file modes accept only a file
 * that resolves inside the server's working folder, may compress or re-encode it, then stream it
 * whole, in fixed steps, at one split point or in listed lengths, flushing the response after each
 * piece. Other modes sleep and delay rendering, set long response headers, echo request headers
 * and cookies, mix writer and stream, send an error, forward or include to this servlet, or send
 * gzip data in chunks. printPage wraps most text replies in a small HTML page and logs them.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this servlet can generate all sorts of nasty stuff for testing the web server
 * plugin. <li>it can send any type of character encoding to send back all sorts
 * of characters (an all can be load from either a file or a string)
 * <li>can send contents interleaved with 'busy scripts'
 * <li>can check correctness & timing under slow network / server.
 * <li>server can send any croped file.
 */
public class PageGeneratorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by LEVEL_INFO and LEVEL_ERROR, so printPage can put the level name in its log line;
	 * a new level needs both a constant and an entry here.
	 */
	private static final String[] levelStrings = { "INFO", "ERROR" };
	private static final int LEVEL_INFO = 0;
	private static final int LEVEL_ERROR = 1;

	/**
	 * Opens the page and closes the head but leaves the body to the caller; printPage follows it
	 * with its own BODY tags and a closing HTML tag.
	 */
	private static final String HEADER = new StringBuffer("<HTML>").append(Constants.NEW_LINE_STR).append("<HEAD>").append(Constants.NEW_LINE_STR)
			.append("<TITLE>Page generator servlet</TITLE>").append(Constants.NEW_LINE_STR).append("</HEAD>").toString();

	private static final String FOOTER = "</HTML>";

	/**
	 * Names of the request parameters read by the handlers below.
	 */
	private static final String MODE = "mode";
	private static final String BYTE_INTERVAL = "step";
	private static final String PART2_START_INDEX = "split";
	private static final String CHAR_ENC = "charenc";
	private static final String FILE_NAME = "filename";
	private static final String USE_CL = "useCl";
	private static final String CONTENT_ENC = "ce";
	private static final String SPLITS = "splits";
	private static final String SINGLE_BYTE = "singleByte";
	private static final String CREATE_UTF_16_BOM_FILES = "createUtf16BomFiles";
	private static final String CONTENT_TYPE = "ct";
	private static final String CHANGE_CONTENT_TYPE = "changeCT";
	/**
	 * Relative path, so it resolves against the JVM working directory; isInServerFolder uses its
	 * parent as the allowed folder, and both gzip modes read this file as their content.
	 */
	private static File m_file = new File("myhtmlfile.html");
	/**
	 * Defines a JavaScript pausecomp(millis) that loops on new Date() until millis have passed,
	 * blocking the browser; doCheckTimes calls it after the first flush to delay rendering.
	 */
	private static final String BUSY_SCRIPT = "<script language=\"javascript\">\n"
			+ "            function pausecomp(millis) \n"
			+ "            {\n"
			+ "              date = new Date();\n"
			+ "              var curDate = null;\n"
			+ "              do { \n"
			+ "                var curDate = new Date();\n"
			+ "                     } \n"
			+ "              while(curDate-date < millis);\n" + "            } \n" + "            </script> \n";

	/**
	 * Request parameters header1..header10 give header names and size1..size10 their lengths; each
	 * value is built from HEADER_VALUE_CHAR.
	 */
	public static final String HEADER_NAME = "header";
	private static final String HEADER_SIZE = "size";
	private static final char HEADER_VALUE_CHAR = 'X';

	/**
	 * Mode values are matched case-insensitively in doGet.
	 */
	private static final String MODE_RESPONSE_HEADERS = "responseHeaders";
	private static final String MODE_CHECK_TIMES = "checkTimes";
	private static final String MODE_LOAD_FILE = "loadfile";
	private static final String MODE_LOAD_FILE_AS_STR = "loadFileAsStr";
	private static final String MODE_SEND_ERROR = "sendError";
	private static final String MODE_TEST_STRICT_API = "testStrictApi";
	private static final String MODE_HEADERS = "getHeaders";
	private static final String MODE_FORWARD = "forward";
	private static final String MODE_INCLUDE = "include";

	/**
	 * Kept so doInclude and doForward can get the servlet context and dispatch back to this
	 * servlet.
	 */
	private ServletConfig servletConfig;

	public void init(ServletConfig config) throws ServletException {
		this.servletConfig = config;
	}

	/**
	 * main function in the servlet. first parse the main parameter
	 * (&lt;MODE&gt;) the other parameters are sent to the correct function.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// get mode
		String mode = request.getParameter(MODE);
		// A missing mode is null, matches no branch and ends in the usage page.
		if ("gzipAllChunks".equalsIgnoreCase(mode)) {
			doGzipAllChunks(request, response);
		} else if ("gzipEachChunk".equalsIgnoreCase(mode)) {
			doGzipEachChunk(request, response);
		} else if (MODE_RESPONSE_HEADERS.equalsIgnoreCase(mode)) {
			doResponseHeaders(request, response);
		} else if (MODE_CHECK_TIMES.equalsIgnoreCase(mode)) {
			doCheckTimes(request, response);
		} else if (MODE_LOAD_FILE.equalsIgnoreCase(mode)) {
			doLoadFile(request, response);
		} else if (MODE_LOAD_FILE_AS_STR.equalsIgnoreCase(mode)) {
			doLoadFileAsStr(request, response);
		} else if (MODE_SEND_ERROR.equalsIgnoreCase(mode)) {
			doSendError(request, response);
		} else if (MODE_TEST_STRICT_API.equalsIgnoreCase(mode)) {
			doTestStrictApi(request, response);
		} else if (MODE_HEADERS.equalsIgnoreCase(mode)) {
			doGetHeaders(request, response);
		} else if (MODE_FORWARD.equalsIgnoreCase(mode)) {
			doForward(request, response);
		} else if (MODE_INCLUDE.equalsIgnoreCase(mode)) {
			doInclude(request, response);
		} else {
			// The URL is rebuilt only to echo it in the usage page; the query string is appended
			// only when present.
			String uri = request.getRequestURI();
			String queryString = request.getQueryString();
			String strRequestURL = queryString == null ? uri : new StringBuffer(uri).append("?").append(queryString).toString();
			String usageStr = new StringBuffer("<h2>Uasge:</h2><br>")
					.append(MODE)
					.append("=[loadfile | loadFileAsStr]&")
					.append(FILE_NAME)
					.append("=FILE_NAME")
					.append("[&"+USE_CL+"=1][&"+CONTENT_ENC+"=(gzip | deflate)]")
					.append("[&"+BYTE_INTERVAL+"=NUMBER][&"+PART2_START_INDEX+"=NUMBER]")
					.append("[&"+SPLITS+"=NUMBER;NUMBER\u2026]")
					.append("[&"+CHAR_ENC+"=ENCODING]")
					.append("<br>")
					.append("or")
					.append("<br>")
					.append(MODE)
					.append("=[")
					.append(MODE_CHECK_TIMES)
					.append("]&serverTime=NUMBER&renderTime=NUMBER")
					.append("<br>or<br>")
					.append(MODE)
					.append("=[")
					.append(MODE_RESPONSE_HEADERS)
					.append("]&header1..10=STRING&size1..10=NUMBER")
					.append("<br><br>Example:<br>http://testhost.example:7001/clasys/PageGeneratorServlet?mode=loadFile&").append(FILE_NAME).append("=c:/i3root/test2.html")
					.append("&").append(BYTE_INTERVAL).append("=100").append("&").append(USE_CL).append("=1&").append(CONTENT_ENC).append("=gzip")
					.append("<br>http://testhost.example:7001/clasys/PageGeneratorServlet?mode=loadFileAsStr&").append(FILE_NAME).append("=c:/i3root/test2.html")
					.append("&").append(BYTE_INTERVAL).append("=100").append("&").append(USE_CL).append("=1&").append(CHAR_ENC).append("=UTF-16")
					.append("<br><br>You entered the following uri: '").append(escapeHtml(strRequestURL)).append("'")
					.append("<br><br><h3>Must specify a mode, available modes:</h3><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_CHECK_TIMES).append("</h4> for correctness test, Must specify <b>'serverTime'</b> & <b>'renderTime'</b> in milliseconds")
					.append("<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_LOAD_FILE).append("</h4> read the file specified by <b>'").append(FILE_NAME).append("'</b>, will load it in bytes and display as is.<br>")
					.append("<br>can also use the following parameters:")
					.append("<br><b>'").append(CHAR_ENC).append("'</b> to change the char encoding response header,")
					.append("<br><b>'").append(BYTE_INTERVAL).append("'</b> for step size")
					.append("<br><b>'").append(USE_CL).append("'</b> for chunked or not")
					.append("<br><b>'").append(PART2_START_INDEX).append("'</b> for split index")
					.append("<br><b>'").append(SPLITS).append("'</b> for split indexes seperated by ';'")
					.append("<br><b>'").append(CONTENT_ENC).append("=gzip'</b> for loading the file as a gzip file (will save the gzip file as 'orig filename'.gzip<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_LOAD_FILE_AS_STR).append("</h4> read the file specified by <b>'").append(FILE_NAME).append("'</b>, loads the file as string & displays it in the char enc specified by the <b>'").append(CHAR_ENC).append("'</b> param.")
					.append("can also use the following parameters:")
					.append("<br><b>'").append(CREATE_UTF_16_BOM_FILES).append("=1'</b> to create utf-16 bom files,")
					.append("<br><b>'").append(BYTE_INTERVAL).append("'</b> for step size")
					.append("<br><b>'").append(USE_CL).append("'</b> for chunked or not")
					.append("<br><b>'").append(PART2_START_INDEX).append("'</b> for split index")
					.append("<br><b>'").append(SPLITS).append("'</b> for split indexes seperated by ';'")
					.append("<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_TEST_STRICT_API).append("</h4> Tests the strict api limitaion by using writer & outputstream in the same time. ")
					.append("<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_SEND_ERROR).append("</h4> Sends an error using the method \"sendError()\". ")
					.append("<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_RESPONSE_HEADERS).append("</h4> generats response headers. ")
					.append("Use with parameters:")
					.append("<br><b>'").append(HEADER_NAME).append("1..10'</b> for header name")
					.append("<br><b>'").append(HEADER_SIZE).append("1..10'</b> for header size")
					.append("<br><br><br>")
					.append("<h4>mode=").append(PageGeneratorServlet.MODE_HEADERS).append("</h4> prints request headers. ")
					.append("<br><br><br>")
					.append("<h4>mode=gzipAllChunks</h4>")
					.append("<h4>mode=gzipEachChunk</h4>")
					.append("<br>")
					.toString();
			// Printed at LEVEL_ERROR, so the whole usage text also goes to standard error.
			printPage(LEVEL_ERROR, usageStr, response);
		}

	}

	/**
	 * Includes a request to this servlet and marks the request with an attribute first; the
	 * included request still carries mode=include, so without the marker it would include itself
	 * again without end.
	 */
	private void doInclude(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String attrVal = (String) request.getAttribute("PageGeneratorServlet_NESTED");
		// Second pass: the marker is present, so this is the included request and it prints its
		// own page and stops.
		if (attrVal != null) {
			printPage(LEVEL_INFO, new StringBuffer().append("Request was included & caught. nested=").append(attrVal).toString(), response);
			return;
		}
		request.setAttribute("PageGeneratorServlet_NESTED", "true");
		System.out.println("Including request...");
		// The dispatcher writes into the same response, so the included page comes before the
		// outer page's message.
		servletConfig.getServletContext().getRequestDispatcher("/PageGeneratorServlet").include(request, response);
		printPage(LEVEL_INFO, "Request was included", response);
	}

	/**
	 * Forwards a request to this servlet; the forwarded pass sees the marker attribute and writes
	 * the reply, in a different way from doInclude.
	 */
	private void doForward(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String attrVal = (String) request.getAttribute("PageGeneratorServlet_NESTED");
		// Forwarded pass: sets content type, buffer size and header, writes twelve spaces through
		// the output stream, optionally switches the content type, then asks for the writer.
		if (attrVal != null) {
			response.setContentType("text/html");
			response.setBufferSize(8192);
			response.setHeader("Content-Type", "text/html; charset=UTF-8");

			System.out.println("PageGeneratorServlet: Calling getOutputStream...");
			// Under the Servlet API a response allows only one of getOutputStream and getWriter,
			// so the later getWriter call throws IllegalStateException in a container that follows
			// that rule; the log lines show which call was reached.
			OutputStream os = response.getOutputStream();
			os.write("  ".getBytes(), 0, 2);
			os.write("  ".getBytes(), 0, 2);
			os.write("  ".getBytes(), 0, 2);
			os.write("  ".getBytes(), 0, 2);
			os.write("    ".getBytes(), 0, 4);
			String newCT = request.getParameter(CHANGE_CONTENT_TYPE);
			// changeCT, when present and not empty, replaces the content type after bytes are
			// already written and adds a no-cache header.
			if (newCT != null && !"".equals(newCT)) {
				response.setContentType(newCT);
				response.setHeader("Cache-Control", "no-cache");
			}
			String msg = new StringBuffer().append("Request was forwarded & caught. nested=").append(attrVal).toString();
			PrintWriter pw = null;
			try {
				System.out.println("PageGeneratorServlet: Calling getWriter...");
				pw = response.getWriter();
				pw.write(msg);
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
			return;
		}
		// First pass: set the marker so the forwarded request takes the branch above, then hand
		// the response over to the dispatcher.
		request.setAttribute("PageGeneratorServlet_NESTED", "true");
		response.setContentType("text/html");
		String msg = "Forwarding request... ";
		System.out.println(msg);
		servletConfig.getServletContext().getRequestDispatcher("/PageGeneratorServlet").forward(request, response);
	}

	private void doGetHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Both strings come from Utils; newLineToBR turns the line breaks of the assembled text
		// into HTML breaks before printPage wraps it.
		String reqCookies = Utils.getRequestCookies(request);
		String reqHeaders = Utils.getRequestHeaders(request);
		String responseStr = Utils.newLineToBR(new StringBuffer().append("<b>Request Headers:</b>").append(Constants.NEW_LINE_STR).append(reqHeaders)
				.append(Constants.NEW_LINE_STR)
				.append(Constants.NEW_LINE_STR)
				.append("</p>")
				.append("<b>Request Cookies:</b>")
				.append(Constants.NEW_LINE_STR)
				.append(reqCookies)
				.append(Constants.NEW_LINE_STR)
				.toString());
		printPage(LEVEL_INFO, responseStr, response);
	}

	/**
	 * Writes alternately through the writer and the output stream, flushing the writer after each
	 * piece; under the Servlet API getOutputStream throws IllegalStateException once getWriter has
	 * been called, so the lines after it run only where a container permits both.
	 */
	private void doTestStrictApi(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter pw = response.getWriter();
		pw.write("This String was formed using PrintWriter 1.");
		pw.flush();
		ServletOutputStream os = response.getOutputStream();
		os.write("This String was formed using ServletOutputStream 1.".getBytes());
		pw.write("This String was formed using PrintWriter 2.");
		pw.flush();
		os.write("This String was formed using ServletOutputStream 2.".getBytes());
		pw.write("End by PrintWriter");
		pw.flush();
		os.write("End by ServletOutputStream".getBytes());
		pw.close();
		os.close();
	}

	private void doSendError(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Status 404 with a fixed message; the container builds the error page.
		response.sendError(404, "just testing...");
	}

	/**
	 * For each n from 1 to 10 where both headerN and sizeN are given, sets header headerN to sizeN
	 * copies of 'X'; for example header3=Foo&size3=5 sets Foo: XXXXX, and a pair missing either
	 * parameter is skipped.
	 */
	private void doResponseHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuffer sb = new StringBuffer(1024);
		for (int i = 1; i <= 10; i++) {
			String headerName = request.getParameter(new StringBuffer(HEADER_NAME).append(i).toString());
			if (headerName != null) {
				String headerSizeStr = request.getParameter(new StringBuffer(HEADER_SIZE).append(i).toString());
				if (headerSizeStr != null) {
					// A non-numeric size throws NumberFormatException and a negative one
					// NegativeArraySizeException, ending the request before any page is printed.
					int headerSize = Integer.parseInt(headerSizeStr);
					char[] headerValue = new char[headerSize];
					for (int j = 0; j < headerSize; j++) {
						headerValue[j] = HEADER_VALUE_CHAR;
					}
					// The header name is escaped because this text is echoed into the HTML reply.
					sb.append(new StringBuffer("Setting header '").append(escapeHtml(headerName)).append("' in length ").append(headerSize).append("<br>").append(Constants.NEW_LINE_STR).toString());
					// setHeader replaces any earlier value, so repeating a name keeps only the
					// last size given.
					response.setHeader(headerName, new String(headerValue));
				}
			}
		}
		// The report is printed at LEVEL_ERROR, so it is also logged to standard error.
		printPage(LEVEL_ERROR, sb.toString(), response);
	}

	/**
	 * Reads the file as text and writes it through the response writer, optionally in the charset
	 * given by charenc, in steps or at a split point, after the same folder check as doLoadFile.
	 */
	private void doLoadFileAsStr(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// get file name
		String filename = request.getParameter(FILE_NAME);
		if (filename == null) {
			printPage(LEVEL_ERROR, new StringBuffer("Must specify '").append(FILE_NAME).append("'<br>can specify:<br>'").append(CHAR_ENC).append("'<br>").append(BYTE_INTERVAL).append("<br>")
					.append(PART2_START_INDEX).append("<br>").toString(), response);
			return;
		}
		// isInServerFolder has already printed the error page when it returns false.
		if (!isInServerFolder(filename, response)) {
			return;
		}
		String str = Utils.readFileToString(filename);
		String charEnc = request.getParameter(CHAR_ENC);

		// The BOM files are written only for charenc=UTF-16 (any case) together with
		// createUtf16BomFiles=1 or true.
		if ("UTF-16".equalsIgnoreCase(charEnc)) {
			String createBomFiles = request.getParameter(CREATE_UTF_16_BOM_FILES);
			if ("1".equals(createBomFiles) || "true".equalsIgnoreCase(createBomFiles)) {
				createUtf16BomFiles(filename, str);
			}
		}
		int strLen = str.length();

		// The charset goes into the content type before getWriter is called, because the writer
		// takes its encoding from the content type at that moment.
		if (charEnc != null && !"".equals(charEnc)) {
			response.setContentType(new StringBuffer("text/html; charset=").append(charEnc).toString());
			// With a charset the length is the encoded byte count, which throws
			// UnsupportedEncodingException for an unknown name; without one it is the char count
			// of the string.
			updateContentLength(str.getBytes(charEnc).length, request, response);
		} else {
			response.setContentType("text/html");
			updateContentLength(strLen, request, response);
		}

		// Obtained after updateContentLength, so every header is set before any body is written.
		PrintWriter pw = response.getWriter();

		String byteIntStr = request.getParameter(BYTE_INTERVAL);
		// Missing step or split parameters become -1, which selects neither stepped nor split
		// output; non-numeric values throw NumberFormatException.
		int byteint = byteIntStr != null ? Integer.parseInt(byteIntStr) : -1;

		String part2IndexStr = request.getParameter(PART2_START_INDEX);
		int part2Index = part2IndexStr != null ? Integer.parseInt(part2IndexStr) : -1;

		String singleByteStr = request.getParameter(SINGLE_BYTE);
		boolean singleByte = "1".equals(singleByteStr) || "true".equals(singleByteStr);

		// Steps take priority over the split; for 250 chars and step=100 the loop writes chars
		// 0-99, 100-199 and 200-249, flushing after each.
		if (byteint > 0) {
			for (int i = 0; i < strLen; i += byteint) {
				// With step 1 and singleByte set, each char goes through write(int) rather than a
				// one-char slice of the string.
				if (byteint == 1 && singleByte) {
					pw.write(str.charAt(i));
				} else {
					pw.write(str, i, Math.min(byteint, strLen - i));
				}
				// Flushing the writer alone may leave data in the response buffer; flushBuffer
				// sends it so each piece leaves as a separate write.
				pw.flush();
				response.flushBuffer(); // call flush on response to imitate the
										// slow server
			}
		} else if (part2Index > 0 && part2Index < strLen) {
			// write in 2 different flush calls
			pw.write(str, 0, part2Index);
			pw.flush();
			response.flushBuffer(); // call flush on response to imitate the
									// slow server
			pw.write(str, part2Index, strLen - part2Index);
			pw.flush();
			response.flushBuffer(); // call flush on response to imitate the
									// slow server
		} else {
			pw.write(str);
		}
		// finish writing
		pw.flush();
		pw.close();
	}

	/**
	 * Writes five files next to the source, named with suffixes: bytes 0xEE 0xEE (neither FE FF
	 * nor FF FE) then little-endian text, big-endian with its BOM, little-endian with its BOM, and
	 * little-endian and big-endian with no BOM.
	 */
	private void createUtf16BomFiles(String filename, String str) throws IOException {
		// error utf-16
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		// Java's UTF-16LE and UTF-16BE charsets encode without a byte order mark, so each file
		// gets only the prefix written before these bytes.
		byte[] leBytes = str.getBytes("UTF-16LE");
		byte[] beBytes = str.getBytes("UTF-16BE");
		ba.write(new byte[] { (byte) 0xee, (byte) 0xee });
		ba.write(leBytes);
		// The buffer is reset after each save so every file holds only its own prefix and text.
		Utils.saveToFile(ba.toByteArray(), new StringBuffer(filename).append(".UTF16ERRORBOM").toString()); // create
																											// UTF-16
																											// error BOM
																											// file
		ba.reset();
		ba.write(CharEncByteSet.BE_BOM);
		ba.write(beBytes);
		Utils.saveToFile(ba.toByteArray(), new StringBuffer(filename).append(".UTF16BEBOM").toString()); // create
																										// UTF-16BE
																										// BOM
																										// file
		ba.reset();
		ba.write(CharEncByteSet.LE_BOM);
		ba.write(leBytes);
		Utils.saveToFile(ba.toByteArray(), new StringBuffer(filename).append(".UTF16LEBOM").toString()); // create
																										// UTF-16LE
																										// BOM
																										// file
		ba.reset();
		ba.write(leBytes);
		Utils.saveToFile(ba.toByteArray(), new StringBuffer(filename).append(".UTF16LE").toString()); // create
																										// UTF-16LE
																										// no
																										// BOM
																										// file
		ba.reset();
		ba.write(beBytes);
		Utils.saveToFile(ba.toByteArray(), new StringBuffer(filename).append(".UTF16BE").toString()); // create
																										// UTF-16BE
																										// no
																										// BOM
																										// file
	}

	/**
	 * Streams a file's raw bytes, optionally from a gzip or deflate copy, with the content type,
	 * charset and Content-Length taken from parameters, and flushes between pieces as in
	 * doLoadFileAsStr.
	 */
	private void doLoadFile(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException {

		// get file name
		String filename = request.getParameter(FILE_NAME);
		String charEnc = request.getParameter(CHAR_ENC);
		String ce = request.getParameter(CONTENT_ENC);
		String ct = request.getParameter(CONTENT_TYPE);
		String ctStr = null;
		if (filename == null) {
			printPage(LEVEL_ERROR, new StringBuffer("Must specify '").append(FILE_NAME).append("'<br>").append("Can also specify '").append(CHAR_ENC).append("'").toString(), response);
			return;
		}
		// The check is made on the name as given, before any '.gzip' or '.deflate' suffix is
		// added.
		if (!isInServerFolder(filename, response)) {
			return;
		}
		// Defaults to text/html; charset is appended whenever charenc is present, even when it is
		// empty.
		if (ct != null) {
			ctStr = ct;
		} else {
			ctStr = "text/html";
		}
		if (charEnc != null) {
			ctStr = new StringBuffer(ctStr).append("; charset=").append(charEnc).toString();
		}
		response.setContentType(ctStr);
		File f = null;
		if (ce != null) {
			// Reuses a compressed copy named filename.ce when one exists, so a later change to the
			// source is not seen until that copy is removed.
			f = new File(new StringBuffer(filename).append(".").append(ce).toString());
			if (!f.exists()) {
				// An encoding other than gzip or deflate throws IOException here, before the
				// Content-Encoding header is set.
				f = createCompressedFile(filename, ce);
			}
			response.setHeader("Content-Encoding", ce);
		} else {
			f = new File(filename);
		}
		byte[] fileBuf = Utils.readFile(f);
		int fileSize = fileBuf.length;
		ServletOutputStream out = response.getOutputStream();
		updateContentLength(fileSize, request, response);
		String byteIntStr = request.getParameter(BYTE_INTERVAL);
		int byteint = byteIntStr != null ? Integer.parseInt(byteIntStr) : -1;

		String part2IndexStr = request.getParameter(PART2_START_INDEX);
		int part2Index = part2IndexStr != null ? Integer.parseInt(part2IndexStr) : -1;

		String singleByteStr = request.getParameter(SINGLE_BYTE);
		boolean singleByte = "1".equals(singleByteStr) || "true".equals(singleByteStr);
 
		String splits = request.getParameter(SPLITS);

		// Order of precedence is step, then split, then splits, then a single write; for example
		// step=100 on a 250-byte file writes 100, 100 and 50 bytes, flushing after each.
		if (byteint > 0) {
			for (int i = 0; i < fileSize; i += byteint) {
				if (byteint == 1 && singleByte) {
					out.write(fileBuf[i]);
				} else {
					out.write(fileBuf, i, Math.min(byteint, fileSize - i));
				}
				response.flushBuffer(); // call flush on response to imitate the
										// slow server
			}
		} else if (part2Index > 0 && part2Index < fileSize) {
			// write in 2 different flush calls
			out.write(fileBuf, 0, part2Index);
			response.flushBuffer(); // call flush on response to imitate the
									// slow server
			out.write(fileBuf, part2Index, fileSize - part2Index);
		} else if (splits != null) {
			int index = 0;
			for (final StringTokenizer st = new StringTokenizer(splits, ";"); st.hasMoreElements();) {
				// A non-numeric token throws NumberFormatException; lengths adding up past the
				// file size make write throw IndexOutOfBoundsException.
				final int len = Integer.parseInt((String) st.nextElement());
				out.write(fileBuf, index, len);
				response.flushBuffer(); // call flush on response to imitate the
										// slow server
				index += len;
			}
			// Bytes not covered by the listed lengths are sent in one final write without a flush
			// in between.
			if (index < fileSize) {
				out.write(fileBuf, index, fileSize - index);
			}
		} else {
			out.write(fileBuf);
		}
		// finish writing
		out.flush();
		out.close();
	}

	// the files read and written here are kept inside the folder the server starts in, where m_file is
	private boolean isInServerFolder(String filename, HttpServletResponse response) throws IOException {
		// Both sides are canonical, so '..' segments and links are resolved before comparing; the
		// trailing separator means that with the folder /srv, /srv/a.html passes while
		// /srv2/a.html fails.
		if (new File(filename).getCanonicalPath().startsWith(m_file.getCanonicalFile().getParent() + File.separator)) {
			return true;
		}
		printPage(LEVEL_ERROR, new StringBuffer("'").append(FILE_NAME).append("' must name a file in the server's folder").toString(), response);
		return false;
	}

	/**
	 * Compresses the file with the Utils routine for gzip or deflate (matched case-insensitively),
	 * saves it as oldFileName.ce and returns that file, so doLoadFile can reuse it on later
	 * requests.
	 */
	private File createCompressedFile(String oldFileName, String ce) throws IOException {
		if (ce.equalsIgnoreCase("gzip")) {

			byte[] fileBuf = Utils.readFile(oldFileName);
			byte[] zippedData = Utils.zipData(fileBuf);
			String newFileName = new StringBuffer(oldFileName).append(".").append(ce).toString();
			Utils.saveToFile(zippedData, newFileName);
			return new File(newFileName);
		} else if (ce.equalsIgnoreCase("deflate")) {

			byte[] fileBuf = Utils.readFile(oldFileName);
			byte[] zippedData = Utils.deflateData(fileBuf);
			String newFileName = new StringBuffer(oldFileName).append(".").append(ce).toString();
			Utils.saveToFile(zippedData, newFileName);
			return new File(newFileName);
		} else {
			throw new IOException(new StringBuffer("Unrecognized content encoding: ").append(ce).toString());
		}
	}

	/**
	 * Acts only when useCl is "1" or "true"; otherwise no length is set here and the container
	 * chooses how to frame the body.
	 */
	private void updateContentLength(int newCL, HttpServletRequest req, HttpServletResponse res) {
		String useCLStr = req.getParameter(USE_CL);
		if (useCLStr != null && (useCLStr.equals("1") || useCLStr.equals("true"))) {
			// Each setHeader, setIntHeader and setContentLength call replaces the previous value;
			// for newCL=1000 the header goes through 1300, 1400, 1500, 1000, 1300, 1400, 1300 and
			// 700 before ending at 1000.
			res.setHeader("Content-Length", new StringBuffer("").append(newCL + 300).toString());
			res.setHeader("Content-Length", new StringBuffer("").append(newCL + 400).toString());
			res.setHeader("Content-Length", new StringBuffer("").append(newCL + 500).toString());
			res.setIntHeader("Content-Length", newCL);
			res.setIntHeader("Content-Length", newCL + 300);
			res.setIntHeader("Content-Length", newCL + 400);
			res.setContentLength(newCL + 300);
			// Math.max keeps the value from going negative when newCL is below 300; for newCL=200
			// this sets 0.
			res.setContentLength(Math.max(0, newCL - 300));
			res.setContentLength(newCL);
		}
	}

	/**
	 * doCheckTimes parse the server time & render time out of the parameters,
	 * sleep for server time before sending the data back, & return data with a
	 * delay of render time.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException
	 */
	private void doCheckTimes(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String serverTimeStr = request.getParameter("serverTime");
		String renderTimeStr = request.getParameter("renderTime");
		// Both times are required; a non-numeric value throws NumberFormatException below.
		if (serverTimeStr == null || renderTimeStr == null) {
			printPage(LEVEL_ERROR, "Must specify 'serverTime' & 'renderTime' in milliseconds", response);
		} else {
			System.out.println(new StringBuffer("serverTimeStr=").append(serverTimeStr).append(". renderTimeStr=").append(renderTimeStr).toString());
			int serverTime = Integer.parseInt(serverTimeStr);
			int renderTime = Integer.parseInt(renderTimeStr);
			System.out.println(new StringBuffer("serverTime=").append(serverTime).append(". renderTime=").append(renderTime).toString());
			String newCT = request.getParameter(CHANGE_CONTENT_TYPE);
			// A non-empty changeCT sets that content type and adds a no-cache header before the
			// sleep.
			if (newCT != null && !"".equals(newCT)) {
				response.setContentType(newCT);
				response.setHeader("Cache-Control", "no-cache");
			}
			if (serverTime > 0) {
				try {
					System.out.println(new StringBuffer(new Date().toString()).append(" Sleeping for ").append(serverTime).append(" ms...").toString());
					// Sleeping before the writer is requested delays the first byte by serverTime;
					// an interrupt is logged and the reply is sent anyway.
					Thread.sleep(serverTime);
					System.out.println(new StringBuffer(new Date().toString()).append(" Finished sleep").toString());
				} catch (InterruptedException ex) {
					System.out.println("Sleep failed");
					ex.printStackTrace();
				}
			}
			response.setContentType("text/html");
			PrintWriter pw = response.getWriter();
			writeHead(pw);
			if (renderTime > 0) {
				// The busy script is included only when renderTime is positive, which is what
				// makes pausecomp available for the call below.
				writeBody(BUSY_SCRIPT, pw);
			} else {
				writeBody(null, pw);
			}
			pw.println(new StringBuffer("<p> First Byte in browser. Server time was at least: ").append(serverTime).append(" milliseconds").toString());
			pw.println("<p> Before rendering delay ");
			// Flushing both the writer and the response sends everything so far, so the browser
			// shows the first paragraphs before the render delay starts.
			pw.flush();
			response.flushBuffer();
			// The browser runs this inline script while parsing, blocking for renderTime
			// milliseconds before the last paragraph appears.
			pw.println(new StringBuffer("<script language='javascript'> pausecomp(").append(renderTime).append("); </script>").toString());
			pw.println(new StringBuffer("<p> End of rendering with dealy of: ").append(renderTime).append(" milliseconds").toString());
			pw.flush();
			pw.close();
		}
	}

	/**
	 * prints a nice formated page with the message.
	 * 
	 * @param level private level from above
	 * @param str message
	 * @param response HttpServletResponse
	 * @throws IOException
	 */
	private void printPage(int level, String str, HttpServletResponse response) throws IOException {
		// Delegates with no exception, so no stack trace is added to the page.
		printPage(level, str, response, null);
	}

	/**
	 * Writes HEADER, then the message inside BODY tags, logs it with its level name, and closes
	 * the writer; level must be LEVEL_INFO or LEVEL_ERROR or levelStrings throws.
	 */
	private void printPage(int level, String str, HttpServletResponse response, Exception ex) throws IOException {
		response.setContentType("text/html");
		PrintWriter pw = null;
		// If getWriter fails, for example after the output stream was already taken, the page is
		// written through a PrintWriter over the output stream instead.
		try {
			pw = response.getWriter();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Servlet unable to get writer - trying to get outputStream...");
			pw = new PrintWriter(response.getOutputStream());
		}
		pw.println(HEADER);
		pw.println("<BODY>");
		if (str != null) {
			String msg = new StringBuffer("PageGeneratorServlet[").append(levelStrings[level]).append("]: ").append(str).toString();
			// Error messages go to standard error, all others to standard output.
			if (level == LEVEL_ERROR) {
				System.err.println(msg);
			} else {
				System.out.println(msg);
			}
			pw.println(str);
		}
		// A given exception's stack trace goes both to standard error and into the page.
		if (ex != null) {
			ex.printStackTrace(System.err);
			ex.printStackTrace(pw);
		}
		pw.println("</BODY>");
		pw.println("</HTML>");
		pw.flush();
		// Closing the writer ends the response body, so nothing can be written by the caller
		// afterwards.
		pw.close();
	}

	// escapes request supplied text before it is echoed into an html page
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The text, when given, goes between the BODY tags; doCheckTimes writes its paragraphs after
	 * this returns.
	 */
	private void writeBody(String str, PrintWriter pw) {
		pw.println("<BODY>");
		if (str != null) {
			pw.println(str);
		}
		pw.println("</BODY>");
	}

	private void writeHead(PrintWriter pw) {
		pw.println("<HTML>");
		pw.println("<HEAD>");
		pw.println("<TITLE>Page generator servlet</TITLE>");
		pw.println("</HEAD>");
	}

	/**
	 * Sends the whole of m_file compressed with the same Utils routine used for gzip, split into
	 * two halves with a 5-second pause between them; Transfer-Encoding is set to gzip rather than
	 * Content-Encoding.
	 */
	private void doGzipAllChunks(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.addHeader("Transfer-Encoding", "gzip");
		// Clearing the buffer and then flushing commits the status and headers before any body
		// bytes.
		response.resetBuffer();
		response.flushBuffer();
		ServletOutputStream out = response.getOutputStream();
		String str = Utils.readFileToString(m_file.getAbsolutePath());
		byte[] bytes = str.getBytes();
		bytes = Utils.zipData(bytes);
		// For 1001 compressed bytes the first write is 500 bytes and the second 501.
		int index = bytes.length / 2;
		out.write(bytes, 0, index);
		response.flushBuffer();
		try {
			// An interrupt cuts the pause short and is ignored.
			Thread.sleep(5000);
		} catch (InterruptedException ex) {
		}
		out.write(bytes, index, bytes.length - index);
		response.flushBuffer();
	}

	/**
	 * Reads m_file 2048 chars at a time and compresses each block on its own, so the body is a
	 * series of separate compressed blocks, each flushed as it is written.
	 */
	private void doGzipEachChunk(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException {
		Reader in = null;
		try {
			response.addHeader("Transfer-Encoding", "gzip");
			response.resetBuffer();
			ServletOutputStream out = response.getOutputStream();
			in = new FileReader(m_file);
			int chunkSize = 2048;
			char[] buffer = new char[chunkSize];
			// read returns -1 at end of file, which ends the loop; a short read compresses only
			// the chars actually read.
			for (int red = in.read(buffer, 0, chunkSize); red > -1; red = in.read(buffer, 0, chunkSize)) {
				// getBytes uses the platform default charset, so the byte count of a block depends
				// on that charset.
				byte[] zipData = Utils.zipData(new String(buffer, 0, red).getBytes());
				out.write(zipData);
				response.flushBuffer();
			}
		} finally {
			// The reader is closed even if compression or writing fails.
			if (in != null) {
				in.close();
			}
		}
	}
}
