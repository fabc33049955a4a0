/*
 * Serves a slice of a log file as an HTML page, either as a servlet through doGet or through the
 * shared instance from getInstance. sendLogResponse takes the file from the "logFile" parameter or
 * from the configured logFile field, and refuses a requested file outside the configured file's
 * folder. It then reads a byte window bounded by fromByte and toByte, at most BYTES_TO_DISPLAY
 * bytes when the bounds are defaulted, and writes each line HTML-escaped with a separator after
 * it. The three-argument overload stores the configured file before delegating, so the setting
 * persists for later calls on the same instance. Refusals and errors go out through
 * respondWithCode as small HTML pages.
 */
package com.sydalia.ifweb.Shared.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A LogServlet handles "log" commands sent to the Precise for Web servlet
 * System. Either the class may be instantiated and its sendLogResponse
 * method may be invoked directly or, if not provided, a default LogServlet
 * instance is created as needed the first time a "log" command is received. 
 */

public class LogServlet extends HttpServlet
{	

    /**
     * Line separators: "<br/>" in normal HTML output, a plain newline inside a TEXTAREA, where
     * markup would show as text.
     */
    private static final byte[] BR_BYTES = "<br/>".getBytes();
    private static final byte[] CR_BYTES =  "\n".getBytes();

    private static final String FONT_TERMINATOR = "</font>";
    /**
     * Window size used when fromByte is absent or out of range, counted back from toByte.
     */
    private static final long BYTES_TO_DISPLAY = 200000;
	
    /**
     * Created lazily by getInstance and reused on every later call.
     */
    static LogServlet m_instance = null;
    /**
     * Set only by the three-argument sendLogResponse when it is given a non-empty name. It serves
     * both as the default file and as the folder that a requested file must share.
     */
    private String logFile = null;
	
    public static boolean isLogRequest(String i4webCmd, String sQueryStr)
    {
        return i4webCmd.startsWith("log") || (i4webCmd.indexOf("action=log")!= -1);
    }

	public static LogServlet getInstance()
	{
		if (m_instance == null) 
			m_instance = new LogServlet(); 
		return m_instance;
	}
	
	/**
	 * Sends the requested log file, or the configured one, as an HTML page.
     * @param req the request, may carry "logFile", "fromByte" and "toByte"
     * @param resp the response to write the page to
	 */
	public void sendLogResponse(HttpServletRequest req, HttpServletResponse resp)
	{		
        String logFileName = "";
		try 
		{

            // The parameter takes precedence over the configured file; when both are absent, the
            // reply is "no log file specified."
            logFileName = req.getParameter("logFile");
            if (logFileName == null) 
            {
                if( logFile != null && logFile.length() > 0 ) {
                    logFileName = logFile;
                } else {
                    respondWithGetFileName(req, resp);
                    return;
                }
            }
            // a requested file is kept inside the folder of the configured log file
            else if( logFile == null || !new File(logFileName).getCanonicalFile().getParentFile().equals(new File(logFile).getCanonicalFile().getParentFile()) )
            {
                // Reached when no file is configured or when the canonical parent folders differ.
                // Canonicalization resolves "..", so a name like "logs/../other/x.log" is judged
                // by the folder it really lands in. With no configured file, every requested name
                // is refused.
                respondWithPermissionDenied(req, resp, logFileName);
                return;
            }
            resp.setHeader("Pragma","no-cache");
            
            String fileTypeStr = "log";
            File f = new File(logFileName);
            // A missing file passes this check; opening it below throws FileNotFoundException,
            // which is answered with "File not found".
            if (f.exists() && !f.canRead())
            {
                respondWithPermissionDenied(req, resp, logFileName);
                return;
            }
            long fileLength = f.length();

            String fromByteStr = req.getParameter("fromByte");
            String toByteStr = req.getParameter("toByte");
            
            // An unparsable toByte is ignored, and any value is capped at the file length.
            long toByte = fileLength;
            if( toByteStr != null )
            {
                try
                {
                    toByte = Math.min( fileLength, Long.parseLong(toByteStr) );
                }catch( Exception e )
                {}
            }
            
            // Example: for a 500000-byte file with no parameters, toByte is 500000 and fromByte is
            // 300000, so the last 200000 bytes are shown. A 1000-byte file gives 0..1000.
            long fromByte = Math.max( 0, toByte - BYTES_TO_DISPLAY );
            if( fromByteStr != null )
            {
                try
                {
                    fromByte = Long.parseLong(fromByteStr);
                    // An out-of-range start falls back to the default: with toByte 500000 and
                    // fromByte 600000, the window becomes 300000..500000. A valid fromByte is kept
                    // even when it makes the window larger than BYTES_TO_DISPLAY.
                    if( fromByte >= toByte || fromByte < 0 )
                    {
                        fromByte = Math.max( 0, toByte - BYTES_TO_DISPLAY );
                    }
                }catch( Exception e )
                {
                }
            }
                        
            // read only the bytes from fromByte to toByte
            FileInputStream fis = new FileInputStream(f);
            byte[] window = new byte[(int) (toByte - fromByte)];
            try
            {
                // skip positions the stream at fromByte, and readFully either fills the whole
                // window or throws EOFException, which reaches the generic handler as a 500 page.
                // The finally block closes the file before rendering starts.
                fis.skip(fromByte);
                new DataInputStream(fis).readFully(window);
            }
            finally
            {
                fis.close();
            }
            // Lines are decoded with the platform default charset from the in-memory window, so a
            // window that starts mid-line shows a partial first line.
            InputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(window),255);
            OutputStream outStream = new BufferedOutputStream(resp.getOutputStream());  

            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader breader = new BufferedReader(reader);  
            outStream.write( "<HTML>".getBytes());		
            outStream.write( "   <HEAD>".getBytes());		
            // The file name comes from the request, so it is escaped before going into the title.
            outStream.write( new StringBuffer("      <TITLE>Precise Log viewer: ").append(escapeHtml(logFileName)).append("</TITLE>").toString().getBytes());		
            outStream.write( "   </HEAD>".getBytes());
            
            outStream.write( "   <BODY><H2>".getBytes());		

            outStream.write( "   </H2>".getBytes());		

            outStream.write( "<a name=\"topLabel\" href=\"#end\">goto end</a><br>".getBytes());
            
            // For names ending in .xml or .html, the lines are wrapped in a TEXTAREA so their
            // markup shows as text. This also turns off the URL bolding and switches the separator
            // to a newline.
            boolean addedTextArea = false;
            if( fileTypeStr.equals("html") || fileTypeStr.equals("xml"))
            {
                outStream.write( "<TEXTAREA width='100%' height='500' rows='50' cols='100'>".getBytes());
                addedTextArea = true;
            }
            else if( logFileName.endsWith(".xml") || logFileName.endsWith(".html"))
            {
                outStream.write( "<TEXTAREA width='100%' height='500' rows='50' cols='100'>".getBytes());
                addedTextArea = true;
            }
            
            String line = null;
            line = breader.readLine();

            boolean insideFontTag = false;
            while(line!=null)
            {
                // bold call urls in debug log
                line = escapeHtml(line);
                if( !addedTextArea && line.startsWith("[") )
                {
                    int ind = -1;
                    // The search uses "&gt;" because escaping has already run. 23 is the length of
                    // "---&gt; Processing url ", so the bold tag opens right after that text and
                    // closes at the end of the line.
                    if( (ind = line.indexOf("---&gt; Processing url ")) != -1 )
                    {
                        ind += 23;
                        line = new StringBuffer( line.substring(0,ind))
                                .append("<b>").append( line.substring(ind)).append( "</b>" ).toString();
                    }
                }
                
                outStream.write(line.getBytes());

                if( insideFontTag )
                {
                    outStream.write(FONT_TERMINATOR.getBytes());
                    insideFontTag = false;
                }
                
                if( addedTextArea )
                {
                    outStream.write(CR_BYTES);
                }else
                {
                    outStream.write(BR_BYTES);			
                }
                line = breader.readLine();
            }
            if( addedTextArea )
            {
                outStream.write( "</TEXTAREA>".getBytes());
            }

            outStream.write("<a name=\"end\" href=\"#topLabel\">goto top</a>".getBytes());

            // On load, the script clicks the "goto end" link named topLabel, which jumps the view
            // to the end anchor where the newest lines are.
            String scriptStr1 = "<script language=\"JavaScript\">\n <!-- \ntopLabel.click(); \n//-->\n </script>";
            outStream.write(scriptStr1.getBytes());
            outStream.write("</BODY>".getBytes());
            outStream.write("</HTML>".getBytes());
            outStream.flush();				
            // Closing the output ends the response body; breader wraps only the in-memory window,
            // not the file.
            outStream.close();				
            breader.close();
		} 
		catch (FileNotFoundException e)
		{		
			// A missing file is reported with status 200 and the escaped name; an IOException
			// while writing that page is swallowed.
			try 
			{
				respondWithCode(HttpServletResponse.SC_OK, "File not found: "+ escapeHtml(logFileName), resp);
			} 
			catch (IOException ex) { }

		}
        catch (Exception e) 
        {			
            try {
                // Any other failure, such as a short read, gives a 500 page with the escaped
                // exception message. escapeHtml turns a null message into "null".
                respondWithCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Dump Inquire Log Servlet experienced an exception: "+ escapeHtml(e.getMessage()), resp);
            } 
            catch (IOException ex) { }
        } 
	}

    private void respondWithPermissionDenied(HttpServletRequest req, HttpServletResponse resp, String logFileName)
    {
        try
        {
            // The refusal goes out with status 200, so the client sees a normal page carrying the
            // refusal text.
            respondWithCode(HttpServletResponse.SC_OK, "File cannot be read: "+escapeHtml(logFileName), resp);                    
        } 
        catch (IOException e) { }
    }

    private void respondWithGetFileName(HttpServletRequest req, HttpServletResponse resp)    
    {
        try {        
        respondWithCode(HttpServletResponse.SC_OK, "no log file specified.", resp);
        } catch (IOException e) { }
    }

    public void sendLogResponse(HttpServletRequest httpReq, HttpServletResponse httpRes, String logFile)
    {
        // A null or empty name leaves any earlier configured file in place.
        if( logFile != null && logFile.length() > 0 ) {
            this.logFile = logFile;
        }
        sendLogResponse( httpReq, httpRes);
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // On an instance with no configured file, a request naming a file is refused and one
        // without a name gets "no log file specified."
        sendLogResponse( req, resp );
    }
    
	/**
	 * Convenience function to write an error string as a reply to a web request.
	 * @param statusCode the HTTP status code to return
	 * @param reply the string to send 
	 * @param response the response to write to
	 */
    public static void respondWithCode(int statusCode, String reply, HttpServletResponse response) throws IOException 
    {
        // A 400 is left to the container's error page.
        if (statusCode == HttpServletResponse.SC_BAD_REQUEST)
        {
            response.sendError(statusCode, reply);
            return;
        }

        // Other statuses produce a full HTML page. reply is inserted as-is, so callers must escape
        // anything that came from the request, as the callers here do.
        response.setStatus(statusCode);
        response.setContentType("text/html");
        response.setHeader("Pragma","no-cache");

        StringBuffer sb = new StringBuffer(500);
        sb.append("<HTML>\n");		
        sb.append("   <HEAD>\n");		
        sb.append("     <TITLE>Precise Log Viewer</TITLE>\n");
        sb.append("   </HEAD>\n"); 
        sb.append("   <BODY>\n");
        sb.append(reply);
        sb.append("\n   </BODY>\n");
        sb.append("</HTML>\n");
        // Bytes use the platform default charset. Because getOutputStream is used, the response
        // must not already have called getWriter.
        response.getOutputStream().write(sb.toString().getBytes());
        response.getOutputStream().flush();
    }

    // Escapes text placed into the generated HTML; null gives "null".
    private static String escapeHtml(String s)
    {
        // Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        if (s == null) return "null";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
