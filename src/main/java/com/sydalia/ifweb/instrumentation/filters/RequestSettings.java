/*
 * Holds one named, immutable set of per-request filter options: whether the filter is on, whether
 * parsing is used, the accumulation mode, second-script insertion, and the tag to instrument at or
 * after. toString renders them for logging.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.IOException;
import java.util.logging.Logger;

public class RequestSettings {
    public final String m_name;
    public final boolean m_enableFilter;
    public final boolean m_useParsing;
    public final int m_accumulationMode;
    public final boolean m_insertSecondScript;
    public final String m_instrumentAtTag;
    public final boolean m_instrumentAfterTag;
    private final Logger m_logger;

    public RequestSettings(String name, int acc, boolean enable, boolean parsing, boolean secondScript, String instrumentAtTag, boolean instrumentAfterTag) throws IOException {
        m_name = name;
        m_accumulationMode = acc;
        m_enableFilter = enable;
        m_useParsing = parsing;
        m_insertSecondScript = secondScript;
        m_instrumentAtTag = instrumentAtTag;
        m_instrumentAfterTag = instrumentAfterTag;
        // The logger is not passed in but read from the static FilterLogger.logger when the object
        // is built, so every instance shares that one logger.
        m_logger = FilterLogger.logger;
    }

    public String toString() {
        // The accumulation mode is printed twice, as text from Utils.accIntToStr followed by its
        // raw number in parentheses, for example "(2)" for mode 2.
        return new StringBuffer().append("name=").append(m_name)
                .append(", enable=").append(m_enableFilter)
                .append(", parsing=").append(m_useParsing)
                .append(", accumulation=").append(Utils.accIntToStr(m_accumulationMode))
                .append("(").append(m_accumulationMode).append(")")
                .append(", instrument at tag=").append(m_instrumentAtTag)
                .append(", instrument after tag=").append(m_instrumentAfterTag).toString();
    }

    public Logger getLogger() {
        return m_logger;
    }
}
