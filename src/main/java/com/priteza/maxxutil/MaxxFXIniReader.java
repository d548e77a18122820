package com.priteza.maxxutil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Minimal INI parser that keeps each [section] as a Properties map keyed by the trimmed section
 * name.
 */
public class MaxxFXIniReader
{
	private Map<String, Properties> mSections;
	private Properties properties;

	public MaxxFXIniReader( String filename ) throws IOException
	{
		// Built from a file path, the sections are held in a Hashtable. The stream constructor
		// uses a HashMap. Neither accepts duplicate section names: the last one wins.
		mSections = new Hashtable<String, Properties>();
		BufferedReader reader = new BufferedReader( new FileReader( filename ) );
		read( reader );
		reader.close();
	}
	
	public MaxxFXIniReader( InputStream  inputStream ) throws IOException
	{
		mSections = new HashMap<String, Properties>();
		// The stream is closed here once parsing finishes, so callers must not reuse it.
		BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
		read( reader );
		reader.close();
	}

	/**
	 * Parses the ini file.
	 *
	 * @param reader the reader
	 * 
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void read(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			parseLine(line);
		}
	}

	/**
	 * Parses the single line.
	 *
	 * @param line the line, readed from the ini file
	 */
	private void parseLine(String line)
	{
		line = line.trim();
		// Only whole-line comments are recognised. A ';' after a value stays part of that value.
		if (line.startsWith(";") || line.startsWith("#")) { // comment
			return;
		}
		// A later section with the same name replaces the earlier one, and the earlier keys are
		// lost.
		if (line.matches("\\[.*\\]")) { // [Section Name]
			String sectionName = line.replaceFirst("\\[(.*)\\]", "$1").trim();
			properties = new Properties();
			mSections.put(sectionName, properties);
		} else if (line.matches(".*=.*")) { // variable=value
			// Key=value lines that appear before the first section header are dropped.
			if (properties != null) {
				// The split is on the first '=', so a value may itself contain '='. For example,
				// "a=b=c" gives key "a" and value "b=c".
				int i = line.indexOf('=');
				String name = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				properties.setProperty(name, value);
			}
		}
	}

	/**
	 * Returns the value for given section and key, or the default value when
	 * given section or key do not exist.
	 */
	public String getValue(String sectionName, String key, String defaultValue) {
		Properties section = mSections.get(sectionName);
		if (section != null) {
			return section.getProperty(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Returns Properties object for given section, if does not exists, then an
	 * empty Properties object is returned.
	 */
	public Properties getProperties( String sectionName )
	{
		// Returns a new empty object for a missing section, so writes to it are not kept.
		Properties section = mSections.get( sectionName );
		return ( section == null ) ? new Properties() : section;
	}

	/**
	 * Returns all sections as an Map object.
	 */
	public Map<String, Properties> getSections()
	{
		// This is the live map, so changes made by the caller affect later lookups.
		return mSections;
	}
}
