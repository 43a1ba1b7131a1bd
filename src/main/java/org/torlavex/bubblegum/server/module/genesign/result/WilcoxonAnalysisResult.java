/*
 * Writes a Wilcoxon signature analysis out as a tab-separated table. The constructor passes the
 * Wilcoxon mode name and sample groups to the superclass, chooses a title and marks statistics as
 * unavailable. The export writes a header of fixed columns plus one column per entry of the
 * ordered sample list. It then writes one row for each signature probe that passes the text
 * filter, giving the probe's statistics and its value in every listed sample.
 */
package org.torlavex.bubblegum.server.module.genesign.result;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.torlavex.bubblegum.server.data.Sample;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Stores and exports the results of the Wilcoxon analysis
 * 
 *
 */
public class WilcoxonAnalysisResult extends GeneSignAnalysisResult {
	
	//
	// CONSTRUCTOR
	//
	
	public WilcoxonAnalysisResult(
			SampleManager sample_manager,
			String analysis_title,
			String[] signature_class_list,
			ArrayList<Sample> signature_samples,
			String[] reference_class_list,
			ArrayList<Sample> reference_samples,
			ArrayList<String> ordered_sample_list) {
				
		super(
				sample_manager,
				Constants.ANALYSIS_MODE_WILCOXON_NAME,
				signature_class_list,
				signature_samples,
				reference_class_list,
				reference_samples,
				ordered_sample_list);
		
		// The default title reads the signature class list, which the superclass constructor must
		// already have set. With classes {"A","B"} and the method "Wilcoxon", the title would be
		// "A_B_Wilcoxon".
		if(analysis_title == null){
			this.analysisTitle = this.getAnalysisDefaultTitle();
		}
		else{
			this.analysisTitle = analysis_title;
		}

		// Statistics are not available for Wilcoxon method
		this.setAvailableStatistics(false);
		// This "NA" text is what the export writes in place of any missing p-value or FDR.
		this.setNoStatisticsReason(Constants.NO_STATISTICS_NOT_APPLICABLE);
	}
	
	//
	// Getters
	//
	

	@Override
	public String getAnalysisDefaultTitle() {
		String result = "";
		// signature classes
		for(int i=0; i<this.signatureClassList.length; i++){
			result += this.signatureClassList[i] + "_";
		}
		// analysis method
		result += this.analysisMethod;
		return result;
	}
	
	//
	// OTHER METHODS
	//
	
	@Override
	protected void exportSignatureProbes(BufferedWriter writer, String filter) throws IOException, BubbleGumException{
		
		//Write the header
		writer.write("Name\tDescription\tFold_Change\tp-value\tFDR\tTest_Replicates\tReference_Replicates");
		for(int i=0; i<this.orderedSampleList.size(); i++){
			writer.write("\t");
			writer.write(this.orderedSampleList.get(i));
		}
		writer.newLine();
		
		// Sample IDs are looked up once per cell, so a map is built first. Reference samples are
		// added after signature samples, so an ID found in both groups resolves to the reference
		// sample.
		HashMap<String, Sample> id_to_sample = new HashMap<String, Sample>();
		for(int i=0; i<signatureSamples.size(); i++){
			id_to_sample.put(signatureSamples.get(i).getSampleID(), signatureSamples.get(i));
		}
		for(int i=0; i<referenceSamples.size(); i++){
			id_to_sample.put(referenceSamples.get(i).getSampleID(), referenceSamples.get(i));
		}
		
		// write for each signature probes
		for(int i=0; i<this.signatureProbes.size(); i++){
			
			SignatureProbe current_probe = this.signatureProbes.get(i);
			
			// test with the filter
			if(this.passFilter(filter,current_probe.getProbeID(),current_probe.getProbeDescription())){
			
				writer.write(current_probe.getProbeID());
				writer.write("\t");
				writer.write(current_probe.getProbeDescription());
				writer.write("\t");
				//fold change never exists in Wilcoxon results
				writer.write("NA");
				writer.write("\t");
				String text;
				// The -1 p-value sentinel is compared exactly, and the row then shows the
				// no-statistics reason text instead of a number.
				if(current_probe.getpValue() == Constants.NO_PVALUE){
					text = this.getNoStatisticsReason(); 
				}
				else{
					text = ""+current_probe.getpValue(); 
				}
				writer.write(""+text);
				writer.write("\t");
				if(current_probe.getFDR() == Constants.NO_FDR){
					text = this.getNoStatisticsReason(); 
				}
				else if(current_probe.getFDR() == 0){
					text = "0.0"; 
				}
				else{
					text = ""+current_probe.getFDR(); 
				}
				writer.write(""+text);
				writer.write("\t");
				writer.write(""+this.getSignatureSamples().size());
				writer.write("\t");
				writer.write(""+this.getReferenceSamples().size());
				
				// value of each sample
				for(int j=0; j<this.orderedSampleList.size(); j++){
					String current_sample_name = this.orderedSampleList.get(j);
					// A name missing from both groups still gets its tab but an empty cell, so
					// later columns stay aligned with the header.
					Sample current_sample = id_to_sample.get(current_sample_name);
					writer.write("\t");
					if(current_sample != null){
						writer.write(""+current_sample.getProbeValue(current_probe.getProbeID()));
					}
				}
				
				writer.newLine();
				// Each row is flushed as soon as it is written.
				writer.flush();
			}
		}
	}
}
