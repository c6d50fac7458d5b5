/*
 * Shows a modal input dialog whose fields are described by a compact text spec, and returns the
 * entered values as one string. showDialog resets the result, hands the spec to processFields, and
 * then sets the message text, sizes and places the window, and blocks in setVisible(true) until
 * exit hides it. processFields parses the spec into InputComponent entries, builds their Swing
 * widgets and picks the field that gets focus. exit reads the widgets back in the same list order,
 * checks mandatory fields and regexes, and sets returnValue. The inputComponents and
 * inputJComponents lists are shared state that each showDialog call rebuilds.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;

public class MultiInputDialog extends JDialog {

	/**
	 * Doubles every apostrophe, which is the escape that processFields reads back inside a quoted
	 * value. For example, O'Neil becomes O''Neil, so the text can be placed in V='...' safely.
	 */
	public static String escapeValue(String value) {
		return value.replace("'", "''");
	}

	/** Feldname für eine Meldung: HTML-Namen ohne die html-Tags, andere maskiert; ohne abschließenden Doppelpunkt. */
	protected static String fieldNameForMessage(String name) {
		// Strips exactly "<html>" (6 chars) and "</html>" (7 chars) from HTML names, or
		// HTML-escapes plain names. Then it drops a trailing colon and any spaces after it. For
		// example, "Name: " becomes "Name".
		return (name.startsWith("<html>") && name.endsWith("</html>") ? name.substring(6, name.length() - 7) : StringEscapeUtils.escapeHtml4(name)).replaceAll(": *$", "");
	}

	/**
	 * Every label, check box and message in the dialog uses the plain variant of the banner title
	 * font.
	 */
	protected final static Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
	protected final static ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");
	/**
	 * Values that count as "checked" or "focused": 1, t, true or X. From the t onward the match
	 * ignores case.
	 */
	private final static Pattern patternChecked = Pattern.compile("1|(?i)t(rue)?|X");

	protected JLabel titleLabel;
	protected JLabel iconLabel;
	protected JLabel subTitleLabel;
	protected JLabel messageLabel;
	protected JPanel contentPanel;

	/**
	 * All field rows live in this grid panel, which sits inside a scroll pane so that showDialog
	 * can cap the dialog size.
	 */
	protected final JPanel plInputComponents = new JPanel(new GridBagLayout());
	protected final JScrollPane scrInputComponents = new JScrollPane(plInputComponents);

	/**
	 * Parsed field specs in spec order. After processFields, each entry holds the widget built for
	 * it.
	 */
	protected final LinkedList<InputComponent> inputComponents = new LinkedList<>();
	/**
	 * The widgets in the same order as inputComponents. Used for the fallback focus, for the
	 * Enter-key rules and for the focus cycle.
	 */
	protected final LinkedList<JComponent> inputJComponents = new LinkedList<>();

	protected JButton okButton;
	protected JButton cancelButton;

	protected Action okAction;
	protected Action cancelAction;

	protected final EVAClientInterface evaClient;

	/**
	 * Scales gaps and borders. It is read from the client in initComponents before any panel is
	 * built.
	 */
	protected float fontSizeFactor = 1f;

	/**
	 * Stays empty unless exit confirms with valid input, so a cancel or a closed window returns
	 * "".
	 */
	protected String returnValue;
	/**
	 * Same values as returnValue but joined with "|" and with password fields shown as ****. It is
	 * only used for the FINEST log line.
	 */
	private String returnValueLog;

	/**
	 * Returns a new dialog on each call; no instance is shared.
	 */
	public static MultiInputDialog getInstance(EVAClientInterface evaClient) {
		return new MultiInputDialog(evaClient);
	}

	/**
	 * initComponents runs first because it builds the labels, buttons and panels that showDialog
	 * later fills.
	 */
	public MultiInputDialog(EVAClientInterface evaClient) {
		this.evaClient = evaClient;
		initComponents();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		setModal(true);
	}

	/**
	 * Zeigt den Dialog mit vorbelegten Eingabefeldern an.
	 *
	 * @param fields  Eingabefelder in folgender Syntax (ohne Leerzeichen, durch Komma getrennt):
	 *                  M='Eigenschaft' - Feldlabel (Mussfeld)
	 *                  N='Eigenschaft' - Feldlabel
	 *                  F='1' - Fokus (1, true, t, X); F ohne Wert setzt den Fokus ebenfalls
	 *                  R='Eigenschaft' - RegEx
	 *                  T='Eigenschaft' - Typ (P = Passwort, CO = ComboBox, CH = CheckBox)
	 *                  V='Eigenschaft' - Wert
	 *                Bsp: N='Benutzername:',V='abc',F,M='Passwort:',T='P'
	 * @return Werte der Eingabefelder, getrennt durch das Zeichen 0x1F; leer bei Abbruch oder Fehler
	 */
	public String showDialog(Component parent, Point location, String title, String subTitle, String message, String fields) {
		// An empty spec is rejected here because processFields reads the last character of the
		// spec.
		if (fields.isEmpty()) {
			final var logMessage = "MultiInputDialog: fields ist leer";
			if (evaClient != null) evaClient.getLogger().severe(logMessage); else System.err.println(logMessage);
			return "";
		}

		// Cleared on each call so a reused dialog cannot return the values of an earlier run.
		returnValue = "";
		returnValueLog = "";

		if (isVisible()) {
			setVisible(false);
		}

		setTitle("EVA Arbeitsplatz - Eingabe");

		iconLabel.setIcon(informationIcon);
		titleLabel.setText(title);
		subTitleLabel.setText(subTitle);

		// processFields returns "" on success, or "position;message" on a parse error.
		final var result= processFields(fields);

		if (!result.isEmpty()) {
			final var splitted = result.split(";", 2);
			// The zero-based index is shown one-based. "12;…" logs "(Zeichenposition 13)", while
			// ";Kein Feld definiert" has no number, so no position is added.
			final var logMessage = "MultiInputDialog: " + splitted[1] + (splitted[0].matches("\\d+") ? " (Zeichenposition " + (Integer.parseInt(splitted[0]) + 1) + ")" : "") + ": " + fields;
			if (evaClient != null) evaClient.getLogger().severe(logMessage); else System.err.println(logMessage);
			return "";
		}

		message = message.trim();
		// Tags are removed only to test the last visible character; the text shown keeps its
		// markup.
		final var rawMessage = message.replaceAll("<.*?>", "").trim();
		// A colon is added only when there is visible text, it does not already end in ! . : or ?,
		// and the markup does not end with a closing tag before </html>. For example, "Bitte
		// eingeben" becomes "<html>Bitte eingeben:</html>".
		final var addColon = !rawMessage.isEmpty() && !"!.:?".contains(rawMessage.substring(rawMessage.length() - 1)) && !message.replaceAll("(?i) *</html>$", "").matches(".*</[a-zA-Z]+>$");

		if (message.toLowerCase().startsWith("<html>")) {
			if (addColon) {
				message = message.replaceAll("(?i) *</html>$", ":</html>");
			}
		} else {
			if (addColon) {
				message += ":";
			}
			message = "<html>" + message + "</html>";
		}
		messageLabel.setText(message);

		// The first pack gives the natural size. The overflow against 80 % of the screen is taken
		// from it below.
		pack();

		final int screenWidth;
		final int screenHeight;
		// When the main frame is maximized, its size is used as the limit instead of the screen
		// size.
		if (evaClient.getMainFrame().getExtendedState() == Frame.MAXIMIZED_BOTH) {
			screenWidth = evaClient.getMainFrame().getWidth();
			screenHeight = evaClient.getMainFrame().getHeight();
		} else {
			screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		}

		final var preferredMaxWidth = (int) (screenWidth * 0.8);
		final var preferredMaxHeight = (int) (screenHeight * 0.8);

		var width = scrInputComponents.getWidth();
		var height = scrInputComponents.getHeight();
		// The scroll pane shrinks by the amount the dialog overflows. With a screen 1920 wide, the
		// limit is 1536; a dialog 1700 wide with a pane 1500 wide gives the pane a width of 1336.
		if (getWidth() > preferredMaxWidth) {
			width -= getWidth() - preferredMaxWidth;
		}
		if (getHeight() > preferredMaxHeight) {
			height -= getHeight() - preferredMaxHeight;
		}
		// Packs a second time only if the pane size changed, so that the scroll pane takes the new
		// preferred size.
		if (width != scrInputComponents.getWidth() || height != scrInputComponents.getHeight()) {
			scrInputComponents.setPreferredSize(new Dimension(width, height));
			contentPanel.revalidate();
			pack();
		}

		// The focus cycle is built only after processFields, because it copies the current
		// inputJComponents.
		setFocusOrder();

		// Placement order: centred on parent if given, else at location, else centred on the main
		// frame.
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else {
			if (location != null) {
				final var screenSize = Toolkit.getDefaultToolkit().getScreenSize();

				// Moves the passed Point itself, left and up by the overflow, so the dialog's
				// right and bottom edges stay on screen.
				if (location.x + getWidth() > screenSize.width) location.x -= (location.x + getWidth()) - screenSize.width;
				if (location.y + getHeight() > screenSize.height) location.y -= (location.y + getHeight()) - screenSize.height;

				setLocation(location);
			} else {
				setLocationRelativeTo(evaClient.getMainFrame());
			}
		}

		requestFocusInWindow();
		// The dialog is modal, so this blocks until exit or the close button hides it; returnValue
		// is read only after that.
		setVisible(true);

		evaClient.getLogger().log(Level.FINEST, "Rückgabe des MultiInputDialogs: " + returnValueLog);

		return returnValue;
	}

	@SuppressWarnings("unchecked")
	protected String processFields(String fields) {
		// Both lists are rebuilt on every parse, so fields from an earlier spec never remain.
		inputComponents.clear();
		inputJComponents.clear();

		// Abschließendes Pseudofeld anhängen, damit auch das letzte Feld übernommen wird
		fields +=  (fields.charAt(fields.length() - 1) == ',' ? "" : ",") + "N=''";

		// Splits the spec into one-character strings. Each index is the position reported in error
		// messages.
		final var fieldsChars = fields.split("");

		var lastChar = "";
		var valueBuilder = new StringBuilder();
		var valueCategory = "";
		var isValue = false;

		// Each M or N first pushes the current entry and then starts a new one. The first push is
		// therefore an empty placeholder, and the last real field is only pushed by the appended
		// N=''.
		var inputComponent = new InputComponent();

		for (int i = 0; i < fieldsChars.length; i++) {
			final var fieldsChar = fieldsChars[i];

			if (isValue) {
				// Because N='' is always appended, the spec's last character is its closing
				// apostrophe. That value is only stored, since isValue stays set there.
				if (i == fieldsChars.length - 1) { // Letztes Zeichen muss das schließende Apostroph sein
					if (!fieldsChar.equals("'")) return i + ";fields-Pattern endet nicht mit einem Apostroph";

					inputComponent.setValue(valueBuilder.toString());
				} else if (fieldsChar.equals("'")) {
					// Two apostrophes inside a value give one literal apostrophe, and the second
					// one is skipped. A single apostrophe closes the value.
					if (fieldsChars[i + 1].equals("'")) {
						valueBuilder.append("'");
						i++;
					} else {
						isValue = false;
					}
				} else {
					valueBuilder.append(fieldsChar);
				}

				// The closed value is stored under the category letter that came before "=". F
				// values set focus only if they match patternChecked.
				if (!isValue) {
					switch (valueCategory) {
						case "M", "N" -> inputComponent.setName(valueBuilder.toString());
						case "F" -> inputComponent.setFocused(patternChecked.matcher(valueBuilder.toString()).matches());
						case "T" -> inputComponent.setType(valueBuilder.toString());
						case "R" -> inputComponent.setRegex(valueBuilder.toString());
						case "V" -> inputComponent.setValue(valueBuilder.toString());
						default -> { return i + ";Kategorie existiert nicht: " + valueCategory; }
					}
				}
			} else {
				// Outside a quoted value, only the category letters and the separators = ' and ,
				// are allowed.
				switch (fieldsChar) {
					// M marks the new field as mandatory. N starts an optional one.
					case "M", "N" -> {
						inputComponents.add(inputComponent);
						inputComponent = new InputComponent();

						if (fieldsChar.equals("M")) inputComponent.setMandatory(true);
					}
					case "F" -> {
						if (fieldsChar.equals("F")) inputComponent.setFocused(true);
					}
					// =, ' und , beginnen keine Kategorie
					case "=" -> {
						// "=" must follow a category letter, and "'" must follow "=". A comma may
						// follow a closing apostrophe or a bare F.
						if (i == 0 || !lastChar.matches("[FMNRTV]")) return i + ";Gleichheitszeichen ohne vorhergehender Kategorie";

						lastChar = fieldsChar;
						continue;
					}
					case "'" -> {
						if (i == 0 || !lastChar.equals("=")) return i + ";Kein Gleichheitszeichen vor öffnendem Apostroph";

						isValue = true;
						valueBuilder = new StringBuilder();

						lastChar = fieldsChar;
						continue;
					}
					case "," -> {
						if (i == 0 || !(lastChar.equals("'") || lastChar.equals("F"))) return i + ";Komma ohne vorhergehenden schließenden Apostroph";

						lastChar = fieldsChar;
						continue;
					}
					case "T", "R", "V" -> {}
					default -> { return i + ";Kategorie existiert nicht: " + fieldsChar; }
				}

				// Each category letter after the first character must come right after a comma.
				// For example, N='a'V='b' fails here at the V.
				if (i != 0 && !lastChar.equals(",")) return i + ";Komma vor Kategoriebeginn fehlt";

				valueCategory = fieldsChar;
			}

			lastChar = fieldsChar;
		}

		// If there is only the placeholder, the spec defined no real field. The error has no
		// position, so none is logged.
		if (inputComponents.size() <= 1) return ";Kein Feld definiert";

		// Drops the empty placeholder pushed by the first M or N.
		inputComponents.removeFirst();

		InputComponent inpComponentToFocus = null;
		InputComponent inpComponentToFocusFallback = null;

		final var keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		// Arrow keys move focus. Left and right are skipped in text and password fields, where
		// they move the caret. Up and down are skipped in combo boxes, where they change the
		// selection.
		final var componentKeyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (!(e.getSource() instanceof JTextField) && !(e.getSource() instanceof JPasswordField)) {
					if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
						SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
					} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
						SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
					}
				}

				if (!(e.getSource() instanceof JComboBox)) {
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
					} else if (e.getKeyCode() == KeyEvent.VK_UP) {
						SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
					}
				}
			}
		};

		// The gap scales with the font factor; a factor of 1.5 gives 12 px.
		final var mediumGap = (int) (8 * fontSizeFactor);
		var row = 0;

		for (var inpComponent : inputComponents) {
			String text;

			// Check boxes take columns 2 onward and carry their own text, so they get no separate
			// label. A mandatory star is added inside the box's HTML text.
			if (inpComponent.getType().equalsIgnoreCase("CH")) {
				if (inpComponent.isMandatory()) {
					// For an HTML name, the red star is inserted before the final 7-char
					// "</html>".
					if (inpComponent.getName().startsWith("<html>") && inpComponent.getName().endsWith("</html>")) {
						text = inpComponent.getName().substring(0, inpComponent.getName().length() - 7).trim() + " <font color='red'><b>*</b></font></html>";
					} else {
						text = "<html>" + StringEscapeUtils.escapeHtml4(inpComponent.getName().trim()) + " <font color='red'><b>*</b></font></html>";
					}
				} else {
					text = inpComponent.getName();
				}

				// The spec value sets the initial state using the same rule as F.
				final var checkBox = new JCheckBox(text, patternChecked.matcher(inpComponent.getValue()).matches());
				checkBox.setFont(font);

				plInputComponents.add(checkBox, Misc.createGBC(2, row, -1, new Insets(0, 0, mediumGap, 0)));

				inpComponent.setComponent(checkBox);
				inputJComponents.add(checkBox);

				if (inpComponentToFocus == null && inpComponent.isFocused()) {
					inpComponentToFocus = inpComponent;
				}

				// The fallback focus target is the first empty field, or a later mandatory one if
				// the current fallback is optional. An unchecked box counts as empty.
				if ((inpComponentToFocusFallback == null || (!inpComponentToFocusFallback.isMandatory() && inpComponent.isMandatory())) && !checkBox.isSelected()) {
					inpComponentToFocusFallback = inpComponent;
				}
			} else {
				// Column 0 holds the label, with a colon added if the name has none. Column 1
				// holds the star, and column 2 onward holds the widget.
				final var label = new JLabel(inpComponent.getName() + (!inpComponent.getName().endsWith(":") ? ":" : ""));
				label.setFont(font);
				plInputComponents.add(label, Misc.createGBC(0, row, 1, new Insets(0, 0, mediumGap, mediumGap)));

				if (inpComponent.isMandatory()) {
					var lbAsterisk = new JLabel("<html><font color='red'><b>*</b></font></html>");
					plInputComponents.add(lbAsterisk, Misc.createGBC(1, row, 1, new Insets(0, 0, mediumGap, mediumGap)));
				}

				JComponent component;

				var disabled = false;

				// The type is compared without regard to case; any type other than P or CO gives a
				// text field.
				switch (inpComponent.getType().toUpperCase()) {
					case "P" -> { // Password
						final var pf = new JPasswordField(25);
						pf.setText(inpComponent.getValue());
						component = pf;
					}
					case "CO" -> { // ComboBox
						final var comboBoxModel = new DefaultComboBoxModel<String>();

						// Options are separated by the unit separator if the value contains one,
						// otherwise by ";;". The -1 limit keeps empty trailing options.
						final var values = inpComponent.getValue().split(inpComponent.getValue().contains("\u001f") ? "\u001f" : ";;", -1);
						final var defaultValue = values[0];

						// The first option is the default, while the list is sorted and has no
						// duplicates. For "b;;a;;b", the list is a, b and b is selected.
						Arrays.stream(values).distinct().sorted().forEach(comboBoxModel::addElement);

						final var comboBox = new JComboBox<>(comboBoxModel);
						comboBox.setSelectedItem(defaultValue);

						// With fewer than two options there is no choice to make, so the box is
						// disabled and never becomes a focus target.
						if (values.length < 2) {
							comboBox.setEnabled(false);
							disabled = true;
						}

						component = comboBox;
					}
					default -> { // TextField (Default)
						final var tf = new JTextField(25);
						tf.setText(inpComponent.getValue());
						component = tf;
					}
				}

				plInputComponents.add(component, Misc.createGBC(2, row, -1, new Insets(0, 0, mediumGap, 0)));

				inpComponent.setComponent(component);
				inputJComponents.add(component);

				// The first field marked F and not disabled wins. Later F fields are ignored.
				if (inpComponentToFocus == null) {
					if (inpComponent.isFocused() && !disabled) {
						inpComponentToFocus = inpComponent;
					}
				}

				// For combo boxes the selected option is tested for emptiness; for text and
				// password fields the spec value is tested.
				if (!disabled && (inpComponentToFocusFallback == null || (!inpComponentToFocusFallback.isMandatory() && inpComponent.isMandatory()))
						&& ((component instanceof JComboBox && ((JComboBox<String>) component).getSelectedItem().toString().isEmpty()) || (!(component instanceof JComboBox) && inpComponent.getValue().isEmpty()))) {
					inpComponentToFocusFallback = inpComponent;
				}
			}

			inpComponent.getComponent().addKeyListener(componentKeyListener);
			row++;
		}

		// Focus requests are queued rather than made now, because the widgets are not yet shown.
		// Priority: F field, then the fallback, then the first non-combo or enabled combo, then
		// OK.
		if (inpComponentToFocus != null) {
			final var component = inpComponentToFocus.getComponent();
			SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
		} else {
			if (inpComponentToFocusFallback != null) {
				final var component = inpComponentToFocusFallback.getComponent();
				SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
			} else {
				var focused = false;

				for (var component : inputJComponents) {
					if (!(component instanceof JComboBox)) {
						SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
						focused = true;

						break;
					} else if (((JComboBox<?>) component).isEnabled()) {
						SwingUtilities.invokeLater(() -> component.requestFocusInWindow());
						focused = true;

						break;
					}
				}
				if (!focused) SwingUtilities.invokeLater(() -> okButton.requestFocusInWindow());
			}
		}

		return "";
	}

	protected void initComponents() {
		// This must run before the panels are created, since their insets read fontSizeFactor.
		if (evaClient != null) fontSizeFactor = evaClient.getFontSizeFactor();

		okAction = new OkAction();
		cancelAction = new CancelAction();

		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		final var keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		var key = "EnterPushed";
		// Enter confirms on the OK button or the last field. On Cancel it cancels, and anywhere
		// else it moves to the next field.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), key);
		rootPane.getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!okButton.isFocusOwner() && !inputJComponents.getLast().isFocusOwner()) {
					if (cancelButton.isFocusOwner()) {
						exit(true);
					} else SwingUtilities.invokeLater(keyboardFocusManager::focusNextComponent);
				} else exit(false);
			}
		});

		// Shift+Enter confirms only when the single field has focus; otherwise it moves back one
		// field.
		key = "ShiftEnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), key);
		rootPane.getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (inputJComponents.size() == 1 && inputJComponents.getFirst().isFocusOwner()) {
					exit(false);
				} else SwingUtilities.invokeLater(keyboardFocusManager::focusPreviousComponent);
			}
		});

		key = "CtrlEnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), key);
		rootPane.getActionMap().put(key, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit(false);
			}
		});

		key = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);
		rootPane.getActionMap().put(key, cancelAction);

		key = "CancelPushed";
		// Shift+3 is bound to cancel as well.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), key);
		rootPane.getActionMap().put(key, cancelAction);

		// A button that gains focus becomes the root pane's default button. It stops being the
		// default when it loses focus, so Enter on a field is handled by the key bindings above.
		final FocusListener buttonFocusListener = new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				rootPane.setDefaultButton(((JButton) e.getSource()));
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

		// This dereferences evaClient without a null check, unlike the font factor above.
		if (evaClient.getIconImages() != null) setIconImages(evaClient.getIconImages());

		plInputComponents.setBackground(contentPanel.getBackground());

		scrInputComponents.setBorder(null);
		scrInputComponents.getHorizontalScrollBar().setUnitIncrement(16);
		scrInputComponents.getVerticalScrollBar().setUnitIncrement(16);
	}

	protected JComponent createBannerPanel() {
		titleLabel = new JLabel("", JLabel.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);

		subTitleLabel = new JLabel("", JLabel.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);

		// The gradient in the client's banner colour is painted over the panel background; the
		// labels are drawn on top of it afterward.
		final var bannerPanel = new JPanel(new MigLayout("fillx")) {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), evaClient.getAbasoftRot(), evaClient.getAbasoftRot().brighter(), false);
			}
		};

		iconLabel = new JLabel();
		// The empty 48×48 label on the right matches the icon on the left, so the titles stay
		// centred.
		final var dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));

		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");

		return bannerPanel;
	}

	protected JComponent createContentPanel() {
		contentPanel = new JPanel(new GridBagLayout());

		messageLabel = new JLabel();
		messageLabel.setFont(font);

		// The outer border is 20 px scaled, with 12 px scaled at the bottom and between the
		// message, separator and fields.
		final var borderInset = (int) (20 * fontSizeFactor);
		final var smallerBorderInset = (int) (12 * fontSizeFactor);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(borderInset, borderInset, smallerBorderInset, borderInset));
		contentPanel.setOpaque(true);
		contentPanel.setBackground(new Color(245, 245, 245));

		contentPanel.add(messageLabel, Misc.createGBC(0, 0, -1, new Insets(0, 0, smallerBorderInset, 0)));
		contentPanel.add(new JSeparator(), Misc.createGBC(0, 1, -1, new Insets(0, 0, smallerBorderInset, 0)));
		contentPanel.add(scrInputComponents, Misc.createGBC(0, 2, -1, -1));

		return contentPanel;
	}

	/**
	 * Both buttons use the shared actions, so a click and the key bindings run the same exit path.
	 */
	protected ButtonPanel createButtonPanel() {
		okButton = new JButton(okAction);
		cancelButton = new JButton(cancelAction);

		okButton.setToolTipText("<html>Bestätigen: <b>Strg</b>+<b>Enter</b></html>");
		cancelButton.setToolTipText("<html>Abbrechen: <b>Esc</b></html>");

		final var buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.CENTER);
		buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
		buttonPanel.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
		buttonPanel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

		final var borderInset = (int) (5 * fontSizeFactor);
		final var border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), BorderFactory.createEmptyBorder(borderInset, borderInset, borderInset, borderInset));

		buttonPanel.setBorder(border);

		return buttonPanel;
	}

	/**
	 * On cancel it only clears the result and hides the dialog. On confirm it validates, and on an
	 * error it shows a message, focuses the first bad field and returns with the dialog still
	 * open.
	 */
	protected void exit(boolean cancelled) {
		if (cancelled) {
			returnValue = "";
		} else {
			final var values = new ArrayList<String>(inputJComponents.size());
			final var emptyMandatory = new LinkedList<InputComponent>();
			final var errorneousRegex = new LinkedList<InputComponent>();

			for (var inputComponent : inputComponents) {
				JComponent component = inputComponent.getComponent();
				var value = "";

				// A password field is a JTextField, so it is excluded here and read below without
				// trimming; the other text fields are trimmed.
				if (component instanceof JTextField && !(component instanceof JPasswordField)) {
					values.add(value = ((JTextField) component).getText().trim());
				} else if (component instanceof JPasswordField) {
					// Check boxes give "1" or "0". Each of the four widget types adds one value,
					// so values stays index-aligned with inputComponents.
					values.add(value = new String(((JPasswordField) component).getPassword()));
				} else if (component instanceof JCheckBox) {
					values.add(value = (((JCheckBox) component).isSelected() ? "1" : "0"));
				} else if (component instanceof JComboBox) {
					values.add(value = (((JComboBox<?>) component).getSelectedItem().toString()));
				}

				// Mandatory check boxes are never "empty", but their "1"/"0" is still tested
				// against the regex. Empty optional fields skip the regex.
				if (inputComponent.isMandatory()) {
					if (!(inputComponent.getComponent() instanceof JCheckBox) && value.isEmpty()) {
						emptyMandatory.add(inputComponent);
					} else {
						if (!inputComponent.getRegex().isEmpty() && !value.matches(inputComponent.getRegex())) {
							errorneousRegex.add(inputComponent);
						}
					}
				} else if (!value.isEmpty() && !inputComponent.getRegex().isEmpty() && !value.matches(inputComponent.getRegex())) {
					errorneousRegex.add(inputComponent);
				}
			}

			// Empty mandatory fields are reported before regex errors. The wording differs for one
			// field and for several, but focus always goes to the first one.
			if (emptyMandatory.size() == 1) {
				var field = emptyMandatory.getFirst().getName();

				if (field.startsWith("<html>") && field.endsWith("</html>")) {
					field = field.substring(6, field.length() - 7);
				} else {
					field = StringEscapeUtils.escapeHtml4(field);
				}

				if (field.matches(".*: *$")) {
					field = field.replaceAll(": *$", "");
				}

				OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Pflichtfeld nicht ausgefüllt", "<html>Das Feld \"" + field + "\" muss ausgefüllt werden.</html>");
				emptyMandatory.getFirst().getComponent().requestFocusInWindow();

				return;
			} else if (!emptyMandatory.isEmpty()) {
				List<String> fieldNames = emptyMandatory.stream().map(inputComponent -> {
					var field = inputComponent.getName();

					if (field.startsWith("<html>") && field.endsWith("</html>")) {
						field = field.substring(6, field.length() - 7);
					} else {
						field = StringEscapeUtils.escapeHtml4(field);
					}

					if (field.matches(".*: *$")) {
						field = field.replaceAll(": *$", "");
					}

					return field;
				}).collect(Collectors.toList());

				OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Pflichtfelder nicht ausgefüllt", "<html>Die folgenden Felder müssen ausgefüllt werden:<br><ul><li>" + String.join("</li><li>", fieldNames) + "</li></ul></html>");
				emptyMandatory.getFirst().getComponent().requestFocusInWindow();

				return;
			} else if (!errorneousRegex.isEmpty()) {
				if (errorneousRegex.size() == 1) {
					OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Eingabe entspricht nicht dem erwarteten Format", "<html>Der Wert des Feldes \"" + fieldNameForMessage(errorneousRegex.getFirst().getName()) + "\" entspricht<br>nicht dem erwarteten Format.</html>");
					errorneousRegex.getFirst().getComponent().requestFocusInWindow();

					return;
				} else {
					OkDialog.getInstance(evaClient).showDialog(this, null, 2, "Ungültige Eingabe", "Mehrere Eingaben entsprechen nicht dem erwarteten Format", "<html>Die Werte der folgenden Felder entsprechen nicht dem erwarteten Format:<br><ul><li>" + String.join("</li><li>",
							errorneousRegex.stream()
									.map(inputComponent -> fieldNameForMessage(inputComponent.getName()))
									.collect(Collectors.toList())) + "</li></ul></html>");
					errorneousRegex.getFirst().getComponent().requestFocusInWindow();

					return;
				}
			}

			var sbReturnValue = new StringBuilder();
			var sbReturnValueLog = new StringBuilder();

			// Any unit separator in a value is removed, because that character joins the values.
			// Three fields a, "", c give "a␟␟c".
			for (int i = 0; i < values.size(); i++) {
				var value = values.get(i).replace("\u001f", "");

				sbReturnValue.append(value).append("\u001f");
				sbReturnValueLog.append(inputComponents.get(i).getType().equalsIgnoreCase("P") ? "****" : value).append("|");
			}

			// Removes the separator after the last value. There is always at least one value,
			// since processFields requires a field.
			returnValue = sbReturnValue.deleteCharAt(sbReturnValue.length() - 1).toString();
			returnValueLog = sbReturnValueLog.deleteCharAt(sbReturnValueLog.length() - 1).toString();
		}

		// Hiding the dialog ends the modal setVisible call in showDialog, which then returns
		// returnValue.
		setVisible(false);
	}

	/**
	 * The focus order is circular over inputs, then OK, then Cancel.
	 */
	protected void setFocusOrder() {
		final var componentsList = new ArrayList<JComponent>(inputJComponents.size() + 2);

		componentsList.addAll(inputJComponents);
		componentsList.add(okButton);
		componentsList.add(cancelButton);

		setFocusTraversalPolicy(new FocusTraversalPolicy() {
			@Override
			public Component getFirstComponent(Container focusCycleRoot) {
				return componentsList.get(0);
			}

			@Override
			public Component getLastComponent(Container focusCycleRoot) {
				return componentsList.get(componentsList.size() - 1);
			}

			@Override
			public Component getComponentAfter(Container focusCycleRoot, Component component) {
				// Searches forward and wraps, skipping disabled or unfocusable entries. With three
				// inputs plus two buttons, after Cancel (index 4) comes (4+0+1)%5 = 0, the first
				// input.
				final var componentIndex = componentsList.indexOf(component);

				for (int i = 0; i < componentsList.size(); i++) {
					final var listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());

					if (listComponent.isEnabled() && listComponent.isFocusable()) {
						return listComponent;
					}
				}

				return component;
			}

			@Override
			public Component getComponentBefore(Container focusCycleRoot, Component component) {
				final var componentIndex = componentsList.indexOf(component);

				for (int i = 0; i < componentsList.size(); i++) {
					// Adding the size keeps the index non-negative. Before the first input comes
					// (5+0-0-1)%5 = 4, Cancel. If no entry qualifies, the component itself is
					// returned.
					final var listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());

					if (listComponent.isEnabled() && listComponent.isFocusable()) {
						return listComponent;
					}
				}

				return component;
			}

			@Override
			public Component getDefaultComponent(Container focusCycleRoot) {
				return componentsList.get(0);
			}

			@Override
			public Component getInitialComponent(Window window) {
				return componentsList.get(0);
			}
		});
	}

	/**
	 * Clicking OK or pressing Alt+O runs exit(false). This is the same path as Ctrl+Enter.
	 */
	private class OkAction extends AbstractAction {
		public OkAction() {
			putValue(Action.NAME, "OK");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
		}

		@Override
		public void actionPerformed(ActionEvent e) { exit(false); }
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(Action.NAME, "Abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
		}

		@Override
		public void actionPerformed(ActionEvent e) { exit(true); }
	}

	/**
	 * Holds one parsed field spec and, after processFields, the widget built for it. Strings
	 * default to "" so getters never return null.
	 */
	protected static class InputComponent {
		private boolean mandatory;
		private String name = "";
		private String type = "";
		private String regex = "";
		private String value = "";
		private boolean focused;
		private JComponent component;

		public boolean isMandatory() {
			return this.mandatory;
		}

		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			// The name and type are trimmed, while regex and value are kept as given.
			this.name = name.trim();
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type.trim();
		}

		public String getRegex() {
			return regex;
		}

		public void setRegex(String regex) {
			this.regex = regex;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public boolean isFocused() {
			return focused;
		}

		public void setFocused(boolean focused) {
			this.focused = focused;
		}

		public JComponent getComponent() {
			return component;
		}

		public void setComponent(JComponent component) {
			this.component = component;
		}

		@Override
		public String toString() {
			// Debug text with one line per category. The unit separators in combo values are shown
			// as " ++ ".
			return (mandatory ? "M" : "N") + " = " + name + "\n" + "\t" + "R = " + regex + "\n" + "\t" + "T = " + type + "\n" + "\t" + "V = " + value.replace("\u001f", " ++ ");
		}
	}
}
