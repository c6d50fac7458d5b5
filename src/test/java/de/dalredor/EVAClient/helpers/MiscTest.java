/*
 * Tests Misc helpers: the Escape fix for the date chooser popup, conversion between Date and $h
 * text in the default time zone, mapping of file paths between the server and the local EIO
 * folder, hex colour strings, and focus traversal keys. Swing work runs on the EDT through
 * TestSupport.onEDT, and waitFor polls until the expected visible state appears.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.toedter.calendar.JDateChooser;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;

class MiscTest {

    @TempDir
    Path dir;

    @Test
    void escInTheDateChooserPopupClosesOnlyThePopupAndDiscardsThePaging() throws Exception {
        Date date = new GregorianCalendar(2026, 11, 10).getTime();
        JDateChooser chooser = onEDT(() -> new JDateChooser(date));
        JDialog dialog = onEDT(() -> {
            // The dialog gets its own Escape binding that disposes it. Whether the dialog survives
            // shows whether the patched popup consumed the key.
            Misc.patchJDateChooserESC(chooser);
            JDialog d = new JDialog((JFrame) null, "Datum");
            d.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            d.getRootPane().getActionMap().put("ESC", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    d.dispose();
                }
            });
            // JPanel.add returns the chooser, and getParent gives back the panel so it can be
            // added to the dialog.
            d.add(new JPanel().add(chooser).getParent());
            d.setSize(400, 300);
            d.setVisible(true);
            return d;
        });
        try {
            waitFor("Dialog sichtbar", chooser::isShowing);
            onEDT(() -> {
                chooser.getCalendarButton().doClick();
                // Paging to month 0 in the open popup changes what the popup shows. The assertion
                // below expects the chooser's date to stay unchanged after Escape.
                chooser.getJCalendar().getMonthChooser().setMonth(0);
                return null;
            });
            waitFor("Kalender offen", () -> chooser.getJCalendar().isShowing());
            // processKeyBindings runs the calendar's key bindings as if Escape were typed, without
            // focus or a real key press.
            onEDT(() -> SwingUtilities.processKeyBindings(new KeyEvent(chooser.getJCalendar(),
                    KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
            waitFor("Kalender zu", () -> !chooser.getJCalendar().isShowing());
            // A dialog that is still showing means Escape did not reach the dialog's own binding.
            assertTrue(dialog.isShowing());
            assertEquals(date, chooser.getDate());
        } finally {
            onEDT(() -> {
                dialog.dispose();
                return null;
            });
        }
    }

    @Test
    void hValuesConvertInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is saved and restored. This zone gives one value in
        // winter time and one in summer time, so the conversion must apply each date's own offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 10.12.2026 (Winterzeit) und 30.06.2026 (Sommerzeit), je 10:00 Uhr
            Date winter = new GregorianCalendar(2026, 11, 10, 10, 0).getTime();
            Date summer = new GregorianCalendar(2026, 5, 30, 10, 0).getTime();
            assertEquals(winter, Misc.$hToDate("67914,36000"));
            assertEquals(summer, Misc.$hToDate("67751,36000"));
            // With false, the time of day stays as seconds after the comma.
            assertEquals("67914,36000", Misc.dateTo$h(winter, false));
            assertEquals("67751,36000", Misc.dateTo$h(summer, false));
            // With true, the time part is dropped to 0.
            assertEquals("67914,0", Misc.dateTo$h(winter, true));
            // A null date gives "0" instead of an exception.
            assertEquals("0", Misc.dateTo$h(null, false));
            // Without a comma, the text means midnight of that day.
            assertEquals(new GregorianCalendar(2026, 11, 10).getTime(), Misc.$hToDate("67914"));
            // Empty text does not fail but yields a fixed date.
            assertEquals(new GregorianCalendar(1841, 0, 1).getTime(), Misc.$hToDate(""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void pathsConvertBetweenServerAndEIO() throws Exception {
        String data = TestSupport.writeData(dir, "^PAT(1,\"NAME\")=\"Test\"");
        EVAClient client = onEDT(() -> new EVAClient(data));
        try {
            // The expected local folder is evaext/<client EIO number>, resolved against the
            // working directory.
            String eio = new File("evaext", String.valueOf(client.getEIO())).getAbsolutePath();
            // Paths below /evaext keep their subpath. Paths below /opt/eva/ext land at the
            // folder's root. The "E:" form with Ö as separator lands in its tmp subfolder.
            assertEquals(eio + "/briefe/a.pdf", Misc.convertServerPathToEIOPath(client, "/evaext/briefe/a.pdf"));
            assertEquals(eio + "/a.pdf", Misc.convertServerPathToEIOPath(client, "/opt/eva/ext/a.pdf"));
            assertEquals(eio + "/tmp/a.pdf", Misc.convertServerPathToEIOPath(client, "E:ÖtmpÖa.pdf"));
            // A share path maps back to /evaext. A path already in the EIO folder comes back
            // unchanged. An unrelated local path gives an empty string.
            assertEquals("/evaext/briefe/a.pdf", Misc.convertEIOPathToServerPath(client, "\\\\server\\EVAEXT\\briefe\\a.pdf"));
            assertEquals(eio + "/a.pdf", Misc.convertEIOPathToServerPath(client, eio + "/a.pdf"));
            assertEquals("", Misc.convertEIOPathToServerPath(client, "C:\\Daten\\a.pdf"));
        } finally {
            onEDT(() -> {
                client.dispose();
                return null;
            });
        }
    }

    @Test
    void hexColourAndFocusKeys() {
        // True adds "#". Each channel is written as two lowercase hex digits.
        assertEquals("#12abef", Misc.getHexColor(new Color(0x12, 0xab, 0xef), true));
        assertEquals("0000ff", Misc.getHexColor(Color.BLUE, false));

        JPanel panel = new JPanel();
        Misc.patchFocusTraversalKeys(panel);
        // A null component is accepted without an exception.
        Misc.patchFocusTraversalKeys(null);
        // Only plain Tab moves forward and only Shift+Tab moves back, so Ctrl+Tab no longer moves
        // focus.
        assertEquals(Set.<AWTKeyStroke>of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)),
                panel.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
        assertEquals(Set.<AWTKeyStroke>of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK)),
                panel.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
        assertFalse(panel.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS)
                .contains(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.CTRL_DOWN_MASK)));
    }
}
