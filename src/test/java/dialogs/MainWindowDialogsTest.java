/*
 * Tests the dialogs the main window menu opens: choosing and abandoning in ExampleImages and
 * PhotoBrowser, PhotoBrowser thumbnails from plain and EXIF-bearing files, and cancelling
 * PrintDialog. Jobs queued with later run while a dialog's open call is still waiting, read the
 * buttons of the visible dialog shells and press one; the tests then check the returned path and
 * that the button images were disposed.
 */
package dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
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
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.Loader;

class MainWindowDialogsTest {

	private Display display;
	private Shell parent;

	@BeforeEach
	void start() {
		display = new Display();
		// init runs before any dialog is built, so the system properties and data it loads are in
		// place.
		Loader.init(display);
		parent = new Shell(display);
	}

	@AfterEach
	void stop() {
		display.dispose();
	}

	/** The buttons of the dialog open over the parent, found once it is on screen. */
	private List<Button> dialogButtons() {
		List<Button> buttons = new ArrayList<>();
		// The parent shell and hidden shells are skipped, leaving the dialog's own buttons.
		for (Shell shell : display.getShells())
			if (shell != parent && shell.isVisible())
				collect(shell, buttons);
		return buttons;
	}

	private void collect(Composite composite, List<Button> buttons) {
		for (Control child : composite.getChildren()) {
			if (child instanceof Button) buttons.add((Button) child);
			if (child instanceof Composite) collect((Composite) child, buttons);
		}
	}

	private void later(Runnable job) {
		display.timerExec(500, job);
	}

	/** The images the buttons show, to be freed when the dialog goes */
	private List<Image> buttonImages() {
		List<Image> images = new ArrayList<>();
		for (Button button : dialogButtons())
			if (button.getImage() != null) images.add(button.getImage());
		return images;
	}

	private static void assertAllDisposed(List<Image> images) {
		assertFalse(images.isEmpty());
		for (Image image : images)
			assertTrue(image.isDisposed());
	}

	@Test
	void exampleImagesOpensTheLargeTwinOfTheClickedThumbnail() {
		List<Image> images = new ArrayList<>();
		later(() -> {
			// Images are taken before pressing, since the dialog closes and frees them after a
			// choice.
			images.addAll(buttonImages());
			dialogButtons().get(0).notifyListeners(SWT.Selection, null);
		});
		String chosen = new ExampleImages(parent).open();
		File large = new File(chosen);
		// The chosen file sits in a large folder whose sibling thumbnails folder holds a file of
		// the same name.
		assertEquals("large", large.getParentFile().getName());
		assertTrue(new File(large.getParentFile().getParentFile(), "thumbnails/" + large.getName()).isFile());
		assertAllDisposed(images);
	}

	@Test
	void exampleImagesClosedWithoutChoosingOpensNothing() {
		later(() -> {
			for (Shell shell : display.getShells())
				if (shell != parent) shell.close();
		});
		assertNull(new ExampleImages(parent).open());
	}

	@Test
	void photoBrowserListsThePhotosOfTheFolderAndOpensTheChosenOne(@TempDir Path folder) throws Exception {
		BufferedImage photo = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(photo, "jpg", folder.resolve("a.jpg").toFile());
		ImageIO.write(photo, "png", folder.resolve("b.png").toFile());
		Files.writeString(folder.resolve("notes.txt"), "not a photo");
		// Two real photos, a text file and a jpg holding text, to see which files the browser
		// lists.
		Files.writeString(folder.resolve("c.jpg"), "a broken photo");
		List<String> tips = new ArrayList<>();
		List<Image> images = new ArrayList<>();
		later(() -> {
			images.addAll(buttonImages());
			List<Button> photos = new ArrayList<>();
			for (Button button : dialogButtons())
				if (button.getToolTipText() != null) photos.add(button);
			for (Button button : photos) tips.add(button.getToolTipText());
			photos.get(0).notifyListeners(SWT.Selection, null);
		});
		String chosen = new PhotoBrowser(parent, folder.toString()).open();
		// Of the four files three get a tooltipped photo button, and the returned path is the
		// folder joined with the first tooltip, so tooltips hold bare file names.
		assertEquals(3, tips.size());
		assertEquals(folder.resolve(tips.get(0)).toString(), chosen);
		assertAllDisposed(images);
		for (String name : new String[] { "a.jpg", "b.png" }) {
			assertNotNull(new PhotoBrowser(parent, folder.toString()).CreateImageFromFile(folder.resolve(name).toFile()));
			assertFalse(FileIOProgressTest.isOpen(folder.resolve(name).toString()), name);
		}
	}

	@Test
	void photoBrowserShowsTheExifThumbnailOfAJpeg(@TempDir Path folder) throws Exception {
		BufferedImage thumbnail = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream thumbnailJpeg = new ByteArrayOutputStream(), photoJpeg = new ByteArrayOutputStream();
		ImageIO.write(thumbnail, "jpg", thumbnailJpeg);
		ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", photoJpeg);
		byte[] t = thumbnailJpeg.toByteArray(), photo = photoJpeg.toByteArray();
		// TIFF header, an empty IFD0, then IFD1 with compression, thumbnail offset and length
		ByteBuffer tiff = ByteBuffer.allocate(56 + t.length);
		// Offsets: an 8-byte header, IFD0 of 2 + 4 bytes ending at 14, then IFD1 of 2 + 3·12 + 4 =
		// 42 bytes ending at 56, where the thumbnail bytes start.
		tiff.put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 0).putInt(14).putShort((short) 3);
		// A SHORT value fills the first two bytes of the big-endian value field, hence the shift
		// by 16.
		tiff.putShort((short) 0x0103).putShort((short) 3).putInt(1).putInt(6 << 16);
		tiff.putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56);
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(t.length).putInt(0).put(t);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The SOI marker is copied first, then an APP1 segment whose length counts its own two
		// length bytes, the six bytes of Exif\0\0 and the TIFF block.
		jpeg.write(photo, 0, 2);
		int length = 8 + tiff.capacity();
		jpeg.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length });
		jpeg.write("Exif\0\0".getBytes());
		jpeg.write(tiff.array());
		jpeg.write(photo, 2, photo.length - 2);
		File file = folder.resolve("exif.jpg").toFile();
		Files.write(file.toPath(), jpeg.toByteArray());
		BufferedImage shown = new PhotoBrowser(parent, folder.toString()).CreateImageFromFile(file);
		// 40×30 shows that the embedded thumbnail, not the 300×400 photo, was decoded.
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
	}

	@Test
	void printDialogFreesItsPreviewAndIconsWhenCancelled() {
		BufferedImage photo = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
		new PrintDialog(parent, photo, photo);
		// PrintDialog is already on screen when its constructor returns, so its button images can
		// be read straight away.
		List<Image> images = buttonImages();
		for (Shell shell : display.getShells())
			for (Control child : shell.getChildren())
				if (child.getBackgroundImage() != null) images.add(child.getBackgroundImage());
		// Three images in all: the button icons plus the background images of the shells' direct
		// children, such as the preview.
		assertEquals(3, images.size());
		// The first button cancels the dialog, as the test's name states, and that must free every
		// image gathered.
		dialogButtons().get(0).notifyListeners(SWT.Selection, null);
		assertAllDisposed(images);
	}
}
