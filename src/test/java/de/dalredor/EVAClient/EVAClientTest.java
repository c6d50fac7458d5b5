package de.dalredor.EVAClient;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokoll;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;

class EVAClientTest {

    @TempDir
    Path dir;

    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // Both the client's and the plugin's stored preferences are removed, so settings saved by
        // one test cannot leak into the next.
        Preferences.userRoot().node("de/dalredor/EVAClient/configuration/EVAClient").removeNode();
        Preferences.userRoot().node("de/dalredor/EVAClient/AnwesenheitsProtokoll/AnwesenheitsProtokoll").removeNode();
        String data = TestSupport.writeData(dir,
                "^STANDIN(\"DATE\")=\"20261210\"",
                "^PAT(4711,\"NAME\")=\"Müller\"",
                "^PAT(4711,\"VORNAME\")=\"Hans\"",
                "^ANWPROTO(20261210,1,\"PNR\")=4711",
                "^ANWPROTO(20261210,1,\"KOMM_ZEIT\")=32400",
                "^ANWPROTO(20261210,1,\"ANLASS\")=\"Kontrolle\"",
                "^ANWPROTO(20261210,1,\"HISTORIE\",32400)=\"angemeldet\"",
                "^ANWPROTO(20261209,1,\"PNR\")=4711",
                "^ANWPROTO(20261209,1,\"HISTORIE\",32400)=\"angemeldet\"",
                "^ANWPROTO(20261209,2,\"PNR\")=4711",
                "^ANWPROTO(20261209,2,\"HISTORIE\",32400)=\"angemeldet\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
    }

    private JTable protocolTable() {
        return find(client.getMainPanel(), JTable.class, null);
    }

    @Test
    void startHoldsLockUntilDisposed() throws Exception {
        // While the client runs it holds a lock file inside a folder named "lock", and disposing
        // the client deletes that file.
        File lockFile = EVAClientLockHelper.getLockFile();
        assertTrue(lockFile.exists());
        assertEquals("lock", lockFile.getParentFile().getName());
        onEDT(() -> {
            client.dispose();
            return null;
        });
        assertFalse(lockFile.exists());
    }

    @Test
    void pluginShowsInWindowAndClosingShowsThePreviousOne() throws Exception {
        onEDT(() -> {
            client.startPlugin("Anwesenheitsprotokoll 20261209", false);
            return null;
        });
        waitFor("zwei Einträge vom 09.12.", () -> protocolTable().getRowCount() == 2);
        onEDT(() -> {
            // Starting a second plugin stacks it over the 09.12. protocol instead of replacing it,
            // which the Schließen button below depends on.
            client.startPlugin("Anwesenheitsprotokoll 20261210", false);
            return null;
        });
        waitFor("ein Eintrag vom 10.12.", () -> protocolTable().getRowCount() == 1);
        assertTrue(client.getTitle().contains("Anwesenheitsprotokoll"));
        // The active plugin contributes the last menu of the menu bar, titled after the plugin.
        assertEquals("Anwesenheitsprotokoll", client.getJMenuBar().getMenu(client.getJMenuBar().getMenuCount() - 1).getText());
        assertNotNull(find(client.getMainPanel(), JButton.class, "Schließen"));

        onEDT(() -> {
            find(client.getMainPanel(), JButton.class, "Schließen").doClick();
            return null;
        });
        // Closing the top plugin brings back the earlier 09.12. instance with its two rows and its
        // own title.
        waitFor("wieder der 09.12.", () -> protocolTable().getRowCount() == 2);
        assertTrue(client.getTitle().contains("vom 09.12.2026"));
    }

    @Test
    void switchToPatientSetsPatientAndTitle() throws Exception {
        onEDT(() -> {
            client.switchToPatient("EVA", true, 4711);
            return null;
        });
        assertEquals(4711, client.getPatientID());
        // The title shows the patient as "name, first name", built from the ^PAT nodes of 4711.
        assertTrue(client.getTitle().contains("Müller, Hans"));
    }

    @Test
    void settingsEditorShowsClientAndPluginSettingsAndOkSaves() throws Exception {
        onEDT(() -> {
            client.startPlugin("Anwesenheitsprotokoll 20261210", false);
            return null;
        });
        List<String> tabs = new ArrayList<>();
        // The handler is registered before the click because the settings dialog is modal and
        // blocks doClick until OK closes it.
        whenShown(JDialog.class, dialog -> {
            javax.swing.JTabbedPane tabbedPane = find(dialog.getContentPane(), javax.swing.JTabbedPane.class, null);
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                tabs.add(tabbedPane.getTitleAt(i));
            }
            // Each plugin gets its own tab, titled with its settings key, next to the client's
            // "EVAClient" tab.
            tabbedPane.setSelectedIndex(tabs.indexOf("AnwesenheitsProtokoll"));
            find(dialog.getContentPane(), JCheckBox.class, "AutoReturn").setSelected(true);
            tabbedPane.setSelectedIndex(tabs.indexOf("EVAClient"));
            find(dialog.getContentPane(), JTextField.class, "Dokumentationskuerzel").setText("XY");
            find(dialog.getContentPane(), JButton.class, "OK").doClick();
        });
        onEDT(() -> {
            // Client-wide settings are opened from the first menu, while a7 uses the plugin menu's
            // entry.
            find(client.getJMenuBar().getMenu(0), javax.swing.JMenuItem.class, "Einstellungen").doClick();
            return null;
        });
        assertTrue(tabs.containsAll(List.of("EVAClient", "AnwesenheitsProtokoll")));
        assertEquals("XY", client.getDokumentationsKuerzel());
        assertEquals("XY", client.getSettings("EVAClient").getPrefs().get("Dokumentationskuerzel", ""));
        AnwesenheitsProtokoll plugin = (AnwesenheitsProtokoll) client.getSettings("AnwesenheitsProtokoll");
        assertTrue(plugin.autoReturn.value);
        assertTrue(plugin.getPrefs().getBoolean("AutoReturn", false));
    }

    @Test
    void serverMessagesReachRegisteredListenersAndListenerPlugins() throws Exception {
        List<String> received = new ArrayList<>();
        client.registerEVADirectListener(TestSupport.recorder(received));
        onEDT(() -> {
            client.startPlugin("Anwesenheitsprotokoll 20261210", false);
            return null;
        });
        waitFor("ein Eintrag", () -> protocolTable().getRowCount() == 1);
        // Entry 2 is written directly on the server, so the row count can only reach 2 through a
        // reload triggered by the message.
        client.getEVAConnector().executeCommand("TV", "S ^ANWPROTO(20261210,2,\"PNR\")=4711,^ANWPROTO(20261210,2,\"HISTORIE\",36000)=\"angemeldet\"");
        // The sender ID "anderer" differs from this client's random ID, so the message reaches
        // both the recording listener and the plugin, and the plugin reloads.
        client.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT ANWPROTO UPDATE 20261210 anderer");
        waitFor("Nachricht angekommen", () -> received.contains("EVACLIENT ANWPROTO UPDATE 20261210 anderer"));
        waitFor("Protokoll neu gelesen", () -> protocolTable().getRowCount() == 2);
    }

    @Test
    void terminalCommandsAppearInTerminalView() throws Exception {
        client.executeInTerminal("EVA", true, "P 4711", "K F");
        client.sendEVATerminalCode("X");
        String text = onEDT(() -> find(client.getMainPanel(), JTextArea.class, null).getText());
        // Commands from executeInTerminal and a raw terminal code sent with sendEVATerminalCode
        // are both echoed in order.
        assertTrue(text.contains("> P 4711\n> K F\n> X"), text);
    }
}
