package org.torlavex.bubblegum.server.module.genesign.result;

import org.torlavex.bubblegum.server.util.Constants;

/**
 * Represents a probe of a signature found by a Wilcoxon analysis
 * 
 *
 */
public class WilcoxonSignatureProbe extends SignatureProbe {

	//
	// ATTRIBUTES
	//
			
	/** the fold change value
	 * @uml.property  name="foldChange"
	 */
	private double foldChange;
	
	//
	// CONSTRUCTOR
	//
	
	public WilcoxonSignatureProbe(String probe_id, String probe_description, double fold_change){
		super(probe_id, probe_description);
		// The fold change is stored here, but the Wilcoxon export always writes "NA" in its fold
		// change column.
		this.foldChange=fold_change;
	}
	//
	// Getters
	//
	
	/**
	 * @return the fold change value
	 * @uml.property  name="foldChange"
	 */
	public double getFoldChange() {
		return foldChange;
	}
	
	/**
	 * No statistics are computed here
	 */	
	@Override
	public void computeStatistics(){
		// nothing to do
	}
	
	/**
	 * The FDR is never available for this method
	 */
	@Override
	public double getFDR(){
		// This always returns NO_FDR (-1), so the export writes the no-statistics reason in the
		// FDR column.
		return Constants.NO_FDR;
	}

}
