/*
 * Builds the file names of the first- and second-script templates from a directory path, using the
 * dynamic variants when asked, and reads them as text. Every failure (missing file, no read
 * permission, I/O error) is logged as severe and yields null, so callers must check for null.
 */
package com.sydalia.ifweb.instrumentation.filters;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TplFiles {
    public static final String FIRST_SCRIPT_TPL = "ClientS1.tpl";
    public static final String SECOND_SCRIPT_TPL = "ClientS2.tpl";
    public static final String FIRST_SCRIPT_DYNAMIC_TPL = "ClientS1_dynamic.tpl";
    public static final String SECOND_SCRIPT_DYNAMIC_TPL = "ClientS2_dynamic.tpl";

    /**
     * The path is joined to the file name with no separator added, so it must already end with
     * one; for example, "/opt/tpl/" with readDynamicTpls=false reads "/opt/tpl/ClientS1.tpl".
     */
    public static String getFirstTpl(String path, boolean readDynamicTpls, Logger log) {
        if (readDynamicTpls) {
            return readTplFile(new StringBuffer().append(path).append(FIRST_SCRIPT_DYNAMIC_TPL).toString(), log);
        }

        return readTplFile(new StringBuffer().append(path).append(FIRST_SCRIPT_TPL).toString(), log);
    }

    public static String getSecondTpl(String path, boolean readDynamicTpls, Logger log) {
        if (readDynamicTpls) {
            return readTplFile(new StringBuffer().append(path).append(SECOND_SCRIPT_DYNAMIC_TPL).toString(), log);
        }

        return readTplFile(new StringBuffer().append(path).append(SECOND_SCRIPT_TPL).toString(), log);
    }

    /**
     * Existence is checked before readability, so the log tells which of the two went wrong; both
     * checks run before any read.
     */
    private static String readTplFile(String strName, Logger log) {
        File fl = new File(strName);

        if (!fl.exists()) {
            log.severe(new StringBuffer().append("File: ").append(strName).append(" does not exists").toString());
            return null;
        } else if (!fl.canRead()) {
            log.severe(new StringBuffer().append("File: ").append(strName).append(" does not have read permission to read").toString());
            return null;
        }

        String tplstr = null;
        try {
            // A relative name is turned into an absolute path against the process's working
            // directory before reading.
            tplstr = Utils.readFileToString(fl.getAbsolutePath());
        } catch (IOException ex) {
            log.log(Level.SEVERE, new StringBuffer().append("Unable to read '").append(strName).append("':").toString(), ex);
            return null;
        }

        return tplstr;
    }
}
