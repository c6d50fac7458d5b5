package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Diese Klasse stellt einen Dialog zur Verfügung, um Eingaben über eine CheckBoxList zu tätigen.
 */
public class CheckBoxListDialog extends JDialog {
    private static final ImageIcon questionIcon = Icons.getImageIcon("48", "status", "dialog-question");

    /**
     * All callers of getInstance share this one dialog. volatile lets the unsynchronized null
     * check see a fully constructed instance, and the second check inside the lock keeps two
     * threads from building two dialogs.
     */
    private static volatile CheckBoxListDialog instance = null;

    public static CheckBoxListDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (CheckBoxListDialog.class) {
                if (instance == null) {
                    instance = new CheckBoxListDialog(evaClient);
                }
            }
        }
        return instance;
    }

    // Felder
    private final EVAClientInterface evaClient;
    /**
     * Plain variant of the BannerPanel title font, used for the banner labels and the message.
     */
    private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);

    private Object[] returnValue;

    private JPanel contentPanel;
    private JLabel iconLabel;
    private JLabel titleLabel;
    private JLabel subTitleLabel;
    private JLabel messageLabel;
    private JScrollPane listScrollPane;
    private CheckBoxList checkBoxList;
    private JButton okButton;
    private JButton cancelButton;
    private Action okAction;
    private Action cancelAction;

    public CheckBoxListDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    // Methoden
    /**
     * Zeigt einen modalen Dialog mit einer CheckBoxList mit platzierbaren CheckBoxes zum setzen an
     * 
     * @param parent
     *        Komponente, relativ zu der die Dialogbox platziert wird
     * @param location
     *        Stelle, an welcher die Dialogbox positioniert werden soll, falls parent NULL ist
     * @param checkBoxList
     *        Auszuwählende Objekte
     * @param title
     *        Titel des Dialogs
     * @param subTitle
     *        Untertitel des Dialogs
     * @param message
     *        Meldungstext (Aufforderung zur Auswahl)
     * @return Array mit Elementen, die angehakt wurden
     */

    public Object[] showDialog(Component parent, Point location, CheckBoxList checkBoxList, String title,
                    String subTitle, String message) {
        // Reset before showing, so closing with the window button, which only hides the dialog,
        // returns null just like Cancel.
        returnValue = null;

        // A dialog that is still shown is hidden before its contents are replaced.
        if (isVisible()) {
            setVisible(false);
        }

        // OkAction reads the checked values from this field, so it must refer to the list shown
        // below.
        this.checkBoxList = checkBoxList;

        // Eigenschaften setzen
        setTitle("EVA Arbeitsplatz - Auswahl");
        iconLabel.setIcon(questionIcon);
        titleLabel.setText(title);
        subTitleLabel.setText(subTitle);
        messageLabel.setText(message);
        // The caller's list object itself is shown, so check states set here remain on that object
        // after the dialog closes.
        listScrollPane.setViewportView(checkBoxList);

        // Fokus auf Standardbutton legen
        setDefaultButton(okButton);

        // Allgemeine Einstellungen zur Position
        pack();
        // The pack() above must run first: both the clamp and setLocationRelativeTo use the packed
        // width and height for the current list and texts.
        if (parent != null) { // Position relativ zu Komponente setzen
            setLocationRelativeTo(parent);
        }
        else if (location != null) { // oder manuelle Position
            // Position des Dialogs soll maximal so gewählt werden,
            // dass er noch vollständig auf den Bildschirm passt.
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // X - Koordinate berechnen
            if ((location.x + this.getWidth()) > screenSize.width) {
                // Shifts left by the overhang so the right edge meets the screen edge, e.g. screen
                // 1920, width 400, x 1700: 1700 - (2100 - 1920) = 1520. The caller's Point is
                // changed in place.
                location.x = location.x - ((location.x + this.getWidth()) - screenSize.width);
            }
            // Y - Koordinate berechnen
            if ((location.y + this.getHeight()) > screenSize.height) {
                // Same clamp for the bottom edge, e.g. screen 1080, height 300, y 900: 900 - (1200
                // - 1080) = 780.
                location.y = location.y - ((location.y + this.getHeight()) - screenSize.height);
            }
            setLocation(location);
        }
        else { // Notfalllösung: Position relativ zum MainFrame setzen
            setLocationRelativeTo(evaClient.getMainFrame());
        }
        // Fokus auf Liste legen
        checkBoxList.requestFocusInWindow();
        // The dialog is modal, so this call blocks until exit or the window button hides it. Only
        // then is returnValue read below.
        setVisible(true);
        return returnValue;
    }

    private void initComponents() {
        // ACTIONS
        okAction = new OkAction();
        // Both actions must exist before createButtonPanel, which builds the buttons from them.
        cancelAction = new CancelAction();

        // LAYOUT
        // Banner
        add(createBannerPanel(), BorderLayout.NORTH);
        // Inhalt
        add(createContentPanel(), BorderLayout.CENTER);
        // Button
        add(createButtonPanel(), BorderLayout.SOUTH);

        // KEYBINDINGS
        // ENTER
        String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                        enterPushed);
        // Enter clicks whichever button is currently default: OK, or Cancel while Cancel has focus
        // (see the focus listeners in createButtonPanel).
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // der Standardbutton: OK, oder Abbrechen, wenn dieser den Fokus hat
                rootPane.getDefaultButton().doClick();
            }
        });

        // ESC
        String escapePushed = "EscapePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);

        // O (nur auf den Buttons: in der Liste dient O der Auswahl)
        String okPushed = "OkPushed";
        // The cast relies on createButtonPanel having already run above, which makes the button's
        // parent the ButtonPanel.
        JComponent buttonPanel = (JComponent) okButton.getParent();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps O active only while focus is inside the button
        // panel, so typing O in the list does not confirm.
        buttonPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0),
                        okPushed);
        buttonPanel.getActionMap().put(okPushed, okAction);

        // SHIFT + 3
        String abbrechenPushed = "CancelPushed";
        // Shift+3 cancels anywhere in the window, like Escape.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK),
                        abbrechenPushed);
        rootPane.getActionMap().put(abbrechenPushed, cancelAction);

        // GENERAL PROPERTIES
        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // Hiding on close keeps the shared instance reusable, and the modal wait in showDialog
        // then ends with returnValue still null.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(false);
        setModal(true);
        pack();
    }

    /**
     * Sichert die Auswahl und bewirkt das Beenden des Dialogs.
     * 
     * @param listResult
     *        Auswahl der CheckBoxList
     */
    private void exit(Object[] listResult) {
        // Set before hiding, because hiding ends the modal wait in showDialog, which then returns
        // this value.
        this.returnValue = listResult;
        setVisible(false);
    }

    /**
     * Generiert den oberen Bereich, in dem sich Überschrift, Icon, und andere grafische Elemente befinden
     * 
     * @return die Komponente
     */
    private JComponent createBannerPanel() {
        // Initialisieren
        titleLabel = new JLabel("", JLabel.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        subTitleLabel = new JLabel("", JLabel.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);

        // Erstellen, mit Farbverlauf etc.
        JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent(Graphics g) {
                // The gradient is painted after the default background, so it covers it.
                super.paintComponent(g);
                // Farbverlauf im bannerPanel
                JideSwingUtilities.fillGradient(((Graphics2D) g), new Rectangle(getWidth(), getHeight()),
                                evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
            }
        };
        iconLabel = new JLabel();

        // DummyLabel für das Icon, um das Layout nicht zu verzerren bei fehlendem Icon
        JLabel dummyLabel = new JLabel();
        // Matches the 48-pixel question icon on the left, so the centred labels sit balanced
        // between the two.
        dummyLabel.setPreferredSize(new Dimension(48, 48));

        // Zusammenbauen
        bannerPanel.add(iconLabel, "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");

        return bannerPanel;
    }

    /**
     * Generiert den inneren Bereich, in dem sich die Meldungen und andere Texte befinden
     * 
     * @return die Komponente
     */
    private JComponent createContentPanel() {
        // Initialisieren
        messageLabel = new JLabel();
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
        messageLabel.setOpaque(true);
        messageLabel.setForeground(Color.BLUE.darker());
        messageLabel.setBackground(new Color(245, 245, 245));
        messageLabel.setFont(font);

        listScrollPane = new JScrollPane();

        // Erstellen, Farbe, Layout etc.
        contentPanel = new JPanel(new MigLayout());
        contentPanel.setBackground(new Color(245, 245, 245));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Zusammenbauen und Rückgabe
        contentPanel.add(messageLabel, "align left, wrap");
        contentPanel.add(listScrollPane, "span, growx");
        return contentPanel;
    }

    /**
     * Erstellt die unteren Schaltflächen "OK" und "Abbrechen"
     */
    private ButtonPanel createButtonPanel() {
        // Initialisieren
        okButton = new JButton(okAction);
        okButton.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setDefaultButton(okButton);
            }
        });

        cancelButton = new JButton(cancelAction);
        // Cancel is default only while it has focus. When it loses focus, OK becomes default
        // again, so Enter falls back to OK.
        cancelButton.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setDefaultButton(cancelButton);
            }

            @Override
            public void focusLost(FocusEvent e) {
                rootPane.setDefaultButton(okButton);
            }
        });

        // Erstellen
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("AC"); // Affirmative, Cancel
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);

        // Zusammenbauen
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");

        // OPTIK
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        // return
        return buttonPanel;
    }

    /**
     * Setzt den übergebenen Button als Defaultbutton des Dialogs
     * 
     * @param defaultButton
     *        Default Button
     */
    private void setDefaultButton(JButton defaultButton) {
        rootPane.setDefaultButton(defaultButton);
        defaultButton.setSelected(true);
    }

    // Actions
    private class OkAction extends AbstractActions.AbstractOkAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Returns the checked items, not the list's row selection.
            exit(checkBoxList.getCheckBoxListSelectedValues());
        }
    }

    private class CancelAction extends AbstractActions.AbstractCancelAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // null is the cancel result that callers test for.
            exit(null);
        }
    }
}
