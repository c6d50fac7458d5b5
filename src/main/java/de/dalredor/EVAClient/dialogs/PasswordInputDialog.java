/*
 * Shows a modal, reusable dialog for entering a new password and returns the entry as a String. It
 * returns an empty string when the user confirms that the password is to be removed, and null on
 * cancel or close. showDialog resets the labels and the field, positions the dialog and blocks in
 * setVisible(true) until OkAction or CancelAction calls exit, which stores the result and hides
 * the dialog. A check box toggles whether the typed characters are shown in clear text.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Erstellt einen Dialog zum Eingeben von Paswwörtern.<br>
 */
public class PasswordInputDialog extends JDialog {
  /**
   * Lazily created shared instance; volatile makes the double-checked locking in getInstance safe
   * to publish.
   */
  private static volatile PasswordInputDialog instance;
  
  /**
   * Only the first call's evaClient is used.
   */
  public static PasswordInputDialog getInstance(EVAClientInterface evaClient) {
    if (instance == null) {
      synchronized (PasswordInputDialog.class) {
        if (instance == null) {
          instance = new PasswordInputDialog(evaClient);
        }
      }
    }
    return instance;
  }
  
  public PasswordInputDialog(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    initComponents();
  }
  
  /**
   * Stores the value that showDialog hands back once setVisible(false) ends the modal block.
   */
  private void exit(String returnValue) {
    this.returnValue = returnValue;
    setVisible(false);
  }
  
  /**
   * Zeigt den Passwort-Eingabedialog an.
   *
   * @param parent  Hauptfenster. Ist es nicht <code>null</code>, wird <code>location</code> ignoriert
   * @param location  Koordinaten an denen der des Dialog angezeigt werden soll
   * @param title  Titel
   * @param subTitle  UnterTitel wird unter dem Titel angezeigt.
   * @param message  Hinweis Message wird über dem Eingabefeld angezeigt
   * @return  Eingegebenes Passwort, ein leerer String wenn das Passwort entfernt werden soll, bei Abbruch <code>null</code>
   */
  public String showDialog(Component parent, Point location, String title, String subTitle, String message) {
    // Null stays the result whenever the dialog closes without OkAction or CancelAction storing a
    // value, for example via the window close button.
    returnValue = null;
    
    if (this.isVisible()) {      this.setVisible(false);    }
    
    this.setTitle("EVA Arbeitsplatz - Passwort Eingabe");
    
    iconLabel.setIcon(passwordIcon);
    titleLabel.setText(title);
    subTitleLabel.setText(subTitle);
    messageLabel.setText(message);
    // The show-password check box is not reset, so its echo setting carries over from the previous
    // call.
    inputField.setText("");
    // This variant only marks OK as the default and does not take focus, so the input field can
    // receive focus below.
    this.setDefaultButton(okButton);
    this.pack();
    
    if (parent != null) {      this.setLocationRelativeTo(parent);    }
    else {
      // Shifts the point left or up by the overhang. For example, a y of 1000 with a dialog height
      // of 200 on a 1080-high screen becomes 880. The caller's Point is changed in place.
      if (location != null) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if ((location.x + this.getWidth()) > screenSize.width) {          location.x -= ((location.x + this.getWidth()) - screenSize.width);        }
        
        if ((location.y + this.getHeight()) > screenSize.height) {          location.y -= ((location.y + this.getHeight()) - screenSize.height);        }
        
        this.setLocation(location);
      }
      else {        this.setLocationRelativeTo(evaClient.getMainFrame());      }
    }
    
    inputField.requestFocusInWindow();

    // Modal, so this blocks until exit or the close button hides the dialog.
    this.setVisible(true);
    return returnValue;
  }
  
  /**
   * Exposes the shared field, whose text each showDialog call clears.
   */
  public JPasswordField getInputField() { return inputField;  }
  
  private void initComponents() {
    okAction = new OkAction();
    cancelAction = new CancelAction();
    
    this.add(createBannerPanel(), BorderLayout.NORTH);
    this.add(createContentPanel(), BorderLayout.CENTER);
    this.add(createButtonPanel(), BorderLayout.SOUTH);
    
    final String enterPushed = "EnterPushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
    // Enter is bound straight to okAction rather than to the default button, so it confirms even
    // while Cancel has focus.
    rootPane.getActionMap().put(enterPushed, okAction);
    final String escapePushed = "EscapePushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    rootPane.getActionMap().put(escapePushed, cancelAction);
    
    if (evaClient.getIconImages() != null)  {      this.setIconImages(evaClient.getIconImages());    }
    
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.setResizable(false);
    this.setModal(true);
    this.pack();
  }
  
  private static final ImageIcon passwordIcon = Icons.getImageIcon("48", "status", "dialog-password");
  
  private final EVAClientInterface evaClient;
  
  private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
  
  private String returnValue;
  private JLabel iconLabel;
  private JLabel titleLabel;
  private JLabel subTitleLabel;
  private JLabel messageLabel;
  private JPasswordField inputField;
  private JCheckBox showPasswordCheckBox;
  
  private JButton okButton;
  private JButton cancelButton;
  private Action okAction;
  private Action cancelAction;
  
  /**
   * A non-empty entry is returned as a String built from the field's chars. An empty entry first
   * asks for confirmation in a JnaDialog placed at this dialog's position. Only the answer "2"
   * closes with an empty string; any other answer leaves this dialog open for further input.
   */
  private class OkAction extends AbstractActions.AbstractOkAction {
    @Override
    public void actionPerformed(ActionEvent e) {
        
        if(inputField.getPassword().length <=0) {
          String jn = JnaDialog.getInstance(evaClient).showDialog(PasswordInputDialog.this, getLocation(), 
                  "Neues Passwort", "Passwort entfernen", 
                  "<html>Wenn Sie dieses Feld leer lassen wird das Passwort entfernt.<BR> Sind Sie sicher?</html>",
                  "1",false,null); // Standardauswahl "1"
          if(jn.equals("2")) {
            exit("");
          }
        }
        else {
          exit(String.valueOf(inputField.getPassword()));
        }
    }
  }
  
  private class CancelAction extends AbstractActions.AbstractCancelAction { @Override public void actionPerformed(ActionEvent e) { exit(null);  } }
  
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
        Graphics2D g2d = (Graphics2D) g;
        JideSwingUtilities.fillGradient(g2d, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
      }
    };
    
    iconLabel = new JLabel();
    JLabel dummyLabel = new JLabel();
    dummyLabel.setPreferredSize(new Dimension(48, 48));
    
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
    
    inputField = new JPasswordField();
    inputField.setFont(font);
    
    showPasswordCheckBox = new JCheckBox("Passwort anzeigen");
    showPasswordCheckBox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Echo char 0 shows the typed text; deselecting restores '*' masking.
        if (e.getStateChange() == ItemEvent.SELECTED)  { inputField.setEchoChar((char) 0); }
        else {        inputField.setEchoChar('*'); }
      }
    });
    
    JPanel contentPanel = new JPanel(new MigLayout());
    contentPanel.setBackground(new Color(245, 245, 245));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

    contentPanel.add(messageLabel, "align left, wrap");
    contentPanel.add(inputField, "span, growx, wrap");
    contentPanel.add(showPasswordCheckBox, "align center");
    
    return contentPanel;
  }
  
  private ButtonPanel createButtonPanel() {
    okButton = new JButton(okAction);

    cancelButton = new JButton(cancelAction);

    ButtonPanel buttonPanel = new ButtonPanel();
    // Places the affirmative button before the cancel button.
    buttonPanel.setButtonOrder("AC");
    buttonPanel.setAlignment(SwingConstants.CENTER);
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);
    
    return buttonPanel;
  }
  
  /**
   * Only sets the root pane's default button and its selected state; focus is left to the caller.
   */
  private void setDefaultButton(JButton defaultButton) {
    rootPane.setDefaultButton(defaultButton);
    defaultButton.setSelected(true);
  }
}
