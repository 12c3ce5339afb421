/*
 * Covers the whole display with a borderless, always-on-top black shell that shows the image
 * scaled to fit, and hides the mouse cursor. Releasing any mouse button, or pressing Esc or F11,
 * while this shell is active closes it. A quick nearest-neighbour scaling is shown first. A queued
 * asyncExec then replaces it with a bicubic scaling of the original image. On dispose, the
 * display-wide filters are removed and the cursor and current background image are freed.
 */
package dialogs;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import utils.ImageUtils;

/**
 * This class represents a window that shows a full
 * screen preview of the user's image, purely to be
 * only viewed and briefly see the result of the transformation.
 *
 */
public class FullScreenPreview {

	private final Shell parent;
	private Shell sShell = null;
	private Listener sShellKeyListener;
	private Listener mouseListener;
	private Composite composite = null;
	/**
	 * Holds the original image only until the bicubic pass has used it, then it is set to null.
	 */
	private BufferedImage image = null;
	private Cursor cursor = null;

	/**
	 * Construct a new instance of this class given its parent
	 * and the image to be showed in full screen mode.
	 * 
	 * @param parent The parent of this dialog.
	 * @param image The image to be showed.
	 */
	public FullScreenPreview(Shell parent, BufferedImage image) {
		this.parent = parent;
		this.image = image;
		createSShell();
	}

	/**
	 * Creates the contents of the dialog.
	 */
	private void createSShell() {

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;

		sShell = new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP);
		// The display bounds are used, so the shell covers the whole screen area.
		sShell.setBounds(
				0,
				0,
				Display.getCurrent().getBounds().width,
				Display.getCurrent().getBounds().height);
		sShell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
		sShell.setLayout(gridLayout);

		// temporarily hides the mouse cursor
		Color cursorColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		Color transparent = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		// A 1-bit image holds only palette indices 0 and 1. A new ImageData starts with every
		// pixel at 0, and index 0 is made transparent below, so all 16 by 16 pixels of the cursor
		// are invisible.
		PaletteData palette = new PaletteData(new RGB[] { cursorColor.getRGB(), transparent.getRGB() });
		ImageData cursorImageData = new ImageData(16, 16, 1, palette);
		cursorImageData.transparentPixel = 0;
		cursor = new Cursor(Display.getCurrent(), cursorImageData, 0, 0);
		sShell.setCursor(cursor);

		sShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellActivated(ShellEvent e) {
				sShell.setFocus(); // need this to enable the KeyListener
				super.shellActivated(e);
			}
		});

		sShellKeyListener = new Listener() {
			public void handleEvent(Event e) {
				// Display filters see events for every shell, so keys are acted on only while this
				// shell is the active one.
				if (sShell.getDisplay().
						getActiveShell().
						equals(sShell)) {
					switch (e.keyCode) {
					case SWT.ESC:
						sShell.close();
						break;
					// F11 closes the preview just as Esc does.
					case SWT.F11:
						sShell.close();
						break;
					default:
						break;
					}
				}
			}
		};

		// Any mouse button release anywhere on the active preview closes it, including on the
		// image composite.
		mouseListener = new Listener() {
			public void handleEvent(Event e) {
				if (sShell.getDisplay().
						getActiveShell().
						equals(sShell)) {
					sShell.close();
				}
			}
		};

		// Display filters are used instead of shell listeners so that events aimed at the child
		// composite are caught as well.
		sShell.getDisplay().addFilter(SWT.MouseUp, mouseListener);
		sShell.getDisplay().addFilter(SWT.KeyDown, sShellKeyListener);

		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// The filters belong to the display, not the shell, so they must be removed here
				// or they stay installed after the preview closes; the hand-made cursor is freed
				// here too.
				sShell.getDisplay().removeFilter(SWT.KeyDown, sShellKeyListener);
				sShell.getDisplay().removeFilter(SWT.MouseUp, mouseListener);
				cursor.dispose();
			}
		});

		createComposite();
		sShell.open();

		// a quickly resized image is shown first; afterwards the
		// image is resized again with bicubic interpolation for a
		// better quality and replaces the first one
		Display.getCurrent().asyncExec(new Runnable() {
			public void run() {
				// The slower bicubic scaling runs on the UI thread after the shell is already
				// showing the quick version.
				image = resizeImage(
						image,
						Display.getCurrent().getBounds().width,
						Display.getCurrent().getBounds().height,
						AffineTransformOp.TYPE_BICUBIC);
				// The user may have closed the preview before this queued runnable ran. The swap
				// is skipped in that case, because the composite's dispose listener has already
				// freed its image.
				if (!composite.isDisposed()) {
					// The nearest-neighbour image is freed before it is replaced; the composite's
					// dispose listener frees the replacement later.
					composite.getBackgroundImage().dispose();
					composite.setBackgroundImage(
							new Image(
									Display.getCurrent(),
									ImageUtils.convertToSWT(image)));
				}
				image = null;
			}
		});

	}

	/**
	 * Creates a composite which is the base for the image preview.
	 */
	private void createComposite() {

		GridData compositeData = new GridData();
		compositeData.horizontalAlignment = GridData.CENTER;
		compositeData.grabExcessHorizontalSpace = true;

		// Nearest-neighbour scaling is fast, so the preview appears with little delay.
		BufferedImage interpolatedImage =
				resizeImage(
						image,
						Display.getCurrent().getBounds().width,
						Display.getCurrent().getBounds().height,
						AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		org.eclipse.swt.graphics.Image swtImage_Converted =
				new org.eclipse.swt.graphics.Image(
						Display.getCurrent(),
						ImageUtils.convertToSWT(interpolatedImage));

		composite = new Composite(sShell, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(compositeData);
		composite.setBackgroundImage(swtImage_Converted);

		// The size hints make the composite exactly as large as the scaled image, which CENTER
		// alignment then centres horizontally.
		compositeData.widthHint = composite.getBackgroundImage().getBounds().width;
		compositeData.heightHint = composite.getBackgroundImage().getBounds().height;

		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Frees whichever background image is current when the composite goes, whether the
				// quick one or the bicubic one.
				composite.getBackgroundImage().dispose();
			}
		});

	}

	/**
	 * Resize the given image, also keeping its aspect,
	 * to fill the given width and/or height.
	 * 
	 * @param image The image to be resized.
	 * @param maxWidth The maximum allowed with for the resized image.
	 * @param maxHeight The maximum allowed height for the resized image.
	 * @param interpolationType The type of interpolation to be applied.
	 * 		  Supported values are:
	 * 		  <ul>
	 * 			  <li>AffineTransformOp.TYPE_NEAREST_NEIGHBOR</li>
	 *            <li>AffineTransformOp.TYPE_BICUBIC</li>
	 * 		  </ul>
	 * @return The resized image, or null for an unsupported interpolation type.
	 */
	private BufferedImage resizeImage(BufferedImage image,
			int maxWidth,
			int maxHeight,
			int interpolationType) {

		double resizingRatio = ImageUtils.getResizingRatio(image, maxWidth, maxHeight);

		AffineTransform transform = new AffineTransform();
		// One ratio is used for both axes, so the aspect is kept; with a ratio of 2.0, an 800 by
		// 600 image becomes 1600 by 1200.
		transform.scale(resizingRatio, resizingRatio);

		AffineTransformOp op = null;

		switch (interpolationType) {
		case AffineTransformOp.TYPE_NEAREST_NEIGHBOR:
			op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
			break;
		case AffineTransformOp.TYPE_BICUBIC:
			op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
			break;
		default:
			// Any other interpolation type returns null before any filtering is done.
			return null;
		}

		// With a null destination, filter creates a new image sized to the scaled bounds.
		return op.filter(image, null);
	}

	/**
	 * Returns the internal Shell object used in this dialog.
	 * 
	 * @return The internal Shell object used in this dialog.
	 */
	public Shell getSShell() {
		// The shell is already open when the constructor returns.
		return sShell;
	}

}
