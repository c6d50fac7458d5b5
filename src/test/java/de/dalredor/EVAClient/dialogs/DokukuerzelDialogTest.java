/*
 * Tests DokukuerzelDialog against a client whose data holds ^STANDIN entries for the routines
 * DOKKUE^UTIL4 and PASSDEC^UTIL1. The dialog lists the kuerzel that serverFillsList writes under
 * ^K200(7) through the connector, so each test fills that list before showing the dialog.
 * whenShown callbacks type, select and confirm in the table and answer any PasswordDialog that
 * opens. The tests then check the returned EVADokumentationskuerzel, the connector's call log, and
 * whether a password prompt appeared. Within one test every show call reuses the same dialog
 * instance held in kuerzelDialog.
 */
package de.dalredor.EVAClient.dialogs;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;

class DokukuerzelDialogTest {

    /** Die Liste, die $$DOKKUE^UTIL4 auf dem Server unter ^K200(7) anlegt. */
    private static final String[] K200 = {
        "^K200(7,\"ADM\")=\"Administrator\"",
        "^K200(7,\"ADM\",\"AKZ\")=\"01\"",
        "^K200(7,\"HB\")=\"Huber, Berta\"",
        "^K200(7,\"HB\",\"AKZ\")=\"02\"",
        "^K200(7,\"HB\",\"PASS2\")=\"x7Qp\"",
        "^K200(7,\"KS\")=\"Schwester Karin\""
    };

    @TempDir
    Path dir;

    private EVAClient client;
    /**
     * Created lazily on the first show call and reused by every later call in the same test.
     */
    private DokukuerzelDialog kuerzelDialog;

    @BeforeEach
    void start() throws Exception {
        String data = TestSupport.writeData(dir, "^STANDIN(\"DOKKUE^UTIL4\")=7", "^STANDIN(\"PASSDEC^UTIL1\")=\"geheim\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
    }

    /** Legt ^K200(7) an, wie es die Server-Routine vor jedem Aufruf tut. */
    private void serverFillsList() throws Exception {
        for (String node : K200) {
            // Each node is stored with an "S " command, so ^K200(7) exists before showDialog reads
            // it.
            client.getEVAConnector().executeCommand("EVA", "S " + node);
        }
    }

    /**
     * Sends a KEY_PRESSED carrying the key code and then a KEY_TYPED carrying the character, so
     * handlers on either event see the keystroke.
     */
    private static void key(JTable table, int code, char c) {
        table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, code, c));
        table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    /** Zeigt den Dialog; wie die Einzelinstanz des Programms dient in einem Test stets derselbe. */
    private EVADokumentationskuerzel show(String preselected, List<String> akzFilter) throws Exception {
        // Only the preselected kuerzel and the AKZ filter are passed; the other showDialog
        // arguments are null.
        return onEDT(() -> {
            if (kuerzelDialog == null) {
                kuerzelDialog = new DokukuerzelDialog(client);
            }
            return kuerzelDialog.showDialog(null, null, preselected, akzFilter, null);
        });
    }

    @Test
    void typedFilterAndPasswordCheckedByServerPickKuerzel() throws Exception {
        serverFillsList();
        List<String> seen = new ArrayList<>();
        whenShown(DokukuerzelDialog.class, dialog -> {
            JTable table = find(dialog.getContentPane(), JTable.class, null);
            // With filter 01 and 02, three rows are expected: ADM with AKZ 01, HB with 02, and KS,
            // which has no AKZ node.
            seen.add("Zeilen " + table.getRowCount());
            // Typing h, u, b is expected to leave one row, HB.
            for (char c : "hub".toCharArray()) {
                key(table, KeyEvent.getExtendedKeyCodeForChar(c), c);
            }
            seen.add("gefiltert " + table.getRowCount() + " " + table.getValueAt(0, 0));
            table.setRowSelectionInterval(0, 0);
            // The callback must be registered before Enter, because the password dialog opens
            // modally inside that key event.
            whenShown(PasswordDialog.class, password -> {
                find(password.getContentPane(), JButton.class, "Abbrechen").doClick();
            });
            key(table, KeyEvent.VK_ENTER, '\n');
            // Cancelling the password prompt must leave the kuerzel dialog open, so the same table
            // can be used again.
            seen.add("nach Abbruch der Passwortabfrage offen " + dialog.isVisible());
            // Selects HB by its value, since the row count and order after the cancelled prompt
            // are not asserted.
            for (int row = 0; row < table.getRowCount(); row++) {
                if ("HB".equals(table.getValueAt(row, 0))) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            whenShown(PasswordDialog.class, password -> {
                // The typed text must equal what PASSDEC^UTIL1 returns for HB's PASS2 value; the
                // call log below shows that this decode call was made.
                find(password.getContentPane(), JPasswordField.class, null).setText("geheim");
                find(password.getContentPane(), JButton.class, "OK").doClick();
            });
            key(table, KeyEvent.VK_ENTER, '\n');
        });
        // ADM is preselected, yet HB is returned, because the user chose HB and confirmed its
        // password.
        EVADokumentationskuerzel kuerzel = show("ADM", List.of("01", "02"));
        assertEquals(List.of("Zeilen 3", "gefiltert 1 HB", "nach Abbruch der Passwortabfrage offen true"), seen);
        assertEquals("HB", kuerzel.getKuerzel());
        assertEquals("02", kuerzel.getAkz());
        // The list call gets the AKZ filter as one string, with § before, between and after the
        // entries: 01 and 02 become §01§02§.
        assertTrue(client.getEVAConnector().getCalls().containsAll(
                List.of("DOKKUE^UTIL4(\"EVA\",\"\u00a701\u00a702\u00a7\")", "PASSDEC^UTIL1(\"x7Qp\")")),
                client.getEVAConnector().getCalls().toString());
    }

    @Test
    void noPasswordForPreselectedKuerzelOrWithNopassfraAndNoListWithoutServerAnswer() throws Exception {
        List<String> passwordAsked = new ArrayList<>();
        // Polls every 100 ms, records the title of any PasswordDialog that shows and hides it, so
        // an unexpected prompt is counted and does not block the test.
        Timer guard = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof PasswordDialog && window.isShowing()) {
                    passwordAsked.add(((PasswordDialog) window).getTitle());
                    window.setVisible(false);
                }
            }
        });
        guard.start();
        try {
            // In run 0, HB is the preselected kuerzel. Run 1 has no preselection, but NOPASSFRA
            // MENU was set to 1 at the end of run 0. Both runs must return HB without a prompt.
            for (int run = 0; run < 2; run++) {
                serverFillsList();
                whenShown(DokukuerzelDialog.class, dialog -> {
                    JTable table = find(dialog.getContentPane(), JTable.class, null);
                    // Row 1 of the unfiltered list is expected to be HB, the only entry with a
                    // PASS2 node.
                    table.setRowSelectionInterval(1, 1);
                    find(dialog.getContentPane(), JButton.class, "OK").doClick();
                });
                // 1. das vorgewählte Kürzel, 2. mit abgeschalteter Passwortabfrage
                assertEquals("HB", show(run == 0 ? "HB" : null, null).getKuerzel());
                client.getEVAConnector().executeCommand("EVA", "S ^PRM(\"DOKKUE\",\"NOPASSFRA\",\"MENU\")=1");
            }
        } finally {
            // Stopped in finally so the timer does not keep running after a failed assertion.
            guard.stop();
        }
        assertEquals(List.of(), passwordAsked);

        // Clears the DOKKUE^UTIL4 entry while ^K200(7) still holds the nodes from the runs above.
        // The expected row count of 0 shows that the dialog does not list them without that
        // answer.
        client.getEVAConnector().executeCommand("EVA", "S ^STANDIN(\"DOKKUE^UTIL4\")=\"\"");
        List<Integer> rows = new ArrayList<>();
        whenShown(DokukuerzelDialog.class, dialog -> {
            rows.add(find(dialog.getContentPane(), JTable.class, null).getRowCount());
            find(dialog.getContentPane(), JButton.class, "Abbrechen").doClick();
        });
        // Abbrechen makes showDialog return null.
        assertNull(show(null, null));
        assertEquals(List.of(0), rows);
    }
}
