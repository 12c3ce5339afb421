/*
 * Opens the application's help in the yelp viewer, but only when os.name is Linux and sun.desktop
 * is gnome; otherwise open does nothing. It picks a help root, either gnome/help/jkiwi beside the
 * program's source path or help under it, then the first existing folder among the full locale,
 * the language alone, and the default "C". yelp is launched on the XML file there, unless the path
 * contains a space, in which case a warning box is shown instead.
 */
package utils;

import core.Loader;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This class launch the Help browser. On Linux with the Gnome desktop, it
 * launches the yelp application. Otherwise, it does nothing.
 */
public class HelpWindow {

	/** Directory that will contains all the help files. */
	private final String HELP_FOLDER = "help";

	/** Default help folder, used when no localized one exists. */
	private final String HELP_DEFAULT_XML_FOLDER = "C";

	/** XML Help file name. */
	private final String HELP_XML_FILE = "jkiwi.xml";

	/** Localized messages. */
	private ResourceBundle messages = Loader.getMessages();

	/** Parent window to launch the modal dialog box. */
	private final Shell parentShell;

	/**
	 * 
	 * @param parentShell
	 *            The parent shell.
	 */
	public HelpWindow(Shell parentShell) {
		// Kept as the parent of the warning message box.
		this.parentShell = parentShell;
	}

	/**
	 * It opens the help with the yelp application. Only the Gnome desktop on
	 * Linux is supported.
	 */
	public void open() {

		// Linux
		if (System.getProperty("os.name").equalsIgnoreCase("linux")) {
			// sun.desktop may be unset; an empty string makes the Gnome check below false instead
			// of failing.
			String desktop = System.getProperty("sun.desktop");
			if (desktop == null) {
				desktop = "";
			}

			// Gnome
			if (desktop.equalsIgnoreCase("gnome")) {
				String osDesktopPath = null;
				String helpPath = "";
				// The program.sourcepath system property gives the program's location; its parent
				// directory is searched for the Gnome help tree.
				File source = new File(System.getProperty("program.sourcepath"));

				File osPath = new File(source.getParent() + File.separator
						+ "gnome" + File.separator + HELP_FOLDER
						+ File.separator + "jkiwi");

				if (osPath.exists()) {
					osDesktopPath = osPath.getAbsolutePath() + File.separator;
				} else {
					// This concatenation adds no separator, so program.sourcepath must already end
					// with one.
					osDesktopPath = System.getProperty("program.sourcepath")
							+ HELP_FOLDER + File.separator;
				}

				// For a French-France locale these are folders "fr_FR" and "fr", tried in that
				// order before the default.
				File helpFolderLocale = new File(osDesktopPath
						+ messages.getLocale().toString());
				File helpFolderCountry = new File(osDesktopPath
						+ messages.getLocale().getLanguage());

				// Check if helpPath exists with the locale
				if (helpFolderLocale.exists() && helpFolderLocale.isDirectory()) {
					helpPath = helpFolderLocale.getPath() + File.separator
							+ HELP_XML_FILE;
				} else // Check if helpPath exists with the language
				{
					if (helpFolderCountry.exists() && helpFolderCountry.isDirectory()) {
						helpPath = helpFolderCountry.getPath() + File.separator
								+ HELP_XML_FILE;
					} else { // Help is not available for this locale language,
						// we put one by default
						helpPath = osDesktopPath + HELP_DEFAULT_XML_FOLDER
								+ File.separator + HELP_XML_FILE;
					}
				}

				// A path with spaces is not passed to yelp; the user is
				// warned instead
				if (helpPath.contains(" ")) {
					MessageBox messageBox = new MessageBox(parentShell,
							SWT.ICON_WARNING);
					messageBox
							.setText(messages
									.getString("HELP_WINDOW_MESSAGE-BOX_PATH_PROBLEM_TITLE"));
					messageBox
							.setMessage(messages
									.getString("HELP_WINDOW_MESSAGE-BOX_PATH_PROBLEM_TEXT")
									+ System.getProperty("program.sourcepath").replace(
											" ", "_"));
					messageBox.open();

				} else {
					try {

						// Passing an array keeps helpPath as one argument; yelp is started without
						// waiting, and a failure to start it is only printed.
						Runtime.getRuntime().exec(
								new String[] { "yelp", helpPath });

					} catch (IOException e) {

						e.printStackTrace();

					}
				}
			}

		}
	}
}
