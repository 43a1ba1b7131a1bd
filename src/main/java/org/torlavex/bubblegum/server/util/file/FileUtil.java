package org.torlavex.bubblegum.server.util.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.torlavex.bubblegum.server.util.StringUtil;

public class FileUtil {

	public static String getCurrentDirectory(){
		String current_dir;
		File file = new File(".");
		// This falls back to user.dir when "." is not an existing directory.
		if(file.exists() && file.isDirectory()){
			current_dir = file.getAbsolutePath();
		}
		else{
			current_dir = System.getProperty("user.dir");
		}
		return current_dir;
	}
	
	/**
	 * Open a file to be read
	 * 
	 * @param path
	 * @return
	 * @throws FileNotFoundException
	 */
	public static BufferedReader openReadFile(String path) throws FileNotFoundException {

	    return new BufferedReader(new FileReader(path));
	}
	
	public static BufferedWriter openWriteFile(String path) throws Exception{
		return openWriteFile(path,"",false);
	}
	
	public static BufferedWriter openWriteFile(String path, String suffix) throws Exception{
		return openWriteFile(path,suffix,false);
	}
	
	public static BufferedWriter openWriteFile(String path, boolean append) throws Exception{
		return openWriteFile(path,"",append);
	}
	
	/**
	 * Open a file to be wrote on
	 * 
	 * @param path
	 * @param suffix can be used to add a suffix at the end of the file name : 'filename_suffix'
	 * @param append if true, an existing file will be append to.
	 * @return
	 * @throws Exception 
	 */
	public static BufferedWriter openWriteFile(String path, String suffix, boolean append) throws Exception{
	    
	    File output_file = new File(path);
	    
	    // The suffix goes after the whole name, so "out.txt" with suffix "a" becomes "out.txt_a",
	    // not "out_a.txt".
	    if(!suffix.isEmpty()){
	    	output_file = new File(output_file.getParentFile(),output_file.getName()+"_"+suffix);
	    }
	    
	    try {
	    	return new BufferedWriter(new FileWriter(output_file.getAbsolutePath(),append));
		} catch (FileNotFoundException e) {
	    	// The rethrown exception carries only the absolute path in its message. The original
	    	// exception is not attached as the cause.
	    	throw new FileNotFoundException("FileUtil.openWriteFile: Unable to create write file : "+output_file.getAbsolutePath());
			
		}
	}

	
	public static void saveLineToFile(BufferedWriter buffwriter, String text) throws IOException{
		// This always writes "\n" whatever the platform, and flushes after each line.
		buffwriter.write(text+"\n");
		buffwriter.flush();
	}
	
	
	/**
	 * Gets a file list for a directory path. The sort is done by alphabetical order.
	 * The extension is given as a regexp example : png|jpg
	 * 
	 * This method browse recursively all the subdirs
	 * 
	 * @param directory_path
	 * @param extension
	 * @return
	 */
	public static File[] getRecursiveFileList(String directory_path, String extension){
		
		// get all files in this dir
		File[] result = FileUtil.getFileList(directory_path, extension);

		// get all dir for this dir
		File[] subdirs = FileUtil.getDirList(directory_path);
		
		// for each dir in this dir
		if(subdirs != null){
			// The result lists this directory's own files first, then each subdirectory's files in
			// sorted directory order, depth first. The combined list is not re-sorted.
			for(File subdir : subdirs){
				// browse it recursively
				// get all subdir file
				File[] subfiles = FileUtil.getRecursiveFileList(subdir.getAbsolutePath(),extension);
				// concat with previous result
				if(subfiles != null && subfiles.length>0){
					// concatenateArrays requires both arrays to be non-null.
					result = FileUtil.concatenateArrays(result, subfiles);
				}
			}			
		}
		
		return result;
	}
	
	
	/**
	 * Gets a file list for a directory path. The sort is done by alphabetical order.
	 * The extension is given as a regexp example : png|jpg
	 * 
	 * @param directory_path
	 * @param extension, for example A|B|C
	 * @return
	 */
	public static File[] getFileList(String directory_path, String extension) {
	    
		final Pattern pattern = Pattern.compile(extension);
	    
	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	        	// apply the regexp extension
	        	// the minimum for a filename to pass is : z.e
	        	// which means extension must not be null
	        	int index = name.indexOf(".");
	        	if(index>=0 && index<name.length()-1){
		        	String name_extension = name.substring(index+1);
		            Matcher m = pattern.matcher(name_extension);
		            return m.matches();
	        	}
	        	else{
	        		return false;
	        	}
	        }
	    };

	    File directory = new File(directory_path);
	    File[] children = directory.listFiles(filter);
	    // listFiles returns null when the path is not a directory or cannot be read, and that null
	    // is passed on to the caller. Sorting is skipped for zero or one entry.
	    if(children != null && children.length>1){
	    	Arrays.sort(children, new FilePathComparator());
	    }
	    return children;
	}
	
	/**
	 * Gets the list of all entries of a directory path. The sort is done by alphabetical order.
	 * 
	 * @param directory_path
	 * @return
	 */
	public static File[] getFileList(String directory_path) {
	    
		File directory = new File(directory_path);
	    File[] children = directory.listFiles();
	    if(children != null && children.length>1){
	    	Arrays.sort(children, new FilePathComparator());
	    }
	    return children;
	}
	
	
	public static File[] getFileListMatchingRegex(String directory_path, String regex) {
	    
		final Pattern pattern = Pattern.compile(regex);
	    
	    FilenameFilter filter = new FilenameFilter() {
	    	public boolean accept(File dir, String name) {
	        	
	        	// apply the regexp to the whole file name
	        	Matcher m = pattern.matcher(name);
	            // The pattern must match the entire file name, extension included.
	            return m.matches();

	        }
	    };

	    File directory = new File(directory_path);
	    File[] children = directory.listFiles(filter);
	    if(children != null && children.length>1){
	    	Arrays.sort(children, new FilePathComparator());
	    }
	    return children;
	}
	
	
	/**
	 * Gets a directory list for a directory path. The sort is done by alphabetical order. The only directories are kept.
	 * 
	 * @param directory_path
	 * @return
	 */
	public static File[] getDirList(String directory_path) {
	    
	    File directory = new File(directory_path);
	    
	    FileFilter fileFilter = new FileFilter() {
		    public boolean accept(File file) {
		        return file.isDirectory();
		    }
		};
		
	    File[] dirs = directory.listFiles(fileFilter);
	    if(dirs != null && dirs.length>1){
	    	Arrays.sort(dirs, new FilePathComparator());
	    }
	    
	    return dirs;
	}
	
	public static File[] getDirList(String directory_path, final String regex) {
	    
	    File directory = new File(directory_path);
	    
	    FileFilter fileFilter = new FileFilter() {
		    public boolean accept(File file) {
		        if(file.isDirectory()){
		        	// Only directories whose whole name matches are kept, and the regex is
		        	// recompiled for each entry.
		        	return StringUtil.checkRegex(file.getName(), regex);	
		        }
		        else{
		        	return false;
		        }
		    }
		};
		
	    File[] dirs = directory.listFiles(fileFilter);
	    if(dirs != null && dirs.length>1){
	    	Arrays.sort(dirs, new FilePathComparator());
	    }
	    
	    return dirs;
	}
	

	/**
	 * Test is a directory contains at least one file
	 * 
	 * @param dir
	 * @return true if there is at least one file, false if it is void or not a directory
	 */
	public static boolean containsFiles(File dir){
		// test if it is a dir
		if(dir.isDirectory()){
			File[] file_list = dir.listFiles();
			if(file_list != null){
				for(File file : file_list){
					// as soon as there is a file, we stop and answer "yes"
					if(file.isFile()){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Rename a file
	 * 
	 * @param origin_file The file to be renamed
	 * @param destination_file The target file
	 * @return
	 */
	public static boolean renameFile(File origin_file, File destination_file){
		// test if dest exist
		if(destination_file.exists()){
			return false;
		}
		
			// rename
			origin_file.renameTo(destination_file);
			// test if ok
			if(destination_file.exists() && destination_file.isFile()){
				return true;
			}
			else{
				return false;
			}
	}
	
	/**
	 * Copy a file
	 * 
	 * @param fromFileName
	 * @param toFileName
	 * @return the destination file
	 * @throws IOException
	 */
	public static File copy(String fromFileName, String toFileName) throws IOException {
	    File from_file = new File(fromFileName);
	    File to_file = new File(toFileName);
	 
	    if (!from_file.exists())
	      throw new IOException("FileUtil.copy: no such source file: "
	          + fromFileName);
	    if (!from_file.isFile())
	      throw new IOException("FileUtil.copy: can't copy directory: "
	          + fromFileName);
	    if (!from_file.canRead())
	      throw new IOException("FileUtil.copy: source file is unreadable: "
	          + fromFileName);
	 
	    // If the destination is a directory, the copy goes inside it under the source's name.
	    if (to_file.isDirectory())
	      to_file = new File(to_file, from_file.getName());
	    if (to_file.exists()) {
	      throw new IOException("FileUtil.copy: destination file already exists : " + toFileName);
	    }
	    
	    String parent = to_file.getParent();
	    // A destination without a parent is checked against user.dir.
	    if (parent == null)
	      parent = System.getProperty("user.dir");
	    File dir = new File(parent);
	    if (!dir.exists())
	      throw new IOException("FileUtil.copy: destination directory doesn't exist: "
	          + parent);
	    if (dir.isFile())
	      throw new IOException("FileUtil.copy: destination is not a directory: "
	          + parent);
	    if (!dir.canWrite())
	      throw new IOException("FileUtil.copy: destination directory is unwriteable: "
	          + parent);
	 
	    FileInputStream from = null;
	    FileOutputStream to = null;
	    try {
	      from = new FileInputStream(from_file);
	      to = new FileOutputStream(to_file);
	      byte[] buffer = new byte[4096];
	      int bytesRead;
	 
	      while ((bytesRead = from.read(buffer)) != -1)
	        to.write(buffer, 0, bytesRead); // write
	    } finally {
	      // Close failures are ignored here so they do not replace an exception thrown while
	      // copying. A copy that fails midway can leave a partial destination file.
	      if (from != null)
	        try {
	          from.close();
	        } catch (IOException e) {
	        	;
	        }
	      if (to != null)
	        try {
	          to.close();
	        } catch (IOException e) {
	        	;
	        }
	    }
	    
	    return to_file;
	  }
	
	public static boolean checkMD5(File file, String md5){
		try{
			byte[] new_md5 = createMD5Checksum(file.getAbsolutePath());
		    // md5 is compared with the raw digest bytes decoded in the default charset, so it must
		    // be given in that same form. Any exception gives false.
		    return md5.equals(new String(new_md5));
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Generates the MD5 checksum of the given file.
	 * 
	 * 
	 * @param filename
	 * @return the MD5 checksum for the given file.
	 * @throws Exception
	 */
	public static byte[] createMD5Checksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);

		byte[] buffer = new byte[1024];
		MessageDigest digest = MessageDigest.getInstance("MD5");
		int numRead;

		do {
		numRead = fis.read(buffer);
		// A read of 0 bytes adds nothing, and only -1 ends the loop.
		if (numRead > 0) {
		digest.update(buffer, 0, numRead);
		}
		} while (numRead != -1);

		fis.close();
		return digest.digest();
	}
	
	/**
	 * Remove empty folders (null or without any files) in a hierarchy upside from a starting folder.
	 * 
	 * @param start_folder Stops at the first not empty folder whereas removing upside hierarchy
	 */
	public static void removeEmptyFolderHierarchy(File start_folder){
		// go up to root hierarchy
		while(start_folder != null){
			// remove folder if empty
			if(start_folder.exists() && start_folder.isDirectory()){
				String[] file_list = start_folder.list();
				// A null listing is treated as empty. If delete fails, the parent still contains
				// the folder, so the loop stops there.
				if(file_list == null || file_list.length == 0){
					start_folder.delete();
					start_folder = start_folder.getParentFile();
				}
				else{
					start_folder = null;// stop
				}
			}
			else{
				start_folder = null;// stop : not an existing folder
			}
		}
	}
	
	private static File[] concatenateArrays(File[] array1, File[] array2){
		File[] result;
		
		// Order is preserved, with array1's entries followed by array2's.
		result = new File[array1.length+array2.length];
		for(int i=0; i<array1.length; i++){
			result[i]=array1[i];
		}
		for(int i=0; i<array2.length; i++){
			result[array1.length+i]=array2[i];
		}
		
		return result;
	}
}
