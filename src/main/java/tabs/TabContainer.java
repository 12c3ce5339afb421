/*
 * Base class for each tab in the TabsContainer's tab folder. It is placed as a Composite in that
 * folder, keeps the tab's icon, tooltip and layer position, and declares the hooks each tab
 * implements to supply its layer image, its image-area mouse listeners, its history state and its
 * cleanup.
 */
package tabs;

import java.awt.Graphics2D;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class TabContainer extends Composite implements
		Comparable<TabContainer> {
	protected TabsContainer tabsContainer = null;
	private Image tabImage = null;
	private String tabToolTipText = null;
	private Integer tabLayerPosition = null;
	
	public TabContainer(TabsContainer parent, int style, int tabLayerPosition) {
		super(parent.getTabFolder(), style);
		this.tabsContainer = parent;
		this.tabLayerPosition = tabLayerPosition;
	}
	
	protected void setTabImage(Image tabImage) {
		this.tabImage = tabImage;
	}
	
	protected void setTabToolTipText(String tabToolTipText) {
		this.tabToolTipText = tabToolTipText;
	}
	
	public Image getTabImage() {
		return tabImage;
	}
	
	public String getTabToolTipText() {
		return tabToolTipText;
	}
	
	public Integer getTabLayerPosition() {
		return tabLayerPosition;
	}
	
	/**
	 * Orders tabs by ascending layer position; for example, positions 1 and 3 compare as -1, and
	 * equal positions compare as 0.
	 */
	public int compareTo(TabContainer tc) {
		if(tabLayerPosition > tc.getTabLayerPosition()) {
			return 1;
		} else if(tabLayerPosition < tc.getTabLayerPosition()) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public abstract BufferedImage getLayerImage();
	public abstract MouseListener mouseListener();
	public abstract MouseMotionListener mouseMotionListener();
	public abstract void drawCurrentLayer(Graphics2D g2d);
	public abstract Object getCurrentState();
	public abstract void setCurrentState(Object newHistory);
	public abstract void clear();
	public abstract void originalImageChanged();
	/**
	 * Disposes the widget and its tab icon first, then lets the subclass release its data.
	 */
	public void dispose() {
		super.dispose();
		tabImage.dispose();
		disposeData();
	}
	public abstract void disposeData();
}
