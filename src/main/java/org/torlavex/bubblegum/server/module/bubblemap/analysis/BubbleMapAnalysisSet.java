/*
 * Runs GSEA once for every unordered pair of phenotype classes. It pools the random NES values
 * from all pairs and gives each observed result a p-value measured against that pooled null. A
 * single Benjamini-Yekutieli correction then runs over every pair at once. Results sit in an
 * upper-triangular matrix indexed by class position, where only cells with row below column are
 * filled. A set built from files must run executeCombinedAnalysis before any export or
 * computeNESMax; fromXML instead rebuilds the same matrix from an export without running GSEA. The
 * gene set name list sets the order of exports and the meaning of hidden gene set indexes.
 */
package org.torlavex.bubblegum.server.module.bubblemap.analysis;

import edu.mit.broad.genome.objects.Dataset;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.torlavex.bubblegum.server.event.GeneSignEvent;
import org.torlavex.bubblegum.server.event.GeneSignEventHandler;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.file.CLSParser;
import org.torlavex.bubblegum.server.util.file.FileUtil;
import org.torlavex.bubblegum.server.util.file.GCTParser;
import org.torlavex.bubblegum.server.util.file.GMTParser;
import org.torlavex.bubblegum.server.util.file.GMXParser;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.torlavex.bubblegum.server.util.memory.MemoryManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BubbleMapAnalysisSet implements Cloneable {
	
	public static final String ANALYSIS_NAME	= "name";
	
	/**
	 * Option keys double as argument flags: convertProperties turns each property into a flag
	 * followed by its value for BubbleMapAnalysis, so the spelling of each key is part of the
	 * argument list.
	 */
	public static final String OPTION_FILE_GCT = "-res";
	public static final String OPTION_FILE_CLS = "-cls";
	/**
	 * The gene set file key is -gmx even for a GMT file; the constructor picks the parser from the
	 * file extension, not from this key.
	 */
	public static final String OPTION_FILE_GMT = "-gmx";
	public static final String OPTION_FILE_CHIP = "-chip";
	
	public static final String OPTION_COLLAPSE_DATASET_TO_SYMBOL = "-collapse";
	
	public static final String OPTION_NUMBER_PERMUTATION = "-nperm";
	public static final String OPTION_PERMUTATION_TYPE = "-permute";
	public static final String OPTION_PERMUTATION_SEED = "-rnd_seed";
	public static final String OPTION_ENRICHMENT_STATISTIC = "-scoring_scheme";
	public static final String OPTION_METRIC = "-metric";
	public static final String OPTION_SIGNATURE_MAX_SIZE = "-set_max";
	public static final String OPTION_SIGNATURE_MIN_SIZE = "-set_min";
	
	public static final String OPTION_COLLAPSING_MODE_FOR_PROBE_SETS = "-mode";
	public static final String OPTION_NORMALIZATION = "-norm";
	public static final String OPTION_OMIT_FEATURE_WITH_NO_SYMBOL_MATCH = "-include_only_symbols";
	
	public static final String OPTION_GENE_LIST_SORTING_MODE = "-sort";
	public static final String OPTION_GENE_LIST_ORDERING_MODE = "-order";
	
	public static final String OPTION_RANDOMIZATION_MODE = "-rnd_type";
	
	public static final String OPTION_MAKE_DETAILED_GENE_SET_REPORT = "-make_sets";
	
	public static final String OPTION_MEDIAN_CLASS_FOR_METRIC = "-median";
	
	public static final String OPTION_OUTPUT_FOLDER = "-out";
	public static final String OPTION_OUTPUT_FILE = "-rpt_label";
	public static final String OPTION_ZIP_REPORT = "-zip_report";
	
	public static final String OPTION_SAVE_RANDOM_RANDKED_LIST = "-save_rnd_lists";
	
	/**
	 * Element and attribute names of the XML format. toXML writes them and fromXML looks them up
	 * by exact tag name, so renaming one makes files written before the change unreadable.
	 */
	private static final String TAG_GSEA_ANALYSIS_SET = "GSEAAnalysisSet";
	private static final String ATT_GSEA_ANALYSIS_SET_NAME = "AnalysisName";
	private static final String TAG_PROPERTIES = "Properties";
	private static final String TAG_PROPERTY = "Property";
	private static final String ATT_PROPERTY_NAME = "Name";
	private static final String ATT_PROPERTY_VALUE = "Value";
	private static final String TAG_CLASSES = "Classes";
	private static final String TAG_CLASS = "Class";
	private static final String ATT_CLASS_NAME = "Name";
	private static final String TAG_GENESETS = "Genesets";
	private static final String TAG_GENESET = "Geneset";
	private static final String ATT_GENESET_NAME = "Name";
	private static final String ATT_GENESET_DESC = "Description";
	private static final String ATT_GENESET_SIZE = "Size";
	private static final String TAG_GSEA_ANALYSIS_LIST = "GSEAAnalysisList";
	private static final String TAG_GSEA_ANALYSIS = "GSEAAnalysis";
	private static final String ATT_GSEA_ANALYSIS_CLASS1 = "Class1";
	private static final String ATT_GSEA_ANALYSIS_CLASS2 = "Class2";
	private static final String ATT_GSEA_ANALYSIS_INDEX1 = "Index1";
	private static final String ATT_GSEA_ANALYSIS_INDEX2 = "Index2";
	private static final String TAG_GSEA_GENESET_DATA = "GenesetData";
	private static final String ATT_GSEA_GENESET_DATA_NAME = "Name";
	private static final String ATT_GSEA_GENESET_DATA_NES = "NES";
	private static final String ATT_GSEA_GENESET_DATA_FDR = "FDR";
	private static final String ATT_GSEA_GENESET_DATA_PVAL = "PVAL";
	private static final String ATT_GSEA_GENESET_DATA_CORRECTED_FDR = "BYFDR";
	private static final String ATT_GSEA_GENESET_DATA_CORRECTED_FDR_OLD_TAG = "BYPVAL"; // attribute name used by older XML exports
	
	/**
	 * Default parameter values keyed by option. The map is public, static and mutable, so a change
	 * made anywhere is seen by every later reader.
	 */
	public static Properties FIXED_PROPERTIES = new Properties();
	/**
	 * Display labels for a subset of the options only. Keys such as -gui, -num or the report label
	 * have no entry, so looking them up returns null.
	 */
	public static Properties OPTION_LABELS = new Properties();
	static {
		FIXED_PROPERTIES.put(OPTION_FILE_GCT, "/home/user/data_MD_arrays_quiescent_activated.gct");
		OPTION_LABELS.put(OPTION_FILE_GCT, "Expression dataset");
		FIXED_PROPERTIES.put(OPTION_FILE_CLS, "/home/user/MDarrays_allDC_LB_qVSa.cls#pDCa_versus_NKa");
		OPTION_LABELS.put(OPTION_FILE_CLS, "Phenotype labels");
		FIXED_PROPERTIES.put(OPTION_FILE_GMT, "/home/user/test.gmt");
		OPTION_LABELS.put(OPTION_FILE_GMT, "Gene sets database");
		
		FIXED_PROPERTIES.put(OPTION_COLLAPSE_DATASET_TO_SYMBOL, "false");
		OPTION_LABELS.put(OPTION_COLLAPSE_DATASET_TO_SYMBOL, "Collapse dataset to gene symbols");
		FIXED_PROPERTIES.put(OPTION_COLLAPSING_MODE_FOR_PROBE_SETS, "Max_probe");
		OPTION_LABELS.put(OPTION_COLLAPSING_MODE_FOR_PROBE_SETS, "Collapsing mode for probe set => 1 gene");
		FIXED_PROPERTIES.put(OPTION_NORMALIZATION, "meandiv");
		OPTION_LABELS.put(OPTION_NORMALIZATION, "Normalization mode");
		
		FIXED_PROPERTIES.put(OPTION_NUMBER_PERMUTATION, "1000");
		OPTION_LABELS.put(OPTION_NUMBER_PERMUTATION, "Number of permutations");
		FIXED_PROPERTIES.put(OPTION_PERMUTATION_TYPE, "gene_set");
		OPTION_LABELS.put(OPTION_PERMUTATION_TYPE, "Permutation type");
		FIXED_PROPERTIES.put(OPTION_RANDOMIZATION_MODE, "no_balance");
		OPTION_LABELS.put(OPTION_RANDOMIZATION_MODE, "Randomization mode");
		FIXED_PROPERTIES.put(OPTION_ENRICHMENT_STATISTIC, "weighted");
		OPTION_LABELS.put(OPTION_ENRICHMENT_STATISTIC, "Enrichment statistic");
		
		FIXED_PROPERTIES.put(OPTION_OUTPUT_FILE, "test_pDCa_versus_NKa_test");
		FIXED_PROPERTIES.put(OPTION_METRIC, "Signal2Noise");
		OPTION_LABELS.put(OPTION_METRIC, "Metric for ranking genes");
		
		FIXED_PROPERTIES.put(OPTION_GENE_LIST_SORTING_MODE, "real");
		OPTION_LABELS.put(OPTION_GENE_LIST_SORTING_MODE, "Gene list sorting mode");
		FIXED_PROPERTIES.put(OPTION_GENE_LIST_ORDERING_MODE, "descending");
		OPTION_LABELS.put(OPTION_GENE_LIST_ORDERING_MODE, "Gene list ordering mode");
		FIXED_PROPERTIES.put(OPTION_FILE_CHIP, "/home/user/Mouse430_2_improved.chip");
		OPTION_LABELS.put(OPTION_FILE_CHIP, "Chip platform(s)");
		FIXED_PROPERTIES.put(OPTION_OMIT_FEATURE_WITH_NO_SYMBOL_MATCH, "true");
		OPTION_LABELS.put(OPTION_OMIT_FEATURE_WITH_NO_SYMBOL_MATCH, "Omit feature with no symbol match");
		FIXED_PROPERTIES.put(OPTION_MAKE_DETAILED_GENE_SET_REPORT, "true");
		
		FIXED_PROPERTIES.put(OPTION_MEDIAN_CLASS_FOR_METRIC, "false");
		OPTION_LABELS.put(OPTION_MEDIAN_CLASS_FOR_METRIC, "Median for classic metrics");
		FIXED_PROPERTIES.put("-num", "100");
		FIXED_PROPERTIES.put("-plot_top_x", "20");
		FIXED_PROPERTIES.put(OPTION_PERMUTATION_SEED, "timestamp");
		OPTION_LABELS.put(OPTION_PERMUTATION_SEED, "Seed for permutation");
		FIXED_PROPERTIES.put(OPTION_SAVE_RANDOM_RANDKED_LIST, "false");
		FIXED_PROPERTIES.put(OPTION_SIGNATURE_MAX_SIZE, "500");
		OPTION_LABELS.put(OPTION_SIGNATURE_MAX_SIZE, "Max size : exclude larger sets");
		FIXED_PROPERTIES.put(OPTION_SIGNATURE_MIN_SIZE, "20");
		OPTION_LABELS.put(OPTION_SIGNATURE_MIN_SIZE, "Min size : exclude smaller sets");
		FIXED_PROPERTIES.put(OPTION_ZIP_REPORT, "false");
		
		FIXED_PROPERTIES.put(OPTION_OUTPUT_FOLDER, "/home/user/GSEA_files");
		
		FIXED_PROPERTIES.put("-gui", "false");
	}


	/**
	 * Option map shared by every pair. executeCombinedAnalysis and fromXML copy it before adding
	 * the per-pair class selector, so this map keeps the bare CLS path.
	 */
	private Properties analysisProperties;
	private String analysisName;

	/**
	 * Phenotype class names in CLS order; a class's position here is its row and column index in
	 * analysisMatrix.
	 */
	private ArrayList<String> classList;
	
	/**
	 * Only cells [i][j] with i < j hold an analysis and the mirror cells are null. The whole array
	 * stays null until executeCombinedAnalysis or fromXML fills it.
	 */
	private BubbleMapAnalysis [][] analysisMatrix;
	
	/**
	 * Random NES values from every pair pooled together. The pool exists only from the start of
	 * executeCombinedAnalysis until computeGlobalNESPvalues releases it.
	 */
	private Vector<Float> allRandomNESS;
	/**
	 * Non-negative pooled values sorted ascending. Their extremes and count are cached so
	 * computeGlobalNESPvalue can decide values at the ends without a search.
	 */
	private Vector<Float> positiveRandomNES;
	private float positiveRandomNESMax;
	private float positiveRandomNESMin;
	private int positiveRandomNESSize;
	
	/**
	 * Negative pooled values, also sorted ascending, so the most negative value comes first.
	 */
	private Vector<Float> negativeRandomNES;
	private float negativeRandomNESMax;
	private float negativeRandomNESMin;
	private int negativeRandomNESSize;
	
	/**
	 * Names in the iteration order of the first computed pair's set, or in XML order. Exports and
	 * hidden gene set indexes refer to positions in this list.
	 */
	private ArrayList<String> referenceGenesetNameList;
	/**
	 * Keyed by lower-cased gene set name, matching the lower-casing done by the two lookups below.
	 */
	private HashMap<String, Integer> referenceGenesetSizeList;
	private HashMap<String, String> referenceGenesetDescriptionList;
	
	/**
	 * Polled once before each pair in executeCombinedAnalysis, so a pair that is already running
	 * is not interrupted.
	 */
	private boolean isCanceled;
	
	
	/**
	 * Constructor of the BubbleMapAnalysisSet that initializes all the structures according a set of properties.
	 * These properties define all the files to use and all the GSEA parameters.
	 * 
	 * @param props set of properties defining analysis files and analysis parameters
	 * @param analysis_name analysis set name
	 * @throws BubbleGumException throws an exception in case of analysis setup problem
	 */
	public BubbleMapAnalysisSet(Properties props, String analysis_name) throws BubbleGumException {
		this.analysisProperties = props;
		this.analysisName = analysis_name;
		this.referenceGenesetNameList = null;
		this.referenceGenesetSizeList = null;
		this.referenceGenesetDescriptionList = null;
		this.isCanceled = false;
		
		this.classList = new ArrayList<String>();
		// readClasses fills classList and returns the CLS sample count. The GCT count is read
		// separately so the two files can be compared before any GSEA run.
		int cls_sample_number = CLSParser.readClasses(this.analysisProperties.getProperty(OPTION_FILE_CLS), this.classList);
		int gct_sample_number = GCTParser.computeSamplesNumber(this.analysisProperties.getProperty(OPTION_FILE_GCT));
		// Example: a CLS listing 12 samples against a GCT declaring 11 throws
		// GCT_FILE_BAD_SAMPLE_NUMBER here, at construction rather than at execution.
		if (cls_sample_number != gct_sample_number) {
			throw new BubbleGumException(new Exception("GCT file error : declared number of samples does not match the number of sample found in CLS file: " + cls_sample_number + " != " + gct_sample_number), "GCT_FILE_BAD_SAMPLE_NUMBER");
		}
		
		String signatures_file_path = this.analysisProperties.getProperty(OPTION_FILE_GMT);
		// The extension alone picks the parser, ignoring case: a name ending in .GMX uses the GMX
		// parser, and any other name, .gmt or none, uses the GMT parser. Both fill only sizes and
		// descriptions; the name list waits for the first GSEA result.
		if (signatures_file_path.toLowerCase().endsWith(".gmx")) {
			// use the GMX parser
			this.referenceGenesetSizeList = new HashMap<String, Integer>();
			this.referenceGenesetDescriptionList = new HashMap<String, String>();
			GMXParser.readGeneSetSizesAndDescriptions(signatures_file_path, this.referenceGenesetSizeList, this.referenceGenesetDescriptionList);
		}
		else {
			// use the usual GMT Parser
			this.referenceGenesetSizeList = new HashMap<String, Integer>();
			this.referenceGenesetDescriptionList = new HashMap<String, String>();
			GMTParser.readGeneSetSizesAndDescriptions(signatures_file_path, this.referenceGenesetSizeList, this.referenceGenesetDescriptionList);
		}
		
		// Left null so that results exist only once executeCombinedAnalysis has run.
		this.analysisMatrix = null;
	}
	
	
	/**
	 * Constructor of the BubbleMapAnalysisSet that initializes all the structures from already computed data.
	 * 
	 * @param props set of properties defining analysis files and analysis parameters
	 * @param analysis_name analysis set name
	 * @param class_list list of the expected phenotype classes
	 * @param ref_geneset_name_list list of gene set names
	 * @param ref_geneset_size_list hasmap with gene set sizes indexed by gene set names
	 * @param ref_geneset_desc_list hasmap with gene set description indexed by gene set names
	 * @param analysis_matrix matrix of GSEA analysis
	 */
	public BubbleMapAnalysisSet(Properties props, String analysis_name, ArrayList<String> class_list, ArrayList<String> ref_geneset_name_list,
			HashMap<String, Integer> ref_geneset_size_list, HashMap<String, String> ref_geneset_desc_list,
			BubbleMapAnalysis [][] analysis_matrix) {
		// Stores the given objects as they are, with no file reading or validation; fromXML builds
		// a set this way.
		this.analysisProperties = props;
		this.analysisName = analysis_name;
		this.classList = class_list;
		this.referenceGenesetNameList = ref_geneset_name_list;
		this.referenceGenesetSizeList = ref_geneset_size_list;
		this.referenceGenesetDescriptionList = ref_geneset_desc_list;
		this.analysisMatrix = analysis_matrix;
		this.isCanceled = false;
	}
	
	
	public String getAnalysisName() {
		return analysisName;
	}
	
	
	public void setAnalysisName(String analysisName) {
		this.analysisName = analysisName;
	}
	
	
	/**
	 * Returns the raw shared value, so the CLS path carries no class selector; selectors exist
	 * only in the per-pair copies.
	 */
	public String getSourceFileGCT() {
		return this.analysisProperties.getProperty(OPTION_FILE_GCT);
	}
	
	
	public String getSourceFileCLS() {
		return this.analysisProperties.getProperty(OPTION_FILE_CLS);
	}
	
	
	public String getSourceFileChip() {
		return this.analysisProperties.getProperty(OPTION_FILE_CHIP);
	}
	
	
	public String getSourceFileGMT() {
		return this.analysisProperties.getProperty(OPTION_FILE_GMT);
	}
	
	
	public Properties getAnalysisProperties() {
		return analysisProperties;
	}


	public ArrayList<String> getClassList() {
		return classList;
	}
	
	
	/**
	 * Returns the field itself, so callers see what a later run writes into it.
	 */
	public BubbleMapAnalysis[][] getAnalysisMatrix() {
		return analysisMatrix;
	}
	
	
	/**
	 * When built from files, this stays null until the first pair of executeCombinedAnalysis
	 * completes.
	 */
	public ArrayList<String> getReferenceGenesetNameList() {
		return referenceGenesetNameList;
	}
	
	
	public int getReferenceGenesetSize(String geneset_name) {
		// The name is lower-cased so the lookup ignores case, which works because the map is keyed
		// by lower-cased names. An unknown name gives 0 rather than an exception.
		String lower = geneset_name.toLowerCase().intern();
		if (this.referenceGenesetSizeList.containsKey(lower)) {
			return this.referenceGenesetSizeList.get(lower).intValue();
		}
		else {
			return 0;
		}
	}
	
	
	public String getReferenceGenesetDescription(String geneset_name) {
		// Returns null for an unknown name; addXMLGenesets appends an empty string to it and so
		// writes the text null.
		String lower = geneset_name.toLowerCase().intern();
		return this.referenceGenesetDescriptionList.get(lower);
	}
	
	
	/**
	 * Cancels the analysis set execution.
	 */
	public void cancel() {
		// Only sets the flag; the running loop notices it at the next pair boundary and returns
		// false.
		this.isCanceled = true;
	}
	
	
	/**
	 * Launches the GSEA analysis between each pair of class, computes the global NES and p-values and applies
	 * multi-test correction on global p-values.
	 * 
	 * @return true if the analysis set has been successfully executed, false otherwise
	 * @throws BubbleGumException throws an exception in case of analysis execution problem
	 */
	public boolean executeCombinedAnalysis() throws BubbleGumException {
		
		// Both structures are allocated anew on each run, so a second run discards earlier
		// results. The matrix is n by n, but only its upper triangle gets filled.
		this.analysisMatrix = new BubbleMapAnalysis[this.classList.size()][this.classList.size()];
		this.allRandomNESS = new Vector<Float>(); 
		
		
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : Computing GSEA analysis....");
		
		int count = 0;
		// Visits each unordered pair once with i < j, giving n(n-1)/2 GSEA runs; 4 classes give 6
		// runs.
		for (int i=0; i < (this.classList.size()-1); i++) {
			for (int j=i+1; j < this.classList.size(); j++) {
				
				// Returning here leaves the matrix partly filled and skips the pooled p-values and
				// the correction, so a canceled set has no corrected values.
				if (this.isCanceled) {
					return false;
				}
				
				// Each pair works on its own copy so that its selector does not pile up on the
				// shared properties. The selector appends #A_versus_B to the CLS path for classes
				// A and B.
				Properties current_properties = BubbleMapAnalysisSet.copyProperties(this.analysisProperties);
				current_properties.put(BubbleMapAnalysisSet.OPTION_FILE_CLS, this.analysisProperties.getProperty(BubbleMapAnalysisSet.OPTION_FILE_CLS)
						+ "#" + this.classList.get(i) + "_versus_" + this.classList.get(j));
				// Forced off for every pair, whatever the shared properties say.
				current_properties.put("-gui", "false");
				
				// classList[i] is passed first and classList[j] second; toCSV relies on this
				// orientation when it negates NES for the reversed direction.
				this.analysisMatrix[i][j] = new BubbleMapAnalysis(BubbleMapAnalysisSet.convertProperties(current_properties), this.classList.get(i), this.classList.get(j));
				//Free memory for reversed GSEA analysis result object in case of slot is not filled in the matrix
				this.analysisMatrix[j][i] = null;
				
				try {
					MemoryManager.printMemory();
					// executeWithResults returns this pair's random NES values as a dataset whose
					// columns are appended to the shared pool below.
					Dataset random_NESS = this.analysisMatrix[i][j].executeWithResults();
					
					// propagates datas
					Set<String> current_geneset_names = this.analysisMatrix[i][j].getAllGenesetNames();
					// The first pair fixes the reference list and its order. Later pairs are
					// checked only by count, so the same count with different names passes.
					if (this.referenceGenesetNameList == null) {
						this.referenceGenesetNameList = new ArrayList<String>(current_geneset_names);
					}
					else if (current_geneset_names.size() != this.referenceGenesetNameList.size()) {
						throw new BubbleGumException(new Exception("Incoherent number of gene sets beetween analysis : " + current_geneset_names.size() + " != " + this.referenceGenesetNameList.size()), "GSEA_EXECUTION_INCOHERENT_NUMBER_GENESET");
					}
					
					// Every column of every pair goes into one pool, so the null used for p-values
					// mixes random NES from all class pairs.
					for (int k = 0; k < random_NESS.getNumCol(); k++) {
						this.allRandomNESS.addAll(random_NESS.getColumn(k).toUtilVector());
					}
					
				} catch (Exception e) {
					// Failures raised in the try block are logged with their stack trace and
					// rethrown as a BubbleGumException carrying a user-facing message.
					LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : exception occured during GSEA analysis:" + e.getLocalizedMessage(), e);
					throw new BubbleGumException(e, "exception occured during GSEA analysis:\n" + e.getLocalizedMessage() + "\n\nUse menu Help/Open log file to have more details");
				}
				
				count++;
				// Percentage of pairs finished. With 4 classes, after the third pair it is
				// (int)(100 * 3 / 6) = 50; the division is done in double so it does not truncate
				// before the cast.
				int progress = (int)( (100.0 * count) / (this.classList.size() * (this.classList.size()-1) / 2.0) );
				// Each event carries this set as its source together with the progress percentage.
				GeneSignEventHandler.getHandler().propagate( new GeneSignEvent(this, 0, null, progress) );
			}
		}
		
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : |-- Computing GSEA analysis done");
		
		// The timing covers only the pooled p-values and the correction, not the GSEA runs.
		long time_start = System.currentTimeMillis();
		
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : Computing Global NES and p-values");
		// Must follow the last pair, because the pooled null needs every random NES. It also
		// clears allRandomNESS, so it cannot run again without rerunning the pairs.
		Vector<BubbleMapAnalysisData> all_data = this.computeGlobalNESPvalues();
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : |-- Computing done");
		
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : Applying multi-test correction");
		// The correction sees all pairs' results together, so m is the number of pairs times the
		// gene sets per pair.
		this.applyMultitestCorrection(all_data);
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : |-- Multi-test done");
		
		LogManager.log("BubbleMapAnalysisSet.executeCombinedAnalysis() : Final computation duration (s):" + (System.currentTimeMillis() - time_start)/1000.0);
		
		return true;
	}
	
	
	/**
	 * Splits the pooled random NES values by sign, sorts each pool and gives every observed NES of
	 * every pair its pooled p-value. Each NES and p-value pair is also written to nes_pval.txt
	 * under the .bubblegum folder in the user's home. An exception inside the try block is logged
	 * and thrown as a BubbleGumException, so the run fails instead of keeping a partial list.
	 */
	private Vector<BubbleMapAnalysisData> computeGlobalNESPvalues() throws BubbleGumException {
		
		LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : |-- Classifying RandomNES");
		
		// Zero joins the positive pool, matching computeGlobalNESPvalue, which sends an NES of 0
		// to the positive branch.
		this.positiveRandomNES = new Vector<Float>();
		this.negativeRandomNES = new Vector<Float>();
		for (int i = 0; i < this.allRandomNESS.size(); i++) {
			Float random_NES = this.allRandomNESS.get(i);
			if (random_NES.floatValue() >= 0.0f) {
				this.positiveRandomNES.add(random_NES);
			}
			else {
				this.negativeRandomNES.add(random_NES);
			}
		}
		
		
		LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : |-- Sorting RandomNES");
		
		// Both pools must be non-empty: reading the first and last elements below throws on an
		// empty vector.
		Collections.sort(this.positiveRandomNES);
		Collections.sort(this.negativeRandomNES);
		// Caching the ends lets computeGlobalNESPvalue settle out-of-range values without a
		// search.
		this.positiveRandomNESMax = this.positiveRandomNES.get(this.positiveRandomNES.size()-1).floatValue();
		this.positiveRandomNESMin = this.positiveRandomNES.get(0).floatValue();
		this.positiveRandomNESSize = this.positiveRandomNES.size();
		this.negativeRandomNESMax = this.negativeRandomNES.get(this.negativeRandomNES.size()-1).floatValue();
		this.negativeRandomNESMin = this.negativeRandomNES.get(0).floatValue();
		this.negativeRandomNESSize = this.negativeRandomNES.size();
		
		Vector<BubbleMapAnalysisData> all_data = new Vector<BubbleMapAnalysisData>();
		
		LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : |-- Computing p-value");
		String home = System.getProperty("user.home");
		File file = new File(home);
		file = new File(file, ".bubblegum");
		try (BufferedWriter random_writer = FileUtil.openWriteFile(new File(file, "nes_pval.txt").getAbsolutePath())) {
			random_writer.write("NES\tBubbleGumPval\n");
			
			for (int i=0; i < (this.classList.size()-1); i++) {
				for (int j=i+1; j < this.classList.size(); j++) {
					
					// Iterates the pair's own name set, so entries in all_data follow each set's
					// iteration order rather than referenceGenesetNameList;
					// applyMultitestCorrection sorts them anyway.
					Set<String> genesets_names = this.analysisMatrix[i][j].getAllGenesetNames();
					Iterator<String> gs_name_ite = genesets_names.iterator();
					while (gs_name_ite.hasNext()) {
						String current_gs_name = gs_name_ite.next();
						BubbleMapAnalysisData analysis_data = this.analysisMatrix[i][j].getEnrichmentResult(current_gs_name);
						float global_pvalue = this.computeGlobalNESPvalue(analysis_data.getNES());
						random_writer.write(analysis_data.getNES() + "\t" + global_pvalue + "\n");
						// all_data holds the returned objects themselves, so the corrected FDR set
						// on them later lands on those same objects.
						analysis_data.setBubbleMapPvalue(global_pvalue);
						all_data.add(analysis_data);
						// Flushing after each line keeps the trace complete up to the point of any
						// failure, at the cost of one flush per gene set.
						random_writer.flush();
					}
				}
				
				// Logs memory and both pool sizes after each row i of the triangle.
				MemoryManager.printMemory("BubbleMapAnalysisSet.computeGlobalNESPvalues() : classes indexes  : i="+ i + " #RandomNES : +="+this.positiveRandomNES.size()+" -="+ this.negativeRandomNES.size());
			}
			
			random_writer.flush();
			
			random_writer.close();
			LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : File closed");
		}
		catch (Exception e) {
			e.printStackTrace();		
			LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : Exception computing NES p-values", e);
			throw new BubbleGumException(e, "exception occured during p-value computation:\n" + e.getLocalizedMessage() + "\n\nUse menu Help/Open log file to have more details");
		}
		
		LogManager.log("BubbleMapAnalysisSet.computeGlobalNESPvalues() : Freeing space");
		
		// The vectors are dropped to free memory, while the cached min, max and size fields stay
		// set; computeGlobalNESPvalue cannot run after this because it searches the vectors.
		this.allRandomNESS = null;
		this.positiveRandomNES = null;
		this.negativeRandomNES = null;
		
		System.gc();
		
		return all_data;
	}
	
	
	/**
	 * Pooled empirical p-value for one observed NES. k counts random values of the same sign that
	 * are at least as extreme, and the result (k + 1) / (n + 1) is never 0 and at most 1.
	 */
	private float computeGlobalNESPvalue(float NES) {
		int k;
		
		if (NES >= 0.0f) {
			// Positive pool: k is how many random values are greater than or equal to NES. At or
			// below the minimum all n count, and at or above the maximum none do.
			if (NES <= this.positiveRandomNESMin) {
				k = this.positiveRandomNESSize;
			}
			else if (NES >= this.positiveRandomNESMax) {
				k = 0;
			}
			else {
				// A null comparator means natural Float order. A miss returns -(insertion point) -
				// 1, so n + index + 1 is n minus the count of values below NES. Example: pool 0.5,
				// 1.0, 1.5, 2.0 and NES 1.2 give index -3, k = 2, p = 3/5 = 0.6.
				int index = Collections.binarySearch(this.positiveRandomNES, Float.valueOf(NES), null);
				if (index < 0) {
					k = this.positiveRandomNESSize + index + 1;
				}
				else {
					// A hit counts from the matched position to the end; NES 1.0 matches index 1,
					// so k = 3 and p = 0.8. With duplicates binarySearch may match any of them, so
					// k can differ among equal values.
					k = this.positiveRandomNESSize - index;
				}
			}
			return (float)(k + 1) / (this.positiveRandomNESSize + 1);
		}
		else {
			// Negative pool: k counts random values at or below NES, the more negative ones. At or
			// below the minimum none count, and at or above the maximum all n do.
			if (NES <= this.negativeRandomNESMin) {
				k = 0;
			}
			else if (NES >= this.negativeRandomNESMax) {
				k = this.negativeRandomNESSize;
			}
			else {
				int index = Collections.binarySearch(this.negativeRandomNES, Float.valueOf(NES), null);
				if (index < 0) {
					// On a miss the insertion point equals the count of values below NES. Example:
					// pool -2.0, -1.5, -1.0, -0.5 and NES -1.2 give insertion point 2, k = 2, p =
					// 3/5 = 0.6.
					k = -(index+1);
				}
				else {
					// A hit counts from the start through the matched position; NES -1.5 matches
					// index 1, so k = 2.
					k = index + 1;
				}
			}
			return (float)(k + 1) / (this.negativeRandomNESSize + 1);
		}
	}

	
	/**
	 * Applies a Benjamini-Yekutieli correction over all p-values of all pairs together. Each value
	 * is multiplied by m times the harmonic sum H(m) and divided by its rank. Walking from the
	 * largest rank down with a running minimum keeps the corrected FDR non-decreasing in rank and
	 * never above 1, because the running minimum starts at 1.0. Example: with m = 3, H = 1.833 and
	 * BY_coef = 5.5. The p-values 0.01, 0.02, 0.04 give 0.0733, 0.055 and 0.055. With an empty
	 * list only the header line is written. A failure writing nes_pval_fdr.txt is thrown as a
	 * BubbleGumException.
	 */
	private void applyMultitestCorrection(Vector<BubbleMapAnalysisData> all_data) throws BubbleGumException {
		// Ranks come from this sort, and rank i + 1 below is the position after it. The check in
		// the loop only logs when a p-value is smaller than its predecessor.
		Collections.sort(all_data);
		int all_size = all_data.size();
		
		// Harmonic sum accumulated in float; for an empty list it stays 0 and the loop below does
		// nothing.
		float dependency_coef = 0;
		for (int i=1; i <= all_size; i++) {
			dependency_coef += (1.0f / i);
		}
		
		float BY_coef = all_size * dependency_coef;
		
		LogManager.log("BubbleMapAnalysisSet.applyMultitestCorrection() : all_size = " + all_size);
		LogManager.log("BubbleMapAnalysisSet.applyMultitestCorrection() : dependency_coef = " + dependency_coef);
		LogManager.log("BubbleMapAnalysisSet.applyMultitestCorrection() : BY_coef = " + BY_coef);
		
		String home = System.getProperty("user.home");
		File file = new File(home);
		file = new File(file, ".bubblegum");
		// nes_pval_fdr.txt gets one line per result, from the highest rank down.
		try (BufferedWriter random_writer = FileUtil.openWriteFile(new File(file, "nes_pval_fdr.txt").getAbsolutePath())) {
			random_writer.write("NES\tBubbleGumPval\tBYpval\tBYFDR\n");
			
			float old_corrected_fdr = 1.0f;
			// Walks from the largest rank down so the running minimum can be carried toward rank
			// 1.
			for (int i=all_size-1; i>=0; i--) {
				BubbleMapAnalysisData current_data = all_data.get(i);
				
				if (i > 0) {
					if (current_data.getBubbleMapPvalue() < all_data.get(i-1).getBubbleMapPvalue()) {
						LogManager.log("BubbleMapAnalysisSet.applyMultitestCorrection() : Error : pvalues bad order");
						LogManager.log("BubbleMapAnalysisSet.applyMultitestCorrection() : " + current_data.getBubbleMapPvalue() + " < " + all_data.get(i-1).getBubbleMapPvalue());
					}
				}
				
				// The raw corrected value can exceed 1 and goes to the BYpval column as is; only
				// the stored FDR is capped by the running minimum.
				float current_corrected_pval = current_data.getBubbleMapPvalue() * (BY_coef / (i+1));
				current_data.setCorrectedBubbleMapFDR(Math.min(old_corrected_fdr, current_corrected_pval));
				
				random_writer.write(current_data.getNES() + "\t" + current_data.getBubbleMapPvalue() + "\t" + current_corrected_pval + "\t" + current_data.getCorrectedBubbleMapFDR() + "\n");
				// Carrying the stored value forward keeps each FDR no larger than the FDR of any
				// higher rank.
				old_corrected_fdr = current_data.getCorrectedBubbleMapFDR();
			}
			
			random_writer.flush();
			random_writer.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw new BubbleGumException(e, "exception occured during multi-test correction:\n" + e.getLocalizedMessage() + "\n\nUse menu Help/Open log file to have more details");
		}
	}
	
	
	/**
	 * Builds a new Properties holding every listed name, so per-pair edits leave the source map
	 * untouched.
	 */
	private static Properties copyProperties(Properties src_prop) {
		Properties dest_prop = new Properties();
		
		Enumeration propertyNames = src_prop.propertyNames();
		while( propertyNames.hasMoreElements() ) {
			Object key = propertyNames.nextElement();
			dest_prop.put(key, src_prop.get(key));
		}
		
		return dest_prop;
	}
	
	
	/**
	 * Flattens properties into an alternating key, value array such as -nperm followed by its
	 * count. Pair order follows the Properties enumeration, not insertion order, and a non-string
	 * key or value fails the casts.
	 */
	private static String [] convertProperties(Properties props) {
		String arguments[] = new String[ props.size() * 2 ];
		
		int count = 0;
		Enumeration propertyNames = props.propertyNames();
		while( propertyNames.hasMoreElements() ) {
			Object key = propertyNames.nextElement();
			arguments[count] = (String)key;
			arguments[count+1] = (String)props.get(key);
			
			count += 2;
		}
		
		return arguments;
	}

	
	/**
	 * Returns the maximum absolute NES over all the triangular matrix.
	 * 
	 * @return maximum of maximum absolute value of NES
	 */
	public double computeNESMax() {
		// Starts from 0, so fewer than two classes, or all NES equal to 0, give 0. Every
		// upper-triangle cell must be filled, which holds after a complete run or after fromXML.
		double result = 0.0;
		
		for (int i = 0; i < this.classList.size()-1; i++) {
			for (int j = i + 1; j < this.classList.size(); j++) {
				// Each pair's maximum is made absolute before comparing.
				double current_max = Math.abs(this.analysisMatrix[i][j].computeNESMax());
				if (current_max > result) {
					result = current_max;
				}
			}
		}
		
		return result;
	}

	
	/**
	 * Creates a XML Element linked to the given parent node containing all data structure of the analysis result.
	 * The analysis parameters are exported as a single XML element.
	 * The triangular matrix of the GSEA analysis is exported as a list of XML elements.
	 * 
	 * @param doc the XML document
	 * @param root the root element of XML export
	 * @param hidden_analysis list of hidden analysis indexes
	 * @param hidden_genesets list of hidden geneset indexes
	 * @throws ParserConfigurationException if an error occurs on the creation of the XML Document
	 */
	public void toXML(Document doc, Element root, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets) throws ParserConfigurationException {
		// Children are added as Properties, Classes, Genesets, then GSEAAnalysisList. fromXML
		// looks tags up anywhere in the document, so reading does not depend on this order.
		Element GSEA_analysis_element = doc.createElement(BubbleMapAnalysisSet.TAG_GSEA_ANALYSIS_SET );
		GSEA_analysis_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_SET_NAME, this.analysisName);
		root.appendChild(GSEA_analysis_element);
		
		this.addXMLProperties(doc, GSEA_analysis_element);
		this.addXMLClasses(doc, GSEA_analysis_element);
		this.addXMLGenesets(doc, GSEA_analysis_element, hidden_genesets);
		Element GSEAanalysis_list_element = doc.createElement(BubbleMapAnalysisSet.TAG_GSEA_ANALYSIS_LIST);
		// Hidden analysis indexes count unordered pairs in row order: for classes A, B, C the
		// pairs A-B, A-C, B-C are 0, 1 and 2.
		this.addXMLGSEAAnalysisList(doc, GSEAanalysis_list_element, hidden_analysis, hidden_genesets);
		GSEA_analysis_element.appendChild(GSEAanalysis_list_element);
	}
	
	
	/**
	 * Exports the whole data structure to an XML file.
	 * 
	 * @param out_file output file
	 * @throws BubbleGumException if an error occurs on the creation of the XML Document or on the writing of the output XML file
	 */
	public void toXMLFile(File out_file) throws BubbleGumException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement( "GeneSignGSEAAnalysis" );
			// No hidden lists, so every gene set and pair is written, which fromXML's count checks
			// require.
			this.toXML(doc, root, null, null);
			doc.appendChild( root );
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The indent amount is an extension output property recognized by the JDK's built-in
			// transformer.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			
			DOMSource source = new DOMSource(doc);
			StreamResult result =  new StreamResult(out_file);
			
			// Writing to a StreamResult on a File makes the transformer create or overwrite that
			// file.
			transformer.transform(source, result);
		} 
		catch (ParserConfigurationException e) {
			LogManager.log("An error occured during export to XML: " + e.getMessage(), e);
			throw new BubbleGumException(e, "An error occured during export to XML: " + e.getMessage());
		}
		catch (TransformerConfigurationException tce) {
			LogManager.log("An error occured during export to XML: " + tce.getMessage(), tce);
			throw new BubbleGumException(tce, "An error occured during export to XML: " + tce.getMessage());
		} catch (TransformerException te) {
			LogManager.log("An error occured during export to XML: " + te.getMessage(), te);
			throw new BubbleGumException(te, "An error occured during export to XML: " + te.getMessage());
		}
	}
	
	
	/**
	 * Exports the whole data structure to a CSV file.
	 * 
	 * @param out_file the output file
	 * @param hidden_analysis a list of hidden GSEA analysis indexes
	 * @param hidden_genesets a list of hidden gene set indexes
	 * @throws BubbleGumException if an error occurs on the writting the output file
	 */
	public void toCSV(String out_file, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets) throws BubbleGumException {
		// try-with-resources closes the writer. Any failure, including one while opening the file,
		// is logged and rethrown as a BubbleGumException.
		try (BufferedWriter writer = FileUtil.openWriteFile(out_file)) {
			this.addCSVGSEAAnalysisList(writer, hidden_analysis, hidden_genesets);
		} catch (Exception e) {
			LogManager.log("An error occured during export to CSV: " + e.getMessage(), e);
			throw new BubbleGumException(e, "An error occured during export to CSV: " + e.getMessage());
		}
	}
	
	
	private void addXMLProperties(Document doc, Element parent) {
		Element properties_element = doc.createElement(BubbleMapAnalysisSet.TAG_PROPERTIES);
		
		// Each property becomes one Property element with Name and Value attributes; a non-string
		// value fails the cast.
		Enumeration propertyNames = this.analysisProperties.propertyNames();
		while( propertyNames.hasMoreElements() ) {
			Object key = propertyNames.nextElement();
			Element property_element = doc.createElement(BubbleMapAnalysisSet.TAG_PROPERTY);
			property_element.setAttribute(BubbleMapAnalysisSet.ATT_PROPERTY_NAME, (String)key);
			property_element.setAttribute(BubbleMapAnalysisSet.ATT_PROPERTY_VALUE, (String)this.analysisProperties.get(key));
			
			properties_element.appendChild(property_element);
		}
		
		parent.appendChild(properties_element);
	}
	
	
	private void addXMLClasses(Document doc, Element parent) {
		Element classes_element = doc.createElement(BubbleMapAnalysisSet.TAG_CLASSES);
		
		// Written in classList order, which is the order that gives the indexes on each
		// GSEAAnalysis element their meaning.
		for (int i = 0; i < this.classList.size(); i++) {
			Element class_element = doc.createElement(BubbleMapAnalysisSet.TAG_CLASS);
			class_element.setAttribute(BubbleMapAnalysisSet.ATT_CLASS_NAME, this.classList.get(i));
			
			classes_element.appendChild(class_element);
		}
		
		parent.appendChild(classes_element);
	}
	
	
	private void addXMLGenesets(Document doc, Element parent, ArrayList<Integer> hidden_genesets) {
		Element genesets_element = doc.createElement(BubbleMapAnalysisSet.TAG_GENESETS);
		
		for (int i = 0; i < this.referenceGenesetNameList.size(); i++) {
			// Hidden indexes are positions in referenceGenesetNameList, and a null list hides
			// nothing. The size is 0 when the lower-cased name has no entry.
			if ( (hidden_genesets == null) || ( (hidden_genesets != null) && (!hidden_genesets.contains(i)) ) ) {
				Element geneset_element = doc.createElement(BubbleMapAnalysisSet.TAG_GENESET);
				geneset_element.setAttribute(BubbleMapAnalysisSet.ATT_GENESET_NAME, this.referenceGenesetNameList.get(i));
				geneset_element.setAttribute(BubbleMapAnalysisSet.ATT_GENESET_DESC, this.getReferenceGenesetDescription(this.referenceGenesetNameList.get(i))+"");
				geneset_element.setAttribute(BubbleMapAnalysisSet.ATT_GENESET_SIZE, this.getReferenceGenesetSize(this.referenceGenesetNameList.get(i))+"");
				
				genesets_element.appendChild(geneset_element);
			}
		}
		
		parent.appendChild(genesets_element);
	}
	

	private void addXMLGSEAAnalysisList(Document doc, Element parent, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets) {
		int count_analysis = 0;
		for (int i = 0; i<(this.classList.size()-1); i++) {
		 
			for (int j = i + 1; j < this.classList.size(); j++) {
				// count_analysis advances for every pair, shown or hidden, so each index stays
				// tied to its pair's position.
				if ( (hidden_analysis == null) || ( (hidden_analysis != null) && (!hidden_analysis.contains(count_analysis)) ) ) {
					Element GSEA_analysis_element = doc.createElement(BubbleMapAnalysisSet.TAG_GSEA_ANALYSIS);
					GSEA_analysis_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_CLASS1, this.classList.get(i));
					GSEA_analysis_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_CLASS2, this.classList.get(j));
					// Index1 and Index2 record the matrix cell so fromXML can put the analysis
					// back in the same place.
					GSEA_analysis_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX1, i+"");
					GSEA_analysis_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX2, j+"");
										
					this.addXMLGSEAAnalysisData(doc, GSEA_analysis_element, this.analysisMatrix[i][j], hidden_genesets);
					
					parent.appendChild(GSEA_analysis_element);
				}
				
				count_analysis++;
			}
		}
	}
	
	
	private void addXMLGSEAAnalysisData(Document doc, Element parent, BubbleMapAnalysis analysis, ArrayList<Integer> hidden_genesets) {
		// Iterates the analysis's own name set, so GenesetData elements follow that set's order
		// rather than the reference list.
		Set<String> geneset_list = analysis.getAllGenesetNames();
		for (Iterator<String> iterator = geneset_list.iterator(); iterator.hasNext();) {
			String geneset_name = iterator.next();
			
			// Hidden indexes refer to positions in referenceGenesetNameList, as in addXMLGenesets.
			if ( (hidden_genesets == null) || ( (hidden_genesets != null) && (!hidden_genesets.contains(this.referenceGenesetNameList.indexOf(geneset_name))) ) ) {
				BubbleMapAnalysisData data = analysis.getEnrichmentResult(geneset_name);
				Element GSEA_geneset_data_element = doc.createElement(BubbleMapAnalysisSet.TAG_GSEA_GENESET_DATA);
				GSEA_geneset_data_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_NAME, geneset_name);
				GSEA_geneset_data_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_NES, data.getNES()+"");
				GSEA_geneset_data_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_FDR, data.getGSEAFDR()+"");
				GSEA_geneset_data_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_PVAL, data.getBubbleMapPvalue()+"");
				GSEA_geneset_data_element.setAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_CORRECTED_FDR, data.getCorrectedBubbleMapFDR()+"");
				
				parent.appendChild(GSEA_geneset_data_element);
			}
		}
	}
	
	
	private void addCSVGSEAAnalysisList(BufferedWriter writer, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets) throws IOException {
		// Column order here must stay in step with the fields appended to csv_line below.
		String headers = "Class1\tClass2\tGenesetName\tNES\tFDR\tPVAL\tBYFDR\n";
		writer.write(headers);
		writer.flush();
		
		int count_analysis = 0;
		// Unlike the XML export, this walks every ordered pair, so each unordered pair yields two
		// blocks and hidden indexes count ordered pairs. For A, B, C: A-B 0, A-C 1, B-A 2, B-C 3,
		// C-A 4, C-B 5.
		for (int i = 0; i<this.classList.size(); i++) {
			for (int j = 0; j < this.classList.size(); j++) {
				if (i != j) {
					if ( (hidden_analysis == null) || ( (hidden_analysis != null) && (!hidden_analysis.contains(count_analysis)) ) ) {
						
						BubbleMapAnalysis analysis;
						double sign;
						// The reversed direction reads the same upper-triangle analysis and
						// negates only NES; FDR, pooled p-value and corrected FDR are written
						// unchanged.
						if (i < j) {
							analysis = this.analysisMatrix[i][j];
							sign = 1.0;
						}
						else {
							analysis = this.analysisMatrix[j][i];
							sign = -1.0;
						}
						
						// Rows follow referenceGenesetNameList order, and each listed name needs a
						// result in the analysis.
						for (int geneset_index = 0; geneset_index < this.referenceGenesetNameList.size(); geneset_index++) {
							String geneset_name = this.referenceGenesetNameList.get(geneset_index);
							if ( (hidden_genesets == null) || ( (hidden_genesets != null) && (!hidden_genesets.contains(geneset_index)) ) ) {
								
								String csv_line = this.classList.get(i) + "\t" + this.classList.get(j);
								BubbleMapAnalysisData data = analysis.getEnrichmentResult(geneset_name);
								
								csv_line += "\t" + geneset_name;
								csv_line += "\t" + sign * data.getNES();
								csv_line += "\t" + data.getGSEAFDR();
								csv_line += "\t" + data.getBubbleMapPvalue();
								csv_line += "\t" + data.getCorrectedBubbleMapFDR();
								
								writer.write(csv_line + "\n");
								writer.flush();
							}
						}
					}
					
					// Counted only inside i != j, so diagonal cells take no index.
					count_analysis++;
				}
			}
		}
	}
	
	
	/**
	 * Creates a BubbleMapAnalysisSet from a XML document.
	 * 
	 * @param doc the XML DOM document
	 * @return BubbleMapAnalysisSet The BubbleMapAnalysisSet read according to the XML document
	 * @throws BubbleGumException if an error occurs during the creation of the analysis according the XML document
	 */
	public static BubbleMapAnalysisSet fromXML(Document doc) throws BubbleGumException {
		// Reads the XML
		
		NodeList GSEAset_node_list = doc.getElementsByTagName(BubbleMapAnalysisSet.TAG_GSEA_ANALYSIS_SET);
		// getElementsByTagName searches the whole document by exact name, so only a document with
		// exactly one GSEAAnalysisSet is accepted; two sets are rejected as well.
		if ( (GSEAset_node_list == null) || (GSEAset_node_list.getLength() != 1) ) {
			throw new BubbleGumException(new Exception("The XML file seems not an XML export of GeneSign result"), "IMPORT_ERROR_NOT_SUITABLE_XML");
		}
		
		String analysis_name = ((Element)GSEAset_node_list.item(0)).getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_SET_NAME);
		
		// Reads properties
		Properties analysis_properties = new Properties();
		
		// Exact names keep the container tags out: Property does not match Properties, Class does
		// not match Classes, and Geneset does not match Genesets.
		NodeList property_node_list = doc.getElementsByTagName(BubbleMapAnalysisSet.TAG_PROPERTY);
		if ( (property_node_list == null) || (property_node_list.getLength() == 0) ) {
			throw new BubbleGumException(new Exception("The XML file does not contains information on the analysis properties"), "IMPORT_ERROR_NOT_SUITABLE_XML");
		}
		
		for (int i = 0; i < property_node_list.getLength(); i++) {
			Node nNode = property_node_list.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				// When a name repeats, the last value wins.
				analysis_properties.put(eElement.getAttribute(BubbleMapAnalysisSet.ATT_PROPERTY_NAME), eElement.getAttribute(BubbleMapAnalysisSet.ATT_PROPERTY_VALUE));
		    }
		}
		
		
		// Reads classes
		ArrayList<String> analysis_classes = new ArrayList<String>();
		
		NodeList classes_node_list = doc.getElementsByTagName(BubbleMapAnalysisSet.TAG_CLASS);
		if ( (classes_node_list == null) || (classes_node_list.getLength() == 0) ) {
			throw new BubbleGumException(new Exception("The XML file does not contains information on the analysis classes"), "IMPORT_ERROR_NOT_SUITABLE_XML");
		}
		
		for (int i = 0; i < classes_node_list.getLength(); i++) {
			Node nNode = classes_node_list.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				// Classes are appended in document order, and that order sets the matrix indexes
				// the Index attributes refer to.
				analysis_classes.add(eElement.getAttribute(BubbleMapAnalysisSet.ATT_CLASS_NAME));
		    }
		}
		
		// Reads genesets
		ArrayList<String> analysis_geneset_list = new ArrayList<String>();
		HashMap<String, String> analysis_geneset_descriptions = new HashMap<String, String>();
		HashMap<String, Integer> analysis_geneset_sizes = new HashMap<String, Integer>();
		
		NodeList geneset_node_list = doc.getElementsByTagName(BubbleMapAnalysisSet.TAG_GENESET);
		if ( (geneset_node_list == null) || (geneset_node_list.getLength() == 0) ) {
			throw new BubbleGumException(new Exception("The XML file does not contain information on the analysis genesets"), "IMPORT_ERROR_NOT_SUITABLE_XML");
		}
		
		for (int i = 0; i < geneset_node_list.getLength(); i++) {
			Node nNode = geneset_node_list.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				String geneset_name = eElement.getAttribute(BubbleMapAnalysisSet.ATT_GENESET_NAME);
				
				Integer geneset_size;
				try {
					// A non-numeric or missing Size rejects the whole file.
					geneset_size = Integer.parseInt(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GENESET_SIZE));
				} catch (NumberFormatException nfe) {
					throw new BubbleGumException(new Exception("The XML file contains a non numeric geneset size : " + eElement.getAttribute(BubbleMapAnalysisSet.ATT_GENESET_SIZE)), "IMPORT_ERROR_NOT_SUITABLE_XML");
				}
				
				String geneset_desc = eElement.getAttribute(BubbleMapAnalysisSet.ATT_GENESET_DESC);
				
				analysis_geneset_list.add(geneset_name);
				// Keys are lower-cased to suit getReferenceGenesetSize and
				// getReferenceGenesetDescription, while the name list keeps the original spelling.
				analysis_geneset_descriptions.put(geneset_name.toLowerCase().intern(), geneset_desc);
				analysis_geneset_sizes.put(geneset_name.toLowerCase().intern(), geneset_size);
		    }
		}
		
		
		// Create analysis matrix
		BubbleMapAnalysis [][] analysis_matrix = new BubbleMapAnalysis[analysis_classes.size()][analysis_classes.size()];
		
		
		// Read GSEAAnalysis element list
		
		NodeList gseaanalysis_node_list = doc.getElementsByTagName(BubbleMapAnalysisSet.TAG_GSEA_ANALYSIS);
		// Only a full upper triangle is accepted: 4 classes need exactly 6 GSEAAnalysis elements,
		// so an export with hidden pairs cannot be read back.
		int planned_number_gseaanalysis = (int)(analysis_classes.size() * (analysis_classes.size() - 1) / 2.0);
		if ( (gseaanalysis_node_list == null) || (gseaanalysis_node_list.getLength() != planned_number_gseaanalysis) ) {
			throw new BubbleGumException(new Exception("The XML file does not contain the right number of GSEA analysis : " + planned_number_gseaanalysis + " != " + gseaanalysis_node_list.getLength()), "IMPORT_ERROR_NOT_SUITABLE_XML");
		}
		
		for (int i = 0; i < gseaanalysis_node_list.getLength(); i++) {
			Node nNode = gseaanalysis_node_list.item(i);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element gsea_analysis_node = (Element) nNode;
				String class1 = gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_CLASS1);
				String class2 = gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_CLASS2);
				
				int index1, index2;
				try {
					index1 = Integer.parseInt(gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX1));
					index2 = Integer.parseInt(gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX2));
				} catch (NumberFormatException nfe) {
					throw new BubbleGumException(new Exception("The XML file contains a non numeric GSEA analysis index : " + gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX1) + "/" + gsea_analysis_node.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_ANALYSIS_INDEX2)), "IMPORT_ERROR_NOT_SUITABLE_XML");
				}
				
				// Read GSEAGenesetData element list
				NodeList gseagenesetdata_node_list = gsea_analysis_node.getElementsByTagName(BubbleMapAnalysisSet.TAG_GSEA_GENESET_DATA);
				// Each analysis must carry one GenesetData element per Geneset, so an export with
				// hidden gene sets also fails here.
				if ( (gseagenesetdata_node_list == null) || (gseagenesetdata_node_list.getLength() != analysis_geneset_list.size()) ) {
					throw new BubbleGumException(new Exception("The XML file contains a GSEA Analysis with a wrong number of geneset data : " + gseagenesetdata_node_list.getLength() + " != " + analysis_geneset_list.size()), "IMPORT_ERROR_NOT_SUITABLE_XML");
				}
				
				HashMap<String, BubbleMapAnalysisData> map_gsea_data = new HashMap<String, BubbleMapAnalysisData>();
				for (int j = 0; j < gseagenesetdata_node_list.getLength(); j++) {
					Node gseagenesetdata_Node = gseagenesetdata_node_list.item(j);
					if (gseagenesetdata_Node.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) gseagenesetdata_Node;
						String gseagenesetdata_name = eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_NAME);
						
						float gseagenesetdata_nes, gseagenesetdata_fdr, gseagenesetdata_pval, gseagenesetdata_corrected_fdr;
						try {
							// NES, FDR and PVAL must all parse; one bad value rejects the file.
							gseagenesetdata_nes = Float.parseFloat(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_NES));
							gseagenesetdata_fdr = Float.parseFloat(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_FDR));
							gseagenesetdata_pval = Float.parseFloat(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_PVAL));
						} catch (NumberFormatException nfe) {
							throw new BubbleGumException(new Exception("The XML file contains a non numeric GSEA geneset data : NES/FDR/PVAL =  " + eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_NES) + "/" + eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_FDR) + "/" + eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_PVAL) ), "IMPORT_ERROR_NOT_SUITABLE_XML");
						}
						try {							
							// A missing or non-numeric BYFDR makes parseFloat throw, so the older
							// attribute is tried before giving up.
							gseagenesetdata_corrected_fdr = Float.parseFloat(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_CORRECTED_FDR));
						} catch (NumberFormatException nfe) {
							try {
								gseagenesetdata_corrected_fdr = Float.parseFloat(eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_CORRECTED_FDR_OLD_TAG));
							} catch (NumberFormatException nfe2) {
								throw new BubbleGumException(new Exception("The XML file contains a non numeric GSEA geneset data : /BYFDR =  " + eElement.getAttribute(BubbleMapAnalysisSet.ATT_GSEA_GENESET_DATA_CORRECTED_FDR) ), "IMPORT_ERROR_NOT_SUITABLE_XML");
							}
						}
						
						// Results are rebuilt from stored values with no GSEA run; the pooled
						// p-value and corrected FDR come straight from the file.
						BubbleMapAnalysisData data = new BubbleMapAnalysisData(gseagenesetdata_nes, gseagenesetdata_fdr);
						data.setBubbleMapPvalue(gseagenesetdata_pval);
						data.setCorrectedBubbleMapFDR(gseagenesetdata_corrected_fdr);
						
						// Keyed by the name as written, without lower-casing, unlike the size and
						// description maps.
						map_gsea_data.put(gseagenesetdata_name.intern(), data);
					}
				}
				
				// Builds the same per-pair properties as executeCombinedAnalysis, so an imported
				// analysis gets the same argument array as a computed one.
				Properties current_properties = BubbleMapAnalysisSet.copyProperties(analysis_properties);
				current_properties.put(BubbleMapAnalysisSet.OPTION_FILE_CLS, analysis_properties.getProperty(BubbleMapAnalysisSet.OPTION_FILE_CLS)
						+ "#" + class1 + "_versus_" + class2);
				current_properties.put("-gui", "false");
				
				BubbleMapAnalysis gsea_analysis = new BubbleMapAnalysis(BubbleMapAnalysisSet.convertProperties(current_properties), class1, class2);
				// The imported map stands in for the results a GSEA run would have produced.
				gsea_analysis.setGeneSetNameToResultMap(map_gsea_data);
				
				// The Index attributes, not the class names, place the analysis; an index outside
				// the class count throws ArrayIndexOutOfBoundsException.
				analysis_matrix[index1][index2] = gsea_analysis;
				//Free memory for reversed GSEA analysis result object in case of slot is not filled in the matrix
				analysis_matrix[index2][index1] = null;
			}
		}
		
		// Uses the storing constructor, so the file paths in the properties are neither read nor
		// checked.
		return new BubbleMapAnalysisSet(analysis_properties, analysis_name, analysis_classes, analysis_geneset_list, analysis_geneset_sizes, analysis_geneset_descriptions, analysis_matrix);
	}

	
}
