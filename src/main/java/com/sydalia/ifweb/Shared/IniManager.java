package com.sydalia.ifweb.Shared;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class reads from and writes to an ini file.
 */

public class IniManager {

	/**
	 * Declared as HashMap but always holds a LinkedHashMap, so sections keep insertion order and
	 * dump writes them in the order they were read or added.
	 */
	HashMap				lhmSections = null;

	/**
	 * Constructs empty IniManager class
	 */
	public IniManager () {
		lhmSections = new LinkedHashMap();
	}

	/**
	 *
	 * @param sSection The name of the section
	 */
	public void addSection(String sSection) {
		if ( null == sSection )
			return;

		HashMap lhmKeys = null;

		lhmKeys = new LinkedHashMap();
		// An existing section with the same name is replaced by an empty one. A repeated header in
		// a loaded file therefore drops the keys read under its earlier occurrence.
		lhmSections.put(sSection,lhmKeys);
	}

	public Map getSectionMap(String section)
	{
		return (Map) lhmSections.get(section);
	}


	/**
	 *
	 * @param sSection The name of the section
	 * @param sKeyName The name of the keyname
	 * @param sKeyValue The value of the keyname
	 */
	public void setKey(String sSection, String sKeyName, String sKeyValue) {
		// Null names or values are ignored. Keys for a section that was never added are dropped,
		// so call addSection first.
		if ( ( null == sKeyName ) || (null == sKeyValue) )
			return ;
		HashMap lhmSectionKeys = null;
		lhmSectionKeys = (HashMap) lhmSections.get(sSection);

		if ( null != lhmSectionKeys ) {
			lhmSectionKeys.put(sKeyName,sKeyValue);
		}
	}

	/**
	 *
	 * @param sSection The name of the section
	 */
	public void deleteSection(String sSection) {
		lhmSections.remove(sSection);
	}

	/**
	 *
	 * @param sSection The name of the section
	 * @param sKeyName The name of the keyname
	 */
	public void deleteKey(String sSection, String sKeyName) {
		HashMap lhmSectionKeys = null;

		lhmSectionKeys = (HashMap) lhmSections.get(sSection);
		if ( null != lhmSectionKeys ) {
			lhmSectionKeys.remove(sKeyName);
		}
	}

	/**
	 *
	 * @param sSection The name of the section.
	 * @param sKeyName The name of the key name.
	 * @return  the value of the section key pair.
	 */
	public String getKeyValue(String sSection, String sKeyName) {
		HashMap lhmSectionKeys = null;

		lhmSectionKeys = (HashMap) lhmSections.get(sSection);
		if ( null == lhmSectionKeys )
			return null;

		return (String) lhmSectionKeys.get(sKeyName);
	}

	/**
	 *
	 * @param sSection The name of the section.
	 * @param sKeyName The name of the key name.
	 * @param defVal The value returned when the key is missing or not a number.
	 * @return  the value of the section key pair.
	 */
	public int getIntValue(String sSection, String sKeyName, int defVal) {
		HashMap lhmSectionKeys = null;

		lhmSectionKeys = (HashMap) lhmSections.get(sSection);
		if ( null == lhmSectionKeys )
			return defVal;

		String val = (String) lhmSectionKeys.get(sKeyName);

		if (val == null || val.length() == 0)
			return defVal;

		try
		{
			// Values outside the int range, or with a sign or spaces the parser rejects, also
			// yield defVal.
			return Integer.parseInt(val);
		}
		catch(NumberFormatException ex)
		{
			return defVal;
		}

	}

	/**
	 *
	 * @return  all sections.
	 */
	public String[] getAllSections() {
		Set set = lhmSections.keySet();
		return (String[]) set.toArray(new String[0]);
	}

	/**
	 *
	 * @return all section keys.
	 */
	public String[] getAllSectionKeys(String sSection) {
		HashMap lhmSectionKeys = null;

		lhmSectionKeys = (HashMap) lhmSections.get(sSection);
		// An unknown section gives null, not an empty array.
		if ( null == lhmSectionKeys )
			return null;

		Set set = lhmSectionKeys.keySet();
		return (String[]) set.toArray(new String[0]);
	}

	/**
	 *
	 * @param filename
	 */
	public void loadFromFile( String filename ) throws Exception {
		FileReader fileReader = new FileReader(filename);

		BufferedReader bufferedReader = new BufferedReader(fileReader);

		String sLine = "";
		String sSection = "";
		String sKeyName = "";
		String sKeyValue = "";

		try {
			while ((sLine = bufferedReader.readLine()) != null) {
				sLine = sLine.trim();

				if (sLine.startsWith("[")) {
					// A line starting with "[" but lacking "]" is skipped. The name is the text up
					// to the first "]", untrimmed, and the rest is ignored, e.g. "[db] x" gives
					// "db".
					if ( sLine.indexOf(']') == -1) continue;
					sSection = sLine.substring(1,sLine.indexOf(']'));
					addSection(sSection);
				} else {
					// Any line before the first header, even a blank one, creates a section named
					// "default", which writeToFile then emits.
					if ( sSection == "" ) {
						sSection = "default";
						addSection(sSection);
					}
					// Lines without "=", such as blanks and comments, carry no key.
					if ( sLine.indexOf('=') == -1) continue;
					// The split is at the first "=", so "a=b=c" gives key "a" and value "b=c".
					sKeyName = sLine.substring(0,sLine.indexOf('='));
					sKeyValue = sLine.substring(sLine.indexOf('=')+1);
					setKey(sSection,sKeyName.trim(),sKeyValue.trim());
				}
			}
		} finally {
			bufferedReader.close();
		}
	}

	/**
	 *
	 * @param filename
	 */
	public void writeToFile( String filename) throws IOException {
		FileWriter fileWriter = new FileWriter(filename);
		PrintWriter printWriter = new PrintWriter(fileWriter);
		// PrintWriter swallows IOExceptions, so checkError after close is the only signal that the
		// write failed.
		dump(printWriter);
		printWriter.close();
		if (printWriter.checkError())
			throw new IOException("Failed writing " + filename);
	}

	public void dumpToStdout() throws Exception {
		PrintWriter printWriter = new PrintWriter(System.out);
        // Not closed, since closing this writer would close System.out.
        dump(printWriter);
    }

    public void dump(PrintWriter printWriter)
    {
        Iterator sectionIterator = lhmSections.entrySet().iterator();
        while (sectionIterator.hasNext()) {
            Map.Entry sectionEntry = (Map.Entry) sectionIterator.next();
            printWriter.println("["+sectionEntry.getKey()+"]");
            Iterator keyIterator = ((HashMap)sectionEntry.getValue()).entrySet().iterator();
            while (keyIterator.hasNext()) {
                Map.Entry keyEntry = (Map.Entry) keyIterator.next();
                // Nothing is escaped. Leading or trailing spaces in a value are lost on reload
                // because loadFromFile trims them.
                printWriter.println(keyEntry.getKey()+"="+keyEntry.getValue());

            }
            printWriter.println("");
         }
         printWriter.flush();
    }

}
