/*
 * Builds the hair layer's panel and image. The panel has gender buttons, a hair-type combo, a
 * scrolling grid of hair-style buttons, and widgets for hair color, highlights color and size. The
 * image is composed from three source images (shadow, blended hair, blended highlights), scaled,
 * and can be dragged with AWT mouse listeners. Hair buttons sit in hidden composites, one per hair
 * type and gender. The combo's data maps "translated type + gender" to each composite, and its
 * selection listener shows the matching one. Picking a button loads its images and calls
 * redrawHairTabImage. getCurrentState and setCurrentState save and replay the widget state for
 * history, with image-area redraws switched off during the replay.
 */
package tabs;

import core.Loader;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import tabs.hair.HairButton;
import tabs.hair.HairColorData;
import tabs.hair.HairColoredSample;
import tabs.hair.HairStyleData;
import tabs.hair.HairStyleXMLHandler;

import utils.ImageUtils;

/**
 * Tab that handles the hair layer: hair style selection by gender and type,
 * hair and highlights color, hair size and dragging of the hair image.
 */
public class HairTab extends TabContainer {

	/**
	 * Snapshot of the layer's user-visible state, produced by getCurrentState and replayed by
	 * setCurrentState.
	 */
	private class HairHistoryStep {

		/**
		 * Separate Point built in the constructor, so in-place edits of hairTabImageOffset during
		 * a drag do not alter this stored snapshot.
		 */
		private Point finalImageOffset;

		private HairButton selectedHairButton;

		private int hairColorChooserIndex;

		private int highlightsColorChooserIndex;
		
		/**
		 * Raw Scale selection, in the range 46 to 54 set in createBottomComposite.
		 */
		private int hairSizeScaleValue;

		public HairHistoryStep(Point imageOffset, HairButton selectedHairButton, int hairColorChooserIndex, int highlightsColorChooserIndex, int hairSizeScaleValue) {

			// Copy the offset because mouseDragged assigns x and y on the live hairTabImageOffset
			// object.
			this.finalImageOffset = new Point(imageOffset);

			if (selectedHairButton != null) {
				// Search the button's siblings for one that equals the given button and keep that
				// child. If none matches, the passed button is kept unchanged.
				Control[] children = selectedHairButton.getParent().getChildren();

				for (Control child : children) {
					if (child instanceof HairButton) {
						HairButton currentHairButton = (HairButton) child;

						if (currentHairButton.equals(selectedHairButton)) {
							selectedHairButton = currentHairButton;
							break;
						}
					}
				}
			}

			this.selectedHairButton = selectedHairButton;

			this.hairColorChooserIndex = hairColorChooserIndex;

			this.highlightsColorChooserIndex = highlightsColorChooserIndex;
			
			this.hairSizeScaleValue = hairSizeScaleValue;
		}

	}

	// Hair buttons dimensions
	private static final int HAIR_BUTTON_WIDTH = 55;
	/**
	 * Used as the grid size hint of every hair button and as the scroll step of the hair list.
	 */
	private static final int HAIR_BUTTON_HEIGHT = 75;

	// Gender buttons dimensions
	private static final int GENDER_COLOR_BUTTON_WIDTH = 26;
	private static final int GENDER_COLOR_BUTTON_HEIGHT = 28;

	// Gender button colors
	private static final Color FEMALE_COLOR = new Color(Display.getCurrent(), 236, 173, 225);

	private static final Color MALE_COLOR = new Color(Display.getCurrent(), 101, 148, 209);

	// Uiliy class
	private TabGuiUtility tabGui = null;

	private Composite mainComposite;

	// Upper composite
	private Composite hairsComposite = null;

	private ScrolledComposite scrolledComposite = null;

	private Composite scrolledCompositeContainer = null;

	// Lower composite
	private Composite bottomComposite = null;

	private Label labelSeparatorUp = null;

	private Label labelSeparatorDown = null;
	
	private Scale sizeScale = null;
	
	private Label labelSizeScale = null;

	private Combo hairTypesCombo = null;

	private Label labelHairTypeCombo = null;
	
	private ColorChooserButton hairColorChooserButton;

	private ColorChooserButton highlightsColorChooserButton;

	private Label labelHairColor = null;

	private Label labelHighlightsColor = null;

	private ColorButton femaleColorButton = null;

	private ColorButton maleColorButton = null;

	/**
	 * Always one of the two gender ColorButtons. Its "gender" data string is appended to the combo
	 * item text to find the composite of hair buttons to show.
	 */
	private ColorButton selectedGender = null;

	/**
	 * Button whose images are currently composed. It is null after clear and before the first
	 * pick.
	 */
	private HairButton selectedHairButton = null;

	// Original layer image data
	private BufferedImage originalHairImage = null;

	/**
	 * Second image returned by HairButton.getImages. It is painted over the hair with the
	 * highlights color.
	 */
	private BufferedImage originalHighlitesImage = null;

	private BufferedImage originalShadowImage = null;

	// Final compose
	private BufferedImage finalImage = null;

	// Image offset on screen
	private Point hairTabImageOffset = null;

	// Parser used to read the hair style XML files
	private XMLReader parser = null;

	/**
	 * Mouse position at press time. Together with startY and oldImageOffset it forms the base of
	 * the drag computation in mouseDragged.
	 */
	private int startX;

	private int startY;

	/**
	 * Copy of the offset taken at press time, so each drag event adds its total mouse movement to
	 * the same starting point.
	 */
	private Point oldImageOffset;

	/**
	 * Becomes true on the first drag event and false on release. mouseEntered reads it to keep the
	 * move cursor while a drag re-enters the component.
	 */
	private boolean mouseIsDragged;

	/**
	 * Passed together with parser to HairButton.getImages each time a hair button is released.
	 */
	private HairStyleXMLHandler hairStyleHandler;

	// Translations
	private ResourceBundle messages;

	// Current selected color data
	private HairColorData selectedHairColor = null;

	private HairColorData selectedHighlightsColor = null;

	// Global listeners
	private MouseListener mouseListener;

	/**
	 * Built lazily by mouseMotionListener() and then reused, like mouseListener.
	 */
	private MouseMotionListener mouseMotionListener;

	// The image area redraw is disabled while a history state is restored,
	// so that the multiple GUI state operations do not each trigger a redraw
	private boolean imageAreaRedrawAllowed;

	/**
	 * False while the size scale is held down, so redraws use fast nearest-neighbour scaling. It
	 * is set true on release for one bicubic redraw. Its default is false, so redraws before the
	 * first scale release also use nearest neighbour.
	 */
	protected boolean doQualityScale;

	/**
	 * Lets the anonymous listeners pass the tab itself to redrawImageArea, since this inside them
	 * refers to the listener.
	 */
	private HairTab thisHairTab = this;

	// Whether the hair layer is drawn
	private boolean HAIR_VISIBILITY = true;

	/**
	 * Constructor.
	 *
	 */
	public HairTab(TabsContainer tabsContainer, int style, int tabLayerPosition) {
		// Widget creation order follows the layout. The upper composite is created first, then the
		// hair selection area, then the bottom composite with the color and size widgets.
		super(tabsContainer, style, tabLayerPosition);

		this.messages = Loader.getMessages();

		// Set the default tab image ad tab tooltip text
		super.setTabImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + "tab_icon_hair.png"));
		super.setTabToolTipText(messages.getString("HAIR_TAB_TOOLTIP"));

		// Layer starts centred. This Point object is mutated in place while dragging.
		hairTabImageOffset = new Point(0, 0);

		// Get an instance of the TabGuiUtility class
		tabGui = new TabGuiUtility(this);

		// Child composites are attached to the tab itself.
		mainComposite = this;

		// Create the upper composite
		tabGui.createUpperComposite(super.getTabToolTipText());
		
		// Init various XML support stuff
		initXMLSupport();

		// Create the composite with the gender buttons, the hair type combo
		// and the hair buttons
		this.createHairsComposite();

		// Create the bottom composite with the color and size widgets
		this.createBottomComposite();

		// Image-area redraws stay off until every widget exists.
		imageAreaRedrawAllowed = true;
	}



	/**
	 * Creates the SAX reader and the hair style handler that hair buttons use to read their XML
	 * when they are picked.
	 */
	private void initXMLSupport() {

		try {
			// On a SAXException the trace is printed, parser stays null, and construction
			// continues.
			this.parser = XMLReaderFactory.createXMLReader();

		} catch (SAXException e) {
			e.printStackTrace();
		}

		hairStyleHandler = new HairStyleXMLHandler();

	}
	

	/**
	 * Creates the gender buttons, the hair type combo and
	 * the scrolled composite with the hair buttons.
	 * 
	 */
	private void createHairsComposite() {

		// Upper area fills the tab vertically and is centred horizontally.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;

		GridLayout gridLayout = new GridLayout();
		// Four columns hold female button, male button, type label and combo on one row. The
		// scrolled list below spans all four.
		gridLayout.numColumns = 4;

		this.hairsComposite = new Composite(mainComposite, SWT.NONE);
		this.hairsComposite.setLayout(gridLayout);
		this.hairsComposite.setLayoutData(gridData);

		// Create the gender buttons and the hair types combo
		// that are necessary to show the proper scrolled composite

		GridData genderColorButtonGridData = new GridData();
		genderColorButtonGridData.widthHint = GENDER_COLOR_BUTTON_WIDTH;
		genderColorButtonGridData.heightHint = GENDER_COLOR_BUTTON_HEIGHT;

		// Male and female color buttons
		this.femaleColorButton = new ColorButton(hairsComposite, SWT.NONE);
		this.femaleColorButton.setBackground(FEMALE_COLOR);
		this.femaleColorButton.setBackgroundImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath")
				+ "tab_hair_women.png"));
		this.femaleColorButton.setLayoutData(genderColorButtonGridData);
		this.femaleColorButton.setData("gender", "female");

		this.maleColorButton = new ColorButton(hairsComposite, SWT.NONE);
		this.maleColorButton.setBackground(MALE_COLOR);
		this.maleColorButton.setBackgroundImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath")
				+ "tab_hair_men.png"));
		this.maleColorButton.setLayoutData(genderColorButtonGridData);
		this.maleColorButton.setData("gender", "male");

		// Set default to female color button
		selectedGender = this.femaleColorButton;
		// Female is the starting gender, and clear restores it.
		this.femaleColorButton.setSelected(true);

		// Add listener to male and female color buttons,
		// meant to show the hair buttons of the selected gender
		this.femaleColorButton.addMouseListener(new MouseAdapter() {
			// Acts only when the gender actually changes. It then fires a synthetic Selection on
			// the combo so its listener rebuilds the lookup key with the new gender while keeping
			// the current hair type.
			public void mouseDown(MouseEvent e) {

				if (!selectedGender.equals(femaleColorButton)) {

					// Change the current selected gender
					selectedGender.setSelected(false);
					selectedGender = femaleColorButton;
					selectedGender.setSelected(true);

					// Update the hair buttons
					// appropriately for the newly selected gender
					Event event = new Event();
					event.widget = hairTypesCombo;

					hairTypesCombo.notifyListeners(SWT.Selection, event);
				}
			}
		});

		this.maleColorButton.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {

				if (!selectedGender.equals(maleColorButton)) {
					// Change the current selected gender
					selectedGender.setSelected(false);
					selectedGender = maleColorButton;
					selectedGender.setSelected(true);

					// Update the hair buttons
					// appropriately for the newly selected gender
					Event event = new Event();
					event.widget = hairTypesCombo;

					hairTypesCombo.notifyListeners(SWT.Selection, event);
				}
			}
		});

		// Create the label for the combo that follows
		this.labelHairTypeCombo = new Label(hairsComposite, SWT.NONE);
		this.labelHairTypeCombo.setText(messages.getString("HAIR_TAB_HAIRTYPE"));

		// Create the hair types combo
		this.hairTypesCombo = new Combo(hairsComposite, SWT.READ_ONLY);
		// Combo item text plus the selected gender string is the data key set in
		// createHairsScrolledContainer. For example, an item "Long" with gender "female" looks up
		// "Longfemale".
		this.hairTypesCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Access to the Composite containing the hairs of the
				// selected type and gender
				if (e.widget instanceof Combo) {
					Combo combo = (Combo) e.widget;
					Composite hairsComposite = (Composite) combo.getData(combo.getItem(combo.getSelectionIndex()) + selectedGender.getData("gender"));

					// Set the correct hair buttons to the scrolled composite
					changeHairButtonsComposite(hairsComposite);
				}
			}
		});
		
		// Create Scrolled composite with all hair buttons inside
		this.createHairsScrolledContainer();
	}
	
	
	/**
	 * Creates the hairs scrolled container, that wraps
	 * all the hair buttons created below.
	 * 
	 */
	private void createHairsScrolledContainer() {

		// Define scrolled hairsComposite layout data
		GridData gridData = new GridData();
		// Spans all four columns of the upper grid and stretches in both directions.
		gridData.horizontalSpan = 4;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalIndent = 2;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;

		GridData scrolledContainerGridData = new GridData();
		scrolledContainerGridData.horizontalAlignment = GridData.CENTER;
		scrolledContainerGridData.grabExcessHorizontalSpace = true;

		this.scrolledComposite = new ScrolledComposite(this.hairsComposite, SWT.BORDER | SWT.V_SCROLL);
		// Keeps the vertical bar visible even when one composite's buttons fit without scrolling.
		this.scrolledComposite.setAlwaysShowScrollBars(true);
		this.scrolledComposite.setLayoutData(gridData);
		// One arrow step scrolls one button row, and a page step scrolls three rows.
		this.scrolledComposite.getVerticalBar().setIncrement(HAIR_BUTTON_HEIGHT);
		this.scrolledComposite.getVerticalBar().setPageIncrement(3 * HAIR_BUTTON_HEIGHT);
		this.scrolledComposite.setExpandVertical(true);
		this.scrolledComposite.setExpandHorizontal(true);

		// Create the scrolled composite container
		// to set into the scrolled composite
		this.scrolledCompositeContainer = new Composite(this.scrolledComposite, SWT.NONE);
		this.scrolledCompositeContainer.setLayoutData(scrolledContainerGridData);
		this.scrolledCompositeContainer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		// Set the scrolled composite content
		this.scrolledComposite.setContent(this.scrolledCompositeContainer);

		// Create the grid layout for the scrolled container
		GridLayout gridLayout = new GridLayout();
		// Three hair buttons per row. This one GridLayout instance is set on every type composite
		// below.
		gridLayout.numColumns = 3;

		// Create main hair button GridData (all buttons have the same dimensions)
		GridData hairButtonGridData = new GridData();
		// One GridData instance shared by every hair button.
		hairButtonGridData.widthHint = HAIR_BUTTON_WIDTH;
		hairButtonGridData.heightHint = HAIR_BUTTON_HEIGHT;

		// Create the main hair button listener to be used in all hair buttons
		MouseAdapter hairButtonListener = new MouseAdapter() {

			// Runs on press, before mouseUp changes the selected button, images and colors. It
			// brings the pressed button fully into view and asks the container for a history step.
			public void mouseDown(MouseEvent e) {

				// Give the focus to the tab composite container
				// to deactivate any editable combo on the screen
				setFocus();

				Control hairButton = (Control) e.widget;

				adjustScrollPosition(hairButton);

				// Create a new history step
				tabsContainer.createHistoryStep();
			}

			// Also fired synthetically by setCurrentState with event.widget set, so it relies only
			// on e.widget. It swaps the selection, fills in default color choices, loads the
			// button's three images and redraws.
			public void mouseUp(MouseEvent e) {

				if (selectedHairButton != null) {
					selectedHairButton.setSelected(false);
				}

				selectedHairButton = (HairButton) e.widget;

				// Index -1 means nothing is selected. Index 0 is the first hair color.
				if (hairColorChooserButton.getSelectionIndex() == -1) {
					hairColorChooserButton.select(0);
				}

				// In the highlights list, index 0 is the item without color data.
				if (highlightsColorChooserButton.getSelectionIndex() == -1) {
					highlightsColorChooserButton.select(0);
				}

				// Images come in a fixed order: hair, highlights, shadow.
				BufferedImage[] images = ((HairButton) e.widget).getImages(hairStyleHandler, parser);

				originalHairImage = images[0];
				originalHighlitesImage = images[1];
				originalShadowImage = images[2];

				selectedHairButton.setSelected(true);
				// Color and size widgets stay disabled until a hair style is picked.
				setBottomCompositeEnabled(true);

				redrawHairTabImage();
			}
		};

		// Create one composite for each hair type listed in COMBO_ITEMS_ORDERED,
		// for both male and female gender
		for (int i = 0; i < this.messages.getString("COMBO_ITEMS_ORDERED").split(",").length; i++) {

			String hairType = this.messages.getString("COMBO_ITEMS_ORDERED").split(",")[i].trim();

			// Add the hair type to the combo
			this.hairTypesCombo.add(this.messages.getString(hairType));

			// Male hair composite creation
			Composite maleHairsComposite = new Composite(this.scrolledCompositeContainer, SWT.NONE);
			maleHairsComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			maleHairsComposite.setLayout(gridLayout);
			maleHairsComposite.setData("gender", maleColorButton.getData("gender"));
			// Stores the combo index just added, so setCurrentState can reselect the hair type
			// from a button's parent composite.
			maleHairsComposite.setData("comboIndex", hairTypesCombo.getItemCount() - 1);
			// Hidden until changeHairButtonsComposite shows it.
			maleHairsComposite.setVisible(false);

			// Female hair composite creation
			Composite femaleHairsComposite = new Composite(this.scrolledCompositeContainer, SWT.NONE);
			femaleHairsComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			femaleHairsComposite.setLayout(gridLayout);
			femaleHairsComposite.setData("gender", femaleColorButton.getData("gender"));
			femaleHairsComposite.setData("comboIndex", hairTypesCombo.getItemCount() - 1);
			femaleHairsComposite.setVisible(false);

			// Keys are "translated type + gender". If two types share a translation, the later
			// composites replace the earlier ones in the map.
			this.hairTypesCombo.setData(this.messages.getString(hairType) + maleColorButton.getData("gender"), maleHairsComposite);
			this.hairTypesCombo.setData(this.messages.getString(hairType) + femaleColorButton.getData("gender"), femaleHairsComposite);
		}

		// Spawn all hair buttons into their gender-aware
		// Composites
		for (HairStyleData hairStyle : Loader.hairThumbnail) {
			// Uses the same key scheme, so a style whose translated type and gender string match a
			// registered entry lands in that composite.
			Composite hairTypeComposite = (Composite) this.hairTypesCombo.getData(this.messages.getString(hairStyle.getHairType())
					+ hairStyle.getGender());

			HairButton hairsButton = new HairButton(hairTypeComposite, SWT.NONE);
			hairsButton.setBackgroundImage(hairStyle.getThumbnail());
			// The XML file is read later, when the button is released, by getImages.
			hairsButton.setAssociatedXML(hairStyle.getHairStyleFile());
			hairsButton.setLayoutData(hairButtonGridData);
			hairsButton.setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_HAND));
			hairsButton.addMouseListener(hairButtonListener);

			hairsButton.setToolTipText(hairStyle.getHairStyleName());
		}

		// Select the default hair type and show
		// the hair buttons according to that
		this.hairTypesCombo.select(getDefaultHairType());

		// Programmatic select does not notify listeners, so a Selection event is fired by hand to
		// show the default type's composite.
		Event event = new Event();
		event.widget = this.hairTypesCombo;

		this.hairTypesCombo.notifyListeners(SWT.Selection, event);
	}
	
	
	/**
	 * Adjust visible area of the scroll composite.
	 * 
	 * @param hairButton hair button widget
	 */
	private void adjustScrollPosition(Control hairButton) {

		// e.widget as Button
		Rectangle itemBounds = hairButton.getBounds();
		// Pads the button 5 pixels above and below, so the scroll leaves a small margin.
		itemBounds.height += 10;
		itemBounds.y -= 5;

		// Get the scrolled composite visible area
		Rectangle clientArea = this.scrolledComposite.getClientArea();

		// Get the origin of the scrolled composite
		org.eclipse.swt.graphics.Point origin = this.scrolledComposite.getOrigin();

		// If the button starts left of or above the view, the origin moves to its start. If it
		// ends beyond the view, the origin moves so its far edge meets the view edge. Values are
		// clamped at 0. For example, bounds y=155, height 85, view height 200 and origin 0 give
		// 0+200 < 240, so origin.y becomes 40.
		if (origin.x > itemBounds.x)
			origin.x = Math.max(0, itemBounds.x);
		if (origin.y > itemBounds.y)
			origin.y = Math.max(0, itemBounds.y);
		if (origin.x + clientArea.width < itemBounds.x + itemBounds.width)
			origin.x = Math.max(0, itemBounds.x + itemBounds.width - clientArea.width);
		if (origin.y + clientArea.height < itemBounds.y + itemBounds.height)
			origin.y = Math.max(0, itemBounds.y + itemBounds.height - clientArea.height);
		this.scrolledComposite.setOrigin(origin);

	}
	

	/**
	 * Composes the colored hair image, scales it and redraws the image area.
	 */
	private void redrawHairTabImage() {

		// Draw new hairColorized image
		if (selectedHairColor != null) {

			// The hair color's blending mode is also used for the highlights.
			java.awt.Composite curComposite = Loader.getCompositeFor(selectedHairColor.getBlendingMode());

			// Canvas sized to the hair image. Shadow and highlights are drawn at 0,0 on the same
			// canvas.
			this.finalImage = new BufferedImage(originalHairImage.getWidth(), originalHairImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2D = this.finalImage.createGraphics();

			// Draw the shadow first
			g2D.drawImage(originalShadowImage, 0, 0, null);

			// Draw hairs
			g2D.drawImage(ImageUtils.applyBlending(originalHairImage, curComposite, selectedHairColor.getRed(), selectedHairColor
					.getGreen(), selectedHairColor.getBlue()), 0, 0, null);

			// Draw highlights
			if (selectedHighlightsColor != null) {

				g2D.drawImage(ImageUtils.applyBlending(originalHighlitesImage, curComposite, selectedHighlightsColor.getRed(),
						selectedHighlightsColor.getGreen(), selectedHighlightsColor.getBlue()), 0, 0, null);
			}

			g2D.dispose();
		}

		if (this.finalImage != null) {

			// Apply hair size transformation
			double scaleX = this.sizeScale.getSelection() / 50.0;
			double scaleY = this.sizeScale.getSelection() / 50.0;
			AffineTransform transform = new AffineTransform();
			transform.scale(scaleX, scaleY);

			AffineTransformOp finalImageTransformOp = null;
			if (this.doQualityScale) {
				finalImageTransformOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
			} else {
				finalImageTransformOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			}

			// A null destination makes filter return a new image, which replaces finalImage.
			this.finalImage = finalImageTransformOp.filter(this.finalImage, null);
		}

		// Redraw the hair tab image (not upper/bottom composite of this class)
		if (this.imageAreaRedrawAllowed) {
			tabsContainer.redrawImageArea(thisHairTab);
		}
	}
	

	/**
	 * Enables or disables the color and size widgets.
	 * 
	 * @param enabled
	 */
	private void setBottomCompositeEnabled(boolean enabled) {

		// Set the enable state
		this.labelSizeScale.setEnabled(enabled);
		// Hair color, highlights color and size widgets are switched together: on when a hair
		// style is picked, off in clear.
		this.sizeScale.setEnabled(enabled);
		this.labelHairColor.setEnabled(enabled);
		this.hairColorChooserButton.setEnabled(enabled);
		this.labelHighlightsColor.setEnabled(enabled);
		this.highlightsColorChooserButton.setEnabled(enabled);

	}
	

	/**
	 * Shows the given hair buttons composite and hides the others.
	 * 
	 * @param hairsComposite
	 */
	private void changeHairButtonsComposite(Composite hairsComposite) {

		// Hide all scrolled container children first
		Control[] children = this.scrolledCompositeContainer.getChildren();
		// Hides every type and gender composite before showing one.
		for (Control child : children) {
			child.setVisible(false);
		}

		// Set the minimum size so that the scrollbars will ALWAYS show up
		this.scrolledComposite.setMinSize(0, hairsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		// The minimum height comes from the composite's preferred size so the scrolled area can
		// reach its last row. A minimum width of 0 leaves the width to expand with the view. The
		// origin is then reset so the new list starts at the top.
		hairsComposite.setVisible(true);
		hairsComposite.pack();

		// Reset the vertical slider offset (if any)
		this.scrolledComposite.getVerticalBar().setSelection(0);
		// Reset the origin to the scrolled composite top-left
		this.scrolledComposite.setOrigin(0, 0);
	}
	

	// Returns the combo index of the default hair type, or -1 if not found
	private int getDefaultHairType() {

		// Two lookups: HAIR_DEFAULT_SELECTED_TYPE names a message key, and that key's translation
		// is compared with the combo item texts.
		String defaultHairType = this.messages.getString(this.messages.getString("HAIR_DEFAULT_SELECTED_TYPE"));

		for (int i = 0; i < this.hairTypesCombo.getItems().length; i++) {
			if (this.hairTypesCombo.getItems()[i].equals(defaultHairType)) {
				return i;
			}
		}

		// -1 is returned when no combo item matches the translated default.
		return -1;
	}
	

	/**
	 * Lays out a two-column grid. A separator spans both columns, then come label and chooser rows
	 * for hair and highlights colors, a label and scale row for size, and a closing separator.
	 * Every control starts disabled.
	 */
	public void createBottomComposite() {

		// Define separator data
		GridData gridDataSeparatorUp = new GridData();
		gridDataSeparatorUp.grabExcessHorizontalSpace = true;
		gridDataSeparatorUp.horizontalSpan = 2;
		gridDataSeparatorUp.horizontalAlignment = SWT.FILL;

		GridData gridDataSeparatorDown = new GridData();
		gridDataSeparatorDown.horizontalAlignment = SWT.FILL;
		gridDataSeparatorDown.horizontalSpan = 2;
		gridDataSeparatorDown.grabExcessHorizontalSpace = true;

		// Define Scale data
		GridData gridDataScale = new GridData();
		gridDataScale.grabExcessHorizontalSpace = true;
		gridDataScale.horizontalAlignment = SWT.FILL;
		
		// Define other lower composite stuffs data
		GridData gridDataCombo = new GridData();
		gridDataCombo.verticalAlignment = GridData.END;
		gridDataCombo.grabExcessHorizontalSpace = true;
		gridDataCombo.horizontalAlignment = SWT.FILL;

		GridLayout gridLayoutMainComposite = new GridLayout();
		gridLayoutMainComposite.numColumns = 2;

		// Composite that holds all other "attributes" widget
		this.bottomComposite = new Composite(this.mainComposite, SWT.NONE);
		this.bottomComposite.setLayout(gridLayoutMainComposite);
		this.bottomComposite.setLayoutData(gridDataCombo);

		// First separator area used to decouple the upper
		// area from the COLOR/SIZE attributes
		this.labelSeparatorUp = new Label(this.bottomComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		this.labelSeparatorUp.setLayoutData(gridDataSeparatorUp);

		// Create the label for color combo and button
		this.labelHairColor = new Label(this.bottomComposite, SWT.HORIZONTAL);
		this.labelHairColor.setText(this.messages.getString("HAIR_TAB_HAIRCOLOR"));
		this.labelHairColor.setEnabled(false);

		this.createHairColorChooserButton();
		this.hairColorChooserButton.setEnabled(false);

		this.labelHighlightsColor = new Label(this.bottomComposite, SWT.HORIZONTAL);
		this.labelHighlightsColor.setText(this.messages.getString("HAIR_TAB_HIGHLITESCOLOR"));
		this.labelHighlightsColor.setEnabled(false);

		this.createHighlightsColorChooserButton();
		this.highlightsColorChooserButton.setEnabled(false);

		//Create the label for size scale
		this.labelSizeScale = new Label(this.bottomComposite, SWT.NONE);
		this.labelSizeScale.setText(this.messages.getString("HAIR_TAB_HAIRSIZE"));
		this.labelSizeScale.setEnabled(false);
		
		// Define the size scale bar e setting
		this.sizeScale = new Scale(this.bottomComposite, SWT.NONE);
		// Selection 50 is set while the default range still contains it. The range then becomes 46
		// to 54, with 50 meaning unscaled.
		this.sizeScale.setSelection(50);
		this.sizeScale.setMinimum(46);
		this.sizeScale.setMaximum(54);
		this.sizeScale.setToolTipText("100 %");
		this.sizeScale.setLayoutData(gridDataScale);
		this.sizeScale.setEnabled(false);
		
		// Bottom right separator
		this.labelSeparatorDown = new Label(this.bottomComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		this.labelSeparatorDown.setLayoutData(gridDataSeparatorDown);
		
		//Listeners
		this.sizeScale.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent evt) {

				// Check for the correct event caller
				if (evt.widget instanceof Scale) {
					Scale scale = (Scale) evt.widget;
					// Tooltip text is the applied size, selection * 2, followed by " %". For example,
					// 52 shows "104 %".
					scale.setToolTipText((scale.getSelection() * 2) + " %");	
					
					redrawHairTabImage();
				}
			}
		});
	
		
		this.sizeScale.addMouseListener(new MouseAdapter() {
			

			// Press records a history step and switches to fast scaling for the redraws fired
			// while the thumb moves.
			public void mouseDown(MouseEvent e) {
				tabsContainer.createHistoryStep();
				
				doQualityScale = false;
			}
				
			// Release redraws once more with bicubic scaling.
			public void mouseUp(MouseEvent e) {
				doQualityScale = true;
				
				redrawHairTabImage();
			}
		});
		
	}

	private void createHairColorChooserButton() {

		int[] tableBounds = new int[] { 67, 200 };

		// Create Color Chooser Button layout data
		GridData gridDataColorChooserButton = new GridData();
		gridDataColorChooserButton.grabExcessHorizontalSpace = true;
		gridDataColorChooserButton.horizontalAlignment = SWT.FILL;

		this.hairColorChooserButton = new ColorChooserButton(bottomComposite, tableBounds);
		this.hairColorChooserButton.setLayoutData(gridDataColorChooserButton);

		// Each item's data is a HairColorData. Selecting an item stores it and recomposes the
		// image.
		this.hairColorChooserButton.addTableSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedHairColor = (HairColorData) ((TableItem) e.item).getData();
				redrawHairTabImage();
			}
		});
		
		// History step is taken on press, before a table selection changes the color.
		this.hairColorChooserButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				tabsContainer.createHistoryStep();
			}
		});
		
		// One row per loaded color sample. Column 0 shows the sample image and column 1 the
		// translated color name.
		for (HairColoredSample hairColorSample : Loader.hairColorImages) {

			HairColorData curHairColor = hairColorSample.getHairColor();
			TableItem tableItem = this.hairColorChooserButton.addTableItem(SWT.NONE);

			tableItem.setData(curHairColor);
			tableItem.setText(new String[] { "", this.messages.getString(curHairColor.getName()) });
			tableItem.setImage(hairColorSample.getHairColorImage());
		}
	}

	/**
	 * Builds the same list as the hair chooser with an extra first row. Highlight indices are
	 * therefore one higher than the matching hair color indices.
	 */
	private void createHighlightsColorChooserButton() {

		int[] tableBounds = new int[] { 67, 200 };

		// Create Color Chooser Button layout data
		GridData gridDataColorChooserButton = new GridData();
		gridDataColorChooserButton.grabExcessHorizontalSpace = true;
		gridDataColorChooserButton.horizontalAlignment = SWT.FILL;

		this.highlightsColorChooserButton = new ColorChooserButton(bottomComposite, tableBounds);
		this.highlightsColorChooserButton.setLayoutData(gridDataColorChooserButton);

		this.highlightsColorChooserButton.addTableSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedHighlightsColor = (HairColorData) ((TableItem) e.item).getData();
				redrawHairTabImage();
			}
		});
		
		this.highlightsColorChooserButton.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				tabsContainer.createHistoryStep();
			}
		});
		
		// First item: no highlights (no color data)
		TableItem tableItem = this.highlightsColorChooserButton.addTableItem(SWT.NONE);
		// This row has no data, so selecting it sets selectedHighlightsColor to null and the
		// highlights are not drawn.
		tableItem.setText(new String[] { "", this.messages.getString("HAIR_TAB_NOHIGHLITES") });

		for (HairColoredSample hairColorSample : Loader.hairColorImages) {

			HairColorData curHairColor = hairColorSample.getHairColor();
			tableItem = this.highlightsColorChooserButton.addTableItem(SWT.NONE);

			tableItem.setData(curHairColor);
			tableItem.setText(new String[] { "", this.messages.getString(curHairColor.getName()) });
			tableItem.setImage(hairColorSample.getHairColorImage());
		}
	}
	
	
	/**
	 * Returns the layer to its no-hair state. Images are dropped, the button and both colors are
	 * deselected, the bottom widgets are disabled, and gender and hair type return to their
	 * defaults. The offset, the size scale and the image area are left untouched.
	 */
	@Override
	public void clear() {
		
		// Reset image data
		this.originalHighlitesImage = null;
		this.originalHairImage = null;
		this.originalShadowImage = null;
		this.finalImage = null;
		
		// Reset buttons & combos
		if(this.selectedHairButton != null){
			this.selectedHairButton.setSelected(false);
			this.selectedHairButton = null;
		}

		this.selectedHairColor = null;
		this.selectedHighlightsColor = null;
		// Null checks allow the chooser buttons not to exist yet.
		if(this.hairColorChooserButton != null){
			this.hairColorChooserButton.deselect();
		}
		if(this.highlightsColorChooserButton != null){
			this.highlightsColorChooserButton.deselect();
		}

		// Disable lower buttons
		this.setBottomCompositeEnabled(false);

		// Select proper gender and combo item
		this.selectedGender = femaleColorButton;
		// Both buttons are set explicitly because the previous gender may have been male.
		this.femaleColorButton.setSelected(true);
		this.maleColorButton.setSelected(false);
		this.femaleColorButton.redraw();

		// Reset combo and force redraw
		this.hairTypesCombo.select(getDefaultHairType());
		Event event = new Event();
		event.widget = this.hairTypesCombo;
		// Fires Selection by hand so the default type's female composite is shown.
		this.hairTypesCombo.notifyListeners(SWT.Selection, event);
	}


	/**
	 * Draws finalImage centred on the resized image area, then shifted by the drag offset. For
	 * example, a 500-pixel-wide image on a 400-pixel area gives x=50, so it is drawn at offset.x -
	 * 50.
	 */
	@Override
	public void drawCurrentLayer(Graphics2D graphics) {

		// Disegno l'immagine se è stata ancora creata altrimenti niente!!
		if (HAIR_VISIBILITY && this.finalImage != null) {

			// Get coordinates to center the image
			int x = (this.finalImage.getWidth() - tabsContainer.RESIZED_IMAGE_WIDTH) / 2;
			int y = (this.finalImage.getHeight() - tabsContainer.RESIZED_IMAGE_HEIGHT) / 2;

			// Set the final image at hairTabImageOffset
			// position (with translation)
			graphics.drawImage(this.finalImage, this.hairTabImageOffset.x - x, this.hairTabImageOffset.y - y, null);
		}
	}
	

	/**
	 * Captures the offset (copied by the HairHistoryStep constructor), the button reference, both
	 * chooser indices and the raw scale value.
	 */
	@Override
	public Object getCurrentState() {

		return new HairHistoryStep(this.hairTabImageOffset, this.selectedHairButton, this.hairColorChooserButton.getSelectionIndex(),
				this.highlightsColorChooserButton.getSelectionIndex(), this.sizeScale.getSelection());
	}

	
	/**
	 * Returns a transparent canvas the size of the resized image area with the layer drawn on it.
	 * It returns null when the layer is hidden or no image is composed.
	 */
	@Override
	public BufferedImage getLayerImage() {

		BufferedImage layerImage = null;

		// Disegno l'immagine se è stata ancora creata altrimenti niente!!
		if (HAIR_VISIBILITY && this.finalImage != null) {
			layerImage = new BufferedImage(tabsContainer.RESIZED_IMAGE_WIDTH, tabsContainer.RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			this.drawCurrentLayer(layerImage.createGraphics());
		}

		return layerImage;
	}

	
	/**
	 * Replays a snapshot with image-area redraws suppressed. When a button is stored, it restores
	 * gender, combo, scale and colors, then fires a mouseUp on the button and shows and scrolls to
	 * it. Otherwise it falls back to clear.
	 */
	@Override
	public void setCurrentState(Object newState) {

		if (newState instanceof HairHistoryStep) {
			HairHistoryStep newHairState = (HairHistoryStep) newState;

			// Set image area redraw to false while updating the GUI state,
			// to avoid useless duplicate image redrawing
			this.imageAreaRedrawAllowed = false;

			if (newHairState.selectedHairButton != null) {

				// Set the image offset for this state
				this.hairTabImageOffset = newHairState.finalImageOffset;

				// Get the gender from the composite data
				String gender = (String) newHairState.selectedHairButton.getParent().getData("gender");

				Event genderEvent = new Event();

				// Select the right gender button
				genderEvent.widget = (gender.equals(this.femaleColorButton.getData("gender"))) ? this.femaleColorButton : this.maleColorButton;

				// Set the gender color button status
				this.selectedGender.setSelected(false);
				this.selectedGender = (ColorButton) genderEvent.widget;
				this.selectedGender.setSelected(true);
				this.selectedGender.redraw();

				// Now select the right hair type combo item
				Integer hairButtonComboIndex = (Integer) newHairState.selectedHairButton.getParent().getData("comboIndex");
				// Programmatic select fires no Selection, so the visible composite is switched
				// later by changeHairButtonsComposite.
				this.hairTypesCombo.select((int) hairButtonComboIndex);

				// Nullify reference to original images
				this.originalHairImage = null;
				this.originalHighlitesImage = null;
				this.originalShadowImage = null;
				
				// Set the appropriate values to the
				// size scale and color chooser buttons
				this.sizeScale.setSelection(newHairState.hairSizeScaleValue);
				this.highlightsColorChooserButton.select(newHairState.highlightsColorChooserIndex);
				this.hairColorChooserButton.select(newHairState.hairColorChooserIndex);

				// Fake a mouse event to select the
				// appropriate hair button
				Event event = new Event();
				event.widget = newHairState.selectedHairButton;

				// Select the correct hair button by sending a mouse up event
				newHairState.selectedHairButton.notifyListeners(SWT.MouseUp, event);

				// Set the correct hair buttons first on the scrolled composite
				this.changeHairButtonsComposite(this.selectedHairButton.getParent());

				// Scroll the composite to show the selected hair button
				adjustScrollPosition(this.selectedHairButton);

			} else {
				
				// No hair selected in this state: reset the layer data and GUI
				this.clear();
			}

			// Allow image area redraws again
			this.imageAreaRedrawAllowed = true;
		}
	}
	

	/**
	 * Shows the hand cursor only when there is an image to drag.
	 */
	private void setHandCursor(java.awt.event.MouseEvent e) {
		if (finalImage != null) {
			e.getComponent().setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
		} else {
			e.getComponent().setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		}
	}
	

	/**
	 * AWT listener created once and reused. A press starts a drag only when an image exists.
	 */
	@Override
	public MouseListener mouseListener() {

		if (mouseListener == null) {

			mouseListener = new MouseListener() {

				public void mouseClicked(java.awt.event.MouseEvent evt) {

				}

				public void mouseExited(java.awt.event.MouseEvent e) {

				}

				public void mouseEntered(java.awt.event.MouseEvent e) {

					// Keeps the move cursor when a drag returns into the component.
					if (mouseIsDragged) {

						e.getComponent().setCursor(new Cursor(java.awt.Cursor.MOVE_CURSOR));

					} else {
						setHandCursor(e);
					}
				}

				public void mousePressed(final java.awt.event.MouseEvent e) {

					if (finalImage == null) {
						return;
					}

					// Create an history step
					tabsContainer.getDisplay().syncExec(new Runnable() {
						public void run() {
							tabsContainer.createHistoryStep();
						}
					});

					// Store the drag start position
					// with mouse cursor values
					startX = e.getX();
					startY = e.getY();

					// Copy, because mouseDragged mutates hairTabImageOffset in place.
					oldImageOffset = new Point(hairTabImageOffset);

					e.getComponent().setCursor(new Cursor(java.awt.Cursor.MOVE_CURSOR));
				}

				// Ends the drag and chooses the cursor from whether an image exists.
				public void mouseReleased(java.awt.event.MouseEvent e) {

					// Drag is finished
					mouseIsDragged = false;

					setHandCursor(e);

				}
			};
		}

		return mouseListener;
	}
	

	/**
	 * Lazily created AWT motion listener that moves the image while dragging.
	 */
	@Override
	public MouseMotionListener mouseMotionListener() {

		if (mouseMotionListener == null) {

			mouseMotionListener = new MouseMotionListener() {

				public void mouseMoved(java.awt.event.MouseEvent e) {

				}

				// The offset is the press-time offset plus the total mouse movement. For example,
				// a press at (100,80) with offset (10,5), dragged to (130,70), gives offset
				// (40,-5).
				public void mouseDragged(java.awt.event.MouseEvent e) {

					if (finalImage == null) {

						return;
					}

					// Drag is started
					mouseIsDragged = true;

					// Set the position of the image according to
					// the mouse cordinates
					hairTabImageOffset.x = (e.getX() - startX) + oldImageOffset.x;
					hairTabImageOffset.y = (e.getY() - startY) + oldImageOffset.y;

					// Update or image area
					if (imageAreaRedrawAllowed) {
						tabsContainer.redrawImageArea(thisHairTab);
					}
				}
			};
		}
		return mouseMotionListener;
	}

	
	
	/**
	 * Sets whether the hair layer is drawn.
	 * 
	 * @param hairIsVisible set hair layer visible on screen
	 */
	public void setHairIsVisible(boolean hairIsVisible){
		// Read by drawCurrentLayer and getLayerImage. It triggers no redraw itself.
		this.HAIR_VISIBILITY = hairIsVisible;
	}
	
	
	/**
	 * Takes no action for this layer.
	 */
	@Override
	public void originalImageChanged() {

	}
	

	/**
	 * Drops the four image references. Unlike clear, it leaves the widgets, the selections and the
	 * offset as they are.
	 */
	@Override
	public void disposeData() {

		// Force a cleanup
		this.finalImage = null;
		this.originalHairImage = null;
		this.originalHighlitesImage = null;
		this.originalShadowImage = null;

	}

}
