/*
 * Builds the main Swing window with two tabs, one that prepares and runs gene-signature analyses
 * and one that prepares and runs BubbleMap analyses from GSEA options, plus File and Help menus.
 * Each tab's Start button creates a SwingWorker inner task. The task reads the tab's widgets,
 * validates them, builds the analysis objects, runs them off the event thread and hands results to
 * a result frame created at the end of the constructor. On the signature tab, four class lists are
 * kept in step by small move helpers and by a SampleManager loaded from a GCT/CLS pair. Both tasks
 * report through a per-tab notification label, whose display depends on the last level shown, and
 * listen to GeneSignEventHandler for progress events.
 */
package org.torlavex.bubblegum.client.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.torlavex.bubblegum.client.gui.module.bubblemap.BubbleMapResultFrame;
import org.torlavex.bubblegum.client.gui.module.bubblemap.BubbleMapResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.GeneSignResultFrame;
import org.torlavex.bubblegum.client.gui.module.genesign.MaxMinAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.MeanAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.MedianAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.MinimalMeanAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.MinimalMedianAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.MinimalSignalToNoiseAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.SignalToNoiseAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.module.genesign.WilcoxonAnalysisResultPanel;
import org.torlavex.bubblegum.client.gui.notification.TranslationManager;
import org.torlavex.bubblegum.client.gui.util.GuiConstants;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.client.gui.util.preference.PreferencesFrame;
import org.torlavex.bubblegum.client.gui.util.ui.ProgressBarFrame;
import org.torlavex.bubblegum.client.gui.util.ui.TextFrame;
import org.torlavex.bubblegum.server.data.SampleManager;
import org.torlavex.bubblegum.server.event.GeneSignEvent;
import org.torlavex.bubblegum.server.event.GeneSignEventHandler;
import org.torlavex.bubblegum.server.event.GeneSignEventListener;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysisSet;
import org.torlavex.bubblegum.server.module.genesign.analysis.GeneSignAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MaxMinAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MeanAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MedianAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MinimalMeanAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MinimalMedianAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.MinimalSignalToNoiseAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.SignalToNoiseAnalysis;
import org.torlavex.bubblegum.server.module.genesign.analysis.WilcoxonAnalysis;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MaxMinAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MedianAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMedianAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalSignalToNoiseAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.SignalToNoiseAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonAnalysisResult;
import org.torlavex.bubblegum.server.util.Constants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;

public class BubbleGumLaunchFrame extends JFrame {

	private static final long serialVersionUID = -5565079565444592329L;

	/**
	 * Item orders for the yes/no combo boxes. A DefaultComboBoxModel built from a non-empty vector
	 * selects its first element, so the TRUE_FALSE list makes a box default to "true" and the
	 * FALSE_TRUE list makes it default to "false". The same vector is passed to more than one
	 * combo model.
	 */
	private static final Vector<String> COMBOX_TRUE_FALSE_ITEMS = new Vector<String>();
	private static final Vector<String> COMBOX_FALSE_TRUE_ITEMS = new Vector<String>();
	static {
		COMBOX_TRUE_FALSE_ITEMS.add("true");
		COMBOX_TRUE_FALSE_ITEMS.add("false");

		COMBOX_FALSE_TRUE_ITEMS.add("false");
		COMBOX_FALSE_TRUE_ITEMS.add("true");
	}

	/**
	 * Created on the first About request and reused for every later one; null until then.
	 */
	JFrame aboutFrame = null;

	/**
	 * Text frame to display the log file
	 */
	private TextFrame textFrame = null;

	/**
	 * The content pane of the gene signature tab
	 */
	private JPanel signatureAnalysisContentPane;

	/**
	 * Read-only paths of the signature GCT and CLS files. refreshPopulations loads data only when
	 * both are non-empty, and choosing a new GCT clears the CLS path, so the two are always chosen
	 * as a pair.
	 */
	private JTextField textField_Sign_GCTFilePath;
	private JTextField textField_Sign_CLSFilePath;

	/**
	 * Notification label at the top of the GeneSign tab, written by fillNotification and
	 * cleanNotification when they are called with GENESIGN_MODULE.
	 */
	private JLabel lbl_NotificationLabel;

	/**
	 * Level last written to the GeneSign label. fillNotification reads it to decide whether a
	 * plain message shows text or clears the label.
	 */
	private int geneSignNotificationLastState;

	/** Population in available class. Selected to be available for signature generation */
	private JList<String> list_AvailablePopulations;
	/** Population in selected classes. Selected to compute signature generation */
	private JList<String> list_SelectedPopulations;

	/** Population in unused classes. Not available as reference but possible test classes for signature. */
	private JList<String> list_UnusedPopulations, list_ReferencePopulations;

	/**
	 * When ticked, all selected classes form one test group in a single analysis; otherwise the
	 * task runs one analysis per selected class.
	 */
	private JCheckBox chckbxConsiderAsSinglePopulation;
	/**
	 * Passed to SampleManager.computeProbeLinearValues and to each analysis constructor. It is
	 * ticked by default.
	 */
	private JCheckBox chckbx_dataAreLogged;

	/**
	 * Widgets of the customized-reference sub-panel. hideReferencePanel and showReferencePanel
	 * switch their enabled and visible states together.
	 */
	private JLabel lbl_UnusedPopulations;
	private JLabel lbl_ReferencePopulations;
	private JButton btn_SelectReferencePopulation, button_UnselectReferencePopulation;

	private JPanel panel_ReferenceClasses;

	/**
	 * Radio pair in one ButtonGroup. It decides how SignatureAnalysisTask builds the reference set
	 * for each tested class.
	 */
	private JRadioButton rdbtn_AllRemainingPopulations;
	private JRadioButton rdbtn_SelectReferencePopulation;

	/**
	 * The item text, not only the index, chooses the branch both in addAnalysisMethodAttributes
	 * and in the task. Renaming an entry therefore needs matching changes to the string
	 * comparisons in both places.
	 */
	private JComboBox<String> comboBox_AnalysisMethod;

	/**
	 * Threshold widgets that addAnalysisMethodAttributes shows or hides per method. The task reads
	 * their text once, before its per-class loop.
	 */
	private JLabel lbl_FoldChange;
	private JTextField txt_FoldChange;

	private JLabel lbl_FDRThreshold;
	private JTextField txt_FDRThreshold;
	private JLabel lbl_PvalThreshold;
	private JTextField txt_PvalThreshold;

	private JLabel lbl_ParamType;
	/**
	 * Chooses between a fold-change threshold (index 0) and a p-value threshold (index 1) for the
	 * Mean and Median style methods. Its listener re-runs addAnalysisMethodAttributes.
	 */
	private JComboBox<String> comboBox_ParamType;

	private JLabel lbl_FDRControlMethod;
	/**
	 * The task maps the selected text of this box to the correlation flag for FDR control; any
	 * unknown text falls back to false.
	 */
	private JComboBox<String> comboBox_FDRControlMethod;

	/** Result frame for gene signature analysis */
	private GeneSignResultFrame geneSignResultFrame;

	/** Sample manager instance storing all samples, classes and probes data. */
	private SampleManager sampleManager;

	/**
	 * Content pane of the BubbleMap tab. Its rows hold the notification label, the required
	 * fields, the scrolling optional fields and the Start panel.
	 */
	private JPanel gseaContentPane;

	private JLabel lbl_GSEANotificationLabel;
	/**
	 * Level last written to the BubbleMap label, used in the same way as
	 * geneSignNotificationLastState.
	 */
	private int bubbleMapNotificationLastState;

	/**
	 * Read-only file paths for the BubbleMap analysis. They are only read when its task starts,
	 * and all four must be non-empty and free of '-' characters.
	 */
	private JTextField textField_GSEA_GCTFilePath;
	private JTextField textField_GSEA_CLSFilePath;
	private JTextField textField_GSEA_GMTFilePath;
	private JTextField textField_GSEA_CHIPFilePath;

	/**
	 * The Show and Hide buttons of each options group share one layout cell. Their listeners keep
	 * exactly one of the two visible and keep the group panel visible exactly when its Hide button
	 * is.
	 */
	private JPanel panel_BasicOptions, panel_AdvancedOptions;
	private JButton btn_ShowBasicOptionsPanel, btn_HideBasicOptionsPanel;
	private JButton btn_ShowAdvancedOptionsPanel, btn_HideAdvancedOptionsPanel;

	/**
	 * GSEA option inputs. GSEAAnalysisTask turns each of them into one Properties entry for
	 * BubbleMapAnalysisSet.
	 */
	private JTextField textField_Myanalysis;
	private JTextField textField_MaxSize;
	private JTextField textField_MinSize;
	private JTextField textField_NumberOfPermutation;
	private JComboBox<String> comboBox_EnrichmentStatistic;
	private JComboBox<String> comboBox_MetricForRankingGenes;
	private JComboBox<String> comboBox_GeneListSortingMode;
	private JComboBox<String> comboBox_GeneListOrderingMode;
	private JComboBox<String> comboBox_CollapsingMode;
	private JComboBox<String> comboBox_NormalizationMode;
	private JComboBox<String> comboBox_RandomizationMode;
	private JComboBox<String> comboBox_OmitFeatureWithNoMatch;
	private JComboBox<String> comboBox_MedianForClassMetrics;
	private JComboBox<String> comboBox_SeedForPermutation;
	private JComboBox<String> comboBox_CollapseDatasetToGeneSymbol;
	private JComboBox<String> comboBox_PermutationType;

	/** Result frame for BubbleMap analysis */
	private BubbleMapResultFrame gseaResultFrame;

	/**
	 * Set in the constructor from user.home and Constants.BUBBLE_GUM_DIR, after
	 * PreferenceManager.checkWorkingDir has run.
	 */
	private File bubbleGumWorkingDir;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, as Swing requires. LogManager
		// is initialized first because the constructor already logs, for example when setting the
		// look and feel fails. An exception thrown while building the frame only prints a stack
		// trace, and the frame is not shown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					LogManager.initialize();
					BubbleGumLaunchFrame frame = new BubbleGumLaunchFrame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public BubbleGumLaunchFrame() {
		// A look-and-feel failure is logged and construction goes on. The three put calls set the
		// Yes, No and Cancel button texts that option dialogs use.
		try {

			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

			UIManager.put("OptionPane.yesButtonText", "Yes");
			UIManager.put("OptionPane.noButtonText", "No");
			UIManager.put("OptionPane.cancelButtonText", "Cancel");

		} catch (Exception e) {
			LogManager.log("BubbleGumLauncher : Error setting Java LookAndFeel", e);
		}

		setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // WindowListener will do that
		// Closing the window asks for confirmation. On Yes the log is closed before System.exit.
		// On No or a dismissed dialog the window stays open, because the default close operation
		// does nothing.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				int answer = JOptionPane.showConfirmDialog(getParent(), "Do you want to exit?", "Quit",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (answer == JOptionPane.YES_OPTION) {
					LogManager.closeLog();
					System.exit(0);
				}
			}
		});
		// Initial position and size. The pack() call later in the constructor resizes the frame to
		// its preferred size, so only the position really survives.
		setBounds(100, 100, 534, 900);

		// Set menu bar
		setTitle("Bubble GUM v " + BubbleGumLaunchFrame.class.getPackage().getImplementationVersion());
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu mnFile = new JMenu("File");
		menuBar.add(mnFile);

		// Bubble Map import menu item
		JMenuItem mntm_ImportGsea = new JMenuItem("Import Bubble Map...");
		// Delegates to the result frame. gseaResultFrame is assigned at the end of the
		// constructor, before main makes the window visible, so it exists once the menu can be
		// clicked.
		mntm_ImportGsea.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				gseaResultFrame.importGSEAAnalysisSet();
			}
		});
		mnFile.add(mntm_ImportGsea);

		JMenuItem mntmClose = new JMenuItem("Close");
		// Same confirmation and exit sequence as the window-closing handler.
		mntmClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int answer = JOptionPane.showConfirmDialog(getParent(), "Do you want to exit?", "Quit",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (answer == JOptionPane.YES_OPTION) {
					LogManager.closeLog();
					System.exit(0);
				}
			}
		});

		// ----------------------------------------------------------
		JSeparator separator = new JSeparator();
		mnFile.add(separator);

		// Edit properties menu item
		JMenuItem mntm_EditProperties = new JMenuItem("Preferences...");
		mntm_EditProperties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openUserPreferencesFrame();
			}
		});
		mnFile.add(mntm_EditProperties);

		JSeparator separator_1 = new JSeparator();
		mnFile.add(separator_1);

		mnFile.add(mntmClose);

		JMenu mnHelp = new JMenu("Help");
		menuBar.add(mnHelp);

		JMenuItem mntmOpenLogFile = new JMenuItem("Open log file");
		mntmOpenLogFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				openLogFile();
			}
		});
		mnHelp.add(mntmOpenLogFile);

		// Save log file menu item
		JMenuItem mntmSaveLogFile = new JMenuItem("Save log file...");
		mntmSaveLogFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				saveLogFile();
			}
		});
		mnHelp.add(mntmSaveLogFile);

		// ----------------------------------------------------------
		JSeparator separator_2 = new JSeparator();
		mnHelp.add(separator_2);

		// Help page menu item
		JMenuItem mntm_HelpPage = new JMenuItem("Help page");
		mntm_HelpPage.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {

				// open default web browser
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
				// Opens the help page in the default browser only where the desktop supports
				// browsing. Elsewhere the click does nothing, and a failed browse only prints a
				// stack trace.
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						desktop.browse(GuiConstants.HELP_PAGE_URL.toURI());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		mnHelp.add(mntm_HelpPage);

		// About
		JMenuItem mntm_About = new JMenuItem("About...");
		mntm_About.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				openAboutFrame();
			}
		});
		mnHelp.add(mntm_About);

		// ----------------------------------------------------------

		JTabbedPane tabbedContentPane = new JTabbedPane();
		// The tabbed pane replaces the content pane, so every later component goes into one of its
		// two tab panels.
		setContentPane(tabbedContentPane);

		signatureAnalysisContentPane = new JPanel();
		tabbedContentPane.addTab("GeneSign", signatureAnalysisContentPane);
		signatureAnalysisContentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// Rows counted from 1: row 2 holds the notification label, 4 the file panel, 6 the
		// population panel, 8 the reference panel, 10 the method panel and 12 the Start panel.
		// Only rows 6 and 8 grow, so extra height goes to the two list panels.
		signatureAnalysisContentPane.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("max(500px;default):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, }, new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("15dlu"), FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("5dlu"), RowSpec.decode("default:grow"), RowSpec.decode("5dlu"),
						RowSpec.decode("default:grow"), RowSpec.decode("5dlu"), FormFactory.DEFAULT_ROWSPEC,
						RowSpec.decode("5dlu"), FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, }));

		gseaContentPane = new JPanel();
		tabbedContentPane.addTab("BubbleMap", gseaContentPane);
		// Row 2 holds the BubbleMap notification label, 4 the required fields, 6 the scrolling
		// optional fields (the only growing row) and 8 the Start panel.
		gseaContentPane.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("max(500px;default):grow"), FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
				new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC, RowSpec.decode("15dlu"), FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("5dlu"), RowSpec.decode("default:grow"),
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("5dlu") }));

		// The label is made opaque so that the background colour set by fillNotification is
		// actually painted; a non-opaque JLabel paints no background.
		lbl_NotificationLabel = new JLabel("");
		lbl_NotificationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_NotificationLabel.setOpaque(true);
		signatureAnalysisContentPane.add(lbl_NotificationLabel, "2, 2, fill, fill");

		// Both panel builders must run before the preference block below, which writes into
		// txt_FDRThreshold, a field that the signature builder creates.
		initializeSignatureAnalysisPanel();
		initializeGSEAPanel();

		// Sizes the frame to its content. Later layout changes, such as showing reference widgets
		// or threshold fields, call pack() again.
		this.pack();

		// Init notification
		geneSignNotificationLastState = GuiConstants.NOTIFICATION_MESSAGE;
		// Both tabs start at the plain message level, so their first message notification clears
		// the label instead of showing text.
		bubbleMapNotificationLastState = GuiConstants.NOTIFICATION_MESSAGE;

		// Init graphic data
		try {

			// Install local dir and preferences
			PreferenceManager.checkWorkingDir();

			// Load properties from the ~/.bubblegum folder that checkWorkingDir has just made sure of
			bubbleGumWorkingDir = new File(System.getProperty("user.home"), Constants.BUBBLE_GUM_DIR);
			// If anything in this block fails, including the working directory check, a warning
			// dialog is shown and txt_FDRThreshold keeps its empty initial text.
			PreferenceManager.importProperties(bubbleGumWorkingDir);

			// read the default FDR in text fields
			String max_fdr = PreferenceManager.getPreference("DefaultMaxFDR");
			// Without a DefaultMaxFDR preference, the Max FDR field starts at 0.05.
			if (max_fdr == null) {
				max_fdr = "0.05";
			}
			txt_FDRThreshold.setText(max_fdr);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(BubbleGumLaunchFrame.this, "Unable to load properties. Using default values\n\n" + e.getMessage(),
					"Properties error", JOptionPane.WARNING_MESSAGE);
		}

		// initialize result windows
		geneSignResultFrame = new GeneSignResultFrame();
		// Both result frames are created once here and collect every later result. The tasks only
		// add panels to them and make them visible.
		gseaResultFrame = new BubbleMapResultFrame();

	}

	/*
	 * ############################################################################################################### ##
	 * #####################################################
	 */
	/* Gene Signature processing functions */
	/*
	 * ############################################################################################################### ##
	 * #####################################################
	 */
	private void initializeSignatureAnalysisPanel() {

		// -----------------------------------------
		// SELECT GCT and CLS files
		JPanel panel_SelectSources = new JPanel();
		// Row 2 holds the GCT path, row 4 the CLS path and row 6 the log2 checkbox. The path
		// fields are not editable, so a path can only come from the file choosers.
		panel_SelectSources.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"1. Select the data files", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		signatureAnalysisContentPane.add(panel_SelectSources, "2, 4, fill, top");
		panel_SelectSources.setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("95dlu"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("min:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("45dlu"), ColumnSpec.decode("5dlu"), },
				new RowSpec[] { RowSpec.decode("5dlu"), FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("5dlu"),
						FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("5dlu"), FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC, }));

		JLabel lblSelectTheGct = new JLabel("Expression dataset (GCT file)");
		panel_SelectSources.add(lblSelectTheGct, "1, 2, right, center");

		textField_Sign_GCTFilePath = new JTextField();
		textField_Sign_GCTFilePath.setEditable(false);
		panel_SelectSources.add(textField_Sign_GCTFilePath, "3, 2, fill, center");
		textField_Sign_GCTFilePath.setColumns(10);

		JButton btn_SelectGCTFile = new JButton("Select...");
		btn_SelectGCTFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectSignatureGCTFile();
			}
		});
		panel_SelectSources.add(btn_SelectGCTFile, "5, 2, center, center");

		JLabel lblSelectTheCls = new JLabel("Phenotype labels (CLS file)");
		panel_SelectSources.add(lblSelectTheCls, "1, 4, right, center");

		textField_Sign_CLSFilePath = new JTextField();
		textField_Sign_CLSFilePath.setEditable(false);
		panel_SelectSources.add(textField_Sign_CLSFilePath, "3, 4, fill, center");
		textField_Sign_CLSFilePath.setColumns(10);

		JButton btn_SelectCLSFile = new JButton("Select...");
		btn_SelectCLSFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectSignatureCLSFile();
			}
		});
		panel_SelectSources.add(btn_SelectCLSFile, "5, 4, center, center");

		chckbx_dataAreLogged = new JCheckBox("Data is in log2 scale");
		chckbx_dataAreLogged.setSelected(true);
		// The checkbox spans columns 3 to 5 of row 6, under the path fields and the Select
		// buttons.
		panel_SelectSources.add(chckbx_dataAreLogged, "3, 6, 3, 1");

		// -----------------------------------------
		// SELECT signature population population
		JPanel panel_SelectSignPopulation = new JPanel();
		panel_SelectSignPopulation.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"2. Select the population to sign", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		signatureAnalysisContentPane.add(panel_SelectSignPopulation, "2, 6, fill, fill");
		// Columns 2 and 6 hold the two lists, each bounded between 30 and 50 dlu wide. Column 4
		// holds the move buttons in rows 8 and 10. Those rows align to bottom and top with a 40
		// dlu minimum, so the two buttons meet near the middle.
		panel_SelectSignPopulation
				.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("30dlu", true),
								Sizes.constant("50dlu", true)), 1),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("30dlu", true),
								Sizes.constant("50dlu", true)), 1),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, }, new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.PREF_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("default:grow"), FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("bottom:max(40dlu;default)"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("top:max(40dlu;default)"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("default:grow"), FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, }));

		JLabel lbl_AvailablePopulations = new JLabel("Available classes");
		lbl_AvailablePopulations.setHorizontalAlignment(SwingConstants.CENTER);
		panel_SelectSignPopulation.add(lbl_AvailablePopulations, "2, 2");

		JScrollPane scrollPane_AvailablePopulations = new JScrollPane();
		// Each list scroll pane spans rows 4 to 12, so it stands beside both move buttons and the
		// growing rows around them.
		panel_SelectSignPopulation.add(scrollPane_AvailablePopulations, "2, 4, 1, 9, fill, fill");

		// The list gets a DefaultListModel only when fillList runs. Until a GCT file is chosen it
		// keeps the default JList model, which the move helpers cannot cast.
		list_AvailablePopulations = new JList<String>();
		scrollPane_AvailablePopulations.setViewportView(list_AvailablePopulations);
		list_AvailablePopulations.setBorder(new LineBorder(new Color(0, 0, 0)));

		JLabel lbl_SelectedPopulations = new JLabel("Classes for signature generation");
		lbl_SelectedPopulations.setHorizontalAlignment(SwingConstants.CENTER);
		panel_SelectSignPopulation.add(lbl_SelectedPopulations, "6, 2");

		JScrollPane scrollPane_SelectedPopulations = new JScrollPane();
		panel_SelectSignPopulation.add(scrollPane_SelectedPopulations, "6, 4, 1, 9, fill, fill");

		list_SelectedPopulations = new JList<String>();
		scrollPane_SelectedPopulations.setViewportView(list_SelectedPopulations);
		list_SelectedPopulations.setBorder(new LineBorder(new Color(0, 0, 0)));

		JButton btn_UnselectSignPopulation = new JButton("<<");
		btn_UnselectSignPopulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				unselectPopulationForSignature();
			}
		});

		// The >> button moves highlighted available classes into the signature list, and << moves
		// highlighted signature classes back.
		JButton btn_SelectSignPopulation = new JButton(">>");
		btn_SelectSignPopulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectPopulationForSignature();
			}
		});
		panel_SelectSignPopulation.add(btn_SelectSignPopulation, "4, 8");
		panel_SelectSignPopulation.add(btn_UnselectSignPopulation, "4, 10");

		// Placed in row 14 under the signature list. It is read only when the task starts.
		chckbxConsiderAsSinglePopulation = new JCheckBox("Consider as a single population");
		chckbxConsiderAsSinglePopulation.setFont(new Font("Dialog", Font.BOLD, 10));
		panel_SelectSignPopulation.add(chckbxConsiderAsSinglePopulation, "6, 14");

		// -----------------------------------------
		// SELECT REFERENCE CLASSES panel
		JPanel panel_SelectReferencePopulation = new JPanel();
		panel_SelectReferencePopulation.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"3. Select the reference classes", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		signatureAnalysisContentPane.add(panel_SelectReferencePopulation, "2, 8, fill, fill");
		panel_SelectReferencePopulation
				.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("30dlu", true),
								Sizes.constant("50dlu", true)), 1),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						FormFactory.DEFAULT_COLSPEC,
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
						new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("30dlu", true),
								Sizes.constant("50dlu", true)), 1),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
						new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC,
								FormFactory.LINE_GAP_ROWSPEC,
								FormFactory.PREF_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, RowSpec.decode("default:grow"),
								FormFactory.LINE_GAP_ROWSPEC, }));

		// Exactly one of the two radio buttons is selected at a time. The default is All remaining
		// classes, which matches the hidden reference sub-panel set up below.
		ButtonGroup btngroup_selectBackground = new ButtonGroup();
		rdbtn_AllRemainingPopulations = new JRadioButton("All remaining classes");
		// Switching back to all remaining classes discards the customized reference and unused
		// lists. resetReferenceList rebuilds them from the loaded classes minus the selected ones.
		rdbtn_AllRemainingPopulations.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hideReferencePanel();
				resetReferenceList();
				pack();
			}
		});
		panel_SelectReferencePopulation.add(rdbtn_AllRemainingPopulations, "2, 2, 5, 1");
		btngroup_selectBackground.add(rdbtn_AllRemainingPopulations);
		rdbtn_AllRemainingPopulations.setSelected(true);

		rdbtn_SelectReferencePopulation = new JRadioButton("Customized list of classes");
		// Showing the sub-panel keeps the current list contents; pack() grows the frame to make
		// room for it.
		rdbtn_SelectReferencePopulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showReferencePanel();
				pack();
			}
		});
		panel_SelectReferencePopulation.add(rdbtn_SelectReferencePopulation, "2, 4, 5, 1");
		btngroup_selectBackground.add(rdbtn_SelectReferencePopulation);

		// Panel showing reference classes don't appear in the beginning, it's showed
		// only when the corresponding radio button is selected
		panel_ReferenceClasses = new JPanel();
		panel_SelectReferencePopulation.add(panel_ReferenceClasses, "2, 6, 5, 1, fill, fill");
		panel_ReferenceClasses.setLayout(new FormLayout(new ColumnSpec[] { ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"), },
				new RowSpec[] { FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("default:grow"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("bottom:max(40dlu;default)"), FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("top:max(40dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC, RowSpec.decode("default:grow"), }));

		// The reference widgets start disabled, and showReferencePanel enables them.
		lbl_UnusedPopulations = new JLabel("Unused classes");
		lbl_UnusedPopulations.setEnabled(false);
		panel_ReferenceClasses.add(lbl_UnusedPopulations, "1, 1, center, default");

		JScrollPane scrollPane_UnusedPopulations = new JScrollPane();
		panel_ReferenceClasses.add(scrollPane_UnusedPopulations, "1, 3, 1, 7, fill, fill");

		list_UnusedPopulations = new JList<String>();
		scrollPane_UnusedPopulations.setViewportView(list_UnusedPopulations);
		list_UnusedPopulations.setEnabled(false);
		list_UnusedPopulations.setBorder(new LineBorder(new Color(0, 0, 0)));

		lbl_ReferencePopulations = new JLabel("Reference classes");
		lbl_ReferencePopulations.setEnabled(false);
		panel_ReferenceClasses.add(lbl_ReferencePopulations, "5, 1, center, default");

		JScrollPane scrollPane_ReferencePopulations = new JScrollPane();
		panel_ReferenceClasses.add(scrollPane_ReferencePopulations, "5, 3, 1, 7, fill, fill");

		list_ReferencePopulations = new JList<String>();
		scrollPane_ReferencePopulations.setViewportView(list_ReferencePopulations);
		list_ReferencePopulations.setEnabled(false);
		list_ReferencePopulations.setBorder(new LineBorder(new Color(0, 0, 0)));

		// Moves highlighted unused classes into the reference list through selectAsReference.
		btn_SelectReferencePopulation = new JButton(">>");
		btn_SelectReferencePopulation.setEnabled(false);
		btn_SelectReferencePopulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAsReference();
			}
		});
		panel_ReferenceClasses.add(btn_SelectReferencePopulation, "3, 5");

		// Moves highlighted reference classes back to the unused list through selectAsUnused.
		button_UnselectReferencePopulation = new JButton("<<");
		button_UnselectReferencePopulation.setEnabled(false);
		button_UnselectReferencePopulation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectAsUnused();
			}
		});
		panel_ReferenceClasses.add(button_UnselectReferencePopulation, "3, 7");
		// Hides the sub-panel at start so the layout matches the default radio selection.
		hideReferencePanel();

		// -----------------------------------------
		// SELECT METHOD panel
		JPanel panel_SelectMethod = new JPanel();
		panel_SelectMethod.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"4. Select the analysis method", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		signatureAnalysisContentPane.add(panel_SelectMethod, "2, 10, fill, fill");

		// Row 2 holds the method combo across columns 2 to 9. Row 6 holds the flow panel for the
		// parameter type, fold change and p-value. Row 8 holds the FDR control method and Max FDR
		// fields.
		panel_SelectMethod
				.setLayout(
						new FormLayout(
								new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
										FormFactory.LABEL_COMPONENT_GAP_COLSPEC, FormFactory.DEFAULT_COLSPEC,
										FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"),
										FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("3dlu:grow"),
										FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"),
										FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
								new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
										FormFactory.RELATED_GAP_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
										RowSpec.decode("default:grow"), FormFactory.DEFAULT_ROWSPEC,
										FormFactory.RELATED_GAP_ROWSPEC,
										FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, }));

		// Index 0 is an empty entry meaning no method. Both addAnalysisMethodAttributes and the
		// task treat only indices above 0 as a real choice.
		comboBox_AnalysisMethod = new JComboBox<String>();
		comboBox_AnalysisMethod.addItem(""); // default selection
		comboBox_AnalysisMethod.addItem("Min(test)/Max(ref)");
		comboBox_AnalysisMethod.addItem("Mean(test)/Mean(ref)");
		comboBox_AnalysisMethod.addItem("Minimal pairwise (Mean(test)/Mean(ref))");
		comboBox_AnalysisMethod.addItem("Signal To Noise");
		comboBox_AnalysisMethod.addItem("Minimal (pairwise [Signal To Noise])");
		// Every change of selection re-evaluates which threshold widgets are visible and repacks
		// the frame.
		comboBox_AnalysisMethod.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAnalysisMethodAttributes();
			}
		});
		panel_SelectMethod.add(comboBox_AnalysisMethod, "2, 2, 8, 1, fill, default");

		// A left-aligned flow panel lets whichever of the parameter combo, fold-change field and
		// p-value field are visible close up next to each other, since flow layout skips hidden
		// components.
		JPanel foldchange_or_pvalue_panel = new JPanel();
		panel_SelectMethod.add(foldchange_or_pvalue_panel, "3, 6, 7, 1, fill, fill");
		foldchange_or_pvalue_panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		lbl_ParamType = new JLabel("Choose parameter");
		foldchange_or_pvalue_panel.add(lbl_ParamType);
		lbl_ParamType.setVisible(false);
		// Index 0 selects fold change and index 1 selects p-value. The task tests these indices
		// directly, so their order matters.
		comboBox_ParamType = new JComboBox<String>();
		comboBox_ParamType.addItem("Min linear fold change");
		comboBox_ParamType.addItem("Max p-value");

		foldchange_or_pvalue_panel.add(comboBox_ParamType);
		comboBox_ParamType.setVisible(false);

		lbl_FoldChange = new JLabel("Min linear fold change");
		foldchange_or_pvalue_panel.add(lbl_FoldChange);
		lbl_FoldChange.setVisible(false);
		txt_FoldChange = new JTextField();
		foldchange_or_pvalue_panel.add(txt_FoldChange);
		txt_FoldChange.setColumns(5);
		txt_FoldChange.setVisible(false);

		lbl_PvalThreshold = new JLabel("Max p-value");
		foldchange_or_pvalue_panel.add(lbl_PvalThreshold);
		lbl_PvalThreshold.setVisible(false);
		txt_PvalThreshold = new JTextField();
		foldchange_or_pvalue_panel.add(txt_PvalThreshold);
		txt_PvalThreshold.setColumns(5);
		txt_PvalThreshold.setVisible(false);

		lbl_FDRControlMethod = new JLabel("FDR control method");
		panel_SelectMethod.add(lbl_FDRControlMethod, "3, 8, right, default");
		lbl_FDRControlMethod.setVisible(false);

		// The task compares these two texts literally, including the en dash, to decide whether
		// correlation is assumed for FDR control.
		comboBox_FDRControlMethod = new JComboBox<String>();
		comboBox_FDRControlMethod.addItem("Benjamini–Hochberg (no correlation)");
		comboBox_FDRControlMethod.addItem("Benjamini–Yekutieli (correlation)");
		panel_SelectMethod.add(comboBox_FDRControlMethod, "5, 8, fill, default");
		comboBox_FDRControlMethod.setVisible(false);

		lbl_FDRThreshold = new JLabel("Max FDR");
		panel_SelectMethod.add(lbl_FDRThreshold, "7, 8, right, default");
		lbl_FDRThreshold.setVisible(false);
		// Created here, but filled by the constructor from the DefaultMaxFDR preference after this
		// method returns.
		txt_FDRThreshold = new JTextField();
		panel_SelectMethod.add(txt_FDRThreshold, "9, 8, left, default");
		txt_FDRThreshold.setColumns(5);
		txt_FDRThreshold.setVisible(false);

		// Performs an action when clicking
		comboBox_ParamType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAnalysisMethodAttributes();
			}
		});

		// -----------------------------------------
		// SELECT Launch Analysis panel
		JPanel panel_LaunchAnalysis = new JPanel();
		panel_LaunchAnalysis.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2), "5. Launch the analysis",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		signatureAnalysisContentPane.add(panel_LaunchAnalysis, "2, 12, fill, fill");
		panel_LaunchAnalysis.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JButton btn_Start = new JButton("Start");
		// execute() only schedules the worker and returns at once, so this catch covers creating
		// and scheduling the task. Errors during the analysis are reported by the task through the
		// notification label.
		btn_Start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				try {
					SignatureAnalysisTask task = new SignatureAnalysisTask();
					task.execute();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(signatureAnalysisContentPane, "The analysis encountered an error\n\n" + ex.getMessage(),
							"Error during analysis", JOptionPane.ERROR_MESSAGE);
				}
				System.gc();
			}
		});
		panel_LaunchAnalysis.add(btn_Start);

	}

	private void initializeGSEAPanel() {

		// -----------------------------------------
		// SELECT GCT and CLS files
		lbl_GSEANotificationLabel = new JLabel("");
		lbl_GSEANotificationLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lbl_GSEANotificationLabel.setOpaque(true);
		gseaContentPane.add(lbl_GSEANotificationLabel, "2, 2, fill, fill");

		JPanel panel_SelectSources = new JPanel();
		panel_SelectSources.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"1. Required fields", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		gseaContentPane.add(panel_SelectSources, "2, 4, fill, top");
		// Rows 2 to 14, in steps of 2, hold the GCT path, gene sets database, permutation count,
		// CLS path, collapse flag, permutation type and CHIP path.
		panel_SelectSources.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("110dlu"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("max(150dlu;default):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("45dlu"), ColumnSpec.decode("5dlu"), }, new RowSpec[] {
				RowSpec.decode("5dlu"), FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, RowSpec.decode("5dlu"), }));

		JLabel lblSelectTheGct = new JLabel("Expression dataset (GCT file)");
		panel_SelectSources.add(lblSelectTheGct, "2, 2, left, center");

		textField_GSEA_GCTFilePath = new JTextField();
		textField_GSEA_GCTFilePath.setEditable(false);
		panel_SelectSources.add(textField_GSEA_GCTFilePath, "4, 2, fill, center");
		textField_GSEA_GCTFilePath.setColumns(10);

		JButton btn_GSEA_SelectGCTFile = new JButton("Select...");
		btn_GSEA_SelectGCTFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectGSEAGCTFile();
			}
		});
		panel_SelectSources.add(btn_GSEA_SelectGCTFile, "6, 2, center, center");

		JLabel lblSelectTheGmt = new JLabel("Gene sets database");
		panel_SelectSources.add(lblSelectTheGmt, "2, 4");

		textField_GSEA_GMTFilePath = new JTextField();
		panel_SelectSources.add(textField_GSEA_GMTFilePath, "4, 4");
		textField_GSEA_GMTFilePath.setEditable(false);
		textField_GSEA_GMTFilePath.setColumns(10);

		JButton btn_GSEA_SelectGMTFile = new JButton("Select...");
		panel_SelectSources.add(btn_GSEA_SelectGMTFile, "6, 4, center, center");
		btn_GSEA_SelectGMTFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				selectGMTFile();
			}
		});

		JLabel lblNumberOfPermutations = new JLabel("Number of permutations");
		panel_SelectSources.add(lblNumberOfPermutations, "2, 6, left, default");

		textField_NumberOfPermutation = new JTextField();
		// Default permutation count. The task passes this text as -nperm after checking only that
		// it is non-empty.
		textField_NumberOfPermutation.setText("1000");
		panel_SelectSources.add(textField_NumberOfPermutation, "4, 6, fill, default");
		textField_NumberOfPermutation.setColumns(10);

		JLabel lblSelectTheCls = new JLabel("Phenotype labels (CLS file)");
		panel_SelectSources.add(lblSelectTheCls, "2, 8, left, center");

		JButton btn_GSEA_SelectCLSFile = new JButton("Select...");
		btn_GSEA_SelectCLSFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectGSEACLSFile();
			}
		});

		textField_GSEA_CLSFilePath = new JTextField();
		textField_GSEA_CLSFilePath.setEditable(false);
		panel_SelectSources.add(textField_GSEA_CLSFilePath, "4, 8, fill, center");
		textField_GSEA_CLSFilePath.setColumns(10);
		panel_SelectSources.add(btn_GSEA_SelectCLSFile, "6, 8, center, center");

		JLabel lblCollapseDatasetTo = new JLabel("Collapse dataset to gene symbols");
		panel_SelectSources.add(lblCollapseDatasetTo, "2, 10, left, default");

		// Defaults to "false", the first element of COMBOX_FALSE_TRUE_ITEMS. The selected text
		// becomes the -collapse value.
		DefaultComboBoxModel<String> comboBox_CollapseDatasetToGeneSymbolModel = new DefaultComboBoxModel<String>(COMBOX_FALSE_TRUE_ITEMS);
		comboBox_CollapseDatasetToGeneSymbol = new JComboBox<String>(comboBox_CollapseDatasetToGeneSymbolModel);
		panel_SelectSources.add(comboBox_CollapseDatasetToGeneSymbol, "4, 10, fill, default");

		JLabel lblPermutationType = new JLabel("Permutation type");
		panel_SelectSources.add(lblPermutationType, "2, 12, left, default");

		// The item strings are passed unchanged as the -permute value, so their spelling is what
		// the analysis set receives.
		Vector<String> comboBox_PermutationTypeItems = new Vector<String>();
		comboBox_PermutationTypeItems.add("gene_set");
		comboBox_PermutationTypeItems.add("phenotype");
		DefaultComboBoxModel<String> comboBox_PermutationTypeModel = new DefaultComboBoxModel<String>(comboBox_PermutationTypeItems);
		comboBox_PermutationType = new JComboBox<String>(comboBox_PermutationTypeModel);
		panel_SelectSources.add(comboBox_PermutationType, "4, 12, fill, default");

		JLabel lblChipFile = new JLabel("Chip platform(s)");
		panel_SelectSources.add(lblChipFile, "2, 14, left, default");

		textField_GSEA_CHIPFilePath = new JTextField();
		textField_GSEA_CHIPFilePath.setEditable(false);
		panel_SelectSources.add(textField_GSEA_CHIPFilePath, "4, 14, fill, default");
		textField_GSEA_CHIPFilePath.setColumns(10);

		JButton btn_GSEA_SelectCHIPFile = new JButton("Select...");
		btn_GSEA_SelectCHIPFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectCHIPFile();
			}
		});
		panel_SelectSources.add(btn_GSEA_SelectCHIPFile, "6, 14, center, center");

		// -----------------------------------------
		// SELECT options
		JScrollPane scrollPane = new JScrollPane();
		// The optional section sits in a borderless scroll pane in the only growing row of the
		// tab. Opening both option groups can therefore scroll instead of only enlarging the tab.
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		gseaContentPane.add(scrollPane, "2, 6, fill, fill");

		JPanel panel_SelectOptions = new JPanel();
		panel_SelectOptions.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2, true),
				"2. Optional fields", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		scrollPane.setViewportView(panel_SelectOptions);
		// Row 2 holds the basic title with its Show/Hide buttons, row 3 the basic fields, row 5
		// the advanced title and buttons, and row 6 the advanced fields.
		panel_SelectOptions.setLayout(
				new FormLayout(
						new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"),
								FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("45dlu"), },
						new RowSpec[] {
								RowSpec.decode("5dlu"), RowSpec.decode("min(20dlu;default)"), FormFactory.DEFAULT_ROWSPEC,
								RowSpec.decode("8dlu"), RowSpec.decode("min(20dlu;default)"),
								FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, }));

		JPanel panel_BasicOptionsTitle = new JPanel();
		panel_SelectOptions.add(panel_BasicOptionsTitle, "2, 2, fill, fill");
		panel_BasicOptionsTitle.setLayout(
				new FormLayout(new ColumnSpec[] { ColumnSpec.decode("right:min(100dlu;default)"),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"), },
						new RowSpec[] { RowSpec.decode("min(50dlu;default)") }));

		JLabel lblBasicOptions = new JLabel("Basic fields");
		lblBasicOptions.setFont(new Font("Dialog", Font.BOLD, 10));
		panel_BasicOptionsTitle.add(lblBasicOptions, "1, 1, left, center");

		JSeparator separator = new JSeparator();
		panel_BasicOptionsTitle.add(separator, "3, 1, fill, bottom");

		// SHOW button for basic options
		btn_ShowBasicOptionsPanel = new JButton("Show");
		btn_ShowBasicOptionsPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btn_HideBasicOptionsPanel.setVisible(true);
				btn_ShowBasicOptionsPanel.setVisible(false);
				panel_BasicOptions.setVisible(true);

			}
		});
		// Basic fields start shown, so only the Hide button is visible in their shared cell.
		btn_ShowBasicOptionsPanel.setVisible(false);
		panel_SelectOptions.add(btn_ShowBasicOptionsPanel, "4, 2, center, center");

		// HIDE button for basic options
		btn_HideBasicOptionsPanel = new JButton("Hide");
		btn_HideBasicOptionsPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				btn_ShowBasicOptionsPanel.setVisible(true);
				btn_HideBasicOptionsPanel.setVisible(false);
				panel_BasicOptions.setVisible(false);
			}
		});
		btn_HideBasicOptionsPanel.setVisible(true);
		panel_SelectOptions.add(btn_HideBasicOptionsPanel, "4, 2, center, center");

		// BASIC options panel
		panel_BasicOptions = new JPanel();
		panel_SelectOptions.add(panel_BasicOptions, "2, 3, fill, fill");
		panel_BasicOptions.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("left:110dlu"), FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

		JLabel lblAnalysisName = new JLabel("Analysis name");
		panel_BasicOptions.add(lblAnalysisName, "2, 2, left, default");

		// The task checks that the analysis name is non-empty twice. The name also names the
		// exported XML file and the error dialog.
		textField_Myanalysis = new JTextField();
		textField_Myanalysis.setText("MyAnalysis");
		panel_BasicOptions.add(textField_Myanalysis, "4, 2, fill, default");
		textField_Myanalysis.setColumns(10);

		JLabel lblEnrichmentStatistic = new JLabel("Enrichment statistic");
		panel_BasicOptions.add(lblEnrichmentStatistic, "2, 4, left, default");

		// These item strings become the -scoring_scheme value exactly as written.
		Vector<String> comboBox_EnrichmentStatisticItems = new Vector<String>();
		comboBox_EnrichmentStatisticItems.add("weighted");
		comboBox_EnrichmentStatisticItems.add("weighted_p2");
		comboBox_EnrichmentStatisticItems.add("weighted_p1.5");
		DefaultComboBoxModel<String> comboBox_EnrichmentStatisticModel = new DefaultComboBoxModel<String>(comboBox_EnrichmentStatisticItems);
		comboBox_EnrichmentStatistic = new JComboBox<String>(comboBox_EnrichmentStatisticModel);
		panel_BasicOptions.add(comboBox_EnrichmentStatistic, "4, 4, fill, default");

		JLabel lblMetricForRanking = new JLabel("Metric for ranking genes");
		panel_BasicOptions.add(lblMetricForRanking, "2, 6, left, default");

		// These item strings become the -metric value exactly as written.
		Vector<String> comboBox_MetricForRankingGenesItems = new Vector<String>();
		comboBox_MetricForRankingGenesItems.add("Signal2noise");
		comboBox_MetricForRankingGenesItems.add("tTest");
		comboBox_MetricForRankingGenesItems.add("Ratio_of_classes");
		comboBox_MetricForRankingGenesItems.add("Diff_of_classes");
		comboBox_MetricForRankingGenesItems.add("log2_Ratio_of_classes");
		DefaultComboBoxModel<String> comboBox_MetricForRankingGenesModel = new DefaultComboBoxModel<String>(
				comboBox_MetricForRankingGenesItems);
		comboBox_MetricForRankingGenes = new JComboBox<String>(comboBox_MetricForRankingGenesModel);
		panel_BasicOptions.add(comboBox_MetricForRankingGenes, "4, 6, fill, default");

		JLabel lblGeneListSorting = new JLabel("Gene list sorting mode");
		panel_BasicOptions.add(lblGeneListSorting, "2, 8, left, default");

		Vector<String> comboBox_GeneListSortingModeItems = new Vector<String>();
		comboBox_GeneListSortingModeItems.add("real");
		comboBox_GeneListSortingModeItems.add("abs");
		DefaultComboBoxModel<String> comboBox_GeneListSortingModeModel = new DefaultComboBoxModel<String>(comboBox_GeneListSortingModeItems);
		comboBox_GeneListSortingMode = new JComboBox<String>(comboBox_GeneListSortingModeModel);
		panel_BasicOptions.add(comboBox_GeneListSortingMode, "4, 8, fill, default");

		JLabel lblGeneListOrdering = new JLabel("Gene list ordering mode");
		panel_BasicOptions.add(lblGeneListOrdering, "2, 10, left, default");

		Vector<String> comboBox_GeneListOrderingModeItems = new Vector<String>();
		comboBox_GeneListOrderingModeItems.add("descending");
		comboBox_GeneListOrderingModeItems.add("ascending");
		DefaultComboBoxModel<String> comboBox_GeneListOrderingModeModel = new DefaultComboBoxModel<String>(
				comboBox_GeneListOrderingModeItems);
		comboBox_GeneListOrderingMode = new JComboBox<String>(comboBox_GeneListOrderingModeModel);
		panel_BasicOptions.add(comboBox_GeneListOrderingMode, "4, 10, fill, default");

		JLabel lblMaxSize = new JLabel("Max size : exclude larger sets");
		panel_BasicOptions.add(lblMaxSize, "2, 12, left, default");

		// Both set sizes must parse as integers: checkIntValue rejects, for example, "20.5" or an
		// empty field before the analysis set is built.
		textField_MaxSize = new JTextField();
		textField_MaxSize.setText("500");
		panel_BasicOptions.add(textField_MaxSize, "4, 12, fill, default");
		textField_MaxSize.setColumns(10);

		JLabel lblMinSize = new JLabel("Min size : exclude smaller sets");
		panel_BasicOptions.add(lblMinSize, "2, 14, left, default");

		textField_MinSize = new JTextField();
		textField_MinSize.setText("20");
		panel_BasicOptions.add(textField_MinSize, "4, 14, fill, default");
		textField_MinSize.setColumns(10);

		// At the beginning, basic options are shown
		panel_BasicOptions.setVisible(true);

		// Advanced option panel
		JPanel panel_AdvancedOptionsTitle = new JPanel();
		panel_SelectOptions.add(panel_AdvancedOptionsTitle, "2, 5, fill, fill");
		panel_AdvancedOptionsTitle.setLayout(
				new FormLayout(new ColumnSpec[] { ColumnSpec.decode("right:min(100dlu;default)"),
						FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"), },
						new RowSpec[] { RowSpec.decode("min(50dlu;default)") }));

		JLabel lblAdvancedOptions = new JLabel("Advanced fields");
		lblAdvancedOptions.setFont(new Font("Dialog", Font.BOLD, 10));
		panel_AdvancedOptionsTitle.add(lblAdvancedOptions, "1, 1, left, center");

		JSeparator separator_1 = new JSeparator();
		panel_AdvancedOptionsTitle.add(separator_1, "3, 1, default, bottom");

		// SHOW button for advanced options
		btn_ShowAdvancedOptionsPanel = new JButton("Show");
		btn_ShowAdvancedOptionsPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btn_HideAdvancedOptionsPanel.setVisible(true);
				btn_ShowAdvancedOptionsPanel.setVisible(false);
				panel_AdvancedOptions.setVisible(true);
			}
		});
		panel_SelectOptions.add(btn_ShowAdvancedOptionsPanel, "4, 5, center, center");

		// HIDE button for advanced options
		btn_HideAdvancedOptionsPanel = new JButton("Hide");
		panel_SelectOptions.add(btn_HideAdvancedOptionsPanel, "4, 5, center, center");
		btn_HideAdvancedOptionsPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btn_HideAdvancedOptionsPanel.setVisible(false);
				btn_ShowAdvancedOptionsPanel.setVisible(true);
				panel_AdvancedOptions.setVisible(false);
			}
		});
		// Advanced fields start hidden, so only the Show button is visible in their shared cell.
		btn_HideAdvancedOptionsPanel.setVisible(false);

		// ADVANCED options panel
		panel_AdvancedOptions = new JPanel();
		panel_SelectOptions.add(panel_AdvancedOptions, "2, 6, fill, fill");
		panel_AdvancedOptions.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("110dlu"), FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC, },
				new RowSpec[] { FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC,
						FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC, FormFactory.RELATED_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC }));

		JLabel lblCollapsingModeFor = new JLabel("<HTML>Collapsing mode for probe set => 1 gene<HTML>");
		panel_AdvancedOptions.add(lblCollapsingModeFor, "2, 2, left, default");

		Vector<String> comboBox_CollapsingModeItems = new Vector<String>();
		comboBox_CollapsingModeItems.add("Max_probe");
		comboBox_CollapsingModeItems.add("Median_of_probes");
		DefaultComboBoxModel<String> comboBox_CollapsingModeModel = new DefaultComboBoxModel<String>(comboBox_CollapsingModeItems);
		comboBox_CollapsingMode = new JComboBox<String>(comboBox_CollapsingModeModel);
		panel_AdvancedOptions.add(comboBox_CollapsingMode, "4, 2, fill, default");

		JLabel lblNormalizationMode = new JLabel("Normalization mode");
		panel_AdvancedOptions.add(lblNormalizationMode, "2, 4, left, default");

		Vector<String> comboBox_NormalizationModeItems = new Vector<String>();
		comboBox_NormalizationModeItems.add("mean_div");
		comboBox_NormalizationModeItems.add("None");
		DefaultComboBoxModel<String> comboBox_NormalizationModeModel = new DefaultComboBoxModel<String>(comboBox_NormalizationModeItems);
		comboBox_NormalizationMode = new JComboBox<String>(comboBox_NormalizationModeModel);
		panel_AdvancedOptions.add(comboBox_NormalizationMode, "4, 4, fill, default");

		JLabel lblRandomizationMode = new JLabel("Randomization mode");
		panel_AdvancedOptions.add(lblRandomizationMode, "2, 6, left, default");

		Vector<String> comboBox_RandomizationModeItems = new Vector<String>();
		comboBox_RandomizationModeItems.add("no_balance");
		comboBox_RandomizationModeItems.add("equalize_and_balance");
		DefaultComboBoxModel<String> comboBox_RandomizationModeModel = new DefaultComboBoxModel<String>(comboBox_RandomizationModeItems);
		comboBox_RandomizationMode = new JComboBox<String>(comboBox_RandomizationModeModel);
		panel_AdvancedOptions.add(comboBox_RandomizationMode, "4, 6, fill, default");

		JLabel lblOmitFeatureWith = new JLabel("Omit feature with no symbol match");
		panel_AdvancedOptions.add(lblOmitFeatureWith, "2, 8, left, default");

		// Defaults to "true". It is the only option value that goes through checkBooleanValue.
		DefaultComboBoxModel<String> comboBox_OmitFeatureWithNoMatchModel = new DefaultComboBoxModel<String>(COMBOX_TRUE_FALSE_ITEMS);
		comboBox_OmitFeatureWithNoMatch = new JComboBox<String>(comboBox_OmitFeatureWithNoMatchModel);
		panel_AdvancedOptions.add(comboBox_OmitFeatureWithNoMatch, "4, 8, fill, default");

		JLabel lblMedianForClass = new JLabel("Median for class metrics");
		panel_AdvancedOptions.add(lblMedianForClass, "2, 10, left, default");

		// Defaults to "false". It uses the same item vector as the collapse combo.
		DefaultComboBoxModel<String> comboBox_MedianForClassMetricsModel = new DefaultComboBoxModel<String>(COMBOX_FALSE_TRUE_ITEMS);
		comboBox_MedianForClassMetrics = new JComboBox<String>(comboBox_MedianForClassMetricsModel);
		panel_AdvancedOptions.add(comboBox_MedianForClassMetrics, "4, 10, fill, default");

		JLabel lblSeedForPermutation = new JLabel("Seed for permutation");
		panel_AdvancedOptions.add(lblSeedForPermutation, "2, 12, left, default");

		// The first item makes timestamp the default seed. The other item is a fixed numeric seed,
		// passed as text.
		Vector<String> comboBox_SeedForPermutationItems = new Vector<String>();
		comboBox_SeedForPermutationItems.add("timestamp");
		comboBox_SeedForPermutationItems.add("149");
		DefaultComboBoxModel<String> comboBox_SeedForPermutationModel = new DefaultComboBoxModel<String>(comboBox_SeedForPermutationItems);
		comboBox_SeedForPermutation = new JComboBox<String>(comboBox_SeedForPermutationModel);
		panel_AdvancedOptions.add(comboBox_SeedForPermutation, "4, 12, fill, default");

		// At the beginning, advance options are hidden
		panel_AdvancedOptions.setVisible(false);

		// -----------------------------------------
		// SELECT Launch Analysis panel

		JPanel panel_LaunchAnalysis = new JPanel();
		panel_LaunchAnalysis.setBorder(new TitledBorder(new LineBorder(new Color(184, 207, 229), 2), "3. Launch the analysis",
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		gseaContentPane.add(panel_LaunchAnalysis, "2, 8, fill, fill");
		panel_LaunchAnalysis.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JButton btn_Start = new JButton("Start");
		// As on the GeneSign tab, the catch only sees errors from creating or scheduling the
		// worker; analysis errors are reported inside the task.
		btn_Start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					GSEAAnalysisTask task = new GSEAAnalysisTask();
					task.execute();

				} catch (Exception ex) {
					JOptionPane.showMessageDialog(gseaContentPane, "The analysis encountered an error\n\n" + ex.getMessage(),
							"Error during analysis", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		panel_LaunchAnalysis.add(btn_Start);

	}

	/**
	 * Open a file chooser and update textField_Sign_GCTFilePath
	 */
	private void selectSignatureGCTFile() {

		// The chooser starts in the folder stored under LoadFolder when one exists, otherwise in
		// the chooser's default directory. Every confirmed pick in any of the five load choosers
		// updates that shared preference.
		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("GCT format file", "gct");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			textField_Sign_GCTFilePath.setText(chooser.getSelectedFile().getAbsolutePath());

			// Reset associated class file : they should always be selected together
			textField_Sign_CLSFilePath.setText("");
			// The new GCT resets the notification and replaces sampleManager, dropping data from
			// the previous pair. fillList then gives all four lists fresh DefaultListModels filled
			// from the new manager, which the move helpers rely on.
			cleanNotification(GuiConstants.GENESIGN_MODULE);
			sampleManager = new SampleManager();
			fillList(list_AvailablePopulations, sampleManager.getClassList());
			fillList(list_SelectedPopulations, new String[0]);

			fillList(list_ReferencePopulations, sampleManager.getClassList());
			fillList(list_UnusedPopulations, new String[0]);

			// Remembers the folder of the chosen file as the starting point for the next chooser.
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Open a file chooser and update textField_Sign_CLSFilePath
	 */
	private void selectSignatureCLSFile() {

		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("CLS format file", "cls");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			textField_Sign_CLSFilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			// refreshPopulations loads only when the GCT path is also set. Its boolean result is
			// not used here; the notification label shows the outcome.
			refreshPopulations();
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Open a file chooser and update textField_GSEA_GCTFilePath
	 */
	private void selectGSEAGCTFile() {

		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("GCT format file", "gct");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Unlike the signature tab, no data is loaded here; the paths are only read when the
			// BubbleMap task starts.
			textField_GSEA_GCTFilePath.setText(chooser.getSelectedFile().getAbsolutePath());

			// Reset CLS file : they should always be selected together to be consistent
			textField_GSEA_CLSFilePath.setText("");
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Open a file chooser and update textField_GSEA_CLSFilePath
	 */
	private void selectGSEACLSFile() {

		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("CLS format file", "cls");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		// The CLS file is not checked against the GCT here; both are only handed to the analysis
		// set as options.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			textField_GSEA_CLSFilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Open a file chooser and update textField_GSEA_GMTFilePath
	 */
	private void selectGMTFile() {

		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		// The filter accepts both the GMT and the GMX extension.
		FileNameExtensionFilter filter = new FileNameExtensionFilter("GMT/GMX format file", "gmt", "gmx");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			textField_GSEA_GMTFilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Open a file chooser and update textField_GSEA_CHIPFilePath
	 */
	private void selectCHIPFile() {

		String current_folder = PreferenceManager.getPreference("LoadFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("CHIP format file", "chip");
		chooser.setFileFilter(filter);
		int returnVal = chooser.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// A CHIP path is required: the task rejects an empty one through checkStringValue.
			textField_GSEA_CHIPFilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			PreferenceManager.setPreference("LoadFolder", chooser.getSelectedFile().getParent());
		}
	}

	/**
	 * Check if the GCT and CLS files have been selected. Return false if one of the paths is empty
	 */
	private boolean checkSourceFiles() {
		// Only emptiness is tested, not whether the files exist; load errors show up later as a
		// BubbleGumException in refreshPopulations.
		if (textField_Sign_GCTFilePath.getText() == null || textField_Sign_GCTFilePath.getText().isEmpty()) {
			return false;
		}

		if (textField_Sign_CLSFilePath.getText() == null || textField_Sign_CLSFilePath.getText().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Read the GCT and CLS file and fill the class list in panel 2
	 * 
	 * @return false if an error is encountered, true if everything is ok.
	 */
	private boolean refreshPopulations() {
		// Loading runs in this order: reset the manager, read the samples from the GCT, then
		// assign classes from the CLS using the sample names just read. The lists are refilled
		// only after both steps succeed, so a failed load leaves the previous list contents on
		// screen.
		if (checkSourceFiles()) {
			try {
				// sampleManager is non-null here because checkSourceFiles needs a GCT path, and
				// choosing one creates the manager.
				sampleManager.resetManager();
				ArrayList<String> sample_name_list = sampleManager.buildSamples(textField_Sign_GCTFilePath.getText());
				sampleManager.buildSampleClasses(textField_Sign_CLSFilePath.getText(), sample_name_list);
				fillList(list_AvailablePopulations, sampleManager.getClassList());
				fillList(list_SelectedPopulations, new String[0]);

				fillList(list_ReferencePopulations, sampleManager.getClassList());
				fillList(list_UnusedPopulations, new String[0]);
				fillNotification("GCT_CLS_FILES_CORRECTLY_LOADED", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
			} catch (BubbleGumException gse) {
				// The exception's message key is translated and shown as an error, and the
				// exception is logged. The method then returns false.
				fillNotification(gse.getLocalMessage(), GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, gse);
				return false;
			}

			// Search duplicated probe
			if (sampleManager.getInitialProbeIDList().size() != sampleManager.getProbeIDList().size()) {
				// A size difference between the initial and the final probe ID lists is reported
				// only as a warning. The load still counts as successful and the method returns
				// true.
				fillNotification("GCT_FILE_DUPLICATED_PROBE_FOUND", GuiConstants.NOTIFICATION_WARNING, GuiConstants.GENESIGN_MODULE);
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fill the given list with the given strings
	 */
	private void fillList(JList<String> jlist, String[] string_list) {

		// Replaces the model instead of editing it, so the list always ends up with a fresh
		// DefaultListModel. An empty array gives an empty list.
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (int i = 0; i < string_list.length; i++) {
			model.addElement(string_list[i]);
		}
		jlist.setModel(model);
	}

	/**
	 * Add a string to the list
	 */
	private void addElement(JList<String> jlist, String new_element) {

		// Needs the list's model to be a DefaultListModel, as fillList installs. A null element,
		// or one already present according to equals, is ignored, so moves never duplicate a
		// class.
		if (new_element != null) {
			// Prevent element duplication
			int number_element = ((DefaultListModel<?>) jlist.getModel()).getSize();
			for (int i = 0; i < number_element; i++) {
				if (new_element.equals(jlist.getModel().getElementAt(i))) {
					return;
				}
			}
			DefaultListModel<String> model = (DefaultListModel<String>) jlist.getModel();
			model.addElement(new_element);
		}
	}

	/**
	 * Remove element if it is present in the list.
	 */
	private void removeElement(JList<String> jlist, String element_to_remove) {

		// DefaultListModel.removeElement removes only the first equal element; a missing element
		// leaves the list unchanged.
		if (jlist != null && element_to_remove != null) {

			DefaultListModel<String> model = (DefaultListModel<String>) jlist.getModel();

			model.removeElement(element_to_remove);
		}
	}

	/**
	 * Remove all element present in the list
	 */
	private void cleanList(JList<String> jlist) {
		if (jlist != null) {
			// Removing index 0 until the list is empty clears it through the same DefaultListModel
			// cast that the other helpers use.
			while (jlist.getModel().getSize() > 0) {
				((DefaultListModel<?>) jlist.getModel()).remove(0);
			}
		}
	}

	/**
	 * @return a String Array containing all values of a list.
	 */
	private String[] getAllElement(JList<String> jlist) {
		// Returns a new array in list order. An empty list gives a zero-length array.
		DefaultListModel<String> model = (DefaultListModel<String>) jlist.getModel();
		String[] result = new String[model.getSize()];
		for (int i = 0; i < model.getSize(); i++) {
			result[i] = model.getElementAt(i);
		}
		return result;
	}

	/**
	 * Select the item highlighted in "Available classes" and move it to "Selected classes".
	 */
	private void selectPopulationForSignature() {

		// Get the selected indices (while they will be removed)
		int[] selected_indices = list_AvailablePopulations.getSelectedIndices();

		// The strings are captured before any removal because removing shifts indices. With [A, B,
		// C] and indices {0, 2}, removing A first would move C to index 1 and leave index 2 out of
		// range.
		String[] selected_element = new String[selected_indices.length];
		for (int i = 0; i < selected_indices.length; i++) {
			selected_element[i] = list_AvailablePopulations.getModel().getElementAt(selected_indices[i]);
		}

		// Move the element
		for (int i = 0; i < selected_indices.length; i++) {
			String element = selected_element[i];
			// Moving a class to the signature list also removes it from both reference-side lists,
			// so a signature class is never its own reference.
			removeElement(list_AvailablePopulations, element);
			addElement(list_SelectedPopulations, element);

			// An element selected for analysis is removed from reference and unused classes
			removeElement(list_ReferencePopulations, element);
			removeElement(list_UnusedPopulations, element);
		}
	}

	/**
	 * Unselect the item highlighted in "Selected classes" and move it to "Available classes".
	 */
	private void unselectPopulationForSignature() {

		// Get the selected indices (while they will be removed)
		int[] selected_indices = list_SelectedPopulations.getSelectedIndices();

		// Same capture-then-move pattern as selectPopulationForSignature.
		String[] selected_element = new String[selected_indices.length];
		for (int i = 0; i < selected_indices.length; i++) {
			selected_element[i] = list_SelectedPopulations.getModel().getElementAt(selected_indices[i]);
		}

		// Move the element
		for (int i = 0; i < selected_indices.length; i++) {
			String element = selected_element[i];
			// A class returned from the signature list becomes available again and joins the
			// reference list, not the unused list, whichever radio button is set.
			addElement(list_AvailablePopulations, element);
			removeElement(list_SelectedPopulations, element);
			addElement(list_ReferencePopulations, element);
			removeElement(list_UnusedPopulations, element);
		}
	}

	/**
	 * Move the items highlighted in "Unused classes" to "Reference classes".
	 */
	private void selectAsReference() {

		// Get the selected indices (while they will be removed)
		int[] selected_indices = list_UnusedPopulations.getSelectedIndices();

		// Same capture-then-move pattern, applied to the unused list.
		String[] selected_element = new String[selected_indices.length];
		for (int i = 0; i < selected_indices.length; i++) {
			selected_element[i] = list_UnusedPopulations.getModel().getElementAt(selected_indices[i]);
		}

		// Move the element

		for (int i = 0; i < selected_indices.length; i++) {
			String element = selected_element[i];

			// Element selected as reference should appear in available populations but total population is preserved
			addElement(list_AvailablePopulations, element);
			removeElement(list_SelectedPopulations, element);
			addElement(list_ReferencePopulations, element);
			removeElement(list_UnusedPopulations, element);
		}
	}

	/**
	 * Move the items highlighted in "Reference classes" to "Unused classes".
	 */
	private void selectAsUnused() {

		// Get the selected indices (while they will be removed)
		int[] selected_indices = list_ReferencePopulations.getSelectedIndices();

		// Same capture-then-move pattern, applied to the reference list.
		String[] selected_element = new String[selected_indices.length];
		for (int i = 0; i < selected_indices.length; i++) {
			selected_element[i] = list_ReferencePopulations.getModel().getElementAt(selected_indices[i]);
		}

		// Move the element

		for (int i = 0; i < selected_indices.length; i++) {
			String element = selected_element[i];

			// An element not selected as reference should be added as available population but not as reference
			addElement(list_AvailablePopulations, element);
			removeElement(list_SelectedPopulations, element);
			removeElement(list_ReferencePopulations, element);
			addElement(list_UnusedPopulations, element);

		}
	}

	/**
	 * Reset the list of reference classes (upper list) according to sampleManager. The populations which are in SelectedPopulations list are not
	 * reproduced in reference list
	 */
	private void resetReferenceList() {

		// Before the first GCT selection there is nothing to rebuild, so the lists stay as they
		// are.
		if (sampleManager == null) {
			return;
		}

		// Example: with classes {A, B, C, D} and B in the signature list, the result is available
		// {A, C, D}, reference {A, C, D} and an empty unused list.
		String[] class_list = sampleManager.getClassList();

		// Get the list of classes which are selected for processing
		ArrayList<String> selected_list = new ArrayList<String>();
		if (list_SelectedPopulations != null) {
			int list_selected_size = list_SelectedPopulations.getModel().getSize();

			for (int i = 0; i < list_selected_size; i++) {
				selected_list.add(list_SelectedPopulations.getModel().getElementAt(i));
			}
		}

		// Clear the lists before refilling them
		cleanList(list_UnusedPopulations);
		// sampleManager is non-null only after a GCT selection, which installed DefaultListModels
		// in all four lists, so the casts in cleanList hold here.
		cleanList(list_AvailablePopulations);
		cleanList(list_ReferencePopulations);

		for (int i = 0; i < class_list.length; i++) {
			// Every class not selected is put as available population and as reference
			String current_class = class_list[i];
			if (!selected_list.contains(current_class)) {
				addElement(list_AvailablePopulations, current_class);
				addElement(list_ReferencePopulations, current_class);
			}
		}
	}

	/**
	 * Hide the reference population panel (For example, in All Reference is selected radio button)
	 */
	private void hideReferencePanel() {
		// Disables and hides each widget, then hides the enclosing sub-panel. The caller repacks
		// the frame.
		lbl_UnusedPopulations.setEnabled(false);
		lbl_UnusedPopulations.setVisible(false);
		lbl_ReferencePopulations.setEnabled(false);
		lbl_ReferencePopulations.setVisible(false);
		btn_SelectReferencePopulation.setEnabled(false);
		btn_SelectReferencePopulation.setVisible(false);
		button_UnselectReferencePopulation.setEnabled(false);
		button_UnselectReferencePopulation.setVisible(false);
		list_ReferencePopulations.setEnabled(false);
		list_ReferencePopulations.setVisible(false);
		list_UnusedPopulations.setEnabled(false);
		list_UnusedPopulations.setVisible(false);
		panel_ReferenceClasses.setVisible(false);
	}

	/**
	 * Show the reference population panel (For example, in Selection method radio button)
	 */
	private void showReferencePanel() {
		// Reverse of hideReferencePanel. The list contents are left unchanged.
		lbl_UnusedPopulations.setEnabled(true);
		lbl_UnusedPopulations.setVisible(true);
		lbl_ReferencePopulations.setEnabled(true);
		lbl_ReferencePopulations.setVisible(true);
		btn_SelectReferencePopulation.setEnabled(true);
		btn_SelectReferencePopulation.setVisible(true);
		button_UnselectReferencePopulation.setEnabled(true);
		button_UnselectReferencePopulation.setVisible(true);
		list_ReferencePopulations.setEnabled(true);
		list_ReferencePopulations.setVisible(true);
		list_UnusedPopulations.setEnabled(true);
		list_UnusedPopulations.setVisible(true);
		panel_ReferenceClasses.setVisible(true);
	}

	/**
	 * Add list of attributes related to the analysis method selected.
	 */
	private void addAnalysisMethodAttributes() {

		// Every threshold widget is hidden first, so switching methods never leaves fields from
		// the previous method visible. Each branch then shows only what its method uses.
		int selected_method_index = comboBox_AnalysisMethod.getSelectedIndex();

		lbl_ParamType.setVisible(false);
		comboBox_ParamType.setVisible(false);

		lbl_FoldChange.setVisible(false);
		txt_FoldChange.setVisible(false);

		lbl_PvalThreshold.setVisible(false);
		txt_PvalThreshold.setVisible(false);

		lbl_FDRThreshold.setVisible(false);
		txt_FDRThreshold.setVisible(false);

		lbl_FDRControlMethod.setVisible(false);
		comboBox_FDRControlMethod.setVisible(false);

		// Index 0 (the empty entry) and out-of-range indices such as -1 keep every threshold
		// widget hidden.
		if (selected_method_index > 0 && selected_method_index < comboBox_AnalysisMethod.getItemCount()) {

			String selected_method = comboBox_AnalysisMethod.getItemAt(selected_method_index);

			if ("Min(test)/Max(ref)".equals(selected_method)) {
				lbl_FoldChange.setVisible(true);
				txt_FoldChange.setVisible(true);

			} else if ("Wilcoxon".equals(selected_method)) {
				lbl_FDRThreshold.setVisible(true);
				txt_FDRThreshold.setVisible(true);

				lbl_FDRControlMethod.setVisible(true);
				comboBox_FDRControlMethod.setVisible(true);

			} else if ("Signal To Noise".equals(selected_method)) {
				lbl_FDRThreshold.setVisible(true);
				txt_FDRThreshold.setVisible(true);
				lbl_FDRControlMethod.setVisible(true);
				comboBox_FDRControlMethod.setVisible(true);

			} else if ("Minimal (pairwise [Signal To Noise])".equals(selected_method)) {
				lbl_FDRThreshold.setVisible(true);
				txt_FDRThreshold.setVisible(true);
				lbl_FDRControlMethod.setVisible(true);
				comboBox_FDRControlMethod.setVisible(true);

			} else if ("Mean(test)/Mean(ref)".equals(selected_method) || "Median(test)/Median(ref)".equals(selected_method)
					|| "Minimal pairwise (Mean(test)/Mean(ref))".equals(selected_method)
					|| "Minimal pairwise (Median(test)/Median(ref))".equals(selected_method)) {

				lbl_ParamType.setVisible(true);
				comboBox_ParamType.setVisible(true);

				// Choosing a parameter type clears the text of the other threshold field. The task
				// parses any non-empty fold-change and p-value text, so this way it receives only
				// the chosen threshold and uses defaults for the other: fold change 1.0 and
				// p-value Constants.NO_PVALUE.
				int param_type = comboBox_ParamType.getSelectedIndex();
				if (param_type == 0) {
					lbl_FoldChange.setVisible(true);
					txt_FoldChange.setVisible(true);
					txt_PvalThreshold.setText("");
				} else { // Param type = t or p-value
					lbl_PvalThreshold.setVisible(true);
					txt_PvalThreshold.setVisible(true);
					txt_FoldChange.setText("");
				}

				lbl_FDRThreshold.setVisible(true);
				txt_FDRThreshold.setVisible(true);

				lbl_FDRControlMethod.setVisible(true);
				comboBox_FDRControlMethod.setVisible(true);
			}
		}
		// Repack the window to show all information
		this.pack();
	}

	/**
	 * Check if a String option is correct (not null, not empty)
	 * 
	 * @param to_check
	 *            : String to test
	 * @param field_name
	 *            : Corresponding GSEA option name (for error message)
	 * @return the checked string
	 * @throws BubbleGumException
	 *             : if option is not correct
	 */
	private String checkStringValue(String to_check, String field_name) throws BubbleGumException {

		// Returns the value unchanged so the call can wrap the Properties put directly. The key
		// GSEA_OPTION_ERROR_STRING is what the notification shows after translation.
		if (to_check == null || to_check.isEmpty()) {
			throw new BubbleGumException(new Exception("The field " + field_name + " has not been filled correctly"), "GSEA_OPTION_ERROR_STRING");
		}
		return to_check;
	}

	/**
	 * Check if an int option is correct (not null, not empty, contains an int)
	 * 
	 * @param to_check
	 *            : String to test
	 * @param field_name
	 *            : Corresponding GSEA option name (for error message)
	 * @return the checked string
	 * @throws BubbleGumException
	 *             : if option is not correct
	 */
	private String checkIntValue(String to_check, String field_name) throws BubbleGumException {

		if (to_check == null || to_check.isEmpty()) {
			throw new BubbleGumException(new Exception("The field " + field_name + " has not been filled correctly"), "GSEA_OPTION_ERROR_STRING");
		}
		try {
			// Only parsing is checked. "500" passes, while "20.5", "5e2" or a value outside the
			// int range throws NumberFormatException and becomes GSEA_OPTION_ERROR_INT. The input
			// string, not a parsed number, is returned.
			Integer.valueOf(to_check);
		} catch (NumberFormatException nfe) {
			throw new BubbleGumException(new Exception("The field " + field_name + " does not contains an integer"), "GSEA_OPTION_ERROR_INT");
		}
		return to_check;
	}

	/**
	 * Check if a boolean option is correct (not null, not empty, contains a boolean)
	 * 
	 * @param to_check
	 *            : String to test
	 * @param field_name
	 *            : Corresponding GSEA option name (for error message)
	 * @return the checked string
	 * @throws BubbleGumException
	 *             : if option is not correct
	 */
	private String checkBooleanValue(String to_check, String field_name) throws BubbleGumException {

		if (to_check == null || to_check.isEmpty()) {
			throw new BubbleGumException(new Exception("The field " + field_name + " has not been filled correctly"), "GSEA_OPTION_ERROR_STRING");
		}
		// Values outside the accepted spellings raise GSEA_OPTION_ERROR_BOOLEAN. An empty value
		// was already rejected above with GSEA_OPTION_ERROR_STRING.
		if (!to_check.toLowerCase().equals("true") && !to_check.equals("false")) {
			throw new BubbleGumException(new Exception("The field " + field_name + " does not contains a boolean"), "GSEA_OPTION_ERROR_BOOLEAN");
		}
		return to_check;
	}

	/**
	 * Check that an option correspond to the pattern required by GSEA programs
	 * 
	 * @param gsea_option_name
	 *            : name of the option (displayed in error message)
	 * @param gsea_option_string
	 *            : value of the option (checked in this function)
	 * @throws BubbleGumException
	 *             : raise an exception is an error occur
	 */
	private void checkOptionOK(String gsea_option_name, String gsea_option_string) throws BubbleGumException {
		// A '-' anywhere in the value is rejected, for example a path such as /data/my-set.gmt.
		// The task runs this check on the four file paths before checking that they are non-empty;
		// an empty path passes here and is then reported by checkStringValue.
		if (gsea_option_string.contains("-")) {
			throw new BubbleGumException(
					new Exception("The option '" + gsea_option_name + "' contains a '-' character that is not allowed : " + gsea_option_string),
					"GSEA_OPTION_ERROR_DASH_NOT_ALLOWED");
		}
	}

	/**
	 * Any module code other than GENESIGN_MODULE selects the BubbleMap label. Resetting the stored
	 * level to message means the next message notification clears the label instead of showing
	 * text.
	 */
	private void cleanNotification(int module) {
		JLabel label_to_write;
		if (module == GuiConstants.GENESIGN_MODULE) {
			label_to_write = lbl_NotificationLabel;
			geneSignNotificationLastState = GuiConstants.NOTIFICATION_MESSAGE;
		} else {
			label_to_write = lbl_GSEANotificationLabel;
			bubbleMapNotificationLastState = GuiConstants.NOTIFICATION_MESSAGE;
		}
		label_to_write.setText("");
		label_to_write.setBackground(null);

	}

	/**
	 * Fill the notification bar or label with the corresponding message according to log level
	 * 
	 * @param message
	 *            : message to translate and display
	 * @param level
	 *            : Level of the notification. Control the notification background.
	 * @param module
	 *            : Code of the module : GeneSign (0) or BubbleMap (1)
	 */
	private void fillNotification(String message, int level, int module) {
		// Delegates with a null exception, so only the message is logged.
		fillNotification(message, level, module, null);

	}

	/**
	 * Fill the notification bar or label with the corresponding message according to log level
	 * 
	 * @param message
	 *            : message to translate and display
	 * @param level
	 *            : Level of the notification (0 message, 1 warning, 2 error). Control the notification background.
	 * @param module
	 *            : Code of the module : GeneSign (0) or BubbleMap (1)
	 * @param exception
	 *            : Exception corresponding to the message, can be null
	 */
	private void fillNotification(String message, int level, int module, Exception exception) {

		// message is a translation key. The translated text is what the label shows, and both the
		// text and the key are logged.
		String translated_message = TranslationManager.getManager().translate(message);

		JLabel label_to_write;
		int state;
		if (module == GuiConstants.GENESIGN_MODULE) {
			label_to_write = lbl_NotificationLabel;
			state = geneSignNotificationLastState;
		} else {
			label_to_write = lbl_GSEANotificationLabel;
			state = bubbleMapNotificationLastState;
		}

		// Errors and warnings always replace the text and colour. Example on one tab: after an
		// error, LAUNCH_ANALYSIS_OK is shown on the message colour. A second LAUNCH_ANALYSIS_OK
		// then finds the stored level at message and clears the label.
		if (level == GuiConstants.NOTIFICATION_ERROR) {
			label_to_write.setText(translated_message);
			label_to_write.setBackground(GuiConstants.NOTIFICATION_ERROR_BGCOLOR);

		} else if (level == GuiConstants.NOTIFICATION_WARNING) {
			label_to_write.setText(translated_message);
			label_to_write.setBackground(GuiConstants.NOTIFICATION_WARNING_BGCOLOR);

		} else if (level == GuiConstants.NOTIFICATION_MESSAGE) {
			// After an error or a warning the message is displayed, otherwise the label is cleared
			if (state == GuiConstants.NOTIFICATION_ERROR || state == GuiConstants.NOTIFICATION_WARNING) {
				label_to_write.setText(translated_message);
				label_to_write.setBackground(GuiConstants.NOTIFICATION_MESSAGE_BGCOLOR);
			} else {
				label_to_write.setText("");
				label_to_write.setBackground(null);
			}
		} else { // Other levels only reset the background
			label_to_write.setBackground(null);
		}

		// Save notification level
		if (module == GuiConstants.GENESIGN_MODULE) {
			// The level is stored for the next call. For a module code other than the two named
			// ones, the BubbleMap label was written but no level is stored.
			geneSignNotificationLastState = level;
		} else if (module == GuiConstants.BUBBLEMAP_MODULE) {
			bubbleMapNotificationLastState = level;
		}
		// Every notification is logged with its translation and key, including ones that only
		// cleared the label.
		LogManager.log("GUI client : " + translated_message + " (" + message + ")", exception);
	}

	/**
	 * Open the user preference frame
	 */
	private void openUserPreferencesFrame() {
		// A new preferences frame is created on every request.
		PreferencesFrame frame = new PreferencesFrame();
		frame.setVisible(true);
	}

	/**
	 * Open the about frame
	 */
	private void openAboutFrame() {
		// The About frame is created once and reused; later requests only make it visible again.
		if (aboutFrame == null) {
			aboutFrame = new AboutFrame();
		}
		aboutFrame.setVisible(true);
	}

	/**
	 * Open a Text frame to display the content of log file
	 */
	private void openLogFile() {
		// The log file is read again on each request into one reused TextFrame. Failures to open
		// it are only logged.
		File log_file = LogManager.getLogFile();
		System.out.println("BubbleGumLaunchFrame.openLogFile() : log_file = " + log_file);
		try {
			if (textFrame == null) {
				textFrame = new TextFrame();
			}
			textFrame.loadText(log_file);

		} catch (FileNotFoundException e) {
			LogManager.log("GUI client : Log file cannot be opened" + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			LogManager.log("GUI client : Log file cannot be opened" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Save the active log file in the selected location
	 */
	private void saveLogFile() {

		// The SaveFolder preference sets the starting directory, but unlike the load choosers this
		// method does not update it.
		String current_folder = PreferenceManager.getPreference("SaveFolder");
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		FileNameExtensionFilter filter = new FileNameExtensionFilter("TXT format file", "txt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this); // open save dialog
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Create output file as a File object
			File out_file = new File(chooser.getSelectedFile().getAbsolutePath());

			// File already exist
			if (out_file.exists()) {
				// An existing regular file needs explicit confirmation before it is replaced. An
				// existing path that is not a file, such as a directory, is refused with an error
				// dialog.
				if (out_file.isFile()) {
					Object[] options = { "Yes", "No", "Cancel" };
					// The default button is Cancel. Index 0 (Yes) deletes the file before copying;
					// No, Cancel and closing the dialog (-1) keep it and return.
					int option = JOptionPane.showOptionDialog(this, "The chosen file already exists." + "\n\n" + "Do you want to overwrite it?"
							+ "\n\n", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
					if (option != JOptionPane.YES_OPTION) {
						return;
					} else {
						out_file.delete();
					}
				} else {
					JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// When LogManager has no log file, nothing is written and no message appears. Copy
			// failures are only logged.
			File log_file = LogManager.getLogFile();
			if (log_file != null) {
				try {
					FileUtils.copyFile(log_file, out_file);
				} catch (IOException e) {
					LogManager.log("GUI client : Log file cannot be saved" + e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Thread performing the gene sign analysis. Fill an instance of SampleManager, and an instance of the analysis method. This class is also used
	 * to control the analysis.
	 */
	public class SignatureAnalysisTask extends SwingWorker<Void, Void> implements GeneSignEventListener {

		/**
		 * progressSlice is the share of 100 given to one test set, and progressCurrent is the
		 * progress reached by the finished sets. receiveEvent combines the two into an overall
		 * value.
		 */
		ProgressBarFrame progressBarFrame;
		int progressSlice;
		int progressCurrent;
		/**
		 * The analysis currently executing. receiveEvent matches events against it by identity,
		 * and cancel forwards to it.
		 */
		GeneSignAnalysis analysis;
		/**
		 * Taken from sampleManager when the task starts. A later GCT selection replaces the field
		 * but does not change the object this task works on.
		 */
		SampleManager taskSampleManager;

		/**
		 * Runs off the event thread. It validates the input, builds one test set and one reference
		 * set per analysis, then runs them in order and adds each result panel to
		 * geneSignResultFrame. Any validation or analysis failure writes an error notification and
		 * returns; results of sets that already finished stay in the result frame.
		 */
		@Override
		protected Void doInBackground() throws Exception {

			// Duplicate sample manager for the analysis
			taskSampleManager = (sampleManager == null) ? null : sampleManager.clone();

			// Prepare data
			if (taskSampleManager == null || taskSampleManager.areDataReady() == false) {
				// If no GCT has been chosen yet, or the data is not ready, the task stops before
				// any progress window appears.
				fillNotification("LAUNCH_ANALYSIS_NO_DATA", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
				return null;
			} else {
				// Linear probe values are computed on taskSampleManager from the log2 checkbox
				// before any analysis runs.
				taskSampleManager.computeProbeLinearValues(chckbx_dataAreLogged.isSelected());
			}

			// Check select sign classes
			if (BubbleGumLaunchFrame.this.list_SelectedPopulations.getModel().getSize() <= 0) {
				fillNotification("LAUNCH_ANALYSIS_NO_SIGNATURE_CLASS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
				return null;
			}

			// Read preference properties for user available core number and permutation number
			int max_cpu_cores;
			try {
				// A missing or non-numeric MaxCPUCores preference falls back to the number of
				// available processors; Integer.parseInt(null) also throws NumberFormatException.
				max_cpu_cores = Integer.parseInt(PreferenceManager.getPreference("MaxCPUCores"));
			} catch (Exception e) {
				max_cpu_cores = Runtime.getRuntime().availableProcessors();
			}

			int permutation_number;
			try {
				// A missing or non-numeric PermutationNumber preference falls back to
				// Constants.DEFAULT_PERMUTATION_NUMBER.
				permutation_number = Integer.parseInt(PreferenceManager.getPreference("PermutationNumber"));
			} catch (Exception e) {
				permutation_number = Constants.DEFAULT_PERMUTATION_NUMBER;
			}

			// Get the FDR control method
			String control = (String) comboBox_FDRControlMethod.getSelectedItem();
			boolean correlation_for_fdr_control;
			// Any other text, including a null selection, falls back to no correlation.
			if ("Benjamini–Hochberg (no correlation)".equals(control)) {
				correlation_for_fdr_control = false;
			} else if ("Benjamini–Yekutieli (correlation)".equals(control)) {
				correlation_for_fdr_control = true;
			} else {
				correlation_for_fdr_control = false;
			}

			// Check method selection and parameter
			int selected_method_index = comboBox_AnalysisMethod.getSelectedIndex();
			// getItemAt(-1) returns null, and index 0 gives the empty entry. Both are rejected by
			// the index check below, which comes after the permutation warning.
			String selected_method = comboBox_AnalysisMethod.getItemAt(selected_method_index);

			// check number of permutation
			if (!"Min(test)/Max(ref)".equals(selected_method)) {
				// Every method except Min(test)/Max(ref) receives the permutation number, so a
				// value under 1000 triggers a modal warning. The warning blocks this worker until
				// it is dismissed but does not stop the analysis.
				if (permutation_number < 1000) {
					JOptionPane.showMessageDialog(
							comboBox_AnalysisMethod,
							"You choose a number of permutation that seems low (" + permutation_number + ")\n\n"
									+ "Such low number may impact drastically the quality of the result and the risk of wrong detection.\n\n"
									+ "It is advise to use at least " + 1000
									+ " permutations to improve statistics robustness.\n\n",

							"Low permutation number", JOptionPane.WARNING_MESSAGE);
				}
			}

			if (selected_method_index > 0 && selected_method_index < comboBox_AnalysisMethod.getItemCount()) {

				ArrayList<String[]> selected_classes_sets = new ArrayList<String[]>();
				ArrayList<String[]> reference_classes_sets = new ArrayList<String[]>();

				// If chckbxConsiderAsSinglePopulation is selected, one geneSignAnalysis is created
				// for the whole population signature. No need to create chunks or individual description
				if (chckbxConsiderAsSinglePopulation.isSelected()) {
					// One test set holding every selected class, with the reference list as it
					// currently stands. For example, selected {A, B} and reference {C, D} give a
					// single analysis of A+B against C+D.
					selected_classes_sets.add(getAllElement(list_SelectedPopulations).clone());
					reference_classes_sets.add(getAllElement(list_ReferencePopulations).clone());
				}
				// Else a geneSignAnalysis has to be created and launched independently for each selected class
				// An array containing one class is created for each selected population
				// The reference classes is adjusted to exclude selected classes
				else {
					// Each selected class becomes its own one-element test set, paired with a
					// reference set built according to the radio choice.
					DefaultListModel<String> model = (DefaultListModel<String>) list_SelectedPopulations.getModel();
					// A snapshot of all selected classes, used to add the other selected classes
					// to each reference set.
					String[] selected_classes = getAllElement(list_SelectedPopulations).clone();
					for (int i = 0; i < model.getSize(); i++) {
						String[] test_class = new String[1];
						test_class[0] = model.getElementAt(i);
						selected_classes_sets.add(test_class);

						if (rdbtn_AllRemainingPopulations.isSelected()) {
							// The reference population list is adjusted to exclude the population to test
							String[] reference_classes = getAllElement(list_ReferencePopulations).clone();

							// Reference for one class under All remaining classes is the reference
							// list followed by the other selected classes. Example: with reference
							// {C, D} and selected {A, B}, testing A gives {C, D, B} and testing B
							// gives {C, D, A}. The length assumes the tested class appears once in
							// the selected list, which addElement's duplicate check maintains.
							String[] final_reference_classes = new String[(reference_classes.length + selected_classes.length - 1)];
							for (int j = 0; j < reference_classes.length; j++) {
								final_reference_classes[j] = reference_classes[j];
							}
							int count_added = 0;
							for (int j = 0; j < selected_classes.length; j++) {
								if (!selected_classes[j].equals(test_class[0])) {
									final_reference_classes[count_added + reference_classes.length] = selected_classes[j];
									count_added++;
								}
							}
							reference_classes_sets.add(final_reference_classes);

						} else if (rdbtn_SelectReferencePopulation.isSelected()) {

							// The reference list is the customized populations chosen by user
							// Here the other selected classes are not added: each class is tested
							// against the customized list only.
							reference_classes_sets.add(getAllElement(list_ReferencePopulations).clone());

						} else {
							// This can never happen
							LogManager
									.log("BubbleGumLaunchFrame.SignatureAnalysisTask.doInBackground() : Error : No reference radio button is selected");
							return null;
						}
					}
				}
				// The threshold texts and the log2 flag are read once here, so edits made while
				// the task runs do not affect later sets.
				String fold_change_txt = txt_FoldChange.getText();
				String fdr_threshold_txt = txt_FDRThreshold.getText();
				String pval_threshold_txt = txt_PvalThreshold.getText();
				boolean data_are_logged = chckbx_dataAreLogged.isSelected();

				for (int i = 0; i < reference_classes_sets.size(); i++) {
					// All reference sets are checked before any analysis starts. An empty
					// reference, for instance an empty customized list, fails the whole run with
					// no partial results.
					if (reference_classes_sets.get(i) == null || reference_classes_sets.get(i).length == 0) {
						fillNotification("LAUNCH_ANALYSIS_NO_REFERENCE_SIGNATURE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
						return null;
					}
				}

				// Create and launch a progression bar for the analysis
				progressBarFrame = new ProgressBarFrame("GeneSign analysis", this);
				// Created only after validation has passed, so the early returns above leave no
				// window for done() to hide.
				progressBarFrame.setVisible(true);
				// Each set gets an equal integer share: with 3 sets the slice is (int)(100.0 / 3)
				// = 33.
				this.progressSlice = (int) (100.0 / selected_classes_sets.size());
				this.progressCurrent = 0;

				// Subscribe to events concerning this task
				GeneSignEventHandler.getHandler().register(this);

				// isCancelled is checked only between sets, before the next analysis is built.
				for (int i = 0; i < selected_classes_sets.size() && !isCancelled(); i++) {

					// Min(test)/Max(ref) needs only the fold change. It receives no permutation
					// count, CPU count or FDR settings, and sets no description on the progress
					// window.
					if ("Min(test)/Max(ref)".equals(selected_method)) {

						// check that fold change has been set
						if (fold_change_txt == null || fold_change_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MAX_MIN_METHOD_MISSING_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;
						} else {
							try {
								// Double.valueOf accepts forms such as "2", "2.5" or "1e1". Other
								// text ends in the NumberFormatException branch with a
								// method-specific message.
								double fold_change = Double.valueOf(fold_change_txt);

								analysis = new MaxMinAnalysis(taskSampleManager, selected_classes_sets.get(i), reference_classes_sets.get(i),
										data_are_logged, fold_change);

								// Each set writes LAUNCH_ANALYSIS_OK before executing. By the
								// notification rules, this shows text only if the label last
								// showed an error or a warning.
								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								GeneSignAnalysisResult result = analysis.execute();

								// A null result adds nothing. Otherwise the panel joins the shared
								// result frame, which is made visible on the first result and
								// stays visible for the rest.
								if (result != null) {
									// Display analysis result in popup window
									MaxMinAnalysisResultPanel result_panel = new MaxMinAnalysisResultPanel((MaxMinAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MAX_MIN_METHOD_BAD_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							} catch (Exception e) {
								e.printStackTrace();
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}

						}

					} else if ("Wilcoxon".equals(selected_method)) {

						// check that FDR threshold has been set
						if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_WILCOXON_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else { // FDR threshold has been set

							try {
								// The FDR threshold is the only user parameter for this method;
								// this constructor takes it before the log2 flag.
								double fdr_threshold = Double.valueOf(fdr_threshold_txt);
								analysis = new WilcoxonAnalysis(taskSampleManager, selected_classes_sets.get(i), reference_classes_sets.get(i),
										fdr_threshold, data_are_logged);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									WilcoxonAnalysisResultPanel result_panel = new WilcoxonAnalysisResultPanel((WilcoxonAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}
							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_WILCOXON_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							} catch (Exception e) {
								e.printStackTrace();
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}

						}

					} else if ("Mean(test)/Mean(ref)".equals(selected_method)) {

						// check that parameter is set
						if (comboBox_ParamType.getSelectedIndex() == 0 && (fold_change_txt == null || fold_change_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MEAN_METHOD_MISSING_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (comboBox_ParamType.getSelectedIndex() == 1 && (pval_threshold_txt == null || pval_threshold_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MEAN_METHOD_MISSING_PVALUE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MEAN_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else {
							try {
								// Checks run in this order: missing fold change when the parameter
								// type is fold change, missing p-value when it is p-value, then
								// missing FDR. After that, fold change defaults to 1.0 and the
								// p-value to Constants.NO_PVALUE when their fields are empty,
								// which addAnalysisMethodAttributes ensures for the type not
								// chosen.
								double fold_change = 1.0;
								if (fold_change_txt != null && !fold_change_txt.isEmpty()) {
									fold_change = Double.valueOf(fold_change_txt);
								}

								double pval_threshold = Constants.NO_PVALUE;
								if (pval_threshold_txt != null && !pval_threshold_txt.isEmpty()) {
									pval_threshold = Double.valueOf(pval_threshold_txt);
								}

								// The FDR text is non-empty here but may still fail to parse; the
								// NumberFormatException branch reports that case.
								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new MeanAnalysis(taskSampleManager, selected_classes_sets.get(i), reference_classes_sets.get(i),
										data_are_logged, fold_change, pval_threshold, fdr_threshold, max_cpu_cores, permutation_number,
										correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								// The analysis's own description is shown in the progress window
								// while it runs.
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									MeanAnalysisResultPanel result_panel = new MeanAnalysisResultPanel((MeanAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MEAN_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							} catch (Exception e) {
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}

					} else if ("Median(test)/Median(ref)".equals(selected_method)) {

						// check that parameter is set
						if (comboBox_ParamType.getSelectedIndex() == 0 && (fold_change_txt == null || fold_change_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MEDIAN_METHOD_MISSING_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (comboBox_ParamType.getSelectedIndex() == 1 && (pval_threshold_txt == null || pval_threshold_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MEDIAN_METHOD_MISSING_PVALUE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MEDIAN_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else {
							try {
								// Same parameter handling as the Mean branch, feeding
								// MedianAnalysis and its result panel.
								double fold_change = 1.0;
								if (fold_change_txt != null && !fold_change_txt.isEmpty()) {
									fold_change = Double.valueOf(fold_change_txt);
								}

								double pval_threshold = Constants.NO_PVALUE;
								if (pval_threshold_txt != null && !pval_threshold_txt.isEmpty()) {
									pval_threshold = Double.valueOf(pval_threshold_txt);
								}

								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new MedianAnalysis(taskSampleManager, selected_classes_sets.get(i), reference_classes_sets.get(i),
										data_are_logged, fold_change, pval_threshold, fdr_threshold, max_cpu_cores, permutation_number,
										correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									MedianAnalysisResultPanel result_panel = new MedianAnalysisResultPanel((MedianAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MEDIAN_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;

							} catch (Exception e) {
								e.printStackTrace();
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}
					}

					else if ("Minimal pairwise (Mean(test)/Mean(ref))".equals(selected_method)) {
						// check that parameter is set
						if (comboBox_ParamType.getSelectedIndex() == 0 && (fold_change_txt == null || fold_change_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEAN_METHOD_MISSING_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (comboBox_ParamType.getSelectedIndex() == 1 && (pval_threshold_txt == null || pval_threshold_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEAN_METHOD_MISSING_PVALUE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEAN_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else {
							try {

								// Same parameter handling as the Mean branch; only the analysis
								// and result panel types differ.
								double fold_change = 1.0;
								if (fold_change_txt != null && !fold_change_txt.isEmpty()) {
									fold_change = Double.valueOf(fold_change_txt);
								}

								double pval_threshold = Constants.NO_PVALUE;
								if (pval_threshold_txt != null && !pval_threshold_txt.isEmpty()) {
									pval_threshold = Double.valueOf(pval_threshold_txt);
								}

								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new MinimalMeanAnalysis(taskSampleManager, selected_classes_sets.get(i), reference_classes_sets.get(i),
										data_are_logged, fold_change, pval_threshold, fdr_threshold, max_cpu_cores, permutation_number,
										correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									MinimalMeanAnalysisResultPanel result_panel = new MinimalMeanAnalysisResultPanel(
											(MinimalMeanAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEAN_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;

							} catch (Exception e) {
								e.printStackTrace();
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}

					} else if ("Minimal pairwise (Median(test)/Median(ref))".equals(selected_method)) {

						// check that parameter is set
						if (comboBox_ParamType.getSelectedIndex() == 0 && (fold_change_txt == null || fold_change_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEDIAN_METHOD_MISSING_FOLDCHANGE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (comboBox_ParamType.getSelectedIndex() == 1 && (pval_threshold_txt == null || pval_threshold_txt.isEmpty())) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEDIAN_METHOD_MISSING_PVALUE", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEDIAN_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else {
							try {
								// Same parameter handling as the Mean branch, feeding
								// MinimalMedianAnalysis.
								double fold_change = 1.0;
								if (fold_change_txt != null && !fold_change_txt.isEmpty()) {
									fold_change = Double.valueOf(fold_change_txt);
								}

								double pval_threshold = Constants.NO_PVALUE;
								if (pval_threshold_txt != null && !pval_threshold_txt.isEmpty()) {
									pval_threshold = Double.valueOf(pval_threshold_txt);
								}

								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new MinimalMedianAnalysis(taskSampleManager, selected_classes_sets.get(i),
										reference_classes_sets.get(i), data_are_logged, fold_change, pval_threshold, fdr_threshold, max_cpu_cores,
										permutation_number, correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									MinimalMedianAnalysisResultPanel result_panel = new MinimalMedianAnalysisResultPanel(
											(MinimalMedianAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MINIMAL_MEDIAN_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;

							} catch (Exception e) {
								e.printStackTrace();
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}
					}

					else if ("Signal To Noise".equals(selected_method)) {

						// check that FDR has been checked
						if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_SIGNAL_TO_NOISE_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;

						} else {
							try {
								// no statistic threshold, pval_threshold = -1 => to discard this threshold
								double statistic_value_threshold = 0;
								double pval_threshold = Constants.NO_PVALUE;
								// Only the FDR threshold comes from the form; this method reads
								// neither the fold-change field nor the p-value field.
								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new SignalToNoiseAnalysis(taskSampleManager, selected_classes_sets.get(i),
										reference_classes_sets.get(i), data_are_logged, statistic_value_threshold, pval_threshold, fdr_threshold,
										max_cpu_cores, permutation_number, correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									SignalToNoiseAnalysisResultPanel result_panel = new SignalToNoiseAnalysisResultPanel(
											(SignalToNoiseAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_SIGNAL_TO_NOISE_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							} catch (Exception e) {
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}

					} else if ("Minimal (pairwise [Signal To Noise])".equals(selected_method)) {
						// check that FDR has been checked
						if (fdr_threshold_txt == null || fdr_threshold_txt.isEmpty()) {
							fillNotification("LAUNCH_ANALYSIS_MINIMAL_SIGNAL_TO_NOISE_METHOD_MISSING_MAXFDR", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
							return null;
						} else {
							try {
								// no statistic threshold, pval_threshold = -1 => to discard this threshold
								double statistic_value_threshold = 0;
								double pval_threshold = Constants.NO_PVALUE;
								// As in the Signal To Noise branch, only the FDR threshold comes
								// from the form.
								double fdr_threshold = Double.valueOf(fdr_threshold_txt);

								analysis = new MinimalSignalToNoiseAnalysis(taskSampleManager, selected_classes_sets.get(i),
										reference_classes_sets.get(i), data_are_logged, statistic_value_threshold, pval_threshold, fdr_threshold,
										max_cpu_cores, permutation_number, correlation_for_fdr_control);

								fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);
								progressBarFrame.setDescription(analysis.getDescription());
								GeneSignAnalysisResult result = analysis.execute();

								if (result != null) {
									// Display analysis result in popup window
									MinimalSignalToNoiseAnalysisResultPanel result_panel = new MinimalSignalToNoiseAnalysisResultPanel(
											(MinimalSignalToNoiseAnalysisResult) result);
									geneSignResultFrame.addNewResult(result_panel);
									if (!geneSignResultFrame.isVisible()) {
										geneSignResultFrame.setVisible(true);
									}
								}

							} catch (NumberFormatException e) {
								fillNotification("LAUNCH_ANALYSIS_MINIMAL_SIGNAL_TO_NOISE_METHOD_BAD_PARAMETER", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							} catch (Exception e) {
								fillNotification("LAUNCH_ANALYSIS_ERROR_DURING_ANALYSIS", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE, e);
								return null;
							}
						}
					}
					// After set i, progress is the rounded-down share of finished sets: with 3
					// sets it becomes 33, 66 and then 100. This replaces any event-based value
					// from the set just finished.
					this.progressCurrent = (int) (100.0 * (i + 1) / selected_classes_sets.size());
					progressBarFrame.setProgress(this.progressCurrent);
				}
				// By the time of this final message, the per-set messages have already stored the
				// message level, so this call normally clears the label.
				fillNotification("LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.GENESIGN_MODULE);

			} else {
				// A missing method (index 0) is reported only here, after the data and class
				// checks have passed.
				fillNotification("LAUNCH_ANALYSIS_NO_SELECTED_METHOD", GuiConstants.NOTIFICATION_ERROR, GuiConstants.GENESIGN_MODULE);
				return null;
			}
			return null;
		}

		/**
		 * Cancels the running analysis first, then the worker, allowing it to be interrupted.
		 */
		public void cancel() {
			analysis.cancel();
			super.cancel(true);
		}

		@Override
		public void receiveEvent(GeneSignEvent event) {
			// Event type 0 carries a progress value
			if (event.getDestination() == analysis && event.getType() == 0) {
				// Maps the analysis's 0 to 100 progress into the current set's slice. With 3 sets,
				// the second set (progressCurrent 33) at 50 gives 33 + (int)(33 * 50 / 100.0) =
				// 49. The largest value, 66 + 33 = 99 for the last of three sets, stays within
				// SwingWorker's 0 to 100 progress range. Events for other objects or other types
				// are ignored.
				int sub_progress = event.getValue();
				int total_progress = this.progressCurrent + (int) (this.progressSlice * sub_progress / 100.0);
				setProgress(total_progress);
				progressBarFrame.setProgress(total_progress);
			}
		}

		/**
		 * Runs on the event thread after doInBackground ends, whether normally, through an early
		 * return or after cancellation. It hides the progress window if one was created and always
		 * unregisters the listener.
		 */
		@Override
		public void done() {
			if (progressBarFrame != null) {
				progressBarFrame.setVisible(false);
				progressBarFrame = null;
			}
			// Stop receiving events from this object
			GeneSignEventHandler.getHandler().unregister(this);
		}
	}

	/**
	 * Thread performing the BubbleMap analysis. Builds the GSEA options from the user input, launches the analysis set and displays its result.
	 * This class is also used to control the analysis.
	 */
	public class GSEAAnalysisTask extends SwingWorker<Void, Void> implements GeneSignEventListener {

		/**
		 * analysisSet is assigned once the options validate. receiveEvent matches events against
		 * it by identity.
		 */
		ProgressBarFrame progressBarFrame;
		private BubbleMapAnalysisSet analysisSet;

		/**
		 * Checks the analysis name, builds the GSEA option Properties from the form and creates a
		 * BubbleMapAnalysisSet, then runs it. On success it exports the set to XML under the home
		 * directory and shows its result panel. Validation failures write an error to the
		 * BubbleMap label and return.
		 */
		@Override
		protected Void doInBackground() throws Exception {

			String analysis_name = textField_Myanalysis.getText();
			if (analysis_name == null || analysis_name.isEmpty()) {
				fillNotification("GSEA_OPTION_ERROR_NAME", GuiConstants.NOTIFICATION_ERROR, GuiConstants.BUBBLEMAP_MODULE);
				return null;
			}

			// Create and launch a progression bar for the analysis
			progressBarFrame = new ProgressBarFrame("BubbleMap analysis", this);
			// Unlike the signature task, this task shows the progress window and registers for
			// events before the option checks. A validation failure therefore still shows the
			// window until done() hides it.
			progressBarFrame.setVisible(true);

			// Subscribe to events concerning this task
			GeneSignEventHandler.getHandler().register(this);

			// build properties object with user defined input
			Properties properties = new Properties();
			// Keys are the option names with their leading dash. Each value is the field text or
			// the selected combo item after its check, and the first failing check stops the
			// build.
			try {
				// Get all the required values
				checkOptionOK("Expression dataset", textField_GSEA_GCTFilePath.getText());
				// Each file path goes through the dash check first; an empty path passes it and is
				// then reported as not filled by checkStringValue.
				properties.put("-res", checkStringValue(textField_GSEA_GCTFilePath.getText(), "Expression dataset"));

				checkOptionOK("Phenotype labels", textField_GSEA_CLSFilePath.getText());
				properties.put("-cls", checkStringValue(textField_GSEA_CLSFilePath.getText(), "Phenotype labels"));

				checkOptionOK("Gene sets database", textField_GSEA_GMTFilePath.getText());
				properties.put("-gmx", checkStringValue(textField_GSEA_GMTFilePath.getText(), "Gene sets database"));

				checkOptionOK("CHIP file", textField_GSEA_CHIPFilePath.getText());
				properties.put("-chip", checkStringValue(textField_GSEA_CHIPFilePath.getText(), "CHIP file"));

				// The permutation count is only checked to be non-empty, not parsed, unlike the
				// two set-size limits below.
				properties.put("-nperm", checkStringValue(textField_NumberOfPermutation.getText(), "Permutation number"));

				properties.put("-collapse", checkStringValue(((String) comboBox_CollapseDatasetToGeneSymbol.getSelectedItem()),
						"Collapse dataset to gene symbols"));

				properties.put("-permute", checkStringValue((String) comboBox_PermutationType.getSelectedItem(), "Permutation type"));

				// -set_max and -set_min must parse as int; the values stay text in the Properties.
				properties.put("-set_max", checkIntValue(textField_MaxSize.getText(), "Max size"));

				properties.put("-set_min", checkIntValue(textField_MinSize.getText(), "Min size"));

				properties.put("-scoring_scheme", checkStringValue((String) comboBox_EnrichmentStatistic.getSelectedItem(), "Enrichment statistic"));

				properties.put("-metric", checkStringValue((String) comboBox_MetricForRankingGenes.getSelectedItem(), "Metric for ranking genes"));

				properties.put("-sort", checkStringValue((String) comboBox_GeneListSortingMode.getSelectedItem(), "Gene list sorting mode"));

				properties.put("-order", checkStringValue((String) comboBox_GeneListOrderingMode.getSelectedItem(), "Gene list ordering mode"));

				properties.put("-mode", checkStringValue((String) comboBox_CollapsingMode.getSelectedItem(), "Collapsing mode for probe sets"));

				properties.put("-norm", checkStringValue((String) comboBox_NormalizationMode.getSelectedItem(), "Normalization mode"));

				properties.put("-rnd_type", checkStringValue((String) comboBox_RandomizationMode.getSelectedItem(), "Randomization mode"));

				// The only option run through checkBooleanValue; the other true/false combos are
				// only checked to be non-empty.
				properties.put("-include_only_symbols",
						checkBooleanValue((String) comboBox_OmitFeatureWithNoMatch.getSelectedItem(), "Omit feature with no symbol match"));

				properties.put("-median", checkStringValue((String) comboBox_MedianForClassMetrics.getSelectedItem(), "Median class for metrics"));

				properties.put("-rnd_seed", checkStringValue((String) comboBox_SeedForPermutation.getSelectedItem(), "Seed for permutation"));

			} catch (BubbleGumException gse) {
				// Validation errors are logged with the exception and shown as a translated error
				// on the BubbleMap tab.
				LogManager.log("LaunchFrame.launchGSEAAnalysis(): " + gse.getLocalizedMessage(), gse);
				fillNotification(gse.getLocalMessage(), GuiConstants.NOTIFICATION_ERROR, GuiConstants.BUBBLEMAP_MODULE, gse);
				return null;
			}

			// build the analysis set instance
			try {
				// The analysis name is checked again here and passed together with the properties.
				// A constructor failure is reported in the same way as a validation error.
				this.analysisSet = new BubbleMapAnalysisSet(properties, checkStringValue(textField_Myanalysis.getText(), "Analysis name"));
			
			} catch (BubbleGumException gse) {
				gse.printStackTrace();
				fillNotification(gse.getLocalMessage(), GuiConstants.NOTIFICATION_ERROR, GuiConstants.BUBBLEMAP_MODULE, gse);
				return null;
			}

			// Launch analysis
			fillNotification("GSEA_LAUNCH_ANALYSIS_OK", GuiConstants.NOTIFICATION_MESSAGE, GuiConstants.BUBBLEMAP_MODULE);
			LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Launching analysis....");

			boolean analysis_ok;
			try {
				// A false result, an exception and a cancel all skip the export and the display. An
				// exception also opens an error dialog with no parent window.
				analysis_ok = this.analysisSet.executeCombinedAnalysis();
				
			} catch (BubbleGumException bge) {
				// A BubbleGumException counts as a failed run. The dialog blocks this worker until
				// it is closed.
				analysis_ok = false;				
				JOptionPane.showMessageDialog(null, "An error occured during the '" + analysis_name + "' analysis:\n\n" + bge.getMessage() + "\n",
						"Analsyis error", JOptionPane.ERROR_MESSAGE);
			}

			// Export and display need both a true result and no cancellation.
			if (analysis_ok && !isCancelled()) {

				LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Analysis ended normally : Exporting it to XML");

				// export to XML in user bubblegum home directory
				String home = System.getProperty("user.home");
				// The XML goes to the .bubblegum folder under user.home, created with mkdir if it
				// is missing. When user.home is not an existing directory, the export is skipped
				// and only logged, but the result is still displayed.
				File file = new File(home);

				if (file.exists() && file.isDirectory()) {
					LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : |-- Exporting Analysis to XML....");

					// Export to it
					file = new File(file, ".bubblegum");
					if (!file.exists()) {
						file.mkdir();
					}
					// Spaces in the analysis name become underscores, and any existing file with
					// that name is deleted first. For example, "My analysis" is written as
					// My_analysis_server.xml.
					File xml_File = new File(file, this.analysisSet.getAnalysisName().replaceAll(" ", "_") + "_server.xml");
					if (xml_File.exists()) {
						xml_File.delete();
					}
					this.analysisSet.toXMLFile(xml_File);

					LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : |-- Export done.");

				} else {
					LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Error : Unable to locate home directory" + home);

				}

				LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Analysis done. Displaying result....");

				try {
					// Display analysis result in popup window
					BubbleMapResultPanel result_panel = new BubbleMapResultPanel(this.analysisSet, new ArrayList<>(), new ArrayList<>());
					// The panel is built with two empty lists, and the result frame is made
					// visible on every success. A display error is logged and ends the task.
					gseaResultFrame.addNewResult(result_panel);
					gseaResultFrame.setVisible(true);
				} catch (Exception e) {
					LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Exception during result display :"
							+ e.getLocalizedMessage(), e);
					return null;
				}

				LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Result Displayed.");
			} else {
				LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : Analysis returned error signal.");
			}

			LogManager.log("BubbleGumLaunchFrame.GSEAAnalysisTask.doInBackground() : |-- Task finished");

			return null;
		}

		/**
		 * Cancels the worker first, then the analysis set.
		 */
		public void cancel() {
			super.cancel(true);
			this.analysisSet.cancel();
		}

		/**
		 * Forwards the analysis set's progress value directly, without slicing, since each task
		 * runs one analysis set.
		 */
		@Override
		public void receiveEvent(GeneSignEvent event) {
			// Event type 0 carries a progress value
			if (event.getDestination() == this.analysisSet && event.getType() == 0) {
				setProgress(event.getValue());
				progressBarFrame.setProgress(event.getValue());
			}
		}

		/**
		 * Same cleanup as the signature task: hide the progress window if one exists and
		 * unregister from event delivery.
		 */
		@Override
		public void done() {
			if (progressBarFrame != null) {
				progressBarFrame.setVisible(false);
				progressBarFrame = null;
			}
			// Stop receiving events from this object
			GeneSignEventHandler.getHandler().unregister(this);
		}
	}

}
