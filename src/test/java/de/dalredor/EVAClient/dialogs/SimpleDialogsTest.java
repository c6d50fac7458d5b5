/*
 * Checks the simple dialogs against one client that is shared by all tests and started once, with
 * a DATE entry in its data. answer() is the core: it registers the user's actions through
 * whenShown and then calls the dialog's show method on the EDT, which returns once the modal
 * dialog closes. Errors raised in the callback are stored, the dialog is hidden so the call can
 * return, and the error is rethrown on the test thread. in, click, key and texts find components
 * by type and name and simulate input. confirmNextMessage acknowledges the next OkDialog and keeps
 * its text, so validation messages can be checked. Each test compares the returned codes, strings,
 * arrays or booleans with the values given for each button, key or input.
 */
package de.dalredor.EVAClient.dialogs;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.findAll;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jidesoft.swing.CheckBoxList;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;

/** Die einfachen Dialoge (D1 bis D9), so bedient und ausgewertet, wie ihre Aufrufer es tun. */
class SimpleDialogsTest {

    /**
     * Items for the combo box and checkbox list; index 1 is "Labor", and indices 0 and 2 are the
     * two ticked in the list test.
     */
    private static final String[] RAEUME = {"Anmeldung", "Labor", "Röntgen"};

    @TempDir
    static Path dir;

    private static EVAClient client;

    @BeforeAll
    static void start() throws Exception {
        String data = TestSupport.writeData(dir, "^STANDIN(\"DATE\")=\"20261210\"");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterAll
    static void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
    }

    /** Bedient den modalen Dialog des Typs wie ein Benutzer und liefert, was der Aufruf zurückgibt. */
    private static <D extends JDialog, R> R answer(Class<D> type, Consumer<D> user, Callable<R> call) throws Exception {
        // A one-element array so the lambda can hand a failure back to the calling thread.
        Throwable[] error = new Throwable[1];
        whenShown(type, dialog -> {
            try {
                user.accept(dialog);
                // If the user's actions leave the dialog open, the show call would stay blocked;
                // this turns that into a failure.
                if (dialog.isVisible()) {
                    throw new AssertionError("Dialog blieb offen");
                }
            } catch (Throwable t) {
                error[0] = t;
                // Hides the dialog after any failure, so the blocked show call returns and the
                // error can be reported.
                dialog.setVisible(false);
            }
        });
        R result = onEDT(call);
        if (error[0] != null) {
            // Rethrown as AssertionError on the test thread, where JUnit reports it.
            throw new AssertionError(error[0]);
        }
        return result;
    }

    private static <T extends Component> T in(JDialog dialog, Class<T> type, String name) {
        return find(dialog.getContentPane(), type, name);
    }

    private static void click(JDialog dialog, String button) {
        in(dialog, JButton.class, button).doClick();
    }

    private static void key(JComponent component, int keyCode) {
        // A KEY_PRESSED with CHAR_UNDEFINED, so only bindings on the key code react.
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    private static String texts(JDialog dialog) {
        // Joins the non-empty label texts with single spaces in component order; messages are
        // compared against this string.
        return findAll(dialog.getContentPane(), JLabel.class, null).stream().map(JLabel::getText)
                .filter(text -> text != null && !text.isEmpty()).collect(Collectors.joining(" "));
    }

    /** Bestätigt den nächsten Hinweis (OkDialog) und merkt sich seinen Text. */
    private static void confirmNextMessage(List<String> messages) {
        // Must be registered before the action that raises the message, because the modal OkDialog
        // blocks that action until it is confirmed.
        whenShown(OkDialog.class, ok -> {
            messages.add(texts(ok));
            click(ok, "OK");
        });
    }

    @Test
    void okDialogAnswersOneForOkAndZeroForEscape() throws Exception {
        OkDialog dialog = onEDT(() -> new OkDialog(client));
        String[] title = new String[1];
        // OK returns "1". The title is expected to be the fixed prefix plus the second text
        // argument, and the labels to show all three texts.
        assertEquals("1", answer(OkDialog.class, d -> {
            title[0] = d.getTitle() + ": " + texts(d);
            click(d, "OK");
        }, () -> dialog.showDialog(null, null, 2, "Wartezimmer", "Fehler", "Eintrag fehlt")));
        assertEquals("EVA Arbeitsplatz - Fehler: Wartezimmer Fehler Eintrag fehlt", title[0]);
        // Escape on the root pane returns "0".
        assertEquals("0", answer(OkDialog.class, d -> key(d.getRootPane(), KeyEvent.VK_ESCAPE),
                () -> dialog.showDialog(null, null, 0, "Wartezimmer", "Hinweis", "Eintrag fehlt")));
    }

    @Test
    void okCheckboxDialogsReportTheTickAndTheMandatoryText() throws Exception {
        OkCheckboxDialog checkboxDialog = onEDT(() -> new OkCheckboxDialog(client));
        // OK returns 1, and a ticked box adds 2: OK with the tick gives "3", and OK without it
        // gives "1".
        assertEquals("3", answer(OkCheckboxDialog.class, d -> {
            in(d, JCheckBox.class, "Nicht mehr anzeigen").doClick();
            click(d, "OK");
        }, () -> checkboxDialog.showDialog(null, null, 1, "Titel", "Warnung", "Achtung", "Nicht mehr anzeigen")));
        assertEquals("1", answer(OkCheckboxDialog.class, d -> click(d, "OK"),
                () -> checkboxDialog.showDialog(null, null, 1, "Titel", "Warnung", "Achtung", "Nicht mehr anzeigen")));

        OkCheckboxTextDialog textDialog = onEDT(() -> new OkCheckboxTextDialog(client));
        List<String> messages = new ArrayList<>();
        String[] result = answer(OkCheckboxTextDialog.class, d -> {
            // The first OK, with the mandatory text still empty, must raise a message instead of
            // closing, so its acknowledgement is registered first.
            confirmNextMessage(messages);
            click(d, "OK");
            // The line break and trailing space are expected back as "Rückruf erbeten": the break
            // becomes a space and the end is trimmed.
            in(d, JTextArea.class, null).setText("Rückruf\nerbeten ");
            in(d, JCheckBox.class, "Merken").doClick();
            click(d, "OK");
        }, () -> textDialog.showDialog(null, null, 0, "Titel", "Begründung", "Grund:", "Merken", true, true));
        // Same coding as above: OK (1) plus the tick (2) gives "3".
        assertArrayEquals(new String[] {"3", "Rückruf erbeten"}, result);
        assertTrue(messages.get(0).contains("Die Eingabe eines Textes ist erforderlich."), messages.toString());
        // Abbrechen returns "0" and an empty text, even on the reused dialog that returned text
        // before.
        assertArrayEquals(new String[] {"0", ""}, answer(OkCheckboxTextDialog.class, d -> click(d, "Abbrechen"),
                () -> textDialog.showDialog(null, null, 0, "Titel", "Begründung", "Grund:", "Merken", true, true)));
    }

    @Test
    void inputDialogCapsTheLengthAndReturnsTheTextOrNull() throws Exception {
        InputDialog dialog = onEDT(() -> {
            InputDialog d = new InputDialog(client);
            // With a cap of 5, "Kon" plus "trolle" becomes "Kontr", so the inserted text is cut at
            // the limit.
            d.setMaxInputLenght(5);
            return d;
        });
        assertEquals("Kontr", answer(InputDialog.class, d -> {
            d.getInputField().setText("Kon");
            d.getInputField().replaceSelection("trolle");
            key(d.getInputField(), KeyEvent.VK_ENTER);
        }, () -> dialog.showDialog(null, null, 0, "Plugin", "Start", "Parameter:")));
        // Escape in the field returns null, not an empty string.
        assertNull(answer(InputDialog.class, d -> key(d.getInputField(), KeyEvent.VK_ESCAPE),
                () -> dialog.showDialog(null, null, 0, "Plugin", "Start", "Parameter:")));
    }

    @Test
    void jnaDialogAnswersYesNoAndCancel() throws Exception {
        JnaDialog dialog = onEDT(() -> new JnaDialog(client));
        // Ja gives "2" and Abbrechen "0"; Enter gives "1" when "1" is passed as the default.
        assertEquals("2", answer(JnaDialog.class, d -> click(d, "Ja"), () -> dialog.showDialog(null, null, "T", "S", "Löschen?", "1", true, null)));
        assertEquals("1", answer(JnaDialog.class, d -> key(d.getRootPane(), KeyEvent.VK_ENTER), () -> dialog.showDialog(null, null, "T", "S", "Löschen?", "1", true, null)));
        assertEquals("0", answer(JnaDialog.class, d -> click(d, "Abbrechen"), () -> dialog.showDialog(null, null, "T", "S", "Löschen?", "1", true, null)));
        // With the boolean argument false, the J key alone answers "2".
        assertEquals("2", answer(JnaDialog.class, d -> key(d.getRootPane(), KeyEvent.VK_J), () -> dialog.showDialog(null, null, "T", "S", "Löschen?", "1", false, null)));
    }

    @Test
    void jnaDialogGivesYesOnlyAfterTheConfirmationTick() throws Exception {
        JnaDialog dialog = onEDT(() -> new JnaDialog(client));
        // Holds the enabled state of Ja before and after ticking the confirmation box.
        boolean[] yesEnabled = new boolean[2];
        assertEquals("2", answer(JnaDialog.class, d -> {
            yesEnabled[0] = in(d, JButton.class, "Ja").isEnabled();
            in(d, JCheckBox.class, "Ich bin sicher").doClick();
            yesEnabled[1] = in(d, JButton.class, "Ja").isEnabled();
            key(d.getRootPane(), KeyEvent.VK_ENTER);
        }, () -> dialog.showDialog(null, null, "T", "S", "Löschen?", "1", true, "Ich bin sicher")));
        assertArrayEquals(new boolean[] {false, true}, yesEnabled);
        // "Ja" als Vorgabe: ohne Haken (auch nach Setzen und Entfernen) gibt weder J noch Enter ein Ja
        JnaDialog yesByDefault = onEDT(() -> new JnaDialog(client));
        assertEquals("1", answer(JnaDialog.class, d -> {
            key(d.getRootPane(), KeyEvent.VK_J);
            in(d, JCheckBox.class, "Ich bin sicher").doClick();
            in(d, JCheckBox.class, "Ich bin sicher").doClick();
            key(d.getRootPane(), KeyEvent.VK_ENTER);
        }, () -> yesByDefault.showDialog(null, null, "T", "S", "Löschen?", "2", true, "Ich bin sicher")));
    }

    @Test
    void multiInputDialogReturnsTheFieldValues() throws Exception {
        // Worked example: V='O''Brien' shows that a doubled quote is one quote. T='CO' with
        // V='TK;;AOK' gives a combo box where AOK can be chosen. T='P' makes a password field, and
        // T='CH' with V='1' makes a checkbox that starts ticked. M marks a mandatory label and R
        // its pattern.
        String fields = "N='Name:',V='O''Brien',M='Alter:',R='\\d+',F,N='Passwort:',T='P',N='Kasse:',T='CO',V='TK;;AOK',N='Privat',T='CH',V='1'";
        String[] labels = new String[1];
        String result = answer(MultiInputDialog.class, d -> {
            labels[0] = texts(d);
            List<JTextField> textFields = findAll(d.getContentPane(), JTextField.class, null);
            // Text field 1 is Alter and field 2 the password field; field 0 keeps its preset
            // value.
            textFields.get(1).setText("42");
            ((JPasswordField) textFields.get(2)).setText(" pw ");
            in(d, JComboBox.class, null).setSelectedItem("AOK");
            in(d, JCheckBox.class, "Privat").doClick();
            click(d, "OK");
        }, () -> MultiInputDialog.getInstance(client).showDialog(null, null, "Titel", "Patient", "Bitte ausfüllen", fields));
        assertEquals(String.join("\u001f", "O'Brien", "42", " pw ", "AOK", "0"), result);
        // The prompt text is shown with a colon added.
        assertTrue(labels[0].contains("Bitte ausfüllen:") && labels[0].contains("Kasse:"), labels[0]);
    }

    @Test
    void multiInputDialogYesNoReturnsTheButtonAndTheValues() throws Exception {
        String fields = "M='Grund:',N='Anzahl:',R='\\d*',V='3'";
        // The answer starts with N or J for the button pressed, then the field values; Anzahl
        // keeps its preset 3.
        assertEquals("N\u001fKontrolle\u001f3", answer(MultiInputDialogYesNo.class, d -> {
            findAll(d.getContentPane(), JTextField.class, null).get(0).setText("Kontrolle");
            click(d, "Nein");
        }, () -> MultiInputDialogYesNo.getInstance(client).showDialog(null, null, "Titel", "Termin", "Termin verschieben?", fields)));
        assertEquals("J\u001fKontrolle\u001f3", answer(MultiInputDialogYesNo.class, d -> {
            findAll(d.getContentPane(), JTextField.class, null).get(0).setText("Kontrolle");
            click(d, "Ja");
        }, () -> MultiInputDialogYesNo.getInstance(client).showDialog(null, null, "Titel", "Termin", "Termin verschieben?", fields)));
    }

    @Test
    void multiInputDialogYesNoLogsNoPassword() throws Exception {
        List<String> log = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // FINEST makes the dialog's detailed records reach the handler; setting the level back to
        // null restores inheritance from the parent logger.
        client.getLogger().setLevel(Level.FINEST);
        client.getLogger().addHandler(handler);
        try {
            assertEquals("J\u001fanna\u001fgeheim", answer(MultiInputDialogYesNo.class, d -> {
                in(d, JPasswordField.class, null).setText("geheim");
                click(d, "Ja");
            }, () -> MultiInputDialogYesNo.getInstance(client).showDialog(null, null, "Titel", "Anmeldung", "Anmelden?", "N='Benutzer:',V='anna',N='Passwort:',T='P'")));
        } finally {
            client.getLogger().removeHandler(handler);
            client.getLogger().setLevel(null);
        }
        // The log joins the values with | and shows **** for the password, while the returned
        // string contains it unmasked.
        assertTrue(log.contains("Rückgabe des MultiInputDialogYesNo: J|anna|****"), log.toString());
    }

    @Test
    void multiInputDialogsCheckMandatoryFieldsRegexAndFieldLanguage() throws Exception {
        List<String> messages = new ArrayList<>();
        // Empty mandatory field → first message; "zwölf" fails \d+ → second message; "12" is
        // accepted and returned.
        assertEquals("12", answer(MultiInputDialog.class, d -> {
            JTextField alter = in(d, JTextField.class, null);
            confirmNextMessage(messages);
            click(d, "OK");
            alter.setText("zwölf");
            confirmNextMessage(messages);
            click(d, "OK");
            alter.setText("12");
            click(d, "OK");
        }, () -> MultiInputDialog.getInstance(client).showDialog(null, null, "Titel", "Patient", "Alter", "M='Alter:',R='\\d+'")));
        assertEquals(2, messages.size(), messages.toString());
        assertTrue(messages.get(0).contains("Das Feld \"Alter\" muss ausgefüllt werden."), messages.get(0));
        assertTrue(messages.get(1).contains("Der Wert des Feldes \"Alter\" entspricht"), messages.get(1));

        // The yes/no variant checks the mandatory field too, and only on Ja.
        assertEquals("J\u001fweil", answer(MultiInputDialogYesNo.class, d -> {
            confirmNextMessage(messages);
            click(d, "Ja");
            in(d, JTextField.class, null).setText("weil");
            click(d, "Ja");
        }, () -> MultiInputDialogYesNo.getInstance(client).showDialog(null, null, "Titel", "Termin", "Grund", "M='Grund:'")));
        assertTrue(messages.get(2).contains("Das Feld \"Grund\" muss ausgefüllt werden."), messages.get(2));

        // Fehler in der Feldsprache: kein Dialog, leere Antwort
        for (String fields : new String[] {"X='Name:'", "N='Name:'V='a'", ""}) {
            // Set only if a MultiInputDialog actually became visible.
            boolean[] shown = new boolean[1];
            assertEquals("", onEDT(() -> {
                // Queued from inside the EDT call, so it runs only after showDialog has either
                // entered a modal loop or returned. It hides any dialog it finds so the call can
                // return. The cases are an unknown key, two entries without a comma, and an empty
                // field string; each must return "" with no dialog shown.
                SwingUtilities.invokeLater(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof MultiInputDialog && window.isShowing()) {
                            shown[0] = true;
                            window.setVisible(false);
                        }
                    }
                });
                return MultiInputDialog.getInstance(client).showDialog(null, null, "Titel", "Patient", "Name", fields);
            }), fields);
            assertFalse(shown[0], fields);
        }
    }

    @Test
    void comboBoxAndCheckBoxListDialogsReturnTheChoice() throws Exception {
        ComboBoxDialog comboBoxDialog = onEDT(() -> new ComboBoxDialog(client));
        assertEquals("Labor", answer(ComboBoxDialog.class, d -> {
            // Index 1 is "Labor"; OK returns the selected item.
            in(d, JComboBox.class, null).setSelectedIndex(1);
            click(d, "OK");
        }, () -> comboBoxDialog.showDialog(null, null, new JComboBox<>(RAEUME), "Titel", "Auswahl", "Wartezimmer:")));
        // O in der ComboBox (kein Eintrag mit O) schließt den Dialog nicht
        boolean[] openAfterO = new boolean[1];
        assertNull(answer(ComboBoxDialog.class, d -> {
            // O matches no item, so the key must not close the dialog; Abbrechen then returns
            // null.
            key(in(d, JComboBox.class, null), KeyEvent.VK_O);
            openAfterO[0] = d.isVisible();
            click(d, "Abbrechen");
        }, () -> comboBoxDialog.showDialog(null, null, new JComboBox<>(RAEUME), "Titel", "Auswahl", "Wartezimmer:")));
        assertTrue(openAfterO[0]);

        // Ticking indices 0 and 2 and pressing Enter in the list returns those items in list
        // order.
        Object[] chosen = answer(CheckBoxListDialog.class, d -> {
            CheckBoxList list = in(d, CheckBoxList.class, null);
            list.addCheckBoxListSelectedIndex(0);
            list.addCheckBoxListSelectedIndex(2);
            key(list, KeyEvent.VK_ENTER);
        }, () -> new CheckBoxListDialog(client).showDialog(null, null, new CheckBoxList(RAEUME), "Titel", "Auswahl", "Wartezimmer:"));
        assertArrayEquals(new Object[] {"Anmeldung", "Röntgen"}, chosen);
        // Tab auf "Abbrechen" macht es zum Standardbutton: Enter bricht dann ab
        assertNull(answer(CheckBoxListDialog.class, d -> {
            in(d, CheckBoxList.class, null).addCheckBoxListSelectedIndex(0);
            JButton cancel = in(d, JButton.class, "Abbrechen");
            // Calls the button's focus listeners directly to imitate tabbing onto it. Enter then
            // cancels, although an item is ticked.
            for (FocusListener listener : cancel.getFocusListeners()) {
                listener.focusGained(new FocusEvent(cancel, FocusEvent.FOCUS_GAINED));
            }
            key(cancel, KeyEvent.VK_ENTER);
        }, () -> new CheckBoxListDialog(client).showDialog(null, null, new CheckBoxList(RAEUME), "Titel", "Auswahl", "Wartezimmer:")));
    }

    @Test
    void passwordDialogsCheckAndReturnThePassword() throws Exception {
        PasswordDialog dialog = onEDT(() -> new PasswordDialog(client));
        // Returns true when the typed text equals the expected password; Enter in the field
        // confirms like OK.
        assertTrue(answer(PasswordDialog.class, d -> {
            in(d, JPasswordField.class, null).setText("geheim");
            key(in(d, JPasswordField.class, null), KeyEvent.VK_ENTER);
        }, () -> dialog.showDialog(null, null, "geheim".toCharArray(), "Patient", "Passwort", "Passwort eingeben")));
        // The list overload accepts any of the given passwords; "zwei" is the second one.
        assertTrue(answer(PasswordDialog.class, d -> {
            in(d, JPasswordField.class, null).setText("zwei");
            click(d, "OK");
        }, () -> dialog.showDialog(null, null, List.of("eins".toCharArray(), "zwei".toCharArray()), "Patient", "Passwort", "Passwort eingeben")));

        PasswordInputDialog input = onEDT(() -> new PasswordInputDialog(client));
        // Returns the new password as typed, with its space.
        assertEquals("neu 1", answer(PasswordInputDialog.class, d -> {
            d.getInputField().setText("neu 1");
            click(d, "OK");
        }, () -> input.showDialog(null, null, "Patient", "Passwort", "Neues Passwort")));
        assertEquals("", answer(PasswordInputDialog.class, d -> {
            // OK on an empty field asks for confirmation first, so the answer for that modal
            // JnaDialog is queued before the click. Ja then makes the call return "".
            whenShown(JnaDialog.class, jna -> click(jna, "Ja"));
            click(d, "OK");
        }, () -> input.showDialog(null, null, "Patient", "Passwort", "Neues Passwort")));
        assertNull(answer(PasswordInputDialog.class, d -> click(d, "Abbrechen"), () -> input.showDialog(null, null, "Patient", "Passwort", "Neues Passwort")));
    }

    @Test
    void passwordDialogGivesThreeTries() throws Exception {
        PasswordDialog dialog = onEDT(() -> new PasswordDialog(client));
        List<String> messages = new ArrayList<>();
        // Round one: three wrong passwords must return false. Round two: two wrong ones and then
        // the right one must return true.
        for (String[] tries : new String[][] {{"a", "b", "c"}, {"a", "b", "geheim"}}) {
            boolean result = answer(PasswordDialog.class, d -> {
                for (String password : tries) {
                    // Stops typing once the dialog has closed.
                    if (!d.isVisible()) {
                        break;
                    }
                    // Only a wrong password raises a message, so only then is an acknowledgement
                    // queued.
                    if (!password.equals("geheim")) {
                        confirmNextMessage(messages);
                    }
                    in(d, JPasswordField.class, null).setText(password);
                    click(d, "OK");
                }
            }, () -> dialog.showDialog(null, null, "geheim".toCharArray(), "Patient", "Passwort", "Passwort eingeben"));
            assertEquals(tries[2].equals("geheim"), result);
        }
        // 3 messages from round one plus 2 from round two.
        assertEquals(5, messages.size());
        assertTrue(messages.get(0).contains("Das eingegebene Passwort ist falsch!"), messages.get(0));
    }

    /** Ein Arbeiter, wie ihn die Aufrufer dem ProgressDialog geben: meldet Fortschritt und am Ende RESULT. */
    private static SwingWorker<String, Void> worker(CountDownLatch weiter) {
        // Fires PROGRESS and PUBLISH through SwingWorker's firePropertyChange, which notifies
        // listeners on the EDT. It then waits on the latch so the test can check the intermediate
        // state. When not cancelled, done() fires RESULT with the return value.
        return new SwingWorker<>() {
            @Override
            protected String doInBackground() throws Exception {
                firePropertyChange("PROGRESS", 0, 40);
                firePropertyChange("PUBLISH", null, "Schritt 2 von 5");
                weiter.await();
                return "fertig";
            }

            @Override
            protected void done() {
                if (!isCancelled()) {
                    try {
                        // get() does not block here, because done() runs only after doInBackground
                        // has finished.
                        firePropertyChange("RESULT", null, get());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
    }

    private static AtomicReference<Object> show(ProgressDialog dialog) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Queued, because showDialog blocks until the dialog closes; the result is set afterwards
        // and polled.
        SwingUtilities.invokeLater(() -> result.set(dialog.showDialog()));
        return result;
    }

    @Test
    void progressDialogShowsTheProgressAndReturnsTheResult() throws Exception {
        CountDownLatch weiter = new CountDownLatch(1);
        ProgressDialog dialog = onEDT(() -> new ProgressDialog(client, worker(weiter), null, null, true, "abgebrochen", false, "Titel", "Export", "Bitte warten"));
        AtomicReference<Object> result = show(dialog);
        JProgressBar bar = find(dialog.getContentPane(), JProgressBar.class, null);
        // Value 40 comes from PROGRESS and the bar's string from PUBLISH.
        waitFor("Fortschritt 40 %", () -> dialog.isShowing() && bar.getValue() == 40 && "Schritt 2 von 5".equals(bar.getString()));
        // Lets the worker finish, which fires RESULT and ends showDialog.
        weiter.countDown();
        waitFor("Ergebnis", () -> result.get() != null);
        assertEquals("fertig", result.get());
        // After returning, the dialog must be disposed, not just hidden.
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void progressDialogCancelStopsTheWorkerAndReturnsTheCancelValue() throws Exception {
        SwingWorker<String, Void> worker = worker(new CountDownLatch(1));
        // The latch is never released, so only Abbrechen can end this worker.
        ProgressDialog dialog = onEDT(() -> new ProgressDialog(client, worker, null, null, true, "abgebrochen", false, "Titel", "Export", "Bitte warten"));
        AtomicReference<Object> result = show(dialog);
        waitFor("Dialog offen", dialog::isShowing);
        onEDT(() -> {
            find(dialog.getContentPane(), JButton.class, "Abbrechen").doClick();
            return null;
        });
        waitFor("Ergebnis", () -> result.get() != null);
        // On cancel, showDialog returns the value passed to the constructor as "abgebrochen".
        assertEquals("abgebrochen", result.get());
        assertTrue(worker.isCancelled());
    }

    @Test
    void privacyPolicyDialogTellsWhetherItWasUnderstood() throws Exception {
        // Building the dialog and calling getResult run in one EDT call. Only Verstanden gives
        // true; Abbrechen and Escape both give false.
        assertTrue(answer(PrivacyPolicyDialog.class, d -> click(d, "Verstanden"), () -> new PrivacyPolicyDialog(client).getResult()));
        assertFalse(answer(PrivacyPolicyDialog.class, d -> click(d, "Abbrechen"), () -> new PrivacyPolicyDialog(client).getResult()));
        assertFalse(answer(PrivacyPolicyDialog.class, d -> key(d.getRootPane(), KeyEvent.VK_ESCAPE), () -> new PrivacyPolicyDialog(client).getResult()));
    }
}
