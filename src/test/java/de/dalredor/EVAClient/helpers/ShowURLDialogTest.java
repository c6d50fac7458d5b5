/*
 * Drives ShowURLDialog through what the user sees. The dialog is created on the event thread, and
 * the test thread polls until it is showing and its editor holds the expected text. It then
 * presses OK and waits until the window is disposed. showAndClose returns the title it read while
 * the dialog was open, so each test checks both the shown content and the title, which the
 * assertions expect to be "EVA - " followed by the given title.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShowURLDialogTest {

    @TempDir
    Path dir;

    /** Öffnet den (modalen) Dialog, wartet auf den Text, schließt ihn mit OK und liefert den Titel. */
    private static String showAndClose(String title, URL url, String expectedText) throws Exception {
        // Queued rather than run through onEDT, so the test thread is not held while the modal
        // dialog is open and can keep polling for it.
        SwingUtilities.invokeLater(() -> new ShowURLDialog(null, Logger.getAnonymousLogger(), title, url, "EVA", null));
        // A one-element array lets the waitFor lambda hand the found dialog back, since captured
        // locals must be effectively final.
        ShowURLDialog[] dialog = new ShowURLDialog[1];
        // Scans every open window; if several ShowURLDialogs are showing, the last one found wins,
        // and the poll ends once one was stored.
        waitFor("Dialog sichtbar", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ShowURLDialog d && d.isShowing()) {
                    dialog[0] = d;
                }
            }
            return dialog[0] != null;
        });
        JEditorPane editor = find(dialog[0].getContentPane(), JEditorPane.class, null);
        // The page may still be loading after the dialog shows, so the text is polled rather than
        // read once.
        waitFor("Text geladen", () -> text(editor).contains(expectedText));
        String shownTitle = dialog[0].getTitle();
        onEDT(() -> {
            // The button is matched by its label " OK ", spaces included.
            find(dialog[0].getContentPane(), JButton.class, " OK ").doClick();
            return null;
        });
        // isDisplayable turns false only once the window is disposed, so this waits for a real
        // close, not just a hidden dialog.
        waitFor("Dialog zu", () -> !dialog[0].isDisplayable());
        return shownTitle;
    }

    private static String text(JEditorPane editor) {
        try {
            // Reads the document's plain text; for HTML content getText on the editor would return
            // markup instead.
            return editor.getDocument().getText(0, editor.getDocument().getLength());
        } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void showsThePageOfTheUrlUntilOk() throws Exception {
        Path html = Files.writeString(dir.resolve("quittung.html"), "<html><body><h1>Quittung</h1><p>Zugestellt über KIM</p></body></html>");
        assertEquals("EVA - KIM-Quittung", showAndClose("KIM-Quittung", html.toUri().toURL(), "Zugestellt über KIM"));
    }

    @Test
    void withoutUrlSaysTheFileIsMissing() throws Exception {
        // With null title and null URL, the title is only the "EVA - " prefix and the editor shows
        // the missing-file message instead of a page.
        assertEquals("EVA - ", showAndClose(null, null, "Die Datei ist nicht vorhanden!"));
    }
}
