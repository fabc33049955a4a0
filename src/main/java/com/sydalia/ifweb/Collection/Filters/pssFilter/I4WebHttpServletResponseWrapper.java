/*
 * Wraps a servlet response so a filter can see what the application did to it. Every header,
 * cookie, status, error and redirect call is recorded in fixed-size parallel name/value arrays and
 * then passed on to the wrapped response. The output stream and writer are replaced by counting
 * wrappers, each created once and reused, so the filter can later estimate body length alongside
 * header length. After the chain runs, the filter can query recorded headers and cookies, the last
 * status, and a debug summary. Recording stops silently once the arrays are full, but the real
 * response still receives every call.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 *      Wrapper for the Response object so that the HTTP attributes can be collected by the Servlet Filter
 */

public class I4WebHttpServletResponseWrapper
    extends         HttpServletResponseWrapper
{

    /**
     * Capacity shared by both header arrays. Once this many entries are recorded, further adds,
     * and sets of new names, are not recorded.
     */
    private static int      I4W_MAX_HEADERS = 20;
    /**
     * Starts as 200. It is overwritten by setStatus, sendError or sendRedirect, so it holds the
     * last status call made through this wrapper.
     */
    private int             i4wStatus     = HttpServletResponse.SC_OK;
    /**
     * Number of valid slots in the header arrays; entries at or beyond this index are never read.
     */
    private int             i4wHeaderCount  = 0;
    private String[]    i4wHeaderNames;
    private String[]    i4wHeaderValues;
    private boolean         i4wErrorSent    = false;
    private boolean         i4wRedirectSent = false;
    /**
     * Set when getResponse hands out the wrapped response, after which writes to that object pass
     * by this wrapper's recording; it is only reported by i4wOutputDebug.
     */
    private boolean         i4wOrigResponse = false;
    
    private I4WebServletOutputStreamWrapper i4wOutputStream  = null;
    private I4WebPrintWriterWrapper         i4wPrintWriter   = null;
    
    public I4WebHttpServletResponseWrapper(HttpServletResponse pResponse) {
        super(pResponse);
        i4wHeaderNames  = new String[I4W_MAX_HEADERS];
        i4wHeaderValues = new String[I4W_MAX_HEADERS];
    }
    
    // Override the HttpServletResponse Methods of interest
    
    public void setContentLength(int len) {
        // Content-Length uses set semantics, so a second call replaces the recorded value instead
        // of adding a duplicate entry.
        i4wSetHeader("Content-Length", String.valueOf(len));
        super.setContentLength(len);
    }
    
    public void setContentType(String type) {
        if ( type != null )
            i4wSetHeader("Content-Type", type);
        super.setContentType(type);
    }
    
    public void setLocale(Locale loc) {
        if ( loc != null )
            i4wSetHeader("Content-Language", loc.toString());
        super.setLocale(loc);
    }
    
    public void addCookie(Cookie cookie) {
        if ( cookie != null ) {
            // Only name=value is recorded, without path, domain or expiry, which is the form
            // i4wGetCookie parses.
            i4wAddHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue());    
        }
        super.addCookie(cookie);        
    }
    
    
    public void addDateHeader(String name, long date) {
        // The date is recorded as Date.toString() text, so its format can differ from the header
        // value the container actually sends.
        i4wAddHeader(name, new Date(date).toString());        
        super.addDateHeader(name, date);
    }
    
    
    public void addHeader(String name, String value) {
        i4wAddHeader(name, value);
        super.addHeader(name, value);
    }

    
    public void addIntHeader(String name, int value) {
        i4wAddHeader(name, String.valueOf(value));
        super.addIntHeader(name, value);
    }
    
    public void sendError(int sc) throws IOException {
        i4wStatus = sc;
        i4wErrorSent = true;
        super.sendError(sc);
    }
    
    public void sendError(int sc, String msg) throws IOException {
        i4wStatus = sc;
        i4wErrorSent = true;
        super.sendError(sc, msg);
    }

    public void sendRedirect(String location) throws IOException {
        // A redirect is recorded as 302 (SC_MOVED_TEMPORARILY) in the status field.
        i4wStatus = HttpServletResponse.SC_MOVED_TEMPORARILY;
        i4wRedirectSent = true;
        super.sendRedirect(location);
    }

    public void setDateHeader(String name, long date) {
        i4wSetHeader(name, new Date(date).toString());
        super.setDateHeader(name, date);
    }
    
    public void setHeader(String name, String value) {
        i4wSetHeader(name, value);
        super.setHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        i4wSetHeader(name, String.valueOf(value));
        super.setIntHeader(name, value);
    }
    
    public void setStatus(int sc) {
        i4wStatus = sc;
        super.setStatus(sc);
    }

    public void setStatus(int sc, String sm) {
        i4wStatus = sc;
        super.setStatus(sc, sm);
    }

    // Return the wrapped original response and remember that it was handed out
    
    public ServletResponse getResponse() {
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: getResponse() called !");
        i4wOrigResponse = true;
        return super.getResponse();
    }
    
    public void setResponse(ServletResponse response) {
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: setResponse() called !");
        super.setResponse(response);
    }

    // Return our own Servlet output stream so we can keep track of data written
    public ServletOutputStream getOutputStream() throws IOException {

        if(Utils.bDebug)
            Utils.logger.fine("I4WebHttpServletResponseWrapper: getOutputStream() called");
        
        if ( i4wPrintWriter != null && Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: Warning - getOutputStream() called after getWriter()");
        
        if (i4wOutputStream == null) {
            if(Utils.bDebug)
                Utils.logger.fine("I4WebHttpServletResponseWrapper: Allocating new I4WebServletOutputStreamWrapper");
            // Built on the first call and reused afterwards, so the byte count accumulates across
            // every caller that asks for the stream.
            i4wOutputStream = new I4WebServletOutputStreamWrapper(super.getOutputStream());
        }
            
        return i4wOutputStream;
    }
    
    public void reset() {
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: reset() called");
        super.reset();
        // the headers and status collected so far were discarded with the response's
        i4wStatus = HttpServletResponse.SC_OK;
        // Old names and values stay in the arrays but cannot be reached, because every lookup
        // stops at i4wHeaderCount.
        i4wHeaderCount = 0;
    }
    
    public void resetBuffer() {
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: resetBuffer() called");
        // Recorded headers and status are kept. The stream and writer counters are not reduced
        // either, so bytes cleared from the buffer still count in i4wEstimateContentLength.
        super.resetBuffer();
    }
    
    // Return our own Servlet writer so we can keep track of data written
    public PrintWriter getWriter() throws IOException {
    
        if ( Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: getWriter() called");
        
        if ( i4wOutputStream != null && Utils.bDebug != false )
            Utils.logger.fine("I4WebHttpServletResponseWrapper: Warning - getWriter() called after getOutputStream()");

        if (i4wPrintWriter == null) {
            if(Utils.bDebug)
                Utils.logger.fine("I4WebHttpServletResponseWrapper: allocating new I4WebPrintWriterWrapper");
            // Allocated once, like the stream. Both may exist if the application asked for both,
            // and i4wEstimateContentLength sums their counts.
            i4wPrintWriter = new I4WebPrintWriterWrapper(super.getWriter());
        }
        
        return i4wPrintWriter;
    }

    // Simple I4Web Interface methods
    
    
    // Add Header to collection if there is room for it ...
    
    private void i4wAddHeader(String HeaderName, String HeaderValue) {
        // When the arrays are full the new header is dropped from the record only; the wrapped
        // response still receives it through the caller's super call.
        if (i4wHeaderCount == I4W_MAX_HEADERS)
            return;
        i4wHeaderNames[i4wHeaderCount] = HeaderName;
        i4wHeaderValues[i4wHeaderCount] = HeaderValue;
        i4wHeaderCount++;
    }
    
    
    // Replace the Header with the one specified - if one does not exist, add it...
    
    private void i4wSetHeader(String HeaderName, String HeaderValue) {
        // Uses an exact, case-sensitive name match, so "content-type" and "Content-Type" are
        // separate entries. Only the first matching entry is replaced; later duplicates recorded
        // by addHeader keep their old values.
        int InsertIdx = -1;
        
        if ( i4wHeaderCount > 0 )
            //  Does the header exist ?
            for (int idx=0; idx<i4wHeaderCount; idx++) {
                if (i4wHeaderNames[idx].equals(HeaderName)) {
                    // there was a match - so it should be replaced ...
                    InsertIdx = idx;
                    break;
                }
            }
        
        if (InsertIdx == -1)
            i4wAddHeader(HeaderName, HeaderValue);
        else
            i4wHeaderValues[InsertIdx] = HeaderValue;
    }
    
    
    // Estimate the size of headers in bytes, format is
    //      head1: value1
    //      head2: value2
    
    public int i4wEstimateHeadersLength() {
        if (i4wHeaderCount == 0)
            return 0;
        int count = 0;
        for (int i=0; i<i4wHeaderCount; i++)
            count += i4wHeaderNames[i].length() + i4wHeaderValues[i].length() + 3;
        return count;
    }
    
    // Estimate the size of the content by looking at the data written to the stream and the writer
    
    public int i4wEstimateContentLength() {
    
        // Adds characters from the writer to bytes from the stream, so with multi-byte encodings
        // the result is an estimate, not the exact body size.
        int len = 0;
        
        if ( i4wOutputStream != null )
            len += i4wOutputStream.i4wEstimatedOutputLen();
        
        if ( i4wPrintWriter != null )
            len += i4wPrintWriter.i4wEstimatedOutputLen();
        
        return len;
    }
    
    
    // Search for a specific header and return the value for it ...
    
    public String i4wGetHeader(String name) {
        if (i4wHeaderCount > 0) {
            for ( int i=0; i<i4wHeaderCount; i++) {
                // Case-sensitive, and the first match wins, so for a repeated header such as
                // Set-Cookie only the earliest recorded value is returned.
                if (i4wHeaderNames[i].equals(name))
                    return i4wHeaderValues[i];
            }
        }
        return null;
    }
    
    
    // Search for a Cookie and return the value, this may not be an exact match
    // but works for the purpose here ...
    
    public String i4wGetCookie (String name) {
        if ( i4wHeaderCount > 0 )
            for (int i=0; i<i4wHeaderCount; i++) {
            
                // First see if this is a Set-Cookie header ...
                if ( ! i4wHeaderNames[i].equals("Set-Cookie") )
                    continue;
            
                // Keeps charAt(name.length()) below in range; for the 10-character name JSESSIONID
                // the value must be at least 11 characters long.
                if ( i4wHeaderValues[i].length() < (name.length() + 1) )
                    continue;
            
                // For value "JSESSIONID=abc" and name "JSESSIONID", the prefix matches, index 10
                // holds '=', and "abc" is returned. A value added through addHeader with
                // attributes returns them too, e.g. "abc; Path=/".
                if ( i4wHeaderValues[i].startsWith(name) &&
                     i4wHeaderValues[i].charAt(name.length()) == '=' ) {
                    return i4wHeaderValues[i].substring(name.length() + 1);
                }
            }
        return null;
    }
    
    
    public String i4wGetHeadersString() {
        // Builds "name: value" pairs joined by "; ", e.g. "Content-Type: text/html; Set-Cookie:
        // a=b", and returns an empty string when nothing is recorded.
        String out = "";
        
        if ( i4wHeaderCount > 0 )
            for (int i=0; i<i4wHeaderCount; i++) {
                if ( i > 0 )
                    out = out + "; " + i4wHeaderNames[i];
                else
                    out = i4wHeaderNames[i];
                out = out + ": " + i4wHeaderValues[i];
            }
        return out;
    }
    
    public void i4wOutputDebug() {
        if ( Utils.bDebug ) {
            Utils.logger.fine("ResponseWrapper, " + String.valueOf(i4wHeaderCount) + " headers : " + i4wGetHeadersString());
            if ( i4wErrorSent ) {
                Utils.logger.fine("ResponseWrapper,  Error sent !");
            }
            if ( i4wRedirectSent ) {
                Utils.logger.fine("ResponseWrapper,  Redirect sent !");
            }
            if ( i4wOrigResponse ) {
                Utils.logger.fine("ResponseWrapper,  Orig response sent !");
            }
            
            // Because of the else-if, only the writer is reported when both the writer and the
            // stream were created.
            if (i4wPrintWriter != null)
                Utils.logger.fine("ResponseWrapper,  PrintWriter object created");
            else if (i4wOutputStream != null)
                Utils.logger.fine("ResponseWrapper,  OutputStream object created");
        }
    }
    
    /**
     * Returns 200 unless a status, error or redirect call was made through this wrapper.
     */
    public int i4wGetStatus() {
        return i4wStatus;
    }
}
