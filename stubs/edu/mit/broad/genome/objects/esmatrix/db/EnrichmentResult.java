// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.genome.objects.esmatrix.db;

/**
 * The enrichment of one gene set in one ranked list.
 */
public class EnrichmentResult {

	private final String geneSetName;
	private final int geneSetSize;
	private final float es;
	private final float nes;
	private final float np;
	private final float fdr;
	private final int rankAtMax;

	public EnrichmentResult(String geneSetName, int geneSetSize, float es, float nes, float np, float fdr, int rankAtMax) {
		this.geneSetName = geneSetName;
		this.geneSetSize = geneSetSize;
		this.es = es;
		this.nes = nes;
		this.np = np;
		this.fdr = fdr;
		this.rankAtMax = rankAtMax;
	}

	public String getGeneSetName() {
		return geneSetName;
	}

	/** Number of the set's genes found in the ranked list. */
	public int getGeneSetSize() {
		return geneSetSize;
	}

	public float getES() {
		return es;
	}

	public float getNES() {
		return nes;
	}

	/** Nominal p-value. */
	public float getNP() {
		return np;
	}

	/** FDR q-value. */
	public float getFDR() {
		return fdr;
	}

	/** Rank (from 0) in the ranked list where the running sum peaks: the end of the leading edge. */
	public int getRankAtMax() {
		return rankAtMax;
	}
}
