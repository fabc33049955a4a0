/*
 * Times each HTTP request into a server record, answers its own command URIs, and adds
 * page/component correlation and Smartlink coloring data before handing records to the collector.
 * doFilter passes the work to doFilterInternal. doFilterInternal reads the shared volatile
 * configuration once, builds and enriches the record, may write an early "active" copy, runs the
 * rest of the chain through a response wrapper, then fills in response data and writes the
 * completed record. Lifecycle state is static and shared by every instance: init does the setup
 * once, and a restart file in the configuration directory drives start, stop and reload through
 * the FileListener callbacks. Configuration is replaced copy-on-write, so a request keeps the
 * object it read at its start even if a reload happens meanwhile.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.sydalia.end2end.ConfigurationManager.location.LocationManagerNoInfra;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.BaseRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ClientRecord;
import com.sydalia.ifweb.Collection.Filters.pssFilter.collector.ServerRecord;
import com.sydalia.ifweb.Collection.instancestatistics.StatisticsSender;
import com.sydalia.ifweb.Shared.BaseConstants;
import com.sydalia.ifweb.Shared.LogUtils;
import com.sydalia.ifweb.Shared.RestartFileManager;
import com.sydalia.ifweb.Shared.StdOutLogger;
import com.sydalia.ifweb.Shared.parametersCollection.CollectionSettingsPair;
import com.sydalia.ifweb.Shared.servlet.LogServlet;
import com.sydalia.ifweb.Shared.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class I4WebJ2eeFilter
  implements Filter, RestartFileManager.FileListener
{
  /**
   * Shared by all instances and replaced as a whole by loadConfiguration. It is volatile so
   * request threads see the new object, and doFilterInternal reads it once into a local copy for
   * most of its decisions.
   */
  volatile static I4WebFilterConfiguration i4wCfg;
  /**
   * Set by init or setFilterConfig and cleared by destroy; sendStatusResponse reads the servlet
   * context from it, so a status request after destroy has no context to read.
   */
  static FilterConfig filterConfig = null;

  /**
   * Guards the one-time setup in init; destroy clears it so that a later init performs the setup
   * again.
   */
  static boolean areWeUp = false;
  /**
   * True while the client side counts as running. It is set from the status file in startFilter
   * and by DynamicInstrStatusFileListener, or copied from isActive when only a pseudo client side
   * is configured. An active client record is written only while it is true.
   */
  static boolean bClientSideRunning = false;

  static String javaVer = "";
  /**
   * JAR file names that init passes to Utils.getJARPath to find the install root and instance id
   * from the JAR's location.
   */
  static String[] jarNames;

  /**
   * Server name from I4WebServerNameGetter, or empty if that lookup throws anything.
   */
  static String serverIdentifier = "";

  static String logFile = null;

  /**
   * One manager for the whole class. Every filter instance registers as its listener in init, and
   * its file is the restart file whose presence at init means the filter starts active.
   */
  static RestartFileManager restartFileManager = new RestartFileManager();
  /**
   * Watches the client-side status file. startFilter creates it lazily, only when a real client
   * side is configured, and destroy stops it and clears it.
   */
  static RestartFileManager dynInstStatusFileManager;
  private static DynamicInstrStatusFileListener dynamicInstrStatusFileListener = null;

  /**
   * Location data loaded from the locations CSV by loadConfiguration; null when that file does not
   * exist.
   */
  static LocationManagerNoInfra locations = null;

  /**
   * Answers the statistics command; created in init.
   */
  static StatisticsSender statisticsSender = null;

  /**
   * Status stored in a completed record on the error paths: 500 when the chain throws, 200 when
   * the filter's own processing fails after an active record was sent.
   */
  final static int RESPONSE_HTTP_STATUS_OK = 200;
  final static int RESPONSE_HTTP_STATUS_SERVER_ERROR = 500;

  /*
   * Invokes the filter chain. If the chain throws, the completed server record is sent with a server error status.
   */
  private void filterChain(ServletRequest req, ServletResponse res, FilterChain fc, ServerRecord i4wRec, boolean activeRecordSent)
    throws IOException, ServletException
  {
    try
    {
      // Each catch writes the completed record with status 500 only if an active record was sent
      // earlier, then rethrows the same exception so the container still sees the failure. When
      // doFilter calls this with a null record and false, nothing is written. Errors other than
      // the three caught types pass through without any record.
      fc.doFilter(req, res);
    }
    catch (IOException e)
    {
      if (Utils.bDebug)
      {
        Utils.logger.log(Level.SEVERE, "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", e);
      }
      sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
      throw e;
    }
    catch (ServletException e)
    {
      if (Utils.bDebug)
      {
        Utils.logger.log(Level.SEVERE, "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", e);
      }
      sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
      throw e;
    }
    catch (RuntimeException e)
    {
      if (Utils.bDebug)
      {
        Utils.logger.log(Level.SEVERE, "Warning: Caught an exception inside the filter chain while calling FilterChain.doFilter", e);
      }
      sendCompletedRecordIfNeeded(i4wRec, activeRecordSent, false, RESPONSE_HTTP_STATUS_SERVER_ERROR);
      throw e;
    }
  }

  /*
   * Sends the completed server record when an active record was sent but the completed one was not
   */
  private void sendCompletedRecordIfNeeded(ServerRecord i4wRec, boolean activeRecordSent, boolean completedRecordSent, int responseStatus)
  {
    // Failures while writing are only logged, so this helper can be called from a catch block
    // without replacing the exception already being handled.
    try
    {
      // endTime and httpStatus are set here because fillRecordAfterChain did not run. Without a
      // preceding active record nothing is written, so an uncolored request leaves no record on
      // these error paths.
      if (activeRecordSent && !completedRecordSent)
      {
        i4wRec.endTime = System.currentTimeMillis();
        i4wRec.httpStatus = responseStatus;
        if (Utils.bDebug)
        {
          Utils.logger.fine("sending completed server record on error: " + i4wRec.toString());
        }
        writeRecord(i4wRec);
      }
    }
    catch (Exception iex)
    {
      Utils.logger.log(Level.SEVERE, "Exception in writeRecord", iex);
    }
  }

  /**
   * Returns true when the request is fully handled here, either answered as a filter command or
   * already passed through the chain by this method. False means the chain has not run yet and
   * doFilter must run it. Exceptions from the chain are not caught in this method and propagate,
   * so the chain never runs twice for one call.
   */
  private boolean doFilterInternal(ServletRequest req, ServletResponse res, FilterChain fc)
    throws ServletException, IOException
  {
    // Taken before any processing, so the record's start time includes the filter's own work. It
    // is also passed on as the arrival time of client-data records.
    final long reqArrivaleTime = System.currentTimeMillis();

    HttpServletRequest httpReq = null;
    HttpServletResponse httpRes = null;

    ServerRecord i4wRec = null;

    String sUri = null;
    String sQueryStr = null;

    boolean shouldStopFilterChain = false;
    CorrelationHelper correlationHelper = null;
    boolean activeServerRecordSent = false;
    boolean completedRecordSent = false;
    boolean isI4webCmd = false;
    I4WebFilterConfiguration cfgCopy;
    Cookie[] cookiesArr;
    ServerRecordFiller serverRecordFiller;
    
    try
    {
      // The first pass sets a flag attribute on the request. Any later pass over the same request
      // object returns false here and goes through the chain unmeasured.
      if( checkNestedFilter(req) )
      {
        if (Utils.bDebug)
        {
          Utils.logger.fine("--> Ignoring url - Nested call: " + getRawURIFromRequest(req));
        }
        return false; //Return in order to invoke the next filter in the chain
      }

      // Non-HTTP requests or responses pass through without measurement.
      httpReq = getHttpRequestObject(req);
      if (httpReq == null)
      {
        return false;
      }

      httpRes = getHttpResponseObject(res);
      if (httpRes == null)
      {
        return false;
      }

      // Single read of the volatile configuration. Everything below that uses cfgCopy sees one
      // configuration, even if a reload swaps i4wCfg meanwhile.
      cfgCopy = I4WebJ2eeFilter.i4wCfg;

      // The URI is cut at a configured parameter delimiter and then translated; a null result
      // skips measurement entirely.
      sUri = Utils.translateString(cfgCopy, getProcessedURI(httpReq));
      if (sUri == null)
      {
        return false;
      }

      // The query comes from the container or, failing that, from text after a delimiter in the
      // URI.
      sQueryStr = Utils.translateString(cfgCopy, getProcessedQueryString(httpReq, sUri));
      
      // The URI the client asked for, which differs from sUri when the request was forwarded; both
      // go into the record.
      String clientUri = Utils.translateString(cfgCopy, getProcessedClientURL(httpReq));

      if (Utils.bDebug)
      {
        // parameterDelimiters must not be empty here or in later steps, since its first character
        // is the separator used whenever a URI and a query are joined.
        String sServerUri = ServerRecord.glueUriAndQuery(sUri, cfgCopy.parameterDelimiters.charAt(0), sQueryStr);
        String sClientUri = ServerRecord.glueUriAndQuery(clientUri, cfgCopy.parameterDelimiters.charAt(0), sQueryStr);
        boolean sameUri = sServerUri.equals(sClientUri);
        Utils.logger.fine("---> Processing url '" + sServerUri + "', clientUri='" + sClientUri + "', sameUri=" + sameUri + ", session='" + httpReq.getSession(false) + "'...");
        Utils.logger.fine("Request headers: " + Utils.getHeaders(httpReq));
      }
      
      String headerReferer = httpReq.getHeader(I4WebConst.HEADER_REFERER);
      
      // Command URIs are answered before the isActive check, so commands such as start still work
      // while the filter is stopped. For them the chain is not invoked and no server record is
      // made.
      isI4webCmd=handleI4webCommandIfNeeded(cfgCopy, httpReq, httpRes, reqArrivaleTime, sUri, headerReferer, sQueryStr);
      if (isI4webCmd){
    	  return true;
      }

      // When inactive, or when the URI is on the ignore list, false is returned and doFilter runs
      // the chain with no record.
      if( cfgCopy.isActive == false ) // Plugin is not active
        return shouldStopFilterChain; // false

      // we need to ignore this URI
      if (Utils.needToIgnoreFile(cfgCopy.listIgnoreFilesList, sUri) == true)
      {
        return shouldStopFilterChain; // false
      }

      String postParams = null;
      // Only urlencoded form bodies are read. The collected parameters later take the place of the
      // URL query in sQueryStr.
      if( cfgCopy.collectPostParams ) //Collect post parameters, if configured in the filter configuration
      {
        String contentType = httpReq.getContentType();
        if ((contentType != null) && (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")))
        {
          postParams = Utils.translateString( cfgCopy, Utils.postParamsToQuesryStr(httpReq) );
        }
      }

      cookiesArr = httpReq.getCookies();
      
      serverRecordFiller = new ServerRecordFiller();
      // The record starts with the raw translated URI and query. The processed values computed
      // below are copied into it only at the end of this try block.
      i4wRec = serverRecordFiller.startNewRecord(cfgCopy, reqArrivaleTime, httpReq, httpRes, sUri, clientUri, sQueryStr, postParams, cookiesArr);

      //Smartlink Coloring comment: setting isPage is only relevant for correlation notions. For Smartlink coloring we still need to send active records
      if (cfgCopy.isCorrelation)
      {
        setAjaxType(i4wRec, httpReq);
        // isPage needs the record's uri and Ajax type, so setAjaxType must run first. A
        // synchronous before-onload Ajax request is never treated as a page.
        i4wRec.isPage = cfgCopy.isPage(i4wRec.uri) && (i4wRec.ajaxType != I4WebConstNew.AJAX_MODE_SYNC_BEFORE_ONLOAD);
      }

      // Lowercasing happens after the record was started, so the record keeps the original case
      // until the processed values overwrite it.
      sUri = sUri.toLowerCase();

      // Collected form parameters replace the URL query from here on. For example, postParams
      // 'User=A' makes sQueryStr 'user=a' and the URL query is dropped.
      if( postParams != null )
        sQueryStr = postParams.toLowerCase();
      else
        sQueryStr = (sQueryStr != null) ? sQueryStr.toLowerCase() : null;

      /*
       * Apply collector settings rules on URI/query.
       */
      if( cfgCopy.doCollectionSettings )
      {
        if( Utils.bDebug )
        {
          Utils.logger.fine("sUri before collector settings & patterns: " + sUri);
        }

        // Settings are chosen by the record's domain, so different hosts can rewrite URI and
        // parameters differently. The processors receive the lowercased strings.
        CollectionSettingsPair settingsProcessor = cfgCopy.collectionSettingsManager.getSettingsProcessor( i4wRec.domain );
        sUri = settingsProcessor.uriProcessor.processPart( sUri );
        sQueryStr = settingsProcessor.paramsProcessor.processPart( sQueryStr );
      }

      /*
       * Apply data patterns if defined and used in UI/filter configuration
       */
      if ( cfgCopy.doDataPatterns && (! cfgCopy.dataPatternsManager.isEmpty() ) )
      {
        // Data patterns apply to the URI only, after the collection settings.
        sUri = cfgCopy.dataPatternsManager.applyPatterns(sUri);
      }

      if( Utils.bDebug )
      {
        Utils.logger.fine("sUri after collector settings & patterns: " + sUri);
      }

      if( true == cfgCopy.isCorrelation ) //correlation or Smartlink coloring are enabled
      {
        // Created only when correlation is on. It stays null otherwise, which also skips the UUID
        // check after the chain.
        correlationHelper = new CorrelationHelper(httpReq, cfgCopy);
      }

      i4wRec.trimFields();
      
      // Must run before coloring, since the coloring hash is computed from the URI returned here.
      sUri = handleUserDefinedTransaction(sUri, i4wRec, cfgCopy);


      // ------- handle smartlink coloring -----------
      //
      performCorrelationAndSmartlinkColoring(httpReq, httpRes, i4wRec, cfgCopy, sUri, sQueryStr, correlationHelper, cookiesArr, headerReferer);


      
      //Update the record with correct URI and queryString
      i4wRec.uri = sUri;
      // Only now does the record get the processed URI and query, so the correlation step above
      // built its page keys from the values set by startNewRecord.
      i4wRec.queryString = sQueryStr;
      
      // The flag tells the error paths whether a completed record must still be written to close
      // the active one.
      activeServerRecordSent = sendActiveClientAndServerRecordsIfNeeded(i4wRec, cfgCopy, headerReferer);
    }
    catch( Exception e )
    {
      // On a failure before the chain runs, the request is not measured further. Returning false
      // makes doFilter run the chain on the original, unwrapped response.
      Utils.logger.log(Level.SEVERE, "Exception in doFilterInternal()", e); 
      sendCompletedRecordIfNeeded(i4wRec, activeServerRecordSent, completedRecordSent, RESPONSE_HTTP_STATUS_OK);
      return shouldStopFilterChain; // false
    }
    catch( LinkageError linkageErr )
    {
      /*
       * The attempt to debug this error may cause further LinkageErrors if the error is actually in the logger classes. 
       */
      Utils.logger.log(Level.SEVERE, "LinkageError in doFilterInternal()", linkageErr);
      // Also printed to standard output, because logging itself may be what failed to link.
      System.out.println(linkageErr.toString() + " (see details in precise for web filter log)");
      return false;
    }

    /*
     * Wrap the original response with the I4W response wrapper to capture response data
     */
    httpRes = new I4WebHttpServletResponseWrapper(httpRes);
    
    //Invoke FilterChain
    filterChain(req, httpRes, fc, i4wRec, activeServerRecordSent);

    // Called after the chain with the cookies read before it, so it can compare page UUID data
    // across the application's handling of the request.
    if (correlationHelper != null)
    {
      correlationHelper.verifyPageUuidMapWasNotChanged(cookiesArr);
    }

    try
    {
      // Response data captured by the wrapper goes into the same record object that may already
      // have been written as the active record.
      serverRecordFiller.fillRecordAfterChain(httpReq, (I4WebHttpServletResponseWrapper)httpRes);

      /*
       * Handle pages and components check here and report in debug
       */
      if (Utils.bDebug)
      {
        if (cfgCopy.isCorrelation)
        {
          // Debug-only check that the page/component guess made before the chain matches the HTML
          // content type of the response; a mismatch is only logged.
          boolean contentTypeIsHtml = Utils.isHtmlContentType(i4wRec.contentType);
          if (i4wRec.contentType != null && contentTypeIsHtml != i4wRec.isPage)
          {
            Utils.logger.severe("Warning - page identification mismatch, we thought it was a " + (i4wRec.isPage ? "Page" : "Component") + 
                " while content type indicates that this is a " + (contentTypeIsHtml ? "Page" : "Component") + 
                " ('" + i4wRec.contentType + "'). This might cause correlation problems, please change page-identification section in registry accordingly. uri='" + sUri + (sQueryStr != null ? "?" + sQueryStr : "") + "'...'");
          }
        }
      }

      if (Utils.bDebug)
      {
        ((I4WebHttpServletResponseWrapper)httpRes).i4wOutputDebug();
        Utils.logger.fine("sending completed server record: " + i4wRec.toString());
      } 
      // The completed record is written whether or not an active record was sent earlier.
      writeRecord(i4wRec);
      completedRecordSent = true;
      // True because the chain has already run, so doFilter must not run it again.
      return true;
    }
    catch( Exception e )
    {
      Utils.logger.log(Level.SEVERE, "Exception in doFilterInternal()", e); 
      // If an active record was written, a completed one is still sent, but with status 200
      // instead of the real response status.
      sendCompletedRecordIfNeeded(i4wRec, activeServerRecordSent, completedRecordSent, RESPONSE_HTTP_STATUS_OK);
      return true;
    }
    catch( LinkageError linkageErr )
    {
      /*
       * The attempt to debug this error may cause further LinkageErrors if the error is actually in the logger classes. 
       */
      Utils.logger.log(Level.SEVERE, "LinkageError in doFilterInternal()", linkageErr);
      System.out.println(linkageErr.toString() + " (see details in precise for web filter log)");
      // Still true: the chain ran before this point, whatever failed afterwards.
      return true;
    }
  }

  /*
   * Handle i4web commands / special request
   */
  protected boolean handleI4webCommandIfNeeded(I4WebFilterConfiguration cfgCopy, HttpServletRequest httpReq, HttpServletResponse httpRes, long reqArrivaleTime, String sUri, String headerReferer, String sQueryStr) throws Exception
  {
    // Any URI that contains the command prefix is a command, so it ends here with no server
    // record.
    String i4webCmd = getI4WebCommand(sUri);
    if(i4webCmd == null) //Standard request
    {
      return false;
    }

    //Handle uuid requests - even if specific domain authentication is set to filter
    if(i4webCmd.startsWith(I4WebConst.CORRELATION_UUID_COMMAND))
    {
      // The uuid script is served only when client-cookie correlation is active. Otherwise the
      // filter writes no response body, yet the request still ends here.
      if (cfgCopy.isActive && cfgCopy.isCorrelation && cfgCopy.isCorrelationMethodClientCookie())
      {             
        handleUuidJsRequest(httpReq, httpRes, cfgCopy, headerReferer);
      }
      else
      {
        if( Utils.bDebug )
        {
          Utils.logger.severe("Warning - got a uuid js request but filter is not set to handle it. isActive=" + cfgCopy.isActive + ", isCorrelation = " + cfgCopy.isCorrelation + ", correlationMethod = " + cfgCopy.getCorrelationMethodString());
        }
      }
    }
    else if(i4webCmd.startsWith("client_data"))
    {
      // Client data is accepted from any address, unlike the management and statistics commands
      // below.
      handleI4WebClientRequest(reqArrivaleTime, httpReq, httpRes, cfgCopy);
    }
    else
    {
      // Management and statistics commands need an authorized remote address; other addresses get
      // an Access Denied page.
      if (!cfgCopy.isAuthorizedIp(httpReq.getRemoteAddr()))
      {
        String unauthorizedAccessResponseString = "<html><head><title>Access Denied</title></head><body><h1>Access Denied<h1></body></html>";
        sendFilterResponse(httpRes, unauthorizedAccessResponseString, I4WebConst.HEADER_VALUE_TEXT_HTML);
      }
      else if (i4webCmd.startsWith("statistics"))
      {
        statisticsSender.sendStatistics(httpReq, httpRes);
      }
      else //Status or start/stop/trace etc
      {
        // The command runs first. The same request is then answered with either the log file or
        // the status page, so start, stop and trace commands also return the status.
        handleI4WebManagementCommand(i4webCmd, sQueryStr);

        if( LogServlet.isLogRequest(i4webCmd, sQueryStr) )
        {
          LogServlet.getInstance().sendLogResponse( httpReq, httpRes, 
            LogUtils.getLogPath( i4wCfg.i3Root, i4wCfg.instanceFolder, "pssFilter_0.log" ) );
        }
        else
        {
          sendStatusResponse(httpRes);
        }
      }
    }
    
    return true;
  }

  /*
   * Write active client and/or server records in Smartlink coloring mode only
   */
  public boolean sendActiveClientAndServerRecordsIfNeeded(ServerRecord i4wRec, I4WebFilterConfiguration cfgCopy, String headerReferer) throws Exception
  {
    boolean activeRecordSent = false;
    
    // Reads the shared configuration rather than cfgCopy. With only a pseudo client side, the
    // client side counts as running exactly when the filter is active.
    if( !i4wCfg.hasRealClientSide )
    {
      Utils.logger.config("Pseudo client-side is configured");
      bClientSideRunning = i4wCfg.isActive;
    }

    /*-----------------------------------------------------------
    Write an active client record for a page (or an Ajax request handled as a page)
    that has an incoming color.
    ------------------------------------------------------------*/
    if ((i4wRec.isPage || i4wRec.shouldHandleAjaxAsPage()) &&
        cfgCopy.isCorrelation &&
        bClientSideRunning &&
        cfgCopy.isSTSEnabled &&
        cfgCopy.isSmartlinkStcEnabled)
    {
      // Written before the chain runs. The client record is derived from this server record and is
      // marked Ajax for any Ajax type other than none.
      if( i4wRec.hasIncomingColor() )
      {
        String referrer = Utils.formatReferrerForCorrelation(cfgCopy, headerReferer);

        ClientRecord i4wClientRec = ClientRecord.createFromServerRecord(
                                        i4wRec,
                                        cfgCopy.instanceIdStr,
                                        cfgCopy.instanceName,
                                        referrer,
                                        (i4wRec.ajaxType == I4WebConstNew.AJAX_MODE_NONE) ? false : true
                                    );

        if (Utils.bDebug)
        {
          Utils.logger.fine("sending active client record: " + i4wClientRec.toString());
        }

        writeRecord(i4wClientRec);
      }
      else
      {        
        if (Utils.bDebug)
        {
          Utils.logger.fine("Not sending active client record since there is no incoming " +
                            "color: " +  i4wRec.toString());
        }
      }
    }

    // The active server record is written only when the record already has a current color. The
    // same object is written again after the chain as the completed record.
    if (cfgCopy.isSTSEnabled && cfgCopy.isSmartlinkStcEnabled)
    {
      if( i4wRec.hasCurrentColor() )
      {
        if (Utils.bDebug)
        {
          Utils.logger.fine("sending active server record: " + i4wRec.toString());
        }
        writeRecord(i4wRec);
        activeRecordSent = true;
      }
      else
      {
        if (Utils.bDebug)
        {
          Utils.logger.fine("Not sending active server record since there is no current color: " +  
                            i4wRec.toString());
        }
      }
    }
    
    return activeRecordSent;
  }
  
  /*
   * ajax check
   */
  private void setAjaxType(ServerRecord i4wRec, HttpServletRequest httpReq)
  {
    // The header carries the Ajax mode number. Without the header the record's ajaxType is left
    // unchanged.
    String ajaxHeader = httpReq.getHeader(I4WebConstNew.AJAX_MARKER_HEADER_NAME);
    String ajaxModeStr = "Unknown"; 
    //Check if via Ajax
    if (ajaxHeader != null)
    {
      try
      {
        // ajaxType is stored before the lookup. An out-of-range number such as -1 is therefore
        // stored first and then reset to none by the ArrayIndexOutOfBoundsException handler, while
        // text like 'yes' is reset by the NumberFormatException handler.
        i4wRec.ajaxType = Integer.parseInt(ajaxHeader);
        ajaxModeStr = I4WebConstNew.AJAX_MODES_STRINGS[i4wRec.ajaxType];
      }
      catch (NumberFormatException e)
      {
        if(Utils.bDebug)
        {
          Utils.logger.warning("Exception converting I4w_via-ajax header to int: value=" + ajaxHeader);
        }
        i4wRec.ajaxType = I4WebConstNew.AJAX_MODE_NONE;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        if(Utils.bDebug)
        {
          Utils.logger.warning("Unknown Ajax mode in I4w_via-ajax header resetting to 0=none. " +
             "Should be 0-2, value=" + ajaxHeader);
        }
        i4wRec.ajaxType = I4WebConstNew.AJAX_MODE_NONE;
      }
      catch (Exception e)
      {
       if(Utils.bDebug)
       {
         Utils.logger.warning("Unhandled Exception in getting I4w_via-ajax header, value=" + ajaxHeader);
       }
       i4wRec.ajaxType = I4WebConstNew.AJAX_MODE_NONE;
      }
      if (Utils.bDebug)
      {
        String ajaxMsg = "This is an Ajax request! - " +  ajaxModeStr;
        Utils.logger.fine((i4wRec.ajaxType > I4WebConstNew.AJAX_MODE_NONE) ? ajaxMsg : "Not an Ajax request");
      }
    }
  }

  /**
   * Applies only without a client side and when the record carries a transaction name. The name is
   * cleared so it is used once. For example, name 'Checkout' and URI '/cart/pay' give 'Checkout'
   * in override mode and 'Checkout - /cart/pay' otherwise. The URI passed in is already
   * lowercased; the name is not.
   */
  protected String handleUserDefinedTransaction(String sUri, ServerRecord i4wRec, I4WebFilterConfiguration cfgCopy)
  {
    if (cfgCopy.hasClientSide == false && i4wRec.userDefinedTransaction != null)
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("About to set user defined transaction name in URI: " + sUri);
      }
      
      String newUri;

      // Replace the displayed URI depending on the current mode in filter configuration
      if (cfgCopy.userDefinedTransactionDisplayMode == I4WebConstNew.USER_DEFINED_MODE_OVERRIDE)
      {
        // Replace sUri with the transaction name
        newUri = i4wRec.userDefinedTransaction;
      }
      else
      {
        // Prepend the transaction name and " - " to sUri
        newUri = i4wRec.userDefinedTransaction + " - " + sUri;
      }

      i4wRec.userDefinedTransaction = null; 
      if (Utils.bDebug)
      {
        Utils.logger.fine("URI after setting user defined transaction name in " + 
          I4WebConstNew.getUserDefinedDisplayModeAsString(cfgCopy.userDefinedTransactionDisplayMode) + " mode: " + newUri);
      }

      return newUri;
    }
    
    return sUri;
  }

  /**
   * Answers the uuid script request from the referring page's correlation values, using its own
   * CorrelationHelper because this request is not measured.
   */
  private static void handleUuidJsRequest(HttpServletRequest httpReq, HttpServletResponse httpRes, I4WebFilterConfiguration config, String headerReferer) 
  {
    if (Utils.bDebug)
    {
      Utils.logger.fine("Got uuid js request..."); 
    }

    try
    {
      CorrelationHelper correlationHelper = new CorrelationHelper(httpReq, config);

      String fullReferer;
      fullReferer = headerReferer;
      
      // Without a referrer nothing at all is written to the response.
      if(fullReferer == null || fullReferer.equalsIgnoreCase(""))
      {
        return;
      }
      
      String sRef = Utils.formatReferrerForCorrelation(config, fullReferer);

      correlationHelper.retriveCorrelationParametersForUuidJsRequest(sRef);
      String md5Val = correlationHelper.getMd5Val();
      String md5 = correlationHelper.getMd5Str();
      
      String uuidJsResponse = "";
      // With no correlation data found, the body is empty but still goes out with the JavaScript
      // content type.
      if(md5 != null && md5Val != null) //Should always be true UNLESS there is no/invalid correlation data
      {
        uuidJsResponse = config.uuidJs.getJsContentForResponse(md5, md5Val);
      }

      sendFilterResponse(httpRes, uuidJsResponse, I4WebConst.HEADER_VALUE_APPLICATION_X_JAVASCRIPT);
      if( Utils.bDebug )
      {
        Utils.logger.fine("Sent the following: '" + uuidJsResponse + "'");
      }
    }
    catch(IOException ex)
    {
      // Only IOException is caught here; the error text is sent back as HTML.
      String uuidJsResponse = "<html>Error retrieving UUID: '" + ex.getMessage() + "'</html>";
      sendFilterResponse(httpRes, uuidJsResponse, I4WebConst.HEADER_VALUE_TEXT_HTML);
      if(Utils.bDebug)
      {
        Utils.logger.severe("Error retrieving UUID: '" + ex.getMessage() + "'");
      }
    }
  }

   private void handleI4WebClientRequest(final long reqArrivaleTime, HttpServletRequest httpReq, HttpServletResponse httpRes, I4WebFilterConfiguration cfgCopy) throws Exception
   {
    // ------- handle client data -----------
    // Extract client record
    String alternateUrlToSearchParametersOn = ServletUtils.getUrlFromDataRequestParameters(httpReq, i4wCfg.encoding);
    // The client IP lookup uses the configured custom type and key, and can also search parameters
    // carried inside a URL parameter of the data request.
    String clientIp = getClientIP(httpReq, alternateUrlToSearchParametersOn);
    ClientRecord r = ClientRecord.createClientRecord(reqArrivaleTime, httpReq, clientIp);

    if( r != null )
    {
      // Only headers are set, no body; the response is prepared before the record is written.
      sendEmptyFilterResponse(httpRes, I4WebConst.HEADER_VALUE_IMAGE_GIF);

      if( Utils.bDebug )
      {
        Utils.logger.fine("sending completed client record: " + r.toString());
      }

      // Must run before writeRecord so that the no-cookie color and UUID end up in the written
      // bytes.
      handleClientRecordInNoCookieCorrelation(httpReq, r, cfgCopy);
      
      writeRecord(r);
    }
    else
    {
      String sResponseMessage = "<html>Data error</html>";
      sendFilterResponse(httpRes, sResponseMessage, I4WebConst.HEADER_VALUE_IMAGE_GIF);
    }

    return;
  }

  /**
   * No-cookie correlation:
   * Set correlation data (smartlink color, uuid) for non-Ajax client records
   * of 'OnLoad' events and of 'OnUnload' events of abandoned pages.
   */
  protected void handleClientRecordInNoCookieCorrelation(HttpServletRequest httpReq, ClientRecord clientRec, I4WebFilterConfiguration cfgCopy) throws Exception
  {
    // Applies only with the no-cookie method, where pages register their UUID server-side; Ajax
    // client records are left as built.
    if (!i4wCfg.isCorrelationMethodNoCookie() || clientRec.isAjax() ) 
    {
      return;
    }
    
    String fullReferer = httpReq.getHeader(I4WebConst.HEADER_REFERER);

    if( fullReferer == null || fullReferer.equalsIgnoreCase("") )
    {
      if( Utils.bDebug )
      {
        Utils.logger.fine("No-cookie Correlation: Cannot find referrer in client data. Not " +
          "setting correlation data for record - " +
          clientRec + "");
      }
      return;
    }
    
    // The referrer is the page that sent the client data, and it is the key used to find that
    // page's color and UUID.
    String referrer = Utils.formatReferrerForCorrelation(cfgCopy, fullReferer);
    CorrelationHelper corrHelper = new CorrelationHelper(httpReq, cfgCopy);

    /*
     * The onload event of the main/parent page transaction
     */
    if ((clientRec.getEventType().equals("OnLoad")) ||
        /*
         * The inverse correspondig onUnload event.
         */
        (clientRec.getEventType().equals("OnUnload") && clientRec.isAbandoned()))
    {
      // Other event types, and unload events of pages that were not abandoned, keep the record as
      // built.
      corrHelper.retriveCorrelationParametersFor3GCorrelation(referrer, false);
      clientRec.setSmartlinkColor( corrHelper.getMd5Val() );
      clientRec.setUUID( corrHelper.getPageUuidStr() );
      if (Utils.bDebug)
      {
        Utils.logger.fine("3GCorrelation: smartlink color & UUID are set for record - " +
            clientRec + "");
      }
    }
  }
  
  /**
    Filter logic
  */
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
    throws IOException, ServletException
  {
    // doFilterInternal runs the chain itself only for measured requests. Otherwise it returns
    // false and the chain runs here with no record, so an exception thrown by the chain writes
    // nothing.
    boolean result = doFilterInternal(req, res, fc);

    if(!result)
    {
      /*
       * Invoke filter chain to continue request/response handling
       */
      filterChain(req, res, fc, null, false);
    }
  }

  /*
   * Append method if needed
   */
  private String appendMethodIfNeeded(ServerRecord i4wRec, String sUri)
  {
    // For example, '/login' with method POST becomes '/login (POST)'. A null or GET method, in any
    // case, leaves the URI unchanged, so GET and POST on one URI get different coloring hashes.
    if( i4wRec.method == null || i4wRec.method.equalsIgnoreCase("GET") ) //GET is not appended
    {
      return sUri;
    }
    else
    {
      StringBuffer buff = new StringBuffer().append(sUri).append(" (").append(i4wRec.method).append(")");
      return buff.toString();
    }
  }
  
  /**
  * Perform Smartlink coloring and correlation 
  */
  private void performCorrelationAndSmartlinkColoring(HttpServletRequest req, HttpServletResponse res, ServerRecord i4wRec, 
      I4WebFilterConfiguration config, String uriAfterCollectorSettings, String queryStringAfterCollectorSettings, 
      CorrelationHelper correlationHelper, Cookie[] cookiesArr, String headerReferer)
  {
    try
    {
      String colorHash = null;
      String fullUriAfterCollectorSettings = null;
      SmtAndCorrelationData smtAndCorrData = null;

      // Coloring is skipped when another tier or an earlier pass already colored the request, so a
      // flow keeps its first color.
      boolean shouldDoSmartlinkColoring = config.isSmartlinkStcEnabled && (!isReqAlreadySmartlinkColored(req));
      
      if(shouldDoSmartlinkColoring)
      {
        fullUriAfterCollectorSettings =  uriAfterCollectorSettings;

        // Joins URI, first delimiter and query. For example, '/a' and 'x=1' with '?' as the first
        // delimiter give '/a?x=1'; a null or empty query adds nothing.
        if( queryStringAfterCollectorSettings != null && queryStringAfterCollectorSettings.length() > 0 )
        {
          StringBuffer buff = new StringBuffer().append(fullUriAfterCollectorSettings);
          buff.append(config.parameterDelimiters.charAt(0)).append(queryStringAfterCollectorSettings);
          fullUriAfterCollectorSettings = buff.toString();
        }

        fullUriAfterCollectorSettings = appendMethodIfNeeded(i4wRec, fullUriAfterCollectorSettings);          

        /*
         * Sap iView, application user and location are used in getColoringHash().
         */
        colorHash = getColoringHash(fullUriAfterCollectorSettings, i4wRec.applicationUser, i4wRec.locationID, i4wRec.sapIView);
        if( Utils.bDebug )
        {
          Utils.logger.fine("colorHash = '" + colorHash + "'");
        }
      }
           
      /*
      * Perform correlation for pages and components
      */
      if( true == config.isCorrelation ) //correlation or Smartlink coloring are enabled
      {
        // Pages, and Ajax requests handled as pages, get their own page UUID; other requests are
        // components and take the referring page's UUID.
        if( i4wRec.isPage || i4wRec.shouldHandleAjaxAsPage() )
        {
          smtAndCorrData = getPagesSmtAndCorrelationData(res, i4wRec, config, correlationHelper, cookiesArr,
                                                         shouldDoSmartlinkColoring, colorHash);
        }
        else
        {
          smtAndCorrData = getComponentSmtAndCorrelationData(req, i4wRec, config, correlationHelper, cookiesArr,
                                                             shouldDoSmartlinkColoring, colorHash);
        }
      }
      else
      {
        // With correlation off the data starts empty, so only the activator below can be filled.
        smtAndCorrData = new SmtAndCorrelationData();
      }
         
      /*
       * Handle SMT Activation and re-activation
       */
      if( shouldDoSmartlinkColoring && smtAndCorrData.isEmptySmtData() )
      {
        // No page or component data was produced, so the activator joins the hash with a fresh
        // numerator value in place of a page UUID.
        smtAndCorrData.setActivator(getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash, 
            String.valueOf(Utils.getNumerator())));
      }
      
      // The page UUID is copied to the record even when coloring does not apply.
      i4wRec.pageUUID = smtAndCorrData.getPageUUID();
      
      /*
       * Configure SLC activation fields and request/response coloring attributes 
       */
      if (shouldDoSmartlinkColoring && ((!smtAndCorrData.isEmptyActivatedBy()) || (!smtAndCorrData.isEmptyActivator()))) 
      {
        //Record's response color
        i4wRec.stcActivatedBy = new StringBuffer().append(config.smartLinkColoringPrefix).append(smtAndCorrData.getActivatedBy()).toString();
        i4wRec.stcActivator = smtAndCorrData.getActivator();
        
        /*
         * Put coloring in request attribute, which should be sent with the request to
         * other tiers
         */
        String coloringStr = new StringBuffer().append(i4wRec.stcActivatedBy).append(i4wRec.stcActivator).toString();  
        // The combined string is stored as a request attribute for downstream tiers. The same
        // attribute makes isReqAlreadySmartlinkColored true on any later pass over this request.
        // The prefix is added to activatedBy even when that value is empty.
        req.setAttribute(I4WebConst.ATTR_NAME_SMARTLINK_STC_COLORING_WEB, coloringStr);
        
        if( Utils.bDebug )
        {
          Utils.logger.fine("Set the following coloring string in req context: '" +
                            coloringStr + "' (URL=" + fullUriAfterCollectorSettings + 
                            ((i4wRec.sapIView != null) ? 
                              ("', sapIView='" + i4wRec.sapIView) :
                              "") +
                            "', user='" + i4wRec.applicationUser + "'" +
                           ", location='" + i4wRec.locationID + "'");
        }
      }      
    }
    catch (Exception e)
    {
      // Failures are swallowed, so a coloring problem does not stop the request from being
      // measured and recorded.
      if( Utils.bDebug )
      {
        Utils.logger.log(Level.SEVERE, "Got exception when performing correlation/smartlink coloring", e);
      }
    }
  } //End of performing Smartlink coloring and correlation

  /**
   * Calculates the correlation and Smartlink coloring data of a page.
   * 
   * @return (activatedBy, activator, pageUUID) values. activatedBy and activator might be empty strings.
   * @throws java.io.IOException
   */
  private SmtAndCorrelationData getPagesSmtAndCorrelationData(HttpServletResponse res,
                                        ServerRecord i4wRec,
                                        I4WebFilterConfiguration config,
                                        CorrelationHelper correlationHelper,                              
                                        Cookie[] cookiesArr,
                                        boolean shouldDoSmartlinkColoring,
                                        String colorHash) throws IOException
  {
    String activatedBy = "", activator = "";
    String pageUUID = null; //Page's own UUID

    /*
    * At this point we know for sure this is a page
    */
    if (Utils.bDebug)
    {   
       String ajaxModeStr = I4WebConstNew.AJAX_MODES_STRINGS[i4wRec.ajaxType];
      Utils.logger.fine("This is a Page. " +
      "AJAX: " + ajaxModeStr + " - '" + i4wRec.uri + "'");
    }

    // Key for the UUID map or cookie lookup: the record's uri and query as set by startNewRecord,
    // not the processed values.
    String origUri = i4wRec.glueUriAndQuery( config.parameterDelimiters.charAt(0) );

    // No-cookie mode always creates a new UUID for a page. Non-Ajax pages register it server-side,
    // and Ajax pages return it in a response header.
    if (config.isCorrelationMethodNoCookie())
    {
      pageUUID = correlationHelper.createPageUUID(Utils.getNumerator(), config.instanceID);
      String clientSideStcColoring;
      if (shouldDoSmartlinkColoring)
      {
        activatedBy = getActivatedByStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
        activator = getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
        clientSideStcColoring = activatedBy; //Value that should be registered in Smartlink coloring map
      }
      else
      {
        clientSideStcColoring = pageUUID; //Value that should be registered in Smartlink coloring map
      }
      
      if (i4wRec.ajaxType == I4WebConstNew.AJAX_MODE_NONE) //Save uuid to be used by client only if this is not an AJAX request 
      {
        // The value registered is the activatedBy string when coloring and the bare UUID
        // otherwise.
        correlationHelper.insertOrUpdateUuidMap(origUri, clientSideStcColoring);
      }
      else   //Set header for JS to handle when it processes the response for AJAX request 
      {
        if (Utils.bDebug)
        {
          Utils.logger.fine("Setting the header I4web_curr_uuid on AJAX response to '" + clientSideStcColoring + "'.");
        }
        res.setHeader(I4WebConstNew.AJAX_CURR_UUID_HEADER_NAME, clientSideStcColoring);
      }
    }
    else //THC/Cookie correlation mode
    {
      // Cookie mode first looks for a UUID already stored in the cookies for this page; if one is
      // found it is reused and nothing new is saved.
      correlationHelper.retriveCorrelationParameters(origUri, cookiesArr);
      pageUUID = correlationHelper.getPageUuidStr();
  
      if(pageUUID != null && !pageUUID.equalsIgnoreCase(""))
      {
        /*
         * At this point we know this is a page
         */
        if (Utils.bDebug)
        {
          Utils.logger.fine("UUID '" + pageUUID + "' already exist in the cookie, not setting");
        }
        if(shouldDoSmartlinkColoring)
        {
          activatedBy  = getActivatedByStr (config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
          activator = getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
        }
      }
      else
      {
        // No UUID was found, so a new one is made from the numerator and instance ID. It is saved
        // in a cookie for non-Ajax pages or sent in a header for Ajax ones.
        pageUUID = correlationHelper.createPageUUID(Utils.getNumerator(), config.instanceID);
        String clientSideStcColoring;
        if (shouldDoSmartlinkColoring)
        {
          activatedBy = getActivatedByStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
          activator = getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
          clientSideStcColoring = activatedBy;
        }
        else
        {
          clientSideStcColoring = pageUUID; 
        }
        if (i4wRec.ajaxType == I4WebConstNew.AJAX_MODE_NONE) //Save uuid to be used by client only if this is not an AJAX request 
        {
          correlationHelper.savePageUUID(res, clientSideStcColoring, true);
        }
        else   //Set header for JS to handle when it processes the response for AJAX request
        {
          if (Utils.bDebug)
          {
            Utils.logger.fine("Setting the header I4web_curr_uuid on AJAX response to '" + clientSideStcColoring + "'.");
          }
          res.setHeader(I4WebConstNew.AJAX_CURR_UUID_HEADER_NAME, clientSideStcColoring);
        }
      }
    }

    return new SmtAndCorrelationData(activatedBy, activator, pageUUID);
  }

  private  SmtAndCorrelationData getComponentSmtAndCorrelationData(HttpServletRequest req,
                                            ServerRecord i4wRec,
                                            I4WebFilterConfiguration config,
                                            CorrelationHelper correlationHelper,                              
                                            Cookie[] cookiesArr,
                                            boolean shouldDoSmartlinkColoring,
                                            String colorHash)
                                                    throws IOException
  {
    String activatedBy = "", activator = "";
    String pageUUID = null; //UUID of the referring page

    String fullReferer;
    fullReferer = req.getHeader(I4WebConst.HEADER_REFERER);
    
    // Without a referrer the component cannot be tied to a page, so activatedBy and activator stay
    // empty and the page UUID stays null.
    if(fullReferer == null || fullReferer.equalsIgnoreCase(""))
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Warning - The non-page URI '" + i4wRec.uri + "' has no referrer.");
      }
    }
    else //This is a non-page uri that has reference parameter
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("This is a Component - '" + i4wRec.uri + "'");
      }

      String sRef = Utils.formatReferrerForCorrelation(config, fullReferer);
      String md5Val;
      // The referring page's UUID and color come from the server-side map in no-cookie mode and
      // from the cookies otherwise.
      if (config.isCorrelationMethodNoCookie())
      {
        correlationHelper.retriveCorrelationParametersFor3GCorrelation(sRef, false);
        pageUUID = correlationHelper.getPageUuidStr(); //Parent/Page uuid
        md5Val = correlationHelper.getMd5Val(); //Parent/Page smartlink color, can be used to determine if component has activated a different flow
        if ((pageUUID == null || "".equals(pageUUID)) && Utils.bDebug)
        {
          Utils.logger.warning("Unable to find matching UUID for referrer " + sRef + " in pageUuidMap");
        }
      }
      else
      {
        correlationHelper.retriveCorrelationParameters(sRef, cookiesArr);
        pageUUID = correlationHelper.getPageUuidStr(); //Page UUID from Referrer, used as default UUID
        md5Val = correlationHelper.getMd5Val(); //Smartlink coloring hash

        if( (pageUUID == null || "".equals(pageUUID)) && Utils.bDebug && i4wRec.clientUri.indexOf(I4WebConst.JS_PREFIX_SEARCH_STR) == -1 )
        {
            String i4w_Cookie = correlationHelper.getI4wCookie();
            String md5Str = correlationHelper.getMd5Str();
            Utils.logger.fine("Warning: unable to retrieve page uuid for uri='" + i4wRec.clientUri + "': , i4w_Cookie='" + i4w_Cookie + "', Referer='" + sRef + "'" +
                ", uuidCookieName='" + md5Str + "', md5ValFromCookie='" + md5Val + "', sPageUUID='" + pageUUID + "'");
        }
      }
      if (shouldDoSmartlinkColoring)
      {
        if( md5Val != null && pageUUID != null)
        {
          // A color equal to the page UUID means the page's own flow still applies, so activatedBy
          // stays empty; otherwise the component takes that different color. If either value is
          // null, both fields stay empty.
          if( md5Val.equals(pageUUID) )
          {
            activatedBy = ""; //There was still no re-activation by a component
          }
          else
          {
            activatedBy = md5Val; //Override the pageUUID with the color of the component that activated a different flow
          }
          // Unlike the page case, the activator joins this component's hash with the parent page's
          // UUID.
          activator = getActivatorStr(config.smartLinkColoringInstanceIdPrefix, colorHash, pageUUID);
        }
      }      
    }
    return new SmtAndCorrelationData(activatedBy, activator, pageUUID);
  }
 
  /**
  * Calculates the SMT coloring hash from the uri, the application user
  * and the location.
  */
  protected final static String getColoringHash(String fullUriAfterCollectorSettings, String userName, String location, String additionalHashModifier)
  {
    // The modifier is appended before hashing, so parallel interactions on the same URI get
    // different hashes.
    if( additionalHashModifier != null ) //We add a modifier for sapIView/dynpro parallel interactions, so uuid will differ for each parallel interaction for interactions with the same uri
    {
      fullUriAfterCollectorSettings = new StringBuffer().append(fullUriAfterCollectorSettings).append(additionalHashModifier).toString();
      if( Utils.bDebug )
      {
        Utils.logger.fine("Adding an additional hash modifier string '" + additionalHashModifier +
                          "' for SMT hash calculation to the uri '" + fullUriAfterCollectorSettings + "'");
      }
    }

    // Result layout: urlHash, '|', then an optional prefix, '_' and identifier hash, then '|'. For
    // example, user 'bob' with no location gives urlHash|U_h|, user and location give
    // urlHash|UL_h| where h hashes the user followed by the location, and neither gives urlHash||.
    // String.hashCode is fixed for equal strings, so equal inputs always give equal hashes.
    StringBuffer returnHash = new StringBuffer(fullUriAfterCollectorSettings.length()+128);    
    StringBuffer additionalIdentifiers = new StringBuffer(128);

    /*
     * Hash of URI.
     */
    String urlHash = Base64.encodeLong(fullUriAfterCollectorSettings.hashCode());

    String prefixIndicator = "";
    
    if(userName != null)
    {
      additionalIdentifiers.append(userName);
      prefixIndicator = "U";
    }

    if(location != null)
    {
      additionalIdentifiers.append(location);
      prefixIndicator = prefixIndicator + "L";
    }
    
    returnHash.append(urlHash).append("|");
    
    if( additionalIdentifiers.length() > 0 )
    {
      String additionalIdentifiersHash = Base64.encodeLong(additionalIdentifiers.toString().hashCode());
      returnHash.append(prefixIndicator).append("_"); //"U" for User-Name or "L" for Location-ID
      returnHash.append(additionalIdentifiersHash);
    }

    returnHash.append("|");

    return returnHash.toString();
  }

  /**
  * Builds the activator string: instance id prefix, component hash, "#" and the page UUID.
  **/
  private final static String getActivatorStr(String smartLinkColoringInstanceIdPrefix, String componentHash, String sPageUUID) 
  {
    // For example, prefix 'P', hash 'H|' and UUID 'u1' give 'PH|#u1'.
    StringBuffer sb = new StringBuffer(128);
    return sb.append(smartLinkColoringInstanceIdPrefix).append(componentHash).append("#").append(sPageUUID).toString();
  }
  
  private final static String getActivatedByStr(String smartLinkColoringInstanceIdPrefix, String pageHash, String sPageUUID) 
  {
    // Same layout as getActivatorStr but with ':C#' as the separator, e.g. 'PH|:C#u1', so the two
    // roles can be told apart in one coloring string.
    StringBuffer sb = new StringBuffer(128);
    return sb.append(smartLinkColoringInstanceIdPrefix).append(pageHash).append(":C#").append(sPageUUID).toString();
  }

  private boolean isReqAlreadySmartlinkColored(HttpServletRequest req)
  {
    /*
    * Requests that already contain a coloring header or attribute are recognized as
    * "previously colored requests".
    */
    String coloringOfWebHeader = req.getHeader(I4WebConst.ATTR_NAME_SMARTLINK_STC_COLORING_WEB);
    // Checked in order: the web coloring header, the other-tier header, then the attribute this
    // filter sets. An empty value counts as not colored.
    if( coloringOfWebHeader != null && !coloringOfWebHeader.equals("") )
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Request is already Smartlink colored by other tiers - '" + coloringOfWebHeader + "'");
      }
      return true;
    }

    String coloringOfOtherTiers = req.getHeader(I4WebConst.ATTR_NAME_SMARTLINK_STC_COLORING_OTHER);
    if( coloringOfOtherTiers != null && !coloringOfOtherTiers.equals("") )
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Request is already Smartlink colored by other tiers - '" + coloringOfOtherTiers + "'");
      }
      return true;
    }

    Object coloringOfWeb = req.getAttribute(I4WebConst.ATTR_NAME_SMARTLINK_STC_COLORING_WEB);
    if( coloringOfWeb != null && !coloringOfWeb.toString().equals("") )
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Request is already Smartlink colored by web tier - '" + coloringOfWeb + "'");
      }
      return true;
    }

    return false;
  }

  /**
   * Checks if filter was nested already.
   * If the request already has the filter flag attribute, the filter
   * was already activated for this request ==>
   * This is a nested filter call and the next filter is called.
   * 
   * @return true for nested filter call otherwise false.
   **/
  public boolean checkNestedFilter(ServletRequest req)
  {
    String nestFlag = (String) req.getAttribute(I4WebConst.FILTER_ATTRIB_FLAG);

    if (nestFlag != null)
      return true;

    // Marks the request, so calling this method again on the same request returns true.
    req.setAttribute(I4WebConst.FILTER_ATTRIB_FLAG, "true");
    return false;
  }

  private String getRawURIFromRequest(ServletRequest req)
  {
    HttpServletRequest httpReq = getHttpRequestObject(req);
    if (httpReq == null)
      return null;

    return httpReq.getRequestURI();
  }

  public HttpServletRequest getHttpRequestObject(ServletRequest req)
  {
    if (req instanceof HttpServletRequest)
    {
      return (HttpServletRequest) req;
    }
    return null;
  }

  public HttpServletResponse getHttpResponseObject(ServletResponse res)
  {
    if (res instanceof HttpServletResponse)
    {
      return (HttpServletResponse) res;
    }
    return null;
  }

  /**
   * Returns the command following "/i4web_" in the uri, or null if the uri
   * is not a filter command request.
   */
  public String getI4WebCommand(String uri)
  {
    // The prefix is searched anywhere in the uri, not only at its start; everything after its
    // first occurrence is the command, e.g. '/app' plus the prefix plus 'trace_on' gives
    // 'trace_on'.
    int siteLen = uri.indexOf(I4WebConst.FILTER_I4WEB_PREFIX);
    if (-1 != siteLen)
    {
      String sCmd = uri.substring(siteLen + I4WebConst.FILTER_I4WEB_PREFIX.length());
      return sCmd;
    }
    return null;
  }

  /*
   * This section takes care of handling i4web request:
   * commands, status request etc...
   */
  public void handleI4WebManagementCommand(String sCmd, String params)
  {
    try
    {
      if( Utils.bDebug )
      {
        Utils.logger.fine("Got i4web command '" + sCmd + "'");
      }

      // 'start' matches by prefix, and the others only by exact name in any case. 'status' and
      // unknown commands change nothing, since the caller sends the status page anyway.
      if(sCmd.startsWith("start"))
      {
        startFilter(null, null);
      }
      else if (sCmd.equalsIgnoreCase("stop"))
      {
        stopFilter();
      }
      else if (sCmd.equalsIgnoreCase("trace_on"))
      {
        setTraceMode(true);
      }
      else if (sCmd.equalsIgnoreCase("trace_off"))
      {
        setTraceMode(false);
      }
      else if (sCmd.equalsIgnoreCase("status"))
      {
        if (Utils.bDebug)
        {
          Utils.logger.fine("Sending pss filter status response");
        }
      }
    } catch (Exception e)
    {
      Utils.logger.log(Level.SEVERE, "Error on HandlePssCommand", e);
    }
  }

  /**
   * Initializes the filter once; later calls only register the listener.
   * 
   * @param servletCfg
   */
  public void init(FilterConfig servletCfg) throws ServletException
  {
    // Locks the runtime class, which is the monitor the static synchronized methods use when the
    // class is not subclassed. Every instance registers as a restart listener, but only the first
    // call does the setup.
    synchronized( this.getClass() )
    {
      restartFileManager.addListener(this);

      if(areWeUp)
      {
        return;
      }
      
      // Set before the setup runs and not cleared on failure, so a failed setup is not retried by
      // later init calls until destroy.
      areWeUp = true;
    }

    try
    {
      StdOutLogger.setLogStatus(servletCfg);

      Utils.logger.info("Precise filter starting");

      String filterName = servletCfg.getFilterName();
      StdOutLogger.printOut("[I4Web proxy pssFilter]: ", "Initializing Filter " + filterName);

      filterConfig = servletCfg;
      I4WebJ2eeFilter.i4wCfg = new I4WebFilterConfiguration();
      javaVer = getJavaVer();
      jarNames = new String[]{BaseConstants.JAR_FILE_NAME, BaseConstants.JAR_FILE_NAME_V87};
      try
      {
        serverIdentifier = I4WebServerNameGetter.getServerName(filterConfig);
      }
      catch (Throwable e)
      {
        Utils.logger.log(Level.SEVERE, "Error getting server name", e);
        serverIdentifier = "";
      }

      // Get the I3 root directory & instance id based on the path part of the JAR

      String sJARPath = Utils.getJARPath(jarNames);

      // i3Root and instance id come from the filter JAR's path when it is found; either can stay
      // null.
      if (sJARPath != null && !sJARPath.equals(""))
      {
        I4WebJ2eeFilter.i4wCfg.i3Root = Utils.getI3RootFromFilterPath(sJARPath);
        if (null == I4WebJ2eeFilter.i4wCfg.i3Root && Utils.bDebug)
          Utils.logger.info("Can't get I3 root from JAR path '" + sJARPath + "'.");

        I4WebJ2eeFilter.i4wCfg.instanceIdStr = Utils.getInstanceIdFromFilterPath(sJARPath);
        if (null == I4WebJ2eeFilter.i4wCfg.instanceIdStr && Utils.bDebug)
          Utils.logger.info("Can't get instance id from JAR path '" + sJARPath + "'.");
      }

      // System properties load after the filter init parameters, so they are applied last.
      I4WebJ2eeFilter.i4wCfg.loadConfigurationFromFilterConfig(filterConfig);
      I4WebJ2eeFilter.i4wCfg.loadConfigurationFromSystemProperties();
      Utils.initLog( I4WebJ2eeFilter.i4wCfg, I4WebConstNew.FILTER_LOG_FILE_NAME);      

      I4WebJ2eeFilter.i4wCfg.setSmartlinkEnabled();
      
      String configFileDir;
      // The config directory is the instance etc folder under the root when both are known;
      // otherwise the path loaded from configuration is kept.
      if ((I4WebJ2eeFilter.i4wCfg.i3Root != null) && (!I4WebJ2eeFilter.i4wCfg.i3Root.equals("")) && (I4WebJ2eeFilter.i4wCfg.instanceFolder != null) && (!I4WebJ2eeFilter.i4wCfg.instanceFolder.equals("")))
      {
        configFileDir = I4WebJ2eeFilter.i4wCfg.i3Root + I4WebConst.instanceEtcDir(I4WebJ2eeFilter.i4wCfg.instanceFolder);
      }
      else
      {
         configFileDir = I4WebJ2eeFilter.i4wCfg.configFilePath;
      }      
      I4WebJ2eeFilter.i4wCfg.configFilePath = configFileDir;

      statisticsSender = StatisticsSender.getStatisticsSender(servletCfg, i4wCfg.i3Root, i4wCfg.instanceFolder);
      
      I4WebJ2eeFilter.i4wCfg.restartFileName = restartFilePath();
      if (I4WebJ2eeFilter.i4wCfg.restartFileName != null)
      {
        I4WebJ2eeFilter.i4wCfg.restartFileName = new StringBuffer().append(I4WebJ2eeFilter.i4wCfg.restartFileName).append(I4WebConst.WWWEB_RESTART_FILE).toString();
      }

      File restartFile;

      restartFile = new File(I4WebJ2eeFilter.i4wCfg.restartFileName);
      restartFileManager.setFile(restartFile);
      // The restart file's presence decides the starting state: present means startFilter runs,
      // absent means the configuration is only loaded.
      if (restartFile.exists())
        startFilter();
      else
        loadConfiguration();

      JvmNameUpdater.updateJvmName(servletCfg, I4WebJ2eeFilter.i4wCfg);

      
      // The restart file is polled only in web-garden mode, at the configured sampling interval.
      if (I4WebJ2eeFilter.i4wCfg.isWebgarden)
      {
        restartFileManager.startMonitoring("SS_ServerRestartManager", I4WebJ2eeFilter.i4wCfg.webgardenSampling);
      }
      else
      {
        restartFileManager.stopMonitoring();
      }

      StdOutLogger.printOut("[I4Web proxy pssFilter]: ", filterName + " - initialization finished successfully."); 

      I4WebJ2eeFilter.i4wCfg.Dump();

    }
    catch (Exception e)
    {
      Utils.logger.log(Level.SEVERE, "Error while trying to initialize filter.", e);
    }
  }

  /*
   * Determines the location of the restart file directory.
   */
  public static String restartFilePath()
  {
    // Adds a trailing separator so a file name can be appended directly; a null path stays null.
    String sRestartFilePath = i4wCfg.configFilePath;
    if ((sRestartFilePath != null) && (!sRestartFilePath.endsWith(java.io.File.separator)))
      sRestartFilePath = sRestartFilePath + java.io.File.separator;

    return sRestartFilePath;
  }

  /**
    * Destroy method is called when the filter is taken out of service.
    */
  public void destroy()
  {
    // Undoes the init steps under the same lock. Clearing areWeUp lets a later init repeat the
    // setup, and stopFilter(false) keeps the restart file, so the next init starts the filter
    // active again.
    synchronized( this.getClass() )
    {
      CollectorLoader.destroyCollectorInstance();

      filterConfig = null;

      restartFileManager.stopMonitoring();
      Utils.logger.log(java.util.logging.Level.INFO, "Stopped restart file monitoring");
      restartFileManager.removeListener(this);

      if (dynInstStatusFileManager != null)
      {
        dynInstStatusFileManager.stopMonitoring();
        Utils.logger.log(java.util.logging.Level.INFO, "Stopped DI status file monitoring");
        dynInstStatusFileManager.removeListener(dynamicInstrStatusFileListener);
        dynInstStatusFileManager = null;
      }

      areWeUp = false;

      stopFilter(false);

      Utils.logger.info("Terminated");
    }
  }

  /**
   * getFilterConfig
   */
  public FilterConfig getFilterConfig()
  {
    return (filterConfig);
  }

  /** setFilterConfig - stores the configuration and initializes the filter */
  public void setFilterConfig(FilterConfig cfg)
  {
    try
    {
      // Stores the config and runs init; any error is logged only in debug mode.
      filterConfig = cfg;
      init(cfg);
    }
    catch (Exception e)
    {
      if (Utils.bDebug)
        Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Error in setFilterConfig", e);
    }
  }

  private synchronized static void loadConfiguration()
  {
    // Copy-on-write: the new configuration is built from a copy and published only once fully
    // loaded, so a concurrent request reads either the old object or the new one, not a
    // half-loaded one.
    I4WebFilterConfiguration newCfg = i4wCfg.makeCopy();
    newCfg.setConfigurationDefaults();
    newCfg.loadConfigurationFromFile((i4wCfg.configFilePath) + java.io.File.separator + I4WebConst.PSS_WW_FILTER_CFG_FILE_NAME);
    newCfg.loagUuidJs();
    // Collector settings are pushed before the new configuration is published.
    CollectorLoader.getCollectorInstance().setNewSettings(newCfg.collectorSettings);
    
    i4wCfg = newCfg;
    
    // Read location properties file
    File fLocations = new File(newCfg.i3Root, I4WebConst.LOCATIONS_CSV_FILE_PATH);
    if (fLocations.exists())
    {
      LocationManagerNoInfra newLocations = new LocationManagerNoInfra(fLocations, new I4WFilterLogger());
      locations = newLocations;
    }
    else
    {
      locations = null;
      Utils.logger.warning("Configuration file '" + fLocations.getAbsolutePath() + "' not found. Skipping.");
    }
  }

  public void startFilter(String sInstanceId, String sI3Root)
  {
    // The arguments are not used; the configuration is dumped after starting.
    startFilter();
    i4wCfg.Dump();
  }

  /**
   * Start Filter.
   */
  private synchronized static void startFilter()
  {
    // Already active means nothing to do, so repeated start commands or fileCreated events do not
    // reload.
    if (i4wCfg.isActive == true)
    {
      return;
    }

    loadConfiguration();

    try
    {
      // If creating the restart file fails, web-garden mode abandons the start and stays inactive;
      // other modes carry on.
      restartFileManager.createRestartFile();
    }
    catch (IOException e)
    {
      Utils.logger.severe("Cannot create restart file: " + e.getMessage());
      if (i4wCfg.isWebgarden)
        return;
    }

    if (true == i4wCfg.hasClientSide)
    {
      if (i4wCfg.hasRealClientSide)
      {
        // The status file manager and its listener are created once; later starts only resume
        // monitoring.
        if (dynInstStatusFileManager == null)
        {
          dynInstStatusFileManager = new RestartFileManager();

          String instrDynStatusFileName = getI3Root() + I4WebConst.instanceEtcDir(i4wCfg.instanceFolder) + I4WebConst.INSTRUMENT_STAT_FILE_NAME;

          dynamicInstrStatusFileListener = new DynamicInstrStatusFileListener();
          dynInstStatusFileManager.addListener(dynamicInstrStatusFileListener);

          File f = new File(instrDynStatusFileName);
          dynInstStatusFileManager.setFile(f);
          Utils.logger.config("Started monitoring client-side status file (" + instrDynStatusFileName + ")");

          // A status file present at start marks the client side running; after that, the listener
          // keeps the flag current.
          if (f.exists())
          {
            Utils.logger.config("Client-side is running");
            bClientSideRunning = true;
          }
        }

        dynInstStatusFileManager.startMonitoring("SS_ClientRestartManager", i4wCfg.webgardenSampling);
      }
      else
      {
        Utils.logger.config("Pseudo client-side is configured");
      }
    }
    else
    {
      // stop monitoring the client-side status file if it was active
      bClientSideRunning = false;
      // Without a client side the flag is cleared and any earlier status file monitoring stops.
      if (dynInstStatusFileManager != null)
      {
        Utils.logger.config("Stopped monitoring client-side status file (Instrument.stat)");
        dynInstStatusFileManager.stopMonitoring();
      }
    }

    // isActive is set last, after configuration and monitoring are in place.
    i4wCfg.isActive = true;
    Utils.logger.info("Filter started succesfully");
  }
  
  public void stopFilter()
  {
    stopFilter(true);
  }

  /*
   * Stops the filter, optionally deletes
   * the restart file.
   */
  public void stopFilter(boolean shouldDeleteRestartFile)
  {
    synchronized( this.getClass() )
    {
      // The early return makes repeated stops harmless, including a fileDeleted callback that
      // arrives after the filter was already stopped.
      if (i4wCfg.isActive == false)
      {
        return;
      }

      i4wCfg.isActive = false;

      // Stop commands delete the restart file, so after a restart init finds no file and does not
      // start the filter; destroy and fileDeleted pass false.
      if( shouldDeleteRestartFile && restartFileManager != null )
      {
        restartFileManager.deleteRestartFile();
      }
    }

    Utils.logger.info("Stopped Filter");
  }

  public void setTraceMode(boolean traceMode)
  {
    Utils.setTraceMode(traceMode);
  }

  /**
   * sendStatusResponse - This method will send a status response back to the client using the res Response.
   */
  public void sendStatusResponse(HttpServletResponse res)
  {
    if (Utils.bDebug)
    {
      Utils.logger.fine("Sending Status Response");
    }

    // The status page is the configuration dumped as HTML together with the container's server
    // info.
    String sWebServerInfo = filterConfig.getServletContext().getServerInfo();
    String sResponseMessage = null;
    sResponseMessage = i4wCfg.htmlDump(sWebServerInfo);

    res.setHeader("Pragma", "no-cache");
    sendFilterResponse(res, sResponseMessage, I4WebConst.HEADER_VALUE_TEXT_HTML);
    
    if (Utils.bDebug)
    {
      Utils.logger.fine("Status Response sent!");
    }
  }

  private static void sendFilterResponse(HttpServletResponse res, String sResponseMessage, String contentType)
  {
    try
    {
      PrintWriter writerOut = null;
      ServletOutputStream outStream = null;
      
      //Make sure we send a real message without cache
      res.setDateHeader(I4WebConst.HEADER_LAST_MODIFIED, System.currentTimeMillis());

      res.setContentType(contentType);
      // The content length is the message's character count.
      res.setContentLength(sResponseMessage.length());

      try
      {
        // The output stream is tried first; if the container refuses it, for example because a
        // writer was already obtained, the writer is used instead.
        outStream = res.getOutputStream();
      }
      catch (Exception noWriter)
      {
        writerOut = res.getWriter();
      }

      if( writerOut != null )
      {
        writerOut.print(sResponseMessage);
        writerOut.flush();
        writerOut.close();
      }
      else if( outStream != null )
      {
        outStream.print(sResponseMessage);
        outStream.flush();
        outStream.close();
      }
      else
      {
        if (Utils.bDebug)
        {
          Utils.logger.severe("Error in sendStatusResponse: Can't get output stream nor writer");
         }
      }
    }
    catch (Exception e)
    {
      // All failures are only logged, and only in debug mode, so the caller never sees them.
      if (Utils.bDebug)
      {
        Utils.logger.log(Level.SEVERE, "Error in sendStatusResponse", e);
      }
    }
  }

  /*
   * Sends an empty response to the request 
   */
  private static void sendEmptyFilterResponse(HttpServletResponse res, String contentType)
  {
    try
    {
      //Make sure we send a real message without cache
      res.setDateHeader(I4WebConst.HEADER_LAST_MODIFIED, System.currentTimeMillis());
      // Only the date and content-type headers are set; no body is written.
      res.setContentType(contentType);
    }
    catch (Exception e)
    {
      if (Utils.bDebug)
      {
        Utils.logger.log(Level.SEVERE, "Error in sendEmptyFilterResponse", e);
      }
    }
  }

  /*
   * Obtain the URI of the request
   */
  private static String getProcessedURI(HttpServletRequest req)
  {
    String uri = req.getRequestURI();

    uri = stripUriFromParameters(uri);

    return uri;
  }

  /*
   * Returns the actual client URI (excluding query-string). Important for includes in jsp pages
   */
  private static String getProcessedClientURL(HttpServletRequest req)
  {
    // During a forward the container keeps the original request URI in this attribute, so the URI
    // the client asked for is used instead of the forward target.
    String uri = (String) req.getAttribute("javax.servlet.forward.request_uri");

    if( uri == null )
    {
      uri = req.getRequestURI();
    }

    uri = stripUriFromParameters(uri);

    return uri;
  }

  /*
   * Removes query-strings from the URI
   */
  private static String stripUriFromParameters(String uri)
  {
    if (uri != null)
    {
      int iPos = -1;
      // Takes the first delimiter in the list that occurs in the uri, not the earliest position.
      // For example, delimiters '?;' and uri '/a;b?c' cut at '?' and give '/a;b'. A delimiter at
      // position 0 leaves the uri whole.
      for (int i = 0; i < i4wCfg.parameterDelimiters.length(); i++)
      {
        int pos = uri.indexOf(i4wCfg.parameterDelimiters.charAt(i));
        if (pos != -1) // found
        {
          iPos = pos;
          break;
        }
      }

      if (iPos > 0)
      {
        uri = uri.substring(0, iPos);
      }

      return uri;
    }
    else
    {
      return uri;
    }
  }

  /*
   * Returns the query string of the request
   */
  private static String getProcessedQueryString(HttpServletRequest req, String sUri)
  {
    String result = req.getQueryString();

    if (result == null || result.equals(""))
    {
      // Used only when the container gives no query: it takes the text after a delimiter in sUri.
      // The loop does not stop at a match, so the last listed delimiter that occurs decides.
      for (int i = 0; i < i4wCfg.parameterDelimiters.length(); i++)
      {
        int pos = sUri.indexOf(i4wCfg.parameterDelimiters.charAt(i));
        if (pos != -1)
        {
          result = sUri.substring(pos + 1);
        }
      }
    }

    return result;
  }

  /*
   * Obtain the client IP
   */
  private static String getClientIP(HttpServletRequest httpreq, String alternateUrlToSearchParametersOn)
  {
    return ServletUtils.getClientIP(httpreq, i4wCfg.customCollectedClientIpType, i4wCfg.customCollectedClientIpKey, alternateUrlToSearchParametersOn);
  }

  public String getJavaVer()
  {
    try
    {
      // Falls back to '1.3' when the property is missing or reading it throws, for example under a
      // security manager.
      return System.getProperty("java.specification.version", "1.3");
    }
    catch (Exception ex)
    {
      return "1.3";
    }
  }

  public void writeRecord(BaseRecord i4wRec) throws Exception
  {
    // Active, completed and client records all go through here, serialized to bytes for the
    // collector instance.
    CollectorLoader.getCollectorInstance().addData(i4wRec.toByteArray());
  }
  
  //-------------- Listeners functions-------------------//
  
  public void fileDeleted()
  {
    // The restart file was removed: stop without trying to delete the file again.
    stopFilter(false);
    return;
  }

  public void fileUpdated()
  {
    // A changed restart file reloads the configuration and marks the filter active directly,
    // skipping startFilter's restart-file and client-side steps.
    loadConfiguration();
    i4wCfg.isActive = true;
    return;
  }

  public void fileCreated()
  {
    // A new restart file starts the filter, which does nothing if it is already active.
    startFilter();
    return;
  }

  //--------------Static Getters-----------//  
  public static String getI3Root()
  {
    return i4wCfg.i3Root;
  }

  /**
   * Keeps bClientSideRunning in step with the client-side status file: created or updated means
   * running, deleted means stopped. sendActiveClientAndServerRecordsIfNeeded reads this flag
   * before writing active client records.
   */
  private static class DynamicInstrStatusFileListener implements RestartFileManager.FileListener
  {
    protected DynamicInstrStatusFileListener()
    {      
    }

    public void fileDeleted()
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Client side stopped");
      }
      bClientSideRunning = false;
    }

    public void fileUpdated()
    {
      bClientSideRunning = true;
    }

    public void fileCreated()
    {
      if (Utils.bDebug)
      {
        Utils.logger.fine("Client side started");
      }
      bClientSideRunning = true;
    }
  } 
} // end of class
