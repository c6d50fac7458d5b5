/*
 * Builds the attendance-log screen: a sortable JXTable backed by AnwesenheitsProtokollTableModel,
 * with a date chooser and a history list on the right. The constructor reads column width,
 * visibility and position and the horizontal-scrollbar flag from a per-user Preferences node. The
 * propertyChange and columnMoved listeners write those settings back under keys of the form
 * identifier-propertyName. Selecting a row fills the history list, turning room ids into names
 * through the connector and a local cache. Enter, a double-click or the context menu open the
 * patient in the terminal through switchToPatient. Removing an entry writes a DELETEDBY marker on
 * the server, drops the row from the model and broadcasts an update command to other clients.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateSelectionEvent;
import com.jidesoft.combobox.DateSelectionListener;
import com.jidesoft.combobox.DateSelectionModel;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.navigation.NavigationList;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokollTableModel.Spalten;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The panel is its own listener for column property changes, row selection, mouse events and
 * column moves, so the constructor registers it on protocolTable, on its selection and column
 * models, and on each column.
 */
public class AnwesenheitsProtokollPanel extends JPanel implements PropertyChangeListener, ListSelectionListener, MouseListener, TableColumnModelListener {

    private final JPanel eastPanel = new JPanel();
    private final JPanel raumListePanel = new JPanel();
    private final JLabel tableLabel = new JLabel();
    private final JLabel raumListeLabel = new JLabel();
    private final JXTable protocolTable;
    private final AnwesenheitsProtokollTableModel tableModel;
    private final AnwesenheitsProtokoll anwesenheitsProtokoll;
    /**
     * History list for the selected entry: one string per room change, rebuilt completely in
     * valueChanged.
     */
    private final NavigationList raumListe = new NavigationList();
    /**
     * Cache from room or waiting-room id to display name, filled lazily by
     * getWartezimmerOderRaumName. An id found under neither node is stored with a null value, so
     * it is not queried again.
     */
    private final TreeMap<String,String> wartezimmerUndRaumNamen = new TreeMap<String, String>();
    private final EVAClientInterface evaClient;
    private final EVAConnector connector;
    private final Logger logger;
    /**
     * Namespace passed to every connector call in this class; read once from the client during
     * construction.
     */
    private final String tvUCI;
    /**
     * Eight-digit year-month-day form, used in server commands and in the auto-return command.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Weekday and month names depend on the default locale; this form is used only in the table
     * heading.
     */
    private final SimpleDateFormat longDateFormatter = new SimpleDateFormat("EEEE, d. MMMM yyyy");
    /**
     * One node per user, so every panel instance reads and overwrites the same table settings.
     */
    private final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/AnwesenheitsProtokoll");

    /**
     * The date only preselects the chooser. tableModel and its listener are created before
     * protocolTable, but the listener reads protocolTable only when it fires later, after the
     * table exists.
     */
    public AnwesenheitsProtokollPanel(final AnwesenheitsProtokoll anwesenheitsProtokoll, EVAClientInterface evaClient, EVAConnector connector, final Logger logger, Date date) {

        this.anwesenheitsProtokoll = anwesenheitsProtokoll;
        this.evaClient = evaClient;
        this.connector = connector;
        this.logger = logger;
        this.tvUCI = evaClient.getTvUCI();

        // Erzeuge die JList rechts daneben für Zeitverlauf
        raumListe.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        raumListe.setExpandedTip(false);
        // A fixed prototype lets the list size its cells from this one string instead of measuring
        // every entry.
        raumListe.setPrototypeCellValue("00:00 Uhr: Wartezimmer @@@@@");
        raumListe.setCellRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // The renderer can be called with index -1, for example for the prototype value;
                // those cells keep the default colours.
                if (index > -1 && value != null) {
                    // Stripes by row parity: index 0 is white, index 3 is light grey.
                    setBackground(rowColors[index % 2]);
                    setForeground(Color.BLACK);
                    setToolTipText(value.toString());
                }

                return this;
            }
            private final Color[] rowColors = {
                    Color.WHITE,
                    new Color(242, 242, 242)
            };

        });

        // Erzeuge das Table-Model
        tableModel = new AnwesenheitsProtokollTableModel(this.evaClient, this.connector, this.logger);
        // Runs after every model change. It updates the heading with the count, refreshes the
        // window title and restores the selection.
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                int count = tableModel.getRowCount();
                // Examples: a count of 0 gives "Keine Einträge", 1 gives "1 Eintrag", 3 gives "3
                // Einträge".
                tableLabel.setText("Anwesenheitsprotokoll vom " + longDateFormatter.format(anwesenheitsProtokoll.getDate()) + ": " + (count == 0 ? "Keine " : count) + (count == 1 ? " Eintrag" : " Eintr\u00e4ge"));
                anwesenheitsProtokoll.setTitle();

                // The view row is captured now and reapplied through invokeLater, so it lands
                // after the table has finished handling the same event.
                final int selectedRow = protocolTable.getSelectedRow();

                // Selektion nach dem Neuladen später wiederherstellen
                if (selectedRow > -1) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // The model may have shrunk during the reload. If the old row is 5 and
                            // only 4 rows remain, no selection is set.
                            if (selectedRow > -1 && selectedRow < tableModel.getRowCount()) {
                                protocolTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                            }
                        }
                    });
                }
            }
        });

        // Erzeuge die JTable
        protocolTable = new JXTable(tableModel);
        // Gives the name column an initial width wide enough for a typical full name.
        protocolTable.getColumnExt(1).setPrototypeValue("Nachname Titel, Vorname");

        // Lade Spaltenbreiten, Position und Sichtbarkeit aus den Preferences
        LinkedList<TableColumnExt> tableColumnExts = new LinkedList<TableColumnExt>();
        for (int i = 0; i < protocolTable.getColumnCount(); i++) {
            TableColumnExt tableColumnExt = protocolTable.getColumnExt(i);

            // Erzeuge die Liste mit allen Table-Spalten
            tableColumnExts.add(tableColumnExt);
        }
        for (TableColumnExt tableColumnExt : tableColumnExts) {
            // The key is "<identifier>-preferredWidth". With no stored value the column keeps its
            // default width.
            String preferredWidthString = getProperty("preferredWidth", tableColumnExt.getIdentifier().toString(), null);
            if (preferredWidthString != null) {
                tableColumnExt.setPreferredWidth(Integer.parseInt(preferredWidthString));
            }
        }
        // Loops over model indices and converts each one to its current view index, because moves
        // made in earlier iterations shift view positions.
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            int columnIndexView = protocolTable.convertColumnIndexToView(i); // Spalten-Nummer in der View suchen
            TableColumnExt tableColumnExt = protocolTable.getColumnExt(columnIndexView);

            // Nicht sortierbar
            if (i == tableModel.getSpaltenNummer(Spalten.KommWarteZeit) || i == tableModel.getSpaltenNummer(Spalten.TerminWarteZeit)) {
                tableColumnExt.setSortable(false);
            }

            // Bestimmte Spalten standardmäßig ausgeblendet
            String defaultValue = "true";
            // Birth date and title start hidden; a stored "visible" value overrides this default
            // in either direction.
            if (i == tableModel.getSpaltenNummer(Spalten.PatientenGeburtsdatum) || i == tableModel.getSpaltenNummer(Spalten.PatientenTitel)) {
                defaultValue = "false";
            }
            String visibleString = getProperty("visible", tableColumnExt.getIdentifier().toString(), defaultValue);
            if (visibleString != null) {
                tableColumnExt.setVisible(Boolean.parseBoolean(visibleString));
            }

            // Lade column-position aus den Preferences
            String columnPositionString = getProperty("columnPosition", tableModel.getColumnName(i), null);
            if (columnPositionString != null) {
                try {
                    // Nur gültige Positionen übernehmen
                    int columnPositionInteger = Integer.parseInt(columnPositionString);
                    // Values outside 0 to column count minus one are ignored; the stored -1 of a
                    // hidden column is one of them. Hidden columns are not moved. For example, a
                    // stored 2 with 8 visible columns moves this column to view index 2.
                    if (columnPositionInteger > -1 && columnPositionInteger < protocolTable.getColumnCount() && tableColumnExt.isVisible()) {
                        protocolTable.getColumnModel().moveColumn(columnIndexView, columnPositionInteger);
                    }
                } catch (RuntimeException e) {
                    logger.log(Level.INFO, "Fehler beim Laden der Tabellen-Einstellung columnPosition", e);
                }
            }

            // Prüfe, ob die aktuelle Spalte die Anlass-Spalte ist und ersetze den Cell-Editor
            if (i == tableModel.getSpaltenNummer(Spalten.Anlass)) {
                Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED.darker(), 2), BorderFactory.createEmptyBorder(0, 2, 0, 2));
                JTextField anlassTextField = new JTextField();
                anlassTextField.setBorder(border);
                tableColumnExt.setCellEditor(new DefaultCellEditor(anlassTextField));
            }
        }
        // Listeners are attached only after all stored settings are applied. Restoring widths and
        // visibility therefore does not write the same values straight back.
        for (TableColumnExt tableColumnExt : tableColumnExts) {
            tableColumnExt.addPropertyChangeListener(this);
        }

        // Catches horizontalScrollEnabled, which the column control can toggle, so propertyChange
        // can store it.
        protocolTable.addPropertyChangeListener(this);

        // CellRenderer setzen
        protocolTable.setDefaultRenderer(Long.class, tableModel);

        // Abwechselnd eingefärbte Reihen
        protocolTable.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});

        // ColumnControl (zum Anzeigen/Verstecken von Spalten) aktivieren
        protocolTable.setColumnControlVisible(true);

        // Erlaube nur Einfach-Selektion von Zeilen
        protocolTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row selection drives the history list through valueChanged.
        protocolTable.getSelectionModel().addListSelectionListener(this);
        protocolTable.addMouseListener(this);
        protocolTable.setShowHorizontalLines(false);

        // Sortierreihenfolge: aufsteigend, absteigend, unsortiert
        protocolTable.setSortOrderCycle(new SortOrder[]{SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED});

        protocolTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    int row = protocolTable.getSelectedRow();

                    // Patient aufrufen, wenn Zeile selektiert ist
                    if (row > -1) {
                        // Sorting reorders view rows, so the view index is mapped to a model index
                        // before the entry is read.
                        row = protocolTable.convertRowIndexToModel(row);
                        if (row > -1 && tableModel.getEintrag(row) != null) {
                            switchToPatient(tableModel.getEintrag(row).getPatientID());
                        }
                    }
                }
            }
        });

        // Listener, um kompletten Spaltensatz der Table-Columns in den Preferences zu speichern
        protocolTable.getColumnModel().addColumnModelListener(this);

        // Tastenkombinationen abfangen
        Misc.patchFocusTraversalKeys(protocolTable);

        // Die Tabellen-Zeilen werden in einem JScrollPane dargestellt
        JScrollPane tableScroll = new JScrollPane(protocolTable);
        Icons.setComponentSizeVariant(tableScroll.getVerticalScrollBar());
        Icons.setComponentSizeVariant(tableScroll.getHorizontalScrollBar());

        // Leiste für horizontales Scrollen standardmäßig ausblenden (über die Preferences konfigurierbar)
        String showScrollbar = getProperty(null, "showHorizontalScrollBar", "false");
        if (showScrollbar != null) {
            protocolTable.setHorizontalScrollEnabled(Boolean.parseBoolean(showScrollbar));
        }

        // Setze Label oberhalb der Tabellen-Zeilen
        tableLabel.setText("Anwesenheitsprotokoll");
        tableLabel.setDisplayedMnemonic(KeyEvent.VK_A);
        tableLabel.setIcon(Icons.getImageIcon("16", "status", "user-away"));
        tableLabel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
        tableLabel.setLabelFor(protocolTable);

        // Label oberhalb der rechten Liste für zeitlichen Verlauf
        raumListeLabel.setText("Zeitlicher Verlauf");
        raumListeLabel.setDisplayedMnemonic(KeyEvent.VK_V);
        raumListeLabel.setIcon(Icons.getImageIcon("16", "status", "user-away-extended"));
        raumListeLabel.setBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 2, 1), BorderFactory.createEmptyBorder(3, 5, 3, 5)));
        raumListeLabel.setLabelFor(raumListe);

        // The server time sets the chooser's upper bound. If the call fails, the local clock set
        // just above is used.
        Date today = new Date();
        try {
            today = connector.getServerTime();
        } catch (RemoteException | MumpsExecuteException e1) {
            logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Uhrzeit!", e1);
        }

        // Today's date moved to the first day of 1980, at the current time of day: the earliest
        // selectable date.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, 1980);
        minDate.set(Calendar.DAY_OF_YEAR, minDate.getActualMinimum(Calendar.DAY_OF_YEAR));

        Calendar maxDate = Calendar.getInstance();
        maxDate.setTime(today);

        DefaultDateModel dateModel = new DefaultDateModel();
        DateChooserPanel dateChooserPanel = new DateChooserPanel(dateModel);
        final DateSelectionModel dateSelectionModel = dateChooserPanel.getSelectionModel();
        dateModel.setMinDate(minDate);
        dateModel.setMaxDate(maxDate);
        // Preselects the date passed to the constructor; this happens before the selection
        // listener below is attached.
        dateChooserPanel.setSelectedDate(date);
        dateChooserPanel.setBackground(Color.WHITE);
        dateChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
        dateChooserPanel.setShowNoneButton(false);
        dateChooserPanel.setShowWeekNumbers(false);
        // Each pick hands the chosen date to anwesenheitsProtokoll.setDate.
        dateSelectionModel.addDateSelectionListener(new DateSelectionListener() {

            @Override
            public void valueChanged(DateSelectionEvent e) {
                anwesenheitsProtokoll.setDate(dateSelectionModel.getSelectedDate());
            }
        });

        // Panel, welches JList und dazugehöriges Label zusammenhalten soll
        raumListePanel.setLayout(new BorderLayout());
        raumListePanel.add(raumListeLabel, java.awt.BorderLayout.NORTH);
        raumListePanel.add(new JScrollPane(raumListe), java.awt.BorderLayout.CENTER);

        // Panel rechts, enthält den Datumsselektor und die Liste mit dem zeitlichen Verlauf
        eastPanel.setLayout(new BorderLayout());
        eastPanel.add(dateChooserPanel, java.awt.BorderLayout.NORTH);
        eastPanel.add(raumListePanel, java.awt.BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(tableLabel, java.awt.BorderLayout.NORTH);
        add(tableScroll, java.awt.BorderLayout.CENTER);
        add(eastPanel, java.awt.BorderLayout.EAST);
    }

    public JXTable getTable() {
        return protocolTable;
    }

    public AnwesenheitsProtokollTableModel getTableModel() {
        return tableModel;
    }

    /**
     * Checks the WZ node first, then RAUM, and prefixes the stored value with "Wartezimmer " or
     * "Raum ". It returns null only for ids found under neither node. Connector exceptions
     * propagate before anything is cached, so a later call retries the lookup.
     */
    private String getWartezimmerOderRaumName(String id) throws RemoteException, MumpsExecuteException {
        if (!wartezimmerUndRaumNamen.containsKey(id)) {
            if (connector.existsNode(tvUCI, "^TMPRM(\"WZ\",\"" + id + "\")")) {
                String[] subindizes = new String[]{"WZ", id};
                // Reads the subtree under the two subscripts; the empty subscript path below then
                // takes the value of that node itself.
                Globals globals = connector.getGlobals(tvUCI, "TMPRM", 0, subindizes);
                wartezimmerUndRaumNamen.put(id, "Wartezimmer " + globals.getValueFromSubindizes(new String[0]));
            } else if (connector.existsNode(tvUCI, "^TMPRM(\"RAUM\",\"" + id + "\")")) {
                String[] subindizes = new String[]{"RAUM", id};
                Globals globals = connector.getGlobals(tvUCI, "TMPRM", 0, subindizes);
                wartezimmerUndRaumNamen.put(id, "Raum " + globals.getValueFromSubindizes(new String[0]));
            } else {
                wartezimmerUndRaumNamen.put(id, null);
            }
        }
        String wartezimmerOderRaumName = wartezimmerUndRaumNamen.get(id);
        if (wartezimmerOderRaumName != null && !wartezimmerOderRaumName.trim().isEmpty()) {
            return wartezimmerOderRaumName;
        }
        return null;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {

        // Tue nichts, falls noch ein weiterer Event nachkommt
        if (e.getValueIsAdjusting()) {
            return;
        }

        if (e.getSource().equals(protocolTable.getSelectionModel())) {

            // Aktualisiere das rechte Panel (JList der Räume)
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            ProtokollEintrag protokollEintrag = null;

            // With no selected row protokollEintrag stays null, and the list is set to empty,
            // which clears the right panel.
            if (protocolTable.getSelectedRow() > -1) {
                int selectedRowModel = protocolTable.convertRowIndexToModel(protocolTable.getSelectedRow());
                protokollEintrag = tableModel.getEintrag(selectedRowModel);
            }

            LinkedList<String> raeume = new LinkedList<String>();

            // Einträge erzeugen, falls Zeile in der Tabelle selektiert und ProtokollEintrag gefunden wurde
            if (protokollEintrag != null) {
                for (Map.Entry<Date, String> entry : protokollEintrag.getHistorie().entrySet()) {
                    String name = null;
                    try {
                        // A failed lookup is logged and the entry falls back to the raw id, so one
                        // server error does not empty the list.
                        name = getWartezimmerOderRaumName(entry.getValue());
                    } catch (RemoteException | MumpsExecuteException e1) {
                        logger.log(Level.WARNING, "Fehler beim Auslesen des Wartezimmer- bzw. Raum-Namens", e1);
                    }
                    String uhrZeit = sdf.format(entry.getKey());
                    if (name != null) {
                        // Example: "08:15 Uhr: Raum Labor (12)" when the name is known, otherwise
                        // "08:15 Uhr: 12".
                        raeume.add(uhrZeit + " Uhr: " + name + " (" + entry.getValue() + ")");
                    } else {
                        raeume.add(uhrZeit + " Uhr: " + entry.getValue());
                    }
                }
                // Removed entries end with one extra line showing the deletion time.
                if (protokollEintrag.getLoeschZeit() != null) {
                    raeume.add(sdf.format(protokollEintrag.getLoeschZeit()) + " Uhr: Entfernt");
                }
            }

            raumListe.setListData(raeume.toArray(new String[0]));
        }
    }

    /**
     * Sends "P <id>" to the terminal. With auto-return enabled it adds "K F" and an ANWPROTO
     * command carrying the compact date and the model index of the currently selected row, so the
     * terminal can come back to this log.
     */
    private void switchToPatient(long patientID) {
        List<String> befehle = new ArrayList<>();
        befehle.add("P " + patientID);

        // Falls Auto-Return aktiviert, einen Sprung zurück ins Anwesenheitsprotokoll einbauen
        if (anwesenheitsProtokoll.autoReturn.value) {
            befehle.add("K F");
            befehle.add("ANWPROTO " + dateFormatter.format(anwesenheitsProtokoll.getDate()) + " " + protocolTable.convertRowIndexToModel(protocolTable.getSelectedRow()));
        }

        // Cleared only after executeInTerminal returns normally; any caught failure leaves it true
        // and shows the dialog after logging.
        boolean showError = true;
        try {
            evaClient.executeInTerminal(evaClient.getUCI(), true, befehle.toArray(new String[0]));
            showError = false;
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.SEVERE, "Fehler beim Patientenaufruf", e);
        }

        if (showError) {
            OkDialog.getInstance(evaClient).showDialog(this, null, 2, anwesenheitsProtokoll.getPluginName(), "Patientenaufruf", "Fehler beim Patientenaufruf (==> P " + patientID + ")");
        }
    }

    /**
     * Stores three settings: column visibility, column width, and the table's horizontal-scroll
     * flag. For example, hiding a column whose identifier is "Titel" stores "false" under
     * "Titel-visible".
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        if (!evt.getSource().equals(protocolTable) && evt.getPropertyName().equals("visible") && evt.getSource() instanceof TableColumnExt) {
            TableColumnExt tableColumnExt = (TableColumnExt) evt.getSource();
            setProperty(evt.getPropertyName(), tableColumnExt.getIdentifier().toString(), evt.getNewValue());
        } else if (source.equals(protocolTable) && "horizontalScrollEnabled".equals(propertyName)) {
            setProperty(null, "showHorizontalScrollBar", newValue);
        } else if (evt.getPropertyName().equals("preferredWidth") && source instanceof TableColumnExt) {
            TableColumnExt tableColumnExt = (TableColumnExt) source;
            setProperty(propertyName, tableColumnExt.getIdentifier().toString(), newValue);
        }
    }

    /**
     * Builds the key the same way getProperty does, so settings round-trip. A null value makes
     * toString throw a NullPointerException, which is caught here and logged.
     */
    private void setProperty(String propertyName, String property, Object value) {
        String key = property + (propertyName != null ? "-" + propertyName : "");
        try {
            preferences.put(key, value.toString());
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Fehler beim Speichern der Tabellen-Einstellung " + key + " -> " + value, e);
        }
    }

    /**
     * Falls back to defaultValue both when the key is absent and when reading the node throws.
     */
    private String getProperty(String propertyName, String property, String defaultValue) {
        String key = property + (propertyName != null ? "-" + propertyName : "");
        try {
            return preferences.get(key, defaultValue);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Fehler beim Laden der Tabellen-Einstellung " + key, e);
        }
        return defaultValue;
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    /**
     * A left double-click opens the patient, except in the Anlass column, whose cells are edited
     * in place.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        // Rufe Patient auf, falls Klick innerhalb einer Zeile erfolgt
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            int row = protocolTable.rowAtPoint(e.getPoint());
            int column = protocolTable.columnAtPoint(e.getPoint());

            // A click beside the last row or column gives -1 and is ignored.
            if (row > -1 && column > -1) {
                row = protocolTable.convertRowIndexToModel(row);
                column = protocolTable.convertColumnIndexToModel(column);

                if (row != -1 && tableModel.getEintrag(row) != null && column != tableModel.getSpaltenNummer(Spalten.Anlass)) {
                    switchToPatient(tableModel.getEintrag(row).getPatientID());
                }
            }
        }
    }

    /**
     * A right-click first selects the row under the pointer, so the menu and any later
     * switchToPatient call work on that row.
     */
    @Override
    public void mouseReleased(MouseEvent e) {

        // Rechtsklick-Menü anzeigen, falls gewünscht
        if (e.getButton() == MouseEvent.BUTTON3) {
            int row = protocolTable.rowAtPoint(e.getPoint());

            if (row > -1) {
                protocolTable.getSelectionModel().setSelectionInterval(row, row);

                // The model index is captured once and used later by the menu actions, even if the
                // table is re-sorted while the menu is open.
                final int selectedRow = protocolTable.convertRowIndexToModel(protocolTable.getSelectedRow());
                final ProtokollEintrag eintrag = selectedRow >= 0 ? tableModel.getEintrag(selectedRow) : null;

                if (eintrag == null) {
                    return;
                }

                JPopupMenu menu = new JPopupMenu();

                // A disabled item serves as the menu's heading.
                JMenuItem item = new JMenuItem("Patient");
                item.setEnabled(false);
                menu.add(item);

                menu.addSeparator();

                JMenuItem item2 = new JMenuItem("Entfernen", Icons.getImageIcon("16", "actions", "edit-delete"));
                item2.setMnemonic(KeyEvent.VK_E);
                item2.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Sets the DELETEDBY node of this entry to the client's EIO value. The
                        // node is addressed by the compact form of the entry's arrival time and
                        // the entry id.
                        String cmd = "S ^ANWPROTO(\"" + dateFormatter.format(eintrag.getKommZeit()) + "\",";
                        cmd += eintrag.getId() + ",\"DELETEDBY\")=\"" + evaClient.getEIO() + "\"";

                        try {
                            connector.executeCommand(tvUCI, cmd);
                            // The row is removed locally only after the server command succeeded;
                            // on failure the table stays unchanged.
                            tableModel.deleteRow(selectedRow);
                            // Notifies every listener that matches "EVAClient.*" with the
                            // displayed date and this client's random id.
                            connector.sendCommandToListener("EVAClient.*", "EVACLIENT ANWPROTO UPDATE " + dateFormatter.format(anwesenheitsProtokoll.getDate()) + " " + evaClient.getEvaRandomID());
                        } catch (RemoteException | MumpsExecuteException e1) {
                            logger.log(Level.WARNING, "Fehler beim L\u00f6schen des Protokoll-Eintrags", e1);
                        }
                    }
                });
                menu.add(item2);

                JMenuItem item4 = new JMenuItem("Aufrufen", Icons.getImageIcon("16", "places", "user-identity"));
                item4.setMnemonic(KeyEvent.VK_A);
                item4.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        switchToPatient(eintrag.getPatientID());
                    }
                });
                menu.add(item4);

                JMenuItem item6 = new JMenuItem("Aufrufen & Entfernen", Icons.getImageIcon("16", "actions", "list-remove-user"));
                item6.setMnemonic(KeyEvent.VK_U);
                item6.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String cmd = "S ^ANWPROTO(\"" + dateFormatter.format(eintrag.getKommZeit()) + "\",";
                        cmd += eintrag.getId() + ",\"DELETEDBY\")=\"" + evaClient.getEIO() + "\"";

                        try {
                            connector.executeCommand(tvUCI, cmd);
                            // Opens the patient before the row is removed; if the server command
                            // throws, neither step runs.
                            switchToPatient(eintrag.getPatientID());
                            tableModel.deleteRow(selectedRow);
                            connector.sendCommandToListener("EVAClient.*", "EVACLIENT ANWPROTO UPDATE " + dateFormatter.format(anwesenheitsProtokoll.getDate()) + " " + evaClient.getEvaRandomID());
                        } catch (RemoteException | MumpsExecuteException e1) {
                            logger.log(Level.WARNING, "Fehler beim L\u00f6schen des Protokoll-Eintrags", e1);
                        }
                    }
                });
                menu.add(item6);

                // The menu opens at the click position, relative to the table.
                menu.show(protocolTable, e.getPoint().x, e.getPoint().y);
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
    }

    /**
     * Stores the view position of every model column after each real move. Hidden columns store
     * -1, which the constructor skips on load.
     */
    @Override
    public void columnMoved(TableColumnModelEvent e) {
        int viewFromIndex = e.getFromIndex();
        int viewToIndex = e.getToIndex();

        // Nur bei tatsächlicher Verschiebung alle Spalten-Positionen speichern
        if (viewFromIndex != viewToIndex) {
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                setProperty("columnPosition", tableModel.getColumnName(i), protocolTable.convertColumnIndexToView(i));
            }
        }
    }
}
