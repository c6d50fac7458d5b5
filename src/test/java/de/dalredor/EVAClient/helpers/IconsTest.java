/*
 * Tests Icons: a missing image is replaced by a generated square placeholder in the requested
 * size, and resource paths are built from size, context, name and a global font size factor. The
 * factor is static state, so the test restores it in finally.
 */
package de.dalredor.EVAClient.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class IconsTest {

    /**
     * The cast assumes the icon wraps a BufferedImage, as the placeholder does. Any other image
     * type throws ClassCastException.
     */
    private static int pixel(ImageIcon icon, int x, int y) {
        return ((BufferedImage) icon.getImage()).getRGB(x, y);
    }

    @Test
    void missingArtShowsThePlaceholderInTheAskedSize() {
        for (ImageIcon icon : new ImageIcon[] { Icons.getSmallImageIcon("actions", "dialog-ok"), Icons.getLargeImageIcon("actions", "dialog-ok"),
                Icons.getImageIcon("48", "status", "dialog-information") }) {
            // Width and height must match, because the placeholder is square.
            int size = icon.getIconWidth();
            assertEquals(size, icon.getIconHeight());
            assertEquals(Color.RED.getRGB(), pixel(icon, size / 2, size / 2)); // das rote Kreuz
            // One fifth down the centre column lies off the cross, on the white background.
            assertEquals(Color.WHITE.getRGB(), pixel(icon, size / 2, size / 5));
        }
        assertEquals(16, Icons.getSmallImageIcon("actions", "dialog-ok").getIconWidth());
        assertEquals(22, Icons.getLargeImageIcon("actions", "dialog-ok").getIconWidth());
        assertEquals(48, Icons.getImageIcon("48", "status", "dialog-information").getIconWidth());
    }

    @Test
    void resourceNamesFollowSizeContextAndFontSize() {
        assertEquals("/icons/16x16/actions/dialog-ok.png", Icons.getResourceString("16", "actions", "dialog-ok", true));
        // For the medical context, size 22 maps to the 24x24 folder, unlike actions.
        assertEquals("/icons/24x24/medical/Pill.png", Icons.getResourceString("22", "medical", "Pill", true));
        // Empty size and context give a path directly under /icons.
        assertEquals("/icons/evaarchiv.png", Icons.getResourceString("", "", "evaarchiv", true));
        float factor = Icons.getFontSizeFactor();
        Icons.setFontSizeFactor(1.5f);
        try {
            // With a factor of 1.5, the sizes step up: 16 becomes 22 and 22 becomes 32, while 48
            // stays 48. Passing false ignores the factor.
            assertEquals("/icons/22x22/actions/dialog-ok.png", Icons.getResourceString("16", "actions", "dialog-ok", true));
            assertEquals("/icons/32x32/actions/dialog-ok.png", Icons.getResourceString("22", "actions", "dialog-ok", true));
            assertEquals("/icons/48x48/actions/dialog-ok.png", Icons.getResourceString("48", "actions", "dialog-ok", true));
            assertEquals("/icons/16x16/actions/dialog-ok.png", Icons.getResourceString("16", "actions", "dialog-ok", false));
        } finally {
            Icons.setFontSizeFactor(factor);
        }
    }
}
