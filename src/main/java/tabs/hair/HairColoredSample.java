/*
 * An immutable pair tying a HairColorData to the SWT Image colored with it.
 */
package tabs.hair;

import org.eclipse.swt.graphics.Image;

/**
 * Data type for ordering an Image with its corresponding HairColorData
 */
public class HairColoredSample
{	
	/**
	 * The Name and the rgb data of its Hair
	 */
	private final HairColorData hairColor;
	/**
	 * the colored Image
	 */
	private final Image hairColorImage;

	/**
	 * @param hairColor
	 * @param hairColorImage
	 */
	public HairColoredSample(HairColorData hairColor, Image hairColorImage)
	{
		// Both arguments are held by reference, and the Image is never disposed by this class.
		this.hairColor = hairColor;
		this.hairColorImage = hairColorImage;
	}

	/**
	 * @return the hairColor
	 */
	public HairColorData getHairColor()
	{
		return hairColor;
	}

	/**
	 * @return the hairColorImage
	 */
	public Image getHairColorImage()
	{
		return hairColorImage;
	}
}
