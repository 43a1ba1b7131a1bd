package org.torlavex.bubblegum.client.gui.util.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Table header renderer that draws the header value (plain or HTML text) turned a quarter to the
 * left, so it reads from bottom to top. Its preferred height is the text's width, so the header
 * grows to fit the longest label.
 */
public class VerticalTableHeaderCellRenderer implements TableCellRenderer {

	private final JLabel textLabel = new JLabel();
	private final RotatedComponent rotatedComponent = new RotatedComponent();

	public VerticalTableHeaderCellRenderer() {
		// Leading edge of the rotated text is the bottom of the header cell
		textLabel.setHorizontalAlignment(SwingConstants.LEADING);
		textLabel.setVerticalAlignment(SwingConstants.CENTER);
		textLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		rotatedComponent.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		JTableHeader header = (table != null) ? table.getTableHeader() : null;
		if (header != null) {
			textLabel.setFont(header.getFont());
			textLabel.setForeground(header.getForeground());
			rotatedComponent.setBackground(header.getBackground());
		}
		textLabel.setText((value == null) ? "" : value.toString());
		rotatedComponent.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return rotatedComponent;
	}

	/**
	 * Paints the label turned by -90 degrees inside its own bounds.
	 */
	private class RotatedComponent extends JComponent {
		private static final long serialVersionUID = -6271370870462931651L;

		@Override
		public Dimension getPreferredSize() {
			Dimension text_size = textLabel.getPreferredSize();
			Insets insets = getInsets();
			return new Dimension(text_size.height + insets.left + insets.right,
					text_size.width + insets.top + insets.bottom);
		}

		@Override
		protected void paintComponent(Graphics g) {
			if (isOpaque()) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			Insets insets = getInsets();
			int width = getWidth() - insets.left - insets.right;
			int height = getHeight() - insets.top - insets.bottom;
			if (width <= 0 || height <= 0) {
				return;
			}

			Graphics2D g2 = (Graphics2D) g.create();
			// Origin at the bottom left corner, x running upwards
			g2.translate(insets.left, insets.top + height);
			g2.rotate(-Math.PI / 2);
			textLabel.setBounds(0, 0, height, width);
			textLabel.paint(g2);
			g2.dispose();
		}
	}
}
