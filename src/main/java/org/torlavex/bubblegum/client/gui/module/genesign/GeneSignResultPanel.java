/*
 * Abstract Swing panel that shows one gene-signature analysis result. The left column shows its
 * read-only metadata; the right column holds a tabbed pane with a "Table" tab and a "Heatmap" tab.
 * Subclasses fill the table through fillResultTable and put a GeneSignHeatmapPanel into the
 * heatmap scroll pane. Every heatmap control reads that viewport view and casts it, so the view
 * must be in place before those controls are used. The analysisResult object and geneFilterText
 * are shared state: renaming, cart actions, export and passFilter all go through them, and the
 * gene filter field updates the text before it asks for the table to be rebuilt.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.torlavex.bubblegum.client.gui.module.genesign.cart.CartManager;
import org.torlavex.bubblegum.client.gui.notification.TranslationManager;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Concrete subclasses supply fillResultTable and the contents of the two result scroll panes; the
 * constructor only builds the surrounding controls.
 */
public abstract class GeneSignResultPanel extends JPanel {
	private static final long serialVersionUID = -2802211428552778973L;
	
	/**
	 * Zoom In multiplies each axis by this factor and Zoom Out divides by it, so two clicks double
	 * or halve the zoom, e.g. 1.0 becomes 1.414 and then 2.0.
	 */
	private final static float ZOOM_FACTOR = (float) Math.sqrt(2);

	/**
	 * Left for subclasses: the constructor places this pane in the Table tab but sets no view in
	 * it.
	 */
	protected JScrollPane scrollPane_ResultTable;
	protected JTable table_ResultTable;
	/**
	 * Its viewport view is cast to GeneSignHeatmapPanel by every heatmap listener, by
	 * fillZoomTextFields and by manageLabelOnHeatmap.
	 */
	protected JScrollPane scrollPane_ResultHeatMap;
	
	/**
	 * This same instance is renamed by changeAnalysisName, passed to CartManager and asked to
	 * export and filter.
	 */
	protected GeneSignAnalysisResult analysisResult;
	protected JTextField textField_AnalysisName;
	
	private JButton btn_ShowGeneLabel;
	private JButton btn_HideGeneLabel;
	private JTextField textField_FilterProbes;
	private JTextField txt_GeneFilter;
	/**
	 * Holds the last gene filter confirmed with Enter, not what is currently typed; an empty
	 * string means no filter, and exportResultTable then skips the whole-or-filtered question.
	 */
	protected String geneFilterText;
	private JTextField textField_ColumnZoom;
	private JTextField textField_RowZoom;
	
	/**
	 * @wbp.parser.constructor
	 */
	public GeneSignResultPanel(
			GeneSignAnalysisResult analysis_result) {
		analysisResult = analysis_result;

		setBounds(0, 0, 1000, 800);
		// Column 2 is held at exactly 150dlu, because its minimum and maximum are both 150dlu;
		// column 4 is at least 1050px and takes the extra width. Even rows hold components and odd
		// rows are gaps, which is why every constraint below uses an even row number.
		setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("150dlu", true), Sizes.constant("150dlu", true)), 0),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("max(1050px;pref):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
			new RowSpec[] {
				FormFactory.RELATED_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,}));
		
		JLabel lblAnalysisName = new JLabel("Analysis Name:");
		add(lblAnalysisName, "2, 4");
		
		JPanel panel_AnalysisName = new JPanel();
		add(panel_AnalysisName, "2, 6, fill, fill");
		panel_AnalysisName.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("max(100dlu;default):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,},
			new RowSpec[] {
				RowSpec.decode("min(50dlu;default)"),}));
		
	    // Not editable, so renaming goes through the Change button; that keeps the result object,
	    // this field and the frame tab title in step.
	    textField_AnalysisName = new JTextField();
	    panel_AnalysisName.add(textField_AnalysisName, "1, 1");
		textField_AnalysisName.setColumns(10);
		// The initial text comes from the default title, while the rename dialog starts from
		// getAnalysisTitle.
		textField_AnalysisName.setText(analysisResult.getAnalysisDefaultTitle());
		textField_AnalysisName.setEditable(false);
		
		JButton btn_ChangeAnalysisName = new JButton("Change");
		btn_ChangeAnalysisName.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	changeAnalysisName();
	        }
	    });
		panel_AnalysisName.add(btn_ChangeAnalysisName, "3, 1");
		
		JLabel lblGctSourceFile = new JLabel("GCT Source File :");
		add(lblGctSourceFile, "2, 8");
		
		JTextField textField_GCTSourceFile = new JTextField();
		textField_GCTSourceFile.setEditable(false);
		add(textField_GCTSourceFile, "2, 10, fill, default");
		textField_GCTSourceFile.setColumns(10);
		textField_GCTSourceFile.setText(analysisResult.getSourceFileGCT());
		
		JLabel lblClsSourceFile = new JLabel("CLS Source File :");
		add(lblClsSourceFile, "2, 12");
		
		JTextField textField_CLSSourceFile = new JTextField();
		textField_CLSSourceFile.setEditable(false);
		add(textField_CLSSourceFile, "2, 14, fill, default");
		textField_CLSSourceFile.setColumns(10);
		textField_CLSSourceFile.setText(analysisResult.getSourceFileCLS());
		
		JLabel lblTestClasses = new JLabel("Classes for signature generation :");
		add(lblTestClasses, "2, 16");
		
		JScrollPane scrollPane_TestClasses = new JScrollPane();
		add(scrollPane_TestClasses, "2, 18, fill, fill");
		
		JList<String> list_TestClasses = new JList<String>();
		// The list is filled once from the result and disabled, so it serves only as a display; an
		// empty array leaves it empty.
		list_TestClasses.setModel(new DefaultListModel<String>());
		String[] sign_classes = analysisResult.getSignatureClassList();
		for (int i = 0 ; i < sign_classes.length ; i++) {
			((DefaultListModel<String>) list_TestClasses.getModel()).addElement(sign_classes[i]);
		}
		list_TestClasses.setEnabled(false);
		scrollPane_TestClasses.setViewportView(list_TestClasses);
		
		JLabel lblReferenceClasses = new JLabel("Reference Classes :");
		add(lblReferenceClasses, "2, 20");
		
		JScrollPane scrollPane_ReferenceClasses = new JScrollPane();
		add(scrollPane_ReferenceClasses, "2, 22, fill, fill");
		
		JList<String> list_ReferenceClasses = new JList<String>();
		list_ReferenceClasses.setModel(new DefaultListModel<String>());
		String[] ref_classes = analysisResult.getReferenceClassList();
		for (int i = 0 ; i < ref_classes.length ; i++) {
			((DefaultListModel<String>) list_ReferenceClasses.getModel()).addElement(ref_classes[i]);
		}
		list_ReferenceClasses.setEnabled(false);
		scrollPane_ReferenceClasses.setViewportView(list_ReferenceClasses);
		
		JLabel lblAnalysisMethod = new JLabel("Analysis Method :");
		add(lblAnalysisMethod, "2, 24");
		
		// analysis_result is the same object stored in analysisResult.
		JTextField textField_AnalysisMethod = new JTextField(analysis_result.getAnalysisMethod());
		textField_AnalysisMethod.setEditable(false);
		add(textField_AnalysisMethod, "2, 26, fill, default");
		textField_AnalysisMethod.setColumns(10);
		
		JLabel lblParameters = new JLabel("Parameters :");
		add(lblParameters, "2, 28");
		
		JScrollPane scrollPane_Parameters = new JScrollPane();
		add(scrollPane_Parameters, "2, 30, fill, fill");
		
		JList<String> list_AnalysisParameters = new JList<String>();
		list_AnalysisParameters.setModel(new DefaultListModel<String>());
		ArrayList<String> params = analysisResult.getAnalysisParameters();
		for (int i = 0 ; i < params.size() ; i++) {
			((DefaultListModel<String>) list_AnalysisParameters.getModel()).addElement(params.get(i));
		}
		list_AnalysisParameters.setEnabled(false);
		scrollPane_Parameters.setViewportView(list_AnalysisParameters);
		
		JPanel panel_ButtonPanel1 = new JPanel();
		add(panel_ButtonPanel1, "2, 32, fill, fill");
		panel_ButtonPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// Spans column 4 from row 4 through row 32 (4 + 29 - 1), so the tabs run alongside the
		// whole metadata column.
		add(tabbedPane, "4, 4, 1, 29, fill, fill");
		
		JPanel panel_ResultTable = new JPanel();
		panel_ResultTable.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("max(1010px;pref):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
			new RowSpec[] {
					FormFactory.LINE_GAP_ROWSPEC,
					RowSpec.decode("default:grow"),
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,}));
		
		scrollPane_ResultTable = new JScrollPane();
		panel_ResultTable.add(scrollPane_ResultTable, "2,2,1,1, fill, fill");
				
		// Subclasses reach this table and scrollPane_ResultTable through the protected fields when
		// they rebuild the table.
		table_ResultTable = new JTable();	
		
		JPanel panel_ResultTableButtons = new JPanel();
		panel_ResultTable.add(panel_ResultTableButtons, "2,4,1,1, fill, fill");
		panel_ResultTableButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
				
		JButton btn_AddAnalysisToCart = new JButton("Add to cart");
		btn_AddAnalysisToCart.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        	addSignatureToCart();
		        }
		    }) ;
		panel_ResultTableButtons.add(btn_AddAnalysisToCart);
				
		JButton btn_RemoveAnalysisFromCart = new JButton("Remove from cart");
		btn_RemoveAnalysisFromCart.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        	removeSignatureFromCart();
		        }
		    }) ;
		panel_ResultTableButtons.add(btn_RemoveAnalysisFromCart);
		
		JButton btn_ExportAnalysis = new JButton("Export to text file");
		panel_ResultTableButtons.add(btn_ExportAnalysis);
		
		JLabel lblGeneFilter = new JLabel("Gene filter");
		panel_ResultTableButtons.add(lblGeneFilter);
		
		// Starts empty, so no filter is active until the user confirms one.
		geneFilterText = "";
		txt_GeneFilter = new JTextField(geneFilterText);
		// A JTextField action fires on Enter. The text is stored before fillResultTable runs so
		// that passFilter, called while the table is rebuilt, sees the new value.
		txt_GeneFilter.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	geneFilterText = txt_GeneFilter.getText();
	        	fillResultTable();
	        }
	    }) ;
		panel_ResultTableButtons.add(txt_GeneFilter);
		txt_GeneFilter.setColumns(10);
		
		btn_ExportAnalysis.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        	exportResultTable();
		        }
		    }) ;
		
		tabbedPane.addTab("Table", panel_ResultTable);
		
		JPanel panel_ResultHeatMap = new JPanel();
		panel_ResultHeatMap.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
			new RowSpec[] {
					FormFactory.LINE_GAP_ROWSPEC,
					RowSpec.decode("default:grow"),
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,}));
		
		scrollPane_ResultHeatMap = new JScrollPane();
		panel_ResultHeatMap.add(scrollPane_ResultHeatMap, "2,2,1,1, fill, fill");
		
		JPanel panel_ResultHeatMapButtons = new JPanel();
		panel_ResultHeatMap.add(panel_ResultHeatMapButtons, "2,4,1,1, fill, fill");
		panel_ResultHeatMapButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));
		
		JLabel lblFilterGenes = new JLabel("Filter genes:");
		panel_ResultHeatMapButtons.add(lblFilterGenes);
		
		textField_FilterProbes = new JTextField();
		// This probe filter is separate from the table's gene filter: the text goes straight to
		// the heatmap panel and geneFilterText is left unchanged.
		textField_FilterProbes.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
				GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
				
				panel.filterHeatmapRows(textField_FilterProbes.getText());
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(textField_FilterProbes);
		textField_FilterProbes.setColumns(10);
		
		JButton btn_ZoomIn = new JButton("Zoom In");
		// Scales both axes by the same factor and then rebuilds, so the heatmap keeps its aspect
		// ratio; the zoom text fields are not rewritten here.
		btn_ZoomIn.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
	        			
	        	float zoom_level_column = panel.getZoomLevelColumn();
	        	zoom_level_column *= ZOOM_FACTOR;
	        	panel.setZoomLevelColumn(zoom_level_column);
	        	
	        	float zoom_level_row = panel.getZoomLevelRow();
	        	zoom_level_row *= ZOOM_FACTOR;
	        	panel.setZoomLevelRow(zoom_level_row);
	        	
				panel.buildHeatmapTable();
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(btn_ZoomIn);
		
		JButton btn_ZoomOut = new JButton("Zoom Out");
		btn_ZoomOut.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
	        	
	        	float zoom_level_column = panel.getZoomLevelColumn();
	        	zoom_level_column /= ZOOM_FACTOR;
	        	// zoom * 50 <= 2 means zoom <= 0.04, the same floor the text fields enforce. A
	        	// step that would pass the floor is undone. Starting from 1.0, the steps give
	        	// 0.707, 0.5 … 0.0625, then 0.0442 (0.0442 * 50 = 2.21, so it is kept); the next
	        	// step, 0.03125, gives 1.56 and is reverted, so 0.0442 is the lowest value these
	        	// clicks reach.
	        	if ((zoom_level_column * 50) <= 2) {
	        		// Do not reduce the zoom when the matrix is already tight
	        		zoom_level_column *= ZOOM_FACTOR;
	        	}
	        	panel.setZoomLevelColumn(zoom_level_column);
				
	        	float zoom_level_row = panel.getZoomLevelRow();
	        	zoom_level_row /= ZOOM_FACTOR;
	        	// Row axis gets the same floor check as the column axis above.
	        	if ((zoom_level_row * 50) <= 2) {
	        		// Do not reduce the zoom when the matrix is already tight
	        		zoom_level_row *= ZOOM_FACTOR;
	        	}
	        	panel.setZoomLevelRow(zoom_level_row);

				panel.buildHeatmapTable();
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(btn_ZoomOut);
		
		JLabel lblColumnZoom = new JLabel("Column zoom :");
		panel_ResultHeatMapButtons.add(lblColumnZoom);
		
		textField_ColumnZoom = new JTextField();
		textField_ColumnZoom.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
	        	try {
               		// parseFloat throws on empty or non-numeric text. The zoom is set only after a
               		// successful parse, so bad input leaves the panel unchanged and shows the
               		// error dialog.
               		float zoom_level = Float.parseFloat(textField_ColumnZoom.getText());
               		
               		// Values under 0.04 are raised to it. For example, "0.01" becomes 0.04f, which
               		// fillZoomTextFields then writes back as "0.0400".
               		zoom_level = Math.max(zoom_level, 0.04f);

               		panel.setZoomLevelColumn(zoom_level);

               		// The field is rewritten before the rebuild, so it shows the clamped and
               		// rounded value instead of what was typed.
               		fillZoomTextFields();
               		panel.buildHeatmapTable();
                } catch (Exception e) {
                	JOptionPane.showMessageDialog(panel, "The value of Column zoom is incorrect.", "Value error", JOptionPane.ERROR_MESSAGE);
                }
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(textField_ColumnZoom);
		textField_ColumnZoom.setColumns(5);
		
		JLabel lblRowZoom = new JLabel("Row zoom :");
		panel_ResultHeatMapButtons.add(lblRowZoom);
		
		textField_RowZoom = new JTextField();
		textField_RowZoom.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
	        	try {
               		float zoom_level = Float.parseFloat(textField_RowZoom.getText());
               		
               		// Same 0.04 floor and write-back as the column zoom field.
               		zoom_level = Math.max(zoom_level, 0.04f);

               		panel.setZoomLevelRow(zoom_level);

               		fillZoomTextFields();
               		panel.buildHeatmapTable();
                } catch (Exception e) {
                	JOptionPane.showMessageDialog(panel, "The value of Row zoom is incorrect.", "Value error", JOptionPane.ERROR_MESSAGE);
                }
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(textField_RowZoom);
		textField_RowZoom.setColumns(5);
		
		// Exactly one of the Show and Hide buttons is visible at any time; each swaps visibility
		// with the other before it changes the labels.
		btn_ShowGeneLabel = new JButton("Show gene labels");
		btn_ShowGeneLabel.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	btn_ShowGeneLabel.setVisible(false);
	        	btn_HideGeneLabel.setVisible(true);
	        	manageLabelOnHeatmap(true);
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(btn_ShowGeneLabel);
		
		// Starts hidden, so the Hide button is the one offered first.
		btn_ShowGeneLabel.setVisible(false);
		
		btn_HideGeneLabel = new JButton("Hide gene labels");
		btn_HideGeneLabel.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	btn_ShowGeneLabel.setVisible(true);
	        	btn_HideGeneLabel.setVisible(false);
	        	manageLabelOnHeatmap(false);
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(btn_HideGeneLabel);
		
		JButton btn_SaveImageToFile = new JButton("Save Image");
		btn_SaveImageToFile.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent event) {
	        	GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
				panel.exportHeatmapTableToImage();
	        }
	    }) ;
		panel_ResultHeatMapButtons.add(btn_SaveImageToFile);
		
		tabbedPane.addTab("Heatmap", panel_ResultHeatMap);
	}

	public GeneSignAnalysisResult getAnalysisResult() {
		return analysisResult;
	}
	
	/**
	 * Rebuilds the result table. It is called when a gene filter is confirmed.
	 */
	protected abstract void fillResultTable();

	/**
	 * With no heatmap view yet, both fields show "1.0". Otherwise each zoom is rounded to 3
	 * significant digits through BigDecimal, e.g. a column zoom of sqrt(2) as a float (1.4142135)
	 * shows as "1.41".
	 */
	protected void fillZoomTextFields() {
		GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
		if (panel == null) {
			textField_ColumnZoom.setText("1.0");	
			textField_RowZoom.setText("1.0");
		} else {
			BigDecimal bd = new BigDecimal(panel.getZoomLevelColumn());
			// new BigDecimal(float) keeps the exact binary value, e.g. 0.04f is 0.039999999105…,
			// so rounding is needed before display.
			bd = bd.round(new MathContext(3));
			textField_ColumnZoom.setText("" + bd);  
			
			bd = new BigDecimal(panel.getZoomLevelRow());
			bd = bd.round(new MathContext(3));
			textField_RowZoom.setText("" + bd);  
		}
	}
	
	/**
	 * A cancelled dialog returns null and an empty entry is ignored; either way nothing changes.
	 */
	private void changeAnalysisName() {

		String analysis_new_name = (String) JOptionPane.showInputDialog(this, "Please enter the analysis new name:\n\n", "Change analysis name",  
				JOptionPane.PLAIN_MESSAGE, null, null, analysisResult.getAnalysisTitle());

		if (analysis_new_name != null && analysis_new_name.length() > 0) {
			analysisResult.setAnalysisTitle(analysis_new_name);
			textField_AnalysisName.setText(analysis_new_name);
			
			// Change title of displayed tab
			GeneSignResultFrame parentFrame = (GeneSignResultFrame) SwingUtilities.getWindowAncestor(this);
			if (parentFrame != null) {
				parentFrame.changeTabName(analysis_new_name);
			}
		}
	}

	/**
	 * Steps run in this order: choose whole or filtered table, choose a file, confirm an
	 * overwrite, store the folder, then export. Each step can return early, and nothing is written
	 * unless every step passes.
	 */
	private void exportResultTable() {
		
		 String output_path=null;
		 // Headers are always exported from this panel.
		 boolean export_headers=true;
		 
		// Display options to the user
		int export_option;
		// The question is asked only while a gene filter is active; otherwise option 0 exports the
		// whole table with a null filter.
		if ((geneFilterText != null) && (!geneFilterText.isEmpty())) {
			Object[] options = {"Export whole table",
					"Export filtered table", "Cancel"};
			export_option = JOptionPane.showOptionDialog(this, 
					"Do you want to export the whole table of the filtered one?\n\n"
					,"Confirm", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null,
					options, options[2]);	
			// Index 2 is Cancel and -1 a closed dialog. Indexes 0 and 1 match the cases in the
			// switch below.
			if (export_option < 0 || export_option > 1) {
				return;
			}
		} else {
			export_option = 0;
		}
		
		// Choose an output file
		String current_folder = PreferenceManager.getPreference("SaveFolder");
		JFileChooser chooser;
		if (current_folder != null){
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}
		
		// The filter only limits which files the chooser lists; no ".txt" extension is added to
		// the chosen path.
		FileNameExtensionFilter filter = new FileNameExtensionFilter("TXT format file", "txt");
		
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			output_path = chooser.getSelectedFile().getAbsolutePath();
			
			if ((output_path != null) && (!output_path.isEmpty())) {
				File out_file = new File(output_path);
				// An existing regular file needs the user to confirm an overwrite, while an
				// existing path that is not a file, such as a folder, is rejected with an error.
				if (out_file.exists()) {
					if (out_file.isFile()) {
						Object[] options = {"Yes",
								"No", "Cancel"};
						int option = JOptionPane.showOptionDialog(this, "The chosen file already exists.\n\nDo you want to overwrite it?\n\n"
								,"Confirm", JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE, null,
								options, options[2]);	
						// Index 0 is Yes. No, Cancel and a closed dialog (-1) abort before anything
						// is written.
						if (option != JOptionPane.YES_OPTION) {
							return;
						}
					} else {
						JOptionPane.showMessageDialog(this, "The chosen output path is not correct",  
								"Path error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				// The folder is stored once the path checks pass and before the export runs, so it
				// is kept even if the export then fails.
				PreferenceManager.setPreference("SaveFolder", out_file.getParent());
			} else {
				JOptionPane.showMessageDialog(this, "The chosen output path is not correct",  
						"Path error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else {
			return;
		}
		
		try {
			// export_option can only be 0 or 1 here: any other dialog result has already returned.
			switch (export_option) {
			case 0:
				analysisResult.exportResultTable(output_path, export_headers, null);
				break;
			case 1:
				analysisResult.exportResultTable(output_path, export_headers, geneFilterText);
				break;
			default:
				break;
			}
		} catch (BubbleGumException e) {
			// Only BubbleGumException is caught; its message is translated before it is shown, and
			// other exceptions pass up to the caller.
			JOptionPane.showMessageDialog(this, TranslationManager.getManager().translate(e.getLocalMessage()),
					"Export error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * The row zoom is read from the text field, not from the panel. When showing labels the zoom
	 * is raised to at least 1.0 so labels are legible; when hiding, only the 0.04 floor applies.
	 * For example, "0.5" gives 1.0 when showing and stays 0.5 when hiding.
	 */
	private void manageLabelOnHeatmap(boolean show) {
		GeneSignHeatmapPanel panel = (GeneSignHeatmapPanel) scrollPane_ResultHeatMap.getViewport().getView();
		
    	float zoom_level;
    	try {
    		zoom_level = Float.parseFloat(textField_RowZoom.getText());
    		if (show) {
    			// If labels are too small to be displayed, then we change the zoom level
    			zoom_level = Math.max(zoom_level, 1.f);
    		} else {
    			zoom_level = Math.max(zoom_level, 0.04f);
    		}
		} catch (Exception e) {
			// Unparsable text makes 0 the zoom passed to the heatmap panel, whatever the show
			// flag.
			zoom_level = 0;
    	}
    	
		panel.setShowProbeLabel(show, zoom_level);
	}
	
	/**
	 * The count shown is read after the add, so it includes whatever CartManager did with this
	 * result.
	 */
	private void addSignatureToCart() {
		CartManager.getManager().addSignature(analysisResult);
		
		int sign_in_cart = CartManager.getManager().getNumberOfSignature();
		
		JOptionPane.showMessageDialog(this, "The signature has been added to cart.\n\nNumber of signature in cart : "+sign_in_cart+"\n\n",
				"Signature added to cart", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * The count shown is read after the removal.
	 */
	private void removeSignatureFromCart() {
		CartManager.getManager().removeSignature(analysisResult);
		
		int sign_in_cart = CartManager.getManager().getNumberOfSignature();
		
		JOptionPane.showMessageDialog(this, "The signature has been removed to cart.\n\nNumber of signature in cart : "+sign_in_cart+"\n\n",
				"Signature added to cart", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Subclasses call this while rebuilding the table. It passes the last confirmed
	 * geneFilterText, and GeneSignAnalysisResult decides whether an id and description match.
	 */
	protected boolean passFilter(String id, String description) {
		return analysisResult.passFilter(geneFilterText, id, description);
	}
}
