/*
 * Describes one selectable icon: its size, context, name, loaded image, a 48-pixel URL, an HTML
 * tooltip and a German context label that the selection dialog uses as the group heading. One
 * constructor loads user custom icons through CustomIconHelper and files them under "Eigene
 * Icons". The other loads bundled icons through Icons from a context folder and picks the German
 * label from a fixed table. All state is final and set in the constructor; the class exposes only
 * getters.
 */
package de.dalredor.EVAClient.helpers;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class IconResource {

    private final String iconSize;
    private final String iconContext;
    private final String iconName;
    private final ImageIcon iconImage;
    private final String iconToolTip;
    private final URL iconURL;
    private final String germanContext;

    /**
     * Custom-icon constructor; the context is always "customIcon" and the group label is always
     * "Eigene Icons".
     */
    public IconResource(final String size, final String name) throws MalformedURLException {
        iconSize = size;
        iconContext = "customIcon";
        iconName = name;
        iconImage = CustomIconHelper.getCustomIcon(iconSize, iconName);
        // The tooltip URL always points into the 48 folder, whatever size was passed, and uses the
        // name as given with no extension appended.
        iconURL = CustomIconHelper.getCustomURL("\\cache\\icons\\48\\"+name);
        // Swing renders tooltip text that starts with html as HTML, so the tooltip shows the large
        // image with the icon name below it.
        iconToolTip = "<html><img src=\"" + iconURL + "\"/><br>" + iconName + "</html>";
        germanContext = "Eigene Icons";
    }

    /**
     * Bundled-icon constructor; the image comes from the context folder at the given size, and the
     * tooltip image always comes from the 48x48 set.
     */
    public IconResource(final String size, final String context, final String name) {
        final String germanName;

        iconSize = size;
        iconContext = context;
        iconName = name;
        iconImage = Icons.getImageIcon(iconSize, iconContext, iconName);
        // For example, context "apps" and name "mail" give the resource path
        // "/icons/48x48/apps/mail.png".
        iconURL = Icons.getURL("/icons/48x48/" + iconContext + "/" + iconName + ".png");
        iconToolTip = "<html><img src=\"" + iconURL + "\"/><br>" + iconName + "</html>";

        // A switch on a String throws NullPointerException when the context is null.
        switch (iconContext) {
            case "actions":
                germanName = "Aktion";
                break;
            case "apps":
                germanName = "Anwendung";
                break;
            case "categories":
                germanName = "Kategorie";
                break;
            case "devices":
                germanName = "Gerät";
                break;
            case "emblems":
                germanName = "Emblem";
                break;
            case "emotes":
                germanName = "Emote";
                break;
            case "places":
                germanName = "Ort";
                break;
            case "status":
                germanName = "Status";
                break;
            case "tapi":
                germanName = "Telefon";
                break;
            case "medical":
                germanName = "Medizin";
                break;
            case "abasoft":
                germanName = "abasoft";
                break;
            case "epa":
                germanName = "ePA";
                break;
            // Any unlisted context becomes its own group label unchanged.
            default:
                germanName = iconContext;
        }
        germanContext = germanName;
    }

    /**
     * Gets the icon image.
     *
     * @return the icon image
     */
    public ImageIcon getIconImage() {
        return iconImage;
    }

    /**
     * Gets the icon size.
     *
     * @return the icon size
     */
    public String getIconSize() {
        return iconSize;
    }

    /**
     * Gets the icon context.
     *
     * @return the icon context
     */
    public String getIconContext() {
        return iconContext;
    }

    /**
     * Gets the icon name.
     *
     * @return the icon name
     */
    public String getIconName() {
        return iconName;
    }

    /**
     * Gets the url as string.
     *
     * @return the url as string
     */
    public String getUrlAsString() {
        return iconURL.toString();
    }

    /**
     * Gets the tooltip text.
     *
     * @return the tooltip text
     */
    public String getTooltipText() {
        return iconToolTip;
    }

    /**
     * Gets the german context.
     *
     * @return the german context
     */
    public String getGermanContext() {
        return germanContext;
    }


}
