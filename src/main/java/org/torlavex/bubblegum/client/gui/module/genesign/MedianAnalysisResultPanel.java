/*
 * Shows a median-based GeneSign result as an eight-column table, plus a heatmap when the result
 * has both sample IDs and signature probes. fillResultTable sets a fresh model and column widths,
 * then adds one row for each non-null probe that passFilter accepts, holding fold change, p-value,
 * FDR and replicate counts. p-value and FDR are rounded to four significant digits, or replaced by
 * the result's no-statistics reason text when a probe carries the NO_PVALUE or NO_FDR marker. When
 * the probe list is not null, rows are sorted by ascending p-value and then by descending fold
 * change. The inner model consults the outer panel's analysisResult to decide the class of the two
 * statistics columns.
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

import org.torlavex.bubblegum.server.module.genesign.result.MedianAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MedianSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.Constants;

/**
 * This class manages the panel that will display the result of a GeneSign analysis.
 *
 */
public class MedianAnalysisResultPanel extends GeneSignResultPanel {


    ////////////////////////////////////////////////////////////
    // System variables																					//
    ////////////////////////////////////////////////////////////
    private static final long serialVersionUID = 1724754863054452891L;


    ////////////////////////////////////////////////////////////
    // Constructor																							//
    ////////////////////////////////////////////////////////////
    public MedianAnalysisResultPanel(MedianAnalysisResult analysis_result) {
        //Main constructor
        super(analysis_result);
        //Init result table
        fillResultTable();

        //If there are samples and signature probes,create the heatmap panel
        if ((analysis_result.getSampleIDList().size() > 0) && (analysis_result.getSignatureProbes().size() > 0)) {
            //Init the heatmap panel
            GeneSignHeatmapPanel heatmap_panel = new GeneSignHeatmapPanel(analysis_result, Color.BLUE, Color.CYAN, Color.WHITE, Color.YELLOW, Color.RED, true, this);
            // The heatmap receives this panel as its last argument; with no samples or no probes,
            // the heatmap scroll pane keeps the view set by the parent panel.
            scrollPane_ResultHeatMap.setViewportView(heatmap_panel);
        }
    }

    ////////////////////////////////////////////////////////////
    // Other methods 																					//
    ////////////////////////////////////////////////////////////
    @Override
    protected void fillResultTable() {
        //Init the result table
        MedianTableModel result_table_model = new MedianTableModel(new Object[][]{},
                new String[]{"Index", "Name", "Description", "Fold change", "p-value", "FDR", "Test replicates", "Reference replicates"});
        // A new empty model on each call keeps count_line below in step with the index of the row
        // just appended.
        table_ResultTable.setModel(result_table_model);

        // Preferred and minimum widths match, so columns can't shrink below 50 for the index, 200
        // for name and description, 80 for the three statistics columns and 150 for the replicate
        // counts.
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

        scrollPane_ResultTable.setViewportView(table_ResultTable);

        //Retrieve the probe list
        ArrayList<SignatureProbe> probe_list = analysisResult.getSignatureProbes();

        //Retrieve the table model
        MedianTableModel model = (MedianTableModel) table_ResultTable.getModel();

        //Check if there is somethings to fill the table
        if (probe_list != null) {
            //Count of the number of rows that are added in the table
            int count_line = 0;

            //Parse the probe list
            for (int i = 0; i < probe_list.size(); i++) {
                //Get the probe
                SignatureProbe current_probe = probe_list.get(i);
                if (current_probe != null) {
                    // A rejected probe still takes up its list position, so the index column can
                    // have gaps: rejecting the second of three probes leaves rows numbered 1 and
                    // 3.
                    if (passFilter(current_probe.getProbeID(), current_probe.getProbeDescription())) {
                        model.addRow(new Object[]{null, null, null, null, null, null, null, null, null, null});
                        // The index is the probe's 1-based position in the full list, not its
                        // table row.
                        model.setValueAt(i + 1, count_line, 0);
                        model.setValueAt(current_probe.getProbeID(), count_line, 1);
                        model.setValueAt(current_probe.getProbeDescription(), count_line, 2);

                        // Every non-null probe must be a MedianSignatureProbe, otherwise this cast
                        // throws ClassCastException.
                        model.setValueAt(((MedianSignatureProbe) current_probe).getFoldChange(), count_line, 3);

                        // A probe carrying the NO_PVALUE marker gets the result's reason text in
                        // place of a number.
                        if (current_probe.getpValue() == Constants.NO_PVALUE) {
                            model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 4);
                        } else {
                            Double pval_double;
                            // A p-value of exactly zero is stored as is, without BigDecimal
                            // rounding.
                            if (current_probe.getpValue() == 0.0) {
                                pval_double = 0.0;
                            } else {

                                // new BigDecimal(double) uses the exact binary value and throws
                                // NumberFormatException for NaN or infinity, so any p-value
                                // reaching here must be finite.
                                BigDecimal bd = new BigDecimal(current_probe.getpValue());
                                // Rounds HALF_UP to four significant digits: 0.000123456 becomes
                                // 0.0001235 and 0.98765 becomes 0.9877.
                                bd = bd.round(new MathContext(4));
                                pval_double = bd.doubleValue();
                            }
                            model.setValueAt(pval_double, count_line, 4);
                        }

                        // Same marker check for the FDR; a zero FDR has no shortcut but still
                        // rounds to 0.0.
                        if (current_probe.getFDR() == Constants.NO_FDR) {
                            model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 5);
                        } else {
                            BigDecimal bd = new BigDecimal(current_probe.getFDR());
                            bd = bd.round(new MathContext(4));
                            Double fdr_double = bd.doubleValue();
                            model.setValueAt(fdr_double, count_line, 5);
                        }

                        // Sizes of the whole signature and reference sample lists, so every row
                        // shows the same two counts.
                        model.setValueAt(analysisResult.getSignatureSamples().size(), count_line, 6);
                        model.setValueAt(analysisResult.getReferenceSamples().size(), count_line, 7);

                        count_line++;

                    }
                }
            }
            //Set the table as a sortable table
            table_ResultTable.setAutoCreateRowSorter(true);
            List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
            // Lowest p-value first; among rows with equal p-values, for example two at 0.01 with
            // fold changes 2.5 and 1.3, the larger fold change comes first.
            sortKeys.add(new RowSorter.SortKey(4, SortOrder.ASCENDING));
            sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));


            // The sorter used here is the one setAutoCreateRowSorter(true) has just created for
            // the current model.
            table_ResultTable.getRowSorter().setSortKeys(sortKeys);
            DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
            rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
            // This renderer shows values with toString, so 0.0001235 appears as 1.235E-4. The FDR
            // column uses it too: it holds the reason text when no multitest correction was run.
            table_ResultTable.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);
            table_ResultTable.getColumnModel().getColumn(5).setCellRenderer(rightRenderer);

        }
    }

    ////////////////////////////////////////////////////////////
    // Inner class																							//
    ////////////////////////////////////////////////////////////
    //Class that manage the table for Median analysis result
    private class MedianTableModel extends DefaultTableModel {
        private static final long serialVersionUID = -2500671892683927887L;

        public MedianTableModel(Object[][] data, String[] columnNames) {
            //Constructor
            super(data, columnNames);
        }

        /**
         * The returned class also chooses the sorter's comparator: numeric classes compare by
         * value, so index 10 follows 9, while String columns compare as text.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            //Return on the class for each column
            switch (columnIndex) {
                case 0:
                    return Integer.class;
                case 1:
                    return String.class;
                case 2:
                    return String.class;
                case 3:
                    return Float.class;
                case 6:
                case 7:
                    return Integer.class;
                // Evaluated on each call against the outer panel's analysisResult; the statistics
                // columns are Double only when the result says statistics are available, and
                // otherwise String, matching the stored reason text.
                case 4:
                case 5:
                    if (analysisResult.isAvailableStatistics()) {
                        return Double.class;
                    } else {
                        return String.class;
                    }
                default:
                    return String.class;
            }
        }

    }

}
