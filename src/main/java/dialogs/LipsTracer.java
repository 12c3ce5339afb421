/*
 * Shows a modal SWT dialog in which the user traces a freehand closed outline with the mouse over
 * an image drawn in an embedded AWT component, and returns that outline once Finish is pressed.
 * The constructor builds the drawing component from the sub-image first, because building the
 * shell adds it to the embedded frame and sizes the frame from its image. A mouse press starts a
 * new path, each drag appends a segment, and release closes the path and enables Finish. Finish
 * converts the traced path through the SubImage and closes the shell, after which open() leaves
 * its event loop and returns the result, or null if the dialog was cancelled or closed.
 */
package dialogs;

import core.Loader;
import core.SubImage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.StockIcon;

public class LipsTracer {
	private final String LIPS_IMAGE_PATH;

	/**
	 * AWT component that paints the background image and the path being traced; its mouse
	 * listeners are the only code that builds gpLips.
	 */
	private class DrawingContainer extends Component {
		private static final long serialVersionUID = -7944652255908169227L;

		private final Stroke basicStroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		private final Color strokeColor = Color.RED;

		/**
		 * Source-over at 30% opacity, so the filled outline tints the image without hiding it.
		 */
		private final AlphaComposite fillAlphaComposite;

		/**
		 * Null until the first press; read by paint, by the Finish handler and cleared by open()
		 * after the dialog closes.
		 */
		private GeneralPath gpLips = null;

		private BufferedImage backgroundImage;

		public DrawingContainer(BufferedImage image) {
			super();

			backgroundImage = image;

			fillAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				public void mouseReleased(MouseEvent e) {
					// Closing the path joins the last dragged point back to the press point, so
					// fill covers a closed region.
					gpLips.closePath();

					// This listener runs on the AWT event thread, while SWT widgets may only be
					// touched on the display thread; syncExec runs the update there and waits for
					// it.
					compositeAWT_SWT.getDisplay().syncExec(new Runnable() {
						public void run() {
							buttonFinish.setEnabled(true);
						}
					});

					repaint();
				}

				public void mousePressed(MouseEvent e) {
					// Every press discards the previous outline, so each press-drag-release
					// gesture replaces the trace rather than adding to it.
					gpLips = new GeneralPath();

					gpLips.moveTo(e.getX(), e.getY());
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					gpLips.lineTo(e.getX(), e.getY());

					repaint();
				}
			});
		}

		/**
		 * The background is drawn first, then the outline stroke, then the translucent fill; the
		 * original composite is saved and restored so the alpha never leaks into the next stroke
		 * or image draw.
		 */
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;

			g2d.drawImage(backgroundImage, 0, 0, null);

			// Add anti-aliasing for smooth effect.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

			g2d.setColor(strokeColor);
			g2d.setStroke(basicStroke);

			if (gpLips != null) {
				java.awt.Composite c = g2d.getComposite();

				g2d.draw(gpLips);

				g2d.setComposite(fillAlphaComposite);

				g2d.fill(gpLips);

				g2d.setComposite(c);
			}
		}
	}

	private Shell sShell = null;

	private Composite compositeAWT_SWT = null;
	private Composite compositeTips = null;
	private Composite compositeControls = null;

	private Button buttonFinish = null;
	private Button buttonCancel = null;

	private Label labelSeparator = null;

	private Composite compositeExample = null;

	private Label labelTitle = null;
	private Label labelText = null;

	private DrawingContainer dc = null;

	private ResourceBundle messages;

	/**
	 * Set only by the Finish handler; stays null when the user cancels or closes the window, which
	 * is what open() then returns.
	 */
	private GeneralPath lipsPath = null;

	private final SubImage subImage;

	// constructor
	public LipsTracer(Shell parent, final SubImage image, String fileMask) {
		super();

		this.subImage = image;

		messages = Loader.getMessages();
		
		dc = new DrawingContainer(image.getSubImage());

		// Must be assigned before createSShell, because createCompositeExample builds the example
		// image path from it.
		LIPS_IMAGE_PATH = fileMask;

		createSShell(parent);
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell(Shell parent) {
		GridData gridData43 = new org.eclipse.swt.layout.GridData();
		gridData43.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;
		// Application-modal, so the parent shell takes no input while the user traces.
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(messages.getString("LIPS_TRACER_TITLE"));
		sShell.setLayout(new GridLayout());
		createCompositeAWT_SWT();
		createCompositeTips();
		labelSeparator = new Label(sShell, SWT.SEPARATOR | SWT.HORIZONTAL);
		labelSeparator.setLayoutData(gridData43);
		createCompositeControls();
		sShell.pack();
		// The title font, the button icons and the example picture belong to this dialog.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				labelTitle.getFont().dispose();
				buttonFinish.getImage().dispose();
				buttonCancel.getImage().dispose();
				compositeExample.getBackgroundImage().dispose();
			}
		});
	}

	/**
	 * This method initializes compositeAWT_SWT
	 * 
	 */
	private void createCompositeAWT_SWT() {
		GridData gd = new GridData();
		// SWT.EMBEDDED is required for SWT_AWT.new_Frame to host an AWT frame inside this
		// composite.
		compositeAWT_SWT = new Composite(sShell, SWT.EMBEDDED | SWT.BORDER);
		compositeAWT_SWT.setLayout(new GridLayout());
		compositeAWT_SWT.setLayoutData(gd);

		Frame frame = SWT_AWT.new_Frame(compositeAWT_SWT);
		frame.setBackground(Color.white);

		Panel panel = new Panel(new BorderLayout());
		panel.setBackground(Color.white);

		frame.add(panel);

		JRootPane root = new JRootPane();

		panel.add(root);

		Container container = root.getContentPane();

		container.setBackground(Color.white);
		container.setLayout(new BorderLayout());
		container.add(dc, BorderLayout.CENTER);

		// The composite is sized to the image: a 200x150 image gives hints of 198x148.
		gd.widthHint = dc.backgroundImage.getWidth() - 2;
		gd.heightHint = dc.backgroundImage.getHeight() - 2;
	}

	/**
	 * This method initializes compositeTips
	 * 
	 */
	private void createCompositeTips() {
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		GridData gridData1 = new org.eclipse.swt.layout.GridData();
		gridData1.horizontalIndent = 5;
		gridData1.verticalAlignment = org.eclipse.swt.layout.GridData.END;
		gridData1.grabExcessVerticalSpace = true;

		GridData gridData2 = new org.eclipse.swt.layout.GridData();
		gridData2.verticalAlignment = org.eclipse.swt.layout.GridData.BEGINNING;
		gridData2.grabExcessVerticalSpace = true;
		gridData2.horizontalIndent = 5;

		GridLayout gridLayout3 = new org.eclipse.swt.layout.GridLayout();
		gridLayout3.numColumns = 2;
		compositeTips = new Composite(sShell, SWT.BORDER);
		compositeTips.setLayout(gridLayout3);
		compositeTips.setLayoutData(gridData);
		createCompositeExample();
		labelTitle = new Label(compositeTips, SWT.NONE);
		labelTitle.setText(messages.getString("LIPS_TRACER_FIRST_STEP_TITLE"));
		labelTitle.setLayoutData(gridData1);
		// A bold 14-point "Sans" font set on the step title label.
		labelTitle.setFont(new Font(Display.getDefault(), "Sans", 14, SWT.BOLD));
		labelText = new Label(compositeTips, SWT.NONE);
		labelText.setText(messages.getString("LIPS_TRACER_FIRST_STEP_TEXT"));
		labelText.setLayoutData(gridData2);
	}

	/**
	 * This method initializes compositeControls
	 * 
	 */
	private void createCompositeControls() {
		GridData gridData3 = new org.eclipse.swt.layout.GridData();
		GridData gridData31 = new org.eclipse.swt.layout.GridData();
		gridData3.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData31.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;

		GridData gridData4 = new org.eclipse.swt.layout.GridData();
		gridData4.grabExcessHorizontalSpace = true;
		gridData4.horizontalAlignment = org.eclipse.swt.layout.GridData.END;
		GridLayout gridLayout = new org.eclipse.swt.layout.GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		compositeControls = new Composite(sShell, SWT.NONE);
		compositeControls.setLayout(gridLayout);
		compositeControls.setLayoutData(gridData4);
		buttonFinish = new Button(compositeControls, SWT.NONE);
		buttonFinish.setText(messages.getString("LIPS_TRACER_FINISH_BUTTON"));
		buttonFinish.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_OK, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonFinish.setLayoutData(gridData3);
		buttonFinish.setEnabled(false);
		buttonCancel = new Button(compositeControls, SWT.NONE);
		buttonCancel.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CANCEL, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonCancel.setText(messages.getString("LIPS_TRACER_CANCEL_BUTTON"));
		buttonCancel.setLayoutData(gridData31);

		// Both buttons get the width of the wider one; if Finish measures 90 and Cancel 75, each
		// gets a width hint of 90.
		gridData31.widthHint = Math.max(buttonFinish.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		gridData3.widthHint = Math.max(buttonFinish.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);

		buttonFinish.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Finish is enabled only after a mouse release has closed a path, so dc.gpLips
				// holds a closed outline here; the SubImage converts it to the result path.
				lipsPath = subImage.getSmallPath(dc.gpLips);

				sShell.close();
			}
		});

		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});
	}

	/**
	 * This method initializes compositeExample
	 * 
	 */
	private void createCompositeExample() {
		GridLayout gridLayout = new org.eclipse.swt.layout.GridLayout();
		GridData gridData6 = new org.eclipse.swt.layout.GridData();
		gridData6.verticalSpan = 2;
		gridData6.horizontalIndent = 20;
		compositeExample = new Composite(compositeTips, SWT.BORDER);
		compositeExample.setLayoutData(gridData6);
		compositeExample.setLayout(gridLayout);

		// The system property and the mask are concatenated with no separator added, so one of
		// them must supply the path separator.
		compositeExample.setBackgroundImage(new Image(Display.getCurrent(), System.getProperty("program.pixmapspath") + LIPS_IMAGE_PATH));

		// Sized to the example image minus 2 pixels in each direction, matching the drawing area's
		// sizing.
		gridData6.widthHint = compositeExample.getBackgroundImage().getBounds().width - 2;
		gridData6.heightHint = compositeExample.getBackgroundImage().getBounds().height - 2;
	}

	/**
	 * Blocks running the SWT event loop until the shell is disposed by Finish, Cancel or the
	 * window close button.
	 */
	public GeneralPath open() {
		sShell.open();

		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch()) sShell.getDisplay().sleep();
		}

		// Drops the traced path from the drawing component; the converted result in lipsPath is
		// unaffected.
		dc.gpLips = null;

		return lipsPath;
	}
}
