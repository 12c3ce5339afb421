/*
 * Lets the user pick a sample image by clicking its thumbnail, and returns the matching large
 * image's path. Construction builds the shell but does not show it; the caller must then call
 * open(), which packs, shows, runs the event loop until the shell is gone, and returns the choice.
 * A thumbnail button is added only for a file in the thumbnails folder that has a same-named file
 * in the large folder. Clicking one stores the large file's path and disposes the shell, while
 * Close ends the loop without storing a path, so open() returns null.
 */
package dialogs;

import core.Loader;

import java.io.File;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.StockIcon;

/**
 * Dialog for choosing one of the example images.
 */
public class ExampleImages {
	
	private Shell sShell = null;
	private Composite compositeBottom = null;
	private Button buttonClose = null;
	/**
	 * Both folder paths are relative to the program.resourcespath system property.
	 */
	private final String THUMBNAILS_PATH = "sample-images/thumbnails";
	private final String IMAGES_PATH = "sample-images/large";
	/**
	 * This stays null until a thumbnail is clicked; it is the value open() returns.
	 */
	private String selectedImage = null;
	private Label label = null;
	
	private final Shell parent;
	private ResourceBundle messages;
	
	/**
	 * This method initializes shell
	 */
	public ExampleImages(Shell parent) {
		this.parent = parent;
		this.messages = Loader.getMessages();
		createSShell();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		sShell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.BORDER );
		sShell.setText(messages.getString("EXAMPLE_IMAGES_WINDOW_TITLE"));
		sShell.setLayout(new GridLayout());
		
		label = new Label(sShell, SWT.NONE);
		label.setText(messages.getString("EXAMPLE_IMAGES_WINDOW_LABEL"));
		
		createCompositeButtons();
		createCompositeBottom();
		
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				buttonClose.getImage().dispose();
			};
		});
	}
	
	/**
	 * Opens the dialog, blocks until it is closed and returns the path of the
	 * selected large image, or null if none was chosen.
	 */
	public String open() {
		sShell.pack();
		sShell.open();
		
		// This local event loop keeps open() blocked until a thumbnail click or Close disposes the
		// shell.
		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch())
				sShell.getDisplay().sleep();
		}
		
		return selectedImage;
	}
	
	/**
	 * This method initializes the thumbnail buttons	
	 *
	 */
	private void createCompositeButtons() {
		Composite composite = new Composite(sShell, SWT.BORDER);
		composite.setLayout(new RowLayout());
		composite.setLayoutData(new GridData());
		
		File thumbnailsDir = new File(System.getProperty("program.resourcespath") + File.separator + THUMBNAILS_PATH + File.separator);
		File largeDir = new File(System.getProperty("program.resourcespath") + File.separator + IMAGES_PATH + File.separator);
		
		// The buttons follow the order of listFiles(), which is not guaranteed to be sorted.
		for (final File thumbnail : thumbnailsDir.listFiles()) {
			final File largeImgFile = new File(largeDir.getAbsolutePath() + File.separator + thumbnail.getName());
			// Matching is by exact file name: thumbnails/a.png is offered only if large/a.png
			// exists, and subfolders are skipped.
			if (thumbnail.isFile() && largeImgFile.exists()) {
				try {
					// If the thumbnail cannot be loaded, the exception is caught below and the
					// loop moves on to the next file, before any button is made for it.
					final Image image = new Image(Display.getCurrent(), new ImageData(thumbnail.getAbsolutePath()));
					Button button = new Button(composite, SWT.NONE);
					button.setImage(image);
					button.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent event) {
							image.dispose();
						}
					});
					
					button.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							selectedImage = largeImgFile.getAbsolutePath();
							// Disposing right after storing the path ends the loop in open(),
							// which then returns that path.
							sShell.dispose();
						}
					});
				} catch (Exception e) {
					// Ignore image.
				}
			}
		}
	}

	/**
	 * This method initializes compositeBottom	
	 *
	 */
	private void createCompositeBottom() {
		GridData closeData = new GridData();
		
		GridLayout bottomLayout = new GridLayout();
		bottomLayout.marginHeight = 1;
		bottomLayout.marginWidth = 1;
		
		GridData bottomData = new GridData();
		bottomData.horizontalSpan = 2;
		bottomData.horizontalAlignment = GridData.END;
		
		
		compositeBottom = new Composite(sShell, SWT.NONE);
		compositeBottom.setLayoutData(bottomData);
		compositeBottom.setLayout(bottomLayout);
		
		buttonClose = new Button(compositeBottom, SWT.NONE);
		buttonClose.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonClose.setLayoutData(closeData);
		buttonClose.setText(messages.getString("EXAMPLE_IMAGES_WINDOW_CLOSE_BUTTON"));
		
		buttonClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Close records nothing, so open() returns null, just as when the window's own
				// close box is used.
				sShell.close();
			};
		});
		
		// The close button is widened by 10 pixels over its natural width before open() packs the
		// shell.
		closeData.widthHint = buttonClose.computeSize(-1, -1).x + 10;
	}
	
}
