/*
 * Loads the filter's settings from an XML file into the m_ fields used here and can write those
 * fields back out as XML. readXml parses the file, checks the root element and hands the tree to
 * fillSettings, which sends each top-level child to a direct field assignment or to a fill method
 * for list-valued settings. Scalar settings fall back to the value the field already holds when
 * the text is unusable, so defaults set before reading survive bad or missing input.
 * createAndPrintXml walks the same fields in the other direction, building an XMLNode tree and
 * printing it to a Writer.
 */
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
    /**
     * Signals a structural problem in the configuration: wrong root element, an unknown child
     * inside a list section, an empty pattern, missing attributes, an illegal value, or a
     * user-agent list whose last entry is not the default one.
     */
    public static class ConfigurationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ConfigurationException(String error)
        {
            super(error);
        }
    }

    /**
     * Parsing errors from XMLNode.parseXML propagate to the caller as they are; only the checks
     * made here are turned into ConfigurationException.
     */
    public void readXml(String confFileName) throws Exception
    {
        m_log.config("Reading settings from " + confFileName);
        String rootText;

        XMLNode root = XMLNode.parseXML(confFileName);
        rootText = root.getName();
        // The root name is compared case-sensitively, while fillSettings matches child tags with
        // equalsIgnoreCase, so a root written in different case is rejected.
        if (!NODE_ROOT.equals(rootText))
        {
            throw new ConfigurationException("Unrecognized root element '"
                                             + rootText
                                             + "', root element must be '"
                                             + NODE_ROOT
                                             + "'");
        }

        // Fields are assigned as each child is processed, so if a later child throws, the settings
        // from earlier children have already replaced their defaults.
        fillSettings(root);

        // The guard avoids building the full toString dump when CONFIG messages would be discarded
        // anyway.
        if (m_log.isLoggable(Level.CONFIG))
        {
            m_log.config("The following settings have been read:" + Constants.NEW_LINE_STR
                         + toString());
        }
    }

    private void fillAllowedIps(XMLNode root)
    {
    }

    /**
     * Only the interval child is recognised, by exact-case name; other children are ignored
     * without error. If the interval appears twice, the last parsable value wins, and a
     * non-numeric one keeps whatever the field held before.
     */
    private void fillWebGardenSettings(XMLNode webgardenElem)
    {
        XMLNode child;
        Iterator iterator = webgardenElem.getChildren().iterator();
        while (iterator.hasNext())
        {
            child = (XMLNode)iterator.next();
            if (child.getName().equals(NODE_WEBGARDEN_INTERVAL))
            {
                m_webgardenSamplingInterval = getInt(child, m_webgardenSamplingInterval);
            }
        }
    }

    /**
     * Falls back to defValue whenever Utils.isValidBool rejects the text; otherwise the result is
     * true only for "true" in any letter case, so any other accepted spelling yields false.
     */
    private static boolean getBool(XMLNode node, boolean defValue)
    {
        String text = node.text;
        if (!Utils.isValidBool(text))
        {
            return defValue;
        }
        return "true".equalsIgnoreCase(text);
    }

    /**
     * Integer.parseInt does not trim and throws NumberFormatException for null, empty or
     * out-of-range text, so " 5", "" and "2147483648" all return defValue instead of failing.
     */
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

    /**
     * Children are handled in document order and tags are matched ignoring case; unknown tags are
     * skipped without error. A repeated scalar tag ends with its last occurrence, while the list
     * fill methods may keep an earlier value when a later section yields no entries.
     */
    private void fillSettings(XMLNode root) throws Exception
    {
        XMLNode child;
        String qName;

        Iterator iterator = root.getChildren().iterator();
        while (iterator.hasNext())
        {
            child = (XMLNode)iterator.next();
            qName = child.tagName;

            if (qName.equalsIgnoreCase(NODE_PRIVATE_LOG))
            {
                m_privateLog = getBool(child, m_privateLog);
                // Turning the private log on raises the logger to Level.ALL; a false value leaves
                // the logger level as it already is.
                if (m_privateLog)
                {
                    m_log.setLevel(Level.ALL);
                }
            }
            else if (qName.equalsIgnoreCase(NODE_STDOUT_LOG))
            {
                m_stdoutLog = getBool(child, m_stdoutLog);
            }
            else if (qName.equalsIgnoreCase(NODE_ENABLE))
            {
                m_enableFilter = getBool(child, m_enableFilter);
            }
            else if (qName.equalsIgnoreCase(NODE_ENABLE_JS_INSTRUMENTATION))
            {
                m_enableJsInstrumentation = getBool(child, m_enableJsInstrumentation);
            }
            else if (qName.equalsIgnoreCase(NODE_HANDLE_JS))
            {
                m_handleJsFiles = getBool(child, m_handleJsFiles);
            }
            else if (qName.equalsIgnoreCase(NODE_STRICT_SERVLET_API))
            {
                m_strictServletApi = getBool(child, m_strictServletApi);
            }
            else if (qName.equalsIgnoreCase(NODE_INST_NO_CONTENT_TYPE))
            {
                m_instNoContentType = getBool(child, m_instNoContentType);
            }
            else if (qName.equalsIgnoreCase(NODE_JS_MIME_TYPE))
            {
                // String settings take the element text untrimmed and without validation, unlike
                // the boolean and integer settings which fall back to the current value.
                m_jsMimeType = child.text;
            }
            else if (qName.equalsIgnoreCase(NODE_PROLOG_STR))
            {
                m_prologStr = child.text;
            }
            else if (qName.equalsIgnoreCase(NODE_INSTANCE_ID))
            {
                m_instanceId = child.text;
            }
            else if (qName.equalsIgnoreCase(NODE_MAX_PARSING_BYTES))
            {
                // A non-numeric or out-of-range value keeps the previous byte limit, as getInt
                // shows.
                m_maxParsingBytes = getInt(child, m_maxParsingBytes);
            }
            else if (qName.equalsIgnoreCase(NODE_ACCUMULATE_ON_PARSING))
            {
                m_accumulateOnParsing = getBool(child, m_accumulateOnParsing);
            }
            else if (qName.equalsIgnoreCase(NODE_ACCUMULATE_ON_PARSING_IGNORE_FLUSH))
            {
                m_accumulateOnParsingIgnoreFlush = child.text;
            }
            else if (qName.equalsIgnoreCase(NODE_WEBGARDEN))
            {
                fillWebGardenSettings(child);
            }
            else if (qName.equalsIgnoreCase(NODE_AUTHORIZED_IPS))
            {
                fillAuthorizedIps(child);
            }
            else if (qName.equalsIgnoreCase(NODE_CHAR_ENC_INCLUDE))
            {
                fillIncludeEncoding(child);
            }
            else if (qName.equalsIgnoreCase(NODE_URL_EXCLUDE))
            {
                fillExcludeUrl(child);
            }
            else if (qName.equalsIgnoreCase(NODE_URL_INCLUDE))
            {
                fillIncludeUrl(child);
            }
            else if (qName.equalsIgnoreCase(NODE_IP_INCLUDE))
            {
                fillIncludeIP(child);
            }
            else if (qName.equalsIgnoreCase(NODE_REQUEST_HEADER_EXCLUDE))
            {
                fillExcludeRequestHeader(child);
            }
            else if (qName.equalsIgnoreCase(NODE_USER_AGENTS))
            {
                fillUserAgents(child);
            }
            else if (qName.equalsIgnoreCase(NODE_USER_AGENTS))
            {
                fillAllowedIps(child);
            }
            else if (qName.equalsIgnoreCase(NODE_URL_IGNORE_CONTENT_TYPE))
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
        // One extra slot holds the local address, so the scratch array can never overflow even
        // when every child is valid.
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
                    // Skipping the local address here keeps it from appearing twice; other
                    // repeated addresses are kept as given.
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
        // Copies only the filled slots so the stored array has no trailing zeros from skipped
        // entries.
        m_authorizedIps = new long[count];
        System.arraycopy(authIps, 0, m_authorizedIps, 0, count);
    }

    /**
     * Each child must be the single charset element type and carry non-blank text, or the whole
     * read fails. Trimmed names that InstanceStartSettings already counts as default are dropped;
     * the rest are stored upper-cased, with no duplicate removal. If every entry is dropped,
     * m_includeEncoding keeps its prior value.
     */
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
            if (!NODE_CHARE_ENC.equalsIgnoreCase(urlElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_CHAR_ENC_INCLUDE) + ": "
                                                 + urlElem.getName());
            }
            enc = urlElem.getText();
            if (enc == null || "".equals(enc.trim()))
            {
                throw new ConfigurationException("Empty " + Utils.getStrAsNode(NODE_CHARE_ENC) +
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

    /**
     * Only suffix children are allowed. Each trimmed pattern is dropped when it is already in
     * DEFAULT_EXTENSION_EXCLUDE or listed earlier; both checks are case-sensitive. An empty
     * section or one whose entries are all dropped leaves m_excludeURLs unchanged.
     */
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
            if (!NODE_SUFFIX.equalsIgnoreCase(urlElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_URL_EXCLUDE) + ": "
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

    /**
     * Splits prefix and suffix children into two de-duplicated lists, keeping each pattern's case
     * after trimming. Each array field is replaced only when its list is non-empty, so a section
     * with only suffixes leaves the prefix array as it was.
     */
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
            prefix = NODE_PREFIX.equalsIgnoreCase(urlElem.getName());
            suffix = NODE_SUFFIX.equalsIgnoreCase(urlElem.getName());
            if (!prefix && !suffix)
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_URL_INCLUDE) + ": "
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

    /**
     * Appends into the caller's lists rather than returning new ones, so entries already in them
     * count for duplicate checks. Unlike fillIncludeUrl, patterns are lower-cased before the
     * check, so "/Img" and "/img" collapse into one entry; nodeStr is used only in error messages.
     */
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
            prefix = NODE_PREFIX.equalsIgnoreCase(urlElem.getName());
            suffix = NODE_SUFFIX.equalsIgnoreCase(urlElem.getName());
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

    /**
     * Uses the shared helper, so ignore-content-type patterns are stored lower-cased. A null child
     * list returns early, and an empty one leaves both array fields unchanged because neither list
     * gains entries.
     */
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

        fillPrefixSuffixLists(urlsList, NODE_URL_IGNORE_CONTENT_TYPE, includePrefix, includeSuffix);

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

    /**
     * Each child must be a range element with both from and to attributes; IPRange receives the
     * raw attribute strings. Unlike the URL lists, m_includeIPs is replaced even when the section
     * is empty, giving a zero-length array.
     */
    private void fillIncludeIP(XMLNode elem) throws ConfigurationException
    {
        List ipList = elem.getChildren();
        m_includeIPs = new IPRange[ipList.size()];
        int i = 0;
        Iterator iter = ipList.iterator();
        while (iter.hasNext())
        {
            XMLNode ipElem = (XMLNode)iter.next();
            if (!NODE_RANGE.equalsIgnoreCase(ipElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_RANGE) + ": "
                                                 + ipElem.getName());
            }
            String from = ipElem.getAttributeValue(ATTR_FROM);
            String to = ipElem.getAttributeValue(ATTR_TO);
            if (from == null || to == null)
            {
                throw new ConfigurationException("Expected to find 'from' & 'to'attributes, in "
                                                 + Utils.getStrAsNode(NODE_RANGE));
            }

            m_includeIPs[i++] = new IPRange(from, to);
        }
    }

    /**
     * Each child must be a header element with name and value attributes; the items are collected,
     * then stored only if at least one was found.
     */
    private void fillExcludeRequestHeader(XMLNode elem) throws ConfigurationException
    {
        List xmlHeadersList = elem.getChildren();
        List headersList = new LinkedList();

        Iterator iter = xmlHeadersList.iterator();
        while (iter.hasNext())
        {
            XMLNode headerElem = (XMLNode)iter.next();
            if (!NODE_HEADER.equalsIgnoreCase(headerElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_REQUEST_HEADER_EXCLUDE) +
                                                 ": "
                                                 + headerElem.getName());
            }
            String name = headerElem.getAttributeValue(ATTR_NAME);
            String val = headerElem.getAttributeValue(ATTR_VALUE);
            if (name == null || val == null)
            {
                throw new ConfigurationException("Expected to find 'name' & 'value'attributes, in "
                                                 + Utils.getStrAsNode(NODE_HEADER));
            }
            headersList.add(new HeaderItem(name, val));
        }
        int size = headersList.size();
        if (size > 0)
        {
            // The stored array follows HeaderItem's natural ordering, not document order, so the
            // class must be Comparable for this sort to succeed.
            Collections.sort(headersList);
            m_excludeRequestHeaders = new HeaderItem[size];
            headersList.toArray(m_excludeRequestHeaders);
        }
    }

    /**
     * Creates one RequestSettings per user-agent child, in document order, into an array sized to
     * the child count. Each child needs a name attribute and accumulation, enable, parsing and
     * second-script children; other unknown children are ignored, and a repeated child keeps its
     * last occurrence. After the loop the last entry must be named default.
     */
    private void fillUserAgents(XMLNode elem) throws ConfigurationException, IOException
    {
        List userAgentsList = elem.getChildren();
        m_userAgentConf = new RequestSettings[userAgentsList.size()];
        int i = 0;
        Iterator iter = userAgentsList.iterator();
        while (iter.hasNext())
        {
            XMLNode userAgentElem = (XMLNode)iter.next();
            if (!NODE_USER_AGENT.equalsIgnoreCase(userAgentElem.getName()))
            {
                throw new ConfigurationException("Unrecognized element in "
                                                 + Utils.getStrAsNode(NODE_USER_AGENTS) + ": "
                                                 + userAgentElem.getName());
            }
            String userAgentName = userAgentElem.getAttributeValue(ATTR_NAME);
            if (userAgentName == null)
            {
                throw new ConfigurationException("Expected to find 'name' attribute, in "
                                                 + Utils.getStrAsNode(NODE_USER_AGENT));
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

                if (qName.equalsIgnoreCase(NODE_ACCUMULATION))
                {
                    accElem = child;
                }
                else if (qName.equalsIgnoreCase(NODE_ENABLE))
                {
                    enableElem = child;
                }
                else if (qName.equalsIgnoreCase(NODE_PARSING))
                {
                    parsingElem = child;
                }
                else if (qName.equalsIgnoreCase(NODE_SECOND_SCRIPT))
                {
                    secondScriptElem = child;
                }
                else if (qName.equalsIgnoreCase(NODE_INSTRUMENT_AT_TAG))
                {
                    instrumentAtTagElem = child;
                }
                else if (qName.equalsIgnoreCase(NODE_INSTRUMENT_AT_TAG_POSITION))
                {
                    instrumentAtTagPositionElem = child;
                }

            }

            // The four required children are checked together so the message can list all of them
            // at once.
            if (accElem == null || enableElem == null || parsingElem == null ||
                secondScriptElem == null)
            {
                throw new ConfigurationException("Expected to find these tags under "
                                                 + "&lt;" + NODE_USER_AGENT + " "
                                                 + ATTR_NAME + "="
                                                 + userAgentName + "&gt;" + " : "
                                                 + Utils.getStrAsNode(NODE_ACCUMULATION) + ", "
                                                 + Utils.getStrAsNode(NODE_ENABLE) + ", "
                                                 + Utils.getStrAsNode(NODE_PARSING) + ", "
                                                 + Utils.getStrAsNode(NODE_SECOND_SCRIPT));
            }

            String accStr = accElem.getText();
            String enableStr = enableElem.getText();
            String parsingStr = parsingElem.getText();
            String secondScriptStr = secondScriptElem.getText();
            // The instrument-at-tag and position children are optional and default to "html" and
            // VALUE_AFTER, so only those two may be omitted.
            String instrumentAtTagStr = instrumentAtTagElem == null ?
                                        "html" :
                                        instrumentAtTagElem.getText();
            String instrumentAtTagPositionStr = instrumentAtTagPositionElem == null ?
                                                VALUE_AFTER :
                                                instrumentAtTagPositionElem.getText();
            // Accumulation alone also accepts the USER_AGENT_DEFAULT keyword besides a boolean;
            // values are not trimmed, so padded text fails these checks.
            if (!Utils.isValidBool(accStr) && !accStr.equalsIgnoreCase(USER_AGENT_DEFAULT))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode(NODE_ACCUMULATION));
            }
            if (!Utils.isValidBool(enableStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode(NODE_ENABLE));
            }
            if (!Utils.isValidBool(parsingStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode(NODE_PARSING));
            }
            if (!Utils.isValidBool(secondScriptStr))
            {
                throw new ConfigurationException("Illegal value in " +
                                                 Utils.getStrAsNode(NODE_SECOND_SCRIPT));
            }
            int acc = accStrToInt(accStr);
            // After validation, each flag is true only for "true" in any case, matching getBool.
            boolean enable = enableStr.equalsIgnoreCase("true");
            boolean parsing = parsingStr.equalsIgnoreCase("true");
            boolean secondScript = secondScriptStr.equalsIgnoreCase("true");
            // The position text is not validated: anything other than VALUE_AFTER, ignoring case,
            // means instrumentAfterTag is false.
            boolean instrumentAfterTag = instrumentAtTagPositionStr.equalsIgnoreCase(VALUE_AFTER);

            // The flag is only ever raised here, so one agent asking for a second script is enough
            // to make it true for the whole configuration.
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
        // Example: agents "ie" then "default" pass; "default" then "ie" fail, and an empty section
        // fails because i stays 0; the name match ignores case.
        if (i == 0 ||
            !m_userAgentConf[i - 1].m_name.equalsIgnoreCase(USER_AGENT_DEFAULT))
        {
            throw new ConfigurationException("The last user agent listed in configuration file must be named 'default'");
        }

    }

    /**
     * Scalar settings and the webgarden interval are always written, even when a string field is
     * null. m_userAgentConf must be set before calling, since its length is read without a null
     * check; other list sections are written only when their arrays are non-null and non-empty.
     */
    public void createAndPrintXml(Writer sw)
    {
        XMLNode root = new XMLNode(NODE_ROOT);
        addElemToElem(NODE_ENABLE, String.valueOf(m_enableFilter), root);
        addElemToElem(NODE_HANDLE_JS, String.valueOf(m_handleJsFiles), root);
        addElemToElem(NODE_JS_MIME_TYPE, m_jsMimeType, root);
        addElemToElem(NODE_PROLOG_STR, m_prologStr, root);
        addElemToElem(NODE_INSTANCE_ID, m_instanceId, root);
        addElemToElem(NODE_STRICT_SERVLET_API, String.valueOf(m_strictServletApi), root);
        addElemToElem(NODE_INST_NO_CONTENT_TYPE, String.valueOf(m_instNoContentType), root);
        addElemToElem(NODE_PRIVATE_LOG, String.valueOf(m_privateLog), root);
        addElemToElem(NODE_STDOUT_LOG, String.valueOf(m_stdoutLog), root);
        addElemToElem(NODE_MAX_PARSING_BYTES, String.valueOf(m_maxParsingBytes), root);
        addElemToElem(NODE_ACCUMULATE_ON_PARSING, String.valueOf(m_accumulateOnParsing), root);
        addElemToElem(NODE_ACCUMULATE_ON_PARSING_IGNORE_FLUSH,
                      m_accumulateOnParsingIgnoreFlush,
                      root);

        //webgarden node
        XMLNode webGardenElem = new XMLNode(NODE_WEBGARDEN);
        addElemToElem(NODE_WEBGARDEN_INTERVAL, String.valueOf(m_webgardenSamplingInterval), webGardenElem);
        root.addChild(webGardenElem);

        //user agent node
        XMLNode userAgents = new XMLNode(NODE_USER_AGENTS);
        for (int i = 0; i < m_userAgentConf.length; i++)
        {
            RequestSettings userAgentSettings;
            userAgentSettings = m_userAgentConf[i];
            XMLNode userAgent = new XMLNode(NODE_USER_AGENT);
            userAgent.setAttribute(ATTR_NAME, userAgentSettings.m_name);
            // The accumulation mode is turned back into text with Utils.accIntToStr, reversing the
            // accStrToInt conversion made while reading.
            XMLNode acc = new XMLNode(NODE_ACCUMULATION).setText(Utils.accIntToStr(userAgentSettings.m_accumulationMode));
            XMLNode parsing = new XMLNode(NODE_PARSING).setText(String.valueOf(userAgentSettings.m_useParsing));
            XMLNode secondScript = new XMLNode(NODE_SECOND_SCRIPT).setText(String.valueOf(userAgentSettings.m_insertSecondScript));
            XMLNode enable = new XMLNode(NODE_ENABLE).setText(String.valueOf(userAgentSettings.m_enableFilter));
            userAgent.addChild(acc);
            userAgent.addChild(parsing);
            userAgent.addChild(secondScript);
            userAgent.addChild(enable);
            userAgents.addChild(userAgent);
        }
        root.addChild(userAgents);

        if (m_includeIPs != null && m_includeIPs.length > 0)
        {
            XMLNode incIP = new XMLNode(NODE_IP_INCLUDE);
            for (int i = 0; i < m_includeIPs.length; i++)
            {
                XMLNode range = new XMLNode(NODE_RANGE);
                range.setAttribute(ATTR_FROM, m_includeIPs[i].getFrom());
                range.setAttribute(ATTR_TO, m_includeIPs[i].getTo());
                incIP.addChild(range);
            }
            root.addChild(incIP);
        }
        if (m_excludeURLs != null && m_excludeURLs.length > 0)
        {
            XMLNode excIP = new XMLNode(NODE_URL_EXCLUDE);
            for (int i = 0; i < m_excludeURLs.length; i++)
            {
                XMLNode suffix = new XMLNode(NODE_SUFFIX);
                suffix.setText(m_excludeURLs[i]);
                excIP.addChild(suffix);
            }
            root.addChild(excIP);
        }
        XMLNode includeUrl = null;
        // Suffix and prefix patterns share one include element, created by whichever list is
        // non-empty first, with suffixes written before prefixes.
        if (m_includeURLsSuffix != null && m_includeURLsSuffix.length > 0)
        {
            includeUrl = new XMLNode(NODE_URL_INCLUDE);
            for (int i = 0; i < m_includeURLsSuffix.length; i++)
            {
                XMLNode suffix = new XMLNode(NODE_SUFFIX);
                suffix.setText(m_includeURLsSuffix[i]);
                includeUrl.addChild(suffix);
            }
        }
        if (m_includeURLsPrefix != null && m_includeURLsPrefix.length > 0)
        {
            if (includeUrl == null)
            {
                includeUrl = new XMLNode(NODE_URL_INCLUDE);
            }
            for (int i = 0; i < m_includeURLsPrefix.length; i++)
            {
                XMLNode prefix = new XMLNode(NODE_PREFIX);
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
            XMLNode excludeHeader = new XMLNode(NODE_REQUEST_HEADER_EXCLUDE);
            for (int i = 0; i < m_excludeRequestHeaders.length; i++)
            {
                XMLNode header = new XMLNode(NODE_HEADER);
                header.setAttribute(ATTR_NAME, m_excludeRequestHeaders[i].m_header);
                header.setAttribute(ATTR_VALUE, m_excludeRequestHeaders[i].m_value);
                excludeHeader.addChild(header);
            }
            root.addChild(excludeHeader);
        }
        if (m_authorizedIps != null && m_authorizedIps.length > 0)
        {
            XMLNode excludeHeader = new XMLNode(NODE_AUTHORIZED_IPS);
            for (int i = 0; i < m_authorizedIps.length; i++)
            {
                // Authorized addresses get generated names ip_1, ip_2 and so on; fillAuthorizedIps
                // ignores child names, so the output can be read back.
                XMLNode authIp = new XMLNode("ip_" + (i + 1));
                authIp.setText(Utils.convertIPLongToString(m_authorizedIps[i]));
                excludeHeader.addChild(authIp);
            }
            root.addChild(excludeHeader);
        }

        // Any failure while printing, including an Error, is swallowed and logged only at FINE, so
        // the caller gets no sign that the Writer received partial or no output.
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

    /**
     * Builds a child element with the given text and appends it to destElem; used for each
     * single-valued setting written above.
     */
    private static void addElemToElem(String elemName, String elemVal, XMLNode destElem)
    {
        XMLNode elem = new XMLNode(elemName);
        elem.setText(elemVal);
        destElem.addChild(elem);
    }

}
