package org.torlavex.bubblegum.server.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several static utilitary methods for string manipulation are written here
 * 
 *
 */
public class StringUtil {

	/**
	 * matches() requires the regex to cover the whole text, not just a substring, and the pattern
	 * is compiled on every call.
	 */
	public static boolean checkRegex(String text, String regex){
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);
		return m.matches(); 
	}

	public static String[] getRegexGroups(String text, String regex){
		// This returns null for null inputs, a non-matching text, or a regex without capturing
		// groups. Otherwise group 1 lands at index 0, and optional groups that did not take part
		// in the match are null entries.
		if(text == null){
			return null;
		}
		if(regex == null){
			return null;
		}
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);
		if((!m.matches()) || (m.groupCount()<1)){
			return null;
		}
		
		String[] groups = new String[m.groupCount()];
		for(int i=1; i<=m.groupCount(); i++){
			groups[i-1] = m.group(i);
		}
		return groups;
		
	}

	/**
	 * Replace a pattern inside a string by another string
	 * 
	 * @param text
	 * @param to_replace
	 * @param replacement
	 * @return
	 */
	public static String replaceString(String text, String to_replace, String replacement){
		if(text != null){
			// replaceAll treats to_replace as a regex and "$" in the replacement as a group
			// reference, so literal dots or dollars need escaping.
			return text.replaceAll(to_replace, replacement);
		}
		return null;
	}
	
	/**
	 * cuts a long string into a little one with a specified size and inserts some "\n"
	 * 
	 * @param long_string The string that you want to cut
	 * @param size_max Size maximum of the wished little string
	 * @return the little string
	 */
	public static String cutLongString(String long_string, int size_max){
		// Each break falls at the last space inside a size_max window, and that space is dropped.
		// For example, "ab cd ef" with size 5 gives "ab\ncd ef".
		String result = "";
		int start_index = 0;
		int end_index = size_max;
		
		while(end_index < long_string.length()){
			String current_piece = long_string.substring(start_index, end_index);
			int space_index = current_piece.lastIndexOf(" ");
			// A window with no space is cut at size_max, and no character is dropped.
			int skip = space_index < 0 ? 0 : 1;
			if(space_index < 0){space_index = size_max;}
			result = result + long_string.substring(start_index, start_index + space_index)+"\n";
			start_index = start_index + space_index + skip;
			end_index = start_index + size_max;
		}
		
		result = result + long_string.substring(start_index);
		
		return result;
	}

	/**
	 * Concatenates 2 Strings with a separator between.
	 * 
	 * @param name1 if empty or null, no concatenation
	 * @param name2 if empty or null, no concatenation
	 * @param separator will be used only if 2 non null/empty names given
	 * @return
	 */
	public static String concatString(String name1, String name2, String separator){
		String result = "";
		
		if(name1 != null && (!name1.isEmpty())){
			result = result + name1;
		}
		
		if(name2 != null && (!name2.isEmpty())){
			// The separator is added only when both parts are non-empty, so ("", "b", "-") gives
			// "b".
			if(!result.isEmpty()){
				result = result + separator;
			}
			result = result + name2;
		}
		
		return result;
	}

	/**
	 * Concatenate the given list of string in only one
	 * 
	 * @param list
	 * @return
	 */
    public static String concatStringList(List<String> list) {
    	StringBuffer buf = new StringBuffer("");
    	if(list != null){
            // Every line, the last included, is followed by "\n". A null list gives "".
            for (String line : list) {
                buf.append(line + "\n");
            }
    	}
        return buf.toString();
    }
	
	/**
	 * Tests if this string is void or null
	 * 
	 * @param str The String to test
	 * @return true if it is void or null, false else
	 */
	public static boolean isVoidorNull(String str){
		if((str == null) || (str.isEmpty())){return true;}
		return false;
	}
	
	public static boolean isVoidorNegative(Integer inte){
		if((inte == null) || (inte < 0)){return true;}
		return false;
	}
	
	public static boolean isVoidorNegative(Double doub){
		if((doub == null) || (doub < 0)){return true;}
		return false;
	}
}
