/*
 * Holds shared constants: the application folder and log file name, the GCT header label, and a
 * display title and file-safe name for each analysis mode. It also holds the FDR control labels,
 * default permutation and FDR values, the -1 "no value" sentinels, the minimum replicate counts
 * and the texts shown when statistics are missing.
 */
package org.torlavex.bubblegum.server.util;

public class Constants {
	
	public static final String BUBBLE_GUM_DIR = ".bubblegum";

	public static final String LOG_FILENAME = "bubblegum.log";
	
	public static final String GCT_HEADER_NAME = "NAME";
	
	/**
	 * The empty string stands for "no mode selected".
	 */
	public static final String ANALYSIS_MODE_NO_MODE = "";
	public static final String ANALYSIS_MODE_MAX_MIN_TITLE = "Min(test)/Max(ref)";
	public static final String ANALYSIS_MODE_MAX_MIN_NAME = "MinTest_MaxRef";
	public static final String ANALYSIS_MODE_WILCOXON_TITLE = "Wilcoxon";
	public static final String ANALYSIS_MODE_WILCOXON_NAME = "Wilcoxon";
	public static final String ANALYSIS_MODE_MEAN_TITLE = "Mean(test)/Mean(ref)";
	public static final String ANALYSIS_MODE_MEAN_NAME = "MeanTest_MeanRef";
	public static final String ANALYSIS_MODE_MEDIAN_TITLE = "Median(test)/Median(ref)";
	public static final String ANALYSIS_MODE_MEDIAN_NAME = "MedianTest_MedianRef";
	public static final String ANALYSIS_MODE_MINIMAL_MEAN_TITLE ="Minimal pairwise (Mean(test)/Mean(ref))";
	public static final String ANALYSIS_MODE_MINIMAL_MEAN_NAME ="Minimal_pairwise_Mean";
	public static final String ANALYSIS_MODE_MINIMAL_MEDIAN_TITLE ="Minimal pairwise (Median(test)/Median(ref))";
	public static final String ANALYSIS_MODE_MINIMAL_MEDIAN_NAME ="Minimal_pairwise_Median";
	public static final String ANALYSIS_MODE_SIGNAL_TO_NOISE_TITLE ="Signal To Noise";
	public static final String ANALYSIS_MODE_SIGNAL_TO_NOISE_NAME ="Signal_To_Noise";
	public static final String ANALYSIS_MODE_MINIMAL_SIGNAL_TO_NOISE_TITLE ="Minimal (pairwise [Signal To Noise])";
	public static final String ANALYSIS_MODE_MINIMAL_SIGNAL_TO_NOISE_NAME ="Minimal_pairwise_Signal_To_Noise";

	public static final String FDR_CONTROL_BH = "Benjamini\u2013Hochberg (no correlation)";
	public static final String FDR_CONTROL_BY = "Benjamini\u2013Yekutieli (correlation)";
	
	public static final int DEFAULT_PERMUTATION_NUMBER = 1000;
	public static final float DEFAULT_FDR_VALUE = 0.05f;
	
	/**
	 * Valid FDRs, p-values and fold changes are never negative, so -1 cannot clash with a real
	 * result. Callers test for these markers with ==, for example NO_PVALUE in the Wilcoxon
	 * export.
	 */
	public static final double NO_FDR = -1;
	public static final double NO_PVALUE = -1;
	public static final double NO_FOLD_CHANGE = -1;
	
	/**
	 * Below three samples per group, statistics are not computed.
	 */
	public static final int MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS = 3;
	public static final int MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD = 3;
	
	/**
	 * These texts are written into result cells in place of a number, for example "NA" for
	 * Wilcoxon p-values that are missing.
	 */
	public static final String NO_STATISTICS_TOO_LOW_SAMPLE_NUMBER = "NA (not enough replicates)";
	public static final String NO_STATISTICS_NOT_IMPLEMENTED = "Not implemented";
	public static final String NO_STATISTICS_NOT_APPLICABLE = "NA";
}
