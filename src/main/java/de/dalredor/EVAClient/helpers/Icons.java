/*
 * Builds Swing icons from PNG resources on the classpath, kept under /icons/ by pixel size and
 * group, and scales them with one shared static font size factor. getImageIcon and its small and
 * large wrappers first pass the requested size through getScaledSize, which snaps size times
 * factor to 16, 22, 32 or 48. getResourceString then forms the path and getURL resolves it. A
 * missing resource yields a drawn placeholder instead of null. The same factor picks the
 * sizeVariant client property that setContainerSizeVariant applies to a whole component tree.
 * Further helpers draw grey-scale copies and colour swatches, and list the names from the fixed
 * tables per group.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

public class Icons {

    /**
     * Shared by all callers. getScaledSize multiplies icon sizes by it, and
     * setComponentSizeVariant compares it against 1.25 and 1.5. It has to be set before icons are
     * loaded or components are sized, or the change has no effect on them.
     */
    private static float fontSizeFactor = 1.0f;
    /**
     * Stays null until setLogger is called; until then getURL skips its warning about missing
     * resources.
     */
    private static Logger logger;

    public static float getFontSizeFactor( ) {
        return fontSizeFactor;
    }

    public static void setFontSizeFactor( float factor ) {
        fontSizeFactor = factor;
    }

    public static void setLogger( Logger log ) {
        Icons.logger = log;
    }

    /**
     * Walks the tree depth first, adding each child before its own descendants. The result holds
     * every descendant of c but not c itself. A null container gives an empty list that cannot be
     * modified.
     */
    public static List<Component> setContainerSizeVariant( Container c ) {
        if ( c == null ) {
            return Collections.emptyList( );
        }
        Component[] comps = c.getComponents( );
        List<Component> compList = new ArrayList<>( );

        for ( Component comp : comps ) {
            // Only Swing components take the property; plain AWT children are still added to the
            // list and searched below.
            if ( comp instanceof JComponent jComponent ) {
                setComponentSizeVariant( jComponent );
            }

            compList.add( comp );
            if ( comp instanceof Container container ) {
                compList.addAll( setContainerSizeVariant( container ) );
            }
        }
        return compList;
    }

    /**
     * With factor 1.3, check boxes, sliders and radio buttons get "large" while scroll bars get
     * "regular". Any other component type is left unchanged.
     */
    public static void setComponentSizeVariant( JComponent comp ) {
        if ( comp instanceof JCheckBox jCheckBox ) {
            jCheckBox.putClientProperty( "JComponent.sizeVariant", ( fontSizeFactor < 1.25f ? "regular" : "large" ) );
        } else if ( comp instanceof JSlider jSlider ) {
            jSlider.putClientProperty( "JComponent.sizeVariant", ( fontSizeFactor < 1.25f ? "regular" : "large" ) );
        } else if ( comp instanceof JRadioButton jRadioButton ) {
            jRadioButton.putClientProperty( "JComponent.sizeVariant", ( fontSizeFactor < 1.25f ? "regular" : "large" ) );
        } else if ( comp instanceof JScrollBar jScrollBar ) {
            // Scroll bars use one step smaller than the other controls: small below 1.25, regular
            // below 1.5, large from 1.5 up.
            if ( fontSizeFactor < 1.25f ) {
                jScrollBar.putClientProperty( "JComponent.sizeVariant", "small" );
            } else if ( fontSizeFactor < 1.5f ) {
                jScrollBar.putClientProperty( "JComponent.sizeVariant", "regular" );
            } else {
                jScrollBar.putClientProperty( "JComponent.sizeVariant", "large" );
            }
        }
    }

    /**
     * The leading slash that getResourceString puts on its paths makes Class.getResource search
     * from the classpath root instead of this class's package. A missing resource returns null.
     */
    public static URL getURL( String resource ) {
        URL url = Icons.class.getResource( resource );
        if ( logger != null && url == null ) {
            logger.log( Level.WARNING, "Java-Resource fehlt: " + resource );
        }
        return url;
    }

    /**
     * Requests 16 pixels before scaling, so the file may come from a larger directory: at factor
     * 1.25, 16 becomes 20, which snaps to 22.
     */
    public static ImageIcon getSmallImageIcon( String context, String name ) {
        return getImageIcon( "16", context, name );
    }

    /**
     * 22 is scaled the same way, and in the tapi and medical groups a resulting 22 is read from
     * 24x24.
     */
    public static ImageIcon getLargeImageIcon( String context, String name ) {
        return getImageIcon( "22", context, name );
    }

    /**
     * Uses size exactly as given, with no factor applied, so the caller picks the directory.
     */
    public static ImageIcon getUnscaledImageIcon( String size, String context, String name ) {
        String resourceString = getResourceString( size, context, name, false );
        URL imageURL = getURL( resourceString );
        if ( imageURL != null ) {
            return new ImageIcon( imageURL );
        } else {
            int s;
            try {
                // The placeholder takes the requested number as its edge; an empty or non-numeric
                // size falls back to 16.
                s = Integer.parseInt( size );
            } catch ( NumberFormatException e ) {
                s = 16;
            }
            return getMissingImageIcon( s );
        }
    }

    /**
     * Like getUnscaledImageIcon, but the size passes through getScaledSize first. The placeholder
     * is drawn at the requested size, not the scaled one: at factor 1.5, a missing "16" icon is
     * looked up under 22 but drawn 16 pixels wide.
     */
    public static ImageIcon getImageIcon( String size, String context, String name ) {

        String resourceString = getResourceString( size, context, name, true );
        URL imageURL = getURL( resourceString );
        if ( imageURL != null ) {
            return new ImageIcon( imageURL );
        } else {
            int s;
            try {
                s = Integer.parseInt( size );
            } catch ( NumberFormatException e ) {
                s = 16;
            }
            return getMissingImageIcon( s );
        }
    }

    /**
     * Maps a requested pixel size to one of the bundled sizes. Example: "22" at factor 1.5 gives
     * 33, which lies between 32 and 39, so the result is "32"; "16" at factor 1.0 stays "16".
     */
    public static String getScaledSize( String size ) {
        int newSize;
        try {
            newSize = Integer.parseInt( size );
        } catch ( NumberFormatException e ) {
            // Non-numeric sizes pass through unchanged and end up as a directory name as they are.
            return size;
        }

        // Sizes above 32 are returned without applying the factor.
        if ( newSize > 32 ) {
            return size;
        }

        // The product is truncated, not rounded: 22 at 1.4 is 30.8, which becomes 30 and snaps to
        // 22.
        newSize = (int) ( newSize * fontSizeFactor );

        // Bands: below 20 gives 16, 20 to 31 gives 22, 32 to 39 gives 32, and 40 or more gives 48.
        // A requested 24 at factor 1.0 therefore becomes 22, and anything under 16 is raised to
        // 16.
        if ( newSize < 20 ) {
            newSize = 16;
        } else if ( newSize < 32 ) {
            newSize = 22;
        } else if ( newSize < 40 ) {
            newSize = 32;
        } else {
            newSize = 48;
        }

        return String.valueOf( newSize );
    }

    /**
     * Integer form of getScaledSize. The input is always numeric, so the result is the snapped
     * size, or size itself when it exceeds 32.
     */
    public static int getScaledSizeInt( int size ) {
        try {
            return Integer.parseInt( getScaledSize( String.valueOf( size ) ) );
        } catch ( NumberFormatException e ) {
            // ignore
        }
        return size;
    }

    /**
     * Builds /icons/<size>x<size>/<context>/<name>.png. Example: size "22", context "tapi", name
     * "fax" at factor 1.0 gives /icons/24x24/tapi/fax.png. size, context and name must not be
     * null.
     */
    public static String getResourceString( String size, String context, String name, boolean autoscaled ) {
        StringBuilder resourceString = new StringBuilder( "/icons/" );
        // An empty size leaves out the size directory and also skips scaling.
        if ( !size.isEmpty( ) ) {
            if ( autoscaled ) {
                size = getScaledSize( size );
            }
            // For the tapi and medical groups, a size of 22 is fetched from 24x24 instead. This
            // includes a 22 reached by scaling, because the swap runs after getScaledSize.
            if ( size.equals( "22" ) && ( context.equals( "tapi" ) || context.equals( "medical" ) ) ) {
                size = "24";
            }
            resourceString.append( size + "x" ).append( size + "/" );
        }
        if ( !context.isEmpty( ) ) {
            resourceString.append( context ).append( "/" );
        }
        // Names are appended verbatim, so the spaces in the medical names stay in the path.
        resourceString.append( name ).append( ".png" );
        return resourceString.toString( );
    }

    public static ImageIcon toGreyScale( ImageIcon src ) {
        //convert to grey scale
        int h = src.getIconHeight( );
        // An icon whose image did not load reports -1 here, and BufferedImage rejects a width or
        // height below 1 with IllegalArgumentException.
        int w = src.getIconWidth( );
        //create a new buffered image
        BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        //create a graphics from buffered image
        Graphics2D g2 = bi.createGraphics( );
        // Drawing into an ARGB buffer gives per-pixel access whatever the source image type is.
        // The graphics is disposed before the pixels are read.
        g2.drawImage( src.getImage( ), 0, 0, null );
        g2.dispose( );
        //create grey scale conversion
        for ( int x = 0; x < w; x++ ) {
            for ( int y = 0; y < h; y++ ) {
                int p = bi.getRGB( x, y );
                // Unpacks the packed ARGB int into four 8-bit channels.
                int a = ( p >> 24 ) & 0xff;
                int r = ( p >> 16 ) & 0xff;
                int g = ( p >> 8 ) & 0xff;
                int b = p & 0xff;
                // Plain unweighted mean: r 200, g 100, b 0 gives 100. The division truncates.
                int avg = ( r + g + b ) / 3;
                // Writes the mean into all three colour channels and keeps the original alpha, so
                // transparent areas stay transparent.
                p = ( a << 24 ) | ( avg << 16 ) | ( avg << 8 ) | avg;
                bi.setRGB( x, y, p );
            }
        }
        ImageIcon dst = new ImageIcon( bi );
        bi.flush( );
        return dst;
    }

    /**
     * Draws a white square with a sunken grey border and a red cross, used whenever an icon
     * resource is missing. size must be at least 1, or BufferedImage throws.
     */
    public static ImageIcon getMissingImageIcon( int size ) {
        BufferedImage bI = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2 = bI.createGraphics( );
        // The cross starts 30% in from each edge: at size 16, o1 is 4 and o2 is 12, and the stroke
        // is 2 pixels wide.
        int o1 = size * 30 / 100;
        int o2 = size - o1;
        g2.setColor( Color.WHITE );
        // The fill stops one pixel short on the right and bottom. draw3DRect with width size - 1
        // covers the full size, so its border closes that gap.
        g2.fillRect( 0, 0, size - 1, size - 1 );
        g2.setColor( Color.GRAY );
        g2.draw3DRect( 0, 0, size - 1, size - 1, false );
        g2.setColor( Color.RED );
        g2.setStroke( new BasicStroke( size / 8.0f ) );
        g2.drawLine( o1, o1, o2, o2 );
        g2.drawLine( o1, o2, o2, o1 );
        g2.dispose( );
        return new ImageIcon( bI );
    }

    /**
     * Builds a colour swatch whose square edge is scaled like icon sizes. Only the left three
     * quarters are filled, leaving the right quarter transparent. At factor 1.0, size 16 gives a
     * 12 by 16 pixel block.
     */
    public static ImageIcon getColorImageIcon( int size, int colorValue ) {
        size = getScaledSizeInt( size );
        BufferedImage bI = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2 = bI.createGraphics( );
        // Color(int) reads only the low 24 bits as RGB with alpha 255, so the swatch is always
        // opaque.
        g2.setColor( new Color( colorValue ) );
        g2.fillRect( 0, 0, size * 3 / 4, size );
        g2.dispose( );
        return new ImageIcon( bI );
    }

    /**
     * Creates one IconResource per name in the tables below, each with size "16" and the table's
     * group string as context. The order follows the loops. Each group string matches the name of
     * its table.
     */
    public static List<IconResource> getIconResourceList( ) {
        List<IconResource> iconResourceList = new ArrayList<>( );
        for ( String iconName : actions ) {
            iconResourceList.add( new IconResource( "16", "actions", iconName ) );
        }
        for ( String iconName : medical ) {
            iconResourceList.add( new IconResource( "16", "medical", iconName ) );
        }
        for ( String iconName : abasoft ) {
            iconResourceList.add( new IconResource( "16", "abasoft", iconName ) );
        }
        for ( String iconName : status ) {
            iconResourceList.add( new IconResource( "16", "status", iconName ) );
        }
        for ( String iconName : apps ) {
            iconResourceList.add( new IconResource( "16", "apps", iconName ) );
        }
        for ( String iconName : categories ) {
            iconResourceList.add( new IconResource( "16", "categories", iconName ) );
        }
        for ( String iconName : devices ) {
            iconResourceList.add( new IconResource( "16", "devices", iconName ) );
        }
        for ( String iconName : places ) {
            iconResourceList.add( new IconResource( "16", "places", iconName ) );
        }
        for ( String iconName : tapi ) {
            iconResourceList.add( new IconResource( "16", "tapi", iconName ) );
        }
        for ( String iconName : emblems ) {
            iconResourceList.add( new IconResource( "16", "emblems", iconName ) );
        }
        for ( String iconName : emotes ) {
            iconResourceList.add( new IconResource( "16", "emotes", iconName ) );
        }
        for ( String iconName : epa ) {
            iconResourceList.add( new IconResource( "16", "epa", iconName ) );
        }

        return iconResourceList;
    }

    /**
     * Name tables per group, each paired by getIconResourceList with the group string of the same
     * name.
     */
    private static final String[] abasoft = new String[]{
            "evaarchiv"
    };

    private static final String[] epa = new String[]{
            "ePAIcon",
            "ePAKeinZugriff",
            "Fehler",
            "Gendiagnostisch",
            "GendiagnostischErlaubt",
            "GendiagnostischFragen",
            "GendiagnostischVerbot",
            "HakenGruen",
            "Hochladen",
            "InUploadSchlange",
            "NichtInUploadSchlange",
            "KeineEPA",
            "KeinePatientenPraeferenz",
            "NichtHochladen",
            "PatientenPraeferenz",
            "Pflichtdokument",
            "Restriktion",
            "Runterladen",
            "Stigmatisierend",
            "StigmatisierendErlaubt",
            "StigmatisierendFragen",
            "StigmatisierendVerbot",
            "TeilweisePatientenPraeferenz",
            "Unkritisch",
            "UnkritischErlaubt",
            "UnkritischFragen",
            "UnkritischVerbot",
            "Wahldokument",
            "ZuBesprechen",
    };

    private static final String[] actions = new String[]{
            "documentation",
            "application-exit",
            "dialog-cancel",
            "dialog-close",
            "dialog-ok",
            "dialog-ok-apply",
            "document-edit",
            "document-import",
            "document-export",
            "document-new",
            "document-preview",
            "document-print",
            "document-revert",
            "document-save",
            "edit-copy",
            "edit-cut",
            "edit-delete",
            "edit-redo",
            "edit-undo",
            "help-contents",
            "help-hint",
            "mail-queue",
            "measure",
            "flag",
            "flag-black",
            "flag-blue",
            "flag-red",
            "flag-yellow",
            "games-hint",
            "get-hot-new-stuff",
            "layer-visible-on",
            "office-chart-area-stacked",
            "office-chart-pie",
            "story-editor",
            "system-lock-screen",
            "system-log-out",
            "system-reboot",
            "system-run",
            "system-search",
            "system-shutdown",
            "system-suspend",
            "system-suspend-hibernate",
            "system-switch-user",
            "text-speak",
            "tool-animator",
            "view-pim-calendar",
            "view-statistics",
            "view-history",
            "view-media-artist"
    };

    private static final String[] apps = new String[]{
            "accessories-calculator",
            "help-browser",
            "internet-telephony",
            "ktip",
            "knotes",
            "preferences-desktop-accessibility",
            "preferences-web-browser-cache",
            "preferences-desktop-notification-bell",
            "preferences-desktop-text-to-speech",
            "system-file-manager"
    };

    private static final String[] categories = new String[]{
            "applications-development",
            "applications-education-mathematics",
            "applications-education-miscellaneous",
            "applications-science",
            "applications-engineering",
            "applications-system",
            "applications-toys",
    };

    private static final String[] devices = new String[]{
            "camera-photo",
            "camera-web",
            "drive-removable-media-usb",
            "media-optical",
            "media-optical-recordable",
            "media-optical-blu-ray",
            "scanner"
    };

    private static final String[] emblems = new String[]{
            "emblem-favorite",
            "emblem-important",
            "emblem-new"
    };

    private static final String[] emotes = new String[]{
            "face-angel",
            "face-embarrassed",
            "face-kiss",
            "face-laugh",
            "face-plain",
            "face-raspberry",
            "face-sad",
            "face-smile",
            "face-smile-big",
            "face-surprise",
            "face-uncertain",
            "face-wink"
    };

    private static final String[] places = new String[]{
            "mail-folder-inbox",
            "mail-folder-outbox",
            "mail-message",
            "network-workgroup",
            "server-database"
    };

    private static final String[] status = new String[]{
            "dialog-information",
            "object-locked",
            "script-error",
            "security-low",
            "security-medium",
            "security-high",
            "task-accepted",
            "task-attempt",
            "task-attention",
            "task-complete",
            "task-delegate",
            "task-ongoing",
            "user-away",
            "user-busy",
            "user-offline",
            "user-online"
    };

    private static final String[] tapi = new String[]{
            "address_book",
            "camera",
            "fax",
            "microphone",
            "user",
            "users",
            "user_group"
    };

    /**
     * These names contain spaces and capitals and are used exactly as written.
     */
    private static final String[] medical = new String[]{
            "Acute care",
            "Allergy",
            "Ambulance car",
            "Ampoule",
            "Ampoules",
            "Arm",
            "Bacteria",
            "Bandage",
            "Band-Aid",
            "Bar-code",
            "Bar-code scanner",
            "Bed",
            "Biohazard",
            "Blood bag",
            "Blood donate",
            "Blood test",
            "BP checker",
            "Brain",
            "Capsule",
            "Capsules",
            "Cardiogram",
            "Cardiology",
            "Cell culture dish",
            "Chemistry",
            "Condom",
            "Contact lens",
            "Cotton roll",
            "Death",
            "Deceased",
            "DNA helix",
            "Drug",
            "Drugs",
            "Drugstore",
            "Ear machine",
            "Ear",
            "ECG monitor",
            "Electrodes",
            "Emergency ON",
            "Eye chart",
            "Eye",
            "Female symbol",
            "Fertility",
            "Fingers",
            "First aid box",
            "Foot",
            "Form",
            "Funnel",
            "Green cross",
            "Green pin",
            "Handicap",
            "Health care",
            "Health insurance",
            "Health",
            "Hemp Leaf",
            "Hospital nurse",
            "Hospital",
            "Human skeleton",
            "Image document",
            "Inhaler",
            "Laboratory",
            "Lab report",
            "Lungs",
            "Male symbol",
            "Medical bag",
            "Medical store",
            "Medical symbol",
            "Medicine dropper",
            "Medicine",
            "Microscope",
            "Mouth",
            "NH3 molecule",
            "No smoking",
            "Ointment",
            "Personal Smartcard",
            "Phial",
            "Pill",
            "Pills",
            "Pills pack",
            "Pipette",
            "Plaster",
            "Poison",
            "Prescription",
            "Price list",
            "Protection",
            "Radiation",
            "Radiology",
            "Red cross",
            "Retort",
            "Safe sex",
            "Scissor",
            "Scull",
            "Sex",
            "Shield",
            "Signature",
            "Snake cup",
            "Spray",
            "Stethoscope",
            "Stretcher",
            "Syringe",
            "Syrup",
            "Tablet",
            "Test tube",
            "Test tubes",
            "Thermometer",
            "Thumb down",
            "Thumb up",
            "Tomography",
            "Tooth-paste",
            "Tweezers",
            "Virus",
            "Water drop",
            "Waste tray",
            "Weight checker",
            "Wheelchair",
            "X-ray"
    };

}
