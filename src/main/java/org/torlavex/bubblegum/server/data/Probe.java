/*
 * Stores one probe's measured value together with a linear-scale copy of that value. The ID and
 * definition strings are interned, so probes with equal IDs share one String instance; a null ID
 * or definition makes either constructor throw at intern().
 */
package org.torlavex.bubblegum.server.data;

public class Probe {
	
	private String probeID;
	private String probeDefinition;
	private double probeValue;
	
	// Linear (non-log) values : 
	private double probeLinearValue;
	
	public Probe(String probe_id, String probe_definition, double probe_value) {
		probeID = probe_id.intern();
		probeDefinition = probe_definition.intern();
		probeValue = probe_value;
		
		// data are considered as linear if nothing is done
		probeLinearValue = probe_value;
	}
	
	public Probe(String probe_id, String probe_definition, double probe_value, boolean data_are_logged) {
		probeID = probe_id.intern();
		probeDefinition = probe_definition.intern();
		probeValue = probe_value;
		if(data_are_logged) {
			// Logged values are taken as base 2, so a stored value of 3.0 gives a linear value of
			// 2^3 = 8.0.
			probeLinearValue = Math.pow(2, probe_value);
		}
		else {
			probeLinearValue = probe_value;
		}
	}
	
	
	public String getProbeID()
	{
		return probeID;
	}
	
	
	public String getProbeDefinition()
	{
		return probeDefinition;
	}
	
	public double getProbeValue()
	{
		return probeValue;
	}	
	
	public double getProbeLinearValue() {
		return probeLinearValue;
	}
	
	/**
	 * Recomputes the linear value from the stored value, so repeated calls can switch between the
	 * log and linear readings.
	 */
	public void setProbeLinearValue(boolean data_is_logged) {
		if(data_is_logged) {
			probeLinearValue = Math.pow(2, probeValue);
		}
		else {
			probeLinearValue = probeValue;
		}
	}

}
