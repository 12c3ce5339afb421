/*
 * Lets the user draw freehand strokes in a wide palette of colours onto an overlay layer that a
 * ScribbleUtility owns and renders. Construction loads the icon and localized tooltip, and
 * initialize then lays out the upper, palette and bottom areas with TabGuiUtility. The palette
 * buttons and the stroke and alpha scales each rebuild one drawing setting and hand it to
 * scribble. Mouse presses, drags and releases from the AWT image canvas go to scribble followed by
 * a repaint, and each press first saves a history step through the SWT display. The clear, draw,
 * state and layer-image calls simply forward to scribble.
 */
package tabs;

import core.Loader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class FreeDrawTab extends TabContainer {

	/**
	 * Starting opacity; slider changes keep it within 0.15 of this value, which is 0.05 to 0.35.
	 */
	private static float ALPHA_COMPOSITE_OPACITY = 0.2f;
	/**
	 * Starting stroke width; the stroke scale keeps it within 5 of this value, which for 10 is a
	 * range of 5 to 15.
	 */
	private float STROKE_SIZE = 10;

	private ResourceBundle messages;

	/**
	 * The colours are created from the current SWT Display when the instance is built and are
	 * passed to createColorButtonsComposite to make one button for each.
	 */
	private Color[] colorsList = new Color[] { new Color(Display.getCurrent(), 236, 229, 236), new Color(Display.getCurrent(), 206, 233, 240),
			new Color(Display.getCurrent(), 147, 219, 237), new Color(Display.getCurrent(), 80, 192, 220),
			new Color(Display.getCurrent(), 53, 154, 179), new Color(Display.getCurrent(), 23, 109, 130),
			new Color(Display.getCurrent(), 229, 201, 187), new Color(Display.getCurrent(), 203, 169, 152),
			new Color(Display.getCurrent(), 189, 137, 111), new Color(Display.getCurrent(), 166, 104, 73),
			new Color(Display.getCurrent(), 140, 79, 49), new Color(Display.getCurrent(), 114, 50, 18),
			new Color(Display.getCurrent(), 250, 193, 210), new Color(Display.getCurrent(), 231, 169, 184),
			new Color(Display.getCurrent(), 219, 153, 167), new Color(Display.getCurrent(), 196, 119, 135),
			new Color(Display.getCurrent(), 191, 71, 96), new Color(Display.getCurrent(), 159, 67, 92),
			new Color(Display.getCurrent(), 238, 205, 226), new Color(Display.getCurrent(), 217, 182, 214),
			new Color(Display.getCurrent(), 196, 144, 192), new Color(Display.getCurrent(), 193, 103, 186),
			new Color(Display.getCurrent(), 169, 70, 161), new Color(Display.getCurrent(), 129, 79, 104),
			new Color(Display.getCurrent(), 247, 185, 196), new Color(Display.getCurrent(), 239, 152, 152),
			new Color(Display.getCurrent(), 229, 123, 123), new Color(Display.getCurrent(), 207, 82, 94),
			new Color(Display.getCurrent(), 196, 55, 68), new Color(Display.getCurrent(), 167, 32, 46),
			new Color(Display.getCurrent(), 255, 190, 172), new Color(Display.getCurrent(), 239, 153, 130),
			new Color(Display.getCurrent(), 228, 120, 91), new Color(Display.getCurrent(), 213, 102, 73),
			new Color(Display.getCurrent(), 201, 96, 68), new Color(Display.getCurrent(), 179, 87, 62),
			new Color(Display.getCurrent(), 241, 209, 158), new Color(Display.getCurrent(), 231, 196, 141),
			new Color(Display.getCurrent(), 236, 185, 104), new Color(Display.getCurrent(), 234, 160, 44),
			new Color(Display.getCurrent(), 222, 145, 24), new Color(Display.getCurrent(), 200, 129, 19),
			new Color(Display.getCurrent(), 194, 241, 159), new Color(Display.getCurrent(), 160, 224, 115),
			new Color(Display.getCurrent(), 109, 181, 56), new Color(Display.getCurrent(), 62, 124, 17),
			new Color(Display.getCurrent(), 41, 90, 5), new Color(Display.getCurrent(), 47, 66, 37),
			new Color(Display.getCurrent(), 212, 212, 212), new Color(Display.getCurrent(), 184, 184, 184),
			new Color(Display.getCurrent(), 159, 157, 158), new Color(Display.getCurrent(), 114, 114, 114),
			new Color(Display.getCurrent(), 77, 77, 77), new Color(Display.getCurrent(), 0, 0, 0) };

	private ScribbleUtility scribble = null;
	private TabGuiUtility tabGui = null;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private ArrayList<ColorButton> coloredButtonList;
	/**
	 * This reference to the tab is used by the anonymous listeners, where this would mean the
	 * listener object rather than the tab.
	 */
	private TabContainer thisFreeDrawTab = this;

	public FreeDrawTab(final TabsContainer tabsContainer, final int style, final int index) {
		super(tabsContainer, style, index);
		messages = Loader.getMessages();
		super.setTabImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + "tab_icon_freedraw.png"));
		super.setTabToolTipText(messages.getString("FREEDRAW_TAB_TOOLTIP"));
		// The tooltip text must already be set here, because initialize hands getTabToolTipText()
		// to createUpperComposite.
		this.initialize();

		// Native SWT colour handles are released when the tab widget is disposed; this does not
		// touch scribble, which disposeData handles.
		this.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(final DisposeEvent evt) {
				for (final Color c : colorsList)
					c.dispose();
			}

		});
	}

	private void initialize() {
		tabGui = new TabGuiUtility(this);
		// Creates the layer with the container's resized image width and height.
		scribble = new ScribbleUtility(tabsContainer.RESIZED_IMAGE_WIDTH, tabsContainer.RESIZED_IMAGE_HEIGHT);

		tabGui.createUpperComposite(super.getTabToolTipText());
		coloredButtonList = tabGui.createColorButtonsComposite(colorsList);

		tabGui.createBottomComposite();

		// Gives scribble its starting colour, a round-capped stroke of STROKE_SIZE, and the base
		// composite, so that drawing works before any control is used.
		scribble.setCurrentColor(tabGui.getCurrentColor());
		scribble.setStroke(new BasicStroke(STROKE_SIZE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		scribble.setAlphaOpacity(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.ALPHA_COMPOSITE_OPACITY));

		// Each palette button gets its own listener, and all of them push tabGui's current colour
		// into scribble on mouse-up.
		for (final ColorButton colBtn : coloredButtonList)
			colBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(final MouseEvent e) {
					setCurrentColor(tabGui.getCurrentColor());
				}
			});

		tabGui.getStrokeScale().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Computes width as STROKE_SIZE + (selection / maximum) * 10 - 5. For example,
				// with a maximum of 100 and a selection of 25, this gives 10 + 2.5 - 5 = 7.5. The
				// float casts avoid integer division of selection by maximum.
				final double newThickness = STROKE_SIZE + ((float) tabGui.getStrokeScale().getSelection() / (float) tabGui.getStrokeScale().getMaximum() * 10
						- (10 / 2.0d));
				setStroke(new BasicStroke((float) newThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			}
		});

		tabGui.getAlphaScale().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Computes opacity as 0.2 + (selection / maximum) * 0.3 - 0.15. For example, with
				// a maximum of 100 and a selection of 80, this gives 0.2 + 0.24 - 0.15 = 0.29.
				// Only the AlphaComposite object is replaced; the colour and stroke stay as they
				// are.
				final double newOpacity = ALPHA_COMPOSITE_OPACITY + ((float) tabGui.getAlphaScale().getSelection() / (float) tabGui.getAlphaScale().getMaximum()
						* 0.3d - ((0.3d) / 2.0d));
				setAlphaOpacity(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) newOpacity));
			}
		});
	}

	private void setCurrentColor(final java.awt.Color color) {
		scribble.setCurrentColor(color);
	}

	private void setStroke(final BasicStroke stroke) {
		scribble.setStroke(stroke);
	}

	private void setAlphaOpacity(final AlphaComposite alphaOpacity) {
		scribble.setAlphaOpacity(alphaOpacity);
	}

	@Override
	public void clear() {
		scribble.clear();
	}

	@Override
	public void drawCurrentLayer(final Graphics2D g2d) {
		scribble.drawCurrentLayer(g2d);
	}

	@Override
	public Object getCurrentState() {
		// The container can save this opaque state and later restore it through setCurrentState;
		// its form is decided by scribble.
		return scribble.getCurrentState();
	}

	@Override
	public BufferedImage getLayerImage() {
		return scribble.getLayerImage();
	}

	@Override
	public void setCurrentState(final Object newState) {
		scribble.setCurrentState(newState);
	}

	@Override
	public MouseListener mouseListener() {
		// The listener is built lazily on the first call and reused afterwards, so the same object
		// is returned each time.
		if (mouseListener == null)
			mouseListener = new java.awt.event.MouseListener() {

				@Override
				public void mouseClicked(final java.awt.event.MouseEvent e) {

				}

				@Override
				public void mouseEntered(final java.awt.event.MouseEvent e) {
					// Resets the pointer to the default cursor whenever the mouse enters the
					// canvas component.
					e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mouseExited(final java.awt.event.MouseEvent e) {
				}

				@Override
				public void mousePressed(final java.awt.event.MouseEvent e) {
					// The AWT thread blocks in syncExec until the SWT thread has run
					// createHistoryStep, so the history step exists before scribble.mousePressed
					// starts the new stroke.
					tabsContainer.getDisplay().syncExec(new Runnable() {
						public void run() {
							tabsContainer.createHistoryStep();
						}
					});

					scribble.mousePressed(e);
					tabsContainer.redrawImageArea(thisFreeDrawTab);
				}

				@Override
				public void mouseReleased(final java.awt.event.MouseEvent e) {
					// The release is passed to scribble before the repaint, so the redraw shows
					// the finished stroke.
					scribble.mouseReleased(e);
					tabsContainer.redrawImageArea(thisFreeDrawTab);
				}

			};
		return mouseListener;
	}

	@Override
	public MouseMotionListener mouseMotionListener() {
		// The listener is cached in the same way as mouseListener; only drags are handled, and
		// plain moves are ignored.
		if (mouseMotionListener == null)
			mouseMotionListener = new MouseMotionListener() {

				@Override
				public void mouseDragged(final java.awt.event.MouseEvent e) {
					scribble.mouseDragged(e);
					tabsContainer.redrawImageArea(thisFreeDrawTab);
				}

				@Override
				public void mouseMoved(final java.awt.event.MouseEvent e) {
				}
			};
		return mouseMotionListener;
	}

	@Override
	public void originalImageChanged() {
	}

	@Override
	public void disposeData() {
		// Called through the base class to release scribble's resources, separately from the
		// palette colours freed on widget disposal.
		scribble.dispose();
	}
}
