/*
 * Keeps a window that lists the gene-signature results in the cart, each with a check box and a
 * Remove button, and exports the checked ones as gene sets to a GMT file. updateList reads the
 * list from CartManager and wraps that same list in a new SignatureListModel, so removing a row
 * also removes the result from the cart itself. updateList must be called after the cart changes
 * for the table to show the change, and CartManager's add, remove and clear methods do so. Closing
 * the window only hides it, so the same frame is reused when it is shown again.
 */
package org.torlavex.bubblegum.client.gui.module.genesign.cart;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.torlavex.bubblegum.client.gui.notification.TranslationManager;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.client.gui.util.preference.PreferenceManager;
import org.torlavex.bubblegum.client.gui.util.ui.ButtonColumn;
import org.torlavex.bubblegum.server.data.Geneset;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.SignatureProbe;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.file.GMTParser;

public class CartFrame extends JFrame {
	private static final long serialVersionUID = 7993422992469921603L;

	private JPanel contentPane;
	private JTable table_SignatureList;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Opens the frame on its own on the Swing event thread; its table stays empty because
		// updateList is never called here.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					CartFrame frame = new CartFrame();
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
	public CartFrame() {
		// Closing is handled by the listener below, which hides the frame instead of disposing it,
		// so the frame and its table outlive the close and can be shown again.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		
		setBounds(100, 100, 900, 400);
		setTitle("Signature Cart");
		setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(3, 3, 3, 3));
		setContentPane(contentPane);
		// There are thirteen columns: a 5dlu margin at each end, a growing column on each side of
		// the four button columns so the buttons sit centred, plus a growing row for the table and
		// a row for the button bar.
		contentPane.setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("5dlu"),
				ColumnSpec.decode("default:grow"),
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				FormFactory.DEFAULT_COLSPEC,
				FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				ColumnSpec.decode("5dlu"), }, new RowSpec[] {
				RowSpec.decode("5dlu"),
				RowSpec.decode("default:grow"),
				FormFactory.LINE_GAP_ROWSPEC,
				FormFactory.DEFAULT_ROWSPEC,
				RowSpec.decode("5dlu"), }));

		JScrollPane scrollPane_SignatureList = new JScrollPane();
		// The table spans the eleven inner columns, 2 through 12, in the growing row.
		contentPane.add(scrollPane_SignatureList, "2, 2, 11, 1, fill, fill");

		// Empty model until updateList installs the cart's own, so the buttons work on an empty cart
		table_SignatureList = new JTable(new SignatureListModel(new ArrayList<GeneSignAnalysisResult>()));
		scrollPane_SignatureList.setViewportView(table_SignatureList);

		JButton btn_SelectAll = new JButton("Select All");
		btn_SelectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((SignatureListModel) table_SignatureList.getModel()).selectAll();
			}
		});
		contentPane.add(btn_SelectAll, "4, 4");

		JButton btn_UnselectAll = new JButton("Unselect All");
		btn_UnselectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((SignatureListModel) table_SignatureList.getModel()).unselectAll();
			}
		});
		contentPane.add(btn_UnselectAll, "6, 4");

		JButton btn_Close = new JButton("Close");
		btn_Close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		contentPane.add(btn_Close, "10, 4");
		
		JButton btn_Export = new JButton("Export");
		btn_Export.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportToGMTFile();
			}
		});
		// Export sits at column 8, between Unselect All and Close, even though it is added last.
		contentPane.add(btn_Export, "8, 4");
		setVisible(false);
	}

	public void updateList() {
		ArrayList<GeneSignAnalysisResult> signature_list = CartManager.getManager().getCartList();

		if (signature_list != null) {
			// A new model is installed on each call, which also resets every check box to checked.
			// JTable rebuilds its columns for a new model, so the widths, the sorter and the
			// Remove button column below must be set up again each time.
			table_SignatureList.setModel(new SignatureListModel(signature_list));

			table_SignatureList.getColumnModel().getColumn(0).setMaxWidth(30);
			table_SignatureList.getColumnModel().getColumn(0).setPreferredWidth(30);

			table_SignatureList.getColumnModel().getColumn(5).setMaxWidth(100);
			table_SignatureList.getColumnModel().getColumn(5).setPreferredWidth(100);

			TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(table_SignatureList.getModel());
			table_SignatureList.setRowSorter(sorter);

			// The handler expects the event source to be the table and the action command to be a
			// model row number. That row is removed from the model's list, which is CartManager's
			// own list.
			Action delete = new AbstractAction() {
				private static final long serialVersionUID = -366365469401249855L;

				@Override
				public void actionPerformed(ActionEvent e) {
					JTable table = (JTable) e.getSource();
					int modelRow = Integer.valueOf(e.getActionCommand());
					((SignatureListModel) table.getModel()).removeRow(modelRow);
				}
			};

			new ButtonColumn(table_SignatureList, delete, 5);
		}
	}
	
	/*
	 * Export the selected signatures to a GMT file
	 */
	private void exportToGMTFile() {
		boolean export_name = false;
		Object[] options_id = { "Use name", "Use description", "Cancel" };
		int id_choice = JOptionPane.showOptionDialog(this, "Which ID do you want to use for the genes",
				"Export option",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options_id, options_id[2]);
		
		// Choice 2 is Cancel and ends the export; choice 0 exports probe IDs and the other choice
		// exports descriptions.
		if (id_choice == 2) {
			return;
		} else {
			export_name = (id_choice == 0);
		}
		
		JFileChooser chooser;

		// Set the current folder as default path
		String current_folder = PreferenceManager.getPreference("SaveFolder");
		// The chooser opens in the folder last saved under the "SaveFolder" preference, if there
		// is one.
		if (current_folder != null) {
			chooser = new JFileChooser(new File(current_folder));
		} else {
			chooser = new JFileChooser();
		}

		// Define the filter for visible file in the chooser
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"GMT format file", "gmt");
		chooser.setFileFilter(filter);

		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String output_path = chooser.getSelectedFile().getAbsolutePath();

			// Check if the path is correct
			if ((output_path == null) || (output_path.isEmpty())) {
				JOptionPane.showMessageDialog(this, "The chosen output path is not correct",
						"Path error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			File out_file = new File(output_path);
			// An existing path is accepted only if it is a regular file and the user answers Yes
			// to overwriting it.
			if (out_file.exists()) {
				if (!out_file.isFile()) {
					JOptionPane.showMessageDialog(this,
							"The chosen output path is not correct", "Path error",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Create the message to confirm the override
				Object[] options = { "Yes", "No", "Cancel" };
				int option = JOptionPane.showOptionDialog(this,
						"The chosen file already exists.\n\nDo you want to overwrite it?\n\n",
						"Confirm", JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[2]);

				// Stop the export process if the user don't confirm (No, Cancel or a closed dialog)
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
			}

			// Save the folder location
			PreferenceManager.setPreference("SaveFolder", out_file.getParent());

			try {
				// Find all the signatures to export
				ArrayList<GeneSignAnalysisResult> signature_list = new ArrayList<GeneSignAnalysisResult>();
				SignatureListModel model = (SignatureListModel) table_SignatureList
						.getModel();

				// Rows are read in view order, so the check state comes from the sorted table.
				// Each row is converted to its model index before its signature is fetched.
				for (int i = 0; i < table_SignatureList.getRowCount(); i++) {
					Boolean selected = (Boolean) table_SignatureList.getValueAt(i, 0);
					if (selected) {
						int model_row = table_SignatureList.convertRowIndexToModel(i);
						GeneSignAnalysisResult current_signature = model.getSignature(model_row);
						if (current_signature != null) {
							signature_list.add(model.getSignature(model_row));
						}
					}
				}

				// Nothing is written when no row is checked.
				if ((signature_list == null) || (signature_list.isEmpty())) {
					JOptionPane.showMessageDialog(this,
							"You must select at least one signature.", "No signature selected",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				ArrayList<Geneset> geneset_list_to_export = new ArrayList<Geneset>();
				for (int i = 0; i < signature_list.size(); i++) {
					GeneSignAnalysisResult current_signature = signature_list
							.get(i);
					if (current_signature != null) {
						// The gene set's name and second field are both the analysis title with
						// '/' and spaces replaced by '_', so "Tumour vs Normal/2" becomes
						// "Tumour_vs_Normal_2".
						Geneset current_geneset = new Geneset(current_signature.getAnalysisTitle().replaceAll("/",
								"_").replaceAll(" ", "_"), current_signature.getAnalysisTitle().replaceAll("/", "_")
								.replaceAll(" ", "_"),
								null);
						ArrayList<SignatureProbe> probe_list = current_signature
								.getSignatureProbes();

						// A signature with no probes produces no gene set.
						if ((probe_list == null) || (probe_list.isEmpty())) {
							continue;
						}

						ArrayList<String> exported_probe_list = new ArrayList<String>();
						for (int j = 0; j < probe_list.size(); j++) {
							// Check if the element has already been added
							String to_export;
							if (export_name) {
								to_export = probe_list.get(j).getProbeID();
							} else {
								to_export = probe_list.get(j).getProbeDescription();
							}
							
							// Duplicates are detected on the lowercased, trimmed value, but each
							// gene is added in its original form, so "TP53" followed by " tp53"
							// yields only "TP53".
							if (!exported_probe_list.contains(to_export.toLowerCase().trim())) {
								current_geneset.addGene(to_export);
								exported_probe_list.add(to_export.toLowerCase().trim());
							}
						}
						geneset_list_to_export.add(current_geneset);
					}
				}

				// Call the export function
				GMTParser.exportToGMT(geneset_list_to_export, output_path);
			} catch (BubbleGumException e1) {
				// Errors from building or writing the file arrive as a BubbleGumException, whose
				// message is translated and shown in an error dialog.
				JOptionPane.showMessageDialog(this, TranslationManager.getManager().translate(e1.getLocalMessage()),
						"Export error", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			return;
		}

	}

	/**
	 * Table model over a list of results plus a parallel list of check states. Both lists are
	 * indexed by model row and must keep the same length, which removeRow preserves by removing
	 * from both.
	 */
	private class SignatureListModel extends AbstractTableModel {
		private static final long serialVersionUID = 8514070854033549880L;

		private String[] columnNames = { "", "Name", "Test Class(es)", "Reference Class(es)", "Method", "Action" };

		private ArrayList<GeneSignAnalysisResult> rowData;
		private ArrayList<Boolean> rowCheck;

		public SignatureListModel(ArrayList<GeneSignAnalysisResult> row_data) {
			// rowData is the caller's list itself, not a copy, so changes made here reach
			// CartManager's list and changes there reach this model.
			rowData = row_data;
			rowCheck = new ArrayList<Boolean>();

			// Every row starts checked.
			for (int i = 0; i < row_data.size(); i++)
				rowCheck.add(true);
		}

		/**
		 * An out-of-range row returns null instead of throwing.
		 */
		public GeneSignAnalysisResult getSignature(int row) {
			if ((row >= 0) && (row < rowData.size())) {
				return rowData.get(row);
			} else {
				return null;
			}
		}

		/**
		 * Out-of-range rows are ignored; a valid removal notifies the table so that the sorter and
		 * the view drop the row.
		 */
		private void removeRow(int row) {
			if (row >= 0 && row < getRowCount()) {
				this.rowData.remove(row);
				this.rowCheck.remove(row);
				this.fireTableRowsDeleted(row, row);
			}
		}

		/**
		 * Each row goes through setValueAt, and then one data-changed event repaints all the check
		 * boxes.
		 */
		public void unselectAll() {
			for (int i = 0; i < getRowCount(); i++) {
				this.setValueAt(false, i, 0);
			}

			fireTableDataChanged();
		}

		/**
		 * Same as unselectAll, but every row is set to checked.
		 */
		public void selectAll() {
			for (int i = 0; i < getRowCount(); i++) {
				this.setValueAt(true, i, 0);
			}

			fireTableDataChanged();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public int getRowCount() {
			return rowData.size();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case 0:
					return Boolean.class;
				default:
					return String.class;
			}

		}

		public Object getValueAt(int row, int col) {
			GeneSignAnalysisResult result = rowData.get(row);

			switch (col) {
				case 0:
					return rowCheck.get(row);
				case 1:
					return result.getAnalysisTitle();
				case 2:
					// Columns 2 and 3 join the class names with commas and no spaces, so {"A",
					// "B"} shows as "A,B" and an empty array shows as "".
					String result_sign_str = "";
					String[] list_sign = result.getSignatureClassList();
					for (int i = 0; i < list_sign.length; i++) {
						result_sign_str = result_sign_str + list_sign[i];
						if (i < list_sign.length - 1) {
							result_sign_str = result_sign_str + ",";
						}
					}

					return result_sign_str;
				case 3:
					String result_ref_str = "";
					String[] list_ref = result.getReferenceClassList();
					for (int i = 0; i < list_ref.length; i++) {
						result_ref_str = result_ref_str + list_ref[i];
						if (i < list_ref.length - 1) {
							result_ref_str = result_ref_str + ",";
						}
					}

					return result_ref_str;
				case 4:
					return result.getAnalysisMethod();
				case 5:
					// Column 5 returns the label shown on each row's Remove button.
					return "Remove";
				default:
					return "";
			}
		}

		/**
		 * Column 0 is editable so its check box can be toggled, and column 5 is editable so clicks
		 * reach the button column.
		 */
		public boolean isCellEditable(int row, int col) {
			switch (col) {
				case 0:
					return true;
				case 5:
					return true;
				default:
					return false;
			}
		}

		public void setValueAt(Object value, int row, int col) {
			// Only Boolean values for column 0 are stored; values for any other column, and
			// non-Boolean values, are ignored.
			if (col == 0) {
				if (value instanceof Boolean) {
					rowCheck.set(row, (Boolean) value);
				}
			}
		}
	}
}
