package org.torlavex.bubblegum.client.gui.util;

import java.util.ArrayList;

/**
 * Contains several useful methods to adapt the strings into a representable data to be displayed
 * in bubble nodes or in the genesign forms
 * 
 */
public class StringUtil
{


    /**
     * Cuts a string into words to respect a max size for each word
     * @param string_to_cut the string to be cut
     * @param max_length the size max of each word
     * @return the string cut into an array list of strings, each string element is a substring <= max_length and is representable on the form to display it.
     */
    public static ArrayList<String> cutLongString(String string_to_cut, int max_length){
	// Pieces end just after the last space, or underscore, inside each max_length window, keeping
	// that separator. For example, "hello world foo" with max 8 gives "hello ", "world ", "foo".
	ArrayList<String> final_string = new ArrayList<String>();
	// Only strings shorter than max_length skip cutting. One exactly max_length long goes through
	// the loop and still comes out as one piece.
	if(string_to_cut.length() < max_length){ // Nothing to do, because we need to display it on the form
	    final_string.add(string_to_cut);
	}else{
	    int current_start_index = 0;
	    do{
		// Selects a working substring in the given string
		String current_substring = string_to_cut.substring(current_start_index, current_start_index+max_length);	
		// Retrieves the index of a " " into the substring
		int index = current_substring.lastIndexOf(" ");
		// If there is no " " into the string, try to get a "_"
		if(index < 0){
		    // An underscore is looked for only when the window has no space.
		    index = current_substring.lastIndexOf("_");
		}
		// If no "_" is found too, cut brutally the string
		if(index < 0){
		    // With no separator at all, the window is cut at a fixed width of max_length.
		    index = max_length - 1;
		}
		// Adds the found substring
		final_string.add(string_to_cut.substring(current_start_index, Math.min(string_to_cut.length(), current_start_index + index + 1)));
		// Prepares the current_start_index for the next substring
		current_start_index = current_start_index + index + 1;
	    }while(string_to_cut.length() - current_start_index > max_length);
	    // The last substring is added
	    if(string_to_cut.length() - current_start_index > 0){
		// The loop condition leaves at most max_length characters here.
		final_string.add(string_to_cut.substring(current_start_index));
	    }
	}
	return final_string;
    }
    
    /**
     * Cuts a string into words to respect a max size for each word. The cut are made using a separator
     * @param string_to_cut the string to be cut
     * @param max_length the size max of each word
     * @param intercal The string separator to insert
     * @return the string cut into a string, each substring <= max_length and is representable on the form to display it, and a separator inserted between them
     */
    public static String cutLongString(String string_to_cut, int max_length, String intercal){
	ArrayList<String> cut_string = cutLongString(string_to_cut, max_length);
	if(cut_string.size() > 1){
	    String final_string = "";
	    for(int i = 0; i < cut_string.size(); i++){
		// The separator goes between pieces only, never after the last one.
		final_string += cut_string.get(i);
		if(i < cut_string.size()-1){
		    final_string += intercal;
		}
	    }
	    return final_string;
	}
	// A single piece is returned as it is, with no separator.
	return cut_string.get(0);
    }
    
    

}
