/*
 * Writes timestamped messages to bubblegum.log in a .bubblegum folder under the user's home
 * directory, each followed by an optional stack trace and a separator line. State lives in two
 * static fields: initialize sets them, log calls initialize lazily when no stream exists yet, and
 * closeLog closes the stream.
 */
package org.torlavex.bubblegum.server.util.log;

import java.io.File;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class LogManager {
	private static File logFile = null;
	private static PrintStream fileStream = null;
	
	public static File getLogFile(){
		return logFile;
	}
	
	public static void initialize() throws Exception{
		String home = System.getProperty("user.home");
		File file = new File(home);
		if (file.exists() && file.isDirectory()) {
			file = new File(file,".bubblegum");
			if(!file.exists()){
				file.mkdir();
			}
			logFile = new File(file,"bubblegum.log");
			// Each initialize keeps only one prior run: an existing log is copied to a _back.log
			// file, replacing any older backup, before a new empty log is started.
			if(logFile.exists()){
				File backlogfile = new File(logFile.getAbsolutePath() + "_back.log");
				if(backlogfile.exists()){
					backlogfile.delete();
				}
				FileUtils.copyFile(logFile, backlogfile);
				logFile.delete();
			}
			logFile.createNewFile();
			fileStream = new PrintStream(logFile);
		}
		else{
			throw new Exception("Error : Unable to locate home directory : "+home);
		}
	}
	public static void log(String message, Exception exception) {
		if (fileStream == null) {
			System.out.println(message);
			try {
				initialize();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		fileStream.println(new Timestamp(new Date().getTime()) + ":" + message
				+ "\n");
		if(exception!=null) {
			exception.printStackTrace(fileStream);
		}
		fileStream.println("-------------------------------------------------\n");
		fileStream.flush();
	}
	
	public static void log(String message){
		log(message,null);
	}
	
	public static void closeLog(){
		if(fileStream!=null){
			fileStream.close();
		}
	}
}
