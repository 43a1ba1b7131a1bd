package org.torlavex.bubblegum.client.gui.util.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane whose tabs each carry a close button; pressing it removes that tab.
 */
public class ClosableTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 4906137752419561218L;

	/**
	 * Every way of adding a tab ends here, so each new tab gets its title label and close button.
	 */
	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		super.insertTab(title, icon, component, tip, index);
		int new_index = (component != null) ? indexOfComponent(component) : index;
		setTabComponentAt(new_index, new CloseTabComponent(title));
	}

	/**
	 * The title is shown by the tab component's label, which must follow the new title.
	 */
	@Override
	public void setTitleAt(int index, String title) {
		super.setTitleAt(index, title);
		Component tab_component = getTabComponentAt(index);
		if (tab_component instanceof CloseTabComponent) {
			((CloseTabComponent) tab_component).titleLabel.setText(title);
		}
	}

	/**
	 * Tab header: the title, then a small button that closes the tab it sits on.
	 */
	private class CloseTabComponent extends JPanel {
		private static final long serialVersionUID = -2419624371569232186L;

		private JLabel titleLabel;

		public CloseTabComponent(String title) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			setOpaque(false);

			titleLabel = new JLabel(title);
			titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			add(titleLabel);

			JButton btn_Close = new CloseButton();
			btn_Close.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The index is looked up on each click, since closing other tabs moves it.
					int index = indexOfTabComponent(CloseTabComponent.this);
					if (index != -1) {
						removeTabAt(index);
					}
				}
			});
			add(btn_Close);
		}
	}

	/**
	 * Flat button drawn as a small cross.
	 */
	private static class CloseButton extends JButton {
		private static final long serialVersionUID = 5731245170951427146L;

		public CloseButton() {
			setPreferredSize(new Dimension(15, 15));
			setToolTipText("Close this tab");
			setContentAreaFilled(false);
			setBorderPainted(false);
			setFocusable(false);
			setRolloverEnabled(true);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(2));
			g2.setColor(getModel().isRollover() ? Color.RED : Color.DARK_GRAY);
			int margin = 4;
			g2.drawLine(margin, margin, getWidth() - margin - 1, getHeight() - margin - 1);
			g2.drawLine(getWidth() - margin - 1, margin, margin, getHeight() - margin - 1);
			g2.dispose();
		}
	}
}
