/*
 * An immutable color entry built from XML attribute strings. The blending mode is converted by
 * BlendingComposite.parse, and each channel is converted with Integer.parseInt.
 */
package tabs.hair;

import blending.BlendingComposite;

public class HairColorData
{
	private final int blendingMode;
	private final String name;
	private final int red;
	private final int green;
	private final int blue;
	
	public HairColorData(String blendingMode, String name, String red, String green, String blue)
	{
		// A non-numeric or absent channel attribute throws NumberFormatException out of this
		// constructor. Channels are not range-checked, so a value such as 300 is kept as given.
		this.blendingMode = BlendingComposite.parse(blendingMode);
		this.name = name;
        this.red = Integer.parseInt(red);
        this.green = Integer.parseInt(green);
        this.blue = Integer.parseInt(blue);
	}

	/**
	 * @return the blendingMode
	 */
	public int getBlendingMode()
	{
		return blendingMode;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the blue
	 */
	public int getBlue()
	{
		return blue;
	}

	/**
	 * @return the green
	 */
	public int getGreen()
	{
		return green;
	}

	/**
	 * @return the red
	 */
	public int getRed()
	{
		return red;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString()
	{
		// This yields text of the form "Name: <name> BlendingMode: <int> red: <r> green: <g> blue:
		// <b>".
		return "Name: " + this.name + " BlendingMode: " + this.blendingMode + " red: " + this.red + " green: " + this.green + " blue: " + this.blue;
	}
}
