// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.api.param;

import java.io.File;

/**
 * The parameter set of a tool: the folder where the tool writes its report.
 */
public class ParamSet {

	private final Param<File> analysisDirParam;

	public ParamSet(File defaultAnalysisDir) {
		analysisDirParam = new Param<File>("analysis_dir", defaultAnalysisDir);
	}

	public Param<File> getAnalysisDirParam() {
		return analysisDirParam;
	}
}
