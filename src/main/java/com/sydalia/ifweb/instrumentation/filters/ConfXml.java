package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/*
 * class for configuration settings of filter
 */
public class ConfXml extends ConfBase
{
    public static class ConfigurationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ConfigurationException(String error)
        {
            super(error);
        }
    }

    public void readXml(String confFileName) throws Exception
    {
        m_log.config("Reading settings from " + confFileName);
        String rootText;

        XMLNode root = XMLNode.parseXML(confFileName);
        rootText = root.getName();
        if (!"dynamic-inst".equals(rootText))
        {
            throw new ConfigurationException("Unrecognized root element '"
                                             + rootText
                                             + "', root element must be '"
                                             + "dynamic-inst"
                                             + "'");
        }

        fillSettings(root);

        if (m_log.isLoggable(Level.CONFIG))
        {
            m_log.config("The following settings have been read:" + Constants.NEW_LINE_STR
                         + toString());
        }
    }

    private void fillAllowedIps(XMLNode root)
    {
    }

    private void fillWebGardenSettings(XMLNode webgardenElem)
    {
        XMLNode child;
        Iterator iterator = webgardenElem.getChildren().iterator();
        while (iterator.hasNext())
        {
            child = (XMLNode)iterator.next();
            if (child.getName().equals("sampling-interval"))
            {
                m_webgardenSamplingInterval = getInt(child, m_webgardenSamplingInterval);
            }
        }
    }

    private static boolean getBool(XMLNode node, boolean defValue)
    {
        String text = node.text;
        if (!Utils.isValidBool(text))
        {
            return defValue;
        }
        return "true".equalsIgnoreCase(text);
    }

    private static int getInt(XMLNode node, int defValue)
    {
        String text = node.text;
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return defValue;
        }

    }

    private void fillSettings(XMLNode root) throws Exception
    {
        XMLNode child;
        String qName;

        Iterator iterator = root.getChildren().iterator();
        while (iterator.hasNext())
        {
            child = (XMLNode)iterator.next();
            qName = child.tagName;

            if (qName.equalsIgnoreCase("private-log"))
            {
                m_privateLog = getBool(child, m_privateLog);
                if (m_privateLog)
                {
                    m_log.setLevel(Level.ALL);
                }
            }
            else if (qName.equalsIgnoreCase("stdout-log"))
            {
                m_stdoutLog = getBool(child, m_stdoutLog);
            }
            else if (qName.equalsIgnoreCase("enable"))
            {
                m_enableFilter = getBool(child, m_enableFilter);
            }
            else if (qName.equalsIgnoreCase("js-instrumentation"))
            {
                m_enableJsInstrumentation = getBool(child, m_enableJsInstrumentation);
            }
            else if (qName.equalsIgnoreCase("handle-js"))
            {
                m_handleJsFiles = getBool(child, m_handleJsFiles);
            }
            else if (qName.equalsIgnoreCase("strict-servlet-api"))
            {
                m_strictServletApi = getBool(child, m_strictServletApi);
            }
            else if (qName.equalsIgnoreCase("inst-no-content-type"))
            {
                m_instNoContentType = getBool(child, m_instNoContentType);
            }
            else if (qName.equalsIgnoreCase("js-mime-type"))
            {
                m_jsMimeType = child.text;
            }
            else if (qName.equalsIgnoreCase("prolog-string"))
            {
                m_prologStr = child.text;
            }
            else if (qName.equalsIgnoreCase("instance-id"))
            {
                m_instanceId = child.text;
            }
            else if (qName.equalsIgnoreCase("max-parsing-bytes"))
            {
                m_maxParsingBytes = getInt(child, m_maxParsingBytes);
            }
            else if (qName.equalsIgnoreCase("accumulate-on-parsing"))
            {
                m_accumulateOnParsing = getBool(child, m_accumulateOnParsing);
            }
            else if (qName.equalsIgnoreCase("accumulate-on-parsing-ignore-flush"))
            {
                m_accumulateOnParsingIgnoreFlush = child.text;
            }
            else if (qName.equalsIgnoreCase("webgarden"))
            {
                fillWebGardenSettings(child);
            }
            else if (qName.equalsIgnoreCase("authorized-ips"))
            {
                fillAuthorizedIps(child);
            }
            else if (qName.equalsIgnoreCase("include-char-encoding"))
            {
                fillIncludeEncoding(child);
            }
            else if (qName.equalsIgnoreCase("url-exclude"))
            {
                fillExcludeUrl(child);
            }
            else if (qName.equalsIgnoreCase("url-include"))
            {
                fillIncludeUrl(child);
            }
            else if (qName.equalsIgnoreCase("include-ip"))
            {
                fillIncludeIP(child);
            }
            else if (qName.equalsIgnoreCase("req-header-exclude"))
            {
                fillExcludeRequestHeader(child);
            }
            else if (qName.equalsIgnoreCase("user-agents"))
            {
                fillUserAgents(child);
            }
            else if (qName.equalsIgnoreCase("user-agents"))
            {
                fillAllowedIps(child);
            }
            else if (qName.equalsIgnoreCase("url-ignore-content-type"))
            {
                fillIgnoreContentTypeUrl(child);
            }
        }
    }

    private void fillAuthorizedIps(XMLNode elem)
        throws ConfigurationException
    {
        List encList = elem.getChildren();
        // 127.0.0.1 is always authorized and kept first
        long localhost = 2130706433L;
        long authIps[] = new long[encList.size() + 1];
        authIps[0] = localhost;
        int count = 1;
        Iterator iter = encList.iterator();
        while (iter.hasNext())
        {
            XMLNode urlElem = (XMLNode)iter.next();

            String ipStr = urlElem.getText();
            if (ipStr != null)
            {
                try
                {
                    long authIp = Utils.convertIPStrToLong(ipStr.trim());
                    if (authIp != localhost)
                    {
                        authIps[count++] = authIp;
                    }
                }
                catch (Exception ex)
                //ignore wrong ip
                {
                    m_log.warning("Ignoring invalid authorized ip setting - '"
                              + urlElem.getName() + "': " + ipStr);
                }
            }
        }
        m_authorizedIps = new long[count];
        System.arraycopy(authIps, 0, m_authorizedIps, 0, count);
    }

    private void fillIncludeEncoding(XMLNode elem) throws ConfigurationException
    {
        List encList = elem.getChildren();
        ArrayList includeEnc = new ArrayList(encList.size());
        Iterator iter = encList.iterator();
        while (iter.hasNext())
        {
            String enc;
            String encToAdd;
            XMLNode urlElem = (XMLNode)iter.next();
            if (!"char-enc".equalsIgnoreCase(urlElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("include-char-encoding") + ": "
                                                 + urlElem.getName());
            }
            enc = urlElem.getText();
            if (enc == null || "".equals(enc.trim()))
            {
                throw new ConfigurationException("Empty " + Utils.getStrAsNode("char-enc") +
                                                 " pattern");
            }
            encToAdd = enc.trim();
            if (!InstanceStartSettings.isCharEncInDefault(encToAdd))
            {
                includeEnc.add(encToAdd.toUpperCase());
            }
        }
        int size = includeEnc.size();
        if (size > 0)
        {
            m_includeEncoding = new String[size];
            includeEnc.toArray(m_includeEncoding);
        }
    }

    private void fillExcludeUrl(XMLNode elem) throws ConfigurationException
    {
        List urlsList = elem.getChildren();
        int listSize = urlsList.size();
        if (listSize == 0)
        {
            return;
        }
        ArrayList excludeUrls = new ArrayList(listSize);
        Iterator iter = urlsList.iterator();
        while (iter.hasNext())
        {
            String url;
            String urlToAdd;
            XMLNode urlElem = (XMLNode)iter.next();
            if (!"suffix".equalsIgnoreCase(urlElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("url-exclude") + ": "
                                                 + urlElem.getName());
            }
            url = urlElem.getText();
            if (url == null || "".equals(url.trim()))
            {
                throw new ConfigurationException("Empty url-exclude pattern");
            }
            urlToAdd = url.trim();
            if (!Utils.doesStringArrayContainsStr(urlToAdd, DEFAULT_EXTENSION_EXCLUDE) &&
                !excludeUrls.contains(urlToAdd))
            {
                excludeUrls.add(urlToAdd);
            }
        }
        int size = excludeUrls.size();
        if (size > 0)
        {
            m_excludeURLs = new String[size];
            excludeUrls.toArray(m_excludeURLs);
        }
    }

    private void fillIncludeUrl(XMLNode elem) throws ConfigurationException
    {
        List urlsList = elem.getChildren();
        int listSize = urlsList.size();
        if (listSize == 0)
        {
            return;
        }
        ArrayList includePrefix = new ArrayList(listSize);
        ArrayList includeSuffix = new ArrayList(listSize);
        Iterator iter = urlsList.iterator();
        while (iter.hasNext())
        {
            String url;
            XMLNode urlElem = (XMLNode)iter.next();
            boolean prefix;
            boolean suffix;
            prefix = "prefix".equalsIgnoreCase(urlElem.getName());
            suffix = "suffix".equalsIgnoreCase(urlElem.getName());
            if (!prefix && !suffix)
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("url-include") + ": "
                                                 + urlElem.getName());
            }
            url = urlElem.getText();
            if (url == null || "".equals(url.trim()))
            {
                throw new ConfigurationException("Empty url-include pattern");
            }
            url = url.trim();
            if (prefix)
            {
                if (!includePrefix.contains(url))
                {
                    includePrefix.add(url);
                }
            }
            else
            {
                if (!includeSuffix.contains(url))
                {
                    includeSuffix.add(url);
                }
            }
        }
        int size = includePrefix.size();
        if (size > 0)
        {
            m_includeURLsPrefix = new String[size];
            includePrefix.toArray(m_includeURLsPrefix);
        }
        size = includeSuffix.size();
        if (size > 0)
        {
            m_includeURLsSuffix = new String[size];
            includeSuffix.toArray(m_includeURLsSuffix);
        }
    }

    private static void fillPrefixSuffixLists(List urlsList,
                                              String nodeStr,
                                              ArrayList includePrefix,
                                              ArrayList includeSuffix) throws ConfigurationException
    {
        Iterator iter = urlsList.iterator();
        while (iter.hasNext())
        {
            String url;
            XMLNode urlElem = (XMLNode)iter.next();
            boolean prefix;
            boolean suffix;
            prefix = "prefix".equalsIgnoreCase(urlElem.getName());
            suffix = "suffix".equalsIgnoreCase(urlElem.getName());
            if (!prefix && !suffix)
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(nodeStr) + ": "
                                                 + urlElem.getName());
            }
            url = urlElem.getText();
            if (url == null || "".equals(url.trim()))
            {
                throw new ConfigurationException("Empty " + nodeStr + " pattern");
            }
            url = url.trim().toLowerCase();
            if (prefix)
            {
                if (!includePrefix.contains(url))
                {
                    includePrefix.add(url);
                }
            }
            else
            {
                if (!includeSuffix.contains(url))
                {
                    includeSuffix.add(url);
                }
            }
        }
    }

    private void fillIgnoreContentTypeUrl(XMLNode elem) throws ConfigurationException
    {
        List urlsList = elem.getChildren();
        if (urlsList == null)
        {
            return;
        }
        int listSize = urlsList.size();
        ArrayList includePrefix = new ArrayList(listSize);
        ArrayList includeSuffix = new ArrayList(listSize);

        fillPrefixSuffixLists(urlsList, "url-ignore-content-type", includePrefix, includeSuffix);

        int size = includePrefix.size();
        if (size > 0)
        {
            m_ignoreContentTypeURLsPrefix = new String[size];
            includePrefix.toArray(m_ignoreContentTypeURLsPrefix);
        }
        size = includeSuffix.size();
        if (size > 0)
        {
            m_ignoreContentTypeURLsSuffix = new String[size];
            includeSuffix.toArray(m_ignoreContentTypeURLsSuffix);
        }
    }

    private void fillIncludeIP(XMLNode elem) throws ConfigurationException
    {
        List ipList = elem.getChildren();
        m_includeIPs = new IPRange[ipList.size()];
        int i = 0;
        Iterator iter = ipList.iterator();
        while (iter.hasNext())
        {
            XMLNode ipElem = (XMLNode)iter.next();
            if (!"range".equalsIgnoreCase(ipElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("range") + ": "
                                                 + ipElem.getName());
            }
            String from = ipElem.getAttributeValue("from");
            String to = ipElem.getAttributeValue("to");
            if (from == null || to == null)
            {
                throw new ConfigurationException("Expected to find 'from' & 'to'attributes, in "
                                                 + Utils.getStrAsNode("range"));
            }

            m_includeIPs[i++] = new IPRange(from, to);
        }
    }

    private void fillExcludeRequestHeader(XMLNode elem) throws ConfigurationException
    {
        List xmlHeadersList = elem.getChildren();
        List headersList = new LinkedList();

        Iterator iter = xmlHeadersList.iterator();
        while (iter.hasNext())
        {
            XMLNode headerElem = (XMLNode)iter.next();
            if (!"header".equalsIgnoreCase(headerElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("req-header-exclude") +
                                                 ": "
                                                 + headerElem.getName());
            }
            String name = headerElem.getAttributeValue("name");
            String val = headerElem.getAttributeValue("value");
            if (name == null || val == null)
            {
                throw new ConfigurationException("Expected to find 'name' & 'value'attributes, in "
                                                 + Utils.getStrAsNode("header"));
            }
            headersList.add(new HeaderItem(name, val));
        }
        int size = headersList.size();
        if (size > 0)
        {
            Collections.sort(headersList);
            m_excludeRequestHeaders = new HeaderItem[size];
            headersList.toArray(m_excludeRequestHeaders);
        }
    }

    private void fillUserAgents(XMLNode elem) throws ConfigurationException, IOException
    {
        List userAgentsList = elem.getChildren();
        m_userAgentConf = new RequestSettings[userAgentsList.size()];
        int i = 0;
        Iterator iter = userAgentsList.iterator();
        while (iter.hasNext())
        {
            XMLNode userAgentElem = (XMLNode)iter.next();
            if (!"user-agent".equalsIgnoreCase(userAgentElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode("user-agents") + ": "
                                                 + userAgentElem.getName());
            }
            String userAgentName = userAgentElem.getAttributeValue("name");
            if (userAgentName == null)
            {
                throw new ConfigurationException("Expected to find 'name' attribute, in "
                                                 + Utils.getStrAsNode("user-agent"));
            }

            XMLNode instrumentAtTagPositionElem = null;
            XMLNode instrumentAtTagElem = null;
            XMLNode secondScriptElem = null;
            XMLNode parsingElem = null;
            XMLNode enableElem = null;
            XMLNode accElem = null;
            XMLNode child;
            String qName;

            Iterator iterator = userAgentElem.getChildren().iterator();
            while (iterator.hasNext())
            {
                child = (XMLNode)iterator.next();
                qName = child.getName();

                if (qName.equalsIgnoreCase("accumulation"))
                {
                    accElem = child;
                }
                else if (qName.equalsIgnoreCase("enable"))
                {
                    enableElem = child;
                }
                else if (qName.equalsIgnoreCase("parsing"))
                {
                    parsingElem = child;
                }
                else if (qName.equalsIgnoreCase("second-script"))
                {
                    secondScriptElem = child;
                }
                else if (qName.equalsIgnoreCase("instrument-at-tag"))
                {
                    instrumentAtTagElem = child;
                }
                else if (qName.equalsIgnoreCase("instrument-at-tag-position"))
                {
                    instrumentAtTagPositionElem = child;
                }

            }

            if (accElem == null || enableElem == null || parsingElem == null ||
                secondScriptElem == null)
            {
                throw new ConfigurationException("Expected to find these tags under "
                                                 + "&lt;" + "user-agent" + " "
                                                 + "name" + "="
                                                 + userAgentName + "&gt;" + " : "
                                                 + Utils.getStrAsNode("accumulation") + ", "
                                                 + Utils.getStrAsNode("enable") + ", "
                                                 + Utils.getStrAsNode("parsing") + ", "
                                                 + Utils.getStrAsNode("second-script"));
            }

            String accStr = accElem.getText();
            String enableStr = enableElem.getText();
            String parsingStr = parsingElem.getText();
            String secondScriptStr = secondScriptElem.getText();
            String instrumentAtTagStr = instrumentAtTagElem == null ?
                                        "html" :
                                        instrumentAtTagElem.getText();
            String instrumentAtTagPositionStr = instrumentAtTagPositionElem == null ?
                                                "after" :
                                                instrumentAtTagPositionElem.getText();
            if (!Utils.isValidBool(accStr) && !accStr.equalsIgnoreCase("default"))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode("accumulation"));
            }
            if (!Utils.isValidBool(enableStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode("enable"));
            }
            if (!Utils.isValidBool(parsingStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode("parsing"));
            }
            if (!Utils.isValidBool(secondScriptStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode("second-script"));
            }
            int acc = accStrToInt(accStr);
            boolean enable = enableStr.equalsIgnoreCase("true");
            boolean parsing = parsingStr.equalsIgnoreCase("true");
            boolean secondScript = secondScriptStr.equalsIgnoreCase("true");
            boolean instrumentAfterTag = instrumentAtTagPositionStr.equalsIgnoreCase("after");

            if (secondScript)
            {
                m_secondScriptExpected = true;
            }

            m_userAgentConf[i++] = new RequestSettings(userAgentName,
                                                       acc,
                                                       enable,
                                                       parsing,
                                                       secondScript,
                                                       instrumentAtTagStr,
                                                       instrumentAfterTag);
        }
        if (i == 0 ||
            !m_userAgentConf[i - 1].m_name.equalsIgnoreCase("default"))
        {
            throw new ConfigurationException("The last user agent listed in configuration file must be named 'default'");
        }

    }

    public void createAndPrintXml(Writer sw)
    {
        XMLNode root = new XMLNode("dynamic-inst");
        addElemToElem("enable", String.valueOf(m_enableFilter), root);
        addElemToElem("handle-js", String.valueOf(m_handleJsFiles), root);
        addElemToElem("js-mime-type", m_jsMimeType, root);
        addElemToElem("prolog-string", m_prologStr, root);
        addElemToElem("instance-id", m_instanceId, root);
        addElemToElem("strict-servlet-api", String.valueOf(m_strictServletApi), root);
        addElemToElem("inst-no-content-type", String.valueOf(m_instNoContentType), root);
        addElemToElem("private-log", String.valueOf(m_privateLog), root);
        addElemToElem("stdout-log", String.valueOf(m_stdoutLog), root);
        addElemToElem("max-parsing-bytes", String.valueOf(m_maxParsingBytes), root);
        addElemToElem("accumulate-on-parsing", String.valueOf(m_accumulateOnParsing), root);
        addElemToElem("accumulate-on-parsing-ignore-flush",
                      m_accumulateOnParsingIgnoreFlush,
                      root);

        //webgarden node
        XMLNode webGardenElem = new XMLNode("webgarden");
        addElemToElem("sampling-interval", String.valueOf(m_webgardenSamplingInterval), webGardenElem);
        root.addChild(webGardenElem);

        //user agent node
        XMLNode userAgents = new XMLNode("user-agents");
        for (int i = 0; i < m_userAgentConf.length; i++)
        {
            RequestSettings userAgentSettings;
            userAgentSettings = m_userAgentConf[i];
            XMLNode userAgent = new XMLNode("user-agent");
            userAgent.setAttribute("name", userAgentSettings.m_name);
            XMLNode acc = new XMLNode("accumulation").setText(Utils.accIntToStr(userAgentSettings.m_accumulationMode));
            XMLNode parsing = new XMLNode("parsing").setText(String.valueOf(userAgentSettings.m_useParsing));
            XMLNode secondScript = new XMLNode("second-script").setText(String.valueOf(userAgentSettings.m_insertSecondScript));
            XMLNode enable = new XMLNode("enable").setText(String.valueOf(userAgentSettings.m_enableFilter));
            userAgent.addChild(acc);
            userAgent.addChild(parsing);
            userAgent.addChild(secondScript);
            userAgent.addChild(enable);
            userAgents.addChild(userAgent);
        }
        root.addChild(userAgents);

        if (m_includeIPs != null && m_includeIPs.length > 0)
        {
            XMLNode incIP = new XMLNode("include-ip");
            for (int i = 0; i < m_includeIPs.length; i++)
            {
                XMLNode range = new XMLNode("range");
                range.setAttribute("from", m_includeIPs[i].getFrom());
                range.setAttribute("to", m_includeIPs[i].getTo());
                incIP.addChild(range);
            }
            root.addChild(incIP);
        }
        if (m_excludeURLs != null && m_excludeURLs.length > 0)
        {
            XMLNode excIP = new XMLNode("url-exclude");
            for (int i = 0; i < m_excludeURLs.length; i++)
            {
                XMLNode suffix = new XMLNode("suffix");
                suffix.setText(m_excludeURLs[i]);
                excIP.addChild(suffix);
            }
            root.addChild(excIP);
        }
        XMLNode includeUrl = null;
        if (m_includeURLsSuffix != null && m_includeURLsSuffix.length > 0)
        {
            includeUrl = new XMLNode("url-include");
            for (int i = 0; i < m_includeURLsSuffix.length; i++)
            {
                XMLNode suffix = new XMLNode("suffix");
                suffix.setText(m_includeURLsSuffix[i]);
                includeUrl.addChild(suffix);
            }
        }
        if (m_includeURLsPrefix != null && m_includeURLsPrefix.length > 0)
        {
            if (includeUrl == null)
            {
                includeUrl = new XMLNode("url-include");
            }
            for (int i = 0; i < m_includeURLsPrefix.length; i++)
            {
                XMLNode prefix = new XMLNode("prefix");
                prefix.setText(m_includeURLsPrefix[i]);
                includeUrl.addChild(prefix);
            }
        }
        if (includeUrl != null)
        {
            root.addChild(includeUrl);
        }
        if (m_excludeRequestHeaders != null && m_excludeRequestHeaders.length > 0)
        {
            XMLNode excludeHeader = new XMLNode("req-header-exclude");
            for (int i = 0; i < m_excludeRequestHeaders.length; i++)
            {
                XMLNode header = new XMLNode("header");
                header.setAttribute("name", m_excludeRequestHeaders[i].m_header);
                header.setAttribute("value", m_excludeRequestHeaders[i].m_value);
                excludeHeader.addChild(header);
            }
            root.addChild(excludeHeader);
        }
        if (m_authorizedIps != null && m_authorizedIps.length > 0)
        {
            XMLNode excludeHeader = new XMLNode("authorized-ips");
            for (int i = 0; i < m_authorizedIps.length; i++)
            {
                XMLNode authIp = new XMLNode("ip_" + (i + 1));
                authIp.setText(Utils.convertIPLongToString(m_authorizedIps[i]));
                excludeHeader.addChild(authIp);
            }
            root.addChild(excludeHeader);
        }

        try
        {
            XMLNode.printXML(root, sw);
        }
        catch (Throwable ex)
        {
            if (m_log.isLoggable(Level.FINE))
            {
                m_log.log(Level.FINE, "Error writing xml doc.", ex);
            }
        }
    }

    private static void addElemToElem(String elemName, String elemVal, XMLNode destElem)
    {
        XMLNode elem = new XMLNode(elemName);
        elem.setText(elemVal);
        destElem.addChild(elem);
    }

}
