/*
 * Provides a read-only, scrollable log viewer window: loadText reads a whole file into the text
 * area and then shows the frame. Closing the window only hides it, so the same frame and its text
 * survive and can be shown again by the next loadText call.
 */
package org.torlavex.bubblegum.client.gui.util.ui;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;

public class TextFrame extends JFrame {

	private static final long serialVersionUID = -497015613447901489L;
	
	private JTextArea textArea;
	
	public TextFrame() {

		setTitle("Bubble GUM log file");
		// Do not close on just this window :
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(FormDesigner.BUBBLE_GUM_ICON.getImage());
		
		// Hiding rather than disposing keeps the frame reusable; with DO_NOTHING_ON_CLOSE set
		// above, this listener is the only close handling.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		
		setMinimumSize(new Dimension(800, 800));
		
		getContentPane().setLayout(new FormLayout(new ColumnSpec[] {
				ColumnSpec.decode("5dlu"),
				ColumnSpec.decode("min(800dlu;default):grow"),
				ColumnSpec.decode("5dlu"),},
			new RowSpec[] {
				RowSpec.decode("5dlu"),
				RowSpec.decode("min(800dlu;default):grow"),
				RowSpec.decode("5dlu"),
				}));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		getContentPane().add(scrollPane, "2, 2, FILL, FILL");
		
		textArea = new JTextArea();
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);
		
	}
	
	public void loadText(File text_file) throws FileNotFoundException, IOException {
		
		// JTextArea.read replaces the current text with the file's content; if opening or reading
		// fails, the exception propagates and the frame is not made visible.
		try (FileReader reader = new FileReader(text_file)) {
			textArea.read(reader, null);
		}
		
		setVisible(true);
	}

}
