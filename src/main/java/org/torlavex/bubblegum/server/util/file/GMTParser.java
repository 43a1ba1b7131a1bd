package org.torlavex.bubblegum.server.util.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.torlavex.bubblegum.server.data.Geneset;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Helper class that allows to import or export the data associated with a GMT
 * file.
 *
 */
public class GMTParser {

	/**
	 * Imports the gene set sizes and description from the GMT at the
	 * referencePath.
	 * 
	 * @param gmt_file_path
	 *            The full path of the GMT file to read.
	 * @param referenceGenesetSizeList
	 *            A map which associates the gene set names to their size for
	 *            all the gene sets found in the GMT file.
	 * @param referenceGenesetDescriptionList
	 *            A map which associates the gene set names to their description
	 *            for all the gene sets found in the GMT file.
	 * @throws BubbleGumException
	 *             If errors occur during the reading of data in the GMT file.
	 */
	public static void readGeneSetSizesAndDescriptions(String gmt_file_path,
			HashMap<String, Integer> referenceGenesetSizeList,
			HashMap<String, String> referenceGenesetDescriptionList)
			throws BubbleGumException {

		try (BufferedReader gmt_buff = FileUtil.openReadFile(gmt_file_path)) {

			StringTokenizer tokenizer;

			String line = null;

			// Read the whole file
			while ((line = gmt_buff.readLine()) != null) {

				// Fields are split on tabs only, so a description may contain spaces. Lines with
				// fewer than three fields have no gene and are skipped.
				tokenizer = new StringTokenizer(line, "\t");

				if (tokenizer.countTokens() > 2) {

					// The size is the field count minus the name and the description:
					// "SET\tdesc\tg1\tg2" gives 4 - 2 = 2.
					int size = tokenizer.countTokens() - 2;
					// Names are lowercased, so sets differing only in case share one key, and a
					// later line replaces the earlier entry.
					String genesetname = tokenizer.nextToken().toLowerCase()
							.intern();
					referenceGenesetSizeList.put(genesetname, new Integer(size));
					referenceGenesetDescriptionList.put(genesetname,
							tokenizer.nextToken().intern());
				}
			}
		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "GMT_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GMT_FILE_IO_ERROR");
		}
	}

	/**
	 * Reads all the gene sets in the GMT file at the given path.
	 * 
	 * @param gmt_file_path
	 *            The full path of the GMT file to read.
	 * @return A map of the gene sets which associates the gene set names to
	 *         their corresponding gene sets.
	 * @throws BubbleGumException
	 *             If errors occur during the reading of the data in the GMT
	 *             file.
	 */
	public static HashMap<String, Geneset> readGeneSets(String gmt_file_path)
			throws BubbleGumException {

		try (BufferedReader gmt_buff = FileUtil.openReadFile(gmt_file_path)) {

			HashMap<String, Geneset> result = new HashMap<String, Geneset>();

			StringTokenizer tokenizer;

			String line = null;

			// Read the whole file
			while ((line = gmt_buff.readLine()) != null) {

				tokenizer = new StringTokenizer(line, "\t");

				if (tokenizer.countTokens() > 2) {

					int size = tokenizer.countTokens() - 2;
					// Unlike readGeneSetSizesAndDescriptions, names keep their case here. A
					// repeated name replaces the earlier gene set.
					String genesetname = tokenizer.nextToken().intern();
					String desc = tokenizer.nextToken().intern();

					ArrayList<String> gene_list = new ArrayList<String>();

					for (int i = 0; i < size; i++)
						gene_list.add(tokenizer.nextToken().intern());

					result.put(genesetname, new Geneset(genesetname, desc,
							gene_list));
				}
			}

			return result;

		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "GMT_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GMT_FILE_IO_ERROR");
		}
	}

	/**
	 * Creates a new GMT file which contains a given list of gene sets.
	 * 
	 * @param geneset_list
	 *            The gene sets to include in the GMT file.
	 * @param outpath
	 *            The path of the file to create.
	 * @throws BubbleGumException
	 *             If errors occur during the writing of the GMT file.
	 */
	public static void exportToGMT(ArrayList<Geneset> geneset_list,
			String outpath) throws BubbleGumException {

		// The path is checked before opening, so no file is created for a null or empty path.
		if (outpath == null || outpath.isEmpty())
			throw new BubbleGumException(new Exception(
					"The provided is filepath is null of void."),
					"GMT_EXPORT_OUTPUT_PATH_NULL_OR_VOID");

		BufferedWriter writer;

		try {
			writer = FileUtil.openWriteFile(outpath);
		} catch (Exception e) {
			// Any failure to open the file is reported under one error code.
			throw new BubbleGumException(e,
					"GMT_EXPORT_OUTPUT_PATH_NOT_CORRECT");
		}

		try {
			// Each gene set becomes one line: ID, tab, description, tab, then each gene followed
			// by a tab. A null or empty set still writes an empty line, which readGeneSets skips.
			for (int i = 0; i < geneset_list.size(); i++) {
				Geneset current_geneset = geneset_list.get(i);

				if (current_geneset != null) {
					ArrayList<String> probe_list = current_geneset
							.getGeneList();

					if (probe_list != null && !probe_list.isEmpty()) {
						writer.write(current_geneset.getID());
						writer.write("\t");
						writer.write(current_geneset.getDescription());
						writer.write("\t");

						for (int j = 0; j < probe_list.size(); j++) {
							writer.write(probe_list.get(j));
							writer.write("\t");
						}
					}
					// TODO : We should add an error message when the geneset
					// was empty
				}
				// TODO : We should add an error message when the geneset was
				// null
				writer.newLine();
				// Flushing after each line hands every finished line to the file before the next
				// set is written.
				writer.flush();
			}
		} catch (IOException e) {
			try {
				writer.close();
			} catch (IOException close_error) {
				e.addSuppressed(close_error);
			}
			throw new BubbleGumException(e, "GMT_EXPORT_ERROR_IO_RESULT");
		}
		try {
			writer.close();
		} catch (IOException e) {
			throw new BubbleGumException(e, "GMT_EXPORT_ERROR_IO_CLOSE");
		}
	}
}
