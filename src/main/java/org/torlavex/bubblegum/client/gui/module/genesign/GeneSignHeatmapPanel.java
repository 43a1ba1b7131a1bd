/*
 * Shows a gene-signature heatmap as a Swing table with one row per visible probe and one colored
 * cell per sample. A vertical color legend sits in the scroll pane's row header, and the same
 * picture can be exported as SVG or PNG. The inner table model reads z-values from the analysis
 * result and precomputes each probe's minimum and maximum across samples, and computeColor colors
 * each cell by where its value falls on a five-stop gradient between them. Zoom factors scale a
 * 50-pixel base cell; hiding labels or filtering rows changes zoomLevelRow or hiddenProbeList, and
 * buildHeatmapTable must run again to reapply widths, heights and headers. Export redraws the
 * table through paintTable onto a Batik SVG generator instead of capturing the screen, then
 * transcodes that SVG file when PNG is requested.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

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
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.graphic.GeneSignImageIconWrapper;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.client.gui.util.ui.VerticalTableHeaderCellRenderer;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class GeneSignHeatmapPanel extends JPanel {

	private static final long serialVersionUID = -6828211590241652030L;
	/** Number of columns from the left of the table to exclude from the user data section */
	protected static final int NOT_DATA_COLUMN_NUMBER = 2;

	/** Number of rows from the top of the table to exclude from the user data section */
	protected static final int NOT_DATA_ROW_NUMBER = 0;
	/**
	 * Height in pixels of the band reserved above the cells for the rotated sample headers in the
	 * exported image; cell rows and probe labels start below it.
	 */
	private static int HEADER_SIZE = 200;
	/**
	 * Target total pixel height of all rows when probe labels are hidden; setShowProbeLabel
	 * divides it by the probe count to get a compressed row zoom.
	 */
	private static int COMPRESSED_HEATMAP_SIZE = 600;
	/**
	 * Pixel height of the legend strip, shared out among the legend model's rows.
	 */
	private static int HEATMAP_LEGEND_SIZE = 400;
	GeneSignAnalysisResult analysisResult;
	GeneSignResultPanel parentPanel;
	private JScrollPane scrollPane_HeatmapTable;
	private JTable table_HeatmapTable;
	private JTable table_HeatmapLegendTable;
	/**
	 * Five gradient stops, ordered from the lowest z-value (index 0) to the highest (index 4),
	 * used by computeColor.
	 */
	private Color [] colors;
	
	private boolean showProbeLabel;
	/**
	 * Indexes into the probe list of the probes currently hidden by the filter; row numbers skip
	 * these through probeIndexAtRow.
	 */
	private ArrayList<Integer> hiddenProbeList;
	/**
	 * Baseline set of hidden probes that filterRows restores before applying a new filter string.
	 */
	private ArrayList<Integer> originalHiddenProbeList;
	/**
	 * Multipliers of the 50-pixel base cell: zoomLevelColumn scales sample column width,
	 * zoomLevelRow scales row height.
	 */
	private float zoomLevelColumn;
	private float zoomLevelRow;
	
	/**
	 * parent_panel must be assigned before the first table build, because buildHeatmapTable calls
	 * back into it to refresh its zoom fields.
	 */
	public GeneSignHeatmapPanel(GeneSignAnalysisResult analysis_result, Color color1, Color color2, Color color3, Color color4, Color color5, boolean show_probe_label,
			GeneSignResultPanel parent_panel) {
		analysisResult = analysis_result;
		hiddenProbeList = new ArrayList<Integer>();
		originalHiddenProbeList = new ArrayList<Integer>();
		this.parentPanel = parent_panel;
		colors = new Color[5];
		colors[0] = color1;
		colors[1] = color2;
		colors[2] = color3;
		colors[3] = color4;
		colors[4] = color5;
		
		zoomLevelColumn = 1.0f;
		zoomLevelRow = 1.0f;
		
		setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
			new RowSpec[] {
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,}));
		
		scrollPane_HeatmapTable = new JScrollPane();
		scrollPane_HeatmapTable.getViewport().setBackground(Color.WHITE);
		scrollPane_HeatmapTable.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Cell constraints mean column 2, row 2, one column wide and three rows tall, filling both
		// ways so the table takes the growing area.
		add(scrollPane_HeatmapTable, "2, 2, 1, 3, fill, fill");
		
		/** Create a table to show the results */
		table_HeatmapTable = new JTable() {
			 // JTable's constructor calls createDefaultColumnModel, so the restricted column model
			 // is in place before any column exists.
			 protected TableColumnModel createDefaultColumnModel() {
				 // The probe ID and description columns stay the first two: sample columns can only
				 // be reordered among themselves.
				 return new DefaultTableColumnModel() {
					 public void moveColumn(int columnIndex, int newIndex) {
						 // Moving view column 3 to index 1 gives min 1, below 2, so the drag is
						 // ignored; moving 3 to 5 gives min 3 and is allowed.
						 if (columnIndex == newIndex || Math.min(columnIndex, newIndex) >= NOT_DATA_COLUMN_NUMBER) {
							 super.moveColumn(columnIndex, newIndex);
						 }
					 }
				 };
			 }

			 // Data cells report their own z-value between the probe's row minimum and maximum;
			 // label columns fall back to the default tooltip.
			 public String getToolTipText(MouseEvent e) {
		         String tip = null;
		         java.awt.Point p = e.getPoint();
		         // rowAtPoint returns -1 below the last row, which fails the row check and takes
		         // the default tooltip path.
		         int rowIndex = rowAtPoint(p);
		         int colIndex = columnAtPoint(p);
		         // Columns can be dragged, so the view index is mapped to the model index before
		         // looking up the sample's value.
		         int realColumnIndex = convertColumnIndexToModel(colIndex);
		         SignatureHeatmapTableModel model;
		         
		         if ((realColumnIndex >= NOT_DATA_COLUMN_NUMBER) && (rowIndex >= NOT_DATA_ROW_NUMBER)) {
		        	 model = (SignatureHeatmapTableModel) table_HeatmapTable.getModel();
		        	 double zval = model.getZValueInTable(realColumnIndex, rowIndex);
		        	 double zvalmin = model.getZValueMinInTable(rowIndex);
		        	 double zvalmax = model.getZValueMaxInTable(rowIndex);
		        	 
		        	 tip = "MIN:" + zvalmin + " <= CURRENT:" + zval + " <= MAX:" + zvalmax;
		         }
		        else {
		             tip = super.getToolTipText(e);
		        }
		        return tip;
		    }
		};
		scrollPane_HeatmapTable.setViewportView(table_HeatmapTable);
		
		JPanel panel_HeatmapLegend = new JPanel();
		panel_HeatmapLegend.setBackground(Color.WHITE);
		// As the row header, the legend panel stays fixed at the left while the heatmap scrolls
		// horizontally.
		scrollPane_HeatmapTable.setRowHeaderView(panel_HeatmapLegend);
		// The 50px column matches the legend table's fixed 50-pixel color column.
		panel_HeatmapLegend.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("50px"),},
			new RowSpec[] {
				FormFactory.DEFAULT_ROWSPEC,
				FormFactory.LINE_GAP_ROWSPEC,
				RowSpec.decode("fill:default"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,}));
		
		JLabel lbl_HeatMapMaxLabel = new JLabel("Max");
		lbl_HeatMapMaxLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel_HeatmapLegend.add(lbl_HeatMapMaxLabel, "1, 1");
		
		table_HeatmapLegendTable = new JTable();
		panel_HeatmapLegend.add(table_HeatmapLegendTable, "1, 3");
		
		JLabel lbl_HeatMapMinLabel = new JLabel("Min");
		lbl_HeatMapMinLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel_HeatmapLegend.add(lbl_HeatMapMinLabel, "1, 5");
		
		// The table is built once here, then rebuilt by setShowProbeLabel after it sets
		// zoomLevelRow from the label choice.
		buildHeatmapTable();
		buildHeatmapLegendTable();
		setShowProbeLabel(show_probe_label, 1.0f);
	}

	/**
	 * Create the components and layout them in the panel.
	 */
	protected void buildHeatmapTable() {
		
		// This writes a global look-and-feel default, so white header cell borders apply to every
		// table header in the application, not only this one.
		UIManager.getDefaults().put("TableHeader.cellBorder", new LineBorder(Color.WHITE));

		// Rebuilding keeps an existing heatmap model so hiddenProbeList filtering and the
		// precomputed min/max arrays are not recomputed; only the first call creates it.
		TableModel previous_model = table_HeatmapTable.getModel();
		
		SignatureHeatmapTableModel model;
		if (!(previous_model instanceof SignatureHeatmapTableModel)) {
			model = new SignatureHeatmapTableModel();
			table_HeatmapTable.setModel(model);
		}
		else {
			// The table is just updated
			model = (SignatureHeatmapTableModel) previous_model;
		}
		
		// Don't allow resize columns - NO auto resize mode
		table_HeatmapTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// A white selection background makes selected label cells look unselected.
		table_HeatmapTable.setSelectionBackground(Color.WHITE);
		
		TableColumnModel column_model = table_HeatmapTable.getColumnModel();
		
		// Set size for the probe ID column
		column_model.getColumn(0).setMinWidth(150);
		column_model.getColumn(0).setMaxWidth(150);
		
		// Set size for the probe description column
		column_model.getColumn(1).setMinWidth(150);
		column_model.getColumn(1).setMaxWidth(150);
		
		// Set size for each signature column, used in zoom
		int ideal_width = Math.round(zoomLevelColumn * 50f);
		// Column 2 is the first sample column; its current width decides whether the zoom shrinks
		// or widens the sample columns.
		int current_width = column_model.getColumn(2).getPreferredWidth();
		
		// setPreferredWidth clamps to the current min and max, so the bound on the side of the
		// change moves first: when shrinking from 50 to 25 the minimum is lowered before the
		// preferred width, and when widening the maximum is raised first.
		if (ideal_width < current_width) {
			for(int i=2;i<column_model.getColumnCount();i++) {
				column_model.getColumn(i).setMinWidth(ideal_width);
				column_model.getColumn(i).setPreferredWidth(ideal_width);
				column_model.getColumn(i).setMaxWidth(ideal_width);
			}
		}
		else {
			for(int i=2;i<column_model.getColumnCount();i++) {
				column_model.getColumn(i).setMaxWidth(ideal_width);
				column_model.getColumn(i).setPreferredWidth(ideal_width);
				column_model.getColumn(i).setMinWidth(ideal_width);
			}
		}
		
		// At zoom 1 rows are 50 pixels high; at zoom 0.12 they are round(6.0) = 6 pixels.
		table_HeatmapTable.setRowHeight(Math.round(zoomLevelRow * 50f));
		
		// Set the header renderer for each column except the first one
		TableCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer();
	    Enumeration<TableColumn> columns = table_HeatmapTable.getColumnModel().getColumns();
	    // Skips the first column so the probe ID header keeps its default renderer while all
	    // others use the vertical one.
	    columns.nextElement();
	    while (columns.hasMoreElements()) {
	        TableColumn column = columns.nextElement();
	        column.setHeaderRenderer(headerRenderer);
	    }
	    
	    // Set the column header
	    for(int i=0;i<NOT_DATA_COLUMN_NUMBER;i++) {
			// The probe ID and description columns get empty headers.
			table_HeatmapTable.getTableHeader().getColumnModel().getColumn(i).setHeaderValue("");
	    }
	    for(int i=NOT_DATA_COLUMN_NUMBER;i<table_HeatmapTable.getColumnCount();i++) {
	    	TableColumn column = table_HeatmapTable.getTableHeader().getColumnModel().getColumn(i);
	    	// Header text follows the model column, so a dragged sample column keeps its own
	    	// sample ID; model column 2 maps to sample 0.
	    	int model_col = table_HeatmapTable.convertColumnIndexToModel(i);
	    	String current_sample_id = analysisResult.getSampleIDList().get(model_col - NOT_DATA_COLUMN_NUMBER);
	    	// Font size is round(3 × column zoom) held to 1..6: zoom 1 gives 3, zoom 2.5 gives
	    	// round(7.5) = 8, capped to 6.
	    	int font_size = Math.max(1, Math.min(6, Math.round(3.0f * zoomLevelColumn)));
			column.setHeaderValue("<HTML><font size=\""+font_size+"\">"+StringUtil.cutLongString(current_sample_id, 20, "<br>")+"</font></HTML>");
		}
		table_HeatmapTable.getTableHeader().setBackground(Color.WHITE);

		// With zero spacing and no grid, adjacent colored cells touch and form a continuous
		// heatmap.
		table_HeatmapTable.setIntercellSpacing(new Dimension(0, 0));
		table_HeatmapTable.setShowGrid(false);
		table_HeatmapTable.setShowHorizontalLines(false);
		table_HeatmapTable.setShowVerticalLines(false);
		table_HeatmapTable.setGridColor(Color.WHITE);
		
		DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
        rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // Right-aligning probe IDs puts them next to the description column.
        table_HeatmapTable.getColumnModel().getColumn(0).setCellRenderer( rightRenderer );
        
        // Every rebuild, including zoom and filter changes, updates the parent panel's zoom
        // fields.
        parentPanel.fillZoomTextFields();
	}
	
	private void buildHeatmapLegendTable() {
		
		UIManager.getDefaults().put("TableHeader.cellBorder", new LineBorder(Color.WHITE));

		// The legend model is recreated on each call; its colors depend only on the five stops and
		// the 0..1 range.
		SignatureHeatmapLegendTableModel model = new SignatureHeatmapLegendTableModel();
		table_HeatmapLegendTable.setModel(model);
		
		// Don't allow resize columns - NO auto resize mode
		table_HeatmapLegendTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table_HeatmapLegendTable.setSelectionBackground(Color.WHITE);
		
		TableColumnModel column_model = table_HeatmapLegendTable.getColumnModel();
		
		// Set size for the color column (unique)
		column_model.getColumn(0).setMinWidth(50);
		column_model.getColumn(0).setMaxWidth(50);
		
		// With 100 legend rows sharing 400 pixels, each legend row is 4 pixels high.
		table_HeatmapLegendTable.setRowHeight(model.getRowHeight());
		table_HeatmapLegendTable.setIntercellSpacing(new Dimension(0, 0));
		table_HeatmapLegendTable.setShowGrid(false);
		table_HeatmapLegendTable.setShowHorizontalLines(false);
		table_HeatmapLegendTable.setShowVerticalLines(false);
		table_HeatmapLegendTable.setGridColor(Color.WHITE);
	}
	
	/**
	 * Filtering rows based on a String
	 * @param filter_string
	 */
	protected void filterHeatmapRows(String filter_string) {
		((SignatureHeatmapTableModel)table_HeatmapTable.getModel()).filterRows(filter_string);
	}

	/**
	 * Show/Hide the probe label on the table
	 * @param showProbeLabel
	 * @param user_zoom_level 
	 */
	public void setShowProbeLabel(boolean showProbeLabel, float user_zoom_level) {
		this.showProbeLabel = showProbeLabel;

		// With labels shown, a positive user zoom sets the row height; zero or less falls back to
		// the column zoom so cells stay square.
		if (showProbeLabel) {
			// Probe ID are shown
			if (user_zoom_level > 0) {
				this.zoomLevelRow = user_zoom_level;
			}
			else {
				this.zoomLevelRow = zoomLevelColumn;
			}
		}
		else {
			// With labels hidden, rows shrink so all probes fit about 600 pixels: 100 probes give
			// round(6.0)=6, a zoom of 0.12 and 6-pixel rows; 1000 probes give round(0.6)=1, raised
			// to the 2-pixel floor, a zoom of 0.04.
			this.zoomLevelRow = Math.max(2, Math.round((float) COMPRESSED_HEATMAP_SIZE / analysisResult.getSignatureProbes().size()))/50.0f;
		}

		// Rebuilding applies the new row height and refreshes the label strings, which depend on
		// showProbeLabel.
		buildHeatmapTable();
	}

	/** Getter and setter for zoomLevelRow */
	public float getZoomLevelRow() {
		return zoomLevelRow;
	}
	/**
	 * Only stores the value; row heights change when buildHeatmapTable runs again.
	 */
	public void setZoomLevelRow(float zoomLevelRow) {
		this.zoomLevelRow = zoomLevelRow;
	}

	/** Getter and setter for zoomLevelColumn */
	public float getZoomLevelColumn() {
		return zoomLevelColumn;
	}
	/**
	 * Only stores the value; column widths and header fonts change when buildHeatmapTable runs
	 * again.
	 */
	public void setZoomLevelColumn(float zoom_level) {
		this.zoomLevelColumn = zoom_level;
	}
    
    /**
     * Asks for an image path, confirms overwrites, remembers the folder, writes the heatmap as SVG
     * next to the chosen name and, for PNG, transcodes that SVG into the chosen file.
     */
    protected void exportHeatmapTableToImage() {

    	String extension = null;
		String base_name = null;
		String output_path = null;
		
		// The save dialog reopens until the chosen name has a supported extension; cancelling the
		// dialog leaves the method without exporting.
		while(true) {
			// The last folder saved to, if known, becomes the dialog's starting directory.
			String current_folder = PreferenceManager.getPreference("SaveFolder");
			
			JFileChooser chooser;
			if (current_folder != null) {
				chooser = new JFileChooser(new File(current_folder));
			}
			else {
				chooser = new JFileChooser();
			}
			
			FileNameExtensionFilter filter = new FileNameExtensionFilter("Image format file (SVG, PNG, ", "SVG", "PNG");
			
			chooser.setFileFilter(filter);
			int returnVal = chooser.showSaveDialog(GeneSignHeatmapPanel.this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				// Check the extension
				output_path = chooser.getSelectedFile().getAbsolutePath();
				
				// For "/tmp/map.png" the last dot gives extension "PNG" and base name "/tmp/map";
				// a name ending in a dot or with no dot leaves extension null and triggers the
				// error message.
				int last_dot = output_path.lastIndexOf(".");
				
				// I find the "." before the end of the name
				if (last_dot > 0 && last_dot < output_path.length() - 1) {
					// an extension may have been found
					extension = output_path.substring(last_dot + 1).toUpperCase();
					base_name = output_path.substring(0, last_dot);

					// The format and extension are okay
					if (GuiConstants.IMAGE_FORMAT_RASTERED.contains(extension) || GuiConstants.IMAGE_FORMAT_VECTOR.contains(extension)) {
					}
					else {
						// An extension outside both format lists counts as missing, so the loop
						// asks again.
						extension = null;
					}
				}
				
				// The error message lists every accepted raster and vector extension in lower case
				// with a leading dot, separated by commas.
				if (extension == null) {
					// The format and extension are NOT correct, error message
					String extension_list_rastered = "";
					for(int i=0;i<GuiConstants.IMAGE_FORMAT_RASTERED.size();i++) {
						extension_list_rastered = extension_list_rastered + "." + GuiConstants.IMAGE_FORMAT_RASTERED.get(i).toLowerCase();
						if (i < GuiConstants.IMAGE_FORMAT_RASTERED.size() - 1) {
							extension_list_rastered = extension_list_rastered + ", ";
						}
					}
					String extension_list_vector = "";
					for(int i=0;i<GuiConstants.IMAGE_FORMAT_VECTOR.size();i++) {
						extension_list_vector = extension_list_vector + "." + GuiConstants.IMAGE_FORMAT_VECTOR.get(i).toLowerCase();
						if (i < GuiConstants.IMAGE_FORMAT_VECTOR.size() - 1) {
							extension_list_vector = extension_list_vector + ", ";
						}
					}
				
					JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
							"The current file name does not contain a correct image format extension.\n\n"
							+ "It should be one of:\n"
							+ " - For raster image : " + extension_list_rastered + "\n"
							+ " - For vector image : " + extension_list_vector + "\n",
							"Format error",
							JOptionPane.ERROR_MESSAGE);
				}
				else {
					break;
				}
			}
			else {
				return;
			}
		}
		
		if ((output_path == null) || (output_path.isEmpty())) {
			// No file has been choosen. Inform the user
			JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
					"The chosen output path is not correct",
					"Path error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		File out_file = new File(output_path);

		// An existing path must be a regular file, and the user must answer Yes before it is
		// overwritten.
		if (out_file.exists()) {
			if (!out_file.isFile()) {
				// The chosen path is not a file. Inform the user
				JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
						"The chosen output path is not correct",
						"Path error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The chosen file already exists. Ask is the user wants to remove it.
			Object[] options = {"Yes", "No", "Cancel"};
			int option = JOptionPane.showOptionDialog(GeneSignHeatmapPanel.this,
					"The chosen file already exists.\n\nDo you want to overwrite it?\n\n",
					"Confirm",
					JOptionPane.YES_NO_CANCEL_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null, options, options[2]);

			// Index 1 (No), index 2 (Cancel) and a closed dialog (-1) abort.
			if (option != JOptionPane.YES_OPTION) {
				return;
			}
		}
		
		// Stored before writing, so the next dialog opens in this folder even if the export then
		// fails.
		PreferenceManager.setPreference("SaveFolder", out_file.getParent());
		
		// Save the image in SVG format
		try {
			// Get a DOMImplementation.
			DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

			// Create an instance of org.w3c.dom.Document.
			String svgNS = "http://www.w3.org/2000/svg";
			// Batik's SVG generator renders into this DOM document, which becomes the root svg
			// element.
			Document document = domImpl.createDocument(svgNS, "svg", null);

			// Create an instance of the SVG Generator.
			SVGGraphics2D svgGenerator = new SVGGraphics2D(document);

			// Build the table
			Dimension dimension_svg = paintTable(svgGenerator);
			
			// The canvas size comes from paintTable's returned extent so the whole heatmap and
			// legend fit.
			svgGenerator.setSVGCanvasSize(dimension_svg);

			// Write the SVG file.
			boolean useCSS = true; // we want to use CSS style attributes
			
			// Force the extension to be SVG
			String out_file_svg = new File(base_name + ".svg").getAbsolutePath();

			// The SVG always goes to the base name with a .svg extension; when the user chose an
			// SVG name this is the chosen file itself.
			try (Writer out = new FileWriter(new File(out_file_svg).getAbsolutePath())) {
				svgGenerator.stream(out, useCSS);
				out.flush();
			}
			
			// A vector extension is complete once the SVG is written.
			if (!GuiConstants.IMAGE_FORMAT_RASTERED.contains(extension)) {
				return;
			}
			
			if ("PNG".equals(extension)) {
				ImageTranscoder transcoder = new PNGTranscoder();
				
				// The PNG transcoder reads the SVG just written back through its file URI and
				// writes the raster into the user's chosen file.
				String svgURI = new File(out_file_svg).toURI().toString();
	            TranscoderInput input = new TranscoderInput(svgURI);
	            
	            try (OutputStream ostream = new FileOutputStream(out_file)) {
	            	TranscoderOutput output = new TranscoderOutput(ostream);

	            	// Convert
	            	transcoder.transcode(input, output);

	            	ostream.flush();
	            }
			}
			else if ("JPG".equals(extension) || "JPEG".equals(extension)) {
				JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
						"JPEG format requires codec that are not included yet in the tool\n",
						"Export error",
						JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
						"Raster format not implemented\n",
						"Format error",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (SVGGraphics2DIOException svgioe) {
			// SVGGraphics2DIOException is an IOException, so it must be caught before the general
			// IOException clause; all three failures show the exception message in an error
			// dialog.
			JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
					"An exception occured during image export\n\n" + svgioe.getLocalizedMessage(),
					"Export error",
					JOptionPane.ERROR_MESSAGE);
		} catch (IOException ioe) {
			JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
					"An exception occured during image export\n\n" + ioe.getLocalizedMessage(),
					"Export error",
					JOptionPane.ERROR_MESSAGE);
		} catch (TranscoderException te) {
			JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this,
					"An exception occured during image export\n\n" + te.getLocalizedMessage(),
					"Export error",
					JOptionPane.ERROR_MESSAGE);
		}
    }
    
    /**
     * Redraws the heatmap in absolute coordinates: label columns first, rotated sample headers in
     * the top HEADER_SIZE band, one rectangle per cell, and the legend to the right; returns the
     * overall width and height for the SVG canvas.
     */
    private Dimension paintTable(Graphics2D g2d) {
    	// Export fonts are 55 × zoom / 3 points with a floor of 2: zoom 1 gives round(18.33) = 18,
    	// and a row zoom of 0.04 gives round(0.73) = 1, raised to 2.
    	int font_size_column = Math.max(2, (int)Math.round(55.0f * zoomLevelColumn / 3.0));
    	int font_size_row = Math.max(2, (int)Math.round(55.0f * zoomLevelRow / 3.0));

    	// First, compute the size of the column header for probe ID and probe description
    	SignatureHeatmapTableModel model = (SignatureHeatmapTableModel) table_HeatmapTable.getModel();
    	// Width in pixels of the widest probe ID once its HTML markup is stripped; the description
    	// column starts at this x offset.
    	int col_title_size1 = 0;
    	for(int row=NOT_DATA_ROW_NUMBER;row<model.getRowCount();row++) {
    		// Get the probe ID
       		String probe_name = (String) table_HeatmapTable.getValueAt(row, 0);

       		// Clean this string and remove the HTML tag
    		probe_name = probe_name.replaceAll("<HTML>", "");
    		// Only the tags that getValueAt produces are removed, including font sizes 1 to 6, so
    		// the measured width matches the text actually drawn.
    		probe_name = probe_name.replaceAll("</HTML>", "");
    		for(int i=1;i<=6;i++) {
    			probe_name = probe_name.replaceAll("<font size=\"" + i +"\">", "");
    		}
    		probe_name = probe_name.replaceAll("</font>", "");
    		probe_name = probe_name.replaceAll("<b>", "");
    		probe_name = probe_name.replaceAll("</b>", "");
       		
       		// The font must be set before measuring so widths use the same size as the later
       		// drawString calls.
       		g2d.setFont(new Font("Arial", Font.PLAIN, font_size_row));
       		
       		int string_width = g2d.getFontMetrics().stringWidth(probe_name);

       		if (col_title_size1 < string_width) {
       			col_title_size1 = string_width;
        	}
    	}
    	
    	// Width of the widest description; together with col_title_size1 it gives the x offset of
    	// the first sample cell.
    	int col_title_size2 = 0;
    	for(int row=NOT_DATA_ROW_NUMBER;row<model.getRowCount();row++) {
    		// Get the probe description
       		String probe_descr = (String) table_HeatmapTable.getValueAt(row, 1);

       		// Clean this string and remove the HTML tag
    		probe_descr = probe_descr.replaceAll("<HTML>", "");
    		probe_descr = probe_descr.replaceAll("</HTML>", "");
    		for(int i=1;i<=6;i++) {
    			probe_descr = probe_descr.replaceAll("<font size=\"" + i +"\">", "");
    		}
    		probe_descr = probe_descr.replaceAll("</font>", "");
    		probe_descr = probe_descr.replaceAll("<b>", "");
    		probe_descr = probe_descr.replaceAll("</b>", "");
       		
       		g2d.setFont(new Font("Arial", Font.PLAIN, font_size_row));
       		
       		int string_width = g2d.getFontMetrics().stringWidth(probe_descr);

       		if (col_title_size2 < string_width) {
       			col_title_size2 = string_width;
        	}
    	}

    	// Draw the column headers and the cells
    	for(int col=0;col<model.getColumnCount();col++) {
    		
       		// Header text again follows the model column, so the exported header matches the
       		// on-screen order after column drags.
       		if (col >= NOT_DATA_COLUMN_NUMBER) {
           		// It is a gene signature
        		int model_col = table_HeatmapTable.convertColumnIndexToModel(col);
    			String current_sample_id = analysisResult.getSampleIDList().get(model_col - NOT_DATA_COLUMN_NUMBER);
    			
    			// This cutLongString overload returns the pieces as a list, drawn as separate
    			// lines side by side within the column.
    			ArrayList<String> headers = StringUtil.cutLongString(current_sample_id, 20);
    			
    			AffineTransform orig = g2d.getTransform();
       			// After rotating by -90 degrees a user point (x, y) lands at device (y, -x), so
       			// text runs upward and an x of -200 puts its baseline start at device y = 200, the
       			// bottom of the header band.
       			g2d.rotate(- Math.PI / 2);

        		int xi = - HEADER_SIZE;
        		
       			g2d.setColor(Color.BLACK);
       			g2d.setFont(new Font("Arial", Font.PLAIN, font_size_column));
       			for(int i=0;i<headers.size();i++) {
       				// Lines are spread evenly across the cell width: two lines in a 50-pixel
       				// column sit at offsets 50/3 = 16 and 100/3 = 33 from the column's left edge.
       				int yi = col_title_size1 + col_title_size2 + (col-NOT_DATA_COLUMN_NUMBER) * Math.round(50.0f * zoomLevelColumn) + (i + 1) * Math.round(50.0f * zoomLevelColumn) / (headers.size() + 1);
       				
		       		g2d.drawString(headers.get(i), xi, yi);
       			}
       			
       			// The saved transform is restored so cells and labels are drawn without rotation.
       			g2d.setTransform(orig);
    		}
    		
    		for(int row=NOT_DATA_ROW_NUMBER;row<model.getRowCount();row++) {
    			switch (col) {

    			// Probe ID
    			case 0:
    				String probe_name = (String) model.getValueAt(row, col);
    	    		probe_name = probe_name.replaceAll("<HTML>", "");
    	    		probe_name = probe_name.replaceAll("</HTML>", "");
    	    		for(int i=1;i<=6;i++) {
    	    			probe_name = probe_name.replaceAll("<font size=\"" + i +"\">", "");
    	    		}
    	    		probe_name = probe_name.replaceAll("</font>", "");
    	    		probe_name = probe_name.replaceAll("<b>", "");
    	    		probe_name = probe_name.replaceAll("</b>", "");
        			g2d.setColor(Color.BLACK);
        			g2d.setFont(new Font("Arial", Font.PLAIN, font_size_row));
    				// The baseline sits 30 × row zoom below the row top: at zoom 1 row 0 text is
    				// at y = 230 within the 200–250 cell band.
    				g2d.drawString(probe_name, 0, HEADER_SIZE + (row - NOT_DATA_ROW_NUMBER) * Math.round(50.0f * zoomLevelRow) + 30.0f * zoomLevelRow);
    				break;

    			// Probe Description
    			case 1:
    				String probe_descr = (String) model.getValueAt(row, col);
    	    		probe_descr = probe_descr.replaceAll("<HTML>", "");
    	    		probe_descr = probe_descr.replaceAll("</HTML>", "");
    	    		for(int i=1;i<=6;i++) {
    	    			probe_descr = probe_descr.replaceAll("<font size=\"" + i +"\">", "");
    	    		}
    	    		probe_descr = probe_descr.replaceAll("</font>", "");
    	    		probe_descr = probe_descr.replaceAll("<b>", "");
    	    		probe_descr = probe_descr.replaceAll("</b>", "");
        			g2d.setColor(Color.BLACK);
        			g2d.setFont(new Font("Arial", Font.PLAIN, font_size_row));
    				// Descriptions start right after the widest probe ID; with labels hidden both
    				// widths are 0 and the cells start at x = 0.
    				g2d.drawString(probe_descr, col_title_size1, HEADER_SIZE + (row - NOT_DATA_ROW_NUMBER) * Math.round(50.0f * zoomLevelRow) + 30.0f * zoomLevelRow);
    				break;
    				
    			// Data
    			default:
    				if (col >= NOT_DATA_COLUMN_NUMBER) {
    	        		// View column sets the x position while the model column picks the value,
    	        		// so exported cells follow the screen column order.
    	        		int model_col = table_HeatmapTable.convertColumnIndexToModel(col);
    					GeneSignImageIconWrapper wrapper = (GeneSignImageIconWrapper)model.getValueAt(row, model_col);
    					
    		        	int xi = col_title_size1 + col_title_size2 + (col-NOT_DATA_COLUMN_NUMBER) * Math.round(50.0f * zoomLevelColumn);
    	        		int yi = HEADER_SIZE + (row - NOT_DATA_ROW_NUMBER) * Math.round(50.0f * zoomLevelRow);

    	        		// The color comes from the wrapper built by the model's getValueAt, so
    	        		// export uses the same computeColor result as the screen.
    	        		FormDesigner.drawFilledRectangle(g2d, xi, yi, Math.round(50.0f * zoomLevelColumn), Math.round(50.0f * zoomLevelRow), wrapper.getFgColor());
    				}
    			}
    		}
    	}
    	
    	// Draw a legend table on the right-hand side
    	Dimension legend_dimension = paintLegendTable(g2d, col_title_size1 + col_title_size2 + (model.getColumnCount() - NOT_DATA_COLUMN_NUMBER) * Math.round(50.0f * zoomLevelColumn) + 25, HEADER_SIZE + 25);
    	// The legend's returned dimension is an absolute right/bottom edge, and 50 more pixels
    	// give the right margin.
    	int x_max = (int) legend_dimension.getWidth() + 50;
    	// The height is that of the heatmap rows plus one spare row, or that of the legend plus its
    	// Min label and a 50 px margin when the legend is taller.
    	int y_max = Math.max(HEADER_SIZE + (model.getRowCount() -NOT_DATA_ROW_NUMBER + 1) * Math.round(50.0f * zoomLevelRow),
    			(int) legend_dimension.getHeight() + 50);
    	return new Dimension(x_max, y_max);
    }
    
    /**
     * Draws 100 stacked 50-pixel color bars from the value 1.0 at the top to 0.01 at the bottom,
     * labeled Max and Min, and returns the bottom-right corner reached.
     */
    private Dimension paintLegendTable(Graphics2D g2d, int starting_x, int starting_y) {
		// INFO: Max
    	SignatureHeatmapLegendTableModel model = (SignatureHeatmapLegendTableModel) table_HeatmapLegendTable.getModel();
		g2d.setColor(Color.BLACK);
		// Text here uses the font last set by paintTable, which is the row label font.
		g2d.drawString("Legend:", starting_x + 10, starting_y - 10);
		
		g2d.setColor(Color.BLACK);
		g2d.drawString("Max", starting_x + 95, starting_y - 10);
    	
    	int row_height = model.getRowHeight();
    	for(int row=0;row<model.getRowCount();row++) {
    		GeneSignImageIconWrapper wrapper = (GeneSignImageIconWrapper)model.getValueAt(row, 0);
			
			int xi = starting_x + 90;
    		int yi = starting_y + row * row_height;
            
    		FormDesigner.drawFilledRectangle(g2d, xi, yi, 50, row_height, wrapper.getFgColor());
    	}
    	
		// INFO: Min
		g2d.setColor(Color.BLACK);
		// Min sits 20 pixels below the last bar; at 4 pixels per row the bars end 400 pixels below
		// starting_y.
		g2d.drawString("Min", starting_x + 100, starting_y + model.getRowCount() * row_height + 20);
    	
    	// Height stops at the last bar, so the caller's extra 50 pixels make room for the Min
    	// label.
    	return new Dimension(starting_x + 150, starting_y + model.getRowCount() * row_height);
    }

	/**
	 * Maps visible rows to probes through hiddenProbeList, reads z-values per sample and probe,
	 * and builds the colored cell icons from each probe's own min/max range.
	 */
	public class SignatureHeatmapTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = -6469505637361041766L;
		ArrayList<SignatureProbe> signatureProbes;
		ArrayList<String> sampleIDList;
		double [][] zValues;
		double[] zValuesMax;
		double[] zValuesMin;
		
	    /**
	     * Row minima and maxima are computed once here; later zoom or filter changes reuse them.
	     */
	    public SignatureHeatmapTableModel() {
	    	signatureProbes = analysisResult.getSignatureProbes();
	    	// With no probes or no samples the constructor returns early, leaving the sample list
	    	// and z-value arrays unset.
	    	if (signatureProbes.size() == 0) {
	    		return;
	    	}

	    	sampleIDList = analysisResult.getSampleIDList();
	    	if (sampleIDList.size() == 0) {
	    		return;
	    	}
	    	// zValues is indexed [sample][probe], matching model column minus 2 and probe index.
	    	zValues = analysisResult.getHeatMapData();
	    	
	    	zValuesMax = new double[signatureProbes.size()];
	    	zValuesMin = new double[signatureProbes.size()];
	    	
	    	// Sentinels of ±1.0E7 are replaced by the first sample value, so each probe's min and
	    	// max come from its own samples only.
	    	for(int j=0;j<signatureProbes.size();j++) {
	    		zValuesMax[j] = -1.0E7;
	    		zValuesMin[j] = 1.0E7;
	    		for(int i=0;i<sampleIDList.size();i++) {
		    		if (zValues[i][j] > zValuesMax[j]) {
		    			zValuesMax[j] = zValues[i][j];
		    		}
	    			if (zValues[i][j] < zValuesMin[j]) {
		    			zValuesMin[j] = zValues[i][j];
	    			}
	    		}
	    	}
		}
	    
	    @Override
		public int getColumnCount() {
			// Two label columns plus one column per sample.
			return NOT_DATA_COLUMN_NUMBER + sampleIDList.size();
		}
	
	    @Override
		public int getRowCount() {
			// Only probes not in hiddenProbeList are counted as rows.
			return NOT_DATA_ROW_NUMBER + signatureProbes.size() - hiddenProbeList.size();
		}
	    
		/**
		 * Walks probes in order, counting only visible ones, until the requested row is reached:
		 * with probe 1 hidden, row 1 maps to probe 2.
		 */
		public int probeIndexAtRow(int row) {
			int probe_index = -1;
			int current_row = 0;
			do {
				probe_index++;
				if (! hiddenProbeList.contains(probe_index)) {
					current_row++;
				}
			} while (current_row <= row);
			
			return probe_index;
		}
	    
	    @Override
		public Object getValueAt(int row, int col) {
	    	switch (col) {
			case 0:
				if (!showProbeLabel || row < NOT_DATA_ROW_NUMBER) {
					return "";
				}
				else {
					// Label size uses the row zoom held to 1..6, so compressed rows of zoom 0.12
					// get size 1.
					int font_size = Math.max(1, Math.min(6, Math.round(3.0f * zoomLevelRow)));

					int probe_index = probeIndexAtRow(row);
					SignatureProbe probe = signatureProbes.get(probe_index);
					// Empty strings are returned when labels are hidden, which also gives zero
					// width in paintTable.
					return "<HTML><font size=\""+font_size+"\"><b>"+probe.getProbeID()+"</b></font></HTML>";
				}
			
			case 1:
				if (!showProbeLabel || row < NOT_DATA_ROW_NUMBER) {
					return "";
				}
				else {
					int font_size = Math.max(1, Math.min(6, Math.round(3.0f * zoomLevelRow)));

					int probe_index = probeIndexAtRow(row);
					SignatureProbe probe = signatureProbes.get(probe_index);
					// The description is prefixed with a colon so it reads as continuing the
					// right-aligned probe ID.
					return "<HTML><font size=\""+font_size+"\">:<b>"+probe.getProbeDescription()+"</b></font></HTML>";
				}
	
			default:
				if (row >= NOT_DATA_ROW_NUMBER) {
					// Each call builds a fresh icon at the current zoom, so cell images follow
					// zoom changes without touching stored data.
					double current_zval = getZValueInTable(col, row);
					Color current_color = computeColor(current_zval, getZValueMinInTable(row), getZValueMaxInTable(row));
					
					BufferedImage current_image = FormDesigner.drawFilledRectangle(null,
							0,
							0,
							Math.round(50.0f * zoomLevelColumn),
							Math.round(50.0f * zoomLevelRow),
							current_color);
					
					return new GeneSignImageIconWrapper(current_image, current_zval, current_color);
				}
				else {
					return FormDesigner.SIGNATURE_WHITE_SQUARE;
				}
			}
		}
	
	    /**
	     * Retrieve the Z value stored in the table at cell (col, row)
	     * @param col
	     * @param row
	     * @return
	     */
		public double getZValueInTable(int col, int row) {
			// Label columns return 0; data columns translate the row through probeIndexAtRow so
			// filtering never shifts values.
			if ((col >= NOT_DATA_COLUMN_NUMBER) && (row >= NOT_DATA_ROW_NUMBER)) {
				int probe_index = probeIndexAtRow(row);
				return zValues[col - NOT_DATA_COLUMN_NUMBER][probe_index];
			}
			return 0.0;
		}
	
	    /**
	     * Retrieve the minimum Z value stored in the table at row
	     * @param row
	     * @return
	     */
		public double getZValueMinInTable(int row) {
			if (row >= NOT_DATA_ROW_NUMBER) {
				int probe_index = probeIndexAtRow(row);
				return zValuesMin[probe_index];
			}
			return 0.0;
		}
	
	    /**
	     * Retrieve the maximum Z value stored in the table at row
	     * @param row
	     * @return
	     */
		public double getZValueMaxInTable(int row) {
			if (row >= NOT_DATA_ROW_NUMBER) {
				int probe_index = probeIndexAtRow(row);
				return zValuesMax[probe_index];
			}
			return 0.0;
		}
	
	    /**
	     * Return an array for the Z value of maximum and minimum characteristic. It is usefull to focus only on one operation
	     * to retrieve both information at once
	     * @param row
	     * @return
	     */
		public double[] getZValueMinMax(int row) {
			// Returns {min, max} for the row's probe after one probeIndexAtRow walk; a negative
			// row returns null.
			if (row >= NOT_DATA_ROW_NUMBER) {
				int probe_index = probeIndexAtRow(row);
				double[] result = new double[2];
				result[0] = zValuesMin[probe_index];
				result[1] = zValuesMax[probe_index];
				return result;
			}
			return null;
		}
		
	    @Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring ImageIcon for data columns makes JTable pick its default icon renderer for
			// the cell images.
			switch (columnIndex) {
			case 0:
			case 1:
				return String.class;
				
			default:
				return ImageIcon.class;
			}
		}
	
	    @Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	
		/**
		 * Hides every probe whose ID and description both lack the filter text, ignoring case; an
		 * empty or null filter shows all probes except those in the baseline list.
		 */
		public void filterRows(String filter_string) {
			// First show all probes
			GeneSignHeatmapPanel.this.hiddenProbeList = new ArrayList<Integer>(originalHiddenProbeList);
			
			if ((filter_string != null) && (!filter_string.isEmpty())) {
				String lower_filter_string = filter_string.toLowerCase();
				
				for(int i=0;i<signatureProbes.size();i++) {
					if (signatureProbes.get(i).getProbeDescription().toLowerCase().contains(lower_filter_string) ||
							signatureProbes.get(i).getProbeID().toLowerCase().contains(lower_filter_string)) {
						// Show this probe
					}
					else {
						// Hide this probe
						if (! hiddenProbeList.contains(i)) {
							// A probe already in the baseline hidden list is not added twice.
							hiddenProbeList.add(i);
						}
					}
				}
			}
			
			// When nothing matches, the previous filter is discarded, the baseline restored, and
			// the table is left without a rebuild.
			if (hiddenProbeList.size() == signatureProbes.size()) {
				hiddenProbeList = new ArrayList<Integer>(originalHiddenProbeList);
				JOptionPane.showMessageDialog(GeneSignHeatmapPanel.this.scrollPane_HeatmapTable,
						"There is no gene fitting with your filter criteria.\n\n",
						"Bad filter",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Rebuilding reapplies headers and sizes for the new set of visible rows.
			buildHeatmapTable();
		}
	    
	}

	/**
	 * Single-column model for the color legend: 100 rows running from z = 1.0 at the top down to
	 * 0.01, colored with the same gradient over the fixed range 0..1.
	 */
	public class SignatureHeatmapLegendTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1285442780738191877L;
		
		int rowNumber;
		
		public SignatureHeatmapLegendTableModel() {
			// One hundred rows over the 400-pixel legend give 4-pixel bars.
			rowNumber = 100;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return rowNumber;
		}

		/**
		 * Row 0 gives z = 1 - 0/100 = 1.0 (the top color stop) and row 99 gives 0.01, so the Max
		 * label sits above the strip and Min below it.
		 */
		@Override
		public Object getValueAt(int row, int col) {
			// Calculate the z-value
			double zvalue = 1 - ((double)row) / rowNumber;

			// Compute the column color
			Color current_color = computeColor(zvalue, 0.0, 1.0);
			
			// Create an image for this color
			BufferedImage current_image = FormDesigner.drawFilledRectangle(null,
					0,
					0,
					50,
					getRowHeight(),
					current_color);
			
			return new GeneSignImageIconWrapper(current_image, zvalue, current_color);
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return GeneSignImageIconWrapper.class;
		}
		
		public int getRowHeight() {
			// Integer division of 400 by the row count: 100 rows give 4 pixels.
			return (int) ((double)HEATMAP_LEGEND_SIZE / rowNumber);
		}
		
		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}

	
	/**
     * Compute the current color for a given value
     * @param zvalue
     * @param zmin
     * @param zmax
     * @return
     */
    public Color computeColor(double zvalue, double zmin, double zmax) {
    	// The range is cut into four equal quarters, and each quarter blends two neighbouring
    	// stops linearly.
    	double ecart = zmax - zmin;
    	double q1 = ecart / 4;
    	
    	// Search which segment is it
    	Color color1;
    	Color color2;
    	double ratio;
    	
    	double diff = zvalue - zmin;
    	// For zmin 0, zmax 1 and z 0.6: q1 = 0.25, diff 0.6 falls in the third quarter, ratio =
    	// (0.6 - 0.5) / 0.25 = 0.4, blending colors[2] toward colors[3].
    	if (diff < q1) {
    		color1 = colors[0];
        	color2 = colors[1];
        	ratio = diff / q1;
		}
		else if (diff < 2*q1) {
    		color1 = colors[1];
        	color2 = colors[2];
        	ratio = (diff - q1) / q1;
		}
		else if (zvalue - zmin < 3*q1) {
    		color1 = colors[2];
        	color2 = colors[3];
        	ratio = (diff - 2*q1) / q1;
		}
		else {
    		// z equal to zmax gives ratio 1 and colors[4]; when zmin equals zmax, q1 is 0, ratio
    		// becomes NaN and casts to 0 below, giving colors[3].
    		color1 = colors[3];
        	color2 = colors[4];
        	ratio = (diff - 3*q1) / q1;
		}

    	int red1 = color1.getRed();
    	int green1 = color1.getGreen();
    	int blue1 = color1.getBlue();
    	
    	int red2 = color2.getRed();
    	int green2 = color2.getGreen();
    	int blue2 = color2.getBlue();
    	
    	// Each channel moves a fraction ratio of the way from the first stop to the second,
    	// truncated toward zero.
    	int red = red1 + (int)((red2-red1) * ratio);
    	int green = green1 + (int)((green2-green1) * ratio);
    	int blue = blue1 + (int)((blue2-blue1) * ratio);
    	
    	// The HSB round trip returns an opaque color with the blended components, dropping any
    	// alpha from the stops.
    	float[] hsb = Color.RGBtoHSB(red, green, blue, null);
    	return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }

    /**
     * Lets callers refresh the heatmap cells through the model after data or zoom changes.
     */
    protected void fireTableDataChanged() {
    	((SignatureHeatmapTableModel)table_HeatmapTable.getModel()).fireTableDataChanged();
	}
}
