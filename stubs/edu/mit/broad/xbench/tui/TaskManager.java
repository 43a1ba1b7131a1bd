// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package edu.mit.broad.xbench.tui;

import xtools.api.Tool;
import xtools.api.param.ParamSet;

/**
 * Runs tools on the calling thread.
 */
public class TaskManager {

	private static final TaskManager INSTANCE = new TaskManager();

	public static TaskManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the tool. With verbosity 1 or more the run and its analysis folder are printed.
	 */
	public void run(Tool tool, ParamSet paramSet, int verbosity) {
		if (verbosity > 0) {
			System.out.println("Running " + tool.getClass().getSimpleName() + " into " + paramSet.getAnalysisDirParam().getValue());
		}
		try {
			tool.execute();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(tool.getClass().getSimpleName() + " failed: " + e.getMessage(), e);
		}
	}
}
