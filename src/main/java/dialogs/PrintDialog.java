/*
 * Builds a modal SWT dialog that previews one of three page images made from a before and an after
 * BufferedImage and prints the one the user picks. The constructor scales both sources to 264x352
 * and pads each onto a white 264x407 page. It also builds a combined page with both images
 * rotated, then turns bordered copies of the three pages into SWT preview images. The combo drives
 * changePrintImage, which swaps the preview background. The Print button hides the shell and
 * passes the matching page to printImage, which prints on a worker thread and closes the shell on
 * the UI thread when done.
 */
package dialogs;

import core.Loader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.ImageUtils;
import utils.StockIcon;

/**
 * Dialog window to choose and print the before, the after or both images.
 * 
 */
public class PrintDialog {
	// size in pixels a single image is scaled to
	private static final int A4_WIDTH = 264;
	/**
	 * 264x352 is a 3:4 portrait ratio; every page adds 55 pixels of height, so pages are 264x407.
	 */
	private static final int A4_HEIGHT = 352;

	private Shell sShell = null;
	private Composite compositeImage = null;
	private Composite compositeControls = null;
	private Composite compositeBottom = null;
	private Button buttonCancel = null;
	private Button buttonPrint = null;

	private Label labelImage = null;
	private Label labelSeparator = null;

	private Combo comboImageChooser = null;

	/**
	 * Owner of the modal shell built in createSShell.
	 */
	private final Shell parent;

	/**
	 * AWT pages handed to printImage; all three are 264x407 RGB with a white background.
	 */
	private final BufferedImage beforeImage;
	private final BufferedImage afterImage;
	private final BufferedImage beforeAndAfterImage;

	/**
	 * Preview images built from the pages plus a 10-pixel white border, so each is 284x427.
	 */
	private final Image swtBeforeImage;
	private final Image swtAfterImage;
	private final Image swtBeforeAndAfterImage;

	/**
	 * Preview currently shown; createCompositeImage sizes the preview area from it, so it must be
	 * set before createSShell runs.
	 */
	private Image swtSelectedImage;
	private ResourceBundle messages;

	/**
	 * Initializes the instance. Creates all needed SWT widgets.
	 * 
	 * @param parent the parent shell. Needed to correctly position the dialog
	 *        window
	 * @param beforeSource the BufferedImaged to be printed before adjustment
	 * @param afterSource the BufferedImage to be printed after adjustment
	 */
	public PrintDialog(Shell parent, BufferedImage beforeSource,
			BufferedImage afterSource) {
		this.parent = parent;

		BufferedImage scaledBefore = null;
		BufferedImage scaledAfter = null;

		/*
		 * Scales the the images to 264x352 pixels, for better preview on
		 * screen.
		 */
		scaledBefore = this.scaleImage(A4_WIDTH, A4_HEIGHT, beforeSource);
		scaledAfter = this.scaleImage(A4_WIDTH, A4_HEIGHT, afterSource);

		/*
		 * The BufferedImage to be printed one-on-one, meaning that the image
		 * piece to be printed will have the same dimensions as the
		 * BufferedImage.
		 */
		beforeImage = new BufferedImage(A4_WIDTH, A4_HEIGHT + 55,
				BufferedImage.TYPE_INT_RGB);
		// Filling white first and drawing at y=27 centers the 352-pixel image: 27 above plus 28
		// below equals the extra 55 pixels.
		Graphics2D g = beforeImage.createGraphics();
		g.setBackground(Color.WHITE);
		g.fillRect(0, 0, beforeImage.getWidth(), beforeImage.getHeight());
		g.drawImage(scaledBefore, 0, 27, null);
		g.dispose();

		afterImage = new BufferedImage(A4_WIDTH, A4_HEIGHT + 55,
				BufferedImage.TYPE_INT_RGB);
		g = afterImage.createGraphics();
		g.setBackground(Color.WHITE);
		g.fillRect(0, 0, afterImage.getWidth(), afterImage.getHeight());
		g.drawImage(scaledAfter, 0, 27, null);
		g.dispose();

		/*
		 * The BufferedImage to be printed one-on-one, meaning that the image
		 * piece to be printed will have the same dimensions as the
		 * BufferedImage. Scaled down, since two images will be printed on one
		 * A4 paper
		 */
		beforeAndAfterImage = this.createBeforeAndAfterImage(scaledBefore,
				scaledAfter);
		// The scaled copies are only needed to build the pages, so the locals are dropped once all
		// three pages exist.
		scaledAfter = null;
		scaledBefore = null;

		/*
		 * Creates the SWT images to be displayed in the preview composite inside
		 * the dialog
		 */
		this.swtBeforeImage = new Image(Display.getCurrent(), ImageUtils.convertToSWT(addBorder(this.beforeImage)));
		this.swtAfterImage = new Image(Display.getCurrent(), ImageUtils.convertToSWT(addBorder(this.afterImage)));
		this.swtBeforeAndAfterImage = new Image(Display.getCurrent(),
				ImageUtils.convertToSWT(addBorder(this.beforeAndAfterImage)));

		// the after image is preselected
		swtSelectedImage = swtAfterImage;

		// gets the localized texts
		messages = Loader.getMessages();

		// creates the window
		this.createSShell();
	}

	/**
	 * Adds a white border around the image by creating a bigger BufferedImage
	 * and drawing the inner image to it.
	 * 
	 * @param source the BufferedImage to add the border to
	 * 
	 * @return the bordered BufferedImage
	 */
	private BufferedImage addBorder(BufferedImage source) {
		// The border image is 20 pixels wider and taller than a 264x407 page. Drawing the source
		// at (10,10) leaves a 10-pixel margin on every side.
		BufferedImage border = new BufferedImage(A4_WIDTH + 20,
				A4_HEIGHT + 20 + 55, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = border.createGraphics();
		g.setBackground(Color.WHITE);
		g.fillRect(0, 0, border.getWidth(), border.getHeight());
		g.drawImage(source, 10, 10, null);
		g.dispose();

		return border;
	}

	/**
	 * Scales the given BufferedImage by using the given newWidth and newHeight
	 * values.
	 * 
	 * @param newWidth the width of the returned image
	 * @param newHeight the height of the returned image
	 * @param source the image to be scaled
	 * @return the scaled image
	 */
	private BufferedImage scaleImage(int newWidth, int newHeight,
			BufferedImage source) {
		// Both target sizes are given, so the aspect ratio of the source is not kept. Drawing into
		// a TYPE_INT_RGB image drops any alpha channel.
		java.awt.Image preImage = source.getScaledInstance(newWidth, newHeight,
				java.awt.Image.SCALE_SMOOTH);
		BufferedImage image = new BufferedImage(newWidth, newHeight,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.drawImage(preImage, 0, 0, null);
		g.dispose();
		preImage = null;

		return image;
	}

	/**
	 * Creates a BufferedImage that can be printed on one A4 paper along with
	 * another image. Both images are rotated counterclockwise 90 degrees. The
	 * beforeSource image is printed in the lower part of the A4 paper, the
	 * afterSource in the upper part of the A4 paper.
	 * 
	 * @param beforeSource the image that has not been adjusted
	 * @param afterSource the image that has been adjusted
	 * 
	 * @return the combined image to be printed
	 */
	private BufferedImage createBeforeAndAfterImage(BufferedImage beforeSource,
			BufferedImage afterSource) {
		BufferedImage scaledBefore = null;
		BufferedImage scaledAfter = null;

		// scale to fit 2 images on the paper
		scaledBefore = this.scaleImage(A4_WIDTH * 3 / 4, A4_WIDTH,
				beforeSource);
		scaledAfter = this.scaleImage(A4_WIDTH * 3 / 4, A4_WIDTH,
				afterSource);

		// rotate the images to fit the upper and lower half of the paper
		BufferedImage rotatedAfter = new BufferedImage(A4_WIDTH,
				A4_WIDTH * 3 / 4, BufferedImage.TYPE_INT_RGB);
		// Destination pixel (i,j) reads source pixel (197-j, i). For example, destination (0,0)
		// takes source (197,0), the top-right corner, so the 198x264 portrait becomes a 264x198
		// landscape turned counterclockwise.
		for (int i = 0; i < A4_WIDTH; i++) {
			for (int j = 0; j < (A4_WIDTH * 3 / 4); j++) {
				rotatedAfter.setRGB(i, j, scaledAfter.getRGB(
						(A4_WIDTH * 3 / 4) - 1 - j, i));
			}
		}

		// Same counterclockwise rotation for the before image.
		BufferedImage rotatedBefore = new BufferedImage(A4_WIDTH,
				A4_WIDTH * 3 / 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < A4_WIDTH; i++) {
			for (int j = 0; j < (A4_WIDTH * 3 / 4); j++) {
				rotatedBefore.setRGB(i, j, scaledBefore.getRGB(
						(A4_WIDTH * 3 / 4) - 1 - j, i));
			}
		}
		scaledAfter = null;
		scaledBefore = null;

		// create the combined image
		BufferedImage beforeAndAfter = new BufferedImage(A4_WIDTH,
				A4_HEIGHT + 55,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = beforeAndAfter.createGraphics();
		g.setBackground(Color.WHITE);
		g.fillRect(0, 0, beforeAndAfter.getWidth(), beforeAndAfter.getHeight());
		g.drawImage(rotatedAfter, 0, 0, null);
		g.drawImage(rotatedBefore, 0, A4_WIDTH * 3 / 4 + 11, null);
		g.dispose();
		return beforeAndAfter;
	}

	/**
	 * Creates SWT layout for the Print Dialog window
	 */
	private void createSShell() {
		// Layout data for the separator so it stretches across the dialog width.
		GridData gridData3 = new GridData();
		gridData3.grabExcessHorizontalSpace = true;
		gridData3.horizontalAlignment = GridData.FILL;
		GridLayout gridLayoutSShell = new GridLayout();
		gridLayoutSShell.marginTop = 5;

		// APPLICATION_MODAL blocks input to other shells of the application while the dialog is
		// open.
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(messages
				.getString("PRINT_DIALOG_WINDOW_TITLE"));

		labelImage = new Label(sShell, SWT.NONE);
		labelImage
				.setText(messages.getString("PRINT_DIALOG_WINDOW_IMAGE_LABEL"));
		sShell.setLayout(gridLayoutSShell);

		// The shell's grid has one column, so creation order sets the top-to-bottom order: label,
		// preview, combo controls, separator, buttons.
		this.createCompositeImage();
		this.createCompositeControls();

		labelSeparator = new Label(sShell, SWT.HORIZONTAL | SWT.SEPARATOR);

		labelSeparator.setLayoutData(gridData3);

		this.createCompositeBottom();
		// The previews and the button icons belong to this dialog and go with its shell.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				swtBeforeImage.dispose();
				swtAfterImage.dispose();
				swtBeforeAndAfterImage.dispose();
				buttonCancel.getImage().dispose();
				buttonPrint.getImage().dispose();
			}
		});
		// pack applies the size hints set in the helpers, including the button hints set at the
		// end of createCompositeBottom. open returns at once, so the constructor does not wait for
		// the user.
		sShell.pack();
		sShell.open();
	}

	/**
	 * Creates an SWT composite which is used to display an before, after or
	 * before and after image
	 */
	private void createCompositeImage() {
		GridData gridData = new GridData();
		// All three previews are 284x427, so hints taken from the after image give 282x425 and
		// switching the selection never needs a resize.
		gridData.widthHint = swtSelectedImage.getBounds().width - 2;
		gridData.heightHint = swtSelectedImage.getBounds().height - 2;

		compositeImage = new Composite(sShell, SWT.BORDER);
		compositeImage.setLayout(new GridLayout());
		compositeImage.setLayoutData(gridData);
		// The preview is painted as the composite's background, so changePrintImage only has to
		// replace this image.
		compositeImage.setBackgroundImage(swtSelectedImage);
	}

	/**
	 * Creates the controls which are used for the print dialog. A combobox is
	 * displayed to choose the image which is to be printed: before, after or
	 * both.
	 */
	private void createCompositeControls() {
		GridLayout gridLayoutCompositeControls = new GridLayout();
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;

		compositeControls = new Composite(sShell, SWT.NONE);
		compositeControls.setLayout(new GridLayout());

		compositeControls.setLayout(gridLayoutCompositeControls);
		compositeControls.setLayoutData(gridData);
		// This reassigns labelImage, so after construction the field refers to the combo label and
		// no longer to the shell's top label.
		labelImage = new Label(compositeControls, SWT.NONE);
		labelImage
				.setText(messages
						.getString("PRINT_DIALOG_WINDOW_COMBO_LABEL"));

		// Item order 0 before, 1 after, 2 both must match the switches in changePrintImage and the
		// Print handler.
		comboImageChooser = new Combo(compositeControls, SWT.READ_ONLY);
		comboImageChooser.setLayoutData(gridData1);
		comboImageChooser
				.add(messages
						.getString("PRINT_DIALOG_WINDOW_COMBO_BEFORE_IMAGE"));
		comboImageChooser
				.add(messages
						.getString("PRINT_DIALOG_WINDOW_COMBO_AFTER_IMAGE"));
		comboImageChooser
				.add(messages
						.getString("PRINT_DIALOG_WINDOW_COMBO_BEFORE_AND_AFTER_IMAGE"));
		comboImageChooser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Ignores events from any widget other than the combo.
				if (e.widget != comboImageChooser) {
					return;
				}

				changePrintImage();
			}
		});
		// select does not fire a Selection event in SWT. The manual notifyListeners call runs
		// changePrintImage once, so the preview matches the preselected item; compositeImage
		// already exists because it is created first.
		comboImageChooser.select(1);
		Event event = new Event();
		event.widget = comboImageChooser;
		comboImageChooser.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Updates the SWT display composite when the selected image was changed by
	 * user. Only sets the background image again on the correct composite
	 * image, chosen by the user.
	 */
	private void changePrintImage() {
		// There is no default branch, so an index outside 0 to 2 keeps the previous preview.
		switch (comboImageChooser.getSelectionIndex()) {
		case 0:
			swtSelectedImage = swtBeforeImage;
			break;
		case 1:
			swtSelectedImage = swtAfterImage;
			break;
		case 2:
			swtSelectedImage = swtBeforeAndAfterImage;
			break;
		}
		compositeImage.setBackgroundImage(swtSelectedImage);
	}

	/**
	 * Creates the buttons used to cancel the dialog or print the chosen
	 * image.
	 */
	private void createCompositeBottom() {
		// gridData belongs to the Cancel button and gridData1 to the Print button. Their hints are
		// filled in at the end of this method.
		GridData gridData1 = new GridData();
		GridData gridData = new GridData();
		GridLayout gridLayoutCompositeBottom = new GridLayout();
		gridLayoutCompositeBottom.marginHeight = 1;
		gridLayoutCompositeBottom.marginWidth = 1;
		gridLayoutCompositeBottom.numColumns = 2;
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		gridData2.horizontalAlignment = GridData.END;

		compositeBottom = new Composite(sShell, SWT.NONE);
		compositeBottom.setLayoutData(gridData2);
		compositeBottom.setLayout(gridLayoutCompositeBottom);
		buttonCancel = new Button(compositeBottom, SWT.NONE);
		buttonCancel.setImage(new Image(Display.getCurrent(), StockIcon
				.getIcon(StockIcon.ICON_CANCEL, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonCancel.setLayoutData(gridData);
		buttonCancel
				.setText(messages
						.getString("PRINT_DIALOG_WINDOW_CANCEL_BUTTON"));

		buttonPrint = new Button(compositeBottom, SWT.NONE);
		buttonPrint.setImage(new Image(Display.getCurrent(), StockIcon
				.getIcon(StockIcon.ICON_PRINT, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonPrint.setLayoutData(gridData1);
		buttonPrint.setText(messages.getString("PRINT_DIALOG_WINDOW_PRINT_BUTTON"));

		buttonPrint.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The shell is hidden before the printer dialog opens; printImage shows it again
				// if the user cancels printer selection.
				switch (comboImageChooser.getSelectionIndex()) {
				case 0:
					sShell.setVisible(false);
					printImage(beforeImage);
					break;
				case 1:
					sShell.setVisible(false);
					printImage(afterImage);
					break;
				case 2:
					sShell.setVisible(false);
					printImage(beforeAndAfterImage);
					break;
				}
			}
		});
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});

		/*
		 * Makes both Print and Cancel button the same size
		 */
		gridData.widthHint = (Math.max(
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				buttonPrint.computeSize(SWT.DEFAULT, SWT.DEFAULT).x) + 10);
		gridData1.widthHint = (Math.max(
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				buttonPrint.computeSize(SWT.DEFAULT, SWT.DEFAULT).x) + 10);
		gridData.heightHint = (Math.max(
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y,
				buttonPrint.computeSize(SWT.DEFAULT, SWT.DEFAULT).y));
		gridData1.heightHint = (Math.max(
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y,
				buttonPrint.computeSize(SWT.DEFAULT, SWT.DEFAULT).y));
	}

	/**
	 * Prints the given BufferedImage to printer using SWT printing API.
	 * 
	 * @param image the BufferedImage to be printed
	 */
	protected void printImage(BufferedImage image) {
		org.eclipse.swt.printing.PrintDialog dialog = new org.eclipse.swt.printing.PrintDialog(
				sShell, SWT.NONE);
		dialog.setText(messages
				.getString("PRINT_DIALOG_WINDOW_SELECT_PRINTER"));
		// open blocks until the user picks a printer or cancels, and returns null on cancel.
		PrinterData data = dialog.open();
		// printer selection was cancelled
		if (data == null) {
			sShell.setVisible(true);
			return;
		}
		final Printer printer = new Printer(data);
		// The job is named after the localized combo text of the chosen image.
		final String jobTitle = comboImageChooser.getItem(comboImageChooser
				.getSelectionIndex());
		// The SWT image is built on the UI thread before the worker starts, from the unbordered
		// page.
		final Image printedImage = new Image(Display.getCurrent(),
				ImageUtils.convertToSWT(image));
		// The worker draws the page at its own pixel size at printer coordinates (14, 420) on a
		// single page, then frees the printer, GC and image.
		Thread t = new Thread("Printing") {
			public void run() {
				printer.startJob(jobTitle);
				GC gc = new GC(printer);
				printer.startPage();
				gc.drawImage(printedImage, 14, 420);
				printer.endPage();
				printer.endJob();
				printer.dispose();
				gc.dispose();
				printedImage.dispose();
				// Widgets may only be touched on the UI thread, so closing the shell is posted
				// with syncExec and the worker waits until it has run.
				sShell.getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						sShell.close();
					}
				});
			}
		};
		// start returns at once, so the Print handler finishes while the shell stays hidden until
		// the worker closes it.
		t.start();
	}
}
