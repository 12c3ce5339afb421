/*
 * Paints a framed swatch that compares two colors side by side, with the current color on the left
 * half and the new color on the right. Each half is split into an upper gradient that runs from a
 * slightly lighter shade into the color and a lower gradient from a slightly darker shade. Both
 * colors start as white instances that this widget creates and disposes. The setters dispose those
 * owned colors, then hold the caller's colors without disposing them, and each change triggers a
 * redraw.
 */
package tabs;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ColorDifference extends Composite {

	private Color currentColor = null;
	/**
	 * Stays null until setCurrentColor is first called, and is cleared again on dispose.
	 */
	private java.awt.Color currentAwtColor = null;
	private Color newColor = null;

	/**
	 * True only while the matching color is the white instance created in initialize; the dispose
	 * listener and the setters dispose only colors with this flag set.
	 */
	private boolean isCurrentColorDisposable = true;
	private boolean isNewColorDisposable = true; 

	public ColorDifference(Composite parent, int style) {
		super(parent, style);

		initialize();
	}

	private void initialize() {
		// Set layout
		setLayout(new GridLayout());
		
		currentColor = new Color(Display.getCurrent(), 255, 255, 255);
		newColor = new Color(Display.getCurrent(), 255, 255, 255);
		
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ColorDifference.this.widgetDisposed(e);
			}
		});
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				GC gc = e.gc;
				// For a size of 101 x 51, xEnd is 100 and yEnd is 50, so the left halves are (100
				// - 3) / 2 = 48 wide from x 2, and the right halves start at x 50 and are 49 wide.
				int xEnd = getSize().x - 1;
				int yEnd = getSize().y - 1;

				// These two fixed colors draw a two-pixel frame and are disposed right after use,
				// as are the shade colors below, so each paint leaves nothing allocated.
				Color c = new Color(Display.getCurrent(), 177, 165, 152);
				gc.setForeground(c);
				gc.drawRectangle(0, 0, xEnd, yEnd);
				c.dispose();
				c = new Color(Display.getCurrent(), 228, 224, 220);
				gc.setForeground(c);
				gc.drawRectangle(1, 1, xEnd - 2, yEnd - 2);
				c.dispose();

				// A vertical gradient fill runs from the foreground (the shifted shade) at the top
				// to the background (the color itself) at the bottom.
				gc.setBackground(currentColor);
				c = new Color(Display.getCurrent(), getUpperColor(currentColor));
				gc.setForeground(c);
				gc.fillGradientRectangle(2, 2, (xEnd - 3) / 2, (yEnd - 3) / 2, true);
				c.dispose();
				c = new Color(Display.getCurrent(), getLowerColor(currentColor));
				gc.setForeground(c);
				gc.fillGradientRectangle(2, 2 + (yEnd - 3) / 2, (xEnd - 3) / 2, (yEnd - 2) / 2, true);
				c.dispose();

				gc.setBackground(newColor);
				c = new Color(Display.getCurrent(), getUpperColor(newColor));
				gc.setForeground(c);
				gc.fillGradientRectangle(2 + (xEnd - 3) / 2, 2, (xEnd - 2) / 2, (yEnd - 3) / 2, true);
				c.dispose();
				c = new Color(Display.getCurrent(), getLowerColor(newColor));
				gc.setForeground(c);
				gc.fillGradientRectangle(2 + (xEnd - 3) / 2, 2 + (yEnd - 3) / 2, (xEnd - 2) / 2, (yEnd - 2) / 2, true);
				c.dispose();
			}
		});
	}
	
	private void widgetDisposed(DisposeEvent e) {
		if (isNewColorDisposable) {
			newColor.dispose();
		}
		if (isCurrentColorDisposable) {
			currentColor.dispose();
		}
		currentAwtColor = null;
	}

	/**
	 * Adds 10 to each channel, capped at 255, so a red of 250 becomes 255.
	 */
	private RGB getUpperColor(Color color) {
		int redColor = color.getRed() + 10 > 255 ? 255 : color.getRed() + 10;
		int greenColor = color.getGreen() + 10 > 255 ? 255 : color.getGreen() + 10;
		int blueColor = color.getBlue() + 10 > 255 ? 255 : color.getBlue() + 10;

		RGB rgb = new RGB(redColor, greenColor, blueColor);

		return rgb;
	}

	/**
	 * Subtracts 10 from each channel, floored at 0, so a blue of 5 becomes 0.
	 */
	private RGB getLowerColor(Color color) {
		int redColor = color.getRed() - 10 < 0 ? 0 : color.getRed() - 10;
		int greenColor = color.getGreen() - 10 < 0 ? 0 : color.getGreen() - 10;
		int blueColor = color.getBlue() - 10 < 0 ? 0 : color.getBlue() - 10;

		RGB rgb = new RGB(redColor, greenColor, blueColor);

		return rgb;
	}

	/**
	 * Once this is called, the caller keeps ownership of c and must dispose it; a later call will
	 * not dispose it either.
	 */
	public void setCurrentColor(Color c) {
		if (isCurrentColorDisposable) {
			currentColor.dispose();
		}
		isCurrentColorDisposable = false;
		
		currentColor = c;
		// Keeps an AWT copy of the same RGB values for callers that work with AWT colors.
		currentAwtColor = new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue());
		redraw();
	}

	public void setNewColor(Color c) {		
		if (isNewColorDisposable) {
			newColor.dispose();
		}
		isNewColorDisposable = false;
		
		newColor = c;
		redraw();
	}

	public Color getCurrentColor() {
		return currentColor;
	}
	
	public java.awt.Color getAwtCurrentColor() {
		return currentAwtColor;
	}
	
	public Color getNewColor() {
		return newColor;
	}
}
