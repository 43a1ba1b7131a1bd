package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMedianAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMedianSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.multithread.ThreadPool;

/**
 * This class manages minimal pairwise median gene signature analyses. A probe
 * is selected when the median of the test samples exceeds the highest median
 * of the reference classes by the given fold change. Statistics are estimated
 * by permutations of the samples.
 */

public class MinimalMedianAnalysis extends GeneSignAnalysis implements Runnable {

	/* Members */

	/* Minimal linear fold change */
	private double foldChange;
	/* Threshold for p-value (negative if not applied) */
	private double pvalThreshold;
	/* Threshold for FDR (negative if not applied) */
	private double fdrThreshold;
	/** The samples used for the signature. */
	private ArrayList<Sample> signatureSamples;

	/* ========== Transient members ========== */

	/**
	 * The list of reference samples, in the same order as in the array of
	 * classes used for this analysis.
	 */
	private ArrayList<ArrayList<Sample>> referenceSamplesByClasses;
	/** A list of all reference samples (concatenation of the class list above). */
	private ArrayList<Sample> allReferenceSamples;
	/** The probe IDs from the samples. */
	private ArrayList<String> probeNameList;
	/**
	 * Probes selected on the real data, keyed by probe ID. Permutations add their ratios to these
	 * probes' distributions.
	 */
	private HashMap<String, SignatureProbe> trueProbes;

	/* ========== Constructors ========== */

	/**
	 * Instantiates a new minimal median analysis.
	 *
	 * @param sample_manager
	 *          the sample manager
	 * @param signature_class_list
	 *          the signature class list
	 * @param reference_class_list
	 *          the reference class list
	 * @param data_are_logged
	 *          the data are logged
	 * @param fold_change
	 *          the minimal fold-change
	 * @param pval_threshold
	 *          the p-value threshold (or -1 if pval is not used)
	 * @param fdr_threshold
	 *          the FDR threshold (or -1 if FDR is not used)
	 */
	public MinimalMedianAnalysis(SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list,
	                             boolean data_are_logged, double fold_change, double pval_threshold, double fdr_threshold) {
		super(sample_manager, signature_class_list, reference_class_list, data_are_logged);
		this.foldChange = fold_change;
		this.pvalThreshold = pval_threshold;
		this.fdrThreshold = fdr_threshold;
	}

	/**
	 * Instantiates a new minimal median analysis.
	 *
	 * @param sample_manager
	 *          the sample manager
	 * @param signature_class_list
	 *          the signature class list
	 * @param reference_class_list
	 *          the reference class list
	 * @param data_are_logged
	 *          the data are logged
	 * @param fold_change
	 *          the minimal fold-change
	 * @param pval_threshold
	 *          the p-value threshold
	 * @param fdr_threshold
	 *          the FDR threshold
	 * @param max_cpu
	 *          the maximum number of CPUs
	 * @param permutation_number
	 *          the permutation number to calculate statistics
	 * @param correlation_for_fdr_control
	 *          true if a correction addressing gene dependence is applied in the
	 *          FDR calculation
	 */
	public MinimalMedianAnalysis(SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list,
	                             boolean data_are_logged, double fold_change, double pval_threshold, double fdr_threshold,
	                             int max_cpu, int permutation_number, boolean correlation_for_fdr_control) {
		this(sample_manager, signature_class_list, reference_class_list, data_are_logged, fold_change, pval_threshold, fdr_threshold);
		maxCPU = max_cpu;
		permutationNumber = permutation_number;
		correlationForFDRControl = correlation_for_fdr_control;
	}

	/**
	 * Instantiates a new minimal median analysis.
	 */
	public MinimalMedianAnalysis(SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list,
	                             Boolean data_are_logged, Double fold_change, Double pval_threshold, Double fdr_threshold,
	                             ArrayList<Sample> signature_samples, ArrayList<ArrayList<Sample>> reference_samples_by_classes,
	                             ArrayList<Sample> all_reference_samples, ArrayList<String> probe_name_list,
	                             HashMap<String, SignatureProbe> true_probes) {
		// Takes the same values, in the same order, as the arguments after maxCPU passed to
		// ThreadPool in execute(). The lists and trueProbes are assigned, not copied, so
		// permutation instances share them with the main analysis.
		this(sample_manager, signature_class_list, reference_class_list, data_are_logged, fold_change, pval_threshold, fdr_threshold);
		this.signatureSamples = signature_samples;
		this.referenceSamplesByClasses = reference_samples_by_classes;
		this.allReferenceSamples = all_reference_samples;
		this.probeNameList = probe_name_list;
		this.trueProbes = true_probes;
	}

	/* ========== Methods ========== */

	/*
	 * (non-Javadoc)
	 * @see
	 * org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis#checkSignatureSamplesForStatistics()
	 */
	@Override
	public boolean checkSignatureSamplesForStatistics() {
		ArrayList<Sample> signature_samples = this.sampleManager.getSamples(this.signatureClassList);
		return signature_samples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis#checkReferenceSamplesForStatistics()
	 */
	@Override
	public boolean checkReferenceSamplesForStatistics() {
		/* One class with less than 3 samples is enough to return FALSE */
		for (int i = 0; i < this.referenceClassList.length; i++) {
			ArrayList<Sample> current_samples = this.sampleManager.getSamples(this.referenceClassList[i]);
			if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis#getName
	 * ()
	 */
	@Override
	public String getName() {
		String result = "";
		for (int i = 0; i < this.signatureClassList.length; i++)
			result += this.signatureClassList[i] + "_";
		result += "Minimal_pairwise_Median_";
		// The fold change is appended as a double, for example "A_Minimal_pairwise_Median_2.0".
		result += this.foldChange;
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis#getDescription
	 * ()
	 */
	@Override
	public ArrayList<String> getDescription() {
		ArrayList<String> result = new ArrayList<String>();
		String line1 = "Test = ";
		for (int i = 0; i < this.signatureClassList.length; i++)
			line1 += this.signatureClassList[i] + "+";
		// Drops the trailing "+". With no signature class, this leaves "Test =".
		line1 = line1.substring(0, line1.length() - 1);
		result.add(line1);
		String line2 = "Control = ";
		int all_classes_number = this.sampleManager.getSampleClassMap().size();
		// Test and reference classes together covering every class means the reference is all
		// remaining classes.
		if (this.signatureClassList.length + this.referenceClassList.length == all_classes_number) {
			line2 += " All remaining classes";
		} else if (this.signatureClassList.length + this.referenceClassList.length < all_classes_number) {
			/* Reference class list */
			line2 += " Custom class set (" + this.referenceClassList.length + " classes)";
		} else
			LogManager.log(
			               "MaxMinAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
		result.add(line2);
		result.add("Method = Minimal pairwise (Median(test)/Median(ref))");
		result.add("Minimal linear fold change = " + this.foldChange);
		result.add("Max FDR = " + this.fdrThreshold);
		if (this.correlationForFDRControl) result.add("FDR Control Method = Benjamini–Yekutieli (correlation)");
		else result.add("FDR Control Method = Benjamini–Hochberg (no correlation)");
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis#execute
	 * ()
	 */
	@Override
	public GeneSignAnalysisResult execute() throws BubbleGumException {

		/*
		 * Check that data are loaded in dataSampleManager (should be available after
		 * chip registration)
		 */
		if (!this.sampleManager.areDataReady()) throw new BubbleGumException(
		                new Exception("Data on samples are not loaded in the Sample manager."), "LAUNCH_ANALYSIS_NO_DATA");

		/* Retrieve signature list of samples */
		this.signatureSamples = this.sampleManager.getSamples(this.signatureClassList);

		// Cancellation returns null at each step, so callers must accept a null result.
		if (this.isCanceled) return null;

		/* Retrieve ordered list of probe IDs (common to all samples) */
		this.probeNameList = this.sampleManager.getProbeIDList();

		if (this.isCanceled) return null;

		/* Retrieve all reference samples */
		this.referenceSamplesByClasses = new ArrayList<ArrayList<Sample>>();
		this.allReferenceSamples = new ArrayList<Sample>();
		// Without any reference class the permutation pool holds only test samples, so no
		// permutation could differ from the true split: statistics are turned off as well.
		boolean low_reference_population = (this.referenceClassList.length == 0);
		/*
		 * Concatenation of samples from all classes constituting the reference of
		 * the analysis.
		 */
		for (int i = 0; i < this.referenceClassList.length; i++) {
			ArrayList<Sample> current_samples = this.sampleManager.getSamples(this.referenceClassList[i]);
			this.referenceSamplesByClasses.add(current_samples);
			this.allReferenceSamples.addAll(current_samples);
			// A single reference class with fewer than 3 samples disables statistics for the whole
			// analysis.
			if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) low_reference_population = true;
		}

		if (this.isCanceled) return null;

		/* Compute median fold changes */
		GeneSignAnalysisResult result =
		                getSignature(this.signatureSamples, this.referenceSamplesByClasses, this.probeNameList);

		if (this.isCanceled) return null;

		/*
		 * If there is at least 1 positive probe and at least 3 samples in the
		 * signature and in each reference class, compute statistics.
		 */
		ArrayList<SignatureProbe> result_probe_list = result.getSignatureProbes();
		// When no probe is selected, the statistics flag and reason are left unset.
		if (result_probe_list.size() > 0) {
			// Statistics need at least 3 signature samples, at least one reference class and at
			// least 3 samples in every reference class.
			if (this.signatureSamples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS && !low_reference_population) {

				/* Construct true probe hash map */
				this.trueProbes = new HashMap<String, SignatureProbe>();
				for (int i = 0; i < result_probe_list.size(); i++) {
					this.trueProbes.put(result_probe_list.get(i).getProbeID(), result_probe_list.get(i));
				}

				if (this.isCanceled) return null;

				/* Manage threads to get fake reference samples classes */

				ThreadPool pool =
				                new ThreadPool(this.getClass(), this.permutationNumber, this.maxCPU, this.sampleManager,
				                               this.signatureClassList, this.referenceClassList, this.dataArelogged, this.foldChange,
				                               this.pvalThreshold, this.fdrThreshold, this.signatureSamples, this.referenceSamplesByClasses,
				                               this.allReferenceSamples, this.probeNameList, this.trueProbes);
				pool.startThreadPool(this);
				if (this.isCanceled) return null;

				for (int i = 0; i < result_probe_list.size(); i++) {
					// computeStatistics reads the distributions filled by the permutation runs
					// started above.
					result_probe_list.get(i).computeStatistics();
				}

				if (this.isCanceled) return null;

				/* Apply FDR correction if asked by the user */
				if (this.fdrThreshold > 0) {
					// Only a positive threshold triggers the correction; -1 means it is not
					// applied.
					this.applyMultitestCorrection(result_probe_list, this.fdrThreshold);
				}

				if (this.isCanceled) return null;

				/* Apply p-value threshold if required */
				if (this.pvalThreshold >= 0) {
					/* Remove probes whose p-value exceeds the threshold */
					Iterator<SignatureProbe> ite = result_probe_list.iterator();
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the list is being walked.
					while (ite.hasNext()) {
						if (ite.next().getpValue() > this.pvalThreshold) {
							ite.remove();
						}
					}

				}

				/* Statistics are available for the selected probes */
				result.setAvailableStatistics(true);
			} else {
				result.setAvailableStatistics(false);
				result.setNoStatisticsReason("NA (not enough replicates)");
			}
		}

		return result;

	}

	private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples,
	                                            ArrayList<ArrayList<Sample>> samples_by_classes, ArrayList<String> probe_name_list) throws BubbleGumException {

		return this.getSignature(signature_samples, samples_by_classes, probe_name_list, null);
	}

	private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples,
	                                            ArrayList<ArrayList<Sample>> samples_by_classes, ArrayList<String> probe_name_list,
	                                            HashMap<String, SignatureProbe> true_probes) throws BubbleGumException {

		ArrayList<String> ordered_sample_id_list = this.sampleManager.getSampleIDList();
		// The result always lists the real reference samples from the manager, even when
		// samples_by_classes holds permuted classes.
		ArrayList<Sample> all_reference_samples = this.sampleManager.getSamples(this.referenceClassList);

		/* Instantiate result object */
		GeneSignAnalysisResult analysis_result =
		                new MinimalMedianAnalysisResult(this.sampleManager, null, this.signatureClassList,
		                                                signature_samples, this.referenceClassList, all_reference_samples, this.foldChange,
		                                                ordered_sample_id_list, this.permutationNumber);
		// A fold change of 1 or less is not listed as a parameter.
		if (this.foldChange > 1) analysis_result.addAnalysisParameter("Minimal linear fold change = " + this.foldChange);
		if (this.pvalThreshold >= 0) analysis_result
		                .addAnalysisParameter("Maximal p-value = " + this.pvalThreshold);
		if (this.fdrThreshold >= 0) analysis_result.addAnalysisParameter("Maximal FDR = " + this.fdrThreshold);

		/* To each probe ... */
		MinimalMedianSignatureProbe new_signature_probe;
		for (int prob_index = 0; prob_index < probe_name_list.size(); prob_index++) {

			if (this.isCanceled) return null;

			new_signature_probe = null;

			/* Retrieve probe ID and description */
			String current_probe_id = probe_name_list.get(prob_index);
			// The description comes from the first signature sample, so signature_samples must not
			// be empty.
			String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);

			/* Retrieve samples of the test class and make array of their values */
			double test_median;
			double[] test_array = new double[signature_samples.size()];
			for (int samp_index = 0; samp_index < signature_samples.size(); samp_index++) {
				Sample current_sample = signature_samples.get(samp_index);
				double current_value = current_sample.getProbeLinearValue(current_probe_id);
				test_array[samp_index] = current_value;
			}
			Arrays.sort(test_array);
			// An even count averages the two middle values, so sorted 1,3,5,9 gives 4; an odd
			// count takes the middle one.
			if (test_array.length % 2 == 0)
				test_median = (test_array[test_array.length / 2] + test_array[test_array.length / 2 - 1]) / 2;
			else test_median = test_array[test_array.length / 2];

			/* Retrieve values for the reference class */
			double ref_median = 0;
			for (int ref_class_index = 0; ref_class_index < samples_by_classes.size(); ref_class_index++) {
				ArrayList<Sample> reference_samples = samples_by_classes.get(ref_class_index);
				double[] ref_array = new double[reference_samples.size()];
				for (int samp_index = 0; samp_index < reference_samples.size(); samp_index++) {
					Sample current_sample = reference_samples.get(samp_index);
					double current_value = current_sample.getProbeLinearValue(current_probe_id);
					ref_array[samp_index] = current_value;
				}
				Arrays.sort(ref_array);

				double current_ref_median;
				if (ref_array.length % 2 == 0)
					current_ref_median = (ref_array[ref_array.length / 2] + ref_array[ref_array.length / 2 - 1]) / 2;
				else
					current_ref_median = ref_array[ref_array.length / 2];

				// The reference median is the highest class median, starting from 0. If no class
				// median is above 0, ref_median stays 0, and the ratios below become
				// infinite or NaN instead of throwing, because this is double division.
				if (current_ref_median > ref_median)
					ref_median = current_ref_median;
			}

			/* If fold-change greater than the threshold */
			if (test_median > ref_median * this.foldChange) {
				new_signature_probe = new MinimalMedianSignatureProbe(current_probe_id, current_probe_description,
				                test_median - ref_median, test_median / ref_median);
				analysis_result.addSignatureProbe(new_signature_probe);
			}

			/* If true_probes is not null, the median fold change is added to the true probe distribution */
			if (true_probes != null) {
				SignatureProbe corresponding_true_probe = true_probes.get(current_probe_id);
				if (corresponding_true_probe != null) corresponding_true_probe
				                .addValueToDistribution(test_median / ref_median);
			}

		}

		/* Return result */
		return analysis_result;
	}

	/***
	 * Method for faking statistics by picking random samples form test and
	 * reference populations.
	 */
	@Override
	public void run() {

		/* This list will contain fake signatures */
		ArrayList<Sample> fake_signature_samples = new ArrayList<Sample>();

		/* This list will contain fake reference samples classes */
		ArrayList<ArrayList<Sample>> fake_samples_by_classes = new ArrayList<ArrayList<Sample>>();

		ArrayList<Sample> all_samples = new ArrayList<Sample>();
		all_samples.addAll(this.signatureSamples);
		all_samples.addAll(this.allReferenceSamples);

		int signature_sample_size = this.signatureSamples.size();

		/* Guarantee that generated signature is not the same as original signature */
		boolean same_signature;
		do {
			same_signature = true;

			/* Generate a signature set */
			for (int sample_rank = 0; sample_rank < signature_sample_size; sample_rank++) {
				// The check below relies on the original signature samples filling the front of
				// all_samples, as built above, with the reference samples after them.
				int random_index = (int)(Math.random() * all_samples.size());
				fake_signature_samples.add(all_samples.remove(random_index));
				// This stays true only while every draw so far came from the original signature
				// block. That block shrinks by one with each removal, so at rank k it covers
				// indices below size - k. Example: with 3 signature and 5 reference samples, the
				// first draw must be below 3 and the second below 2.
				same_signature &= random_index < signature_sample_size - sample_rank;
			}

			/* If signatures are not different, rebuild the list with the signature samples first */
			if (same_signature) {
				all_samples.clear();
				all_samples.addAll(this.signatureSamples);
				all_samples.addAll(this.allReferenceSamples);
				fake_signature_samples.clear();
			}
		} while (same_signature);

		/*
		 * Same samples are used as reference samples, so there is no need to check
		 * if they are the same as original ones
		 */
		for (int class_rank = 0; class_rank < this.referenceClassList.length; class_rank++) {
			ArrayList<Sample> current_reference_samples = this.referenceSamplesByClasses.get(class_rank);
			ArrayList<Sample> fake_reference_samples = new ArrayList<Sample>();
			for (int sample_rank = 0; sample_rank < current_reference_samples.size(); sample_rank++) {
				// Reference classes are drawn from what the signature draw left over, keeping each
				// class's size. Because all_samples holds exactly the signature and reference
				// samples, every sample is used once per permutation.
				int random_index = (int)(Math.random() * all_samples.size());
				fake_reference_samples.add(all_samples.remove(random_index));
			}
			fake_samples_by_classes.add(fake_reference_samples);
		}

		/* Compute gene signature for one permutation */
		try {
			// The permutation result is discarded. Its only effect is the ratios added to the
			// distributions in trueProbes.
			this.getSignature(fake_signature_samples, fake_samples_by_classes, this.probeNameList, this.trueProbes);
		} catch (BubbleGumException e) {
			// A failed permutation is only printed and adds no values to any distribution.
			e.printStackTrace();
		}

	}

}
