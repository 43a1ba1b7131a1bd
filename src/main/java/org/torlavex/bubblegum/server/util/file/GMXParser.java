package org.torlavex.bubblegum.server.util.file;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.torlavex.bubblegum.server.data.Geneset;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Helper class that allows to import the data associated with a GMX matrix file
 * which gives the gene sets as columns.
 *
 */
public class GMXParser {

	/**
	 * Imports the gene set sizes and description from the GMX at the given
	 * path.
	 * 
	 * @param gmx_file_path
	 *            The full path of the GMX file to read.
	 * @param referenceGenesetSizeList
	 *            A map which associates the gene set names to their size for
	 *            all the gene sets found in the GMX file.
	 * @param referenceGenesetDescriptionList
	 *            A map which associates the gene set names to their description
	 *            for all the gene sets found in the GMX file.
	 * @throws BubbleGumException
	 *             If errors occur during the reading of data in the GMX file.
	 */
	public static void readGeneSetSizesAndDescriptions(
			String gmx_file_path,
			HashMap<String, Integer> referenceGenesetSizeList,
			HashMap<String, String> referenceGenesetDescriptionList)
			throws BubbleGumException {

		// Layout: the first non-empty line holds the set names, the next non-empty line holds the
		// descriptions, and in every later row column i lists genes of set i.
		try (BufferedReader gmx_buff = FileUtil.openReadFile(gmx_file_path)) {

			String line = null;

			// Skip empty lines up to the gene set names
			while ((line = gmx_buff.readLine()) != null && (line.isEmpty())) {
				// Ignore
			}

			// This IOException is caught below and reported as GMX_FILE_IO_ERROR.
			if (line == null)
				throw new IOException(
						"The GMX file ends before the gene set names.");

			// split drops trailing empty strings: "A\tB\t" gives 2 names, not 3.
			String[] geneset_names = line.split("\t");

			int[] geneset_sizes = new int[geneset_names.length];

			for (int i = 0; i < geneset_sizes.length; i++)
				geneset_sizes[i] = 0;

			// Skip empty lines up to the gene set descriptions
			while ((line = gmx_buff.readLine()) != null && (line.isEmpty())) {
				// Ignore
			}

			if (line == null)
				throw new IOException(
						"The GMX file ends before the gene set descriptions.");

			String[] geneset_descs = line.split("\t");

			// Names and descriptions are paired by column, so their counts must match.
			if (geneset_descs.length != geneset_names.length)
				throw new BubbleGumException(
						new Exception(
								"The GMX file does not contains the same number of geneset names and descriptions."),
						"GMX_FILE_DESCRIPTION_ERROR");

			// Keys are lowercased to match the keys used by GMTParser.
			for (int i = 0; i < geneset_names.length; i++)
				referenceGenesetDescriptionList.put(geneset_names[i]
						.toLowerCase().intern(), geneset_descs[i]);

			// Read the whole file
			while ((line = gmx_buff.readLine()) != null) {

				// Trailing empty cells are dropped, so short rows are accepted. An inner empty
				// cell stays as "" and is skipped: "g1\t\tg3" adds g1 to set 0 and g3 to set 2.
				String[] genes = line.split("\t");

				// Each non-empty cell counts as a gene of the column's gene set
				for (int i = 0; i < genes.length; i++) {
					if (genes[i] != null && !genes[i].isEmpty())
						geneset_sizes[i]++;
				}
			}

			for (int i = 0; i < geneset_sizes.length; i++)
				referenceGenesetSizeList.put(
						geneset_names[i].toLowerCase().intern(), new Integer(
								geneset_sizes[i]));

			return;

		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "GMX_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GMX_FILE_IO_ERROR");
		}
	}

	/**
	 * Reads all the gene sets in the GMX file at the given path.
	 * 
	 * @param gmx_file_path
	 *            The full path of the GMX file to read.
	 * @return A map of the gene sets which associates the gene set names to
	 *         their corresponding gene sets.
	 * @throws BubbleGumException
	 *             If errors occur during the reading of the data in the GMX
	 *             file.
	 */
	public static HashMap<String, Geneset> readGeneSets(String gmx_file_path)
			throws BubbleGumException {

		try (BufferedReader gmx_buff = FileUtil.openReadFile(gmx_file_path)) {

			String line = null;

			// Only lines of length zero are skipped. A line of spaces would be taken as the names
			// line.
			while ((line = gmx_buff.readLine()) != null && (line.isEmpty()))
				;

			if (line == null)
				throw new IOException(
						"The GMX file ends before the gene set names.");

			// Read the 1st line that gives the names of the gene sets
			String[] geneset_names = line.split("\t");

			while ((line = gmx_buff.readLine()) != null && (line.isEmpty()))
				;

			if (line == null)
				throw new IOException(
						"The GMX file ends before the gene set descriptions.");

			// Read 2nd line that gives the descriptions of the gene sets
			String[] geneset_descs = line.split("\t");

			if (geneset_descs.length != geneset_names.length)
				throw new BubbleGumException(
						new Exception(
								"The GMX file does not contains the same number of geneset names and descriptions."),
						"GMX_FILE_DESCRIPTION_ERROR");

			HashMap<String, Geneset> result = new HashMap<String, Geneset>();

			// Sets start with a null gene list, and genes are added column by column below. Keys
			// keep their original case, and a repeated name keeps the later set.
			for (int i = 0; i < geneset_names.length; i++)
				result.put(geneset_names[i], new Geneset(geneset_names[i],
						geneset_descs[i], null));

			// Read all the genes
			while ((line = gmx_buff.readLine()) != null) {

				String[] genes = line.split("\t");

				// Each non-empty cell is a gene of the column's gene set
				for (int i = 0; i < genes.length; i++) {
					if (genes[i] != null && !genes[i].isEmpty())
						result.get(geneset_names[i]).addGene(genes[i]);
				}
			}

			return result;

		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "GMX_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GMX_FILE_IO_ERROR");
		}
	}
}
