/*
 * Drives a whole project session on a 300×400 test photo: opening it through ProjectWindow,
 * checking the fitted original and the tabs, applying and undoing a hair style, colouring and
 * clearing each make-up tab, painting strokes, and finally closing to check that widgets and
 * images are freed and the welcome returns. The helpers find widgets by walking the composite tree
 * and imitate clicks by sending SWT events, or AWT mouse events straight to the tabs.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tabs.BlushTab;
import tabs.ColorButton;
import tabs.ConcealerTab;
import tabs.FreeDrawTab;
import tabs.LensTab;
import tabs.LipsTab;
import tabs.ShadowTab;
import tabs.TabContainer;
import tabs.TabsContainer;
import tabs.hair.HairButton;

class ProjectWindowTest {

	/** Every widget of the given type under the composite, depth first */
	private static <T> List<T> widgets(Composite composite, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : composite.getChildren()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Composite) found.addAll(widgets((Composite) child, type));
		}
		return found;
	}

	private static Button find(Composite composite, String text) {
		for (Button button : widgets(composite, Button.class))
			if (text.equals(button.getText())) return button;
		return null;
	}

	/**
	 * Only a button whose parent composite is visible counts, so styles in hidden groups are
	 * skipped.
	 */
	private static HairButton findHair(Composite composite) {
		for (HairButton button : widgets(composite, HairButton.class))
			if (button.getParent().getVisible()) return button;
		return null;
	}

	private static <T> T tab(TabFolder tabFolder, Class<T> type) {
		for (TabItem item : tabFolder.getItems())
			if (type.isInstance(item.getControl())) return type.cast(item.getControl());
		return null;
	}

	/** Selects the tab as a click on it does */
	private static <T extends TabContainer> T select(TabFolder tabFolder, Class<T> type) {
		T tab = tab(tabFolder, type);
		for (TabItem item : tabFolder.getItems())
			if (item.getControl() == tab) tabFolder.setSelection(item);
		// setSelection sends no Selection event in SWT, so one is sent by hand for the tab
		// folder's listeners to react as on a click.
		tabFolder.notifyListeners(SWT.Selection, new Event());
		return tab;
	}

	private static void pressFirstSwatch(Composite tab) {
		ColorButton swatch = widgets(tab, ColorButton.class).get(0);
		// A down then up pair is how a click on the canvas reaches the swatch's listeners.
		swatch.notifyListeners(SWT.MouseDown, new Event());
		swatch.notifyListeners(SWT.MouseUp, new Event());
	}

	private static void colourAndClear(TabFolder tabFolder, BridgeAWT_SWT picture, Class<? extends TabContainer> type, int x, int y, String clearKey) {
		TabContainer tab = select(tabFolder, type);
		int plain = picture.getCurrentImage().getRGB(x, y);
		pressFirstSwatch(tab);
		assertNotEquals(plain, picture.getCurrentImage().getRGB(x, y), type.getSimpleName());
		// The clear button is found by its localised text, so the key must exist in the bundle.
		find(tab, Loader.getMessages().getString(clearKey)).notifyListeners(SWT.Selection, new Event());
		assertEquals(plain, picture.getCurrentImage().getRGB(x, y), type.getSimpleName());
	}

	private static void paintStroke(TabFolder tabFolder, BridgeAWT_SWT picture, Class<? extends TabContainer> type, int y) {
		TabContainer tab = select(tabFolder, type);
		int plain = picture.getCurrentImage().getRGB(200, y);
		pressFirstSwatch(tab);
		// AWT events need a non-null source component, which this Canvas provides.
		Canvas source = new Canvas();
		// Press at x 180, drag to 220 and release there, all on row y, so pixel 200 lies midway
		// along the stroke.
		tab.mouseListener().mousePressed(new MouseEvent(source, MouseEvent.MOUSE_PRESSED, 0, 0, 180, y, 1, false));
		tab.mouseMotionListener().mouseDragged(new MouseEvent(source, MouseEvent.MOUSE_DRAGGED, 0, 0, 220, y, 0, false));
		tab.mouseListener().mouseReleased(new MouseEvent(source, MouseEvent.MOUSE_RELEASED, 0, 0, 220, y, 1, false));
		assertNotEquals(plain, picture.getCurrentImage().getRGB(200, y), type.getSimpleName());
	}

	@Test
	void anOpenedPhotoIsFittedIntoTheTabsTakesHairUndoRedoAndEachMakeUpAndClosingGivesTheWelcomeBack(@TempDir Path folder) throws Exception {
		BufferedImage photo = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 300, 400);
		g.setColor(Color.PINK);
		g.fillOval(80, 80, 140, 200);
		g.dispose();
		String path = folder.resolve("face.png").toString();
		ImageIO.write(photo, "png", new java.io.File(path));

		Display display = new Display();
		try {
			Loader.init(display);
			MainWindow window = new MainWindow();
			String ok = Loader.getMessages().getString("PLUGIN-FIT_IMAGE_OK");
			// The job is queued before ProjectWindow is built; one second later it presses the
			// fit-image OK button in whatever shell shows it.
			display.timerExec(1000, () -> {
				for (Shell shell : display.getShells())
					if (find(shell, ok) != null) find(shell, ok).notifyListeners(SWT.Selection, null);
			});
			new ProjectWindow(window, path);

			Control[] children = window.getMainContainer().getChildren();
			// The tabs container is the last child of the main container, after the welcome
			// labels.
			TabsContainer tabs = (TabsContainer) children[children.length - 1];
			assertFalse(children[0].getVisible());
			assertEquals(7, ((TabFolder) tabs.getChildren()[0]).getItemCount());
			// Both sides grew by the same factor 1.28 (300·1.28 = 384, 400·1.28 = 512), so the
			// fitted original keeps the photo's shape.
			assertEquals(384, tabs.getOriginalImage().getWidth());
			assertEquals(512, tabs.getOriginalImage().getHeight());

			// Hair: the first style of the default type lays dark hair over the top of the head; undo takes it back
			BridgeAWT_SWT picture = null;
			for (Shell shell : display.getShells())
				for (Control child : shell.getChildren())
					if (child instanceof BridgeAWT_SWT) picture = (BridgeAWT_SWT) child;
			// x 192 is the middle of the 384-pixel width, and row 100 is near the top of the head.
			int before = picture.getCurrentImage().getRGB(192, 100);
			HairButton style = findHair(tabs);
			style.notifyListeners(SWT.MouseDown, new Event());
			style.notifyListeners(SWT.MouseUp, new Event());
			int hair = picture.getCurrentImage().getRGB(192, 100);
			// Red under 60 is taken as dark hair; the hex value is shown on failure.
			assertTrue(new Color(hair).getRed() < 60, Integer.toHexString(hair));
			tabs.undo();
			assertEquals(before, picture.getCurrentImage().getRGB(192, 100));
			tabs.redo();
			assertEquals(hair, picture.getCurrentImage().getRGB(192, 100));
			// The hair is undone again before the next checks.
			tabs.undo();
			// The men's button shows the men's styles of the same type
			assertEquals("Bob", style.getToolTipText());
			// The gender buttons are ColorButtons tagged with a gender data value; pressing the
			// male one changes which style buttons are visible.
			for (ColorButton gender : widgets(tabs, ColorButton.class))
				if ("male".equals(gender.getData("gender"))) gender.notifyListeners(SWT.MouseDown, new Event());
			assertEquals("Side part", findHair(tabs).getToolTipText());

			// Blush and lips (with the path the lips tracer hands on): a colour swatch colours the
			// picture there, clear takes it away
			TabFolder tabFolder = (TabFolder) tabs.getChildren()[0];
			// The lips rectangle spans x 150 to 234 and y 290 to 314, so the checked point (192,
			// 302) is inside it.
			GeneralPath lips = new GeneralPath(new Rectangle(150, 290, 84, 24));
			tab(tabFolder, LipsTab.class).setLipsPath(lips);
			colourAndClear(tabFolder, picture, BlushTab.class, 130, 275, "BLUSH_TAB_CLEAR");
			colourAndClear(tabFolder, picture, LipsTab.class, 192, 302, "LIPS_TAB_CLEAR");
			// Eye shadow and lens take the eyes path; the shadow leaves the base photo as it was
			GeneralPath[] eyes = { new GeneralPath(new Rectangle(130, 200, 50, 20)), new GeneralPath(new Rectangle(210, 200, 50, 20)) };
			// Read from the original image before the shadow is applied, to check afterwards that
			// the shadow left it as it was.
			int base = tabs.getOriginalImage().getRGB(160, 225);
			tab(tabFolder, ShadowTab.class).setEyesPath(eyes);
			tab(tabFolder, LensTab.class).setEyesPath(eyes);
			colourAndClear(tabFolder, picture, ShadowTab.class, 160, 225, "SHADOW_TAB_CLEAR");
			assertEquals(base, tabs.getOriginalImage().getRGB(160, 225));
			// Point (145, 210) lies inside the first eye rectangle, x 130 to 180, y 200 to 220.
			colourAndClear(tabFolder, picture, LensTab.class, 145, 210, "LENS_TAB_CLEAR");
			// Concealer and free draw paint a stroke where the mouse is dragged over the picture
			paintStroke(tabFolder, picture, ConcealerTab.class, 160);
			paintStroke(tabFolder, picture, FreeDrawTab.class, 180);

			// Closing frees the tab icons, the clear buttons' icons and the colour pop-ups
			List<Image> images = new ArrayList<>();
			// Images are collected before closing, as the controls holding them are gone
			// afterwards.
			for (TabItem item : tabFolder.getItems()) images.add(item.getImage());
			for (Class<? extends TabContainer> type : List.of(BlushTab.class, LipsTab.class, ShadowTab.class, LensTab.class))
				images.add(find(tab(tabFolder, type), "Clear").getImage());
			// The project shell is found by its localised title.
			Shell project = null;
			for (Shell shell : display.getShells())
				if (shell.getText().equals(Loader.getMessages().getString("PROJECT_WINDOW_TITLE"))) project = shell;
			project.close();
			assertTrue(tabs.isDisposed());
			assertTrue(children[0].getVisible());
			for (Image image : images)
				assertTrue(image.isDisposed());
			// Only the main window's shell is left.
			assertEquals(1, display.getShells().length);
		} finally {
			display.dispose();
		}
	}
}
