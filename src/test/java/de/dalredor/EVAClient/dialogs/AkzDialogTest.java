/*
 * Drives AkzDialog with simulated user input against a client whose data defines seven AKZ entries
 * under ^PRM("AZ"). Some entries carry validity dates and two have no usable LANR. Each test
 * registers a whenShown callback that reads and operates the modal dialog's table. It then opens
 * the dialog on the EDT and checks what the callback recorded and the AKZ the dialog returns.
 */
package de.dalredor.EVAClient.dialogs;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;

class AkzDialogTest {

    @TempDir
    Path dir;

    private EVAClient client;

    @BeforeEach
    void start() throws Exception {
        // Entry 06 has an empty LANR and 07 has no LANR node; the first test expects only 01 to 05
        // to be listed. Entries 02 to 05 give GUELTIGAB or GUELTIGBIS dates with four- and
        // two-digit years, placed around the comparison date of the second test.
        String data = TestSupport.writeData(dir,
                "^PRM(\"AZ\",\"01\")=\"Zander\"",
                "^PRM(\"AZ\",\"01\",\"LANR\")=\"111111101\"",
                "^PRM(\"AZ\",\"02\")=\"Albers\"",
                "^PRM(\"AZ\",\"02\",\"LANR\")=\"222222202\"",
                "^PRM(\"AZ\",\"02\",\"GUELTIGAB\")=\"10.12.2026\"",
                "^PRM(\"AZ\",\"03\")=\"Mertens\"",
                "^PRM(\"AZ\",\"03\",\"LANR\")=\"333333303\"",
                "^PRM(\"AZ\",\"03\",\"GUELTIGBIS\")=\"10.12.26\"",
                "^PRM(\"AZ\",\"04\")=\"Neumann\"",
                "^PRM(\"AZ\",\"04\",\"LANR\")=\"444444404\"",
                "^PRM(\"AZ\",\"04\",\"GUELTIGAB\")=\"11.12.26\"",
                "^PRM(\"AZ\",\"05\")=\"Ostermann\"",
                "^PRM(\"AZ\",\"05\",\"LANR\")=\"555555505\"",
                "^PRM(\"AZ\",\"05\",\"GUELTIGBIS\")=\"09.12.2026\"",
                "^PRM(\"AZ\",\"06\")=\"ohne LANR\"",
                "^PRM(\"AZ\",\"06\",\"LANR\")=\"\"",
                "^PRM(\"AZ\",\"07\")=\"ohne LANR-Knoten\"");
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
     * Reads column 0 of every row in view order, so after a header click the list shows the sorted
     * order, not the model order.
     */
    private static List<String> shownAkz(JTable table) {
        List<String> akz = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            akz.add((String) table.getValueAt(row, 0));
        }
        return akz;
    }

    @Test
    void picksAkzOfRowInTableSortedByName() throws Exception {
        List<String> seen = new ArrayList<>();
        whenShown(AkzDialog.class, dialog -> {
            JTable table = find(dialog.getContentPane(), JTable.class, null);
            // Records the initial row order together with the selected AKZ, which must be the "03"
            // passed as preselection below.
            seen.add(shownAkz(table) + " vorgewählt " + table.getValueAt(table.getSelectedRow(), 0));
            Rectangle name = table.getTableHeader().getHeaderRect(1);
            // A single MOUSE_CLICKED in the middle of the column-1 header sorts by name;
            // afterwards the expected order is 02, 03, 04, 05, 01.
            table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
                    0, 0, name.x + name.width / 2, name.y + 2, 1, false, MouseEvent.BUTTON1));
            seen.add(shownAkz(table).toString());
            // After sorting, view row 0 holds AKZ 02, while model row 0 is 01; the expected result
            // "02" shows that Enter picks by view row.
            table.setRowSelectionInterval(0, 0);
            table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        String akz = onEDT(() -> new AkzDialog(client).showDialog(client, "EVA", "03", "Bitte wählen"));
        assertEquals(List.of("[01, 02, 03, 04, 05] vorgewählt 03", "[02, 03, 04, 05, 01]"), seen);
        assertEquals("02", akz);
    }

    @Test
    void comparisonDateHidesAkzNotValidThatDayAndDoubleClickPicks() throws Exception {
        List<String> seen = new ArrayList<>();
        whenShown(AkzDialog.class, dialog -> {
            JTable table = find(dialog.getContentPane(), JTable.class, null);
            seen.addAll(shownAkz(table));
            // With the date filter the visible rows are 01, 02 and 03, so row 1 is AKZ 02.
            Rectangle second = table.getCellRect(1, 1, true);
            // A MOUSE_PRESSED with click count 2 is the double-click that picks the row and closes
            // the dialog.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0,
                    second.x + 2, second.y + 2, 2, false, MouseEvent.BUTTON1));
        });
        String akz = onEDT(() -> {
            AkzDialog dialog = new AkzDialog(client);
            // On 10.12.2026 entry 02 starts and entry 03 ends, and both stay visible even at
            // 18:00; 04 starts on 11.12 and 05 ended on 09.12, so both are hidden. This only holds
            // if the two-digit years are read as 2026.
            dialog.setComparisonDate(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("10.12.2026 18:00"));
            return dialog.showDialog(client, "EVA", null, null);
        });
        assertEquals(List.of("01", "02", "03"), seen);
        assertEquals("02", akz);
    }
}
