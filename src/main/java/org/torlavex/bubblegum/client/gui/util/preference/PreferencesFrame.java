/*
 * Shows the stored preferences in an editable window and writes checked values back through
 * PreferenceManager. The constructor lays out a general panel and a gene sign panel in a
 * FormLayout grid and fills each text field from PreferenceManager.getPreference, or from a
 * default when the key is absent (for example, when no preferences file was loaded). OK runs
 * saveProperties, which checks the fields in a fixed order (CPU cores, permutation number, max
 * FDR), stores each one as soon as it passes, then stores both folders, exports, and disposes.
 * Cancel and the window close button both only dispose the frame.
 */
package org.torlavex.bubblegum.client.gui.util.preference;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;

/**
 * Frame for editing persistent preferences<br>
 */
public class PreferencesFrame extends JFrame {

	private static final long serialVersionUID = -6616670751680163555L;

	/**
	 * Holds the core count as text. On save it must parse as an int from 1 to the number of
	 * available processors.
	 */
	private JTextField txt_MaxCPUCores;

	private JTextField txt_LoadFolder;

	private JTextField txt_SaveFolder;

	/**
	 * Holds the permutation count as text. On save it must parse as an int of at least 1000.
	 */
	private JTextField text_PermutationNumber;

	/**
	 * Holds the default FDR as text. On save it must parse as a float strictly between 0 and 1.
	 */
	private JTextField text_DefaultMaxFDR;

	/**
	 * Constructor of the preferences frame
	 */
	public PreferencesFrame() {

		//
		// ---- Windows settings ----
		//

		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The close operation is DO_NOTHING_ON_CLOSE, so without this listener the title bar close
		// button would leave the frame open.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				cancel();
			}
		});

		// Frame size
		this.setBounds(150, 150, 400, 300);
		this.setTitle("Bubble GUM Preferences");
		this.setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());

		// Columns 1 and 3 and rows 1, 3, 5 and 7 are gaps. Rows 2 and 4 grow to hold the two
		// panels, and row 6 holds the buttons, matching the "2, 2", "2, 4" and "2, 6" constraints
		// used below.
		this.getContentPane().setLayout(
				new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								ColumnSpec.decode("default:grow"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								RowSpec.decode("default:grow"),
								FormFactory.LINE_GAP_ROWSPEC,
								RowSpec.decode("default:grow"),
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,}));

		//
		// ---- Global properties Panel ----
		//

		JPanel GlobalPreferencesPanel = new JPanel();
		GlobalPreferencesPanel.setBorder(new TitledBorder(new LineBorder(
				new Color(184, 207, 229), 1, true), "General Preferences",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.getContentPane().add(GlobalPreferencesPanel, "2, 2, fill, fill");

		// Labels go in column 2 and text fields in column 4, and both columns grow. The
		// default-width column 3 between them holds nothing.
		GlobalPreferencesPanel
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								ColumnSpec.decode("default:grow"),
								FormFactory.DEFAULT_COLSPEC,
								ColumnSpec.decode("default:grow"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.PARAGRAPH_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC, }));

		// Source Folder
		JLabel lblSourceFolder = new JLabel("Default Load Data Folder");
		lblSourceFolder
				.setToolTipText("Folder that will be proposed by default when loading data");
		GlobalPreferencesPanel.add(lblSourceFolder, "2, 2");

		this.txt_LoadFolder = new JTextField();
		GlobalPreferencesPanel.add(this.txt_LoadFolder, "4, 2, fill, default");
		this.txt_LoadFolder.setColumns(20);

		// A missing key returns null, so the field is left blank instead of showing the text
		// "null".
		String load_folder = PreferenceManager.getPreference("LoadFolder");
		if (load_folder != null) {
			this.txt_LoadFolder.setText(load_folder);
		}

		JLabel lblSaveFolder = new JLabel("Default Save Data Folder");
		lblSaveFolder
				.setToolTipText("Folder that will be proposed by default when saving data");
		GlobalPreferencesPanel.add(lblSaveFolder, "2, 4");

		this.txt_SaveFolder = new JTextField();
		GlobalPreferencesPanel.add(this.txt_SaveFolder, "4, 4, fill, default");
		this.txt_SaveFolder.setColumns(20);

		String save_folder = PreferenceManager.getPreference("SaveFolder");
		if (save_folder != null) {
			this.txt_SaveFolder.setText(save_folder);
		}

		//
		// ---- Gene Sign Properties Panel ----
		//

		JPanel geneSignPropertiesPanel = new JPanel();
		geneSignPropertiesPanel.setBorder(new TitledBorder(new LineBorder(
				new Color(184, 207, 229), 1, true), "Gene Sign Preferences",
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(51, 51,
						51)));
		this.getContentPane().add(geneSignPropertiesPanel, "2, 4, fill, fill");

		geneSignPropertiesPanel
				.setLayout(new FormLayout(
						new ColumnSpec[] {
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								FormFactory.DEFAULT_COLSPEC,
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
								ColumnSpec.decode("default:grow"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.PARAGRAPH_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.DEFAULT_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC, }));

		JLabel lbl_MaxCPUCores = new JLabel("Max CPU Cores :");
		lbl_MaxCPUCores
				.setToolTipText("Maximal number of CPU core allowed for computation");
		geneSignPropertiesPanel.add(lbl_MaxCPUCores, "2, 2, right, default");

		this.txt_MaxCPUCores = new JTextField();
		geneSignPropertiesPanel
				.add(this.txt_MaxCPUCores, "4, 2, left, default");
		this.txt_MaxCPUCores.setColumns(5);

		// With no stored value this falls back to the processor count, for example 8 on an
		// eight-core machine. That count is also the upper bound saveProperties accepts.
		String max_cpu = PreferenceManager.getPreference("MaxCPUCores");
		if (max_cpu != null)
			this.txt_MaxCPUCores.setText(max_cpu);
		else
			this.txt_MaxCPUCores.setText(""
					+ Runtime.getRuntime().availableProcessors());

		JLabel lblPermutationNumber = new JLabel("Permutation number :");
		geneSignPropertiesPanel.add(lblPermutationNumber, "2, 4, right, default");

		this.text_PermutationNumber = new JTextField();
		geneSignPropertiesPanel.add(this.text_PermutationNumber,"4, 4, fill, default");
		this.text_PermutationNumber.setColumns(5);

		// The default of 1000 equals the smallest value saveProperties accepts.
		String permut = PreferenceManager.getPreference("PermutationNumber");
		if (permut != null)
			this.text_PermutationNumber.setText(permut);
		else
			this.text_PermutationNumber.setText("1000");

		JLabel lblDefaultMaxFdr = new JLabel("Default Max FDR :");
		geneSignPropertiesPanel.add(lblDefaultMaxFdr, "2, 6, right, default");

		this.text_DefaultMaxFDR = new JTextField();
		geneSignPropertiesPanel.add(this.text_DefaultMaxFDR,"4, 6, fill, default");
		this.text_DefaultMaxFDR.setColumns(5);

		// The default of 0.05 lies inside the open range (0, 1) that saveProperties checks.
		String maxfdr = PreferenceManager.getPreference("DefaultMaxFDR");
		if (maxfdr != null)
			this.text_DefaultMaxFDR.setText(maxfdr);
		else
			this.text_DefaultMaxFDR.setText("0.05");

		//
		// ---- Buttons Panel ----
		//

		JPanel buttonsPanel = new JPanel();
		this.getContentPane().add(buttonsPanel, "2, 6, fill, fill");
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JButton btn_Ok = new JButton("OK");
		// The frame closes only when every check in saveProperties passes. Any rejected field
		// shows a dialog and keeps the frame open.
		btn_Ok.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				saveProperties();
			}
		});
		buttonsPanel.add(btn_Ok);

		JButton btn_Cancel = new JButton("Cancel");
		btn_Cancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttonsPanel.add(btn_Cancel);

	}

	/**
	 * Tries to register preferences to the persistent store
	 */
	private void saveProperties() {

		// Integer.parseInt does not trim, so "abc" and " 4" are both refused with a dialog. In
		// that case nothing is stored.
		String max_cpu_cores_text = this.txt_MaxCPUCores.getText();
		int max_cpu_cores;
		try {
			max_cpu_cores = Integer.parseInt(max_cpu_cores_text);
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(this,
					"Max CPU Cores must be an integer\n\n", "Preference error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		int true_max_cpu = Runtime.getRuntime().availableProcessors();
		// With 8 processors, 0 and 9 are refused while 1 to 8 are accepted.
		if (max_cpu_cores <= 0 || max_cpu_cores > true_max_cpu) {
			JOptionPane.showMessageDialog(this,
					"Max CPU Cores must be set between 1 and " + true_max_cpu
							+ "\n\n", "Properties error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The two-argument setPreference exports to preferences.txt at once. If a later field
		// fails its check, this value has already been written.
		PreferenceManager.setPreference("MaxCPUCores", "" + max_cpu_cores);

		String permutation_number_text = this.text_PermutationNumber.getText();
		int permutation_number;
		try {
			permutation_number = Integer.parseInt(permutation_number_text);
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(this,
					"Permutation number must be an integer\n\n",
					"Preference error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Only a lower bound is checked: 999 is refused, while 1000 and 50000 are both accepted.
		if (permutation_number < 1000) {
			JOptionPane.showMessageDialog(this,
					"Permutation number must be set at least to 1000\n\n",
					"Preference error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		PreferenceManager.setPreference("PermutationNumber", ""+ permutation_number);
		
		String fdr_max_text = this.text_DefaultMaxFDR.getText();
		float fdr_max;
		try {
			// Float.parseFloat trims surrounding whitespace and also accepts forms such as "5e-2".
			fdr_max = Float.parseFloat(fdr_max_text);
		} catch (NumberFormatException nfe) {
			JOptionPane.showMessageDialog(this,
					"Default max FDR must be a number\n\n", "Preference error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Both bounds are exclusive, so 0 and 1 are refused and 0.05 is accepted; NaN is refused too.
		if (!(fdr_max > 0 && fdr_max < 1)) {
			JOptionPane.showMessageDialog(this,
					"Default max FDR must be set to a number between 0 and 1\n\n",
					"Preference error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The value is stored in float string form, so an entry of ".1" is saved as "0.1".
		PreferenceManager.setPreference("DefaultMaxFDR", ""+ fdr_max);
		
		// An empty field is stored as an empty string rather than removing the key. setPreference
		// removes a key only when the value is null.
		String load_folder = this.txt_LoadFolder.getText();
		if (load_folder != null) {
			PreferenceManager.setPreference("LoadFolder", load_folder);
		}

		String save_folder = this.txt_SaveFolder.getText();
		if (save_folder != null) {
			PreferenceManager.setPreference("SaveFolder", save_folder);
		}

		// setPreference only prints export failures, so this final export is where a write error
		// reaches the user. After the dialog, the frame is still disposed below.
		try {
			PreferenceManager.exportPreferences();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to save properties.\n\n"
					+ e.getMessage(), "Properties error",
					JOptionPane.ERROR_MESSAGE);
		}

		// This runs even after a failed export, so the user must reopen the window to retry.
		this.dispose();
	}

	/**
	 * Simply disposes the preference frame
	 */
	private void cancel() {
		// Nothing is undone here. Values already accepted by an earlier OK attempt that stopped at
		// a later field stay stored.
		this.dispose();
	}

}
