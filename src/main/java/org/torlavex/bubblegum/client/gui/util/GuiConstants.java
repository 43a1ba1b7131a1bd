package org.torlavex.bubblegum.client.gui.util;

import java.awt.Color;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shared GUI constants. Notification types rank by severity, 0 message, 1 warning, 2 error, each
 * with its frame color. Sizes are in pixels: a column is 50 + 5 = 55, leaving 5 pixels around each
 * bubble image.
 */
public class GuiConstants
{

    /**
     * The name of the GeneSign module
     */
    public static final String TITLE_GENESIGN = "GeneSign";
	
    /**
     *  The id of the GeneSign module
     */
    public static final int GENESIGN_MODULE = 0;

    /**
     * The name of the BubbleMap module
     */
    public static final String TITLE_BUBBLEMAP = "BubbleMap";
	
    /**
     * The id of the BubbleMap module
     */
    public static final int BUBBLEMAP_MODULE = 1;

	
    /**
     * The notification type for errors.
     */
    public static final int NOTIFICATION_ERROR = 2;

	
    /**
     * The color set for frames which show errors
     */
    public static final Color NOTIFICATION_ERROR_BGCOLOR = Color.RED;

	
    /**
     * The notification type for warning.
     */
    public static final int NOTIFICATION_WARNING = 1;

	
    /**
     * The color set for frames which show warnings
     */
    public static final Color NOTIFICATION_WARNING_BGCOLOR = Color.ORANGE;

	
    /**
     * The notification type for messages.
     */
    public static final int NOTIFICATION_MESSAGE = 0;

	
    /**
     * The color set for frames which show messages
     */
    public static final Color NOTIFICATION_MESSAGE_BGCOLOR = Color.GREEN;
    
    
    /**
     * The size (in pixels) of the bubble icons to be displayed 
     * in the bubble map
     */
    public static final int BUBBLE_IMAGE_SIZE = 50;

    /**
     * The size (in pixels) of a column in the edition panels of the GSEA models
     */
    public static final int BUBBLE_COLUMN_SIZE = BUBBLE_IMAGE_SIZE + 5;

    /**
     * The minimal size of the GSEA model
     */
    public static final int MINIMAL_COLUMN_SIZE = 2;
	

    /**
     * The minimal size of the GSEA model
     */
    public static final int MINIMAL_ROW_SIZE = 2;

    

    /**
     * The default screen height (in pixels) of the image generated for snapshots
     */
    public static final int IMAGE_DEFAULT_HEIGHT = 600;

    /**
     * The default screen width (in pixels) of the image generated for snapshots
     */
    public static final int IMAGE_DEFAULT_WIDTH = 800;
	

    /**
     * The possible format file for the image files.
     * SVG is a vectorial format
     */
    public static final String IMAGE_FORMAT_SVG = "SVG";

    /**
     * The possible format file for the image files.
     * PNG is a rastered image format
     */
    public static final String IMAGE_FORMAT_PNG = "PNG";
	
    /**
     * The possible format file for the image files.
     * JPG is a rastered image format
     */
    public static final String IMAGE_FORMAT_JPG = "JPG";
	
    /**
     * The possible format file for the image files.
     * JPEG is a rastered image format
     */
    public static final String IMAGE_FORMAT_JPEG = "JPEG";
    
	

    /**
     * The vectorial format for the image saving
     */
    public static final ArrayList<String> IMAGE_FORMAT_VECTOR = new ArrayList<String>();
    static{
        // The list object is final but its contents are not, so code elsewhere can add formats
        // after class load. At load it holds only SVG.
        IMAGE_FORMAT_VECTOR.add(IMAGE_FORMAT_SVG);
    }

    /**
     * The rastered format for image saving
     */
    public static final ArrayList<String> IMAGE_FORMAT_RASTERED = new ArrayList<String>();
    static{
        // At load this list holds only PNG.
        IMAGE_FORMAT_RASTERED.add(IMAGE_FORMAT_PNG);
    }
    

    /**
     * The url to access help
     */
    public static URL HELP_PAGE_URL = null;
    

    /**
     * The name of the properties file that the user can use to set default values
     * for some fields (like number of cores to use, default FDR, ...)
     * 
     * This file is a textual file. Each field is associated with a key and with a value
     * and the user can modify the values with the constants defined after this one
     */
    public static final String USER_PREFERENCES_FILE = "preferences.txt";

    /**
     * The constant key for which the associated value is the maximum of CPU core
     * the method should use to perform the deconvolutions and internal shuffling
     */
    public static final String PREFERENCES_MAX_CPU_CORES = "MaxCPUCores";

    /**
     * The constant key for which the associated value is the default permutation number
     */
    public static final String PREFERENCES_PERMUTATION_NUMBER = "PermutationNumber";

    /**
     * The constant key for which the associated value is the maximal FDR score
     * accepted by default. All bubbles that don't match this criterion will be
     * automatically white
     */
    public static final String PREFERENCES_MAX_FDR = "DefaultMaxFDR";

    /**
     * The constant key for which the associated value is the folder in which the
     * model saves should be loaded by default
     */
    public static final String PREFERENCE_LOAD_FOLDER = "LoadFolder";

    /**
     * The constant key for which the associated value is the folder in which the
     * models should be saved by default
     */
    public static final String PREFERENCE_SAVE_FOLDER = "SaveFolder";
    

    // Initializes the url for help
    static{
    
        // Static blocks run in text order, so HELP_PAGE_URL stays null until this block runs. The
        // field cannot be final because it is assigned in both the try and the catch.
        try {
	    // The literal uses the http protocol, which every Java runtime handles, so parsing
	    // succeeds and the catch leaves the field null.
	    GuiConstants.HELP_PAGE_URL = new URL("http://www.help-site.example/applications/index.html");
        } catch (MalformedURLException e) {
	    // Won't be reached
	    GuiConstants.HELP_PAGE_URL = null;
        }
	
    }
    
}
