/*
 * Runs a Mann-Whitney U test per probe between test and reference samples using Apache Commons
 * Math and returns every probe with its p-value. execute() gathers both sample groups and the
 * probe list, getSignature() tests each probe in turn and reports progress through
 * GeneSignEventHandler, and execute() then applies multiple-testing correction when fdrThreshold
 * is above zero. This class itself drops no probe by score or p-value and runs no permutation.
 */
package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.util.ArrayList;

import org.apache.commons.math3.exception.ConvergenceException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.exception.NoDataException;
import org.apache.commons.math3.exception.NullArgumentException;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.event.GeneSignEvent;
import org.torlavex.bubblegum.server.event.GeneSignEventHandler;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonSignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;

public class WilcoxonAnalysis extends GeneSignAnalysis {

	/**
	 * Correction runs only when this is above zero.
	 */
	private double fdrThreshold;

	public WilcoxonAnalysis(SampleManager sample_manager,
			String[] signature_class_list, String[] reference_class_list,
			double fdr_threshold, boolean data_are_logged) {
		super(sample_manager, signature_class_list, reference_class_list, data_are_logged);
		fdrThreshold = fdr_threshold;
	}
	
	/**
	 * execute() in this class does not call either check; both use the general minimum, not the
	 * signal-to-noise one.
	 */
	@Override
	public boolean checkSignatureSamplesForStatistics() {
		ArrayList<Sample> signature_samples = sampleManager.getSamples(signatureClassList);

		//check at least 3 samples in test set
		return signature_samples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS;
	}

	@Override
	public boolean checkReferenceSamplesForStatistics() {
		ArrayList<Sample> reference_samples = sampleManager.getSamples(referenceClassList);

		//check at least 3 samples in reference set
		return reference_samples.size()>=Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS;
	}

	@Override
	public String getName() {
		String result = "";
		for (int i=0; i<signatureClassList.length; i++) {
			result += signatureClassList[i]+"_";
		}
		// The name ends with an underscore and carries no fold change; for example, classes A and
		// B give A_B_Wilcoxon_.
		result += "Wilcoxon_";
		return result;
	}

	@Override
	public ArrayList<String> getDescription() {
		ArrayList<String> result = new ArrayList<String>();

		String line1 ="Test class(es)= ";
		for (int i=0; i<signatureClassList.length; i++) {
			line1+=signatureClassList[i]+"+";
		}
		line1=line1.substring(0, line1.length()-1);
		result.add(line1);
		String line2 ="Reference class(es) = ";

		int all_classes_number = sampleManager.getSampleClassMap().size();
		// The control line is built the same way as in the signal-to-noise description, but no FDR
		// lines follow it.
		if (signatureClassList.length + referenceClassList.length == all_classes_number) {
			line2 += " All remaining classes";
		} else if (signatureClassList.length + referenceClassList.length < all_classes_number) {
			line2 += " Custom class set ("+referenceClassList.length+" classes)";
		}  else {
			LogManager.log("WilcoxonAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
		}
		result.add(line2);
		result.add("Method = Wilcoxon");
		return result;
	}

	@Override
	public GeneSignAnalysisResult execute() throws BubbleGumException {
		
		if (!sampleManager.areDataReady()) throw new BubbleGumException(new Exception("Data on samples are not loaded in the Sample manager."), 
				"LAUNCH_ANALYSIS_NO_DATA");
		
		ArrayList<Sample> signature_samples = sampleManager.getSamples(signatureClassList);
		if (isCanceled) return null;
		ArrayList<Sample> reference_samples = sampleManager.getSamples(referenceClassList);
		if (isCanceled) return null;
		
		ArrayList<String> probe_name_list = sampleManager.getProbeIDList();
		// getSignature returns null only when cancelled, which is checked next; a failed test
		// throws instead.
		GeneSignAnalysisResult result =  getSignature(signature_samples, reference_samples, probe_name_list);
		//canceled during computation
		if (result == null) return null;

		// The result's own probe list is passed, so the correction acts on the probes held by the
		// result.
		if (fdrThreshold>0) { applyMultitestCorrection(result.getSignatureProbes(), fdrThreshold); }
		
		// Statistics are flagged available here with no group-size check, unlike the
		// signal-to-noise path.
		result.setAvailableStatistics(true);
		return result;
	}

	/**
	 * Builds one WilcoxonSignatureProbe per probe, in probe_name_list order, each with
	 * Constants.NO_FOLD_CHANGE and the test p-value.
	 */
	private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples, ArrayList<Sample> reference_samples, ArrayList<String> probe_name_list) throws BubbleGumException {
		//keep the order of sample loading
		ArrayList<String> ordered_sample_id_list = sampleManager.getSampleIDList();

		//create an empty result
		GeneSignAnalysisResult analysis_result = new WilcoxonAnalysisResult(sampleManager, null, signatureClassList, signature_samples, referenceClassList, reference_samples, ordered_sample_id_list);
		
		// probe_number is read once for the progress ratio; with zero probes the loop never runs
		// and no division happens.
		int probe_number = probe_name_list.size();
		for (int prob_index=0; prob_index<probe_number; prob_index++) {
			if (isCanceled) return null;
			
			//get current probe id
			String current_probe_id = probe_name_list.get(prob_index);

			//get current probe description
			String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);

			//construct array for apache
			double[] signature_samples_double = new double[signature_samples.size()];
			// The test takes plain arrays of linear values, one per sample, built fresh for each
			// probe.
			for (int i=0; i<signature_samples.size(); i++) {signature_samples_double[i] = signature_samples.get(i).getProbeLinearValue(current_probe_id); }
			double[] reference_samples_double = new double[reference_samples.size()];
			for (int i=0; i<reference_samples.size(); i++) {reference_samples_double[i] = reference_samples.get(i).getProbeLinearValue(current_probe_id); }

			//compute the MannWhitney U test
			try {
				MannWhitneyUTest mwut = new MannWhitneyUTest();
				double pvalue = mwut.mannWhitneyUTest(signature_samples_double, reference_samples_double);
				WilcoxonSignatureProbe signature_probe = new WilcoxonSignatureProbe(current_probe_id, current_probe_description, Constants.NO_FOLD_CHANGE);
				signature_probe.setpValue(pvalue);
				analysis_result.addSignatureProbe(signature_probe);
			} catch (NullArgumentException nae) {
				nae.printStackTrace();
				throw new BubbleGumException(nae, "Some data are null in the MannWhitney U test");
			} catch (NoDataException nde) {
				nde.printStackTrace();
				throw new BubbleGumException(nde, "Some data are missing in the MannWhitney U test");
			} catch (ConvergenceException ce) {
				ce.printStackTrace();
				throw new BubbleGumException(ce, "Convergence issue in the MannWhitney U test");
			} catch (MaxCountExceededException mcee) {
				mcee.printStackTrace();
				throw new BubbleGumException(mcee, "Max count exceeded in the MannWhitney U test");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BubbleGumException(e, "Unexpected error in the MannWhitney U test");
			} catch (Error e) {
				e.printStackTrace();
				throw new BubbleGumException(new Exception(e.getLocalizedMessage()),"Internal error occured in the MannWhitney U test");
			} finally {
				// Runs even when an exception is thrown. Example: index 250
				// of 1000 reports 25. The last probe reports 99, never 100.
				GeneSignEventHandler.getHandler().propagate(new GeneSignEvent(this, 0, null, (int)(100.0*prob_index/probe_number)));
			}
		}

		return analysis_result;
	}
}
