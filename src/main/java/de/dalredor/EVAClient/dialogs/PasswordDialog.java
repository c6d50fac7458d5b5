/*
 * Shows a modal, reusable password prompt and reports whether the typed password equals either a
 * single expected char array or any entry of a list. Each showDialog call resets the shared state
 * (expected value or list, field text, three tries, labels), positions the dialog and then blocks
 * in setVisible(true). It stays blocked until OkAction or CancelAction calls exit, which
 * overwrites the expected arrays, stores the result and hides the dialog. OkAction shows an error
 * dialog for each wrong entry and gives up after the third one. The Enter binding and the button
 * focus listeners keep the root pane's default button in step with whichever button has focus.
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Erstellt einen Dialog zum Eingeben von Paswwörtern und vergleicht diese.<br>
 */
public class PasswordDialog extends JDialog {
  /**
   * Lazily created shared dialog; volatile makes the double-checked locking in getInstance publish
   * a fully constructed instance.
   */
  private static volatile PasswordDialog instance;
  
  /**
   * Only the first call's evaClient is used; later calls return the existing dialog whatever is
   * passed.
   */
  public static PasswordDialog getInstance(EVAClientInterface evaClient) {
    if (instance == null) {
      synchronized (PasswordDialog.class) {
        if (instance == null) {
          instance = new PasswordDialog(evaClient);
        }
      }
    }
    return instance;
  }
  
  public PasswordDialog(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    initComponents();
  }
  
  /**
   * Overwrites every character of the expected password and of each list entry with '0', so the
   * caller's arrays no longer hold their contents once the dialog closes. It then stores the
   * result that showDialog returns after setVisible(false) releases the modal block.
   */
  private void exit(boolean returnValue) {
    // Both showDialog variants set password before showing, the list variant to an empty array, so
    // it is not null here.
    Arrays.fill(password, '0');
    if(passwordList != null)
    {
      passwordList.forEach(password -> Arrays.fill(password,'0'));
    }
    
    this.returnValue = returnValue;
    setVisible(false);
  }
  
  /**
   * Zeigt den Passwortdialog an.
   *
   * @param parent  Hauptfenster. Ist es nicht <code>null</code>, wird <code>location</code> ignoriert
   * @param location  Koordinaten an denen der des Dialog angezeigt werden soll
   * @param password  Password zum vergleichen
   * @param title  Titel
   * @param subTitle  UnterTitel wird unter dem Titel angezeigt.
   * @param message  Hinweis Message wird über dem Eingabefeld angezeigt
   * @return  <code>true</code> wenn das richtige Passwort eingegeben wurde,
   * <code>ansonsten</code> <code>false</code>
   */
  public boolean showDialog(Component parent, Point location, char[] password, String title, String subTitle, String message) {
    // Reset first, so that closing the window with its close button, which hides without calling
    // exit, yields false.
    returnValue = false;
    if (this.isVisible()) {
      this.setVisible(false);
    }
    
    this.password = password;
    // A null list makes OkAction compare against the single password.
    this.passwordList = null;
    passwordField.setText("");
    // OkAction decrements this on each wrong entry and closes with false once it drops below 1,
    // i.e. after the third failure.
    trysLeft = 3;
    
    iconLabel.setIcon(passwordIcon);
    messageLabel.setForeground(Color.BLUE.darker());
    
    this.setTitle("EVA Arbeitsplatz - Passwort");
    titleLabel.setText(title);
    subTitleLabel.setText(subTitle);
    messageLabel.setText(message);
    // This also requests focus for OK; the field's requestFocusInWindow further down runs
    // afterwards, so the field ends up focused.
    this.setDefaultButton(okButton);
    // Packed before positioning so that getWidth and getHeight reflect the new title and message
    // texts.
    this.pack();
    
    if (parent != null) {
      this.setLocationRelativeTo(parent);
    }
    else {
      // Shifts the point left or up by exactly the overhang. For example, with a screen width of
      // 1920, a dialog width of 400 and x at 1700, the right edge would reach 2100, which is 180
      // too far, so x becomes 1520. The caller's Point object is changed in place.
      if (location != null) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if ((location.x + this.getWidth()) > screenSize.width) {
          location.x -= ((location.x + this.getWidth()) - screenSize.width);
        }
        
        if ((location.y + this.getHeight()) > screenSize.height) {
          location.y -= ((location.y + this.getHeight()) - screenSize.height);
        }
        
        this.setLocation(location);

      }
      else {
        this.setLocationRelativeTo(evaClient.getMainFrame());
      }
    }
    
    passwordField.requestFocusInWindow();
    // Blocks here because the dialog is modal; returnValue is read only after exit hides it.
    this.setVisible(true);
    
    return returnValue;
  }
  
  /**
   * Zeigt den Passwortdialog an.
   *
   * @param parent  Hauptfenster. Ist es nicht <code>null</code>, wird <code>location</code> ignoriert
   * @param location  Koordinaten an denen der des Dialog angezeigt werden soll
   * @param passwordList  Passworliste zum vergleichen
   * @param title  Titel
   * @param subTitle  UnterTitel wird unter dem Titel angezeigt.
   * @param message  Hinweis Message wird über dem Eingabefeld angezeigt
   * @return  <code>true</code> wenn ein Passwort aus der Liste eingegeben wurde,
   * <code>ansonsten</code> <code>false</code>
   */
  public boolean showDialog(Component parent, Point location, List<char[]> passwordList, String title, String subTitle, String message) {
    returnValue = false;
    if (this.isVisible()) {
      this.setVisible(false);
    }
    
    this.passwordList = passwordList;
    // exit fills password unconditionally, so it gets an empty array here. OkAction compares
    // against this empty array when the list is empty.
    password = new char[0];
    passwordField.setText("");
    trysLeft = 3;
    
    iconLabel.setIcon(passwordIcon);
    messageLabel.setForeground(Color.BLUE.darker());
    
    this.setTitle("EVA Arbeitsplatz - Passwort");
    titleLabel.setText(title);
    subTitleLabel.setText(subTitle);
    messageLabel.setText(message);
    this.setDefaultButton(okButton);
    this.pack();
    
    if (parent != null) {
      this.setLocationRelativeTo(parent);
    }
    else {
      if (location != null) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if ((location.x + this.getWidth()) > screenSize.width) {
          location.x -= ((location.x + this.getWidth()) - screenSize.width);
        }
        
        if ((location.y + this.getHeight()) > screenSize.height) {
          location.y -= ((location.y + this.getHeight()) - screenSize.height);
        }
        
        this.setLocation(location);

      }
      else {
        this.setLocationRelativeTo(evaClient.getMainFrame());
      }
    }
    
    passwordField.requestFocusInWindow();
    this.setVisible(true);
    
    return returnValue;
  }
  
  private void initComponents() {
    okAction = new OkAction();
    cancelAction = new CancelAction();
    
    this.add(createBannerPanel(), BorderLayout.NORTH);
    this.add(createContentPanel(), BorderLayout.CENTER);
    this.add(createButtonPanel(), BorderLayout.SOUTH);
    
    String enterPushed = "EnterPushed";
    // Bound for the whole window, so Enter works while the password field has focus. The action
    // clicks whatever button is currently the default, which the focus listeners switch between OK
    // and Cancel.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
    rootPane.getActionMap().put(enterPushed, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // der Standardbutton: OK, oder Abbrechen, wenn dieser den Fokus hat
        rootPane.getDefaultButton().doClick();
      }
    });
    String escapePushed = "EscapePushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    // Escape cancels from anywhere in the window.
    rootPane.getActionMap().put(escapePushed, cancelAction);
    
    if (evaClient.getIconImages() != null)
    {
      this.setIconImages(evaClient.getIconImages());
    }
    // Hiding keeps the shared instance reusable. The close button bypasses exit, so returnValue
    // keeps the false set by showDialog.
    this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.setResizable(false);
    this.setModal(true);
    this.pack();
  }
  
  private static final ImageIcon passwordIcon
          = Icons.getImageIcon("48", "status", "dialog-password");
  
  private final EVAClientInterface evaClient;
  
  /**
   * Plain-style variant of the JIDE banner title font, shared by the labels and the field.
   */
  private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
  
  private boolean returnValue;
  private JLabel iconLabel;
  private JLabel titleLabel;
  private JLabel subTitleLabel;
  private JLabel messageLabel;
  
  private JButton okButton;
  private JButton cancelButton;
  private Action okAction;
  private Action cancelAction;
  /**
   * Remaining attempts, reset to 3 by each showDialog call.
   */
  private int trysLeft;
  
  private char[] password;
  private List<char[]> passwordList;
  private JPasswordField passwordField;
  
  /**
   * Compares the field content with Arrays.equals, so the length and every char must match. A
   * non-empty list is searched for any equal entry, while a null or empty list falls through to
   * the comparison against password. Each failure shows an information dialog owned by this
   * dialog, refocuses the field and counts down trysLeft, and the dialog stays open until the
   * tries run out.
   */
  private class OkAction extends AbstractActions.AbstractOkAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      if(passwordList != null && ! passwordList.isEmpty())
      {
        boolean passwordCorrect = false;
        for (char[] charArray : passwordList)
        {
          if(Arrays.equals(passwordField.getPassword(), charArray))
          {
            passwordCorrect = true;
            break;
          }
          
        }
        if(passwordCorrect)
        {
          exit(true);
          return;
        }
        OkDialog okd = OkDialog.getInstance(evaClient);
        okd.showDialog(PasswordDialog.this, null, JOptionPane.INFORMATION_MESSAGE, "Passwort",
                       "Eingabefehler", "Das eingegebene Passwort ist falsch!");
        passwordField.requestFocusInWindow();
        // Starting from 3, the third wrong entry brings this to 0, which is below 1, so
        // exit(false) closes the dialog.
        trysLeft -= 1;
        if(trysLeft < 1)
        {
          exit(false);
        }  
      }
      else
      {
        if (Arrays.equals(passwordField.getPassword(), password)) {
          exit(true);
        }
        else {
          OkDialog okd = OkDialog.getInstance(evaClient);
          okd.showDialog(PasswordDialog.this, null, JOptionPane.INFORMATION_MESSAGE, "Passwort",
                         "Eingabefehler", "Das eingegebene Passwort ist falsch!");
          passwordField.requestFocusInWindow();
          trysLeft -= 1;
          if(trysLeft < 1)
          {
            exit(false);
          }    
        }  
      } 
    }
  }
  
  private class CancelAction extends AbstractActions.AbstractCancelAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      exit(false);
    }
  }
  
  private JComponent createBannerPanel() {
    
    titleLabel = new JLabel("", JLabel.CENTER);
    titleLabel.setForeground(Color.WHITE);
    titleLabel.setFont(font);
    
    subTitleLabel = new JLabel("", JLabel.CENTER);
    subTitleLabel.setForeground(Color.WHITE);
    subTitleLabel.setFont(font);
    
    // Paints a gradient over the whole panel, from the client's colour to its brighter variant,
    // after the normal background.
    JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;
        JideSwingUtilities.fillGradient(g2d, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
      }
    };
    
    iconLabel = new JLabel();
    // An empty 48x48 label fills the right column across both rows and is pushed right. It
    // balances the icon column, so the centred title and subtitle sit in the middle.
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
    messageLabel.setOpaque(true);
    messageLabel.setBackground(new Color(245, 245, 245));
    messageLabel.setFont(font);
    
    passwordField = new JPasswordField(30);
    passwordField.setFont(font);
    
    JLabel passwordLabel = new JLabel("Passwort:");
    passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
    passwordLabel.setLabelFor(passwordField);
    passwordLabel.setOpaque(true);
    passwordLabel.setBackground(new Color(245, 245, 245));
    passwordLabel.setFont(font);
    
    JPanel contentPanel = new JPanel(new MigLayout());
    contentPanel.setBackground(new Color(245, 245, 245));
    contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
    contentPanel.add(messageLabel, "wrap para");
    contentPanel.add(passwordLabel, "split 2");
    contentPanel.add(passwordField, "gap para");
    
    return contentPanel;
  }
  
  private ButtonPanel createButtonPanel() {
    okButton = new JButton(okAction);
    // When OK gains focus, it becomes the default button again.
    okButton.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        setDefaultButton(okButton);
      }
    });
    
    cancelButton = new JButton(cancelAction);
    // When Cancel has focus it is the default button, so Enter cancels. On focus loss, OK is
    // restored directly on the root pane rather than via setDefaultButton, which would also pull
    // focus to OK.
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
    
    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setAlignment(SwingConstants.CENTER);
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
    buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH)
            , BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);
    
    return buttonPanel;
  }
  
  /**
   * Besides making the button the default, this requests focus for it, so a caller that wants
   * another component focused must request that afterwards.
   */
  private void setDefaultButton(JButton defaultButton) {
    rootPane.setDefaultButton(defaultButton);
    defaultButton.setSelected(true);
    defaultButton.requestFocusInWindow();
  }
}
