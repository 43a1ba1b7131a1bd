/*
 * Shows a max-min GeneSign result as an eight-column table and, when the result has both sample
 * IDs and signature probes, as a heatmap too. The constructor hands the result to the parent
 * panel, then fillResultTable installs a fresh model, fixes the column widths and adds one row for
 * each non-null probe that passFilter accepts. When the probe list is not null, the rows are then
 * sorted by fold change. The p-value and FDR columns hold the result's no-statistics reason text
 * on every row. The inner model fixes each column's class, which decides how the row sorter
 * compares cells.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import java.awt.Color;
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

import org.torlavex.bubblegum.server.module.genesign.result.MaxMinAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MaxMinSignatureProbe;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;

/**
 * This class manages the panel that will display the result of a GeneSign analysis.
 *
 */
public class MaxMinAnalysisResultPanel extends GeneSignResultPanel {
    ////////////////////////////////////////////////////////////
    // System variables																					//
    ////////////////////////////////////////////////////////////
    private static final long serialVersionUID = 1724754863054452891L;


    ////////////////////////////////////////////////////////////
    // Constructor																							//
    ////////////////////////////////////////////////////////////
    public MaxMinAnalysisResultPanel(MaxMinAnalysisResult analysis_result) {
        //Main constructor
        super(analysis_result);

        //Init result table
        fillResultTable();

        //If there are samples and signature probes,create the heatmap panel
        if ((analysis_result.getSampleIDList().size() > 0) && (analysis_result.getSignatureProbes().size() > 0)) {
            //Init the heatmap panel
            GeneSignHeatmapPanel heatmap_panel = new GeneSignHeatmapPanel(analysis_result, Color.BLUE, Color.CYAN, Color.WHITE, Color.YELLOW, Color.RED, true, this);
            // The heatmap gets this panel as its last argument; with no samples or no probes, the
            // heatmap scroll pane keeps whatever view the parent panel gave it.
            scrollPane_ResultHeatMap.setViewportView(heatmap_panel);
        }
    }

    ////////////////////////////////////////////////////////////
    // Other methods 																					//
    ////////////////////////////////////////////////////////////
    @Override
    protected void fillResultTable() {
        //Init the result table
        MaxMinTableModel result_table_model = new MaxMinTableModel(new Object[][]{},
                new String[]{"Index", "Name", "Description", "Fold change", "p-value", "FDR", "Test replicates", "Reference replicates"});
        // A new empty model is set on each call, so count_line below starts at zero and always
        // equals the index of the row just appended.
        table_ResultTable.setModel(result_table_model);

        // Minimum width equals preferred width, so no column can be dragged narrower: 50 for the
        // index, 200 each for name and description, 80 each for the three statistics columns and
        // 150 each for the replicate counts, 990 pixels in all.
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

        //Set the table as a sortable table
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table_ResultTable.getModel());
        // This sorter stays only when probe_list is null; otherwise setAutoCreateRowSorter(true)
        // below replaces it with a new one.
        table_ResultTable.setRowSorter(sorter);

        scrollPane_ResultTable.setViewportView(table_ResultTable);

        //Retrieve the probe list
        ArrayList<SignatureProbe> probe_list = analysisResult.getSignatureProbes();

        //Retrieve the table model
        DefaultTableModel model = (DefaultTableModel) table_ResultTable.getModel();

        //Check if there is somethings to fill the table
        if (probe_list != null) {
            //Count of the number of rows that are added in the table
            int count_line = 0;

            //Parse the probe list
            for (int i = 0; i < probe_list.size(); i++) {
                //Get the probe
                SignatureProbe current_probe = probe_list.get(i);
                if (current_probe != null) {
                    // A rejected probe still uses up its list position, so the index column shows
                    // gaps: with probes at positions 0, 1 and 2 and the middle one rejected, the
                    // rows read 1 and 3.
                    if (passFilter(current_probe.getProbeID(), current_probe.getProbeDescription())) {
                        model.addRow(new Object[]{null, null, null, null, null, null, null, null, null, null});
                        // Column 0 holds the 1-based position in the full probe list, not the
                        // row's place in the table.
                        model.setValueAt(i + 1, count_line, 0);
                        model.setValueAt(current_probe.getProbeID(), count_line, 1);
                        model.setValueAt(current_probe.getProbeDescription(), count_line, 2);

                        // Every non-null probe must be a MaxMinSignatureProbe, or this cast throws
                        // ClassCastException.
                        model.setValueAt(((MaxMinSignatureProbe) current_probe).getFoldChange(), count_line, 3);
                        // Neither statistic is read from the probe here, so both cells show the
                        // same reason text.
                        model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 4);
                        model.setValueAt(analysisResult.getNoStatisticsReason(), count_line, 5);
                        // These are the sizes of the whole signature and reference sample lists,
                        // so they are identical on every row.
                        model.setValueAt(analysisResult.getSignatureSamples().size(), count_line, 6);
                        model.setValueAt(analysisResult.getReferenceSamples().size(), count_line, 7);

                        count_line++;
                    }
                }
            }

            //Set the table as a sortable table
            table_ResultTable.setAutoCreateRowSorter(true);
            List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
            // Descending order puts the largest fold change first.
            sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));

            // The sort keys apply to the sorter that setAutoCreateRowSorter has just installed for
            // the current model.
            table_ResultTable.getRowSorter().setSortKeys(sortKeys);
            DefaultTableCellRenderer rightRenderer = new DefaultTableCellRenderer();
            rightRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
            // Only the p-value column is right-aligned; the FDR column keeps the table's default
            // renderer.
            table_ResultTable.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);

        }
    }


    ////////////////////////////////////////////////////////////
    // Inner class																							//
    ////////////////////////////////////////////////////////////
    //Class that manage the table for Max Min analysis result
    private class MaxMinTableModel extends DefaultTableModel {

        private static final long serialVersionUID = -7282283161431725243L;

        public MaxMinTableModel(Object[][] data, String[] columnNames) {
            //Constructor
            super(data, columnNames);
        }

        /**
         * The class returned here also picks the sorter's comparator: Integer and Float columns
         * compare as numbers, so index 10 sorts after 9, while String columns compare as text.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            //Return on the class for each column
            switch (columnIndex) {
                case 0:
                    return java.lang.Integer.class;
                case 1:
                    return java.lang.String.class;
                case 2:
                    return java.lang.String.class;
                case 3:
                    return java.lang.Float.class;
                case 6:
                case 7:
                    return java.lang.Integer.class;
                // Columns 4 and 5 end up here as String, matching the reason text stored in them.
                default:
                    return java.lang.String.class;
            }
        }

    }
}
