/*
 * Adds a tab that paints coloured shadow images beside two eye outlines, so they can be dragged,
 * resized, recoloured and faded. When the container hands setEyesPath a pair of outlines, the code
 * places a rectangle for each eye, cuts a soft mask of the eyes out of the original image, and
 * builds a colour-tinted right shadow and its mirror for the left one. The colour buttons, the
 * size and opacity scales, the clear button and the AWT mouse listeners all change shared fields
 * (the eye rectangles, the shadow images, the hover flags and the alpha composite) and then ask
 * the container to redraw. drawShadowImage draws the shadows, then the eye mask over them, then a
 * frame around each hovered shadow. Undo works by taking a ShadowHistoryStep snapshot before each
 * change and replaying it through setCurrentState.
 */
package tabs;

import blending.BlendingComposite;
import core.Loader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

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

public class ShadowTab extends TabContainer {

	/**
	 * The Class ShadowHistoryStep.
	 */
	private class ShadowHistoryStep {

		/** The left eye coord. */
		private final Rectangle leftEyeCoord;

		/** The right eye coord. */
		private final Rectangle rightEyeCoord;

		/** The selected color button. */
		private final ColorButton selectedColorButton;

		/** The shadow opacity scale value. */
		private final int shadowOpacityScaleValue;

		/** The shadow size scale value. */
		private final int shadowSizeScaleValue;

		/**
		 * Instantiates a new shadow history step.
		 * 
		 * @param leftEye
		 *            the left eye
		 * @param rightEye
		 *            the right eye
		 * @param selectedButton
		 *            the selected button
		 * @param shadowOpacityScaleValue
		 *            the shadow opacity scale value
		 * @param shadowSizeScaleValue
		 *            the shadow size scale value
		 */
		public ShadowHistoryStep(Rectangle leftEye, Rectangle rightEye,
				ColorButton selectedButton, int shadowOpacityScaleValue,
				int shadowSizeScaleValue) {
			// The rectangles are copied, so later drags or resizes of the live rectangles do not
			// change this step.
			this.leftEyeCoord = new Rectangle(leftEye);
			this.rightEyeCoord = new Rectangle(rightEye);
			ColorButton matchedButton = null;
			// Scans the button's siblings for a ColorButton equal to the selected one and keeps
			// that sibling; a null button, or no equal sibling, leaves the step with no colour.
			if (selectedButton != null)
				for (Control control : selectedButton.getParent().getChildren())
					if (control instanceof ColorButton) {
						ColorButton candidate = (ColorButton) control;
						if (candidate.equals(selectedButton)) {
							matchedButton = candidate;
							break;
						}
					}
			this.selectedColorButton = matchedButton;
			// The raw scale positions are stored; setCurrentState turns them back into an alpha
			// and a shadow size.
			this.shadowOpacityScaleValue = shadowOpacityScaleValue;
			this.shadowSizeScaleValue = shadowSizeScaleValue;
		}
	}

	// OPACITY FOR SHADOWS
	/** The Constant ALPHA_COMPOSITE_OPACITY. */
	private static float ALPHA_COMPOSITE_OPACITY = 0.4f;

	/** The current composite opacity. */
	private AlphaComposite currentCompositeOpacity;

	/** The Constant BOUNDS_OPACITY. */
	private static float BOUNDS_OPACITY = 0.2f;

	/** The bounds composite opacity. */
	private AlphaComposite boundsCompositeOpacity;

	/** The messages. */
	private ResourceBundle messages;

	// COLOR BUTTONS
	/** The swatch. */
	private Color[] colorsList = {
			new Color(Display.getCurrent(), 236, 229, 236),
			new Color(Display.getCurrent(), 206, 233, 240),
			new Color(Display.getCurrent(), 147, 219, 237),
			new Color(Display.getCurrent(), 80, 192, 220),
			new Color(Display.getCurrent(), 53, 154, 179),
			new Color(Display.getCurrent(), 23, 109, 130),

			new Color(Display.getCurrent(), 229, 201, 187),
			new Color(Display.getCurrent(), 203, 169, 152),
			new Color(Display.getCurrent(), 189, 137, 111),
			new Color(Display.getCurrent(), 166, 104, 73),
			new Color(Display.getCurrent(), 140, 79, 49),
			new Color(Display.getCurrent(), 114, 50, 18),

			new Color(Display.getCurrent(), 250, 193, 210),
			new Color(Display.getCurrent(), 231, 169, 184),
			new Color(Display.getCurrent(), 219, 153, 167),
			new Color(Display.getCurrent(), 196, 119, 135),
			new Color(Display.getCurrent(), 191, 71, 96),
			new Color(Display.getCurrent(), 159, 67, 92),

			new Color(Display.getCurrent(), 238, 205, 226),
			new Color(Display.getCurrent(), 217, 182, 214),
			new Color(Display.getCurrent(), 196, 144, 192),
			new Color(Display.getCurrent(), 193, 103, 186),
			new Color(Display.getCurrent(), 169, 70, 161),
			new Color(Display.getCurrent(), 129, 79, 104),

			new Color(Display.getCurrent(), 247, 185, 196),
			new Color(Display.getCurrent(), 239, 152, 152),
			new Color(Display.getCurrent(), 229, 123, 123),
			new Color(Display.getCurrent(), 207, 82, 94),
			new Color(Display.getCurrent(), 196, 55, 68),
			new Color(Display.getCurrent(), 167, 32, 46),

			new Color(Display.getCurrent(), 255, 190, 172),
			new Color(Display.getCurrent(), 239, 153, 130),
			new Color(Display.getCurrent(), 228, 120, 91),
			new Color(Display.getCurrent(), 213, 102, 73),
			new Color(Display.getCurrent(), 201, 96, 68),
			new Color(Display.getCurrent(), 179, 87, 62),

			new Color(Display.getCurrent(), 241, 209, 158),
			new Color(Display.getCurrent(), 231, 196, 141),
			new Color(Display.getCurrent(), 236, 185, 104),
			new Color(Display.getCurrent(), 234, 160, 44),
			new Color(Display.getCurrent(), 222, 145, 24),
			new Color(Display.getCurrent(), 200, 129, 19),

			new Color(Display.getCurrent(), 194, 241, 159),
			new Color(Display.getCurrent(), 160, 224, 115),
			new Color(Display.getCurrent(), 109, 181, 56),
			new Color(Display.getCurrent(), 62, 124, 17),
			new Color(Display.getCurrent(), 41, 90, 05),
			new Color(Display.getCurrent(), 47, 66, 37),

			new Color(Display.getCurrent(), 212, 212, 212),
			new Color(Display.getCurrent(), 184, 184, 184),
			new Color(Display.getCurrent(), 159, 157, 158),
			new Color(Display.getCurrent(), 114, 114, 114),
			new Color(Display.getCurrent(), 77, 77, 77),
			new Color(Display.getCurrent(), 0, 0, 0) };

	/** The shadow left eye. */
	private BufferedImage shadowLeftEye = null;

	/** The shadow right eye. */
	private BufferedImage shadowRightEye = null;

	/** The left eye coord. */
	private Rectangle leftEyeCoord = null;

	/** The right eye coord. */
	private Rectangle rightEyeCoord = null;

	/** The tab gui. */
	private TabGuiUtility tabGui;

	/** The main composite. */
	private Composite mainComposite;

	/** The colored button list. */
	private ArrayList<ColorButton> coloredButtonList;

	/** The shadow file. */
	private BufferedImage shadowFile;

	/** The mouse listener. */
	private MouseListener mouseListener;

	/** The mouse motion listener. */
	private MouseMotionListener mouseMotionListener;

	/** The mouse over left shadow. */
	protected boolean mouseOverLeftShadow;

	/** The mouse over right shadow. */
	protected boolean mouseOverRightShadow;

	/** The start x. */
	protected int startX;

	/** The start y. */
	protected int startY;

	/** The old left eye point. */
	protected Point oldLeftEyePoint;

	/** The old right eye point. */
	protected Point oldRightEyePoint;

	/** The bottom composite. */
	private Composite bottomComposite;

	/** The label separotr up. */
	private Label labelSeparatorUp;

	/**
	 * Sits under the scales and the clear button, spanning both columns.
	 */
	private Label labelSeparatorDown;

	/** The size scale. */
	private Scale sizeScale;

	/** The opacity scale. */
	private Scale opacityScale;

	/** The label scale. */
	private Label labelSize, labelOpacity;

	/** The clear button. */
	private Button clearButton;

	/** The eyes image. */
	private BufferedImage eyesImage;
	
	/**
	 * Set to false while setCurrentState restores a step, so the intermediate steps cause no
	 * redraws, and set back to true at the end.
	 */
	protected boolean imageAreaRedrawAllowed;

	/**
	 * Lets the anonymous listeners pass the tab to redrawImageArea, since inside them "this" is
	 * the listener.
	 */
	private ShadowTab thisShadowTab = this;

	/**
	 * Instantiates a new shadow tab.
	 * 
	 * @param fatherTabsContainer
	 *            the father tabs container
	 * @param style
	 *            the SWT style
	 * @param tabLayerPosition
	 *            the position of this tab's layer
	 */
	public ShadowTab(TabsContainer fatherTabsContainer, int style,
			int tabLayerPosition) {
		// By this point the field initialisers have run, so colorsList already holds the palette's
		// 54 colours, nine rows of six. They were made with Display.getCurrent(), so the tab must
		// be built on the SWT UI thread.
		super(fatherTabsContainer, style, tabLayerPosition);

		messages = Loader.getMessages();

		// The icon file is looked up in the directory named by the program.pixmapspath system
		// property.
		super.setTabImage(new Image(Display.getCurrent(), System
				.getProperty("program.pixmapspath") + "tab_icon_shadow.png"));
		super.setTabToolTipText(messages.getString("SHADOW_TAB_TOOLTIP"));

		// SWT colours hold native resources, so each palette entry is disposed when the tab goes
		// away.
		addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent arg0) {
				for (Color myColor : colorsList)
					myColor.dispose();
				clearButton.getImage().dispose();
			}
		});

		this.imageAreaRedrawAllowed = true;
		
		// The order matters. The bottom composite creates sizeScale, which createColoredShadow
		// reads. The button list must exist before extendColorButtonsBehavior hooks its listeners.
		tabGui = new TabGuiUtility(this);
		mainComposite = this;
		tabGui.createUpperComposite(super.getTabToolTipText());
		coloredButtonList = tabGui
				.createColorButtonsComposite(colorsList);
		// The tab starts with no colour chosen, so no shadows exist until a button is pressed.
		tabGui.setSelectedColorButton(null);
		createBottomComposite();
		// Starts at the base alpha of 0.4, which matches the opacity scale's middle position of
		// 50.
		currentCompositeOpacity = AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, ALPHA_COMPOSITE_OPACITY);
		boundsCompositeOpacity = AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, BOUNDS_OPACITY);
		// At this point both eye rectangles are still null, so only shadowFile is loaded and
		// scaled. setEyesPath needs its width and height.
		createColoredShadow();
		extendColorButtonsBehavior();

		// Empty rectangles, so later size updates and hit tests never meet null before eye paths
		// arrive.
		this.leftEyeCoord = new Rectangle();
		this.rightEyeCoord = new Rectangle();
	}

	/**
	 * Creates the bottom composite.
	 */
	public void createBottomComposite() {

		GridData gridDataButton = new GridData();
		gridDataButton.grabExcessHorizontalSpace = true;
		gridDataButton.horizontalSpan = 2;
		gridDataButton.horizontalAlignment = GridData.FILL;

		GridData gridDataSepUp = new GridData();
		gridDataSepUp.grabExcessHorizontalSpace = true;
		gridDataSepUp.horizontalSpan = 2;
		gridDataSepUp.horizontalAlignment = GridData.FILL;

		GridData gridDataSepDown = new GridData();
		gridDataSepDown.horizontalAlignment = SWT.FILL;
		gridDataSepDown.horizontalSpan = 2;
		gridDataSepDown.grabExcessHorizontalSpace = true;

		GridData gridDataScales = new GridData();
		gridDataScales.grabExcessHorizontalSpace = true;
		gridDataScales.horizontalAlignment = SWT.FILL;

		GridData gridDataScalesSuperior = new GridData();
		gridDataScalesSuperior.grabExcessHorizontalSpace = true;
		gridDataScalesSuperior.horizontalAlignment = SWT.FILL;

		// dati griglia
		GridData gridDataComposite = new GridData();
		// Bottom-aligned and taking the spare vertical space, the composite is pushed to the foot
		// of the tab below the colour buttons.
		gridDataComposite.verticalAlignment = GridData.END;
		gridDataComposite.grabExcessHorizontalSpace = true;
		gridDataComposite.horizontalAlignment = GridData.FILL;
		gridDataComposite.grabExcessVerticalSpace = true;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;

		// bottom composite=
		bottomComposite = new Composite(mainComposite, SWT.NONE);
		bottomComposite.setLayout(gridLayout);
		bottomComposite.setLayoutData(gridDataComposite);

		// separatore ********************************
		labelSeparatorUp = new Label(bottomComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		labelSeparatorUp.setLayoutData(gridDataSepUp);
		// ****************************************

		clearButton = new Button(bottomComposite, SWT.NONE);
		clearButton.setText(messages.getString("SHADOW_TAB_CLEAR"));
		clearButton.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_CLEAR, StockIcon.SIZE_MENU, true)));
		clearButton.setLayoutData(gridDataButton);

		labelSize = new Label(bottomComposite, SWT.NONE);
		labelSize.setText(messages.getString("SHADOW_TAB_SIZE"));

		sizeScale = new Scale(bottomComposite, SWT.NONE);
		// The selection is set before the 20 to 80 range. This works because SWT's default range
		// of 0 to 100 already accepts 50.
		sizeScale.setSelection(50);
		sizeScale.setMinimum(20);
		sizeScale.setMaximum(80);
		sizeScale.setLayoutData(gridDataScalesSuperior);

		labelOpacity = new Label(bottomComposite, SWT.NONE);
		labelOpacity.setText(messages.getString("SHADOW_TAB_OPACITY"));

		opacityScale = new Scale(bottomComposite, SWT.NONE);
		// The maximum is left at SWT's default of 100, which the opacity formula divides by.
		opacityScale.setSelection(50);
		opacityScale.setLayoutData(gridDataScales);

		// separatore
		// ***************************************************
		labelSeparatorDown = new Label(bottomComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		labelSeparatorDown.setLayoutData(gridDataSepDown);

		// ************************************************/
		// event
		clearButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				// Clearing only acts when both shadows exist. A history step is recorded first so
				// undo can bring them back.
				if (arg0.widget instanceof Button && shadowLeftEye != null
						&& shadowRightEye != null) {
					tabsContainer.createHistoryStep();
					clearImageArea();
					if (imageAreaRedrawAllowed)
						tabsContainer.redrawImageArea(thisShadowTab);
				}
			}
		});

		opacityScale.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Maps the scale linearly onto an alpha offset of plus or minus 0.15 around 0.4.
				// With a maximum of 100, position 0 gives 0.4 - 0.15 = 0.25, position 50 gives 0.4
				// + 0 = 0.4, and position 100 gives 0.4 + 0.15 = 0.55.
				double range = 0.3;
				double conversion = ((float) opacityScale.getSelection())
						/ opacityScale.getMaximum();
				double value = conversion * range - range / 2;
				currentCompositeOpacity = AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, (float) (ALPHA_COMPOSITE_OPACITY + value));
				if (imageAreaRedrawAllowed)
					tabsContainer.redrawImageArea(thisShadowTab);
			}
		});

		// The undo snapshot is taken on mouse down, before any selection event changes the value,
		// so undo returns to the value held before the drag.
		opacityScale.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event arg0) {
				tabsContainer.createHistoryStep();
			}
		});

		sizeScale.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent arg0) {
				// Rebuilds both shadows at the new scale factor. The drawn position stays at each
				// rectangle's top-left corner, while the width and height change.
				createColoredShadows();
				if (imageAreaRedrawAllowed)
					tabsContainer.redrawImageArea(thisShadowTab);
			}

		});

		sizeScale.addListener(SWT.MouseDown, new Listener() {

			public void handleEvent(Event arg0) {
				tabsContainer.createHistoryStep();
			}
		});
	}

	/**
	 * Extend color buttons behavior.
	 */
	private void extendColorButtonsBehavior() {
		for (ColorButton colorButton : coloredButtonList) {

			colorButton.addMouseListener(new MouseAdapter() {

				// Sets both hover flags so the shadow frames are drawn as feedback while the
				// colour is applied.
				public void mouseDown(MouseEvent e) {
					tabsContainer.createHistoryStep();
					mouseOverLeftShadow = true;
					mouseOverRightShadow = true;
					if (imageAreaRedrawAllowed)
						tabsContainer.redrawImageArea(thisShadowTab);

				}

				public void mouseUp(MouseEvent e) {
					// Without an eye mask, the container is asked to supply eye paths. That is
					// expected to reach setEyesPath, which builds the shadows.
					if (!hasEyesPath())
						tabsContainer.setShadowPath();
					
					try {
						// The two 100 ms pauses hold the framed preview on screen before the hover
						// flags are cleared. They run on the thread that delivers the SWT mouse
						// event.
						Thread.sleep(100);
						createColoredShadows();
						
						if (imageAreaRedrawAllowed)
							tabsContainer.redrawImageArea(thisShadowTab);

						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					mouseOverLeftShadow = false;
					mouseOverRightShadow = false;
					
					// Rebuilds once more after the flags are cleared, so the final redraw shows
					// the tinted shadows without frames.
					createColoredShadows();
					if (imageAreaRedrawAllowed)
						tabsContainer.redrawImageArea(thisShadowTab);
				}
			});

		}
	}

	/**
	 * Creates the colored shadow.
	 * 
	 * @return true, if successful
	 */
	private boolean createColoredShadow() {
		// Scale position divided by 50 gives the zoom: 20 gives 0.4, 50 gives 1.0 and 80 gives
		// 1.6. A 100x50 source image becomes 160x80 at 80.
		double imageChangeX = (double) (sizeScale.getSelection()) / 50;
		double imageChangeY = (double) (sizeScale.getSelection()) / 50;

		
		// resize via transform 
		AffineTransform atScale = new AffineTransform();
		atScale.scale(imageChangeX, imageChangeY);
		AffineTransformOp scaleOp = new AffineTransformOp(atScale, AffineTransformOp.TYPE_BICUBIC);
		try {
			// The base shadow is read from disk again on every call. This also undoes the
			// mirroring that createColoredShadows leaves in shadowFile.
			shadowFile =
					ImageIO.read(new File(System.getProperty("program.pixmapspath") + "tab_shadow_H3.png"));
			shadowFile = scaleOp.filter(shadowFile, null);
		
			// update image areas
			if (this.leftEyeCoord!=null && this.rightEyeCoord!=null) {
				// Both eye rectangles take the new size but keep their top-left corners, so hit
				// testing and frames match the resized images.
				this.leftEyeCoord.width = shadowFile.getWidth();
				this.leftEyeCoord.height = shadowFile.getHeight();
				this.rightEyeCoord.width = shadowFile.getWidth();
				this.rightEyeCoord.height = shadowFile.getHeight();
			}
			
			// coloring new image 
			if (tabGui.getCurrentColor() == null) {
				// With no current colour, the resized but untinted image stays in shadowFile, and
				// false tells createColoredShadows to keep the existing shadows.
				return false;
			}
			java.awt.Composite colorizing = Loader.getCompositeFor(BlendingComposite.COLOR_OVERLAY);
			// Tints the scaled shadow with the current colour's RGB channels, using the composite
			// the Loader returns for COLOR_OVERLAY.
			this.shadowFile = ImageUtils.applyBlending(shadowFile, colorizing, tabGui.getCurrentColor().getRed(), tabGui.getCurrentColor().getGreen(), tabGui.getCurrentColor().getBlue());
		} catch (IOException e) {
			// A read failure is only logged. The false return leaves the earlier shadows in place.
			e.printStackTrace();
			return false;
		}
		

		return true;
	}

	/**
	 * Clear image area.
	 */
	private void clearImageArea() {
		// Dropping both images is enough to hide the layer, since drawing and export check them
		// for null.
		tabGui.setSelectedColorButton(null);
		shadowLeftEye = null;
		shadowRightEye = null;
	}

	/**
	 * Sets the eyes path.
	 * 
	 * @param tempPaths
	 *            the new eyes path
	 */
	public void setEyesPath(GeneralPath[] tempPaths) {
		// Both outlines are needed, and shadowFile must already be loaded. The left shadow's right
		// edge sits 10 px past the left outline's right edge, and its bottom sits 8 px below the
		// outline. For example, with bounds x=100, w=40, y=50, h=20 and a 60x30 shadow, the
		// rectangle starts at (100+40+10-60, 50+20+8-30) = (90, 48).
		if (tempPaths == null || tempPaths[0] == null || tempPaths[1] == null)
			return;

		// calcolo le aree per le ombre
		this.leftEyeCoord =
				new Rectangle(tempPaths[0].getBounds().x
						+ tempPaths[0].getBounds().width + 10
						- shadowFile.getWidth(), tempPaths[0].getBounds().y
						+ tempPaths[0].getBounds().height + 8
						- shadowFile.getHeight(), shadowFile.getWidth(),
						shadowFile.getHeight());

		// The right shadow starts 10 px left of the right outline and uses the same 8 px bottom
		// offset. Bounds x=300 gives x=290.
		this.rightEyeCoord =
				new Rectangle(tempPaths[1].getBounds().x - 10,
						tempPaths[1].getBounds().y
								+ tempPaths[1].getBounds().height + 8
								- shadowFile.getHeight(), shadowFile.getWidth(),
						shadowFile.getHeight());
		GeneralPath eyesPath = new GeneralPath(tempPaths[0]);
		// Appended without connecting, so the two eyes stay separate subpaths of one mask.
		eyesPath.append(tempPaths[1], false);
		
		// create mask for eyes
		this.eyesImage = ImageUtils.createSoftClipping(this.tabsContainer.getOriginalImage(), eyesPath);
		
		// Needs eyesImage set above, since createColoredShadows does nothing without it.
		createColoredShadows();
		if (imageAreaRedrawAllowed)
			tabsContainer.redrawImageArea(thisShadowTab);
	}

	/**
	 * Checks for eyes path.
	 * 
	 * @return true, if successful
	 */
	public boolean hasEyesPath() {
		return eyesImage != null;
	}

	/**
	 * Creates the colored shadows.
	 */
	private void createColoredShadows() {
		// check of paths
		if (eyesImage == null)
			return;
		// Stops when there is no eye mask, no colour or a load error, leaving the previous shadows
		// unchanged.
		if (!createColoredShadow())
			return;
		// right shadow
		shadowRightEye =
				new BufferedImage(shadowFile.getWidth(),
						shadowFile.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// The right shadow is the tinted image copied as is into a fresh ARGB buffer.
		Graphics2D g2dRight = shadowRightEye.createGraphics();
		g2dRight.drawImage(shadowFile, 0, 0, null);
		g2dRight.dispose();

		// left shadow
		AffineTransform at =
				AffineTransform.getScaleInstance(-1.0, 1.0);
		// Scaling x by -1 and then translating by -width mirrors the image within its own bounds.
		// A pixel at x=0 of a 60-wide image lands at x=59.
		at.translate(-shadowFile.getWidth(null), 0);
		AffineTransformOp op =
				new AffineTransformOp(at,
						AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		// shadowFile now holds the mirrored image, and the left shadow is copied from it.
		this.shadowFile = op.filter(shadowFile, null);
		this.shadowLeftEye =
				new BufferedImage(shadowFile.getWidth(),
						shadowFile.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dLeft = shadowLeftEye.createGraphics();
		g2dLeft.drawImage(shadowFile, 0, 0, null);
		g2dLeft.dispose();
	}

	@Override
	public BufferedImage getLayerImage() {
		// Returns null when there are no shadows. Otherwise it returns a transparent layer the
		// size of the original image, with shadows and eye mask at image coordinates.
		BufferedImage image = null;
		if (shadowLeftEye != null && shadowRightEye != null) {
			image = new BufferedImage(tabsContainer.getOriginalImage().getWidth(), tabsContainer.getOriginalImage().getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = image.createGraphics();
			drawShadowImage(g2d);
			g2d.dispose();
		}
		return image;
	}

	/**
	 * Draw shadow image.
	 * 
	 * @param g2d
	 *            the g2d
	 */
	private void drawShadowImage(Graphics2D g2d) {
		// Shadows are drawn with the opacity-scale alpha and the composite is restored. The eye
		// mask is then drawn fully over them at (0,0), so the shadows look as if they lie behind
		// the eyes.
		java.awt.Composite origComposite = g2d.getComposite();
		g2d.setComposite(currentCompositeOpacity);
		g2d.drawImage(shadowLeftEye, leftEyeCoord.x, leftEyeCoord.y, null);
		g2d.drawImage(shadowRightEye, rightEyeCoord.x, rightEyeCoord.y, null);
		g2d.setComposite(origComposite);
		g2d.drawImage(eyesImage, 0, 0, null);
		// left bounds
		if (mouseOverLeftShadow) {

			// Hover frames use a 2 px rounded stroke at 0.2 alpha. Stroke and composite are put
			// back afterwards so the caller's Graphics2D is left as it was.
			Stroke prev = g2d.getStroke();
			g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g2d.setComposite(boundsCompositeOpacity);
			g2d.drawRect(leftEyeCoord.x, leftEyeCoord.y, leftEyeCoord.width,
					leftEyeCoord.height);
			g2d.setStroke(prev);
			g2d.setComposite(origComposite);
		}
		// right bounds
		if (mouseOverRightShadow) {
			// Same frame as the left one, drawn around the right rectangle.
			Stroke prev = g2d.getStroke();
			g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
			g2d.setComposite(boundsCompositeOpacity);
			g2d.drawRect(rightEyeCoord.x, rightEyeCoord.y, rightEyeCoord.width,
					rightEyeCoord.height);
			g2d.setStroke(prev);
			g2d.setComposite(origComposite);
		}
	}

	@Override
	public void drawCurrentLayer(Graphics2D d) {
		// Draws nothing until both shadows exist.
		if (shadowLeftEye != null && shadowRightEye != null) {
			drawShadowImage(d);
		}

	}

	@Override
	public void clear() {
		clearImageArea();
	}

	@Override
	public Object getCurrentState() {
		// The snapshot copies the rectangles and records the selected button and both scale
		// positions, but not the images, which are rebuilt on restore.
		return new ShadowHistoryStep(leftEyeCoord, rightEyeCoord, tabGui
				.getSelectedButton(), opacityScale.getSelection(),
				sizeScale.getSelection());
	}

	@Override
	public void setCurrentState(Object oldState) {
		if (oldState instanceof ShadowHistoryStep) {
			ShadowHistoryStep oldHistoryStep = (ShadowHistoryStep) oldState;
			// Redraws are held back while the state is rebuilt, and allowed again at the end.
			imageAreaRedrawAllowed = false;
			tabGui.setSelectedColorButton(oldHistoryStep.selectedColorButton);
			// The step's own rectangles become the live ones.
			this.leftEyeCoord = oldHistoryStep.leftEyeCoord;
			this.rightEyeCoord = oldHistoryStep.rightEyeCoord;

			opacityScale.setSelection(oldHistoryStep.shadowOpacityScaleValue);

			// Same mapping as the opacity scale's listener, since setting the selection in code
			// does not run that listener.
			double range = 0.3;
			double conversion = ((float) opacityScale.getSelection())
					/ opacityScale.getMaximum();
			double value = conversion * range - range / 2;
			currentCompositeOpacity = AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, (float) (ALPHA_COMPOSITE_OPACITY + value));

			// The size is restored before createColoredShadows, so the rebuilt shadows use the
			// stored scale.
			sizeScale.setSelection(oldHistoryStep.shadowSizeScaleValue);
			// update images
			createColoredShadows();
			// When the step had no colour, the shadows are dropped so the restored state shows
			// none, whatever createColoredShadows left in place.
			if (oldHistoryStep.selectedColorButton == null) {
				this.shadowLeftEye = null;
				this.shadowRightEye = null;
			}
			imageAreaRedrawAllowed = true;
		}

	}

	@Override
	public MouseListener mouseListener() {
		// Built once and cached, so the container always gets the same listener instance.
		if (mouseListener == null) {
			mouseListener = new MouseListener() {

				public void mouseClicked(java.awt.event.MouseEvent arg0) {
				}

				public void mouseExited(java.awt.event.MouseEvent arg0) {
				}

				public void mouseEntered(java.awt.event.MouseEvent e) {
					e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				// The AWT listener runs on the AWT thread. syncExec runs the history step on the
				// SWT display thread and waits for it to finish before the drag begins.
				public void mousePressed(final java.awt.event.MouseEvent e) {

					if (mouseOverLeftShadow || mouseOverRightShadow) {
						tabsContainer.getDisplay().syncExec(new Runnable() {
							public void run() {
								tabsContainer.createHistoryStep();
							}
						});
						// left bounds
						if (mouseOverLeftShadow) {
							// Both shadows share one drag start point. If both are hovered, as
							// after a colour press or where the rectangles overlap, they move
							// together.
							startX = e.getX();
							startY = e.getY();
							oldLeftEyePoint =
									new Point(leftEyeCoord.x, leftEyeCoord.y);

							e.getComponent().setCursor(new Cursor(Cursor.MOVE_CURSOR));
						}
						// right bounds
						if (mouseOverRightShadow) {
							startX = e.getX();
							startY = e.getY();
							oldRightEyePoint =
									new Point(rightEyeCoord.x, rightEyeCoord.y);

							e.getComponent().setCursor(new Cursor(Cursor.MOVE_CURSOR));
						}
					}
				}

				// After release the cursor shows a hand while a shadow is still hovered, and the
				// default cursor otherwise.
				public void mouseReleased(java.awt.event.MouseEvent e) {

					if (mouseOverLeftShadow || mouseOverRightShadow) {
						e.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
					} else
						e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				}
			};
		}
		return mouseListener;
	}

	@Override
	public MouseMotionListener mouseMotionListener() {
		if (mouseMotionListener == null) {
			mouseMotionListener = new MouseMotionListener() {

				// New position = original corner + mouse offset from the press. For example, a
				// press at (200,100) with the left corner at (90,48), dragged to (210,95), moves
				// the corner to (100,43).
				public void mouseDragged(java.awt.event.MouseEvent e) {
					if (mouseOverLeftShadow) {
						leftEyeCoord.x =
								e.getX() - startX + oldLeftEyePoint.x;
						leftEyeCoord.y =
								e.getY() - startY + oldLeftEyePoint.y;
					}
					if (mouseOverRightShadow) {
						rightEyeCoord.x =
								e.getX() - startX + oldRightEyePoint.x;
						rightEyeCoord.y =
								e.getY() - startY + oldRightEyePoint.y;
					}
					if ((mouseOverLeftShadow || mouseOverRightShadow) && imageAreaRedrawAllowed)
						tabsContainer.redrawImageArea(thisShadowTab);
				}

				public void mouseMoved(java.awt.event.MouseEvent e) {

					// Hit testing is skipped until both shadows exist, so the hover flags keep
					// their last values.
					if (shadowLeftEye == null || shadowRightEye == null)
						return;

					boolean tempMouseOverLeftShadow = mouseOverLeftShadow;
					boolean tempMouseOverRightShadow = mouseOverRightShadow;
					// Each flag is set independently, so a point inside both rectangles marks
					// both.
					mouseOverLeftShadow = leftEyeCoord.contains(e.getPoint());
					mouseOverRightShadow = rightEyeCoord.contains(e.getPoint());

					// A redraw is requested only when a hover flag changes, not on every move.
					if ((mouseOverLeftShadow != tempMouseOverLeftShadow || mouseOverRightShadow != tempMouseOverRightShadow) && imageAreaRedrawAllowed)
						tabsContainer.redrawImageArea(thisShadowTab);

					if (mouseOverLeftShadow || mouseOverRightShadow) {
						e.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
					} else
						e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				}
			};
		}
		return mouseMotionListener;
	}

	/**
	 * The eye mask no longer matches the image. Clearing it makes hasEyesPath false, so the next
	 * colour press asks for eye paths again, and rebuilding is skipped until then.
	 */
	@Override
	public void originalImageChanged() {
		eyesImage = null;
	}

	@Override
	public void disposeData() {
		// The generated images are dropped, but the eye rectangles, scales and colour selection
		// stay as they are.
		eyesImage = null;
		shadowFile = null;
		shadowLeftEye = null;
		shadowRightEye = null;
	}

}
