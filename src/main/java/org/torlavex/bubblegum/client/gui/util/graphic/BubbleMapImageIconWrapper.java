package org.torlavex.bubblegum.client.gui.util.graphic;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Extends ImageIcon.
 * Use to keep information about the zoom values used for displaying the icons in the form
 * (information used for exporting images)
 * 
 */
public class BubbleMapImageIconWrapper extends ImageIcon{

    /**
     * The serial UID of this serializable class
     */
    private static final long serialVersionUID = -6773230799196605323L;

    /**
     * The bufered image of the diameter used in the bubblemap.
     * Use if for image exporting
     */
    private BufferedImage bufferedImage;
    
    /**
     * The diameter of the circle drawn
     */
    private int diameter;
    
    /**
     * The color (intensity) of the inner circle
     */
    private double intensity;
    
    /**
     * The color of the circle
     */
    private Color fgColor;
    
    /**
     * The color of the background
     */
    private Color bgColor;

    /**
     * Initializes the data
     * @param image the image is an instance of ImageIcon
     */
    public BubbleMapImageIconWrapper(BufferedImage image, int diam, double inten, Color fg_color, Color bg_color ) {
        // The icon paints this same image, and the field keeps a reference to it for exporting.
        super(image);
        this.bufferedImage = image;
        // FormDesigner stores diameter 0 for a zero NES. It stores intensity -1 whenever no filled
        // disk was drawn, for a zero NES or an FDR above the threshold.
        this.diameter = diam;
        this.intensity = inten;
        this.fgColor = fg_color;
        this.bgColor = bg_color;
    }

    /**
     * @return the bufferedImage
     */
    public BufferedImage getBufferedImage() {
        // This is the object the icon displays, not a copy.
        return this.bufferedImage;
    }

    /**
     * @return the diameter
     */
    public int getDiameter() {
	return this.diameter;
    }

    /**
     * @return the fgColor
     */
    public Color getFgColor() {
        return this.fgColor;
    }

    /**
     * @return the intensity
     */
    public double getIntensity() {
	return this.intensity;
    }

    /**
     * @return the bgColor
     */
    public Color getBgColor() {
	return this.bgColor;
    }

}
