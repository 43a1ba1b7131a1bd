package org.torlavex.bubblegum.server.module.genesign.result;

/**
 * Probe of a Min(test)/Max(ref) signature. The fold change is the smallest linear test value over
 * the largest linear reference value.
 */
public class MaxMinSignatureProbe extends SignatureProbe {
	private double foldChange;

	public MaxMinSignatureProbe(String probe_id,
			String probe_description, double fold_change) {
		super(probe_id, probe_description);

		foldChange = fold_change;
	}

	public double getFoldChange() {
		return foldChange;
	}

	/**
	 * No permutations are made for this method, so there are no statistics to compute.
	 */
	public void computeStatistics() {
		// nothing to do
	}

}
