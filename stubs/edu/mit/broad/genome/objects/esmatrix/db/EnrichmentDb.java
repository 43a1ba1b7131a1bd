// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.genome.objects.esmatrix.db;

import edu.mit.broad.genome.parsers.ParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GSEA result folder, plain tab-separated files:
 * ranked_gene_list.tsv (NAME, SCORE from the top of the list),
 * gene_sets.gmt (each kept set: name, description, its genes found in the list),
 * gsea_report.tsv (NAME, SIZE, ES, NES, NOM_P, FDR_Q, RANK_AT_MAX of each kept set).
 */
public class EnrichmentDb {

	static final String RANKED_LIST = "ranked_gene_list.tsv";
	static final String GENE_SETS = "gene_sets.gmt";
	static final String REPORT = "gsea_report.tsv";

	private final File dir;
	private final String[] rankedGeneNames;
	private final Map<String, String[]> geneSets = new LinkedHashMap<String, String[]>();
	private final Map<String, EnrichmentResult> results = new LinkedHashMap<String, EnrichmentResult>();

	/** Reads the result folder dir. */
	public EnrichmentDb(File dir) throws ParserException {
		this.dir = dir;
		List<String[]> ranked = read(RANKED_LIST);
		rankedGeneNames = new String[ranked.size() - 1];
		for (int i = 1; i < ranked.size(); i++) {
			rankedGeneNames[i - 1] = ranked.get(i)[0];
		}
		for (String[] f : read(GENE_SETS)) {
			String[] genes = new String[f.length - 2];
			System.arraycopy(f, 2, genes, 0, genes.length);
			geneSets.put(f[0], genes);
		}
		List<String[]> report = read(REPORT);
		try {
			for (String[] f : report.subList(1, report.size())) {
				results.put(f[0], new EnrichmentResult(f[0], Integer.parseInt(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]),
						Float.parseFloat(f[4]), Float.parseFloat(f[5]), Integer.parseInt(f[6])));
			}
		} catch (RuntimeException e) {
			throw new ParserException("Bad line in " + new File(dir, REPORT), e);
		}
	}

	private List<String[]> read(String name) throws ParserException {
		File file = new File(dir, name);
		List<String[]> lines = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.length() > 0) {
						lines.add(line.split("\t", -1));
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new ParserException("Cannot read the GSEA result file " + file, e);
		}
		return lines;
	}

	/** Writes a result folder (created if needed) that the constructor reads back. */
	public static void write(File dir, String[] rankedGenes, float[] rankedScores, Map<String, String[]> sets,
			Map<String, String> descriptions, EnrichmentResult[] results) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the folder " + dir);
		}
		PrintWriter out = new PrintWriter(new File(dir, RANKED_LIST));
		out.println("NAME\tSCORE");
		for (int i = 0; i < rankedGenes.length; i++) {
			out.println(rankedGenes[i] + "\t" + rankedScores[i]);
		}
		out.close();
		out = new PrintWriter(new File(dir, GENE_SETS));
		for (Map.Entry<String, String[]> e : sets.entrySet()) {
			out.print(e.getKey() + "\t" + descriptions.get(e.getKey()));
			for (String gene : e.getValue()) {
				out.print("\t" + gene);
			}
			out.println();
		}
		out.close();
		out = new PrintWriter(new File(dir, REPORT));
		out.println("NAME\tSIZE\tES\tNES\tNOM_P\tFDR_Q\tRANK_AT_MAX");
		for (EnrichmentResult r : results) {
			out.println(r.getGeneSetName() + "\t" + r.getGeneSetSize() + "\t" + r.getES() + "\t" + r.getNES() + "\t" + r.getNP() + "\t"
					+ r.getFDR() + "\t" + r.getRankAtMax());
		}
		out.close();
	}

	public File getEdbDir() {
		return dir;
	}

	/** Gene names from the top to the bottom of the ranked list. */
	public String[] getRankedGeneNames() {
		return rankedGeneNames;
	}

	/** The set's genes found in the ranked list, or null for an unknown set. */
	public String[] getGeneSet(String name) {
		return geneSets.get(name);
	}

	/** The result of a set, or null for an unknown set. */
	public EnrichmentResult getResult(String name) {
		return results.get(name);
	}

	/** All results, in the gene-set file's order. */
	public EnrichmentResult[] getResults() {
		return results.values().toArray(new EnrichmentResult[results.size()]);
	}
}
