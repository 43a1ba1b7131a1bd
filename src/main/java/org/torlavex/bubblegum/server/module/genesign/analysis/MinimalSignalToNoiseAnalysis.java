package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalSignalToNoiseAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalSignalToNoiseSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.multithread.ThreadPool;

/**
 * 
 * Implements a Minimal (pairwise) Signal To Noise analysis
 *
 */
public class MinimalSignalToNoiseAnalysis  extends GeneSignAnalysis implements Runnable 
{
	// Analysis parameters
	private double foldChange;
	private double pvalThreshold;
	private double fdrThreshold;
		
	// PERMUTATION STUFF
	private ArrayList<Sample>  signatureSamples;
	private ArrayList< ArrayList<Sample> > referenceSamplesByClasses;
	private ArrayList<Sample> allReferenceSamples; 
	private ArrayList<String> probeNameList;
	private HashMap<String, SignatureProbe> trueProbes;
	
	/**
	 * Constructs a new Minimal Signal To Noise Analysis object with parameters
	 * 
	 * @param sample_manager
	 * @param signature_class_list
	 * @param reference_class_list
	 * @param data_are_logged
	 * @param fold_change
	 * @param pval_threshold
	 * @param fdr_threshold
	 */
	public MinimalSignalToNoiseAnalysis ( SampleManager sample_manager,
								   String[] signature_class_list,
								   String[] reference_class_list,
								   boolean  data_are_logged,
								   double fold_change,
								   double pval_threshold,
								   double fdr_threshold)
	{
		super(sample_manager, signature_class_list, reference_class_list, data_are_logged);
		this.foldChange = fold_change;
		this.pvalThreshold = pval_threshold;
		this.fdrThreshold = fdr_threshold;
	}
	
	
	/**
	 * Constructs a new Minimal Signal To Noise Analysis object with parameters and permutation parameters
	 * 
	 * @param sample_manager
	 * @param signature_class_list
	 * @param reference_class_list
	 * @param data_are_logged
	 * @param fold_change
	 * @param pval_threshold
	 * @param fdr_threshold
	 * @param max_cpu
	 * @param permutation_number
	 * @param correlation_for_fdr_control
	 */
	public MinimalSignalToNoiseAnalysis ( SampleManager sample_manager,
								   String[] signature_class_list,
								   String[] reference_class_list,
								   boolean  data_are_logged,
								   double fold_change,
								   double pval_threshold,
								   double fdr_threshold,
								   int max_cpu,
								   int permutation_number,
								   boolean correlation_for_fdr_control)
	{
		this(sample_manager, signature_class_list, reference_class_list, data_are_logged, fold_change, pval_threshold, fdr_threshold);
		// These values drive the permutation pool in execute().
		this.maxCPU = max_cpu;
		this.permutationNumber = permutation_number;
		this.correlationForFDRControl = correlation_for_fdr_control;
	}
	
	
	/**
	 * Constructor for the permutation method
	 * 
	 * @param sample_manager
	 * @param signature_class_list
	 * @param reference_class_list
	 * @param data_are_logged
	 * @param fold_change
	 * @param pval_threshold
	 * @param fdr_threshold
	 * @param signature_samples
	 * @param reference_samples_by_classes
	 * @param all_reference_samples
	 * @param probe_name_list
	 * @param true_probes
	 */
	public MinimalSignalToNoiseAnalysis ( SampleManager sample_manager,
			   String[] signature_class_list,
			   String[] reference_class_list,
			   Boolean  data_are_logged,
			   Double fold_change,
			   Double pval_threshold,
			   Double fdr_threshold,
			   ArrayList<Sample> signature_samples,
			   ArrayList< ArrayList<Sample> > reference_samples_by_classes,
			   ArrayList<Sample> all_reference_samples,
			   ArrayList<String> probe_name_list,
			   HashMap<String, SignatureProbe> true_probes) 
	{
		// Boxed parameters are unboxed here, so none may be null.
		this(sample_manager, 
				signature_class_list, 
				reference_class_list, 
				data_are_logged.booleanValue(), 
				fold_change.doubleValue(),
				pval_threshold.doubleValue(),
				fdr_threshold.doubleValue());
		
		// The given lists are stored as references, not copied, so every permutation run shares
		// them with the caller.
		this.signatureSamples = signature_samples;
		this.referenceSamplesByClasses = reference_samples_by_classes;
		this.allReferenceSamples = all_reference_samples;
		this.probeNameList = probe_name_list;
		this.trueProbes = true_probes;
	}
	
	
	
	/**
     * Check if there are enough samples for p-value calculations
     * 
     * @return true if there are enough samples, false otherwise.
     */
	@Override
    public boolean checkSignatureSamplesForStatistics() 
	{
    	ArrayList<Sample> signature_samples = sampleManager.getSamples(signatureClassList);
    	// At least 3 samples across all signature classes together.
    	if (signature_samples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD)
    		return true;
    	return false;
    }
	
	
	
	 /**
     * Check if there are enough samples for p-value calculations (all reference classes)
     * 
     * @return true if there are enough samples, false otherwise.
     */
	@Override
    public boolean checkReferenceSamplesForStatistics() 
	{
    	String[] reference_class_list = this.referenceClassList;
    	
    	// Each reference class needs 3 samples on its own. An empty class list returns true.
    	for (int i=0; i<reference_class_list.length; i++)
    	{
    		ArrayList<Sample> current_samples = sampleManager.getSamples(reference_class_list[i]);
    		
    		if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD)
    			return false;
    	}
    	return true;
    }
	
	
	/**
	 * Get the name of this signature 
	 */
	@Override
	public String getName()
	{
		String result = "";
		for (int i=0; i<signatureClassList.length; i++) {
			// Example: classes A and B with fold change 1.5 give
			// "A_B_Minimal_pairwise_Signal_To_Noise_1.5", which is also the export file prefix.
			result += signatureClassList[i] + "_";
		}
		result += "Minimal_pairwise_Signal_To_Noise_";	
		result += foldChange;
		return result; 
	}
	
	
	/**
	 * Get the description of the parameters of this analysis
	 */
	@Override
	public ArrayList<String> getDescription() {
		ArrayList<String> result = new ArrayList<String>();
		
		String line1 = "Test = ";
		for (int i=0; i<signatureClassList.length; i++) {
			line1 += signatureClassList[i] + "+";
		}
		// Drops the trailing '+', e.g. "Test = A+B". With no classes it drops the space after '='.
		line1 = line1.substring(0, line1.length() - 1);
		result.add(line1);
		
		String line2 = "Control = ";
		int all_classes_number = sampleManager.getSampleClassMap().size();
		// When test and reference classes together cover every class, the reference set is "all
		// remaining".
		if (signatureClassList.length + referenceClassList.length == all_classes_number)
		{
			line2 += " All remaining classes";
		}
		else if (signatureClassList.length + referenceClassList.length < all_classes_number)
		{
			line2 += " Custom class set (" + referenceClassList.length + " classes)";
		} 
		else
		{
			LogManager.log("MaxMinAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
		}
		result.add(line2);
		result.add("Method = Minimal (pairwise [Signal To Noise])");
		result.add("Max FDR = " + this.fdrThreshold);
		if (correlationForFDRControl) {
			result.add("FDR Control Method = Benjamini–Yekutieli (correlation)");
		} else {
			result.add("FDR Control Method = Benjamini–Hochberg (no correlation)");
		}
		return result;
	}
	

	/**
	 *  Runs the Signature identification method. Returns the Gene Signature
	 */
	@Override
	public GeneSignAnalysisResult execute() throws BubbleGumException
	{	
		// Check that sample data are loaded
		boolean data_are_loaded = sampleManager.areDataReady();
		
		if (!data_are_loaded)
			throw new BubbleGumException(new Exception("Data on samples are not loaded in the Sample manager."), "LAUNCH_ANALYSIS_NO_DATA");
		
		// Get test samples
		this.signatureSamples = sampleManager.getSamples(signatureClassList);
		
		// Test interruption by user 
		if (isCanceled) return null;
		
		// Get ordered probe list
		this.probeNameList = sampleManager.getProbeIDList();
		
		// Test interruption by user 
		if (isCanceled) return null;
		
		// Get reference classes samples
		referenceSamplesByClasses = new ArrayList<ArrayList<Sample>>();
		this.allReferenceSamples = new ArrayList<Sample>();
		
		// Without any reference class the permutation pool holds only test samples, so no
		// permutation could differ from the true split: statistics are turned off as well.
		boolean low_reference_population = (referenceClassList.length == 0);
		for (int i=0; i<referenceClassList.length; i++) 
		{
			ArrayList <Sample> current_samples = sampleManager.getSamples(referenceClassList[i]);
			this.referenceSamplesByClasses.add(current_samples);
			this.allReferenceSamples.addAll(current_samples);
			
			// Small classes are still included, but they turn off permutation statistics below.
			if (current_samples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD)
				low_reference_population = true;
		}
		
		// Test interruption by user 
		if (isCanceled) return null;
		
		// Get the true signature
		GeneSignAnalysisResult result = getSignature(this.signatureSamples, this.referenceSamplesByClasses, probeNameList);		
		
		// Test interruption by user 
		if (isCanceled) return null;
		
		// GET THE GENE SIGNATURE
		ArrayList<SignatureProbe> result_probe_list = result.getSignatureProbes();				
		if (result_probe_list.size() > 0) 
		{
			// Check if there are enough samples for distribution analysis
			if (this.signatureSamples.size() < Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS_SIGNAL_TO_NOISE_METHOD || low_reference_population)
			{	
				result.setAvailableStatistics(false);
				result.setNoStatisticsReason("NA (not enough replicates)");
			}
			else
			{
				// Create true probes map
				this.trueProbes = new HashMap<String, SignatureProbe>();
				// Keyed by probe ID so that permutation runs can find the probe matching each ID
				// in the list.
				for (int i=0; i<result_probe_list.size(); i++) 
				{
					this.trueProbes.put(result_probe_list.get(i).getProbeID(), result_probe_list.get(i));
				}
				
				// Test interruption by user 
				if (isCanceled) return null;
				
				// Compute permutations with multithreading
				ThreadPool pool = new ThreadPool(this.getClass(), 
												 this.permutationNumber, 
												 maxCPU, 
												 this.sampleManager, 
												 this.signatureClassList, 
												 this.referenceClassList, 
												 this.dataArelogged, 
												 this.foldChange,
												 this.pvalThreshold,
												 this.fdrThreshold,
												 this.signatureSamples, 
												 this.referenceSamplesByClasses,
												 allReferenceSamples,
												 this.probeNameList, 
												 this.trueProbes);
				
				pool.startThreadPool(this);

				// Test interruption by user 
				if (isCanceled) return null;
				
				// Compute probe statistics
				for (int i=0; i<result_probe_list.size(); i++) 
				{
					// Run after the permutation pool step, because permutations add values to
					// these probes' distributions.
					result_probe_list.get(i).computeStatistics();
				}
				
				// Test interruption by user 
				if (isCanceled) return null;
				
				// Export the full result table to the user's .bubblegum folder
				String home = System.getProperty("user.home");
				File file = new File(home);
				file = new File(file, ".bubblegum");
				// Three tables are written to ~/.bubblegum, prefixed by getName(): full, after
				// multitest correction, after filtering.
				result.exportResultTable(new File(file, this.getName() + "_1_Full").getAbsolutePath(), true, null);
				
				// Multitest correction of P-Values
				writeSignatureProbePvals(result_probe_list);
				// A threshold of 0 or less skips the correction, but 0 still appears as "Maximal
				// FDR" in the parameters.
				if (this.fdrThreshold > 0.0)
				{
					this.applyMultitestCorrection(result_probe_list, this.fdrThreshold);
				}
				
				result.exportResultTable(new File(file, this.getName() + "_2_Multitest").getAbsolutePath(), true, null);
				
				// Test interruption by user 
				if (isCanceled) return null;
				
				// Filter
				if (this.pvalThreshold >= 0)
				{
					Iterator<SignatureProbe> ite = result_probe_list.iterator();
					while (ite.hasNext()) 
					{
						// A probe whose p-value equals the threshold is kept.
						if (ite.next().getpValue() > this.pvalThreshold)
						{
							ite.remove();
						}
					}
				}
				
				result.setAvailableStatistics(true);
				
				// Export the filtered result table
				result.exportResultTable(new File(file, this.getName() + "_3_Filtered").getAbsolutePath(), true, null);
			}
		}
		return result;
	}
	
	
	
	/**
	 * Create the Signature dataset.
	 * 
	 * @param signature_samples : samples associated with the 'signature' phenotype
	 * @param samples_by_classes : samples associated with the different possible phenotypes for a probe
	 * @param probe_name_list : list of IDs of the Probe to be considered to generate signature probes
	 * 
	 * @return the Gene Signature object created
	 * @throws BubbleGumException 
	 */
    private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples, ArrayList< ArrayList<Sample> > samples_by_classes, ArrayList<String> probe_name_list) throws BubbleGumException
    {
    	return getSignature(signature_samples, samples_by_classes, probe_name_list, null);
    }
    
    
    /**
	 * Create the Signature dataset.
	 * 
	 * @param signature_samples : samples associated with the 'signature' phenotype
	 * @param samples_by_classes : samples associated with the different possible phenotypes for a probe
	 * @param probe_name_list : list of IDs of the Probe to be considered to generate signature probes
	 * @param true_probes : if not null we save the distribution of the stats on thoses probes.
	 * @return the Gene Signature object created
	 * @throws BubbleGumException 
	 */
    private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples, ArrayList< ArrayList<Sample> > samples_by_classes, ArrayList<String> probe_name_list, HashMap<String, SignatureProbe> true_probes) throws BubbleGumException
    {
    	// Get all samples names
    	ArrayList<String> ordered_sample_id_list = sampleManager.getSampleIDList();
    	
    	// Get all reference samples
    	ArrayList<Sample> all_reference_samples = sampleManager.getSamples(referenceClassList);
    	
    	GeneSignAnalysisResult analysis_result = new MinimalSignalToNoiseAnalysisResult(sampleManager, 
    																				null, 
    																				this.signatureClassList, 
    																				signature_samples, 
    																				this.referenceClassList, 
    																				all_reference_samples, 
    																				this.foldChange, 
    																				ordered_sample_id_list, 
    																				this.permutationNumber); 
		
		// Only listed when above 1.0, though it is always the signal to noise cutoff.
		if (foldChange > 1.0)
			analysis_result.addAnalysisParameter("Minimal linear fold change = " + foldChange);
		
		if (pvalThreshold >= 0.0)
			analysis_result.addAnalysisParameter("Maximal p-value = " + pvalThreshold);
		
		if (fdrThreshold >= 0.0)
			analysis_result.addAnalysisParameter("Maximal FDR = " + fdrThreshold);

    	
    	// Get sample population means
    	for (int prob_index=0; prob_index<probe_name_list.size(); prob_index++)
		{
			// Test interruption by user 
			if (isCanceled) return null;
			
    		// get current probe id
    		String current_probe_id = probe_name_list.get(prob_index);
    		
    		// Needs at least one signature sample, since the description is read from the first
    		// one.
    		String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);

    		// get test value
    		DescriptiveStatistics test_stats = new DescriptiveStatistics();
    		
    		//get test samples stats
    		for (int samp_index=0; samp_index<signature_samples.size(); samp_index++)
    		{
    			Sample current_sample = signature_samples.get(samp_index);
    			double current_value = current_sample.getProbeLinearValue(current_probe_id);
    			test_stats.addValue(current_value);
    		}
    		double test_mean = test_stats.getMean();
    		double test_sd = test_stats.getStandardDeviation();
    		
    		// Get min current test class standard deviation
    		if (test_mean == 0) {
    			test_sd = Math.max(test_sd, 0.2); // With a zero mean, the sd is floored at 0.2
    		}
    		else
    		{
    			// The sd is floored at 20% of |mean|, so a near-constant class cannot blow up the
    			// ratio. Example: mean 10, sd 1 becomes sd 2.
    			double min_value = 0.2 * Math.abs(test_mean);
    			if (test_sd < min_value) test_sd = min_value;
    		}
    		
    		// Get minimal difference between test class and reference classes
    		double stat_value = Double.MAX_VALUE;
    		
    		// for each reference classes
    		for (int ref_class_index=0; ref_class_index<samples_by_classes.size(); ref_class_index++)
    		{
    			// Get current reference class samples
    			ArrayList<Sample> reference_samples = samples_by_classes.get(ref_class_index);

        		// get reference value
        		DescriptiveStatistics current_ref_stats = new DescriptiveStatistics();
        		
        		// get ref class samples stats
        		for (int samp_index=0; samp_index<reference_samples.size(); samp_index++)
	    		{
	    			Sample current_sample = reference_samples.get(samp_index);
	    			double current_value = current_sample.getProbeLinearValue(current_probe_id);
	    			current_ref_stats.addValue(current_value);
	    		}    		
	    		double ref_mean = current_ref_stats.getMean();
	    		double ref_sd = current_ref_stats.getStandardDeviation();
	    		
	    		// Get min current current reference class standard deviation
	    		if (ref_mean == 0) {
	    			ref_sd = Math.max(ref_sd, 0.2); // With a zero ref mean, the ref sd is floored at 0.2
	    		}
	    		else
	    		{
	    			// Same 20% floor as for the test class. Example: mean -5, sd 0.3 becomes sd 1.
	    			double min_value = 0.2 * Math.abs(ref_mean);
	    			if (ref_sd < min_value) ref_sd = min_value;
	    		}
	    		
	    		// Compute signal to noise ratio 
	    		double current_stat_value = (test_mean- ref_mean) / (test_sd+ref_sd);
	    		
	    		// The minimum over reference classes is kept, so a probe must exceed foldChange
	    		// against every class, not just on average. With no reference classes it stays
	    		// Double.MAX_VALUE and every probe passes.
	    		if (current_stat_value < stat_value)
    			{
    				stat_value = current_stat_value;
    			}
    		}
    		
    		// If the minimal signal to noise ratio is higher than the threshold, the probe is added to the signature
    		MinimalSignalToNoiseSignatureProbe new_signature_probe = null;
			
    		if (stat_value > foldChange)
    		{
				new_signature_probe = new MinimalSignalToNoiseSignatureProbe(current_probe_id, current_probe_description, stat_value);
				analysis_result.addSignatureProbe(new_signature_probe);
    		}
    		
    		// If true probes are defined, we add values to the distribution of the true probe.
    		if (true_probes != null)
    		{
    			SignatureProbe corresponding_true_probe = true_probes.get(current_probe_id);
    			if (corresponding_true_probe != null)
    			{
    				// The statistic is recorded whether or not it passes foldChange, so the
    				// permutation distribution is not truncated.
    				corresponding_true_probe.addValueToDistribution(stat_value);
    			}
    		}
		}
    	
	    return analysis_result; 
    }
    
    
    /**
     *  Run method for permutations
     */
    @Override
    public void run() 
    {
    	// Shuffle samples in test and reference classes
    	ArrayList<Sample> fake_signature_samples = new ArrayList<Sample>();
    	ArrayList< ArrayList<Sample> > fake_samples_by_classes = new ArrayList< ArrayList<Sample> >();
    	
    	// Merge the 2 sets of samples in 1 set
    	ArrayList<Sample> all_samples = new ArrayList<Sample>(); 
    	all_samples.addAll(this.signatureSamples);
    	all_samples.addAll(this.allReferenceSamples);
    	
		boolean same_signature;
    	// The permuted test class keeps the real test class size.
    	int signature_sample_size = this.signatureSamples.size();
    	
    	// At least one reference sample is needed for this loop to end; otherwise every draw
    	// equals the true test set.
    	do
    	{
	    	// Select random samples
    		same_signature = true;
			for (int sample_rank=0; sample_rank<signature_sample_size; sample_rank++)
			{
				int random_index = (int)(Math.random()*all_samples.size());
				fake_signature_samples.add(all_samples.remove(random_index));
				// The signature samples sit at the front of all_samples, so while every earlier
				// draw took one of them, the untaken ones fill indices below signature_sample_size
				// - sample_rank. The flag stays true only if every draw is a real signature
				// sample, i.e. the permuted test class is the true one as a set. Example with
				// S1,S2,S3,R1,R2: drawing indices 1, 0, 0 gives S2,S1,S3, so the set is redrawn.
				same_signature &= random_index < signature_sample_size - sample_rank;
			}
			
			// If signature did not change then draw signature again
			if (same_signature) // Note that we check if samples are the same instead of looking it they were in the same order (faster)
			{
				// The pool is rebuilt with the signature samples first, so the index test holds on
				// the next draw.
				all_samples.clear();
				all_samples.addAll(this.signatureSamples);
				all_samples.addAll(this.allReferenceSamples);
				fake_signature_samples.clear();
			}
    	} while (same_signature); // redraw signature if no change
		
		// Reproduce the same reference class size
    	for (int class_rank=0; class_rank<referenceClassList.length; class_rank++)
    	{
    		ArrayList<Sample> current_reference_samples = this.referenceSamplesByClasses.get(class_rank);
    		ArrayList<Sample> fake_reference_samples = new ArrayList<Sample>();
    		// Select random samples
    		for (int sample_rank=0; sample_rank<current_reference_samples.size(); sample_rank++)
			{
				int random_index = (int)(Math.random()*all_samples.size());
				fake_reference_samples.add(all_samples.remove(random_index));
			}
			fake_samples_by_classes.add(fake_reference_samples);
    	}
		
    	// Launch permutation
    	try {
			// Only the side effect matters: each true probe gets this permutation's statistic
			// added to its distribution. The returned result is dropped.
			getSignature(fake_signature_samples, fake_samples_by_classes, this.probeNameList, this.trueProbes);
		} catch (BubbleGumException e) {
			e.printStackTrace();
		}
    }
}
