/*
 * Supplies name and pattern pairs for file dialogs. Names come from the localized resource bundle,
 * and patterns are fixed semicolon-separated wildcard lists. Every pattern ends with a semicolon,
 * so two of them can be joined directly, as AllImagesExtension does, into one list.
 */
package core;

import java.util.ResourceBundle;

/** Class created to deal explicitly with the several different file extensions and file names that are being used through the program. */
public class FileDialogFilter {

	/** the ResourceBundle instance from which all the localized messages are extracted. */
	private static ResourceBundle messages = Loader.getMessages();

	/** Project file dialog title.
	 * @return The dialog title Project file dialog title. */
	public static String projectName() {
		// getString throws MissingResourceException if the bundle lacks this key, and the same
		// holds for each name method below.
		return messages.getString("FILE_DIALOG_TITLE-PROJECT_FILTER");
	}

	/** Project file dialog extension.
	 * @return The file extension of the Project, given that they are all of type ".proj" so far. */
	public static String projectExtension() {
		return "*.proj;";
	}

	/** JPEG file dialog title.
	 * @return The dialog title for one of the most used image formats, the JPEG format. */
	public static String jpegName() {
		return messages.getString("FILE_DIALOG_TITLE-JPEG_FILTER");
	}

	/** JPEG file dialog extension.
	 * @return The file extensions accepted for a JPEG image, in lower and upper case. */
	public static String jpegExtension() {
		return "*.jpg;*.jpeg;*.jpe;*.JPG;*.JPEG;*.JPE;";
	}

	/** PNG file dialog title.
	 * @return The dialog title for one of the most used image formats, the PNG format. */
	public static String pngName() {
		return messages.getString("FILE_DIALOG_TITLE-PNG_FILTER");
	}

	/** PNG file dialog extension.
	 * @return The file extensions accepted for a PNG image, in lower and upper case. */
	public static String pngExtension() {
		return "*.png;*.PNG;";
	}

	/** All Images file dialog title.
	 * @return A dialog title for all image formats we will support in our program. */
	public static String AllImagesName() {
		return messages.getString("FILE_DIALOG_TITLE-ALLIMAGES_FILTER");
	}

	/** All Images file dialog extension.
	 * @return A dialog extension for all image formats we will support in our program. */
	public static String AllImagesExtension() {
		// Because each list ends with a semicolon, the result is
		// "*.jpg;*.jpeg;*.jpe;*.JPG;*.JPEG;*.JPE;*.png;*.PNG;" with no missing separator between
		// the two lists.
		return jpegExtension() + pngExtension();
	}
}
