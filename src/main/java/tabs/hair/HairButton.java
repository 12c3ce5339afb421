/*
 * A clickable SWT canvas tile that paints a background color, an optional scaled image and a
 * one-pixel border whose color follows the mouse. The border is normal, hover or pressed as the
 * mouse moves, and stays the selected color once the tile is released or setSelected(true) is
 * called. The tile creates its own colors in initialize and frees them when the widget is
 * disposed. A background color passed in from outside is left for its owner to free. getImages
 * parses the tile's associated hair-style XML with a HairStyleXMLHandler and decodes its three
 * embedded base64 images.
 */
package tabs.hair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import utils.Base64;

public class HairButton extends Canvas
{
	/**
	 * The normal border equals the background, so a tile that is neither hovered nor selected
	 * shows no visible frame.
	 */
	private static final RGB BACKGROUND_COLOR = new RGB(255,255,255);
	private static final RGB NORMAL_BORDER_COLOR = new RGB(255,255,255);
	private static final RGB HOVER_BORDER_COLOR = new RGB(200,200,200);
	private static final RGB CLICKED_BORDER_COLOR = new RGB(150,150,150);
	private static final RGB SELECTED_BORDER_COLOR = new RGB(0,0,255);
	
	/**
	 * These Colors are native resources created in initialize and released in disposeWidget.
	 */
	private Color backgroundColor = null;
	private Color normalBorderColor = null;
	private Color hoverBorderColor = null;
	private Color clickedBorderColor = null;
	private Color selectedBorderColor = null;
	/**
	 * This is the color updateBorder draws. The mouse listeners switch it, and updateBorder
	 * overwrites it with the selected color whenever isSelected is true.
	 */
	private Color currentBorderColor = null;
	private Image backgroundImage = null;
	private boolean isSelected = false;
	
	/**
	 * This stays true only while backgroundColor is the Color created here. setBackground clears
	 * it so a caller's Color is never disposed by this widget.
	 */
	private boolean isBackgroundColorDisposable = true;
	
	/**
	 * This is the file parsed by getImages, so it must be set before getImages is called.
	 */
	private File associatedXML = null;
	
    public HairButton(Composite parent, int style) {
		super(parent, style);
		initialize();
	}

	/**
	 * Initialize the container
	 */
	private void initialize()
	{
		setLayout(new GridLayout());
	    
        // Display.getCurrent gives the calling thread's display, so the widget has to be
        // constructed on the UI thread.
        backgroundColor = new Color(Display.getCurrent(), BACKGROUND_COLOR);
        normalBorderColor = new Color(Display.getCurrent(), NORMAL_BORDER_COLOR);
        hoverBorderColor = new Color(Display.getCurrent(), HOVER_BORDER_COLOR);
        clickedBorderColor = new Color(Display.getCurrent(), CLICKED_BORDER_COLOR);
        selectedBorderColor = new Color(Display.getCurrent(), SELECTED_BORDER_COLOR);
        currentBorderColor = normalBorderColor;
        
		addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent e)
				{
					disposeWidget(e);
				}
			});
        
        addPaintListener(new PaintListener()
        	{
        		public void paintControl(PaintEvent e)
        		{
        			GC gc = e.gc;
        			int width = getSize().x;
                    int height = getSize().y;
                    
                    gc.setBackground(backgroundColor);
                    gc.fillRectangle(0,0,width,height);
                    
                    // The whole source image is scaled into a box inset by one pixel, so it stays
                    // inside the border. For example, a 60x80 tile draws the image into 58x78 at
                    // (1,1).
                    if(backgroundImage != null)
                    	gc.drawImage(backgroundImage, 0, 0, backgroundImage.getBounds().width, backgroundImage.getBounds().height, 1, 1,width-2,height-2);
                   
                    // The border is drawn last, on top of the image, using the paint event's GC,
                    // which updateBorder therefore does not dispose.
                    updateBorder(gc);
        		}
        	});
        
        addMouseTrackListener(new MouseTrackAdapter()
        	{
				public void mouseExit(MouseEvent e)
				{
					// Enter and exit only swap the color. While the tile is selected, updateBorder
					// replaces it with the selected color anyway.
					currentBorderColor = normalBorderColor;
	                updateBorder(null);
				}
	
				public void mouseEnter(MouseEvent e)
				{
					currentBorderColor = hoverBorderColor;
					updateBorder(null);
				}
			});
        
        addMouseListener(new MouseAdapter()
        	{
        		public void mouseUp(MouseEvent e)
				{
        			// Releasing the mouse marks the tile selected. Nothing in this class clears
        			// that except setSelected(false).
        			isSelected = true;
        			updateBorder(null);
				}
	
				public void mouseDown(MouseEvent e)
				{
					// The pressed color shows until mouseUp, which then draws the selected color.
					currentBorderColor = clickedBorderColor;
					updateBorder(null);
				}
        	});        
	}
	
	/**
	 * If param "The HairButton has been selected" is set True, currentBorderColor is overridden anyway
	 * In case that isSelected=false, this method ensures that on Mouse-Exit the currentBorderColor changes well and not the isSelected-Color
	 * 
	 * @param isSelected
	 */
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		// The reset is needed because updateBorder stored the selected color in
		// currentBorderColor. Without it, a deselected tile would keep that border until the mouse
		// next moves over it.
		if(!isSelected)
			this.currentBorderColor = normalBorderColor;
		updateBorder(null);
	}
	
	/**
	 *	update the HairButton-Border
	 * 
	 * @param paintGC the PaintListener's GC, or null to draw with a newly created GC
	 */
	private void updateBorder(GC paintGC)
	{
		GC gc = null;
		if(paintGC == null)
		{
			// Outside a paint event, a temporary GC draws straight onto this control. The border
			// is not kept, so the next paint redraws it through the paint listener.
			gc = new GC( getAccessible().getControl() );
		}
		else
			gc = paintGC;
		
		int width = getSize().x;
        int height = getSize().y;
        
        // Selection wins over hover and pressed colors and is written back into
        // currentBorderColor.
        if(isSelected)
        	currentBorderColor = this.selectedBorderColor;
                
        gc.setForeground(currentBorderColor);
        // The sizes are reduced by one because SWT outlines span width+1 pixels. For a 60x80 tile,
        // the frame covers pixels 0..59 by 0..79.
        gc.drawRectangle(0, 0, width-1, height-1);
        
        if(paintGC==null)
        	gc.dispose();
	}
	
	/**
	 * Dispose all the resources within the HairButton
	 * 
	 * @param e input from disposeListener
	 */
	private void disposeWidget(DisposeEvent e)
    {
    	if(isBackgroundColorDisposable)
    		backgroundColor.dispose();
    	
		normalBorderColor.dispose();
		hoverBorderColor.dispose();
		clickedBorderColor.dispose();
		selectedBorderColor.dispose();
		associatedXML = null;
    }
	
	/**
     * Add a Background-Color to the HairButton-Instance
     * (background-image will be drawn ON TOP of the backgroundColor)
     * 
     * @param backgroundColor Color
     */
    public void setBackground(Color backgroundColor)
    {
    	// Only the first call frees the internally created color; after that the flag is false.
    	// The super method is not called and no redraw is requested, so the new color shows on the
    	// next paint.
    	if(this.isBackgroundColorDisposable)
    		this.backgroundColor.dispose();
    	
    	this.isBackgroundColorDisposable = false;
    	this.backgroundColor = backgroundColor;
    }
    
    /**
     * return the backgroundColor
     */
    public Color getBackground() {
		return backgroundColor;
	}
    
    /**
     * Add a BackgroundImage to the HairButton-Instance
     * 
     * @param backgroundImage
     */
    @Override
    public void setBackgroundImage (Image backgroundImage)
    {
    	// The image is stored by reference and is never disposed here. It appears on the next
    	// paint.
    	this.backgroundImage = backgroundImage;
    } 
    
    /**
     * @return the backgroundImage
     */
    @Override
    public Image getBackgroundImage()
    {
    	return backgroundImage;
    }
	
	/**
	 * set the associated HairStyle XML
	 * 
	 * @param associatedXML
	 */
	public void setAssociatedXML(File associatedXML)
	{
		this.associatedXML = associatedXML;
	}
	
	/**
	 * 0: ColorImage, 1: Highlights, 2: Shadow
	 * 
	 * @param handler
	 * @param Parser
	 * @return images
	 */
	public BufferedImage[] getImages(HairStyleXMLHandler handler, XMLReader Parser)
	{
		// The array order is 0 color, 1 highlights, 2 shadow. An entry stays null if its read
		// fails.
		BufferedImage colorImage = null;
		BufferedImage highlightsImage = null;
		BufferedImage shadowImage = null;
        
		// The handler is attached and reset before parsing so no text from an earlier file
		// remains. Parse errors are only printed, and decoding still runs on whatever text was
		// collected.
		Parser.setContentHandler(handler);
        handler.initReadingVars();
        try
		{
			Parser.parse(associatedXML.toURI().toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}

        try
		{
			// An IOException here skips the remaining reads, leaving later entries null.
			// ImageIO.read also returns null when no reader recognizes the bytes.
			colorImage = ImageIO.read(new ByteArrayInputStream(Base64.decode(handler.getStrContent())));
			highlightsImage = ImageIO.read(new ByteArrayInputStream(Base64.decode(handler.getStrHighlights())));
			shadowImage = ImageIO.read(new ByteArrayInputStream(Base64.decode(handler.getStrShadow())));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        
        return new BufferedImage[]{colorImage,highlightsImage,shadowImage};
	}
}
