/*
 * Represents one sample as a map from probe ID to Probe, filled by addProbe and queried one probe
 * at a time. Each lookup method throws a BubbleGumException with code PROBE_ID_NOT_EXISTS when the
 * ID has no probe, instead of returning a default value.
 */
package org.torlavex.bubblegum.server.data;

import java.util.HashMap;

import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

public class Sample {
	
	private String sampleID;
	
	private HashMap<String, Probe> probeMap;
	
	public Sample(String sample_id) {
		sampleID = sample_id.intern();
		probeMap = new HashMap<String, Probe>();
	}
	
	/**
	 * A later probe with the same ID replaces the earlier one. Null probes and probes without an
	 * ID are skipped.
	 */
	public void addProbe(Probe probe) {
		
		if(probe != null && probe.getProbeID() != null)
		{
			probeMap.put(probe.getProbeID(), probe);
		}
	}
	
	public String getSampleID() {
		return sampleID;
	}

	/**
	 * Returns the value exactly as stored, which may be on a log scale; getProbeLinearValue
	 * returns the converted value.
	 */
	public double getProbeValue(String probe_id) throws BubbleGumException
	{
		Probe probe = probeMap.get(probe_id);
		
		if(probe != null) {
			return probe.getProbeValue();
		}
		else {
			
			throw new BubbleGumException(new Exception("ProbeID error : The probeID " + probe_id + " does not exists in sample " + sampleID), "PROBE_ID_NOT_EXISTS");
		}
		
	}
	public double getProbeLinearValue(String probe_id) throws BubbleGumException
	{
		Probe probe = probeMap.get(probe_id);
		
		if(probe != null) {
			return probe.getProbeLinearValue();
		}
		else {
			
			throw new BubbleGumException(new Exception("ProbeID error : The probeID " + probe_id + " does not exists in sample " + sampleID), "PROBE_ID_NOT_EXISTS");
		}
		
	}
	/**
	 * Recomputes that probe's linear value in place; SampleManager.computeProbeLinearValues calls
	 * this for each probe ID in its list.
	 */
	public void setProbeLinearValue(String probe_id, boolean data_are_logged) throws BubbleGumException
	{
		Probe probe = probeMap.get(probe_id);
		
		if(probe != null) {
			probe.setProbeLinearValue(data_are_logged);
		}
		else {
			
			throw new BubbleGumException(new Exception("ProbeID error : The probeID " + probe_id + " does not exists in sample " + sampleID), "PROBE_ID_NOT_EXISTS");
		}
		
	}
	
	public String getProbeDescription(String probe_id) throws BubbleGumException
	{
		Probe probe = probeMap.get(probe_id);
		
		if(probe != null) {
			return probe.getProbeDefinition();
		}
		else {
			
			throw new BubbleGumException(new Exception("ProbeID error : The probeID " + probe_id + " does not exists in sample " + sampleID), "PROBE_ID_NOT_EXISTS");
		}
		
	}

}
