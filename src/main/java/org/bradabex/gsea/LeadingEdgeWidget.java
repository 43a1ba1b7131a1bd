package org.bradabex.gsea;

import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentDb;
import edu.mit.broad.genome.objects.esmatrix.db.EnrichmentResult;

import foxtrot.Worker;
import foxtrot.pumps.JDK13QueueEventPump;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The gene sets of a GSEA result in a table; the button runs the leading edge of the selected ones
 * through a LeadingEdgeTask.
 */
public class LeadingEdgeWidget extends JPanel {

	private static final long serialVersionUID = 1L;

	final boolean runningInBradaBex;
	final EnrichmentDb edb;
	final GeneSetTable viewAndSearchComponent;
	final JButton runButton = new JButton("Leading edge of the selected gene sets");

	/**
	 * @param edb the GSEA result
	 * @param runningInBradaBex true inside BradaBex: the report then goes to outputDir
	 * @param outputDir the task's output folder, used inside BradaBex only
	 */
	public LeadingEdgeWidget(EnrichmentDb edb, boolean runningInBradaBex, final File outputDir) {
		super(new BorderLayout());
		this.edb = edb;
		this.runningInBradaBex = runningInBradaBex;

		DefaultTableModel model = new DefaultTableModel(new Object[] { "Gene set", "Size", "ES", "NES", "NOM p-val", "FDR q-val" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (EnrichmentResult r : edb.getResults()) {
			model.addRow(new Object[] { r.getGeneSetName(), r.getGeneSetSize(), r.getES(), r.getNES(), r.getNP(), r.getFDR() });
		}
		viewAndSearchComponent = new GeneSetTable(model);
		add(new JScrollPane(viewAndSearchComponent), BorderLayout.CENTER);
		add(runButton, BorderLayout.SOUTH);

		// Foxtrot's default event pump opens java.awt internals by reflection, which Java 9 and later
		// refuse; this one keeps to the public EventQueue methods.
		Worker.setEventPump(new JDK13QueueEventPump());
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Worker.post(new LeadingEdgeTask(LeadingEdgeWidget.this, outputDir));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(LeadingEdgeWidget.this, ex.getMessage(), "Leading edge error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * The gene set table; several rows can be selected.
	 */
	static class GeneSetTable extends JTable {

		private static final long serialVersionUID = 1L;

		GeneSetTable(DefaultTableModel model) {
			super(model);
		}

		/** The values in the given model column of the selected rows, in row order. */
		String[] getSelectedColumnArray(int column) {
			int[] rows = getSelectedRows();
			String[] values = new String[rows.length];
			for (int i = 0; i < rows.length; i++) {
				values[i] = String.valueOf(getModel().getValueAt(rows[i], column));
			}
			return values;
		}
	}
}
