/*
 * Shows a "before" and an "after" image side by side in an application-modal window with a Close
 * button. The constructor turns both ImageData arguments into Images on the current display, then
 * builds and opens the shell. The two-column grid fills row by row: the two labels first, then the
 * two image composites, then a bottom row spanning both columns. Both images are owned by this
 * object and disposed when the shell is disposed.
 */
package dialogs;

import core.Loader;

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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.StockIcon;

/**
 * Class for displaying a before and after window.
 */
public class BeforeAndAfter {
	
	private Shell sShell = null;
	private Composite compositeBefore = null;
	private Composite compositeAfter = null;
	private Composite compositeBottom = null;
	private Button buttonClose = null;
	private Label labelBefore = null;
	private Label labelAfter = null;
	
	private final Shell parent;
	/**
	 * These are created in the constructor and released only by the shell's dispose listener, so
	 * they live exactly as long as the window.
	 */
	private final Image beforeImage;
	private final Image afterImage;
	private ResourceBundle messages;
	
	/**
	 * This method initializes shell
	 */
	public BeforeAndAfter(Shell parent, ImageData beforeData, ImageData afterData) {
		this.parent = parent;
		// Display.getCurrent() returns null off the UI thread, so this must be constructed on the
		// thread that runs the display.
		this.beforeImage = new Image(Display.getCurrent(), beforeData);
		this.afterImage = new Image(Display.getCurrent(), afterData);
		this.messages = Loader.getMessages();
		createSShell();
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		GridLayout layout = new GridLayout();
		// Two columns put each label above its image: the labels are added first and fill row one,
		// then the composites fill row two.
		layout.numColumns = 2;
		
		sShell = new Shell(parent, SWT.APPLICATION_MODAL|SWT.CLOSE|SWT.TITLE|SWT.BORDER);
		sShell.setText(messages.getString("BEFORE_AND_AFTER_WINDOW_TITLE"));
		sShell.setLayout(layout);
		
		labelBefore = new Label(sShell, SWT.NONE);
		labelBefore.setText(messages.getString("BEFORE_AND_AFTER_WINDOW_BEFORE_LABEL"));
		
		labelAfter = new Label(sShell, SWT.NONE);
		labelAfter.setText(messages.getString("BEFORE_AND_AFTER_WINDOW_AFTER_LABEL"));
		
		createCompositeBefore();
		createCompositeAfter();
		createCompositeBottom();
		
		sShell.pack();
		sShell.open();
		
		// Registering the listener after open() is enough, because disposal can only happen in a
		// later event.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				beforeImage.dispose();
				afterImage.dispose();
				buttonClose.getImage().dispose();
			};
		});
	}
	
	/**
	 * This method initializes compositeBefore	
	 *
	 */
	private void createCompositeBefore() {
		GridData layoutData = new GridData();
		// The hint is the image size minus 2 in each direction: a 300×200 image gives a 298×198
		// bordered composite, with the image as its untiled background.
		layoutData.widthHint = beforeImage.getBounds().width - 2;
		layoutData.heightHint = beforeImage.getBounds().height - 2;
		
		compositeBefore = new Composite(sShell, SWT.BORDER);
		compositeBefore.setLayout(new GridLayout());
		compositeBefore.setLayoutData(layoutData);
		compositeBefore.setBackgroundImage(beforeImage);
	}
	
	/**
	 * This method initializes compositeAfter	
	 *
	 */
	private void createCompositeAfter() {
		GridData layoutData = new GridData();
		layoutData.widthHint = afterImage.getBounds().width - 2;
		layoutData.heightHint = afterImage.getBounds().height - 2;
		
		compositeAfter = new Composite(sShell, SWT.BORDER);
		compositeAfter.setLayout(new GridLayout());
		compositeAfter.setLayoutData(layoutData);
		compositeAfter.setBackgroundImage(afterImage);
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
		// The bottom row spans both columns and sits at the right edge, under the after image.
		bottomData.horizontalSpan = 2;
		bottomData.horizontalAlignment = GridData.END;
		
		
		compositeBottom = new Composite(sShell, SWT.NONE);
		compositeBottom.setLayoutData(bottomData);
		compositeBottom.setLayout(bottomLayout);
		
		buttonClose = new Button(compositeBottom, SWT.NONE);
		buttonClose.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonClose.setLayoutData(closeData);
		buttonClose.setText(messages.getString("BEFORE_AND_AFTER_WINDOW_CLOSE_BUTTON"));
		
		buttonClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Closing the shell fires the dispose listener, which frees both images and the icon.
				sShell.close();
			};
		});
		
		// The close button is widened by 10 pixels over its natural width; pack() runs later, so
		// the hint applies.
		closeData.widthHint = buttonClose.computeSize(-1, -1).x + 10;
	}
	
}
