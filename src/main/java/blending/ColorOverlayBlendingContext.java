/*
 * A BlendingContext subclass whose per-pixel result is the source RGB paired with the destination
 * alpha.
 */
package blending;

/** Replaces the colour of each destination pixel with the colour of the source pixel, keeping the destination's alpha.
 * 
 * @see BlendingContext */
public class ColorOverlayBlendingContext extends BlendingContext {
	@Override
	public int[] applyBlending(final int[] src, final int[] dst) {
		return new int[] { src[0], src[1], src[2], dst[3] };
	}
}
