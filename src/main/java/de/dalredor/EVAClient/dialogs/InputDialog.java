/*
 * Modal dialog that asks the user for one line of text and returns it to the caller. showDialog
 * fills the banner and message, sizes and places the window, and then shows it. Because the dialog
 * is modal, setVisible(true) blocks until OkAction or CancelAction calls exit, which stores the
 * field text or null and hides the window. The stored value is what showDialog returns. The Enter
 * and Escape keys are bound to those same two actions.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.DocumentSizeFilter;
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
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * InputDialog is a modal dialog with a single input for user.
 */
public class InputDialog extends JDialog {

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a partly built dialog.
     */
    private static volatile InputDialog instance;

    /**
     * The evaClient argument is only used when the shared instance is first created; later calls
     * return that same instance and ignore the argument.
     */
    public static InputDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (InputDialog.class) {
                if (instance == null) {
                    instance = new InputDialog(evaClient);
                }
            }
        }
        return instance;
    }

    /**
     * evaClient must be assigned before initComponents runs, because the window icons and the
     * banner gradient both read from it.
     */
    public InputDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }

    /**
     * A type of 1 shows the question title and icon; any other value shows the input variant. The
     * input field is not cleared here, so it keeps the previous call's text unless the caller
     * resets it through getInputField.
     */
    @SuppressWarnings("SameParameterValue")
    public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message) {
        // Reset first, so that closing the window with its close button returns null rather than
        // the previous answer.
        returnValue = null;

        if (isVisible()) {
            setVisible(false);
        }

        if (1 == type) {
            setTitle("EVA Arbeitsplatz - Frage");
            iconLabel.setIcon(questionIcon);
        } else {
            setTitle("EVA Arbeitsplatz - Eingabe");
            iconLabel.setIcon(newIcon);
        }
        titleLabel.setText(title);
        subTitleLabel.setText(subTitle);
        messageLabel.setText(message);

        setDefaultButton(okButton);

        // The dialog is packed after the new texts are set, so getWidth and getHeight below
        // reflect the current content.
        pack();

        // Placement order is: relative to parent if one is given, otherwise the given point,
        // otherwise relative to the main frame.
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Shifts the point so the dialog's far edge stays on screen. For example, x=1800 with
            // width 300 on a 1920-wide screen gives 1800+300-1920=180, so x becomes 1620. This
            // changes the caller's Point object in place.
            if (location.x + this.getWidth() > screenSize.width) {
                location.x -= ((location.x + this.getWidth()) - screenSize.width);
            }
            if (location.y + this.getHeight() > screenSize.height) {
                location.y -= ((location.y + this.getHeight()) - screenSize.height);
            }
            setLocation(location);
        } else {
            setLocationRelativeTo(evaClient.getMainFrame());
        }
        inputField.requestFocusInWindow();
        // Returns only after exit or the close button hides the dialog, at which point returnValue
        // holds the answer.
        setVisible(true);

        return returnValue;
    }
    
    /**
     * Lets callers preset, clear or read the text outside showDialog.
     */
    public JTextField getInputField() {
        return inputField;
    }

    private void initComponents() {

        // The actions must exist before createButtonPanel runs, because the buttons are built from
        // them.
        okAction = new OkAction();
        cancelAction = new CancelAction();

        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        // Handle ENTER key press
        String enterPushed = "EnterPushed";
        // WHEN_IN_FOCUSED_WINDOW makes Enter trigger OK even while focus is inside the text field.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        rootPane.getActionMap().put(enterPushed, okAction);

        // Handle ESCAPE key press
        String escapePushed = "EscapePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);

        if (evaClient.getIconImages() != null) {
            setIconImages(evaClient.getIconImages());
        }
        // Hiding instead of disposing keeps the shared instance reusable; a window close leaves
        // returnValue null.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setResizable(false);
        setModal(true);
        pack();
    }

    private static final ImageIcon newIcon = Icons.getImageIcon("48", "emblems", "emblem-new");
    private static final ImageIcon questionIcon = Icons.getImageIcon("48", "status", "dialog-question");

    private final EVAClientInterface evaClient;

    /**
     * One plain-style font, taken from the banner title font, is shared by the labels and the
     * input field.
     */
    private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);

    private String returnValue;

    private JLabel iconLabel;
    private JLabel titleLabel;
    private JLabel subTitleLabel;
    private JLabel messageLabel;
    private JTextField inputField;
    private JButton okButton;
    private JButton cancelButton;
    private Action okAction;
    private Action cancelAction;

    /**
     * The value must be stored before the dialog is hidden, because hiding ends the modal wait in
     * showDialog, which then reads returnValue.
     */
    private void exit(String returnValue) {
        this.returnValue = returnValue;
        setVisible(false);
    }

    private JComponent createBannerPanel() {
        titleLabel = new JLabel("", JLabel.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);

        subTitleLabel = new JLabel("", JLabel.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);

        JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Paints a vertical gradient over the default background on each repaint.
                JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()),
                        evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
            }
        };

        iconLabel = new JLabel();
        
        // The empty 48x48 label on the right balances the 48-pixel icon on the left, so the
        // centred titles stay centred in the banner.
        JLabel dummyLabel = new JLabel();
        dummyLabel.setPreferredSize(new Dimension(48, 48));

        // The icon spans two rows so the title and subtitle stack beside it.
        bannerPanel.add(iconLabel, "span 1 2");
        bannerPanel.add(titleLabel, "align center");
        bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
        bannerPanel.add(subTitleLabel, "align center");

        return bannerPanel;
    }

    private JComponent createContentPanel() {

        messageLabel = new JLabel();
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 5));
        messageLabel.setOpaque(true);
        messageLabel.setForeground(Color.BLUE.darker());
        messageLabel.setBackground(new Color(245, 245, 245));
        messageLabel.setFont(font);

        inputField = new JTextField();
        inputField.setFont(font);

        JPanel contentPanel = new JPanel(new MigLayout());
        contentPanel.setBackground(new Color(245, 245, 245));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        contentPanel.add(messageLabel,  "align left, wrap");
        contentPanel.add(inputField, "span, growx");

        return contentPanel;
    }

    private ButtonPanel createButtonPanel() {
        okButton = new JButton(okAction);
        cancelButton = new JButton(cancelAction);

        ButtonPanel buttonPanel = new ButtonPanel();
        // "AC" places the affirmative button before the cancel button.
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);
        return buttonPanel;
    }

    private void setDefaultButton(JButton defaultButton) {
        rootPane.setDefaultButton(defaultButton);
        defaultButton.setSelected(true);
    }

    private class OkAction extends AbstractActions.AbstractOkAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(inputField.getText());
        }
    }

    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(null);
        }
    }

    /**
     * Limits the field's text to the given length through its document; nothing in this class
     * removes the limit, so it carries over to later uses of the shared instance.
     */
    public void setMaxInputLenght(int length) {
        DocumentSizeFilter.installDocumentSizeFilter(inputField, length);
    }
}
