/*
 * Shows a reusable modal yes/no/cancel question dialog and returns the user's answer as a string:
 * "2" for yes, "1" for no, "0" for cancel or closing. showDialog fills the banner, message and
 * optional confirmation checkbox, picks a default button, positions the window and blocks in
 * setVisible(true). The dialog stays open until an action calls exit, which stores the answer in
 * returnValue and hides the window. Focus changes and the confirmation checkbox both move the root
 * pane's default button, which the Enter key binding reads to decide the answer.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog zeigt eine Frage mit Ja/Nein/(Abbrechen) Button.
 */
public class JnaDialog extends JDialog implements FocusListener {
	private static final ImageIcon questionIcon = Icons.getImageIcon("48", "status", "dialog-question");
	/**
	 * Created lazily by getInstance; volatile so the double-checked locking there sees a fully
	 * constructed dialog.
	 */
	private static volatile JnaDialog instance;
	private final EVAClientInterface evaClient;
	private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
	/**
	 * Answer handed back by showDialog; written only by exit.
	 */
	private String returnValue;
	private JLabel titleLabel;
	private JLabel subTitleLabel;
	private JLabel messageLabel;
	private JButton yesButton;
	private JButton noButton;
	private JButton cancelButton;
	/**
	 * Default chosen at the start of showDialog; ConfirmationAction restores it when the checkbox
	 * is cleared.
	 */
	private JButton defaultButton;
	private Action enterAction;
	private Action yesAction;
	private Action noAction;
	private Action cancelAction;
	private Action confirmationAction;
	private JCheckBox confirmationCheckBox;

  /**
   * Only the evaClient passed on the first call is used; later calls return the existing dialog
   * and ignore their argument.
   */
  public static JnaDialog getInstance(EVAClientInterface evaClient) {
    if(instance == null) {
      synchronized (JnaDialog.class) {
        if(instance == null) {
          instance = new JnaDialog(evaClient);
        }
      }
    }
    return instance;
  }

  public JnaDialog(EVAClientInterface evaClient) {
    this.evaClient = evaClient;
    initComponents();
  }

  public String showDialog(Component parent, Point location, String title, String subTitle, String message, String defaultValue, boolean showCancelButton, String confirmationText) {
    // Reset first so that closing the window without a button, which only hides it, reports cancel
    // instead of the previous answer.
    returnValue = "0";

    if(isVisible()) {
      setVisible(false);
    }

    // Yes is never the default while a confirmation is required, e.g. defaultValue "2" with
    // confirmation text makes No the default; "0" picks Cancel only if that button is shown.
    if("2".equals(defaultValue) && (confirmationText == null || confirmationText.isEmpty())) {
      defaultButton = yesButton;
    } else if("0".equals(defaultValue) && showCancelButton) {
      defaultButton = cancelButton;
    } else {
      defaultButton = noButton;
    }

    if(confirmationText == null) {
      confirmationText = "";
    }

    // With confirmation text, Yes starts disabled and the checkbox starts cleared, so Yes must be
    // unlocked by ticking it.
    confirmationAction.setEnabled(!confirmationText.isEmpty());
    confirmationCheckBox.setText(confirmationText);
    confirmationCheckBox.setVisible(!confirmationText.isEmpty());
    confirmationCheckBox.setSelected(false);

    // A disabled yesAction also blocks the J key binding and the Ja button.
    yesAction.setEnabled(confirmationText.isEmpty());
    // Escape and Shift+3 stay bound to cancelAction, so "0" can still be returned when the Cancel
    // button is hidden.
    cancelButton.setVisible(showCancelButton);
    setDefaultButton(defaultButton);

    titleLabel.setText(title);
    subTitleLabel.setText(subTitle);
    messageLabel.setText(message);
    // Packed after the texts are set so the window size fits the new message.
    pack();

    if(parent != null) {
      setLocationRelativeTo(parent);
    } else if(location != null) {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      // Pushes the window back inside the right and bottom screen edges, e.g. screen width 1920, x
      // 1800, width 300 gives x = 1800 - 180 = 1620; the caller's Point object is changed in
      // place.
      if(location.x + getWidth() > screenSize.width) {
        location.x -= location.x + getWidth() - screenSize.width;
      }

      if(location.y + getHeight() > screenSize.height) {
        location.y -= location.y + getHeight() - screenSize.height;
      }

      setLocation(location);
    } else {
      setLocationRelativeTo(evaClient.getMainFrame());
    }

    requestFocusInWindow();
    // Blocks here because the dialog is modal; returnValue is read only after exit or a close
    // hides the window.
    setVisible(true);

    return returnValue;
  }

	private void initComponents() {
		enterAction = new EnterAction();
		yesAction = new YesAction();
		noAction = new NoAction();
		cancelAction = new CancelAction();
		confirmationAction = new ConfirmationAction();

		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		String enterPushed = "EnterPushed";
		// Bindings use WHEN_IN_FOCUSED_WINDOW so the keys work whichever component inside the
		// dialog has focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		rootPane.getActionMap().put(enterPushed, enterAction);

		String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);

		String jaPushed = "YesPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), jaPushed);
		rootPane.getActionMap().put(jaPushed, yesAction);

		String neinPushed = "NoPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), neinPushed);
		rootPane.getActionMap().put(neinPushed, noAction);

		String abbrechenPushed = "CancelPushed";
		// Shift+3 is a second cancel shortcut alongside Escape.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		if(evaClient.getIconImages() != null) {
			setIconImages(evaClient.getIconImages());
		}

		setTitle("EVA Arbeitsplatz - Frage");
		// Closing only hides the dialog, so the singleton can be shown again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
		setModal(true);

		pack();
	}

	private void exit(String returnValue) {
		// A null command leaves the dialog open and the answer unchanged.
		if(null == returnValue) {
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

    JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Repaints the banner background as a gradient from the client's colour to a brighter
        // shade on every paint.
        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
      }
    };

    JLabel iconLabel = new JLabel(questionIcon);
    JLabel dummyLabel = new JLabel();
    // An empty 48x48 cell on the right balances the icon column on the left, keeping title and
    // subtitle centered in the banner.
    dummyLabel.setPreferredSize(new Dimension(48, 48));
		bannerPanel.add(iconLabel, "span 1 2");
    bannerPanel.add(titleLabel, "align center");
    bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
    bannerPanel.add(subTitleLabel, "align center");

    return bannerPanel;
  }

	public JComponent createContentPanel() {
    messageLabel = new JLabel();
    messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    messageLabel.setOpaque(true);
    messageLabel.setBackground(new Color(245, 245, 245));
    messageLabel.setFont(font);

    // Bound to confirmationAction, so ticking or clearing the box runs its actionPerformed.
    confirmationCheckBox = new JCheckBox(confirmationAction);
    confirmationCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
    confirmationCheckBox.setOpaque(true);
    confirmationCheckBox.setBackground(new Color(245, 245, 245));
    confirmationCheckBox.setFont(font);
    confirmationCheckBox.putClientProperty("JComponent.sizeVariant", "large");

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(messageLabel, BorderLayout.CENTER);
    contentPanel.add(confirmationCheckBox, BorderLayout.SOUTH);

    return contentPanel;
  }

	private ButtonPanel createButtonPanel() {
		yesButton = new JButton(yesAction);
		yesButton.addFocusListener(this);

		noButton = new JButton(noAction);
		noButton.addFocusListener(this);

		cancelButton = new JButton(cancelAction);
		cancelButton.addFocusListener(this);

		ButtonPanel buttonPanel = new ButtonPanel();
		// Order string places the affirmative (Ja), alternative (Nein) and cancel (Abbrechen)
		// buttons left to right.
		buttonPanel.setButtonOrder("AOC");
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(yesButton, "AFFIRMATIVE");
		buttonPanel.add(noButton, "ALTERNATIVE");
		buttonPanel.add(cancelButton, "CANCEL");

		Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));

		buttonPanel.setBorder(border);

		return buttonPanel;
	}

	/**
	 * Makes the button the root pane default, which EnterAction reads, and moves focus to it; that
	 * focus change triggers focusGained, which calls this again for the same button.
	 */
	private void setDefaultButton(final JButton defaultButton) {
		rootPane.setDefaultButton(defaultButton);
		defaultButton.setSelected(true);
		defaultButton.requestFocusInWindow();
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Whichever button gains focus, for example by Tab, becomes the default, so Enter answers
		// with the focused button.
		setDefaultButton((JButton) e.getSource());
	}

	private class EnterAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Enter answers with the current default button's action command: "2", "1" or "0" as
			// set by the actions below.
			exit(rootPane.getDefaultButton().getActionCommand());
		}
	}

	private class YesAction extends AbstractAction {
		public YesAction() {
			putValue(NAME, "Ja");
			// The action command is what EnterAction returns when this button is the default.
			putValue(ACTION_COMMAND_KEY, "2");
			putValue(MNEMONIC_KEY, KeyEvent.VK_J);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
      exit("2");
		}
	}

	private class NoAction extends AbstractAction {
		public NoAction() {
			putValue(NAME, "Nein");
			putValue(ACTION_COMMAND_KEY, "1");
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
      exit("1");
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Abbrechen");
			putValue(ACTION_COMMAND_KEY, "0");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
      exit("0");
		}
	}

	private class ConfirmationAction extends AbstractAction {
		public ConfirmationAction() {
			putValue(NAME, "Bestätigung");
			putValue(MNEMONIC_KEY, KeyEvent.VK_B);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only acts when a confirmation is shown; ticking enables Yes and makes it the
			// default, clearing disables it and falls back to the default chosen in showDialog.
			if(confirmationCheckBox.isVisible()) {
				yesAction.setEnabled(confirmationCheckBox.isSelected());
				setDefaultButton(confirmationCheckBox.isSelected() ? yesButton : defaultButton);
			}
		}
	}
}
