/*
 * Provides a lip-coloring tab in which a palette of color buttons and an opacity scale tint a
 * region given by a GeneralPath. The result is a layer image that the owning TabsContainer draws
 * over the original image. Choosing a color builds lipsImage by filling an image of the original's
 * size with that color and clipping it to the path, and the scale sets the AlphaComposite used
 * whenever that image is drawn. Each color click, clear and scale press first asks the container
 * to record a history step, and getCurrentState and setCurrentState capture and restore the
 * selected button and scale position. The imageAreaRedrawAllowed flag, shared by the handlers,
 * suppresses redraws while a state is being restored.
 */
package tabs;

import core.Loader;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Graphics2D;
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

public class LipsTab extends TabContainer {
	/**
	 * Undo snapshot of the selected palette button and the opacity scale position. The constructor
	 * does not keep the given button directly. It scans that button's parent for a ColorButton
	 * child that equals it and stores that child, or null when no button was given or none
	 * matches.
	 */
	private class LipsHistoryStep {
		private final ColorButton selectedColorButton;
		private final int lipsOpacityScaleValue;
		
		public LipsHistoryStep(ColorButton selectedColorButton, int lipsOpacityScaleValue) {
			ColorButton newSelected = null;
			if(selectedColorButton != null) {
				for(Control c : selectedColorButton.getParent().getChildren()) {
					if(c instanceof ColorButton) {
						final ColorButton lselectedNew = (ColorButton) c;
						if(lselectedNew.equals(selectedColorButton)) {
							newSelected = lselectedNew;
							break;
						}
					}
				}
			}
			this.selectedColorButton = newSelected;
			this.lipsOpacityScaleValue = lipsOpacityScaleValue;
		}
	}

	/**
	 * Base alpha for drawing the lips layer. The scale shifts it by up to 0.15 either way, so with
	 * the scale's default 0..100 range the alpha runs from 0.05 at 0, through 0.2 at 50, to 0.35
	 * at 100.
	 */
	private static float ALPHA_COMPOSITE_OPACITY = 0.2f;
	private AlphaComposite currentCompositeOpacity;

	private ResourceBundle messages;
	/**
	 * Palette handed to the color button composite. These colors are created through
	 * Display.getCurrent(), so the tab must be built on the UI thread, and they are disposed
	 * together with the tab.
	 */
	private Color[] colorsList = {
			new Color(Display.getCurrent(), 255, 212, 190),
			new Color(Display.getCurrent(), 253, 200, 146),
			new Color(Display.getCurrent(), 242, 164, 115),
			new Color(Display.getCurrent(), 238, 137, 109),
			new Color(Display.getCurrent(), 235, 123, 62),
			new Color(Display.getCurrent(), 183, 108, 69),
			new Color(Display.getCurrent(), 255, 151, 214),
			new Color(Display.getCurrent(), 246, 132, 158),
			new Color(Display.getCurrent(), 234, 116, 143),
			new Color(Display.getCurrent(), 241, 102, 185),
			new Color(Display.getCurrent(), 245, 53, 167),
			new Color(Display.getCurrent(), 187, 83, 134),
			new Color(Display.getCurrent(), 255, 183, 183),
			new Color(Display.getCurrent(), 255, 158, 158),
			new Color(Display.getCurrent(), 255, 136, 136),
			new Color(Display.getCurrent(), 255, 95, 96),
			new Color(Display.getCurrent(), 239, 92, 125),
			new Color(Display.getCurrent(), 244, 64, 106),
			new Color(Display.getCurrent(), 255, 16, 16),
			new Color(Display.getCurrent(), 234, 13, 13),
			new Color(Display.getCurrent(), 215, 8, 8),
			new Color(Display.getCurrent(), 188, 0, 0),
			new Color(Display.getCurrent(), 154, 0, 0),
			new Color(Display.getCurrent(), 146, 40, 65),
			new Color(Display.getCurrent(), 164, 162, 177),
			new Color(Display.getCurrent(), 154, 121, 111),
			new Color(Display.getCurrent(), 142, 94, 80),
			new Color(Display.getCurrent(), 135, 68, 47),
			new Color(Display.getCurrent(), 103, 47, 30),
			new Color(Display.getCurrent(), 0, 0, 0),
	};
	
	private TabGuiUtility tabGui;
	private Composite mainComposite;
	private ArrayList<ColorButton> coloredButtonList;
	
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	
	// bottom
	private Composite bottomComposite;
	private Label labelSeparatorUp;
	private Label labelSeparatorDown;
	private Scale opacityScale;
	private Label labelOpacityScale;
	private Button clearButton;
	
	// lips's variables
	private BufferedImage lipsImage;
	protected boolean imageAreaRedrawAllowed; // for control when change state from oldHistory

	/**
	 * Lets the anonymous listeners pass this tab to redrawImageArea, since inside them this would
	 * name the listener.
	 */
	private LipsTab thisLipsTab = this;

	/**
	 * Region the tint fills. It stays null until the container supplies one through setLipsPath,
	 * and is reset to null when the original image changes.
	 */
	private GeneralPath lipsGeneralPath;

	/**
	 * Order matters here: the color buttons must exist before extendColorButtonsBehavior walks
	 * coloredButtonList. The initial composite at the base alpha matches the scale's starting
	 * selection of 50.
	 */
	public LipsTab(TabsContainer parent, int style, int tabLayerPosition) {
		super(parent, style, tabLayerPosition);
		
		messages = Loader.getMessages();
		
		super.setTabImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + "tab_icon_lips.png"));
		super.setTabToolTipText(messages.getString("LIPS_TAB_TOOLTIP"));

		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				for (Color c : colorsList) {
					c.dispose();
				}
				clearButton.getImage().dispose();
			}
		});
		
		imageAreaRedrawAllowed = true;
		
		tabGui = new TabGuiUtility(this);
		mainComposite = this;
		tabGui.createUpperComposite(super.getTabToolTipText());

		coloredButtonList = tabGui.createColorButtonsComposite(colorsList);

		tabGui.setSelectedColorButton(null);

		// bottom
		createBottomComposite();
		
		// lips's variables
		currentCompositeOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA_COMPOSITE_OPACITY);
		
		extendColorButtonsBehavior();
	}

	/**
	 * Lays out a two-column panel pinned to the bottom of the tab through END alignment and
	 * grabbed vertical space. The separators and the clear button span both columns, while the
	 * opacity label and the scale share one row.
	 */
	public void createBottomComposite() {
		GridData clearButtonData = new GridData();
		clearButtonData.grabExcessHorizontalSpace = true;
		clearButtonData.horizontalSpan = 2;
		clearButtonData.horizontalAlignment = SWT.FILL;

		GridData labelSeparatorUpData = new GridData();
		labelSeparatorUpData.grabExcessHorizontalSpace = true;
		labelSeparatorUpData.horizontalSpan = 2;
		labelSeparatorUpData.horizontalAlignment = SWT.FILL;
		
		GridData labelSeparatorDownData = new GridData();
		labelSeparatorDownData.horizontalAlignment = SWT.FILL;
		labelSeparatorDownData.horizontalSpan = 2;
		labelSeparatorDownData.grabExcessHorizontalSpace = true;

		GridData opacityScaleData = new GridData();
		opacityScaleData.grabExcessHorizontalSpace = true;
		opacityScaleData.horizontalAlignment = SWT.FILL;

		GridData groupData = new GridData();
		groupData.verticalAlignment = GridData.END;
		groupData.grabExcessHorizontalSpace = true;
		groupData.horizontalAlignment = SWT.FILL;
		groupData.grabExcessVerticalSpace = true;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;

		bottomComposite = new Composite(mainComposite, SWT.NONE);
		bottomComposite.setLayout(gridLayout);
		bottomComposite.setLayoutData(groupData);

		labelSeparatorUp = new Label(bottomComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparatorUp.setLayoutData(labelSeparatorUpData);
		
		clearButton = new Button(bottomComposite, SWT.NONE);
		clearButton.setText(messages.getString("LIPS_TAB_CLEAR"));
		clearButton.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLEAR, StockIcon.SIZE_MENU, true)));
		clearButton.setLayoutData(clearButtonData);
		
		labelOpacityScale = new Label(bottomComposite, SWT.NONE);
		labelOpacityScale.setText(messages.getString("LIPS_TAB_OPACITY"));
		
		opacityScale = new Scale(bottomComposite, SWT.NONE);
		opacityScale.setSelection(50);
		opacityScale.setLayoutData(opacityScaleData);

		labelSeparatorDown = new Label(bottomComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		labelSeparatorDown.setLayoutData(labelSeparatorDownData);

		clearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (event.widget instanceof Button) {
					// Clearing acts only when both a path and a color are set. The history step is
					// recorded before clearImageArea, so the cleared tint can be restored.
					if (lipsGeneralPath != null) {
						if(tabGui.getSelectedButton() != null) {
							tabsContainer.createHistoryStep();
							
							clearImageArea();
							
							if(imageAreaRedrawAllowed) {
								tabsContainer.redrawImageArea(thisLipsTab);
							}
						}
					}
				}
			}
		});

		opacityScale.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Maps the selection to an offset of -0.15..+0.15 around the base alpha; for
				// example, 80 of 100 gives 0.8*0.3-0.15 = 0.09, so the alpha is 0.29.
				// setCurrentState repeats this formula, so both places must change together.
				double max = 0.3;
				double opacity = (((float) opacityScale.getSelection()) / (float) opacityScale.getMaximum()) * max - max/2;
				currentCompositeOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)  (ALPHA_COMPOSITE_OPACITY+opacity));

				if(imageAreaRedrawAllowed) {
					tabsContainer.redrawImageArea(thisLipsTab);
				}
			}
		});
		// History is recorded on mouse press, before dragging changes the selection, so the
		// previous opacity is what gets saved.
		opacityScale.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
				tabsContainer.createHistoryStep();
			}
		});
	}
	
	/**
	 * Press records history while the old selection still holds, and release builds the tint from
	 * the newly selected color.
	 */
	private void extendColorButtonsBehavior() {
		for(ColorButton cb : coloredButtonList) {
			cb.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent me) {
					tabsContainer.createHistoryStep();
				}
				public void mouseUp(MouseEvent me) {
					// Without a path, the container is asked to provide one before the image is
					// built. createLipsImage still leaves lipsImage null if no path results.
					if(!hasLipsPath())
						tabsContainer.setLipsPath();
					
					createLipsImage();

					if(imageAreaRedrawAllowed) {
						tabsContainer.redrawImageArea(thisLipsTab);
					}
				}
			});
		}
	}
	
	/**
	 * Drops the tint and deselects the color, but keeps the path so a later color choice reuses
	 * it.
	 */
	private void clearImageArea() {
		lipsImage = null;
		tabGui.setSelectedColorButton(null);
	}
	
	/**
	 * Always discards the old image first, so a missing path or color leaves no tint. Otherwise it
	 * fills an opaque RGB image the size of the original with the current color and passes it with
	 * the path to ImageUtils.createSoftClipping, whose result becomes the layer. Opacity is not
	 * baked in here; it is applied at draw time.
	 */
	private void createLipsImage() {
		lipsImage = null;
		if (lipsGeneralPath != null && tabGui.getSelectedButton() != null) {
			lipsImage = new BufferedImage(tabsContainer.getOriginalImage().getWidth(), tabsContainer.getOriginalImage().getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = lipsImage.createGraphics();
			g2d.setColor(tabGui.getCurrentColor());
			g2d.fillRect(0, 0, lipsImage.getWidth(), lipsImage.getHeight());
			g2d.dispose();
			
			lipsImage = ImageUtils.createSoftClipping(lipsImage, lipsGeneralPath);
		}
	}
	
	/**
	 * A null path is ignored and any previous path is kept. Otherwise the tint is rebuilt for the
	 * current color and redrawn, unless a state restore is in progress.
	 */
	public void setLipsPath(GeneralPath lipsGeneralPath) {
		if(lipsGeneralPath == null) {
			return;
		}
		
		this.lipsGeneralPath = lipsGeneralPath;
		
		createLipsImage();

		if(imageAreaRedrawAllowed) {
			tabsContainer.redrawImageArea(thisLipsTab);
		}
	}
	
	public boolean hasLipsPath() {
		return lipsGeneralPath != null;
	}

	/**
	 * Returns null when no tint exists. Otherwise it renders the tint at the current opacity onto
	 * a new ARGB image of the original's size, so the alpha lives in the returned image rather
	 * than in lipsImage.
	 */
	public BufferedImage getLayerImage() {
		BufferedImage image = null;
		if(lipsImage != null) {
			image = new BufferedImage(tabsContainer.getOriginalImage().getWidth(), tabsContainer.getOriginalImage().getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = image.createGraphics();
			drawLipsImage(g2d);
			g2d.dispose();
		}
		return image;
	}

	private void drawLipsImage(Graphics2D g2d) {
		// Saves and restores the caller's composite so later drawing on the same Graphics2D is not
		// faded.
		java.awt.Composite old = g2d.getComposite();
		g2d.setComposite(currentCompositeOpacity);
		g2d.drawImage(lipsImage, 0, 0, null);
		g2d.setComposite(old);
	}

	public void drawCurrentLayer(Graphics2D g2d) {
		drawLipsImage(g2d);
	}

	public void clear() {
		clearImageArea();
	}
	
	/**
	 * Only the button and the scale position are captured; the tint image is rebuilt from them on
	 * restore.
	 */
	public Object getCurrentState() {
		return new LipsHistoryStep(tabGui.getSelectedButton(), opacityScale.getSelection());
	}
	
	/**
	 * States of any other type are ignored. Redraw is switched off while the button and scale are
	 * set, so nothing triggered meanwhile repaints a half-restored state; this method itself does
	 * not redraw.
	 */
	public void setCurrentState(Object newHistory) {
		if(newHistory instanceof LipsHistoryStep) {
			final LipsHistoryStep lhs = (LipsHistoryStep) newHistory;
			
			imageAreaRedrawAllowed = false;
			
			tabGui.setSelectedColorButton(lhs.selectedColorButton);
			opacityScale.setSelection(lhs.lipsOpacityScaleValue);
			double max = 0.3;
			double opacity = (((float) opacityScale.getSelection()) / (float) opacityScale.getMaximum()) * max - max/2;
			currentCompositeOpacity = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)  (ALPHA_COMPOSITE_OPACITY+opacity));
			createLipsImage();
			
			imageAreaRedrawAllowed = true;
		}
	}

	/**
	 * Created once and then reused. The tab takes no input from the image area and only resets the
	 * cursor to the default when the pointer enters.
	 */
	public MouseListener mouseListener() {
		if(mouseListener == null) {
			mouseListener = new MouseListener() {
				public void mouseClicked(java.awt.event.MouseEvent arg0) {
				}
				public void mouseEntered(java.awt.event.MouseEvent arg0) {
					arg0.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
				public void mouseExited(java.awt.event.MouseEvent arg0) {
				}
				public void mousePressed(java.awt.event.MouseEvent arg0) {
				}
				public void mouseReleased(java.awt.event.MouseEvent arg0) {
				}
			};
		}
		return mouseListener;
	}

	/**
	 * Lazily created no-op listener, since the tab ignores pointer motion over the image area.
	 */
	public MouseMotionListener mouseMotionListener() {
		if(mouseMotionListener == null) {
			mouseMotionListener = new MouseMotionListener() {
				public void mouseDragged(java.awt.event.MouseEvent e) {
				}
				public void mouseMoved(java.awt.event.MouseEvent e) {
				}
			};
		}
		return mouseMotionListener;
	}

	/**
	 * Drops only the path, so the next color button release asks the container for a new one.
	 * lipsImage stays until it is next rebuilt or cleared.
	 */
	public void originalImageChanged() {
		this.lipsGeneralPath = null;
	}
	
	/**
	 * Called from TabContainer.dispose after the widget is gone, and releases the tint image.
	 */
	public void disposeData() {
		this.lipsImage = null;
	}
}
