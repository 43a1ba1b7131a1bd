package org.torlavex.bubblegum.server.module.genesign.result;

/**
 * A probe of a mean signature: the same as a probe of a minimal pairwise mean signature.
 */
public class MeanSignatureProbe extends MinimalMeanSignatureProbe {

	public MeanSignatureProbe(String probe_id,
			String probe_description, double mean_difference, double fold_change) {
		super(probe_id, probe_description, mean_difference, fold_change);
	}
}
