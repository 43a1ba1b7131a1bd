package org.torlavex.bubblegum.client.gui.util.preference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Local preference manager<br>
 * Intended to manage persistently some properties linked to a local configuration
 * such as paths to saving/loading directories and number of allowed processor cores.<br>
 * These properties are thus editable by the GUI.<br>
 */
public class PreferenceManager {

	/**
	 * Shared by the whole application; every method is static, so all frames read and write this
	 * single set.
	 */
	private static Properties preferences = new Properties();

	/**
	 * The directory holding preferences.txt. It is set by checkWorkingDir or importProperties,
	 * whichever ran last.
	 */
	private static File workingDir;

	/**
	 * Checks if the working directory exists<br>
	 * It is a directory called ".bubblegum" located in the user home path<br>
 	 * If it does not exist, tries to create it<br>
	 * Throws an exception if the home directory can not be located.
	 * 
	 * @throws Exception if the home directory does not exist
	 */
	public static void checkWorkingDir() throws Exception {

		String home = System.getProperty("user.home");
		File file;

		// Checks home's existence (should not fail)
		file = new File(home);
		if (!file.exists() || !file.isDirectory())
			throw new Exception("Error : Unable to locate home directory : "+home);

		// Checks if ".bubblegum" exists, and if not try to create it
		file = new File(file, ".bubblegum");
		if (!file.exists())
			file.mkdir();
		
		workingDir = file;

	}

	/**
	 * Tries to import properties from the properties file<br>
	 * If no properties file, do nothing<br>
	 * 
	 * @param working_dir  working directory absolute path
	 * @throws Exception
	 */
	public static void importProperties(File working_dir) throws Exception {

		// Overrides any directory chosen by checkWorkingDir, so later exports write here.
		workingDir = working_dir;

		// Gets the propertiesfile
		File properties_file = new File(workingDir, "preferences.txt");

		// Tries to load properties file
		preferences = new Properties();
		// With no file, preferences stays empty and getPreference returns null for every key, so
		// callers fall back on their own defaults.
		if (properties_file.exists() && properties_file.isFile()) {
			try (FileInputStream in_stream = new FileInputStream(properties_file)) {
				preferences.load(in_stream);
			} catch (FileNotFoundException e) {
				/* If no preferences.txt file : do nothing, keep null values */
			}
		}

	}

	/**
	 * Tries to export preferences to the properties file
	 * 
	 * @throws Exception
	 */
	public static void exportPreferences() throws Exception {

		// Gets the propertiesfile
		File properties_file = new File(workingDir, "preferences.txt");

		// Rewrites the whole file with every current entry, not only the changed ones.
		try (FileOutputStream out_stream = new FileOutputStream(properties_file)) {
			preferences.store(out_stream, "");
		}
	}
	
	/**
	 * Sets a preference property and exports it to the properties file
	 * 
	 * @param key  the preference key
	 * @param value  the preference value
	 */
	public static void setPreference(String key, String value) {
		setPreference(key, value, true);
	}

	/**
	 * Sets a preference property and optionally exports it to the properties file
	 * 
	 * @param key  the preference key
	 * @param value  the preference value
	 * @param export  whether to export preferences to the persistent properties file
	 */
	public static void setPreference(String key, String value, boolean export) {

		// Sets the properties
		if (key != null) {
			// Properties rejects null values, so a null value removes the key instead.
			if (value != null)
				preferences.setProperty(key, value);
			else
				preferences.remove(key);
		}

		// Updates the preference to the persistent properties file
		if (export) {
			// Failures are only printed, so setters never throw and the caller cannot tell whether
			// the file was written.
			try {
				PreferenceManager.exportPreferences();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the property value associated with a key
	 * 
	 * @param key  the preference key
	 * @return  the preference value
	 */
	public static String getPreference(String key) {
		// Null when the key is absent.
		return preferences.getProperty(key);
	}

}
