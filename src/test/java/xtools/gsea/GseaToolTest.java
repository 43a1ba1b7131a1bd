package xtools.gsea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.mit.broad.genome.objects.Dataset;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine on 5 genes, 2 samples a class, worked by hand. Diff_of_classes ranks
 * G1 (4), G2 (2), G3 (1), G4 (-1), G5 (-3); a miss costs 1 / (5 - 2).
 */
class GseaToolTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void writeFiles() throws Exception {
		Files.write(dir.resolve("t.gct"), ("#1.2\n5\t4\nNAME\tDescription\tA1\tA2\tB1\tB2\n" + "G1\tg\t5\t5\t1\t1\nG2\tg\t3\t3\t1\t1\n"
				+ "G3\tg\t2\t2\t1\t1\nG4\tg\t1\t1\t2\t2\nG5\tg\t1\t1\t4\t4\n").getBytes());
		Files.write(dir.resolve("t.cls"), "4 2 1\n# A B\nA A B B\n".getBytes());
		Files.write(dir.resolve("t.gmt"), "UP\tup in A\tG1\tG3\nDOWN\tup in B\tG4\tG5\n".getBytes());
	}

	private static GseaTool run(String pair, String scheme, String norm) throws Exception {
		String d = dir.toString() + File.separator;
		GseaTool tool = new GseaTool(new String[] { "-res", d + "t.gct", "-cls", d + "t.cls#" + pair, "-gmx", d + "t.gmt", "-metric",
				"Diff_of_classes", "-scoring_scheme", scheme, "-norm", norm, "-set_min", "1", "-set_max", "10", "-permute", "gene_set",
				"-nperm", "40", "-rnd_seed", "7", "-collapse", "false" });
		tool.execute();
		return tool;
	}

	@Test
	void enrichmentScoreWorkedByHand() throws Exception {
		// UP, weighted: +4/5 at G1, then -1/3, +1/5, -1/3, -1/3: the peak is 0.8
		// DOWN: -1/3 three times, then +1/4 and +3/4: the deepest point is -1
		EnrichmentResult[] r = run("A_versus_B", "weighted", "meandiv").getEnrichmentResults();
		assertEquals("UP", r[0].getGeneSetName());
		assertEquals(0.8f, r[0].getES(), 1e-5);
		assertEquals(-1.0f, r[1].getES(), 1e-5);
		// weighted_p2: the weights are 16 and 1, so the first hit gives 16/17
		assertEquals(16f / 17f, run("A_versus_B", "weighted_p2", "meandiv").getEnrichmentResults()[0].getES(), 1e-5);
		// the class order of the pair sets the sign: B first reverses the list
		EnrichmentResult[] swapped = run("B_versus_A", "weighted", "meandiv").getEnrichmentResults();
		assertEquals(-0.8f, swapped[0].getES(), 1e-5);
		assertEquals(1.0f, swapped[1].getES(), 1e-5);
	}

	@Test
	void nesPvalueAndFdrFromTheNull() throws Exception {
		// With no normalization the random scores of the run are the raw null ES of each set.
		Dataset raw = run("A_versus_B", "weighted", "None").getNormalizedRandomEss();
		GseaTool tool = run("A_versus_B", "weighted", "meandiv");
		EnrichmentResult[] r = tool.getEnrichmentResults();
		Dataset nullNes = tool.getNormalizedRandomEss();
		assertEquals(40, nullNes.getNumCol());
		float[] observed = { r[0].getNES(), r[1].getNES() };
		int nullPos = 0, nullBeyond = 0;
		for (int s = 0; s < 2; s++) {
			double posSum = 0, negSum = 0;
			int pos = 0, neg = 0, beyond = 0;
			for (int k = 0; k < 40; k++) {
				float v = raw.getColumn(k).toUtilVector().get(s);
				if (v >= 0) {
					posSum += v;
					pos++;
				} else {
					negSum -= v;
					neg++;
				}
				beyond += (s == 0 ? v >= 0.8f : v <= -1f) ? 1 : 0;
			}
			// NES = ES / mean of the null ES of the same sign; each null ES is scaled by its own sign's mean
			double mean = s == 0 ? posSum / pos : negSum / neg;
			assertEquals(r[s].getES() / mean, r[s].getNES(), 1e-4);
			assertEquals((double) beyond / (s == 0 ? pos : neg), r[s].getNP(), 1e-5);
			for (int k = 0; k < 40; k++) {
				Vector<Float> column = nullNes.getColumn(k).toUtilVector();
				float v = raw.getColumn(k).toUtilVector().get(s);
				assertEquals(v / (v >= 0 ? posSum / pos : negSum / neg), column.get(s), 1e-4);
				if (column.get(s) >= 0) {
					nullPos++;
					nullBeyond += column.get(s) >= observed[0] ? 1 : 0;
				}
			}
		}
		// UP is the only positive observed NES: q = share of positive null NES at least as high, over 1/1
		assertEquals(Math.min(1.0, (double) nullBeyond / nullPos), r[0].getFDR(), 1e-5);
	}
}
