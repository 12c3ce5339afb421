/*
 * Funzioni comuni sulle immagini: rapporto di ridimensionamento, conversione da AWT a SWT,
 * ritaglio sfumato lungo un tracciato e colorazione con un Composite di fusione.
 */
package utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class ImageUtils {

	/**
	 * Rapporto unico per i due assi con cui l'immagine entra tutta nel riquadro dato
	 * (anche ingrandendo).
	 */
	public static double getResizingRatio(BufferedImage image, int width, int height) {
		return Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
	}

	/**
	 * Converte un'immagine AWT in ImageData SWT a 32 bit, con la trasparenza.
	 */
	public static ImageData convertToSWT(BufferedImage image) {
		int width = image.getWidth(), height = image.getHeight();
		ImageData data = new ImageData(width, height, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		int[] row = new int[width];
		byte[] alphas = new byte[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			data.setPixels(0, y, width, row, 0);
			for (int x = 0; x < width; x++)
				alphas[x] = (byte) (row[x] >>> 24);
			data.setAlphas(0, y, width, alphas, 0);
		}
		return data;
	}

	/**
	 * Restituisce una nuova immagine con la sola parte di image dentro il tracciato, con i bordi
	 * sfumati dall'antialiasing. L'immagine data non viene toccata.
	 */
	public static BufferedImage createSoftClipping(BufferedImage image, Shape path) {
		BufferedImage clipped = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = clipped.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(Color.WHITE);
		g2d.fill(path);
		g2d.setComposite(AlphaComposite.SrcAtop);
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return clipped;
	}

	/**
	 * Restituisce una copia di image colorata con il colore dato attraverso il Composite.
	 */
	public static BufferedImage applyBlending(BufferedImage image, Composite composite, int red, int green, int blue) {
		BufferedImage blended = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = blended.createGraphics();
		g2d.drawImage(image, 0, 0, null);
		g2d.setComposite(composite);
		g2d.setColor(new Color(red, green, blue));
		g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2d.dispose();
		return blended;
	}
}
