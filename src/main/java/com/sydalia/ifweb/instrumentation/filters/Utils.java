package com.sydalia.ifweb.instrumentation.filters;

import com.sydalia.ifweb.Shared.BaseConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class Utils
{

    /**
     * New line to BR
     *
     * @param errorStr The string to convert
     * @return New String
     */
    public static String newLineToBR(String errorStr)
    {
        // The newline is kept after each "<br/>", so the source stays line-broken.
        errorStr = strReplace(errorStr, Constants.NEW_LINE_STR, "<br/>" + Constants.NEW_LINE_STR);
        return errorStr;
    }

    public static String getStrAsNode(String nodeName)
    {
        // The brackets are entity-escaped so the name shows as text in HTML rather than as a tag.
        return "&lt;" + nodeName + "&gt;";
    }

    /**
     * inflate the given data with Deflate alg
     * 
     * @param htmlData
     * @return
     * @throws IOException
     */
    public static byte[] inflateData(byte[] htmlData) throws IOException
    {
        InflaterInputStream infInputStream = null;
        ByteArrayOutputStream byteOut = null;
        // true selects raw deflate data with no zlib header or checksum, which matches the format
        // deflateData writes. The Inflater is created outside the try so the finally block can end
        // it even if the stream constructor fails.
        Inflater inf = new Inflater(true);
        try
        {
            infInputStream = new InflaterInputStream(new ByteArrayInputStream(htmlData), inf, 2048);

            // The output is pre-sized at 16 times the input. For inputs of 128 MiB or more the
            // shift overflows int, and the ByteArrayOutputStream constructor throws
            // IllegalArgumentException.
            int guessedUncompressedLength = (htmlData.length << 4);
            byteOut = new ByteArrayOutputStream(guessedUncompressedLength);
            // For empty input the buffer is 0 bytes long, so read returns 0 and the result is an
            // empty array.
            byte[] buf = new byte[Math.min(guessedUncompressedLength, 8192)];
            for (int len; (len = infInputStream.read(buf)) > 0;)
            {
                byteOut.write(buf, 0, len);
            }
        }
        finally
        {
            // An InflaterInputStream built with an explicit Inflater does not end it on close, so
            // its native memory is released here.
            inf.end();
            if (infInputStream != null)
            {
                infInputStream.close();
            }
            if (byteOut != null)
            {
                byteOut.close();
            }
        }
        // ByteArrayOutputStream.close has no effect, so the bytes can still be read after the
        // finally block.
        return byteOut.toByteArray();
    }

    /**
     * unzip the given data
     * 
     * @param htmlData
     * @return
     * @throws IOException
     */
    public static byte[] unzipData(byte[] htmlData) throws IOException
    {
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream byteOut = null;
        try
        {
            // The constructor reads the gzip header at once, so empty or non-gzip input throws
            // here.
            gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(htmlData), 2048);

            int guessedUncompressedLength = (htmlData.length << 4);
            byteOut = new ByteArrayOutputStream(guessedUncompressedLength);
            byte[] buf = new byte[Math.min(guessedUncompressedLength, 8192)];
            for (int len; (len = gzipInputStream.read(buf)) > 0;)
            {
                byteOut.write(buf, 0, len);
            }
        }
        finally
        {
            if (gzipInputStream != null)
            {
                gzipInputStream.close();
            }
            if (byteOut != null)
            {
                byteOut.close();
            }
        }

        return byteOut.toByteArray();
    }

    /**
     * Convert the given IP string to a long
     * 
     * @param ipStr
     * @return long
     */
    public static long convertIPStrToLong(String ipStr)
    {
        if (ipStr == null)
        {
            return -1;
        }

        long ul = 0;

        int octet = 0;
        int endIndex = ipStr.length();
        for (int i = 0; i < endIndex; i++)
        {
            char ch = ipStr.charAt(i);
            if (('0' <= ch) && (ch <= '9'))
            {
                octet = octet * 10 + (ch - '0');
            }
            else if (ch == '.')
            {
                ul = (ul << 8) + octet;
                octet = 0;
            }
            else
            {
                throw new IllegalArgumentException("Illegal IP string: '" + ipStr + "', illegal character at index " + i);
            }

        }

        return (ul << 8) + octet;
    }

    /**
     * convert the IP from "long" to string
     * 
     * @param ip
     * @return String in IP format (xxx.xxx.xxx.xxx)
     */
    public static String convertIPLongToString(long ip)
    {
        StringBuffer ipStr = new StringBuffer();
        for (int i = 0; i < 4; i++)
        {
            // The lowest byte is taken first and prepended, so the octets come out in the right
            // order. Only the low 32 bits of ip are used.
            long octet = 0xFF & ip;
            ip >>= 8;
            ipStr.insert(0, ".").insert(0, octet);
        }
        ipStr.setLength(ipStr.length()-1);

        return ipStr.toString();
    }

    /**
     * read the file to a string
     * 
     * @param name
     *            file name
     * @return the text in the file
     * @throws IOException
     */
    public static String readFileToString(String name) throws IOException
    {
        return readFileToString(name, null);
    }

    /**
     * read the file to a string
     * 
     * @param name
     *            file name
     * @param charEnc
     *            char encoding
     * @return the text in the file (or null)
     * @throws IOException
     */
    public static String readFileToString(String name, String charEnc) throws IOException
    {
        RandomAccessFile raf = null;
        String fileContent = null;
        try
        {
            raf = new RandomAccessFile(name, "r");
            // The file length is cast to int, and the whole file is read into memory.
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);

            // A null charEnc decodes with the platform default charset.
            fileContent = (charEnc != null) ? new String(data, charEnc) : new String(data);
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    // A failure to close is printed rather than thrown, so content already read is
                    // still returned.
                    raf.close();
                }
                catch (IOException ioe)
                {
                    System.err.println("Error closing file");
                    ioe.printStackTrace(System.err);
                }
            }
        }
        return fileContent;
    }

    /**
     * replace String, String replace
     *
     * @param aInput The input string
     * @param aOldPattern The pattern to substitute
     * @param aNewPattern The pattern to replace with
     * @return The new string
     */
    public static String strReplace(String aInput, String aOldPattern, String aNewPattern)
    {
        // indexOf with an empty pattern matches at every index without advancing startIdx, which
        // would loop forever.
        if (aOldPattern.equals(""))
        {
            throw new IllegalArgumentException("Old pattern must have content.");
        }

        StringBuffer result = new StringBuffer();
        int startIdx = 0;
        int idxOld = 0;
        while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0)
        {
            result.append(aInput.substring(startIdx, idxOld));
            result.append(aNewPattern);

            // Replacement is left to right and non-overlapping. Example: replacing "aa" with "b"
            // in "aaa" gives "ba".
            startIdx = idxOld + aOldPattern.length();
        }
        result.append(aInput.substring(startIdx));
        return result.toString();
    }

    /**
     * @return The computer Name or "Unknown" if not available
     */
    public static String getComputerName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
        }

        // Any failure to resolve the local host falls back to "Unknown".
        return "Unknown";
    }

    /**
     * Print Stack trace to a String
     *
     * @param ex The exception to "print"
     * @return The String containing the stack trace
     */
    public static String exceptionToString(Throwable ex)
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bs);
        ex.printStackTrace(ps);
        return bs.toString();
    }

    /**
     * Check if the given (url)ext exists in the string array
     * 
     * @param str
     * @param arr
     * @return true if 'str' equals any of the strings in 'arr', otherwise false
     */
    public static boolean doesStringArrayContainsStr(String str, String[] arr)
    {
        for (int i = 0; i < arr.length; i++)
        {
            if (str.equals(arr[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the given string (or part of it) equals any of the prefixes in the string array
     * 
     * @param str
     * @param arr
     * @return true if 'str' 'starts with' any of the prefixes in 'arr', otherwise false
     */
    public static boolean doesStringArrayContainsStrPrefix(String str, String[] arr)
    {
        for (int i = 0; i < arr.length; i++)
        {
            // An empty prefix in arr matches every string.
            if (str.startsWith(arr[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the given string (or part of it) equals any of the suffixes in the string array
     * 
     * @param str
     * @param arr
     * @return true if 'str' 'ends with' any of the suffixes in 'arr', otherwise false
     */
    public static boolean doesStringArrayContainsStrSuffix(String str, String[] arr)
    {
        for (int i = 0; i < arr.length; i++)
        {
            // An empty suffix in arr matches every string.
            if (str.endsWith(arr[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * check if file exist
     *
     * @param file The file to check
     * @return true if it exists false otherwise
     */
    public static boolean isFileExist(File file)
    {
        // Directories give false.
        return file.exists() && file.isFile();
    }

    public static String objectArrayToString(Object[] strings)
    {
        return objectArrayToString(strings, ", ");
    }

    public static String objectArrayToString(Object[] strings, String seperator)
    {
        if (strings == null)
        {
            // A null array gives "", while an empty array gives "[]".
            return "";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < strings.length; i++)
        {
            if (i != 0)
            {
                sb.append(seperator);
            }

            sb.append(strings[i]);
        }
        sb.append("]");

        return sb.toString();
    }

    /**
    *
    * @param b1
    * @param off1
    * @param len1
    * @param b2
    * @return true if the two arrays are equal, otherwise false
    */
   public static boolean byteArraysEquals(byte[] b1, int off1, int len1, byte[] b2)
   {
      // b1[off1, off1 + len1) is compared with the whole of b2, so the lengths must match exactly.
      if (len1 != b2.length)
      {
         return false;
      }

      for (int i = 0; i < len1; i++)
      {
         if (b1[i+off1] != b2[i])
         {
            return false;
         }
      }

      return true;
   }
   
    /**
     * 
     * @param b
     * @return
     */
    public static String byteArrayToStr(byte[] b)
    {
        return byteArrayToStr(b, 0, b.length);
    }

    /**
     * 
     * @param b
     * @param off
     * @param len
     * @return
     */
    public static String byteArrayToStr(byte[] b, int off, int len)
    {
        StringBuffer sb = new StringBuffer(b.length << 2);
        // This clamps the range to the array, so an off + len past the end is cut short rather
        // than throwing.
        int endIndex = Math.min(off+len, b.length);
        for (int i = off; i < endIndex; i++)
        {
            // two hex digits per byte
            String numStr = Integer.toHexString(b[i]);
            if (numStr.length() == 1)
            {
                numStr = "0" + numStr;
            }
            else if (numStr.length() > 1)
            {
                numStr = numStr.substring(numStr.length() - 2);
            }
            sb.append(numStr + " ");
        }

        return sb.toString();
    }

    /**
     * Convert enumeration to ArrayList
     *
     * @param e
     * @return
     */
    public static ArrayList list(Enumeration e)
    {
        ArrayList l = new ArrayList();
        while (e.hasMoreElements())
        {
            // The enumeration is consumed.
            l.add(e.nextElement());
        }

        return l;
    }

    /**
     * Get boolean value from the given string
     *
     * @param sKeyValue
     * @return The boolean value of the given string
     */
    public static boolean getBoolean(String sKeyValue)
    {
        // Only "1" or a case-insensitive "true" gives true, and any other value gives false. A
        // null argument throws.
        return sKeyValue.equals("1") || sKeyValue.equalsIgnoreCase("true");
    }

    public static boolean isValidBool(String str)
    {
        // null gives false, and "1" is not accepted here even though getBoolean treats it as true.
        return "false".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str);
    }


    /**
     * escape a string to a string of characters
     * 
     * @param str
     *            The string to escape
     * @return The escaped string
     */
    public static String escapeStr(String str)
    {
        if (str == null)
        {
            return "null";
        }

        char[] chars = str.toCharArray();
        StringBuffer sb = new StringBuffer(str.length() * 5);
        for (int i = 0; i < chars.length; i++)
        {
            // Each UTF-16 char becomes a decimal numeric reference, so a surrogate pair becomes
            // two references. Example: "A<" gives "&#65;&#60;".
            sb.append("&#" + String.valueOf((int) chars[i]) + ";");
        }

        return sb.toString();
    }


    /**
     * zip the given data
     * 
     * @param htmlData
     * @return
     * @throws IOException
     */
    public static byte[] zipData(byte[] htmlData) throws IOException
    {
        // The capacity only pre-sizes the buffer, which grows as needed. The same 128 MiB overflow
        // applies to the shift here.
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream(htmlData.length << 4);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArr);

        gzipOutputStream.write(htmlData);
        // close writes the gzip trailer, so it must come before toByteArray.
        gzipOutputStream.close();

        byteArr.close();
        return byteArr.toByteArray();
    }

    /**
     * Compresses the given data with the Deflate algorithm
     * 
     * @param htmlData
     * @return deflated data
     * @throws IOException
     */
    public static byte[] deflateData(byte[] htmlData) throws IOException
    {
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream(htmlData.length << 4);
        // true writes raw deflate data with no zlib wrapper, which is the form inflateData reads.
        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        DeflaterOutputStream defOutputStream = new DeflaterOutputStream(byteArr, def);
        try
        {
            defOutputStream.write(htmlData);
        }
        finally
        {
            try
            {
                // close writes the remaining compressed bytes, so it must run before toByteArray.
                defOutputStream.close();
                byteArr.close();
            }
            catch (IOException ex)
            {
            }
            // DeflaterOutputStream does not end a Deflater it was given, so it is ended
            // explicitly.
            def.end();
        }

        return byteArr.toByteArray();
    }

    /**
     * Calculates the crc of a given file
     * 
     * @param filename
     * @return crc of the file
     */
    public static long crcFile(String filename)
    {
        try
        {
            // readFile closes the file
            byte[] data = readFile(filename);

            // CRC32 values lie in 0 to 2^32 - 1, so -1 cannot be mistaken for a real checksum.
            CRC32 crc = new CRC32();
            crc.reset();
            crc.update(data);
            return crc.getValue();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Any failure, including a missing file, is printed and reported as -1.
        return -1;
    }

    /**
     * Calculates the Adler32 of a file
     * 
     * @param filename
     * @return Adler32 of the file
     */
    public static long adler32File(String filename)
    {
        try
        {
            // readFile closes the file
            byte[] data = readFile(filename);

            // Adler32 values are never negative, so -1 marks a failure.
            Adler32 adler32 = new Adler32();
            adler32.reset();
            adler32.update(data);
            return adler32.getValue();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Save the data to the given file
     *
     * @param htmlData The data to write
     * @param fileName The file name
     * @throws IOException
     */
    public static void saveToFile(byte[] htmlData, String fileName) throws IOException
    {
        FileOutputStream fo = null;
        try
        {
            // An existing file is overwritten.
            fo = new FileOutputStream(fileName);
            fo.write(htmlData);
            fo.flush();
        }
        finally
        {
            if (fo != null)
            {
                fo.close();
            }
        }
    }

    /**
     * Read the file to byte array
     *
     * @param filename The file name with full path
     * @return byte [] containing the data read
     * @throws IOException
     */
    public static byte[] readFile(String filename) throws IOException
    {
        File f = new File(filename);

        return readFile(f);
    }

    /**
     * Read the file to byte array
     *
     * @param f The file File object to read
     * @return byte [] containing the data read
     * @throws IOException
     */
    public static byte[] readFile(File f) throws IOException
    {
        // This checks existence first, so the IOException carries the absolute path.
        if (!f.exists())
        {
            throw new IOException("File '" + f.getAbsolutePath() + "' does not exist");
        }

        FileInputStream in = null;
        try
        {
            in = new FileInputStream(f);

            // The file is read with a single read call. If fewer bytes arrive than the file
            // length, this throws rather than returning a partial buffer.
            int fileSize = (int) f.length();
            byte[] fileBuf = new byte[fileSize];
            int readBytes = in.read(fileBuf);
            if (readBytes < fileSize)
            {
                throw new IOException("Unable to read all of the file '" + f.getAbsolutePath() + "', read only " + readBytes + " out of " + fileSize + " bytes");
            }

            return fileBuf;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }

    /**
     * tries to check if this is a valid html document. It's not a full syntactic html validation, only first tag is scanned.
     * 
     * @param buf
     *            The document
     * @param len
     *            document length
     * @param charset
     *            Character set of the document
     * @param log
     *            logger
     * @param uri
     *            resource's URI (for logging)
     * @return true if this is probably a valid html document
     */
    public static boolean isHtmlFastCheck(byte[] buf, int len, String charset, Logger log, String uri)
    {
        // Unclear cases return true and only clear negatives return false. Any unexpected
        // exception also returns true, through the catch at the end.
        try
        {
            // A BOM in the buffer overrides the charset passed in.
            String unicodeCharset = getUnicodeCharsetByBOM(buf, len);
            if (unicodeCharset != null)
            {
                charset = unicodeCharset;
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer("found unicode BOM of ").append(unicodeCharset).append(". Using it.").toString());
                }
            }

            // Only the first 100 decoded chars are examined.
            char[] chars = new char[100];
            int offset = 0;
            if (unicodeCharset != null)
            {
                // The BOM bytes are skipped so they are not decoded as a character.
                offset = CharEncByteSet.getUnicodeBomLength(charset);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(buf, offset, len - offset);
            InputStreamReader isr;
            try
            {
                isr = new InputStreamReader(bais, charset);
            }
            catch (UnsupportedEncodingException e1)
            {
                // no support for that Charset
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("Invalid encoding '").append(charset).append("' , can't validate HTML ").append(uri).toString());
                }
                return false;
            }
            int charCount;
            try
            {
                charCount = isr.read(chars);
            }
            catch (IOException e)
            {
                // A read failure is treated like an empty buffer.
                charCount = -1;
            }

            if (charCount == -1)
            {
                // buffer is empty
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("buffer is empty, can't validate HTML ").append(uri).toString());
                }
                return false;
            }

            // skip first whitespaces
            int i;
            for (i = 0; i < charCount; i++)
            {
                if (!Character.isWhitespace(chars[i]))
                {
                    break;
                }
            }

            if (i == charCount)
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("buffer full of whitespaces, can't decide if valid HTML. Assuming it is. ").append(uri).toString());
                }
                return true;
            }

            // The text is lowercased so the tag checks below are case-insensitive.
            String str = String.valueOf(chars, i, charCount - i).toLowerCase();

            /*
             * html/xml files are the only types of files that we insert script to them, therefore they always start with '<' Here we are only checking for a "scripted" '<' or an
             * obfuscated '<'
             */
            if (!str.startsWith("<"))
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("File doesn't start with '<', probably not a valid HTML. Aborting check. ").append(uri).toString());
                }
                return false;
            }

            // check if any of the valid tag's strings appear: <html, <head, <body or <script
            final int strLen = str.length();
            // This is the length of "<scrip", the longest probe in the final check. From here on,
            // charAt(nextTagInd + 1) stays in range.
            final int minMatchSize = 6;
            if (strLen < minMatchSize)
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("Buffer is less than 6 characters length, can't decide if valid HTML. Assuming it is. ").append(uri).toString());
                }
                return true;
            }

            int nextTagInd = 0;
            int lastTagInd = -1;

            // if nextTagInd<=lastTagInd, we are not advancing, something went wrong, we avoid endless loop. VERY, VERY UNLIKELY TO HAPPEN (if at all)
            while (nextTagInd > lastTagInd)
            {
                lastTagInd = nextTagInd;
                if (str.charAt(nextTagInd + 1) == '?')
                {
                    // should start with : <?xml
                    if (str.startsWith("xml", nextTagInd + 2))
                    {
                        // now find the next tag
                        nextTagInd = str.indexOf('<', nextTagInd + 5);
                        if (nextTagInd == -1 || (strLen - nextTagInd < 5))
                        {
                            // too few characters left after the xml header
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(new StringBuffer().append("found only xml header in the checked chars, can't decide if valid HTML. Assuming it is. ").append(uri).toString());
                            }
                            return true;
                        }
                        // else found more text with a '<' char, keep checking
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINE))
                        {
                            log.fine(new StringBuffer().append("File starts with '<?', but not <?xml, probably not a valid HTML. Aborting check. ").append(uri).toString());
                        }
                        return false;
                    }
                }
                else if (str.charAt(nextTagInd + 1) == '!')
                {
                    // html comment or doctype
                    if (str.startsWith("<!--", nextTagInd))
                    {
                        // now find the next tag
                        // find the end of the comment
                        int commentEndInd = (strLen > nextTagInd + 4) ? str.indexOf("-->", nextTagInd + 4) : -1;
                        // This finds the first '<' after "-->". At least minMatchSize chars must
                        // follow it for the next pass and the final probe.
                        if (commentEndInd == -1 || (nextTagInd = str.indexOf('<', commentEndInd)) == -1 || (strLen - nextTagInd < minMatchSize))
                        {
                            // now missing 6 characters (the minimum tag found is 6 characters)
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(new StringBuffer().append("found html/xml comment, can't decide if valid HTML. Assuming it is. ").append(uri).toString());
                            }
                            return true;
                        }
                        // else found more text with a '<' char, keep checking
                    }
                    else if (str.startsWith("<!doctype", nextTagInd))
                    {
                        // 9 is the length of "<!doctype". Whitespace between it and the type name
                        // is skipped.
                        for (i = nextTagInd + 9; i < strLen; i++)
                        {
                            if (!Character.isWhitespace(str.charAt(i)))
                            {
                                break;
                            }
                        }

                        if (i == strLen)
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(new StringBuffer().append("found <!doctype but not the html, can't decide if valid HTML. Assuming it is. ").append(uri).toString());
                            }
                            return true;
                        }
                        else if (str.startsWith("html", i))
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(new StringBuffer().append("found <!doctype html, This is a valid HTML. ").append(uri).toString());
                            }
                            return true;
                        }
                        else
                        {
                            if (log.isLoggable(Level.FINE))
                            {
                                log.fine(new StringBuffer().append("non HTML DOCTYPE, probably not a valid HTML. Aborting check. ").append(uri).toString());
                            }
                            return false;
                        }
                    }
                    else
                    {
                        if (log.isLoggable(Level.FINE))
                        {
                            log.fine(new StringBuffer().append("found '<!' without any valid tag, probably not a valid HTML. Aborting check. ").append(uri).toString());
                        }
                        return false;
                    }
                }
                else
                {
                    break;
                }
            }

            // "<scrip" rather than "<script" keeps every probe within the 6-char minimum checked
            // above.
            boolean isHtml = str.startsWith("<html", nextTagInd) || str.startsWith("<head", nextTagInd) || str.startsWith("<body", nextTagInd) || str.startsWith("<scrip", nextTagInd);
            if (isHtml)
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("This is a valid HTML. ").append(uri).toString());
                }
            }
            else
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(new StringBuffer().append("no html/head/body/script tag. This is probably not a valid HTML. ").append(uri).toString());
                }
            }
            return isHtml;
        }
        catch (Exception e)
        {
            if (log.isLoggable(Level.FINE))
            {
                log.log(Level.FINE, new StringBuffer().append("Unhandled exception, Can't tell whether this is a valid HTML. ").append(uri).toString(), e);
            }
            return true;
        }
    }

    /**
     * Checks the buffer (start of the array) for a Unicode BOM
     * 
     * @param buf
     * @param len
     * @return The unicode charset name (or null if no Unicode BOM was found)
     */
    public static String getUnicodeCharsetByBOM(byte[] buf, int len)
    {
        // The 2-byte UTF-16 BOMs are tested before the 3-byte UTF-8 one. len limits how far into
        // buf the check may look.
        if (len >= 2 && startsWith(buf, 0, 2, CharEncByteSet.BE_BOM))
        {
            return "UTF-16BE";
        }
        else if (len >= 2 && startsWith(buf, 0, 2, CharEncByteSet.LE_BOM))
        {
            return "UTF-16LE";
        }
        else if (len >= 3 && startsWith(buf, 0, 3, CharEncByteSet.UTF_8_BOM))
        {
            return "UTF-8";
        }
        return null;
    }

    /**
     * note: All prefixSearchPatts arrays should have more than one element. Encoded patterns only search for second byte. if first bytes can be mixed with first bytes of suffix
     * ('\n' probably) there can be problems. (In some charsets) Leftover characters from the previous segment should enter here as 'text1' (text1 should contain the tail).
     * 
     * 
     * @param text1
     *            Tail of previous segment
     * @param text2
     *            This segment
     * @param off2
     *            segment offset
     * @param len
     *            segment length
     * @param prefixSearchPatts
     * @param suffixSearchPatts
     * @param instrumentAfterTag
     *            if 'false', put script tag where you encounter the 'prefix' and 'suffix' if 'true', put script tag only when you encounter prefix and suffix in that order, and find
     *            the first closing tag char after the suffix
     * @param closingTagCharBytes
     * @return first location text2 buffer to insert script to provided it starts with 'prefix' and ends with 'suffix'. if no match is found return -1.
     */
    public static int getFirstScriptInsertionIndex( byte[] text1, byte[] text2, int off2, int len, byte[][] prefixSearchPatts, byte[][] suffixSearchPatts, byte[] closingTagCharBytes, boolean instrumentAfterTag)
    {
        // text1 is the unconsumed tail of the previous segment and logically precedes text2[off2,
        // off2+len). Matches that start in text1 and run on into text2 are checked first, so a tag
        // split across two segments is still found.
        int endIndex2 = off2+len;
        int i, newOff1, newOff2;
        byte[] searchPatt;
        
        if (text1 != null)
        {
            for (i = 0; i < text1.length; i++)
            {
                for (int k = 0; k < prefixSearchPatts.length; k++)
                {
                    if (startsWith(text1, i, text2, off2, endIndex2, prefixSearchPatts[k]))
                    {
                        newOff1 = i + prefixSearchPatts[k].length;
                        newOff2 = newOff1 - text1.length;
                        // newOff2 > 0 means the prefix ended at least one byte into text2, so the
                        // suffix has to be searched in text2 only. At 0 or below, the prefix ended
                        // inside text1 or exactly at its end.
                        if (newOff2 > 0)
                        {
                            newOff2 += off2;
                            
                            //found the prefix, now search for the suffix
                            for (int j = 0; j < suffixSearchPatts.length; j++)
                            {
                                searchPatt = suffixSearchPatts[j];
                                if (startsWith(text2, newOff2, endIndex2, searchPatt))
                                {
                                    if (!instrumentAfterTag)
                                    {
                                        // This equals i - text1.length, a negative offset into
                                        // text1 counted back from its end. Example: text1 is 10
                                        // bytes long and the prefix starts at i = 7, so the result
                                        // is -3.
                                        return newOff2 - off2 - prefixSearchPatts[k].length;
                                    }
                                    else
                                    {
                                        int closingTagInd = newOff2 + searchPatt.length;
                                        return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // all prefix in text1
                            int rc = newOff1 - text1.length;
                            
                          //found the prefix, now search for the suffix
                            for (int j = 0; j < suffixSearchPatts.length; j++)
                            {
                                searchPatt = suffixSearchPatts[j];
                                if (startsWith(text1, newOff1, text2, off2, endIndex2, searchPatt))
                                {
                                    if (!instrumentAfterTag)
                                    {
                                        // This is the prefix start relative to the end of text1, i
                                        // - text1.length, and it is always negative on this path.
                                        return rc - prefixSearchPatts[k].length;
                                    }
                                    else
                                    {
                                        rc += searchPatt.length;
                                        // A negative rc means the suffix also ended inside text1.
                                        // The closing tag char is then looked for from that point
                                        // on, and it may itself run on into text2.
                                        if (rc < 0)
                                        {
                                            for (int r = rc + text1.length; r < text1.length; r++)
                                            {
                                                if (startsWith(text1, r, text2, off2, endIndex2, closingTagCharBytes))
                                                {
                                                    // This is the offset just past the closing tag char,
                                                    // counted from the end of text1, and off2 is then
                                                    // added to it.
                                                    rc = r - text1.length;
                                                    rc += closingTagCharBytes.length;
                                                    return rc + off2;
                                                }
                                            }
                                            
                                            // not found in text1, search for the closing tag char in this buffer
                                            rc = 0;
                                        }
                                        rc += off2;
                                        int closingTagInd = rc;
                                        return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // If text1 produced no match, the segment alone is scanned. Results from here are absolute
        // indexes into text2, which include off2.
        for (i = off2; i < endIndex2; i++)
        {
            for (int j = 0; j < prefixSearchPatts.length; j++)
            {
                if (startsWith(text2, i, endIndex2, prefixSearchPatts[j]))
                {
                    newOff1 = i + prefixSearchPatts[j].length;
                    
                  //found the prefix, now search for the suffix
                    for (int k = 0; k < suffixSearchPatts.length; k++)
                    {
                        searchPatt = suffixSearchPatts[k];
                        if (startsWith(text2, newOff1, endIndex2, searchPatt))
                        {
                            if (!instrumentAfterTag)
                            {
                                return i;
                            }
                            else
                            {
                                int closingTagInd = newOff1 + searchPatt.length;
                                return findClosingTagCharIndex(text2, closingTagCharBytes, closingTagInd, endIndex2);
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 
     * @param text1
     * @param text2
     * @param off2
     * @param len
     * @param instrumentAtTag
     * @param instrumentAfterTag
     * @param charEncBytesSet
     * @return the insertion index (in bytes), -1 indicates match wasn't found
     */
    public static int getFirstScriptInsertionIndex(byte[] text1, byte[] text2, int off2, int len, String instrumentAtTag, boolean instrumentAfterTag, CharEncByteSet charEncBytesSet)
    {
        // patterns[0] holds the prefix patterns and patterns[1] the suffix patterns. With fewer
        // than two entries there is nothing to match, so -1 is returned.
        Object[] patterns = charEncBytesSet.getAllSearchPatterns(instrumentAtTag);
        if (patterns == null || patterns.length < 2)
        {
            return -1;
        }
        
        byte[][] prefixSearchPatts = (byte[][])patterns[0];
        byte[][] suffixSearchPatts = (byte[][])patterns[1];
        
        return getFirstScriptInsertionIndex(text1, text2, off2, len, prefixSearchPatts, suffixSearchPatts, charEncBytesSet.closingTagCharBytes, instrumentAfterTag);
    }
    
    //searches the closing tag char, returns the next index (the current position technically)
    public static int findClosingTagCharIndex(byte[] buff, byte[] closingTagCharBytes, int searchFromInd, int searchUpTo)
    {
        // The whole pattern must fit before searchUpTo. The returned index points just past the
        // closing tag char.
        for (; searchFromInd < searchUpTo; searchFromInd++)
        {
            if (startsWith(buff, searchFromInd, searchUpTo, closingTagCharBytes))
            {
                searchFromInd += closingTagCharBytes.length;
                return searchFromInd;
            }
        }

        return searchUpTo+1; //tag char can't start after end of buffer, if none found we return at least the buffer size + 1 (so from now on always the new page branch will be taken)
    }
    
   public static int getFirstScriptInsertionIndex(byte[] text, int offset, int len, byte[][] prefixSearchPatts, byte[][] suffixSearchPatts, byte[] closingTagCharBytes, boolean instrumentAfterTag)
    {
        return getFirstScriptInsertionIndex(null, text, offset, len, prefixSearchPatts, suffixSearchPatts, closingTagCharBytes, instrumentAfterTag);
    }
    
    /**
     * 
     * @param text1
     * @param off1
     * @param text2
     * @param startIndex2
     * @param endIndex2
     * @param patt
     * @return true if 'patt' matches 'text1' at 'off1' by adding text2 after 'text1' 
     */
    public static boolean startsWith(byte[] text1, int off1, byte[] text2, int startIndex2, int endIndex2, byte[] patt)
    {
        // Matching starts in text1 at off1. It carries on into text2 only when text1 ran out with
        // no mismatch, so a pattern may straddle the boundary. If off1 >= text1.length, matching
        // starts straight in text2. An empty pattern always matches.
        int pattIndex = 0;
        int i1 = off1;
        int i2 = startIndex2;
        for (; i1 < text1.length && pattIndex < patt.length; i1++, pattIndex++)
        {
            if (text1[i1] != patt[pattIndex])
            {
                break;
            }
        }
        
        if (i1 == text1.length)
        {
            //skipped over all the characters in buffer1
            for (; i2 < endIndex2 && pattIndex < patt.length; i2++, pattIndex++)
            {
                if (text2[i2] != patt[pattIndex])
                {
                    break;
                }
            }
        }
        
        // A pattern that ends exactly at the end of text1 is complete here, because the text2 loop
        // does not run once pattIndex reaches patt.length.
        return (pattIndex == patt.length);
    }

    /**
     * Check if the given text starts with the given pattern 'patt' at offset 'startIndex'
     * 
     * @param text
     * @param startIndex
     * @param endIndex
     * @param patt
     * @return true if 'patt' matches 'text' from offset 'startIndex'
     */
    public static boolean startsWith(byte[] text, int startIndex, int endIndex, byte[] patt)
    {
        int j = 0;
        // endIndex is exclusive. A pattern that would run past it returns false, even if every
        // byte that was compared matched.
        for (int i = startIndex; i < endIndex && j < patt.length; i++, j++)
        {
            if (text[i] != patt[j])
            {
                break;
            }
        }
        return (j == patt.length);
    }

    /**
     * @param uri
     * @param hreq
     * @return
     */
    public static String getUriWithQueryString(String uri, HttpServletRequest hreq)
    {
        String queryString = hreq.getQueryString();
        // The query string is appended only when the request has one.
        String strRequestURL = queryString == null ? uri : uri + "?" + queryString;

        return strRequestURL;
    }

    /**
     * Determine the type of the server based on supplied server info string
     *
     * @param serverInfo - mandatory parameter
     * @return the int that identify the server type
     */
    public static int determineServerType(String serverInfo)
    {
        // Index 0 is never matched. It is the type returned when no identifier string occurs in
        // serverInfo. The first match wins, so the order of the array matters.
        for (int i = 1; i < Constants.SERVER_TYPE_IDENTIFIER_STRINGS.length; i++)
        {
            if (serverInfo.indexOf(Constants.SERVER_TYPE_IDENTIFIER_STRINGS[i]) != -1)
            {
                return i;
            }
        }

        return 0;
    }

    public static String serverTypeIntToString(int server)
    {
        // A value outside the array bounds throws ArrayIndexOutOfBoundsException.
        return Constants.SERVER_TYPE_IDENTIFIER_STRINGS[server];
    }

    /**
     * @param acc
     * @return The Acc string
     */
    public static String accIntToStr(int acc)
    {
        switch (acc)
        {
            case 0:
                return "false";
            case 1:
                return "default";
            case 2:
                return "true";
        }

        // Any value other than 0, 1 or 2 maps to "Error".
        return "Error";
    }


    /**
     * Checks to see if the response is a text type
     *
     * @param contentType The content type string
     * @return true if it's text false otherwise
     */
    public static boolean isTextContentType(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }

        // A substring test, so parameters such as charset do not affect the result. The test is
        // case-sensitive.
        if (contentType.indexOf("text/html") != -1)
        {
            //Html
            return true;
        }

        return false; //Other
    }

    /**
     * Check to see if the response is Javascript or not
     * @param contentType The content type string
     * @param uri The URI being checked
     * @return true if it's javascript false otherwise
     */
    public static boolean isJavascript(String contentType, String uri)
    {
        if (contentType == null)
        {
            // With no content type, the file extension is used instead. A null uri would then
            // throw.
            return uri.endsWith(".js");
        }

        if (contentType.indexOf("application/x-javascript") != -1 || contentType.indexOf("text/javascript") != -1)
        {
            //Javascript
            return true;
        }

        return false; //Other
    }

    /**
     * Check to see if the response is Javascript or not
     *
     * @param contentType The content type string
     * @return true if it's javascript false otherwise
     */
    public static boolean isJavascriptContentType(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }

        if (contentType.indexOf("application/x-javascript") != -1 || contentType.indexOf("text/javascript") != -1)
        {
            //Javascript
            return true;
        }

        return false; //Other
    }

    /**
     * Returns whether or not the input content encoding is one of the
     * compressed modes (1 or 2)
     *
     * @param ce
     * @return whether or not the input content encoding is compressed
     */
    public static boolean isCompressedContentEncoding(int ce)
    {
        // These are the same codes that isFilterJsRequest returns.
        return ce == 1 || ce == 2;
    }

    /**
     * get the JAR full path
     *
     * @param jarNames
     * @return the JAR full path
     */
    public static String getJARPath(String[] jarNames)
    {
        // Find the filter jar file within the class path
        String sJARPath = null;
        boolean bFound = false;
        try
        {
            String cp = System.getProperty("java.class.path");
            StringTokenizer tokenizer = new StringTokenizer(cp, File.pathSeparator);

            while (tokenizer.hasMoreTokens())
            {
                boolean bFoundOneJar = false;
                String token = tokenizer.nextToken();
                // Each class path entry is matched when it contains any of jarNames as a
                // substring.
                if (null != token && true != token.equals(""))
                {
                    for (int i = 0; i < jarNames.length; i++)
                    {
                        if (-1 != token.indexOf(jarNames[i]))
                        {
                            bFoundOneJar = true;
                        }
                    }

                    if (!bFoundOneJar)
                    {
                        continue;
                    }

                    // Only the first matching entry is kept. Later ones are only warned about, and
                    // null is returned when none match.
                    if (bFound)
                    {
                        ErrorDB.warn("Found another filter JAR '" + token + "' . Ignoring.");
                    }
                    else
                    {
                        bFound = true;
                        sJARPath = token;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ErrorDB.error("Can't find filter JAR file in class path", ex);
        }

        return sJARPath;
    }

    /**
     * See if the request is a PreciseSift Control Script request
     * 
     * @param uri
     * @return 0 - not a Control Script request, else the requested content encoding (1 or 2)
     */
    public static int isFilterJsRequest(String uri)
    {
        int i;
        int uriLen = uri.length();

        // URIs shorter than JS_MAX_LEN are never Control Script requests.
        if (uriLen < Constants.JS_MAX_LEN)
        {
            return 0;
        }

        // The JS_MIN_LEN window is tried first, then the JS_MAX_LEN window. The char just after
        // the prefix selects the content encoding.
        int searchStartIndex = uriLen - Constants.JS_MIN_LEN;
        if (uri.startsWith("pssift_s", searchStartIndex))
        {
            i = searchStartIndex + Constants.JS_PREFIX_SEARCH_STR_LEN;
        }
        else
        {
            searchStartIndex = uriLen - Constants.JS_MAX_LEN;
            if (uri.startsWith("pssift_s", searchStartIndex))
            {
                i = searchStartIndex + Constants.JS_PREFIX_SEARCH_STR_LEN;
            }
            else
            {
                return 0;
            }
        }

        // Claiming a filter Control Script request
        // Determine which content enconding

        char ch = uri.charAt(i);
        switch (ch)
        {
            case '1':
                return 1;

            case '2':
                return 2;

            default:
                return 0;
        }
    }

    /**
     * @param instanceId
     * @return
     */
    public static Cookie getI4webCookie(String instanceId)
    {
        if (instanceId == null || instanceId.trim().equals(""))
        {
            return null;
        }

        // The value is trimmed, and a null or blank id gives no cookie at all.
        Cookie cookie = new Cookie("I4WEB_IID", instanceId.trim());
        // Path "/" makes the browser send the cookie for every path on the host.
        cookie.setPath("/");

        return cookie;
    }

    /**
     * Get all the headers as a string
     *
     * @param request
     * @return the headers string
     */
    public static String getRequestHeaders(HttpServletRequest request)
    {
        Enumeration headerNames = request.getHeaderNames();
        if (null == headerNames)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(512);

        while (headerNames.hasMoreElements())
        {
            String headerName = (String) headerNames.nextElement();
            if (headerName != null)
            {
                Enumeration headerValues = request.getHeaders(headerName);
                if (headerValues == null)
                {
                    sb.append(headerName + ": ''").append(Constants.NEW_LINE_STR);
                    continue;
                }

                // All values of one header go on the same line.
                while (headerValues.hasMoreElements())
                {
                    String headerValue = (String) headerValues.nextElement();
                    if (headerValue != null)
                    {
                        sb.append(headerName + ": '" + headerValue + "'");
                    }
                }
            }
            // A null header name still adds an empty line.
            sb.append(Constants.NEW_LINE_STR);
        }

        return sb.toString();
    }

    /**
     * Get all the request cookies as a string
     *
     * @param request
     * @return the cookies string
     */
    public static String getRequestCookies(HttpServletRequest request)
    {
        Enumeration cookies = request.getHeaders("Cookie");
        if (null == cookies)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(512);

        while (cookies.hasMoreElements())
        {
            String cookie = (String) cookies.nextElement();
            if (cookie != null)
            {
                int sbLen = sb.length();
                // Multiple Cookie headers are joined with "; ", unless the text so far already
                // ends in ';'. With no Cookie headers the result is "".
                if (sbLen != 0 && sb.charAt(sbLen-1) != ';')
                {
                    sb.append("; ");
                }
                sb.append(cookie);
            }
        }

        return sb.toString();

    }

    public static String getI3RootFromFilterPath(String sJARPath)
    {
        String sI3Root = "";
        try
        {
            // This keeps everything before the first occurrence of the instances dir. A null path
            // throws, and the catch then returns "".
            int pos = sJARPath.indexOf(BaseConstants.I4W_INSTANCES_DIR);
            if (-1 == pos)
            {
                return "";
            }

            sI3Root = sJARPath.substring(0, pos);
        }
        catch (Exception ex)
        {
            ErrorDB.error("Can't find I3 path", ex);
        }

        return sI3Root;
    }


    /**
     * Gets the instance id (instance name) from the filter jar path
     *
     * @param sJARPath - mandatory parameter
     * @return the instance name
     */
    public static String getInstanceIdFromFilterPath(String sJARPath)
    {
        String sInstanceId = "";
        try
        {
            int pos1 = sJARPath.indexOf(BaseConstants.I4W_INSTANCES_DIR);
            if (-1 == pos1)
            {
                return "";
            }
            pos1 += BaseConstants.I4W_INSTANCES_DIR.length();

            // The id is the path segment right after the instances dir. If no separator follows
            // it, substring throws and the catch returns "".
            int pos2 = sJARPath.indexOf(File.separatorChar, pos1);

            sInstanceId = sJARPath.substring(pos1, pos2);
        }
        catch (Exception ex)
        {
            ErrorDB.error("Can't find instance name", ex);
        }

        return sInstanceId;
    }


}
