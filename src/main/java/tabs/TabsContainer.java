/*
 * Hosts the tool tabs in a TabFolder and splits the edited picture into three parts: the lower
 * layers (original image plus tabs below the current one), the current tab's own layer, and the
 * upper layers above it. Selecting a tab, undo, redo, clear and hair visibility changes all end in
 * resplitLayers, which sets currentTab and rebuilds lowerLayers and upperLayers from tabsList.
 * Mouse events registered on the project window are forwarded to whichever tab is current at event
 * time. Undo and redo keep snapshots of tab state: a step holds one tab or all tabs, and each undo
 * or redo first snapshots the same tabs into the opposite stack before restoring. createTabFolder
 * must run before any method that reads tabFolder, tabsList or currentTab.
 */
package tabs;

import core.ProjectWindow;

import dialogs.EyesTracer;
import dialogs.LipsTracer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Contenitore per i tabs presenti nella finestra principale.
 * <p>Gestisce tutte le operazioni di interazione: la selezione del tab
 * e la splittazione dei layers.
 * <p><strong>racchiude l'immagine originaria</strong>
 *
 */

public class TabsContainer extends Composite {
	/**
	 * Istantanea delle modifiche fatte ad un solo layer (tab)
	 *
	 */
	private class Snapshot{
		/**
		 * Pairs a tab with the state object it returned; that object is opaque here and is only
		 * handed back to the same tab's setCurrentState.
		 */
		private TabContainer tab = null;
		private Object tabState = null;
		
		/*
		 * Costruttore, salva l'istantanea passata
		 */
		public Snapshot(TabContainer tab) {
			this.tab = tab;
				//richiama la vera e propria copia dei dati fisici del layer 
			this.tabState = tab.getCurrentState();
		}
	}
	
	
	
	
	/**
	 * Passo nella "storia" delle modifiche.
	 *
	 */
	private class HistoryStep{
			//istantanea del singolo layer (può essere solo uno)
		private Snapshot one = null;
			//cattura l'immagine di ogni singolo tab
		private ArrayList<Snapshot> various = null;
	
		
	
		/*
		 * Salva l'istantanea del singolo layer
		 */
		public HistoryStep(Snapshot one) { 
			// Exactly one of one and various is set; undo and redo test one first to choose
			// between the single-tab and the all-tabs case.
			this.one = one;
		}
	
		/*
		 * Salva l'istantanea di tutti i layers
		 */
		public HistoryStep(ArrayList<Snapshot> various) { 
			// Holds one snapshot per tab, in tabsList order at the time of capture.
			this.various = various;
		}
	}
	
	/**
	 * Come stack normale, ma con la quantità massima limitata di elementi inseribili.
	 * <p>Superato il limite viene scartato l'elemento più vecchio.
	 * <p>generics-compatibile
	 *
	 * @param <E>
	 * 		tipo di elementi che lo stack e i metodi possono gestire
	 */
	private class UndoStack<E> {
		/**
		 * A bounded LIFO over an ArrayList: the last element is the top and index 0 the oldest
		 * entry.
		 */
		private ArrayList<E> list = null;
		private int maxSize;
		
		/*
		 * Costruttore, inizializza la lista
		 */
		public UndoStack(int maxSize) {
			this.list = new ArrayList<E>();
			this.maxSize = maxSize;
		}
		
		/*
		 * Svuota lo stack
		 */
		public void clear() {
			this.list.clear();
		}
		
		/*
		 * Ritorna l'ultimo elemento
		 */
		public E peek() {
			// Like java.util.Stack, peek and pop throw EmptyStackException on an empty stack, so
			// undo() may only be called while entries remain.
			if(this.list.size() == 0)
				throw new EmptyStackException();
			return this.list.get(this.list.size() - 1);
		}
		
		/*
		 * Estrae l'ultimo elemento
		 */
		public E pop() {
			if(this.list.size() == 0)
				throw new EmptyStackException();
			E element = this.list.get(this.list.size() - 1);
			this.list.remove(this.list.size() - 1);
			return element;
		}
		
		/*
		 * Aggiunge un elemento all'undo stack rispettando il MAX_UNDO_HISTORY 
		 */
		public void push(E element) {
			// With maxSize 40 and 40 entries, a push drops index 0 and then appends, so the size
			// stays 40 and the oldest step is lost; remove(0) shifts every element.
			if(this.list.size() == this.maxSize){
				this.list.remove(0);
			}
			this.list.add(element);
		}
		
		/*
		 * Ritorna la grandezza
		 */
		public int size() {
			return this.list.size();
		}
	}
	
	/**
	 * Contiene i vari tabs con i relativi bottoni.
	 */
	private TabFolder tabFolder = null;

	/**
	 * Ultimo tab utilizzato.
	 */
	private TabContainer currentTab = null;
	
	/**
	 * Layers superiori rispetto al current tab.
	 */
	private BufferedImage upperLayers = null;
	
	/**
	 * Layers inferiori rispetto al current tab.
	 */
	private BufferedImage lowerLayers = null;
	
	/**
	 * Immagine di base utilizzata dai tab.
	 */
	private BufferedImage originalImage = null;
	
	/**
	 * Larghezza a cui viene ridimensionata l'immagine per la finestra corrente.
	 */
	protected final int RESIZED_IMAGE_WIDTH;
	
	/**
	 * Altezza a cui viene ridimensionata l'immagine per la finestra corrente.
	 */
	protected final int RESIZED_IMAGE_HEIGHT;
	

	
	/**
	 * Contiene i tabs.
	 */
	private ArrayList<TabContainer> tabsList = null;
	
	/**
	 * Undo History.
	 */
	private UndoStack<HistoryStep> undoStack = null;
	/**
	 * Unbounded; cleared whenever a new step is recorded by createHistoryStep or clear, since a
	 * new edit invalidates what was undone.
	 */
	private Stack<HistoryStep> redoStack = null;
	
	/**
	 * Riferimento alla finestra di progetto.
	 */
	private ProjectWindow parent = null;
	
	
	/**
	 * Capacity of undoStack, the project window's MAX_UNDO_HISTORY.
	 */
	protected final int MAX_UNDO_HISTORY;





	



	/**
	 * Costruttore, assegna l'eventuale parent del composite.
	 * 
	 * @param parent
	 * 		componente padre (ProjectWindow)
	 * @param style
	 * 		{@code: SWT.NONE}
	 * @param resizedImageWidth
	 * 		larghezza dell'immagine ridimensionata
	 * @param resizedImageHeight
	 * 		altezza dell'immagine ridimensionata
	 */
	public TabsContainer(ProjectWindow parent, int style, int resizedImageWidth, int resizedImageHeight) {
		// The SWT parent is the container from getParentMainContainer, while the parent field
		// keeps the ProjectWindow for callbacks.
		super(parent.getParentMainContainer(), style);
		
					//assegna l'eventuale parent del composite
		this.parent = parent;
		this.RESIZED_IMAGE_WIDTH = resizedImageWidth;
		this.RESIZED_IMAGE_HEIGHT = resizedImageHeight;
		// Assigned before initialize(), which reads it to size the undo stack; read earlier, this
		// final field would still hold 0.
		this.MAX_UNDO_HISTORY = parent.MAX_UNDO_HISTORY;
	
		
		this.initialize();
	}
	
	/*
	 * Inizializza il container generale
	 */
	private void initialize() {
			//grid layout senza margini
		GridLayout layout = new GridLayout();
		// No margins, so the tab folder occupies the whole composite.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);
		
			//inizializza lo history stack
		this.undoStack = new UndoStack<HistoryStep>(this.MAX_UNDO_HISTORY);
		this.redoStack  = new Stack<HistoryStep>();
		
	}
	
	
	/**
	 * Crea il tab container in se, ovvero i singoli tabs con GUI collegata.
	 * <p>I tabs presenti sono:
	 * <br><ol>
	 * 	<li>i capelli
	 * 	<li>il correttore
	 * 	<li>l'ombretto
	 * 	<li>il fard
	 * 	<li>le labbra
	 * 	<li>le lenti
	 * 	<li>il disegno libero
	 * </ol>
	 */
	public void createTabFolder() { 
			//verifica che il controllo non sia stato già creato
		if(this.tabFolder != null) 
			return;
			//ritorna le dimensioni disponibili per la finestra principale (in sostituzione del layout)
		final int widthHint = this.parent.getParentMainContainer().getClientArea().width; 
		final int heightHint = this.parent.getParentMainContainer().getClientArea().height;
		// Hints are taken from the main container's client area at this moment; later size changes
		// of that container don't update them.
		GridData gd1 = new GridData();
		gd1.heightHint = heightHint;
		gd1.widthHint = widthHint;
	
			//crea il tab folder che si occuperà della visualizzazione dei vari tabs
		this.tabFolder = new TabFolder(this, SWT.NONE);
		this.tabFolder.setLayoutData(gd1);
		
		
			//aggiunge un listener per cambiare la grandezza e quindi gestire i resize
		this.tabFolder.addListener (SWT.Resize, new Listener(){
			@Override
			public void handleEvent (Event e) {
				// Every resize forces the folder back to the sizes captured at creation, keeping
				// it at that fixed size.
				TabsContainer.this.tabFolder.setSize(widthHint, heightHint);
			}
		});
		
			//listener utilizzati per gli eventi del mouse, sono generici e destinati ai singoli tabs, che vengono detetminati di volta in volta
		this.registerMouseListeners();
		
		
		//descrizione degli strumenti mediante tooltip
			
				//crea tutti i tabs e li inserisce nel tab folder
			this.tabsList = new ArrayList<TabContainer>();
		// Each tab is built with this container as parent, wrapped in a TabItem and added to
		// tabsList; folder indexes follow creation order, while tabsList is re-sorted further
		// down.
		HairTab hairTab = new HairTab(this, SWT.NONE, 100);
		TabItem hairItem = null;
		hairItem = new TabItem(this.tabFolder, SWT.NONE);
		hairItem.setControl(hairTab);
			//icona del tab
		hairItem.setImage(hairTab.getTabImage());
			//testo che appare passando il mouse, indicazione del tab
		hairItem.setToolTipText(hairTab.getTabToolTipText());
		this.tabsList.add(hairTab);
		
		ConcealerTab concealerTab = new ConcealerTab(this, SWT.NONE, 1);
		TabItem concealerItem = null;
		concealerItem = new TabItem(this.tabFolder, SWT.NONE);
		concealerItem.setControl(concealerTab);
		concealerItem.setImage(concealerTab.getTabImage());
		concealerItem.setToolTipText(concealerTab.getTabToolTipText());
		this.tabsList.add(concealerTab);
		
		ShadowTab shadowTab = new ShadowTab(this, SWT.NONE, 2);
		TabItem shadowItem = null;
		shadowItem = new TabItem(this.tabFolder, SWT.NONE);
		shadowItem.setControl(shadowTab);
		shadowItem.setImage(shadowTab.getTabImage());
		shadowItem.setToolTipText(shadowTab.getTabToolTipText());
		this.tabsList.add(shadowTab);
			
		BlushTab blushTab = new BlushTab(this, SWT.NONE, 3);
		TabItem blushItem = null;
		blushItem = new TabItem(this.tabFolder, SWT.NONE);
		blushItem.setControl(blushTab);
		blushItem.setImage(blushTab.getTabImage());
		blushItem.setToolTipText(blushTab.getTabToolTipText());
		this.tabsList.add(blushTab);
		
		LipsTab lipsTab = new LipsTab(this, SWT.NONE, 4);
		TabItem lipsItem = null;
		lipsItem = new TabItem(this.tabFolder, SWT.NONE);
		lipsItem.setControl(lipsTab);
		lipsItem.setImage(lipsTab.getTabImage());
		lipsItem.setToolTipText(lipsTab.getTabToolTipText());
		this.tabsList.add(lipsTab);
			
			//lens tab
		LensTab lensTab = new LensTab(this, SWT.NONE, 5);
		TabItem lensItem = null;
		lensItem = new TabItem(this.tabFolder, SWT.NONE);
		lensItem.setControl(lensTab);
		lensItem.setImage(lensTab.getTabImage());
		lensItem.setToolTipText(lensTab.getTabToolTipText());
		this.tabsList.add(lensTab);
		
			//tab finali
		FreeDrawTab freeDrawTab = new FreeDrawTab(this, SWT.NONE, 6);
		TabItem freeDrawItem = null;
		freeDrawItem = new TabItem(this.tabFolder, SWT.NONE);
		freeDrawItem.setControl(freeDrawTab);
		freeDrawItem.setImage(freeDrawTab.getTabImage());
		freeDrawItem.setToolTipText(freeDrawTab.getTabToolTipText());
		this.tabsList.add(freeDrawTab);
		
		
			//gestisce il cambio del tab selezionato
		this.tabFolder.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Only events whose widget is the folder are handled; the synthetic event sent
					// below sets widget for this reason.
					if (e.widget instanceof TabFolder) {
						
							//richiede l'istanza del tab attualmente visualizzato 
						Control tab = TabsContainer.this.tabFolder.getItem(TabsContainer.this.tabFolder.getSelectionIndex()).getControl();
					
								//disattivo la visualizzazione di tutti le linee poligonali
							TabsContainer.this.parent.setEyesTracerEnabled(false);
							TabsContainer.this.parent.setLipsTracerEnabled(false);
							TabsContainer.this.parent.setLensTracerEnabled(false);
							
							// For the hair tab the hair image is forced visible and its toggle
							// locked; this branch does no resplit, so currentTab is updated here
							// only for the other tabs.
							if(tab instanceof HairTab) {
									//attiva la visualizzazione dell'immagine dei capelli
								TabsContainer.this.parent.setShowHairSelected(true);
								TabsContainer.this.parent.setShowHairEnabled(false);
									
							}
							else {
									//rende modificabile la visualizzazione dell'immagine dei capelli
								TabsContainer.this.parent.setShowHairEnabled(true);
								// Re-splitting also sets currentTab to the newly selected tab.
								TabsContainer.this.resplitLayers();
							}
							
							
								//setta la visualizzazione dei poligoni associati al tab
							if(tab instanceof ShadowTab) {
								TabsContainer.this.parent.setEyesTracerEnabled(true);
							}
							else if(tab instanceof LipsTab) {
								TabsContainer.this.parent.setLipsTracerEnabled(true);
							}
							else if(tab instanceof LensTab) {
								TabsContainer.this.parent.setLensTracerEnabled(true);
							}
					}
				}
			});
			
			
			//selezione/elezione del tab, il comportamento all'apertura del container
			this.tabFolder.setSelection(0);
			// In SWT, setSelection does not fire selection listeners, so the event is sent by hand
			// to run the handler above for tab 0.
			Event event = new Event();
			event.widget = this.tabFolder;
			this.tabFolder.notifyListeners(SWT.Selection, event);
				
			//ordina l'array da usare per lo split dei layer
		Collections.sort(this.tabsList);
		//split dell'immagine in due parti: layer superiori e inferiori
		this.resplitLayers();
	}
	
	/*
	 * Registra gli eventi del mouse
	 */
	private void registerMouseListeners() {
		
		// Each callback looks up currentTab when the event arrives, so switching tabs changes the
		// receiver without re-registering; currentTab must be set before the first event.
		MouseListener ml = new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
				TabsContainer.this.currentTab.mouseListener().mouseReleased(e);
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				TabsContainer.this.currentTab.mouseListener().mousePressed(e);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				TabsContainer.this.currentTab.mouseListener().mouseExited(e);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				TabsContainer.this.currentTab.mouseListener().mouseEntered(e);
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				TabsContainer.this.currentTab.mouseListener().mouseClicked(e);
			}
		};
		
		// Drag and move events are forwarded the same way to the current tab's motion listener.
		MouseMotionListener mml = new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) {
				TabsContainer.this.currentTab.mouseMotionListener().mouseDragged(e);
			}
			public void mouseMoved(MouseEvent e) {
				TabsContainer.this.currentTab.mouseMotionListener().mouseMoved(e);
				}
		};
		
		
			//installa i listener
		this.parent.registerMouseListener(ml);
		// Both are AWT listeners, installed through the project window rather than on an SWT
		// widget.
		this.parent.registerMouseMotionListener(mml);
	}
	
	

	/*
	 * Ridivide, rendendoli separati, i layers evidenziando quello attualmente in uso
	 * 
	 */
	private void resplitLayers() {
			//imposta il current tab
		this.currentTab = (TabContainer) TabsContainer.this.tabFolder.getItem(TabsContainer.this.tabFolder.getSelectionIndex()).getControl();
		
			//split prima i layers inferiori e poi i superiori
		this.resplitLayers_Lower();
		// Both halves read currentTab, which must be assigned just before them.
		this.resplitLayers_upper();
	}
	
	/*
	 * Ridivide il gruppo di layers inferiori
	 * <p><strong>l'immagine originaria è il layer più in basso</strong>
	 */
	private void resplitLayers_Lower() {
		// A new transparent ARGB image every call, sized to the resized dimensions rather than to
		// the original image.
		this.lowerLayers = new BufferedImage(this.RESIZED_IMAGE_WIDTH, this.RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2ForLayer = this.lowerLayers.createGraphics();
		
			//senza immagine originale il fondo è bianco
		if(this.originalImage == null) {
			g2ForLayer.setColor(Color.white);
			// A white backdrop is painted only when there is no original image; otherwise the
			// original covers it.
			g2ForLayer.fillRect(0, 0, this.RESIZED_IMAGE_WIDTH, this.RESIZED_IMAGE_HEIGHT);
		}
		
			//inserisce l'immagine originale nel layer in basso
		g2ForLayer.drawImage(this.originalImage, 0, 0, null);
		
			//inserisce i successivi layer
		for (TabContainer tab : this.tabsList) {
				//se il prossimo layer equivale a quello corrente allora interrompe
			if(tab.getTabLayerPosition() >= this.currentTab.getTabLayerPosition()) {
				// With positions 1 to 6 and the current tab at 4, tabs 1, 2 and 3 are drawn and
				// the loop stops at 4.
				break;
			}
				//disegna il layer corrispondente al tab
			BufferedImage layerImage = tab.getLayerImage();
			// Drawn in list order, so a later tab paints over the earlier ones.
			g2ForLayer.drawImage(layerImage, 0, 0, null);
		}
		
			//chiude il context
		g2ForLayer.dispose();
	}
	
	/*
	 * Ridivide il gruppo di layers superiori
	 */
	private void resplitLayers_upper() {
			//inizializza l'immagine
		this.upperLayers = new BufferedImage(this.RESIZED_IMAGE_WIDTH, this.RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		// Starts transparent; if the current tab is last in tabsList no layer is drawn, and with
		// seven tabs and the current one at index 4 only indexes 5 and 6 are painted.
		Graphics2D g2ForLayer = this.upperLayers.createGraphics();
		
			//inserisce i layer superiori all'attuale
		for (int i = this.tabsList.indexOf(this.currentTab) + 1 ; i < this.tabsList.size(); i++) {
			TabContainer tabTmp = this.tabsList.get(i);
			BufferedImage layerImage = tabTmp.getLayerImage();
			// Each layer is composited over the ones before it, like the lower group.
			g2ForLayer.drawImage(layerImage, 0, 0, null);
		}
		
			//chiude il context
		g2ForLayer.dispose();
	}
	
	
	/**
	 * Ritorna l'immagine contenente tutti i layer sopra al current.
	 */
	public BufferedImage getUpperLayers() {
		// Reflects the layers as of the last resplit, not later changes made by the tabs.
		return this.upperLayers;
	}
	
	/**
	 * Ritorna l'immagine relativa al current layer.
	 */
	public BufferedImage getCurrentLayer() {
		// Unlike the two cached groups, this is read live from the current tab.
		return this.currentTab.getLayerImage();
	}
	
	/**
	 * Disegna l'immagine relativa al current layer.
	 */
	public void drawCurrentLayer(Graphics2D g2) {
			//disegna il current layer
		this.currentTab.drawCurrentLayer(g2);
	}
	
	/**
	 * Ritorna l'immagine contenente tutti i layer sotto al current.
	 */
	public BufferedImage getLowerLayers() {
		return this.lowerLayers;
	}
	
	/**
	 * Restituisce il tab corrente.
	 */
	public TabContainer getCurrentTab() {
		return this.currentTab;
	}
	
	
	/**
	 * Assegna una copia dell'immagine originale e ridivide i layer inferiori.
	 * 
	 * @param originalImage
	 * 		immagine di base ridimensionata, utilizzata dai tabs
	 */
	public void setOriginalImage(BufferedImage originalImage) {
 		// The pixels are drawn into a new ARGB image of the same size, so later changes to the
 		// caller's image don't reach the stored copy.
 		int imageWidth = originalImage.getWidth();
 		int imageHeight = originalImage.getHeight();
 		
		this.originalImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dOriginalImage = this.originalImage.createGraphics();
		g2dOriginalImage.drawImage(originalImage, 0 , 0, null);
		// Only the lower group is rebuilt afterwards, since the original is its bottom layer; that
		// rebuild reads currentTab, so createTabFolder must have run first.
		g2dOriginalImage.dispose();
		
			//richiama la ripartizione
		this.resplitLayers_Lower();
	}
	
	
	/*
	 * Ritorna il contenitore dei tabs
	 */
	TabFolder getTabFolder() {
		// Package-private, for code in the tabs package.
		return this.tabFolder;
	}
	
	/*
	 * Ripristina il layer precedente (CTRL + Z)
	 */
	public void undo() {
			//richiama l'ultimo istruzione e rimuove l'istruzione
		HistoryStep currentHistoryStep = this.undoStack.pop();
				//singoli layer
		if(currentHistoryStep.one != null) { 
				//prima salva il tab utilizzato e setta il precedente. Senza questo step è impossibile un'azione successiva
			HistoryStep redoHistoryStep = new HistoryStep(new Snapshot(currentHistoryStep.one.tab));
			// The tab's present state goes onto the redo stack before being replaced, so a redo
			// can return to it.
			this.redoStack.push(redoHistoryStep);
			
				//richiama il setCurrentState
			currentHistoryStep.one.tab.setCurrentState(currentHistoryStep.one.tabState);
		}
				//tabs
		else {
				//prima salva il tab utilizzato e setta il precedente. Senza questo step è impossibile un'azione successiva
			ArrayList<Snapshot> redoSnapshot = new ArrayList<Snapshot>();
			// The redo step captures every tab currently in tabsList, not only the tabs saved in
			// this step.
			for (TabContainer tabContainer : this.tabsList) {
				redoSnapshot.add(new Snapshot(tabContainer));
			}
			HistoryStep redoHistoryStep = new HistoryStep(redoSnapshot);
			this.redoStack.push(redoHistoryStep);
			
			for (Snapshot snapshot : currentHistoryStep.various) {
					//richiama il setCurrentState
				snapshot.tab.setCurrentState(snapshot.tabState);
			}
		}
		
			//setta il redo abilitato
		this.parent.setEnabledRedo(true);

			//disattiva l'undo in caso di vuoto dello stack
		if(this.undoStack.size() == 0) {
			// The parent disables the undo action when the stack empties, since another pop would
			// throw EmptyStackException.
			this.parent.setEnabledUndo(false);
		}
		
			//resplit dei layers
		resplitLayers();
	}
	
	/*
	 * Ricambia il layer (annulla l'undo)
	 */
	public void redo() {
			//richiama l'ultimo istruzione e rimuove l'istruzione
		HistoryStep currentHistoryStep = this.redoStack.pop();
				//singoli layer
		if(currentHistoryStep.one != null) { 
				//prima salva il tab utilizzato e setta il precedente. Senza questo step è impossibile un'azione successiva
			HistoryStep undoHistoryStep = new HistoryStep(new Snapshot(currentHistoryStep.one.tab));
			// Goes through the bounded stack, so with 40 entries the oldest undo step is dropped.
			this.undoStack.push(undoHistoryStep);
			
				//richiama il setCurrentState
			currentHistoryStep.one.tab.setCurrentState(currentHistoryStep.one.tabState);
		}
				//tabs
		else {
				//prima salva il tab utilizzato e setta il precedente. Senza questo step è impossibile un'azione successiva
			ArrayList<Snapshot> undoSnapshot = new ArrayList<Snapshot>();
			for (TabContainer tabContainer: this.tabsList) {
				undoSnapshot.add(new Snapshot(tabContainer));
			}
			HistoryStep undoHistoryStep = new HistoryStep(undoSnapshot);
			// Mirrors undo: all tabs are captured before the saved states are put back.
			this.undoStack.push(undoHistoryStep);
			
			for (Snapshot snapshot : currentHistoryStep.various) {
					//richiama il setCurrentState
				snapshot.tab.setCurrentState(snapshot.tabState);
			}
		}
		
			//setta l'undo abilitato
		this.parent.setEnabledUndo(true);
		
			//disattiva il redo in caso di vuoto dello stack
		if(this.redoStack.size() == 0) {
			// java.util.Stack.pop also throws EmptyStackException, so redo stays disabled once the
			// stack is empty.
			this.parent.setEnabledRedo(false);
		}
		
			//resplit dei layers
		resplitLayers();
	}
	
	/*
	 * Richiama il reset di tutti i tabs e il ridisegno
	 * <p><strong>in grado di annullare</strong>
	 */
	public void clear() {
			//cattura l'immagine di ogni singolo tab
		ArrayList<Snapshot> snapshotList = new ArrayList<Snapshot>();
		
		for (TabContainer tabContainer : this.tabsList) {
			// The snapshot is taken before each tab's own clear, so the step holds the states from
			// before clearing.
			snapshotList.add(new Snapshot(tabContainer));
			tabContainer.clear();
		}
		
			//salva il passo precedente
		HistoryStep historyStep = new HistoryStep(snapshotList);
		// One step covers all tabs, so a single undo restores every tab at once.
		this.undoStack.push(historyStep);
		this.parent.setEnabledUndo(true);
		
		this.parent.setEnabledRedo(false);
		// A new action invalidates everything that was undone, so the redo history is dropped.
		this.redoStack.clear();
		
			//resplit dei layers
		resplitLayers();
	}
	
	/**
	 * Se con origine dal <strong>tab in uso</strong>, si richiede il ridisegno della zona immagine trammite ProjectWindow
	 * 
	 * @param tabRequester
	 * 		tab da cui si invoca
	 * 
	 */
	public void redrawImageArea(TabContainer tabRequester) {
		// Requests from tabs other than the current one are ignored, since only the current layer
		// is drawn live.
		if(tabRequester.equals(this.currentTab)) {
			this.parent.redrawImageArea();
		}
	}
	
	
	/**
	 * Crea uno snapshot delle modifiche attuali effettuate dallo strumento.
	 */
	public void createHistoryStep() {
		// currentTab must be in tabsList; an index of -1 would make get throw
		// IndexOutOfBoundsException.
		int currentIndex = this.tabsList.indexOf(this.currentTab);
		
		HistoryStep historyStep = new HistoryStep(new Snapshot(this.tabsList.get(currentIndex)));
		// Stores the current tab's state as of this call; a later undo restores exactly this
		// state.
		this.undoStack.push(historyStep);
		
			//setta l'undo abilitato
		this.parent.setEnabledUndo(true);
		
			//svuota lo stack dei redo
		this.parent.setEnabledRedo(false);
		this.redoStack.clear();
	}
	
	/**
	 * Ritorna l'istanza della finestra di progetto.
	 */
	public ProjectWindow getParentProject() {
		return this.parent;
	}
	
	/**
	 * Ritorna l'immagine progetto caricata in fase di nuovo progetto.
	 */
	public BufferedImage getOriginalImage() {
		// getSubimage over the full area shares its pixel data with the stored original, so
		// drawing on the result changes it; setOriginalImage must have run first.
		return this.originalImage.getSubimage(0, 0, this.originalImage.getWidth(), this.originalImage.getHeight());
	}
	
	/**
	 * richiamato dal ProjectWindow, setta il path associato agli occhio all'interno dell'ombretto.
	 */
	public void setShadowPath() {
			//richiama il tab ombretto 
		for(int i = 0; i < this.tabFolder.getItemCount(); i++) {
			// Scans the folder for the first ShadowTab; the value returned by the dialog's open is
			// passed to it as the eyes path.
			if(this.tabFolder.getItem(i).getControl() instanceof ShadowTab) {
				ShadowTab shadowTab = (ShadowTab) this.tabFolder.getItem(i).getControl();
				
					//apre il dialog per il richiamo dello shape degli occhi
				shadowTab.setEyesPath(new EyesTracer(this.parent.getSShell(), this.parent.eyesSubImage, "eye-left.png", "eye-right.png").open());
				// Stops after the first match.
				break;
			}
		}
	}
	
	
	/**
	 * richiamato dal ProjectWindow, setta il path associato alle lenti di dentro la lens.
	 */
	public void setLensPath() {
			//richiama il lens tab 
		for(int i = 0; i < this.tabFolder.getItemCount(); i++) {
			if(this.tabFolder.getItem(i).getControl() instanceof LensTab) {
				LensTab lensTab = (LensTab) this.tabFolder.getItem(i).getControl();
				
					//apre il dialog per il richiamo dello shape degli occhi
				lensTab.setEyesPath(new EyesTracer(this.parent.getSShell(), this.parent.eyesSubImage, "lens-left.png", "lens-right.png").open());
				// Same scan as for the shadow tab, but with the lens images and the first LensTab.
				break;
			}
		}
	}
	
	/**
	 * richiamato dal ProjectWindow, setta il path associato alle labbra dentro il tab del trucco labbra.
	 */
	public void setLipsPath() {
			//richiama il lips tab 
		for(int i = 0; i < this.tabFolder.getItemCount(); i++) {
			if(this.tabFolder.getItem(i).getControl() instanceof LipsTab) {
				LipsTab lipsTab = (LipsTab) this.tabFolder.getItem(i).getControl();
				
					//apre il dialog per il richiamo dello shape delle labbra
				lipsTab.setLipsPath(new LipsTracer(this.parent.getSShell(), this.parent.lipsSubImage, "lips-full.png").open());
				// Same scan for the first LipsTab, using the lips tracer dialog.
				break;
			}
		}
	}
	
	/**
	 * Cambia la visibilità dell'immagine relativa al capelli.
	 */
	public void changeHairVisibility(boolean visible) {
		for(int i = 0; i < this.tabFolder.getItemCount(); i++) {
			if(this.tabFolder.getItem(i).getControl() instanceof HairTab) {
				HairTab hairTab = (HairTab) this.tabFolder.getItem(i).getControl();
				// Stops after the first match.
				hairTab.setHairIsVisible(visible);
				break;
			}
		}
		
			//resplit dei layer
		this.resplitLayers();
	}
	
	
	/**
	 * Indica a tutti i tabs che l'immagine originaria è stata cambiata.
	 */
	public void originalImageChanged() {
		// Every folder item's control is cast to TabContainer, so each item must hold one.
		for(int i = 0; i < this.tabFolder.getItemCount(); i++) {
			((TabContainer) this.tabFolder.getItem(i).getControl()).originalImageChanged();
		}
	}
	
	
	/*
	 * liberazione
	 */
	@Override
 	public void dispose() {
			//dispose del composite principale
 		super.dispose();
 		
			//cancella i singoli tabs
 		for (TabContainer tabContainer : this.tabsList) {
			// Runs after the composite itself is disposed; tabsList must be non-null, so
			// createTabFolder must have run.
			tabContainer.dispose();
		}
 		
			//pulisce le variabili generali
 		this.lowerLayers = null;
 		// Drops the image references held by this container.
 		this.originalImage = null;
 		this.upperLayers = null;
	}
}
