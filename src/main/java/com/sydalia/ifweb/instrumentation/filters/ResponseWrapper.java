/*
 * Wraps a servlet response so that the body can be instrumented before it reaches the client.
 * Headers, status and content type pass straight through to the wrapped response, and the wrapper
 * records the values that decide instrumentation. Writes go to one lazily created local stream,
 * which getWriter's writer also wraps. getAppropriateOutputStream, whose log marks it as the
 * first-write step, picks the handler: a dump stream, an accumulative stream, an on-the-fly gzip,
 * deflate or plain stream, or a transparent pass-through to the original stream. A non-200 status,
 * a redirect or any fallback sets m_ignore, which turns instrumentation off. announceChainEnd must
 * run before finishResponse, because finishResponse releases the local stream that
 * announceChainEnd needs.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public final class ResponseWrapper extends HttpServletResponseWrapper {

    /**
     * -1 means no length is saved. Lengths are held here and reach the wrapped response only
     * through setContentLengthOnResponse; reset puts this back to -1.
     */
    private int m_contentLength = -1;
    /**
     * -1 means no status was set; shouldInstrument treats -1 the same as 200.
     */
    private int m_status = -1;
    private String m_contentType = null;
    /**
     * Raw Content-Encoding text, which getContentEncodig maps to a code by substring.
     */
    private String m_contentEncodingStr = null;

    private final Logger m_log;
    /**
     * Created on the first getOutputStream or getWriter call and shared by both. finishResponse
     * sets it back to null.
     */
    private DeferredFilterOutputStream m_stream = null;
    private FilterPrintWriter m_writer = null;
    /**
     * Set by a non-200 status, by sendRedirect and by every fallback in
     * getAppropriateOutputStream. It overrides shouldInstrument, and reset clears it only while no
     * local stream exists.
     */
    private boolean m_ignore;
    /**
     * Sticky. Once a type that Utils.isTextContentType rejects is seen, a later text type does not
     * clear this flag; only reset does.
     */
    private boolean m_contentTypeNotTextHtml = false;
    /**
     * Not final, because shouldInstrument switches it on under forceInstrumentation.
     */
    private boolean m_useParsing;
    private final int m_maxParsingBytes;
    private final boolean m_accumulateOnParsing;
    private final String m_accumulateOnParsingIgnoreFlush;
    private final boolean m_insertSecondScript;
    /**
     * 0 makes getFilterServletOutputStream refuse any accumulative case, and 2 forces the
     * accumulative stream; shouldInstrument may change it to 2.
     */
    private int m_instStreamMethod;
    private final boolean m_enableInstrumentation;
    private final boolean m_strictServletApi;
    private final boolean m_instNoContentType;
    private final boolean m_enableJsInstrumentation;
    private final boolean m_forceInstrumentation;
    /**
     * Set to null once it has been added, so the cookie goes out at most once per response.
     */
    private Cookie m_instanceIdCookie;
    private final IByteSetProvider m_ByteSetProvider;
    private final boolean m_shouldInstrumentBySuffixInclude;
    /**
     * Becomes true when an AccFilterOutputStream is created. From then on, flushBuffer never
     * flushes the wrapped response, even if the response is later ignored.
     */
    private boolean m_usedAccStream = false;
    private String m_requestURI;
    private String m_instrumentAtTag;
	private boolean m_instrumentAfterTag;

    /**
     * Constructs a response adaptor wrapping the given response. Use
     * reqSettings.m_useParsing property to control parsing.
     * 
     * @throws java.lang.IllegalArgumentException
     *             if the response is null.
     */
    public ResponseWrapper(HttpServletResponse theResponse, RequestSettings reqSettings, boolean forceInstrumentation,
            InstanceStartSettings settings, IByteSetProvider encodingByteSetProvider,
            boolean shouldInstrumentBySuffixInclude, Logger log, String requestURI) {
        super(theResponse);
        // m_useParsing and m_instStreamMethod are the only values copied here that may change
        // later; every other setting is fixed for the life of the wrapper.
        m_useParsing = reqSettings.m_useParsing;
        m_maxParsingBytes = settings.m_maxParsingBytes;
        m_accumulateOnParsing = settings.m_accumulateOnParsing;
        m_accumulateOnParsingIgnoreFlush = settings.m_accumulateOnParsingIgnoreFlush;
        m_insertSecondScript = reqSettings.m_insertSecondScript;
        m_instStreamMethod = reqSettings.m_accumulationMode;
        m_enableInstrumentation = reqSettings.m_enableFilter;
        m_forceInstrumentation = forceInstrumentation;

        m_enableJsInstrumentation = settings.m_enableJsInstrumentation;
        m_strictServletApi = settings.m_strictServletApi;
        m_instNoContentType = settings.m_instNoContentType;

        m_log = log;
        m_ByteSetProvider = encodingByteSetProvider;
        m_shouldInstrumentBySuffixInclude = shouldInstrumentBySuffixInclude;
        m_instanceIdCookie = settings.m_instanceIdCookie;

        m_requestURI = requestURI;
        m_instrumentAtTag = reqSettings.m_instrumentAtTag;
        m_instrumentAfterTag = reqSettings.m_instrumentAfterTag;
    }

    @Override
    public void setContentLength(int theLength) {
        // Returns false when the value was dropped because the response or local stream had
        // already committed.
        boolean shouldContinue = setLocalContentLength(theLength);
        
        // Pass the length on to the real response when the response is ignored and no local stream exists.
        if (shouldContinue && m_ignore && m_stream == null) {
            setContentLengthOnResponse(theLength);
            m_contentLength = -1;
        }
    }
    
    /**
     * set locally
     */
    private boolean setLocalContentLength(int theLength) {
        // Once the real response is committed its headers can't change, so the value is dropped
        // and false stops setContentLength from forwarding it.
        if (super.isCommitted()) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("WARNING: setContentLength(" + theLength + ") - original response is already comitted, ignoring this set");
            }
            return false;
        }
        // After the local stream commits, a first length is refused. A length already saved (not
        // -1) can still be replaced.
        if ((m_stream != null) && (m_contentLength == -1) && m_stream.isCommitted()) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("WARNING: setContentLength(" + theLength + ") - local stream is already comitted, ignoring this set");
            }
            return false;
        }
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setLocalContentLength " + theLength);
        }
        m_contentLength = theLength;
        return true;
    }
    
    /**
     * set on response
     */
    protected void setContentLengthOnResponse(int theLength) {
        if (super.isCommitted()) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("WARNING: setContentLengthOnResponse(" + theLength + ") - original response is already comitted, ignoring this set");
            }
            return;
        }
        // Also recorded locally, so getContentLength reports what was last sent to the wrapped
        // response.
        m_contentLength = theLength;
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("super.setContentLength " + theLength);
        }
        super.setContentLength(theLength);
    }
    
    /**
     * Passes a locally saved content length on, if one was set.
     */
    private void setContentLengthIfNecessary() {
        // -1 means nothing was saved, so nothing is sent.
        if (m_contentLength != -1) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("setting content length " + m_contentLength + " on response");
            }
            setContentLengthOnResponse(m_contentLength);
        }
    }

    /**
     * Saves the content type. Also saves content types that don't contain
     * 'text/html' so that the filter pass all the data on as is.
     */
    public void setContentType(String theType) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setContentType " + theType);
        }
        // Recorded locally first. The wrapped response still receives every type unchanged, even
        // when the body will be instrumented.
        setLocalContentType(theType);
        super.setContentType(theType);
    }

    private void setLocalContentType(String contentType) {
        // The flag is only ever raised here, never lowered. For example, a non-text type followed
        // by "text/html" leaves the flag true while m_contentType becomes "text/html".
        if (!m_contentTypeNotTextHtml && !Utils.isTextContentType(contentType)) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("content type '" + contentType + "' does not include 'text/html"
                        + "'. ignoring request");
            }
            m_contentTypeNotTextHtml = true;
        }
        m_contentType = contentType;
    }

    /**
     * Allocates a stream to be used to gather all the data that is written to
     * the stream. This data can later be modified before it is sent to the
     * owner of this wrapper.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        m_log.fine("getOutputStream");
        // Writer-then-stream is an error only under the strict API. Otherwise the caller gets the
        // same local stream that the writer already wraps.
        if (m_writer != null) {
            if (m_strictServletApi) {
                throw new IllegalStateException("strict servlet API: cannot call getOutputStream() after getWriter()");
            } else {
                m_log.fine("Warning - getOutputStream() called after getWriter(). strict api is false");
            }
        }

        // Created once; every call returns the same stream instance.
        if (m_stream == null) {
            initOutputStream();
        }
        return m_stream;
    }

    private void initOutputStream() throws IOException {
        m_log.fine("allocating new stream");
        m_stream = new DeferredFilterOutputStream(this, m_log);
    }

    /**
     * If the response should be instrumented a new writer is allocated, if not the
     * writer from the original response is returned. When allocating a new
     * writer, the response character encoding is used if one is set.
     */
    public PrintWriter getWriter() throws IOException {
        m_log.fine("getWriter");
        // With a known content type and no instrumentation, the wrapped writer is used directly.
        // With no content type, a local writer is always returned and the decision waits for the
        // first write. shouldInstrument may also switch this wrapper into accumulation mode as a
        // side effect.
        if ((m_contentType != null) && !shouldInstrument()) {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("returning original PrintWriter, contentType=" + m_contentType + ", status code="
                        + m_status + ", ignored=" + m_ignore);
            }
            // return original value of content length - in case content length was changed
            setContentLengthIfNecessary();
            return super.getWriter();
        }

        // Created once; later calls return the same writer even if the content type has changed.
        if (m_writer == null) {
            m_log.fine("allocating new writer");
            // If the stream already exists, the writer wraps that same stream, so bytes from both
            // land in one place.
            if (m_stream != null) {
                if (m_strictServletApi) {
                    throw new IllegalStateException("strict servlet API: cannot call getWriter() after getOutputStream()");
                } else {
                    m_log.fine("Warning - getWriter() called after getOutputStream(). strict api is false");
                }
            } else {
                initOutputStream();
            }
            // The encoding is read only when the writer is created, so a later change of character
            // encoding does not affect this writer.
            String charEnc = super.getCharacterEncoding();
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("charEnc=" + charEnc);
            }
            if (charEnc != null) {
                m_writer = new FilterPrintWriter(new OutputStreamWriter(m_stream, charEnc), 
                        false, m_log);
            } else {
                m_writer = new FilterPrintWriter(m_stream, false, m_log);
            }
        }
        return m_writer;
    }

    /**
     * Saves Content-Encoding, Content-Type and Content-Length headers.
     */
    public void setHeader(String name, String value) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setHeader " + name + "=" + value);
        }
        // Always forwarded first; recording happens afterwards and never blocks the header.
        super.setHeader(name, value);
        // Header names match case-insensitively, and setHeader replaces any earlier value.
        if ("Content-Encoding".equalsIgnoreCase(name)) {
            m_contentEncodingStr = value;
        } else if ("Content-Type".equalsIgnoreCase(name)) {
            setLocalContentType(value);
        } else if ("Content-Length".equalsIgnoreCase(name)) {
            try {
                // The result is ignored, so unlike setContentLength a Content-Length header is
                // never forwarded early for an ignored response. A text such as "abc" throws and
                // is left unrecorded.
                setLocalContentLength(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                // a length past the int range is left to the response
            }
        }
    }

    /**
     * See documentation on setHeader.
     */
    public void addHeader(String name, String value) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("addHeader " + name + "=" + value);
        }
        super.addHeader(name, value);
        if ("Content-Encoding".equalsIgnoreCase(name)) {
            // Values are joined with no separator. For example, "deflate" then "gzip" gives
            // "deflategzip", which getContentEncodig reads as gzip (1) because gzip is checked
            // first.
            m_contentEncodingStr = (m_contentEncodingStr == null) ? value : m_contentEncodingStr
                    + value;
        } else if ("Content-Type".equalsIgnoreCase(name)) {
            // Content-Type is joined the same way. A Content-Length added by addHeader is passed
            // on but not recorded.
            setLocalContentType((m_contentType == null) ? value : m_contentType + value);
        }
    }

    /**
     * See documentation on setHeader.
     */
    public void setIntHeader(String name, int value) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setIntHeader " + name + "=" + value);
        }
        super.setIntHeader(name, value);
        // Only Content-Length is tracked among int headers.
        if ("Content-Length".equalsIgnoreCase(name)) {
            setLocalContentLength(value);
        }
    }

    public void addIntHeader(String name, int value) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("addIntHeader " + name + "=" + value);
        }
        // Nothing is recorded here, so a Content-Length given through addIntHeader is invisible to
        // this wrapper.
        super.addIntHeader(name, value);
    }

    /**
     * Save status code.
     */
    public void setStatus(int sc) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setStatus " + sc);
        }
        // Recorded before forwarding; checkStatus then decides whether the response is ignored.
        m_status = sc;
        super.setStatus(sc);
        checkStatus(sc);
    }

    /**
     * See documentation on setStatus(int);
     */
    public void setStatus(int sc, String sm) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setStatus " + sc + " " + sm);
        }
        m_status = sc;
        super.setStatus(sc, sm);
        checkStatus(sc);
    }

    private void checkStatus(int status) {
        // Any code other than 200, including other 2xx codes such as 204, turns instrumentation
        // off for the rest of this response.
        if (status != HttpServletResponse.SC_OK) {
            m_ignore = true;
        }
        // A 304 response has no body to instrument, but the instance cookie is still added, once
        // and only if instrumentation is enabled.
        if (status == HttpServletResponse.SC_NOT_MODIFIED) {
            addI4WebCookie();
        }
    }

    public void setBufferSize(int bufferSize) throws IllegalStateException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setBufferSize " + bufferSize);
        }
        super.setBufferSize(bufferSize);
    }

    public int getBufferSize() throws IllegalStateException {
        int bufferSize = super.getBufferSize();
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("getBufferSize (" + bufferSize + ")");
        }
        return bufferSize;
    }

    public void reset() throws IllegalStateException {
        m_log.fine("reset");
        // The saved header state is cleared to match the wrapped reset. The local writer and
        // stream stay allocated, and an instance cookie already added is not restored.
        super.reset();
        m_contentEncodingStr = null;
        m_contentLength = -1;
        m_contentType = null;
        m_status = -1;
        m_contentTypeNotTextHtml = false;
        if (m_stream == null) {
            m_ignore = false; // no stream was chosen yet: only the status or a redirect set it
        }
    }

    public void resetBuffer() {
        m_log.fine("resetBuffer");
        super.resetBuffer();
    }

    public void addCookie(Cookie cookie) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("addCookie " + cookie.getName());
        }
        super.addCookie(cookie);
    }

    public boolean containsHeader(String name) {
        boolean containsHeader = super.containsHeader(name);
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("containsHeader " + name + " = " + containsHeader);
        }
        return containsHeader;
    }

    public String encodeURL(String url) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("encodeURL " + url);
        }
        return super.encodeURL(url);
    }

    public String encodeRedirectURL(String url) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("encodeRedirectURL " + url);
        }
        return super.encodeRedirectURL(url);
    }

    public String encodeUrl(String url) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("encodeUrl " + url);
        }
        return super.encodeUrl(url);
    }

    public String encodeRedirectUrl(String url) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("encodeRedirectUrl " + url);
        }
        return super.encodeRedirectUrl(url);
    }

    public void sendError(int sc, String msg) throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("sendError " + sc + ", " + msg);
        }
        // sendError neither records the status nor sets m_ignore here.
        super.sendError(sc, msg);
    }

    public void sendError(int sc) throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("sendError " + sc);
        }
        super.sendError(sc);
    }

    public void sendRedirect(String location) throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("sendRedirect " + location + ", Ignoring instrumentation");
        }
        // Ignore instrument on redirect
        m_ignore = true;
        super.sendRedirect(location);
    }

    public void setDateHeader(String name, long date) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setDateHeader " + name + "=" + date);
        }
        super.setDateHeader(name, date);
    }

    public void addDateHeader(String name, long date) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("addDateHeader " + name + "=" + date);
        }
        super.addDateHeader(name, date);
    }

    public void setLocale(Locale loc) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setLocale " + loc.toString());
        }
        super.setLocale(loc);
    }

    public Locale getLocale() {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("getLocale");
        }
        return super.getLocale();
    }

    /**
     * Flushes locally first. Then flushes using super.flushBuffer only if not
     * using accumulative stream.
     */
    public void flushBuffer() throws IOException {
        // Read only for the log message.
        boolean commited = super.isCommitted();
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("flushBuffer " + (commited ? ", response is already commited." : ""));
        }
        // Local buffers are pushed into the handler stream before deciding whether the real
        // response may be flushed.
        flushLocal();
        // The real flush is skipped once an accumulative stream was used, or while a non-ignored
        // local stream reports accumulation. For example, an ignored response with no accumulative
        // stream flushes, but after m_usedAccStream is set no call flushes.
        if (!m_usedAccStream && (m_ignore || m_stream == null || !m_stream.isStreamUsingAccumulation())) {
            super.flushBuffer();
        } else {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("using Accumulative stream, so ignoring this flushBuffer call");
            }
        }
    }

    /**
     * Debug method - logs if needed
     */
    public ServletResponse getResponse() {
        ServletResponse ret = super.getResponse();
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("getResponse() called !, returned " + ret.toString());
        }
        return ret;
    }

    /**
     * Debug method - logs if needed
     */
    public void setResponse(ServletResponse response) {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("setResponse(" + response.toString() + ") called !");
        }
        super.setResponse(response);
    }

    /**
     * Flushes the local writer and stream, if allocated.
     */
    public void flushLocal() throws IOException {
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("flushLocal");
        }
        // The writer goes first because its buffered characters end up in the stream.
        if (m_writer != null) {
            m_writer.flush();
        }
        if (m_stream != null) {
            m_stream.flush();
        }
    }

    /**
     * Called after the processing of the resource is complete. Closes the
     * writer and stream if needed and releases them.
     */
    public void finishResponse(long startTime) {
        m_log.fine("finishResponse");
        // Must close stream and writer first thing
        try {
            // The writer closes before the stream so its pending characters reach the stream while
            // it is still open. Each is set to null so that a later call allocates new ones
            // instead of reusing closed ones.
            if (m_writer != null) {
                m_log.fine("calling close writer post factum");
                m_writer.closePostFactum();
                m_writer = null;
            }
            if (m_stream != null) {
                m_log.fine("calling close outputstream post factum");
                m_stream.closePostFactum();
                m_stream = null;
            }
        } catch (Throwable t) {
            m_log.log(Level.FINE, "WARN - Exception when closing wrapper stream", t);
        }
        if (m_log.isLoggable(Level.FINE)) {
            // A startTime of zero or less means no timing is reported.
            if (startTime > 0) {
                long timeTaken = System.currentTimeMillis() - startTime;
                m_log.fine("finishResponse ended, timeTaken=" + timeTaken + "ms");
            } else {
                m_log.fine("finishResponse ended");
            }
        }
    }

    public int getContentLength() {
        // -1 when no length is saved.
        return m_contentLength;
    }

    /**
     * @return 0 for no encoding, 1 for gzip, 2 for deflate, 8 for an unsupported encoding
     */
    public int getContentEncodig() {
        // The substring checks are case-sensitive and run in order. For example, "x-gzip" gives 1,
        // "GZIP" gives 8, "br" gives 8 and null gives 0.
        if (m_contentEncodingStr == null) {
            return 0;
        } else if (m_contentEncodingStr.indexOf("gzip") != -1) {
            return 1;
        } else if (m_contentEncodingStr.indexOf("deflate") != -1) {
            return 2;
        } else {
            return 8;
        }
    }
    
    /**
     * Gets the original outputstream of the wrapper.
     * 
     * @return Reference to the original outputstream.
     */
    public ServletOutputStream getOriginalOutputStream() throws IOException {
        // Bypasses the local stream and returns the wrapped response's own stream.
        ServletOutputStream ret = super.getOutputStream();
        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("getOriginalOutputStream() called, rturning " + ret.toString());
        }
        return super.getOutputStream();
    }

    private boolean shouldInstrument() {

        boolean shouldInstrument = false;
        // Only status 200 or no status can lead to instrumentation; m_ignore below can still veto
        // it.
        if ((m_status == -1) || (m_status == HttpServletResponse.SC_OK)) {
            if (!m_contentTypeNotTextHtml && m_contentType != null) {
                shouldInstrument = true;
            } else if (m_enableJsInstrumentation && Utils.isJavascript(m_contentType, m_requestURI)) {
                shouldInstrument = true;
            } else if (m_forceInstrumentation){
                // Change to accumulative mode with parsing
                shouldInstrument = true;
                // These changes persist, so getFilterServletOutputStream later picks the
                // accumulative stream with parsing. They stay in place even when m_ignore below
                // turns the result to false.
                m_useParsing = true;
                m_instStreamMethod = 2;
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("content type '" + m_contentType + "' does not include 'text/html"
                                + "'. Switching to accum&parsing due to forceInstrumentation flag.");
                    }
            } else if (m_contentType == null) {
                // without a content type, SunOne and Oracle iPlanet go by the suffix include, other servers by configuration
                shouldInstrument = !InstanceContext.isSuneOneServer() && !InstanceContext.isOracleIplanetServer() ? m_instNoContentType
                        : m_shouldInstrumentBySuffixInclude;
            }
        } 
        // m_ignore overrides every branch above.
        if (m_ignore) {
            shouldInstrument = false;
        }

        if (m_log.isLoggable(Level.FINE)) {
            m_log.fine("m_contentTypeNotTextHtml=" + m_contentTypeNotTextHtml + ", m_status=" + m_status
                    + ", contentType='" + m_contentType + "'" + ", forceInstrumentation='" + m_forceInstrumentation + "'" + 
                    ", shouldInstrumentBySuffixInclude=" + m_shouldInstrumentBySuffixInclude
                    + ", sunone=" + InstanceContext.isSuneOneServer() + ", Oracle iPlanet=" 
                    + InstanceContext.isOracleIplanetServer() + ", inst no content type =" + m_instNoContentType 
                    + ", m_ignore =" + m_ignore + " : shouldInstrument=" + shouldInstrument);
        }

        return shouldInstrument;
    }

    /**
     * Adds the instance id cookie once, if instrumentation is enabled.
     */
    private void addI4WebCookie() {
        // Called both for 304 responses and when an instrumenting stream is chosen; clearing the
        // field limits the cookie to one addition.
        if (m_instanceIdCookie != null && m_enableInstrumentation) {
            addCookie(m_instanceIdCookie);
            m_instanceIdCookie = null;
        }
    }
    
    /**
     * Returns outputstream that suits the response content type and content encoding.
     * Falls back to a transparent stream over the original outputstream.
     */
    public IFilterOutputStream getAppropriateOutputStream() throws IOException {

        m_log.fine("First write - asking wrapper for appropriate handler stream");

        // Yields a dump stream, an instrumenting stream, or the transparent stream at the end.
        if (shouldInstrument()) {
            int ce = getContentEncodig();
            // If instrumentation would apply but is disabled, the body is dumped. m_ignore is set
            // so that announceChainEnd skips and flushBuffer forwards flushes.
            if (!m_enableInstrumentation) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Allocating dump stream - Instrumentation for UA is disabled & private "
                            + "log is enabled.");
                }
                m_ignore = true;
                // A compressed body is handed to the dump stream with no character encoding.
                String charEnc = Utils.isCompressedContentEncoding(ce) ? null : getCharacterEncoding();
                return new DumpFilterOutputStream(getOriginalOutputStream(), charEnc, this, m_log);
            }
            // 8 marks an unsupported encoding and goes straight to the transparent fallback; 0, 1
            // and 2 continue.
            if (ce != 8) {
                String charEnc = getCharacterEncoding();
                CharEncByteSet charEncByteSet = m_ByteSetProvider.getCharEncByteSet(charEnc, m_useParsing);
                // null means the response encoding is not recognized by the provider, so the
                // transparent fallback follows.
                if (charEncByteSet != null) {

                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("response charEnc=" + charEnc + ", charEncByteSet=" + charEncByteSet.m_charEnc
                                + ", charEnc matching Prefixs=" + Utils.objectArrayToString(charEncByteSet.m_charEncNamesPrefix));
                        m_log.fine("First write - asking wrapper for instrumenting stream");
                    }
                    // Parsing is forced when there is no content type, except on SunOne and Oracle
                    // iPlanet servers.
                    boolean useParsing = m_useParsing
                            || ((m_contentType == null) && !InstanceContext.isSuneOneServer() && !InstanceContext.isOracleIplanetServer());
                    IFilterOutputStream result = getFilterServletOutputStream(charEncByteSet, ce, useParsing);
                    // null comes only from an accumulative case with m_instStreamMethod 0, and it
                    // also ends in the transparent fallback.
                    if (result != null) {
                        // The cookie is added only when an instrumenting stream is actually
                        // returned.
                        addI4WebCookie();
                        result.setInstrumentAtTag(m_instrumentAtTag);
                        result.setInstrumentAfterTag(m_instrumentAfterTag);
                        return result;
                    }
                } else {
                    if (m_log.isLoggable(Level.FINE)) {
                        m_log.fine("unrecognized character encoding - '" + charEnc + "'");
                    }
                }
            } else {
                m_log.fine("Can't instrument - unknown contentEncodig=" + m_contentEncodingStr);
            }
        }
        m_log.fine("First write - returning original outputStream.");
        // Every fallback path ends here; m_ignore stops later flush suppression and end-of-chain
        // instrumentation.
        m_ignore = true;
        return new TransparentFilterOutputStream(getOriginalOutputStream(), this, m_log);
    }
    

    /**
     * Returns an accumulative or on-the-fly instrumenting stream, or null if
     * accumulation is needed but disabled.
     */
    private IFilterOutputStream getFilterServletOutputStream(CharEncByteSet charEncByteSet, int ce, boolean useParsing) throws IOException {
        // The accumulative path is taken when the mode is 2, when a compressed body needs parsing
        // or a second script, or whenever JS instrumentation is enabled. For example, JS
        // instrumentation with mode 0 returns null.
        if ((m_instStreamMethod == 2)
                    || (Utils.isCompressedContentEncoding(ce) && (useParsing || m_insertSecondScript)) || m_enableJsInstrumentation) {

            if (m_instStreamMethod == 0) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Can't instrument, contentEncodig=" + ce + "("
                            + m_contentEncodingStr + ")" + ", contentLength=" + m_contentLength
                            + ", instStreamMethod=" + Utils.accIntToStr(m_instStreamMethod) + ", parsing="
                            + useParsing + ", secondScript=" + m_insertSecondScript);
                }
                return null;
            } else {

                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Allocating accumulative stream, accumulation method=" 
                            + Utils.accIntToStr(m_instStreamMethod)
                            + ", ce="
                            + ce
                            + "("
                            + m_contentEncodingStr
                            + "), parsing="
                            + useParsing
                            + ", max parsing bytes="
                            + m_maxParsingBytes
                            + ", secondScript="
                            + m_insertSecondScript
                            + ", contentLength=" + m_contentLength);
                }
                // Recorded before the stream exists, so flushBuffer suppresses real flushes from
                // now on.
                m_usedAccStream = true;
                return new AccFilterOutputStream(this, m_log, useParsing,
                        m_maxParsingBytes, m_insertSecondScript, charEncByteSet, m_enableJsInstrumentation);
            }
        } else { // on-the-fly instrumentation
            // Codes follow getContentEncodig: 1 is gzip, 2 is deflate, and anything else is
            // handled as unencoded.
            if (ce == 1) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Allocating 'on-the-fly GZIP Update' stream");
                }
                return new GzipUpdateFilterOutputStream(this, m_log, m_ByteSetProvider.getScriptBlocksByteSet(useParsing));
            } else if (ce == 2) {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Allocating 'on-the-fly Deflate Update' stream");
                }
                return new DeflateUpdateFilterOutputStream(this, m_log, m_ByteSetProvider
                        .getScriptBlocksByteSet(useParsing));
            } else {
                if (m_log.isLoggable(Level.FINE)) {
                    m_log.fine("Allocating 'on the fly' stream");
                }
                return new OnTheFlyInstFilterOutputStream(this, m_log, useParsing,
                        m_maxParsingBytes, m_accumulateOnParsing, m_accumulateOnParsingIgnoreFlush, m_insertSecondScript,
                        charEncByteSet);
            }
        }
    }

    /**
     * Announces that all filters were applied to the content.
     * Causes last byte array creation and instrumentation. 
     */
    public void announceChainEnd() throws IOException {
        // Runs only for a non-ignored response whose local stream received at least one byte, so
        // an empty body is skipped. It has no effect after finishResponse, which nulls m_stream.
        if (!m_ignore && m_stream != null && m_stream.getTotalBytesWritten() > 0) {
            m_stream.finishInstrumentation();
        } else {
            if (m_log.isLoggable(Level.FINE)) {
                m_log.fine("skipping instrumentation at the end: ignored=" + m_ignore + ", bytesWritten=" 
                        + (m_stream == null ? 0 : m_stream.getTotalBytesWritten()));
            }
        }
    }

    public String getRequestURI() {
        return m_requestURI;
    }

    public String getSavedContentType() {
        // This is the recorded value, which may be joined by addHeader and is null after reset or
        // when no type was set.
        return m_contentType;
    }
}
