/*
 * Paints translucent strokes in a fixed palette of colours onto a separate layer over the image,
 * with all drawing and layer state held by a ScribbleUtility. The constructor sets the tab icon
 * and tooltip, then initialize builds the controls through TabGuiUtility and wires the palette
 * buttons and two scales so that each change replaces the colour, stroke or composite inside
 * scribble. AWT mouse events on the image area are forwarded to scribble, and each press first
 * records a history step on the SWT thread. The layer, state and clear calls from the base class
 * all delegate to scribble.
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

public class ConcealerTab extends TabContainer {

	/**
	 * Base opacity for the SRC_OVER composite; the alpha scale moves it by at most 0.15 either
	 * way, so opacities run from 0.05 to 0.35.
	 */
	private static float ALPHA_COMPOSITE_OPACITY = 0.2f;
	/**
	 * Base stroke width; the stroke scale shifts it by up to 5 either way, so widths run from 15
	 * to 25.
	 */
	private float STROKE_SIZE = 20;

	private ResourceBundle messages;

	/**
	 * These SWT colours are built with Display.getCurrent(), so the tab must be created on the SWT
	 * UI thread; the dispose listener in the constructor frees them.
	 */
	private Color[] colorsList = new Color[] { new Color(Display.getCurrent(), 254, 229, 215),
			new Color(Display.getCurrent(), 252, 225, 200), new Color(Display.getCurrent(), 252, 222, 186),
			new Color(Display.getCurrent(), 253, 220, 180), new Color(Display.getCurrent(), 250, 203, 175),
			new Color(Display.getCurrent(), 237, 209, 180), new Color(Display.getCurrent(), 253, 202, 157),
			new Color(Display.getCurrent(), 246, 181, 139), new Color(Display.getCurrent(), 237, 181, 144),
			new Color(Display.getCurrent(), 232, 184, 164), new Color(Display.getCurrent(), 228, 192, 156),
			new Color(Display.getCurrent(), 227, 163, 127), new Color(Display.getCurrent(), 231, 173, 133),
			new Color(Display.getCurrent(), 215, 163, 124), new Color(Display.getCurrent(), 210, 163, 121),
			new Color(Display.getCurrent(), 198, 155, 113), new Color(Display.getCurrent(), 204, 142, 95),
			new Color(Display.getCurrent(), 225, 141, 104), new Color(Display.getCurrent(), 208, 134, 99),
			new Color(Display.getCurrent(), 193, 127, 93), new Color(Display.getCurrent(), 172, 88, 44),
			new Color(Display.getCurrent(), 139, 78, 50), new Color(Display.getCurrent(), 125, 85, 59),
			new Color(Display.getCurrent(), 106, 49, 29) };

	private ScribbleUtility scribble = null;
	private TabGuiUtility tabGui = null;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private ArrayList<ColorButton> coloredButtonList;
	/**
	 * Kept so the anonymous listeners below can pass the tab itself to redrawImageArea, since
	 * inside them this refers to the listener.
	 */
	private TabContainer thisConcealerTab = this;

	public ConcealerTab(final TabsContainer tabsContainer, final int style, final int index) {
		super(tabsContainer, style, index);
		messages = Loader.getMessages();
		super.setTabImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + "tab_icon_concealer.png"));
		super.setTabToolTipText(messages.getString("CONCEALER_TAB_TOOLTIP"));
		// initialize passes the tooltip just set to createUpperComposite, so the tooltip must be
		// set before this call.
		this.initialize();

		// SWT colours hold native resources that garbage collection does not release, so they are
		// disposed together with the tab.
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
		// The drawing layer is sized to the container's resized image dimensions.
		scribble = new ScribbleUtility(tabsContainer.RESIZED_IMAGE_WIDTH, tabsContainer.RESIZED_IMAGE_HEIGHT);

		tabGui.createUpperComposite(super.getTabToolTipText());
		coloredButtonList = tabGui.createColorButtonsComposite(colorsList);

		tabGui.createBottomComposite();

		// The initial colour, stroke and composite go to scribble before any control is touched,
		// so the first stroke already has valid settings.
		scribble.setCurrentColor(tabGui.getCurrentColor());
		scribble.setStroke(new BasicStroke(STROKE_SIZE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		scribble.setAlphaOpacity(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.ALPHA_COMPOSITE_OPACITY));

		for (final ColorButton colBtn : coloredButtonList)
			colBtn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(final MouseEvent e) {
					// The colour is read back from tabGui rather than from the clicked button, so
					// scribble takes whatever tabGui reports as current once the button is
					// released.
					setCurrentColor(tabGui.getCurrentColor());
				}
			});

		tabGui.getStrokeScale().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Maps the scale position linearly onto STROKE_SIZE - 5 to STROKE_SIZE + 5: with a
				// maximum of 100, a selection of 0 gives 15, 50 gives 20 and 100 gives 25.
				final double newThickness = STROKE_SIZE + ((float) tabGui.getStrokeScale().getSelection() / (float) tabGui.getStrokeScale().getMaximum() * 10
						- (10 / 2.0d));
				setStroke(new BasicStroke((float) newThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			}
		});

		tabGui.getAlphaScale().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Applies the same mapping to opacity over a 0.3 span centred on the base: with a
				// maximum of 100, 0 gives 0.05, 50 gives 0.2 and 100 gives 0.35.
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
		// The listener is created once and cached, so every call returns the same instance, and
		// that instance can later be removed from a component it was added to.
		if (mouseListener == null)
			mouseListener = new java.awt.event.MouseListener() {

				@Override
				public void mouseClicked(final java.awt.event.MouseEvent e) {
				}

				@Override
				public void mouseExited(final java.awt.event.MouseEvent e) {
				}

				@Override
				public void mouseEntered(final java.awt.event.MouseEvent e) {
					e.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mousePressed(final java.awt.event.MouseEvent e) {
					// This listener runs on the AWT event thread; syncExec runs createHistoryStep
					// on the SWT thread and waits for it, so the step is recorded before scribble
					// changes the layer.
					tabsContainer.getDisplay().syncExec(new Runnable() {
						public void run() {
							tabsContainer.createHistoryStep();
						}
					});

					scribble.mousePressed(e);
					// Each press, drag and release repaints the image area for this tab, so the
					// stroke shows while it is being drawn.
					tabsContainer.redrawImageArea(thisConcealerTab);
				}

				@Override
				public void mouseReleased(final java.awt.event.MouseEvent e) {
					scribble.mouseReleased(e);
					tabsContainer.redrawImageArea(thisConcealerTab);
				}

			};
		return mouseListener;
	}

	@Override
	public MouseMotionListener mouseMotionListener() {
		if (mouseMotionListener == null)
			mouseMotionListener = new MouseMotionListener() {

				@Override
				public void mouseDragged(final java.awt.event.MouseEvent e) {
					scribble.mouseDragged(e);
					tabsContainer.redrawImageArea(thisConcealerTab);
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
		// Releases scribble through its dispose method; the palette colours are freed separately
		// by the dispose listener.
		scribble.dispose();
	}
}
