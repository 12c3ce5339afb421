/*
 * Shows a modal dialog listing the JPEG and PNG files of a folder as 100x100 thumbnail buttons in
 * a scrolling four-column grid, and returns the absolute path of the one clicked. Buttons are
 * created at once, but each thumbnail is loaded later by a runnable queued on the display, so the
 * window appears before the images are decoded. Loading prefers the thumbnail embedded in a JPEG's
 * EXIF data and otherwise decodes the file at one tenth of its size, after which the image is
 * scaled to fit 80x80. Clicking a thumbnail records its path and disposes the shell, ending the
 * loop in open(); Close ends it with no selection, so open() returns null.
 */
package dialogs;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import core.Loader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.ImageUtils;
import utils.StockIcon;

public class PhotoBrowser {
	private Shell sShell = null;
	private Composite compositeBottom = null;

	private Button buttonClose = null;

	private final String IMAGES_PATH;

	/**
	 * Set only by a thumbnail click; null when the dialog is closed any other way.
	 */
	private String selectedImage = null;

	private Label label = null;

	private final Shell parent;

	private ResourceBundle messages;

	public PhotoBrowser(Shell parent, String imagesPath) {
		super();

		this.parent = parent;

		IMAGES_PATH = imagesPath;

		messages = Loader.getMessages();

		createSShell();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(messages.getString("PHOTO_BROWSER_WINDOW_TITLE"));
		sShell.setLayout(new GridLayout());

		label = new Label(sShell, SWT.NONE);
		label.setText(messages.getString("PHOTO_BROWSER_WINDOW_LABEL"));

		// The thumbnail grid is created before the bottom composite so the Close button sits below
		// it in the single-column shell layout.
		createCompositeButtons();
		createCompositeBottom();

		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				buttonClose.getImage().dispose();
			}
		});
	}

	/**
	 * Close is made the default button, so Enter closes the dialog without a selection.
	 */
	public String open() {
		sShell.pack();
		sShell.open();

		sShell.setDefaultButton(buttonClose);
		buttonClose.setFocus();

		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch()) sShell.getDisplay().sleep();
		}

		return selectedImage;
	}

	/**
	 * This method initializes compositeButtons
	 * 
	 */
	private void createCompositeButtons() {
		GridData gridData2 = new org.eclipse.swt.layout.GridData();
		gridData2.grabExcessVerticalSpace = true;
		gridData2.heightHint = 300;
		gridData2.verticalAlignment = org.eclipse.swt.layout.GridData.FILL;
		gridData2.horizontalAlignment = org.eclipse.swt.layout.GridData.FILL;

		GridData gridData3 = new org.eclipse.swt.layout.GridData();
		gridData3.horizontalAlignment = org.eclipse.swt.layout.GridData.CENTER;
		gridData3.grabExcessHorizontalSpace = true;
		// Scrollbars always show, and the 300-pixel height hint fixes the visible area however
		// many rows there are.
		ScrolledComposite compositeButtons = new ScrolledComposite(sShell, SWT.BORDER | SWT.V_SCROLL);
		compositeButtons.setAlwaysShowScrollBars(true);
		compositeButtons.setLayoutData(gridData2);
		compositeButtons.setExpandVertical(true);
		compositeButtons.setExpandHorizontal(true);

		Composite compositeButton = new Composite(compositeButtons, SWT.NONE);

		GridLayout gridLayout = new org.eclipse.swt.layout.GridLayout();
		// Four thumbnails per row.
		gridLayout.numColumns = 4;

		compositeButton.setLayout(gridLayout);
		compositeButton.setLayoutData(gridData3);

		compositeButtons.setContent(compositeButton);

		File file = new File(IMAGES_PATH);

		File[] files = file.listFiles();

		// Missing or unreadable folder: show an empty browser
		if (files == null) return;

		for (final File imageFile : files) {
			// Built from the folder's absolute path and the entry name, so clicking yields an
			// absolute path even when IMAGES_PATH is relative.
			final File largeImgFile = new File(file.getAbsolutePath() + File.separator + imageFile.getName());

			// Subfolders and files without a JPEG or PNG suffix are skipped and get no button.
			if (imageFile.isFile() && isImage(imageFile)) {
				try {
					GridData gridData41 = new org.eclipse.swt.layout.GridData();
					gridData41.widthHint = 100;
					gridData41.heightHint = 100;
					final Button button = new Button(compositeButton, SWT.NONE);
					button.setLayoutData(gridData41);

					// The runnable runs later on the display thread during open()'s event loop; by
					// then the button may already be disposed because a selection or Close
					// disposed the shell, hence the two checks.
					sShell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							BufferedImage originalImage = null;
							BufferedImage resizedImage = null;

							int widthHint = 80;
							int heightHint = 80;

							if (!button.isDisposed()) {
								originalImage = CreateImageFromFile(imageFile);

								// The ratio is taken from the decoded image and the 80x80 box, and
								// the same value is used for both axes. A file that cannot be decoded
								// keeps a button without a thumbnail.
								if (originalImage != null) {
									double ratio = ImageUtils.getResizingRatio(originalImage, widthHint, heightHint);

									resizedImage = resizeImage(originalImage, ratio, ratio);
								}

								originalImage = null;
							}

							if (!button.isDisposed() && resizedImage != null) button.setImage(new Image(Display.getCurrent(), ImageUtils.convertToSWT(resizedImage)));
							resizedImage = null;
						}
					});

					button.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent event) {
							if (button.getImage() != null) button.getImage().dispose();
						}
					});

					button.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							selectedImage = largeImgFile.getAbsolutePath();

							sShell.dispose();
						}
					});

					button.setToolTipText(imageFile.getName());

					// Recomputed after each button so the scroll range grows to cover every row,
					// laid out at the current visible width.
					compositeButtons.setMinSize(compositeButton.computeSize(compositeButtons.getClientArea().width, SWT.DEFAULT));
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Returns a reduced image for thumbnail use, trying the EXIF thumbnail first and falling back
	 * to decoding the file itself; returns null if neither succeeds.
	 */
	public BufferedImage CreateImageFromFile(File source) {
		// Try loading an EXIF thumbnail
		if (source.getName().toUpperCase().endsWith("JPG") || source.getName().toUpperCase().endsWith("JPEG")) {
			try {
				Metadata m = JpegMetadataReader.extractMetadataFromJpegSegmentReader(new com.drew.imaging.jpeg.JpegSegmentReader(source));

				if (m.containsDirectory(ExifDirectory.class)) {
					Directory d = m.getDirectory(ExifDirectory.class);

					if (d.containsTag(ExifDirectory.TAG_THUMBNAIL_DATA)) {
						byte[] b = d.getByteArray(ExifDirectory.TAG_THUMBNAIL_DATA);

						// The embedded thumbnail is returned as is, without the subsampled decode
						// below.
						return ImageIO.read(new ByteArrayInputStream(b));
					}
				}
			}
			catch (JpegProcessingException e) {
				e.printStackTrace();
			}
			catch (MetadataException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		ImageReadParam param = null;
		ImageReader reader = null;
		Iterator<?> iter = null;
		BufferedImage bi = null;
		try {
			// Read JPEG, falling back to PNG, with subsampling
			iter = ImageIO.getImageReadersByFormatName("jpeg");
			reader = (ImageReader) iter.next();
			param = reader.getDefaultReadParam();
			try (ImageInputStream input = ImageIO.createImageInputStream(source)) {
				reader.setInput(input, true);
				param.setSourceSubsampling(10, 10, 0, 0);
				bi = reader.read(0, param);
			}
			finally {
				reader.dispose();
			}
		}
		catch (IOException except) {
			iter = ImageIO.getImageReadersByFormatName("png");
			reader = (ImageReader) iter.next();
			param = reader.getDefaultReadParam();
			try (ImageInputStream input = ImageIO.createImageInputStream(source)) {
				reader.setInput(input, true);
				param.setSourceSubsampling(10, 10, 0, 0);
				bi = reader.read(0, param);
			}
			catch (IOException ex) {}
			finally {
				reader.dispose();
			}
		}
		return bi;
	}

	/**
	 * Scales by separate factors for width and height, truncating to whole pixels: 300x200 at 0.25
	 * gives 75x50.
	 */
	private BufferedImage resizeImage(BufferedImage image, double ratioX, double ratioY) {
		// TYPE_INT_RGB has no alpha channel, so transparent PNG areas come out opaque.
		BufferedImage thumbnail = new BufferedImage((int) (image.getWidth() * ratioX), (int) (image.getHeight() * ratioY), BufferedImage.TYPE_INT_RGB);

		Graphics2D graphics2D = thumbnail.createGraphics();

		// Speed hints and nearest-neighbour interpolation favour fast thumbnail creation over
		// smoothness.
		graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		graphics2D.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
		graphics2D.dispose();

		return thumbnail;
	}

	/**
	 * Matches names ending in jpg, jpeg or png written either all lowercase or all uppercase.
	 */
	private boolean isImage(File file) {
		boolean result = false;

		if (file.getAbsolutePath().endsWith("jpg") || file.getAbsolutePath().endsWith("jpeg") || file.getAbsolutePath().endsWith("png")) result = true;
		else if (file.getAbsolutePath().endsWith("JPG") || file.getAbsolutePath().endsWith("JPEG") || file.getAbsolutePath().endsWith("PNG")) result = true;

		return result;
	}

	/**
	 * This method initializes compositeBottom
	 * 
	 */
	private void createCompositeBottom() {
		GridData gridData8 = new org.eclipse.swt.layout.GridData();
		GridLayout gridLayout4 = new org.eclipse.swt.layout.GridLayout();
		gridLayout4.marginHeight = 1;
		gridLayout4.marginWidth = 1;
		GridData gridData6 = new org.eclipse.swt.layout.GridData();
		gridData6.horizontalSpan = 2;
		gridData6.horizontalAlignment = org.eclipse.swt.layout.GridData.END;
		compositeBottom = new Composite(sShell, SWT.NONE);
		compositeBottom.setLayoutData(gridData6);
		compositeBottom.setLayout(gridLayout4);

		buttonClose = new Button(compositeBottom, SWT.NONE);
		buttonClose.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonClose.setLayoutData(gridData8);
		buttonClose.setText(messages.getString("PHOTO_BROWSER_WINDOW_CLOSE_BUTTON"));

		buttonClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});

		// The Close button is made 10 pixels wider than its preferred size: a preferred width of
		// 70 gives a hint of 80.
		gridData8.widthHint = buttonClose.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 10;
	}

}
