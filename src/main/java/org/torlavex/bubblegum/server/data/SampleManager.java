/*
 * Loads expression data from a GCT file and class assignments from a CLS file, and serves samples
 * grouped by class. buildSamples must run first: it hands parsing to GCTParser, which fills the
 * sample map and the ordered sample and probe ID lists, and then sets isGCTReady.
 * buildSampleClasses reads the CLS file, checks its declared counts against the GCT sample names,
 * creates one SampleClass per class name, assigns samples to classes by column position, and sets
 * areDataReady on success. clone builds a new manager with new collections that share the same
 * sample and class objects.
 */
package org.torlavex.bubblegum.server.data;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.file.FileUtil;
import org.torlavex.bubblegum.server.util.file.GCTParser;

public class SampleManager {

	private String sourceFileGCT;
	private String sourceFileCLS;
	
	/**
	 * Samples by sample ID, filled by GCTParser in buildSamples.
	 */
	private HashMap<String, Sample> sampleMap;
	
	/**
	 * Maps class name to SampleClass; it is replaced each time buildSampleClasses gets past a
	 * valid class-names line.
	 */
	private HashMap<String, SampleClass> sampleClassMap;

	// Keep the original order of the samples and initial probe list from the GCT file
	private ArrayList<String> sampleIDList;
	private ArrayList<String> initialProbeIDList;
	
	// Those values can be modified (can be less than the initial list with filtering)
	private ArrayList<String> probeIDList;

	/**
	 * Set only after GCTParser.importGCT returns without throwing; buildSampleClasses refuses to
	 * run while it is false.
	 */
	private boolean isGCTReady;
	
	/**
	 * True only after buildSampleClasses has read the CLS file through without an exception.
	 */
	private boolean areDataReady;

	public SampleManager() {
		
		resetManager();
	}
	
	/**
	 * Replaces every collection with a new empty one and clears both readiness flags; the source
	 * file paths keep their old values.
	 */
	public void resetManager() {
		
		sampleMap = new HashMap<String, Sample>();
		sampleClassMap = new HashMap<String, SampleClass>();
		sampleIDList = new ArrayList<String>();
		initialProbeIDList = new ArrayList<String>();
		probeIDList = new ArrayList<String>();
		isGCTReady = false;
		areDataReady = false;
	}
	
	/**
	 * Updates each sample's linear values for every ID in the current, possibly filtered, probe
	 * list. A probe ID missing from a sample makes this throw, and samples already processed stay
	 * updated.
	 */
	public void computeProbeLinearValues(boolean data_are_logged) throws BubbleGumException {
		
		Iterator<Sample> iterator = sampleMap.values().iterator();
		while (iterator.hasNext()) {
			Sample current_sample = iterator.next();

			for (int i = 0; i < probeIDList.size(); i++) {			
				
				current_sample.setProbeLinearValue(probeIDList.get(i), data_are_logged);				
			}
		}
	}
	
	public String getSourceFileGCT() {
		return sourceFileGCT;
	}
	
	public String getSourceFileCLS() {
		return sourceFileCLS;
	}
	
	public HashMap<String, SampleClass> getSampleClassMap() {
		return sampleClassMap;
	}
	
	/**
	 * Returns the class names in natural String order, independent of the hash map's order; for
	 * example, classes "B" and "A" give [A, B].
	 */
	public String[] getClassList() {
		
		Set<String> set = sampleClassMap.keySet();
		String[] result = set.toArray(new String[set.size()]);
		Arrays.sort(result);
		
		return result;
	}
	
	public HashMap<String, Sample> getSampleMap() {
		return sampleMap;
	}
	
	public ArrayList<String> getSampleIDList() {
		return sampleIDList;
	}
	
	public ArrayList<String> getInitialProbeIDList() {
		return initialProbeIDList;
	}	
	
	public synchronized ArrayList<String> getProbeIDList() {
		return probeIDList;
	}
	
	/**
	 * Returns the probe ID list itself, the same object that getProbeIDList returns.
	 */
	public ArrayList<String> signatureClassList() {
		return probeIDList;
	}
	
	public boolean areDataReady() {
		return areDataReady;
	}

	/**
	 * Samples are appended in the order of class_list and, within one class, in hash map order. A
	 * class named twice contributes its samples twice, and a null class_list gives an empty list.
	 */
	public synchronized ArrayList<Sample> getSamples(String[] class_list) {

		ArrayList<Sample> result = new ArrayList<Sample>();
		
		if (class_list != null) {

			// cumulate the samples of all the classes
			for (int i = 0; i < class_list.length; i++) {
				SampleClass current_class = sampleClassMap.get(class_list[i]);
				Collection<Sample> current_samples = current_class
						.getSamples();
				if (current_samples != null) {
					result.addAll(current_samples);
				}
			}
		}
		
		return result;
	}
	
	public ArrayList<Sample> getSamples(String one_class) {
		String[] class_list = new String[1];
		class_list[0] = one_class;

		return getSamples(class_list);
	}
	
	public ArrayList<String> buildSamples(String input_file) throws BubbleGumException {
		
		// The flag is cleared and the collections are replaced before parsing, so if importGCT
		// throws, the manager keeps whatever the parser put into the new collections and
		// buildSampleClasses will refuse to run.
		isGCTReady = false;

		sampleIDList = new ArrayList<String>();
		sampleMap = new HashMap<String, Sample>();
		initialProbeIDList = new ArrayList<String>();
		probeIDList = new ArrayList<String>();

		// the parser fills the sample map and the ID lists, and returns the sample names in file order
		ArrayList<String> sample_names = GCTParser.importGCT(input_file, sampleIDList, sampleMap, initialProbeIDList, probeIDList);
		
		isGCTReady = true;	
		
		sourceFileGCT = input_file;
		
		return sample_names;
	}

	public void buildSampleClasses(String input_file, ArrayList<String> sample_names) throws BubbleGumException {

		if (!isGCTReady) {
			throw new BubbleGumException(
					new Exception(
							"GCT data error : a GCT file was not loaded before this CLS file."),
					"CLS_FILE_NO_GCT_FILE_LOADED");
		}

		areDataReady = false;
		
		// The reader is closed on every exit. The file is read in one forward pass, so the
		// quantities line, the class-names line and the assignment lines must appear in that
		// order.
		try (BufferedReader cls_buff = FileUtil.openReadFile(input_file)) {
			sourceFileCLS = input_file;

			boolean found_quantities = false;
			int class_number = 0;
			int sample_number = 0;
			String line;
			// looking for CLS properties
			while (found_quantities == false && (line = cls_buff.readLine()) != null) {

				// A quantities line has exactly three integer tokens, "samples classes 1"; for
				// example, "4 2 1" declares 4 samples in 2 classes. A three-token line with any
				// non-integer token is skipped.
				StringTokenizer tokenizer = new StringTokenizer(line, " \t");
				if (tokenizer.countTokens() == 3) {
					// maybe the 'quantities' line
					try {

						// maybe the sample number - can raise exception
						sample_number = Integer.valueOf(tokenizer.nextToken());

						// maybe the class number - can raise exception
						class_number = Integer.valueOf(tokenizer.nextToken());

						// this one should be 1
						int one_number = Integer.valueOf(tokenizer.nextToken());
						// Three integers whose last one is not 1 are treated as a malformed
						// quantities line and end parsing with CLS_FILE_BAD_QUANTITIES_FORMAT
						// rather than being skipped.
						if (one_number != 1) {
							throw new Exception(
									"The line declaring the number of sample and class does not end with '1'.");
						} else {
							found_quantities = true;
						}
					} catch (NumberFormatException nfe) {
						// these are not numbers !
						found_quantities = false;
					} catch (Exception e) {
						throw new BubbleGumException(e,
								"CLS_FILE_BAD_QUANTITIES_FORMAT");
					}
				}
			}

			if (!found_quantities) {
				throw new BubbleGumException(
						new Exception(
								"CLS file format error : no declaration of sample and class numbers."),
						"CLS_FILE_NO_QUANTITIES");
			} else if (sample_number != sample_names.size()) {
				throw new BubbleGumException(
						new Exception(
								"CLS file format error : the number of sample declared does not correspond to the number of sample in the GCT file."),
						"CLS_FILE_BAD_CLASSES_NUMBER_FROM_GCT");
			}

			// looking for class names
			ArrayList<String> class_names = null;
			String line1;
			while (class_names == null && (line1 = cls_buff.readLine()) != null) {

				// The names line needs a separate "#" token followed by at least two names, as in
				// "# ctrl treated". A line such as "#ctrl treated" has only two tokens and is
				// passed over.
				if (line1.startsWith("#")) {
					StringTokenizer tokenizer = new StringTokenizer(line1, " \t");
					if (tokenizer.countTokens() > 2) {
						String token = tokenizer.nextToken();
						// this one should be a # to confirm the line as a class
						// names line
						if ("#".compareTo(token) == 0) {
							class_names = new ArrayList<String>();
							while (tokenizer.hasMoreTokens()) {
								class_names.add(tokenizer.nextToken().intern());
							}
							if (class_names.size() != class_number) {
								throw new BubbleGumException(
										new Exception(
												"CLS file format error : declared number of classes does not match the number of classes found : "
														+ class_names.size()
														+ " != "
														+ class_number),
										"CLS_FILE_BAD_CLASSES_NUMBER");
							}
						}
					}
				}
			}
			if (class_names == null) {
				throw new BubbleGumException(
						new Exception(
								"CLS file format error : no class names line."),
						"CLS_FILE_NO_CLASS_NAMES");
			}
			
			// build the class map
			sampleClassMap = new HashMap<String, SampleClass>();
			for(int i=0;i< class_names.size();i++) {
				sampleClassMap.put(class_names.get(i).intern(), new SampleClass(class_names.get(i)));
			}

			// looking for class index
			boolean found_classes = false;
			String line2;
			while (found_classes == false && (line2 = cls_buff.readLine()) != null) {

				StringTokenizer tokenizer = new StringTokenizer(line2, " \t");
				// Each later line with two or more tokens is read as an assignment line, where the
				// n-th token assigns the n-th GCT sample to a class by 0-based index or by name.
				// For example, with names [ctrl, treated] and samples [s1, s2, s3], the line "0 1
				// treated" puts s1 in ctrl and both s2 and s3 in treated.
				if (tokenizer.countTokens() > 1) {			
					try {

						int count_column = 0;

						while (tokenizer.hasMoreTokens()) {

							String token = tokenizer.nextToken();
							int class_index = -1;
							try {
								// maybe an index
								class_index = Integer.valueOf(token);
							} catch (NumberFormatException nfe) {
								// this is not a number : we try to see if this is the name of a class
								class_index = class_names.indexOf(token);
								
								if(class_index < 0) {
									
									throw new Exception(
											"The name of the class was not found in the class name list : "
													+ token);
								}
							}
							
							if (class_index < 0
									|| class_index >= class_names
											.size()) {
								throw new Exception(
										"CLS file format error : a class index is not correct : "
												+ class_index
												+ " not in [0;"
												+ class_names.size()
												+ "]");
							}
							else {
								// The sample is found through the GCT sample name at the same
								// column position and added to the chosen class.
								sampleClassMap.get(class_names.get(class_index)).addSample(sampleMap.get(sample_names.get(count_column)));
							}
							
							count_column++;
						}

						// This count is checked only after the whole line, so samples from a line
						// with the wrong count have already been added to their classes when the
						// exception is raised.
						if (count_column != sample_number) {
							throw new BubbleGumException(
									new Exception(
											"CLS file format error : declared number of samples does not match the number of samples found : "
													+ count_column
													+ " != "
													+ sample_number),
									"CLS_FILE_BAD_SAMPLE_NUMBER");
						}

					} catch (Exception e) {
						throw new BubbleGumException(e,
								"CLS_FILE_BAD_CLASS_INDEX_NUMBER_OR_NAME");
					}
				}

			}

		} catch (FileNotFoundException e) {

			throw new BubbleGumException(e, "CLS_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "CLS_FILE_IO_ERROR");

		}
		
		// Reached only when no exception escaped; after any failure the flag stays false, because
		// it was cleared at the start.
		areDataReady = true;

		
	}
	
	/**
	 * The clone gets new maps and lists holding the same Sample, SampleClass and String objects.
	 * Adding to the clone's collections does not change this manager, but changing a Sample, such
	 * as its linear values, shows in both.
	 */
	@Override
	public SampleManager clone() throws CloneNotSupportedException {
		
		SampleManager clone = new SampleManager();
		
		clone.cloneSampleMap(sampleMap);
		clone.cloneSampleClassMap(sampleClassMap);
		clone.cloneSampleIDList(sampleIDList);
		clone.cloneInitialProbeIDList(initialProbeIDList);
		clone.cloneProbeIDList(probeIDList);
		clone.setIsGCTReady(isGCTReady);
		clone.setAreDataReady(areDataReady);
		clone.setSourceFileGCT(sourceFileGCT);
		clone.setSourceFileCLS(sourceFileCLS);
		
		return clone;
	}
	
	
	/**
	 * Adds into the existing map rather than replacing it, so calling these clone helpers on a
	 * non-empty manager merges entries; clone calls them on a freshly reset manager.
	 */
	public void cloneSampleMap(HashMap<String, Sample> sample_map) {
		sampleMap.putAll(sample_map);
	}
	public void cloneSampleClassMap(HashMap<String, SampleClass> sample_class_map) {
		sampleClassMap.putAll(sample_class_map);
	}
	public void cloneSampleIDList(ArrayList<String> sample_id_list) {
		sampleIDList.addAll(sample_id_list);
	}
	public void cloneInitialProbeIDList(ArrayList<String> initial_probe_id_list) {
		initialProbeIDList.addAll(initial_probe_id_list);
	}
	public void cloneProbeIDList(ArrayList<String> probe_id_list) {
		probeIDList.addAll(probe_id_list);		
	}
	
	public void setIsGCTReady(boolean ready) {
		isGCTReady = ready;
	}	
	public void setAreDataReady(boolean ready) {
		areDataReady = ready;
	}
	
	public void setSourceFileGCT(String source_gct) {
		sourceFileGCT = source_gct;
	}
	public void setSourceFileCLS(String source_cls) {
		sourceFileCLS = source_cls;
	}
	

}
