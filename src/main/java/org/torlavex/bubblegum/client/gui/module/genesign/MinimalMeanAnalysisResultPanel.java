/*
 * Shows a gene signature result as a sortable eight-column table of per-probe fold change, p-value
 * and FDR, and adds a heatmap when the result has both samples and probes. The constructor hands
 * the result to the parent, fills the table from the parent's analysisResult, then sets the
 * heatmap view. The inner model reports each column's value class, which drives sorting and
 * rendering, and the p-value and FDR classes follow the result's statistics flag.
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

import org.torlavex.bubblegum.server.module.genesign.result.MinimalMeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MinimalMeanSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;

public class MinimalMeanAnalysisResultPanel extends GeneSignResultPanel {
	private static final long serialVersionUID = 1724754863054452891L;

	public MinimalMeanAnalysisResultPanel(
			MinimalMeanAnalysisResult analysis_result) {
		super(analysis_result);
		fillResultTable();
		// The heatmap is built only when both the sample ID list and the probe list are non-empty;
		// otherwise no heatmap view is set here.
		if (analysis_result.getSampleIDList().size() > 0
				&& analysis_result.getSignatureProbes().size() > 0) {
			GeneSignHeatmapPanel heatmap_panel = new GeneSignHeatmapPanel(
					analysis_result, Color.BLUE, Color.CYAN, Color.WHITE,
					Color.YELLOW, Color.RED, true, this);
			scrollPane_ResultHeatMap.setViewportView(heatmap_panel);
		}
	}

	@Override
	protected void fillResultTable() {
		// A new empty model replaces any earlier one, so each call rebuilds every row, and the
		// eight names fix the column indices 0 to 7 used below.
		table_ResultTable.setModel(new MeanTableModel(new Object[][] {}, new String[] {
				"Index", "Name", "Description", "Fold change", "p-value", "FDR",
				"Test replicates", "Reference replicates"}));
		// set column width
		for (int i = 0; i < table_ResultTable.getColumnModel().getColumnCount(); i++) {
			TableColumn column = table_ResultTable.getColumnModel().getColumn(
					i);
			// Minimum width equals preferred width: 50 for the index, 200 for name and
			// description, 80 for the three statistics and 150 for the replicate counts.
			if (i == 0) {
				column.setPreferredWidth(50);
				column.setMinWidth(50);
			} else if (i == 1 || i == 2) {
				column.setPreferredWidth(200);
				column.setMinWidth(200);
			} else if (i == 3 || i == 4 || i == 5) {
				column.setPreferredWidth(80);
				column.setMinWidth(80);
			} else {
				column.setPreferredWidth(150);
				column.setMinWidth(150);
			}

		}
		scrollPane_ResultTable.setViewportView(table_ResultTable);
		ArrayList<SignatureProbe> probe_list = analysisResult
				.getSignatureProbes();
		DefaultTableModel model = (DefaultTableModel) table_ResultTable
				.getModel();
		// With a null list the table stays empty and gets neither a row sorter nor the
		// right-aligned renderers.
		if (probe_list != null) {
			// count_line is the next model row to fill and advances only for probes that pass the
			// filter, while i indexes the full list.
			int count_line = 0;
			for (int i = 0; i < probe_list.size(); i++) {
				SignatureProbe current_probe = probe_list.get(i);
				if (current_probe == null) {
					continue;
				}
				// Null entries and probes rejected by passFilter take no row. The Index column
				// gets i + 1, so numbering survives filtering: if only the probe at list position
				// 4 passes, model row 0 shows 5. Each passing probe must be a
				// MinimalMeanSignatureProbe, or the fold change cast throws.
				if (passFilter(current_probe.getProbeID(),
						current_probe.getProbeDescription())) {
					// create a new row

					model.addRow(new Object[] { null, null, null, null, null,
							null, null, null, null, null });

					// update index
					model.setValueAt(i + 1, count_line, 0);

					// update id
					model.setValueAt(current_probe.getProbeID(), count_line, 1);

					// update description

					model.setValueAt(current_probe.getProbeDescription(),
							count_line, 2);

					// update fold change
					model.setValueAt(
							((MinimalMeanSignatureProbe) current_probe)
									.getFoldChange(), count_line, 3);

					// update p-value
					if (current_probe.getpValue() == Constants.NO_PVALUE) {
						// A probe carrying the NO_PVALUE sentinel shows the result's no-statistics
						// reason text in place of a number.
						model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 4);
					} else {
						Double pval_double;
						// Zero is stored directly. Any other value must be finite for BigDecimal
						// and is rounded to four significant digits with HALF_UP, so 0.000123456
						// becomes 0.0001235.
						if (current_probe.getpValue() == 0) {
							pval_double = 0.0;
						} else {
							BigDecimal bd = new BigDecimal(
									current_probe.getpValue());
							bd = bd.round(new MathContext(4));
							pval_double = bd.doubleValue();
						}
						model.setValueAt(pval_double, count_line, 4);

					}

					// update FDR
					if (current_probe.getFDR() == Constants.NO_FDR) {
						model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 5);
					} else {
						BigDecimal bd = new BigDecimal(current_probe.getFDR());
						bd = bd.round(new MathContext(4));
						Double fdr_double = bd.doubleValue();
						model.setValueAt(fdr_double, count_line, 5);
					}

					// update test replicate number
					model.setValueAt(analysisResult.getSignatureSamples()
							.size(), count_line, 6);

					// update reference replicate number
					model.setValueAt(analysisResult.getReferenceSamples()
							.size(), count_line, 7);
					count_line++;
				}
			}

			// create an automatic row sorter
			table_ResultTable.setAutoCreateRowSorter(true);

			// The initial order puts the smallest p-value first and breaks ties by the largest
			// column 3 value. The sorter compares by getColumnClass, so p-values compare as
			// Doubles only while statistics are available.
			List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
			sortKeys.add(new RowSorter.SortKey(4, SortOrder.ASCENDING));
			sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));

			table_ResultTable.getRowSorter().setSortKeys(sortKeys);

			// set cell alignment
			DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
			// The p-value and FDR columns are forced to the right, including when they hold reason
			// text as a String (the FDR does when no multitest correction was run).
			rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
			// A plain DefaultTableCellRenderer shows values through toString instead of the
			// default number renderer, so 0.0001235 appears as 1.235E-4.
			table_ResultTable.getColumnModel().getColumn(4)
					.setCellRenderer(rightRenderer);
			table_ResultTable.getColumnModel().getColumn(5)
					.setCellRenderer(rightRenderer);
		}
	}

	/**
	 * Gives the column classes used by the sorter and the default renderers. The statistics flag
	 * is read on every call, and any index past 7 falls back to String.
	 */
	private class MeanTableModel extends DefaultTableModel {
		private static final long serialVersionUID = -62389898131918217L;

		public MeanTableModel(Object[][] data, String[] columnNames) {
			super(data, columnNames);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return Integer.class;
			case 1:
				return String.class;
			case 2:
				return String.class;
			case 3:
				return Float.class;
			case 4:
				if(analysisResult.isAvailableStatistics()){
					return Double.class;
				}else{
					return String.class;
				}
			case 5:
				if(analysisResult.isAvailableStatistics()){
					return Double.class;
				}else{
					return String.class;
				}
			case 6:
				return Integer.class;
			case 7:
				return Integer.class;
			}
			return String.class;
		}
	}

}
