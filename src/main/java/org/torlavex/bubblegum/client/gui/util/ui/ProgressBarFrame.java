/*
 * Shows a fixed-size window with a status label, a percentage progress bar and a Cancel button for
 * a background SwingWorker passed in at construction. Callers push progress into the bar through
 * setProgress and replace the label text through setDescription; the frame never reads the
 * worker's progress itself. The Cancel button routes to the task-specific cancel() of the two
 * BubbleGumLaunchFrame task types and falls back to SwingWorker.cancel(true) for any other worker.
 */
package org.torlavex.bubblegum.client.gui.util.ui;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.torlavex.bubblegum.client.gui.BubbleGumLaunchFrame;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;

public class ProgressBarFrame extends JFrame {

	private static final long serialVersionUID = 3616261394682927294L;
	private JProgressBar progressBar;
	private SwingWorker worker;
	private JLabel lbl_AnalysisName;
	private String title;

	public ProgressBarFrame(String _title, SwingWorker _worker) {
		
		worker = _worker;
		title = _title;
		
		// Patch the frame closing behaviour :
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE and an empty windowClosing handler, the title-bar close button
		// has no effect, so the only user control left on the window is Cancel.
		this.addWindowListener(new WindowAdapter() {			
			@Override
			public void windowClosing(WindowEvent e) {				
				
			}
		});

		
		setTitle(title);
		setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());
		setResizable(false);
		setSize(500, 250);
		
		// Rows from top to bottom are: margin, growing label row 2, margin, 25px progress bar row
		// 4, margin, 25px Cancel button row 6, margin. The "column, row" constraints in the add()
		// calls below refer to these indexes.
		getContentPane().setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("5px"),
				ColumnSpec.decode("default:grow"),
				ColumnSpec.decode("5px"),},
			new RowSpec[] {
				RowSpec.decode("5px"),
				RowSpec.decode("default:grow"),
				RowSpec.decode("5px"),
				RowSpec.decode("25px"),
				RowSpec.decode("5px"),
				RowSpec.decode("25px"),
				RowSpec.decode("5px"),
				}));
		
		lbl_AnalysisName = new JLabel("Executing " + title);
		getContentPane().add(lbl_AnalysisName, "2, 2, CENTER, CENTER");
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		getContentPane().add(progressBar, "2, 4, FILL, FILL");
		
		JButton btn_Cancel = new JButton("Cancel");
		btn_Cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// cancel the worker
				if(worker instanceof BubbleGumLaunchFrame.GSEAAnalysisTask) {
					BubbleGumLaunchFrame.GSEAAnalysisTask gseaTask = (BubbleGumLaunchFrame.GSEAAnalysisTask)worker;
					gseaTask.cancel();
				}
				else if(worker instanceof BubbleGumLaunchFrame.SignatureAnalysisTask) {
					BubbleGumLaunchFrame.SignatureAnalysisTask signatureTask = (BubbleGumLaunchFrame.SignatureAnalysisTask)worker;
					signatureTask.cancel();
				}
				else {
					worker.cancel(true);
				}
			}
		});
		getContentPane().add(btn_Cancel, "2, 6, CENTER, CENTER");
	}

	public void setProgress(int progress) {
		progressBar.setValue(progress);
	}
	
	/**
	 * Replaces the label with an HTML bullet list holding one item per entry of description, under
	 * an "Executing <title>:" heading; an empty list leaves only the heading.
	 */
	public void setDescription(ArrayList<String> description) {

		// use HTML :
		String label = "<HTML>Executing " + title + ": <BR>";
		label += "<UL>";
		for (int i = 0; i < description.size(); i++) {
			// replaceAll takes a regex, so "+" must be escaped; "A+B" becomes "A &cup; B" and
			// shows a union sign.
			label += "<LI>" + description.get(i).replaceAll("\\+", " &cup; ");
		}
		label += "</UL>";
		label += "</HTML>";
		
		lbl_AnalysisName.setText(label);
	}

}
