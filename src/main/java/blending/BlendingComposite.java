/*
 * Maps a mode constant to one of three per-pixel blending contexts, built once in the constructor
 * and returned unchanged by createContext on every call. All drawing through one composite
 * therefore shares the same context object. parse turns a mode name into the constant that the
 * constructor accepts. An unknown name gives -1, which the constructor maps to a null context.
 */
package blending;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;

/** This class represents a BlendingComposite, that can create a BlendingContext appropriate for the blending mode it's been assigned.
 * 
 * @see Composite
 * @see BlendingContext  */
public class BlendingComposite implements Composite {

	/** Constants that represent each possible blending mode. */
	public static final int GRAIN_MERGE = 0, MULTIPLY = 1, COLOR_OVERLAY = 2;

	/** The blending mode that the BlendingContext will apply to the layers it works on. */
	private CompositeContext blendingContext;

	/** The identifier of the current blending mode, or -1 if the mode is unknown. */
	private final int blendingMode;

	/** Constructs a BlendingComposite with an appropriate blending mode for the given constant.
	 * @param blendingMode has to be one of the constants defined above. */
	public BlendingComposite(final int blendingMode) {
		// Any unrecognised value, including the -1 that parse returns, takes the default branch.
		// That leaves the context null and the mode -1, so createContext then returns null.
		switch (blendingMode) {
		case GRAIN_MERGE:
			blendingContext = new GrainMergeBlendingContext();
			this.blendingMode = GRAIN_MERGE;
			break;
		case MULTIPLY:
			blendingContext = new MultiplyBlendingContext();
			this.blendingMode = MULTIPLY;
			break;
		case COLOR_OVERLAY:
			blendingContext = new ColorOverlayBlendingContext();
			this.blendingMode = COLOR_OVERLAY;
			break;
		default:
			blendingContext = null;
			this.blendingMode = -1;
			break;
		}
	}

	/** Returns the BlendingContext with the BlendingComposite's current blending mode applied to it.
	 * @param srcColorModel - not used in this implementation.
	 * @param dstColorModel - not used in this implementation.
	 * @param hints - not used in this implementation.
	 * @return The BlendingContext with the chosen 'blendingMode' applied to it. */
	@Override
	public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel,
			final RenderingHints hints) {
		// The same instance goes back on each call, whatever colour models or hints are passed, so
		// callers composing at the same time share one context.
		return blendingContext;
	}

	/** Translates from the given blendingModeString that represents a constant declared in this class to the respective int value.
	 * @param blendingModeString is the string representation of the blending mode inside this class.
	 * @return The integer value of the String blendingModeString, or -1 if it is unknown. */
	public static int parse(final String blendingModeString) {
		// Matching is exact and case-sensitive, so "multiply" gives -1. A null argument throws
		// NullPointerException at the first equals call.
		if (blendingModeString.equals("GRAIN_MERGE")) { return GRAIN_MERGE; }
		if (blendingModeString.equals("MULTIPLY")) { return MULTIPLY; }
		if (blendingModeString.equals("COLOR_OVERLAY")) { return COLOR_OVERLAY; }
		return -1;
	}

	/** @return Identifier for the blendingMode currently stored. */
	public int getBlendingMode() {
		return blendingMode;
	}
}
