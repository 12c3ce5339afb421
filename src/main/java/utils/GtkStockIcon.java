/*
 * Tipo astratto per chi crea l'immagine di un'icona stock del tema GTK.
 */
package utils;

import org.eclipse.swt.graphics.ImageData;

public abstract class GtkStockIcon {

	/**
	 * Crea l'immagine dell'icona con il nome, la dimensione e la direzione del testo date,
	 * o null se l'icona non c'e'.
	 */
	public abstract ImageData createImage(String iconName, int iconSize, int direction);
}
