/*
 * Rewrites a string so each non-ASCII character becomes a %uxxxx escape, while ASCII text,
 * existing %uxxxx escapes and %XX escapes below 0x80 pass through unchanged. convertStringToUTF16
 * walks the string and hands each run of percent escapes to escapedStringToEscapedUTF16. That
 * method decodes the high bytes as UTF-8 or as another encoding, then feeds the decoded text back
 * into convertStringToUTF16. Both methods append to one shared StringBuffer and truncate it back
 * to its earlier length when a decode attempt fails.
 */
package com.sydalia.ifweb.Collection.Filters.pssFilter;

import java.io.ByteArrayOutputStream;

public final class StringConversionUtils
{
    
    public static String getDefaultEncoding()
    {
        // Reads the JVM's file.encoding system property, so the result is null if that property is
        // unset.
        return System.getProperty("file.encoding");
    }

    /*
     * Converting each non-ASCII string character to a hexadecimal unicode
     * escape (%uxxxx). Returns -1 if the string holds an undefined or
     * replacement character.
     */
    public static int convertStringToUTF16(String sOrigStr, StringBuffer sbResult,
                                           String sEncoding)
    {

        char c;
        int nOrigLen = sOrigStr.length();
        int pos = 0;

        try {

            while (pos < nOrigLen) {

                c = sOrigStr.charAt(pos);
                // Returning -1 on U+FFFD lets escapedStringToEscapedUTF16 detect a failed decode
                // and retry with another encoding.
                if (false == Character.isDefined(c) || '\ufffd' == c) {
                    return -1;
                }
                if (c <= 127) {
                    if (c == '%') {
                        // An existing %uxxxx escape is copied as is, but only when at least one
                        // more character follows it.
                        if (pos + 6 < nOrigLen && sOrigStr.charAt(pos + 1) == 'u' && sOrigStr.substring(pos + 2, pos + 6).matches("[0-9a-fA-F]{4}")) {
                            sbResult.append(sOrigStr.substring(pos, pos + 6));
                            pos += 6;
                            continue;
                        }
                        else if (pos + 2 < nOrigLen) {
                            // there are at least two more characters in the
                            // provided string, maybe it has special encoding
                            pos = escapedStringToEscapedUTF16(sOrigStr, pos, nOrigLen,
                                                              sbResult, sEncoding);
                        }
                        else {
                            // A '%' among the last two characters cannot start a %XX escape, so it
                            // is copied literally.
                            sbResult.append(c);
                            pos++;
                        }
                    }
                    else {
                        sbResult.append(c);
                        pos++;
                    }
                }
                else {
                    // For example, 'é' (0xe9) is appended as %u00e9.
                    sbResult.append("%u");
                    sbResult.append(toHexCharArray(c));
                    pos++;
                }
            }
        }
        catch (Exception ex) {
            if (Utils.bDebug) {
                Utils.logger.fine("Conversion exception in convertStringToUTF16 : " + ex);
            }
            return -1;
        }

        // This is the buffer's total length, including any text the caller appended earlier; only
        // -1 signals failure.
        return sbResult.length();
    }

    /**
     * convertStringToUTF16 calls this only when sOrigStr has '%' at pos with at least two
     * characters after it. It consumes a run of %XX escapes whose bytes are above 0x7F and returns
     * the position just past what it consumed.
     */
    public static int escapedStringToEscapedUTF16(String sOrigStr, int pos, int origLen,
                                                  StringBuffer sbResult,
                                                  String sOtherEncoding)
    {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(origLen);
        char c1, c2;
        int numVal;
        // nSpecialSequencePos records the escape that ended the run, either non-hex or
        // ASCII-valued, so it can be copied verbatim afterwards.
        int nSpecialSequencePos = -1, nUTF16Len = 0;
        int nOrigPos = pos;

        try {

            while (pos + 2 < origLen && sOrigStr.charAt(pos) == '%') {

                c1 = sOrigStr.charAt(pos + 1);
                c2 = sOrigStr.charAt(pos + 2);

                if (!validHexaChar(c1) || !validHexaChar(c2)) {
                    nSpecialSequencePos = pos;
                    break;
                }
                else {
                    numVal =
                            (Character.digit(c1, 16) << 4) + (Character.digit(c2, 16));
                    if (numVal <= 127) {
                        nSpecialSequencePos = pos;
                        break;
                    }
                    else {
                        baos.write(numVal);
                        pos += 3;
                    }
                }
            }
            if (0 != baos.size()) {
                int currLen = sbResult.length();
                // Example: %C3%A9 gives bytes C3 A9, which decode as UTF-8 to U+00E9 and are
                // appended as %u00e9.
                nUTF16Len = convertStringToUTF16(baos.toString("UTF-8"), sbResult, sOtherEncoding);

                // Malformed UTF-8 decodes to U+FFFD, which makes the call return -1. The partial
                // output is then discarded and the same bytes are decoded with the other encoding.
                if (-1 == nUTF16Len) {
                    sbResult.setLength(currLen);
                    nUTF16Len = convertStringToUTF16(baos.toString(sOtherEncoding), sbResult, sOtherEncoding);
                    if (-1 == nUTF16Len) {
                        // If neither decoding succeeds, the run's original %XX text is restored
                        // unchanged.
                        sbResult.setLength(currLen);
                        sbResult.append(sOrigStr.substring(nOrigPos, pos));
                    }
                }
            }

            // we had escaped characters there but they don't need any
            // conversion, we are returning them as is
            if (-1 != nSpecialSequencePos && nSpecialSequencePos + 2 < origLen) {
                // Copying these three characters and advancing pos keeps the caller's loop moving
                // forward even when the run collected no bytes.
                sbResult.append(sOrigStr.substring(nSpecialSequencePos,
                                                   nSpecialSequencePos + 3));
                pos += 3;
            }
        }
        catch (Exception ex) {
            // On an exception, such as an unsupported encoding name, the error is logged in debug
            // mode and the position reached so far is returned.
            if (Utils.bDebug) {
                Utils.logger.fine("Conversion exception in escapedStringToEscapedUTF16 : "
                                + ex);
            }
        }
        return pos;
    }

    /*
     * Converting integer to hexadecimal value as char array. result is :
     * xxxx
     */
    private static char[] toHexCharArray(int num)
    {
        final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                'b', 'c', 'd', 'e', 'f'};
        // Hex digits are filled from the right over '0' padding, so 0xe9 gives 00e9.
        char[] buf = new char[4];
        int charPos = 4;
        int mask = 15;

        buf[0] = '0';
        buf[1] = '0';
        buf[2] = '0';
        buf[3] = '0';
        do {
            buf[--charPos] = digits[num & mask];
            num >>>= 4;
        } while (num != 0);
        return buf;
    }

    public static boolean validHexaChar(char c)
    {

        if (c >= '0' && c <= '9') {
            return true;
        }
        else if (c >= 'A' && c <= 'F') {
            return true;
        }
        else if (c >= 'a' && c <= 'f') {
            return true;
        }
        return false;
    }
}
