/*
 * Runs a leading-edge analysis for the gene sets chosen in a LeadingEdgeWidget, as a foxtrot Task
 * whose run method builds a fresh LeadingEdgeTool, fills its parameters from the widget and then
 * starts the tool. The widget's runningInBradaBex flag decides two things: whether outputDir is
 * applied and how the tool is started. Both branches must therefore stay in step.
 */
package org.bradabex.gsea;

import edu.mit.broad.genome.parsers.ParserException;
import edu.mit.broad.xbench.tui.TaskManager;

import foxtrot.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;

import jxl.read.biff.PasswordException;

import org.dom4j.DocumentException;

import xtools.api.param.ParamSet;
import xtools.gsea.LeadingEdgeTool;

class LeadingEdgeTask extends Task {

    final File outputDir;
    final LeadingEdgeWidget widget;

    LeadingEdgeTask(LeadingEdgeWidget leadingEdgeWidget, File outputDir) {
        this.widget = leadingEdgeWidget;
        this.outputDir = outputDir;
    }

    @Override
    public final Object run()
    		throws ParserException, FileNotFoundException, ClassNotFoundException, IllegalAccessException, InstantiationException,
               NoSuchMethodException, InvocationTargetException, PasswordException, DocumentException
    {

        LeadingEdgeTool tool = new LeadingEdgeTool();

        ParamSet paramSet = tool.getParamSet();

        // The analysis directory is set only inside BradaBex; otherwise the tool keeps its own.
        if (widget.runningInBradaBex) {
            paramSet.getAnalysisDirParam().setValue(outputDir);
        }

        tool.fGseaResultDirParam.setValue(widget.edb.getEdbDir());
        // The gene set names come from column 0 of whatever rows the widget's table has selected,
        // read at the moment run is called rather than when the task was built.
        tool.fGeneSetNamesParam.setValue(widget.viewAndSearchComponent.getSelectedColumnArray(0));

        // Outside BradaBex the run goes through TaskManager; inside, the tool executes directly
        // on this thread.
        if (!widget.runningInBradaBex) {
            TaskManager.getInstance().run(tool, tool.getParamSet(), 1);
        } else {
            tool.execute();
        }

        return null;
    }

}
