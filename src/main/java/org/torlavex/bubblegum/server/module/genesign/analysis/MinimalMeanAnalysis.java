/*
 * Finds probes whose mean linear value over the test samples beats a fold change times the highest
 * per-class mean among the reference classes. When there are enough replicates, it then estimates
 * p-values and FDRs by permutation. execute loads the samples, calls getSignature on the true
 * split and stores the resulting probes in trueProbes, keyed by probe ID. A ThreadPool is then
 * given this class and the shared lists; each run() call shuffles the pooled samples into fake
 * groups of the same sizes and calls getSignature again, which only appends ratios to the true
 * probes' distributions. Afterwards each probe computes its statistics, then multitest correction
 * and a p-value filter follow, and isCanceled is polled between steps so that a cancel yields
 * null.
 */
package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMeanSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.multithread.ThreadPool;

/**
 * Acts both as the analysis driver and as one permutation task; instances built with the
 * multithreading constructor carry the shared samples and trueProbes that run() reads.
 */
public class MinimalMeanAnalysis extends GeneSignAnalysis implements Runnable{

	/**
	 * foldChange is a linear ratio; a negative pvalThreshold turns off the p-value filter, and FDR
	 * correction runs only when fdrThreshold is above zero.
	 */
	private double foldChange, pvalThreshold, fdrThreshold;

	/* Data used for multi threading */
	private ArrayList<Sample> signatureSamples;
	/**
	 * One list per reference class, in referenceClassList order; run() builds fake classes with
	 * these same sizes.
	 */
	private ArrayList<ArrayList<Sample>> referenceSamplesByClasses;
	/**
	 * Together with signatureSamples this forms the pool that run() draws permuted groups from.
	 */
	private ArrayList<Sample> allReferenceSamples;
	private ArrayList<String> probeNameList;
	/**
	 * Shared with every permutation instance, each of which adds one ratio per probe per run.
	 */
	private HashMap<String,SignatureProbe> trueProbes; 

	/**
	 * Sets only the thresholds; maxCPU, permutationNumber and correlationForFDRControl are not
	 * assigned here.
	 */
	public MinimalMeanAnalysis (SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list, 
			boolean data_are_logged, double fold_change, double pval_threshold,
			double fdr_threshold) {

		super(sample_manager, signature_class_list, reference_class_list, data_are_logged);
		this.foldChange = fold_change;
		this.pvalThreshold = pval_threshold;
		this.fdrThreshold = fdr_threshold;
	}

	public MinimalMeanAnalysis (SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list, 
			boolean data_are_logged, double fold_change, double pval_threshold,
			double fdr_threshold, int max_cpu, int permutation_number, boolean correlation_for_fdr_control) {

		// Thresholds are delegated first, then the settings execute hands to the ThreadPool are
		// filled in.
		this (sample_manager, signature_class_list, reference_class_list, data_are_logged,
				fold_change, pval_threshold,
				fdr_threshold);

		this.maxCPU = max_cpu;
		this.permutationNumber = permutation_number;
		this.correlationForFDRControl = correlation_for_fdr_control;
	}

	/** Constructor used for multi threading.
	 */
	public MinimalMeanAnalysis (SampleManager sample_manager, String[] signature_class_list, String[] reference_class_list, 
			Boolean data_are_logged, Double fold_change, Double pval_threshold,
			Double fdr_threshold, ArrayList<Sample> signature_samples, ArrayList<ArrayList<Sample>> reference_samples_by_classes,
			ArrayList<Sample> all_reference_samples, ArrayList<String> probe_name_list, HashMap<String,SignatureProbe> true_probes) {

		// The boxed parameters are unboxed here, so a null argument throws a NullPointerException.
		this (sample_manager, signature_class_list, reference_class_list, data_are_logged.booleanValue(),
				fold_change.doubleValue(), pval_threshold.doubleValue(), fdr_threshold.doubleValue());

		// These assignments share the given objects with the driver instead of copying them.
		this.signatureSamples = signature_samples;
		this.referenceSamplesByClasses = reference_samples_by_classes;
		this.allReferenceSamples = all_reference_samples;
		this.probeNameList = probe_name_list;
		this.trueProbes = true_probes;
	}

	/** Check if there are enough signature samples for statistics (3 minimum).
	 */
	@Override
	public boolean checkSignatureSamplesForStatistics () {

		// Signature classes are pooled, so the minimum applies to their total, while the reference
		// check applies it to each class separately.
		ArrayList<Sample> signature_samples =  this.sampleManager.getSamples(this.signatureClassList);

		if (signature_samples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) {

			return true;

		} else {

			return false;
		}
	}

	/** Check if there are enough reference samples for statistics (3 minimum).
	 */
	@Override
	public boolean checkReferenceSamplesForStatistics () {

		// Returns false at the first class below the minimum; with no reference classes it returns
		// true.
		for (int i=0; i<this.referenceClassList.length; i++) {

			ArrayList<Sample> current_samples = this.sampleManager.getSamples(this.referenceClassList[i]);

			if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) {

				return false;
			}

		}

		return true;
	}

	/************************************************************************/
	/* ********************* MAIN ANALYSIS FUNCTIONS ************************/
	/************************************************************************/

	@Override
	public String getName () {

		// Example: classes {"A","B"} with fold change 2.0 give "A_B_Minimal_pairwise_Mean_2.0".
		String result = "";

		for (int i=0; i<this.signatureClassList.length; i++) {

			result += this.signatureClassList[i] + "_";
		}

		result += "Minimal_pairwise_Mean_";
		result += this.foldChange;

		return result;
	}

	@Override
	public ArrayList<String> getDescription () {

		ArrayList<String> result = new ArrayList<String>();

		String line1 = "Test = ";
		for (int i=0; i<this.signatureClassList.length; i++) {

			line1 += this.signatureClassList[i] + "+";
		}
		// Drops the trailing "+" left by the loop.
		line1 = line1.substring(0, line1.length() - 1);
		result.add(line1);

		String line2 = "Control = ";
		int all_classes_number = this.sampleManager.getSampleClassMap().size();

		// The control line says all remaining classes when test plus reference classes equal the
		// sample manager's class count, and a custom set when fewer. Otherwise it only logs a
		// caution and leaves "Control = " as is.
		if (this.signatureClassList.length + this.referenceClassList.length == all_classes_number) {

			line2 += " All remaining classes";

		} else if (this.signatureClassList.length + this.referenceClassList.length < all_classes_number){

			line2 += " Custom class set (" + this.referenceClassList.length + " classes)";

		} else {

			LogManager.log("MaxMinAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
		}
		result.add(line2);

		result.add("Method = Minimal pairwise (Mean(test)/Mean(ref))");
		result.add("Minimal linear fold change = " + this.foldChange);
		result.add("Max FDR = " + this.fdrThreshold);

		if (this.correlationForFDRControl) {

			result.add("FDR Control Method = Benjamini–Yekutieli (correlation)");

		} else {

			result.add("FDR Control Method = Benjamini–Hochberg (no correlation)");
		}

		return result;
	}

	/** Launch the gene signature computation
	 */
	@Override
	public GeneSignAnalysisResult execute () throws BubbleGumException {

		// Precondition: sample data must already be loaded in the sample manager.
		if (!this.sampleManager.areDataReady()) {

			throw new BubbleGumException(new Exception("Data on samples are not loaded in the Sample manager."), "LAUNCH_ANALYSIS_NO_DATA");
		}

		this.signatureSamples =  this.sampleManager.getSamples(this.signatureClassList);

		if (this.isCanceled) {

			return null;
		}

		this.probeNameList = this.sampleManager.getProbeIDList();

		if (this.isCanceled) {

			return null;
		}

		// These lists are rebuilt on every call, so a repeated execute does not stack reference
		// samples.
		this.referenceSamplesByClasses = new ArrayList<ArrayList<Sample>>();
		this.allReferenceSamples = new ArrayList<Sample>();
		// Without any reference class the permutation pool holds only test samples, so no
		// permutation could differ from the true split: statistics are turned off as well.
		boolean low_reference_population = (this.referenceClassList.length == 0);

		// Each reference class is kept separately for the per-class maxima and also appended to
		// the pooled list used for permutations.
		for (int i=0; i<this.referenceClassList.length; i++) {

			ArrayList<Sample> current_samples = this.sampleManager.getSamples(this.referenceClassList[i]);
			this.referenceSamplesByClasses.add(current_samples);
			this.allReferenceSamples.addAll(current_samples);

			if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) {

				low_reference_population = true;
			}
		}

		if (this.isCanceled) {

			return null;
		}

		// The true run passes no probe map, so it collects probes without recording any
		// distribution values.
		GeneSignAnalysisResult result = getSignature(this.signatureSamples, this.referenceSamplesByClasses, this.probeNameList);

		// getSignature returns null when canceled inside its loop
		if (this.isCanceled) {

			return null;
		}

		ArrayList<SignatureProbe> result_probe_list = result.getSignatureProbes();

		if (result_probe_list.size() > 0) {

			// Permutations run only with at least 3 signature samples, at least one reference class
			// and at least 3 samples in every reference class. Otherwise statistics are flagged
			// unavailable. An empty signature sets neither flag.
			if (this.signatureSamples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS && !low_reference_population) {

				// This map is filled before the pool starts because permutations look probes up in
				// it by ID; probes missing from it get no distribution.
				this.trueProbes = new HashMap<String,SignatureProbe>();
				for (int i=0; i<result_probe_list.size(); i++) {

					this.trueProbes.put(result_probe_list.get(i).getProbeID(), result_probe_list.get(i));
				}

				if (this.isCanceled) {

					return null;
				}

				// We perform permutations to compute pvalues and FDRs
				ThreadPool pool = new ThreadPool(this.getClass(), this.permutationNumber, this.maxCPU, this.sampleManager, this.signatureClassList,
						this.referenceClassList, this.dataArelogged, this.foldChange, this.pvalThreshold, this.fdrThreshold, 
						this.signatureSamples, this.referenceSamplesByClasses, this.allReferenceSamples, this.probeNameList, this.trueProbes);
				// The pool receives this class, permutationNumber and maxCPU, followed by the
				// twelve values the multithreading constructor takes, in the same order.
				pool.startThreadPool(this);

				if (this.isCanceled) {

					return null;
				}

				// Now we can compute p-values
				for (int i=0; i<result_probe_list.size(); i++) {

					// This must come after the pool, since it uses the distributions the
					// permutations filled.
					result_probe_list.get(i).computeStatistics();
				}

				if (this.isCanceled) {

					return null;
				}

				// FDR control
				if (this.fdrThreshold > 0) {

					this.applyMultitestCorrection(result_probe_list, this.fdrThreshold);
				}

				if (this.isCanceled) {

					return null;
				}

				// We filter the result
				// Filter on pvalue
				if (this.pvalThreshold >= 0) {

					// Probes with a p-value above the threshold are removed from the list returned
					// by getSignatureProbes, and those equal to it are kept; this runs after FDR
					// correction.
					Iterator<SignatureProbe> ite = result_probe_list.iterator();
					while(ite.hasNext()) {

						if (ite.next().getpValue() > this.pvalThreshold) {

							ite.remove();
						}
					}

				} // if (this.pvalThreshold >= 0) {

				result.setAvailableStatistics(true);

			} else {

				// This branch is reached with too few signature samples, no reference class, or a
				// reference class below the minimum.
				result.setAvailableStatistics(false);
				result.setNoStatisticsReason("NA (not enough replicates)");
			}
		}		

		return result;
	} // public GeneSignAnalysisResult execute () {

	/** This function finds all probes that have the mean value over the test samples
	 * greater than (foldChange x maximal mean value among reference classes).
	 */
	private GeneSignAnalysisResult getSignature (ArrayList<Sample> signature_samples, ArrayList<ArrayList<Sample>> samples_by_classes, ArrayList<String> probe_name_list) throws BubbleGumException {

		return getSignature (signature_samples, samples_by_classes, probe_name_list, null);
	}

	private GeneSignAnalysisResult getSignature (ArrayList<Sample> signature_samples, ArrayList<ArrayList<Sample>> samples_by_classes, 
			ArrayList<String> probe_name_list, HashMap<String,SignatureProbe> true_probes) throws BubbleGumException {					

		ArrayList<String> ordered_sample_id_list = this.sampleManager.getSampleIDList();	

		// These are always the true reference samples, even during a permutation; run() discards
		// that result and only the side effect on true_probes matters there.
		ArrayList<Sample> all_reference_samples = this.sampleManager.getSamples(this.referenceClassList);

		GeneSignAnalysisResult analysis_result = new MinimalMeanAnalysisResult(this.sampleManager, null, this.signatureClassList, signature_samples, this.referenceClassList,
				all_reference_samples, this.foldChange,	ordered_sample_id_list, this.permutationNumber);
		
		// Fold change is listed as a parameter only above 1, while the two thresholds are listed
		// when zero or more.
		if (this.foldChange > 1) {
			
			analysis_result.addAnalysisParameter("Minimal linear fold change = " + this.foldChange);
		}
		
		if (this.pvalThreshold >= 0) {

			analysis_result.addAnalysisParameter("Maximal p-value = " + this.pvalThreshold);
		}

		if (this.fdrThreshold >= 0) {

			analysis_result.addAnalysisParameter("Maximal FDR = " + this.fdrThreshold);
		}

		// Cancellation is checked once per probe.
		for (int prob_index=0; prob_index<probe_name_list.size(); prob_index++) {

			if (this.isCanceled) {

				return null;
			}

			// We get values of test samples
			String current_probe_id = probe_name_list.get(prob_index);
			// The description is read from the first signature sample, so signature_samples must
			// be non-empty whenever there are probes.
			String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);

			double mean_test = 0;
			for (int samp_index=0; samp_index<signature_samples.size(); samp_index++) {

				Sample current_sample = signature_samples.get(samp_index);

				double current_value = current_sample.getProbeLinearValue(current_probe_id);

				mean_test += current_value;
			} // for (int samp_index=0; samp_index<signature_samples.size(); samp_index++) {

			// We compute mean test
			mean_test /= signature_samples.size();

			// We compute the max mean among reference classes
			double mean_ref = 0;
			// For each sample class
			for (int ref_class_index=0; ref_class_index<samples_by_classes.size(); ref_class_index++) {

				// Each class is averaged on its own, and mean_ref keeps the largest class mean,
				// starting from 0.
				ArrayList<Sample> reference_samples = samples_by_classes.get(ref_class_index);
				double current_mean_ref = 0;

				// For each reference sample
				for (int samp_index=0; samp_index<reference_samples.size(); samp_index++) {

					Sample current_sample = reference_samples.get(samp_index);

					double current_value = current_sample.getProbeLinearValue(current_probe_id);

					current_mean_ref += current_value;
				} // for (int samp_index=0; samp_index<reference_samples.size(); samp_index++) {

				current_mean_ref /= reference_samples.size();

				if (current_mean_ref > mean_ref) {

					mean_ref = current_mean_ref;
				}
			} // for (int ref_class_index=0; ref_class_index<samples_by_classes.size(); ref_class_index++){

			// We add the probe in the gene signature
			MinimalMeanSignatureProbe new_signature_probe = null;
			// Worked case: fold change 2, test mean 10 and class means 3 and 4 give mean_ref 4; 10
			// > 8, so the probe joins with difference 6 and ratio 2.5. With no reference classes
			// mean_ref stays 0, so any positive test mean passes.
			if (mean_test > (mean_ref * this.foldChange)) {

				new_signature_probe = new MinimalMeanSignatureProbe(current_probe_id, current_probe_description,
						mean_test - mean_ref, mean_test/mean_ref);

				analysis_result.addSignatureProbe(new_signature_probe);

			}

			// True or not, we add the value in permutation distributions			
			if (true_probes != null) {

				SignatureProbe corresponding_true_probe = true_probes.get(current_probe_id);

				if (corresponding_true_probe != null) {

					// The ratio is recorded whether or not this split passes the fold-change test,
					// so each true probe gets a value from every permutation.
					corresponding_true_probe.addValueToDistribution((mean_test/mean_ref));
				}
			}

		} // for (int prob_index=0; prob_index<probe_name_list.size(); prob_index++) {

		return analysis_result;
	}

	/** Compute one permutation
	 */	
	@Override
	public void run () {


		// We need to make fake data sets
		ArrayList<Sample> fake_signature_samples = new ArrayList<Sample>();
		ArrayList<ArrayList<Sample>> fake_samples_by_classes = new ArrayList<ArrayList<Sample>>();

		ArrayList<Sample> all_samples = new ArrayList<Sample>();
		all_samples.addAll(this.signatureSamples);
		all_samples.addAll(this.allReferenceSamples);

		// Make fake signature samples
		int signature_sample_size = this.signatureSamples.size();

		// To be sure a different test set is generated, we need to make sure that it is not the same as true signature samples		
		boolean same_signature;

		do {

			same_signature = true;
			for (int sample_rank=0; sample_rank<signature_sample_size; sample_rank++) {

				// Math.random() lies in [0,1), so the index falls within [0, size-1].
				int random_index = (int) (Math.random() * all_samples.size());
				fake_signature_samples.add(all_samples.remove(random_index));

				// The pool starts with the true signature samples, and each pick from that front
				// block shrinks it by one. So an index below signature_sample_size - sample_rank
				// means the pick was a true signature sample. Example with three signature samples
				// in the pool S1 S2 S3 R1 R2: index 1 takes S2 (1 < 3), the pool becomes S1 S3 R1
				// R2, then index 3 takes R2 (3 < 2 fails), so the split differs.
				same_signature &= (random_index < (signature_sample_size - sample_rank));
			}

			// The draw is discarded and redone only when every pick came from the true signature
			// set.
			if (same_signature) {

				// We rebuild the pool with the signature samples first, as the index test expects
				all_samples.clear();
				all_samples.addAll(this.signatureSamples);
				all_samples.addAll(this.allReferenceSamples);
				fake_signature_samples.clear();
			}

		} while (same_signature);


		// Now for each reference class
		for (int class_rank=0; class_rank<this.referenceClassList.length; class_rank++) {

			// Fake classes keep the true class sizes, so when allReferenceSamples is the
			// concatenation of the classes, as execute builds it, the last class empties the pool.
			ArrayList<Sample> current_reference_samples = this.referenceSamplesByClasses.get(class_rank);
			ArrayList<Sample> fake_reference_samples = new ArrayList<Sample>();

			for (int sample_rank=0; sample_rank<current_reference_samples.size(); sample_rank++) {

				int random_index = (int) (Math.random() * all_samples.size());
				fake_reference_samples.add(all_samples.remove(random_index));
			}

			fake_samples_by_classes.add(fake_reference_samples);
		}

		// We can start the permutation
		try {
			
			// The returned result is ignored; the call matters only for the ratios it adds to
			// trueProbes.
			this.getSignature(fake_signature_samples, fake_samples_by_classes, this.probeNameList, this.trueProbes);
			
		} catch (BubbleGumException e) {
			
			// A failing permutation is printed, adds no values and still returns normally.
			e.printStackTrace();
		}
	}
}
