package org.torlavex.bubblegum.client.gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;

/**
 * The About window: the program's name and version, with its icon. It is hidden, not disposed, on
 * close, so the launch frame can show it again.
 */
public class AboutFrame extends JFrame {

	private static final long serialVersionUID = 2285467405431529863L;

	public AboutFrame() {

		setTitle("About Bubble GUM");
		setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		// The version comes from the jar's manifest, as in the launch frame's title.
		String version = AboutFrame.class.getPackage().getImplementationVersion();
		JLabel label = new JLabel("<html><center><b>Bubble GUM</b><br>Version " + version
				+ "<br><br>GeneSign and BubbleMap</center></html>", FormDesigner.BUBBLE_GUM_ICON, SwingConstants.CENTER);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		label.setVerticalTextPosition(SwingConstants.BOTTOM);
		label.setBorder(new EmptyBorder(20, 40, 20, 40));
		getContentPane().add(label, BorderLayout.CENTER);

		pack();
		setLocationRelativeTo(null);
	}
}
