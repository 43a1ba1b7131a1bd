package org.torlavex.bubblegum.server.module.genesign.result;

import java.util.ArrayList;

import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.util.Constants;

/**
 * Result table of the median analysis: the same table as the minimal pairwise median result, under
 * the median analysis's name.
 */
public class MedianAnalysisResult extends MinimalMedianAnalysisResult {

	public MedianAnalysisResult(SampleManager sample_manager,
			String analysis_title, String[] signature_class_list,
			ArrayList<Sample> signature_samples, String[] reference_class_list,
			ArrayList<Sample> reference_samples, double fold_change,
			ArrayList<String> ordered_sample_list, int permutation_number) {

		super(sample_manager, analysis_title, signature_class_list, signature_samples,
				reference_class_list, reference_samples, fold_change, ordered_sample_list,
				permutation_number);

		analysisMethod = Constants.ANALYSIS_MODE_MEDIAN_NAME;
		// The default title holds the method name, so it is made again with this one.
		if (analysis_title == null) {
			analysisTitle = getAnalysisDefaultTitle();
		}
	}
}
