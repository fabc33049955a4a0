/*
 * Serves WebSphere statistics over HTTP by finding JMX MBeans and reading their J2EE "stats"
 * attribute. The constructor runs init, which walks the MBean servers found in this JVM. It keeps
 * the TransactionService, DynaCache, SessionManager and ThreadPool beans whose stats can be read,
 * and stops at the first server that yields any of them. sendStatistics first lets doCommand
 * handle a "cmd" request parameter. Otherwise, when active, CollectCounters turns each kept bean's
 * statistics into named counters, written as an HTML page ending with the server pid. The Start
 * command rebuilds the shared server and bean list by calling init again.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebsphereStatisticsSender extends StatisticsSender {

	
	public static final String TRANSACTION_SERVICE_MBEAN = "TransactionService"; 
	public static final String DYNACACHE_MBEAN = "DynaCache"; 
	public static final String SESSIONMANAGER_MBEAN = "SessionManager"; 
	public static final String THREADPOOL_MBEAN = "ThreadPool";
	
	/**
	 * The server the kept bean names came from; CollectCounters reads attributes from it, so it
	 * must stay paired with arrMonitoredMBeans.
	 */
	MBeanServer mbServer = null;
	/**
	 * Raw list of ObjectName entries; Start sets it to null until init builds a new list.
	 */
	ArrayList arrMonitoredMBeans = null;
	String pid ="";
	/**
	 * Set true only by init once at least one bean is kept; Stop clears it but leaves the bean
	 * list in place.
	 */
	boolean bActive = false;
	boolean bDebug = false;
	
	public WebsphereStatisticsSender(String pid) throws Exception {
		
		this.pid = pid;
		init();
	}
	
//		servlet initializing code
	     
	public void init() throws ServletException {
		
		try {
			log("info", "************* I4W statistic servlet initializing *************");
			
		
		    this.arrMonitoredMBeans = new ArrayList();
		    ArrayList arrServers = null;
		    
		    ArrayList arr = null;
		
			// A null agent id asks for every MBean server registered in this JVM.
			arrServers = MBeanServerFactory.findMBeanServer(null);
            if (arrServers.size() < 1) {
            	log("error","Can't find MBeanServer using MBeanServerFactory.findMBeanServer");
            	log("error","Statistics servlet not active");
            	return;
            }
            if (arrServers.size() > 1) {
            	log("info","Found more then one MBeanServer objects!");
            }
            
            // The do-while cannot index past the list because the check above guarantees at least
            // one server.
            int i = 0;
            do {
            	log("info","Processing MBeanServer: " + i);
            	// Each pass overwrites mbServer, so a server that yields nothing is replaced by
            	// the next one.
            	this.mbServer = (MBeanServer)arrServers.get(i);
            				
            	arr = null;
            	arr = this.getMBeansOfType(TRANSACTION_SERVICE_MBEAN);
            	if ((null == arr) || (arr.size() == 0)){
            		log("error","No " + TRANSACTION_SERVICE_MBEAN + " MBeans found");
            	}
            	else {
            		log("info","Collecting from " + arr.size() + " " + TRANSACTION_SERVICE_MBEAN + " objects (MBeans)");
            		this.arrMonitoredMBeans.addAll(arr);
            	}
            	
            	arr = null;
            	arr = this.getMBeansOfType(DYNACACHE_MBEAN);
            	if ((null == arr) || (arr.size() == 0)){
            		log("error","No " + DYNACACHE_MBEAN + " MBeans found");
            	}
            	else {
            		log("info","Collecting from " + arr.size() + " " + DYNACACHE_MBEAN + " objects (MBeans)");
            		this.arrMonitoredMBeans.addAll(arr);
            	}
            	
            	arr = null;
            	arr = this.getMBeansOfType(SESSIONMANAGER_MBEAN);
            	if ((null == arr) || (arr.size() == 0)){
            		log("error","No " + SESSIONMANAGER_MBEAN + " MBeans found");
            	}
            	else {
            		log("info","Collecting from " + arr.size() + " " + SESSIONMANAGER_MBEAN + " objects (MBeans)");
            		this.arrMonitoredMBeans.addAll(arr);
            	}
            	
            	arr = null;
            	arr = this.getMBeansOfType(THREADPOOL_MBEAN);
            	if ((null == arr) || (arr.size() == 0)){
            		log("error","No " + THREADPOOL_MBEAN + " MBeans found");
            	}
            	else {
            		log("info","Collecting from " + arr.size() + " " + THREADPOOL_MBEAN + " objects (MBeans)");
            		this.arrMonitoredMBeans.addAll(arr);
            	}
            	
            	// The list only holds beans from servers tried so far. For example, if server 0
            	// yields nothing and server 1 yields three ThreadPool beans, the loop ends at i =
            	// 1 with mbServer = server 1 and bActive true.
            	if (this.arrMonitoredMBeans.size() > 0) {
            		this.bActive = true;
            		return;
            	}
            	i++;
            }
            while (i != arrServers.size());
            
            // Reached only when no server yielded a bean, so bActive stays false and every later
            // stats request gets the "off" page.
            log("error","Can't collect any data at all, Statistics servlet not active");
            return;
		}
		catch(Exception e) {
			// Names added before the exception stay in the list, but clearing bActive stops them
			// from being read.
			log("error","Can't find the MBeans to collect from: " + e);
			this.bActive = false;
		}
	}
	
	//		  Process control commands passed in the "cmd" parameter
	
	public boolean doCommand (HttpServletRequest request, HttpServletResponse response) {
		
		try {
			String cmd = request.getParameter("cmd");
			// A request without "cmd" returns false, so sendStatistics goes on to serve counters.
			if (null == cmd) {
				return false;
			}
			
			if (this.bDebug) {
				log("info","Got I4Web Command");
			}
			
			// Commands are matched case-insensitively; an unknown command falls through to return
			// false and is served as a normal stats request.
			if (cmd.equalsIgnoreCase("DebugOn")) { // Debug on
				this.bDebug = true;
				String msg = "I4Web Statistics servlet debug on";
				log("info",msg);
				sendResponse(msg, response);
				return true;
			}
			if (cmd.equalsIgnoreCase("DebugOff")) { // Debug off
				this.bDebug = false;
				String msg = "I4Web Statistics servlet debug off";
				log("info",msg);
				sendResponse(msg, response);
				return true;
			}
			if (cmd.equalsIgnoreCase("Start")) { // start
				if (this.bActive) {
					String msg = "I4Web Statistics servlet already started";
					log("info",msg);
					sendResponse(msg, response);
					return true;
				}
				
				// The reply is written before init runs, so the client is not told whether
				// discovery then found any beans.
				this.bActive = false;
				this.mbServer = null;
				this.arrMonitoredMBeans = null;
				String msg = "I4Web Statistics servlet starting";
				log("info",msg);
				sendResponse(msg, response);
				
				this.init();
				return true;
			}
			// Stop keeps the server and bean list, but a later Start still rediscovers from
			// scratch.
			if (cmd.equalsIgnoreCase("Stop")) { // stop
				this.bActive = false;
				String msg = "I4Web Statistics servlet stopped";
				log("info",msg);
				sendResponse(msg, response);
				return true;
			}
		}
		catch(Exception e) {
			// Returning false here makes sendStatistics continue with its normal output after the
			// failure.
			log("error","Exception on doCommand()", e);
			return false;
		}
		return false;
	}

    public void sendStatistics(HttpServletRequest request, HttpServletResponse response) {

    	// A handled command gets only its message page, with no counters.
    	if (true == doCommand(request, response)) {
    		return;
    	}
    	if (bActive) {
    		I4WebCountersCollection counters = CollectCounters();
    		sendResponse(counters,this.pid,response);
    	}
    	else {
    		sendResponse("Statistics servlet is off",response);
    	}
    }
				   
	
	public void sendResponse(String msg, HttpServletResponse response ) {
		
		try {
			// CONTENT_TYPE is inherited from StatisticsSender.
			response.setContentType(CONTENT_TYPE);
			PrintWriter out = response.getWriter();
		
			// then write the data of the response
			out.println("<html>");
			out.println("<head><title>WebSphereStatistic</title></head>");
			out.println("<body>");
			out.println("<H2>Precise for Web response</H2><br><br>");
			out.println(msg);
			out.println("<p>The servlet has received a GET. This is the reply.</p>");
			out.println("</body></html>");
		}
		catch(Exception e) {
			log("error","Exception on sendResponse() (while trying to output msg'" + msg + "')", e);
		}
	}

	public void sendResponse(I4WebCountersCollection counters, String pid, HttpServletResponse response ) {
		
		try {
			// Each counter becomes one "name: value<br>" line, followed by a ServerPid line; with
			// null counters only the page frame and closing text are written.
			PrintWriter out = response.getWriter();
	
			out.println("<html>");
			out.println("<head><title>WebSphereStatistic</title></head>");
			out.println("<body>");
			if (this.bDebug) {
				log("info","Sending servlet response, counters :");
			}
			if (counters != null) {
				Iterator itr = counters.iterator();
				I4WebCounter counter = null;
				while (itr.hasNext()) {
					counter = (I4WebCounter)itr.next();
					out.println(counter.name + ": " + counter.val + "<br>\n" );
					if (this.bDebug) {
						log("info",counter.name + ": " + counter.val);
					}
				}
				out.println("ServerPid: " + pid + "<br>\n" );
				if (this.bDebug) {
					log("info","ServerPid: " + pid);
				}
			}
			if (this.bDebug) {
				log("info","End of servlet response");
			}
						
			out.println("<p>The servlet has received a GET. This is the reply.</p>");
			out.println("</body></html>");
		}
		catch(Exception e) {
			// Write failures are logged only while debug is on; otherwise they are dropped
			// silently.
			if (this.bDebug) {
				log("error","Exception on sendResponse()", e);
			}
		}
	}
	
	//   Collect data from the monitored MBeans
	
	public I4WebCountersCollection CollectCounters() {
			
		I4WebCountersCollection counters = new I4WebCountersCollection();
		
		if (this.bDebug) {
			log("info","Collecting counter information from " + this.arrMonitoredMBeans.size() + " MBeans");
		}
		Iterator itr = this.arrMonitoredMBeans.iterator();
		ObjectName objName = null;
		
		while (itr.hasNext()) {
			
			objName = (ObjectName)itr.next();
			// The name's "type" key becomes the counter prefix, and names without that key are
			// skipped.
			String type = objName.getKeyProperty("type");
			
			if (null == type) {
				continue;
			}

			Stats stats = null;
            try {
            	// Stats are read fresh on every request, and a bean whose read now fails is
            	// skipped without logging.
            	stats = (Stats)this.mbServer.getAttribute(objName, "stats");
            }
            catch (Exception e) {
            	continue;
            }
            
            if (null == stats) {
            	continue;
            }
            
            String[] statNames = stats.getStatisticNames();
            
            if ((null == statNames) || (statNames.length == 0) ) {
            	continue;
            }
            for (int i =0 ; i  < statNames.length ; i++) {
            	// A bean with type=ThreadPool and a statistic "PoolSize" gives the counter name
            	// "ThreadPool.PoolSize", so beans of the same type share counter names.
            	counters.addToCounterAndCreate(type + "." + statNames[i], 
            			                    getCounterStat(stats, statNames[i]));
            } 
		}
		return counters;
	}

	//	   Get the current value of a counter; 0 for other statistic kinds or on error
	
	public long getCounterStat(Stats stats, String name) {
		
		try {
			// A CountStatistic yields its count and a RangeStatistic its current level. Any other
			// statistic kind, a null result (instanceof is false) or an exception yields 0.
			Statistic stat = stats.getStatistic(name);
		
			if (stat instanceof CountStatistic) {
				return (((CountStatistic)stat).getCount());
			}
			else {
				if (stat instanceof RangeStatistic) {
					return (((RangeStatistic)stat).getCurrent());
				}
			}
		}
		catch(Exception e) {
			
		}
		return (0);
	}
	
	
	public ArrayList getMBeansOfType(String type ) {
		
		ArrayList arr = new ArrayList();
		ObjectName queryObj=null;
		
		try {
            // The property-list wildcard matches names in any domain that carry type=<type>
            // together with any other keys.
            queryObj = new ObjectName( "*:*" +",type="+type);
		}
		catch(MalformedObjectNameException e) {
        	// On failure queryObj stays null, and queryNames with a null name matches every
        	// registered MBean.
        	log("error","Tried to query for object names of type " + type + "But couldn't create ObjectName object for query");
      }
		
        
		Set res = this.mbServer.queryNames(queryObj, null);
        // Returns null rather than an empty list when nothing matches, which is why init checks
        // for both.
        if ((null == res) || (res.size() < 1)) {
        	return null;
        }
        Iterator itr = res.iterator();
        
        while (itr.hasNext()) {
        	
        	ObjectName o = (ObjectName)itr.next();
        	if (null == o) {
        		continue;
        	}
        	
        	// skip objects whose "stats" attribute can't be read
        	try {
        		// The value is thrown away; this read only filters out beans whose stats cannot be
        		// fetched, so CollectCounters starts from readable beans.
        		this.mbServer.getAttribute(o, "stats");
        	}
        	catch(Exception e) {
        		continue;
        	}
        	
        	arr.add(o);
        }
        // Also null when every match failed the stats probe.
        if (arr.size() < 1) {
        	return null;
        }
        else {
        	return arr;
        }
	}
	

}
