/*
 * Builds a modal dialog with one labelled input per non-hidden setting of a ConfigurableObject,
 * choosing a spinner, checkbox, combo box or text field from the runtime type of the setting's
 * current value. After all fields exist, each shown setting's starting value is passed to
 * updateAvailableOptions, and every field is then enabled or disabled by its setting's
 * availability; later checkbox and combo changes repeat that pair of calls. OK copies every field
 * back into its setting's reference, then calls postReadConfig and writeConfig and closes the
 * dialog. Cancel and Escape close it without copying anything. showDialog builds, titles and shows
 * the dialog, blocking until it closes.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.configuration.ComboItem;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObject.ConfigurableObjectSetting;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Generic JDialog for all ConfigurableObjects
 */
public class ConfigurableObjectEditor extends JDialog implements ActionListener {

	private final MigLayout mainLayout; // The main Layout of the dialog
	private final HashMap<ConfigurableObjectSetting, JComponent> inputFields = new HashMap<>(); // Map each setting to a
																								// displayed input
																								// field
	private final LinkedList<ConfigurableObjectSetting> allSettingsUsed = new LinkedList<>(); // All settings that are
																								// configured
	private final ConfigurableObject configureableObject; // The ConfigurableObject, that is in this dialog shown.
	/**
	 * Compared by identity in actionPerformed to tell the two buttons apart from field events,
	 * which share this listener.
	 */
	private final JButton okButton;
	private final JButton cancelButton;
	private final Logger logger;

	/**
	 * Throws ConfigurableObjectException when an integer setting has min greater than max, so no
	 * dialog is built.
	 */
	public ConfigurableObjectEditor(Component parent, ConfigurableObject configureableObject, float fontSizeFactor,
			Logger logger) throws ConfigurableObjectException {
		this.configureableObject = configureableObject;
		this.logger = logger;
		// Starting value of each checkbox and combo setting as text, held back until every field
		// exists so the availability pass at the end can enable or disable all of them.
		HashMap<ConfigurableObjectSetting, String> updateAvailableOptionsLater = new HashMap<>();
		// Every shown setting in display order, used for the deferred availability calls.
		LinkedList<ConfigurableObjectSetting> options = new LinkedList<>();
		// Two columns: labels keep their width and the input column takes the extra space.
		mainLayout = new MigLayout("", "[grow 0][grow]", "grow");
		setLayout(mainLayout);
		// Create the ESCAPE key functionality
		KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		AbstractAction escapeAction = new AbstractAction() {
			private static final long serialVersionUID = 5733774083911825302L;

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
		getRootPane().getActionMap().put("ESCAPE", escapeAction);
		// Create the input fields with the current value in it
		this.configureableObject.updateChoices();
		for (ConfigurableObject.ConfigurableObjectSetting setting : this.configureableObject.getSettings()) {
			// Hidden settings get no field and never enter allSettingsUsed, so OK never writes
			// them.
			if (!setting.isHidden()) {
				// get keycode
				int keyCode = setting.getMnemonicKeyCode();
				Object value = setting.getRef().value;
				JComponent valueField;
				options.add(setting);
				if (value instanceof Integer) {
					int myValue = (Integer) value;
					int min = (Integer) setting.getMin();
					int max = (Integer) setting.getMax();
					// Conflicting bounds abort construction with an exception.
					if (min > max) {
						logger.log(Level.WARNING, "Cannot configure " + setting.getName() + " because max>min");
						throw new ConfigurableObjectException(
								"Cannot configure " + setting.getName() + " because max>min");
					}
					// An out-of-range value is swapped for min only to build the model; for min 1,
					// max 10 and value 0 the model starts at 1.
					if (!(min <= myValue && myValue <= max)) {
						logger.log(Level.WARNING,
								"Problem configuring " + setting.getName() + " because !(min<=value<=max)");
						myValue = min;
					}
					valueField = new JSpinner(new SpinnerNumberModel(myValue, min, max, 1));
					((JSpinner.DefaultEditor) ((JSpinner) valueField).getEditor()).getTextField()
							.setHorizontalAlignment(SwingConstants.LEFT);
					((JSpinner) valueField).setValue(value);
					((JSpinner) valueField).setEnabled(setting.isAvailable());
				} else if (value instanceof Long) {
					// Bounds come from Integer min and max widened to long; the model starts at
					// the default and is then set to the current value.
					valueField = new JSpinner(new SpinnerNumberModel((Long) setting.getDefaultValue(),
							Long.valueOf(((Integer) setting.getMin()).longValue()), Long.valueOf(((Integer) setting.getMax()).longValue()), Long.valueOf(1)));
					((JSpinner) valueField).setValue(value);
					((JSpinner) valueField).setEnabled(setting.isAvailable());
				} else if (value instanceof Boolean) {
					valueField = new JCheckBox();
					((JCheckBox) valueField).setSelected((Boolean) value);
					((JCheckBox) valueField).addActionListener(this);
					// String.valueOf gives the text true or false for the checkbox.
					updateAvailableOptionsLater.put(setting, String.valueOf(((JCheckBox) valueField).isSelected()));
					((JCheckBox) valueField).setEnabled(setting.isAvailable());
					// A key code of -1 or below means the setting has no mnemonic.
					if (keyCode > -1) {
						((JCheckBox) valueField).setMnemonic(keyCode);
					}
					// make checkbox bigger if font size factor greater 1.2
					if (fontSizeFactor > 1.2) {
						// Look and feels that honour this client property draw a larger box;
						// updateComponentTreeUI makes the component re-read it.
						valueField.putClientProperty("JComponent.sizeVariant", "large");
						SwingUtilities.updateComponentTreeUI(valueField);
					}
				} else if (value instanceof String) {
					// Choices are read as consecutive pairs and the first of each pair is matched
					// against the current value. With 5 entries, items has length 2 and the loop
					// stops at i=4 because 5 < 5 fails, so the odd last entry is dropped.
					String[] choices = setting.getChoices();
					if (choices != null) {
						ComboItem[] items = new ComboItem[choices.length / 2];
						ComboItem selectedItem = null;
						for (int i = 0; i + 1 < choices.length; i += 2) {
							items[i / 2] = new ComboItem(choices[i], choices[i + 1]);
							if (value.equals(choices[i])) {
								selectedItem = items[i / 2];
							}
						}
						// Without a match, the combo keeps the first item that the array
						// constructor selects.
						valueField = new JComboBox<>(items);
						if (selectedItem != null) {
							((JComboBox<?>) valueField).setSelectedItem(selectedItem);
						}
						((JComboBox<?>) valueField).addActionListener(this);
						// The selection is null only when the choices gave no pairs, and then no
						// starting value is recorded.
						if (((JComboBox<?>) valueField).getSelectedItem() != null) {
							updateAvailableOptionsLater.put(setting, ((ComboItem) ((JComboBox<?>) valueField).getSelectedItem()).getValue());
						}
						((JComboBox<?>) valueField).setEnabled(setting.isAvailable());
					} else {
						// A String setting with no choices becomes free text.
						valueField = new JTextField((String) value);
						((JTextField) valueField).setEnabled(setting.isAvailable());
					}
				} else {
					logger.log(Level.WARNING, "Cannot read setting " + setting.getName() + " from Object "
							+ configureableObject.getIdentifier() + ": unknown variable type");
					// Values of other types get a plain label, which the OK branch skips, so they
					// are never written.
					valueField = new JLabel("Nicht konfigurierbar");
				}
				inputFields.put(setting, valueField);
				allSettingsUsed.add(setting);
				JLabel label = new JLabel(setting.getDescription());
				if (keyCode > -1) {
					label.setDisplayedMnemonic(keyCode);
					// A checkbox shows its own mnemonic; for other fields the label's mnemonic
					// moves focus to the field.
					if (!(value instanceof Boolean)) {
						label.setLabelFor(valueField);
					}
				}
				add(label, "growx 0");
				add(valueField, "wrap, growx");
				// The setting name becomes the component name, which actionPerformed passes to
				// updateAvailableOptions to identify the setting.
				valueField.setName(setting.getName());
			}
		}
		// And last add ok and cancel button
		okButton = new JButton("OK");
		okButton.setIcon(Icons.getSmallImageIcon("actions","dialog-ok"));
		okButton.setMnemonic(KeyEvent.VK_O);
		okButton.addActionListener(this);
		// Enter triggers OK from anywhere in the dialog.
		this.getRootPane().setDefaultButton(okButton);
		cancelButton = new JButton("Abbrechen");
		cancelButton.setIcon(Icons.getSmallImageIcon("actions","dialog-cancel"));
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		// Both buttons share one row spanning the two columns.
		add(okButton, "span 2, split 2, growx");
		add(cancelButton, "growx");
		// Being modal, setVisible(true) in showDialog blocks until close runs.
		setModal(true);
		// Settings with no recorded starting value, such as spinners and text fields, are passed
		// null.
		for (ConfigurableObjectSetting setting : options) {
			this.configureableObject.updateAvailableOptions(setting.getName(), updateAvailableOptionsLater.get(setting));
		}
		enableDisableInputFields();
		setTitle("Konfiguration");
		pack();
		setLocationRelativeTo(parent);
	}

	// Has push the ok button or changed some value, then consider this.
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(okButton)) {
			// Only values typed into fields reach the setting references, and only when OK is
			// pressed.
			for (ConfigurableObjectSetting setting : allSettingsUsed) {
				JComponent inputField = inputFields.get(setting);
				if (inputField instanceof JTextField textField) {
					setting.getRef().value = textField.getText();
				} else if (inputField instanceof JComboBox<?> comboField) {
					// With no selection the setting keeps its previous value.
					if (comboField.getSelectedItem() != null) {
						String value = ((ComboItem) comboField.getSelectedItem()).getValue();
						setting.getRef().value = value;
					}
				} else if (inputField instanceof JSpinner spinnerField) {
					// The spinner's model decides whether an Integer or a Long is stored.
					setting.getRef().value = spinnerField.getValue();
				} else if (inputField instanceof JCheckBox) {
					setting.getRef().value = ((JCheckBox) inputField).isSelected();
				}

			}
			// Runs after all values are copied and before writeConfig saves them.
			configureableObject.postReadConfig();
			try {
				// If writing fails the dialog stays open with the copied values already in the
				// settings, and the error is shown.
				closeAndSave();
			} catch (ConfigurableObjectException e1) {
				logger.log(Level.WARNING, "Fehler beim Speichern der Einstellungen", e1);
				JOptionPane.showMessageDialog(this, "Fehler beim Speichern der Einstellungen", getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		} else if (e.getSource().equals(cancelButton)) {
			close();
		} else {
			// if changed a combobox, consider it for other options available/non available
			if (e.getSource() instanceof JComboBox<?>) {
				JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
				String value = null;
				if (comboBox.getSelectedItem() instanceof ComboItem) {
					value = ((ComboItem) comboBox.getSelectedItem()).getValue();
				} else {
					// Fallback for an item that is not a ComboItem, cast directly to String.
					value = (String) comboBox.getSelectedItem();
				}
				configureableObject.updateAvailableOptions(comboBox.getName(), value);
				enableDisableInputFields();
			} else if (e.getSource() instanceof JCheckBox) {
				JCheckBox checkBox = (JCheckBox) e.getSource();
				String value = null;
				if (checkBox.isSelected()) {
					// The checkbox state is sent as the text TRUE or FALSE.
					value = "TRUE";
				} else {
					value = "FALSE";
				}
				configureableObject.updateAvailableOptions(checkBox.getName(), value);
				enableDisableInputFields();
			}
		}
	}

	// Enable/Disable input fields based to there is availability
	private void enableDisableInputFields() {
		for (ConfigurableObjectSetting setting : allSettingsUsed) {
			JComponent component = inputFields.get(setting);
			// Guards settings that have no entry in the field map.
			if (component != null) {
				component.setEnabled(setting.isAvailable());
			}
		}
	}

	// Save configuration and close
	public void closeAndSave() throws ConfigurableObjectException {
		// If writeConfig throws, close is skipped and the dialog stays open.
		configureableObject.writeConfig();
		close();
	}

	// Close the dialog
	public void close() {
		// dispose frees the window's native resources; the modal setVisible call in showDialog
		// then returns.
		setVisible(false);
		dispose();
	}

	// This function displays the dialog
	public static void showDialog(Component parent, ConfigurableObject object, ImageIcon icon, String description, float fontSizeFactor, Logger logger)
			throws ConfigurableObjectException {
		// Construction exceptions propagate before anything is shown.
		ConfigurableObjectEditor editor = new ConfigurableObjectEditor(parent, object, fontSizeFactor, logger);
		if (description != null && !description.trim().isEmpty()) {
			editor.setTitle(editor.getTitle() + " - " + description);
		}
		// The icon must not be null, since its image is read directly.
		editor.setIconImage(icon.getImage());
		editor.setVisible(true);
	}

}
