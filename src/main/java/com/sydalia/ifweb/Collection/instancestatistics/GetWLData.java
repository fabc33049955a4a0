/*
 * Sums execute-queue and open-socket counters over an array of WebLogic server runtime MBeans and
 * renders the totals as an HTML fragment with the process id. WebLogicStatisticsSender calls it
 * below major version 9. The array holds either one MBean found by walking up from the web app
 * context, or one slot per domain server found by findInternal.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import weblogic.management.runtime.ExecuteQueueRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

/**
 * This class retrieves WebLogic-specific statistical information
 */
public class GetWLData {
    public static String getData(ServerRuntimeMBean[] serverRuntimeMBean, String pid)  {

     String temp = "";
     int PendingRequestCurrentCount = 0;
     int ServicedRequestTotalCount = 0 ;
     int ExecuteThreadCurrentIdleCount = 0;
     int OpenSocketsCurrentCount = 0 ;
  
     // A null array is reported on standard output and yields an empty string.
     if(serverRuntimeMBean == null) {
         System.out.println("serverRuntimeMBean is null");
         return "";
     }
     // Each entry has its own try. A null slot is skipped, and a server that throws loses only its
     // remaining counters while the other servers still add in. Two servers with 3 and 4 pending
     // requests report 7. An exception is swallowed without any log line.
     for(int index = 0 ; index < serverRuntimeMBean.length; index++) {
         try {
             if(serverRuntimeMBean[index] != null) {
                ServerRuntimeMBean svrR = serverRuntimeMBean[index];
                ExecuteQueueRuntimeMBean eqR = svrR.getExecuteQueueRuntime();
                 PendingRequestCurrentCount +=eqR.getPendingRequestCurrentCount();
                 ServicedRequestTotalCount +=eqR.getServicedRequestTotalCount();
                 ExecuteThreadCurrentIdleCount +=eqR.getExecuteThreadCurrentIdleCount();
                 // Open sockets come from the server runtime itself, not from its execute queue.
                 OpenSocketsCurrentCount +=svrR.getOpenSocketsCurrentCount();
             }
         }
         catch (Exception eee) {
             }
     }

     temp = temp + "getPendingRequestCurrentCount: " + PendingRequestCurrentCount +" <br>\n";
     temp = temp + "getServicedRequestTotalCount: " + ServicedRequestTotalCount +" <br>\n";
     temp = temp + "getExecuteThreadCurrentIdleCount: " + ExecuteThreadCurrentIdleCount  +" <br>\n";
     temp = temp + "getOpenSocketsCurrentCount: " + OpenSocketsCurrentCount  +" <br>\n";
     temp = temp +  "weblogic process id: "+ pid+"<br>\n";
     return temp;
    }
}
