/*
 * Scores each probe by a signal-to-noise ratio between test and reference samples and keeps probes
 * scoring above the threshold. When both groups are large enough, it also estimates p-values by
 * permutation. execute() computes the real scores, stores the kept probes in trueProbes, then
 * hands this class and its sample and probe fields to a ThreadPool; each run() shuffles the sample
 * labels and calls getSignature() again with trueProbes, so every permuted score lands in the
 * matching kept probe's distribution. execute() then computes per-probe statistics, exports
 * intermediate tables under the user's .bubblegum folder, applies FDR correction and filters by
 * p-value. The fields signatureSamples, referenceSamples, probeNameList and trueProbes are shared
 * by execute() and run(), so they must be set before run() is called.
 */
package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.SignalToNoiseAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.SignalToNoiseSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.multithread.ThreadPool;

public class SignalToNoiseAnalysis extends GeneSignAnalysis implements Runnable {

	/**
	 * foldChange is the minimum signal-to-noise score a probe needs to be kept; pvalThreshold
	 * filters only when it is zero or more, and fdrThreshold enables correction only when it is
	 * above zero.
	 */
	private double foldChange, pvalThreshold, fdrThreshold;

	
	//fields relative to resampling
	private ArrayList<Sample> signatureSamples, referenceSamples;
	private ArrayList<String> probeNameList;
	/**
	 * Kept probes from the real data, keyed by probe ID; permutation runs add their scores into
	 * these same objects, so the map and its probes are shared by every run().
	 */
	private HashMap<String, SignatureProbe> trueProbes;

	public SignalToNoiseAnalysis(SampleManager sample_manager,
			String[] signature_class_list, String[] reference_class_list,
			boolean data_are_logged, double fold_change, double pval_threshold, double fdr_threshold) {
		super(sample_manager, signature_class_list, reference_class_list, data_are_logged);
		foldChange = fold_change;
		pvalThreshold = pval_threshold;
		fdrThreshold = fdr_threshold;
	}
	
	public SignalToNoiseAnalysis(SampleManager sample_manager,
			String[] signature_class_list, String[] reference_class_list,
			boolean data_are_logged, double fold_change, double pval_threshold, double fdr_threshold,
			int max_cpu, int permutation_number, boolean correlation_for_fdr_control) {
		this(sample_manager, signature_class_list, reference_class_list, data_are_logged, fold_change, pval_threshold, fdr_threshold);
		maxCPU = max_cpu;
		permutationNumber = permutation_number;
		correlationForFDRControl = correlation_for_fdr_control;
	}
	
	/**
	 * The boxed parameters match, in order, the arguments execute() passes to ThreadPool after the
	 * class; this sets the four resampling fields that run() reads, and unboxing a null argument
	 * throws NullPointerException.
	 */
	public SignalToNoiseAnalysis(SampleManager sample_manager,
			String[] signature_class_list, String[] reference_class_list,
			Boolean data_are_logged, Double fold_change, Double pval_threshold, Double fdr_threshold,
			ArrayList<Sample> signature_samples, ArrayList<Sample> reference_samples, ArrayList<String> probe_name_list, HashMap<String, SignatureProbe> true_probes) {
		this(sample_manager, signature_class_list, reference_class_list, data_are_logged.booleanValue(), fold_change.doubleValue(), pval_threshold.doubleValue(), fdr_threshold.doubleValue());
		signatureSamples = signature_samples;
		referenceSamples = reference_samples;
		probeNameList = probe_name_list;
		trueProbes = true_probes;
	}
	
	@Override
	public boolean checkSignatureSamplesForStatistics() {
		ArrayList<Sample> signature_samples = sampleManager.getSamples(signatureClassList);

		//check at least 3 samples in test set
		return signature_samples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD;
	}

	@Override
	public boolean checkReferenceSamplesForStatistics() {
		ArrayList<Sample> reference_samples = sampleManager.getSamples(referenceClassList);

		//check at least 3 samples in reference set
		return reference_samples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD;
	}

	@Override
	public GeneSignAnalysisResult execute() throws BubbleGumException {
		
		if (!sampleManager.areDataReady()) throw new BubbleGumException(new Exception("Data on samples are not loaded in the Sample manager."), 
				"LAUNCH_ANALYSIS_NO_DATA");
		
		// Stored in fields rather than locals because run() later resamples from these same lists
		// and this probe order.
		signatureSamples = sampleManager.getSamples(signatureClassList);
		if (isCanceled) return null;
		referenceSamples = sampleManager.getSamples(referenceClassList);
		if (isCanceled) return null;

		
		probeNameList = sampleManager.getProbeIDList() ;
		if (isCanceled) return null;
		
		// These are the real labels, so true_probes is null and no score goes into any
		// distribution; getSignature returns null on cancel, which the isCanceled check below
		// catches before result is used.
		GeneSignAnalysisResult result = getSignature(signatureSamples, referenceSamples, probeNameList);
		if (isCanceled) return null;

		
		
		//statistics
		ArrayList<SignatureProbe> result_probe_list = result.getSignatureProbes();
		if (result_probe_list.size()>0) {


			// Both groups must reach the minimum size; otherwise the kept probes stay in the
			// result but the result is flagged as having no statistics.
			if (signatureSamples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD && referenceSamples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD) {

				// Only probes that passed the score threshold get a permutation distribution;
				// permuted scores of any other probe are dropped in getSignature.
				trueProbes = new HashMap<String, SignatureProbe>();
				for (int i=0; i<result_probe_list.size(); i++) {
					trueProbes.put(result_probe_list.get(i).getProbeID(), result_probe_list.get(i));
				}
				if (isCanceled) return null;

				//launch a thread pool
				ThreadPool pool = new ThreadPool(this.getClass(), permutationNumber, maxCPU, sampleManager, 
						signatureClassList, referenceClassList, dataArelogged, foldChange, pvalThreshold, fdrThreshold,
						signatureSamples, referenceSamples, probeNameList, trueProbes);
				pool.startThreadPool(this);
				
				//compute for each probe
				for (int i=0; i<result_probe_list.size(); i++) {
					if (isCanceled) return null;
					// Each probe's statistics come from the permuted scores that run() added to
					// it, which is why this loop follows the pool launch.
					result_probe_list.get(i).computeStatistics();
				}
						
				String home = System.getProperty("user.home"); 
				File file = new File(home); 
				file = new File(file, ".bubblegum");
				// Snapshots go to user.home/.bubblegum, named from getName() plus a stage suffix:
				// _1_Full before correction, _2_Multitest after it, _3_Filtered after p-value
				// filtering. Example: class A with foldChange 1.0 writes
				// A_Signal_To_Noise_1.0_1_Full.
				result.exportResultTable(new File(file, getName()+"_1_Full").getAbsolutePath(), true, null);
				if (isCanceled) return null;
				
	
				//write the pvalues to files
				writeSignatureProbePvals(result_probe_list);
	
				//apply correction
				
				//execute if correction is checked
				if (fdrThreshold>0) { applyMultitestCorrection(result_probe_list, fdrThreshold); }
				result.exportResultTable(new File(file, getName()+"_2_Multitest").getAbsolutePath(), true, null);
				
				//filter if pvalue is checked
				if (pvalThreshold>=0) {
					//filter out all over p-value 
					Iterator<SignatureProbe> ite = result_probe_list.iterator();
					while(ite.hasNext()) {
						if (isCanceled) return null;

						// Removal goes through the iterator so the list can shrink while it is
						// walked; a probe whose p-value exactly equals the threshold is kept.
						if (ite.next().getpValue() > pvalThreshold) ite.remove();
					}
				}
				
				//forward stats
				result.setAvailableStatistics(true);
				result.exportResultTable(new File(file, getName()+"_3_Filtered").getAbsolutePath(), true, null);


			} else {
				result.setAvailableStatistics(false);
				result.setNoStatisticsReason("NA (not enough replicates)");
			}

		}
		return result;
	}

	private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples, ArrayList<Sample> reference_samples, ArrayList<String> probe_name_list) throws BubbleGumException {
		return getSignature(signature_samples, reference_samples, probe_name_list, null);
	}
	
	/**
	 * Returns a result holding only probes whose score exceeds foldChange, or null if cancelled
	 * mid-loop. When true_probes is given, every probe's score, kept or not, is also added to the
	 * distribution of the same probe ID in that map.
	 */
	private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples, ArrayList<Sample> reference_samples, ArrayList<String> probe_name_list, HashMap<String, SignatureProbe> true_probes) throws BubbleGumException {
		//keep the order of sample loading
		ArrayList<String> ordered_sample_id_list = sampleManager.getSampleIDList();

		//create an empty result
		GeneSignAnalysisResult analysis_result = new SignalToNoiseAnalysisResult(sampleManager, null, signatureClassList, signature_samples, referenceClassList, reference_samples, foldChange, ordered_sample_id_list, permutationNumber);

		if (foldChange>1) analysis_result.addAnalysisParameter("Minimal linear fold change = "+foldChange);
		if (pvalThreshold>=0) analysis_result.addAnalysisParameter("Maximal p-value = "+pvalThreshold);
		if (fdrThreshold>=0) analysis_result.addAnalysisParameter("Maximal FDR = "+fdrThreshold);


		//propagate stop
		for (int prob_index=0; prob_index<probe_name_list.size(); prob_index++) {
			if (isCanceled) return null;

			//get current probe id
			String current_probe_id = probe_name_list.get(prob_index);

			//get current probe description
			String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);

			//get signature values of current probe
			DescriptiveStatistics test_stats = new DescriptiveStatistics();
			for (int samp_index=0; samp_index<signature_samples.size(); samp_index++) {
				Sample current_sample = signature_samples.get(samp_index);
				double current_value = current_sample.getProbeLinearValue(current_probe_id);
				test_stats.addValue(current_value);
			}
			double test_mean = test_stats.getMean();
			// Each standard deviation is then floored at 20% of the absolute mean, or at 0.2 when
			// the mean is zero, so the denominator of the score is always positive and a
			// near-constant group cannot inflate it.
			double test_sd = test_stats.getStandardDeviation();
			
			//std correction 
			if (test_mean==0) test_sd = Math.max(test_sd, 0.2);
			else test_sd = Math.max(test_sd, 0.2*Math.abs(test_mean));

			//get reference values of current probe
			DescriptiveStatistics ref_stats = new DescriptiveStatistics();
			for (int samp_index=0; samp_index<reference_samples.size(); samp_index++) {
				Sample current_sample = reference_samples.get(samp_index);
				double current_value = current_sample.getProbeLinearValue(current_probe_id);
				ref_stats.addValue(current_value);
			}
			double ref_mean = ref_stats.getMean();
			// The reference group gets the same floor as the test group, so both sides of the
			// denominator follow one rule.
			double ref_sd = ref_stats.getStandardDeviation();
			
			//std correction 
			if (ref_mean==0) ref_sd = Math.max(ref_sd, 0.2);
			else ref_sd = Math.max(ref_sd, 0.2*Math.abs(ref_mean));
			
			//signal to noise  formula
			double stat_value = (test_mean - ref_mean)/(test_sd+ref_sd);

			//add to result if minimal linear ratio verified
			SignalToNoiseSignatureProbe new_signature_probe = null;
			// Only the direction where the test group is higher is kept. Example: test mean 10
			// with sd 1 floored to 2, reference mean 5 with sd 3 kept at 3, gives a score of
			// (10-5)/(2+3)=1.0, which is kept only if foldChange is below 1.0.
			if (stat_value > foldChange) {
				new_signature_probe = new SignalToNoiseSignatureProbe(current_probe_id, current_probe_description, stat_value);
				analysis_result.addSignatureProbe(new_signature_probe);
			}

			//dont compute on true data when using random permutation
			if (true_probes!=null) {
				// A probe ID that was not kept in the real data has no entry, so its permuted
				// score is skipped.
				SignatureProbe corresponding_true_probe = true_probes.get(current_probe_id);
				if (corresponding_true_probe!=null) {
					corresponding_true_probe.addValueToDistribution(stat_value);
				}
			}
		}

		return analysis_result;
	}
	
	@Override
	public String getName() {
		String result = "";
		for (int i=0; i<signatureClassList.length; i++) {
			result += signatureClassList[i]+"_";
		}
		result += "Signal_To_Noise_";
		// foldChange is appended in its default double form; for example, classes A and B with 1.5
		// give A_B_Signal_To_Noise_1.5.
		result += foldChange;
		return result;
	}

	@Override
	public ArrayList<String> getDescription() {
		ArrayList<String> result = new ArrayList<String>();

		String line1 ="Test = ";
		for (int i=0; i<signatureClassList.length; i++) {
			line1+=signatureClassList[i]+"+";
		}
		// Drops the trailing plus sign; with no signature classes it cuts the last character of
		// the prefix instead.
		line1=line1.substring(0, line1.length()-1);
		result.add(line1);
		String line2 ="Control = ";

		int all_classes_number = sampleManager.getSampleClassMap().size();
		// When the test and reference class counts together exceed the total, the else branch only
		// logs, and the control line keeps no suffix.
		if (signatureClassList.length + referenceClassList.length == all_classes_number) {
			line2 += " All remaining classes";
		} else if (signatureClassList.length + referenceClassList.length < all_classes_number) {
			line2 += " Custom class set ("+referenceClassList.length+" classes)";
		}  else {
			LogManager.log("MaxMinAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
		}
		result.add(line2);
		result.add("Method = Signal To Noise");
		
		
		result.add("Max FDR = "+ fdrThreshold);
		// The FDR procedure is reported from correlationForFDRControl, which the ten-argument
		// constructor sets.
		if (correlationForFDRControl) result.add("FDR Control Method = Benjamini\u2013Yekutieli (correlation)");
		else result.add("FDR Control Method = Benjamini\u2013Hochberg (no correlation)");
		
		return result;
	}

	@Override
	public void run() {

		//generate a permutated list 
		ArrayList<Sample> all_samples = new ArrayList<Sample>();
		ArrayList<Sample> fake_signature_samples =  new ArrayList<Sample>();
		all_samples.addAll(signatureSamples);
		all_samples.addAll(referenceSamples);
		int signature_sample_size = signatureSamples.size();
		
		boolean same_signature;
		// Draws signature_sample_size samples without replacement from the pooled list; what
		// remains becomes the fake reference set, so both fake groups keep the real group sizes.
		// The real signature samples stay at the front of the pool, one fewer after each signature
		// pick, so an index below signature_sample_size-sample_rank means a real signature sample
		// was taken; if every pick does so, the draw is discarded and redone. Example: pool
		// [S1,S2,R1,R2] with picks 1 then 0 takes S2 then S1 and retries, while a first pick of 2
		// takes R1 and ends the loop.
		do { //only change the resampling if the signature samples are the exact same
			same_signature = true;
			for (int sample_rank=0; sample_rank<signature_sample_size; sample_rank++) {
				int random_index = (int)(Math.random()*all_samples.size());
				fake_signature_samples.add(all_samples.remove(random_index));
				same_signature = same_signature & (random_index<(signature_sample_size-sample_rank));	
			}
			if (same_signature) {
				all_samples =  new ArrayList<Sample>();
				all_samples.addAll(signatureSamples);
				all_samples.addAll(referenceSamples);
				fake_signature_samples =  new ArrayList<Sample>();
			}
		} while (same_signature);

		try {
			//get the signature
			getSignature(fake_signature_samples, all_samples, probeNameList, trueProbes);
		} catch (BubbleGumException e) {
			e.printStackTrace();
		}
	}

}
