/*
 * Parte ingrandita dell'immagine di lavoro (occhi o labbra), presa dall'originale a piena
 * risoluzione, su cui i tracciatori disegnano. getSmallPath riporta i tracciati disegnati
 * sulle coordinate dell'immagine di lavoro.
 */
package core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class SubImage {

	private static final double ZOOM = 2.0;		// Ingrandimento della parte rispetto all'immagine di lavoro

	private BufferedImage subImage;
	private final AffineTransform toSmall;		// Da coordinate della parte a coordinate dell'immagine di lavoro

	/**
	 * @param image immagine di lavoro
	 * @param position posizione della parte, in proporzione alla grandezza dell'immagine
	 * @param imageType tipo della BufferedImage creata
	 * @param original stessa immagine a piena risoluzione
	 */
	public SubImage(BufferedImage image, Rectangle2D.Double position, int imageType, BufferedImage original) {
		int width = (int) Math.round(position.width * image.getWidth() * ZOOM);
		int height = (int) Math.round(position.height * image.getHeight() * ZOOM);
		subImage = new BufferedImage(width, height, imageType);
		Graphics2D g2d = subImage.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		int sx = (int) Math.round(position.x * original.getWidth()), sy = (int) Math.round(position.y * original.getHeight());
		g2d.drawImage(original, 0, 0, width, height, sx, sy,
				sx + (int) Math.round(position.width * original.getWidth()),
				sy + (int) Math.round(position.height * original.getHeight()), null);
		g2d.dispose();
		toSmall = new AffineTransform();
		toSmall.translate(position.x * image.getWidth(), position.y * image.getHeight());
		toSmall.scale(1 / ZOOM, 1 / ZOOM);
	}

	public BufferedImage getSubImage() {
		return subImage;
	}

	/**
	 * Restituisce il tracciato riportato sulle coordinate dell'immagine di lavoro, o null.
	 */
	public GeneralPath getSmallPath(GeneralPath path) {
		if (path == null) return null;
		return new GeneralPath(path.createTransformedShape(toSmall));
	}

	public void dispose() {
		subImage.flush();
		subImage = null;
	}
}
