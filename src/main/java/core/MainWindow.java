/*
 * Finestra principale: un menu per aprire una foto, le immagini di esempio o il visualizzatore
 * di foto, l'aiuto, le informazioni e l'uscita, e il contenitore dove il progetto aperto mette
 * le sue schede.
 */
package core;

import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import dialogs.AboutDialog;
import dialogs.ExampleImages;
import dialogs.PhotoBrowser;
import utils.HelpWindow;
import utils.StockIcon;

public class MainWindow {

	private static final int WIDTH = 440, HEIGHT = 640;	// Le schede prendono l'area della finestra all'apertura del progetto
	private Shell sShell = null;
	private Composite mainContainer = null;		// Contiene il benvenuto e, a progetto aperto, le schede
	/**
	 * Set before the constructor body runs, which reads it at once; Loader.getMessages loads the
	 * English bundle on its first call and returns that same bundle afterwards.
	 */
	private final ResourceBundle messages = Loader.getMessages();

	public MainWindow() {
		// Display.getCurrent gives the display of the calling thread, so the window has to be
		// built on the thread that created the Display, as main and the tests do.
		sShell = new Shell(Display.getCurrent());
		sShell.setText(System.getProperty("program.name"));
		// The path comes from the program.icon property that Loader.init sets, so init must run
		// first; this one Image serves both the shell and the welcome label.
		Image icon = new Image(Display.getCurrent(), System.getProperty("program.icon"));
		sShell.setImage(icon);
		sShell.setLayout(new FillLayout());
		mainContainer = new Composite(sShell, SWT.NONE);
		// A GridLayout is needed here because the exclude listener below casts each label's layout
		// data to GridData.
		mainContainer.setLayout(new GridLayout());
		Label welcome = new Label(mainContainer, SWT.CENTER);
		welcome.setImage(icon);
		Label text = new Label(mainContainer, SWT.CENTER);
		text.setText(messages.getString("MAIN_WINDOW_WELCOME"));
		// Il benvenuto nascosto non occupa spazio: le schede prendono tutta l'area
		Listener exclude = e -> ((GridData) ((Control) e.widget).getLayoutData()).exclude = e.type == SWT.Hide;
		// Both labels get their GridData before the listeners are added; hiding a label fires Hide
		// and sets exclude, and showing it again fires Show and clears it.
		for (Label label : new Label[] { welcome, text }) {
			label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
			label.addListener(SWT.Hide, exclude);
			label.addListener(SWT.Show, exclude);
		}
		createMenu();
		sShell.setSize(WIDTH, HEIGHT);
	}

	private void createMenu() {
		Menu menuBar = new Menu(sShell, SWT.BAR);
		sShell.setMenuBar(menuBar);
		Menu fileMenu = createSubMenu(menuBar, "MAIN_WINDOW_MENU_FILE");
		// Passes a null path to ProjectWindow directly, without the null check that openProject
		// applies for the other two items.
		addItem(fileMenu, "MAIN_WINDOW_MENU_FILE_OPEN", StockIcon.ICON_OPEN, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ProjectWindow(MainWindow.this, null);
			}
		});
		addItem(fileMenu, "MAIN_WINDOW_MENU_FILE_EXAMPLES", 0, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openProject(new ExampleImages(sShell).open());
			}
		});
		addItem(fileMenu, "MAIN_WINDOW_MENU_FILE_BROWSER", 0, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// DirectoryDialog.open returns null when the user cancels, and then no browser is
				// shown.
				String folder = new DirectoryDialog(sShell).open();
				if (folder != null)
					openProject(new PhotoBrowser(sShell, folder).open());
			}
		});
		new MenuItem(fileMenu, SWT.SEPARATOR);
		addItem(fileMenu, "MAIN_WINDOW_MENU_FILE_QUIT", StockIcon.ICON_QUIT, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Closing disposes the shell unless a Close listener vetoes it, which ends the
				// event loop in Loader.main.
				sShell.close();
			}
		});
		Menu helpMenu = createSubMenu(menuBar, "MAIN_WINDOW_MENU_HELP");
		addItem(helpMenu, "MAIN_WINDOW_MENU_HELP_CONTENTS", StockIcon.ICON_HELP, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new HelpWindow(sShell).open();
			}
		});
		addItem(helpMenu, "MAIN_WINDOW_MENU_HELP_ABOUT", StockIcon.ICON_ABOUT, new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new AboutDialog(sShell);
			}
		});
	}

	private Menu createSubMenu(Menu menuBar, String key) {
		MenuItem item = new MenuItem(menuBar, SWT.CASCADE);
		item.setText(messages.getString(key));
		Menu menu = new Menu(sShell, SWT.DROP_DOWN);
		item.setMenu(menu);
		return menu;
	}

	private void addItem(Menu menu, String key, int icon, SelectionAdapter listener) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(messages.getString(key));
		// Code 0 skips the stock lookup, and a null result from StockIcon also leaves the item
		// with text only.
		ImageData iconData = (icon != 0) ? StockIcon.getIcon(icon, StockIcon.SIZE_MENU, true) : null;
		if (iconData != null)
			item.setImage(new Image(Display.getCurrent(), iconData));
		item.addSelectionListener(listener);
	}

	/** Apre un progetto sulla foto scelta, se ne e' stata scelta una */
	private void openProject(String imagePath) {
		// The dialogs return null when closed without a choice, as the example dialog test
		// expects, so nothing opens then.
		if (imagePath != null)
			new ProjectWindow(this, imagePath);
	}

	public Shell getSShell() {
		return sShell;
	}

	public Composite getMainContainer() {
		return mainContainer;
	}

	/** Il progetto e' stato chiuso: torna a mostrare il benvenuto */
	public void tabDisposed() {
		// Making every child visible fires Show on the welcome labels, which clears their exclude
		// flag so they take space again.
		for (Control item : mainContainer.getChildren())
			item.setVisible(true);
		sShell.setSize(WIDTH, HEIGHT);
	}
}
