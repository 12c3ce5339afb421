/*
 * Builds and opens the application's About window as an application-modal child of a given shell.
 * The window shows the program icon scaled to 64 pixels wide, a name and version taken from system
 * properties, localised texts from the bundle returned by Loader.getMessages(), a link that
 * launches a URL, and a row of buttons. The constructor loads the bundle and then builds the whole
 * window, so the bundle must be in place first. Every builder parents its widgets on sShell, so
 * the shell must exist before they run. The License button opens the inner license window over
 * this one. The composed icon image, the fonts and the button icons belong to the dialog and are
 * released when the shell is disposed.
 */
package dialogs;

import core.Loader;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import utils.StockIcon;

/**
 * Application's "About" dialog.
 */
public class AboutDialog {
	
	/**
	 * Secondary window that shows the license text in a scrolling, read-only area with a Close
	 * button; constructing it builds and opens it at once. It reads the outer dialog's message
	 * bundle and parent shell, so it can only be created through an AboutDialog instance.
	 */
	private class LicenseDialog {
		
		private Shell sShell = null;
		private Shell parent = null;
		private StyledText textArea = null;
		private Button buttonClose;
		
		/**
		 * This method initializes shell
		 */
		public LicenseDialog(Shell parent) {
			this.parent = parent;
			createSShell();
		}

		/**
		 * This method initializes sShell
		 */
		private void createSShell() {
			GridLayout layout = new GridLayout();
			layout.marginHeight = 12;
			layout.marginWidth = 12;
			layout.verticalSpacing = 12;
			
			GridData textAreaData = new GridData();
			textAreaData.horizontalAlignment = GridData.FILL;
			textAreaData.verticalAlignment = GridData.FILL;
			textAreaData.grabExcessHorizontalSpace = true;
			textAreaData.grabExcessVerticalSpace = true;
			// These hints set the text area's starting size of 376×246 for pack(); FILL plus grab
			// lets it grow if the shell gets bigger.
			textAreaData.widthHint = 376;
			textAreaData.heightHint = 246;
			
			GridData closeData = new GridData();
			closeData.horizontalAlignment = GridData.END;
			closeData.verticalAlignment = GridData.CENTER;
			closeData.grabExcessHorizontalSpace = true;

			sShell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER);
			sShell.setText(messages.getString("ABOUT_WINDOW_LICENSE_WINDOW_TITLE"));
			sShell.setLayout(layout);
			// The icon comes from the shell that owns the About dialog, because the About shell
			// itself is never given an image.
			sShell.setImage(AboutDialog.this.parent.getImage());
			
			textArea = new StyledText(sShell, SWT.V_SCROLL | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
			textArea.setLayoutData(textAreaData);
			textArea.setText(messages.getString("ABOUT_WINDOW_LICENCE_WINDOW_TEXT"));
			textArea.setIndent(8);
			
			buttonClose = new Button(sShell, SWT.NONE);
			buttonClose.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_LARGE_TOOLBAR, true)));
			buttonClose.setLayoutData(closeData);
			buttonClose.setText(messages.getString("ABOUT_WINDOW_LICENSE_WINDOW_CLOSE_BUTTON"));
			buttonClose.setFocus();
			// The GridData is changed after it is attached, which works because the layout reads
			// it only when pack() runs; a natural width of 70 becomes a hint of 80.
			closeData.widthHint = buttonClose.computeSize(-1, -1).x + 10;
			
			buttonClose.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					sShell.close();
				};
			});
			
			sShell.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent event) {
					buttonClose.getImage().dispose();
				};
			});
			
			// The window opens without its own event loop, so the constructor returns right away
			// and the window is driven by the caller's loop.
			sShell.pack();
			sShell.open();
		}
		
	}
	
	private Shell sShell = null;
	private Composite compositeImage = null;
	/**
	 * Composed icon owned by this dialog; it is made in createCompositeImage and disposed by the
	 * shell's dispose listener.
	 */
	private Image appImage;
	private Composite compositeBottom = null;
	private Button buttonCredits = null;
	private Button buttonLicense = null;
	private Button buttonClose = null;
	private Text textAppTitle = null;
	private Text textInfo = null;
	private Text textCopyRight1 = null;
	private Text textCopyRight2 = null;
	private Link applicationLink = null;
	
	private final Shell parent;
	private ResourceBundle messages;
	
	/**
	 * This method initializes shell
	 */
	public AboutDialog(Shell parent) {
		this.parent = parent;
		// The bundle must be set before createSShell, because every text, including the license
		// window's, is read from it.
		this.messages = Loader.getMessages();
		createSShell();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		GridData appTitleData = new GridData();
		appTitleData.grabExcessHorizontalSpace = true;
		appTitleData.horizontalAlignment = GridData.CENTER;
		GridData infoData = new GridData();
		infoData.verticalIndent = 10;
		GridData copyRight1Data = new GridData();
		copyRight1Data.grabExcessHorizontalSpace = true;
		copyRight1Data.horizontalAlignment = GridData.CENTER;
		GridData copyRight2Data = new GridData();
		copyRight2Data.grabExcessHorizontalSpace = true;
		copyRight2Data.horizontalAlignment = GridData.CENTER;
		GridData linkData = new GridData();
		linkData.grabExcessHorizontalSpace = true;
		linkData.horizontalAlignment = GridData.CENTER;
		
		GridLayout layout = new GridLayout();
		
		// APPLICATION_MODAL blocks input to the application's other shells while this one is open,
		// even though the constructor itself does not block.
		sShell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.BORDER);
		// The title is a localised prefix joined to the program.name system property; if that
		// property is unset, the text "null" is appended.
		sShell.setText(messages.getString("ABOUT_WINDOW_TITLE") + " " + System.getProperty("program.name"));
		sShell.setLayout(layout);
		
		createCompositeImage();
		
		textAppTitle = new Text(sShell, SWT.READ_ONLY);
		textAppTitle.setFont(new Font(Display.getDefault(), "Sans", 16, SWT.BOLD));
		textAppTitle.setText(System.getProperty("program.name") + " " + System.getProperty("program.version"));
		textAppTitle.setLayoutData(appTitleData);
		// The read-only Text widgets take the shell's background so they look like labels while
		// their text can still be selected.
		textAppTitle.setBackground(sShell.getBackground());
		
		textInfo = new Text(sShell, SWT.READ_ONLY);
		textInfo.setText(messages.getString("ABOUT_WINDOW_INFO"));
		textInfo.setBackground(sShell.getBackground());
		
		textCopyRight1 = new Text(sShell, SWT.READ_ONLY);
		textCopyRight1.setFont(new Font(Display.getDefault(), "Sans", 8, SWT.NORMAL));
		textCopyRight1.setLayoutData(copyRight1Data);
		textCopyRight1.setBackground(sShell.getBackground());
		textCopyRight1.setText(messages.getString("ABOUT_WINDOW_COPYRIGHT1"));
		
		textCopyRight2 = new Text(sShell, SWT.READ_ONLY);
		textCopyRight2.setFont(new Font(Display.getDefault(), "Sans", 8, SWT.NORMAL));
		textCopyRight2.setLayoutData(copyRight2Data);
		textCopyRight2.setBackground(sShell.getBackground());
		textCopyRight2.setText(messages.getString("ABOUT_WINDOW_COPYRIGHT2"));
		
		applicationLink = new Link(sShell, SWT.NONE);
		// Wrapping the whole localised name in one anchor makes the entire label a single
		// clickable link.
		applicationLink.setText("<a>" + messages.getString("ABOUT_WINDOW_URL_NAME") + "</a>");
		applicationLink.setLayoutData(linkData);
		applicationLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Program.launch passes the URL from the bundle to the operating system's default
				// handler.
				Program.launch(messages.getString("ABOUT_WINDOW_URL"));
			};
		});
		
		createCompositeBottom();
		
		sShell.pack();
		
		// This makes Enter activate Close; it is set after pack(), once the bottom row exists.
		sShell.setDefaultButton(buttonClose);
		
		int width = Display.getCurrent().getBounds().width;
		int height = Display.getCurrent().getBounds().height;
		
		// This centres the shell on the display: on a 1920×1080 screen, a 400×300 shell goes to
		// (960−200, 540−150) = (760, 390).
		sShell.setLocation(width / 2 - sShell.getBounds().width / 2, height / 2 - sShell.getBounds().height / 2);
		
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				// The null check covers a shell disposed before createCompositeImage has assigned
				// the image.
				if (appImage != null) {
					appImage.dispose();
				}
				textAppTitle.getFont().dispose();
				textCopyRight1.getFont().dispose();
				textCopyRight2.getFont().dispose();
				buttonCredits.getImage().dispose();
				buttonClose.getImage().dispose();
			};
		});
		
		sShell.open();
	}

	/**
	 * This method initializes compositeImage	
	 *
	 */
	private void createCompositeImage() {
		ImageData imageData = new ImageData(System.getProperty("program.icon"));
		// The height keeps the aspect ratio using integer division: a 128×96 icon becomes 64×48,
		// and a 100×33 icon becomes 64×(2112/100) = 64×21.
		ImageData scaledData = imageData.scaledTo(64, (imageData.height * 64 / imageData.width));
		
		GridData compositeData = new GridData();
		// The composite is sized exactly to the scaled icon, so its background image covers it
		// without tiling.
		compositeData.widthHint = scaledData.width;
		compositeData.heightHint = scaledData.height;
		
		compositeData.grabExcessHorizontalSpace = true;
		compositeData.horizontalAlignment = GridData.CENTER;
		
		compositeData.verticalIndent = 5;

		compositeImage = new Composite(sShell, SWT.NONE);
		compositeImage.setLayout(new GridLayout());
		compositeImage.setLayoutData(compositeData);
		
		// Paint the icon onto a transparent image with the composite's background colour
		PaletteData paletteData = new PaletteData(new RGB[] {compositeImage.getBackground().getRGB()});
		// This is a blank 1-bit image whose only palette entry is the composite's background
		// colour, with pixel value 0 marked as transparent. Every pixel starts as that colour, so
		// any area the icon does not cover blends into the window.
		ImageData maskData = new ImageData(scaledData.width, scaledData.height, 1, paletteData);
		maskData.transparentPixel = 0;
		
		appImage = new Image(Display.getCurrent(), maskData);
		GC gc = new GC(appImage);
		// The scaled icon is drawn at the origin over the blank image; the GC and the scaled icon
		// are disposed straight after, before the image is used as a background.
		Image scaledImage = new Image(Display.getCurrent(), scaledData);
		gc.drawImage(scaledImage, 0, 0);
		gc.dispose();
		scaledImage.dispose();

		compositeImage.setBackgroundImage(appImage);
		
	}

	/**
	 * This method initializes compositeBottom	
	 *
	 */
	private void createCompositeBottom() {
		GridData closeData = new GridData();
		GridData creditsData = new GridData();
		GridData licenseData = new GridData();
		
		GridData leftCompositeData = new GridData();
		leftCompositeData.grabExcessHorizontalSpace = true;
		leftCompositeData.horizontalAlignment = GridData.BEGINNING;
		
		GridData rightCompositeData = new GridData();
		rightCompositeData.grabExcessHorizontalSpace = true;
		rightCompositeData.horizontalAlignment = GridData.END;
		
		// The bottom row fills the shell's width with no margins of its own; its two cells hold a
		// left composite for Credits and License, pushed to the start, and a right one for Close,
		// pushed to the end.
		GridData bottomData = new GridData();
		bottomData.verticalIndent = 5;
		bottomData.grabExcessHorizontalSpace = true;
		bottomData.horizontalAlignment = GridData.FILL;
		
		GridLayout leftLayout = new GridLayout();
		leftLayout.numColumns = 2;
		
		GridLayout rightLayout = new GridLayout();
		
		GridLayout bottomLayout = new GridLayout();
		bottomLayout.marginHeight = 0;
		bottomLayout.marginWidth = 0;
		bottomLayout.numColumns = 2;
		
		compositeBottom = new Composite(sShell, SWT.NONE);
		compositeBottom.setLayoutData(bottomData);
		compositeBottom.setLayout(bottomLayout);
		
		Composite leftComposite = new Composite(compositeBottom, SWT.NONE);
		leftComposite.setLayoutData(leftCompositeData);
		leftComposite.setLayout(leftLayout);
		
		Composite rightComposite = new Composite(compositeBottom, SWT.NONE);
		rightComposite.setLayoutData(rightCompositeData);
		rightComposite.setLayout(rightLayout);

		buttonCredits = new Button(leftComposite, SWT.NONE);
		buttonCredits.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_ABOUT, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonCredits.setLayoutData(creditsData);
		buttonCredits.setText(messages.getString("ABOUT_WINDOW_CREDITS_BUTTON"));
		// Credits is created disabled and gets no selection listener, so it only takes part in the
		// sizing below.
		buttonCredits.setEnabled(false);

		buttonLicense = new Button(leftComposite, SWT.NONE);
		buttonLicense.setLayoutData(licenseData);
		buttonLicense.setText(messages.getString("ABOUT_WINDOW_LICENSE_BUTTON"));
		
		buttonClose = new Button(rightComposite, SWT.NONE);
		buttonClose.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonClose.setLayoutData(closeData);
		buttonClose.setText(messages.getString("ABOUT_WINDOW_CLOSE_BUTTON"));
		buttonClose.setFocus();
		
		buttonLicense.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Each click builds a new license window over the About shell, so repeated clicks
				// open more than one.
				new LicenseDialog(sShell);
			};
		});
		
		buttonClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				sShell.close();
			};
		});
		
		// All three buttons get the width of the widest natural width plus 10: widths of 80, 95
		// and 70 give 105 each. This runs before the caller's pack(), so the hints apply at first
		// layout.
		closeData.widthHint = Math.max(buttonClose.computeSize(-1, -1).x + 10, Math.max(buttonCredits.computeSize(-1, -1).x + 10, buttonLicense.computeSize(-1, -1).x + 10));
		creditsData.widthHint = Math.max(buttonClose.computeSize(-1, -1).x + 10, Math.max(buttonCredits.computeSize(-1, -1).x + 10, buttonLicense.computeSize(-1, -1).x + 10));
		licenseData.widthHint = Math.max(buttonClose.computeSize(-1, -1).x + 10, Math.max(buttonCredits.computeSize(-1, -1).x + 10, buttonLicense.computeSize(-1, -1).x + 10));
		
		// The heights are matched the same way, using the tallest natural height with no padding.
		closeData.heightHint = Math.max(buttonClose.computeSize(-1, -1).y , Math.max(buttonCredits.computeSize(-1, -1).y, buttonLicense.computeSize(-1, -1).y));
		creditsData.heightHint = Math.max(buttonClose.computeSize(-1, -1).y , Math.max(buttonCredits.computeSize(-1, -1).y, buttonLicense.computeSize(-1, -1).y));
		licenseData.heightHint = Math.max(buttonClose.computeSize(-1, -1).y , Math.max(buttonCredits.computeSize(-1, -1).y, buttonLicense.computeSize(-1, -1).y));
}

}
