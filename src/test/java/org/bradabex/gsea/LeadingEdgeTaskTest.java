package org.bradabex.gsea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import xtools.gsea.GseaTool;
import xtools.gsea.LeadingEdgeTool;

/**
 * The leading edge of two gene sets selected in the widget, from a ClassA versus ClassB result of
 * the sample data: inside BradaBex into the task's folder, otherwise into the tool's own folder.
 */
class LeadingEdgeTaskTest {

	@TempDir
	Path tmp;

	private static List<String> genes(int from, int to) {
		List<String> genes = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			genes.add(String.format("GENE%03d", i));
		}
		return genes;
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	@Timeout(60) // an error would leave its dialog open
	void leadingEdgeOfTwoSelectedSets(boolean inBradaBex) throws Exception {
		String d = new File("src/test/resources/data").getAbsolutePath() + File.separator;
		new GseaTool(new String[] { "-res", d + "sample.gct", "-cls", d + "sample.cls#ClassA_versus_ClassB", "-gmx", d + "sample.gmt",
				"-nperm", "10", "-rnd_seed", "149", "-out", tmp.toString(), "-rpt_label", "a_vs_b" }).execute();
		File taskDir = tmp.resolve("task").toFile();
		File reportDir = inBradaBex ? taskDir : new File(System.getProperty("user.home"), "gsea_analyses/leading_edge");
		new File(reportDir, LeadingEdgeTool.SETS_REPORT).delete();
		final LeadingEdgeWidget widget = new LeadingEdgeWidget(new EnrichmentDb(tmp.resolve("a_vs_b").toFile()), inBradaBex, taskDir);
		// rows 0 and 3: SET_A_UP and SET_AB_MIX
		widget.viewAndSearchComponent.setRowSelectionInterval(0, 0);
		widget.viewAndSearchComponent.addRowSelectionInterval(3, 3);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				widget.runButton.doClick();
			}
		});

		List<String> sets = Files.readAllLines(new File(reportDir, LeadingEdgeTool.SETS_REPORT).toPath());
		List<String> byGene = Files.readAllLines(new File(reportDir, LeadingEdgeTool.GENES_REPORT).toPath());
		assertEquals(3, sets.size());
		// the class A genes of each set lead; its random members and the class B half of the mix do not
		String[] a = sets.get(1).split("\t");
		String[] mix = sets.get(2).split("\t");
		assertEquals("SET_A_UP", a[0]);
		assertEquals(new TreeSet<String>(genes(1, 25)), new TreeSet<String>(Arrays.asList(a).subList(5, a.length)));
		assertEquals("SET_AB_MIX", mix[0]);
		assertEquals(new TreeSet<String>(genes(11, 22)), new TreeSet<String>(Arrays.asList(mix).subList(5, mix.length)));
		assertEquals(26, byGene.size());
		for (String line : byGene.subList(1, byGene.size())) {
			int gene = Integer.parseInt(line.substring(4, 7));
			assertEquals(gene >= 11 && gene <= 22 ? line.substring(0, 7) + "\t2\tSET_A_UP\tSET_AB_MIX" : line.substring(0, 7) + "\t1\tSET_A_UP", line);
		}
	}
}
