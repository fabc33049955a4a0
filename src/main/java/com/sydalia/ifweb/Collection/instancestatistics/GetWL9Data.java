/*
 * Summarizes one WebLogic server runtime MBean as a short HTML fragment with four counters and the
 * process id. WebLogicStatisticsSender uses it when the major version it read is 9 or higher,
 * passing only the first entry of its MBean array.
 */
package com.sydalia.ifweb.Collection.instancestatistics;

import weblogic.management.runtime.ServerChannelRuntimeMBean;
import weblogic.management.runtime.ServerRuntimeMBean;

public class GetWL9Data {
    public static String getData(ServerRuntimeMBean serverMBean01,String pid) {

      String temp = "";
      int PendingRequestCurrentCount = 0;
      int ServicedRequestTotalCount = 0 ;
      int ExecuteThreadCurrentIdleCount = 0;
      int OpenSocketsCurrentCount = 0 ;

      // A null MBean yields an empty string, not a fragment of zero counters.
      if(serverMBean01 == null)
        return "";
      try {
          ServerChannelRuntimeMBean[] channels = serverMBean01.getServerChannelRuntimes();

          // Only channels whose name contains the lowercase text "http" are summed. indexOf is
          // case sensitive, so a channel named "HTTP" is skipped. Channels "http" and "https" with
          // accept counts 10 and 5 give a serviced total of 15.
          for(int i = 0; channels != null && i < channels.length; i++) {
               String  name = channels[i].getChannelName();
               if(name != null && name.indexOf("http") != -1) {
                 // The long counts are narrowed to int before they are added.
                 ServicedRequestTotalCount +=(int)channels[i].getAcceptCount();
                 PendingRequestCurrentCount += (int)channels[i].getConnectionsCount();
               }
            }
          ExecuteThreadCurrentIdleCount += serverMBean01.getThreadPoolRuntime().getExecuteThreadIdleCount();
          OpenSocketsCurrentCount += serverMBean01.getOpenSocketsCurrentCount();
      } catch(Exception eee) {
            // An exception stops collection where it happened, and counters gathered up to that
            // point are still reported.
            eee.printStackTrace();
      }

      // Labels match those of GetWLData, so the page has the same layout whichever helper ran.
      temp = temp + "getPendingRequestCurrentCount: " + PendingRequestCurrentCount +" <br>\n";
      temp = temp + "getServicedRequestTotalCount: " + ServicedRequestTotalCount +" <br>\n";
      temp = temp + "getExecuteThreadCurrentIdleCount: " + ExecuteThreadCurrentIdleCount  +" <br>\n";
      temp = temp + "getOpenSocketsCurrentCount: " + OpenSocketsCurrentCount  +" <br>\n";
      temp = temp +  "weblogic process id: "+ pid+"<br>\n";
      return temp;
    }
  
}
