// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.gsea;

import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentDb;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentResult;
import edu.mit.broad.genome.parsers.ParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import xtools.api.Tool;
import xtools.api.param.Param;
import xtools.api.param.ParamSet;

/**
 * Leading edge of gene sets of a GSEA result folder (see EnrichmentDb): the set's genes ranked
 * from the top of the list down to the peak of the running sum (from the peak to the bottom for a
 * negative ES). Writes into the analysis folder:
 * leading_edge_sets.tsv (GENE_SET, ES, NES, SIZE, LEADING_EDGE_SIZE, then the leading-edge genes
 * in rank order) and leading_edge_genes.tsv (GENE, NUM_SETS, then the given sets that the gene
 * leads in; genes in rank order).
 */
public class LeadingEdgeTool implements Tool {

	public static final String SETS_REPORT = "leading_edge_sets.tsv";
	public static final String GENES_REPORT = "leading_edge_genes.tsv";

	public final Param<File> fGseaResultDirParam = new Param<File>("gsea_result_dir", null);
	public final Param<String[]> fGeneSetNamesParam = new Param<String[]>("gene_sets", null);

	/** Its own analysis folder until one is set: gsea_analyses/leading_edge in the user's home. */
	private final ParamSet paramSet = new ParamSet(new File(new File(System.getProperty("user.home"), "gsea_analyses"), "leading_edge"));

	public ParamSet getParamSet() {
		return paramSet;
	}

	public void execute() throws ParserException, FileNotFoundException {
		EnrichmentDb edb = new EnrichmentDb(fGseaResultDirParam.getValue());
		String[] names = fGeneSetNamesParam.getValue();
		if (names == null || names.length == 0) {
			throw new IllegalArgumentException("No gene set selected");
		}
		String[] ranked = edb.getRankedGeneNames();
		Map<String, Integer> rankOf = new LinkedHashMap<String, Integer>();
		for (int i = 0; i < ranked.length; i++) {
			rankOf.put(ranked[i], i);
		}

		// leading-edge genes of each set, by rank
		Map<String, List<String>> leadingEdges = new LinkedHashMap<String, List<String>>();
		TreeMap<Integer, List<String>> setsOfGene = new TreeMap<Integer, List<String>>();
		for (String name : names) {
			EnrichmentResult result = edb.getResult(name);
			if (result == null) {
				throw new ParserException("No gene set " + name + " in the GSEA result " + edb.getEdbDir());
			}
			TreeMap<Integer, String> edge = new TreeMap<Integer, String>();
			for (String gene : edb.getGeneSet(name)) {
				int rank = rankOf.get(gene);
				if (result.getES() >= 0 ? rank <= result.getRankAtMax() : rank >= result.getRankAtMax()) {
					edge.put(rank, gene);
					if (!setsOfGene.containsKey(rank)) {
						setsOfGene.put(rank, new ArrayList<String>());
					}
					setsOfGene.get(rank).add(name);
				}
			}
			leadingEdges.put(name, new ArrayList<String>(edge.values()));
		}

		File dir = paramSet.getAnalysisDirParam().getValue();
		dir.mkdirs();
		PrintWriter out = new PrintWriter(new File(dir, SETS_REPORT));
		out.println("GENE_SET\tES\tNES\tSIZE\tLEADING_EDGE_SIZE\tLEADING_EDGE_GENES");
		for (Map.Entry<String, List<String>> e : leadingEdges.entrySet()) {
			EnrichmentResult result = edb.getResult(e.getKey());
			out.print(e.getKey() + "\t" + result.getES() + "\t" + result.getNES() + "\t" + result.getGeneSetSize() + "\t" + e.getValue().size());
			for (String gene : e.getValue()) {
				out.print("\t" + gene);
			}
			out.println();
		}
		out.close();
		out = new PrintWriter(new File(dir, GENES_REPORT));
		out.println("GENE\tNUM_SETS\tGENE_SETS");
		for (Map.Entry<Integer, List<String>> e : setsOfGene.entrySet()) {
			out.print(ranked[e.getKey()] + "\t" + e.getValue().size());
			for (String set : e.getValue()) {
				out.print("\t" + set);
			}
			out.println();
		}
		out.close();
	}
}
