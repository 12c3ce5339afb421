/*
 * Turns one of twenty icon codes and one of three pixel sizes into SWT ImageData. getIcon picks
 * the source. When system icons are requested and the JVM reports Linux with a GNOME desktop, it
 * asks GtkStockIconSWT for the matching GTK stock icon. If that gives null, or in any other case,
 * it loads a PNG shipped with the program. That PNG path is the program.pixmapspath system
 * property, then a fixed stock_icons folder, a size folder and a file name. The PNG loader reports
 * failure by returning null.
 */
package utils;

import java.io.File;

import org.eclipse.swt.graphics.ImageData;

public class StockIcon
{
    private static final String STOCK_ICONS_FOLDER = "stock_icons";
    
    /**
     * Each size folder matches one SIZE_ constant by pixel edge, so SIZE_MENU (16) reads from
     * 16x16.
     */
    private static final String STOCK_ICONS_16x16_FOLDER = "16x16";
    private static final String STOCK_ICONS_22x22_FOLDER = "22x22";
    private static final String STOCK_ICONS_24x24_FOLDER = "24x24";
    
    /**
     * These values are pixel edge lengths, and both lookups map only these three; any other int
     * leaves the size unresolved.
     */
    public static final int SIZE_MENU = 16;
    public static final int SIZE_SMALL_TOOLBAR = 22;
    public static final int SIZE_LARGE_TOOLBAR = 24;
    
    /**
     * Valid codes run from 1 to 20; any other value leaves the icon name null in both lookups.
     */
    public static final int ICON_HELP = 1;
    public static final int ICON_ABOUT = 2;
    public static final int ICON_OPEN = 3;
    public static final int ICON_PREFERENCES = 4;
    public static final int ICON_QUIT = 5;
    public static final int ICON_FULLSCREEN = 6;
    public static final int ICON_UNDO = 7;
    public static final int ICON_REDO = 8;
    public static final int ICON_CLEAR = 9;
    public static final int ICON_SAVE = 10;
    public static final int ICON_SAVE_AS = 11;
    public static final int ICON_PRINT_PREVIEW = 12;
    public static final int ICON_PRINT = 13;
    public static final int ICON_CLOSE = 14;
    public static final int ICON_CANCEL = 15;
    public static final int ICON_OK = 16;
    public static final int ICON_GO_UP = 17;
    public static final int ICON_GO_BACK = 18;
    public static final int ICON_GO_FORWARD = 19;
    public static final int ICON_GO_DOWN = 20;

    /**
     * The same file name is used under every size folder, so each PNG must exist once per size.
     */
    private static final String STOCK_HELP = "help.png";
    private static final String STOCK_ABOUT = "about.png";
    private static final String STOCK_OPEN = "document-open.png";
    private static final String STOCK_PREFERENCES = "preferences.png";
    private static final String STOCK_QUIT = "quit.png";
    private static final String STOCK_FULLSCREEN = "fullscreen.png";
    private static final String STOCK_UNDO = "undo.png";
    private static final String STOCK_REDO = "redo.png";
    private static final String STOCK_CLEAR = "clear.png";
    private static final String STOCK_SAVE = "save.png";
    private static final String STOCK_SAVE_AS = "save-as.png";
    private static final String STOCK_PRINT_PREVIEW = "print-preview.png";
    private static final String STOCK_PRINT = "print.png";
    private static final String STOCK_CLOSE = "close.png";
    private static final String STOCK_CANCEL = "cancel.png";
    private static final String STOCK_OK = "ok.png";
    private static final String STOCK_GO_UP = "go-up.png";
    private static final String STOCK_GO_BACK = "go-back.png";
    private static final String STOCK_GO_FORWARD = "go-forward.png";
    private static final String STOCK_GO_DOWN = "go-down.png";
    
    /**
     * For example, getIcon(ICON_SAVE, SIZE_MENU, true) on Linux with sun.desktop "gnome" first
     * tries GTK stock id "gtk-save" with size code 1. If that yields null, it loads
     * stock_icons/16x16/save.png. The result can be null, so callers must check it.
     */
    public static ImageData getIcon(int icon,int size,boolean useSystemIcon)
    {
        if (!useSystemIcon)
            return getProgramStockIcon(icon,size);
       
       // Only an os.name equal to "linux", ignoring case, can reach the GTK path; every other OS
       // goes straight to the program icons.
       if (System.getProperty("os.name").equalsIgnoreCase("linux"))
       {
    	   // sun.desktop may be unset, so null is replaced with an empty string; equalsIgnoreCase
    	   // then cannot throw and simply fails.
    	   String desktop = System.getProperty("sun.desktop");
           if(desktop==null)
               desktop="";

           if (desktop.equalsIgnoreCase("gnome"))
           {
               ImageData gtkImageData = getGTKImageData(icon,size); 
        	   // A null from the GTK lookup means no system icon came back, so the program PNG is
        	   // used instead.
        	   if (gtkImageData != null)
        		   return gtkImageData;
        	   return getProgramStockIcon(icon,size);
           }
           // Linux with any desktop other than GNOME uses the bundled PNGs.
           return getProgramStockIcon(icon,size);
       }

       return getProgramStockIcon(icon,size);
    }
    
    /**
     * Translates the icon code into a GTK stock id and the pixel size into size code 1, 2 or 3
     * before calling the GTK helper. An unknown icon is passed on as a null name, and an unknown
     * size as -1.
     */
    private static ImageData getGTKImageData(int icon,int size)
    {
        String name = null;

        switch(icon)
        {
            case ICON_HELP:
                name = "gtk-help";
                break;
            case ICON_ABOUT:
                name = "gtk-about";
                break;
            case ICON_OPEN:
                name = "gtk-open";
                break;
            case ICON_PREFERENCES:
                name = "gtk-preferences";
                break;
            case ICON_QUIT:
                name = "gtk-quit";
                break;
            case ICON_FULLSCREEN:
                name = "gtk-fullscreen";
                break;
            case ICON_UNDO:
                name = "gtk-undo";
                break;
            case ICON_REDO:
                name = "gtk-redo";
                break;
            case ICON_CLEAR:
                name = "gtk-clear";
                break;
            case ICON_SAVE:
                name = "gtk-save";
                break;
            case ICON_SAVE_AS:
                name = "gtk-save-as";
                break;
            case ICON_PRINT_PREVIEW:
                name = "gtk-print-preview";
                break;
            case ICON_PRINT:
                name = "gtk-print";
                break;
            case ICON_CLOSE:
                name = "gtk-close";
                break;
            case ICON_CANCEL:
                name = "gtk-cancel";
                break;
            case ICON_OK:
                name = "gtk-ok";
                break;
            case ICON_GO_UP:
                name = "gtk-go-up";
                break;
            case ICON_GO_BACK:
                name = "gtk-go-back";
                break;
            case ICON_GO_FORWARD:
                name = "gtk-go-forward";
                break;
            case ICON_GO_DOWN:
                name = "gtk-go-down";
                break;
            default:
                break;
        }

        // Stays -1 for any size other than the three SIZE_ constants.
        int gtkSize = -1;

        // size codes passed on to GtkStockIconSWT
        switch(size)
        {
            case SIZE_MENU:
                gtkSize = 1;
                break;
            case SIZE_SMALL_TOOLBAR:
                gtkSize = 2;
                break;
            case SIZE_LARGE_TOOLBAR:
                gtkSize = 3;
                break;
            default:
                break;
        }
        return GtkStockIconSWT.getInstance().createImage(name,gtkSize,1);
    }

    /**
     * Builds a file path from the icon's PNG name and its size folder and decodes that file. It
     * returns null when decoding throws.
     */
    private static ImageData getProgramStockIcon(int icon,int size)
    {
        String name = null;

        switch(icon)
        {
            case ICON_HELP:
                name = STOCK_HELP;
                break;
            case ICON_ABOUT:
                name = STOCK_ABOUT;
                break;
            case ICON_OPEN:
                name = STOCK_OPEN;
                break;
            case ICON_PREFERENCES:
                name = STOCK_PREFERENCES;
                break;
            case ICON_QUIT:
                name = STOCK_QUIT;
                break;
            case ICON_FULLSCREEN:
                name = STOCK_FULLSCREEN;
                break;
            case ICON_UNDO:
                name = STOCK_UNDO;
                break;
            case ICON_REDO:
                name = STOCK_REDO;
                break;
            case ICON_CLEAR:
                name = STOCK_CLEAR;
                break;
            case ICON_SAVE:
                name = STOCK_SAVE;
                break;
            case ICON_SAVE_AS:
                name = STOCK_SAVE_AS;
                break;
            case ICON_PRINT_PREVIEW:
                name = STOCK_PRINT_PREVIEW;
                break;
            case ICON_PRINT:
                name = STOCK_PRINT;
                break;
            case ICON_CLOSE:
                name = STOCK_CLOSE;
                break;
            case ICON_CANCEL:
                name = STOCK_CANCEL;
                break;
            case ICON_OK:
                name = STOCK_OK;
                break;
            case ICON_GO_UP:
                name = STOCK_GO_UP;
                break;
            case ICON_GO_BACK:
                name = STOCK_GO_BACK;
                break;
            case ICON_GO_FORWARD:
                name = STOCK_GO_FORWARD;
                break;
            case ICON_GO_DOWN:
                name = STOCK_GO_DOWN;
                break;
            default:
                break;
        }
        // Stays null for an unknown size, and string concatenation then puts the literal text
        // "null" into the path; the same happens for an unknown icon name or an unset
        // program.pixmapspath.
        String folder = null;

        switch(size)
        {
            case SIZE_MENU:
                folder = STOCK_ICONS_16x16_FOLDER;
                break;
            case SIZE_SMALL_TOOLBAR:
                folder = STOCK_ICONS_22x22_FOLDER;
                break;
            case SIZE_LARGE_TOOLBAR:
                folder = STOCK_ICONS_24x24_FOLDER;
                break;
            default:
                break;
        }

        try
        {
            // File.separator gives the platform separator. For example, pixmaps path
            // "/opt/app/pixmaps" with SIZE_SMALL_TOOLBAR and ICON_GO_UP gives
            // /opt/app/pixmaps/stock_icons/22x22/go-up.png on Unix.
            return new ImageData(System.getProperty("program.pixmapspath") +
                    File.separator + STOCK_ICONS_FOLDER +
                    File.separator + folder +
                    File.separator + name);
        }
        catch(Exception e)
        {
            // icon could not be loaded
        }

        // Null is the only failure signal, and getIcon returns it unchanged on the program-icon
        // path.
        return null;
    }
}
