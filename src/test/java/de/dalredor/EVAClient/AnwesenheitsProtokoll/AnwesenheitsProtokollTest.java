package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jidesoft.combobox.DateChooserPanel;

import de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokollTableModel.Spalten;
import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.helpers.ConfigurableObjectEditor;

/** Das Anwesenheitsprotokoll, gestartet wie vom EVA-Client (A1 bis A7). */
class AnwesenheitsProtokollTest {

    @TempDir
    Path dir;

    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // Drops the plugin's stored preferences so that AutoReturn and other settings start from
        // their defaults in every test, whatever an earlier test saved.
        Preferences.userRoot().node("de/dalredor/EVAClient/AnwesenheitsProtokoll/AnwesenheitsProtokoll").removeNode();
        // Times are seconds since midnight, so 28800 is 08:00 and 33000 is 09:10; only entries 1,
        // 2 and 4 of 10.12. should become rows, because entry 3 carries DELETEDBY.
        String data = TestSupport.writeData(dir,
                "^STANDIN(\"DATE\")=\"20261210\"",
                "^PAT(4711,\"NAME\")=\"Müller\"", "^PAT(4711,\"VORNAME\")=\"Hans\"",
                "^PAT(4712,\"NAME\")=\"Schmidt\"", "^PAT(4712,\"VORNAME\")=\"Anna\"",
                "^PAT(4713,\"NAME\")=\"Meier\"", "^PAT(4713,\"VORNAME\")=\"Klaus\"",
                "^TMPRM(\"WZ\",\"1\")=\"Anmeldung\"",
                "^TMPRM(\"RAUM\",\"3\")=\"Behandlung\"",
                // 08:00 gekommen, Termin 08:15, 08:35 im Raum, 09:00 entfernt
                "^ANWPROTO(20261210,1,\"PNR\")=4711",
                "^ANWPROTO(20261210,1,\"KOMM_ZEIT\")=28800",
                "^ANWPROTO(20261210,1,\"TERMIN_ZEIT\")=29700",
                "^ANWPROTO(20261210,1,\"RAUM_ZEIT\")=30900",
                "^ANWPROTO(20261210,1,\"LOESCH_ZEIT\")=32400",
                "^ANWPROTO(20261210,1,\"ANLASS\")=\"Kontrolle\"",
                "^ANWPROTO(20261210,1,\"HISTORIE\",28800)=\"1\"",
                "^ANWPROTO(20261210,1,\"HISTORIE\",30900)=\"3\"",
                // 09:10 gekommen, Termin 09:15, wartet noch
                "^ANWPROTO(20261210,2,\"PNR\")=4712",
                "^ANWPROTO(20261210,2,\"KOMM_ZEIT\")=33000",
                "^ANWPROTO(20261210,2,\"TERMIN_ZEIT\")=33300",
                "^ANWPROTO(20261210,2,\"HISTORIE\",33000)=\"1\"",
                // gelöscht
                "^ANWPROTO(20261210,3,\"PNR\")=4713",
                "^ANWPROTO(20261210,3,\"KOMM_ZEIT\")=34000",
                "^ANWPROTO(20261210,3,\"DELETEDBY\")=2",
                "^ANWPROTO(20261210,3,\"HISTORIE\",34000)=\"1\"",
                // 10:00 gekommen, 10:05 ohne Raum entfernt, Termin erst 10:30
                "^ANWPROTO(20261210,4,\"PNR\")=4713",
                "^ANWPROTO(20261210,4,\"KOMM_ZEIT\")=36000",
                "^ANWPROTO(20261210,4,\"LOESCH_ZEIT\")=36300",
                "^ANWPROTO(20261210,4,\"TERMIN_ZEIT\")=37800",
                "^ANWPROTO(20261210,4,\"HISTORIE\",36000)=\"1\"",
                "^ANWPROTO(20261209,1,\"PNR\")=4711",
                "^ANWPROTO(20261209,1,\"KOMM_ZEIT\")=28800",
                "^ANWPROTO(20261209,1,\"HISTORIE\",28800)=\"1\"");
        client = onEDT(() -> new EVAClient(data));
        onEDT(() -> {
            client.setVisible(true);
            client.startPlugin("Anwesenheitsprotokoll 20261210 1", false);
            return null;
        });
        // Loading is polled rather than assumed, and a count of 3 confirms that the deleted entry
        // and the 09.12. entry are left out.
        waitFor("Protokoll vom 10.12. gelesen", () -> table().getRowCount() == 3);
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            plugin().autoReturn.value = false;
            client.dispose();
            return null;
        });
    }

    private AnwesenheitsProtokoll plugin() {
        // The plugin is looked up in the client's settings registry under its class name; the cast
        // holds only while the Anwesenheitsprotokoll plugin is registered there.
        return (AnwesenheitsProtokoll) client.getSettings("AnwesenheitsProtokoll");
    }

    private JXTable table() {
        return find(client.getMainPanel(), JXTable.class, null);
    }

    private AnwesenheitsProtokollTableModel model() {
        return (AnwesenheitsProtokollTableModel) table().getModel();
    }

    private Object value(int row, Spalten spalte) {
        // The column number comes from the model itself, so values are read in model coordinates
        // whatever the view's column order or sorting.
        return model().getValueAt(row, model().getSpaltenNummer(spalte));
    }

    private String terminal() throws Exception {
        // The terminal view is the first JTextArea in the main panel; it echoes every command
        // sent, each prefixed with "> ".
        return onEDT(() -> find(client.getMainPanel(), JTextArea.class, null).getText());
    }

    private String node(String ref) throws Exception {
        return client.getEVAConnector().getValue("TV", ref, false);
    }

    private JMenuItem menuItem(String text) {
        // The plugin's own menu is the last one in the menu bar.
        JMenu menu = client.getJMenuBar().getMenu(client.getJMenuBar().getMenuCount() - 1);
        return find(menu, JMenuItem.class, text);
    }

    private Rectangle cell(int row, Spalten spalte) {
        // Only the column is converted to view coordinates; the row is used as a view row, which
        // matches the model row only while the table is unsorted.
        return table().getCellRect(row, table().convertColumnIndexToView(model().getSpaltenNummer(spalte)), true);
    }

    /** Rechtsklick auf die Zeile, dann den Eintrag des Kontextmenüs wählen. */
    private void popupMenu(int row, String item) throws Exception {
        onEDT(() -> {
            Rectangle r = cell(row, Spalten.Patientenname);
            // The popup opens on a MOUSE_RELEASED event that is flagged as a popup trigger with
            // BUTTON3; the +5 offsets place the point inside the name cell.
            table().dispatchEvent(new MouseEvent(table(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                    r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
            // Dispatching on the EDT opens the popup synchronously, so the popup is the first
            // element of the current menu selection path.
            JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            find(popup, JMenuItem.class, item).doClick();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private List<Object> history() throws Exception {
        return onEDT(() -> {
            JList<Object> list = find(client.getMainPanel(), JList.class, null);
            List<Object> entries = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                entries.add(list.getModel().getElementAt(i));
            }
            return entries;
        });
    }

    @Test
    void a1ListsTheDaysEntriesWithoutDeletedOnesAndTheHistoryOfTheSelectedOne() throws Exception {
        // Rows keep entry order 1, 2, 4, which gives patients 4711, 4712 and 4713; patient numbers
        // arrive as Long.
        assertEquals(List.of(4711L, 4712L, 4713L), List.of(value(0, Spalten.PatientenNummer), value(1, Spalten.PatientenNummer), value(2, Spalten.PatientenNummer)));
        assertEquals("Müller, Hans", value(0, Spalten.Patientenname));
        assertEquals("Anwesenheitsprotokoll vom Donnerstag, 10. Dezember 2026: 3 Einträge",
                onEDT(() -> find(client.getMainPanel(), JLabel.class, null).getText()));
        // The title says "von heute" because ^STANDIN("DATE") is 20261210, the day being shown.
        assertTrue(client.getTitle().contains("Anwesenheitsprotokoll von heute"), client.getTitle());
        waitFor("vorausgewählte Zeile 1", () -> table().getSelectedRow() == 1);
        // The preselected row 1 is entry 2; its single history value "1" at 33000 s appears as
        // 09:10 with the waiting room name taken from ^TMPRM("WZ","1").
        assertEquals(List.of("09:10 Uhr: Wartezimmer Anmeldung (1)"), history());

        onEDT(() -> {
            table().setRowSelectionInterval(0, 0);
            return null;
        });
        // Entry 1's history gives 08:00 in waiting room 1 and 08:35 (30900 s) in room 3.
        // LOESCH_ZEIT 32400 is appended as "09:00 Uhr: Entfernt" even though it is not a HISTORIE
        // node.
        assertEquals(List.of("08:00 Uhr: Wartezimmer Anmeldung (1)", "08:35 Uhr: Raum Behandlung (3)", "09:00 Uhr: Entfernt"), history());

        onEDT(() -> {
            // Clicking the day button "9" in the JIDE date chooser switches the protocol to 09.12.
            find(find(client.getMainPanel(), DateChooserPanel.class, null), JButton.class, "9").doClick();
            return null;
        });
        waitFor("Protokoll vom 09.12.", () -> table().getRowCount() == 1);
        assertTrue(client.getTitle().contains("Anwesenheitsprotokoll vom 09.12.2026"), client.getTitle());
    }

    @Test
    void a1PreselectedRowIsTheModelRowInTheSortedTable() throws Exception {
        onEDT(() -> {
            client.closeActivePlugin();
            client.startPlugin("Anwesenheitsprotokoll 20261210 1", false);
            // Restarting and sorting by name in a single EDT task sorts the table before the
            // preselection takes effect. Ascending order is Meier (model 2), Müller (model 0),
            // Schmidt (model 1), so model row 1 now sits in view row 2, and selecting view row 1
            // instead would give 4711.
            table().setSortOrder(table().convertColumnIndexToView(model().getSpaltenNummer(Spalten.Patientenname)), SortOrder.ASCENDING);
            return null;
        });
        waitFor("vorausgewählte Zeile", () -> table().getSelectedRow() > -1);
        assertEquals(4712L, onEDT(() -> value(table().convertRowIndexToModel(table().getSelectedRow()), Spalten.PatientenNummer)));
    }

    @Test
    void a2DoubleClickEnterAndAufrufenCallThePatientInTheTerminal() throws Exception {
        onEDT(() -> {
            // Double-click and Enter run with AutoReturn off; only the popup call afterwards runs
            // with it on, which is why "K F" and "ANWPROTO 20261210 2" follow only the last "P
            // 4713" in the expected terminal text.
            plugin().autoReturn.value = false;
            Rectangle r = cell(0, Spalten.Patientenname);
            // A click count of 2 makes this a double-click on row 0, which calls patient 4711; the
            // Enter on row 1 then calls 4712.
            table().dispatchEvent(new MouseEvent(table(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
            table().setRowSelectionInterval(1, 1);
            table().dispatchEvent(new KeyEvent(table(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            plugin().autoReturn.value = true;
            return null;
        });
        popupMenu(2, "Aufrufen");
        assertEquals("> EVA\n> P 4711\n> EVA\n> P 4712\n> EVA\n> P 4713\n> K F\n> ANWPROTO 20261210 2\n", terminal());
    }

    @Test
    void a3EntfernenAndAufrufenUndEntfernenMarkTheEntryDeleted() throws Exception {
        // The update broadcast carries this client's random ID, and a5 relies on that to make the
        // client ignore its own messages.
        String message = "EVACLIENT ANWPROTO UPDATE 20261210 " + client.getEvaRandomID();
        popupMenu(0, "Entfernen");
        waitFor("Zeile entfernt", () -> table().getRowCount() == 2);
        // Removal writes the client's EIO into DELETEDBY instead of deleting the nodes, and one
        // update message is broadcast.
        assertEquals(String.valueOf(client.getEIO()), node("^ANWPROTO(20261210,1,\"DELETEDBY\")"));
        assertEquals(List.of(message), client.getEVAConnector().getSentMessages());

        // After the first removal, the former row 1 (entry 2, patient 4712) has moved up to row 0.
        popupMenu(0, "Aufrufen & Entfernen");
        waitFor("Zeile entfernt", () -> table().getRowCount() == 1);
        assertEquals(String.valueOf(client.getEIO()), node("^ANWPROTO(20261210,2,\"DELETEDBY\")"));
        assertEquals(List.of(message, message), client.getEVAConnector().getSentMessages());
        assertTrue(terminal().endsWith("> P 4712\n"), terminal());
        assertEquals(4713L, value(0, Spalten.PatientenNummer));
    }

    @Test
    void a4EditedAnlassIsWrittenToProtoAnlass() throws Exception {
        onEDT(() -> {
            // Editing goes through the real cell editor, and stopCellEditing is what triggers the
            // write to the server.
            table().editCellAt(0, table().convertColumnIndexToView(model().getSpaltenNummer(Spalten.Anlass)));
            ((JTextField) table().getEditorComponent()).setText("Nach \"Befund\"");
            return table().getCellEditor().stopCellEditing();
        });
        // The edit goes to PROTO_ANLASS while the original ANLASS stays unchanged; the embedded
        // quotes check that the value is stored verbatim.
        assertEquals("Nach \"Befund\"", node("^ANWPROTO(20261210,1,\"PROTO_ANLASS\")"));
        assertEquals("Kontrolle", node("^ANWPROTO(20261210,1,\"ANLASS\")"));
        assertEquals("Nach \"Befund\"", value(0, Spalten.Anlass));
        assertEquals(List.of("EVACLIENT ANWPROTO UPDATE 20261210 " + client.getEvaRandomID()), client.getEVAConnector().getSentMessages());
    }

    @Test
    void a4AnlassEditedWhileAnotherDayLoadsIsWrittenToTheShownDay() throws Exception {
        onEDT(() -> {
            find(find(client.getMainPanel(), DateChooserPanel.class, null), JButton.class, "9").doClick();
            // bearbeitet, nachdem der 09.12. gewählt ist, bevor er gelesen ist
            SwingUtilities.invokeLater(() -> {
                table().editCellAt(0, table().convertColumnIndexToView(model().getSpaltenNummer(Spalten.Anlass)));
                ((JTextField) table().getEditorComponent()).setText("Befund");
                table().getCellEditor().stopCellEditing();
            });
            return null;
        });
        // An empty EDT task returns only after the queued edit has run, because the EDT handles
        // events in order.
        onEDT(() -> null);
        // The value must land on the 10.12. entry that was on screen when editing began, not on a
        // 09.12. entry.
        assertEquals("Befund", node("^ANWPROTO(20261210,1,\"PROTO_ANLASS\")"));
        assertEquals(List.of("EVACLIENT ANWPROTO UPDATE 20261210 " + client.getEvaRandomID()), client.getEVAConnector().getSentMessages());
    }

    @Test
    void a5RefreshAndUpdateMessagesReloadButOwnMessagesAndOtherDaysAreIgnored() throws Exception {
        // Entry 5 is added on the server without any notification, so only a reload can make it
        // appear.
        client.getEVAConnector().executeCommand("TV", "S ^ANWPROTO(20261210,5,\"PNR\")=4711,^ANWPROTO(20261210,5,\"HISTORIE\",40000)=\"1\"");
        // Three messages that must not reload: this client's own ID, another day, and another
        // message type.
        client.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT ANWPROTO UPDATE 20261210 " + client.getEvaRandomID());
        client.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT ANWPROTO UPDATE 20261209 anderer");
        client.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT PAL UPDATE EVA anderer");
        onEDT(() -> null);
        // The empty EDT task plus the one-second pause give any wrongly triggered reload time to
        // finish before the unchanged count of 3 is checked.
        Thread.sleep(1000);
        assertEquals(3, (int) onEDT(() -> table().getRowCount()));

        onEDT(() -> {
            // The Aktualisieren menu item reloads regardless, which brings in entry 5.
            menuItem("Aktualisieren").doClick();
            return null;
        });
        waitFor("neu gelesen mit F5", () -> table().getRowCount() == 4);

        client.getEVAConnector().executeCommand("TV", "S ^ANWPROTO(20261210,6,\"PNR\")=4712,^ANWPROTO(20261210,6,\"HISTORIE\",40000)=\"1\"");
        // A waiting-room update naming the shown day also triggers a reload, which adds entry 6.
        client.getEVAConnector().sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE 1 20261210");
        waitFor("neu gelesen nach Wartezimmer-Nachricht", () -> table().getRowCount() == 5);
    }

    @Test
    void a6PrintsTheProtocolOnThePrinter() throws Exception {
        // The one-second margin allows for coarse file timestamps, so the PDF for this job still
        // passes the lastModified check.
        long start = System.currentTimeMillis() - 1000;
        // invokeLater is used because the print dialog is modal and would block an onEDT call
        // until it closed.
        SwingUtilities.invokeLater(() -> menuItem("Drucken").doClick());
        JButton[] print = new JButton[1];
        waitFor("Druckdialog", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    print[0] = find(dialog.getContentPane(), JButton.class, "Drucken");
                    // The button label depends on the print dialog's locale, so both labels are
                    // tried.
                    print[0] = print[0] != null ? print[0] : find(dialog.getContentPane(), JButton.class, "Print");
                    if (print[0] != null) {
                        return true;
                    }
                }
            }
            return false;
        });
        onEDT(() -> {
            print[0].doClick();
            return null;
        });
        // The job is considered handed off once no dialog is showing, which includes the progress
        // dialog.
        waitFor("Fortschrittsdialog geschlossen", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });

        // cups-pdf legt die Seiten in ~/PDF ab, der Dateiname beginnt mit dem Auftragsnamen
        String text = "";
        // Polls every 500 ms for up to 60 s, because the printer writes the PDF asynchronously
        // after the job is sent.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !text.contains("Anwesenheitsprotokoll vom 10.12.2026"); Thread.sleep(500)) {
            File[] pdfs = new File(System.getProperty("user.home"), "PDF").listFiles((d, name) -> name.startsWith("TV_Anwesenheitsprotokoll") && name.endsWith(".pdf"));
            // listFiles returns null when the folder does not exist yet, so that case is treated
            // as no files.
            for (File pdf : pdfs == null ? new File[0] : pdfs) {
                // Only PDFs written since the test began are read, so an older printout with the
                // same heading cannot satisfy the assertion.
                if (pdf.lastModified() >= start) {
                    Process pdftotext = new ProcessBuilder("pdftotext", "-layout", pdf.getPath(), "-").start();
                    text = new String(pdftotext.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    pdftotext.waitFor();
                }
            }
        }
        assertTrue(text.contains("Anwesenheitsprotokoll vom 10.12.2026"), text);
        assertTrue(text.contains("Müller, Hans"), text);
    }

    @Test
    void a7EinstellungenSavesAutoReturn() throws Exception {
        // The handler is registered first because clicking Einstellungen opens a modal editor, and
        // doClick does not return until that editor closes.
        whenShown(ConfigurableObjectEditor.class, dialog -> {
            find(dialog.getContentPane(), JCheckBox.class, "AutoReturn").setSelected(true);
            find(dialog.getContentPane(), JButton.class, "OK").doClick();
        });
        onEDT(() -> {
            menuItem("Einstellungen").doClick();
            return null;
        });
        assertTrue(plugin().autoReturn.value);
        assertTrue(plugin().getPrefs().getBoolean("AutoReturn", false));
    }

    @Test
    void waitingTimesEndAtTheRoomOrTheRemovalAndWaitingEntriesShowWartend() throws Exception {
        // The come wait runs from KOMM_ZEIT to RAUM_ZEIT: 30900−28800 = 2100 s, shown as "0:35".
        // The appointment wait runs from TERMIN_ZEIT: 30900−29700 = 1200 s, shown as "0:20".
        assertEquals("0:35", value(0, Spalten.KommWarteZeit));
        assertEquals("0:20", value(0, Spalten.TerminWarteZeit));
        // Entry 2 has neither RAUM_ZEIT nor LOESCH_ZEIT, so both waits show "Wartend".
        assertEquals("Wartend", value(1, Spalten.KommWarteZeit));
        assertEquals("Wartend", value(1, Spalten.TerminWarteZeit));
        // Entry 4 ends at LOESCH_ZEIT: 36300−36000 = 300 s gives "0:05", and 36300−37800 = −1500 s
        // gives "-0:25", because the appointment was later than the removal.
        assertEquals("0:05", value(2, Spalten.KommWarteZeit));
        assertEquals("-0:25", value(2, Spalten.TerminWarteZeit));
    }
}
