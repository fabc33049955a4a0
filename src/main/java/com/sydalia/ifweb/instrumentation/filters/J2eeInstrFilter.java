/*
 * A servlet filter that instruments HTTP responses of a web application, and also answers
 * management requests and serves two script files itself. init builds the InitParams, obtains an
 * InstanceContext for the servlet context, registers with it and starts it; destroy undoes the
 * registration and the static counters. doFilter routes each request: non-HTTP requests pass
 * through, URIs ending in "www_instrument" go to handleManageRequest, the configured script URIs
 * go to handleScriptRequest, and requests the current start settings accept go to processRequest,
 * which runs the chain with a ResponseWrapper. The m_initialized flag, set near the end of init,
 * decides whether management requests get an error page and whether other requests skip the
 * filter.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class J2eeInstrFilter implements Filter
{
	/**
	 * Assigned partway through init; once non-null, later init calls on this instance skip all
	 * setup.
	 */
	private FilterConfig m_config = null;
	private ServletContext m_servletContext;
	private InstanceContext m_instanceContext = null;
	/**
	 * Instance id from the init params, passed with the servlet context string to each ErrorDB
	 * report.
	 */
	private String m_instanceIdStr = null;
	private String m_filterName;
	
	/**
	 * True only once init gets past registration without throwing; cleared by destroy. A start
	 * failure in init does not clear it.
	 */
	private boolean m_initialized = false; 
	/**
	 * Guards destroy against running its decrements twice; reset at the top of every init call.
	 */
	private boolean m_destroyed = false;

	public void init(FilterConfig filterConfig)
	{
		// Locks on the class, not the instance, so init and destroy across all filter instances
		// run one at a time, together with their updates to InstanceContext's static counters.
		synchronized (this.getClass()){
		
		m_destroyed = false;
		
		// Only the first init of an instance does setup; setFilterConfig calls init too, so
		// calling both does the work once. If setup throws after m_config is assigned, later calls
		// still skip it and m_initialized stays false.
		if (m_config == null) {
		
		// Counted before anything can fail, pairing with the unconditional decrement in destroy.
		InstanceContext.incrementTotalFiltersCount();
		
		try
		{
			FilterLogger.setInitLog(filterConfig);
			
			// Every path out of the enclosing try calls unPinFutureMessages: the success path just
			// before start, and the Throwable handler on failure.
			ErrorDB.pinFutureMessages();
			m_filterName = filterConfig.getFilterName();
			
			FilterLogger.printOut("Initializing Filter " + m_filterName + " version " + 
										"9.6.3.98 (05/13/2015)...");
			 
			m_config = filterConfig;
			m_servletContext = filterConfig.getServletContext();

			// Read the init params
			InitParams initParams = new InitParams( filterConfig );
			m_instanceIdStr = initParams.getInstanceIdStr();
			
			// Problems reported as InitWarningException are recorded as warnings and setup
			// continues; any other failure falls to the outer Throwable handler.
			try
			{
				initParams.validate();
			}
			catch (InitWarningException ex)
			{
				ErrorDB.warn( 	"Exception trying to validate initialization parameters:",
									ex, m_servletContext.toString(), m_instanceIdStr );
			}
			FilterLogger.initLog( initParams, "pdiFilter_%g.log" );
			
			// Create an InstanceContext object
			m_instanceContext = InstanceContext.getInstanceContext( initParams, m_servletContext );
			
			// Register this filter with the instance context
			m_instanceContext.registerFilter( m_servletContext );
			
			FilterLogger.printOut(m_filterName + " - initialization finished successfully.");
			FilterLogger.printOut("instrument filters alive = " + m_instanceContext.getFilterCount() +
					", servlet context=" + m_servletContext + ", this=" + this.toString() );
						
			// Marked initialized before start, so a start failure below still leaves requests
			// going through the settings checks in doFilter and management requests accepted.
			m_initialized = true;
			InstanceContext.incrementTotalInitializedFiltersCount();
			
			// Unpin future messages
			ErrorDB.unPinFutureMessages();
			
			// Start the instance
			try
			{
				// Called with 0 here, while the management 'start' action calls start(1); a
				// failure is reported but does not undo initialization.
				m_instanceContext.start(0);
			}
			catch (Exception ex)
			{
				ErrorDB.error(	m_filterName + ": Unable to start.",
								ex, m_servletContext.toString(), m_instanceIdStr );
				
				FilterLogger.printOut(m_filterName + ": Unable to start.", ex);
			}
		}
		catch (Throwable ex)
		{
			FilterLogger.logger.log( Level.SEVERE, "Error in filter init", ex );
			// String.valueOf is used because m_servletContext may still be null if the failure
			// came before it was assigned.
			ErrorDB.error( "Error in filter init", ex, String.valueOf(m_servletContext), m_instanceIdStr );
			FilterLogger.printOut(filterConfig.getFilterName() + ": Error in filter init:", ex);
			ErrorDB.unPinFutureMessages();
		}

	}
	}
	}

	/**
	 * Synchronized on the instance and also locking the class, like init, so it never overlaps any
	 * init or destroy of any instance.
	 */
	public synchronized  void destroy()
	{
		synchronized (this.getClass()){
		
		// A second call returns at once, so the counters drop only once.
		if (m_destroyed)
			return;
		
		if (m_servletContext != null)
		{
			ErrorDB.clear(m_servletContext.toString());
		}
		
		// The initialized count drops only if this instance set m_initialized in init.
		InstanceContext.decreaseTotalFilterCount();
		if (m_initialized)
		{
			InstanceContext.decreaseTotalInitializedFilterCount();
		}
		
		// m_instanceContext is null when init failed before obtaining it, so there is nothing to
		// unregister.
		if (m_instanceContext != null)
		{
			Logger globalLog = FilterLogger.logger;
			globalLog.info( "Destroying " + m_filterName + " filter on servlet context '" + m_servletContext+ "'." );
			m_instanceContext.unregisterFilter( m_servletContext );
		}
		
		m_destroyed = true;
		// After this, doFilter bypasses instrumentation and answers management requests with the
		// error status page.
		m_initialized = false;
	}
	}
	
	public FilterConfig getFilterConfig() {
		return m_config;
	}

	/**
	 * Delegates to init, so the once-per-instance setup rule applies here too.
	 */
	public void setFilterConfig(FilterConfig cfg) {
		init(cfg);
	}

	/**
	 * Management and served script requests are answered here and never passed down the chain.
	 */
	public void doFilter(	ServletRequest request, ServletResponse response, FilterChain chain )
							throws IOException, ServletException
	{
		// Ignore non-HTTP requests
		if (!( request instanceof HttpServletRequest) )
		{
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest hreq = (HttpServletRequest) request;
		String uri = hreq.getRequestURI();

        
		// Check for manage requests
		if ( uri.endsWith( "www_instrument" ) )				
		{			
			Logger globalLog = FilterLogger.logger;
			
			// Before init completes there are no settings to check the caller against, so only an
			// error status page is returned.
			if (!m_initialized)
			{
				sendFilterResponse(	(HttpServletResponse)response, 
										ManagementResponseHelper.getFilterErrorStatus( hreq ), 
										globalLog );
			}
			else
			{
				InstanceStartSettings settings = m_instanceContext.getSettingsNoStartCheck();
				// check if the manage request is from a trusted ip
				if ( !settings.isAuthorizedIp( request.getRemoteAddr() )){
					sendFilterResponse(	(HttpServletResponse)response, 
										"<html><head><title>Access Denied</title></head><body><h1>Access Denied<h1></body></html>", 
										globalLog );
				} else {
					String strRequestURL = Utils.getUriWithQueryString( uri, hreq );
	
					if ( globalLog.isLoggable(Level.CONFIG) )
					{
						globalLog.config( "---> Handling management request: '" +
										strRequestURL + "'" );
					}
	
					handleManageRequest( hreq, (HttpServletResponse)response, strRequestURL, globalLog );
				}
			}

			return;
		}

		// Ordinary requests bypass the filter entirely until init has completed.
		if (!m_initialized)
		{
			chain.doFilter(request, response);
			return;
		}
		
		InstanceStartSettings settings = m_instanceContext.getSettingsNoStartCheck();
		
		// Check for .js request - handle js requests only if they 
		// are enabled for this instance.
		if ( settings.m_filterEnabled && settings.m_canHandleJsFiles )		
		{
			Logger globalLog = FilterLogger.logger;
			
			// Returns 1 or 2 for the two script URIs the filter serves; any other value falls
			// through to regular handling.
			switch ( Utils.isFilterJsRequest( uri ) )
			{
				case 1:
					if ( globalLog.isLoggable(Level.FINE) ) {
						globalLog.fine( "---> Handling first js request: '" +
									Utils.getUriWithQueryString( uri, hreq ) + "'" );
					}
					handleScriptRequest( settings.getFirstJsFile(), hreq, 
												(HttpServletResponse)response, globalLog );
					return;
				
				case 2:
					if ( globalLog.isLoggable(Level.FINE) ) {
						globalLog.fine( "---> Handling second js request: '" +
								Utils.getUriWithQueryString( uri, hreq ) + "'" );
					}
					handleScriptRequest( settings.getSecondJsFile(), hreq,
												(HttpServletResponse)response, globalLog );
					return;
			}
		}

		// Get the current start settings
		InstanceStartSettings currentInstanceStartSettings = m_instanceContext.getCurrentStartSettings(); 

		// Regular request - get RequestContext object to decide about the way the
		// request should be handled (by the filter, or not)
		if ( (currentInstanceStartSettings != null) && currentInstanceStartSettings.m_filterEnabled ) { 

			// A null RequestContext means this request is not to be instrumented.
			RequestContext reqContext = currentInstanceStartSettings.shouldProcessRequest( hreq, uri );
			if ( reqContext != null )
			{
				// Process this request
				processRequest( (HttpServletResponse)response, chain, reqContext, currentInstanceStartSettings );
			}
			else
			{
				// Bypass
				chain.doFilter(request, response);
			}
		
		}
		else
		{
			// Bypass
			chain.doFilter(request, response);
		}
	}


	
	/**
	 * Sends the file with a Last-Modified header, or replies 304 when the client's
	 * If-Modified-Since is not older than the file.
	 */
	private void handleScriptRequest(	JsFile jsFile, HttpServletRequest request
									, HttpServletResponse response, Logger globalLog	)
	{
		long clientModified;
		try
		{
			// getDateHeader returns -1 when the header is absent and throws
			// IllegalArgumentException when it is not a date; that case is caught and treated as
			// 0.
			clientModified = request.getDateHeader("If-Modified-Since");
			// HTTP dates carry whole seconds, so the client value is widened by one second: a file
			// stamped 10500 ms against a header of 10000 gives 10500 > 11000, false, so 304. With
			// no header, -1 becomes 999 and any later file time is sent in full.
			clientModified += 1000;	// Just in case - round up
		}
		catch (Exception e1)
		{
			clientModified = 0;
			if ( globalLog.isLoggable(Level.FINE) )
			{
				globalLog.fine( "Failed getting header If-Modified-Since" );
			}
		}
		
		/* if client has cached version, server won't update */
		if (jsFile.m_fileLastModified > clientModified)
		{
			response.setDateHeader("Last-Modified", jsFile.m_fileLastModified);
			writeJsResponse( response, jsFile, globalLog );
		}
		else
		{
			if ( globalLog.isLoggable(Level.FINE) )
			{
				globalLog.fine( 	"Not modified: fileLastModified=" + jsFile.m_fileLastModified + 
										", clientModified=" + clientModified );
			}
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED); 
		}
	}


	/**
	 * Writes the raw bytes through the output stream when one can be obtained; only if
	 * getOutputStream itself throws, such as IllegalStateException after getWriter was used, does
	 * it fall back to the writer with the file's string form.
	 */
	private void writeJsResponse( HttpServletResponse response, JsFile jsFile, Logger globalLog )
	{
		ServletOutputStream os		= null;
		PrintWriter pw 				= null;
				
		response.setStatus(HttpServletResponse.SC_OK);
		response.setHeader("Content-Type",jsFile.m_mimeType);
			
		try
		{
			try
			{
				// Try getting an output stream.
				os = response.getOutputStream();
				response.setContentLength(jsFile.m_fileBytes.length);
				os.write( jsFile.m_fileBytes );
				os.flush();
				globalLog.fine("Sent the file");
				return;
			}
			catch (Exception ex)
			{				
				// A non-null stream means the failure came while writing, after output may have
				// begun, so the writer fallback is not tried.
				if ( os != null )
				{
					if ( globalLog.isLoggable(Level.FINE) )
					{
						globalLog.log( Level.FINE, "Warning - Error sending js file.", ex );
					}
					return;
				}
					
				if ( globalLog.isLoggable(Level.FINE) )
				{
					globalLog.fine( "Warn - Caugth an exception when trying to get " +
											"output stream from server: " + ex.getMessage() );
					globalLog.fine( "Trying to get a writer ..." );
				}
			}
				
			try
			{
				// Try getting a writer.
				pw = response.getWriter();
				response.setContentLength(jsFile.m_fileStr.length());
				pw.write( jsFile.m_fileStr );			
				pw.flush();
			}
			catch (Exception ex)
			{
				if ( globalLog.isLoggable(Level.FINE) )
				{
					globalLog.log( Level.FINE, "Warning - Error sending js file.", ex );
				}
			}
			finally
			{
				if ( pw != null)
				{
					pw.close();
				}
			}
		}
		finally
		{
			// Runs on the early return from the stream path as well; close failures are ignored.
			if ( os != null )
			{
				try
				{
					os.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	
	/**
	 * Processes requests from the manage script ('www_instrument')
	 *
	 */
	private void handleManageRequest(	HttpServletRequest request, HttpServletResponse response
										, String strRequestURL, Logger globalLog )
	{
		String errorStr = null;
		Exception exp = null;
		
		// Get the action from the URL string, or from the query.
		String action = null;

		// The 'action' request parameter takes priority over an action embedded in the path.
		action = request.getParameter("action");

		// Check the request string
		if (action == null)
		{
			String requestUri = request.getRequestURI();
			// For /app/start_www_instrument the start is 5, just after the last slash, and the end
			// is 25 - 14 - 1 = 10, dropping the separator before www_instrument, so the action is
			// 'start'. For /www_instrument the end is 0 and no action is found.
			int actionStartIndex = requestUri.lastIndexOf("/") + 1;
			int actionEndIndex = requestUri.length() - "www_instrument".length() - 1;

			if (actionStartIndex != -1 && actionEndIndex > 0 && actionEndIndex > actionStartIndex)
				action = requestUri.substring(actionStartIndex,actionEndIndex);
		}

		// With no action the management response is still sent, with no error recorded.
		if ( action != null )
		{				
			if ( globalLog.isLoggable(Level.CONFIG) )
			{
				globalLog.config( "Handling a '" + action + "' request" );
			}
			
			try
			{
				// Known actions are start, stop, trace_on, trace_off and status; status changes
				// nothing and just returns the response built below, and any other name becomes an
				// error message.
				if (action.equals("start"))
				{
					m_instanceContext.start( 1 );
				}
				else if (action.equals("stop"))
				{
					m_instanceContext.stop();
				}
				else if (action.equals("trace_on"))
				{
					// Changes the level of the static FilterLogger.logger, which every instance of
					// this filter logs to.
					FilterLogger.logger.setLevel( Level.ALL );
				}
				else if (action.equals("trace_off"))
				{
					FilterLogger.logger.setLevel( Level.INFO );
				}
				else if (action.equals("status"))
				{
					// Do nothing
				}
				else
				{
					errorStr = "Action '" + action + "' not supported"; 
				}
			}
			catch (Exception ex)
			{
				errorStr = "Warning - Encountered an error while handling a '" + action + "' request";
				exp = ex;
			}
		}
		
		// Unknown actions give an error with a null exception; a failing action passes the caught
		// exception.
		if (errorStr != null)
		{				
			ErrorDB.error( errorStr, exp, m_servletContext.toString(), m_instanceIdStr );
			globalLog.log( Level.FINE, errorStr, exp );
		}
		
		// Send the response
		String responseStr = m_instanceContext.getManagementResponseStr( 
												request, errorStr, exp, strRequestURL);
		// The response is built by the instance context and sent whether or not the action
		// succeeded.
		sendFilterResponse( response, responseStr, globalLog );
	}


	/**
	 * Sends a status response to the client (browser or script).
	 * 
	 * @param res	The response object
	 * @param responseStr Response message
	 */
	private void sendFilterResponse(HttpServletResponse res, String responseStr, Logger globalLog)
	{
		globalLog.fine( "Sending Status Response" );
		
		res.setDateHeader("Last-Modified", System.currentTimeMillis());
		res.setContentType("text/html");
		res.setContentLength(responseStr.length());
			
		PrintWriter out = null;
		
		try
		{
			try
			{
				// Try getting a writer
				out = res.getWriter();
			}
			catch (IOException ex1)
			{
				if (globalLog != null)
				{
					globalLog.config(	"Warn - Caugth an exception when trying to get writer " +
													"from server: " + ex1.getMessage() );
					globalLog.config( "Trying to get an output stream ..." );
				}
				
				// If getWriter throws IOException, the raw output stream is wrapped in a
				// PrintWriter instead; either writer is closed in the finally.
				out = new PrintWriter(res.getOutputStream());
			}
			
			out.print(responseStr);
			out.flush();
			
			if ( globalLog.isLoggable(Level.FINE) )
			{
				globalLog.fine(	"Status Response sent:" + Constants.NEW_LINE_STR
										+ responseStr );
			}
		}
		catch (Exception e)
		{
			if ( globalLog.isLoggable(Level.FINE) )
			{
				globalLog.log( Level.FINE, "Warning - Error in sendStatusResponse:", e );
			}
		}
		finally
		{
			if ( out != null )
			{
				out.close();
			}
		}
	}
	
	
	/**
	 * The logic to handle a request that should be processed by the
	 * instrument filter (instrument the HTML).
	 */
	private void processRequest(	HttpServletResponse response, 
									FilterChain chain, 
									RequestContext reqContext,
									InstanceStartSettings currentInstanceStartSettings ) 
						throws ServletException, IOException
	{
		HttpServletRequest request = reqContext.m_request;
		
		// Get the settings that apply to this request
		RequestSettings reqSettings = reqContext.getRequestSettings();
		
		Logger log = reqSettings.getLogger();

		// The config decides from the request URI whether the wrapper is told to force
		// instrumentation.
		boolean forceInstrumentation = currentInstanceStartSettings.getConfXml().shouldIgnoreContentTypeUrl( reqContext.m_requestUri );
		
		// Stays 0 unless FINE logging is on, and is passed to finishResponse either way.
		long startTime = 0;

		if ( log.isLoggable(Level.FINE) )
		{
			startTime = System.currentTimeMillis();
			
			String strRequestURL = Utils.getUriWithQueryString( reqContext.m_requestUri, request );
			
			log.fine(	"----> " + m_filterName + ", Processing " 	
										+ strRequestURL + "..." );
			
			log.fine(	"Settings for current request: " + Constants.NEW_LINE_STR
									+ reqSettings.toString() );
			
			log.fine(	"request.toString() = " + request.toString() );
			
			String reqHeaders = Utils.getRequestHeaders( request );
			log.fine(	"request headers: " + reqHeaders );
		}
		
		// Everything after this filter writes into this wrapper instead of the real response.
		ResponseWrapper wrapper = new ResponseWrapper( response, reqSettings,					 
													forceInstrumentation, 
													currentInstanceStartSettings, 
													currentInstanceStartSettings,
													reqContext.isSuffixSpecificIncluded(),
													log, request.getRequestURI());
		
		if ( log.isLoggable(Level.FINE) )
		{
			log.fine(	"Calling filter chain : " + chain.toString() );
		}
		try
		{
			// flushLocal and announceChainEnd run only when the chain returns normally; on an
			// exception it is logged at CONFIG and rethrown unchanged.
			chain.doFilter(request, wrapper);
			
			// Flush any locally buffered data.
			wrapper.flushLocal();
			
			// Notify the wrapper that the filter chain has ended.
			wrapper.announceChainEnd();
		}
		catch (RuntimeException e)
		{			
			logFilterError( log, request, e );
			throw e;
		}
		catch (IOException e)
		{
			logFilterError( log, request, e );
			throw e;
		}
		catch (ServletException e)
		{
			logFilterError( log, request, e );
			throw e;
		}
		finally
		{
			// Runs on both the normal and the exception path, after the chain-end notice when
			// there was one.
			wrapper.finishResponse(startTime);
		}
	}


	/**
	 * Logs the failing request's URI with its query string at CONFIG level, with the exception
	 * attached.
	 */
	private static void logFilterError(Logger log, HttpServletRequest request, Throwable e)
	{
		String strRequestURL = Utils.getUriWithQueryString( request.getRequestURI(), request );
		log.log( Level.CONFIG, "Error while processing '" + strRequestURL + "': ", e );
	}

}
