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
public class GeneSignImageIconWrapper extends ImageIcon{

    /**
     * The serial UID of this serializable class
     */
    private static final long serialVersionUID = -6773230799196605323L;

    /**
     * The value of z-score of this gene expression
     */
    private double zValue;
    
    /**
     * The color of the circle
     */
    private Color fgColor;

    /**
     * Initializes the data
     * @param image the image is an instance of ImageIcon
     */
    public GeneSignImageIconWrapper(BufferedImage image, double zvalue, Color fg_color) {
        // The image is held only by the icon itself; no separate reference is kept.
        super(image);
        // The blank signature square from FormDesigner stores 0 here, with white.
        this.zValue = zvalue;
        this.fgColor = fg_color;
    }

    /**
     * @return the zValue of the current gene
     */
    public double getzValue(){
	return this.zValue;
    }
    
    /**
     * @return the fgColor
     */
    public Color getFgColor() {
	return this.fgColor;
    }
    
    

}
