/*
 * Reports WebLogic server statistics as an HTML page. The constructor stores the pid and runs
 * init, which reads the WebLogic major version into a static field and fills serverRuntimeMBean01.
 * For version 6 it calls findInternal, which looks up every server of the active domain through
 * JNDI. For any other version it walks parent MBeans upward from the web app component runtime
 * stored in the servlet context. sendStatistics later calls getData, which hands the array to
 * GetWL9Data for version 9 or higher and to GetWLData otherwise.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.common.internal.VersionInfo;
import weblogic.management.MBeanHome;
import weblogic.management.configuration.DomainMBean;
import weblogic.management.configuration.ServerMBean;
import weblogic.management.runtime.RuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

public class WebLogicStatisticsSender extends StatisticsSender {
    /**
     * weblogic variables 
     */
    final String sAttrName = "weblogic.servlet.WebAppComponentRuntimeMBean";
    /**
     * After the context walk this has length one, with a null slot if no server runtime was
     * reached. After findInternal it has one slot per configured server.
     */
    private ServerRuntimeMBean[] serverRuntimeMBean01 = null;
    private String pid;
    
    /**
     * The field is static, so every instance shares it and the last init to run sets it.
     */
    private static int WL_VERSION = 0;

    public WebLogicStatisticsSender(String pid, FilterConfig filterConfig) throws Exception {
        this.pid = pid;
        // Only failures outside init's try block reach getStatisticsSender, which turns them into
        // an ErrorSender.
        init(filterConfig.getServletContext());
    }

    public void init(ServletContext servletContext) throws ServletException {

        VersionInfo theOne = VersionInfo.theOne();
        log(LEVEL_INFO, "Init I4W statistic servlet");
        log(LEVEL_INFO, "WL major ver: " + theOne.getMajor());
        log(LEVEL_INFO, "WL minor ver: " + theOne.getMinor());
        try {

           WL_VERSION = theOne.getMajor();
           // Any major version other than 6 uses the servlet context attribute, while version 6
           // queries the whole domain.
           if(WL_VERSION != 6) {
             serverRuntimeMBean01 = new ServerRuntimeMBean[1];
             // walk up the parents of the web app component until the server runtime is reached
             WebAppComponentRuntimeMBean mbCompRuntime =
               (WebAppComponentRuntimeMBean) servletContext.getAttribute(sAttrName);
             Object o = (Object) mbCompRuntime;
             // Climbs the getParent links until a type equals serverruntime, ignoring case. If the
             // attribute is absent, or the chain ends without a match, the single slot stays null.
             while (null != o) {
                 if (((RuntimeMBean)o).getType().equalsIgnoreCase("serverruntime")) {
                     serverRuntimeMBean01[0] = (ServerRuntimeMBean) o;
                     break;
                 }
                 o = ((RuntimeMBean)o).getParent();
             }
           }
           else {
                  findInternal();
           }
       }
       catch(Exception ex) {
            // A failure is printed but the sender is still built, so sendStatistics answers with
            // whatever the array holds.
            ex.printStackTrace();
       }
    }

    public void sendStatistics(HttpServletRequest request,HttpServletResponse response) {
        try {
            response.setContentType(CONTENT_TYPE);
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<head><title>WebLogicStatistic</title></head>");
            out.println("<body>");
            // An empty result leaves the page with only the fixed paragraph below it.
            out.println(getData());
            out.println("<p>The servlet has received a GET. This is the reply.</p>");
            out.println("</body></html>");
        }
        catch(IOException e) {
            log(LEVEL_ERROR,"error sending statistics: " +e.getMessage());

        }
    }

    /**
     * Builds the HTML statistics text from the collected server runtime MBeans,
     * or returns an empty string if none were found.
     */
    private String  getData() {
      String temp = "";
      if(serverRuntimeMBean01 == null)
        return "";
      // GetWL9Data reads a single server's channels and thread pool, while the older path sums
      // execute queues over every slot.
      if(WL_VERSION >= 9) {
        temp = GetWL9Data.getData(serverRuntimeMBean01[0],pid);
      }
      else {
         temp = GetWLData.getData(serverRuntimeMBean01,pid);
      }
      return temp;
    }
    
    public void findInternal(){
    /**
      * Looks up the runtime MBeans of all servers in the domain through the local MBean home.
      */
      MBeanHome home = null;
      DomainMBean domainMBean01 = null;
      weblogic.jndi.Environment env = new weblogic.jndi.Environment();
      Context ctx = null;
      try {
        ctx = env.getInitialContext();
        // The local MBean home is found under a fixed JNDI name.
        home = (MBeanHome) ctx.lookup( "weblogic.management.home.localhome" );
        log(LEVEL_INFO,"domain name = '" + home.getDomainName() + "'");
        //list all servers inside domain
        domainMBean01 = (DomainMBean) home.getActiveDomain();
        ServerMBean[] serverMBeanArray = domainMBean01.getServers();
        // The array is sized to all configured servers before any lookup. A server whose runtime
        // lookup throws keeps a null slot, which GetWLData skips.
        serverRuntimeMBean01 = new ServerRuntimeMBean[serverMBeanArray.length] ;
        for(int i=0;i<serverMBeanArray.length;i++) {
          try {
            log(LEVEL_INFO,"server ["+i+"] = '" + serverMBeanArray[i].getName() + "'");
            serverRuntimeMBean01[i] = (ServerRuntimeMBean) home.getRuntimeMBean(serverMBeanArray[i].getName(),"ServerRuntime");
          }
          catch (Exception ex) {
            serverRuntimeMBean01[i] = null;
          }
        }
      } catch (NamingException ne) {
       // A naming failure happens before the array is replaced, so the field keeps its earlier
       // value.
       log(LEVEL_ERROR,"Naming Exception: " + ne);
       } finally {
        // The context is closed whether or not the lookups succeeded, and any failure to close is
        // ignored.
        if (ctx != null)
          try {
            ctx.close();
          } catch (NamingException ne) {
          }
       }
    }

    
}
