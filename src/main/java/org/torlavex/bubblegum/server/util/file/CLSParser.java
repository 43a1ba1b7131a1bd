package org.torlavex.bubblegum.server.util.file;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

public class CLSParser {
	
	/**
	 * 
	 * @param cls_file_path
	 * @param classList The list of class will go here
	 * @return The number of sample
	 * @throws BubbleGumException 
	 */
	public static int readClasses(String cls_file_path, ArrayList<String> classList) throws BubbleGumException{
		
		try (BufferedReader cls_buff = FileUtil.openReadFile(cls_file_path)) {
			boolean found_quantities = false;
			int class_number = 0;
			int sample_number = 0;
			
			String line;
			
			// find the line giving the sample and class numbers
			while(!found_quantities && (line = cls_buff.readLine())!=null){
				StringTokenizer tokenizer = new StringTokenizer(line, " \t");
				if(tokenizer.countTokens()==3){
					try{
						sample_number = Integer.valueOf(tokenizer.nextToken());
						class_number = Integer.valueOf(tokenizer.nextToken());
						int one_number = Integer.valueOf(tokenizer.nextToken());
						// A numeric triple whose third value is not 1 aborts the parse instead of
						// being skipped like a non-numeric line.
						if(one_number != 1){
							throw new Exception("The line declaring the number of sample and class does not end with '1'.");
						}
						found_quantities = true;
					} catch(java.lang.NumberFormatException nfe){
						// it doesn't matter : the line is not the good one
						// so let's continue with the next line
						found_quantities = false;
					} catch(Exception e){
						// This catch comes after the NumberFormatException one, so only the
						// third-value check ends up here.
						throw new BubbleGumException(e,"CLS_FILE_BAD_QUANTITIES_FORMAT");
					}
				}
			}
			if(!found_quantities){
				throw new BubbleGumException(new Exception("CLS file format error : no declaration of sample and class numbers."),"CLS_FILE_NO_QUANTITIES");
			}
			
			// find class names
			ArrayList<String> class_names = null;
			// Reading continues from the line after the counts, so the class names must appear
			// after them.
			while(class_names == null && (line = cls_buff.readLine())!=null){
				// check for comments
				if(line.startsWith("#")){
					StringTokenizer tokenizer = new StringTokenizer(line, " \t");
					// The line needs "#" as a separate first token plus at least two names. A line
					// such as "#A B" or "# A" is skipped.
					if(tokenizer.countTokens() > 2){
						String token = tokenizer.nextToken();
						if("#".compareTo(token) == 0){
							// read the class names and check the number
							class_names = new ArrayList<String>();
							while(tokenizer.hasMoreTokens()){
								// intern() makes equal class names share a single String instance.
								String current_class_name = tokenizer.nextToken().intern();
								// check that this class name is allowed : it must not contain ","
								if(current_class_name.contains(",")){
									throw new BubbleGumException(new Exception("A class name contains a forbidden character (comma) : "+current_class_name),"GSEA_OPTION_ERROR_COMMA_NOT_ALLOWED");
								}
								class_names.add(current_class_name);
							}
							// The number of names must equal the declared class count. For
							// example, "# A B" requires a class count of 2.
							if(class_names.size() != class_number){
								// doesn't fit with the quantities
								throw new BubbleGumException(new Exception("CLS file format error : declared number of classes does not match the number of classes found : "+class_names.size()+" != "+class_number),"CLS_FILE_BAD_CLASSES_NUMBER");
							}
						} // end of : if(token == "#")
						// else : it is not the line we search so let's continue the loop
						
					} // end of : if(tokenizer.countTokens() > 2)
					
				} // end of : if(line.startsWith("#"))
				
			}
			if(class_names == null){
				throw new BubbleGumException(new Exception("CLS file format error : no class names line."),"CLS_FILE_NO_CLASS_NAMES");
			}
			
			// set the answer
			classList.addAll(class_names);
			
			// This returns the declared sample count, which is not compared with anything in this
			// method.
			return sample_number;
			
		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "CLS_FILE_NOT_FOUND");
			
		} catch (IOException e) {
			throw new BubbleGumException(e, "CLS_FILE_IO_ERROR");
		}
		
	}

}
