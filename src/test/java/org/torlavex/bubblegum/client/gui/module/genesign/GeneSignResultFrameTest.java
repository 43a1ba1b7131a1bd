/*
 * Tests the GeneSign result window on real analyses. A Mean result for ClassA is computed once for
 * the class, a MaxMin result for ClassB is computed again for each test, and both open in a new
 * frame that is disposed after each test. Tests act on the event thread through the GeneSignGui
 * helpers. Answers to the modal dialogs that appear are queued in a Dialogs block around the
 * action. The tests then check tab titles, table rows, exported files, heatmap zoom values and
 * what closing does.
 */
package org.torlavex.bubblegum.client.gui.module.genesign;

import static org.junit.jupiter.api.Assertions.*;
import static org.torlavex.bubblegum.client.gui.module.genesign.GeneSignGui.*;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torlavex.bubblegum.client.gui.util.ui.ClosableTabbedPane;
import org.torlavex.bubblegum.client.gui.util.ui.VerticalTableHeaderCellRenderer;
import org.torlavex.bubblegum.server.module.genesign.result.GeneSignAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.MeanAnalysisResult;
import org.torlavex.bubblegum.server.module.genesign.result.WilcoxonAnalysisResult;

/** The GeneSign result window, opened on real analyses of the sample data and driven through its buttons, menus and dialogs. */
public class GeneSignResultFrameTest {

	/**
	 * Shared by every test, so changing it, for example by renaming, would alter the tab titles
	 * the other tests expect.
	 */
	static GeneSignAnalysisResult meanA;
	/**
	 * Computed again for each test because the rename test changes its analysis title.
	 */
	GeneSignAnalysisResult maxMinB;
	GeneSignResultFrame frame;
	ClosableTabbedPane tabs;
	@TempDir
	Path dir;

	@BeforeAll
	static void analyse() throws Exception {
		meanA = mean("ClassA");
	}

	@BeforeEach
	void openResults() throws Exception {
		maxMinB = maxMin("ClassB");
		frame = open(meanA, maxMinB);
		tabs = find(frame, ClosableTabbedPane.class, t -> true);
	}

	@AfterEach
	void dispose() throws Exception {
		onEdt(() -> frame.dispose());
	}

	private GeneSignResultPanel panel(int tab) {
		// Each tab's component is the result panel itself.
		return (GeneSignResultPanel) tabs.getComponentAt(tab);
	}

	private JTable resultTable(int tab) {
		// The result table is the one with 8 columns; the heatmap table is found by its 14
		// columns.
		return find(panel(tab), JTable.class, t -> t.getColumnCount() == 8);
	}

	private List<String> column(JTable table, int col) {
		List<String> values = new java.util.ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.add(String.valueOf(table.getValueAt(row, col)));
		}
		return values;
	}

	private void click(java.awt.Component c) throws Exception {
		onEdt(() -> ((javax.swing.AbstractButton) c).doClick());
	}

	@Test
	void eachResultOpensAsATab() throws Exception {
		assertTrue(frame.isVisible());
		assertEquals(2, tabs.getTabCount());
		assertEquals("ClassA_MeanTest_MeanRef_2.0", tabs.getTitleAt(0));
		// the tab shows its title beside its close button
		assertEquals("ClassB_MinTest_MaxRef_1.5", find(tabs.getTabComponentAt(1), JLabel.class, l -> true).getText());
		assertNotNull(find(tabs.getTabComponentAt(1), JButton.class, b -> true));
		// genes 1-30 and their ten duplicates are up in ClassA
		assertEquals(40, resultTable(0).getRowCount());
		assertNotNull(find(panel(1), GeneSignHeatmapPanel.class, p -> true));

		// a Wilcoxon result, whose FDR is never available, shows its table too
		onEdt(() -> frame.addNewResult(new WilcoxonAnalysisResultPanel((WilcoxonAnalysisResult) wilcoxon("ClassC"))));
		assertEquals("ClassC_Wilcoxon", tabs.getTitleAt(2));
		// so does a result with a max FDR of 0, whose FDR column holds the reason text
		GeneSignAnalysisResult uncorrected = mean("ClassB", 0);
		onEdt(() -> frame.addNewResult(new MeanAnalysisResultPanel((MeanAnalysisResult) uncorrected)));
		// Paints all four tabs: the two opened, the Wilcoxon one and the uncorrected one. Any
		// exception from layout or painting is rethrown by onEdt and fails the test.
		for (int tab = 0; tab < 4; tab++) {
			// A copy of the loop counter, because the lambda may only capture an effectively final
			// variable.
			int selected = tab;
			onEdt(() -> {
				tabs.setSelectedIndex(selected);
				frame.validate();
				frame.paint(new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			});
		}
	}

	@Test
	void renameAnalysisRenamesItsTab() throws Exception {
		onEdt(() -> tabs.setSelectedIndex(1));
		// The first input dialog gets the new name and the second an empty one. Closing the block
		// asserts that both dialogs appeared.
		try (Dialogs dialogs = new Dialogs(type("B signature"), type(""))) {
			click(button(panel(1), "Change"));
			// an empty name is ignored
			click(button(panel(1), "Change"));
		}
		// The new name reaches the tab title, the label in the tab component and the result object
		// itself. Tab 0 keeps its title.
		assertEquals("B signature", tabs.getTitleAt(1));
		assertEquals("B signature", find(tabs.getTabComponentAt(1), JLabel.class, l -> true).getText());
		assertEquals("B signature", maxMinB.getAnalysisTitle());
		assertEquals("ClassA_MeanTest_MeanRef_2.0", tabs.getTitleAt(0));
	}

	@Test
	void sortAndFilterTheTable() throws Exception {
		JTable table = resultTable(0);
		JTableHeader header = table.getTableHeader();
		// Column 3 holds the fold change. The click is aimed 5 pixels inside its header cell.
		Rectangle fold = header.getHeaderRect(3);
		for (int i = 0; i < 2; i++) {
			onEdt(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, fold.x + 5, fold.y + 5, 1, false, MouseEvent.BUTTON1)));
		}
		// The values are parsed to floats so that the order is checked numerically, not as
		// strings.
		List<Float> folds = column(table, 3).stream().map(Float::valueOf).collect(Collectors.toList());
		List<Float> sorted = folds.stream().sorted((a, b) -> Float.compare(b, a)).collect(Collectors.toList());
		assertEquals(sorted, folds, "second click sorts by fold change, largest first");
		// a column zoom keeps the sort, here by name
		Rectangle name = header.getHeaderRect(1);
		onEdt(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, name.x + 5, name.y + 5, 1, false, MouseEvent.BUTTON1)));
		List<String> names = column(table, 1);
		// After one click on the name header, a column zoom of 0.5 is applied. The table is looked
		// up again, and its names must keep the same order.
		enter(after(panel(0), "Column zoom :", JTextField.class), "0.5");
		assertEquals(names, column(resultTable(0), 1));

		// The lowercase filter matches uppercase ids, so the filter ignores case: 18 of the 40
		// rows start with GENE00.
		enter(after(panel(0), "Gene filter", JTextField.class), "gene00");
		table = resultTable(0);
		assertEquals(18, table.getRowCount());
		assertTrue(column(table, 1).stream().allMatch(id -> id.startsWith("GENE00")));
		enter(after(panel(0), "Gene filter", JTextField.class), "");
		assertEquals(40, resultTable(0).getRowCount());
	}

	private long probeLines(File file) throws Exception {
		// Counts only lines that start with GENE, so header lines are not counted as data rows.
		return Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("GENE")).count();
	}

	@Test
	void exportTheWholeOrFilteredTable() throws Exception {
		File whole = dir.resolve("whole.txt").toFile(), filtered = dir.resolve("filtered.txt").toFile();
		// With no filter active, only the file chooser appears, so one answer is enough.
		try (Dialogs dialogs = new Dialogs(save(whole))) {
			click(button(panel(0), "Export to text file"));
		}
		assertEquals(40, probeLines(whole));

		enter(after(panel(0), "Gene filter", JTextField.class), "gene00");
		// With a filter active, a choice between the whole and the filtered table appears first.
		try (Dialogs dialogs = new Dialogs(press("Export filtered table"), save(filtered))) {
			click(button(panel(0), "Export to text file"));
		}
		assertEquals(18, probeLines(filtered));

		// an existing file is overwritten only after a Yes
		try (Dialogs dialogs = new Dialogs(press("Export whole table"), save(filtered), press("No"))) {
			click(button(panel(0), "Export to text file"));
			// Closing early ensures all three answers were given before the message is read. The
			// second close from try-with-resources finds the queue empty and passes again. Index 2
			// is the overwrite question.
			dialogs.close();
			assertTrue(dialogs.messages.get(2).contains("already exists"));
		}
		assertEquals(18, probeLines(filtered));
		// closing the question with its close box is a No as well
		try (Dialogs dialogs = new Dialogs(press("Export whole table"), save(filtered), JDialog::dispose)) {
			click(button(panel(0), "Export to text file"));
		}
		assertEquals(18, probeLines(filtered));
		try (Dialogs dialogs = new Dialogs(press("Export whole table"), save(filtered), press("Yes"))) {
			click(button(panel(0), "Export to text file"));
		}
		assertEquals(40, probeLines(filtered));

		// a file that cannot be written is reported
		try (Dialogs dialogs = new Dialogs(press("Export whole table"), save(dir.resolve("missing/table.txt").toFile()), press("OK"))) {
			click(button(panel(0), "Export to text file"));
			dialogs.close();
			assertEquals("The result table could not be created at the given path.", dialogs.messages.get(2));
		}
	}

	@Test
	void heatmapFilterZoomLabels() throws Exception {
		GeneSignResultPanel panel = panel(0);
		GeneSignHeatmapPanel heatmap = find(panel, GeneSignHeatmapPanel.class, p -> true);
		JTable table = find(heatmap, JTable.class, t -> t.getColumnCount() == 14);
		JTextField filter = after(panel, "Filter genes:", JTextField.class);
		JTextField columnZoom = after(panel, "Column zoom :", JTextField.class), rowZoom = after(panel, "Row zoom :", JTextField.class);

		// "GENE01" leaves 11 of the 40 rows.
		enter(filter, "GENE01");
		assertEquals(11, table.getRowCount());
		try (Dialogs dialogs = new Dialogs(press("OK"))) {
			// A filter with no match opens a message, and the table goes back to all 40 rows.
			enter(filter, "no such gene");
			dialogs.close();
			assertTrue(dialogs.messages.get(0).contains("no gene fitting"));
		}
		assertEquals(40, table.getRowCount());

		// One Zoom In sets both zooms to 1.41. Zoom 1 gives 50 pixels, so 1.41 gives 71 and 2
		// gives 100.
		click(button(panel, "Zoom In"));
		assertEquals("1.41", columnZoom.getText());
		assertEquals(71, table.getColumnModel().getColumn(2).getPreferredWidth());
		assertEquals(71, table.getRowHeight());
		click(button(panel, "Zoom Out"));
		assertEquals("1", columnZoom.getText());
		assertEquals(50, table.getColumnModel().getColumn(2).getPreferredWidth());

		// the rotated headers grow with the column zoom and read upwards
		int header_height = table.getTableHeader().getPreferredSize().height;
		enter(columnZoom, "2");
		assertEquals(100, table.getColumnModel().getColumn(2).getPreferredWidth());
		assertTrue(table.getColumnModel().getColumn(2).getHeaderRenderer() instanceof VerticalTableHeaderCellRenderer);
		assertTrue(table.getTableHeader().getPreferredSize().height > header_height);
		assertTrue(inkIsUpright(table, 2));
		enter(rowZoom, "0.5");
		assertEquals(25, table.getRowHeight());
		try (Dialogs dialogs = new Dialogs(press("OK"))) {
			// A value that is not a number is refused with a message.
			enter(rowZoom, "tall");
			dialogs.close();
			assertEquals("The value of Row zoom is incorrect.", dialogs.messages.get(0));
		}

		// Hiding labels blanks the label column and fits the row height to the view, as the next
		// comment states.
		click(button(panel, "Hide gene labels"));
		assertEquals("", table.getValueAt(0, 0));
		// 40 rows fit in 600 pixels
		assertEquals(15, table.getRowHeight());
		click(button(panel, "Show gene labels"));
		assertTrue(String.valueOf(table.getValueAt(0, 0)).contains("GENE0"));
		assertEquals(50, table.getRowHeight());
	}

	/** Paints a header cell and tells whether its text is taller than wide, as turned text is. */
	private boolean inkIsUpright(JTable table, int col) throws Exception {
		return onEdt(() -> {
			java.awt.Component c = table.getColumnModel().getColumn(col).getHeaderRenderer()
					.getTableCellRendererComponent(table, table.getColumnModel().getColumn(col).getHeaderValue(), false, false, -1, col);
			// the height the header is fitted to
			Rectangle r = new Rectangle(table.getColumnModel().getColumn(col).getWidth(), c.getPreferredSize().height);
			c.setSize(r.width, r.height);
			BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
			c.paint(image.getGraphics());
			int minX = r.width, maxX = -1, minY = r.height, maxY = -1;
			for (int x = 0; x < r.width; x++) {
				for (int y = 0; y < r.height; y++) {
					// The low byte is the blue channel. A value under 100 counts the pixel as text
					// ink against a light background.
					if ((image.getRGB(x, y) & 0xff) < 100) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
						minY = Math.min(minY, y);
						maxY = Math.max(maxY, y);
					}
				}
			}
			// maxX >= 0 means some ink was found. Taller than wide means the text runs vertically.
			return maxX >= 0 && (maxY - minY) > (maxX - minX);
		});
	}

	@Test
	void heatmapSavedAsSvgAndPng() throws Exception {
		// The image format follows each file's extension.
		File svg = dir.resolve("heat.svg").toFile(), png = dir.resolve("heat.png").toFile();
		try (Dialogs dialogs = new Dialogs(save(svg))) {
			click(button(panel(0), "Save Image"));
		}
		String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
		assertTrue(text.contains("<svg") && text.contains("GENE001"));
		assertFalse(png.exists());

		try (Dialogs dialogs = new Dialogs(save(png))) {
			click(button(panel(0), "Save Image"));
		}
		BufferedImage image = ImageIO.read(png);
		assertTrue(image.getWidth() > 100 && image.getHeight() > 100);

		// closing the overwrite question with its close box keeps the file
		Files.write(svg.toPath(), "kept".getBytes("UTF-8"));
		try (Dialogs dialogs = new Dialogs(save(svg), JDialog::dispose)) {
			click(button(panel(0), "Save Image"));
		}
		assertEquals("kept", new String(Files.readAllBytes(svg.toPath()), "UTF-8"));

		// a name without an image extension is refused and asked again
		try (Dialogs dialogs = new Dialogs(save(dir.resolve("heat.txt").toFile()), press("OK"),
				d -> find(d, JFileChooser.class, c -> true).cancelSelection())) {
			click(button(panel(0), "Save Image"));
			dialogs.close();
			assertTrue(dialogs.messages.get(1).contains("correct image format extension"));
		}
		assertFalse(dir.resolve("heat.txt").toFile().exists());
	}

	@Test
	void heatmapSampleColumnsMoveAmongThemselves() throws Exception {
		JTable table = find(panel(0), JTable.class, t -> t.getColumnCount() == 14);
		// a sample column dragged onto the gene labels stays right of them; two samples swap
		onEdt(() -> {
			// The first move puts a sample column onto the gene label column; the second moves
			// between two sample columns.
			table.moveColumn(2, 1);
			table.moveColumn(3, 2);
		});
		// The image is saved after zooming, with the columns moved, to check that export still
		// works in that state.
		click(button(panel(0), "Zoom In"));
		File png = dir.resolve("moved.png").toFile();
		try (Dialogs dialogs = new Dialogs(save(png))) {
			click(button(panel(0), "Save Image"));
		}
		assertTrue(png.length() > 0);
		// Column 1 is still model column 1, so the first move was undone. Model columns 2 and 3
		// swapped.
		assertEquals(Arrays.asList(0, 1, 3, 2), Arrays.asList(table.convertColumnIndexToModel(0), table.convertColumnIndexToModel(1),
				table.convertColumnIndexToModel(2), table.convertColumnIndexToModel(3)));
	}

	private JButton closeButton(int tab) {
		// The close button is the first JButton in the tab's title component.
		return find(tabs.getTabComponentAt(tab), JButton.class, b -> true);
	}

	@Test
	void closeTabsWithTheirButtons() throws Exception {
		// Closing tab 0 shifts the ClassB tab down to index 0, so the same index closes it next.
		click(closeButton(0));
		assertEquals(1, tabs.getTabCount());
		assertEquals("ClassB_MinTest_MaxRef_1.5", tabs.getTitleAt(0));
		click(closeButton(0));
		assertEquals(0, tabs.getTabCount());
		assertTrue(frame.isVisible());
		// with no tab left, Close signature just hides the window
		click(menu(frame, "Close signature"));
		assertFalse(frame.isVisible());
	}

	@Test
	void closeSignatureAllAndTheWindow() throws Exception {
		onEdt(() -> tabs.setSelectedIndex(1));
		// Close signature closes the selected tab, so after selecting tab 1 only the ClassA tab
		// remains.
		click(menu(frame, "Close signature"));
		assertEquals(1, tabs.getTabCount());
		assertEquals("ClassA_MeanTest_MeanRef_2.0", tabs.getTitleAt(0));
		// Closing all tabs also hides the frame.
		click(menu(frame, "Close all signatures"));
		assertEquals(0, tabs.getTabCount());
		assertFalse(frame.isVisible());

		// The old frame is disposed before the field is replaced, so the after-each step disposes
		// the new frame.
		onEdt(() -> frame.dispose());
		frame = open(meanA, maxMinB);
		tabs = find(frame, ClosableTabbedPane.class, t -> true);
		// The first close request is answered No and leaves both tabs and the window. The second
		// is answered Yes and closes them all and hides the window.
		try (Dialogs dialogs = new Dialogs(press("No"), press("Yes"))) {
			onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			assertEquals(2, tabs.getTabCount());
			assertTrue(frame.isVisible());
			onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		}
		assertEquals(0, tabs.getTabCount());
		assertFalse(frame.isVisible());
	}
}
