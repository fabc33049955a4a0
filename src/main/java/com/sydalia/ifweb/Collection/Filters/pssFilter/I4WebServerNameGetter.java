/*
 * Picks a server-name lookup by matching the lowercased container info string against known
 * application server names. The chosen lookup then reads a container-specific context attribute or
 * management bean. Each lookup logs the error and returns an empty string on exception, and an
 * unrecognised container, or Tomcat, gives an empty string.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import javax.servlet.FilterConfig;

import weblogic.management.runtime.RuntimeMBean;
import weblogic.management.runtime.WebAppComponentRuntimeMBean;

public class I4WebServerNameGetter {

    public static String getServerName(FilterConfig filterConfig) {
        String sVal = filterConfig.getServletContext().getServerInfo();

        // The first match wins, so an info string containing both "websphere" and "weblogic" takes
        // the WebSphere path. Sun ONE needs both "sun" and "one" anywhere in the string.
        if (sVal.toLowerCase().indexOf("websphere") != -1) {
            return getServerNameWebSphere(filterConfig);
        } else if (sVal.toLowerCase().indexOf("weblogic") != -1) {
            return I4WebServerNameGetter.I4WebServerNameGetterWebLogic.getServerNameWebLogic(filterConfig);
        } else if ((sVal.toLowerCase().indexOf("sun") != -1) && (sVal.toLowerCase().indexOf("one") != -1)) {
            return getServerNameSunOne(filterConfig);
        } else if (sVal.toLowerCase().indexOf("tomcat") != -1) {
            return getServerNameTomcat(filterConfig);
        }

        return "";
    }

    private static String getServerNameWebSphere(FilterConfig filterConfig) {

        String sAttrName = "";
        String sVal = null;

        try {

            sAttrName = "com.ibm.websphere.servlet.application.host";
            sVal = (String) filterConfig.getServletContext().getAttribute(sAttrName);

            // Returns null rather than "" when the attribute is not set, since getAttribute gives
            // null for a missing name.
            return sVal;
        } catch (Exception e) {
            Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Error getting server name", e);
            return "";
        }
    }

    /**
     * Keeps every reference to the WebLogic runtime bean types inside this nested class, which is
     * reached only on the WebLogic branch.
     */
    private static class I4WebServerNameGetterWebLogic {

        static String getServerNameWebLogic(FilterConfig filterConfig) {
            String sAttrName = "";
            WebAppComponentRuntimeMBean mbCompRuntime = null;
            RuntimeMBean iterator = null;

            try {

                sAttrName = "weblogic.servlet.WebAppComponentRuntimeMBean";
                mbCompRuntime = (WebAppComponentRuntimeMBean) filterConfig.getServletContext().getAttribute(sAttrName);
                iterator = mbCompRuntime;

                // walk up the parents until the server runtime is reached
                while (null != iterator) {

                    if (iterator.getType().equalsIgnoreCase("ServerRuntime")) {
                        return iterator.getName();
                    }

                    iterator = (RuntimeMBean) iterator.getParent();
                }

                return "";
            } catch (Exception e) {
                Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Error getting server name", e);
                return "";
            }
        }
    }

    private static String getServerNameSunOne(FilterConfig filterConfig) {

        String sAttrName = "";
        String sVal = null;

        try {

            sAttrName = "com.sun.web.vsid";
            sVal = (String) filterConfig.getServletContext().getAttribute(sAttrName);
        } catch (Exception e) {
            sVal = "";
            Utils.logger.log(I4WebConstNew.LEVEL_ERROR, "Error getting server name", e);
        }
        // As with WebSphere, a missing attribute yields null, while an exception yields "".
        return sVal;
    }

    // Not supported for Tomcat
    private static String getServerNameTomcat(FilterConfig filterConfig) {
        return "";
    }
}
