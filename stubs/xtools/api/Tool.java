// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.api;

import xtools.api.param.ParamSet;

/**
 * A tool that TaskManager can run.
 */
public interface Tool {

	ParamSet getParamSet();

	void execute() throws Exception;
}
