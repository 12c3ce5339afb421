/*
 * An immutable record of one hair style: its title, owner name, gender, type, thumbnail image and
 * the XML file it came from.
 */
package tabs.hair;

import java.io.File;

import org.eclipse.swt.graphics.Image;

public final class HairStyleData
{
	/**
	 * The thumbnail is held by reference and is not disposed here, so its owner must free it.
	 */
	private final Image thumbnail;
	private final File hairStyleFile;
	private final String hairStyleName;
	private final String ownerName;
	private final String gender;
	private final String hairType;
	
	/**
	 * @param hairStyleName
	 * @param ownerName
	 * @param gender
	 * @param hairType
	 * @param thumbnail
	 * @param hairStyleFile
	 */
	public HairStyleData(String hairStyleName, String ownerName,
			String gender, String hairType, Image thumbnail, File hairStyleFile)
	{
		this.hairStyleName = hairStyleName;
		this.ownerName = ownerName;
		this.gender = gender;
		this.hairType = hairType;
		this.thumbnail = thumbnail;
		this.hairStyleFile = hairStyleFile;
	}

	/**
	 * @return the hairStyleFile
	 */
	public File getHairStyleFile()
	{
		return hairStyleFile;
	}

	/**
	 * @return the thumbnail
	 */
	public Image getThumbnail()
	{
		return thumbnail;
	}

	/**
	 * @return the gender
	 */
	public String getGender()
	{
		return gender;
	}

	/**
	 * @return the hairStyleName
	 */
	public String getHairStyleName()
	{
		return hairStyleName;
	}

	/**
	 * @return the hairType
	 */
	public String getHairType()
	{
		return hairType;
	}

	/**
	 * @return the ownerName
	 */
	public String getOwnerName()
	{
		return ownerName;
	}
}
