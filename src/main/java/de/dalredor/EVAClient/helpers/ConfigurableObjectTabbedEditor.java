/*
 * Shows a modal dialog with one tab per configurable object and saves or applies the settings
 * edited there. The constructor builds all tabs and buttons at once, and open blocks until the
 * dialog closes, then reports the selected tab. OK saves every panel and closes. Apply saves and
 * then applies every panel but leaves the dialog open. Cancel or Escape closes without saving. The
 * panels map is the state shared by all save and apply loops.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Dialog mit je einem Tab pro einstellbarem Objekt
 */
public class ConfigurableObjectTabbedEditor extends JDialog implements
	ActionListener {

    /**
     * Alle bekannten einstellbaren Objekte
     */
    private final HashMap<String, ConfigurableObject> configureableObjects;
    private final Logger logger;
    private JButton okButton;
    private JButton applyButton;
    private JButton cancelButton;
    private JTabbedPane tabbedPane;
    /**
     * Keyed by the same string used as the tab title. Being a TreeMap, it makes save and apply run
     * in key order, while the tab order follows the HashMap iteration.
     */
    private TreeMap<String, ConfigurableObjectPanel> panels;

    public ConfigurableObjectTabbedEditor(Component parent, Logger logger,
	    HashMap<String, ConfigurableObject> configureableObjects,
	    String selectedComponent, float fontSizeFactor)
	    throws ConfigurableObjectException {
	this.configureableObjects = configureableObjects;
	this.logger = logger;
	// Must run after both fields are set, since building the tabs reads the map and logs through
	// the logger.
	initGUI(parent, selectedComponent, fontSizeFactor);
    }

    /**
     * Baut GUI zusammen
     * 
     * @param parent
     *            parent Fenster
     * @param selectedComponent
     *            key der ausgewählten Komponente
     */
    private void initGUI(Component parent, String selectedComponent,
	    float fontSizeFactor) {
	setLayout(new BorderLayout());
	tabbedPane = new JTabbedPane(JTabbedPane.TOP,
		JTabbedPane.SCROLL_TAB_LAYOUT);
	panels = new TreeMap<>();
	for (Map.Entry<String, ConfigurableObject> entry : configureableObjects
		.entrySet()) {
	    try {
		ConfigurableObjectPanel panel = new ConfigurableObjectPanel(
			entry.getValue(), fontSizeFactor, logger);
		tabbedPane.add(entry.getKey(), panel);
		panels.put(entry.getKey(), panel);
	    } catch (ConfigurableObjectException e1) {
		// A panel that cannot be built is logged and skipped, so it gets no tab and no panels
		// entry, and the rest of the dialog still opens.
		logger.log(Level.WARNING, "Konfigurationsfenster für "
			+ entry.getKey() + " kann nicht angezeigt werden", e1);
	    }
	}
	add(tabbedPane, BorderLayout.CENTER);
	// Preselects only a key whose panel was actually created; a null or unknown key leaves the
	// default selection.
	if (selectedComponent != null && panels.containsKey(selectedComponent)) {
	    tabbedPane.setSelectedComponent(panels.get(selectedComponent));
	}
	// Standardbuttons
	okButton = new JButton("OK");
	okButton.setIcon(Icons.getSmallImageIcon("actions", "dialog-ok"));
	okButton.setMnemonic(KeyEvent.VK_O);
	okButton.addActionListener(this);
	applyButton = new JButton("Anwenden");
	applyButton.setIcon(Icons
		.getSmallImageIcon("actions", "dialog-ok-apply"));
	applyButton.setMnemonic(KeyEvent.VK_W);
	applyButton.addActionListener(this);
	cancelButton = new JButton("Abbrechen");
	cancelButton.setIcon(Icons.getSmallImageIcon("actions", "dialog-cancel"));
	cancelButton.setMnemonic(KeyEvent.VK_C);
	cancelButton.addActionListener(this);
	// OK Cancel Panel
	JPanel buttonPanel = new JPanel();
	buttonPanel.add(okButton);
	buttonPanel.add(applyButton);
	buttonPanel.add(cancelButton);
	add(buttonPanel, BorderLayout.SOUTH);
	// ESCAPE Key Listener
	KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
		0, false);
	AbstractAction escapeAction = new AbstractAction() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		close();
	    }
	};
	// Bindings
	this.getRootPane().setDefaultButton(okButton);
	// Binding at focused-window level lets Escape close the dialog whichever child has focus,
	// discarding edits like Cancel; Enter triggers OK through the default button.
	this.getRootPane()
		.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(escapeKeyStroke, "ESCAPE");
	this.getRootPane().getActionMap().put("ESCAPE", escapeAction);
	// Being modal makes setVisible in open block until close hides the dialog.
	this.setModal(true);
	this.setResizable(false);
	pack();
	setLocationRelativeTo(parent);
    }

    /**
     * Öffnet das Fenster
     */
    public String open() {
	this.setVisible(true);
	// Read after the dialog is hidden. With zero tabs the index is -1 and null is returned;
	// otherwise the title, which equals the map key.
	return tabbedPane.getSelectedIndex() < 0 ? null : tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
    }

    public void closeAndSave() {
	for (ConfigurableObjectPanel panel : panels.values()) {
	    // A failing panel is only logged, so the remaining panels are still saved and the dialog
	    // still closes.
	    try {
		panel.save();
	    } catch (ConfigurableObjectException e) {
		logger.log(Level.WARNING,
			"Fehler beim Speichern der Einstellungen", e);
	    }
	}
	close();
    }

    /**
     * schließt das Fenster und entsorgt es
     */
    public void close() {
	// Hiding first releases the blocked open call before the window resources are disposed.
	this.setVisible(false);
	this.dispose();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	if (e.getSource().equals(cancelButton)) {
	    // Änderungen verwerfen
	    close();
	} else if (e.getSource().equals(okButton)) {
	    // save
	    closeAndSave();
	} else if (e.getSource().equals(applyButton)) {
	    // save
	    for (ConfigurableObjectPanel panel : panels.values()) {
		try {
		    panel.save();
		} catch (ConfigurableObjectException ex) {
		    logger.log(Level.WARNING,
			    "Fehler beim Speichern der Einstellungen", ex);
		}
	    }
	    // apply
	    for (ConfigurableObjectPanel panel : panels.values()) {
		// Apply runs for every panel even if that panel's save just failed.
		try {
		    panel.apply();
		} catch (ConfigurableObjectException ex) {
		    logger.log(Level.WARNING,
			    "Fehler beim Anwenden der Einstellungen", ex);
		}
	    }
	}
    }

}
