/*
 * Shows a modal SWT dialog in which the user positions, zooms and rotates a picture beneath a
 * face-outline overlay, and reports the chosen framing. The inner AWT component is built first,
 * then embedded in the dialog through the SWT_AWT bridge. The dialog's buttons and sliders call
 * its move, scale, angle and template methods, and those methods update the shared offset, scaled
 * image and angle before repainting. open() runs the event loop until the shell is disposed. It
 * then returns the visible rectangle, the scaled image size and the angle, or null when the dialog
 * was closed rather than confirmed.
 */
package dialogs;

import core.Loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

import utils.ImageUtils;
import utils.StockIcon;

public class FitImage {

	/** The width of the drawing area in pixels */
	private final static int DRAWING_AREA_WIDTH = 240;
	/** The height of the drawing area in pixels */
	private final static int DRAWING_AREA_HEIGHT = 320;

	/** The folder where the templates for the ID picture faces are contained */
	private final static String FACE_TEMPLATES_FOLDER = "face_templates";

	/**
	 * This is a custom Component that will hold an image on a specified
	 * position
	 */
	private class DrawingContainer extends Component {
		private static final long serialVersionUID = 5446285726846365378L;

		/** The image on which the face template should be drawn on */
		private BufferedImage resizedImage = null;
		/** The rotated preview-sized image */
		private BufferedImage resizedRotatedImage;
		/** The image fitted to 480x640 size */
		private BufferedImage resizedImageOriginal = null;
		/** The image with the face template */
		private BufferedImage templateImage = null;
		/** The current offset to draw the preview image at */
		private Point offset = null;
		/** The previous offset to draw the preview image at */
		private Point oldOffset = null;
		/** Holds the angle at which the image will be drawn in degrees */
		private double imageAngle = 0;
		/** The X coordinate of the button-press of the mouse */
		private int startX;
		/** The Y coordinate of the button-press of the mouse */
		private int startY;

		/**
		 * @param image
		 *            The image on which the face template should be drawn on
		 */
		public DrawingContainer(BufferedImage image) {
			// The placeholder template is a blank, fully transparent 270x264 image, so no overlay
			// shows until setTemplate loads one; paint also uses its size to centre it.
			templateImage = new BufferedImage(270, 264,
					BufferedImage.TYPE_INT_ARGB);
			offset = new Point(0, 0);
			// resizedImageOriginal is the base that adjustScale later rescales; the preview-sized
			// resizedImage is used only until the size slider is first moved.
			double originalRatio = ImageUtils.getResizingRatio(image, 480, 640);
			resizedImageOriginal = resizeImage(image, originalRatio,
					originalRatio);
			double previewRatio = ImageUtils.getResizingRatio(image, FitImage.DRAWING_AREA_WIDTH,
					FitImage.DRAWING_AREA_HEIGHT);
			resizedImage = resizeImage(image, previewRatio, previewRatio);
			// paint draws only resizedRotatedImage, so it has to be built from resizedImage at
			// angle 0 before the component is first shown.
			rotateImage(); // Builds the initial rotated image
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mousePressed(MouseEvent e) {
					startX = e.getX();
					startY = e.getY();
					// The offset at press time is copied so each drag event moves the image by the
					// total mouse delta since the press, not by adding deltas up.
					oldOffset = new Point(offset);
					setCursor(new Cursor(Cursor.MOVE_CURSOR));
				}
			});
			addMouseMotionListener(new MouseMotionAdapter() {
				// Example: a press at (100,100) with offset (10,20), dragged to (130,90), requests
				// offset (40,10); the request is then clamped by setImageOffset.
				@Override
				public void mouseDragged(MouseEvent e) {
					// Set the new offset for the image
					if (setImageOffset(e.getX() - startX + oldOffset.x, e
							.getY() - startY + oldOffset.y)) {
						repaint();
					}
				}
			});
		}

		/**
		 * Disposes the images in an effort to free some memory
		 */
		public void disposeImages() {
			// Drops the references so the images can be garbage collected; open() calls this after
			// it has read the values it returns.
			templateImage = null;
			resizedImage = null;
			resizedImageOriginal = null;
			resizedRotatedImage = null;
		}

		/**
		 * Sets the offset where the image will be drawn at. This method will
		 * make sure the image doesn't get out of bounds for the drawing area.
		 * 
		 * @param x
		 *            The x coordinate to put the offset of drawing. The absolute
		 *            value of this variable represents the actual X coordinate
		 *            of the image.
		 * @param y
		 *            The y coordinate to put the offset of drawing. The absolute
		 *            value of this variable represents the actual Y coordinate
		 *            of the image.
		 * @return True if the offset point values got changed by this method.
		 */
		private boolean setImageOffset(int x, int y) {
			// Each axis is clamped to the range from -(image size - margin) to drawing-area size -
			// margin, so at least margin pixels of the image stay inside the area. Example with a
			// 300-pixel-wide image: x may range from -260 to 200; a request of 250 becomes 200 and
			// -400 becomes -260. The bounds use the unrotated resizedImage, not the rotated copy.
			boolean changed = false;
			int margin = 40;

			// In-range value: it is stored only if it differs, so an unchanged request returns
			// false and spares a repaint.
			if (x < FitImage.DRAWING_AREA_WIDTH - margin
					&& -x < resizedImage.getWidth() - margin) {
				if (offset.x != x) {
					offset.x = x;
					changed = true;
				}
			} else if (x >= FitImage.DRAWING_AREA_WIDTH - margin) {
				if (offset.x != FitImage.DRAWING_AREA_WIDTH - margin) {
					offset.x = FitImage.DRAWING_AREA_WIDTH - margin;
					changed = true;
				}
			} else {
				// Reached only when x is at or below the lower bound, including exactly -(width -
				// margin), which is stored as that bound.
				if (offset.x != -(resizedImage.getWidth() - margin)) {
					offset.x = -(resizedImage.getWidth() - margin);
					changed = true;
				}
			}
			// Same rules vertically with the 320-pixel height, so y may range from -(height - 40)
			// to 280.
			if (y < FitImage.DRAWING_AREA_HEIGHT - margin
					&& -y < resizedImage.getHeight() - margin) {
				if (offset.y != y) {
					offset.y = y;
					changed = true;
				}
			} else if (y >= FitImage.DRAWING_AREA_HEIGHT - margin) {
				if (offset.y != FitImage.DRAWING_AREA_HEIGHT - margin) {
					offset.y = FitImage.DRAWING_AREA_HEIGHT - margin;
					changed = true;
				}
			} else {
				if (offset.y != -(resizedImage.getHeight() - margin)) {
					offset.y = -(resizedImage.getHeight() - margin);
					changed = true;
				}
			}

			return changed;
		}

		/**
		 * Scales by independent x and y factors with bicubic interpolation; filtering into a null
		 * destination creates a new image and leaves the source untouched.
		 */
		@SuppressWarnings("static-access")
		private BufferedImage resizeImage(BufferedImage image, double x, double y) {
			AffineTransform at = new AffineTransform();
			at.scale(x, y);
			AffineTransformOp scaleOp = new AffineTransformOp(at,
					AffineTransformOp.TYPE_BICUBIC);
			return scaleOp.filter(image, null);
		}

		@Override
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;

			// Paint the background white.
			g2.setColor(Color.white);
			// The whole component is cleared first because the image may cover only part of it,
			// and otherwise the previous frame would show.
			g2.fillRect(0, 0, this.getWidth(), this.getHeight());
			g2
					.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
			// The rotated image is drawn at the offset, then the template over it, centred on the
			// 240x320 area; the 270x264 placeholder lands at (120-135, 160-132) = (-15, 28).
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);

			// Draw the image
			g.drawImage(resizedRotatedImage, offset.x, offset.y, null);
			// Draw the template over the image that represents the face of the
			// ID picture
			g.drawImage(templateImage,
					FitImage.DRAWING_AREA_WIDTH / 2 - templateImage.getWidth()
							/ 2, FitImage.DRAWING_AREA_HEIGHT / 2
							- templateImage.getHeight() / 2, null);
		}

		/**
		 * Rotates about the centre of resizedImage, so turning the image keeps it centred around
		 * the same spot relative to the offset; it must run again after every change of
		 * resizedImage or imageAngle.
		 */
		private void rotateImage() {
			AffineTransform at = new AffineTransform();
			at.rotate(Math.toRadians(imageAngle),
					(double) resizedImage.getWidth() / 2.0, (double) resizedImage
							.getHeight() / 2.0);
			AffineTransformOp op = new AffineTransformOp(at,
					AffineTransformOp.TYPE_BICUBIC);
			resizedRotatedImage = op.filter(resizedImage, null);
		}

		// Below are the control methods available

		/**
		 * Sets the selected template image to represent the face
		 * 
		 * @param name
		 *            The name of the template. The possible values are: oval,
		 *            heart, round, and square.
		 */
		public void setTemplate(String name) {
			try {
				// The pixmaps path property is concatenated directly with the folder name, so it
				// must already end with a file separator.
				templateImage = ImageIO.read(new File(System
						.getProperty("program.pixmapspath")
						+ FitImage.FACE_TEMPLATES_FOLDER
						+ File.separator
						+ name
						+ ".png"));
				repaint();
			} catch (IOException e) {
				// On a read failure the stack trace is printed and the previous template stays in
				// place without a repaint.
				e.printStackTrace();
			}
		}

		/**
		 * Moves going to the left
		 */
		public void moveLeft() {
			// Each button press moves one pixel; when the image already sits at a bound,
			// setImageOffset reports no change and nothing is repainted.
			if (setImageOffset(offset.x - 1, offset.y)) {
				repaint();
			}
		}

		/**
		 * Moves going to the right
		 */
		public void moveRight() {
			if (setImageOffset(offset.x + 1, offset.y)) {
				repaint();
			}
		}

		/**
		 * Moves going up
		 */
		public void moveUp() {
			if (setImageOffset(offset.x, offset.y - 1)) {
				repaint();
			}
		}

		/**
		 * Moves going down
		 */
		public void moveDown() {
			if (setImageOffset(offset.x, offset.y + 1)) {
				repaint();
			}
		}

		/**
		 * Scales up and down
		 * 
		 * @param sizeValue
		 *            The zooming value between 0-100
		 */
		public void adjustScale(int sizeValue) {
			// Maps the slider so 15 gives factor 1 before halving. Example: 15 gives 0/35+1 = 1,
			// so 0.5 of resizedImageOriginal; 0 gives 0.571, so 0.286; 100 gives 3.43, so 1.714.
			sizeValue -= 15;
			double x = (sizeValue / 35.0) + 1;
			double y = (sizeValue / 35.0) + 1;
			// Over the slider's 0 to 100 range the smallest factor is 0.571, so this test holds
			// for every slider value.
			if (x > 0) {
				resizedImage = resizeImage(resizedImageOriginal, x / 2.0,
						y / 2.0);
				rotateImage();
				// The new size changes the allowed offset range, so the current offset is
				// re-clamped against it.
				setImageOffset(offset.x, offset.y);
				repaint();
			}
		}

		/**
		 * Rotates the image
		 * 
		 * @param value
		 *            The rotation value between 0 and 180
		 */
		public void adjustAngle(int value) {
			// Slider 0..180 maps to -180..180 degrees; the slider's starting value 90 gives 0,
			// matching the unrotated image built in the constructor.
			imageAngle = value * 2 - 180;
			rotateImage();
			repaint();
		}
	}

	/**
	 * The modal dialog; its disposal ends the event loop in open().
	 */
	private Shell sShell = null;

	private Composite compositeImageArea = null;

	private Composite compositeControls = null;

	private Composite compositeOkCancel = null;

	private Composite compositeAWT_SWT = null;

	private Label labelFaceTemplates = null;

	private Composite compositeImageTitle = null;

	private Composite compositeTopIndentation = null;

	private Button buttonCancel = null;

	private Button buttonOk = null;

	private Composite compositeFaceTemplates = null;

	private Button buttonFaceTemplate1 = null;

	private Button buttonFaceTemplate2 = null;

	private Button buttonFaceTemplate3 = null;

	private Button buttonFaceTemplate4 = null;

	private Composite compositeSizeRotation = null;

	private Scale scaleSize = null;

	private Scale scaleRotation = null;

	private Label labelSize = null;

	private Label labelRotation = null;

	private Composite compositeBottomControls = null;

	private Label labelExample = null;

	private Label labelFineAdjust = null;

	private Composite compositeFineAdjustButtons = null;

	private Button buttonMoveLeft = null;

	private Button buttonMoveUp = null;

	private Button buttonMoveRight = null;

	private Button buttonMoveDown = null;

	private Canvas canvasExampleImage = null;

	/** The AWT component that draws the image */
	private DrawingContainer dc;

	/** The localized messages */
	private ResourceBundle messages;

	/** The listener to control the behavior of the keyboard */
	private Listener sShellKeyListener;

	private Composite compositeTips;

	private Label labelTitle;

	private Label labelText;

	/**
	 * dc must exist before createSShell because the embedded AWT area adds it to its content pane,
	 * and messages must be loaded first because every label reads from it.
	 */
	public FitImage(Shell parent, BufferedImage image) {
		dc = new DrawingContainer(image);
		messages = Loader.getMessages();
		createSShell(parent);
	}

	private void createSShell(Shell parent) {
		GridLayout gridLayout4 = new GridLayout();
		gridLayout4.numColumns = 2;
		gridLayout4.verticalSpacing = 0;
		gridLayout4.horizontalSpacing = 0;
		sShell = new Shell(parent, SWT.BORDER | SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL);
		sShell.setText(messages.getString("PLUGIN-FIT_IMAGE_TITLE"));
		sShell.setLayout(gridLayout4);
		sShell.addShellListener(new org.eclipse.swt.events.ShellAdapter() {
			public void shellActivated(org.eclipse.swt.events.ShellEvent e) {
				// Gives the shell keyboard focus each time it is activated.
				sShell.setFocus();
				super.shellActivated(e);
			}
		});
		// Allows to activate a global listener to listen to keyboard events.
		sShellKeyListener = new Listener() {
			// Closes the dialog on ESC, but only while this dialog is the active shell, because a
			// display filter sees key events for every window.
			public void handleEvent(Event e) {
				// If the active window is the one of this dialog...
				if (sShell.getDisplay().getActiveShell().equals(sShell)) {
					if (e.keyCode == SWT.ESC) {
						sShell.close();
					}
				}
			}
		};
		// A display filter receives KeyDown before the focused widget does, wherever focus is
		// inside the dialog.
		sShell.getDisplay().addFilter(SWT.KeyDown, sShellKeyListener);
		// Removes the listener and frees the dialog's font and images when the dialog is closed.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// The filter is global to the display, so it is removed on dispose; otherwise it
				// would outlive the dialog and keep referring to a disposed shell.
				sShell.getDisplay().removeFilter(SWT.KeyDown, sShellKeyListener);
				labelTitle.getFont().dispose();
				canvasExampleImage.getBackgroundImage().dispose();
				for (Button button : new Button[] { buttonCancel, buttonOk, buttonFaceTemplate1, buttonFaceTemplate2,
						buttonFaceTemplate3, buttonFaceTemplate4, buttonMoveUp, buttonMoveLeft, buttonMoveRight, buttonMoveDown })
					button.getImage().dispose();
			}
		});
		// The shell grid has two columns and children fill cells in creation order. The spacer,
		// title, tips and OK/Cancel rows each span both columns, while the image area and controls
		// share one row, so this order decides the layout.
		createCompositeTopIndentation();
		createCompositeImageTitle();
		createCompositeImageArea();
		createCompositeControls();
		createCompositeTips();
		createCompositeOkCancel();
		// Sizes the shell to its preferred size, which takes the layout hints set during the
		// create calls.
		sShell.pack();
	}

	/**
	 * This method initializes compositeImageArea
	 * 
	 */
	private void createCompositeImageArea() {
		// Left-column cell that fills vertically and holds the embedded AWT drawing area.
		GridData gridData = new GridData();
		gridData.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;
		compositeImageArea = new Composite(sShell, SWT.NONE);
		compositeImageArea.setLayout(new GridLayout());
		compositeImageArea.setLayoutData(gridData);
		createCompositeAWT_SWT();
	}

	/**
	 * This method initializes compositeControls
	 * 
	 */
	private void createCompositeControls() {
		// Right-column cell, indented 5 pixels and grabbing the spare space, stacking a label, the
		// template buttons, the sliders and the bottom controls in one column.
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 1;
		gridLayout1.marginWidth = 0;
		GridData gridData3 = new GridData();
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.horizontalAlignment = GridData.FILL;
		gridData3.verticalAlignment = GridData.FILL;
		gridData3.horizontalIndent = 5;
		gridData3.grabExcessVerticalSpace = true;
		GridData gridData41 = new GridData();
		gridData41.grabExcessHorizontalSpace = true;
		gridData41.horizontalAlignment = GridData.FILL;
		compositeControls = new Composite(sShell, SWT.NONE);
		compositeControls.setLayoutData(gridData3);
		compositeControls.setLayout(gridLayout1);
		labelFaceTemplates = new Label(compositeControls, SWT.NONE);
		labelFaceTemplates.setText(messages
				.getString("PLUGIN-FIT_IMAGE_CHOOSE_TEMPLATE"));
		labelFaceTemplates.setLayoutData(gridData41);
		createCompositeFaceTemplates();
		createCompositeSizeRotation();
		createCompositeBottomControls();
	}

	/**
	 * This method initializes compositeTips
	 * 
	 */
	private void createCompositeTips() {
		// A bordered box spanning both columns. The title is aligned to the bottom of its share
		// and the text to the top, and both grab vertical space, so they meet near the middle.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalIndent = 5;
		gridData.horizontalSpan = 2;
		GridData gridData1 = new GridData();
		gridData1.horizontalIndent = 5;
		gridData1.verticalAlignment = GridData.END;
		gridData1.grabExcessVerticalSpace = true;
		GridData gridData2 = new GridData();
		gridData2.verticalAlignment = GridData.BEGINNING;
		gridData2.grabExcessVerticalSpace = true;
		gridData2.horizontalIndent = 5;
		compositeTips = new Composite(sShell, SWT.BORDER);
		compositeTips.setLayout(new GridLayout());
		compositeTips.setLayoutData(gridData);
		labelTitle = new Label(compositeTips, SWT.NONE);
		labelTitle.setText(messages
				.getString("PLUGIN-FIT_IMAGE_TIP_TITLE"));
		labelTitle.setLayoutData(gridData1);
		labelTitle.setFont(new Font(Display.getDefault(), "Sans", 14, SWT.BOLD));
		labelText = new Label(compositeTips, SWT.NONE);
		labelText.setText(messages
				.getString("PLUGIN-FIT_IMAGE_TIP_TEXT"));
		labelText.setLayoutData(gridData2);
	}

	/**
	 * This method initializes compositeOkCancel
	 * 
	 */
	private void createCompositeOkCancel() {
		// Right-aligned two-column row holding Cancel then OK.
		GridLayout gridLayout5 = new GridLayout();
		gridLayout5.numColumns = 2;
		gridLayout5.marginWidth = 1;
		gridLayout5.marginHeight = 1;
		GridData gridData8 = new GridData();
		gridData8.horizontalSpan = 2;
		gridData8.horizontalAlignment = GridData.END;
		gridData8.verticalAlignment = GridData.FILL;
		gridData8.grabExcessHorizontalSpace = true;
		gridData8.verticalIndent = 5;
		GridData gridData9 = new GridData();
		gridData9.verticalAlignment = GridData.FILL;
		gridData9.grabExcessVerticalSpace = true;
		GridData gridData10 = new GridData();
		gridData10.verticalAlignment = GridData.FILL;
		gridData10.grabExcessVerticalSpace = true;
		compositeOkCancel = new Composite(sShell, SWT.NONE);
		compositeOkCancel.setLayoutData(gridData8);
		compositeOkCancel.setLayout(gridLayout5);
		buttonCancel = new Button(compositeOkCancel, SWT.NONE);
		buttonCancel.setText(messages
				.getString("PLUGIN-FIT_IMAGE_CANCEL"));
		buttonCancel.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_CANCEL, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonCancel.setLayoutData(gridData10);
		buttonOk = new Button(compositeOkCancel, SWT.NONE);
		buttonOk.setText(messages.getString("PLUGIN-FIT_IMAGE_OK"));
		buttonOk.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_OK, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonOk.setLayoutData(gridData9);
		// Both width hints are set to the larger preferred width so the two buttons end up equally
		// wide; this has to come after both buttons have their text and images. The hints take
		// effect because the layout reads GridData when the shell is packed.
		gridData9.widthHint = Math.max(buttonCancel.computeSize(SWT.DEFAULT,
				SWT.DEFAULT).x, buttonOk.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		gridData10.widthHint = Math.max(buttonCancel.computeSize(SWT.DEFAULT,
				SWT.DEFAULT).x, buttonOk.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		// close() sends the Close event, so the shellClosed listener added in open() clears the
		// offset and open() returns null.
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});
		// dispose() skips the Close event, so the offset survives and open() returns the framing.
		buttonOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sShell.dispose();
			}
		});
	}

	/**
	 * This method initializes the compositeAWT_SWT
	 * 
	 */
	private void createCompositeAWT_SWT() {
		// The 240x320 hints match DRAWING_AREA_WIDTH and DRAWING_AREA_HEIGHT, which setImageOffset
		// and paint also use, so the visible area and the clamping agree.
		GridData gridData12 = new GridData();
		gridData12.widthHint = FitImage.DRAWING_AREA_WIDTH;
		gridData12.heightHint = FitImage.DRAWING_AREA_HEIGHT;
		compositeAWT_SWT = new Composite(compositeImageArea, SWT.BORDER
				| SWT.EMBEDDED);
		compositeAWT_SWT.setLayout(new GridLayout());
		compositeAWT_SWT.setLayoutData(gridData12);
		// SWT_AWT.new_Frame requires a composite created with SWT.EMBEDDED, as above.
		Frame frame = SWT_AWT.new_Frame(compositeAWT_SWT);
		frame.setBackground(Color.white);
		Panel panel = new Panel(new BorderLayout());
		frame.add(panel);
		JRootPane root = new JRootPane();
		panel.add(root);
		Container container = root.getContentPane();
		container.setLayout(new BorderLayout());
		// dc fills the content pane, so its drawing coordinates start at the top-left of the
		// embedded area.
		container.add(dc, BorderLayout.CENTER);
	}

	/**
	 * This method initializes the compositeImageTitle
	 * 
	 */
	private void createCompositeImageTitle() {
		// Full-width row spanning both columns that holds the preview caption.
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.marginHeight = 0;
		GridData gridData5 = new GridData();
		gridData5.horizontalSpan = 2;
		gridData5.horizontalAlignment = GridData.FILL;
		gridData5.grabExcessHorizontalSpace = true;
		GridData gridData6 = new GridData();
		gridData6.horizontalAlignment = GridData.FILL;
		gridData6.grabExcessHorizontalSpace = true;
		compositeImageTitle = new Composite(sShell, SWT.NONE);
		compositeImageTitle.setLayoutData(gridData5);
		compositeImageTitle.setLayout(gridLayout3);
		Label labelTitleImage = new Label(compositeImageTitle, SWT.NONE);
		labelTitleImage.setText(messages.getString("PLUGIN-FIT_IMAGE_IMAGE_PREVIEW"));
		labelTitleImage.setLayoutData(gridData6);
	}

	/**
	 * This method initializes the compositeTopIndentation
	 * 
	 */
	private void createCompositeTopIndentation() {
		// An empty composite that takes a full row above the title, adding only vertical space.
		GridData gridData7 = new GridData();
		gridData7.horizontalSpan = 2;
		gridData7.grabExcessHorizontalSpace = true;
		gridData7.horizontalAlignment = GridData.FILL;
		compositeTopIndentation = new Composite(sShell, SWT.NONE);
		compositeTopIndentation.setLayout(new GridLayout());
		compositeTopIndentation.setLayoutData(gridData7);
	}

	/**
	 * This method initializes compositeFaceTemplates
	 * 
	 */
	private void createCompositeFaceTemplates() {
		// Four columns so the four template buttons sit in one row.
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 4;
		gridLayout2.marginWidth = 0;
		gridLayout2.marginHeight = 0;
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		compositeFaceTemplates = new Composite(compositeControls, SWT.NONE);
		compositeFaceTemplates.setLayoutData(gridData1);
		compositeFaceTemplates.setLayout(gridLayout2);
		buttonFaceTemplate1 = new Button(compositeFaceTemplates, SWT.NONE);
		// Button images come from the same pixmaps path plus folder concatenation as setTemplate,
		// so the same trailing-separator rule applies.
		buttonFaceTemplate1.setImage(new Image(Display.getCurrent(), System
				.getProperty("program.pixmapspath")
				+ FitImage.FACE_TEMPLATES_FOLDER
				+ File.separator + "heart-small.jpg"));
		buttonFaceTemplate1.setToolTipText(messages
				.getString("PLUGIN-FIT_IMAGE_HEART_TEMPLATE"));
		buttonFaceTemplate2 = new Button(compositeFaceTemplates, SWT.NONE);
		buttonFaceTemplate2.setImage(new Image(Display.getCurrent(), System
				.getProperty("program.pixmapspath")
				+ FitImage.FACE_TEMPLATES_FOLDER
				+ File.separator + "oval-small.jpg"));
		buttonFaceTemplate2.setToolTipText(messages
				.getString("PLUGIN-FIT_IMAGE_OVAL_TEMPLATE"));
		buttonFaceTemplate3 = new Button(compositeFaceTemplates, SWT.NONE);
		buttonFaceTemplate3.setImage(new Image(Display.getCurrent(), System
				.getProperty("program.pixmapspath")
				+ FitImage.FACE_TEMPLATES_FOLDER
				+ File.separator + "round-small.jpg"));
		buttonFaceTemplate3.setToolTipText(messages
				.getString("PLUGIN-FIT_IMAGE_ROUND_TEMPLATE"));
		buttonFaceTemplate4 = new Button(compositeFaceTemplates, SWT.NONE);
		buttonFaceTemplate4.setImage(new Image(Display.getCurrent(), System
				.getProperty("program.pixmapspath")
				+ FitImage.FACE_TEMPLATES_FOLDER
				+ File.separator + "square-small.jpg"));
		buttonFaceTemplate4.setToolTipText(messages
				.getString("PLUGIN-FIT_IMAGE_SQUARE_TEMPLATE"));
		// Each button passes the name that setTemplate turns into a .png file name in the
		// templates folder.
		buttonFaceTemplate1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.setTemplate("heart");
			}
		});
		buttonFaceTemplate2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.setTemplate("oval");
			}
		});
		buttonFaceTemplate3.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.setTemplate("round");
			}
		});
		buttonFaceTemplate4.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.setTemplate("square");
			}
		});
	}

	/**
	 * This method initializes compositeSizeRotation
	 * 
	 */
	private void createCompositeSizeRotation() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 2;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		GridData gridData2 = new GridData();
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.horizontalAlignment = GridData.FILL;
		GridData gridData3 = new GridData();
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.horizontalAlignment = GridData.FILL;
		compositeSizeRotation = new Composite(compositeControls, SWT.NONE);
		compositeSizeRotation.setLayoutData(gridData);
		compositeSizeRotation.setLayout(gridLayout);
		labelSize = new Label(compositeSizeRotation, SWT.NONE);
		labelSize.setText(messages.getString("PLUGIN-FIT_IMAGE_SIZE"));
		scaleSize = new Scale(compositeSizeRotation, SWT.NONE);
		scaleSize.setLayoutData(gridData3);
		scaleSize.setMinimum(0);
		// Starting at 15 gives adjustScale a factor of exactly 0.5; the selection is set before
		// the maximum, while SWT's default maximum of 100 is still in effect.
		scaleSize.setSelection(15);
		scaleSize.setMaximum(100);
		labelRotation = new Label(compositeSizeRotation, SWT.NONE);
		labelRotation
				.setText(messages.getString("PLUGIN-FIT_IMAGE_ROTATION"));
		scaleRotation = new Scale(compositeSizeRotation, SWT.NONE);
		scaleRotation.setLayoutData(gridData2);
		scaleRotation.setMinimum(0);
		// Starting at 90 maps to an angle of 0 in adjustAngle; like the size slider, this is set
		// before the maximum is raised to 180.
		scaleRotation.setSelection(90);
		scaleRotation.setMaximum(180);
		// Each selection event rebuilds the scaled and rotated images from scratch in adjustScale.
		scaleSize.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				dc.adjustScale(scaleSize.getSelection());
			}
		});
		scaleRotation.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				dc.adjustAngle(scaleRotation.getSelection());
			}
		});
	}

	/**
	 * This method initializes compositeBottomControls
	 * 
	 */
	private void createCompositeBottomControls() {
		// Two columns: the two labels form the first row, and the example canvas and the
		// fine-adjust pad form the second, so the two create calls below must keep this order.
		GridLayout gridLayout6 = new GridLayout();
		gridLayout6.marginWidth = 0;
		gridLayout6.marginHeight = 0;
		gridLayout6.numColumns = 2;
		GridData gridData12 = new GridData();
		gridData12.grabExcessHorizontalSpace = true;
		gridData12.verticalAlignment = GridData.END;
		gridData12.horizontalAlignment = GridData.FILL;
		compositeBottomControls = new Composite(compositeControls, SWT.NONE);
		compositeBottomControls.setLayoutData(gridData12);
		compositeBottomControls.setLayout(gridLayout6);
		labelExample = new Label(compositeBottomControls, SWT.NONE);
		labelExample.setText(messages.getString("PLUGIN-FIT_IMAGE_EXAMPLE"));
		labelFineAdjust = new Label(compositeBottomControls, SWT.NONE);
		labelFineAdjust
				.setText(messages.getString("PLUGIN-FIT_IMAGE_FINE_ADJUSTMENT"));
		createCanvasExampleImage();
		createCompositeFineAdjust();
	}

	/**
	 * This method initializes compositeFineAdjustButtons
	 * 
	 */
	private void createCompositeFineAdjust() {
		// A three-column grid in which empty labels fill cells to form a cross: [blank, up,
		// blank], [left, blank, right], [blank, down].
		GridLayout gridLayout7 = new GridLayout();
		gridLayout7.numColumns = 3;
		gridLayout7.horizontalSpacing = 0;
		gridLayout7.verticalSpacing = 0;
		GridData gridData13 = new GridData();
		gridData13.grabExcessHorizontalSpace = true;
		gridData13.horizontalAlignment = GridData.END;
		compositeFineAdjustButtons = new Composite(compositeBottomControls,
				SWT.BORDER);
		compositeFineAdjustButtons.setLayout(gridLayout7);
		compositeFineAdjustButtons.setLayoutData(gridData13);
		new Label(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveUp = new Button(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveUp.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_GO_UP, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		new Label(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveLeft = new Button(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveLeft.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_GO_BACK, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		new Label(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveRight = new Button(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveRight.setImage(new Image(Display.getCurrent(), StockIcon
				.getIcon(StockIcon.ICON_GO_FORWARD, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		new Label(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveDown = new Button(compositeFineAdjustButtons, SWT.NONE);
		buttonMoveDown.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_GO_DOWN, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		// Each press shifts the image one pixel through the DrawingContainer move methods, which
		// clamp and repaint.
		buttonMoveUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.moveUp();
			}
		});
		buttonMoveLeft.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.moveLeft();
			}
		});
		buttonMoveRight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.moveRight();
			}
		});
		buttonMoveDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dc.moveDown();
			}
		});
	}

	/**
	 * This method initializes canvasExampleImage
	 * 
	 */
	private void createCanvasExampleImage() {
		// The canvas shows a fixed example picture loaded from the templates folder as its
		// background image.
		GridData gridData14 = new GridData();
		gridData14.verticalAlignment = GridData.BEGINNING;
		gridData14.grabExcessHorizontalSpace = true;
		gridData14.horizontalAlignment = GridData.BEGINNING;
		canvasExampleImage = new Canvas(compositeBottomControls, SWT.BORDER);
		canvasExampleImage.setBackgroundImage(new Image(Display.getCurrent(),
				System.getProperty("program.pixmapspath")
						+ FitImage.FACE_TEMPLATES_FOLDER + File.separator
						+ "perfect_fit.png"));
		canvasExampleImage.setLayoutData(gridData14);
		// The hints are set after setLayoutData and are read when the shell is packed; both are
		// the background image's size less 2 pixels.
		gridData14.widthHint = canvasExampleImage.getBackgroundImage()
				.getBounds().width - 2;
		gridData14.heightHint = canvasExampleImage.getBackgroundImage()
				.getBounds().height - 2;
	}

	@SuppressWarnings("static-access")
	public Object[] open() {
		sShell.open();
		// Registered after open() but before any event is dispatched. A close by Cancel, ESC or
		// the window border clears the offset, and that null offset is how the result is chosen
		// below.
		sShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				dc.offset = null;
			}
		});

		// Standard SWT loop: dispatch pending events, or sleep until one arrives, until the shell
		// is disposed.
		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch())
				sShell.getDisplay().sleep();
		}

		// The rectangle is the preview area expressed in the scaled image's coordinates. Example:
		// offset (-30,10) gives x=30, y=-10, 240 wide and 320 high. The Dimension is the unrotated
		// scaled image size, and the angle is in degrees from -180 to 180.
		if (dc.offset == null) {
			dc.disposeImages();
			return null;
		} else {
			// Return a rectangle at scaled scale
			Rectangle r = new Rectangle(-dc.offset.x, -dc.offset.y,
					FitImage.DRAWING_AREA_WIDTH, FitImage.DRAWING_AREA_HEIGHT);
			// Return the dimension of the scaled image
			Dimension d = new Dimension(dc.resizedImage.getWidth(),
					dc.resizedImage.getHeight());
			// Return the rotation of the image in degrees
			double i = dc.imageAngle;
			// The images are released only after every returned value has been read from them.
			dc.disposeImages();
			return new Object[] {r, d, i};
		}
	}
}
