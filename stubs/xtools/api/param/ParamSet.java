// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.api.param;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parameters of a tool, with the folder where the tool writes its report.
 */
public class ParamSet {

	private final Param<File> analysisDirParam;
	private final List<Param<?>> params = new ArrayList<Param<?>>();

	public ParamSet(File defaultAnalysisDir, Param<?>... toolParams) {
		analysisDirParam = new Param<File>("analysis_dir", defaultAnalysisDir);
		params.add(analysisDirParam);
		params.addAll(Arrays.asList(toolParams));
	}

	public Param<File> getAnalysisDirParam() {
		return analysisDirParam;
	}

	/** All the parameters, the analysis folder first. */
	public List<Param<?>> getParams() {
		return params;
	}
}
