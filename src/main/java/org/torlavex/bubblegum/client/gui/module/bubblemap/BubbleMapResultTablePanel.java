package org.torlavex.bubblegum.client.gui.module.bubblemap;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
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

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.torlavex.bubblegum.client.gui.util.GuiConstants;
import org.torlavex.bubblegum.client.gui.util.StringUtil;
import org.torlavex.bubblegum.client.gui.util.graphic.BubbleMapImageIconWrapper;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.client.gui.util.ui.VerticalTableHeaderCellRenderer;
import org.torlavex.bubblegum.server.data.Geneset;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysis;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysisData;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysisSet;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.file.GMTParser;
import org.torlavex.bubblegum.server.util.file.GMXParser;
import org.torlavex.bubblegum.server.util.log.LogManager;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BubbleMapResultTablePanel extends JPanel {

	private static final long				serialVersionUID					= 6984197484407880403L;

	// XML export
	public static final String				TAG_GUIPARAM						= "GUIParameters";
	public static final String				TAG_GUIPARAM_COLOR1					= "Color1";
	public static final String				TAG_GUIPARAM_COLOR2					= "Color2";
	public static final String				ATT_GUIPARAM_COLOR_RED				= "Red";
	public static final String				ATT_GUIPARAM_COLOR_GREEN			= "Green";
	public static final String				ATT_GUIPARAM_COLOR_BLUE				= "Blue";
	public static final String				TAG_GUIPARAM_NESMAX					= "NESmax";
	public static final String				TAG_GUIPARAM_FDRTHRESHOLD			= "FDRThreshold";
	public static final String				TAG_GUIPARAM_HIDDEN_GENESETS		= "HiddenGenesets";
	public static final String				TAG_GUIPARAM_HIDDEN_ANALYSIS		= "HiddenAnalysis";
	public static final String				ATT_GUIPARAM_VALUE					= "Value";

	// The size of a cell in mode thin
	private final static int				THIN_ROW_SIZE						= 20;
	/**
	 * This is the base cell unit in pixels. Data cells are THIN_ROW_SIZE * 2.75 * zoomLevel wide
	 * and high, e.g. 55 px at zoom 1 and 110 px at zoom 2. Columns 1 and 2 and row 1 stay at the
	 * unscaled 20 px.
	 */
	private final static int				THIN_COLUMN_SIZE					= 20;

	private final static int				DEFAULT_NUMBER_OF_COLUMN_IN_TABLE	= 10;

	// Since there are 3 unreferenced columns in model after left and bottom of
	// table (non data), a translation must be done
	protected final static int				NOT_DATA_COLUMN_NUMBER				= 3;
	/**
	 * Row 0 holds the per-geneset check icons, plus the select-all-columns icon in column 2. Row 1
	 * holds the select-all-rows icon in column 1. Data rows start at row 2.
	 */
	protected final static int				NOT_DATA_ROW_NUMBER					= 2;

	// Zoom-out / zoom-in factor (when pressing "Zoom In" / "Zoom out" buttons)
	private final static float				ZOOM_FACTOR							= (float) Math.sqrt(2);

	BubbleMapResultPanel					parentPanel;

	BubbleMapAnalysisSet					analysisResult;

	// Result Table
	private JScrollPane						scrollPane_ResultTable;
	private JTable							table_ResultTable;
	/**
	 * Geneset index into the reference list, counting hidden genesets, that is shown in model
	 * column 3. If it points at a hidden geneset, genesetIndexAtCol skips forward to the next
	 * visible one.
	 */
	private int								firstIndexInTable;
	/**
	 * Page size in visible genesets, set from the editable combo box; the last page may show
	 * fewer.
	 */
	private int								numberOfColumnsInTable;

	/**
	 * Multiplied or divided by ZOOM_FACTOR on each button press, so two presses double or halve
	 * it. The model keeps its own copy, which buildResultTable refreshes.
	 */
	private float							zoomLevel							= 1f;

	// Buttons to control result table
	private JButton							btn_ZoomIn;
	private JButton							btn_ZoomOut;
	private JComboBox<String>				comboBox_NumberOfColumnsInTable;
	private JButton							btn_GoToBeginTable;
	private JButton							btn_GoBackTable;
	private JButton							btn_GoForwardTable;
	private JButton							btn_GoToEndTable;
	private JLabel							lbl_PageNumber;

	/**
	 * Each index must appear once and be below the geneset count, because updatePageLabel and the
	 * select-all logic take size() as the number of hidden genesets.
	 */
	private ArrayList<Integer>				hiddenGenesetList;
	/**
	 * Starts as the same list object as hiddenGenesetList. filterColumns always copies it before
	 * hiding more, so it keeps the hidden set given at construction.
	 */
	private ArrayList<Integer>				originalHiddenGenesetList;
	private ArrayList<Integer>				checkedGenesetList;

	/**
	 * Holds indexes into the model's analysisList. getRowCount subtracts size(), so entries must
	 * be distinct and in range.
	 */
	private ArrayList<Integer>				hiddenAnalysisList;
	private ArrayList<Integer>				checkedAnalysisList;

	// Buttons to do actions with result table
	private JButton							btn_ExportAnalysisToFile;

	// Filter on table columns
	private JLabel							lbl_GenesetFilter;
	private JTextField						textField_FilterOnColumn;

	private JButton							btn_ExportGenesetsToGMT;

	private JSeparator							separator;
	private JButton							btn_CleanDatasets;

	// =====================================================================================================================
	// ======================================= CONSTRUCTOR and BUILDER
	// =====================================================================================================================

	public BubbleMapResultTablePanel(BubbleMapAnalysisSet analysis_result, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets, Color color1, Color color2, double nes_max, double fdr_threshold, BubbleMapResultPanel parent_panel) {
		this(analysis_result, hidden_analysis, hidden_genesets, color1, color2, nes_max, fdr_threshold, parent_panel, null);
	}

	/**
	 * When table_model is given, it is reused instead of building a new model.
	 * GSEAResultTableModel is an inner class, so a model created by another panel keeps reading
	 * that panel's paging, hidden and checked lists, not this one's.
	 */
	public BubbleMapResultTablePanel(BubbleMapAnalysisSet analysis_result, ArrayList<Integer> hidden_analysis, ArrayList<Integer> hidden_genesets, Color color1, Color color2, double nes_max, double fdr_threshold, BubbleMapResultPanel parent_panel, GSEAResultTableModel table_model) {

		parentPanel = parent_panel;
		analysisResult = analysis_result;

		zoomLevel = 1;

		this.setLayout(new FormLayout(new ColumnSpec[] { FormFactory.LABEL_COMPONENT_GAP_COLSPEC, ColumnSpec.decode("default:grow"), FormFactory.LABEL_COMPONENT_GAP_COLSPEC, }, new RowSpec[] { FormFactory.LINE_GAP_ROWSPEC, RowSpec.decode("default:grow"), FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, FormFactory.DEFAULT_ROWSPEC, FormFactory.LINE_GAP_ROWSPEC, }));

		scrollPane_ResultTable = new JScrollPane();
		scrollPane_ResultTable.getViewport().setBackground(Color.WHITE);
		scrollPane_ResultTable.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.add(scrollPane_ResultTable, "2,2,1,1, fill, fill");

		numberOfColumnsInTable = DEFAULT_NUMBER_OF_COLUMN_IN_TABLE;

		// Init arrays of hidden or checked genesets in result table
		hiddenGenesetList = hidden_genesets;
		// Keep original list of hidden genesets (will be modified by filtering
		// to get current list of hidden genesets)
		originalHiddenGenesetList = hidden_genesets;
		checkedGenesetList = new ArrayList<Integer>();

		// Init arrays of hidden or checked analysis in result table
		hiddenAnalysisList = hidden_analysis;
		checkedAnalysisList = new ArrayList<Integer>();

		// Init index of first column to display
		firstIndexInTable = computeMinColumnIndexWithoutHidden();

		// Create table based on table model
		table_ResultTable = new JTable() {
			// Override getToolTipText to implement the tooltip for bubble matrix
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int table_col = columnAtPoint(p);
				int realColumnIndex = convertColumnIndexToModel(table_col);
				// Only data cells get a bubble tooltip. rowAtPoint and columnAtPoint return -1
				// outside the table, and this test excludes that as well.
				if (realColumnIndex >= NOT_DATA_COLUMN_NUMBER && rowIndex >= NOT_DATA_ROW_NUMBER) {

					GSEAAnalysisWrapper analysis_wrapper = ((GSEAResultTableModel) table_ResultTable.getModel()).getAnalysisWrapperAtTableRow(rowIndex);
					// getGenesetNameAtTableViewColumn expects the view column and converts it
					// itself.
					String geneset_name = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetNameAtTableViewColumn(table_col);
					if (geneset_name != null) {

						BubbleMapAnalysisData result = analysis_wrapper.getAnalysis().getEnrichmentResult(geneset_name);

						float initial_NES = result.getNES();
						// Reverted rows show the analysis with the classes swapped, so the stored
						// NES sign is flipped to match the row label.
						float corrected_NES = analysis_wrapper.isReverted() ? -initial_NES : initial_NES;
						tip = "NES=" + corrected_NES + " / GSEA FDR=" + result.getGSEAFDR() + "/ B-Y FDR=" + result.getCorrectedBubbleMapFDR();
					}
					else {
						tip = super.getToolTipText(e);
					}
				}
				else {
					tip = super.getToolTipText(e);
				}

				return tip;

			}
		};

		// Set table model if given
		if (table_model != null) {
			table_ResultTable.setModel(table_model);
			// Columns are created from the model, which lets fireTableStructureChanged in
			// buildResultTable rebuild them when the page width changes.
			table_ResultTable.setAutoCreateColumnsFromModel(true);
		}

		scrollPane_ResultTable.setViewportView(table_ResultTable);

		// ========================== Construction of buttons panel to control
		// result table ==========================

		JPanel panel_ResultTableButtons = new JPanel();
		this.add(panel_ResultTableButtons, "2,4,1,1, fill, fill");
		panel_ResultTableButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 5));

		// Button : Zoom in
		btn_ZoomIn = new JButton("Zoom In");
		btn_ZoomIn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Zooming in has no upper limit. Header and label font sizes stop growing at zoom
				// 2, where round(2 * 3) reaches the cap of 6.
				zoomLevel = zoomLevel * ZOOM_FACTOR;
				buildResultTable();
				parentPanel.updateLegend();
			}
		});
		panel_ResultTableButtons.add(btn_ZoomIn);

		// Button : Zoom out
		btn_ZoomOut = new JButton("Zoom Out");
		btn_ZoomOut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				zoomLevel = zoomLevel / ZOOM_FACTOR;
				// The step is undone when a cell would shrink to 5 px or less (55 px times
				// zoomLevel). From zoom 1, the sixth press reaches about 0.125 (cell about 7 px).
				// A seventh press would give about 0.088 (4.9 px) and is reverted, so 0.125 is the
				// smallest reachable level.
				if (zoomLevel * GuiConstants.BUBBLE_COLUMN_SIZE <= 5) {
					zoomLevel = zoomLevel * ZOOM_FACTOR;
				}
				buildResultTable();
				parentPanel.updateLegend();
			}
		});
		panel_ResultTableButtons.add(btn_ZoomOut);

		// Separator
		separator = new JSeparator();
		separator.setOrientation(SwingConstants.VERTICAL);
		panel_ResultTableButtons.add(separator);

		// Button : go to beginning of result table
		btn_GoToBeginTable = new JButton("<<");
		// Listener in addTableMovingButtonsActionListeners()

		panel_ResultTableButtons.add(btn_GoToBeginTable);

		// Button : Go backward in result table
		btn_GoBackTable = new JButton("<");
		// Listener in addTableMovingButtonsActionListeners()
		panel_ResultTableButtons.add(btn_GoBackTable);

		// Label showing current page number
		lbl_PageNumber = new JLabel();
		panel_ResultTableButtons.add(lbl_PageNumber);

		// Combo choice for number of columns in result table
		String[] number_columns = { "10", "20", "30", "40", "50" };
		comboBox_NumberOfColumnsInTable = new JComboBox<String>(number_columns);
		comboBox_NumberOfColumnsInTable.setMaximumRowCount(5);
		// The combo box is editable so any page size can be typed; the listener in
		// addTableMovingButtonsActionListeners rejects text that is not an integer.
		comboBox_NumberOfColumnsInTable.setEditable(true);
		panel_ResultTableButtons.add(comboBox_NumberOfColumnsInTable);

		// Button : Go forward in result table
		btn_GoForwardTable = new JButton(">");
		// Listener in addTableMovingButtonsActionListeners()
		panel_ResultTableButtons.add(btn_GoForwardTable);

		// Button : go to end of result table
		btn_GoToEndTable = new JButton(">>");
		// Listener in addTableMovingButtonsActionListeners()
		panel_ResultTableButtons.add(btn_GoToEndTable);

		lbl_GenesetFilter = new JLabel("Geneset filter :");
		panel_ResultTableButtons.add(lbl_GenesetFilter);

		textField_FilterOnColumn = new JTextField();
		// Fires on Enter. The filter is applied to all geneset names, not only to the current
		// page.
		textField_FilterOnColumn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				((GSEAResultTableModel) table_ResultTable.getModel()).filterColumns();
			}
		});
		panel_ResultTableButtons.add(textField_FilterOnColumn);
		textField_FilterOnColumn.setColumns(10);

		JPanel panel_ButtonPanel1 = new JPanel();
		this.add(panel_ButtonPanel1, "2, 6, fill, fill");
		panel_ButtonPanel1.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		// Button : open a new panel with the current selection
		JButton btnApplySelection = new JButton("Apply selection");
		btnApplySelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				applySelection();
			}
		});
		panel_ButtonPanel1.add(btnApplySelection);

		// Button : hide non significant datasets (not added to the panel)
		btn_CleanDatasets = new JButton("Clean datasets");
		btn_CleanDatasets.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cleanNonSignificantDatasets();
			}
		});

		// Button : result table export to image
		JButton btn_ExportAnalysisToImage = new JButton("Save image");
		btn_ExportAnalysisToImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				exportResultTableToImage();
			}
		});
		panel_ButtonPanel1.add(btn_ExportAnalysisToImage);

		// Button : result table data export to selected format
		btn_ExportAnalysisToFile = new JButton("Save analysis");
		btn_ExportAnalysisToFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				exportAnalysisResultToFile();
			}
		});
		panel_ButtonPanel1.add(btn_ExportAnalysisToFile);

		// Button : Genesets of result table data export to GMT
		btn_ExportGenesetsToGMT = new JButton("Export Genesets");
		btn_ExportGenesetsToGMT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				ExportGenesetToGMT();
			}
		});
		panel_ButtonPanel1.add(btn_ExportGenesetsToGMT);

		// Construct table and adjust elements following current state :
		// buttons, labels, listeners for buttons and table...
		buildResultTable();
		// These run after buildResultTable because they cast the table model to
		// GSEAResultTableModel, and computeMaxColumnIndexWithoutHidden reads its geneset list.
		// Before buildResultTable the table may still hold the default JTable model.
		addResultTableMouseListener();
		addTableMovingButtonsActionListeners();
		updateTableColumnSelectionButtonsState();
		updatePageLabel();

	}

	/**
	 * Add action listeners for buttons to move in table
	 */
	private void addTableMovingButtonsActionListeners() {

		// Action : set in first position
		btn_GoToBeginTable.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Each paging action recomputes firstIndexInTable and rebuilds the table so the
				// column count and headers follow. It then refreshes the button states and the
				// page label.
				firstIndexInTable = computeMinColumnIndexWithoutHidden();
				buildResultTable();
				updateTableColumnSelectionButtonsState();
			}
		});

		// Action : move index backward of number of columns in table
		btn_GoBackTable.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				firstIndexInTable = decreaseColumnIndexWithoutHidden();
				buildResultTable();
				updateTableColumnSelectionButtonsState();
			}
		});

		// Action : change number of column in table
		comboBox_NumberOfColumnsInTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// A non-integer entry keeps the previous page size and leaves the table
					// unchanged. firstIndexInTable is kept, so the new page starts at the same
					// geneset.
					numberOfColumnsInTable = Integer.parseInt((String) comboBox_NumberOfColumnsInTable.getSelectedItem());
				}
				catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(parentPanel, "You must enter an integer number", "Number error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				buildResultTable();
				updateTableColumnSelectionButtonsState();
			}
		});

		// Action : move index forward by number of column in table
		btn_GoForwardTable.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				firstIndexInTable = increaseColumnIndexWithoutHidden();
				buildResultTable();
				updateTableColumnSelectionButtonsState();
			}
		});

		// Action : to the end of table
		btn_GoToEndTable.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				firstIndexInTable = computeMaxColumnIndexWithoutHidden();
				buildResultTable();
				updateTableColumnSelectionButtonsState();
			}
		});
	}

	/**
	 * Compute corresponding index without hidden column for a given index
	 * 
	 * @param result_index
	 * @return
	 */
	private int convertResultIndextoIndexWithoutHidden(int result_index) {
		// Returns the 0-based position of result_index among visible genesets. Example: hidden {1}
		// with result_index 3 gives 2 (visible 0, 2, 3). If result_index is hidden, the result is
		// the position of the nearest visible index before it, or -1 if there is none.
		int converted_index = -1;
		for (int current_index = 0; current_index <= result_index; current_index++) {
			if (!hiddenGenesetList.contains(current_index)) {
				converted_index++;
			}
		}

		return converted_index;
	}

	/**
	 * Compute and get the greatest index without hidden for a column.
	 * 
	 * @return
	 */
	private int computeGreatestColumnIndexWithoutHidden() {
		// The search starts one past the last geneset index. That slot is not a geneset, so the
		// method normally returns size(), and getColumnCount converts it to the count of visible
		// genesets. Example: 25 genesets, none hidden, returns 25, which converts to 25.
		int greatest_index = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetList().size();

		while (hiddenGenesetList.contains(greatest_index)) {
			greatest_index--;

			if (greatest_index < 0) {
				break;
			}
		}

		return greatest_index;
	}

	/**
	 * Compute and get maximal index without hidden for a column
	 * 
	 * @return
	 */
	private int computeMaxColumnIndexWithoutHidden() {
		// Get max index of geneset
		int max_index = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetList().size();

		// decrease until number of visible columns is reached
		int count_visible_column = 0;
		// Walks back from the end until a full page of visible genesets has been counted, giving
		// the first index of the last full page. Example: 25 genesets, none hidden, 10 columns
		// gives 15. With fewer visible genesets than the page size, the walk stops at index 0.
		do {
			max_index--;

			if (!hiddenGenesetList.contains(max_index)) {
				count_visible_column++;
			}
		}
		while (count_visible_column < numberOfColumnsInTable && max_index > 0);

		return max_index;
	}

	/**
	 * Compute and get minimal index without hidden for a column
	 * 
	 * @return
	 */
	private int computeMinColumnIndexWithoutHidden() {

		// Uses only analysisResult and the hidden list, not the table model, so it can run in the
		// constructor before the table is built. Returns the first visible index; if all are
		// hidden, it stops at size() - 1.
		int min_index = 0;
		while (hiddenGenesetList.contains(min_index)) {
			min_index++;

			// Should not happen as hidden uses are managed if hiding all
			// geneset columns
			if (min_index >= analysisResult.getReferenceGenesetNameList().size() - 1) {
				break;
			}
		}

		return min_index;
	}

	/**
	 * Increase by one step column indeces without taking into account hidden
	 * 
	 * @return
	 */
	private int increaseColumnIndexWithoutHidden() {
		// Moves forward over numberOfColumnsInTable visible genesets, but never past
		// computeMaxColumnIndexWithoutHidden. The last page is therefore always full and may
		// overlap the previous one. Example: 25 genesets, none hidden, 10 columns: 0 goes to 10,
		// then 10 goes to 15 (showing 15 to 24), not 20.
		int max_index = computeMaxColumnIndexWithoutHidden();

		int delta = 0;
		int count_visible_columns = 0;

		while (firstIndexInTable + delta < max_index && count_visible_columns < numberOfColumnsInTable) {

			delta++;

			if (!hiddenGenesetList.contains(firstIndexInTable + delta)) {
				count_visible_columns++;
			}
		}

		return firstIndexInTable + delta;
	}

	/**
	 * Decrease column indeces without taking into account hidden
	 * 
	 * @return
	 */
	private int decreaseColumnIndexWithoutHidden() {

		// Mirror of increaseColumnIndexWithoutHidden, stopping at the first visible index.
		// Example: 25 genesets and 10 columns: 15 goes to 5, then 5 goes to 0.
		int min_index = computeMinColumnIndexWithoutHidden();

		int delta = 0;
		int count_visible_columns = 0;

		while (firstIndexInTable - delta > min_index && count_visible_columns < numberOfColumnsInTable) {
			delta++;

			if (!hiddenGenesetList.contains(firstIndexInTable - delta)) {
				count_visible_columns++;
			}
		}

		return firstIndexInTable - delta;
	}

	/**
	 * Build result table
	 */
	private void buildResultTable() {

		try {
			// This changes the look-and-feel default shared by the whole application, so every
			// table header created afterwards also gets a white cell border.
			UIManager.getDefaults().put("TableHeader.cellBorder", new LineBorder(Color.WHITE));

			// Set table model
			GSEAResultTableModel model;
			TableModel previous_model = table_ResultTable.getModel();
			// The plain JTable starts with its default model, and only then is a
			// GSEAResultTableModel built. Later calls reuse it and fire a structure change,
			// because the number of columns depends on the page.
			if (!(previous_model instanceof GSEAResultTableModel)) {
				model = new GSEAResultTableModel(analysisResult.getAnalysisMatrix(), analysisResult.getClassList(), analysisResult.getReferenceGenesetNameList(), zoomLevel);
				table_ResultTable.setModel(model);
			}
			else {
				model = (GSEAResultTableModel) previous_model;
				model.setModelZoomLevel(zoomLevel);
				model.fireTableDataChanged();
				// fireTableStructureChanged recreates every TableColumn and drops their widths and
				// renderers, so everything below must be reapplied after each rebuild.
				model.fireTableStructureChanged();
			}

			table_ResultTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table_ResultTable.setSelectionBackground(Color.WHITE);

			// Get column model and refresh it to have good size for the first
			// column
			TableColumnModel column_model = table_ResultTable.getColumnModel();

			// Set a specific width for first (left legend columns), 2nd and 3rd
			// columns as they do not have variable size.
			column_model.getColumn(0).setMinWidth(THIN_ROW_SIZE * 10);
			column_model.getColumn(0).setMaxWidth(THIN_ROW_SIZE * 10);
			column_model.getColumn(1).setMinWidth(THIN_COLUMN_SIZE);
			column_model.getColumn(1).setMaxWidth(THIN_COLUMN_SIZE);
			column_model.getColumn(2).setMinWidth(THIN_COLUMN_SIZE);
			column_model.getColumn(2).setMaxWidth(THIN_COLUMN_SIZE);

			// Depending on the size of a cell (function of zoom), modify table
			// column widths
			int ideal_width = Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f);
			// The width of column 3 is used only to pick the setter order below; all data columns
			// get the same width.
			int current_width = column_model.getColumn(NOT_DATA_COLUMN_NUMBER).getPreferredWidth();

			// Downsize column width
			if (ideal_width < current_width) {
				for (int i = NOT_DATA_COLUMN_NUMBER; i < column_model.getColumnCount(); i++) {
					column_model.getColumn(i).setMinWidth(ideal_width);
					column_model.getColumn(i).setPreferredWidth(ideal_width);
					column_model.getColumn(i).setMaxWidth(ideal_width);
				}
			}
			else {
				// Upsize column width
				for (int i = NOT_DATA_COLUMN_NUMBER; i < column_model.getColumnCount(); i++) {
					// When growing, the maximum is raised first, so the new minimum is not clamped
					// down to the old maximum.
					column_model.getColumn(i).setMaxWidth(ideal_width);
					column_model.getColumn(i).setPreferredWidth(ideal_width);
					column_model.getColumn(i).setMinWidth(ideal_width);
				}
			}

			// Set row height according to zoom
			table_ResultTable.setRowHeight(Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f));

			// Set some row height smaller than other because of absolute sizes
			// width
			table_ResultTable.setRowHeight(1, THIN_ROW_SIZE);

			// Modify table header: installed once, so the header mouse listener stays on it
			ToolTipHeader tooltip_header = table_ResultTable.getTableHeader() instanceof ToolTipHeader ? (ToolTipHeader) table_ResultTable.getTableHeader() : new ToolTipHeader(table_ResultTable.getColumnModel());
			table_ResultTable.setTableHeader(tooltip_header);

			// Use rotated header for genesets
			TableCellRenderer verticalHeaderRenderer = new VerticalTableHeaderCellRenderer();
			tooltip_header.setDefaultRenderer(verticalHeaderRenderer);
			// Column 0 keeps the table header's own renderer, and every other column gets the
			// rotated one.
			Enumeration<TableColumn> columns = table_ResultTable.getColumnModel().getColumns();
			columns.nextElement();
			while (columns.hasMoreElements()) {
				TableColumn column = columns.nextElement();
				column.setHeaderRenderer(verticalHeaderRenderer);
			}

			// Set values for headers of the three first columns (legends)
			ArrayList<String> header_tooltips = new ArrayList<String>();
			// The three legend columns get empty headers and three empty tooltips, so
			// header_tooltips stays indexed by column number.
			for (int i = 0; i < NOT_DATA_COLUMN_NUMBER; i++) {
				table_ResultTable.getTableHeader().getColumnModel().getColumn(i).setHeaderValue("");
				header_tooltips.add("");
			}

			// Set headers for data columns
			int font_size = Math.max(1, Math.min(6, Math.round(zoomLevel * 3f)));
			// font_size is an HTML font size: round(zoomLevel * 3) clamped to 1..6. That is 3 at
			// zoom 1 and 6 at zoom 2 and above.
			for (int table_col = NOT_DATA_COLUMN_NUMBER; table_col < table_ResultTable.getColumnCount(); table_col++) {

				TableColumn column = table_ResultTable.getTableHeader().getColumnModel().getColumn(table_col);

				int geneset_index = model.genesetIndexAtCol(table_col);
				// On the last page genesetIndexAtCol can run past the end of the list, and such
				// columns get an empty header.
				if (geneset_index < analysisResult.getReferenceGenesetNameList().size()) {
					String current_geneset_name = model.getGenesetNameAtTableViewColumn(table_col);
					if (current_geneset_name != null) {
						String geneset_desc = analysisResult.getReferenceGenesetDescription(current_geneset_name);
						if (geneset_desc.startsWith("http://")) {
							column.setHeaderValue("<HTML><font size=\"" + font_size + "\"><u>" + StringUtil.cutLongString(current_geneset_name, 20, "<br>") + "</u> (" + analysisResult.getReferenceGenesetSize(current_geneset_name) + ")</font></HTML>");
						}
						else {
							column.setHeaderValue("<HTML><font size=\"" + font_size + "\">" + StringUtil.cutLongString(current_geneset_name, 20, "<br>") + " (" + analysisResult.getReferenceGenesetSize(current_geneset_name) + ")</font></HTML>");
						}
						header_tooltips.add(StringUtil.cutLongString(current_geneset_name, 20, "\n") + " (" + analysisResult.getReferenceGenesetSize(current_geneset_name) + ")");
					}
					else {
						column.setHeaderValue("<HTML><font size=\"" + font_size + "\">" + "NULL VALUE<br>" + ")</font></HTML>");
						header_tooltips.add("NULL VALUE");
					}
				}
				else {
					column.setHeaderValue("");
					header_tooltips.add("");
				}

			}

			// Set tooltips for header
			tooltip_header.setToolTipStrings(header_tooltips.toArray(new String[1]));
			table_ResultTable.getTableHeader().setBackground(Color.WHITE);

			table_ResultTable.setShowGrid(false);
			table_ResultTable.setShowHorizontalLines(false);
			table_ResultTable.setShowVerticalLines(false);
			table_ResultTable.setGridColor(Color.WHITE);

			// Right alignment for first column
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			table_ResultTable.getColumnModel().getColumn(0).setCellRenderer(rightRenderer);

			table_ResultTable.repaint();
		}
		catch (Exception e) {
			// Any failure is logged, and the table keeps whatever state was reached; callers get
			// no exception.
			System.out.println("BubbleMapResultTablePanel.buildResultTable()");
			LogManager.log("BubbleMapResultTablePanel.buildResultTable() : Exception building result table", e);
		}

	}

	/**
	 * Add a listener to the table to select geneset columns and dataset rows
	 */
	private void addResultTableMouseListener() {
		/*
		 * Select lines and columns on mouse click. Attention, a strange "API
		 * protection" blocks event when clicking consecutively too fast on
		 * cells. Need to click at least two rows apart and more than 300ms
		 * delay between two clicks to get result when using click event in a
		 * table.
		 */
		table_ResultTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// Get selected row and colmumn
				int row = table_ResultTable.rowAtPoint(evt.getPoint());
				int table_col = table_ResultTable.columnAtPoint(evt.getPoint());
				// The branches below work by (row, model column). Row 0 with column >= 3 toggles
				// one geneset. Columns 0-1 with row >= 2 toggle one analysis. Column 2 row 0
				// toggles all genesets, and column 1 row 1 toggles all analyses. Other legend
				// cells do nothing.
				int model_col = table_ResultTable.convertColumnIndexToModel(table_col);

				// Click on column
				if (row == NOT_DATA_ROW_NUMBER - 2 && model_col >= NOT_DATA_COLUMN_NUMBER) {

					// The geneset index is stored, not the column, so a check survives paging.
					int index_of_geneset = ((GSEAResultTableModel) table_ResultTable.getModel()).genesetIndexAtCol(model_col);

					// Change selection state
					int index_entry = checkedGenesetList.indexOf(index_of_geneset);
					if (index_entry < 0) {
						checkedGenesetList.add(index_of_geneset);
						((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
					}
					else {
						checkedGenesetList.remove(index_entry);
						((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
					}

				}
				// Click on line
				else if (model_col <= NOT_DATA_COLUMN_NUMBER - 2 && row >= NOT_DATA_ROW_NUMBER) {
					// A click on the class label in column 0 selects the row just like the icon in
					// column 1.
					int index_of_analysis = ((GSEAResultTableModel) table_ResultTable.getModel()).analysisIndexAtRow(row);

					// Change selection state
					int index_entry = checkedAnalysisList.indexOf(index_of_analysis);
					if (index_entry < 0) {
						checkedAnalysisList.add(index_of_analysis);
						((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
					}
					else {
						checkedAnalysisList.remove(index_entry);
						((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
					}
				}
				// Click on all columns button
				else if (model_col == NOT_DATA_COLUMN_NUMBER - 1 && row == NOT_DATA_ROW_NUMBER - 2) {
					// Check all genesets if not all visible genesets are
					// currently checked, else uncheck all
					int geneset_number = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetList().size();
					if (checkedGenesetList.size() < geneset_number - hiddenGenesetList.size()) {
						checkedGenesetList.clear();
						// Covers every visible geneset, not just the current page.
						for (int i = 0; i < geneset_number; i++) {
							if (!hiddenGenesetList.contains(i)) {
								checkedGenesetList.add(i);
							}
						}
					}
					else {
						checkedGenesetList.clear();
					}

					// Redraw table
					((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
				}
				// Click on all lines button
				else if (model_col == 1 && row == NOT_DATA_ROW_NUMBER - 1) {
					// Check all analysis if not all visible analysis are
					// currently checked, else uncheck all
					int analysis_number = ((GSEAResultTableModel) table_ResultTable.getModel()).getAnalysisList().size();
					if (checkedAnalysisList.size() < analysis_number - hiddenAnalysisList.size()) {
						checkedAnalysisList.clear();
						// Covers every visible analysis, including rows scrolled out of view.
						for (int i = 0; i < analysis_number; i++) {
							if (!hiddenAnalysisList.contains(i)) {
								checkedAnalysisList.add(i);
							}
						}
					}
					else {
						checkedAnalysisList.clear();
					}

					// Redraw table
					((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
				}
			}
		});

		// Select on click on table header
		table_ResultTable.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The header gives a view index; selectUnselectTableColumn converts it to the
				// model column.
				final int col = table_ResultTable.columnAtPoint(e.getPoint());
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (col >= NOT_DATA_COLUMN_NUMBER) {
						selectUnselectTableColumn(col);
					}
				}
				// If click on right button
				else if (SwingUtilities.isRightMouseButton(e)) {

					JPopupMenu context_menu = new JPopupMenu();

					JMenuItem menu_select = new JMenuItem("Select/Unselect Geneset");
					menu_select.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							selectUnselectTableColumn(col);
						}

					});

					JMenuItem menu_details = new JMenuItem("Show Details on Geneset");
					menu_details.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							String geneset_name = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetNameAtTableViewColumn(col);
							String geneset_desc = analysisResult.getReferenceGenesetDescription(geneset_name);

							if (geneset_desc.startsWith("http://")) {

								Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
								if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
									try {
										// A failure to parse or open the link is printed and
										// otherwise ignored.
										desktop.browse(new URL(geneset_desc).toURI());
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
						}
					});

					context_menu.add(menu_select);
					context_menu.add(menu_details);

					String geneset_name = ((GSEAResultTableModel) table_ResultTable.getModel()).getGenesetNameAtTableViewColumn(col);
					String geneset_desc = analysisResult.getReferenceGenesetDescription(geneset_name);

					if (geneset_desc.startsWith("http://")) {
						menu_details.setEnabled(true);
					}
					else {
						menu_details.setEnabled(false);
					}

					context_menu.show(table_ResultTable.getTableHeader(), e.getX(), e.getY());
				}
			}
		});

	}

	/**
	 * Method to select/unselect a geneset column / header in table embedded in
	 * a clickable label in the table header.
	 * 
	 * @param table_col
	 */
	private void selectUnselectTableColumn(int table_col) {
		int model_col = table_ResultTable.convertColumnIndexToModel(table_col);
		int index_of_geneset = ((GSEAResultTableModel) table_ResultTable.getModel()).genesetIndexAtCol(model_col);

		// Change selection state
		int index_entry = checkedGenesetList.indexOf(index_of_geneset);
		if (index_entry < 0) {
			checkedGenesetList.add(index_of_geneset);
			((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
		}
		else {
			checkedGenesetList.remove(index_entry);
			((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
		}
	}

	// =====================================================================================================================
	// ======================================= GETTERS and SETTERS
	// =====================================================================================================================

	// For model

	public void setHiddenGenesetList(ArrayList<Integer> hiddenGenesetList) {
		// Replaces the list object without touching originalHiddenGenesetList or
		// firstIndexInTable. The next filterColumns starts again from the original list.
		this.hiddenGenesetList = hiddenGenesetList;
		((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
	}

	public ArrayList<Integer> getHiddenGenesetList() {
		return hiddenGenesetList;
	}

	/**
	 * Returns the live list, so callers see later clicks and any change they make affects this
	 * table.
	 */
	public ArrayList<Integer> getCheckedGenesetList() {
		return checkedGenesetList;
	}

	// For analysis

	public void setHiddenAnalysisList(ArrayList<Integer> hiddenAnalysisList) {
		this.hiddenAnalysisList = hiddenAnalysisList;
		((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
	}

	public ArrayList<Integer> getHiddenAnalysisList() {
		return hiddenAnalysisList;
	}

	public ArrayList<Integer> getCheckedAnalysisList() {
		return checkedAnalysisList;
	}

	public float getZoomLevel() {
		return zoomLevel;
	}

	// =====================================================================================================================
	// ======================================= OTHER METHODS
	// =====================================================================================================================

	/**
	 * Update button states for geneset / table moving buttons regarding current
	 * table state
	 */
	private void updateTableColumnSelectionButtonsState() {

		// Disable all moving buttons if there are fewer genesets than columns
		// in table
		if (analysisResult.getReferenceGenesetNameList().size() < numberOfColumnsInTable) {
			btn_GoToBeginTable.setEnabled(false);
			btn_GoBackTable.setEnabled(false);
			btn_GoForwardTable.setEnabled(false);
			btn_GoToEndTable.setEnabled(false);
			return;
		}

		btn_GoToBeginTable.setEnabled(true);
		btn_GoBackTable.setEnabled(true);
		btn_GoForwardTable.setEnabled(true);
		btn_GoToEndTable.setEnabled(true);

		// Adapt index to number of columns in table
		if (firstIndexInTable <= computeMinColumnIndexWithoutHidden()) {
			btn_GoToBeginTable.setEnabled(false);
			btn_GoBackTable.setEnabled(false);
		}

		// Adapt index to number of columns in table
		if (firstIndexInTable >= computeMaxColumnIndexWithoutHidden()) {
			btn_GoForwardTable.setEnabled(false);
			btn_GoToEndTable.setEnabled(false);
		}

		updatePageLabel();

	}

	/**
	 * Update the label indicating current page
	 */
	private void updatePageLabel() {
		// Shows 1-based visible positions. Example: 25 visible genesets, firstIndexInTable 15 and
		// 10 columns give 16-25 / 25.
		int number_max_of_genesets = analysisResult.getReferenceGenesetNameList().size() - hiddenGenesetList.size();
		int converted_first_index = convertResultIndextoIndexWithoutHidden(firstIndexInTable);

		lbl_PageNumber.setText((converted_first_index + 1) + "-" + Math.min(converted_first_index + numberOfColumnsInTable, number_max_of_genesets) + " / " + number_max_of_genesets);

	}

	/**
	 * Add a new panel with the selected data in the parent panel.
	 */
	private void applySelection() {

		// At least one row and one column must be checked; the new panel shows only the checked
		// ones.
		if (checkedAnalysisList == null || checkedAnalysisList.isEmpty() || checkedGenesetList == null || checkedGenesetList.isEmpty()) {
			JOptionPane.showMessageDialog(this, "You must select at least one line and one column", "Selection error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Get list of hidden genesets and analysis
		ArrayList<Integer> hidden_geneset_list = new ArrayList<Integer>();
		// The hidden lists for the new panel are the complement of the checked lists, taken over
		// all genesets and analyses, not just the current page.
		int geneset_number = analysisResult.getReferenceGenesetNameList().size();
		ArrayList<Integer> panel_checked_list = getCheckedGenesetList();
		for (int i = 0; i < geneset_number; i++) {
			if (!panel_checked_list.contains(i)) {
				hidden_geneset_list.add(i);
			}
		}

		ArrayList<Integer> hidden_analysis_list = new ArrayList<Integer>();
		// There is one analysis per ordered pair of distinct classes, matching the model
		// constructor: 3 classes give 3 * 2 = 6 analyses.
		int analysis_number = analysisResult.getClassList().size() * (analysisResult.getClassList().size() - 1);
		panel_checked_list = getCheckedAnalysisList();
		for (int i = 0; i < analysis_number; i++) {
			if (!panel_checked_list.contains(i)) {
				hidden_analysis_list.add(i);
			}
		}

		// Create new panel
		BubbleMapResultTablePanel new_panel = new BubbleMapResultTablePanel(analysisResult, hidden_analysis_list, hidden_geneset_list, parentPanel.getColorClass1(), parentPanel.getColorClass2(), parentPanel.getNesMax(), parentPanel.getFdrThreshold(), getParentPanel(), null);

		// This panel is left unchanged; the selection opens as an additional result panel.
		parentPanel.addResultPanel(new_panel);

	}

	/**
	 * Add new panel with uninteresting datasets (i.e. datasets where nothing
	 * happened) removed
	 */
	private void cleanNonSignificantDatasets() {

		GSEAResultTableModel model = (GSEAResultTableModel) table_ResultTable.getModel();

		ArrayList<Integer> hidden_geneset_list = new ArrayList<Integer>();

		// Only the columns of the current page are examined. The new panel hides just the genesets
		// found empty here and shows every analysis, regardless of this panel's hidden lists.
		for (int col_view = 0; col_view < model.getColumnCount(); col_view++) {
			int col_model = table_ResultTable.convertColumnIndexToModel(col_view);
			// Avoid 3 first columns reserved for legend
			if (col_model >= NOT_DATA_COLUMN_NUMBER) {
				boolean some_significant = false;
				// Starts at row 2 to skip the select-all rows.
				for (int row_view = NOT_DATA_ROW_NUMBER; row_view < model.getRowCount() && !some_significant; row_view++) {
					int row_model = table_ResultTable.convertRowIndexToModel(row_view);
					BubbleMapImageIconWrapper wrapper = (BubbleMapImageIconWrapper) table_ResultTable.getValueAt(row_model, col_model);
					// If not significant, hide dataset
					if (wrapper.getIntensity() >= 0) {
						some_significant = true;
					}
				}

				if (!some_significant) {
					hidden_geneset_list.add(model.genesetIndexAtCol(col_model));
				}
			}
		}

		// Create new panel
		BubbleMapResultTablePanel new_panel = new BubbleMapResultTablePanel(analysisResult, new ArrayList<Integer>(), hidden_geneset_list, parentPanel.getColorClass1(), parentPanel.getColorClass2(), parentPanel.getNesMax(), parentPanel.getFdrThreshold(), getParentPanel(), null);

		parentPanel.addResultPanel(new_panel);

	}

	/**
	 * Keeps asking for a file until its extension is a known raster or vector format. It then
	 * always writes an SVG first, and a raster request is transcoded from that SVG.
	 */
	protected void exportResultTableToImage() {

		String extension = null;
		String base_name = null;
		String output_path;

		do {
			// Get default save folder
			String current_folder = PreferenceManager.getPreference("SaveFolder");

			JFileChooser chooser;
			if (current_folder != null) {
				chooser = new JFileChooser(new File(current_folder));
			}
			else {
				chooser = new JFileChooser();
			}

			// Set file filter
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Image format file (SVG, PNG, ", "SVG", "PNG");
			chooser.setFileFilter(filter);

			int returnVal = chooser.showSaveDialog(this);

			// If not approved by user -> return
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}

			// If approved by user : get path and try to save
			output_path = chooser.getSelectedFile().getAbsolutePath();

			// Checks that the chosen output file is of the right type
			int last_dot = output_path.lastIndexOf(".");
			// A dot at position 0 or as the last character yields no extension. The extension is
			// upper-cased before it is looked up in the GuiConstants lists.
			if (last_dot > 0 && last_dot < output_path.length() - 1) {
				extension = output_path.substring(last_dot + 1).toUpperCase();
				base_name = output_path.substring(0, last_dot);
				if (!GuiConstants.IMAGE_FORMAT_RASTERED.contains(extension) && !GuiConstants.IMAGE_FORMAT_VECTOR.contains(extension)) {
					extension = null;
				}
			}
			// A wrong or missing extension shows the accepted list and reopens the chooser; only
			// cancelling leaves the loop without a valid extension.
			if (extension == null) {
				String extension_list_rastered = "";
				for (int i = 0; i < GuiConstants.IMAGE_FORMAT_RASTERED.size(); i++) {
					extension_list_rastered += "." + GuiConstants.IMAGE_FORMAT_RASTERED.get(i).toLowerCase();
					if (i < GuiConstants.IMAGE_FORMAT_RASTERED.size() - 1) {
						extension_list_rastered += ", ";
					}
				}

				String extension_list_vector = "";
				for (int i = 0; i < GuiConstants.IMAGE_FORMAT_VECTOR.size(); i++) {
					extension_list_vector += "." + GuiConstants.IMAGE_FORMAT_VECTOR.get(i).toLowerCase();
					if (i < GuiConstants.IMAGE_FORMAT_VECTOR.size() - 1) {
						extension_list_vector += ", ";
					}
				}

				JOptionPane.showMessageDialog(this, "The current file name does not contain a correct image format extension.\n\n" + "It should be one of:\n - For raster image : " + extension_list_rastered + "\n" + " - For vector image : " + extension_list_vector + "\n", "Format error", JOptionPane.ERROR_MESSAGE);
			}
		}
		while (extension == null);

		if (output_path == null || output_path.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Check if file already exists
		File out_file = new File(output_path);
		if (out_file.exists()) {
			if (out_file.isFile()) {
				Object[] options = { "Yes", "No", "Cancel" };
				int option = JOptionPane.showOptionDialog(this, "The chosen file already exists.\n\n" + "Do you want to overwrite it?\n\n", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

				// No (1), Cancel (2) and closing the dialog (-1) abort the export.
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
			}
			else {
				JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Save in specified folder for next action
		PreferenceManager.setPreference("SaveFolder", out_file.getParent());

		// Vector image generation : always in SVG
		try {
			// Get a DOMImplementation.
			DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

			// Create an instance of org.w3c.dom.Document.
			String svgNS = "http://www.w3.org/2000/svg";
			Document document = domImpl.createDocument(svgNS, "svg", null);

			// Create an instance of the SVG Generator
			SVGGraphics2D svgGenerator = new SVGGraphics2D(document);

			Dimension dimension_svg = paintTable(svgGenerator, table_ResultTable);
			svgGenerator.setSVGCanvasSize(dimension_svg);

			// Finally, stream out SVG to the SVG file
			boolean useCSS = true; // we want to use CSS style attributes

			// The SVG is written next to the chosen file under the same base name, e.g. choosing
			// out/map.png also writes out/map.svg.
			String out_file_svg = new File(base_name + ".svg").getAbsolutePath();
			try (Writer out = new FileWriter(new File(out_file_svg).getAbsolutePath())) {
				svgGenerator.stream(out, useCSS);
				out.flush();
			}

			// returns if raster format not required
			if (!GuiConstants.IMAGE_FORMAT_RASTERED.contains(extension)) {
				return;
			}

			// The PNG is rendered from the SVG file just written, so both files end up on disk.
			if ("PNG".equals(extension)) {
				ImageTranscoder transcoder = new PNGTranscoder();
				String svgURI = new File(out_file_svg).toURI().toString();
				TranscoderInput input = new TranscoderInput(svgURI);
				try (OutputStream ostream = new FileOutputStream(out_file)) {
					TranscoderOutput output = new TranscoderOutput(ostream);
					transcoder.transcode(input, output);

					ostream.flush();
				}
			}
			else if ("JPG".equals(extension) || "JPEG".equals(extension)) {
				// For JPG or JPEG only the SVG is produced.
				JOptionPane.showMessageDialog(this, "JPEG format requires codec that are not included yet in the tool\n", "Export error", JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(this, "Raster format not implemented\n", "Format error", JOptionPane.ERROR_MESSAGE);
				return;
			}

		}
		catch (SVGGraphics2DIOException svgioe) {
			JOptionPane.showMessageDialog(this, "An exception occured during image export\n\n" + svgioe.getLocalizedMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (IOException ioe) {
			JOptionPane.showMessageDialog(this, "An exception occured during image export\n\n" + ioe.getLocalizedMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		catch (TranscoderException te) {
			JOptionPane.showMessageDialog(this, "An exception occured during image export\n\n" + te.getLocalizedMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

	/**
	 * Export either the whole analysis to XML or only the data to CSV
	 */
	private void exportAnalysisResultToFile() {

		// Choose between XML or CSV export
		Object[] options = { "Save whole analysis", "Save data", "Cancel" };
		// Index 0 exports XML and 1 exports CSV; Cancel and closing the dialog do nothing.
		int option = JOptionPane.showOptionDialog(this, "\nChoose the information you want to save:\n\n" + "\t- Save the whole analysis to re-import it later (large XML file)" + "\n\n\t- Save only the data related to the displayed map (CSV file)" + "\n\n", "Choose data to save", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

		switch (option) {
			case 0 :
				exportResultTableToXML();
				break;
			case 1 :
				exportResultTableToCSV();
				break;
			default :
				break;

		}
	}

	/**
	 * Export the whole analysis to a XML file.
	 */
	protected void exportResultTableToXML() {

		// Get default save folder
		String current_folder = PreferenceManager.getPreference("SaveFolder");

		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		}
		else {
			chooser = new JFileChooser();
		}

		// Set file filter
		FileNameExtensionFilter filter = new FileNameExtensionFilter("XML format file", "xml");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// If approved by user : get path and try to save
			String output_path = chooser.getSelectedFile().getAbsolutePath();

			if (output_path == null || output_path.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Check if file already exists
			File out_file = new File(output_path);
			// A name without .xml gets the suffix before the check below, e.g. result becomes
			// result.xml.
			if (!out_file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
				out_file = new File(out_file.getAbsolutePath() + ".xml");
			}
			if (out_file.exists()) {
				if (out_file.isFile()) {
					Object[] options = { "Yes", "No", "Cancel" };
					int option = JOptionPane.showOptionDialog(this, "The chosen file already exists.\n\n" + "Do you want to overwrite it?\n\n", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

					// No (1), Cancel (2) and closing the dialog (-1) abort the export.
					if (option != JOptionPane.YES_OPTION) {
						return;
					}
				}
				else {
					JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// Force save in XML format
			exportResultTableToXML(out_file);
		}

	}

	/**
	 * Export the current analysis displayed in the map to a CSV file.
	 */
	protected void exportResultTableToCSV() {

		// Get default save folder
		String current_folder = PreferenceManager.getPreference("SaveFolder");

		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		}
		else {
			chooser = new JFileChooser();
		}

		// Set file filter
		FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV format file", "csv");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// If approved by user : get path and try to save
			String output_path = chooser.getSelectedFile().getAbsolutePath();

			if (output_path == null || output_path.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Check if file already exists
			File out_file = new File(output_path);
			// Correct file format if extension not right to CSV
			if (!out_file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
				// A name without .csv gets the suffix before the check below, e.g. result
				// becomes result.csv.
				out_file = new File(out_file.getAbsolutePath() + ".csv");
			}
			if (out_file.exists()) {
				if (out_file.isFile()) {
					Object[] options = { "Yes", "No", "Cancel" };
					int option = JOptionPane.showOptionDialog(this, "The chosen file already exists.\n\n" + "Do you want to overwrite it?\n\n", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

					// No (1), Cancel (2) and closing the dialog (-1) abort the export.
					if (option != JOptionPane.YES_OPTION) {
						return;
					}
				}
				else {
					JOptionPane.showMessageDialog(this, "The chosen output path is not correct", "Path error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// Export result wrt to filtering
			exportResultTableToCSV(out_file.getAbsolutePath());

		}

	}

	/**
	 * Export result table data to XML file
	 * 
	 * @param out_file
	 *            destination file
	 */
	protected void exportResultTableToXML(File out_file) {

		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			// Separate export to XML by analysis and genesets set
			Element root = doc.createElement("GeneSignGSEAAnalysis");
			// Analysis data goes into root first and GUIParameters is appended after it; root
			// joins the document last.
			analysisResult.toXML(doc, root, null, null);

			// Element for current GUI parameters
			Element gui_details = doc.createElement(TAG_GUIPARAM);

			// Color 1
			Element gui_details_color1 = doc.createElement(TAG_GUIPARAM_COLOR1);
			// Each color is stored as three decimal components from 0 to 255, in the attributes
			// Red, Green and Blue.
			gui_details_color1.setAttribute(ATT_GUIPARAM_COLOR_RED, "" + parentPanel.getColorClass1().getRed());
			gui_details_color1.setAttribute(ATT_GUIPARAM_COLOR_GREEN, "" + parentPanel.getColorClass1().getGreen());
			gui_details_color1.setAttribute(ATT_GUIPARAM_COLOR_BLUE, "" + parentPanel.getColorClass1().getBlue());
			gui_details.appendChild(gui_details_color1);

			// Color 2
			Element gui_details_color2 = doc.createElement(TAG_GUIPARAM_COLOR2);
			gui_details_color2.setAttribute(ATT_GUIPARAM_COLOR_RED, "" + parentPanel.getColorClass2().getRed());
			gui_details_color2.setAttribute(ATT_GUIPARAM_COLOR_GREEN, "" + parentPanel.getColorClass2().getGreen());
			gui_details_color2.setAttribute(ATT_GUIPARAM_COLOR_BLUE, "" + parentPanel.getColorClass2().getBlue());
			gui_details.appendChild(gui_details_color2);

			// NESmax
			Element gui_details_NESmax = doc.createElement(TAG_GUIPARAM_NESMAX);
			gui_details_NESmax.setAttribute(ATT_GUIPARAM_VALUE, "" + parentPanel.getNesMax());
			gui_details.appendChild(gui_details_NESmax);

			// FDRthreshold
			Element gui_details_FDRthreshold = doc.createElement(TAG_GUIPARAM_FDRTHRESHOLD);
			gui_details_FDRthreshold.setAttribute(ATT_GUIPARAM_VALUE, "" + parentPanel.getFdrThreshold());
			gui_details.appendChild(gui_details_FDRthreshold);

			// Hidden genesets
			if (hiddenGenesetList.size() > 0) {
				Element gui_details_hidden_genesets = doc.createElement(TAG_GUIPARAM_HIDDEN_GENESETS);

				// Build correctly formatted list of hidden genesets
				String hidden_geneset_list = "";
				for (int i = 0; i < hiddenGenesetList.size(); i++) {
					hidden_geneset_list += hiddenGenesetList.get(i);
					if (i < hiddenGenesetList.size() - 1) {
						hidden_geneset_list += ",";
					}
				}

				gui_details_hidden_genesets.setAttribute(ATT_GUIPARAM_VALUE, hidden_geneset_list);
				gui_details.appendChild(gui_details_hidden_genesets);
			}

			// Hidden analysis
			if (hiddenAnalysisList.size() > 0) {
				Element gui_details_hidden_analysis = doc.createElement(TAG_GUIPARAM_HIDDEN_ANALYSIS);

				// Build correctly formatted list of hidden analysis
				String hidden_analysis_list = "";
				for (int i = 0; i < hiddenAnalysisList.size(); i++) {
					hidden_analysis_list += hiddenAnalysisList.get(i);
					if (i < hiddenAnalysisList.size() - 1) {
						hidden_analysis_list += ",";
					}
				}

				gui_details_hidden_analysis.setAttribute(ATT_GUIPARAM_VALUE, hidden_analysis_list);
				gui_details.appendChild(gui_details_hidden_analysis);
			}

			root.appendChild(gui_details);
			// Adding root element to the document
			doc.appendChild(root);

			// Transforming document and writting to file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This indent-amount key belongs to the Apache XSLT processor, which the JDK's default
			// transformer also recognises.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(out_file);
			transformer.transform(source, result);

		}
		catch (ParserConfigurationException e) {
			JOptionPane.showMessageDialog(this, "An error occured during export to XML file: " + e.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			System.out.println("BubbleMapResultTablePanel.exportResultTableToXML()");
			e.printStackTrace();
		}
		catch (TransformerConfigurationException tce) {
			JOptionPane.showMessageDialog(this, "An error occured during export to XML file: " + tce.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			tce.printStackTrace();
		}
		catch (TransformerException te) {
			JOptionPane.showMessageDialog(this, "An error occured during export to XML file: " + te.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
			te.printStackTrace();
		}

	}

	/**
	 * Export result table data to CSV file with the given path
	 * 
	 * @param out_file
	 *            path of the file to save
	 */
	protected void exportResultTableToCSV(String out_file) {

		// The current hidden lists are passed, so the CSV follows this panel's filter and hidden
		// rows.
		try {
			// Export analysis
			analysisResult.toCSV(out_file, hiddenAnalysisList, hiddenGenesetList);
		}
		catch (BubbleGumException e) {
			JOptionPane.showMessageDialog(this, "An error occured during export : " + e.getMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Export genesets present in analysis in a GMT file. If the original gene
	 * sets have been modified, a GMT file is requested. Once geneset data are
	 * read, a new GMT file is saved from the data concerning genesets present
	 * in the table.
	 */
	private void ExportGenesetToGMT() {

		// Choose GMT from source file
		String gmt_source_file_path = analysisResult.getSourceFileGMT();
		boolean choose_new_gmt_file = false;

		// If the original GMT file does not exists -> get new path
		if (!new File(gmt_source_file_path).exists()) {
			JOptionPane.showMessageDialog(this, "The GMT file used for analysis does not exist:\n\n" + gmt_source_file_path + "\n\nPlease choose an other GMT file for geneset export", "Path error", JOptionPane.ERROR_MESSAGE);
			choose_new_gmt_file = true;
		}
		else {

			// Ask user which file to choose for export : original one or chosen
			// one
			Object[] options = { "Yes", "No", "Cancel" };
			int option = JOptionPane.showOptionDialog(this, "The GMT file used for the analysis was: \n\n" + gmt_source_file_path + "\n\nDo you want to use this file for geneset export?\n\n", "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

			// If cancelled or no
			if (option > 0) {
				choose_new_gmt_file = true;
			}

		}

		// User has chosen to use a non default file
		if (choose_new_gmt_file) {

			// Get default load folder
			String current_folder = PreferenceManager.getPreference("LoadFolder");

			JFileChooser chooser;
			if (current_folder != null) {
				chooser = new JFileChooser(new File(current_folder));
			}
			else {
				chooser = new JFileChooser();
			}

			// Set file filter
			FileNameExtensionFilter filter = new FileNameExtensionFilter("GMT format file", "gmt");
			chooser.setFileFilter(filter);

			int returnVal = chooser.showOpenDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				gmt_source_file_path = chooser.getSelectedFile().getAbsolutePath();
			}
			else {
				// Cancel button -> return
				return;
			}
		}

		// Read source file data
		HashMap<String, Geneset> source_geneset_map;
		try {
			// The whole GMT (or GMX) file is read so genesets can be looked up by name.
			source_geneset_map = gmt_source_file_path.toLowerCase().endsWith(".gmx") ? GMXParser.readGeneSets(gmt_source_file_path) : GMTParser.readGeneSets(gmt_source_file_path);
		}
		catch (BubbleGumException e) {
			JOptionPane.showMessageDialog(this, "Error during parsing of the chosen GMT file:\n\n" + e.getLocalizedMessage(), "Parsing error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (source_geneset_map.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The provided GMT file does not contain genesets.\n\n", "Parsing error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Save file in GMT format
		// Get default load folder
		String current_folder = PreferenceManager.getPreference("LoadFolder");

		// The save dialog starts in LoadFolder, and the chosen folder is not stored back.
		JFileChooser chooser;
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		}
		else {
			chooser = new JFileChooser();
		}

		// Set file filter
		FileNameExtensionFilter filter = new FileNameExtensionFilter("GMT format file", "gmt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// If approved by user : get path and try to save
			String outpath = chooser.getSelectedFile().getAbsolutePath();

			GSEAResultTableModel model = (GSEAResultTableModel) table_ResultTable.getModel();

			// Get genesets list from table
			ArrayList<String> geneset_name_list = new ArrayList<String>();
			// Only genesets of the current page are exported, in column order.
			for (int table_col = NOT_DATA_COLUMN_NUMBER; table_col < table_ResultTable.getColumnCount(); table_col++) {

				String current_geneset_name = model.getGenesetNameAtTableViewColumn(table_col);
				if (current_geneset_name != null) {
					geneset_name_list.add(current_geneset_name);
				}
			}

			// Select genesets to export
			ArrayList<Geneset> geneset_list_to_export = new ArrayList<Geneset>();
			if (geneset_name_list.size() > 0) {
				for (int i = 0; i < geneset_name_list.size(); i++) {
					String current_geneset_name = geneset_name_list.get(i);
					boolean found = false;
					for (String source_geneset_name : source_geneset_map.keySet()) {
						// Names match ignoring case, and the first matching GMT entry wins. Any
						// displayed geneset missing from the file aborts the whole export before
						// anything is written.
						if (source_geneset_name.compareToIgnoreCase(current_geneset_name) == 0) {
							Geneset current_geneset = source_geneset_map.get(source_geneset_name);
							if (current_geneset != null) {
								geneset_list_to_export.add(current_geneset);
								found = true;
								break;
							}
						}
					}

					// If not found geneset as expected -> error
					if (!found) {
						JOptionPane.showMessageDialog(this, "A geneset present in the analysis result table is not present in the selected GMT file:\n\nGeneset name = " + current_geneset_name + "\n\nGMT file = " + gmt_source_file_path + "\n\nSince GMT file data and analysis result do not match, export is aborted.", "Match error", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}

			// Export geneset list to file
			if (geneset_list_to_export.size() > 0) {
				try {
					// Export genesets
					GMTParser.exportToGMT(geneset_list_to_export, outpath);
				}
				catch (BubbleGumException e) {
					JOptionPane.showMessageDialog(this, "Error during export of the GMT file:\n\n" + e.getLocalizedMessage(), "Export error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

		}

	}

	/**
	 * Paint the image corresponding to the table in the given Graphics object
	 * using an SVG imager.
	 * 
	 * @param g2d
	 *            graphics object
	 * @param table
	 *            table
	 */
	private Dimension paintTable(Graphics2D g2d, JTable table) {

		// Get table model and set a nice dimension on g2d for drawing
		// attention, if too large, no content when generating SVG
		GSEAResultTableModel model = (GSEAResultTableModel) table.getModel();

		// Get and set font
		Font old_font = g2d.getFont();
		// The font grows with zoom as 10 + (int) f^1.5, where f is the clamped header size 1..6.
		// That gives 15 pt at zoom 1 (f = 3) and 24 pt at zoom 2 (f = 6).
		int font_size = 10 + (int) Math.pow(Math.max(1, Math.min(6, Math.round(zoomLevel * 3f))), 1.5);
		g2d.setFont(new Font("Arial", Font.PLAIN, font_size));

		// Compute three main elements of the painting
		int vs_width = g2d.getFontMetrics().stringWidth(" vs ");
		// Header band height is the width of twenty M characters in the current font, reserved
		// above the grid for the rotated geneset names.
		int header_size = g2d.getFontMetrics().stringWidth("MMMMMMMMMMMMMMMMMMMM");

		int string1_max = 0;
		int string2_max = 0;

		// Get width of texts in left columns
		for (int row_view = NOT_DATA_ROW_NUMBER; row_view < model.getRowCount(); row_view++) {
			int row_model = table.convertRowIndexToModel(row_view);
			String[] classes = model.getRowClassesAt(row_model);

			int string1_width = g2d.getFontMetrics().stringWidth(classes[0]);
			int string2_width = g2d.getFontMetrics().stringWidth(classes[1]);

			if (string1_max < string1_width) {
				string1_max = string1_width;
			}
			if (string2_max < string2_width) {
				string2_max = string2_width;
			}
		}

		// Adds a 20 px left margin before the class labels; col_title_size is the x where data
		// columns start.
		string1_max += THIN_ROW_SIZE;
		int col_title_size = string1_max + vs_width + string2_max;

		// Paint data
		for (int col_view = 0; col_view < model.getColumnCount(); col_view++) {

			int col_model = table.convertColumnIndexToModel(col_view);

			// Ignore the three first left columns used for labels
			if (col_model >= NOT_DATA_COLUMN_NUMBER) {

				int geneset_index = model.genesetIndexAtCol(col_model);

				if (geneset_index < analysisResult.getReferenceGenesetNameList().size()) {
					String current_geneset_name = analysisResult.getReferenceGenesetNameList().get(geneset_index);
					ArrayList<String> headers = StringUtil.cutLongString(current_geneset_name + " (" + analysisResult.getReferenceGenesetSize(current_geneset_name) + ")", THIN_COLUMN_SIZE);

					AffineTransform orig = g2d.getTransform();

					// After rotate(-PI/2), drawing at (x, y) lands at device (y, -x). So xi =
					// -header_size puts each baseline at the bottom of the header band with the
					// text running upward, and yi becomes the horizontal position.
					g2d.rotate(-Math.PI / 2);
					int xi = -header_size;
					g2d.setColor(Color.BLACK);

					for (int i = 0; i < headers.size(); i++) {
						// Header lines are spread evenly across the cell width, with line i at (i
						// + 1) / (lines + 1) of it. For example, two lines in a 55 px cell sit at
						// 18 and 36 px.
						int yi = col_title_size + (col_view - NOT_DATA_COLUMN_NUMBER) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f) + (int) ((double) ((i + 1) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f)) / (headers.size() + 1));

						g2d.drawString(headers.get(i), xi, yi);
					}

					// Restores the unrotated transform before the cells are drawn.
					g2d.setTransform(orig);
				}

			}

			for (int row_view = NOT_DATA_ROW_NUMBER; row_view < model.getRowCount(); row_view++) {
				int row_model = table.convertRowIndexToModel(row_view);
				switch (col_model) {

					case 0 :
						String[] classes = model.getRowClassesAt(row_model);

						int string1_width = g2d.getFontMetrics().stringWidth(classes[0] + " ");

						// Adapt color of the strings depending on class
						g2d.setColor(parentPanel.getColorClass1());
						// The baseline is at the middle of the row: header_size + (row - 2 + 0.5)
						// * cell. Class 1 is right-aligned to end one space width before
						// string1_max.
						g2d.drawString(classes[0], string1_max - string1_width, (int) (header_size + (row_view - NOT_DATA_ROW_NUMBER + 0.5) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f)));

						g2d.setColor(Color.BLACK);
						g2d.drawString("vs ", string1_max, (int) (header_size + (row_view - NOT_DATA_ROW_NUMBER + 0.5) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f)));
						g2d.setColor(parentPanel.getColorClass2());
						g2d.drawString(classes[1], string1_max + vs_width, (int) (header_size + (row_view - NOT_DATA_ROW_NUMBER + 0.5) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f)));
						g2d.setColor(Color.BLACK);

						break;

					// The selection buttons column is not drawn
					case 1 :
						break;

					// Data columns (the "select all" column is not drawn)
					default :
						// Column 2 falls through to here and is skipped by this test.
						if (col_model >= NOT_DATA_COLUMN_NUMBER) {

							BubbleMapImageIconWrapper wrapper = (BubbleMapImageIconWrapper) model.getValueAt(row_model, col_model);

							// Cell origin: data column c and data row r start at (col_title_size +
							// c * cell, header_size + r * cell).
							int xi = col_title_size + (col_view - NOT_DATA_COLUMN_NUMBER) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f);
							int yi = header_size + (row_view - NOT_DATA_ROW_NUMBER) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f);

							int diameter = wrapper.getDiameter();
							// A diameter of 0 gets only the background square, with no bubble.
							if (diameter == 0) {
								FormDesigner.drawFilledSquare(g2d, xi, yi, Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f), wrapper.getBgColor());
								break;
							}

							double intensity = wrapper.getIntensity();

							try {
								// Paint pie disk depending on NES
								if (intensity <= 0) {
									FormDesigner.drawSmoothCircle(g2d, xi, yi, Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f), diameter, wrapper.getFgColor(), wrapper.getBgColor());
								}
								else {
									FormDesigner.drawSmoothDisk(g2d, xi, yi, Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f), diameter, wrapper.getFgColor(), intensity, wrapper.getBgColor());
								}

							}
							catch (BubbleGumException gse) {
								// On drawing error, a black square shows
								// invalid data
								FormDesigner.drawFilledSquare(g2d, xi, yi, Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f), Color.BLACK);
							}

						}
						break;
				}
			}

		}

		// Compute final image dimension
		int table_size = col_title_size + (model.getColumnCount() - NOT_DATA_COLUMN_NUMBER) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f);

		// Restore original font size
		g2d.setFont(old_font);

		// The original font is restored before the legend is painted. The legend sits 100 px right
		// of the grid's right edge (table_size) and level with the top of the grid.
		Dimension legend_dimension = BubbleMapLegendPanel.paintLegend(g2d, table_size + 100, header_size, parentPanel.getNesMax(), parentPanel.getFdrThreshold(), parentPanel.getColorClass1(), parentPanel.getColorClass2(), zoomLevel);

		// Final SVG dimension
		int x_max = (int) legend_dimension.getWidth() + Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f);
		// Height is the larger of two values: the grid with one extra empty row below the last,
		// and the legend plus 55 px. That margin uses THIN_ROW_SIZE * 2.75 without zoom. Width is
		// the legend width returned by paintLegend plus one zoomed cell.
		int y_max = (int) Math.max(header_size + (model.getRowCount() - NOT_DATA_ROW_NUMBER + 1) * Math.round(THIN_ROW_SIZE * zoomLevel * 2.75f), legend_dimension.getHeight() + THIN_ROW_SIZE * 2.75);

		return new Dimension(x_max, y_max);

	}

	public BubbleMapResultPanel getParentPanel() {
		return parentPanel;
	}

	protected void fireTableDataChanged() {
		((GSEAResultTableModel) table_ResultTable.getModel()).fireTableDataChanged();
	}

	/*
	 * Inner classes
	 */

	public class GSEAResultTableModel extends AbstractTableModel {

		private static final long			serialVersionUID	= 8323104586644981938L;
		/**
		 * There is one wrapper per ordered pair of distinct classes. Its position in this list is
		 * the analysis index used by the hidden and checked lists and by the XML export.
		 */
		private ArrayList<GSEAAnalysisWrapper>	analysisList;
		private ArrayList<String>			genesetList;
		private float						modelZoomLevel;

		public GSEAResultTableModel(BubbleMapAnalysis[][] analysis_matrix, ArrayList<String> class_list, ArrayList<String> geneset_name_list, float model_zoom_level) {
			genesetList = geneset_name_list;
			modelZoomLevel = model_zoom_level;
			analysisList = new ArrayList<GSEAAnalysisWrapper>();

			// Browse all analysis and set reverted for lower half of the matrix
			for (int ci1 = 0; ci1 < class_list.size(); ci1++) {
				// Only the upper triangle of analysis_matrix is read. The pair (i, j) with i > j
				// reuses matrix[j][i] and is marked reverted. Example with 3 classes: (0,1),
				// (0,2), (1,0)r, (1,2), (2,0)r, (2,1)r, at indexes 0 to 5.
				for (int ci2 = 0; ci2 < class_list.size(); ci2++) {
					if (ci1 != ci2) {
						if (ci1 < ci2) {
							analysisList.add(new GSEAAnalysisWrapper(analysis_matrix[ci1][ci2], false));
						}
						else {
							analysisList.add(new GSEAAnalysisWrapper(analysis_matrix[ci2][ci1], true));
						}
					}
				}
			}

		}

		public void setModelZoomLevel(float zoom_level) {
			modelZoomLevel = zoom_level;
		}

		@Override
		public int getColumnCount() {
			// This is the number of visible genesets from firstIndexInTable to the end, capped at
			// the page size, plus the 3 legend columns. Example: 25 genesets, none hidden, first
			// 20, 10 per page gives 3 + min(10, 25 - 20) = 8.
			int converted_greatest = convertResultIndextoIndexWithoutHidden(computeGreatestColumnIndexWithoutHidden());
			int converted_first = convertResultIndextoIndexWithoutHidden(firstIndexInTable);

			return NOT_DATA_COLUMN_NUMBER + Math.min(numberOfColumnsInTable, converted_greatest - converted_first);

		}

		@Override
		public int getRowCount() {
			return NOT_DATA_ROW_NUMBER + analysisList.size() - hiddenAnalysisList.size();
		}

		public String[] getRowClassesAt(int row) {
			// Get analysis wrapper
			GSEAAnalysisWrapper wrapper = analysisList.get(analysisIndexAtRow(row));

			// Draw classes one or the also reverted one
			String class1 = wrapper.isReverted() ? wrapper.getAnalysis().getClass2() : wrapper.getAnalysis().getClass1();
			String class2 = wrapper.isReverted() ? wrapper.getAnalysis().getClass1() : wrapper.getAnalysis().getClass2();

			return new String[] { class1, class2 };

		}

		@Override
		public Object getValueAt(int row, int col) {

			// Get colors for two classes in analysis
			Color color_class1 = parentPanel.getColorClass1();
			Color color_class2 = parentPanel.getColorClass2();
			double nes_max = parentPanel.getNesMax();
			double fdr_threshold = parentPanel.getFdrThreshold();

			// Construct current value for table label or content
			switch (col) {
				// If first column, return string for labels
				case 0 :

					// Do not return labels for the two first rows dedicated to
					// "Select all" buttons
					if (row >= NOT_DATA_ROW_NUMBER) {
						GSEAAnalysisWrapper wrapper = analysisList.get(analysisIndexAtRow(row));

						int font_size = Math.max(1, Math.min(6, Math.round(modelZoomLevel * 3f)));

						// Draw classes one or the also reverted one
						String class1 = wrapper.isReverted() ? wrapper.getAnalysis().getClass2() : wrapper.getAnalysis().getClass1();
						String class2 = wrapper.isReverted() ? wrapper.getAnalysis().getClass1() : wrapper.getAnalysis().getClass2();

						return "<HTML><font size=\"" + font_size + "\" color=\"" + FormDesigner.getHexCode(color_class1) + "\"><b>" + class1 + "</b></font> vs <font size=\"" + font_size + "\" color=\"" + FormDesigner.getHexCode(color_class2) + "\"><b>" + class2 + "</b></font></HTML>";
					}
					else {
						return "";
					}
				// If second column, return image for selection
				case 1 :
					if (row >= NOT_DATA_ROW_NUMBER) {

						// The checked state is kept by analysis index, so it follows the analysis,
						// not the row.
						if (checkedAnalysisList.contains(analysisIndexAtRow(row))) {

							return FormDesigner.CHECKED_ICON;
						}
						else {
							return FormDesigner.ADD_ICON;
						}
					}
					else if (row == NOT_DATA_ROW_NUMBER - 1) {
						// If all possible analysis are selected in table for
						// visible rows
						if (checkedAnalysisList.size() == analysisList.size() - hiddenAnalysisList.size()) {
							return FormDesigner.ALL_ROW_CHECKED_ICON;
						}
						else {
							return FormDesigner.ALL_ROW_ADD_ICON;
						}
					}
					else {
						return FormDesigner.GSEA_WHITE_SQUARE;
					}

				// If third column, return header to select all columns
				case 2 :
					if (row == NOT_DATA_ROW_NUMBER - 2) {
						// If all possible genesets are selected in table for
						// visible columns
						if (checkedGenesetList.size() >= genesetList.size() - hiddenGenesetList.size()) {
							return FormDesigner.ALL_COLUMN_CHECKED_ICON;
						}
						else {
							return FormDesigner.ALL_COLUMN_ADD_ICON;
						}
					}
					else {
						return FormDesigner.GSEA_WHITE_SQUARE;
					}

				// For all other columns, return graphic showing GSEA bubble
				default :

					// Do not return content for the two first rows dedicated
					// to "Select all" buttons
					if (row >= NOT_DATA_ROW_NUMBER) {

						// Get current analysis and geneset
						int analysis_index = analysisIndexAtRow(row);
						GSEAAnalysisWrapper wrapper = analysisList.get(analysis_index);
						int geneset_index = genesetIndexAtCol(col);

						String geneset_name = getGenesetNameAtTableModelColumn(col);

						// If geneset not found
						if (geneset_name == null) {
							// Past the last geneset on a page, a grey square fills the cell.
							return new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, Math.round(THIN_ROW_SIZE * modelZoomLevel * 2.75f), Color.GRAY));
						}

						BubbleMapAnalysisData current_result = wrapper.getAnalysis().getEnrichmentResult(geneset_name);

						// Get data
						float nes = current_result.getNES();
						float fdr = current_result.getCorrectedBubbleMapFDR();

						// Modify content if wrapper is reverted
						Color bubble_color;
						// Reverted rows keep the stored NES but swap which class color a positive
						// value gets, matching the swapped class labels.
						if (wrapper.isReverted()) {
							bubble_color = nes > 0 ? color_class2 : color_class1;
						}
						else {
							bubble_color = nes > 0 ? color_class1 : color_class2;
						}

						// Select color on checking state
						boolean analysis_checked = checkedAnalysisList.contains(analysis_index);
						boolean geneset_checked = checkedGenesetList.contains(geneset_index);
						Color bg_color;
						if (analysis_checked && geneset_checked) {
							// Background brightness is 80% grey when both row and column are
							// checked, and 95% when only one is.
							bg_color = Color.getHSBColor(0.0f, 0.0f, 0.8f);
						}
						else if (analysis_checked || geneset_checked) {
							bg_color = Color.getHSBColor(0.0f, 0.0f, 0.95f);
						}
						else {
							bg_color = Color.WHITE;
						}

						BubbleMapImageIconWrapper current_image_wrapper;
						try {
							current_image_wrapper = FormDesigner.buildBubbleImageIconWrapper(nes, nes_max, fdr, fdr_threshold, bubble_color, bg_color, modelZoomLevel);
						}
						catch (BubbleGumException e) {
							// On a build error the cell shows a plain white square.
							// cleanNonSignificantDatasets and paintTable read this wrapper back
							// like any other.
							BufferedImage white_square = FormDesigner.drawFilledSquare(null, 0, 0, Math.round(THIN_ROW_SIZE * modelZoomLevel * 2.75f), Color.WHITE);
							current_image_wrapper = new BubbleMapImageIconWrapper(white_square, 0, -1, Color.WHITE, Color.WHITE);
						}

						return current_image_wrapper;
					}
					else if (row == NOT_DATA_ROW_NUMBER - 2) {
						// Row 0 of a data column shows that geneset's own check icon.
						if (checkedGenesetList.contains(genesetIndexAtCol(col))) {
							return FormDesigner.CHECKED_ICON;
						}
						else {
							return FormDesigner.ADD_ICON;
						}
					}
					else {
						return FormDesigner.GSEA_WHITE_SQUARE;
					}

			}

		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				// Always string for first columns
				case 0 :
					return String.class;
				// For column of one character
				default :
					// ImageIcon lets JTable's default icon renderer draw both the icons and the
					// bubble images; column 0 is HTML text.
					return ImageIcon.class;
			}

		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Nothing is editable; clicks are handled only by the mouse listeners.
			return false;
		}

		public int analysisIndexAtRow(int row) {
			// Get index of rows without hidden
			int analysis_index = -1;
			// Maps table row 2 and upward to the n-th analysis not in hiddenAnalysisList. Example:
			// with hidden {1}, row 3 gives analysis 2. Rows below 2 return 0.
			int current_row = NOT_DATA_ROW_NUMBER;
			do {
				analysis_index++;
				if (!hiddenAnalysisList.contains(analysis_index)) {
					current_row++;
				}
			}
			while (current_row <= row);

			return analysis_index;
		}

		public int genesetIndexAtCol(int col) {

			// This is the same walk as for rows, starting at firstIndexInTable. Model column 3 is
			// the first visible geneset at or after it. Example: with firstIndexInTable 4 and
			// hidden {5}, column 4 gives 6. The result can pass the end of the list, so callers
			// compare it with the list size.
			int geneset_index = firstIndexInTable - 1;
			int current_col = NOT_DATA_COLUMN_NUMBER;
			do {
				geneset_index++;
				if (!hiddenGenesetList.contains(geneset_index)) {
					current_col++;
				}
			}
			while (current_col <= col);

			return geneset_index;
		}

		public GSEAAnalysisWrapper getAnalysisWrapperAtTableRow(int row) {
			return analysisList.get(analysisIndexAtRow(row));
		}

		/**
		 * Takes a view column, unlike getGenesetNameAtTableModelColumn, and returns null past the
		 * last geneset.
		 */
		public String getGenesetNameAtTableViewColumn(int view_col) {
			int model_col = table_ResultTable.convertColumnIndexToModel(view_col);

			return getGenesetNameAtTableModelColumn(model_col);
		}

		public String getGenesetNameAtTableModelColumn(int model_col) {

			int geneset_index = genesetIndexAtCol(model_col);

			if (geneset_index < genesetList.size()) {
				return genesetList.get(geneset_index);
			}
			else {
				return null;
			}

		}

		public ArrayList<String> getGenesetList() {
			return genesetList;
		}

		public ArrayList<GSEAAnalysisWrapper> getAnalysisList() {
			return analysisList;
		}

		public void filterColumns() {

			String filter_string = textField_FilterOnColumn.getText().toLowerCase();

			// If hide nothing : fill hidden column with genesets which are not
			// in original hidden columns
			hiddenGenesetList = new ArrayList<Integer>(originalHiddenGenesetList);

			// Each call starts again from a copy of the original hidden list, so filters do not
			// accumulate and an empty filter restores the original view. Matching is a
			// case-insensitive substring test on the name.
			if (filter_string != null && !filter_string.isEmpty()) {

				// Build hidden geneset list from filter
				String lower_filter_string = filter_string.toLowerCase();
				for (int i = 0; i < genesetList.size(); i++) {
					if (!genesetList.get(i).toLowerCase().contains(lower_filter_string)) {
						// The contains check keeps indexes unique, which the size-based counts
						// rely on.
						if (!hiddenGenesetList.contains(i)) {
							hiddenGenesetList.add(i);

						}
					}

				}
			}

			// If filter removes all genesets
			if (hiddenGenesetList.size() == genesetList.size()) {
				// A filter that matches nothing restores the original list and leaves paging
				// unchanged.
				hiddenGenesetList = new ArrayList<Integer>(originalHiddenGenesetList);
				JOptionPane.showMessageDialog(parentPanel, "There is no geneset fitting with your filter criteria.\n\n", "Bad filter", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Update columns
			firstIndexInTable = computeMinColumnIndexWithoutHidden();
			// firstIndexInTable was reset just above to the first visible geneset, because the old
			// one may now be hidden.
			buildResultTable();
			updateTableColumnSelectionButtonsState();
			updatePageLabel();
		}
	}

	/**
	 * A wrapper for bubble map analysis to draw reverted gsea analysis (by
	 * opposition to true analysis which is read or calculated)
	 * 
	 */
	private class GSEAAnalysisWrapper {
		/**
		 * A class pair's two rows share one analysis object; reverted is true for the row read
		 * from the mirrored matrix cell.
		 */
		private BubbleMapAnalysis	analysis;
		private boolean			reverted;

		public GSEAAnalysisWrapper(BubbleMapAnalysis _analysis, boolean _reverted) {
			analysis = _analysis;
			reverted = _reverted;
		}

		public BubbleMapAnalysis getAnalysis() {
			return analysis;
		}

		public boolean isReverted() {
			return reverted;
		}
	}

	/**
	 * Inner class to show tooltips in the table header in the Swing GUI.
	 * 
	 * 
	 */
	private class ToolTipHeader extends JTableHeader {

		private static final long	serialVersionUID	= -3121389185023210824L;
		/**
		 * Indexed by model column, with the first three entries empty.
		 */
		String[]			toolTips;

		public ToolTipHeader(TableColumnModel model) {
			super(model);
		}

		public String getToolTipText(MouseEvent e) {
			String retStr;
			int col = columnAtPoint(e.getPoint());
			int modelCol = getTable().convertColumnIndexToModel(col);

			// For error
			try {
				// Both catches turn a missing array, or a column outside it such as -1 from a
				// point beyond the last column, into an empty string. That empty string then falls
				// back to the header's default tooltip.
				retStr = toolTips[modelCol];
			}
			catch (NullPointerException ex) {
				retStr = "";
			}
			catch (ArrayIndexOutOfBoundsException ex) {
				retStr = "";
			}

			// For null value
			if (retStr.length() < 1) {
				retStr = super.getToolTipText(e);
			}

			return retStr;
		}

		public void setToolTipStrings(String[] toolTips) {
			this.toolTips = toolTips;
		}
	}
}
