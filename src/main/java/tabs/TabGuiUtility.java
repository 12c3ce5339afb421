/*
 * Builds the control panel shared by the tool tabs inside a host composite, one row per create
 * call, stacked top to bottom in call order: a title with a separator, a color palette with a
 * preview strip, and the size and opacity sliders. The constructor gives the host a one-column
 * grid, so each create method adds one full-width row. The chosen color is held in two places,
 * selectedButton and the ColorDifference preview: hovering a button previews its color, leaving it
 * restores the committed color, and releasing the mouse commits it. Tab code reads the results
 * through getCurrentColor, getStrokeScale and getAlphaScale, which return null until the matching
 * create method has run.
 */
package tabs;

import core.Loader;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

/**
 * Comune a tutti i tabs contiene la GUI comune, composta da (dall' alto verso il basso)
 * {@code: nome dello strumento, palette di colori, indicazione del peso, area e opacità dello strumento }
 *  
 *
 */
public class TabGuiUtility {
	/**
	 * Row containers filled in by the create methods; each stays null until its method has been
	 * called.
	 */
	private Composite upperComposite = null;
	private Composite colorsComposite = null;
	private Composite bottomComposite = null;
	private Composite coloredButtonsComposite = null;
		//dimensioni dei tasti relativi ai colori
	private final int COLOR_BUTTON_WIDTH = 22;
	/**
	 * Pixel size hints applied to every color button; the height is also reused as the height hint
	 * of the preview strip.
	 */
	private final int COLOR_BUTTON_HEIGHT = 26;
		//tasto corrente
	private ColorButton selectedButton = null;
		//primo tasto (necessario per settare i colori iniziali)
	private ColorButton firstButton = null;
	/**
	 * Horizontal separator lines: two frame the slider row and one sits under the title.
	 */
	private Label labelSeparatorUp = null;
	private Label labelSeparatorDown = null;
	private Label labelSeparator = null;
		//finestra con i colori
	private ColorDifference colorDifference = null;
		//etichetta relativa al nome del tab
	private Label labelTabTitle = null;
	/**
	 * Sliders built by createBottomComposite and handed to tab code through the getters; their
	 * label texts come from the message bundle.
	 */
	private Scale sizeScale = null;
	private Scale opacityScale = null;
	private Label labelSizeScale = null;
	private Label labelOpacityScale = null;
	
		//può essere il mainComposite ma anche un atro elemento qualunque, in questo caso si lavora solo sulla parte inferore del combosite primario
	private final Composite mainComposite;
	
	/**
	 * Fetched once in the constructor; createBottomComposite reads its two label keys from it, and
	 * ResourceBundle.getString throws MissingResourceException if a key is absent.
	 */
	private ResourceBundle messages;

	
	/**
	 * Costruttore, inizializza i componenti principali.
	 * 
	 * @param mainComposite
	 * 		eventuale tabs container o singolo tab container che contiene gli elementi
	 * 		(il suo layout viene riscritto)
	 */
	public TabGuiUtility(Composite mainComposite) {
		this.mainComposite = mainComposite;
		this.messages = Loader.getMessages();	
	
			//grid layout a una colonna
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		// Any layout the host already had is replaced here; every later row becomes one cell of
		// this single column.
		this.mainComposite.setLayout(gl);
		
	}
	
	/**
	 * Crea il composite superiore (nome tab e linea di separazione).
	 * 
	 * @param title
	 * 		titolo del composite
	 */
	public void createUpperComposite(String title) {
				//la prima etichetta è da grari orizzontalmente
			GridData gd1 = new GridData();
			gd1.grabExcessHorizontalSpace = true;
				//la seconta a due colonne perchè si rida la linea orizzontale
			GridData gd2 = new GridData();
			gd2.grabExcessHorizontalSpace = true;
			gd2.horizontalSpan = 2;
			gd2.horizontalAlignment = SWT.FILL;
				//questo composite prende tutto lo spazio possibile
			GridData gd3 = new GridData();
			gd3.grabExcessHorizontalSpace = true;
			gd3.horizontalAlignment = SWT.FILL;
			
				//crea il composite che contiene la parte alta
			this.upperComposite = new Composite(this.mainComposite, SWT.NONE);
			this.upperComposite.setLayout(new GridLayout());
			// gd3 stretches the row to the host width, which gives the separator below room to
			// fill.
			this.upperComposite.setLayoutData(gd3);
			
			this.labelTabTitle = new Label(this.upperComposite, SWT.NONE);
			this.labelTabTitle.setLayoutData(gd1);
			this.labelTabTitle.setText(title);
			
			// HORIZONTAL together with SEPARATOR draws a line instead of text; gd2 makes that line
			// fill the row width.
			this.labelSeparator = new Label(this.upperComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
			this.labelSeparator.setLayoutData(gd2);
			
	}
	
	/**
	 * Crea il composite dei colori.
	 * <p><strong>installa</strong> i listener sui colori.
	 * 
	 * @param colors
	 * 		colori per i tasti
	 */
	public ArrayList<ColorButton> createColorButtonsComposite(Color[] colors) {
				//il palette visualizzatore di colori, orizzontale in alto
			GridData gd1 = new GridData();
			gd1.grabExcessHorizontalSpace = true;
			// Centered and not filled, so the palette keeps the natural width set by its six
			// button columns.
			gd1.horizontalAlignment = GridData.CENTER;
				//il composite con i tasti colorati, in basso orizzontale
			GridData gd2 = new GridData();
			// The preview strip gets the same height as one color button.
			gd2.heightHint = this.COLOR_BUTTON_HEIGHT;
			gd2.horizontalAlignment = SWT.FILL;
			
		
				//un layout per contenere i tasti colorati
			GridLayout gl2 = new GridLayout();
			// Six buttons per row, so 14 colors wrap into rows of 6, 6 and 2; zero margins keep
			// the button grid tight against the preview.
			gl2.numColumns = 6;
			gl2.marginHeight = 0;
			gl2.marginWidth = 0;
			
			
			//parte superiore: contiene solo il palette, centrato
			this.colorsComposite = new Composite(this.mainComposite, SWT.NONE);
						//di base il layout è a griglia lineare in una colonna
			this.colorsComposite.setLayout(new GridLayout());
			this.colorsComposite.setLayoutData(gd1);
			
			// Created before the button grid, so in the default one-column layout of
			// colorsComposite the preview sits above the buttons.
			this.colorDifference = new ColorDifference(this.colorsComposite, SWT.NONE);
			this.colorDifference.setLayoutData(gd2);
			
			
			this.coloredButtonsComposite = new Composite(this.colorsComposite, SWT.NONE);
			this.coloredButtonsComposite.setLayout(gl2);
			
					//crea l'arrayList di colori associato ai tasti
			ArrayList<ColorButton> colorButtonsList = this.createColorButtons(colors);
				//rende corrente il colore del primo tasto 
			this.colorDifference.setCurrentColor(this.firstButton.getBackground());
			this.colorDifference.setNewColor(this.firstButton.getBackground());
			
				//visualizza il primo tasto come selezionato
			this.selectedButton = this.firstButton;
			this.selectedButton.setSelected(true);
			
			// Same order and length as the colors array passed in.
			return colorButtonsList;
	}
	
	/*
	 * crea tutti i tasti del composite
	 */
	private ArrayList<ColorButton> createColorButtons(Color[] colors) {
		// One ColorButton per color, in array order; each gets three listeners and its own size
		// hints, and the first one is remembered in firstButton.
		ArrayList<ColorButton> colorButtonsList = new ArrayList<ColorButton>();
		
			//crea tutti i tasti e li inserisce nel contenitore
		for (int i = 0; i < colors.length; i++) {
				// Declared final so the anonymous listeners below can capture this button.
				final ColorButton cb = new ColorButton(this.coloredButtonsComposite, SWT.NONE);
				cb.setBackground(colors[i]);
				colorButtonsList.add(cb);
				
				//listener per colorare la parte destra della palette dei colori
				
				cb.addMouseTrackListener(new MouseTrackAdapter() {
						public void mouseEnter(MouseEvent e) {
							// Hover preview: only the new color changes, the committed current
							// color stays.
							TabGuiUtility.this.colorDifference.setNewColor(cb.getBackground());
						}
				});
				
				//listener per colorare la parte destra della palette e per selezionare il nuovo colore
				
				cb.addMouseListener(new MouseAdapter() {
						public void mouseUp(MouseEvent e) {
							
								//deseleziona il tasto precedentemente selezionato e seleziona questo
							if(TabGuiUtility.this.selectedButton != null) {
								TabGuiUtility.this.selectedButton.setSelected(false);
							}
							TabGuiUtility.this.selectedButton = cb;
							TabGuiUtility.this.selectedButton.setSelected(true);
							
								//rende corrente anche il nuovo colore
							TabGuiUtility.this.colorDifference.setCurrentColor(cb.getBackground());
						}
				});
				
				
						//listener che resetta, quando il mouse esce dal tasto, il colore nuovo al colore corrente
						
				cb.addMouseTrackListener(new MouseTrackAdapter() {
						public void mouseExit(MouseEvent e) {
							// After a click this puts back the clicked color, so nothing visibly
							// changes; after hovering only, it cancels the preview.
							TabGuiUtility.this.colorDifference.setNewColor(colorDifference.getCurrentColor());
						}
				});
				
				
				// A fresh GridData per button, since a GridData object is not to be shared between
				// controls.
				GridData gdLocaleButton = new GridData();
				gdLocaleButton.widthHint = this.COLOR_BUTTON_WIDTH;
				gdLocaleButton.heightHint = this.COLOR_BUTTON_HEIGHT;
				cb.setLayoutData(gdLocaleButton);
				
					//primo tasto
				if(i == 0) {
					// Set only on the first iteration, so firstButton is the button for colors[0].
					this.firstButton = cb;
				}
		}
		
		return colorButtonsList;
	}
	
	/**
	 * Ritorna il colore con cui operare in AWT.
	 * 
	 * @return
	 * 		colore corrente
	 */
	public java.awt.Color getCurrentColor() {
		// Returns null when no button is selected, for example after setSelectedColorButton(null),
		// even though the preview still holds a color.
		if(this.selectedButton == null) return null;
		return this.colorDifference.getAwtCurrentColor();
	}
	
	/**
	 * Crea il composite inferiore dei tabs con l'indicazione del peso e dell'opacità dello strumento.
	 *
	 */
	public void createBottomComposite() {
				//impegna una singola riga
			GridData gd1 = new GridData();
			gd1.grabExcessHorizontalSpace = true;
			// Spans both columns of the two-column grid, so the top separator runs under the label
			// and the slider together.
			gd1.horizontalSpan = 2;
			gd1.horizontalAlignment = SWT.FILL;
			
				//etichette in alto e in basso (linee orizzontali)
			GridData gd2 = new GridData();
			gd2.horizontalAlignment = SWT.FILL;
			gd2.horizontalSpan = 2;
			gd2.grabExcessHorizontalSpace = true;
				//scala opacità
			GridData gd3 = new GridData();
			gd3.grabExcessHorizontalSpace = true;
			gd3.horizontalAlignment = SWT.FILL;
			
				//scala spessore
			GridData gd4 = new GridData();
			gd4.grabExcessHorizontalSpace = true;
			gd4.horizontalAlignment = SWT.FILL;
				//container: fa prendere tutto l'altro spazio possibile
			GridData gd5 = new GridData();
			// Grabbing vertical space and aligning to END pushes the slider panel to the bottom of
			// the host, leaving any spare height above it.
			gd5.verticalAlignment = GridData.END;
			gd5.grabExcessHorizontalSpace = true;
			gd5.horizontalAlignment = SWT.FILL;
			gd5.grabExcessVerticalSpace = true;

			
			//parte inferiore: dimensione e opacità strumento
			GridLayout gl1 = new GridLayout();
			// Each row holds a label followed by its slider.
			gl1.numColumns = 2;
			
			this.bottomComposite = new Composite(this.mainComposite, SWT.NONE);
			this.bottomComposite.setLayout(gl1);
			this.bottomComposite.setLayoutData(gd5);
			
			this.labelSeparatorUp = new Label(this.bottomComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
			this.labelSeparatorUp.setLayoutData(gd1);
		
			
					//etichetta della scala
			this.labelSizeScale = new Label(this.bottomComposite, SWT.NONE);
			this.labelSizeScale.setText(this.messages.getString("TAB_GUI_UTILITY_AREA"));
	
					//scala della dimensione
			this.sizeScale = new Scale(this.bottomComposite, SWT.NONE);
			// An SWT Scale defaults to a range of 0 to 100, so 50 starts the slider at the middle;
			// the range is not changed here.
			this.sizeScale.setSelection(50);
			this.sizeScale.setLayoutData(gd4);
			
					//etichetta della scala
			this.labelOpacityScale = new Label(this.bottomComposite, SWT.NONE);
			this.labelOpacityScale.setText(this.messages.getString("TAB_GUI_UTILITY_OPACITY"));
			
					//scala dell'opacità
			this.opacityScale = new Scale(this.bottomComposite, SWT.NONE);
			this.opacityScale.setSelection(50);
			this.opacityScale.setLayoutData(gd3);
				
			// Bottom separator, spanning both columns like the top one.
			this.labelSeparatorDown = new Label(this.bottomComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
			this.labelSeparatorDown.setLayoutData(gd2);
	}

	
	/**
	 * Restituisce il componente SWT per la gestione dello spessore.
	 * 
	 * @return
	 * 		scala
	 */
	public Scale getStrokeScale() {
		// Null until createBottomComposite has run.
		return this.sizeScale;
	}
	
	
	/**
	 * Restituisce il componente SWT per la gestione dell'opacità.
	 * 
	 * @return
	 * 		scala
	 */
	public Scale getAlphaScale() {
		// Null until createBottomComposite has run.
		return this.opacityScale;
	}
	
	
	/**
	 * Setta l'attuale selected button
	 * @param colorButton
	 */
	public void setSelectedColorButton(ColorButton colorButton) {
		//Se è null allora devo resettare il tasto selezionato
		if(colorButton == null) {
			// Passing null clears the selection but leaves the preview colors untouched, so
			// getCurrentColor returns null until another button is chosen.
			if(this.selectedButton != null) {
					//deseleziona il tasto precedentemente selezionato
				this.selectedButton.setSelected(false);
				this.selectedButton = null; 
			}
		}
		else {
				//deseleziona il tasto precedentemente selezionato e seleziona questo
			if(TabGuiUtility.this.selectedButton != null) {
				TabGuiUtility.this.selectedButton.setSelected(false);
			}
			// Unlike a mouse click, both preview colors are set, because no mouseExit will follow
			// to reset the new color.
			this.selectedButton = colorButton;
			this.selectedButton.setSelected(true);
				
				//rende corrente anche il nuovo colore
			this.colorDifference.setCurrentColor(colorButton.getBackground());
			this.colorDifference.setNewColor(colorButton.getBackground());
			// Repaints at once so the selected look shows without waiting for a mouse event.
			selectedButton.redraw();
		}
	}

	/*
	 * Ritorna il tasto colore selezionato attualmente
	 */
	public ColorButton getSelectedButton() {
		// May be null when no button is selected.
		return this.selectedButton;
	}
	
}
