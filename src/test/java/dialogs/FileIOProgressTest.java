package dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
			BufferedImage opened = new FileIOProgress(parent).openImage(file);
			assertEquals(0xC03040, opened.getRGB(100, 200) & 0xFFFFFF);
		} finally {
			display.dispose();
		}
	}
}
