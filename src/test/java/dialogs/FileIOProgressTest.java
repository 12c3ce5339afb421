/*
 * Saves a 384×512 picture through FileIOProgress, reads it back with ImageIO and through
 * openImage, and after each step checks that this process no longer holds the file open.
 */
package dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.Loader;

class FileIOProgressTest {

	/** Whether this process still holds the file open, waiting a little for a worker thread to let it go */
	static boolean isOpen(String file) throws Exception {
		// Canonical form, so the path compares equal to the resolved targets of the descriptor
		// links.
		String path = new File(file).getCanonicalPath();
		// Up to 50 tries 20 ms apart, about one second, for a worker thread to close the file;
		// each entry of the Linux /proc/self/fd folder is a link to a file the process has open.
		for (int tries = 0; tries < 50; tries++) {
			boolean open = false;
			for (File handle : new File("/proc/self/fd").listFiles())
				open |= path.equals(handle.getCanonicalPath());
			if (!open) return false;
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	void theSavedPngHoldsThePictureAndOpensAgain(@TempDir Path folder) throws Exception {
		Display display = new Display();
		try {
			Loader.init(display);
			Shell parent = new Shell(display);
			BufferedImage picture = new BufferedImage(384, 512, BufferedImage.TYPE_INT_RGB);
			picture.setRGB(100, 200, 0xC03040);
			String file = folder.resolve("photo.png").toString();
			assertTrue(new FileIOProgress(parent).saveImage(picture, file));
			assertEquals(0xC03040, ImageIO.read(new File(file)).getRGB(100, 200) & 0xFFFFFF);
			assertFalse(isOpen(file));
			BufferedImage opened = new FileIOProgress(parent).openImage(file);
			assertEquals(0xC03040, opened.getRGB(100, 200) & 0xFFFFFF);
			assertFalse(isOpen(file));
		} finally {
			display.dispose();
		}
	}
}
