/*
 * Selects probes whose mean linear value over the signature classes is greater than the
 * reference-class mean times a fold change. With enough replicates, it then tests those candidates
 * by permutation. execute reads samples and probe IDs from the SampleManager, builds candidates
 * through getSignature, and hands a ThreadPool the class plus the Runnable-only constructor's
 * arguments, including the shared trueProbes map. Each run() relabels the samples at random and
 * appends permuted mean ratios to the candidate SignatureProbe objects in that map. execute then
 * computes statistics, stores p-values, applies FDR correction and filters by p-value, polling
 * isCanceled between steps.
 */
package org.torlavex.bubblegum.server.module.genesign.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MeanSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.multithread.ThreadPool;

public class MeanAnalysis extends GeneSignAnalysis implements Runnable {

    /**
     * Linear-scale multiplier: a probe is kept only when the signature mean is strictly greater
     * than the reference mean times this value. It is listed as an analysis parameter only when
     * above 1.
     */
    private double foldChange;
    /**
     * Probes with a p-value above this are dropped after statistics are computed. A negative value
     * disables both the filter and its parameter line.
     */
    private double pvalThreshold;
    /**
     * Multitest correction runs only when this is strictly positive, although a value of exactly
     * zero is still recorded as a parameter.
     */
    private double fdrThreshold;

    // Only for Runnable implementation
    private ArrayList<Sample> signatureSamples;
    private ArrayList<Sample> referenceSamples;
    private ArrayList<String> probeNameList;
    /**
     * Maps probe ID to the candidate SignatureProbe objects found on the real labels. The same
     * objects sit in execute's result list, so ratios appended by run() accumulate on the probes
     * whose statistics execute computes afterwards.
     */
    private HashMap<String, SignatureProbe> trueProbes;


    /**
     * Sets only the thresholds; CPU count, permutation count and the FDR method flag are assigned
     * by the longer constructor.
     */
    public MeanAnalysis(SampleManager sample_manager,
                        String[] signature_class_list,
                        String[] reference_class_list,
                        boolean data_are_logged,
                        double fold_change,
                        double pval_threshold,
                        double fdr_threshold) {
        super(sample_manager,
                signature_class_list,
                reference_class_list,
                data_are_logged);
        this.foldChange = fold_change;
        this.pvalThreshold = pval_threshold;
        this.fdrThreshold = fdr_threshold;
    }

    /**
     * Adds the thread count and permutation count handed to the pool, and the flag that decides
     * which FDR method getDescription names.
     */
    public MeanAnalysis(SampleManager sample_manager,
                        String[] signature_class_list,
                        String[] reference_class_list,
                        boolean data_are_logged,
                        double fold_change,
                        double pval_threshold,
                        double fdr_threshold,
                        int max_cpu,
                        int permutation_number,
                        boolean correlation_for_fdr_control) {
        this(sample_manager,
                signature_class_list,
                reference_class_list,
                data_are_logged,
                fold_change,
                pval_threshold,
                fdr_threshold);
        this.maxCPU = max_cpu;
        this.permutationNumber = permutation_number;
        this.correlationForFDRControl = correlation_for_fdr_control;
    }


    // Constructor for Runnable only
    public MeanAnalysis(SampleManager sample_manager,
                        String[] signature_class_list,
                        String[] reference_class_list,
                        Boolean data_are_logged,
                        Double fold_change,
                        Double pval_threshold,
                        Double fdr_threshold,
                        ArrayList<Sample> signature_samples,
                        ArrayList<Sample> reference_samples,
                        ArrayList<String> probe_name_list,
                        HashMap<String, SignatureProbe> true_probes) {
        // Its parameter list matches, in order, the arguments execute gives ThreadPool after the
        // class, permutation count and CPU count. The boxed values are unboxed here, so a null
        // among them throws NullPointerException.
        this(sample_manager,
                signature_class_list,
                reference_class_list,
                data_are_logged.booleanValue(),
                fold_change.doubleValue(),
                pval_threshold.doubleValue(),
                fdr_threshold.doubleValue());
        // The references are stored as passed; run() reads both sample lists and the probe list
        // and writes into the probes held by trueProbes.
        this.signatureSamples = signature_samples;
        this.referenceSamples = reference_samples;
        this.probeNameList = probe_name_list;
        this.trueProbes = true_probes;
    }


    /**
     * Mean tests need at least 3 samples in both classes
     * to compute stats
     *
     * @return true if the class contains 3 or more samples
     */
    public boolean checkSignatureSamplesForStatistics() {
        // Queries the SampleManager again instead of using the signatureSamples field, so it works
        // before execute has filled that field.
        ArrayList<Sample> signature_samples = sampleManager.getSamples(signatureClassList);
        return signature_samples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS;
    }

    /**
     * Mean test need at least 3 samples in both classes
     * to compute stats
     *
     * @return true if the class contains 3 or more samples
     */
    public boolean checkReferenceSamplesForStatistics() {
        ArrayList<Sample> reference_samples = sampleManager.getSamples(referenceClassList);
        return reference_samples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS;
    }


    /**
     * Run the MeanAnalysis (Mean(x)/Mean(y) > given fold change)
     *
     * @throws BubbleGumException
     */
    public GeneSignAnalysisResult execute() throws BubbleGumException {
        // Fails at once with the LAUNCH_ANALYSIS_NO_DATA key when no data are loaded, before any
        // sample is read.
        if (!sampleManager.areDataReady()) {
            throw new BubbleGumException(new Exception("Data on samples are not loaded in the Sample manager."), "LAUNCH_ANALYSIS_NO_DATA");
        }

        // Get signature samples
        this.signatureSamples = sampleManager.getSamples(signatureClassList);

        // A cancelled analysis returns null instead of a result, so callers of execute must handle
        // null.
        if (isCanceled == true) return null;

        // Get reference samples
        this.referenceSamples = sampleManager.getSamples(referenceClassList);


        if (isCanceled == true) return null;

        // Get the probe name list
        this.probeNameList = sampleManager.getProbeIDList();

        if (isCanceled == true) return null;

        // Find new probes
        GeneSignAnalysisResult result = getSignature(signatureSamples, referenceSamples, probeNameList);

        // Required before result is used: getSignature itself returns null when cancelled inside
        // its probe loop.
        if (isCanceled == true) return null;

        // Compute stats and make a selection of probes
        ArrayList<SignatureProbe> result_probe_list = result.getSignatureProbes();

        // With no candidates neither branch runs, and setAvailableStatistics is never called.
        if (result_probe_list.size() > 0) {

            // Both groups must reach the minimum replicate count; otherwise candidates are
            // returned unfiltered and marked as lacking statistics.
            if (signatureSamples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS && referenceSamples.size() >= Constants.MINIMAL_NUMBER_SAMPLES_FOR_STATISTICS) {
                // At least 3 samples in both classes for stats

                // Make HashMap for ThreadPool
                trueProbes = new HashMap<String, SignatureProbe>();
                // Keyed by probe ID so each permutation run can find the real candidate for a
                // probe of the full list. Probes that were not candidates get no distribution.
                for (int i = 0; i < result_probe_list.size(); i++) {
                    trueProbes.put(result_probe_list.get(i).getProbeID(), result_probe_list.get(i));
                }

                if (isCanceled == true) return null;

                ThreadPool pool = new ThreadPool(this.getClass(), permutationNumber, maxCPU, sampleManager, signatureClassList, referenceClassList,
                        dataArelogged, foldChange, pvalThreshold, fdrThreshold, signatureSamples, referenceSamples, probeNameList, trueProbes);

                // Statistics are computed only after this call returns, on the ratios the
                // permutation runs appended to the probes in trueProbes.
                pool.startThreadPool(this);

                for (int i = 0; i < result_probe_list.size(); i++) {

                    if (isCanceled == true) return null;

                    // Works on the same objects held in trueProbes, so it sees the permutation
                    // ratios added to them.
                    result_probe_list.get(i).computeStatistics();
                }

                if (isCanceled == true) return null;

                // Store the p-values
                writeSignatureProbePvals(result_probe_list);

                // Multitest correction
                if (fdrThreshold > 0) {
                    // P-values were written just before this step, ahead of correction.
                    applyMultitestCorrection(result_probe_list, fdrThreshold);
                }

                // P-value filtering
                if (pvalThreshold >= 0) {
                    // Removal goes through the iterator so the list can shrink while it is walked.
                    // A probe whose p-value equals the threshold is kept.
                    Iterator<SignatureProbe> ite = result_probe_list.iterator();

                    while (ite.hasNext()) {

                        if (isCanceled == true) return null;

                        if (ite.next().getpValue() > pvalThreshold) {
                            ite.remove();
                        }
                    }
                }


                // Statistics have been computed
                result.setAvailableStatistics(true);
            } else {
                // Statistics cannot be computed for the moment
                result.setAvailableStatistics(false);
                result.setNoStatisticsReason("NA (not enough replicates)");
            }
        }

        return result;

    }


    /**
     * Find a signature among other samples
     *
     * @param signature_samples
     * @param reference_samples
     * @param probe_name_list
     * @return
     * @throws BubbleGumException
     */
    private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples,
                                                ArrayList<Sample> reference_samples,
                                                ArrayList<String> probe_name_list) throws BubbleGumException {
        return getSignature(signature_samples, reference_samples, probe_name_list, null);
    }

    /**
     * Find a signature amon other samples
     *
     * @param signature_samples
     * @param reference_samples
     * @param probe_name_list
     * @param true_probes
     * @return
     * @throws BubbleGumException
     */
    private GeneSignAnalysisResult getSignature(ArrayList<Sample> signature_samples,
                                                ArrayList<Sample> reference_samples,
                                                ArrayList<String> probe_name_list,
                                                HashMap<String, SignatureProbe> true_probes) throws BubbleGumException {

        // The sample ID order from the manager, both sample groups and the permutation count go
        // into the result object. The result object is rebuilt on every call, including each
        // permutation run.
        ArrayList<String> ordered_sample_id_list = sampleManager.getSampleIDList();
        GeneSignAnalysisResult analysis_result = new MeanAnalysisResult(sampleManager,
                null,
                signatureClassList,
                signature_samples,
                referenceClassList,
                reference_samples,
                foldChange,
                ordered_sample_id_list,
                permutationNumber);


        // Test if fold change > 1
        if (foldChange > 1) {
            analysis_result.addAnalysisParameter("Minimal linear fold change = " + foldChange);
        }

        // Add p-value
        if (pvalThreshold >= 0) {
            analysis_result.addAnalysisParameter("Maximal p-value = " + pvalThreshold);
        }

        // Add FDR
        if (fdrThreshold >= 0) {
            analysis_result.addAnalysisParameter("Maximal FDR = " + fdrThreshold);
        }


        // Every probe in the full list is scored, even in permutation runs, but only probes
        // present in true_probes receive a ratio.
        for (int prob_index = 0; prob_index < probe_name_list.size(); prob_index++) {

            // Cancellation discards the partial result and returns null.
            if (isCanceled == true) return null;

            String current_probe_id = probe_name_list.get(prob_index);
            // Descriptions are read from the first signature sample, so the signature list must
            // not be empty.
            String current_probe_description = signature_samples.get(0).getProbeDescription(current_probe_id);
            double mean_ref = 0;
            double mean_test = 0;

            // Calculer la moyenne des samples dans la classe signature
            for (int samp_index = 0; samp_index < signature_samples.size(); samp_index++) {
                Sample current_sample = signature_samples.get(samp_index);

                // Values are already computed according to permuations
                double current_value = current_sample.getProbeLinearValue(current_probe_id);

                mean_test += current_value;
            }

            // An empty group would give 0.0 / 0, which is NaN.
            mean_test /= signature_samples.size();


            // Calculer la moyenne des samples dans les autres classes
            for (int samp_index = 0; samp_index < reference_samples.size(); samp_index++) {
                Sample current_sample = reference_samples.get(samp_index);

                // Values are already computed according to permuations
                double current_value = current_sample.getProbeLinearValue(current_probe_id);

                mean_ref += current_value;
            }

            mean_ref /= reference_samples.size();


            // Ajouter la sonde si la moyenne est supérieure à celle des autres
            MeanSignatureProbe new_signature_probe = null;
            // Strict comparison on linear means. With means 6.0 and 2.0 and foldChange 2, 6.0 >
            // 4.0 keeps the probe with difference 4.0 and ratio 3.0, while a signature mean of
            // exactly 4.0 is rejected.
            if (mean_test > mean_ref * foldChange) {
                new_signature_probe = new MeanSignatureProbe(current_probe_id,
                        current_probe_description,
                        mean_test - mean_ref,
                        mean_test / mean_ref);
                analysis_result.addSignatureProbe(new_signature_probe);
            }


            // Store the values of the probe values for spike analysis in permuted problems of class differences
            if (true_probes != null) {
                SignatureProbe corresponding_true_probe = true_probes.get(current_probe_id);

                if (corresponding_true_probe != null) {
                    corresponding_true_probe.addValueToDistribution(mean_test / mean_ref);
                }
            }
        }

        return analysis_result;
    }


    // Test name for GUI displays
    public String getName() {
        // For classes A and B with fold change 2.0, this yields A_B_MeanTest_MeanRef_2.0.
        String result = "";
        for (int i = 0; i < signatureClassList.length; i++) {
            result += signatureClassList[i] + "_";
        }
        result += "MeanTest_MeanRef_";
        result += foldChange;
        return result;
    }

    // Test description for GUI display
    public ArrayList<String> getDescription() {
        ArrayList<String> result = new ArrayList<String>();

        String line1 = "Test = ";
        for (int i = 0; i < signatureClassList.length; i++) {
            line1 += signatureClassList[i] + "+";
        }
        // Drops the trailing plus sign, so A and B give "Test = A+B".
        line1 = line1.substring(0, line1.length() - 1);
        result.add(line1);

        String line2 = "Control = ";
        int all_classes_number = sampleManager.getSampleClassMap().size();
        // Only class counts are compared. If test and reference classes together cover every
        // class, the control is described as all remaining classes; if they exceed the total, a
        // warning is logged and the line stays "Control = ".
        if (signatureClassList.length + referenceClassList.length == all_classes_number) {
            line2 += " All remaining classes";
        } else {
            if (signatureClassList.length + referenceClassList.length < all_classes_number) {
                line2 += " Custom class set (" + referenceClassList.length + " classes)";
            } else {
                LogManager.log("MaxMinAnalysis.getDescription() : CAUTION : sum of test and reference classes number is greater than total number of classes");
            }
        }
        result.add(line2);

        result.add("Method = Mean(test)/Mean(ref)");

        result.add("Minimal linear fold change = " + foldChange);

        result.add("Max FDR = " + fdrThreshold);

        if (correlationForFDRControl) {
            result.add("FDR Control Method = Benjamini–Yekutieli (correlation)");
        } else {
            result.add("FDR Control Method = Benjamini–Hochberg (no correlation)");
        }

        return result;
    }


    /**
     * Create fake signature samples and merge them with probe list
     * to get a "true" list of probes
     */
    public void run() {

        // Exchange signature and reference samples
        ArrayList<Sample> all_samples = new ArrayList<Sample>();
        // Permutation step run by pool workers. It pools both groups, draws without replacement as
        // many random samples as the signature group holds as a fake signature, and leaves the
        // rest as the reference.
        ArrayList<Sample> fake_signature_samples = new ArrayList<Sample>();
        all_samples.addAll(signatureSamples);
        all_samples.addAll(referenceSamples);

        int signature_sample_size = signatureSamples.size();
        boolean same_signature = false;

        // TAKE CARE : insure that fake signature and new reference are not the same than previsouly !
        do {
            same_signature = true;
            for (int sample_rank = 0; sample_rank < signature_sample_size; sample_rank++) {
                int random_index = (int) (Math.random() * all_samples.size());
                fake_signature_samples.add(all_samples.remove(random_index));
                // The pool starts with the signature samples in front, and each draw taken from
                // that front block shrinks it by one. A draw below signature_sample_size -
                // sample_rank is therefore an original signature sample. With 3 signature samples,
                // indexes 1, 0, 0 draw all three, the flag stays true and the draw is repeated.
                same_signature &= (random_index < (signature_sample_size - sample_rank));
            }

            // Rebuilds the pool in its original order so the front-block test stays valid on the
            // retry.
            if (same_signature) {
                all_samples = new ArrayList<Sample>();
                all_samples.addAll(signatureSamples);
                all_samples.addAll(referenceSamples);
                fake_signature_samples = new ArrayList<Sample>();
            }

        } while (same_signature);


        // Find new probes
        try {
            // The returned result is discarded; the run's only lasting effect is the ratios
            // appended to trueProbes. The checked exception is printed because run() cannot throw
            // it.
            getSignature(fake_signature_samples, all_samples, probeNameList, trueProbes);
        } catch (BubbleGumException e) {
            e.printStackTrace();
        }
    }
}
