/*
 * Tests the two routes from the doctor search into the directory search: finding a KIM address for
 * an existing entry, and creating a new entry from a directory hit. Each test starts an in-memory
 * LDAP server from an LDIF written to the temp dir and points the client's VZD URL parameter at
 * it. The client data also holds code mappings and one existing entry 7, with the counter ^UA at
 * 7. Dialogs are opened with queued clicks, found by scanning the open windows and polled with
 * waitFor. After each test all dialogs, the client and the server are shut down.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.helpers.UASuche.UASucheDialog;
import de.dalredor.standin.vzd.VZDStandIn;

/** "KIM-Adresse suchen" und "Neuer Eintrag aus VZD" im UASucheDialog, gegen den VZD-Stand-in. */
class VZDSucheDialogTest {

    @TempDir
    Path dir;

    private InMemoryDirectoryServer vzd;
    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // Three directory entries: two share a surname but differ in given name and place, and the
        // third carries a specialization code whose code and code system match the
        // practiceSettingCode mapping below.
        Path ldif = Files.writeString(dir.resolve("vzd.ldif"), """
                dn: dc=data,dc=vzd
                dc: data

                dn: uid=1,dc=data,dc=vzd
                sn: Fischer
                givenName: Julia
                postalCode: 80331
                localityName: München
                mail: julia.fischer@ortho.kim.telematik

                dn: uid=2,dc=data,dc=vzd
                sn: Fischer
                givenName: Markus
                localityName: Köln
                mail: m.fischer@koeln.kim.telematik

                dn: uid=3,dc=data,dc=vzd
                sn: Schulz
                givenName: Anna
                specialization: urn:psc:1.3.6.1.4.1.19376.3.276.1.5.4:ALLG
                postalCode: 20095
                localityName: Hamburg
                mail: anna.schulz@hamburg.kim.telematik
                """);
        vzd = VZDStandIn.start(ldif.toString(), 0);
        // ^UA=7 is the highest entry number, so an entry created from the directory gets number 8.
        String data = TestSupport.writeData(dir,
                "^PRM(\"VZD\",\"URL\")=\"" + VZDStandIn.url(vzd) + "\"",
                "^PRM(\"EPA\",\"mapping\",\"DocumentEntry\",\"practiceSettingCode\",1,\"code\")=\"ALLG\"",
                "^PRM(\"EPA\",\"mapping\",\"DocumentEntry\",\"practiceSettingCode\",1,\"codeSystem\")=\"urn:oid:1.3.6.1.4.1.19376.3.276.1.5.4\"",
                "^PRM(\"EPA\",\"mapping\",\"DocumentEntry\",\"practiceSettingCode\",1,\"displayName\")=\"Allgemeinmedizin\"",
                "^PRM(\"EPA\",\"mapping\",\"DocumentEntry\",\"authorSpecialty\",1,\"code\")=\"010\"",
                "^UA=7",
                "^UA(7,\"NAME\")=\"Fischer\"",
                "^UA(7,\"VORNAME\")=\"Julia\"",
                "^UA(7,\"ORT\")=\"80331 München\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            // Disposes every JDialog still open, including a search a failed test left showing;
            // this has to run on the event thread.
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) {
                    window.dispose();
                }
            }
            client.dispose();
            return null;
        });
        // true also closes any connections still open to the server.
        vzd.shutDown(true);
    }

    /**
     * Returns the first showing window of the type, or null; it is called from polls, so a dialog
     * that is not open yet simply gives null.
     */
    private static <T extends Window> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    private static JTable table(JDialog dialog) {
        return find(dialog.getContentPane(), JTable.class, null);
    }

    private static void click(JDialog dialog, String button) {
        // Queued because these buttons open modal dialogs, and a direct click would block the
        // caller until they close.
        SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), JButton.class, button).doClick());
    }

    private void openUASuche(String name) throws Exception {
        // enableDialog waits for its dialog to close, so it is queued and the dialog is found
        // later through showing.
        SwingUtilities.invokeLater(() -> new UASucheDialog(client).enableDialog(client.getMainFrame(), "EVA", name, "",
                false, false, false, false, false, null));
        waitFor("Arztsuche offen", () -> showing(UASucheDialog.class) != null);
    }

    /** "Neuer Eintrag aus VZD": sucht im VZD nach dem Namen und wartet auf den einen Treffer. */
    private VZDSucheDialog neuerEintragSuchen(UASucheDialog uaSuche, String name) throws Exception {
        click(uaSuche, "Neuer Eintrag aus VZD");
        waitFor("VZD-Suche offen", () -> showing(VZDSucheDialog.class) != null);
        VZDSucheDialog vzdSuche = showing(VZDSucheDialog.class);
        onEDT(() -> {
            JTextField field = find(vzdSuche.getContentPane(), JTextField.class, "Name");
            field.setText(name);
            // Fires the field's action listeners as if Enter had been pressed, which starts the
            // directory search.
            field.postActionEvent();
            return null;
        });
        waitFor(name + " gefunden", () -> table(vzdSuche).getRowCount() == 1);
        return vzdSuche;
    }

    private String ua(String field) throws Exception {
        // The tests show that an unset node reads as an empty string.
        return client.getEVAConnector().getValue("EVA", field, false);
    }

    @Test
    void kimAdresseWirdBeimGewaehltenArztGespeichertAbbrechenSpeichertNichts() throws Exception {
        openUASuche("Fischer");
        UASucheDialog uaSuche = showing(UASucheDialog.class);
        // The KIM-address button turning enabled is taken as the sign that entry 7 was found and
        // selected.
        waitFor("Fischer gewählt", () -> find(uaSuche.getContentPane(), JButton.class, "KIM-Adresse suchen").isEnabled());

        click(uaSuche, "KIM-Adresse suchen");
        // Two directory entries share the surname but only one is in the entry's city, so a single
        // row shows that the stored place was used in the search.
        waitFor("nur Fischer in München", () -> showing(VZDSucheDialog.class) != null && table(showing(VZDSucheDialog.class)).getRowCount() == 1);
        // Cancel first, then the same search again with accept, so the test can check that cancel
        // stores nothing.
        click(showing(VZDSucheDialog.class), "Abbrechen");
        waitFor("VZD-Suche zu", () -> showing(VZDSucheDialog.class) == null);
        assertEquals("", ua("^UA(7,\"KIM\")"));

        click(uaSuche, "KIM-Adresse suchen");
        waitFor("Treffer", () -> showing(VZDSucheDialog.class) != null && table(showing(VZDSucheDialog.class)).getRowCount() == 1);
        click(showing(VZDSucheDialog.class), "Übernehmen");
        waitFor("VZD-Suche zu", () -> showing(VZDSucheDialog.class) == null);
        assertEquals("julia.fischer@ortho.kim.telematik", ua("^UA(7,\"KIM\")"));
        // Column 8 of the doctor search shows the stored KIM address right after accepting.
        assertEquals("julia.fischer@ortho.kim.telematik", onEDT(() -> table(uaSuche).getValueAt(0, 8)));
        onEDT(() -> {
            // Closing the search lets its queued enableDialog call return before teardown.
            uaSuche.dispatchEvent(new WindowEvent(uaSuche, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    @Test
    void neuerEintragAusVzdWirdAngelegtUndGezeigt() throws Exception {
        openUASuche("");
        UASucheDialog uaSuche = showing(UASucheDialog.class);

        // A lowercase fragment of the surname yields the one matching entry.
        VZDSucheDialog vzdSuche = neuerEintragSuchen(uaSuche, "schu");
        click(vzdSuche, "Übernehmen");

        waitFor("neuer Arzt gezeigt", () -> table(uaSuche).getRowCount() == 1 && "Schulz".equals(table(uaSuche).getValueAt(0, 0)));
        // The counter moved from 7 to 8, so the new entry took the next number.
        assertEquals("8", ua("^UA"));
        // FACH is the display name mapped from the entry's specialization code, and ORT joins
        // postal code and locality with a space.
        assertEquals("Anna|Allgemeinmedizin|20095 Hamburg|anna.schulz@hamburg.kim.telematik",
                ua("^UA(8,\"VORNAME\")") + "|" + ua("^UA(8,\"FACH\")") + "|" + ua("^UA(8,\"ORT\")") + "|" + ua("^UA(8,\"KIM\")"));
        onEDT(() -> {
            uaSuche.dispatchEvent(new WindowEvent(uaSuche, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    @Test
    void fachrichtungAuchOhneAuthorSpecialtyInDenParametern() throws Exception {
        // Removes the whole authorSpecialty mapping, so the specialty can only come from the
        // practiceSettingCode mapping.
        client.getEVAConnector().executeCommand("EVA", "K ^PRM(\"EPA\",\"mapping\",\"DocumentEntry\",\"authorSpecialty\")");
        openUASuche("");
        VZDSucheDialog vzdSuche = neuerEintragSuchen(showing(UASucheDialog.class), "schu");
        // Column 1 of the directory search shows the mapped display name.
        assertEquals("Allgemeinmedizin", onEDT(() -> table(vzdSuche).getValueAt(0, 1)));
    }
}
