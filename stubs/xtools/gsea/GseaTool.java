// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.gsea;

import edu.mit.broad.genome.objects.Dataset;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentDb;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Gene set enrichment analysis of one pair of classes: the genes are ranked by a two-class metric,
 * each gene set gets a running-sum enrichment score (ES), a permutation null gives the nominal
 * p-value, the normalized score (NES = ES / mean of the same-sign null ES) and the FDR q-value.
 * A positive NES means enriched at the top of the list, that is in class 1 with the default
 * descending order.
 *
 * The arguments are "flag value" pairs in any order; unknown flags are ignored. With "-out" the
 * result folder (see EnrichmentDb) is written to out/rpt_label, or to out without "-rpt_label".
 */
public class GseaTool {

	private final Map<String, String> params = new HashMap<String, String>();
	private EnrichmentResult[] results;
	private Dataset normalizedRandomEss;

	public GseaTool(String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			params.put(args[i], args[i + 1]);
		}
	}

	private String param(String flag, String def) {
		String v = params.get(flag);
		return v == null ? def : v.trim();
	}

	private boolean isTrue(String flag, String def) {
		return Boolean.parseBoolean(param(flag, def));
	}

	public EnrichmentResult[] getEnrichmentResults() {
		return results;
	}

	public Dataset getNormalizedRandomEss() {
		return normalizedRandomEss;
	}

	public void execute() throws Exception {
		// classes of the pair: "path#class1_versus_class2"
		String cls = param("-cls", null);
		if (cls == null || cls.indexOf('#') < 0 || !cls.contains("_versus_")) {
			throw new IllegalArgumentException("-cls must be given as path#class1_versus_class2: " + cls);
		}
		String pair = cls.substring(cls.lastIndexOf('#') + 1);
		String class1 = pair.substring(0, pair.indexOf("_versus_"));
		String class2 = pair.substring(pair.indexOf("_versus_") + "_versus_".length());
		String[] labels = readClsLabels(cls.substring(0, cls.lastIndexOf('#')));

		List<String> features = new ArrayList<String>();
		List<double[]> rows = new ArrayList<double[]>();
		readGct(param("-res", null), features, rows);
		if (labels.length != rows.get(0).length) {
			throw new IOException("The CLS file has " + labels.length + " labels for " + rows.get(0).length + " samples");
		}
		if (isTrue("-collapse", "false")) {
			collapse(features, rows);
		}

		List<Integer> g1 = new ArrayList<Integer>();
		List<Integer> g2 = new ArrayList<Integer>();
		for (int s = 0; s < labels.length; s++) {
			if (labels[s].equals(class1)) {
				g1.add(s);
			} else if (labels[s].equals(class2)) {
				g2.add(s);
			}
		}
		if (g1.isEmpty() || g2.isEmpty()) {
			throw new IllegalArgumentException("No sample of class " + (g1.isEmpty() ? class1 : class2));
		}

		// gene sets, kept in file order when their size in the dataset is within the bounds
		Map<String, Integer> featureIndex = new HashMap<String, Integer>();
		for (int i = 0; i < features.size(); i++) {
			featureIndex.put(features.get(i).toUpperCase(), i);
		}
		Map<String, String> descriptions = new LinkedHashMap<String, String>();
		Map<String, List<String>> allSets = readGeneSets(param("-gmx", null), descriptions);
		int min = Integer.parseInt(param("-set_min", "20"));
		int max = Integer.parseInt(param("-set_max", "500"));
		List<String> setNames = new ArrayList<String>();
		List<int[]> setMembers = new ArrayList<int[]>();
		for (Map.Entry<String, List<String>> e : allSets.entrySet()) {
			LinkedHashSet<Integer> members = new LinkedHashSet<Integer>();
			for (String gene : e.getValue()) {
				Integer index = featureIndex.get(gene.toUpperCase());
				if (index != null) {
					members.add(index);
				}
			}
			if (members.size() >= min && members.size() <= max) {
				setNames.add(e.getKey());
				int[] m = new int[members.size()];
				int k = 0;
				for (Integer index : members) {
					m[k++] = index;
				}
				setMembers.add(m);
			}
		}
		if (setNames.isEmpty()) {
			throw new IllegalArgumentException("No gene set has between " + min + " and " + max + " genes in the dataset");
		}

		double[][] data = rows.toArray(new double[rows.size()][]);
		double p = weightExponent(param("-scoring_scheme", "weighted"));
		int nperm = Integer.parseInt(param("-nperm", "1000"));
		String seed = param("-rnd_seed", "timestamp");
		Random rnd = new Random("timestamp".equalsIgnoreCase(seed) ? System.currentTimeMillis() : Long.parseLong(seed));
		boolean phenotype = "phenotype".equalsIgnoreCase(param("-permute", "gene_set"));
		boolean balance = "equalize_and_balance".equalsIgnoreCase(param("-rnd_type", "no_balance"));

		int[] group1 = toArray(g1);
		int[] group2 = toArray(g2);
		double[] scores = metric(data, group1, group2);
		int[] order = rank(scores);
		int nSets = setNames.size();
		// scores are compared as floats, so that ties computed in a different order stay ties
		float[] es = new float[nSets];
		int[] peak = new int[nSets];
		double[] weights = rankedWeights(scores, order, p);
		for (int s = 0; s < nSets; s++) {
			double[] r = enrichment(weights, inSetByRank(setMembers.get(s), order));
			es[s] = (float) r[0];
			peak[s] = (int) r[1];
		}

		// null ES: [set][permutation]
		float[][] nullEs = new float[nSets][nperm];
		for (int k = 0; k < nperm; k++) {
			if (phenotype) {
				int[][] groups = permuteLabels(group1, group2, balance, rnd);
				double[] permScores = metric(data, groups[0], groups[1]);
				int[] permOrder = rank(permScores);
				double[] permWeights = rankedWeights(permScores, permOrder, p);
				for (int s = 0; s < nSets; s++) {
					nullEs[s][k] = (float) enrichment(permWeights, inSetByRank(setMembers.get(s), permOrder))[0];
				}
			} else {
				for (int s = 0; s < nSets; s++) {
					nullEs[s][k] = (float) enrichment(weights, randomSet(order.length, setMembers.get(s).length, rnd))[0];
				}
			}
		}

		// normalization and nominal p-value
		boolean meanDiv = !"none".equalsIgnoreCase(param("-norm", "meandiv"));
		float[] nes = new float[nSets];
		double[] np = new double[nSets];
		float[][] nullNes = new float[nSets][nperm];
		for (int s = 0; s < nSets; s++) {
			double posSum = 0, negSum = 0;
			int posCount = 0, negCount = 0, beyond = 0;
			for (float v : nullEs[s]) {
				if (v >= 0) {
					posSum += v;
					posCount++;
				} else {
					negSum -= v;
					negCount++;
				}
				if (es[s] >= 0 ? v >= es[s] : v <= es[s]) {
					beyond++;
				}
			}
			double posMean = meanDiv && posCount > 0 && posSum > 0 ? posSum / posCount : 1;
			double negMean = meanDiv && negCount > 0 && negSum > 0 ? negSum / negCount : 1;
			nes[s] = (float) (es[s] / (es[s] >= 0 ? posMean : negMean));
			int sameSign = es[s] >= 0 ? posCount : negCount;
			np[s] = sameSign == 0 ? 0 : (double) beyond / sameSign;
			for (int k = 0; k < nperm; k++) {
				nullNes[s][k] = (float) (nullEs[s][k] / (nullEs[s][k] >= 0 ? posMean : negMean));
			}
		}

		results = new EnrichmentResult[nSets];
		for (int s = 0; s < nSets; s++) {
			results[s] = new EnrichmentResult(setNames.get(s), setMembers.get(s).length, es[s], nes[s], (float) np[s],
					(float) fdr(nes[s], nes, nullNes), peak[s]);
		}
		normalizedRandomEss = new Dataset(nullNes);

		String out = param("-out", null);
		if (out != null) {
			String label = param("-rpt_label", null);
			File dir = label == null ? new File(out) : new File(out, label);
			String[] ranked = new String[order.length];
			float[] rankedScores = new float[order.length];
			for (int i = 0; i < order.length; i++) {
				ranked[i] = features.get(order[i]);
				rankedScores[i] = (float) scores[order[i]];
			}
			Map<String, String[]> sets = new LinkedHashMap<String, String[]>();
			for (int s = 0; s < nSets; s++) {
				String[] genes = new String[setMembers.get(s).length];
				for (int i = 0; i < genes.length; i++) {
					genes[i] = features.get(setMembers.get(s)[i]);
				}
				sets.put(setNames.get(s), genes);
			}
			EnrichmentDb.write(dir, ranked, rankedScores, sets, descriptions, results);
		}
	}

	/** FDR q-value: share of null NES at least as extreme as nes among the null NES of its sign, over that share among the observed NES. */
	static double fdr(float nes, float[] observed, float[][] nullNes) {
		boolean pos = nes >= 0;
		int nullSide = 0, nullBeyond = 0, obsSide = 0, obsBeyond = 0;
		for (float[] row : nullNes) {
			for (float v : row) {
				if ((v >= 0) == pos) {
					nullSide++;
					if (pos ? v >= nes : v <= nes) {
						nullBeyond++;
					}
				}
			}
		}
		for (float v : observed) {
			if ((v >= 0) == pos) {
				obsSide++;
				if (pos ? v >= nes : v <= nes) {
					obsBeyond++;
				}
			}
		}
		if (nullSide == 0) {
			return 0;
		}
		return Math.min(1.0, ((double) nullBeyond / nullSide) / ((double) obsBeyond / obsSide));
	}

	/**
	 * Running-sum enrichment score: walking down the ranked list, a gene of the set adds its weight
	 * over the set's total weight, any other gene subtracts 1 / (N - size). Returns {ES, rank of the
	 * peak}; ES is the largest deviation from zero.
	 */
	static double[] enrichment(double[] rankedWeights, boolean[] inSet) {
		int n = inSet.length;
		int size = 0;
		double total = 0;
		for (int i = 0; i < n; i++) {
			if (inSet[i]) {
				size++;
				total += rankedWeights[i];
			}
		}
		double miss = size == n ? 0 : 1.0 / (n - size);
		double sum = 0, best = 0;
		int bestRank = 0;
		for (int i = 0; i < n; i++) {
			if (inSet[i]) {
				// all weights zero: every hit counts the same
				sum += total > 0 ? rankedWeights[i] / total : 1.0 / size;
			} else {
				sum -= miss;
			}
			if (Math.abs(sum) > Math.abs(best)) {
				best = sum;
				bestRank = i;
			}
		}
		return new double[] { best, bestRank };
	}

	static double weightExponent(String scheme) {
		if ("classic".equalsIgnoreCase(scheme)) {
			return 0;
		}
		if (scheme.toLowerCase().startsWith("weighted_p")) {
			return Double.parseDouble(scheme.substring("weighted_p".length()));
		}
		if ("weighted".equalsIgnoreCase(scheme)) {
			return 1;
		}
		throw new IllegalArgumentException("Unknown scoring scheme: " + scheme);
	}

	private static double[] rankedWeights(double[] scores, int[] order, double p) {
		double[] w = new double[order.length];
		for (int i = 0; i < order.length; i++) {
			w[i] = Math.pow(Math.abs(scores[order[i]]), p);
		}
		return w;
	}

	private static boolean[] inSetByRank(int[] members, int[] order) {
		int[] rankOf = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			rankOf[order[i]] = i;
		}
		boolean[] in = new boolean[order.length];
		for (int m : members) {
			in[rankOf[m]] = true;
		}
		return in;
	}

	private static boolean[] randomSet(int n, int size, Random rnd) {
		boolean[] in = new boolean[n];
		for (int placed = 0; placed < size;) {
			int i = rnd.nextInt(n);
			if (!in[i]) {
				in[i] = true;
				placed++;
			}
		}
		return in;
	}

	/**
	 * Random new class 1 and class 2 of the same sizes; with "equalize_and_balance" both classes
	 * first shrink to the smaller size, and each new class takes half its samples from each class.
	 */
	private static int[][] permuteLabels(int[] group1, int[] group2, boolean balance, Random rnd) {
		List<Integer> a = shuffled(group1, rnd);
		List<Integer> b = shuffled(group2, rnd);
		List<Integer> new1 = new ArrayList<Integer>();
		List<Integer> new2 = new ArrayList<Integer>();
		if (balance) {
			int m = Math.min(a.size(), b.size());
			int fromA = m / 2 + (m % 2 == 1 && rnd.nextBoolean() ? 1 : 0);
			new1.addAll(a.subList(0, fromA));
			new1.addAll(b.subList(0, m - fromA));
			new2.addAll(a.subList(fromA, m));
			new2.addAll(b.subList(m - fromA, m));
		} else {
			List<Integer> all = new ArrayList<Integer>(a);
			all.addAll(b);
			Collections.shuffle(all, rnd);
			new1.addAll(all.subList(0, group1.length));
			new2.addAll(all.subList(group1.length, all.size()));
		}
		return new int[][] { toArray(new1), toArray(new2) };
	}

	private static List<Integer> shuffled(int[] values, Random rnd) {
		List<Integer> list = new ArrayList<Integer>();
		for (int v : values) {
			list.add(v);
		}
		Collections.shuffle(list, rnd);
		return list;
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = list.get(i);
		}
		return a;
	}

	/** Gene indices from the top to the bottom of the list, by -sort (real or abs) and -order. */
	private int[] rank(final double[] scores) {
		final boolean abs = "abs".equalsIgnoreCase(param("-sort", "real"));
		final int sign = "ascending".equalsIgnoreCase(param("-order", "descending")) ? 1 : -1;
		Integer[] idx = new Integer[scores.length];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		Arrays.sort(idx, new Comparator<Integer>() {
			public int compare(Integer x, Integer y) {
				double a = abs ? Math.abs(scores[x]) : scores[x];
				double b = abs ? Math.abs(scores[y]) : scores[y];
				return sign * Double.compare(a, b);
			}
		});
		int[] order = new int[idx.length];
		for (int i = 0; i < idx.length; i++) {
			order[i] = idx[i];
		}
		return order;
	}

	/** The -metric of each gene, class 1 against class 2, on class means (class medians with -median true). */
	private double[] metric(double[][] data, int[] g1, int[] g2) {
		String metric = param("-metric", "Signal2noise").toLowerCase();
		boolean median = isTrue("-median", "false");
		double[] scores = new double[data.length];
		for (int r = 0; r < data.length; r++) {
			double[] x1 = pick(data[r], g1);
			double[] x2 = pick(data[r], g2);
			double m1 = median ? median(x1) : mean(x1);
			double m2 = median ? median(x2) : mean(x2);
			if ("signal2noise".equals(metric)) {
				scores[r] = (m1 - m2) / (sd(x1, m1) + sd(x2, m2));
			} else if ("ttest".equals(metric)) {
				double s1 = sd(x1, m1), s2 = sd(x2, m2);
				scores[r] = (m1 - m2) / Math.sqrt(s1 * s1 / x1.length + s2 * s2 / x2.length);
			} else if ("ratio_of_classes".equals(metric)) {
				scores[r] = m1 / m2;
			} else if ("diff_of_classes".equals(metric)) {
				scores[r] = m1 - m2;
			} else if ("log2_ratio_of_classes".equals(metric)) {
				scores[r] = Math.log(m1 / m2) / Math.log(2);
			} else {
				throw new IllegalArgumentException("Unknown metric: " + metric);
			}
		}
		return scores;
	}

	private static double[] pick(double[] row, int[] cols) {
		double[] x = new double[cols.length];
		for (int i = 0; i < cols.length; i++) {
			x[i] = row[cols[i]];
		}
		return x;
	}

	static double mean(double[] x) {
		double s = 0;
		for (double v : x) {
			s += v;
		}
		return s / x.length;
	}

	static double median(double[] x) {
		double[] y = x.clone();
		Arrays.sort(y);
		return y.length % 2 == 1 ? y[y.length / 2] : (y[y.length / 2 - 1] + y[y.length / 2]) / 2;
	}

	/** Sample standard deviation of x (mean of x), at least 0.2 * |center| (0.2 when the center is 0). */
	static double sd(double[] x, double center) {
		double m = mean(x);
		double s = 0;
		for (double v : x) {
			s += (v - m) * (v - m);
		}
		s = x.length > 1 ? Math.sqrt(s / (x.length - 1)) : 0;
		return Math.max(s, 0.2 * (center == 0 ? 1 : Math.abs(center)));
	}

	// ---- files

	private static List<String[]> readTabLines(String path) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					lines.add(line.split("\t", -1));
				}
			}
		} finally {
			in.close();
		}
		return lines;
	}

	/** GCT: version line, "rows columns" line, header "NAME Description samples...", then one row a feature. */
	static void readGct(String path, List<String> features, List<double[]> rows) throws IOException {
		List<String[]> lines = readTabLines(path);
		if (lines.size() < 4 || !lines.get(0)[0].startsWith("#1.")) {
			throw new IOException("Not a GCT file: " + path);
		}
		int samples = lines.get(2).length - 2;
		for (String[] f : lines.subList(3, lines.size())) {
			if (f.length < samples + 2) {
				throw new IOException("GCT row " + f[0] + " has fewer than " + samples + " values");
			}
			double[] v = new double[samples];
			for (int i = 0; i < samples; i++) {
				v[i] = Double.parseDouble(f[i + 2].trim());
			}
			features.add(f[0].trim());
			rows.add(v);
		}
	}

	/** CLS: "samples classes 1", "# names", then one label a sample (a name, or its index among the names). */
	static String[] readClsLabels(String path) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(path));
		List<String> lines = new ArrayList<String>();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
		} finally {
			in.close();
		}
		if (lines.size() < 3 || !lines.get(1).startsWith("#")) {
			throw new IOException("Not a CLS file: " + path);
		}
		String[] names = lines.get(1).substring(1).trim().split("[ \t]+");
		String[] labels = lines.get(2).split("[ \t]+");
		for (int i = 0; i < labels.length; i++) {
			if (labels[i].matches("\\d+") && Integer.parseInt(labels[i]) < names.length) {
				labels[i] = names[Integer.parseInt(labels[i])];
			}
		}
		return labels;
	}

	/** GMT (a set a line: name, description, genes) or GMX (a set a column: name, description, genes), by extension. */
	static Map<String, List<String>> readGeneSets(String path, Map<String, String> descriptions) throws IOException {
		Map<String, List<String>> sets = new LinkedHashMap<String, List<String>>();
		List<String[]> lines = readTabLines(path);
		if (path.toLowerCase().endsWith(".gmx")) {
			String[] names = lines.get(0);
			for (int c = 0; c < names.length; c++) {
				if (names[c].trim().length() > 0) {
					List<String> genes = new ArrayList<String>();
					for (String[] row : lines.subList(2, lines.size())) {
						if (c < row.length && row[c].trim().length() > 0) {
							genes.add(row[c].trim());
						}
					}
					sets.put(names[c].trim(), genes);
					descriptions.put(names[c].trim(), c < lines.get(1).length ? lines.get(1)[c].trim() : "");
				}
			}
		} else {
			for (String[] f : lines) {
				List<String> genes = new ArrayList<String>();
				for (int i = 2; i < f.length; i++) {
					if (f[i].trim().length() > 0) {
						genes.add(f[i].trim());
					}
				}
				sets.put(f[0].trim(), genes);
				descriptions.put(f[0].trim(), f.length > 1 ? f[1].trim() : "");
			}
		}
		return sets;
	}

	/**
	 * Replaces the probes by their CHIP symbols, one row a symbol (in order of first probe): the
	 * sample-wise maximum of its probes (-mode Max_probe) or their median (Median_of_probes).
	 * A probe with no symbol ("---" or missing) is dropped with -include_only_symbols true, kept
	 * under its own name otherwise.
	 */
	private void collapse(List<String> features, List<double[]> rows) throws IOException {
		Map<String, String> symbols = new HashMap<String, String>();
		List<String[]> chip = readTabLines(param("-chip", null));
		for (String[] f : chip.subList(1, chip.size())) {
			String symbol = f.length > 1 ? f[1].trim() : "";
			if (symbol.length() > 0 && !"---".equals(symbol)) {
				symbols.put(f[0].trim().toUpperCase(), symbol);
			}
		}
		boolean onlySymbols = isTrue("-include_only_symbols", "true");
		boolean useMedian = "median_of_probes".equalsIgnoreCase(param("-mode", "Max_probe"));
		Map<String, List<double[]>> groups = new LinkedHashMap<String, List<double[]>>();
		for (int i = 0; i < features.size(); i++) {
			String symbol = symbols.get(features.get(i).toUpperCase());
			if (symbol == null && onlySymbols) {
				continue;
			}
			String key = symbol == null ? features.get(i) : symbol;
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<double[]>());
			}
			groups.get(key).add(rows.get(i));
		}
		features.clear();
		rows.clear();
		for (Map.Entry<String, List<double[]>> e : groups.entrySet()) {
			List<double[]> probes = e.getValue();
			double[] v = new double[probes.get(0).length];
			for (int s = 0; s < v.length; s++) {
				double[] column = new double[probes.size()];
				for (int i = 0; i < column.length; i++) {
					column[i] = probes.get(i)[s];
				}
				v[s] = useMedian ? median(column) : max(column);
			}
			features.add(e.getKey());
			rows.add(v);
		}
	}

	private static double max(double[] x) {
		double m = x[0];
		for (double v : x) {
			m = Math.max(m, v);
		}
		return m;
	}
}
