package com.sydalia.ifweb.Collection.Filters.pssFilter;

import com.ibm.websphere.runtime.ServerName;
import com.sydalia.ifweb.Shared.BaseConstants;

import java.io.File;
import java.lang.reflect.Method;

import javax.servlet.FilterConfig;

/**
 * A class to update JVM server name (in case of eWAS, name is updated only in real jvm name is found),
 * applicative servers are ignored.
 *  
 */
public class JvmNameUpdater
{
    /**
     * updates the JVM name 
     * @param filterConfig - servlet filter configuration details 
     * @param i4wCfg - provides the instance name and the installation root
     */
    public static void updateJvmName(FilterConfig filterConfig, I4WebFilterConfiguration i4wCfg)
    {
        // Only the presence of the cluster name init parameter matters, not its value; when it is
        // set, nothing is looked up and no script is run.
        if (filterConfig.getInitParameter(BaseConstants.PSS_CLUSTER_NAME_TXT) != null){
            return;
        }
        // If we have no instance name or no I3_ROOT we can't or won't try to update the internal name.
        String instanceName = i4wCfg.instanceName;
        String i3root = i4wCfg.i3Root;
        if (instanceName == null || i3root == null) {
            return;
        }
        // Find the current name of the server that I4Web was invoked in.
        String name = getName(filterConfig);
        if (name != null)
        {
            Process p = null;
            String command = new StringBuffer().append(BaseConstants.I4W_INSTALL_DIR).append("psww_cluster_install").toString();
            // The script path is resolved against i3root and made absolute, so it does not depend
            // on the server's working directory.
            command = new File(i3root, command).getAbsolutePath();
            // Only the extension depends on the platform: ".bat" on Windows, ".sh" everywhere
            // else.
            if (BaseConstants.IS_OS_WINDOWS) {
                command = new StringBuffer().append(command).append(".bat").toString();
            }
            else {
                command = new StringBuffer().append(command).append(".sh").toString();
            }
            // The argument order is script, "-jvmName", server name, instance name; each is passed
            // as its own argument, so spaces in a name are not split.
            String[] commandArgs = { command, "-jvmName", name, instanceName };
            if (Utils.bDebug) {
                Utils.logger.fine(new StringBuffer().append("Precise update JVM name: name='").append(name).append("', command='").append(Utils.objectArrayToString(commandArgs, " ")).append("'").toString());
            }
            // Invoke psww_cluster_install
            try {
                // the script's output goes to the server's own, so that it can write while it runs
                p = new ProcessBuilder(commandArgs).directory(new File(i3root)).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
                // Closing the script's standard input means a read there ends at once rather than
                // blocking; the process is never waited for, so this method returns before the
                // script finishes and never sees its exit code.
                p.getOutputStream().close();
            }

            catch (Throwable e)
            {
                // Start failures are only logged, so filter setup continues with the JVM name
                // unchanged.
                Utils.logger.severe(new StringBuffer().append("Precise update real JVM name exec error: ").append(e).toString());
            }
        }
    }
    /**
     * returns null if failed to find if it's running from a supported app server and return the server instace name.
     * @param filterConfig - servlet filter config class
     * @return the server instance name, or null
     */
    private static String getName(FilterConfig filterConfig)
    {
        String serverInfo = filterConfig.getServletContext().getServerInfo();
        try
        {
            // The match is a case-insensitive substring test, and WebSphere is checked first, so a
            // server info string containing both words is treated as WebSphere.
            if (serverInfo.toLowerCase().indexOf("websphere") != -1)
            {
            	return getWebsphereServerInfo(filterConfig);
            }
            else if (serverInfo.toLowerCase().indexOf("weblogic") != -1)
            {
            	return getWebLogicServerInfo(filterConfig);
            }
            else
            {
                return null;
            }
        }
        catch (Throwable e)
        {
            // Any failure lands here, including a WebSphere full name with fewer than three
            // backslash-separated parts; the caller then gets null and skips the update.
            Utils.logger.severe(new StringBuffer().append("Precise update real JVM name error: ").append(e).toString());
        }
        return null;
    }
    
    /**
     * Returns the name for WebLogic instance
     * @param config - servlet filter config class
     * @return instance name
     */
    private static String getWebLogicServerInfo(FilterConfig config) {
    	// Null when the property is not set, which makes the caller skip the update.
    	String jvmName = System.getProperty("weblogic.Name");
    	return jvmName;
    }
    
    
    /**
     * returns the name for WebSphere instances
     * @param config - servlet filter config class
     * @return WebSphere instance name
     * @throws Exception - in case of error
     */
    private static String getWebsphereServerInfo(FilterConfig config) throws Exception {
    	String[] fields = null;
        try{    
            // Direct call
            fields = ServerName.getFullName().split("\\\\"); 
        }catch(Throwable t){
            // Fallback - example 'WebsphereCell01\\WebsphereNode01\\server1'

            // get an instance of the ClassLoader we are using when 
            //  the servlet container called Servlet.init()
            ClassLoader cl = (ClassLoader)config.getClass().getClassLoader();
            // get the class we know should be located in that ClassLoader 
            Class i4wClass = cl.loadClass("com.ibm.websphere.runtime.ServerName");

            // get the method we need to call from that class
            Method method = i4wClass.getDeclaredMethod("getFullName", null);

            // execute the method to get the necessary value
            String fullName = (String)method.invoke(null, null);
            // The regex "\\\\" matches one backslash.
            fields = fullName.split("\\\\"); // example 'WebsphereCell01\\WebsphereNode01\\server1'

        }
        // Only the second and third parts are used, and any parts after them are ignored; for
        // example, Cell01\Node01\server1 gives "Node01_server1".
        String nodeName = fields[1];
        String serverName = fields[2];
        return new StringBuffer().append(nodeName).append("_").append(serverName).toString();
	}
}
