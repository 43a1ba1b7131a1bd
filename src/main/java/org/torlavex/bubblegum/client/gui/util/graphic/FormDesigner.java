package org.torlavex.bubblegum.client.gui.util.graphic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import org.torlavex.bubblegum.client.gui.util.GuiConstants;
import org.torlavex.bubblegum.server.util.exception.BubbleGumException;

/**
 * Draws the nodes into images which can be used by Java to display. These methods
 * help to create the images during run-time
 * 
 */
public class FormDesigner
{

    /**
     * The checked icon to be used for selections
     */
    public static final ImageIcon CHECKED_ICON;
    /**
     * The adding icon to be used to add content in models
     */
    public static final ImageIcon ALL_COLUMN_ADD_ICON;
    /**
     * The adding icon to be used to add content in models
     */
    public static final ImageIcon ALL_ROW_ADD_ICON;
    public static final ImageIcon ADD_ICON;
    /**
     * The checked icon to be used to extend all statement of a column
     */
    public static final ImageIcon ALL_COLUMN_CHECKED_ICON;
    /**
     * The checked icon to be used to extend all statement of a row
     */
    public static final ImageIcon ALL_ROW_CHECKED_ICON;
    /**
     * The white square used for empty bubbles of the GSEA models
     */
    public static final ImageIcon GSEA_WHITE_SQUARE;
    /**
     * The white square used for empty cells of the signatures
     */
    public static final ImageIcon SIGNATURE_WHITE_SQUARE;
    
    /**
     * The icon of the application
     */
    public static final ImageIcon BUBBLE_GUM_ICON;
    
    
    // Initializes the different icons used over the form to avoid creating too much
    // objects
    static{
	    
	// Gets the icons
	URL icon_checked = FormDesigner.class.getClassLoader().getResource("org/torlavex/bubblegum/client/gui/resources/icon_checked.png");
	URL icon_add = FormDesigner.class.getClassLoader().getResource("org/torlavex/bubblegum/client/gui/resources/icon_add.png");
	    
	// Creates the imageIcons
	CHECKED_ICON = new ImageIcon(icon_checked);
	// Column and row icons are separate ImageIcon objects built from the same two files.
	ADD_ICON = new ImageIcon(icon_add);
	ALL_COLUMN_ADD_ICON = new ImageIcon(icon_add);
	ALL_COLUMN_CHECKED_ICON = new ImageIcon(icon_checked);
	ALL_ROW_ADD_ICON = new ImageIcon(icon_add);
	ALL_ROW_CHECKED_ICON = new ImageIcon(icon_checked);
	// Loads a white square to keep the selected ones in a defined white icir
	GSEA_WHITE_SQUARE = new BubbleMapImageIconWrapper(FormDesigner.drawFilledSquare(null, 0, 0, GuiConstants.BUBBLE_COLUMN_SIZE, Color.WHITE), 0, -1, Color.WHITE, Color.WHITE);
	// This square is 50 pixels (BUBBLE_IMAGE_SIZE). The GSEA square above is 55 pixels
	// (BUBBLE_COLUMN_SIZE), with diameter 0 and intensity -1.
	SIGNATURE_WHITE_SQUARE = new GeneSignImageIconWrapper(FormDesigner.drawFilledSquare(null, 0, 0, GuiConstants.BUBBLE_IMAGE_SIZE, Color.WHITE), 0, Color.WHITE);
	URL icon_bubble = FormDesigner.class.getClassLoader().getResource("org/torlavex/bubblegum/client/gui/resources/BubbleGUM.png");
	BUBBLE_GUM_ICON = new ImageIcon(icon_bubble);
	
    }
    
    
    /**
     * Builds the bubble icon for the given NES and FDR values in a new image
     * @param nes The NES value
     * @param nes_max The maximal NES value
     * @param fdr The FDR value
     * @param fdr_threshold The FDR threshold
     * @param bubble_color The color of the bubble
     * @param bg_color The background color
     * @param modelZoomLevel The zoom level of the model
     * @return The bubble icon with its drawing values
     * @throws BubbleGumException If the computed intensity is out of the [0,1] range
     */
    public static BubbleMapImageIconWrapper buildBubbleImageIconWrapper(float nes, double nes_max, float fdr, double fdr_threshold, Color bubble_color, Color bg_color, float modelZoomLevel) throws BubbleGumException{
	
	// With no graphics context, each drawing method paints its own new image from the origin.
	return buildBubbleImageIconWrapper(null, 0, 0, nes, nes_max, fdr, fdr_threshold, bubble_color, bg_color, modelZoomLevel);
	
    }
    
    
    /**
     * When g2d is given, drawing goes into that context at (x, y) and the new image returned is
     * left unpainted. Each drawing method disposes only a context it made itself, so a passed one
     * stays usable for the caller's further drawing.
     */
    public static BubbleMapImageIconWrapper buildBubbleImageIconWrapper(Graphics2D g2d, int x, int y, float nes, double nes_max, float fdr, double fdr_threshold, Color bubble_color, Color bg_color, float modelZoomLevel) throws BubbleGumException{

	// The image to be filled
	BufferedImage current_image;

	// Drawing values kept in the returned wrapper
	int diameter = 0;
	// diameter = min(size, sqrt(|nes| * size² / nes_max)) with size = round(50 * zoom), so area
	// grows with |NES|. At zoom 1, nes = nes_max/4 gives sqrt(2500/4) = 25, and |nes| ≥ nes_max
	// caps it at 50.
	double intensity = -1;
	
	// If the NES is zero, the icon is white
	if(nes == 0){
	    // A zero NES gives a blank square of column size scaled by the zoom.
	    current_image = FormDesigner.drawFilledSquare(g2d, x, y, Math.round(GuiConstants.BUBBLE_COLUMN_SIZE*modelZoomLevel), Color.WHITE);
	}else{
	    // Calcules the diameter, which depends on the NES
	    diameter = Math.min(Math.round(GuiConstants.BUBBLE_IMAGE_SIZE*modelZoomLevel),(int)Math.sqrt((Math.abs(nes)*GuiConstants.BUBBLE_IMAGE_SIZE*modelZoomLevel*GuiConstants.BUBBLE_IMAGE_SIZE*modelZoomLevel)/nes_max));
			
	    // If FDR is within the chosen threshold, draws a filled disk, otherwise only a circle line
	    if(fdr <= fdr_threshold){
				
		// For 0 ≤ fdr ≤ threshold this lies in [0,1]: a lower FDR keeps the bubble color deeper,
		// and an FDR at the threshold lightens it most. A negative FDR makes it negative and the
		// disk call throws.
		intensity = fdr/fdr_threshold;
		// Draws a bubble with a FILLED colored disk, which intensity depends on the FDR value compared to the FDR threshold
		current_image = drawSmoothDisk(g2d, x, y, Math.round(GuiConstants.BUBBLE_COLUMN_SIZE*modelZoomLevel) ,diameter, bubble_color, intensity, bg_color);
		
		
	    }else{
				
		// Draws only a colored circle as border
		current_image = drawSmoothCircle(g2d, x, y, Math.round(GuiConstants.BUBBLE_COLUMN_SIZE*modelZoomLevel), diameter, bubble_color, bg_color);
		
	    }
	    
	}
	
	
	// The drawing values are kept so an export can redraw the bubble without the image.
	return new BubbleMapImageIconWrapper(current_image, diameter, intensity, bubble_color, bg_color);
	
    }
    
    /**
     * Draws a smooth disk of the given color, with antialiasing for borders
     * @param diameter The diameter of the disk
     * @param color the color of the disk
     * @return The disk as a BufferedImage
     */
    public static BufferedImage drawSmoothDisk(Graphics2D g2d, int x, int y, int image_size, int diameter, Color color, Color bg_color){

	// The image to be returned
	BufferedImage buffered_image = new BufferedImage(image_size, image_size, BufferedImage.TYPE_INT_RGB);

	// Gets the Graphic 2D matrix from the created image
	boolean own_context = g2d == null;
	if(own_context){
	    // A new context is made only when the caller passed none.
	    g2d = buffered_image.createGraphics();
	}

	// Sets the background color
	g2d.setColor(bg_color);
	g2d.fillRect(x, y, image_size, image_size);

	// Gives the level of anti aliasing to bring for the borders
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	// Now, draws a circle into the image
	g2d.setColor(color);
	// The disk is centered with the offset truncated: a 55-pixel square and a 25-pixel disk give
	// an offset of 15.
	g2d.fillOval(x+(int)((image_size-diameter)/2.), y+(int)((image_size-diameter)/2.), diameter, diameter);

	// Flushes the graphical resources of a context made here; a passed one is left to the caller
	if(own_context){
	    g2d.dispose();
	}

	return buffered_image;

    }
    
    
    /**
     * Draws a smooth disk of the given color, with antialiasing for borders and greater intensity
     * @param diameter The diameter of the disk
     * @param color the color of the disk
     * @param intensity The value from 0 to 1 of the color's intensity
     * @return The disk as a BufferedImage
     * @throws BubbleGumException If the intensity is out of the [0,1] range
     */
    public static BufferedImage drawSmoothDisk(Graphics2D g2d, int x, int y, int image_size, int diameter, Color color, double intensity, Color bg_color) throws BubbleGumException{
	    
	// Intensities outside [0,1] are rejected before any drawing.
	if(intensity < 0 || intensity > 1){
	    throw new BubbleGumException(new Exception("Bad intensity value : "+intensity), "GSEA_CREATE_IMAGE_BAD_INTENSITY");
	}

	// Gets the RGB values of the given color.
	// We keep them to brighten them by a factor from 0 to 1.
	int red = color.getRed();
	int green = color.getGreen();
	// Every channel gets the same amount added, (240 - smallest channel) * sqrt(intensity). Pure
	// red at intensity 0.25 gets 240 * 0.5 = 120 and becomes (255,120,120). At intensity 1 the
	// smallest channel reaches 240, so the color never turns fully white.
	int blue = color.getBlue();

	// Gets the min of the 3 teintas, which can't be non greater to 255
	int min_teinte = Math.min(red, Math.min(green, blue));

	// Calculates how much colors can be added according to the given intensity
	// The value added to the three colors is then the minimum between what can be added to the other color and the percentage of pixel which can be added to the min_teinte to make it at 255
	int added = (int) ((255 - 15 - min_teinte)*Math.sqrt(intensity));
	// The new values of the teintas, increased by the added value
	int new_red = Math.min(255, (red + added));
	// Channels are capped at 255, the highest value Color accepts.
	int new_green = Math.min(255, (green + added));
	int new_blue = Math.min(255, (blue + added));

	// Translates the new RGB colors in HSB colors
	float hsb[] = Color.RGBtoHSB(new_red, new_green, new_blue, null);
	// Gets the corresponding HSB values
	float hue = hsb[0];
	float saturation = hsb[1];
	// The HSB values are passed back unchanged, so the color equals the brightened RGB one within
	// rounding.
	float brightness = hsb[2];

	// We create the new color from the HSB values
	Color new_color = Color.getHSBColor(hue, saturation, brightness);
		
	return drawSmoothDisk(g2d, x, y, image_size, diameter, new_color, bg_color);
	
    }
    
    
    
    /**
     * Draws a filled square of the given color
     * @param image_size The size of the square to draw
     * @param color The color to fill the square with
     * @return The filled square as a BufferedImage
     */
    public static BufferedImage drawFilledSquare(Graphics2D g2d, int x, int y, int image_size, Color color){
	
	// The image to be returned
	BufferedImage buffered_image = new BufferedImage(image_size, image_size, BufferedImage.TYPE_INT_RGB);
	
	
	// Gets the Graphic 2D matrix from the created image
	boolean own_context = g2d == null;
	if(own_context){
	    g2d = buffered_image.createGraphics();
	}
	
	// Fills the image with the given background color
	g2d.setColor(color);
	// The fill covers the image's full size from (x, y); with a passed context, it paints on that
	// context instead.
	g2d.fillRect(x, y, buffered_image.getWidth(), buffered_image.getHeight());
	
	// Flushes the graphical resources of a context made here; a passed one is left to the caller
	if(own_context){
	    g2d.dispose();
	}
	
	return buffered_image;
	
    }
    
    
    /**
     * Draws a filled rectangle of the given color
     * @param width The width of the rectangle to draw
     * @param height The height of the rectangle to draw
     * @param color The color to fill the rectangle with
     * @return The filled rectangle as a BufferedImage
     */
    public static BufferedImage drawFilledRectangle(Graphics2D g2d, int x, int y, int width, int height, Color color){
	
	// The image to be returned
	BufferedImage buffered_image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	
	
	// Gets the Graphic 2D matrix from the created image
	boolean own_context = g2d == null;
	if(own_context){
	    g2d = buffered_image.createGraphics();
	}
	
	// Fills the image with the given background color
	g2d.setColor(color);
	// As for the square, a passed context receives the fill instead of the returned image.
	g2d.fillRect(x, y, buffered_image.getWidth(), buffered_image.getHeight());
	
	// Flushes the graphical resources of a context made here; a passed one is left to the caller
	if(own_context){
	    g2d.dispose();
	}
	
	return buffered_image;
	
    }


    
    /**
     * Draws a smooth circle of the given color, with antialiasing for borders
     * @param diameter The diameter of the circle
     * @param color the color of the circle
     * @return The circle as a BufferedImage
     * @throws BubbleGumException Declared for the drawing errors
     */
    public static BufferedImage drawSmoothCircle(Graphics2D g2d, int x, int y, int image_size, int diameter, Color color, Color bg_color) throws BubbleGumException{
	   
	// The image to be returned
	BufferedImage buffered_image = new BufferedImage(image_size, image_size, BufferedImage.TYPE_INT_RGB);
	
	// Gets the Graphic 2D matrix from the created image
	boolean own_context = g2d == null;
	if(own_context){
	    g2d = buffered_image.createGraphics();
	}
	
	// Sets the background color
	g2d.setColor(bg_color);
	g2d.fillRect(x, y, buffered_image.getWidth(), buffered_image.getHeight());
	
	// Gives the level of anti aliasing to bring for the borders
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
	// Now, draws a circle into the image
	g2d.setColor(color);
	// The outline sits one pixel up and left of where the filled disk would be placed.
	g2d.drawOval(-1+x+(int)((image_size-diameter)/2.), -1+y+(int)((image_size-diameter)/2.), diameter, diameter);
		
	// Flushes the graphical resources of a context made here; a passed one is left to the caller
	if(own_context){
	    g2d.dispose();
	}
			
		
	return buffered_image;
	
    }   
    
    
    /**
     * Returns the HTML hex code of the given color
     * @param color The color to convert
     * @return The hex code, as #rrggbb
     */
    public static String getHexCode(Color color){
	// Each channel is padded to two lowercase hex digits: Color.ORANGE (255,200,0) gives
	// "#ffc800".
	return String.format( "#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

}
