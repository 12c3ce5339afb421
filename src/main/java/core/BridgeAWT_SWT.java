/*
 * Hosts an AWT drawing component inside SWT widgets and scrolls it by hand. The nesting runs from
 * this FillLayout composite to a null-layout scrollable composite, then an embedded fixed-size
 * composite, then an AWT Frame, Panel and JRootPane whose content pane holds the DrawingContainer.
 * Painting stacks the lower-layers image, the current layer and the upper-layers image taken from
 * the TabsContainer. Scroll bar selections move the drawing container by negative offsets. Resizes
 * recompute thumb sizes and centre the embedded composite when the visible area is larger than it.
 */
package core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

import tabs.TabsContainer;

/** A class that bridges the gap between SWT and AWT, allowing an AWT component inside an SWT composite, so we can orderly manage the
 * interactivity and the aesthetics of the program */
public class BridgeAWT_SWT extends Composite {

	/** A component of a SWT_AWT composite upon which the editing will be performed. */
	private class DrawingContainer extends Component {

		private static final long serialVersionUID = -8756322301639006906L;
		private final Color BORDER_COLOR = Color.BLUE;

		/** Paints the blue border around the image being edited and all the layers of the project. */
		@Override
		public void paint(final Graphics graphics) {
			// The layers are drawn first so the border ends up on top of the image.
			final Graphics2D g2 = paintImage(graphics);
			g2.setColor(BORDER_COLOR);
			// Minus one on each side because drawRect covers width+1 by height+1 pixels, so the
			// border lands on the last visible row and column.
			g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		}

		/** Paints only all the layers belonging to this component's project's instance of TabsContainer. Notice that the lowerComposed layer
		 * represents the layers below the current layer, the upperComposed layer represents the layers above the current layer and the current
		 * layer.
		 * @return An instance of Graphics2D, necessary to then draw the aforementioned blue border around the image. */
		private Graphics2D paintImage(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g;
			// Call order sets the stacking: the lower composite goes at the bottom, the current
			// layer is drawn by TabsContainer itself, and the upper composite goes on top.
			g2.drawImage(projectTabs.getLowerLayers(), 0, 0, null);
			projectTabs.drawCurrentLayer(g2);
			g2.drawImage(projectTabs.getUpperLayers(), 0, 0, null);
			return g2;
		}

		/** Does nothing. */
		public void dispose() {}
	}

	/** A SWT scrollable composite that will hold the awtContainerComposite. */
	private Composite scrollComposite = null;

	/** A SWT Composite that will hold an awtContainerComposite. */
	private Composite awtContainerComposite = null;

	/** A Component of a SWT_AWT Component, responsible for painting the layers on the window for the user to see the changes he's making. */
	private DrawingContainer drawingContainer = null;

	/** Represents the horizontal scrolling bar of the pane that holds our drawing. */
	private ScrollBar hBar = null;

	/** Represents the vertical scrolling bar of the pane that holds our drawing. */
	private ScrollBar vBar = null;

	/** The tab that represents this bridge component. Will be used to extract the several layers that will be drawn on the image. */
	private TabsContainer projectTabs = null;

	/** The width of this component. */
	private final int awtContainerCompositeWidth;

	/** The height of this component. */
	private final int awtContainerCompositeHeight;

	/** Represents a bridge between SWT and AWT, allowing all functionality of both UI Tools in the same Window. A SWT_AWT bridge is created,
	 * which serves only to draw the image held by the Project inside of a JRootPane. This pane is then enclosed by this class, which is a
	 * SWT_AWT_Composite (an AWT Control inside a SWT Composite) that allows for a nice, stylish scrollpane.
	 * @param projectsWindow the parent window where this element will be.
	 * @param style parameter that indicates the behavior of this class.
	 * @param projectTabs the object that will hold our graphics information, in the layers that it holds and implements.
	 * @param awtContainerCompositeWidth is the width of the composite.
	 * @param awtContainerCompositeHeight is the height of the composite. */
	public BridgeAWT_SWT(final ProjectWindow projectsWindow, final int style, final TabsContainer projectTabs,
			final int awtContainerCompositeWidth, final int awtContainerCompositeHeight) {
		// The parent is the project window's shell. projectTabs and both sizes are assigned before
		// createScrollComposite because it reads the sizes when it builds the embedded composite.
		super(projectsWindow.getSShell(), style);
		this.projectTabs = projectTabs;
		this.awtContainerCompositeWidth = awtContainerCompositeWidth;
		this.awtContainerCompositeHeight = awtContainerCompositeHeight;
		createScrollComposite();
		// FillLayout makes scrollComposite, the only child, fill this composite.
		setLayout(new FillLayout());
	}

	/** Creates the environment in which the image will be edited by extension all of the image's layers. This is performed by creating a
	 * scrollable composite, and placing a new AWT component inside of it, where all the drawing will then be performed. */
	private void createScrollComposite() {
		scrollComposite = new Composite(this, SWT.H_SCROLL | SWT.V_SCROLL);
		// With a null layout, children are placed only by the setBounds calls in this class.
		scrollComposite.setLayout(null);

		// This must run before the bar maxima are set below, since they read
		// awtContainerComposite's bounds.
		createAwtContainerComposite();

		hBar = scrollComposite.getHorizontalBar();
		vBar = scrollComposite.getVerticalBar();

		hBar.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				processHBar();
			}
		});

		vBar.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				processVBar();
			}
		});

		// The scroll ranges span the whole fixed-size container, for example 0 to 800 for an
		// 800-pixel-wide image.
		hBar.setMaximum(awtContainerComposite.getBounds().width);
		vBar.setMaximum(awtContainerComposite.getBounds().height);

		scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(final ControlEvent event) {
				// On every resize, the thumbs are resized to the visible area and the drawing
				// container's position is recomputed before the outer composite is recentred.
				int selectionX = updateHBarThumb();
				int selectionY = updateVBarThumb();

				drawingContainer.setBounds(selectionX, selectionY, drawingContainer.getBounds().width,
						drawingContainer.getBounds().height);

				int positionX = 0;
				int positionY = 0;

				// Center the container when the client area is larger than it
				if (scrollComposite.getClientArea().width > awtContainerComposite.getBounds().width) {
					// Example: a client width of 1000 and a container width of 800 give positionX
					// 100. When the client area is narrower, the position stays 0 at the left
					// edge.
					positionX = (scrollComposite.getClientArea().width - awtContainerComposite.getBounds().width) / 2;
				}

				if (scrollComposite.getClientArea().height > awtContainerComposite.getBounds().height) {
					positionY = (scrollComposite.getClientArea().height - awtContainerComposite.getBounds().height) / 2;
				}

				// Only the position changes; the container keeps the fixed size set at creation.
				awtContainerComposite.setBounds(positionX, positionY,
						awtContainerComposite.getBounds().width, awtContainerComposite.getBounds().height);
			}
		});
	}

	/** Refreshes the thumb of the horizontal scroll bar.
	 * @return 'selection' is a horizontal ("talks to the X") position for the drawing container. */
	private int updateHBarThumb() {
		// The thumb equals the visible width, so thumb divided by maximum is the fraction shown.
		// The bar appears only when the container is wider than the client area.
		if (scrollComposite.getClientArea().width < awtContainerComposite.getBounds().width) {
			hBar.setVisible(true);
			hBar.setThumb(Math.abs(scrollComposite.getClientArea().width));
		} else {
			// When everything fits, the thumb spans the whole range, leaving nothing to scroll,
			// and the bar is hidden.
			hBar.setThumb(hBar.getMaximum());
			hBar.setVisible(false);
		}
		int selection;
		// When the thumb touches the end of the range, the x is pinned so the right edge meets the
		// client area's right edge. For example, client 600 and container 800 give -200. A
		// positive result means the client area is wider and is reset to 0. Otherwise the current
		// x is kept.
		if (hBar.getSelection() + hBar.getThumb() == awtContainerComposite.getBounds().width) {
			selection = scrollComposite.getClientArea().width - awtContainerComposite.getBounds().width;
			if (selection > 0) {
				selection = 0;
			}
		} else {
			selection = drawingContainer.getBounds().x;
		}
		return selection;
	}

	/** Refreshes the thumb of the vertical scroll bar.
	 * @return 'selection' is a vertical ("talks to the Y") position for the drawing container. */
	private int updateVBarThumb() {
		// This is the vertical counterpart of updateHBarThumb, using heights and the vertical bar.
		if (scrollComposite.getClientArea().height < awtContainerComposite.getBounds().height) {
			vBar.setVisible(true);
			vBar.setThumb(Math.abs(scrollComposite.getClientArea().height));
		} else {
			vBar.setThumb(vBar.getMaximum());
			vBar.setVisible(false);
		}
		int selection;
		// Example: a client height of 400 and a container height of 500 pin y at -100 when
		// scrolled to the bottom.
		if (vBar.getSelection() + vBar.getThumb() == awtContainerComposite.getBounds().height) {
			selection = scrollComposite.getClientArea().height - awtContainerComposite.getBounds().height;
			if (selection > 0) {
				selection = 0;
			}
		} else {
			selection = drawingContainer.getBounds().y;
		}
		return selection;
	}

	/** This method is responsible for drawing the content of the window horizontally, together with the horizontal scrollbar. */
	private void processHBar() {
		// A selection s moves the container to x = -s, shifting the content left. For example,
		// selection 150 gives x -150, while y and size stay the same.
		final int selection = scrollComposite.getHorizontalBar().getSelection();
		drawingContainer.setBounds(-selection, drawingContainer.getBounds().y, drawingContainer.getBounds().width,
				drawingContainer.getBounds().height);
	}

	/** This method is responsible for drawing the content of the window vertically, together with the vertical scrollbar. */
	private void processVBar() {
		// A selection s moves the container to y = -s, shifting the content up while keeping x and
		// size.
		final int selection = scrollComposite.getVerticalBar().getSelection();
		drawingContainer.setBounds(drawingContainer.getBounds().x, -selection, drawingContainer.getBounds().width,
				drawingContainer.getBounds().height);
	}

	/** This method creates a composite that will hold all of the graphics information, and places it inside of the scrollable composite. */
	private void createAwtContainerComposite() {
		// SWT_AWT.new_Frame needs a composite created with SWT.EMBEDDED to host an AWT Frame.
		awtContainerComposite = new Composite(scrollComposite, SWT.EMBEDDED);
		final GridLayout layout = new GridLayout();
		awtContainerComposite.setLayout(layout);
		// The size is fixed from the constructor arguments; resize handling later moves this
		// composite but never resizes it.
		final Rectangle bounds = new Rectangle(0, 0, awtContainerCompositeWidth, awtContainerCompositeHeight);
		awtContainerComposite.setBounds(bounds);
		final Frame frame = SWT_AWT.new_Frame(awtContainerComposite);
		frame.setBackground(Color.white);

		final Panel panel = new Panel(new BorderLayout());
		frame.add(panel);

		// JRootPane supplies the content pane, whose BorderLayout centre holds the drawing
		// container.
		final JRootPane rootPane = new JRootPane();
		panel.add(rootPane);

		final Container contentPane = rootPane.getContentPane();
		contentPane.setLayout(new BorderLayout());

		drawingContainer = new DrawingContainer();
		contentPane.add(drawingContainer, BorderLayout.CENTER);
	}

	/** Triggers the paint(graphics) method in the DrawingContainer component. */
	public void redrawDrawingContainer() {
		// repaint only asks AWT to repaint; paint runs later on the AWT event thread.
		drawingContainer.repaint();
	}

	/** Cleans up the composites that were in use. */
	@Override
	public void dispose() {
		// Disposes this composite and its SWT children first, then calls the drawing container's
		// dispose, which does nothing.
		super.dispose();
		drawingContainer.dispose();
	}

	/** This method returns the current image whose graphic information is being held by this awtContainer. The image will be of type
	 * TYPE_INT_RGB.
	 * @return bufferedImage is a BufferedImage being made out of all the layers in this tabsContainer. */
	public BufferedImage getCurrentImage() {
		// The image matches the container's size. TYPE_INT_RGB has no alpha and starts black, so
		// areas the layers leave transparent come out black. Because paintImage is used instead of
		// paint, the blue border is left out.
		final BufferedImage bufferedImage = new BufferedImage(awtContainerCompositeWidth, awtContainerCompositeHeight,
				BufferedImage.TYPE_INT_RGB);
		drawingContainer.paintImage(bufferedImage.getGraphics());
		return bufferedImage;
	}

	/** Registers a new MouseListener to this class's drawingContainer instance.
	 * @param mouseListener is the listener that has to be registered in order to trap mouse events and apply the desired effect in the correct
	 *            moment. */
	public void registerMouseListener(final MouseListener mouseListener) {
		// AWT reports mouse coordinates relative to the drawing container, so they stay tied to
		// image pixels while scrolling moves the container.
		drawingContainer.addMouseListener(mouseListener);
	}

	/** Registers a new MouseMotionListener to this class's drawingContainer instance.
	 * @param mouseMotionListener is the listener that has to be registered in order to move, drag and rotate elements when manipulating image
	 *            elements. */
	public void registerMouseMotionListener(final MouseMotionListener mouseMotionListener) {
		drawingContainer.addMouseMotionListener(mouseMotionListener);
	}
}
