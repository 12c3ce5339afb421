/*
 * Opens a photo as an editing project in its own SWT window. The image is loaded, placed on a
 * white square canvas, fitted and rotated through a dialog, cropped, and shrunk to a fixed working
 * size. Eye and lip sub-images are then cut from the result, and the result is handed to the tab
 * container and the AWT-SWT drawing bridge. The menu bar forwards undo, redo, clear, tracing,
 * view, print and save commands to those two objects. Public setters and push methods let the tabs
 * enable menu items and fire them from outside.
 */
package core;

import dialogs.BeforeAndAfter;
import dialogs.FileIOProgress;
import dialogs.FitImage;
import dialogs.FullScreenPreview;
import dialogs.PrintDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import tabs.TabsContainer;

import utils.ImageUtils;
import utils.StockIcon;

public class ProjectWindow {
	/**
	 * Target box for the working image. getResizeImage fits the cropped photo into it, and the tab
	 * container and drawing bridge are built with the same size.
	 */
	private final int RESIZED_IMAGE_WIDTH	= 384,			// Larghezza in pixel dell'immagine session di lavoro
			  		  RESIZED_IMAGE_HEIGHT	= 512; 			// Altezza in pixel dell'immagine session di lavoro
	
	/**
	 * Values are fractions (x, y, width, height) of the working image. Eyes and lips share x,
	 * width and height and differ only in the top edge: 0.40 versus 0.60.
	 */
	private final Rectangle2D.Double eyesPosition = new Rectangle2D.Double(0.26, 0.40, 0.47, 0.15),		// Proporzioni per SubImage degli occhi (posizione)
									 lipsPosition = new Rectangle2D.Double(0.26, 0.60, 0.47, 0.15);		// Proporzioni per SubImage delle labbra (posizione)
	
	public final int MAX_UNDO_HISTORY	= 40; // Numero massimo di immagini in memoria di possibili undo effettuabili
	
	private TabsContainer tabs = null;				// Tabs
	private Shell sShell = null;					// Finestra tabs
	private MainWindow parent = null;				// Finestra padre principale
	private ResourceBundle messages;				// Istanza del bundle di messaggi
	private Menu menuBar = null;					// Barra dei menu della finestra
	private Menu submenuProject = null;			// Sotto-menu "Progetto" della finestra
	private Menu submenuEdit = null;				// Sotto-menu "Modifica" della finestra
	private Menu submenuView;				// Sotto-menu "Visualizza" della finestra
	private Menu submenuAdjustments;
	private MenuItem pushUndo = null;				// Pulsante della barra menù "Annulla" (undo)
	private MenuItem pushRedo = null;				// Pulsante della barra menù "Ripeti" (redo)
	private MenuItem pushClear = null;				// Pulsante della barra menù "Cancella" (di tutto il progetto)
	private MenuItem pushFullScreen;		// Pulsante per la visualizzazione a tutto schermo dell'immagine
	private MenuItem showHairMenu;
	private MenuItem pushEyesTracer;
	private MenuItem pushLensTracer;
	private MenuItem pushLipsTracer;
	private BridgeAWT_SWT imageArea = null;			// Contenitore del disegno per AWT-SWT
	/**
	 * Holds the padded square canvas from fitImage until rotateAndClip has used it. It is then set
	 * to null so the large bitmap can be collected.
	 */
	private BufferedImage tempOriginalImage;			// Immagine originale di base
	/**
	 * Kept so the Fit Image menu command can reopen the same file later.
	 */
	private String selectedImagePath;			// Indica il path dell'immagine originale di base
	private BufferedImage resizedFitImage;	// Immagine relativa ad "originalImage" ma grandezza ridotta
	private FullScreenPreview fullScreenPreview = null;		// Contenitore del disegno a schermo intero per AWT-SWT
	/**
	 * Stays null until saveToFile succeeds, so the first Save asks for a path and later Saves
	 * reuse it.
	 */
	private String selectedFileForSave = null;			// File selezionato per il salvataggio, da riutilizzare per il comando "Salva" (principalmente per "Salva come...")	
	/**
	 * Rebuilt from the cropped full-resolution image each time the photo is fitted. Both are
	 * disposed when the window closes.
	 */
	public SubImage eyesSubImage,lipsSubImage;
	/**
	 * All setup happens in readImage. If the user cancels the file or fit dialog, no window is
	 * created and sShell stays null.
	 */
	public ProjectWindow(MainWindow parent, String imagePathName) {
		super();
		this.parent = parent;
		this.messages = Loader.getMessages();
		readImage(imagePathName);
	}
	
	/**
	 * Returns {Rectangle, Double angle}, with the crop rectangle in the coordinates of the padded
	 * full-size canvas, or null if loading or fitting is cancelled. The canvas is kept in
	 * tempOriginalImage for rotateAndClip.
	 */
	private Object[] fitImage(String imagePathName) {
		FileIOProgress dialogImage = new FileIOProgress(parent.getSShell());
		final String selectedImagePathName = imagePathName;
		BufferedImage image = dialogImage.openImage(selectedImagePathName);
		if (image == null) return null;
		
		// Immagine quadrata con lato pari alla diagonale, così la rotazione non taglia l'originale
		int diagonal = (int)Math.sqrt(Math.pow(image.getWidth(),2) + Math.pow(image.getHeight(),2));
		tempOriginalImage = new BufferedImage(diagonal, diagonal, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tempOriginalImage.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, tempOriginalImage.getWidth(), tempOriginalImage.getHeight());
		g.drawImage(image, null, tempOriginalImage.getWidth()/2 - image.getWidth()/2, tempOriginalImage.getHeight()/2 - image.getHeight()/2);
		g.dispose();
		g = null;
		
		Object[] fitResult = null;
		// The FitImage dialog works on a scaled-down preview. It returns the frame in preview
		// coordinates, the preview size and the rotation in degrees.
		fitResult = new FitImage(parent.getSShell(), tempOriginalImage).open();
		if (fitResult == null) return null;
		Rectangle rectFrame = (Rectangle)fitResult[0];		// Restituisce il rettangolo nella location/size dell'immagine fittata
		Dimension size = (Dimension)fitResult[1];			// Restituisce la size dell'immagine completa
		Double angle = (Double)fitResult[2];				// Restituisce l'angolo di rotazione dell'immagine (in gradi)
		
		// Riscalo le coordinate e grandezze del rettangolo position e size dell'immagine "after" al bitmap effettivo e non al bitmap miniaturizzato
		int newX = (int)Math.round((double)(tempOriginalImage.getWidth()*rectFrame.x)/size.width);
		int newY = (int)Math.round((double)(tempOriginalImage.getHeight()*rectFrame.y)/size.height);
		int newW = (int)Math.round((double)(tempOriginalImage.getWidth()*rectFrame.width)/size.width);
		int newH = (int)Math.round((double)(tempOriginalImage.getHeight()*rectFrame.height)/size.height);		
		return new Object[]{new Rectangle(newX, newY, newW, newH), angle};		// Restituisco un array con il rettangolo e l'angolo
	}
	
	/** Carica l'immagine iniziale da tornare su "Annulla" (undo).
	 *  Se l'indirizzo dell'immagine non è passata in parametro (passato <b>null</b>), verrà allora chiesto di inserirne una. */
	private void readImage(String imagePathName) {
		// With no path given, a file dialog asks for one, pre-filled with the first non-hidden
		// entry of the home folder.
		if (imagePathName == null) {
			FileDialog fd = new FileDialog(parent.getSShell(), SWT.OPEN);
			String path = null;
			try {
				// If listing fails or finds nothing, the exception from files[0] falls back to the
				// home folder itself.
				File[] files = new File(System.getProperty("user.home")).listFiles(new NoHiddenFilesFilter());
				path = files[0].getAbsolutePath();
			} catch (Exception e) {
				path = System.getProperty("user.home");
			}
			fd.setFileName(path);
			fd.setText(messages.getString("PROJECT_WINDOW_REQUEST_IMAGE-DIALOG_TITLE"));
			fd.setFilterNames(new String[]{FileDialogFilter.AllImagesName(),FileDialogFilter.jpegName(),FileDialogFilter.pngName()});
			fd.setFilterExtensions(new String[]{FileDialogFilter.AllImagesExtension(),FileDialogFilter.jpegExtension(),FileDialogFilter.pngExtension()});
			selectedImagePath = fd.open();
		}
		else
			selectedImagePath = imagePathName;
		// Runs the fit step even when the path came from the dialog. Any null result skips the
		// whole window setup.
		Object[] fitResult = fitImage(selectedImagePath);
		if (fitResult != null) {
			parent.getSShell().setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_WAIT));	// Imposto il cursore di attesa nella finestra original
			
			// The tab container must exist before createSShell, because the drawing bridge is
			// built with it.
			tabs = new TabsContainer(this, SWT.NONE, RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT);
			createSShell();
			tabs.createTabFolder();
			// Must run before tempOriginalImage is cleared, since rotation and cropping read that
			// field.
			BufferedImage original = rotateAndClip((Double)fitResult[1], (Rectangle)fitResult[0]);
			resizedFitImage = getResizeImage(original, RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, java.awt.Image.SCALE_SMOOTH); //Immagine in java.awt.Image (BufferedImage)
			tempOriginalImage = null;
			// Each sub-image gets both the working image and the full-resolution crop, so original
			// is released only after both are built.
			eyesSubImage = new SubImage(resizedFitImage, eyesPosition, BufferedImage.TYPE_INT_ARGB_PRE, original);
			lipsSubImage = new SubImage(resizedFitImage, lipsPosition, BufferedImage.TYPE_INT_ARGB_PRE, original);
			original = null;
			tabs.setOriginalImage(resizedFitImage);
			System.gc();
			
			// Nascondo i contenuti della finestra principale
			Control[] mainTabs = parent.getMainContainer().getChildren();
			for (Control item: mainTabs)
				item.setVisible(false);
			sShell.open();
			// Imposto l'immagine della tab
			ImageLoader imageLoader = new ImageLoader();
			// The file is read again with SWT to set a 128x128 window icon from its first frame.
			// That icon is disposed in shellClosed.
			ImageData[] imageDatas = imageLoader.load(selectedImagePath);
			sShell.setImage(new Image(sShell.getDisplay(), imageDatas[0].scaledTo(128,128)));
			
			// Un id non valido restituisce null, che ripristina il cursore di default
			parent.getSShell().setCursor(Display.getCurrent().getSystemCursor(-1));
		}
	}
	
	/**
	 * Works on tempOriginalImage and may replace it with the rotated copy. Returns the crop
	 * described by position.
	 */
	private BufferedImage rotateAndClip(Double angle, Rectangle position) {
		// Ruoto
		if (angle.doubleValue() != 0.0) {
			AffineTransform tx = new AffineTransform();
			tx.rotate(Math.toRadians(angle), tempOriginalImage.getWidth()/2.0, tempOriginalImage.getHeight()/2.0);
			tempOriginalImage = new AffineTransformOp(tx, AffineTransformOp.TYPE_BICUBIC).filter(tempOriginalImage, null);
		}
		// Ritaglio
		BufferedImage subimage = null;
		// Any edge of the rectangle outside the bitmap sends the crop down the padded path,
		// because getSubimage would throw for such bounds.
		if (position.x < 0 || position.y < 0 || position.x + position.width > tempOriginalImage.getWidth() || position.y + position.height > tempOriginalImage.getHeight()) {
			// Se il sottorettangolo esce fuori dall'immagine, ricompongo un'immagine col colore di background
			subimage = new BufferedImage(position.width, position.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = subimage.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, subimage.getWidth(), subimage.getHeight());
			// Drawing the source at (-x, -y) maps the rectangle origin to (0, 0). For example, x =
			// -20 shifts the photo 20 pixels right, leaving a white strip on the left.
			g.drawImage(tempOriginalImage, -position.x, -position.y, null);
			g.dispose();
			g = null;
		}
		else 
			subimage = tempOriginalImage.getSubimage(position.x, position.y, position.width, position.height);
		return subimage;
	}
	
	/**
	 * Scales by the given factors with nearest-neighbour sampling through an AffineTransformOp.
	 * The destination image is created by the op.
	 */
	private BufferedImage getResizedImage_Nearest(BufferedImage originalImage, double xScale, double yScale) {
		// ottengo l'immagine ridotta con un algoritmo veloce
		AffineTransform tx = new AffineTransform();
		tx.scale(xScale, yScale);
		AffineTransformOp bilinearScaleOp = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return bilinearScaleOp.filter(originalImage, null);
	}
	
	private BufferedImage getResizedImage_Smooth(BufferedImage originalImage, double xScale, double yScale) {
		// ottengo l'immagine ridotta con SCALE_SMOOTH
		java.awt.Image scaledImage = originalImage.getScaledInstance((int)Math.round(originalImage.getWidth()*xScale), (int)Math.round(originalImage.getHeight()*yScale),java.awt.Image.SCALE_SMOOTH);

		// dall'immagine ridotta al punto precedente, creo una nuova bitmap in ARGB
		BufferedImage smoothedImage = new BufferedImage((int)Math.round(originalImage.getWidth()*xScale), (int)Math.round(originalImage.getHeight()*yScale), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = smoothedImage.createGraphics();
		g2d.drawImage(scaledImage, 0, 0, null);
		g2d.dispose();
		g2d = null;
		return smoothedImage;
	}
	
	/**
	 * The same ratio is used for both axes, so the aspect ratio is kept. SCALE_DEFAULT picks
	 * nearest-neighbour, SCALE_SMOOTH picks the smooth path, and any other value returns null.
	 */
	private BufferedImage getResizeImage(BufferedImage originalImage, int width, int height, int interpolation) {
		double ratio = ImageUtils.getResizingRatio(originalImage, width, height);
		BufferedImage resizedImage = null;
		switch (interpolation) {
			case java.awt.Image.SCALE_DEFAULT:
				resizedImage = this.getResizedImage_Nearest(originalImage, ratio, ratio);
				break;
			case java.awt.Image.SCALE_SMOOTH:
				resizedImage = this.getResizedImage_Smooth(originalImage, ratio, ratio);
				break;
			default:
				break;
		}
		return resizedImage;
	}
	
	/**
	 * This method initializes sShell	
	 *
	 */
	private void createSShell() {
		// Builds the project shell, the drawing bridge, the window listeners and the whole menu
		// bar. It is called once from readImage after the tabs exist.
		sShell = new Shell(SWT.DIALOG_TRIM);

		sShell.setText(messages.getString("PROJECT_WINDOW_TITLE"));
		imageArea = new BridgeAWT_SWT(this, SWT.NONE, tabs, RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT); //BufferedImage ARGB
		sShell.setLayout(new FillLayout());

		sShell.addShellListener(new ShellAdapter() {
			// Each time this window is activated, the main window's children are hidden again and
			// both windows are packed so the tabs fit.
			public void shellActivated(ShellEvent arg0) {
				if (!parent.getSShell().isDisposed()) {
					// Nascondo i contenuti della finestra "MainWindow"
					Control[] mainTabs = parent.getMainContainer().getChildren();
					for (Control item: mainTabs)
						item.setVisible(false);
					tabs.pack();
					parent.getSShell().pack();
					tabs.setVisible(true);
				}
			}
			public void shellClosed(ShellEvent e) {
				// The icons and sub-images are disposed here. The icons are fetched before
				// sShell.dispose, because SWT rejects calls on a disposed widget.
				sShell.getImage().dispose();
				for (MenuItem menu : sShell.getMenuBar().getItems())
					for (MenuItem item : menu.getMenu().getItems())
						if (item.getImage() != null) item.getImage().dispose();
				tabs.dispose();
				parent.tabDisposed();
				imageArea.dispose();
				sShell.dispose();
				eyesSubImage.dispose();
				lipsSubImage.dispose();
				tempOriginalImage = null;			// Forcing the garbace collector
				resizedFitImage = null;		// Forcing the garbage collector
				System.gc();
			}
		});
		
		// Fixed outer size of the project window in pixels.
		sShell.setSize(new Point(404, 582));
		// MenuBar
		menuBar = new Menu(sShell, SWT.BAR);
		MenuItem pullProject = new MenuItem(menuBar, SWT.CASCADE);
		pullProject.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT"));
		MenuItem pullEdit = new MenuItem(menuBar, SWT.CASCADE);
		pullEdit.setText(messages.getString("PROJECT_WINDOW_MENU_EDIT"));
		// Sottomenu "Visualizza"
		MenuItem pullView = new MenuItem(menuBar, SWT.CASCADE);
		pullView.setText(messages.getString("PROJECT_WINDOW_MENU_VIEW"));
		submenuView = new Menu(pullView);
		pullView.setMenu(submenuView);
		// Sottomenu "Adjustments"
		MenuItem pullAdjustments = new MenuItem(menuBar, SWT.CASCADE);
		pullAdjustments.setText(messages.getString("PROJECT_WINDOW_MENU_ADJUSTMENTS"));
		submenuAdjustments = new Menu(pullAdjustments);
		pullAdjustments.setMenu(submenuAdjustments);
		// Sottomenu "Adjustments - Fit Image"
		MenuItem pushFitImage = new MenuItem(submenuAdjustments, SWT.PUSH);
		pushFitImage.setText(messages.getString("PROJECT_WINDOW_MENU_ADJUSTMENTS_FITIMAGE"));
		pushFitImage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Refits the stored photo from scratch: the drawing is cleared and the working
				// image and both sub-images are rebuilt. A cancelled dialog leaves everything
				// unchanged.
				Object[] fitResult = fitImage(selectedImagePath);
				if (fitResult != null) {
					tabs.clear();
					tabs.originalImageChanged();
					Double angle = (Double)fitResult[1];
					Rectangle position = (Rectangle)fitResult[0];
					BufferedImage original = rotateAndClip(angle, position);
					resizedFitImage = getResizeImage(original, RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, java.awt.Image.SCALE_SMOOTH); //Immagine in java.awt.Image (BufferedImage)
					tempOriginalImage = null;
					eyesSubImage.dispose();
					lipsSubImage.dispose();
					eyesSubImage = new SubImage(resizedFitImage, eyesPosition, BufferedImage.TYPE_INT_ARGB_PRE, original);
					lipsSubImage = new SubImage(resizedFitImage, lipsPosition, BufferedImage.TYPE_INT_ARGB_PRE, original);
					original = null;
					tabs.setOriginalImage(resizedFitImage);
					imageArea.redrawDrawingContainer();
					tempOriginalImage = null;			// Forcing the garbace collector
					System.gc();
				}
			}
		});
		@SuppressWarnings("unused") MenuItem separator = new MenuItem(submenuAdjustments, SWT.SEPARATOR);

		pushEyesTracer = new MenuItem(submenuAdjustments, SWT.PUSH);
		// The three tracer items start disabled and are switched on through the
		// set...TracerEnabled methods.
		pushEyesTracer.setEnabled(false);
		pushEyesTracer.setText(messages.getString("PROJECT_WINDOW_MENU_ADJUSTMENTS_EYESTRACER"));	//Traccia contorno occhi
		pushEyesTracer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabs.setShadowPath();
			}
		});
		pushLensTracer = new MenuItem(submenuAdjustments, SWT.PUSH);
		pushLensTracer.setEnabled(false);
		pushLensTracer.setText(messages.getString("PROJECT_WINDOW_MENU_ADJUSTMENTS_LENSTRACER"));	//Traccia contorni iride
		pushLensTracer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabs.setLensPath();
			}
		});
		pushLipsTracer = new MenuItem(submenuAdjustments, SWT.PUSH);
		pushLipsTracer.setEnabled(false);
		pushLipsTracer.setText(messages.getString("PROJECT_WINDOW_MENU_ADJUSTMENTS_LIPSTRACER"));	//Traccia contorno labbra
		pushLipsTracer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabs.setLipsPath();
			}
		});
		// Sottomenu "Visualizza - Full screen"
		pushFullScreen = new MenuItem(submenuView, SWT.PUSH);
		pushFullScreen.setText(messages.getString("PROJECT_WINDOW_MENU_VIEW_FULL_SCREEN")+"\tF11");
		pushFullScreen.setAccelerator(SWT.F11);
		pushFullScreen.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_FULLSCREEN, StockIcon.SIZE_MENU, true)));
		pushFullScreen.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Apro una nuova anteprima solo se non ce n'è già una aperta
				if (fullScreenPreview == null) {
					fullScreenPreview = new FullScreenPreview(sShell, imageArea.getCurrentImage());
				}
				else if (fullScreenPreview.getSShell().isDisposed()) {
					fullScreenPreview = new FullScreenPreview(sShell, imageArea.getCurrentImage());
				}
			}
		});
		// Menu "Visualizza - Immagini a confronto"
		MenuItem pushBeforeAndAfter = new MenuItem(submenuView, SWT.PUSH);
		pushBeforeAndAfter.setText(messages.getString("PROJECT_WINDOW_MENU_VIEW_BEFORE-AND-AFTER"));
		pushBeforeAndAfter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Shows the unedited working image next to the current drawing.
				new BeforeAndAfter(sShell, ImageUtils.convertToSWT(resizedFitImage), ImageUtils.convertToSWT(imageArea.getCurrentImage()));
			}
		});
		@SuppressWarnings("unused")
		MenuItem separatorView = new MenuItem(submenuView, SWT.SEPARATOR);
		// Menu "Visualizza - Nascondi capelli"
		showHairMenu = new MenuItem(submenuView, SWT.CHECK);
		showHairMenu.setText(messages.getString("PROJECT_WINDOW_MENU_VIEW_HIDE-HAIR"));
		showHairMenu.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The CHECK item's own selection state is passed to the tabs, then the canvas is
				// repainted.
				tabs.changeHairVisibility(showHairMenu.getSelection());
				imageArea.redrawDrawingContainer();
			}
		});
		// Sottomenu "Modifica"
		submenuEdit = new Menu(pullEdit);
		// pallet di modifiche grafiche
		pushUndo = new MenuItem(submenuEdit, SWT.PUSH);	
		pushRedo = new MenuItem(submenuEdit, SWT.PUSH);
		@SuppressWarnings("unused")
		MenuItem separator1 = new MenuItem(submenuEdit, SWT.SEPARATOR);
		pushClear = new MenuItem(submenuEdit, SWT.PUSH);
		// Sottomenu "Modifica - Undo"
		pushUndo.setText(messages.getString("PROJECT_WINDOW_MENU_EDIT_UNDO")+"\tCtrl+Z");	//Annulla comando precedente
		pushUndo.setAccelerator(SWT.CTRL | 'Z');
		// Undo and redo start disabled. setEnabledUndo and setEnabledRedo switch them as history
		// changes, and pushUndo and pushRedo check this flag.
		pushUndo.setEnabled(false);
		pushUndo.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_UNDO, StockIcon.SIZE_MENU, true)));
		pushUndo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabs.undo();
				imageArea.redrawDrawingContainer();	// Eseguo il repaint del canvas
			}
		});
		// Sottomenu "Modifica - Redo"
		pushRedo.setText(messages.getString("PROJECT_WINDOW_MENU_EDIT_REDO")+"\tCtrl+Y");		//Annulla l'ultimo Undo effettuato
		pushRedo.setAccelerator(SWT.CTRL | 'Y');
		pushRedo.setEnabled(false);
		pushRedo.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_REDO, StockIcon.SIZE_MENU, true)));
		pushRedo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tabs.redo();
				imageArea.redrawDrawingContainer();	// Eseguo il repaint
			}
		});
		pushClear.setText(messages.getString("PROJECT_WINDOW_MENU_EDIT_CLEAR")+"\tCtrl+K");
		pushClear.setAccelerator(SWT.CTRL | 'K');
		pushClear.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CLEAR, StockIcon.SIZE_MENU, true)));
		pushClear.addSelectionListener(new SelectionAdapter() {
			// Eseguo un blanking del canvas
			public void widgetSelected(SelectionEvent e) {
				tabs.clear();
				imageArea.redrawDrawingContainer();
			}
		});
		pullEdit.setMenu(submenuEdit);
		// Sottomenu "Progetto"
		submenuProject = new Menu(pullProject);
		// Sottomenu "Progetto - Salva"
		MenuItem saveItem = new MenuItem(submenuProject, SWT.PUSH);
		saveItem.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT_SAVE") + "\tCtrl+S");
		saveItem.setAccelerator(SWT.CTRL | 'S');
		saveItem.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_SAVE, StockIcon.SIZE_MENU, true)));
		saveItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Se non è stato selezionato, ne richiedo uno ...
				if (selectedFileForSave == null) {
					// A null result means the dialog or the overwrite prompt was cancelled, so
					// nothing is saved.
					String selectedFileForSave = getFileToSave(messages.getString("PROJECT_WINDOW_SAVE_DIALOG_TITLE"));
					if (selectedFileForSave != null ) saveToFile(selectedFileForSave);
				}
				else
					saveToFile(selectedFileForSave);
			}
		});
		// Sottomenu "Progetto - Salva come..."
		MenuItem saveAsItem = new MenuItem(submenuProject, SWT.PUSH);
		saveAsItem.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT_SAVEAS"));
		saveAsItem.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_SAVE_AS, StockIcon.SIZE_MENU, true)));
		saveAsItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Always asks for a new path. A successful save replaces the remembered one.
				String selectedFileForSave = getFileToSave(messages.getString("PROJECT_WINDOW_SAVEAS_DIALOG_TITLE"));
				if (selectedFileForSave != null ) saveToFile(selectedFileForSave);
			}
		});
		@SuppressWarnings("unused") MenuItem separator2 = new MenuItem(submenuProject, SWT.SEPARATOR);
		MenuItem printPreviewItem = new MenuItem(submenuProject, SWT.PUSH);
		printPreviewItem.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT_PRINTPREVIEW"));
		printPreviewItem.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_PRINT_PREVIEW, StockIcon.SIZE_MENU, true)));
		// Print preview is shown but has no listener and stays disabled.
		printPreviewItem.setEnabled(false);
		MenuItem printItem = new MenuItem(submenuProject, SWT.PUSH);
		printItem.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT_PRINT")+"\tCtrl+P");
		printItem.setAccelerator(SWT.CTRL | 'P');
		printItem.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_PRINT, StockIcon.SIZE_MENU, true)));
		printItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Passes both the unedited working image and the current drawing to the print
				// dialog.
				new PrintDialog(sShell, resizedFitImage, imageArea.getCurrentImage());
			}
		});
		@SuppressWarnings("unused") MenuItem separator3 = new MenuItem(submenuProject, SWT.SEPARATOR);
		MenuItem closeItem = new MenuItem(submenuProject, SWT.PUSH);
		closeItem.setText(messages.getString("PROJECT_WINDOW_MENU_PROJECT_CLOSE")+"\tCtrl+W");
		closeItem.setAccelerator(SWT.CTRL | 'W');
		// Se l'icona "Close" è più piccola di 16 pixel, la centro in un'immagine 16x16 con sfondo trasparente
		ImageData closeIconData = StockIcon.getIcon(StockIcon.ICON_CLOSE, StockIcon.SIZE_MENU, true);
		Image closeIcon = null; 
		// A narrower icon is drawn at (2, 2) on a 16x16 one-bit image whose only palette entry is
		// transparent, so the menu column stays aligned. A 12-pixel icon ends up centred.
		if (closeIconData.width < 16) {
			org.eclipse.swt.graphics.Color color = sShell.getDisplay().getSystemColor(SWT.COLOR_BLACK);
			PaletteData palette = new PaletteData(new RGB[] { color.getRGB() });
			ImageData tmpData = new ImageData(16,16,1, palette);
			tmpData.transparentPixel = 0;
			closeIcon = new Image(Display.getCurrent(), tmpData);
			GC globalGC = new GC(closeIcon);
			Image tmpImage = new Image(Display.getCurrent(), closeIconData);
			globalGC.drawImage(tmpImage, 2, 2);
			globalGC.dispose();
			tmpImage.dispose();
		}
		else
			closeIcon = new Image(Display.getCurrent(), closeIconData);
		closeItem.setImage(closeIcon);
		closeItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Closing through close() fires shellClosed, so the menu command runs the same
				// cleanup as the window's close button.
				sShell.close();
			}
		});
		pullProject.setMenu(submenuProject);
		// a questo punto, attacco la barra del menù.
		sShell.setMenuBar(menuBar);
	}
	
	/**
	 * Rejects names starting with a dot and files the platform reports as hidden.
	 */
	private class NoHiddenFilesFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			return ( !name.startsWith(".") && !new File(dir + File.separator + name).isHidden() );
		}
	}
	
	/**
	 * Returns the chosen path, or null if the dialog is cancelled or the user picks Cancel when
	 * asked to overwrite an existing file. OK keeps the path. The picture is always saved as PNG:
	 * "photo" becomes "photo.png", while "photo.jpg" becomes "photo.jpg.png", before the
	 * overwrite question is asked.
	 */
	private String getFileToSave(String title) {
		// Crea un dialog che permette all'utente di scegliere dove salvare
		FileDialog fileDialog = new FileDialog(this.sShell, SWT.SAVE);
		fileDialog.setText(title);
		String selectedFileForSave = fileDialog.open();
		if (selectedFileForSave != null ) {
			if (!selectedFileForSave.endsWith(".png"))
				selectedFileForSave = selectedFileForSave+".png";
			// L'utente ha selezionato un file. Se esiste già, chiedere di sovrascrivere.
			File destination = new File(selectedFileForSave);
    		if (destination.exists()) {
    			MessageBox dialog = new MessageBox(sShell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
    			dialog.setText(messages.getString("PROJECT_WINDOW_MESSAGE-BOX_OVERWRITE_TITLE"));
    			dialog.setMessage(messages.getString("PROJECT_WINDOW_MESSAGE-BOX_OVERWRITE_MESSAGE1")+" \""+selectedFileForSave+"\"?"+"\n\n"+messages.getString("PROJECT_WINDOW_MESSAGE-BOX_OVERWRITE_MESSAGE2"));
    			int choice = dialog.open();
    			switch (choice) {
    				case SWT.CANCEL:
    					return null;
    			}
    		}
		}
		return selectedFileForSave;
	}
	
	/**
	 * Saves to the path from getFileToSave, which already ends in ".png".
	 * Only a successful save updates the title and the remembered path.
	 */
	private void saveToFile(String selectedFileForSave) {
		// Ne lancio il salvataggio
		FileIOProgress dialog = new FileIOProgress(this.sShell);
		if (dialog.saveImage(imageArea.getCurrentImage(), selectedFileForSave)) {
			this.sShell.setText(new File(selectedFileForSave).getName()+" - "+messages.getString("PROJECT_WINDOW_TITLE"));
			this.selectedFileForSave = selectedFileForSave;
		}
	}
	
	public Composite getParentMainContainer() {
		return this.parent.getMainContainer();
	}
	
	public Shell getSShell() {
		return this.sShell;
	}
	
	public void setEnabledUndo(boolean value) {
		this.pushUndo.setEnabled(value);
	}
	
	public void setEnabledRedo(boolean value) {
		this.pushRedo.setEnabled(value);
	}
	
	/**
	 * Lets the tab container trigger undo from its own key handling. The disabled state is
	 * respected, so an empty history does nothing.
	 */
	public void pushUndo(Event event) {
		if (this.pushUndo.isEnabled())
			this.pushUndo.notifyListeners(SWT.Selection, event);
	}
	
	public void pushRedo(Event event) {
		if (this.pushRedo.isEnabled())
			this.pushRedo.notifyListeners(SWT.Selection, event);
	}
	
	public void redrawImageArea() {
		this.imageArea.redrawDrawingContainer();
	}
	
	/**
	 * Runs the full-screen listener directly, with no enabled check.
	 */
	public void pushFullScreen(Event event) {
		this.pushFullScreen.notifyListeners(SWT.Selection, event);
	}
	
	public void pushClear(Event event) {
		this.pushClear.notifyListeners(SWT.Selection, event);
	}
	
	public void setShowHairEnabled(boolean value) {
		this.showHairMenu.setEnabled(value);
	}
	
	public void setEyesTracerEnabled(boolean value) {
		this.pushEyesTracer.setEnabled(value);
	}
	
	public void setLipsTracerEnabled(boolean value) {
		this.pushLipsTracer.setEnabled(value);
	}
	
	public void setLensTracerEnabled(boolean value) {
		this.pushLensTracer.setEnabled(value);
	}
	
	/**
	 * Sets the check mark and then fires the listener by hand, because setSelection alone does not
	 * notify. The tabs and canvas update as if the user had clicked.
	 */
	public void setShowHairSelected(boolean value) {
		Event e = new Event();
		e.widget = this.showHairMenu;
		this.showHairMenu.setSelection(value);
		this.showHairMenu.notifyListeners(SWT.Selection, e);
	}
	
	/**
	 * Mouse listeners are attached to the AWT side of the drawing bridge, so it must already
	 * exist. It does once createSShell has run.
	 */
	public void registerMouseListener(MouseListener listener) {
		this.imageArea.registerMouseListener(listener);
	}
	
	public void registerMouseMotionListener(MouseMotionListener listener) {
		this.imageArea.registerMouseMotionListener(listener);
	}
}
