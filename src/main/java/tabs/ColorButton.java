/*
 * Tasto colore: un riquadro che mostra il proprio colore di sfondo (o l'immagine di sfondo)
 * e, quando e' selezionato, un bordo doppio che lo distingue dagli altri.
 */
package tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ColorButton extends Canvas {

	private boolean selected = false;

	public ColorButton(Composite parent, int style) {
		super(parent, style | SWT.BORDER | SWT.DOUBLE_BUFFERED);
		this.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (!selected) return;
				Rectangle r = getClientArea();
				e.gc.setLineWidth(2);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
				e.gc.drawRectangle(1, 1, r.width - 2, r.height - 2);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
				e.gc.drawRectangle(3, 3, r.width - 6, r.height - 6);
			}
		});
	}

	/**
	 * Seleziona o deseleziona il tasto e lo ridisegna.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		this.redraw();
	}
}
