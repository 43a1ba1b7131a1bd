/*
 * Tests reading and writing GMT gene-set files in a temporary folder. One test writes a line by
 * hand and reads back the gene count and description of its set. The other exports a gene set and
 * reads it back in full.
 */
package org.torlavex.bubblegum.server.util.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torlavex.bubblegum.server.data.Geneset;

public class GMTParserTest {

	/**
	 * JUnit gives each test a fresh, empty folder.
	 */
	@TempDir
	Path dir;

	/** GMT fields are tab-separated: a description of several words is one field. */
	@Test
	public void sizesAndDescriptionsKeepMultiWordDescription() throws Exception {
		File gmt = dir.resolve("sets.gmt").toFile();
		Files.write(gmt.toPath(), "SET_A\tgenes up in class A\tG1\tG2\tG3\n".getBytes(StandardCharsets.UTF_8));
		HashMap<String, Integer> sizes = new HashMap<String, Integer>();
		HashMap<String, String> descriptions = new HashMap<String, String>();
		GMTParser.readGeneSetSizesAndDescriptions(gmt.getAbsolutePath(), sizes, descriptions);
		// The sizes map is keyed by the lowercased set name: "SET_A" is stored as "set_a". The
		// size is 3, counting G1 to G3 after the name and description fields.
		assertEquals(Integer.valueOf(3), sizes.get("set_a"));
		assertEquals("genes up in class A", descriptions.get("set_a"));
	}

	/** A gene set exported to GMT reads back with the same description and genes. */
	@Test
	public void exportedGeneSetReadsBackTheSame() throws Exception {
		String gmt = dir.resolve("export.gmt").toFile().getAbsolutePath();
		ArrayList<String> genes = new ArrayList<String>(Arrays.asList("G1", "G2"));
		ArrayList<Geneset> sets = new ArrayList<Geneset>();
		sets.add(new Geneset("SET_A", "genes up in class A", genes));
		GMTParser.exportToGMT(sets, gmt);
		// readGeneSets keys by the set name as written, "SET_A", unlike the lowercased keys of the
		// sizes map.
		Geneset read = GMTParser.readGeneSets(gmt).get("SET_A");
		assertEquals("genes up in class A", read.getDescription());
		// The genes come back in the order they were exported.
		assertEquals(genes, read.getGeneList());
	}
}
