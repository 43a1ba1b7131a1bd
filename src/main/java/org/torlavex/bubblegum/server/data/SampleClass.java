/*
 * Groups samples under one class name, keyed by sample ID, so adding a sample with an existing ID
 * replaces the earlier one.
 */
package org.torlavex.bubblegum.server.data;

import java.util.Collection;
import java.util.HashMap;

public class SampleClass {
	
	private String sampleClassID;
	private HashMap<String, Sample> sampleMap;
	
	public SampleClass(String sample_class_id) {
		sampleClassID = sample_class_id.intern();
		sampleMap = new HashMap<String, Sample>();
	}
	
	public void addSample(Sample sample) {
		
		if(sample.getSampleID() != null)
		{
			sampleMap.put(sample.getSampleID(), sample);
		}
	}
	
	/**
	 * The returned collection is a live view of the map's values, so later addSample calls show
	 * through it.
	 */
	public Collection<Sample> getSamples() {
		
		if(sampleMap != null) {
			return sampleMap.values();
		}
		else {
			return null;
		}
	}

}
