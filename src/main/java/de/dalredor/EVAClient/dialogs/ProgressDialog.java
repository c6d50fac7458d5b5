/*
 * Shows a modal progress dialog for a SwingWorker and returns a value once the worker is finished
 * or cancelled. The constructor builds the banner, the message and progress bar, and an optional
 * cancel button, and registers the dialog as the worker's property listener. showDialog submits
 * the worker to the client's executor and then blocks in setVisible(true). propertyChange updates
 * the bar and closes the dialog on RESULT or CANCEL. The caller gets returnValue, which starts as
 * the cancel value and is replaced only by a RESULT event.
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
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class ProgressDialog extends JDialog implements PropertyChangeListener {

	public ProgressDialog(final EVAClientInterface evaClient, final SwingWorker workerThread, final Component parent,
			final Point location, final boolean cancelAllowed, final Object returnValueOnCancel,
			final boolean indeterminate, final String title, final String subTitle, final String message) {
		super();
		this.evaClient = evaClient;
		this.workerThread = workerThread;
		// The listener must be in place before showDialog submits the worker, or early events
		// would be lost.
		this.workerThread.addPropertyChangeListener(this);
		this.indeterminate = indeterminate;
		this.returnValue = returnValueOnCancel;
		// Without a client, a fixed red is used, so the banner gradient always has a base colour.
		this.gradientColor = evaClient != null ? evaClient.getAbasoftRot() : new Color(217, 58, 26);
		// The action must exist before createButtonPanel and the key bindings use it. When
		// cancelling is not allowed, it is created disabled, and the Enter, Escape and Shift+3
		// bindings then have no effect.
		this.cancelAction = new CancelAction(cancelAllowed);
		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		if (cancelAllowed) {
			add(createButtonPanel(), BorderLayout.SOUTH);
		}
		final String enterPushed = "EnterPushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				enterPushed);
		getRootPane().getActionMap().put(enterPushed, cancelAction);
		final String escapePushed = "EscapePushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				escapePushed);
		getRootPane().getActionMap().put(escapePushed, cancelAction);
		final String abbrechenPushed = "CancelPushed";
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		getRootPane().getActionMap().put(abbrechenPushed, cancelAction);
		setIconImages(evaClient != null ? evaClient.getIconImages() : null);
		iconLabel.setIcon(informationIcon);
		messageLabel.setForeground(Color.BLACK);
		titleLabel.setText(title);
		subTitleLabel.setText(subTitle);
		messageLabel.setText(message);
		pack();
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else if (location != null) {
			// Sicher stellen, dass der Dialog auf dem Bildschirm zu sehen ist
			final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Shifts the point left or up so the dialog fits the screen, e.g. x=1800, width 300,
			// screen width 1920 gives x=1620. The caller's Point is modified, and negative
			// coordinates are not corrected.
			if (location.x + getWidth() > screenSize.width) {
				location.x -= location.x + getWidth() - screenSize.width;
			}
			if (location.y + getHeight() > screenSize.height) {
				location.y -= location.y + getHeight() - screenSize.height;
			}
			setLocation(location);
		} else {
			setLocationRelativeTo(evaClient != null ? evaClient.getMainFrame() : null);
		}
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		// Being modal makes setVisible(true) in showDialog block until the dialog is hidden.
		setModal(true);
		// Packs again after the layout-related settings so the final size is used.
		pack();
		requestFocusInWindow();
	}

	// Reagiert auf die Properties PROGRESS, PUBLISH, RESULT und INDETERMINATE
	// des workerThread; RESULT (und CANCEL des Abbrechen-Knopfs) schliesst den Dialog
	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		final String propertyName = e.getPropertyName();
		final Object newValue = e.getNewValue();
		// Names are compared with equals, so only these exact upper-case names are handled.
		if (propertyName.equals("PROGRESS")) {
			final int progress = (Integer) newValue;
			// In indeterminate mode the value only toggles the animation, which stops once
			// progress reaches exactly 100.
			if (indeterminate) {
				progressBar.setIndeterminate(progress != 100);
			} else {
				progressBar.setValue(progress);
			}
		} else if (propertyName.equals("PUBLISH")) {
			final String message = (String) newValue;
			progressBar.setString(message);
		} else if (propertyName.equals("RESULT")) {
			// Stores the worker's result before hiding, so the blocked showDialog returns this
			// value.
			returnValue = newValue;
			setVisible(false);
			dispose();
		} else if (propertyName.equals("CANCEL")) {
			// The cancel value from the constructor stays in returnValue.
			setVisible(false);
			dispose();
		} else if (propertyName.equals("INDETERMINATE")) {
			// Switching modes also turns the percentage text off while animating and back on for a
			// determinate bar.
			indeterminate = (Boolean) newValue;
			progressBar.setIndeterminate(indeterminate);
			progressBar.setStringPainted(!indeterminate);
		}
	}

	public Object showDialog() {
		// Start thread 
		try {
			// Uses evaClient without a null check, so showDialog needs a client even though the
			// constructor accepts null.
			evaClient.getSwExecutorService().execute(workerThread);
		} catch (final RejectedExecutionException e) {
			evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage());
			// If the executor refuses the worker, the dialog is never shown and the cancel value
			// is returned.
			return returnValue;
		}
		// Show dialog (modal, blockiert bis RESULT oder Schliessen)
		setVisible(true);
		// Reached after RESULT or CANCEL has hidden the dialog, or after the user closed the
		// window, which only hides it.
		return returnValue;
	}

	/**
	 * Shared by the button and the three key bindings; its enabled state decides whether any of
	 * them can cancel.
	 */
	private class CancelAction extends AbstractAction {

		public CancelAction(final boolean enable) {
			super();
			setEnabled(enable);
			putValue(NAME, "Abbrechen");
			// use alt + a to invoke
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// A worker that has already finished is left alone, so a late key press does not close
			// the dialog without a result.
			if (workerThread != null && !workerThread.isDone()) {
				workerThread.cancel(true);
				// The dialog hears its own CANCEL event, which hides it and unblocks showDialog.
				workerThread.firePropertyChange("CANCEL", null, null);
			}
		}
	}

	private final EVAClientInterface evaClient;
	private final Color gradientColor;
	private boolean indeterminate;
	private final SwingWorker workerThread;
	private Object returnValue;
	private JProgressBar progressBar;

	/**
	 * A 48-pixel icon, matching the 48×48 placeholder that balances the banner.
	 */
	private final ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");
	/**
	 * The plain form of the JIDE banner's title font, used for every text label.
	 */
	private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);

	private JLabel iconLabel;
	private JLabel titleLabel;
	private JLabel subTitleLabel;
	private JLabel messageLabel;

	private JButton cancelButton;

	private final Action cancelAction;

	private JComponent createBannerPanel() {
		setTitle("EVA Arbeitsplatz - Fortschritt");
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
				// Paints the gradient over the default background, from the base colour to a
				// brighter shade.
				JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), gradientColor,
						gradientColor.brighter(), false);
			}
		};
		iconLabel = new JLabel();
		final JLabel dummyLabel = new JLabel(); // Dummy, Platz fuer die balance machen
		// The placeholder is as wide as the icon, so the titles stay centred between them.
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		// "gap push" sends the placeholder to the right edge, and "wrap" starts the subtitle row.
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");
		return bannerPanel;
	}

	private JComponent createContentPanel() {
		// Create a label.
		messageLabel = new JLabel();
		messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		messageLabel.setOpaque(true);
		messageLabel.setBackground(new Color(245, 245, 245));
		messageLabel.setFont(font);
		messageLabel.setForeground(Color.BLACK);
		// Create a progressbar
		progressBar = new JProgressBar();
		// Reads the field set in the constructor, so that field must be assigned before this
		// method runs.
		progressBar.setIndeterminate(indeterminate);
		progressBar.setStringPainted(!indeterminate);
		progressBar.setBackground(new Color(245, 245, 245));
		progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// border layout
		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(messageLabel, BorderLayout.CENTER);
		contentPanel.add(progressBar, BorderLayout.SOUTH);
		return contentPanel;
	}

	private ButtonPanel createButtonPanel() {
		cancelButton = new JButton(cancelAction);
		// Makes Enter press the cancel button, in addition to the Enter key binding.
		getRootPane().setDefaultButton(cancelButton);
		final ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.CENTER);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		// The button is placed in the "AFFIRMATIVE" slot, and the panel centres it.
		buttonPanel.add(cancelButton, "AFFIRMATIVE");
		final Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED,
				PartialSide.NORTH), BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		return buttonPanel;
	}

}
