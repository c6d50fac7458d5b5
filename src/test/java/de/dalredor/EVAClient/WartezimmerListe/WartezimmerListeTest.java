/*
 * Swing integration tests that start the client on a written data file and drive the
 * WartezimmerListe plugin the way a user would: plugin start commands, context menus, key
 * bindings, cell edits, drag and drop, dialogs and update messages. Each test builds its own
 * client from DATA plus extra nodes, runs UI steps on the Swing thread, and waits for tables to
 * reload. Results are checked in three places: the calls and sent messages recorded by the
 * connector, the table models, and captured log records. Stored preferences and the log handler
 * are reset before each test. All windows are disposed after each test.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.findAll;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jidesoft.swing.JideButton;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTableModel.Spalten;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

/**
 * The tables are addressed as "WZ n" or "RAUM n" throughout. The expected values come from DATA:
 * collective call 1 holds waiting rooms 1 and 2 and rooms 1 and 2, and collective call 2 holds
 * waiting room 3 and room 3.
 */
class WartezimmerListeTest {

    /** Sammelaufruf 1: Wartezimmer 1, 2 und Räume 1 (höchstens 1 Patient, voll), 2; Sammelaufruf 2: Wartezimmer 3, Raum 3. */
    private static final List<String> DATA = List.of(
            "^STANDIN(\"DATE\")=\"20261210\"",
            "^STANDIN(\"CALL^VERSIO\")=249",
            "^STANDIN(\"SETWZTNR^TMGUI01\")=0",
            "^STANDIN(\"GPSCHART^UTIL2\")=\"K\"",
            "^STANDIN(\"listRooms^RESTSRVWaitingroomMonitor\")=\"1\"_$C(31)_\"Behandlung\"_$C(30)_\"2\"_$C(31)_\"Röntgen\"",
            "^WZM(\"V2Settings\",\"activate\")=\"X\"",
            "^PAT(4711,\"NAME\")=\"Müller\"", "^PAT(4711,\"VORNAME\")=\"Hans\"", "^PAT(4711,\"BETREUER\")=\"HB\"",
            "^PAT(4712,\"NAME\")=\"Schmidt\"", "^PAT(4712,\"VORNAME\")=\"Anna\"",
            "^PAT(4713,\"NAME\")=\"Meier\"", "^PAT(4713,\"VORNAME\")=\"Klaus\"",
            "^TMPRM(\"SAMWZ\",1)=\"Praxis\"", "^TMPRM(\"SAMWZ\",1,\"WZ\",1)=1", "^TMPRM(\"SAMWZ\",1,\"WZ\",2)=2",
            "^TMPRM(\"SAMWZ\",1,\"RAUM\",1)=1", "^TMPRM(\"SAMWZ\",1,\"RAUM\",2)=2",
            "^TMPRM(\"SAMWZ\",2)=\"Labor\"", "^TMPRM(\"SAMWZ\",2,\"WZ\",1)=3", "^TMPRM(\"SAMWZ\",2,\"RAUM\",1)=3",
            "^TMPRM(\"WZ\",1)=\"Anmeldung\"", "^TMPRM(\"WZ\",2)=\"Hausarzt\"", "^TMPRM(\"WZ\",3)=\"Labor\"",
            "^TMPRM(\"RAUM\",1)=\"Behandlung\"", "^TMPRM(\"RAUM\",1,\"MAXANZ\")=1",
            "^TMPRM(\"RAUM\",2)=\"Röntgen\"", "^TMPRM(\"RAUM\",2,\"MAXANZ\")=2",
            "^TMPRM(\"RAUM\",3)=\"Labor\"", "^TMPRM(\"RAUM\",3,\"MAXANZ\")=1",
            "^WZ(1,20261210,1,\"PNR\")=4711", "^WZ(1,20261210,1,\"KOMM_ZEIT\")=28800", "^WZ(1,20261210,1,\"ANLASS\")=\"Kontrolle\"",
            "^WZ(1,20261210,1,\"TERMIN_ZEIT\")=29700", "^WZ(1,20261210,1,\"TERMIN_PLAN\")=1", "^WZ(1,20261210,1,\"BETREUER\")=\"HB\"",
            "^WZ(1,20261210,2,\"PNR\")=4712", "^WZ(1,20261210,2,\"KOMM_ZEIT\")=29400", "^WZ(1,20261210,2,\"OVERRIDE\")=1",
            "^WZ(2,20261209,1,\"PNR\")=4713", "^WZ(2,20261209,1,\"KOMM_ZEIT\")=36000",
            "^RAUM(1,20261210,1,\"PNR\")=4713", "^RAUM(1,20261210,1,\"KOMM_ZEIT\")=27000", "^RAUM(1,20261210,1,\"AUS_WARTEZIMMER\")=1",
            "^TNR(4711,20261210,555,1)=\"1;15;Kontrolle;ADM;KON;0;;K\"",
            "^TMPRM(\"BHD\",\"KON\")=15", "^TMPRM(\"BHD\",\"KON\",\"TAL\")=\"Kontrolle\"");

    /**
     * A fresh directory for each test; it holds the written data file and, in the video test, a
     * script that stands in for the browser.
     */
    @TempDir
    Path dir;

    /**
     * Stays null until client() runs, so start() can tell whether it must first create a client.
     */
    private EVAClient client;
    /**
     * Log records can be published by whichever thread logs, while the test thread reads the list,
     * so a copy-on-write list keeps both sides consistent.
     */
    private final List<LogRecord> log = new CopyOnWriteArrayList<>();
    /**
     * Only collects records for the error test; flush and close have nothing to release.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord logRecord) {
            log.add(logRecord);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void forgetTableLayout() throws Exception {
        // Removing the whole node means that column order or table settings saved by an earlier
        // test cannot change what this test sees; within one test the layout can still be saved
        // and reread.
        Preferences.userRoot().node("/de/dalredor/EVAClient/WartezimmerListe").removeNode();
        // The handler is added to the shared logger before each test so that the SEVERE records of
        // this test alone end up in the log list.
        Logger.getLogger("EVAClient").addHandler(logHandler);
    }

    @AfterEach
    void stop() throws Exception {
        // The logger outlives the test instance, so the handler must come off, or the handlers of
        // all earlier tests would keep collecting.
        Logger.getLogger("EVAClient").removeHandler(logHandler);
        onEDT(() -> {
            // An open popup would stay registered with the shared menu manager, so its path is
            // cleared before every window, including any left-over dialog, is disposed.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    /** Startet den Client (sichtbar) auf den Testdaten und weiteren Knoten. */
    private void client(String... moreData) throws Exception {
        // DATA is immutable, so the extra nodes are appended to a copy.
        List<String> lines = new ArrayList<>(DATA);
        lines.addAll(Arrays.asList(moreData));
        String data = TestSupport.writeData(dir, lines.toArray(new String[0]));
        // The client is built and shown on the Swing thread; onEDT hands the created instance back
        // to the test thread.
        client = onEDT(() -> new EVAClient(data));
        onEDT(() -> {
            client.setVisible(true);
            return null;
        });
    }

    /** Startet das Plugin mit den Parametern, wie es der Client tut (vorher den Client, falls noch keiner läuft). */
    private void start(String parameters, String... moreData) throws Exception {
        // The extra nodes only take effect when this call creates the client; if a test already
        // called client(...), anything passed here is ignored.
        if (client == null) {
            client(moreData);
        }
        onEDT(() -> {
            // The text is the plugin name followed by its parameters, for example
            // "WartezimmerListe VIEW 1" shows collective call 1.
            client.startPlugin("WartezimmerListe " + parameters, false);
            return null;
        });
    }

    private EVAConnector server() {
        return client.getEVAConnector();
    }

    /** Die Tabelle eines Wartezimmers ("WZ 1") oder Raumes ("RAUM 1") im Hauptfenster, null wenn nicht gezeigt. */
    private Wartezimmer table(String which) {
        // Builds the same key as tables() from isRaum and the ID and returns the first table that
        // matches, so "RAUM 1" and "WZ 1" stay apart even though both have ID 1.
        for (Wartezimmer wz : findAll(client.getMainPanel(), Wartezimmer.class, null)) {
            if (which.equals((wz.getTableModel().isRaum() ? "RAUM " : "WZ ") + wz.getTableModel().getWartezimmerID())) {
                return wz;
            }
        }
        return null;
    }

    private List<String> tables() {
        // The names come in component order, which the tests compare with the expected arrangement
        // (waiting rooms before rooms).
        List<String> names = new ArrayList<>();
        for (Wartezimmer wz : findAll(client.getMainPanel(), Wartezimmer.class, null)) {
            names.add((wz.getTableModel().isRaum() ? "RAUM " : "WZ ") + wz.getTableModel().getWartezimmerID());
        }
        return names;
    }

    private int rows(String which) {
        Wartezimmer wz = table(which);
        // A missing table gives -1 instead of throwing, so wait conditions such as rows("WZ 2") ==
        // 0 stay false until the table exists.
        return wz == null ? -1 : wz.getTableModel().getRowCount();
    }

    private void showPraxis() throws Exception {
        // WZ 1 has two entries on the shown day and RAUM 1 has one; the only entry of WZ 2 carries
        // the day before, so WZ 2 is expected to be empty.
        start("VIEW 1");
        waitFor("Sammelaufruf 1 geladen", () -> rows("WZ 1") == 2 && rows("RAUM 1") == 1 && rows("WZ 2") == 0);
    }

    /** Öffnet das Kontextmenü der Zeile (rechte Maustaste) und klickt den Eintrag (in Untermenüs: Pfad). */
    private void menu(String which, int row, String... path) throws Exception {
        onEDT(() -> {
            clickMenu(which, row, path);
            return null;
        });
    }

    /** {@link #menu} im Swing-Thread. */
    private void clickMenu(String which, int row, String... path) {
        // The release event uses popup trigger true and button 3, placed two pixels inside the
        // cell of column 1 of the row, which opens the context menu as a right click would.
        JXTable liste = table(which).getListe();
        Rectangle cell = liste.getCellRect(row, 1, true);
        liste.dispatchEvent(new MouseEvent(liste, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0,
                cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
        // The opened popup is the first element of the menu manager's selected path; every path
        // element but the last names a submenu to descend into.
        java.awt.Container menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        for (int i = 0; i < path.length - 1; i++) {
            menu = find(menu, JMenu.class, path[i]);
        }
        JMenuItem item = find(menu, JMenuItem.class, path[path.length - 1]);
        // The popup is closed before the item is clicked, as a real click would close it, so the
        // action runs with no menu open.
        MenuSelectionManager.defaultManager().clearSelectedPath();
        item.doClick();
    }

    /** Führt die Tastenbindung der Komponente aus, wie sie der Druck der Taste auslöst. */
    private static void key(JComponent component, int condition, KeyStroke keyStroke) {
        // Runs the action that the input map binds to the stroke, without a real key event, so
        // focus does not matter; a missing binding makes get return null and the test fail.
        component.getActionMap().get(component.getInputMap(condition).get(keyStroke))
                .actionPerformed(new ActionEvent(component, ActionEvent.ACTION_PERFORMED, null));
    }

    /**
     * Zieht die Zeile row der Tabelle from und lässt sie vor der Zeile toRow der Tabelle to los (toRow = Zeilenzahl:
     * dahinter): die Übertragung des TransferHandlers der Quelle geht an den DropTarget des Ziels wie beim Loslassen.
     */
    private static void drag(JTable from, int row, JTable to, int toRow) {
        // The transfer is built by the source's own handler and delivered to the target's drop
        // target, so both the export and the import code of the tables run, without a native drag
        // session.
        drop(grab(from, row), to, toRow);
    }

    /** Die Übertragung, die der TransferHandler beim Ziehen der Zeile erzeugt. */
    private static Transferable grab(JTable from, int row) {
        // The selected row is the one the handler exports.
        from.setRowSelectionInterval(row, row);
        Clipboard clipboard = new Clipboard("Drag");
        // Exporting with MOVE into a private clipboard yields the same kind of transfer a drag
        // creates, without touching the system clipboard.
        from.getTransferHandler().exportToClipboard(from, clipboard, TransferHandler.MOVE);
        return clipboard.getContents(null);
    }

    private static void drop(Transferable t, JTable to, int toRow) {
        // Aims one pixel below the top edge of row toRow. For example, with a row height of 16 and
        // toRow 2 the point is (5, 33); with toRow equal to the row count it lies below the last
        // row. This assumes that all rows have the same height.
        Point at = new Point(5, toRow * to.getRowHeight() + 1);
        DropTarget target = to.getDropTarget();
        // dragEnter comes before the drop so the target sees a drag enter first, as in a real
        // drag. The overrides make the events report the grabbed transfer and its flavors, because
        // no drag session exists to supply them.
        target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
            @Override
            public Transferable getTransferable() {
                return t;
            }

            @Override
            public DataFlavor[] getCurrentDataFlavors() {
                return t.getTransferDataFlavors();
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return t.isDataFlavorSupported(flavor);
            }
        });
        // The drop event answers with the same transfer, so the target imports exactly what grab
        // exported.
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
            @Override
            public Transferable getTransferable() {
                return t;
            }

            @Override
            public DataFlavor[] getCurrentDataFlavors() {
                return t.getTransferDataFlavors();
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return t.isDataFlavorSupported(flavor);
            }
        });
    }

    /**
     * The documentation code of the client, which the expected server calls carry as an argument.
     */
    private String kuerzel() {
        return client.getDokumentationsKuerzel();
    }

    @Test
    void viewShowsTheCollectiveCallAnotherCallAnotherDayReloadsOnF5AndKeepsTheColumnLayout() throws Exception {
        // The plugin must show waiting rooms before rooms, build patient names as "name, first
        // name", and show the server time label starting with the weekday and the date.
        showPraxis();
        assertEquals(List.of("WZ 1", "WZ 2", "RAUM 1", "RAUM 2"), onEDT(this::tables));
        assertEquals("Müller, Hans", table("WZ 1").getTableModel().getEintrag(0).getPatientName());
        JLabel serverzeit = onEDT(() -> findAll(client.getMainPanel(), JLabel.class, null).stream()
                .filter(label -> label.getText().startsWith("Serverzeit")).findFirst().get());
        assertTrue(serverzeit.getText().startsWith("Serverzeit: Do. 10.12.2026 "), serverzeit.getText());

        onEDT(() -> {
            // The combo item names the collective call and its number; the next assertion does not
            // wait, so switching is expected to rebuild the tables at once.
            find(client.getMainPanel(), JComboBox.class, null).setSelectedItem("Labor (2)");
            return null;
        });
        assertEquals(List.of("WZ 3", "RAUM 3"), onEDT(this::tables));
        onEDT(() -> {
            find(client.getMainPanel(), JComboBox.class, null).setSelectedItem("Praxis (1)");
            // On the day before only the entry of WZ 2 exists, so both tables and the window title
            // change. This is done with a wait, because the rows are reread.
            find(client.getMainPanel(), JSpinner.class, null).setValue(new SimpleDateFormat("yyyyMMdd").parse("20261209"));
            return null;
        });
        waitFor("Tag davor", () -> rows("WZ 2") == 1 && rows("WZ 1") == 0 && client.getTitle().contains("vom 09.12.2026"));

        // The handler is registered before the button opens the calendar dialog. Filtering on
        // enabled skips any disabled button with the same label.
        whenShown(JDialog.class, calendar -> findAll(calendar.getContentPane(), JButton.class, "10").stream()
                .filter(JButton::isEnabled).findFirst().get().doClick());
        onEDT(() -> {
            find(client.getMainPanel(), JideButton.class, null).doClick();
            return null;
        });
        waitFor("10.12. aus dem Kalender", () -> rows("WZ 1") == 2 && rows("WZ 2") == 0);

        // Writes a new entry for WZ 2 on the shown day directly on the server; nothing is reread
        // until F5.
        server().executeCommand("TV", "S ^WZ(2,20261210,1,\"PNR\")=4713,^WZ(2,20261210,1,\"KOMM_ZEIT\")=30000");
        onEDT(() -> {
            // F5 is bound on the panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the binding is
            // looked up under that condition.
            key(find(client.getMainPanel(), WartezimmerListePanel.class, null), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            return null;
        });
        waitFor("F5 liest neu", () -> rows("WZ 2") == 1);

        onEDT(() -> {
            JXTable liste = table("WZ 1").getListe();
            // The model index of the Anlass column is converted to its view index before moving,
            // because earlier moves can make the two differ.
            liste.moveColumn(liste.convertColumnIndexToView(table("WZ 1").getTableModel().getSpaltenNummer(Spalten.Anlass)), 0);
            client.closeActivePlugin();
            return null;
        });
        // Starting the plugin again on the same client must restore the moved column from the
        // saved layout.
        start("VIEW 1");
        assertEquals("Anlass", onEDT(() -> table("WZ 1").getListe().getColumnName(0)));
    }

    @Test
    void doubleClickEnterAndAufrufenSwitchToThePatient() throws Exception {
        showPraxis();
        onEDT(() -> {
            JXTable liste = table("WZ 1").getListe();
            // Column 1 is converted to its view index; the two clicks on the second row must
            // switch to that row's patient 4712.
            Rectangle cell = liste.getCellRect(1, liste.convertColumnIndexToView(1), true);
            liste.dispatchEvent(new MouseEvent(liste, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(4712, client.getPatientID());
        onEDT(() -> {
            JXTable liste = table("WZ 1").getListe();
            liste.setRowSelectionInterval(0, 0);
            // Enter acts on the selected row, here the first row with patient 4711.
            key(liste, JComponent.WHEN_FOCUSED, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            return null;
        });
        assertEquals(4711, client.getPatientID());
        // Calling from the room must switch to the room's patient and put the name into the title.
        menu("RAUM 1", 0, "Aufrufen");
        assertEquals(4713, client.getPatientID());
        assertTrue(client.getTitle().contains("Meier, Klaus"), client.getTitle());
    }

    @Test
    void entfernenKillsTheEntryAndTheUpdateMessageReloadsTheTable() throws Exception {
        showPraxis();
        // The entry is deleted by a server call carrying the patient, the ID, the day, the arrival
        // time and the documentation code. An update message is then sent, and the table only
        // shrinks once it has been reread, so the test waits.
        menu("WZ 1", 0, "Entfernen");
        assertTrue(server().getCalls().contains("KILL^WZLIB1(4711,\"1\",20261210,28800,0,1,\"" + kuerzel() + "\")"), server().getCalls().toString());
        assertTrue(server().getSentMessages().contains("EVACLIENT WZ UPDATE 1 20261210"));
        waitFor("Zeile weg", () -> rows("WZ 1") == 1);
        assertEquals(4712, table("WZ 1").getTableModel().getEintrag(0).getPatientID());

        // For a room the delete call goes to WZLIB2 instead of WZLIB1, and the same menu item also
        // switches to the patient.
        menu("RAUM 1", 0, "Aufrufen & Entfernen");
        assertTrue(server().getCalls().contains("KILL^WZLIB2(4713,\"1\",20261210,27000,0,1,\"" + kuerzel() + "\")"), server().getCalls().toString());
        assertEquals(4713, client.getPatientID());
        waitFor("Raum leer", () -> rows("RAUM 1") == 0);
    }

    @Test
    void editingTheAnlassCellSetsItOnTheServer() throws Exception {
        showPraxis();
        onEDT(() -> {
            JXTable liste = table("WZ 1").getListe();
            int anlass = liste.convertColumnIndexToView(table("WZ 1").getTableModel().getSpaltenNummer(Spalten.Anlass));
            // editCellAt returns true only for an editable cell; stopCellEditing commits the text,
            // which must reach the server as SETAL with the new text.
            assertTrue(liste.editCellAt(0, anlass));
            ((JTextField) liste.getEditorComponent()).setText("Kontrolle, Rezept");
            liste.getCellEditor().stopCellEditing();
            return null;
        });
        assertTrue(server().getCalls().contains("SETAL^WZLIB1(4711,\"1\",20261210,28800,\"Kontrolle, Rezept\",0)"), server().getCalls().toString());
        assertTrue(server().getSentMessages().contains("EVACLIENT WZ UPDATE 1 20261210"));
        waitFor("neuer Anlass", () -> "Kontrolle, Rezept".equals(table("WZ 1").getTableModel().getEintrag(0).getAnlass()));
    }

    @Test
    void priorisierungEntfernenOverridesTheEntry() throws Exception {
        showPraxis();
        // Row 1 is 4712, the entry stored with OVERRIDE=1; removing it sends OVERRIDE with 0 and,
        // after the update, the flag must be off.
        menu("WZ 1", 1, "Priorisierung entfernen");
        assertTrue(server().getCalls().contains("OVERRIDE^WZLIB1(4712,\"1\",20261210,29400,0,0)"), server().getCalls().toString());
        assertTrue(server().getSentMessages().contains("EVACLIENT WZ UPDATE 1 20261210"));
        waitFor("Priorisierung weg", () -> !table("WZ 1").getTableModel().getEintrag(1).isOverride());
    }

    /** Die Patientennummern der Tabelle in der Reihenfolge ihrer Zeilen. */
    private List<Long> patients(String which) {
        List<Long> ids = new ArrayList<>();
        // rows() is asked on each pass, so a table that is missing gives -1 and an empty list.
        for (int row = 0; row < rows(which); row++) {
            ids.add(table(which).getTableModel().getEintrag(row).getPatientID());
        }
        return ids;
    }

    /** Zieht die Zeile wie {@link #drag} im Swing-Thread und wartet, bis die Tabellen den Stand des Servers zeigen. */
    private void dragAndWait(String from, int row, String to, int toRow, String expected) throws Exception {
        onEDT(() -> {
            drag(table(from).getListe(), row, table(to).getListe(), toRow);
            return null;
        });
        // The expected text has the form "WZ 1=[4712] WZ 2=[4711]"; when source and target are the
        // same table, both halves show the same list.
        waitFor(expected, () -> (from + "=" + patients(from) + " " + to + "=" + patients(to)).equals(expected));
    }

    @Test
    void dragAndDropMovesWithinAndBetweenWaitingRoomsAndRooms() throws Exception {
        showPraxis();
        String k = kuerzel();
        // Moving 4712 above 4711 within WZ 1 does not move it on the server; it prioritises it,
        // which the OVERRIDE call with 1 shows.
        dragAndWait("WZ 1", 1, "WZ 1", 0, "WZ 1=[4712, 4711] WZ 1=[4712, 4711]");
        assertTrue(table("WZ 1").getTableModel().getEintrag(0).isOverride());
        // 4711, now in row 1, moves to WZ 2 by MOVE with the target ID "2" and its carer "HB" from
        // the entry.
        dragAndWait("WZ 1", 1, "WZ 2", 0, "WZ 1=[4712] WZ 2=[4711]");
        // Moving from a waiting room into a room uses MOVWZ2RA, posts a monitor call for room 2,
        // and marks the room entry as coming from waiting room "1".
        dragAndWait("WZ 1", 0, "RAUM 2", 0, "WZ 1=[] RAUM 2=[4712]");
        assertEquals("1", table("RAUM 2").getTableModel().getEintrag(0).getAusWartezimmer());
        // RAUM 1 becomes empty here, so the next drop into it is within its limit of one patient.
        dragAndWait("RAUM 1", 0, "WZ 1", 0, "RAUM 1=[] WZ 1=[4713]");
        // Moving between rooms uses MOVE of WZLIB2 with the source "2" and the target "1".
        dragAndWait("RAUM 2", 0, "RAUM 1", 0, "RAUM 2=[] RAUM 1=[4712]");
        List<String> calls = server().getCalls();
        assertTrue(calls.contains("OVERRIDE^WZLIB1(4712,\"1\",20261210,29400,1,0)"), calls.toString());
        assertTrue(calls.contains("MOVE^WZLIB1(4711,\"1\",20261210,28800,\"2\",1,0,\"" + k + "\",\"HB\",\"\",\"\")"), calls.toString());
        assertTrue(calls.contains("MOVWZ2RA^WZLIB1(4712,\"1\",20261210,29400,\"2\",1,0,\"" + k + "\",\"\",\"\",\"\")"), calls.toString());
        assertTrue(calls.contains("postCallPatient^RESTSRVWaitingroomMonitor(4712,\"1\",\"2\")"), calls.toString());
        assertTrue(calls.contains("MOVRA2WZ^WZLIB2(4713,\"1\",20261210,27000,\"1\",1,0,\"" + k + "\",\"\",\"\",\"\")"), calls.toString());
        assertTrue(calls.contains("MOVE^WZLIB2(4712,\"2\",20261210,29400,\"1\",1,0,\"" + k + "\",\"\",\"\",\"\")"), calls.toString());
    }

    @Test
    void monitorCallsAndVideoConsultationOpenTheBrowserWithThePin() throws Exception {
        Path browser = dir.resolve("browser.sh");
        Path opened = dir.resolve("opened.txt");
        // The script writes its first argument into opened.txt, so the address the plugin opens
        // can be read back from the file.
        Files.writeString(browser, "#!/bin/sh\necho \"$1\" > " + opened + "\n");
        assertTrue(browser.toFile().setExecutable(true));
        // The extra nodes give the video ID and PIN answers and point the call URL setting at the
        // script.
        start("VIEW 1", "^STANDIN(\"getViomediID^TMGUI33\")=\"V-17\"", "^STANDIN(\"getViomediPin^TMUTIL3\")=\"483920\"",
                "^TMPRM(\"viomedi\",1,\"url\",\"call\")=\"" + browser + "\"");
        waitFor("geladen", () -> rows("WZ 1") == 2 && rows("RAUM 1") == 1);
        // From a waiting room the monitor call needs a room chosen in a submenu named after the
        // room (here room 2). From a room there is no submenu, and the call names that room
        // itself.
        menu("WZ 1", 0, "Wartezimmermonitor: Aufruf", "Röntgen");
        menu("RAUM 1", 0, "Wartezimmermonitor: Aufruf");
        assertTrue(server().getCalls().containsAll(List.of("postCallPatient^RESTSRVWaitingroomMonitor(4711,\"1\",\"2\")",
                "postCallPatient^RESTSRVWaitingroomMonitor(4713,\"1\",\"1\")")), server().getCalls().toString());

        menu("WZ 1", 0, "Videosprechstunde initiieren");
        waitFor("Browser aufgerufen", () -> Files.exists(opened));
        // The file may exist before the script has finished writing it, so a read error or a
        // partial text only means "not yet".
        waitFor("Adresse geschrieben", () -> {
            try {
                return Files.readString(opened).trim().equals("https://viomedi.de/videosprechstunde/483920");
            } catch (IOException e) {
                return false;
            }
        });
        // The ID request carries the waiting room, the patient, the day and values from the
        // patient's appointment. The PIN is then requested with the returned ID.
        assertTrue(server().getCalls().containsAll(List.of("getViomediID^TMGUI33(\"1\",4711,\"20261210\",495,1)",
                "getViomediPin^TMUTIL3(\"V-17\")")), server().getCalls().toString());
    }

    @Test
    void druckenWithoutPrinterShowsTheCodesOwnMessage() throws Exception {
        String data = TestSupport.writeData(dir, DATA.toArray(new String[0]));
        // The subclass returns a printer helper that reports no printers, so printing must stop
        // with the plugin's own message.
        client = onEDT(() -> new EVAClient(data) {
            @Override
            public J2Printer14 getJ2Printer14() {
                return new J2Printer14() {
                    @Override
                    public String[] getAllPrinterNames() {
                        return new String[0];
                    }
                };
            }
        });
        onEDT(() -> {
            client.setVisible(true);
            return null;
        });
        // A client already exists, so showPraxis only starts the plugin on this subclass.
        showPraxis();
        List<Object> messages = new ArrayList<>();
        // The handler records the option pane's message and closes the dialog; afterwards no
        // dialog may still be showing.
        whenShown(JDialog.class, dialog -> {
            messages.add(find(dialog.getContentPane(), JOptionPane.class, null).getMessage());
            dialog.dispose();
        });
        menu("WZ 1", 0, "Drucken");
        assertEquals(List.of("Es stehen keine Drucker zur Verfügung."), messages);
        assertFalse(onEDT(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())));
    }

    @Test
    void druckenPrintsTheTableOnThePdfPrinter() throws Exception {
        // One second earlier than now, so a PDF whose modification time is rounded down still
        // counts as written by this test.
        long started = System.currentTimeMillis() - 1000;
        // The extra node renames waiting room 1, and that name appears in the PDF's file name
        // searched below.
        start("VIEW 1", "^TMPRM(\"WZ\",1)=\"Drucktest\"");
        waitFor("geladen", () -> rows("WZ 1") == 2);
        // Every 100 ms the timer looks for a showing window whose class is named ServiceDialog; it
        // then stops and clicks "Drucken" there.
        javax.swing.Timer printDialog = new javax.swing.Timer(100, null);
        printDialog.addActionListener(e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getClass().getSimpleName().equals("ServiceDialog")) {
                    printDialog.stop();
                    find((JDialog) window, JButton.class, "Drucken").doClick();
                }
            }
        });
        printDialog.start();
        // The print dialog is modal and would block; invokeLater lets the test thread go on
        // polling for the file.
        SwingUtilities.invokeLater(() -> clickMenu("WZ 1", 0, "Drucken"));
        File pdfFolder = new File(System.getProperty("user.home"), "PDF");
        String printed = "";
        // Polls up to 600 times at 100 ms, so about 60 s, until a file named with the client's UCI
        // and the waiting room name, changed after started, yields text containing 4711.
        for (int i = 0; i < 600 && !printed.contains("4711"); i++) {
            Thread.sleep(100);
            File[] files = pdfFolder.listFiles((folder, name) -> name.startsWith(client.getTvUCI() + "_Wartezimmer_Drucktest"));
            for (File file : files == null ? new File[0] : files) {
                if (file.lastModified() >= started) {
                    try (PDDocument document = PDDocument.load(file)) {
                        printed = new PDFTextStripper().getText(document);
                    } catch (IOException notYetWritten) {
                        // cups-pdf schreibt noch
                    }
                }
            }
        }
        // Stopped in case the dialog never appeared, so the timer does not outlive the test.
        printDialog.stop();
        assertTrue(printed.contains("4711") && printed.contains("4712"), "gedruckt in " + pdfFolder + ": " + printed);
    }

    @Test
    void einstellungenSaveTablesPerRowAndReLayTheTables() throws Exception {
        showPraxis();
        // The settings dialog handler sets the spinner named MaxTablesInRowWZ to 1 and confirms
        // with OK.
        whenShown(JDialog.class, dialog -> {
            find(dialog.getContentPane(), JSpinner.class, "MaxTablesInRowWZ").setValue(1);
            find(dialog.getContentPane(), JButton.class, "OK").doClick();
        });
        onEDT(() -> {
            // The plugin's items are expected in the last menu of the menu bar.
            JMenu menu = client.getJMenuBar().getMenu(client.getJMenuBar().getMenuCount() - 1);
            find(menu, JMenuItem.class, "Einstellungen").doClick();
            return null;
        });
        GridLayout layout = onEDT(() -> (GridLayout) table("WZ 1").getParent().getLayout());
        // With one table per row, the two waiting room tables of collective call 1 are laid out as
        // 2 rows in 1 column.
        assertEquals(2, layout.getRows());
        assertEquals(1, layout.getColumns());
        assertEquals(1, ((WartezimmerListe) client.getSettings("WartezimmerListe")).getPrefs().getInt("MaxTablesInRowWZ", 0));
    }

    @Test
    void menuOpensTheParametersInTheTerminalAndTheAttendanceProtocolOfTheShownDay() throws Exception {
        showPraxis();
        onEDT(() -> {
            JMenu menu = client.getJMenuBar().getMenu(client.getJMenuBar().getMenuCount() - 1);
            // The parameter item writes the commands into the terminal area; the day is changed
            // afterwards so that the protocol opened next has to take the newly shown day.
            find(menu, JMenuItem.class, "Wartezimmer- und Raum-Parameter").doClick();
            find(client.getMainPanel(), JSpinner.class, null).setValue(new SimpleDateFormat("yyyyMMdd").parse("20261209"));
            return null;
        });
        assertTrue(onEDT(() -> find(client.getMainPanel(), JTextArea.class, null).getText()).contains("> TMPRM WZ\n> M WZ"));
        onEDT(() -> {
            JMenu menu = client.getJMenuBar().getMenu(client.getJMenuBar().getMenuCount() - 1);
            find(menu, JMenuItem.class, "Anwesenheitsprotokoll anzeigen").doClick();
            return null;
        });
        assertNotNull(client.getSettings("AnwesenheitsProtokoll"));
        assertTrue(client.getTitle().contains("Anwesenheitsprotokoll vom 09.12.2026"), client.getTitle());
    }

    @Test
    void addTakesThePatientWithAppointmentAndDraggedPreviewRowIntoTheWaitingRoom() throws Exception {
        // The extra node stores a waiting number for patient 4712; the new entry of 4711 is
        // expected to show A14.
        client("^WZM(\"waitingNumber\",20261210,4712)=\"A13\"");
        onEDT(() -> {
            client.switchToPatient("EVA", false, 4711);
            return null;
        });
        // The admission dialog is modal, so it is opened with invokeLater and found by polling
        // dialog().
        SwingUtilities.invokeLater(() -> client.startPlugin("WartezimmerListe ADD 1 ,kon", false));
        waitFor("Aufnahmedialog", () -> dialog() != null);
        TerminAnlegenDialog dialog = dialog();
        Wartezimmer preview = onEDT(() -> find(dialog.getContentPane(), Wartezimmer.class, null));
        // The preview lists the two entries and the transient new row; index 2 puts it after both.
        waitFor("Vorschau zwischen den Einträgen", () -> preview.getTableModel().getRowCount() == 3
                && preview.getTableModel().getTransientIndex() == 2);
        // The plugin offers the patient's appointment of the day and "Kein Termin"; the reason
        // field is filled from that appointment.
        assertEquals(List.of("09:15 Uhr - 1 - Kontrolle", "Kein Termin"), onEDT(() -> termine(dialog)));
        onEDT(() -> {
            assertEquals("Kontrolle", find(dialog.getContentPane(), javax.swing.JFormattedTextField.class, null).getText());
            // Dragging the transient row to the top moves it in the preview only; the new position
            // is sent with the admission.
            drag(preview.getListe(), 2, preview.getListe(), 0);
            assertEquals(0, preview.getTableModel().getTransientIndex());
            find(dialog.getContentPane(), JButton.class, "Patient in Wartezimmer aufnehmen").doClick();
            return null;
        });
        waitFor("Dialog zu", () -> !dialog.isDisplayable());
        List<String> calls = server().getCalls();
        // The arrival time depends on the clock, so \d+ matches any value; the other arguments
        // include the reason, the waiting room, the appointment data, the priority flag and the
        // carer "HB".
        assertTrue(calls.stream().anyMatch(call -> call.matches(
                "SET\\^WZLIB1\\(4711,\"1\",20261210,\\d+,\"Kontrolle\",\"1\",\"33300\",\"KON\",\"K\",1,0,0,\"" + kuerzel() + "\",\"HB\",\"\",\"\"\\)")),
                calls.toString());
        assertTrue(calls.stream().anyMatch(call -> call.startsWith("SETWZTNR^TMGUI01(\"1\",4711,20261210,555,1,\"\",\"67914,")), calls.toString());
        assertTrue(calls.contains("getWaitingNumber^RESTSRVWaitingroomMonitor(4711)"), calls.toString());
        // The client's random ID must be stored on the server under its EIO key.
        assertEquals(client.getEvaRandomID(), server().getValue("EVA", "^XKO(\"K\",\"" + client.getEIO() + "\",\"XKOPF_"
                + client.getEvaRandomID() + "\")", false));
        assertTrue(server().getSentMessages().contains("EVACLIENT WZ UPDATE 1 20261210"));
        // The terminal must end with the command "X" after the admission.
        assertTrue(onEDT(() -> find(client.getMainPanel(), JTextArea.class, null).getText()).endsWith("> X\n"));
        start("VIEW 1");
        // The new entry of 4711 comes first because of the drag; the older entry of 4711 and then
        // 4712 follow.
        waitFor("aufgenommen vor den anderen", () -> patients("WZ 1").equals(List.of(4711L, 4711L, 4712L)));
        assertEquals("Kontrolle", table("WZ 1").getTableModel().getEintrag(0).getAnlass());
        assertTrue(table("WZ 1").getTableModel().getEintrag(0).isOverride());
        assertEquals("A14", table("WZ 1").getTableModel().getEintrag(0).getWarteNummer());
    }

    @Test
    void dropOnTheFirstRowBelowThePreviewRowPrioritisesTheEntry() throws Exception {
        client();
        onEDT(() -> {
            client.switchToPatient("EVA", false, 4711);
            return null;
        });
        SwingUtilities.invokeLater(() -> client.startPlugin("WartezimmerListe ADD 1 ,kon", false));
        waitFor("Aufnahmedialog", () -> dialog() != null);
        Wartezimmer preview = onEDT(() -> find(dialog().getContentPane(), Wartezimmer.class, null));
        waitFor("Vorschau hinten", () -> preview.getTableModel().getRowCount() == 3
                && preview.getTableModel().getTransientIndex() == 2);
        onEDT(() -> {
            // After the first drag the transient row is at index 0 and row 2 holds 4712. Dropping
            // that row at the top is expected to prioritise 4712 on the server with OVERRIDE 1.
            drag(preview.getListe(), 2, preview.getListe(), 0);
            drag(preview.getListe(), 2, preview.getListe(), 0);
            return null;
        });
        assertTrue(server().getCalls().contains("OVERRIDE^WZLIB1(4712,\"1\",20261210,29400,1,0)"), server().getCalls().toString());
    }

    private static List<String> termine(TerminAnlegenDialog dialog) {
        JXList termine = find(dialog.getContentPane(), JXList.class, null);
        List<String> texts = new ArrayList<>();
        // Each appointment entry is compared by its toString text.
        for (int i = 0; i < termine.getModel().getSize(); i++) {
            texts.add(termine.getModel().getElementAt(i).toString());
        }
        return texts;
    }

    private TerminAnlegenDialog dialog() {
        // Returns the first showing admission dialog, or null, so it can serve directly as a wait
        // condition.
        for (Window window : Window.getWindows()) {
            if (window instanceof TerminAnlegenDialog d && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    @Test
    void updateMessageReloadsOnlyTheTableOfItsIdAndDay() throws Exception {
        showPraxis();
        // Deletes entries directly on the server. Messages then tell the client to reread the
        // tables: one names the day before, and one names RAUM instead of WZ.
        server().executeCommand("TV", "K ^WZ(1,20261210,2),^RAUM(1,20261210,1)");
        server().sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE 1 20261209");
        server().sendCommandToListener("EVAClient.*", "EVACLIENT RAUM UPDATE 1 20261210");
        waitFor("Raum neu gelesen", () -> rows("RAUM 1") == 0);
        // Gives a wrong reload of WZ 1 time to happen before the assertion shows that the message
        // for another day was ignored.
        Thread.sleep(500);
        assertEquals(2, onEDT(() -> rows("WZ 1")));
        // Only the message with the matching type, ID and day makes WZ 1 drop the deleted entry.
        server().sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE 1 20261210");
        waitFor("Wartezimmer neu gelesen", () -> rows("WZ 1") == 1);
    }

    @Test
    void dropsOntoAFullRoomOrAnotherDayAreRefused() throws Exception {
        showPraxis();
        // Calls made so far are counted so that only calls caused by the refused drops are
        // compared.
        int calls = server().getCalls().size();
        onEDT(() -> {
            // RAUM 1 already holds one patient, and its limit is one, so the drop must be refused.
            drag(table("WZ 1").getListe(), 0, table("RAUM 1").getListe(), 1);
            // The transfer is grabbed while the shown day is current; after the switch to the day
            // before, dropping it into WZ 2 must be refused as coming from another day.
            Transferable heute = grab(table("WZ 1").getListe(), 0);
            find(client.getMainPanel(), JSpinner.class, null).setValue(new SimpleDateFormat("yyyyMMdd").parse("20261209"));
            drop(heute, table("WZ 2").getListe(), 0);
            return null;
        });
        assertEquals(List.of(), server().getCalls().subList(calls, server().getCalls().size()));
        assertEquals(List.of(), server().getSentMessages());
    }

    @Test
    void answersOtherThanZeroAreShownAsErrors() throws Exception {
        // The extra nodes make KILL, SETAL and SET answer 1, 2 and 3; any answer other than 0 must
        // be treated as a failure.
        client("^STANDIN(\"KILL^WZLIB1\")=1", "^STANDIN(\"SETAL^WZLIB1\")=2", "^STANDIN(\"SET^WZLIB1\")=3");
        showPraxis();
        menu("WZ 1", 0, "Entfernen");
        onEDT(() -> {
            JXTable liste = table("WZ 1").getListe();
            // setValueAt on the table goes the same way as a finished cell edit and so triggers
            // SETAL.
            liste.setValueAt("Rezept", 0, liste.convertColumnIndexToView(table("WZ 1").getTableModel().getSpaltenNummer(Spalten.Anlass)));
            return null;
        });
        // A failed action sends no update message.
        assertEquals(List.of(), server().getSentMessages());
        // Each SEVERE record is reduced to its message and the message of its exception, so both
        // the action and the answer value can be checked.
        List<String> errors = log.stream().filter(r -> r.getLevel() == Level.SEVERE)
                .map(r -> r.getMessage() + ": " + r.getThrown().getMessage()).toList();
        assertEquals(List.of("Fehler beim Löschen des Wartezimmer-Eintrags: Fehler beim Ausführen der Aktualisierung! Rückgabewert war 1",
                "Fehler beim Ändern des Terminanlasses: Fehler beim Erfassen des Terminanlasses. Rückgabewert war 2"), errors);
        // The status bar shows the latest error, which is the second one.
        waitFor("Fehler in der Statusleiste", () -> findAll(client.getMainPanel(), JLabel.class, null).stream()
                .anyMatch(label -> ("Fehler: " + errors.get(1)).equals(label.getText())));

        onEDT(() -> {
            client.switchToPatient("EVA", false, 4711);
            return null;
        });
        SwingUtilities.invokeLater(() -> client.startPlugin("WartezimmerListe ADD", false));
        waitFor("Aufnahmedialog", () -> dialog() != null);
        // The click runs via invokeLater because the error dialog it opens is modal and would
        // block.
        SwingUtilities.invokeLater(() -> find(dialog().getContentPane(), JButton.class, "Patient in Wartezimmer aufnehmen").doClick());
        waitFor("Fehlermeldung", () -> errorDialog() != null);
        assertEquals("Fehler bei der Aufnahme des Patienten in die Wartezimmerliste", onEDT(() -> {
            JDialog error = errorDialog();
            error.dispose();
            return find(error, JOptionPane.class, null).getMessage();
        }));
        waitFor("Dialog zu", () -> dialog() == null);
        // A failed admission must not announce an update of WZ 1.
        assertFalse(server().getSentMessages().contains("EVACLIENT WZ UPDATE 1 20261210"));
    }

    private static JDialog errorDialog() {
        // Any showing dialog that contains an option pane counts, so the admission dialog itself
        // does not match.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog d && d.isShowing() && find(d, JOptionPane.class, null) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    void addtmOffersOnlyTheFixedAppointmentAndCancelTakesNobodyIn() throws Exception {
        // Patient 4712 gets two appointments on the shown day; ADDTM names one of them by its time
        // and number.
        client("^TNR(4712,20261210,600,1)=\"2;10;Impfung;ADM;;0;;P\"", "^TNR(4712,20261210,660,1)=\"1;10;Befund;ADM;;0;;K\"");
        SwingUtilities.invokeLater(() -> client.startPlugin("WartezimmerListe ADDTM 2 4712 600 1", false));
        waitFor("Aufnahmedialog", () -> dialog() != null);
        TerminAnlegenDialog dialog = dialog();
        assertEquals("Schmidt, Anna in Wartezimmer aufnehmen", dialog.getTitle());
        // Only the appointment named by ADDTM is offered, and the preview shows waiting room 2
        // from the parameters.
        assertEquals(List.of("10:00 Uhr - 2 - Impfung", "Kein Termin"), onEDT(() -> termine(dialog)));
        assertEquals("2", onEDT(() -> find(dialog.getContentPane(), Wartezimmer.class, null).getTableModel().getWartezimmerID()));
        onEDT(() -> {
            find(dialog.getContentPane(), JButton.class, "Abbrechen").doClick();
            return null;
        });
        waitFor("Dialog zu", () -> !dialog.isDisplayable());
        // Cancelling closes the dialog without any SET call.
        assertTrue(server().getCalls().stream().noneMatch(call -> call.startsWith("SET^WZLIB1")), server().getCalls().toString());
    }

    @Test
    void dividerPositionOfTheCollectiveCallIsKeptWhenSwitchingBack() throws Exception {
        showPraxis();
        // The divider set for collective call 1 must be back in place after switching to call 2
        // and back again.
        assertEquals(200, (int) onEDT(() -> {
            JSplitPane split = find(client.getMainPanel(), JSplitPane.class, null);
            split.setDividerLocation(200);
            find(client.getMainPanel(), JComboBox.class, null).setSelectedItem("Labor (2)");
            find(client.getMainPanel(), JComboBox.class, null).setSelectedItem("Praxis (1)");
            return split.getDividerLocation();
        }));
    }
}
