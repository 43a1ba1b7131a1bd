/*
 * Shows a Wilcoxon gene-signature result as a sortable table of its signature probes and, when
 * there are both samples and probes, a heatmap. The constructor hands the result to the parent
 * panel and then calls fillResultTable. That method installs a WilcoxonTableModel, fixes the
 * column widths, adds one row per probe that passes the parent's filter, and sorts the rows by
 * p-value. The column classes declared by WilcoxonTableModel decide how the sorter compares values
 * and how cells are drawn, so they must match the values written into each column.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonAnalysisResult;
import org.torlavex.bubblegum.server.util.Constants;

public class WilcoxonAnalysisResultPanel extends GeneSignResultPanel {
	private static final long serialVersionUID = 1724754863054452891L;

	/**
	 * Build a result panel for the given analysis result
	 * 
	 * @param analysis_result
	 */
	public WilcoxonAnalysisResultPanel(WilcoxonAnalysisResult analysis_result) {
		super(analysis_result);

		fillResultTable();

		// Create the Heatmap panel
		if ((analysis_result.getSampleIDList().size() > 0)
				&& (analysis_result.getSignatureProbes().size() > 0)) {
			GeneSignHeatmapPanel heatmap_panel = new GeneSignHeatmapPanel(
					analysis_result, Color.BLUE, Color.CYAN, Color.WHITE,
					Color.YELLOW,
					Color.RED, true, this);
			scrollPane_ResultHeatMap.setViewportView(heatmap_panel);
		}
	}

	/**
	 * Fill the result table
	 */
	@Override
	protected void fillResultTable() {
		table_ResultTable.setModel(this.new WilcoxonTableModel(new Object[][] {}, new String[] {
				"Index", "Name", "Description", "Fold change", "p-value", "FDR", "Test replicates", "Reference replicates" }));

		// Fix the column width
		for (int i = 0; i < table_ResultTable.getColumnModel().getColumnCount(); i++) {
			TableColumn column = table_ResultTable.getColumnModel().getColumn(i);
			if (i == 0) {
				column.setPreferredWidth(50);
				column.setMinWidth(50);
			} else if ((i == 1) || (i == 2)) {
				column.setPreferredWidth(200);
				column.setMinWidth(200);
			} else if ((i == 3) || (i == 4) || (i == 5)) {
				column.setPreferredWidth(80);
				column.setMinWidth(80);
			} else {
				column.setPreferredWidth(150);
				column.setMinWidth(150);
			}
		}

		// Define the Row Sorter
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table_ResultTable.getModel());
		table_ResultTable.setRowSorter(sorter);
		scrollPane_ResultTable.setViewportView(table_ResultTable);

		// Fill the table
		ArrayList<SignatureProbe> probe_list = analysisResult.getSignatureProbes();
		DefaultTableModel model = (DefaultTableModel) table_ResultTable.getModel();

		if (probe_list != null) {
			int count_line = 0;
			// count_line is the next table row and is kept apart from i because filtered-out
			// probes add no row. Index stores i + 1, the probe's 1-based position in the full
			// list, so if the second probe is filtered out the Index column reads 1, 3, ...
			for (int i = 0; i < probe_list.size(); i++) {
				SignatureProbe current_probe = probe_list.get(i);

				// Check if the signature element passes the filter
				if ((current_probe != null)
						&& (passFilter(current_probe.getProbeID(), current_probe.getProbeDescription()))) {
					model.addRow(new Object[] { null, null, null, null, null, null, null, null, null, null });
					model.setValueAt(i + 1, count_line, 0);
					model.setValueAt(current_probe.getProbeID(), count_line, 1);
					model.setValueAt(current_probe.getProbeDescription(), count_line, 2);
					model.setValueAt("NA", count_line, 3);

					// A probe without a p-value shows the result's no-statistics reason text in
					// the same column instead of a number.
					if (current_probe.getpValue() == Constants.NO_PVALUE) {
						model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 4);
					} else {
						Double pval_double;
						// Zero is stored as 0.0 directly; any other value is rounded to four
						// significant digits, so 0.000123456 becomes 0.0001235.
						if (current_probe.getpValue() == 0) {
							pval_double = 0.0;
						} else {
							BigDecimal bd = new BigDecimal(current_probe.getpValue());
							bd = bd.round(new MathContext(4));
							pval_double = bd.doubleValue();
						}

						model.setValueAt(pval_double, count_line, 4);
					}

					if (current_probe.getFDR() == Constants.NO_FDR) {
						model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 5);
					} else {
						BigDecimal bd = new BigDecimal(current_probe.getFDR());
						bd = bd.round(new MathContext(4));
						Double fdr_double = bd.doubleValue();
						model.setValueAt(fdr_double, count_line, 5);
					}

					model.setValueAt(analysisResult.getSignatureSamples().size(), count_line, 6);

					model.setValueAt(analysisResult.getReferenceSamples().size(), count_line, 7);

					count_line++;
				}
			}

			// Turning on auto-created row sorting gives the table a fresh sorter on the current
			// model. The sort keys below are set on that sorter: ascending p-value first, then
			// descending fold change.
			table_ResultTable.setAutoCreateRowSorter(true);
			List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
			sortKeys.add(new RowSorter.SortKey(4, SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));
			table_ResultTable.getRowSorter().setSortKeys(sortKeys);

			// Column 4 can mix Double values with reason text, and this renderer right-aligns
			// both.
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			table_ResultTable.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);
		}
	}

	/**
	 * Table model to shows the result
	 */
	private class WilcoxonTableModel extends DefaultTableModel {
		private static final long serialVersionUID = -7282283161431725243L;

		/**
		 * The model starts empty with the given headers, and fillResultTable adds the rows
		 * afterwards.
		 */
		public WilcoxonTableModel(Object[][] data, String[] headers) {
			super(data, headers);
		}

		/*
		 * Define the class of different columns
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Integer and Double classes make the sorter compare Index, p-value and the replicate
			// counts as numbers rather than as text; Fold change holds only "NA" here.
			switch (columnIndex) {
				case 0:
					return Integer.class;
				case 3:
					return String.class;
				case 4:
					return Double.class;
				case 5:
					// The Wilcoxon FDR is never available: the column holds the reason text.
					return String.class;
				case 6:
					return Integer.class;
				case 7:
					return Integer.class;
				default:
					return String.class;
			}
		}
	}
}
