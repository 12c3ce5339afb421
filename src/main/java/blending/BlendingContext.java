/*
 * Composes two int-backed rasters one row at a time. Each pixel is unpacked into channel arrays,
 * handed to the subclass's applyBlending, then repacked as ARGB into the row that is written to
 * dstOut. Destination pixels with zero alpha skip blending and are copied through unchanged.
 * checkImageErrors runs first and rejects any raster whose samples are not ints.
 */
package blending;

import java.awt.CompositeContext;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/** Base class for specifying and applying different effects to the layers it composes. This class receives two layers (two Rasters) and applies
 * the appropriate blending mode, making both layers look like one.
 * 
 * @see Raster
 * @see Composite
 * @see CompositeContext */
public abstract class BlendingContext implements CompositeContext {

	/** Applies the desired blending mode to two layers, taking in two Raster objects from src and dstIn, composing them in the dstOut WritableRaster.
	 * <ul>
	 * <li>src Raster representing the source pixels
	 * <li>dstIn Raster representing the destination pixels
	 * <li>dstOut WritableRaster to hold the result of the composition */
	@Override
	public void compose(final Raster src, final Raster dstIn, final WritableRaster dstOut) {
		// This check must come first, because the int[] row buffers read and written below only
		// fit rasters with int-typed data.
		checkImageErrors(src, dstIn, dstOut);
		// Only the overlapping top-left region is processed. For example, a 100x50 source over an
		// 80x60 destination composes 80x50 pixels.
		final int width = Math.min(src.getWidth(), dstIn.getWidth());
		final int height = Math.min(src.getHeight(), dstIn.getHeight());

		// Both arrays are reused for every pixel. srcPixel[3] is never assigned and stays 0, so
		// the shown subclasses take alpha from dst[3].
		final int[] srcPixel = new int[4]; // same as { R, G, B, A }
		final int[] dstPixel = new int[4];

		// One row buffer each, sized to the processed width and refilled for every row.
		final int[] srcPixels = new int[width];
		final int[] dstPixels = new int[width];
		for (int y = 0; y < height; y++) {
			src.getDataElements(0, y, width, 1, srcPixels);
			dstIn.getDataElements(0, y, width, 1, dstPixels);

			for (int x = 0; x < width; x++) {
				final int currentSrcPixel = srcPixels[x];
				// Channels come out of packed ARGB. For example, 0x80FF4020 gives R=255, G=64,
				// B=32, A=128.
				srcPixel[0] = (currentSrcPixel >> 16) & 0xFF;
				srcPixel[1] = (currentSrcPixel >> 8) & 0xFF;
				srcPixel[2] = currentSrcPixel & 0xFF;

				final int currentDstPixel = dstPixels[x];
				dstPixel[0] = (currentDstPixel >> 16) & 0xFF;
				dstPixel[1] = (currentDstPixel >> 8) & 0xFF;
				dstPixel[2] = currentDstPixel & 0xFF;
				dstPixel[3] = (currentDstPixel >> 24) & 0xFF;

				// A fully transparent destination pixel keeps its original value and receives no
				// source colour.
				if (dstPixel[3] != 0) {
					final int[] rslt = applyBlending(srcPixel, dstPixel);

					// Each channel is masked to 8 bits before packing, so a result outside 0 to
					// 255 wraps rather than clamps: 256 becomes 0 and -1 becomes 255.
					final int newPixel = ((rslt[3] & 0xFF) << 24) | ((rslt[0] & 0xFF) << 16) | ((rslt[1] & 0xFF) << 8) | (rslt[2] & 0xFF);
					dstPixels[x] = newPixel;
				}

			}
			// The whole row is written back, including pixels skipped for zero alpha.
			dstOut.setDataElements(0, y, width, 1, dstPixels);
		}
	}

	/** Do all the heavy work, processing each pixel in a specific way, depending on the chosen blending mode. Subclasses must override this method
	 * to produce their desired effect.
	 * @param src the srcPixel array, representing {r,g,b,a} of the src pixel defined above.
	 * @param dst the dstPixel array, representing {r,g,b,a} of the dst pixel defined above.
	 * @return A blended pixel in the additive model RGBA. */
	public abstract int[] applyBlending(int[] src, int[] dst);

	/** Verifies that the rasters used to compose the image contain their samples as integers. */
	private void checkImageErrors(final Raster src, final Raster dstIn, final WritableRaster dstOut) {
		final SampleModel srcSampleModel = src.getSampleModel();
		final SampleModel dstInSampleModel = dstIn.getSampleModel();
		final SampleModel dstOutSampleModel = dstOut.getSampleModel();
		// Any one of the three rasters having a non-int data type fails the whole composition with
		// IllegalStateException.
		if ((srcSampleModel.getDataType() != DataBuffer.TYPE_INT)
				|| (dstInSampleModel.getDataType() != DataBuffer.TYPE_INT)
				|| (dstOutSampleModel.getDataType() != DataBuffer.TYPE_INT)) { throw new IllegalStateException(
				"Source and destination must store pixels as INT."); }
	}

	@Override
	public void dispose() {}
}
