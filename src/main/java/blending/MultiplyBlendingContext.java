/*
 * Multiplies each source channel by the destination channel and shifts right by 8, dividing by
 * 256. Thus 255 and 255 give 254, and 128 and 128 give 64.
 */
package blending;

/** This class performs Multiply Blending, which basically multiplies all pixels in the layers in this composite.
 * 
 * @see BlendingContext */
public class MultiplyBlendingContext extends BlendingContext {
	/** Performs an easy Multiply blending. */
	@Override
	public int[] applyBlending(final int[] src, final int[] dst) {

		return new int[] {
				src[0] * dst[0] >> 8,
				src[1] * dst[1] >> 8,
				src[2] * dst[2] >> 8,
				dst[3] };

	}
}
