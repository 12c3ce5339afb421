/*
 * Checks BlendingComposite on single pixels: blend puts the destination into a 1×1 ARGB image,
 * fills it through the named mode's composite and reads the pixel back.
 */
package blending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BlendingCompositeTest {

	/** Draws one source colour over one destination pixel through the composite of the given mode. */
	private static int blend(final String mode, final int src, final int dst) {
		final BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, dst);
		final Graphics2D g = image.createGraphics();
		g.setComposite(new BlendingComposite(BlendingComposite.parse(mode)));
		g.setColor(new Color(src, true));
		g.fillRect(0, 0, 1, 1);
		g.dispose();
		return image.getRGB(0, 0);
	}

	@Test
	void eachModeGivesItsOwnPixel() {
		// Multiply of 0x80 by itself gives 128·128/255 ≈ 64 = 0x40; grain merge red is 200 + 100 −
		// 128 = 172 = 0xAC, while green and blue fall below zero and end at 0.
		assertEquals(0xFF401004, blend("MULTIPLY", 0xFF804020, 0xFF804020));
		assertEquals(0xFFAC0000, blend("GRAIN_MERGE", 0xFFC81432, 0xFF641432));
		assertEquals(0x80112233, blend("COLOR_OVERLAY", 0xFF112233, 0x80FFFFFF));
	}

	@Test
	void transparentPixelsAndUnknownModesAreLeftAlone() {
		// A fully transparent destination comes back unchanged, and parse gives -1 for a
		// lower-case name.
		assertEquals(0x00123456, blend("MULTIPLY", 0xFF804020, 0x00123456));
		assertEquals(-1, BlendingComposite.parse("multiply"));
		assertNull(new BlendingComposite(-1).createContext(null, null, null));
	}
}
