/*
 * Pairs an array of GSEA enrichment results with a dataset of normalized random enrichment scores
 * so that both can be returned together; both references are stored and returned as given, with no
 * checks.
 */
package org.torlavex.bubblegum.server.data;

import edu.mit.broad.genome.objects.Dataset;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentResult;

public class BubbleMapEnrichmentResult {
	
	private EnrichmentResult[] enrichmentResults;
	private Dataset normalizedRandomESS;
	
	public BubbleMapEnrichmentResult(EnrichmentResult[] enrichment_results, Dataset normalized_random_ESS) {
		enrichmentResults = enrichment_results;
		normalizedRandomESS = normalized_random_ESS;
	}
	
	public EnrichmentResult[] getEnrichmentResult() {
		return enrichmentResults;
	}
	public Dataset getNormalizedRandomESS() {
		return normalizedRandomESS;
	}

}
