/*
 * Shows a modal input dialog with a Ja/Nein choice, built from a field description string, and
 * returns the chosen button plus every field value as one separator-joined string. showDialog
 * resets the result, builds the fields through processFields, formats the prompt, places the
 * window and then blocks on setVisible(true) until exit hides it. exit reads each input component
 * and checks the mandatory and regex rules. On an error it shows an OkDialog and keeps this dialog
 * open; otherwise it writes returnValue and hides the window. Every key binding and button action
 * set up in initComponents ends either in exit or in a focus move.
 */
package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Reuses the inherited input panels and component lists but replaces OK/Cancel with a Yes/No pair
 * in which both answers are validated and both return the field values.
 */
public class MultiInputDialogYesNo extends MultiInputDialog {

    /**
     * Tells exit what triggered it: only CANCEL combined with cancelled=true clears the result
     * without validation, while YES and NO both go through validation.
     */
    enum ActionEnum {
        YES, NO, CANCEL
    }

    /**
     * Builds a new dialog on every call instead of sharing one, so no field state carries over
     * between callers.
     */
    public static MultiInputDialogYesNo getInstance(EVAClientInterface evaClient) {
        return new MultiInputDialogYesNo(evaClient);
    }

    public MultiInputDialogYesNo(EVAClientInterface evaClient) {
        super(evaClient);
    }

    /**
     * Sends the inherited exit path through CANCEL. With cancelled=false, as Ctrl+Enter passes, it
     * still validates and answers "J"; with cancelled=true it hides the dialog with an empty
     * result.
     */
    @Override
    protected void exit(boolean cancelled) {
        exit(cancelled, ActionEnum.CANCEL);
    }

    /**
     * cancelled chooses the button letter ("N" when true), and only together with CANCEL does it
     * skip validation. On a validation error the method returns before hiding the window, so the
     * blocked showDialog call keeps waiting and the user can correct the input.
     */
    private void exit(boolean cancelled, ActionEnum action) {
        if (cancelled && action == ActionEnum.CANCEL) {
            returnValue = "";
        } else {
            // values holds one entry per recognised component, in inputComponents order; the
            // password masking in showDialog relies on that same order.
            ArrayList<String> values = new ArrayList<>(inputJComponents.size());
            LinkedList<InputComponent> emptyMandatory = new LinkedList<>();
            LinkedList<InputComponent> errorneousRegex = new LinkedList<>();
            String buttonValue = "J";   // Ja

            for (InputComponent inputComponent : inputComponents) {
                JComponent component = inputComponent.getComponent();
                String value = "";

                if (component instanceof JTextField) {
                    values.add(value = ((JTextField) component).getText());
                } else if (component instanceof JPasswordField) {
                    values.add(value = new String(((JPasswordField) component).getPassword()));
                } else if (component instanceof JCheckBox) {
                    // Checkboxes report "1" or "0", so they are never empty and are left out of
                    // the mandatory check below.
                    values.add(value = ((JCheckBox) component).isSelected() ? "1" : "0");
                } else if (component instanceof JComboBox) {
                    values.add(value = ((JComboBox) component).getSelectedItem().toString());
                }

                // Collects mandatory fields whose value is empty; a component type not matched
                // above also leaves value as the empty string.
                if (inputComponent.isMandatory() && !(inputComponent.getComponent() instanceof JCheckBox) && value.isEmpty()) {
                    emptyMandatory.add(inputComponent);
                }

                // The regex must match the whole value, as String.matches requires: "\\d{4}"
                // accepts "1234" but rejects "12345". An empty regex turns the check off, but an
                // empty value is still tested against any non-empty pattern.
                if (!inputComponent.getRegex().isEmpty() && !value.matches(inputComponent.getRegex())) {
                    errorneousRegex.add(inputComponent);
                }
            }

            // Mandatory errors take priority, so format errors are shown only once every mandatory
            // field is filled. After the message is closed, focus goes to the first offending
            // field.
            if (emptyMandatory.size() == 1) {
                String field = emptyMandatory.getFirst().getName();

                // For a name already wrapped in <html>…</html>, the 6- and 7-character tags are
                // cut off so the name can sit inside the message markup; "<html>Name:</html>"
                // becomes "Name:". Plain names are HTML-escaped instead.
                if (field.startsWith("<html>") && field.endsWith("</html>")) {
                    field = field.substring(6, field.length() - 7);
                } else {
                    field = StringEscapeUtils.escapeHtml4(field);
                }

                // Drops a trailing colon and any spaces after it, so "Name: " appears as "Name"
                // inside the quotes.
                if (field.matches(".*: *$")) {
                    field = field.replaceAll(": *$", "");
                }

                OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Pflichtfeld nicht ausgefüllt", "<html>Das Feld \"" + field + "\" muss ausgefüllt werden.</html>");
                emptyMandatory.getFirst().getComponent().requestFocusInWindow();

                return;
            } else if (!emptyMandatory.isEmpty()) {
                // Cleans each empty field's name the same way as the single-field case, then joins
                // the names into an HTML list.
                List<String> fieldNames = emptyMandatory.stream().map(emptyComponent -> {
                    String fieldName = emptyComponent.getName();

                    if (fieldName.startsWith("<html>") && fieldName.endsWith("</html>")) {
                        fieldName = fieldName.substring(6, fieldName.length() - 7);
                    } else {
                        fieldName = StringEscapeUtils.escapeHtml4(fieldName);
                    }

                    if (fieldName.matches(".*: *$")) {
                        fieldName = fieldName.replaceAll(": *$", "");
                    }

                    return fieldName;
                }).collect(Collectors.toList());

                OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Pflichtfelder nicht ausgefüllt", "<html>Die folgenden Felder müssen ausgefüllt werden:<br><ul><li>" + String.join("</li><li>", fieldNames) + "</li></ul></html>");
                emptyMandatory.getFirst().getComponent().requestFocusInWindow();

                return;
            } else if (!errorneousRegex.isEmpty()) {
                if (errorneousRegex.size() == 1) {
                    OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Eingabe entspricht nicht dem erwarteten Format", "<html>Der Wert des Feldes \"" + fieldNameForMessage(errorneousRegex.getFirst().getName()) + "\" entspricht nicht dem<br>erwarteten Format.</html>");
                    errorneousRegex.getFirst().getComponent().requestFocusInWindow();
                } else {
                    OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Mehrere Eingaben entsprechen nicht dem erwarteten Format", "<html>Die Werte der folgenden Felder entsprechen nicht dem erwarteten Format:<br><ul><li>" + String.join("</li><li>", errorneousRegex.stream().map(errorComponent -> fieldNameForMessage(errorComponent.getName())).collect(Collectors.toList())) + "</li></ul></html>");
                    errorneousRegex.getFirst().getComponent().requestFocusInWindow();
                }

                return;
            }

            StringBuilder sb = new StringBuilder();

            // Both Yes and No reach this point; only the letter differs, and the field values are
            // collected either way.
            if (cancelled) {    // Nein
                buttonValue = "N";
            }

            // Rückgabe: Button-Wert und Feldwerte, getrennt durch Unit Separator
            sb.append(buttonValue.replace("\u001F", "")).append("\u001F");

            // Strips U+001F from every value so the separator cannot occur inside a value and
            // shift the positions after splitting.
            values.stream().forEach(item -> sb.append(item.replace("\u001F", "")).append("\u001F"));
            // Removes the trailing separator. The buffer is never empty here because the button
            // letter is always appended first. Example: Yes with text "abc" and a ticked checkbox
            // gives J, abc and 1 joined by U+001F.
            returnValue = sb.deleteCharAt(sb.length() - 1).toString();
        }

        // Hiding the modal window hands control back to the setVisible(true) call in showDialog.
        setVisible(false);
    }

    @Override
    protected void initComponents() {
        // Without a client, fontSizeFactor keeps its inherited value.
        if (evaClient != null) {
            fontSizeFactor = evaClient.getFontSizeFactor();
        }

        okAction = new OkAction();
        cancelAction = new CancelAction();

        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        String enterPushed = "EnterPushed";

        // Root-pane bindings with WHEN_IN_FOCUSED_WINDOW fire whichever child has focus, so they
        // take over Enter from text fields and buttons.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Enter confirms on the Yes button or on the last input field, answers No on the
                // No button, and otherwise moves focus forward like Tab.
                if (okButton.isFocusOwner() || inputJComponents.getLast().isFocusOwner()) {
                    exit(false, ActionEnum.YES);
                } else if (cancelButton.isFocusOwner()) {
                    exit(true, ActionEnum.NO);
                } else {
                    // invokeLater delays the focus move until the current key event has finished.
                    SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                }
            }
        });

        String shiftEnterPushed = "ShiftEnterPushed";

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), shiftEnterPushed);
        rootPane.getActionMap().put(shiftEnterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
            }
        });

        String arrowDownPushed = "ArrowDownPushed";

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), arrowDownPushed);
        rootPane.getActionMap().put(arrowDownPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Arrow navigation acts only when focus is on an input component or on one of the
                // two buttons.
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(okButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        // A combo box keeps focus so that the arrow keys still change its
                        // selection.
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
                        }

                        return;
                    }
                }
            }
        });

        String arrowUpPushed = "ArrowUpPushed";

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), arrowUpPushed);
        rootPane.getActionMap().put(arrowUpPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LinkedList<JComponent> focusableComponents = new LinkedList<>(inputJComponents);
                focusableComponents.add(okButton);
                focusableComponents.add(cancelButton);

                for (JComponent component : focusableComponents) {
                    if (component.isFocusOwner()) {
                        if (!(component instanceof JComboBox)) {
                            SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
                        }

                        return;
                    }
                }
            }
        });

        // Ctrl+Enter confirms from any field through the inherited exit(boolean), which validates
        // and answers "J".
        String ctrlEnterPushed = "CtrlEnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), ctrlEnterPushed);
        rootPane.getActionMap().put(ctrlEnterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exit(false);
            }
        });

        String escapePushed = "EscapePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);

        // Escape and Shift+3 both run the No action, which still validates the fields before
        // answering "N".
        String abbrechenPushed = "CancelPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
        rootPane.getActionMap().put(abbrechenPushed, cancelAction);

        // Whichever of the two buttons gains focus becomes the root pane's default button, and it
        // is cleared again when that button loses focus. The cast holds because this listener is
        // added only to buttons.
        FocusListener buttonFocusListener = new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                rootPane.setDefaultButton((JButton) e.getSource());
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (e.getSource().equals(rootPane.getDefaultButton())) {
                    rootPane.setDefaultButton(null);
                }
            }
        };

        okButton.addFocusListener(buttonFocusListener);
        cancelButton.addFocusListener(buttonFocusListener);

        if (evaClient.getIconImages() != null) {
            this.setIconImages(evaClient.getIconImages());
        }

        // Closing the window only hides it without calling exit, so showDialog returns the empty
        // string it set beforehand.
        this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        this.setResizable(false);
        this.setModal(true);

        this.pack();

        plInputComponents.setBackground(contentPanel.getBackground());
        scrInputComponents.setBorder(null);
        scrInputComponents.getHorizontalScrollBar().setUnitIncrement(16);
        scrInputComponents.getVerticalScrollBar().setUnitIncrement(16);

        for (JComponent component : inputJComponents) {
            component.setBackground(plInputComponents.getBackground());
        }
    }

    @Override
    public String showDialog(Component parent, Point location, String title, String subTitle, String message, String fields) {
        // An empty field description is logged and answered with an empty string before anything
        // is shown.
        if (fields.isEmpty()) {
            String logMessage = "MultiInputDialogYesNo: fields ist leer";

            if (evaClient != null) {
                evaClient.getLogger().severe(logMessage);
            } else {
                System.err.println(logMessage);
            }

            return "";
        }

        // Reset before every show so that a window close without exit yields "" instead of an
        // earlier answer.
        returnValue = "";

        if (this.isVisible()) {
            this.setVisible(false);
        }

        this.setTitle("EVA Arbeitsplatz - Eingabe");
        iconLabel.setIcon(informationIcon);
        titleLabel.setText(title);
        subTitleLabel.setText(subTitle);

        String result = processFields(fields);

        if (!result.isEmpty()) {
            // A non-empty processFields result is read as "position;message", and a numeric
            // position is logged 1-based: "4;…" is logged as Zeichenposition 5.
            String[] splitted = result.split(";", 2);
            String logMessage = "MultiInputDialogYesNo: " + splitted[1] + (splitted[0].matches("\\d+") ? " (Zeichenposition " + (Integer.parseInt(splitted[0]) + 1) + ")" : "") + ": " + fields;

            if (evaClient != null) {
                evaClient.getLogger().severe(logMessage);
            } else {
                System.err.println(logMessage);
            }

            return "";
        }

        // Each input is made opaque with the panel's background colour.
        for (JComponent component : inputJComponents) {
            component.setBackground(plInputComponents.getBackground());
            component.setOpaque(true);
        }

        message = message.trim();

        // The text with tags stripped decides the punctuation. A colon is added unless that text
        // already ends in . ? ! or :, or the markup ends with a closing table or list tag. For
        // example, "Bitte Daten eingeben" becomes "<html>Bitte Daten eingeben:</html>".
        String rawMessage = message.replaceAll("<.*?>", "").trim();
        boolean addColon = !rawMessage.matches(".*[\\.\\?!:]$") && !message.matches("(?i).*</(table|ul|ol)>$");

        if (message.toLowerCase().startsWith("<html>")) {
            if (addColon) {
                // Puts the colon in front of the closing html tag and drops any spaces before that
                // tag.
                message = message.replaceAll("(?i) *</html>$", ":</html>");
            }
        } else {
            if (addColon) {
                message += ":";
            }

            message = "<html>" + message + "</html>";
        }

        messageLabel.setText(message);

        pack();

        // The focus order is set after pack, once all input components exist.
        setFocusOrder();

        // Placement falls back in order: centred on the parent if one is given, else at the given
        // screen point, else centred on the main frame.
        if (parent != null) {
            this.setLocationRelativeTo(parent);
        } else if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // Shifts the point back so the dialog fits on screen; x=1800 with width 300 on a
            // 1920-wide screen moves x by 180 to 1620. The caller's Point object itself is
            // changed.
            if (location.x + this.getWidth() > screenSize.width) {
                location.x -= location.x + this.getWidth() - screenSize.width;
            }

            if (location.y + this.getHeight() > screenSize.height) {
                location.y -= location.y + this.getHeight() - screenSize.height;
            }

            this.setLocation(location);
        } else {
            this.setLocationRelativeTo(evaClient.getMainFrame());
        }

        // Focus starts on No. setVisible(true) then blocks until exit or a window close hides the
        // modal dialog.
        cancelButton.requestFocusInWindow();
        this.setVisible(true);

        // Passwörter nicht ins Log schreiben (Feldwerte stehen nach dem Button-Wert)
        String[] logValues = returnValue.split("\u001F", -1);
        // Index 0 holds the button letter, so value i belongs to input component i-1, and values
        // of type "P" are replaced by asterisks. An empty result splits into a single element, so
        // the loop does nothing.
        for (int i = 1; i < logValues.length; i++) {
            if (inputComponents.get(i - 1).getType().equalsIgnoreCase("P")) {
                logValues[i] = "****";
            }
        }
        evaClient.getLogger().log(Level.FINEST, "Rückgabe des MultiInputDialogYesNo: " + String.join("|", logValues));

        return returnValue;
    }

    /**
     * The Yes button's action, labelled "Ja" with mnemonic J; it answers "J" after validation.
     */
    private class OkAction extends AbstractAction {

        public OkAction() {
            putValue(NAME, "Ja");
            putValue(MNEMONIC_KEY, KeyEvent.VK_J);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(false, ActionEnum.YES);
        }
    }

    /**
     * The No button's action, also bound to Escape and Shift+3; it answers "N" after validation.
     */
    private class CancelAction extends AbstractAction {

        public CancelAction() {
            putValue(NAME, "Nein");
            putValue(MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(true, ActionEnum.NO);
        }
    }
}
