/*
 * Shows one bubble-map analysis result as a Swing panel. The left column holds an editable
 * analysis name, read-only source-file fields, the analysis parameters, and the legend controls.
 * The right column holds a closable tabbed pane of result table panels. This panel owns the shared
 * display settings: the two class colors, the NES maximum and the FDR threshold. Each change to
 * them through the UI makes every tab fire a table data change, then rebuilds the legend with
 * updateLegend. The constructor must add the first table tab before calling updateLegend, and it
 * also exports that table to an XML file under the user's home directory.
 */
package org.torlavex.bubblegum.client.gui.module.bubblemap;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.ui.ClosableTabbedPane;
import org.torlavex.bubblegum.server.module.bubblemap.analysis.BubbleMapAnalysisSet;
import org.torlavex.bubblegum.server.util.NumberUtil;
import org.torlavex.bubblegum.server.util.log.LogManager;

public class BubbleMapResultPanel extends JPanel {

	private static final long serialVersionUID = -2802211428552778973L;

	protected static final double DEFAULT_NES_MAX = 5.0;
	/**
	 * Initial FDR threshold; later values are accepted only when they parse and are greater than
	 * zero.
	 */
	protected static final double DEFAULT_FDR_THRESHOLD = 1.0;	
	protected static final Color DEFAULT_COLOR_CLASS_1 = Color.BLUE;
	protected static final Color DEFAULT_COLOR_CLASS_2 = Color.RED;


	private JTextField textField_AnalysisName;

	private BubbleMapAnalysisSet analysisResult;
	private ClosableTabbedPane tabbedPane;
	private BubbleMapLegendPanel legendPanel;
	private JLabel label_icon_color1;
	private JLabel label_icon_color2;

	/**
	 * Current class colors, read by the legend on each rebuild and exposed through public getters;
	 * the first table panel receives them at construction.
	 */
	private Color colorClass1;
	private Color colorClass2;

	/**
	 * Last accepted NES maximum; it starts from the analysis data and is replaced only through
	 * setNESMax, which rejects values of zero or below.
	 */
	private double nesMax;
	/**
	 * Text entry for the NES maximum; pressing Enter validates it, and invalid input is reset to
	 * the stored nesMax.
	 */
	private JTextField textField_NESMax;
	private double fdrThreshold;
	private JTextField textField_FDRThreshold;

	/**
	 * Create the panel.
	 */
	public BubbleMapResultPanel(BubbleMapAnalysisSet analysis_result,ArrayList<Integer> hiddenanalysis,ArrayList<Integer> hiddengenesets) {
		this.analysisResult = analysis_result;
		// Fixed initial bounds of 1000 by 800 pixels.
		this.setBounds(0, 0, 1000, 800);

		this.colorClass1 = DEFAULT_COLOR_CLASS_1;
		this.colorClass2 = DEFAULT_COLOR_CLASS_2;
		// The starting NES maximum comes from the analysis itself, passed through
		// NumberUtil.getSignificantNumber with 2, so the legend scale starts matched to the data.
		this.nesMax = NumberUtil.getSignificantNumber(analysisResult.computeNESMax(), 2);
		this.fdrThreshold = DEFAULT_FDR_THRESHOLD;


		// The layout has five columns: gaps around column 2, which is bounded to exactly 170dlu,
		// and column 4, which grows. It has 35 rows, in which odd rows are gaps and content sits
		// on even rows: fields on rows 4 to 22, parameters on rows 24 to 28 (row 28 grows), the
		// legend on the fixed 200px row 30, and controls on rows 32 and 34.
		this.setLayout(new FormLayout(new ColumnSpec[] {
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				new ColumnSpec(ColumnSpec.FILL, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("170dlu", true), Sizes.constant("170dlu", true)), 0),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,},
				new RowSpec[] {
						FormFactory.RELATED_GAP_ROWSPEC,
						RowSpec.decode("min(10dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(10dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("min(20dlu;default)"),
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						RowSpec.decode("default:grow"),
						FormFactory.LINE_GAP_ROWSPEC,
						new RowSpec(RowSpec.CENTER, Sizes.bounded(Sizes.DEFAULT, Sizes.constant("200px", false), Sizes.constant("200px", false)), 0),
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
						FormFactory.DEFAULT_ROWSPEC,
						FormFactory.LINE_GAP_ROWSPEC,
				}));

		JLabel lblAnalysisName = new JLabel("Analysis Name:");
		this.add(lblAnalysisName, "2, 4");

		JPanel panel_AnalysisName = new JPanel();
		this.add(panel_AnalysisName, "2, 6, fill, fill");
		// Sub-layout puts a growing text field in column 1 and the Change button in column 3 of a
		// single row.
		panel_AnalysisName.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("max(100dlu;default):grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,}, new RowSpec[] {
						RowSpec.decode("min(50dlu;default)"),}));
		this.textField_AnalysisName = new JTextField();
		panel_AnalysisName.add(this.textField_AnalysisName, "1, 1");
		this.textField_AnalysisName.setColumns(10);
		this.textField_AnalysisName.setText(analysisResult.getAnalysisName());
		// The name is read-only here so that it changes only through changeAnalysisName, which
		// keeps the analysis object, this field and the frame's tab title in step.
		this.textField_AnalysisName.setEditable(false);

		JButton btn_ChangeAnalysisName = new JButton("Change");
		btn_ChangeAnalysisName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				changeAnalysisName();
			}
		});
		panel_AnalysisName.add(btn_ChangeAnalysisName, "3, 1");

		JLabel lblGctSourceFile = new JLabel("GCT Source File :");
		this.add(lblGctSourceFile, "2, 8");

		// Each source-file field sits on the even row below its label and is only filled once from
		// the analysis.
		JTextField textField_GCTSourceFile = new JTextField();
		textField_GCTSourceFile.setEditable(false);
		this.add(textField_GCTSourceFile, "2, 10, fill, default");
		textField_GCTSourceFile.setColumns(10);
		textField_GCTSourceFile.setText(analysisResult.getSourceFileGCT());

		JLabel lblClsSourceFile = new JLabel("CLS Source File :");
		this.add(lblClsSourceFile, "2, 12");

		JTextField textField_CLSSourceFile = new JTextField();
		textField_CLSSourceFile.setEditable(false);
		this.add(textField_CLSSourceFile, "2, 14, fill, default");
		textField_CLSSourceFile.setColumns(10);
		textField_CLSSourceFile.setText(analysisResult.getSourceFileCLS());

		JLabel lblChipSourceFile = new JLabel("Chip Source File :");
		this.add(lblChipSourceFile, "2, 16");

		JTextField textField_ChipSourceFile = new JTextField();
		textField_ChipSourceFile.setEditable(false);
		this.add(textField_ChipSourceFile, "2, 18, fill, default");
		textField_ChipSourceFile.setColumns(10);
		textField_ChipSourceFile.setText(analysisResult.getSourceFileChip());

		JLabel lblGMTSourceFile = new JLabel("GMT Source File :");
		this.add(lblGMTSourceFile, "2, 20");

		JTextField textField_GMTSourceFile = new JTextField();
		textField_GMTSourceFile.setEditable(false);
		this.add(textField_GMTSourceFile, "2, 22, fill, default");
		textField_GMTSourceFile.setColumns(10);
		textField_GMTSourceFile.setText(analysisResult.getSourceFileGMT());

		JLabel lblParameters = new JLabel("Parameters :");
		this.add(lblParameters, "2, 24");

		JScrollPane scrollPane_Parameters = new JScrollPane();
		// Spans rows 26 to 28 so the parameter list takes the growing row and absorbs extra
		// height.
		this.add(scrollPane_Parameters, "2, 26, 1, 3, fill, fill");

		JList<String> list_AnalysisParameters = new JList<String>();
		list_AnalysisParameters.setModel(new DefaultListModel<String>());
		Properties params = analysis_result.getAnalysisProperties();
		// Fixed display order of parameter keys. Each key becomes an HTML entry with its label
		// from OPTION_LABELS in bold, followed by its value from the properties; a key missing
		// from the properties shows as "null", because Properties.get returns null and string
		// concatenation prints it.
		String options_to_display[]={"-nperm",
				"-collapse",
				"-permute",
				"-scoring_scheme",
				"-metric",
				"-sort",
				"-order",
				"-set_max",
				"-set_min",
				"-mode",
				"-norm",
				"-rnd_type",
				"-include_only_symbols",
				"-median",
				"-rnd_seed",
		};
		for(int i_opt=0;i_opt<options_to_display.length;i_opt++)
		{
			((DefaultListModel<String>)list_AnalysisParameters.getModel()).addElement("<HTML><b>"+BubbleMapAnalysisSet.OPTION_LABELS.get(options_to_display[i_opt])+"</b> : "+params.get(options_to_display[i_opt])+"</HTML>");
		}
		// Plain font so only the <b> labels inside the HTML appear bold.
		list_AnalysisParameters.setFont(list_AnalysisParameters.getFont().deriveFont(Font.PLAIN));
		list_AnalysisParameters.setEnabled(true);
		scrollPane_Parameters.setViewportView(list_AnalysisParameters);


		JPanel panel_legendColors = new JPanel();
		this.add(panel_legendColors, "2, 32, fill, fill");
		panel_legendColors.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JLabel lbl_Class1Color = new JLabel("First class color:");
		panel_legendColors.add(lbl_Class1Color);

		// The swatch icon is drawn from the current color with FormDesigner.drawFilledSquare; the
		// same call is repeated whenever the color changes.
		ImageIcon icon_color1 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, this.colorClass1));
		this.label_icon_color1 = new JLabel(icon_color1);
		// Clicking the swatch opens a color chooser preset to the current color. Cancelling
		// returns null and changes nothing. A chosen color replaces colorClass1, redraws the
		// swatch, makes every tab refresh its cells and rebuilds the legend.
		this.label_icon_color1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) 
			{
				Color couleur = JColorChooser.showDialog(label_icon_color1,"Choose a color for first class",colorClass1);
				if(couleur!=null)
				{
					colorClass1 = couleur;
					ImageIcon icon_color1 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, colorClass1));
					label_icon_color1.setIcon(icon_color1);
					// notify the tables that they may fire changes in their cells
					for(int i=0;i<tabbedPane.getTabCount();i++)
					{
						((BubbleMapResultTablePanel)tabbedPane.getComponentAt(i)).fireTableDataChanged();
					}
					// notify the legend panel that it may be updated
					updateLegend();
				}
			}
		});
		panel_legendColors.add(this.label_icon_color1);

		JLabel lbl_Class2Color = new JLabel("Second class color:");
		panel_legendColors.add(lbl_Class2Color);

		ImageIcon icon_color2 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, this.colorClass2));
		this.label_icon_color2 = new JLabel(icon_color2);
		// Same flow as the first swatch, applied to colorClass2.
		this.label_icon_color2.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) 
			{
				Color couleur = JColorChooser.showDialog(label_icon_color2,"Choose a color for second class",colorClass2);
				if(couleur!=null)
				{
					colorClass2 = couleur;
					ImageIcon icon_color2 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, colorClass2));
					label_icon_color2.setIcon(icon_color2);
					// notify the tables that they may fire changes in their cells
					for(int i=0;i<tabbedPane.getTabCount();i++)
					{
						((BubbleMapResultTablePanel)tabbedPane.getComponentAt(i)).fireTableDataChanged();
					}
					// notify the legend panel that it may be updated
					updateLegend();
				}
			}
		});
		panel_legendColors.add(this.label_icon_color2);

		JPanel panel_legendParameters = new JPanel();
		this.add(panel_legendParameters, "2, 34, fill, fill");
		panel_legendParameters.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		JLabel lbl_MaximalNES = new JLabel("Maxmimal NES:");
		panel_legendParameters.add(lbl_MaximalNES);

		textField_NESMax = new JTextField();
		// Both fields start with the current values. Their ActionListeners fire on Enter, not on
		// focus loss, so typed text has no effect until Enter is pressed.
		textField_NESMax.setText(""+this.nesMax);
		textField_NESMax.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
				setNESMax();
			}
		});
		panel_legendParameters.add(textField_NESMax);
		textField_NESMax.setColumns(5);

		JLabel lblFdrThreshold = new JLabel("FDR Threshold:");
		panel_legendParameters.add(lblFdrThreshold);

		textField_FDRThreshold = new JTextField();
		textField_FDRThreshold.setText(""+this.fdrThreshold);
		textField_FDRThreshold.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setFDRThreshold();
			}
		});
		panel_legendParameters.add(textField_FDRThreshold);
		textField_FDRThreshold.setColumns(6);

		// The tab area spans column 4 from row 4 through row 34, beside the whole left column.
		tabbedPane = new ClosableTabbedPane();
		tabbedPane.setTabPlacement(JTabbedPane.TOP);
		this.add(tabbedPane, "4, 4, 1, 31, fill, fill");


		// The first tab receives the analysis, the hidden analysis and gene-set index lists, the
		// current settings, and this panel as a back reference.
		BubbleMapResultTablePanel panel_ResultTable = new BubbleMapResultTablePanel(this.analysisResult,hiddenanalysis,hiddengenesets,this.colorClass1,this.colorClass2,this.nesMax,this.fdrThreshold,this);
		tabbedPane.addTab("Table", panel_ResultTable);

		// Must come after the first addTab: updateLegend reads the selected tab, and with no tabs
		// getSelectedIndex returns -1, so getComponentAt would throw.
		this.updateLegend();

		// Exports the table to a .bubblegum folder in the user's home, creating the folder if it
		// is absent. The file name is the analysis name with spaces replaced by underscores, so
		// "My run 2" becomes My_run_2.xml; an existing file of that name is deleted first. If the
		// home directory is not found, the export is skipped and only a log line is written.
		String home = System.getProperty("user.home");
		File file = new File(home);
		if(file.exists()&&file.isDirectory())
		{
			file = new File(file,".bubblegum");
			if(!file.exists())
			{
				file.mkdir();
			}
			File xml_File = new File(file,analysis_result.getAnalysisName().replaceAll(" ", "_")+".xml");
			if(xml_File.exists())
			{
				xml_File.delete();
			}
			panel_ResultTable.exportResultTableToXML(xml_File);
		}
		else
		{
			LogManager.log("BubbleMapResultPanel.BubbleMapResultPanel() : Error : Unable to locate home directory"+home);
		}


	}

	/**
	 * Adds the tab and selects it, so the next updateLegend reads the new tab rather than the
	 * previous one.
	 */
	protected void addResultPanel(BubbleMapResultTablePanel panel)
	{
		this.tabbedPane.addTab("Filtered Table",panel);
		tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
	}

	public BubbleMapAnalysisSet getAnalysisResult() {
		return this.analysisResult;
	}

	protected ClosableTabbedPane getTabbedPane()
	{
		return this.tabbedPane;
	}

	/**
	 * Opens an input dialog prefilled with the current name. Null (cancel) and empty strings are
	 * ignored. Otherwise the analysis, the text field and, when this panel is inside a window, the
	 * frame's tab title are all updated; the cast assumes that window is a BubbleMapResultFrame.
	 */
	private void changeAnalysisName()
	{
		String analysis_new_name = (String) JOptionPane.showInputDialog(this,
				"Please enter the analysis new name:\n\n",
				"Change analysis name",
				JOptionPane.PLAIN_MESSAGE,
				null,
				null,
				this.analysisResult.getAnalysisName());
		if(analysis_new_name!=null&&analysis_new_name.length()>0)
		{
			this.analysisResult.setAnalysisName(analysis_new_name);
			this.textField_AnalysisName.setText(analysis_new_name);
			BubbleMapResultFrame parent_frame = (BubbleMapResultFrame)SwingUtilities.getWindowAncestor(this);
			if(parent_frame!=null)
			{
				parent_frame.changeTabName(analysis_new_name);
			}
		}
	}

	public Color getColorClass1() {
		return colorClass1;
	}

	/**
	 * Updates only the field and the swatch icon; unlike the click handler, it does not refresh
	 * the tabs or rebuild the legend.
	 */
	public void setColorClass1(Color color_class1) {
		this.colorClass1 = color_class1;
		ImageIcon icon_color1 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, this.colorClass1));
		this.label_icon_color1.setIcon(icon_color1);
	}
	public void setColorClass2(Color color_class2) {
		this.colorClass2 = color_class2;
		ImageIcon icon_color2 = new ImageIcon(FormDesigner.drawFilledSquare(null, 0, 0, 30, this.colorClass2));
		this.label_icon_color2.setIcon(icon_color2);
	}

	public Color getColorClass2() {
		return colorClass2;
	}

	public double getNesMax() {
		return nesMax;
	}

	public double getFdrThreshold() {
		return fdrThreshold;
	}

	/**
	 * Parses the NES field. A value of zero or below is thrown as a NumberFormatException so it
	 * follows the same path as unparseable text: an error dialog, then the field is reset to the
	 * last accepted value. For example, "-2" is rejected and the field goes back to the stored
	 * nesMax. On success, every tab refreshes and the legend is rebuilt.
	 */
	private void setNESMax()
	{
		try{
			double nes_max = Double.valueOf(this.textField_NESMax.getText());
			if(nes_max<=0)
			{
				throw new NumberFormatException();
			}
			this.nesMax = nes_max;

			// notify other classes that they may have to change values
			for(int i=0;i<tabbedPane.getTabCount();i++)
			{
				((BubbleMapResultTablePanel)tabbedPane.getComponentAt(i)).fireTableDataChanged();
			}
			this.updateLegend();
		}
		catch(NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(this,
					"You entered a wrong value for the Maximal Normalized Enrichement Score.",
					"Wrong value",
					JOptionPane.ERROR_MESSAGE);
			this.textField_NESMax.setText(""+nesMax);
		}
	}

	/**
	 * Routes programmatic values through the text field and the same validation, so an invalid
	 * number shows the same error dialog and leaves nesMax unchanged.
	 */
	public void setNESMax(double nes_max)
	{
		this.textField_NESMax.setText(""+nes_max);
		this.setNESMax();
	}

	/**
	 * Same validation as setNESMax, applied to the FDR threshold: "0" is rejected and "0.25" is
	 * accepted.
	 */
	private void setFDRThreshold()
	{
		try{
			double fdr_threshold = Double.valueOf(this.textField_FDRThreshold.getText());
			if(fdr_threshold<=0)
			{
				throw new NumberFormatException();
			}
			this.fdrThreshold = fdr_threshold;

			// notify other classes that they may have to change values
			for(int i=0;i<tabbedPane.getTabCount();i++)
			{
				((BubbleMapResultTablePanel)tabbedPane.getComponentAt(i)).fireTableDataChanged();
			}
			this.updateLegend();
		}
		catch(NumberFormatException nfe)
		{
			JOptionPane.showMessageDialog(this,
					"You entered a wrong value for the FDR Threshold Score.",
					"Wrong value",
					JOptionPane.ERROR_MESSAGE);
			this.textField_FDRThreshold.setText(""+fdrThreshold);
		}
	}

	/**
	 * Writes the value into the text field, then validates it through the private setter, so
	 * callers get the same dialog and revert behavior.
	 */
	public void setFDRThreshold(double thresh)
	{
		this.textField_FDRThreshold.setText(""+thresh);
		this.setFDRThreshold();
	}

	/**
	 * Replaces the legend instead of updating it: the old legend is removed, and a new one is
	 * built from the current NES maximum, FDR threshold and colors, then placed in the fixed 200px
	 * row 30 of column 2. The revalidate and repaint calls make the layout pick up the swapped
	 * component.
	 */
	protected void updateLegend()
	{
		if(this.legendPanel!=null)
		{
			this.remove(legendPanel);
		}
		// Requires at least one tab; the cast assumes every tab holds a BubbleMapResultTablePanel.
		int selected_index = this.tabbedPane.getSelectedIndex();
		BubbleMapResultTablePanel result_panel = (BubbleMapResultTablePanel)this.tabbedPane.getComponentAt(selected_index);
		float zoom_level = result_panel.getZoomLevel();
		// the legend is always drawn at full scale
		zoom_level = 1;
		this.legendPanel = new BubbleMapLegendPanel(nesMax,fdrThreshold,colorClass1,colorClass2,zoom_level);
		this.add(legendPanel, "2, 30, 1, 1, fill, fill");
		this.legendPanel.setVisible(true);

		this.revalidate();
		this.repaint();
		System.gc();
	}
}
