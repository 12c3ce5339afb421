/*
 * Tints the eye areas of the loaded image with a palette color at an adjustable opacity. Pressing
 * a color button records a history step; releasing it requests an eye path from the tabs container
 * if none is stored, then builds the lens image from the selected color and the eye paths. The
 * opacity scale sets the AlphaComposite that getLayerImage and drawCurrentLayer use to draw that
 * image. Undo state is a LensHistoryStep holding the selected button and scale value, and
 * setCurrentState suppresses redraw requests while it rebuilds the lens.
 */
package tabs;

import core.Loader;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

import utils.ImageUtils;
import utils.StockIcon;

public class LensTab extends TabContainer {

	/**
	 * Undo snapshot: the selected color button (null when none) and the raw opacity scale
	 * position.
	 */
	private class LensHistoryStep {
		private final ColorButton selectedColorButton;
		private final int lensOpacityScaleValue;
		
		/**
		 * Looks among the button's siblings for a ColorButton that equals() the given one and
		 * keeps that child; stores null when the argument is null or no sibling matches.
		 */
		public LensHistoryStep(ColorButton selectedColorButton, int scaleSelection){
			ColorButton btnTocopy = null;
			if (selectedColorButton != null) {
				for (Control c : selectedColorButton.getParent().getChildren()) {
					if (c instanceof ColorButton && ((ColorButton) c).equals(selectedColorButton)) {
						btnTocopy = ((ColorButton) c);
						break;
					}
				}
			}
			this.selectedColorButton = btnTocopy;
			this.lensOpacityScaleValue = scaleSelection;
		}
	}
	
	//Show how much the colors letting peep thru
	private static float ALPHA_COMPOSITE_OPACITY = 0.2f;
	//Composite currently applied when drawing the lens
	private AlphaComposite ALPHA_COMPOSITE_CURRENT_OPACITY;
	
	//Interface language
	private ResourceBundle messages = Loader.getMessages();
	
	//Colors buttons provide
	private Color colors_palette[] = {
			new Color(Display.getCurrent(), 241,209,158),
			new Color(Display.getCurrent(), 231,196,141),
			new Color(Display.getCurrent(), 236,185,104),
			new Color(Display.getCurrent(), 234,160,44),
			new Color(Display.getCurrent(), 222,145,24),
			new Color(Display.getCurrent(), 200,129,19),
			new Color(Display.getCurrent(), 229,201,187),
			new Color(Display.getCurrent(), 203,169,152),
			new Color(Display.getCurrent(), 189,137,111),
			new Color(Display.getCurrent(), 166,104,73),
			new Color(Display.getCurrent(), 140,79,49),
			new Color(Display.getCurrent(), 114,50,18),
			new Color(Display.getCurrent(), 238,205,226),
			new Color(Display.getCurrent(), 217,182,214),
			new Color(Display.getCurrent(), 196,144,192),
			new Color(Display.getCurrent(), 193,103,186),
			new Color(Display.getCurrent(), 169,70,161),
			new Color(Display.getCurrent(), 129,79,104),
			new Color(Display.getCurrent(), 222,229,236),
			new Color(Display.getCurrent(), 206,233,240),
			new Color(Display.getCurrent(), 147,219,237),
			new Color(Display.getCurrent(), 80,189,220),
			new Color(Display.getCurrent(), 54,154,179),
			new Color(Display.getCurrent(), 23,109,130),
			new Color(Display.getCurrent(), 194,241,159),
			new Color(Display.getCurrent(), 160,224,115),
			new Color(Display.getCurrent(), 109,181,56),
			new Color(Display.getCurrent(), 36,123,31),
			new Color(Display.getCurrent(), 37,102,21),
			new Color(Display.getCurrent(), 37,66,14),
			new Color(Display.getCurrent(), 212,212,212),
			new Color(Display.getCurrent(), 184,184,184),
			new Color(Display.getCurrent(), 159,157,158),
			new Color(Display.getCurrent(), 114,114,114),
			new Color(Display.getCurrent(), 77,77,77),
			new Color(Display.getCurrent(), 0,0,0),
	};
	
	private TabGuiUtility tabGui;
	private Composite mainComposite;
    private ArrayList<ColorButton> coloredButtonList;
    
    //Bottom composite
	private Composite compositeBottom;
	private Label labelSeparatorUp;
	private Label labelSeparatorDown;
	private Scale scaleOpacity;
	private Label labelOpacityScale;
	private Button buttonClear;
	
    /**
     * Lets anonymous listeners pass the tab itself to the container, where "this" would be the
     * listener.
     */
    private LensTab thisLensTab = this;
    //Lens image and eye areas
    private BufferedImage eyesLensImage;
	/**
	 * Both eye outlines as one path; null until setEyesPath succeeds and reset by
	 * originalImageChanged, which forces a new path request on the next color click.
	 */
	private GeneralPath eyesGeneralPath;
	/**
	 * Integer centers of each eye path's bounding box; a transparent dot is punched at each.
	 */
	private Point leftEye, rightEye;
	
	/**
	 * Turned off while setCurrentState applies a snapshot, so handlers in this tab do not request
	 * redraws halfway through.
	 */
	protected boolean imageAreaRedrawAllowed;
    
    public LensTab(TabsContainer parent, int style, int tabLayerPosition) {
		super(parent, style, tabLayerPosition);
		
		// The icon file is read from the directory in the "program.pixmapspath" system property.
		super.setTabImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + "tab_icon_lens.png"));
		super.setTabToolTipText(messages.getString("LENS_TAB_TOOLTIP"));
		
		// SWT Colors hold native resources that garbage collection does not free, so the palette
		// is disposed together with the tab.
		this.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				for (Color c : colors_palette) {
					c.dispose();
				}
				buttonClear.getImage().dispose();
			}
		});	
		
		imageAreaRedrawAllowed =true;
		//Create the GUI
		tabGui = new TabGuiUtility(thisLensTab);
		mainComposite = this;
		tabGui.createUpperComposite(super.getTabToolTipText());
		// The returned button list must exist before extendColorButtonsBehavior adds its
		// listeners.
		coloredButtonList = tabGui.createColorButtonsComposite(colors_palette);
		// Starts with no color selected, so no lens image is built until the user picks one.
		tabGui.setSelectedColorButton(null);
		//Creating bottom composite since have opacity scale and clear button
		createBottomComposite();
		
		// Base opacity 0.2 matches the scale's starting position of 50: with SWT's default maximum
		// of 100 the offset is 50/100*0.3-0.15 = 0.
		ALPHA_COMPOSITE_CURRENT_OPACITY = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA_COMPOSITE_OPACITY);
		extendColorButtonsBehavior();
	}
	
    /**
     * Create composite with the clear button, the opacity label and scale and 2 separators.
     */
    public void createBottomComposite() {
		// Layout is a two-column grid: separators and the clear button span both columns, while
		// the label and scale share a row with the scale taking the spare width.
		GridData gridData_1 = new GridData();
		gridData_1.grabExcessHorizontalSpace = true;
		gridData_1.horizontalSpan = 2;
		gridData_1.horizontalAlignment = GridData.FILL;
		
	    GridData gridData = new GridData();
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.horizontalSpan = 2;
	    gridData.horizontalAlignment = GridData.FILL;
	    
	    GridData gridDataSeparatorDown = new GridData();
	    gridDataSeparatorDown.horizontalAlignment = GridData.FILL;
	    gridDataSeparatorDown.horizontalSpan=2;
	    gridDataSeparatorDown.grabExcessHorizontalSpace = true;
	    
	    GridData gridData_2 = new GridData();
	    gridData_2.grabExcessHorizontalSpace = true;
	    gridData_2.horizontalAlignment = GridData.FILL;
	    
	    GridData gridData_4 = new GridData();
	    gridData_4.verticalAlignment = GridData.END;
	    gridData_4.grabExcessHorizontalSpace = true;
	    gridData_4.horizontalAlignment = GridData.FILL;
	    // END alignment together with grabbing vertical space keeps the bottom composite pressed
	    // against the bottom of the tab.
	    gridData_4.grabExcessVerticalSpace = true;
	
	    GridLayout gridLayout_2 = new GridLayout();
	    gridLayout_2.numColumns = 2;
	    
	    compositeBottom = new org.eclipse.swt.widgets.Composite(mainComposite, SWT.NONE);
	    compositeBottom.setLayout(gridLayout_2);
	    compositeBottom.setLayoutData(gridData_4);
	    
	    labelSeparatorUp = new Label(compositeBottom, SWT.SEPARATOR | SWT.HORIZONTAL);
	    labelSeparatorUp.setLayoutData(gridData_1);
	    
	    buttonClear = new Button(compositeBottom, SWT.NONE);
	    buttonClear.setText(messages.getString("LENS_TAB_CLEAR"));
	    buttonClear.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLEAR, StockIcon.SIZE_MENU, true)));
	    buttonClear.setLayoutData(gridData);
	    
	    labelOpacityScale = new Label(compositeBottom, SWT.NONE);
	    labelOpacityScale.setText(messages.getString("LENS_TAB_OPACITY"));
	    
	    scaleOpacity = new Scale(compositeBottom, SWT.NONE);
	    scaleOpacity.setSelection(50);
	    scaleOpacity.setLayoutData(gridData_2);
	    
	    labelSeparatorDown = new Label(compositeBottom, SWT.SEPARATOR | SWT.HORIZONTAL);
	    labelSeparatorDown.setLayoutData(gridDataSeparatorDown);
	    
	    //LISTENERS
	    this.buttonClear.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected(SelectionEvent e) {
	    		if (e.widget instanceof Button) {
	    			// Clear does nothing when there is no lens image; otherwise the history step
	    			// is taken before clearing, so undo brings the lens back.
	    			if (eyesLensImage!=null) {	
	    				tabsContainer.createHistoryStep();
	    				clearImageArea();    				
		    			if (imageAreaRedrawAllowed) {
		    				tabsContainer.redrawImageArea(thisLensTab);
		    			}    			
	    			}
	    		}	    		
	    	}
		});

	    //Add listener to read the scale offset
		this.scaleOpacity.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//Scale position shifts the base opacity by up to +/- half of alphaChannel
				double alphaChannel = 0.3d;
				// Maps the scale to an offset in [-0.15, 0.15]: selection 100 of 100 gives 0.15,
				// making opacity 0.35, and selection 0 gives -0.15, making 0.05, which keeps the
				// value inside AlphaComposite's 0 to 1 range.
				double alphaVar = (((float)scaleOpacity.getSelection() / (float)scaleOpacity.getMaximum())*alphaChannel) - alphaChannel /2;
				ALPHA_COMPOSITE_CURRENT_OPACITY = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(ALPHA_COMPOSITE_OPACITY + alphaVar));
				//Refresh image under dragging
				if (imageAreaRedrawAllowed) {
    				tabsContainer.redrawImageArea(thisLensTab);
    			}
			}
		});
		
		// Fires once at the start of a drag, before the value moves, so one undo returns to where
		// the drag began instead of stepping through each intermediate value.
		this.scaleOpacity.addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				tabsContainer.createHistoryStep();
			}
		});	    
	}
    
    /**
     * Extends behavior of color buttons.
     */
    private void extendColorButtonsBehavior(){
	    // Press and release are split: the press records history before the button's selection
	    // changes, and the release builds the lens from the new selection.
	    for (ColorButton cb : coloredButtonList) {
			cb.addMouseListener(new MouseAdapter(){			
				@Override
				public void mouseDown(MouseEvent e) {
					tabsContainer.createHistoryStep();
				}
				
				public void mouseUp(MouseEvent e) {
					// Only asks the container for eye paths when none are stored; if the path is
					// still null afterward, createEyeLensImage leaves the lens empty.
					if (!hasEyesPath()) {
						tabsContainer.setLensPath();
					}
					
					createEyeLensImage();
					
					if (imageAreaRedrawAllowed) {
						tabsContainer.redrawImageArea(thisLensTab);
					}
				}
			});
		}
    }
    
    /**
     * Clean the image area and deselect any {@link ColorButton}
     * @see TabGuiUtility
     */
    private void clearImageArea(){
    	// Keeps the eye path and eye centers, so picking a color again needs no new path.
    	this.eyesLensImage = null;
    	tabGui.setSelectedColorButton(null);		
    }
	
	/**
     * Paint the area where lens will rendering images.<br/>
     * Fills with the current color, clips inside {@link #eyesGeneralPath}
     * and clears a small spot at the center of each eye.
     * @see TabContainer#getLayerImage()
     */
    private void createEyeLensImage(){
    	//Reset image
    	eyesLensImage = null;
    	
    	// Both an eye path and a selected button are required; otherwise the lens stays null and
    	// getLayerImage returns null.
    	if (eyesGeneralPath != null && tabGui.getSelectedButton() != null) {
	        // The lens matches the original image's size, so drawing it at 0,0 lines up with the
	        // eye coordinates.
	        eyesLensImage = new BufferedImage(tabsContainer.getOriginalImage().getWidth(), tabsContainer.getOriginalImage().getHeight(),
	        		BufferedImage.TYPE_INT_RGB);
	
	        //Filling with the current Color
	        Graphics2D g2d_img = eyesLensImage.createGraphics();
	        g2d_img.setColor(tabGui.getCurrentColor());
	        g2d_img.fillRect(0, 0, eyesLensImage.getWidth(), eyesLensImage.getHeight());
	        g2d_img.dispose();
	
	        //Clip by eye area path
			eyesLensImage = ImageUtils.createSoftClipping(eyesLensImage, eyesGeneralPath);
	        //Composing image to put transparency at point of each eye
			g2d_img = eyesLensImage.createGraphics();
	        // Clear composite erases pixels; each 6x6 oval is centered on an eye, e.g. a center at
	        // (100,50) covers x 97 to 103 and y 47 to 53.
	        g2d_img.setComposite(AlphaComposite.Clear);
	        g2d_img.fillOval(leftEye.x - 3, leftEye.y - 3, 6, 6);
	        g2d_img.fillOval(rightEye.x - 3, rightEye.y - 3, 6, 6);        	
	        g2d_img.dispose();
    	}      
    }
    
    /**
     * path[0] is taken as the left eye and path[1] as the right; a null array or either null
     * element makes the call do nothing.
     */
    public void setEyesPath(GeneralPath[] path){
    	if (path!=null && path[0]!=null && path[1]!=null) {
			this.leftEye = new Point((int) path[0].getBounds().getCenterX(),(int) path[0].getBounds().getCenterY());
			this.rightEye = new Point((int) path[1].getBounds().getCenterX(),(int) path[1].getBounds().getCenterY());
			// The first path is copied rather than appended to, and connect=false keeps the second
			// outline a separate subpath, so no line joins the two eyes.
			this.eyesGeneralPath = new GeneralPath(path[0]);
			this.eyesGeneralPath.append(path[1],false);
			createEyeLensImage();

			if (imageAreaRedrawAllowed) {
				tabsContainer.redrawImageArea(thisLensTab);
			}
    	}
    }
    
    public boolean hasEyesPath(){
    	return eyesGeneralPath != null;
    }
    
	@Override
	public BufferedImage getLayerImage() {
		BufferedImage img = null;
		if (eyesLensImage != null) {
	        img = new BufferedImage(tabsContainer.getOriginalImage().getWidth(), tabsContainer.getOriginalImage().getHeight(),
	        		BufferedImage.TYPE_INT_ARGB);
	        Graphics2D g2d_img = img.createGraphics();
	        drawLensImage(g2d_img);        	
	        g2d_img.dispose();
		}
        
		return img;
	}

	/**
	 * Saves and restores the caller's composite, so the opacity setting does not affect what the
	 * caller draws next.
	 */
	private void drawLensImage(Graphics2D g2d_img) {
		//Save the current composite
		java.awt.Composite oldComposite = g2d_img.getComposite();
		//Setting temp composite
        g2d_img.setComposite(ALPHA_COMPOSITE_CURRENT_OPACITY);    	
        g2d_img.drawImage(eyesLensImage,0,0,null);
        //Restoring composite
        g2d_img.setComposite(oldComposite);
	}
	
	@Override
	public void drawCurrentLayer(Graphics2D g2d) {
		// Paints straight onto the caller's graphics, with the same opacity handling as
		// getLayerImage.
		drawLensImage(g2d);
	}

	@Override
	public void clear() {
		clearImageArea();
	}

	@Override
	public Object getCurrentState() {
		// Reads the live selection and scale value, so the snapshot reflects the UI at the moment
		// of the call.
		return new LensHistoryStep(this.tabGui.getSelectedButton(), this.scaleOpacity.getSelection());
	}

	@Override
	public void setCurrentState(Object state) {
		// Objects of any other type are ignored.
		if (state instanceof LensHistoryStep) {
			LensHistoryStep step = (LensHistoryStep) state;
			imageAreaRedrawAllowed = false;
			
			tabGui.setSelectedColorButton(step.selectedColorButton);			
			
			scaleOpacity.setSelection(step.lensOpacityScaleValue);
			//Scale position shifts the base opacity by up to +/- half of alphaChannel
			double alphaChannel = 0.3d;
			// Same mapping as the scale listener, repeated here because SWT does not send
			// selection events for programmatic setSelection calls.
			double alphaVar = (((float)scaleOpacity.getSelection() / (float)scaleOpacity.getMaximum())*alphaChannel) - alphaChannel /2;
			ALPHA_COMPOSITE_CURRENT_OPACITY = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(ALPHA_COMPOSITE_OPACITY + alphaVar));
			
			// A snapshot with no selected button leaves the lens null, which restores the cleared
			// state.
			createEyeLensImage();
			imageAreaRedrawAllowed = true;
		}
	}

	//MOUSE EVENT LISTENER
	private MouseListener mouseListener;
	@Override
	public MouseListener mouseListener() {
		// Created once on first request and reused; only mouseEntered acts, resetting the cursor
		// to the default, and the other events are ignored.
		if (mouseListener == null) {
			mouseListener = new MouseListener() {
				
				@Override
				public void mouseReleased(java.awt.event.MouseEvent e) {
					
				}

				@Override
				public void mousePressed(java.awt.event.MouseEvent e) {
					
				}
				
				@Override
				public void mouseExited(java.awt.event.MouseEvent e) {
					
				}
				
				@Override
				public void mouseEntered(java.awt.event.MouseEvent e) {
					e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
				
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					
				}
			};
		}
		return mouseListener;
	}
	
	private MouseMotionListener mouseMotionListener;
	@Override
	public MouseMotionListener mouseMotionListener() {		
		// Created once on first request and reused; both handlers are empty, so mouse motion has
		// no effect in this tab.
		if (mouseMotionListener == null) {
			mouseMotionListener = new MouseMotionListener() {
				@Override
				public void mouseMoved(java.awt.event.MouseEvent e) {
					
				}
				
				@Override
				public void mouseDragged(java.awt.event.MouseEvent e) {
					
				}
			};
		}
		return mouseMotionListener;
	}

	@Override
	public void originalImageChanged() {
		// The existing lens image and eye centers remain until the next rebuild.
		this.eyesGeneralPath = null; //Allow to calculate new Face only if needed
	}

	@Override
	public void disposeData() {
		// Drops only the lens image; the eye path, selection and opacity are kept, so selecting a
		// color again can rebuild it.
		this.eyesLensImage = null;
	}	
}
