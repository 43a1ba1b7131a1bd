package org.torlavex.bubblegum.client.gui.notification;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class allows to translate the english expressions of several languages
 * 
 */
public class TranslationManager
{


    /**
     * The unique instance of the translation manager
     */
    private static TranslationManager manager = null;
	

    /**
     * The properties that allows the translation manager to translate english
     * into other languages
     */
    private Properties translationProperties;

    /**
     * The current language of the translation
     * 
     * Initialized and set to British by default
     */
    private String language = "UK";
	

    /**
     * Initializes the translation manager
     *
     */
    private TranslationManager()
    {
		
        // The table is loaded here from the file for the language set at that moment, which is
        // "UK" since the field initializer runs before this body; setLanguage loads it again.
        loadTranslations();
    }

    /**
     * Loads the table from the file of the current language
     */
    private void loadTranslations()
    {
        try {          
			
            // Properties to load
            translationProperties = new Properties();

            // Loads the properties
            InputStream in_stream = getClass().getClassLoader().getResourceAsStream("org/torlavex/bubblegum/client/gui/resources/keyTranslate_"+language);
            translationProperties.load(in_stream);
            in_stream.close();
            
        } catch (FileNotFoundException e) {
            // On a read failure the trace is printed and the table stays empty or partly filled,
            // so translate falls back to returning keys unchanged.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		
    }
	
    
    /**
     * Returns the single instance of the TranslationManager
     * 
     * If null, creates a new TranslationManager
     * 
     * @return The single TranslationManager instance
     */
    public static TranslationManager getManager()
    {
	
        // Created on the first call; every later call returns that same instance.
        if (manager == null) {
	    
            manager = new TranslationManager();
			
        }
		
        return manager;
		
    }
	
	
    /**
     * Returns the corresponding value of the given key in the defined language
     *
     * Returns the key itself if it doesn't exist
     * @param in_key The key to translate
     * @return The translation
     */
    public String translate(String in_key)
    {
	
        String out = translationProperties.getProperty(in_key);
		
        // If no translation is found, returns the original parameter
        if (out == null) {
	    
            // A missing key is shown as the key text itself rather than as null.
            return in_key;
			
        }
		
        return out;
		
    }
	
	
    /**
     * Defines the language the translation manager translate into
     *
     * @param lang The language to translate into
     */
    public void setLanguage(String lang)
    {
	
        this.language = lang;
		
        // Reloads the table from the file of the new language, as the constructor does.
        loadTranslations();
		
    }
	
}
