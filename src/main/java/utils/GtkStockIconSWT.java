/*
 * Looks up a named GTK stock icon and returns it as an SWT ImageData, reaching the GTK functions
 * by reflection on SWT's internal OS class. The constructor resolves every needed Method by name
 * once and keeps it in a field. createImage then calls them in a fixed order: default style, icon
 * set lookup, render to a pixbuf, pixbuf size and layout queries, a memmove of the pixel bytes
 * into a Java array, and unref. Whether handles are boxed as int or long is decided from the
 * return type of gtk_widget_get_default_style. When the pixbuf has alpha, the fourth byte of each
 * pixel is moved into a separate alpha array before the ImageData is built.
 */
package utils;

import java.lang.reflect.Method;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.internal.Converter;

/**
 * This class wraps the GTK+ function
 * <code>gtk_icon_factory_lookup_default</code> to obtain an image from a GTK+
 * icon theme.
 * <p>
 * The GTK+ functions are reached by reflection through SWT's internal
 * <code>OS</code> class.
 */
public class GtkStockIconSWT extends GtkStockIcon {

	/**
	 * Shared instance, null until the first getInstance call creates it.
	 */
	private static GtkStockIcon instance = null;

	/**
	 * Uses the singleton design pattern.
	 * 
	 * @return the class instance
	 */
	public static GtkStockIcon getInstance() {
		// Only the first call constructs the object, so the reflective method lookup in the
		// constructor runs once.
		if (instance == null) {
			instance = new GtkStockIconSWT();
		}

		return instance;
	}

	private Class<?> osClass = null;
	private Object osInstance = null;

	private Method gtk_widget_get_default_style = null;
	private Method gtk_icon_set_render_icon = null;
	private Method gdk_pixbuf_get_width = null;
	private Method gdk_pixbuf_get_height = null;
	private Method gdk_pixbuf_get_rowstride = null;
	private Method gdk_pixbuf_get_has_alpha = null;
	private Method gdk_pixbuf_get_pixels = null;
	private Method g_object_unref = null;
	private Method gtk_icon_factory_lookup_default = null;

	/**
	 * Use the getInstance method to get an instance of this class.
	 * <p>
	 * Private to avoid instantiation according to the singleton design pattern.
	 */
	private GtkStockIconSWT() {
		super();
		try {
			// The GTK binding class is loaded by name; if this fails the exception is only printed
			// and osClass and osInstance stay null.
			osClass = Class.forName("org.eclipse.swt.internal.gtk.OS");
			osInstance = osClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Methods are matched by name alone, so if several public overloads share a name, the last
		// one in the returned array is kept.
		Method[] methods = osClass.getMethods();
		for (Method method : methods) {
			if (method.getName().equals("gtk_widget_get_default_style")) {
				gtk_widget_get_default_style = method;
			} else if (method.getName().equals("gtk_icon_set_render_icon")) {
				gtk_icon_set_render_icon = method;
			} else if (method.getName().equals("gdk_pixbuf_get_width")) {
				gdk_pixbuf_get_width = method;
			} else if (method.getName().equals("gdk_pixbuf_get_height")) {
				gdk_pixbuf_get_height = method;
			} else if (method.getName().equals("gdk_pixbuf_get_rowstride")) {
				gdk_pixbuf_get_rowstride = method;
			} else if (method.getName().equals("gdk_pixbuf_get_has_alpha")) {
				gdk_pixbuf_get_has_alpha = method;
			} else if (method.getName().equals("gdk_pixbuf_get_pixels")) {
				gdk_pixbuf_get_pixels = method;
			} else if (method.getName().equals("g_object_unref")) {
				g_object_unref = method;
			} else if (method.getName().equals("gtk_icon_factory_lookup_default")) {
				gtk_icon_factory_lookup_default = method;
			}
		}

	}

	/**
	 * Wraps the GTK method <code>gtk_icon_factory_lookup_default</code> to load
	 * an icon.
	 * 
	 * 
	 * @param iconName
	 *            The icon name. e.g.: "gtk-close", "gtk-refresh", "gtk-info".
	 * @param iconSize
	 *            The size of the icon.
	 * @param direction
	 *            The treatment of the icon in different text directions.
	 * 
	 * @return The requested image.
	 */
	@Override
	public ImageData createImage(String iconName, int iconSize, int direction) {

		// The native lookup takes a byte string, so the name is converted to the platform
		// multibyte encoding with a terminating null (second argument true).
		byte[] iconNameBytes = Converter.wcsToMbcs(iconName, true);

		int width, height, rowstride;
		// -1 marks width, height and rowstride as not yet read if a reflective call fails early.
		width = height = rowstride = -1;
		boolean hasAlpha;
		hasAlpha = false;
		byte[] pixels = null;

		// Il GTK corrente non ha piu' le funzioni delle icone stock: null fa usare i PNG del programma
		if (this.gtk_widget_get_default_style == null || this.gtk_icon_set_render_icon == null) {
			return null;
		}
		// 32-bit SWT uses int handles, 64-bit SWT uses long handles
		if (this.gtk_widget_get_default_style.getReturnType().getName()
				.equals("int")) {
			try {
				int style = ((Integer) gtk_widget_get_default_style
						.invoke(osInstance)).intValue();
				Object data = gtk_icon_factory_lookup_default
						.invoke(osInstance, new Object[] { iconNameBytes });
				// Renders the icon set for the default style, the given text direction and the
				// given size, with the remaining arguments passed as zero; the result is a pixbuf
				// handle, or 0 if nothing was rendered.
				int pixbuf = ((Integer) gtk_icon_set_render_icon.invoke(osInstance,
						new Object[] { data, new Integer(style),
								new Integer(direction), new Integer(0),
								new Integer(iconSize), new Integer(0),
								new Integer(0) })).intValue();

				// No pixbuf means no icon, so null is returned before any pixel work.
				if (pixbuf == 0) {
					return null;
				}
				width = ((Integer) gdk_pixbuf_get_width.invoke(osInstance,
						new Object[] { new Integer(pixbuf) })).intValue();
				height = ((Integer) gdk_pixbuf_get_height.invoke(osInstance,
						new Object[] { new Integer(pixbuf) })).intValue();
				rowstride = ((Integer) gdk_pixbuf_get_rowstride.invoke(
						osInstance, new Object[] { new Integer(pixbuf) }))
						.intValue();
				hasAlpha = ((Boolean) gdk_pixbuf_get_has_alpha.invoke(
						osInstance, new Object[] { new Integer(pixbuf) }))
						.booleanValue();
				int pixels_long = ((Integer) gdk_pixbuf_get_pixels.invoke(
						osInstance, new Object[] { new Integer(pixbuf) }))
						.intValue();

				// The copy covers height rows of rowstride bytes each, padding included; for
				// example rowstride 64 and height 16 give 1024 bytes.
				pixels = new byte[rowstride * height];

				Class[] par = new Class[3];
				par[0] = pixels.getClass();
				par[1] = Integer.TYPE;
				par[2] = Integer.TYPE;

				// memmove is overloaded, so it is looked up with exact parameter types: byte
				// array, source address and length.
				Method methodMemmove = osClass.getMethod("memmove", par);

				// Copies pixels.length bytes from the native pixel address into the Java array.
				methodMemmove.invoke(osInstance, new Object[] { pixels,
						new Integer(pixels_long), new Integer(pixels.length) });

				// The pixbuf reference is released only after its bytes have been copied into
				// pixels.
				g_object_unref.invoke(osInstance,
						new Object[] { new Integer(pixbuf) });

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Same call sequence as the int branch, with handles returned and boxed as Long to
				// match the long-handle signatures.
				long style = ((Long) gtk_widget_get_default_style
						.invoke(osInstance)).longValue();
				Object data = gtk_icon_factory_lookup_default
						.invoke(osInstance, new Object[] { iconNameBytes });
				long pixbuf = ((Long) gtk_icon_set_render_icon.invoke(osInstance,
						new Object[] { data, new Long(style),
								new Integer(direction), new Integer(0),
								new Integer(iconSize), new Integer(0),
								new Integer(0) })).longValue();

				if (pixbuf == 0L) {
					return null;
				}
				width = ((Integer) gdk_pixbuf_get_width.invoke(osInstance,
						new Object[] { new Long(pixbuf) })).intValue();
				height = ((Integer) gdk_pixbuf_get_height.invoke(osInstance,
						new Object[] { new Long(pixbuf) })).intValue();
				rowstride = ((Integer) gdk_pixbuf_get_rowstride.invoke(
						osInstance, new Object[] { new Long(pixbuf) }))
						.intValue();
				hasAlpha = ((Boolean) gdk_pixbuf_get_has_alpha.invoke(
						osInstance, new Object[] { new Long(pixbuf) }))
						.booleanValue();
				long pixels_long = ((Long) gdk_pixbuf_get_pixels.invoke(
						osInstance, new Object[] { new Long(pixbuf) }))
						.longValue();

				pixels = new byte[rowstride * height];

				Class[] par = new Class[3];
				par[0] = pixels.getClass();
				// The source address and length parameters are longs here, so the memmove lookup
				// must use Long.TYPE in these positions.
				par[1] = Long.TYPE;
				par[2] = Long.TYPE;

				Method methodMemmove = osClass.getMethod("memmove", par);

				methodMemmove.invoke(osInstance, new Object[] { pixels,
						new Long(pixels_long), new Long(pixels.length) });

				g_object_unref.invoke(osInstance,
						new Object[] { new Long(pixbuf) });

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Una chiamata fallita lascia le dimensioni a -1: nessuna icona
		if (width < 0) {
			return null;
		}
		PaletteData palette = null;
		ImageData imagedata = null;
		if (hasAlpha) {
			// The masks take red, green and blue from the three high bytes of each 32-bit pixel,
			// so the fourth byte is not part of the colour.
			palette = new PaletteData(0xFF000000, 0xFF0000, 0xFF00);
			imagedata = new ImageData(width, height, 32, palette);
			byte alphas[] = new byte[rowstride * height];
			int x, y;
			// Move the alpha channel out of the pixel data
			for (y = 0; y < height; y++) {
				for (x = 0; x < width; x++) {
					// Byte 3 of each 4-byte pixel is the alpha; with rowstride 64 and width 16,
					// pixel x=2, y=1 reads offset 64+8+3 = 75 into alphas[18], and the pixel byte
					// is then zeroed.
					alphas[y * width + x] = pixels[y * rowstride + x * 4 + 3];
					pixels[y * rowstride + x * 4 + 3] = 0;
				}
			}
			// Sets width*height alpha values starting at pixel (0,0), filled row after row.
			imagedata.setAlphas(0, 0, width * height, alphas, 0);
		} else {
			// Without alpha each pixel is three bytes, red, green, blue.
			palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
			imagedata = new ImageData(width, height, 24, palette);
		}
		// ImageData uses the copied buffer directly, and bytesPerLine is set to rowstride so row
		// padding is stepped over.
		imagedata.data = pixels;
		imagedata.bytesPerLine = rowstride;
		return imagedata;
	}

}
