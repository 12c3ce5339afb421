/*
 * Avvio del programma: imposta le proprieta' di sistema lette dalle altre classi (nome,
 * versione, icona e cartelle dei dati), carica i testi, le acconciature e i colori dei capelli,
 * poi apre la finestra principale e gira il ciclo degli eventi finche' non viene chiusa.
 * I dati stanno nella cartella "data" della cartella di lavoro.
 */
package core;

import java.awt.Composite;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import blending.BlendingComposite;
import tabs.hair.HairColorData;
import tabs.hair.HairColoredSample;
import tabs.hair.HairColorsXMLHandler;
import tabs.hair.HairStyleData;
import tabs.hair.HairStyleXMLHandler;
import utils.Base64;
import utils.ImageUtils;

public class Loader {

	private static final String HAIR_STYLES_FOLDER = "hairstyles";		// Cartella dei file XML delle acconciature (nelle risorse)
	private static final String HAIR_COLORS_FILE = "hair_colors.xml";	// File dei colori dei capelli (nelle risorse)
	private static final String HAIR_COLOR_SAMPLE = "hair_color_sample.png";	// Campione grigio da colorare (nei pixmaps)

	private static ResourceBundle messages = null;

	/** Le acconciature lette dai file XML, con la loro miniatura */
	public static ArrayList<HairStyleData> hairThumbnail = new ArrayList<HairStyleData>();

	/** I colori dei capelli, ognuno con il campione colorato */
	public static ArrayList<HairColoredSample> hairColorImages = new ArrayList<HairColoredSample>();

	public static void main(String[] args) {
		Display display = new Display();
		init(display);
		MainWindow mainWindow = new MainWindow();
		mainWindow.getSShell().open();
		while (!mainWindow.getSShell().isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * Imposta le proprieta' del programma e carica i dati; va chiamato con il Display gia' creato.
	 */
	public static void init(Display display) {
		String dataPath = new File("data").getAbsolutePath() + File.separator;
		System.setProperty("program.name", "Makeover");
		System.setProperty("program.version", "1.0");
		System.setProperty("program.sourcepath", dataPath);
		String pixmapsPath = dataPath + "pixmaps" + File.separator;
		System.setProperty("program.pixmapspath", pixmapsPath);
		System.setProperty("program.resourcespath", dataPath + "resources" + File.separator);
		System.setProperty("program.icon", pixmapsPath + "icon.png");
		// Java 17 non imposta piu' sun.desktop, che HelpWindow legge: lo ricavo dal desktop in uso
		if (System.getProperty("sun.desktop") == null && String.valueOf(System.getenv("XDG_CURRENT_DESKTOP")).toUpperCase().contains("GNOME"))
			System.setProperty("sun.desktop", "gnome");
		loadHairStyles(display);
		loadHairColors(display);
	}

	public static ResourceBundle getMessages() {
		if (messages == null)
			messages = ResourceBundle.getBundle("messages", Locale.ENGLISH);
		return messages;
	}

	/**
	 * Restituisce il Composite di fusione per uno dei codici di BlendingComposite.
	 */
	public static Composite getCompositeFor(int blendingMode) {
		return new BlendingComposite(blendingMode);
	}

	/**
	 * Legge titolo, proprietario, tipo e miniatura di ogni file XML delle acconciature.
	 */
	private static void loadHairStyles(Display display) {
		hairThumbnail.clear();
		File[] files = new File(System.getProperty("program.resourcespath") + HAIR_STYLES_FOLDER).listFiles();
		if (files == null) return;
		Arrays.sort(files);
		HairStyleXMLHandler handler = new HairStyleXMLHandler(HairStyleXMLHandler.FOR_THUMBNAIL_READING);
		for (File file : files) {
			if (!file.getName().endsWith(".xml")) continue;
			try {
				handler.initReadingVars();
				SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
				BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(Base64.decode(handler.getStrThumbnail())));
				hairThumbnail.add(new HairStyleData(handler.getHairStyle_title(), handler.getHairOwner_name(),
						handler.getHairOwner_gender(), handler.getHairStyle_type(),
						new Image(display, ImageUtils.convertToSWT(thumbnail)), file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Legge i colori dei capelli e colora con ognuno il campione.
	 */
	private static void loadHairColors(Display display) {
		hairColorImages.clear();
		try {
			HairColorsXMLHandler handler = new HairColorsXMLHandler();
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(new File(System.getProperty("program.resourcespath") + HAIR_COLORS_FILE), handler);
			BufferedImage sample = ImageIO.read(new File(System.getProperty("program.pixmapspath") + HAIR_COLOR_SAMPLE));
			for (HairColorData color : handler.getHairColorsList()) {
				BufferedImage colored = ImageUtils.applyBlending(sample, getCompositeFor(color.getBlendingMode()),
						color.getRed(), color.getGreen(), color.getBlue());
				hairColorImages.add(new HairColoredSample(color, new Image(display, ImageUtils.convertToSWT(colored))));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
