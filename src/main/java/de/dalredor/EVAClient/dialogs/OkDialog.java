/*
 * Shows a modal, reusable message dialog with a coloured banner, a message and a single OK button,
 * and returns "1" for OK and "0" otherwise. getInstance lazily builds one shared instance.
 * showDialog sets the title, icon and texts, packs and positions the window, then blocks in
 * setVisible(true) until an action calls exit or the window is closed. The cancel action has no
 * button and is reached only through its key bindings.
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
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class OkDialog extends JDialog {
  /**
   * Volatile is needed so that the double-checked locking in getInstance publishes a fully
   * constructed dialog.
   */
  private static volatile OkDialog instance;

  /**
   * Only the first call creates the dialog; later calls return the existing instance and ignore
   * their argument.
   */
  public static OkDialog getInstance(final EVAClientInterface evaClient) {
    OkDialog result = instance;
    if (result == null) {
      synchronized (OkDialog.class) {
        result = instance;
        if (result == null) {
          instance = result = new OkDialog(evaClient);
        }
      }
    }
    return result;
  }

  private static final ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");
  private static final ImageIcon warningIcon = Icons.getImageIcon("48", "status", "dialog-warning");
  private static final ImageIcon errorIcon = Icons.getImageIcon("48", "status", "dialog-error");
  private final EVAClientInterface evaClient;
  private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);

  /**
   * "1" after OK, "0" after cancel; reset to "0" by each showDialog so that closing the window
   * also yields "0".
   */
  private String returnValue;
  private JLabel iconLabel;
  private JLabel titleLabel;
  private JLabel subTitleLabel;
  private JLabel messageLabel;
  private JButton okButton;
  private Action okAction;
  private Action cancelAction;

  public OkDialog(final EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    initComponents();
  }

  /**
   * Placement prefers parent, then location, then the main frame. Returns only after the modal
   * dialog is hidden.
   */
  public String showDialog(final Component parent, final Point location, final int type, final String title, final String subTitle, final String message) {
    returnValue = "0";


    if (isVisible()) {
      setVisible(false);
    }
    // type: 2 = error, 1 = warning, otherwise information
    if (2 == type) {
      setTitle("EVA Arbeitsplatz - Fehler");
      iconLabel.setIcon(errorIcon);
      messageLabel.setForeground(Color.RED.darker());
    } else if (1 == type) {
      setTitle("EVA Arbeitsplatz - Warnung");
      iconLabel.setIcon(warningIcon);
      messageLabel.setForeground(Color.BLUE.darker());
    } else {
      setTitle("EVA Arbeitsplatz - Hinweis");
      iconLabel.setIcon(informationIcon);
      messageLabel.setForeground(Color.BLACK);
    }
    titleLabel.setText(title);
    subTitleLabel.setText(subTitle);
    messageLabel.setText(message);

    setDefaultButton(okButton);

    // Packing first gives the real size, which the clamping below needs.
    pack();
    if (parent != null) {
      setLocationRelativeTo(parent);
    } else if (location != null) {
      final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Moves the dialog left by its overshoot: screen width 1280, x 1100 and width 300 give an
      // overshoot of 120, so x becomes 980. The caller's Point is modified.
      if (location.x + getWidth() > screenSize.width) {
        location.x -= location.x + getWidth() - screenSize.width;
      }
      // Same correction for the bottom edge.
      if (location.y + getHeight() > screenSize.height) {
        location.y -= location.y + getHeight() - screenSize.height;
      }
      this.setLocation(location);
    } else {
      setLocationRelativeTo(evaClient.getMainFrame());
    }
    this.requestFocusInWindow();
    // Blocks here while the modal dialog is shown.
    setVisible(true);
    return returnValue;
  }

  private void initComponents() {
    okAction = new OkAction();
    cancelAction = new CancelAction();
    add(createBannerPanel(), BorderLayout.NORTH);
    add(createContentPanel(), BorderLayout.CENTER);
    add(createButtonPanel(), BorderLayout.SOUTH);

    final String enterPushed = "EnterPushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
    rootPane.getActionMap().put(enterPushed, okAction);
    final String escapePushed = "EscapePushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    rootPane.getActionMap().put(escapePushed, cancelAction);
    final String okPushed = "OkPushed";
    // The plain O key, with no modifier, also confirms, in addition to Enter.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), okPushed);
    rootPane.getActionMap().put(okPushed, okAction);
    final String abbrechenPushed = "CancelPushed";
    // Shift+3 cancels, like Escape.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
    rootPane.getActionMap().put(abbrechenPushed, cancelAction);

    if (evaClient.getIconImages() != null) {
      this.setIconImages(evaClient.getIconImages());
    }
    // Hiding keeps the shared instance reusable; a close through the frame leaves returnValue at
    // "0".
    this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    this.setResizable(false);
    this.setModal(true);
    pack();
  }

  /**
   * A null answer is ignored and leaves the dialog open.
   */
  private void exit(final String returnValue) {
    if (returnValue == null) {
      return;
    }
    this.returnValue = returnValue;
    setVisible(false);
  }

  private JComponent createBannerPanel() {
    titleLabel = new JLabel("", SwingConstants.CENTER);
    titleLabel.setForeground(Color.WHITE);
    titleLabel.setFont(font);
    subTitleLabel = new JLabel("", SwingConstants.CENTER);
    subTitleLabel.setForeground(Color.WHITE);
    subTitleLabel.setFont(font);
    final JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
      @Override
      protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
      }
    };
    iconLabel = new JLabel();
    final JLabel dummyLabel = new JLabel();
    dummyLabel.setPreferredSize(new Dimension(48, 48));
    bannerPanel.add(iconLabel, "span 1 2");
    bannerPanel.add(titleLabel, "align center");
    bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
    bannerPanel.add(subTitleLabel, "align center");
    return bannerPanel;
  }

  private JComponent createContentPanel() {
    // The message label itself serves as the content area, with a 20-pixel margin and a light grey
    // background.
    messageLabel = new JLabel();
    messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    messageLabel.setOpaque(true);
    messageLabel.setBackground(new Color(245, 245, 245));
    messageLabel.setFont(font);
    return messageLabel;
  }

  private ButtonPanel createButtonPanel() {
    okButton = new JButton(okAction);
    final ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setAlignment(SwingConstants.CENTER);
    buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
    buttonPanel.add(okButton, "AFFIRMATIVE");
    final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);
    return buttonPanel;
  }

  private void setDefaultButton(final JButton defaultButton) {
    rootPane.setDefaultButton(defaultButton);
    defaultButton.setSelected(true);
    defaultButton.requestFocusInWindow();
  }

  private class OkAction extends AbstractActions.AbstractOkAction {
    @Override
    public void actionPerformed(final ActionEvent e) {
      exit("1");

    }
  }


  /**
   * Has no button; it is triggered only by the Escape and Shift+3 bindings.
   */
  private class CancelAction extends AbstractAction {
    @Override
    public void actionPerformed(final ActionEvent e) {
      exit("0");
    }
  }
}
