/*
 * A BlendingContext subclass that adds each source and destination channel, subtracts 128, clamps
 * to 0 to 255 and keeps the destination alpha.
 */
package blending;

/** Performs Grain Merge Blending, i.e., blends both images using grain merge.
 * 
 * @see BlendingContext */
public class GrainMergeBlendingContext extends BlendingContext {
	/** Performs an easy Grain Merge blending. */
	@Override
	public int[] applyBlending(final int[] src, final int[] dst) {

		// Example: 200 and 100 give 172, 20 and 50 clamp to 0, and 250 and 250 clamp to 255.
		return new int[] {
				Math.max(0, Math.min(255, src[0] + dst[0] - 128)),
				Math.max(0, Math.min(255, src[1] + dst[1] - 128)),
				Math.max(0, Math.min(255, src[2] + dst[2] - 128)),
				dst[3] };

	}
}
