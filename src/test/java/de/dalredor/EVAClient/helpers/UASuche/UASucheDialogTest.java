/*
 * Exercises the doctor search dialog against a client built from three data entries. Two entries
 * share a name but are in different cities, and only the third has a fax number and a send
 * channel. open creates the dialog on the event thread and queues enableDialog, whose result, the
 * picked entry number, lands in picked[0] once the dialog closes. The tests type, click and press
 * keys through onEDT and poll with waitFor, and each test disposes the dialog and the client
 * afterwards.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.dialogs.ComboBoxDialog;

/** Arztsuche: Suche nach Name, Ort und Filtern, Auswahl, Versandweg. */
class UASucheDialogTest {

    @TempDir
    Path dir;

    private EVAClient client;
    private UASucheDialog dialog;
    /**
     * Written by the queued enableDialog call on the event thread; stays null when the dialog is
     * closed without a pick.
     */
    private final Long[] picked = new Long[1];

    @BeforeEach
    void start() throws Exception {
        // Entries 1 and 3 are in Berlin and entry 2 is in Hamburg; only entry 3 has FAX and VW
        // set, which both the fax filter and the send-channel test rely on.
        String data = TestSupport.writeData(dir,
                "^UA(1,\"NAME\")=\"Braun\"", "^UA(1,\"ORT\")=\"10115 Berlin\"",
                "^UA(2,\"NAME\")=\"Braun\"", "^UA(2,\"ORT\")=\"20095 Hamburg\"",
                "^UA(3,\"NAME\")=\"Bauer\"", "^UA(3,\"ORT\")=\"10117 Berlin\"", "^UA(3,\"FAX\")=\"030 1\"",
                "^UA(3,\"VW\")=\"Fax\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            dialog.dispose();
            client.dispose();
            return null;
        });
    }

    private JTable table() {
        return find(dialog.getContentPane(), JTable.class, null);
    }

    /** Öffnet den Dialog wie seine Aufrufer, mit Name und Ort; wartet auf den einen Treffer. */
    private void open(String name, String ort) throws Exception {
        dialog = onEDT(() -> new UASucheDialog(client));
        // Queued because enableDialog only returns its pick after the dialog closes; waiting on it
        // here would stall the test.
        SwingUtilities.invokeLater(() -> picked[0] = dialog.enableDialog(client.getMainFrame(), "EVA", name, ort,
                false, false, false, false, false, null));
        // With name "Braun" and place "Berlin" only entry 1 matches; waiting for a selected first
        // row also covers a search that finishes after the dialog appears.
        waitFor("ein Treffer gewählt", () -> dialog.isShowing() && table().getRowCount() == 1 && table().getSelectedRow() == 0);
    }

    @Test
    void sucheNachNameOrtUndFilterEnterWaehlt() throws Exception {
        open("Braun", "Berlin");
        List<JTextField> fields = TestSupport.findAll(dialog.getContentPane(), JTextField.class, null);
        // The second text field holds the place passed to open; the first holds the name.
        assertEquals("Berlin", onEDT(() -> fields.get(1).getText()));
        assertEquals("Braun", onEDT(() -> table().getValueAt(0, 0)));

        onEDT(() -> {
            // Name "B" with place Berlin matches entries 1 and 3; the fax checkbox then leaves
            // only entry 3.
            fields.get(0).setText("B");
            find(dialog.getContentPane(), JCheckBox.class, "Nur mit Faxeintrag").doClick();
            return null;
        });
        waitFor("nur Bauer", () -> table().getRowCount() == 1 && "Bauer".equals(table().getValueAt(0, 0)) && table().getSelectedRow() == 0);
        onEDT(() -> {
            // Enter on the table takes the selected row and closes the dialog, so enableDialog
            // returns 3.
            table().dispatchEvent(new KeyEvent(table(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        waitFor("Dialog zu", () -> !dialog.isShowing());
        assertEquals(3L, picked[0]);
    }

    @Test
    void versandwegAendern() throws Exception {
        // An empty place with this name matches only entry 3.
        open("Bauer", "");
        // Registered before the click, so the handler is ready when the choice dialog opens; it
        // picks KIM and confirms.
        whenShown(ComboBoxDialog.class, box -> {
            find(box.getContentPane(), JComboBox.class, null).setSelectedItem("KIM");
            find(box.getContentPane(), JButton.class, "OK").doClick();
        });
        // Queued because the click opens a modal dialog and would otherwise block the test thread.
        SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), JButton.class, "Versandweg ändern").doClick());
        waitFor("Versandweg gespeichert", () -> "KIM".equals(table().getValueAt(0, 4)));
        // Reads the value back from the data, showing it was stored and not only displayed in
        // column 4.
        assertEquals("KIM", client.getEVAConnector().getValue("EVA", "^UA(3,\"VW\")", false));
        onEDT(() -> {
            // Closing the window instead of picking leaves picked[0] null.
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor("Dialog zu", () -> !dialog.isShowing());
        assertEquals(null, picked[0]);
    }
}
