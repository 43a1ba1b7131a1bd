package org.torlavex.bubblegum.server.module.genesign.result;

/**
 * A probe of a median signature: the same as a probe of a minimal pairwise median signature.
 */
public class MedianSignatureProbe extends MinimalMedianSignatureProbe {

	public MedianSignatureProbe(String probe_id,
			String probe_description, double median_difference, double fold_change) {
		super(probe_id, probe_description, median_difference, fold_change);
	}
}
