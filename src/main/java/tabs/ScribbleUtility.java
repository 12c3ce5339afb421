/*
 * Draws freehand strokes into two offscreen ARGB layers of a fixed size: one for the stroke in
 * progress and one for the committed drawing. A press opens a fresh buffer, each drag adds a
 * segment from the previous point, and the release merges the stroke into the committed layer with
 * the configured AlphaComposite. drawCurrentLayer shows both layers, so the preview matches the
 * result. mousePressed must come before mouseDragged or mouseReleased, and the stroke, color and
 * composite must be set beforehand.
 */
package tabs;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class ScribbleUtility {
	private Stroke stroke = null;
	private AlphaComposite ac = null;
	
	private int startX, startY;
	private int endX, endY;
	
	private BufferedImage currentDrawnContent = null;
	private Graphics2D currentDrawnContent_g2d = null;
	private BufferedImage lastDrawingContent = null;
	private Color currentColor = null;
	
	private final int RESIZED_IMAGE_WIDTH;
	private final int RESIZED_IMAGE_HEIGHT;
	
	public ScribbleUtility(int width, int height) {
		this.RESIZED_IMAGE_WIDTH = width;
		this.RESIZED_IMAGE_HEIGHT = height;
		
		lastDrawingContent = new BufferedImage(RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
	}
	
	public void clear() {
		this.lastDrawingContent = new BufferedImage(RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
	}
	
	public void drawCurrentLayer(Graphics2D g2d) {
		g2d.drawImage(lastDrawingContent, 0, 0, null);

		Composite oldComposite = g2d.getComposite();
		g2d.setComposite(ac);
		g2d.drawImage(currentDrawnContent, 0, 0, null);
		g2d.setComposite(oldComposite);
	}
	
	/**
	 * Returns a copy, so strokes committed later do not change a saved history state;
	 * getLayerImage, by contrast, returns the live layer.
	 */
	public Object getCurrentState() {
		BufferedImage image = new BufferedImage(RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.drawImage(lastDrawingContent, 0, 0, null);
		g2d.dispose();
		
		return image;
	}
	
	public BufferedImage getLayerImage() {
		return lastDrawingContent;
	}

	/**
	 * Each stroke starts on a fresh transparent buffer with a zero-length line, so a click without
	 * dragging still leaves a dot. The stroke is drawn opaque and transparency is applied only
	 * when merging, so overlapping segments of one stroke do not darken each other.
	 */
	public void mousePressed(MouseEvent e) {
		startX = e.getX();
		startY = e.getY();
		endX = startX;
		endY = startY;
		
		currentDrawnContent = new BufferedImage(RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		currentDrawnContent_g2d = currentDrawnContent.createGraphics();

		currentDrawnContent_g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		currentDrawnContent_g2d.setStroke(stroke);
		currentDrawnContent_g2d.setColor(currentColor);
		currentDrawnContent_g2d.drawLine(startX, startY, endX, endY);
	}

	public void mouseReleased(MouseEvent e) {
		Graphics2D g2d = lastDrawingContent.createGraphics();
		g2d.setComposite(ac);
		g2d.drawImage(currentDrawnContent, 0, 0, null);
		g2d.dispose();

		currentDrawnContent_g2d.dispose();

		currentDrawnContent_g2d = null;
		currentDrawnContent = null;
	}

	public void mouseDragged(MouseEvent e) {
		endX = e.getX();
		endY = e.getY();

		currentDrawnContent_g2d.drawLine(startX, startY, endX, endY);
		
		startX = endX;
		startY = endY;
	}
	
	/**
	 * The image is adopted as is rather than copied, so later strokes draw into it. Other types
	 * are ignored.
	 */
	public void setCurrentState(Object newHistory) {
		if(newHistory instanceof BufferedImage) {
			lastDrawingContent = (BufferedImage) newHistory;
		}
	}
	
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}
	
	public void setAlphaOpacity(AlphaComposite ac) {
		this.ac = ac;
	}

	protected void setCurrentColor(Color currentColor) {
		this.currentColor = currentColor;
	}
	
	protected Color getcurrentColor() {
		return currentColor;
	}
	
	public void dispose() {
		currentDrawnContent = null;
		lastDrawingContent = null;
	}
}
