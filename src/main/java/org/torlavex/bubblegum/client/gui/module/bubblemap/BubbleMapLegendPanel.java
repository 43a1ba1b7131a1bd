package org.torlavex.bubblegum.client.gui.module.bubblemap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.torlavex.bubblegum.client.gui.util.GuiConstants;
import org.torlavex.bubblegum.client.gui.util.graphic.FormDesigner;
import org.torlavex.bubblegum.server.util.NumberUtil;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;
import org.torlavex.bubblegum.server.util.log.LogManager;

/**
 * Legend of the bubble map, drawn with the same bubbles as the table. A grid tells the colour
 * (first class colour for a positive NES, second class colour for a negative one) and the filling
 * (a filled disk when the B-Y FDR is within the threshold, a circle otherwise); a row of three
 * bubbles tells the size, which grows with |NES| up to the NES max.
 */
public class BubbleMapLegendPanel extends JPanel {

	private static final long serialVersionUID = 4125609830731455471L;

	/**
	 * Fractions of the NES max shown in the size row.
	 */
	private static final double[] SIZE_FRACTIONS = { 0.25, 0.5, 1.0 };

	private double nesMax;
	private double fdrThreshold;
	private Color colorClass1;
	private Color colorClass2;
	private float zoomLevel;

	public BubbleMapLegendPanel(double nes_max, double fdr_threshold, Color color_class1, Color color_class2, float zoom_level) {
		this.nesMax = nes_max;
		this.fdrThreshold = fdr_threshold;
		this.colorClass1 = color_class1;
		this.colorClass2 = color_class2;
		this.zoomLevel = zoom_level;
		this.setBackground(Color.WHITE);

		// The legend is measured once on a scratch image to give the panel its size.
		Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		this.setPreferredSize(paintLegend(scratch, 0, 0, nes_max, fdr_threshold, color_class1, color_class2, zoom_level));
		scratch.dispose();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g.create();
		paintLegend(g2d, 0, 0, nesMax, fdrThreshold, colorClass1, colorClass2, zoomLevel);
		g2d.dispose();
	}

	/**
	 * Paints the legend with its top left corner at (x, y).
	 * 
	 * @return the right and bottom edges of the painted legend, as a Dimension
	 */
	public static Dimension paintLegend(Graphics2D g2d, int x, int y, double nes_max, double fdr_threshold, Color color_class1, Color color_class2, float zoom_level) {
		Font old_font = g2d.getFont();
		Color old_color = g2d.getColor();
		g2d.setFont(new Font("Arial", Font.PLAIN, Math.max(1, Math.round(12 * zoom_level))));
		FontMetrics metrics = g2d.getFontMetrics();

		int cell = Math.max(1, Math.round(GuiConstants.BUBBLE_COLUMN_SIZE * zoom_level));
		int gap = Math.round(5 * zoom_level);
		int line = metrics.getHeight();

		String positive = "NES > 0";
		String negative = "NES < 0";
		String within = "FDR <= " + fdr_threshold;
		String above = "FDR > " + fdr_threshold;
		String size = "|NES|";

		int label_width = Math.max(metrics.stringWidth(within), Math.max(metrics.stringWidth(above), metrics.stringWidth(size))) + gap;
		int column_width = Math.max(cell, Math.max(metrics.stringWidth(positive), metrics.stringWidth(negative)) + gap);

		// Header: the sign of the NES gives the colour
		g2d.setColor(Color.BLACK);
		drawCentered(g2d, positive, x + label_width, y + metrics.getAscent(), column_width);
		drawCentered(g2d, negative, x + label_width + column_width, y + metrics.getAscent(), column_width);

		// Two rows: filled within the FDR threshold, a circle above it
		int row_y = y + line;
		drawLabel(g2d, within, x, row_y, cell);
		drawBubble(g2d, x + label_width, row_y, column_width, cell, (float) nes_max, nes_max, 0f, fdr_threshold, color_class1, zoom_level);
		drawBubble(g2d, x + label_width + column_width, row_y, column_width, cell, (float) -nes_max, nes_max, 0f, fdr_threshold, color_class2, zoom_level);
		row_y += cell;
		drawLabel(g2d, above, x, row_y, cell);
		drawBubble(g2d, x + label_width, row_y, column_width, cell, (float) nes_max, nes_max, Float.MAX_VALUE, fdr_threshold, color_class1, zoom_level);
		drawBubble(g2d, x + label_width + column_width, row_y, column_width, cell, (float) -nes_max, nes_max, Float.MAX_VALUE, fdr_threshold, color_class2, zoom_level);

		// Size row: the area grows with |NES| up to the NES max
		row_y += cell + gap;
		drawLabel(g2d, size, x, row_y, cell);
		for (int i = 0; i < SIZE_FRACTIONS.length; i++) {
			double nes = nes_max * SIZE_FRACTIONS[i];
			int column_x = x + label_width + i * column_width;
			drawBubble(g2d, column_x, row_y, column_width, cell, (float) nes, nes_max, 0f, fdr_threshold, color_class1, zoom_level);
			g2d.setColor(Color.BLACK);
			drawCentered(g2d, "" + NumberUtil.getSignificantNumber(nes, 2), column_x, row_y + cell + metrics.getAscent(), column_width);
		}

		g2d.setFont(old_font);
		g2d.setColor(old_color);

		return new Dimension(x + label_width + SIZE_FRACTIONS.length * column_width, row_y + cell + line);
	}

	private static void drawCentered(Graphics2D g2d, String text, int x, int baseline, int width) {
		g2d.drawString(text, x + (width - g2d.getFontMetrics().stringWidth(text)) / 2, baseline);
	}

	private static void drawLabel(Graphics2D g2d, String text, int x, int row_y, int cell) {
		g2d.setColor(Color.BLACK);
		FontMetrics metrics = g2d.getFontMetrics();
		g2d.drawString(text, x, row_y + (cell + metrics.getAscent() - metrics.getDescent()) / 2);
	}

	/**
	 * Draws one bubble centred in its column. FormDesigner changes the colour and rendering hints
	 * of the context it draws with, so it gets a copy.
	 */
	private static void drawBubble(Graphics2D g2d, int column_x, int row_y, int column_width, int cell, float nes, double nes_max, float fdr, double fdr_threshold, Color color, float zoom_level) {
		int bubble_x = column_x + (column_width - cell) / 2;
		Graphics2D bubble_g2d = (Graphics2D) g2d.create();
		try {
			FormDesigner.buildBubbleImageIconWrapper(bubble_g2d, bubble_x, row_y, nes, nes_max, fdr, fdr_threshold, color, Color.WHITE, zoom_level);
		}
		catch (BubbleGumException e) {
			LogManager.log("BubbleMapLegendPanel.drawBubble() : Exception drawing legend bubble", e);
			FormDesigner.drawFilledSquare(g2d, bubble_x, row_y, cell, Color.BLACK);
		}
		bubble_g2d.dispose();
	}
}
