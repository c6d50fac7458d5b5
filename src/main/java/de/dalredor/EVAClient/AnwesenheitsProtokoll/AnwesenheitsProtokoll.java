/*
 * Shows and maintains an attendance table for one day as a plugin of the client GUI. init must run
 * first: it reads the date (yyyyMMdd) and an optional preselected row from the parameter string,
 * registers and loads the AutoReturn setting, and falls back to the server time when no date was
 * given. createGUI then sets the window title, builds the panel and loads the table for that date.
 * The refresh menu item, setDate and update commands received through sendCommand all reload the
 * table model for the current date; the print item hands the table to
 * AnwesenheitsProtokollPrintDialog.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.helpers.ConfigurableObjectEditor;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellEditor;

/**
 * Parameter: Datum (yyyyMMdd) und optional die vorausgewählte Tabellenzeile
 */
public class AnwesenheitsProtokoll extends SingletonConfigurableObject implements EVAClientGUIPlugin, EVADirectListener {

    /**
     * Client, connector and logger are only stored in init, so every other method expects init to
     * have run.
     */
    private EVAClientInterface evaClient;
    private EVAConnector connector;
    private Logger logger;

    private String parameters;
    /**
     * Either parsed from the first parameter or taken from the server time in init; later replaced
     * only through setDate.
     */
    private Date date;

    /**
     * Created in createGUI and null before that, so getPanel, the menu actions, sendCommand and
     * setDate all depend on createGUI having run.
     */
    private AnwesenheitsProtokollPanel anwesenheitsProtokollPanel;

    private String title;
    /**
     * Used both to parse the date parameter and to find the current date inside incoming update
     * commands, so both must use the same yyyyMMdd form.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    private final SimpleDateFormat humanReadableDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    /**
     * -1 means no preselected row; the value is only passed on to the first table read in
     * createGUI.
     */
    private int preSelectedTableRowModel = -1;

    /**
     * Public and wrapped in ByReference so the settings entry registered in init and the settings
     * editor work on the same value.
     */
    public final ByReference<Boolean> autoReturn = new ByReference<>(false);
    /**
     * Milliseconds of the last refresh started by sendCommand; starting at 0 lets the first
     * matching command through.
     */
    private long lastUpdateTimestamp = 0;

    public AnwesenheitsProtokoll() throws ConfigurableObjectException {
        super("AnwesenheitsProtokoll");
    }

    @Override
    public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
        this.evaClient = evaClient;
        this.connector = connector;
        this.logger = logger;
        this.parameters = parameters;

        if (this.parameters != null && !this.parameters.trim().isEmpty()) {
            // Splitting on a single space keeps empty tokens, so "<date>  3" with two spaces
            // yields an empty second token, and the row parse below fails and is only logged.
            String parameter[] = this.parameters.trim().split(" ");
            if (parameter.length >= 1) {
                try {
                    // On a parse error the date stays null and the server time fallback at the end
                    // of init applies.
                    date = dateFormatter.parse(parameter[0]);
                } catch (ParseException e) {
                    this.logger.log(Level.INFO, "Fehler beim Auslesen des Datums", e);
                }
            }
            if (parameter.length >= 2) {
                try {
                    // On a parse error the row stays -1, so the table opens without a
                    // preselection.
                    preSelectedTableRowModel = Integer.parseInt(parameter[1]);
                } catch (NumberFormatException e) {
                    this.logger.log(Level.INFO, "Fehler beim Auslesen der letzten Tabellenspalte", e);
                }
            }
        }

        // The setting is registered before readConfig is called.
        addSetting("AutoReturn", "Automatischer Rücksprung nach Patientenaufruf", autoReturn, false).setMnemonicKeyCode(KeyEvent.VK_A);
        readConfig();
        
        // An exception from getServerTime here is not caught and leaves init.
        if (date == null) {
            date = this.connector.getServerTime();
        }
    }

    @Override
    public String getID() {
        return "Anwesenheitsprotokoll";
    }

    @Override
    public String getPluginName() {
        return "Anwesenheitsprotokoll";
    }

    @Override
    public boolean close(boolean autosave) {
        // Always true, so the close button in the bottom panel always closes the plugin.
        return true;
    }

    @Override
    public void cleanup() {
        // not needed
    }

    /**
     * Only the settings are persisted; a write failure is logged and not passed on.
     */
    @Override
    public void save() {
        try {
            writeConfig();
        } catch (ConfigurableObjectException e) {
            logger.log(Level.WARNING, "Fehler beim Speichern der Einstellungen", e);
        }
    }

    @Override
    public JPanel getPanel() {
        return anwesenheitsProtokollPanel;
    }

    @Override
    public JMenu[] getMenu() {
        // Each call builds new menu items and listeners.
        LinkedList<JMenu> menu = new LinkedList<>();

        JMenuItem einstellungenItem = new JMenuItem("Einstellungen", Icons.getImageIcon("16", "actions", "configure"));
        einstellungenItem.setMnemonic(KeyEvent.VK_E);
        einstellungenItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The dialog uses the clicked item's own icon and text as its icon and title;
                    // the settings are written once the dialog returns.
                    ConfigurableObjectEditor.showDialog(getPanel(), AnwesenheitsProtokoll.this, (ImageIcon) ((JMenuItem) e.getSource()).getIcon(), ((JMenuItem) e.getSource()).getText(), evaClient.getFontSizeFactor(), evaClient.getLogger());

                    writeConfig();
                } catch (ConfigurableObjectException e1) {
                    logger.log(Level.WARNING, "Fehler beim Speichern der Einstellungen", e1);
                }
            }
        });

        JMenu anwesenheitsprotokollItem = new JMenu("Anwesenheitsprotokoll");
        anwesenheitsprotokollItem.setMnemonic(KeyEvent.VK_P);

        JMenuItem refreshItem = new JMenuItem("Aktualisieren", Icons.getImageIcon("16", "status", "task-recurring"));
        refreshItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        refreshItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                /**
                 * Trigger update of cache for reading all entries for this date
                 */
                anwesenheitsProtokollPanel.getTableModel().read(date, null, -1);
            }
        });

        JMenuItem printItem = new JMenuItem("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
        printItem.setMnemonic(KeyEvent.VK_D);
        printItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Event.CTRL_MASK));
        printItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new print dialog is built on every click, using the date shown at that moment.
                new AnwesenheitsProtokollPrintDialog(evaClient, logger, anwesenheitsProtokollPanel).showDialog(anwesenheitsProtokollPanel.getTable(), anwesenheitsProtokollPanel.getTableModel(), date);
            }
        });

        anwesenheitsprotokollItem.add(einstellungenItem);
        anwesenheitsprotokollItem.add(new JSeparator());
        anwesenheitsprotokollItem.add(refreshItem);
        anwesenheitsprotokollItem.add(new JSeparator());
        anwesenheitsprotokollItem.add(printItem);

        menu.add(anwesenheitsprotokollItem);

        return menu.toArray(JMenu[]::new);
    }

    @Override
    public JPanel getBottomPanel() {
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        JButton btnSchliessen = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
        btnSchliessen.setMnemonic(KeyEvent.VK_C);
        btnSchliessen.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // close(false) always returns true, so this check always passes.
                if (close(false)) {
                    evaClient.closeActivePlugin();
                }
            }
        });

        bottomPanel.add(btnSchliessen);

        return bottomPanel;
    }

    @Override
    public void createGUI() throws Exception {
        setTitle();

        // The panel gets the date once here; later date changes reach the table model through
        // setDate.
        anwesenheitsProtokollPanel = new AnwesenheitsProtokollPanel(this, evaClient, connector, logger, date);

        /**
         * Read table with pre-selected row
         */
        anwesenheitsProtokollPanel.getTableModel().read(date, anwesenheitsProtokollPanel.getTable(), preSelectedTableRowModel);
    }

    @Override
    public void postShow() {
        // Runs after the plugin is shown, so the table can take keyboard focus.
        anwesenheitsProtokollPanel.getTable().requestFocusInWindow();
    }

    @Override
    public boolean isPatientRelated() {
        return false;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isDialog() {
        return false;
    }

    @Override
    public JDialog getDialog() {
        return null;
    }

    public void showMessage(String message) {
        // not needed
    }

    public void informAboutShutdown() {
        // not needed
    }

    /**
     * Reloads the table when another client reports a change for the shown date. All four
     * conditions must hold: more than 500 ms since the last refresh, one of the space-framed
     * update keywords (checked case-insensitively), the current date as yyyyMMdd in the command,
     * and a non-empty random ID of this client that does not appear in the command. For example,
     * with lastUpdateTimestamp at 10000 a matching command at 10300 is dropped and one at 10501
     * reloads.
     */
    public void sendCommand(String command) {
        long currentTimestamp = System.currentTimeMillis();

        if (currentTimestamp > lastUpdateTimestamp + 500
                && (command.toLowerCase().contains(" raum update ") || command.toLowerCase().contains(" wz update ") || command.toLowerCase().contains(" anwproto update "))
                && command.contains(dateFormatter.format(date))
                && !evaClient.getEvaRandomID().isEmpty() && !command.contains(evaClient.getEvaRandomID())) {
            // The timestamp moves only when a reload really happens, so dropped commands do not
            // extend the 500 ms window.
            lastUpdateTimestamp = currentTimestamp;

            /**
             * Trigger update of cache for reading all entries for this date
             */
            anwesenheitsProtokollPanel.getTableModel().read(date, null, -1);
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;

        setTitle();

        // An open edit in the String editor is discarded before the rows of the new date are read.
        TableCellEditor cellEditor = anwesenheitsProtokollPanel.getTable().getDefaultEditor(String.class);
        if (cellEditor != null) {
            cellEditor.cancelCellEditing();
        }

        anwesenheitsProtokollPanel.getTableModel().read(date, null, -1);
    }

    public void setTitle() {
        // Local time is used only if the server time cannot be fetched.
        Date today = new Date(System.currentTimeMillis());
        try {
            today = connector.getServerTime();
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.WARNING, "Fehler beim Beziehen der Server-Zeit", e);
        }

        // Compares the dd.MM.yyyy strings, so only the calendar day counts. For today the title
        // carries the time of this call, e.g. "Anwesenheitsprotokoll von heute 14:05 Uhr"; for any
        // other day it carries the date.
        if (!humanReadableDateFormatter.format(today).equals(humanReadableDateFormatter.format(date))) {
            title = evaClient.getTitleString(isPatientRelated(), getPluginName() + " vom " + humanReadableDateFormatter.format(date));
        } else {
            title = evaClient.getTitleString(isPatientRelated(), getPluginName() + " von heute " + timeFormatter.format(today) + " Uhr");
        }

        // Called after title is set, so getTitle already returns the new text.
        evaClient.setTitle();
    }
}
