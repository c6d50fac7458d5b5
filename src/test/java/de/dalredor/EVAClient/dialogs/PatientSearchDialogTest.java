/*
 * Runs PatientSearchDialog end to end on three patients, 11, 12 and 13, stored under ^PAT with
 * name, first name, birth date, insurance number, phone, mail and Schein fields; only 13 has a
 * PASSWORT node. The dialog is opened on the EDT, either from the client's menu or through open(),
 * which completes a future with showDialog's return value. Meanwhile the test thread finds the
 * showing window with showing(). It runs searches through search(), which waits until the progress
 * bar leaves indeterminate mode, and picks rows by key or mouse events. Assertions cover the IDs
 * found per search option, the picked patient, and whether a password prompt appeared.
 */
package de.dalredor.EVAClient.dialogs;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog.SearchOption;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;

class PatientSearchDialogTest {

    @TempDir
    Path dir;

    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // Worked cases: 11 and 13 share birth month 03.1965 and Schein P. 11 and 12 share a
        // surname, and their phone numbers differ in separators and the last digit. Only 13 has a
        // PASSWORT node.
        String data = TestSupport.writeData(dir,
                "^PAT(11,\"NAME\")=\"Müller\"", "^PAT(11,\"VORNAME\")=\"Hans\"", "^PAT(11,\"GEBDAT\")=\"19650312\"",
                "^PAT(11,\"VNR\")=\"A123\"", "^PAT(11,\"TEL\")=\"030 1234567\"", "^PAT(11,\"MAIL\")=\"hans@example.de\"", "^PAT(11,\"SCHEINE\")=\"P\"",
                "^PAT(12,\"NAME\")=\"Müller\"", "^PAT(12,\"VORNAME\")=\"Petra\"", "^PAT(12,\"GEBDAT\")=\"19670923\"",
                "^PAT(12,\"VNR\")=\"B234\"", "^PAT(12,\"TEL\")=\"030/1234568\"", "^PAT(12,\"MAIL\")=\"petra@example.de\"",
                "^PAT(13,\"NAME\")=\"Weber\"", "^PAT(13,\"VORNAME\")=\"Maria\"", "^PAT(13,\"GEBDAT\")=\"19650301\"",
                "^PAT(13,\"VNR\")=\"A125\"", "^PAT(13,\"TEL\")=\"0221-98\"", "^PAT(13,\"MAIL\")=\"maria@example.de\"", "^PAT(13,\"SCHEINE\")=\"P\"", "^PAT(12,\"SCHEINE\")=\"K\"",
                "^PAT(13,\"PASSWORT\")=\"geheim\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
    }

    /**
     * Polls until a showing window of the type exists and returns the first one found. The dialogs
     * are opened asynchronously, so the test thread has to wait for them this way.
     */
    private static <T extends Window> T showing(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(type.getSimpleName() + " offen", () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Sucht wie ein Benutzer: Suchoption wählen, Begriff eingeben, Enter; wartet auf das Ende der Suche. */
    private static List<Long> search(PatientSearchDialog dialog, SearchOption option, String text) throws Exception {
        // Looked up once per call; the same table and progress bar serve every search in the
        // dialog.
        JTable table = find(dialog.getContentPane(), JTable.class, null);
        JProgressBar progress = find(dialog.getContentPane(), JProgressBar.class, null);
        onEDT(() -> {
            find(dialog.getContentPane(), JComboBox.class, null).setSelectedItem(option);
            JTextField field = find(dialog.getContentPane(), JTextField.class, null);
            field.setText(text);
            // postActionEvent fires the field's action listeners as Enter would, which starts the
            // search with the chosen option.
            field.postActionEvent();
            return null;
        });
        // The search counts as finished once the bar is no longer indeterminate, and only then are
        // the rows read.
        waitFor("Suche beendet", () -> !progress.isIndeterminate());
        return onEDT(() -> {
            List<Long> ids = new ArrayList<>();
            for (int row = 0; row < table.getRowCount(); row++) {
                // Finds the PNR column by its identifier, so column order does not matter; the
                // cell text is trimmed before it is parsed as a long.
                ids.add(Long.valueOf(table.getValueAt(row, table.getColumnModel().getColumnIndex("PNR")).toString().trim()));
            }
            return ids;
        });
    }

    private static void key(Component component, int code) {
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * showDialog stays in its modal loop until the dialog closes, so it is queued with invokeLater
     * and hands its result over through the future. This leaves the test thread free to drive the
     * dialog.
     */
    private CompletableFuture<EVAPatient> open(EVAPatient current) {
        CompletableFuture<EVAPatient> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(new PatientSearchDialog(client, "EVA").showDialog(null, current, "")));
        return result;
    }

    @Test
    void menuPatientSuchenTakesPatientPickedWithEnter() throws Exception {
        // Queued rather than run synchronously, because the menu action opens the modal search
        // dialog.
        SwingUtilities.invokeLater(() -> find(client.getJMenuBar().getMenu(0), JMenuItem.class, "Patient suchen").doClick());
        PatientSearchDialog dialog = showing(PatientSearchDialog.class);
        // The lower-case prefix "mül" finds both patients with that surname, so matching ignores
        // case.
        assertEquals(List.of(11L, 12L), search(dialog, SearchOption.NAME, "mül"));
        JTable table = find(dialog.getContentPane(), JTable.class, null);
        onEDT(() -> {
            // Row 1 is patient 12. Enter picks it, and the client then shows that patient's ID and
            // name.
            table.setRowSelectionInterval(1, 1);
            key(table, KeyEvent.VK_ENTER);
            return null;
        });
        waitFor("Dialog zu", () -> !dialog.isShowing());
        assertEquals(12, client.getPatientID());
        assertTrue(client.getTitle().contains("Müller, Petra"), client.getTitle());
    }

    @Test
    void eachSearchOptionSearchesItsFieldAndDoubleClickPicks() throws Exception {
        CompletableFuture<EVAPatient> result = open(null);
        PatientSearchDialog dialog = showing(PatientSearchDialog.class);
        assertEquals(List.of(11L, 12L), search(dialog, SearchOption.NAME, "Müller"));
        // The text after the space narrows the surname hits to those whose first name starts with
        // p, leaving only 12.
        assertEquals(List.of(12L), search(dialog, SearchOption.NAME, "müller p"));
        assertEquals(List.of(12L), search(dialog, SearchOption.FIRST_NAME, "pe"));
        // The birth-date search takes a dd.MM.yyyy fragment although the dates are stored as
        // yyyyMMdd; ".03.1965" matches 11 and 13.
        assertEquals(List.of(11L, 13L), search(dialog, SearchOption.BIRTHDATE, ".03.1965"));
        // Schein search for "p" finds 11 and 13, whose SCHEINE value is P; 12 has K.
        assertEquals(List.of(11L, 13L), search(dialog, SearchOption.SCHEIN, "p"));
        assertEquals(List.of(11L, 13L), search(dialog, SearchOption.INSURANCE_ID, "a12"));
        // With separators ignored, "030-123 456" matches the digits shared by 11's and 12's
        // numbers, despite their spaces and slash.
        assertEquals(List.of(11L, 12L), search(dialog, SearchOption.PHONE, "030-123 456"));
        assertEquals(List.of(13L), search(dialog, SearchOption.EMAIL, "maria@"));
        assertEquals(List.of(), search(dialog, SearchOption.NAME, "0 Müller"));

        // Refills the table after the empty result, so row 0 holds patient 11 for the
        // double-click.
        assertEquals(List.of(11L, 13L), search(dialog, SearchOption.BIRTHDATE, ".03.1965"));
        JTable table = find(dialog.getContentPane(), JTable.class, null);
        onEDT(() -> {
            Rectangle first = table.getCellRect(0, 0, true);
            // A press and release with click count 1, then again with count 2, make up one
            // double-click on the first cell.
            for (int click = 1; click <= 2; click++) {
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                    table.dispatchEvent(new MouseEvent(table, id, 0, 0, first.x + 2, first.y + 2, click, false, MouseEvent.BUTTON1));
                }
            }
            return null;
        });
        assertEquals(11, result.get(10, TimeUnit.SECONDS).getPatientID());
    }

    @Test
    void protectedPatientNeedsPasswordAndEscKeepsCurrentPatient() throws Exception {
        CompletableFuture<EVAPatient> result = open(null);
        PatientSearchDialog dialog = showing(PatientSearchDialog.class);
        // Patient 13 is the only one with a PASSWORT node, so picking it must open a
        // PasswordDialog.
        assertEquals(List.of(13L), search(dialog, SearchOption.FIRST_NAME, "Maria"));
        JTable table = find(dialog.getContentPane(), JTable.class, null);
        // Queued, because Enter opens the modal PasswordDialog and would block a synchronous EDT
        // call.
        SwingUtilities.invokeLater(() -> key(table, KeyEvent.VK_ENTER));
        PasswordDialog password = showing(PasswordDialog.class);
        onEDT(() -> {
            find(password.getContentPane(), JButton.class, "Abbrechen").doClick();
            return null;
        });
        // Cancelling the password prompt picks nothing and leaves the search dialog open.
        assertTrue(onEDT(dialog::isShowing));
        SwingUtilities.invokeLater(() -> key(table, KeyEvent.VK_ENTER));
        PasswordDialog again = showing(PasswordDialog.class);
        onEDT(() -> {
            find(again.getContentPane(), JPasswordField.class, null).setText("geheim");
            find(again.getContentPane(), JButton.class, "OK").doClick();
            return null;
        });
        EVAPatient weber = result.get(10, TimeUnit.SECONDS);
        assertEquals(13, weber.getPatientID());

        // ESC behält den aktuellen (auch geschützten) Patienten, ohne nach dem Passwort zu fragen
        CompletableFuture<EVAPatient> kept = open(weber);
        PatientSearchDialog second = showing(PatientSearchDialog.class);
        assertEquals(List.of(11L, 12L), search(second, SearchOption.NAME, "Mül"));
        List<String> asked = new ArrayList<>();
        // Records any password prompt and also disposes the second dialog, so a wrongly shown
        // prompt ends the wait instead of hanging the test.
        Timer guard = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof PasswordDialog && window.isShowing()) {
                    asked.add(((PasswordDialog) window).getTitle());
                    window.setVisible(false);
                    second.dispose();
                }
            }
        });
        guard.start();
        try {
            onEDT(() -> {
                // ESC in the search field closes the dialog and returns the current patient, even
                // though 13 is protected.
                key(find(second.getContentPane(), JTextField.class, null), KeyEvent.VK_ESCAPE);
                return null;
            });
            // assertSame expects the exact object passed in as current, not a newly loaded
            // patient.
            assertSame(weber, kept.get(10, TimeUnit.SECONDS));
        } finally {
            guard.stop();
        }
        assertEquals(List.of(), asked);
    }
}
