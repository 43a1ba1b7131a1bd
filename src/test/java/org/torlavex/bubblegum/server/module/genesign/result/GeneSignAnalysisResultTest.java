/*
 * Tests what a Min/Max gene-sign result gives its readers: the gene filter, the tab-separated
 * export and the heat map data, plus the Wilcoxon result's method and title. Each test builds its
 * own result through result(), so no state carries over between tests. That result compares ClassA
 * with ClassB from the sample.gct and sample.cls test files and holds three signature probes. Two
 * of the probes share the description gene001, which lets a description filter keep more than one
 * row.
 */
package org.torlavex.bubblegum.server.module.genesign.result;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * What the result panels, the heat map and the cart read from a result: the gene filter, the
 * exported table and the heat map data.
 */
class GeneSignAnalysisResultTest {

	/** A Min(test)/Max(ref) result of ClassA against a customised reference (ClassB). */
	static MaxMinAnalysisResult result() throws Exception {
		SampleManager manager = new SampleManager();
		// buildSamples runs first because buildSampleClasses takes its returned samples; the
		// classes are built over those samples.
		manager.buildSampleClasses(data("sample.cls"), manager.buildSamples(data("sample.gct")));
		MaxMinAnalysisResult result = new MaxMinAnalysisResult(manager, null, new String[] { "ClassA" }, manager.getSamples("ClassA"),
				new String[] { "ClassB" }, manager.getSamples("ClassB"), 2.0, manager.getSampleIDList());
		// Probe order GENE001, GENE002, GENE001_b is the row order of the export and the probe
		// order of each heat-map row.
		result.addSignatureProbe(new MaxMinSignatureProbe("GENE001", "gene001", 2.5));
		result.addSignatureProbe(new MaxMinSignatureProbe("GENE002", "gene002", 3.5));
		result.addSignatureProbe(new MaxMinSignatureProbe("GENE001_b", "gene001", 2.2));
		return result;
	}

	static String data(String name) throws Exception {
		// The builders take a file path, so the classpath resource under /data is turned into a
		// file-system path string.
		return Paths.get(GeneSignAnalysisResultTest.class.getResource("/data/" + name).toURI()).toString();
	}

	@Test
	void geneFilterMatchesIdOrDescriptionIgnoringCase() throws Exception {
		MaxMinAnalysisResult result = result();
		// An empty or null filter lets every probe pass.
		assertTrue(result.passFilter("", "GENE001", "gene001"));
		assertTrue(result.passFilter(null, "GENE001", "gene001"));
		// Matching is a case-insensitive substring test on the ID or the description: "_B" hits
		// "GENE001_b", "Gene00" hits only the description "gene001", and "GENE002" hits neither.
		assertTrue(result.passFilter("_B", "GENE001_b", "gene001"));
		assertTrue(result.passFilter("Gene00", "X", "gene001"));
		assertFalse(result.passFilter("GENE002", "GENE001", "gene001"));
	}

	@Test
	void exportWritesEveryRowOrTheFilteredOnes(@TempDir Path dir) throws Exception {
		MaxMinAnalysisResult result = result();
		Path all = dir.resolve("all.txt"), filtered = dir.resolve("filtered.txt");
		result.exportResultTable(all.toString(), false, null);
		result.exportResultTable(filtered.toString(), true, "gene001");

		List<String> lines = Files.readAllLines(all);
		// One header line plus one line for each of the three probes gives 4.
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).startsWith("Name\tDescription\tFold_Change\tp-value\tFDR\tTest_Replicates\tReference_Replicates\tA1"));
		// The reason stands in for the p-value and FDR; the 8 analysed samples get a value
		// (GENE001: A1 = 731.89 ... B4 = 211.27), the unused ClassC samples an empty cell.
		List<String> header = Arrays.asList(lines.get(0).split("\t", -1));
		// The limit -1 keeps trailing empty cells, so a row's cell count can match the header's.
		String[] gene1 = lines.get(1).split("\t", -1);
		assertEquals(Arrays.asList("GENE001", "gene001", "2.5", "NA", "NA", "4", "4", "731.89"), Arrays.asList(gene1).subList(0, 8));
		assertEquals(header.size(), gene1.length);
		assertEquals("211.27", gene1[header.indexOf("B4")]);
		assertEquals("", gene1[header.indexOf("C1")]);

		List<String> kept = Files.readAllLines(filtered);
		// The filtered file's first line carries the analysis title.
		assertTrue(kept.get(0).contains(result.getAnalysisTitle()));
		// The filter "gene001" matches the description of both GENE001 and GENE001_b.
		assertEquals(2, kept.stream().filter(line -> line.startsWith("GENE001")).count());
		assertFalse(kept.stream().anyMatch(line -> line.startsWith("GENE002")));

		// The folder "missing" does not exist, so the export fails with this message key.
		BubbleGumException error = assertThrows(BubbleGumException.class,
				() -> result.exportResultTable(dir.resolve("missing/out.txt").toString(), true, null));
		assertEquals("GENESIGN_EXPORT_OUTPUT_PATH_NOT_CORRECT", error.getLocalMessage());
	}

	@Test
	void heatMapHoldsTheAnalysedSamplesByProbe() throws Exception {
		MaxMinAnalysisResult result = result();
		ArrayList<String> samples = result.getSampleIDList();
		assertEquals(Arrays.asList("A1", "A2", "A3", "A4", "B1", "B2", "B3", "B4"), samples);
		double[][] values = result.getHeatMapData();
		// There is one row for each of the 8 samples, and each row holds one value for each probe.
		assertEquals(8, values.length);
		// [sample][probe]: A1 of GENE001, GENE002, GENE001_b; then B4 of GENE001.
		assertArrayEquals(new double[] { 731.89, 879.66, 643.36 }, values[0], 1e-9);
		assertEquals(211.27, values[7][0], 1e-9);
	}

	@Test
	void wilcoxonResultNamesItsOwnMethod() {
		String[] a = { "A" };
		// The sample lists are null here; only the class names are needed for the method and the
		// title.
		WilcoxonAnalysisResult result = new WilcoxonAnalysisResult(new SampleManager(), null, a, null, a, null, new ArrayList<String>());
		assertEquals(Constants.ANALYSIS_MODE_WILCOXON_NAME, result.getAnalysisMethod());
		// The title is built from the test class "A".
		assertEquals("A_Wilcoxon", result.getAnalysisTitle());
	}
}
