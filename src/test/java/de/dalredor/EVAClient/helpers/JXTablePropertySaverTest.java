/*
 * Tests that JXTablePropertySaver stores column widths, column visibility and table options in a
 * preference node and applies them to the next table built with the same node. Two tables are
 * built in separate EDT calls: the first is changed, the second is checked. The node is removed
 * before and after the test, so earlier runs leave nothing behind.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.onEDT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;

class JXTablePropertySaverTest {

    private static final String NODE = "EVAClientTest/JXTablePropertySaverTest";

    private static JXTable tableWithSaver() {
        JXTable table = new JXTable(new DefaultTableModel(new String[] { "Name", "Vorname", "Anlass", "Ärztin" }, 1));
        JXTablePropertySaver saver = new JXTablePropertySaver(table, Logger.getAnonymousLogger(), NODE);
        // Column 2, "Anlass", is hidden by default. This must be set before initAndLoadParameters,
        // which applies the defaults and any saved values.
        saver.setColumnVisibleByDefault(2, false);
        saver.initAndLoadParameters();
        return table;
    }

    @Test
    void columnLayoutIsSavedAndRestoredForTheNextTable() throws Exception {
        Preferences.userRoot().node(NODE).removeNode();
        try {
            onEDT(() -> {
                JXTable table = tableWithSaver();
                // The hidden Anlass column drops out of the view, so view index 2 is "Ärztin".
                assertEquals(List.of("Name", "Vorname", "Ärztin"), List.of(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
                // No explicit save follows. The test expects these setter calls alone to reach the
                // preferences.
                table.getColumnExt("Ärztin").setPreferredWidth(140);
                table.getColumnExt("Vorname").setVisible(false);
                table.setHorizontalScrollEnabled(true);
                return null;
            });
            onEDT(() -> {
                JXTable table = tableWithSaver();
                assertEquals(140, table.getColumnExt("Ärztin").getPreferredWidth());
                assertFalse(table.getColumnExt("Vorname").isVisible());
                // Anlass is hidden again through the default, since the first table never changed
                // it.
                assertFalse(table.getColumnExt("Anlass").isVisible());
                assertTrue(table.getColumnExt("Name").isVisible());
                assertTrue(table.isHorizontalScrollEnabled());
                // The first table never set the column control, so the saver is expected to turn
                // it on.
                assertTrue(table.isColumnControlVisible());
                return null;
            });
            // The key is made from the header with "Ä" written as "Ae", plus "-preferredWidth".
            assertEquals("140", Preferences.userRoot().node(NODE).get("Aerztin-preferredWidth", null));
        } finally {
            Preferences.userRoot().node(NODE).removeNode();
        }
    }
}
