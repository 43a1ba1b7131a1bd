package org.torlavex.bubblegum.server.util.file;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.torlavex.bubblegum.server.data.Probe;
import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Helper class which allows to import data from a GCT file.
 *
 */
public class GCTParser {

	/**
	 * Returns the number of samples in the GCT file at the given path.
	 * 
	 * @param gct_file_path
	 *            The path of the GCT whose samples have to be counted.
	 * @return The number of samples in the given GCT file.
	 * @throws BubbleGumException
	 *             If errors occur during the parsing of the GCT file.
	 */
	public static int computeSamplesNumber(String gct_file_path)
			throws BubbleGumException {

		// Header lines are read in a fixed order: a version line, then the counts line, then the
		// NAME header line. Each stage scans forward from where the previous one stopped.
		try (BufferedReader gct_buff = FileUtil.openReadFile(gct_file_path)) {

			boolean found_version = false, found_quantities = false;

			String line;
			int sample_number = 0;

			StringTokenizer tokenizer;
			ArrayList<String> headers = null;

			// Skip lines up to the version line
			while ((!found_version) && (line = gct_buff.readLine()) != null) {
				// Check whether this line has the version tag
				if (line.startsWith("#"))
					// If so, go to next stage
					found_version = true;
			}

			// Any line starting with "#" counts as the version line, and every line before it is
			// skipped.
			if (!found_version)
				throw new BubbleGumException(new Exception(
						"GCT file format error : no version line."),
						"GCT_FILE_NO_VERSION");

			// Now check that next line gives the quantitities
			while ((!found_quantities) && (line = gct_buff.readLine()) != null) {

				tokenizer = new StringTokenizer(line, " \t");

				// The counts line is the first later line with exactly two space- or tab-separated
				// tokens whose second token is an integer. A two-token line that fails to parse is
				// skipped and scanning goes on.
				if (tokenizer.countTokens() == 2) {
					try {
						// The first token is read only to move to the sample count, so it may be
						// any text here.
						@SuppressWarnings("unused")
						String probe = tokenizer.nextToken();
						sample_number = Integer.valueOf(tokenizer.nextToken());
						found_quantities = true;
					} catch (NumberFormatException nfe) {
						found_quantities = false;
					}
				}
			}

			if (!found_quantities)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : no declaration of probe and sample numbers."),
						"GCT_FILE_NO_QUANTITIES");

			// Now build the sample headers
			while (headers == null && (line = gct_buff.readLine()) != null) {

				tokenizer = new StringTokenizer(line, " \t");

				// The header line needs more than two tokens and must start with exactly "NAME",
				// case-sensitive. Any other line before it is skipped.
				if (tokenizer.countTokens() > 2) {

					String token = tokenizer.nextToken();

					if ("NAME".compareTo(token) == 0) {
						headers = new ArrayList<String>();
						headers.add(token.intern());
						while (tokenizer.hasMoreTokens()) {
							headers.add(tokenizer.nextToken().intern());
						}
					}
				}
			}

			if (headers == null)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : no declaration of headers."),
						"GCT_FILE_NO_HEADERS");

			// The header holds NAME, a description column and then one name per sample. For
			// example, "NAME Description S1 S2 S3" has 5 tokens, which gives 3 samples.
			if (headers.size() - 2 != sample_number)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : declared number of samples does not match the number of sample found : "
										+ (headers.size() - 2) + " != "
										+ sample_number),
						"GCT_FILE_BAD_SAMPLE_NUMBER");

			return sample_number;

		} catch (FileNotFoundException e) {
			// FileNotFoundException must be caught before IOException, its superclass, or the
			// second catch could never be reached.
			throw new BubbleGumException(e, "GCT_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GCT_FILE_IO_ERROR");
		}
	}

	/**
	 * Imports the samples and the probes from the GCT file at the corresponding
	 * path.
	 * 
	 * @param input_file
	 *            The input file path from which data have to be imported.
	 * @param sampleIDList
	 *            A list of samples IDs where the sample names will be added.
	 * @param sampleMap
	 *            A map which associates the imported samples with their IDs.
	 * @param initialProbeIDList
	 *            A list which contains the initial list of probe names found in
	 *            the GCT file. This list contains duplicate.
	 * @param probeIDList
	 *            A list of probe IDs where the imported probe names will be
	 *            added. This list contains no duplicate.
	 * @return A list of sample names (IDs) in the sample order defined in the
	 *         file.
	 * @throws BubbleGumException
	 *             If errors occur during the imports of the data in the GCT
	 *             file.
	 */
	public static ArrayList<String> importGCT(String input_file,
			ArrayList<String> sampleIDList, HashMap<String, Sample> sampleMap,
			ArrayList<String> initialProbeIDList, ArrayList<String> probeIDList)
			throws BubbleGumException {

		try (BufferedReader gct_buff = FileUtil.openReadFile(input_file)) {

			boolean found_version = false, found_quantities = false;

			String line;
			int probe_number = 0, sample_number = 0;

			StringTokenizer tokenizer;
			ArrayList<String> headers = null;

			// Skip lines up to the version line
			while ((!found_version) && (line = gct_buff.readLine()) != null) {
				// Check whether this line has the version tag
				if (line.startsWith("#"))
					// If so, go to next stage
					found_version = true;
			}

			if (!found_version)
				throw new BubbleGumException(new Exception(
						"GCT file format error : no version line."),
						"GCT_FILE_NO_VERSION");

			// Now check that next line gives the quantitities
			while ((!found_quantities) && (line = gct_buff.readLine()) != null) {

				tokenizer = new StringTokenizer(line, " \t");

				if (tokenizer.countTokens() == 2) {
					try {
						// Unlike computeSamplesNumber, both tokens must be integers here, because
						// the first one is the declared probe count.
						probe_number = Integer.valueOf(tokenizer.nextToken());
						sample_number = Integer.valueOf(tokenizer.nextToken());
						found_quantities = true;
					} catch (NumberFormatException nfe) {
						found_quantities = false;
					}
				}
			}

			if (!found_quantities)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : no declaration of probe and sample numbers."),
						"GCT_FILE_NO_QUANTITIES");

			// Now build the sample headers
			while (headers == null && (line = gct_buff.readLine()) != null) {

				tokenizer = new StringTokenizer(line, " \t");

				if (tokenizer.countTokens() > 2) {

					String token = tokenizer.nextToken();

					if ("NAME".compareTo(token) == 0) {
						headers = new ArrayList<String>();
						headers.add(token.intern());
						while (tokenizer.hasMoreTokens()) {
							headers.add(tokenizer.nextToken().intern());
						}
					}
				}
			}

			if (headers == null)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : no declaration of headers."),
						"GCT_FILE_NO_HEADERS");

			if (headers.size() - 2 != sample_number)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : declared number of samples does not match the number of sample found : "
										+ (headers.size() - 2) + " != "
										+ sample_number),
						"GCT_FILE_BAD_SAMPLE_NUMBER");

			// Now we can build the samples
			ArrayList<String> sample_names = headers;
			// The returned list is this same header list with NAME and the description column
			// removed, so it holds only sample names in file order.
			sample_names.remove(0); // Removes the header "NAME"
			sample_names.remove(0); // Removes the header with the description
									// tag

			sampleIDList.addAll(sample_names);

			// A repeated sample name leaves one Sample in the map, and the probes of both columns
			// are added to it.
			for (int i = 0; i < sample_names.size(); i++) {
				sampleMap.put(sample_names.get(i),
						new Sample(sample_names.get(i)));
			}

			// The sample list and sample map are already filled at this point, so any later
			// failure leaves them partly populated.
			while ((line = gct_buff.readLine()) != null) {

				// Data rows split on tabs only, so a description may contain spaces. Consecutive
				// tabs are merged, so an empty cell makes the row one token short.
				tokenizer = new StringTokenizer(line, "\t");

				// Each row needs the probe name, the description and one value per sample. With 3
				// samples, that is 5 tokens.
				if (tokenizer.countTokens() != sample_names.size() + 2)
					throw new BubbleGumException(
							new Exception(
									"GCT file format error : a probe sets does not have the right number of samples on line : "
											+ line),
							"GCT_FILE_BAD_SAMPLE_NUMBER_ON_PROBE");

				String probe_name = tokenizer.nextToken().intern();
				// Probe names are kept in file order, repeats included, so this list's size is
				// what gets compared with the declared probe count.
				initialProbeIDList.add(probe_name);
				String current_token, description = tokenizer.nextToken();

				int column = 0;

				while (tokenizer.hasMoreTokens()) {

					current_token = tokenizer.nextToken();

					try {
						double value = Double.valueOf(current_token);

						Probe current_probe = new Probe(probe_name,
								description, value);
						sampleMap.get(sample_names.get(column))
								.addProbe(current_probe);
						column++;
					} catch (NumberFormatException nfe) {
						// One non-numeric value aborts the whole import.
						throw new BubbleGumException(nfe,
								"GCT_FILE_BAD_PROBE_VALUE_NUMBER");
					}
				}
			}

			// The LinkedHashSet keeps the first occurrence of each name in order: [A, B, A, C]
			// becomes [A, B, C].
			LinkedHashSet<String> set = new LinkedHashSet<String>(
					initialProbeIDList);
			ArrayList<String> probeIDList_noDuplicate = new ArrayList<String>(
					set);

			probeIDList.addAll(probeIDList_noDuplicate);

			// This check runs after probeIDList is filled and counts repeated probes. On a
			// mismatch the output lists already hold data.
			if (initialProbeIDList.size() != probe_number)
				throw new BubbleGumException(
						new Exception(
								"GCT file format error : declared number of probe sets does not match the number of probe sets found : "
										+ initialProbeIDList.size()
										+ " != "
										+ probe_number),
						"GCT_FILE_BAD_PROBE_NUMBER");

			return sample_names;

		} catch (FileNotFoundException e) {
			throw new BubbleGumException(e, "GCT_FILE_NOT_FOUND");
		} catch (IOException e) {
			throw new BubbleGumException(e, "GCT_FILE_IO_ERROR");
		}
	}
}
