/*
 * A modal Swing dialog that looks up patients through the EVA connector and returns the one the
 * user picks. showDialog selects a search option, fills in the search text, may start a search at
 * once, and then blocks in setVisible until exit disposes the dialog. Each search runs in a
 * PatientSearchThread worker, which fetches patient IDs, loads each patient and streams it into
 * the table model; its done step then restores the search button and the ESC binding and reports
 * the count. The chosen search option reaches the connector only as a number of leading spaces on
 * the search string. Preferences keep the last option, the window size and the table's column
 * layout and sort order.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.ColumnCellStyleProvider;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;

public class PatientSearchDialog extends javax.swing.JDialog {

    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final Logger logger;

    /**
     * Session identifier handed unchanged to every connector call, both for the ID search and for
     * loading each patient.
     */
    private final String uci;

    /**
     * All components, actions and listeners are built here, so showDialog can be called right
     * after construction.
     */
    public PatientSearchDialog(final EVAClientInterface evaClient, final String uci) {
        this.evaClient = evaClient;
        this.uci = uci;
        logger = evaClient.getLogger();
        evaConnector = evaClient.getEVAConnector();
        initComponents();
    }

    /**
     * The search string must not be null, because isEmpty is called on it. The string reaches
     * searchPatient without a prefix, so any leading spaces it already has pick the search type in
     * the same way as the prefix built by searchAction. Because the dialog is modal, setVisible
     * returns only after exit has disposed it, and by then selectedPatient holds the result.
     */
    public EVAPatient showDialog(Component parent, final EVAPatient evaPatient, final String patientSearchString, final SearchOption searchOption) {
        this.evaPatient = evaPatient;
        // uebergebene Suchoption auswaehlen
        selectSearchOption(searchOption);
        // uebergebenen Suchbegriff eintragen
        patientSearchField.setText(patientSearchString);
        // wenn der Suchbegriff nicht leer ist, gleich Suche triggern
        if (!patientSearchString.isEmpty()) {
            // Suche nach Patienten anhand des uebergebenen Strings ohne Zusatzinformationen
            searchPatient(uci, patientSearchString);
        }
        // wenn kein expliziter Parent-Frame uebergeben wurde, das Hauptfenster von evaClient benutzen
        if (parent == null) {
            parent = evaClient.getMainFrame();
        }
        // zentriert zum Parent-Frame
        setLocationRelativeTo(parent);
        // anzeigen
        setVisible(true);
        // gewaehlter Patient
        return selectedPatient;
    }

    /**
     * A null option makes selectSearchOption clear the combo box (index -1). The option stored in
     * the preferences is then applied by the task that loadPreferences queued.
     */
    public EVAPatient showDialog(Component parent, final EVAPatient evaPatient, final String patientSearchString) {
        return showDialog(parent, evaPatient, patientSearchString, null);
    }

    /**
     * Keys used under this node are last_search_option, size, table_columns and table_sort.
     */
    private final Preferences myPrefs = Preferences.userRoot().node("de/dalredor/EVAClient/Patientensuche");
    /**
     * evaPatient is the patient the caller passed in, and cancel or escape paths exit with it.
     * selectedPatient follows the table selection and is what showDialog returns.
     */
    private EVAPatient evaPatient, selectedPatient;
    private PatientTableModel patientTableModel;
    private PatientTable patientTable;
    private JProgressBar progressMatchedPatients;
    private PatientSearchThread patientSearcher;
    private JPanel searchBarPanel;
    private JComboBox<SearchOption> searchOptionComboBox;
    private LabeledTextField patientSearchField;
    private JButton patientSearchButton;
    private Action exitAction, cancelAction, searchAction;
    private WindowListener windowEventListener;
    private KeyListener keyEventListener;
    /**
     * Set only in windowClosing, so a search is not started while the dialog is going away.
     */
    private boolean dialogIsClosing;
    /**
     * Holds the constants in declaration order, which is also the order they were added to the
     * combo box, so indexOf gives the combo index. indexOf(null) gives -1.
     */
    private ArrayList<SearchOption> searchOptionsList;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        progressMatchedPatients = new JProgressBar();
        patientTableModel = new PatientTableModel();
        patientTable = new PatientTable();
        // Bound to ESC whenever no search is running. Exiting with the original evaPatient skips
        // the password check in exit and hands back the caller's own patient.
        exitAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit(evaPatient);
            }
        };
        // While a search runs, this action replaces exitAction on ESC and sits on the search
        // button.
        cancelAction = new AbstractAction() {
            {
                putValue(SHORT_DESCRIPTION, "Suche abbrechen (ESC)");
                putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "process-stop"));
                putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("16", "actions", "process-stop"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelPatientSearcher();
            }
        };
        // Maps the selected option to a count of leading spaces, because the search string is the
        // only thing passed to the connector. For example, FIRST_NAME with "Anna" becomes " Anna",
        // and PHONE with "0211/123-45 67" becomes four spaces followed by "02111234567". BIRTHDATE
        // and SCHEIN both use two spaces, so the prefix does not tell them apart.
        searchAction = new AbstractAction() {
            {
                putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
                putValue(SHORT_DESCRIPTION, "Suche starten (Alt+U)");
                putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "go-next-view"));
                putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("16", "actions", "go-next-view"));
            }

            @Override
            public void actionPerformed(ActionEvent evt) {
                if (dialogIsClosing) {
                    return;
                }
                int spacesCount;
                // Trimmed here for the emptiness check and for most options. NAME below goes back
                // to the raw text.
                String patientSearchText = patientSearchField.getText().trim();
                // es muss ein Suchbegriff eingegeben worden sein und die Combobox muss eine Option ausgewaehlt haben
                if (patientSearchText.isEmpty() || searchOptionComboBox.getSelectedIndex() == -1) {
                    return;
                }
                // Fallauswahl
                switch ((SearchOption) searchOptionComboBox.getSelectedItem()) {
                    case NAME:
                        spacesCount = 0;
                        // keine Manipulation des Suchbegriffs bei Nachnamen
                        patientSearchText = patientSearchField.getText();
                        break;
                    case FIRST_NAME:
                        spacesCount = 1;
                        break;
                    case BIRTHDATE:
                    case SCHEIN:
                        spacesCount = 2;
                        break;
                    case INSURANCE_ID:
                        spacesCount = 3;
                        break;
                    case PHONE:
                        spacesCount = 4;
                        // jegliche Schraegstriche, Trennstriche oder Leerzeichen in der eingegebenen Telefonnummer entfernen
                        patientSearchText = patientSearchText.replaceAll("[/\\- ]", "");
                        break;
                    case EMAIL:
                        spacesCount = 5;
                        break;
                    default:
                        return;
                }
                // Suche nach Patienten anhand des uebergebenen Strings und der Option
                searchPatient(uci, StringUtils.repeat(" ", spacesCount) + patientSearchText);
            }
        };
        // The first addItem on an empty combo box selects that item, so NAME is selected until
        // showDialog changes the selection.
        searchOptionComboBox = new JComboBox<>();
        // alle Werte der Enumeration zur ComboBox hinzufuegen
        Arrays.stream(SearchOption.values()).forEach(searchOption -> searchOptionComboBox.addItem(searchOption));
        // ItemListener fuer die Kombobox definieren
        searchOptionComboBox.addItemListener(e -> {
            // TextField leeren
            patientSearchField.setText("");
            // Focus auf das Suchfeld setzen
            patientSearchField.getTextField().requestFocusInWindow();
            /*
            Wenn unser Suchfeld nicht leer ist und wir im Dropdown eine neue Suchoption waehlen,
            dann wird eine Suche ausgeloest!
             */
            if (e.getStateChange() == ItemEvent.SELECTED && !patientSearchField.getText().trim().isEmpty()) {
                searchAction.actionPerformed(null);
            }
        });
        // Shows each option's HTML text and icon instead of the enum name. As a side effect,
        // rendering the currently selected item copies that option's hint into the search field,
        // so the hint follows the selection whenever the combo box repaints.
        searchOptionComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value != null) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    SearchOption searchOption = (SearchOption) value;
                    label.setText(searchOption.getText());
                    label.setIcon(searchOption.getIcon());
                    label.setSize(searchOptionComboBox.getSize());
                    // wenn gerade die Combobox auf den gerenderten Enum-Wert gesetzt ist
                    if (searchOption.equals(searchOptionComboBox.getSelectedItem())) {
                        // Hinweis-Text entsprechend anpassen
                        patientSearchField.setHintText(searchOption.getHintText());
                    }
                    return label;
                } else {
                    // A null value, as when the selection index is -1, is drawn as an empty label.
                    return new JLabel();
                }
            }
        });

        searchOptionsList = new ArrayList<>(Arrays.asList(SearchOption.values()));

        // Alt plus the underlined letter of an option's label selects that option. The listener is
        // attached to the table, the combo box and the text field, so the shortcuts work from any
        // of them.
        keyEventListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.isAltDown()) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_N:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.NAME));
                            break;
                        case KeyEvent.VK_V:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.FIRST_NAME));
                            break;
                        case KeyEvent.VK_S:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.SCHEIN));
                            break;
                        case KeyEvent.VK_E:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.INSURANCE_ID));
                            break;
                        case KeyEvent.VK_G:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.BIRTHDATE));
                            break;
                        case KeyEvent.VK_T:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.PHONE));
                            break;
                        case KeyEvent.VK_M:
                            searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.EMAIL));
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        patientTable.addKeyListener(keyEventListener);
        searchOptionComboBox.addKeyListener(keyEventListener);
        // Because of DO_NOTHING_ON_CLOSE, closing the window only ends the dialog through this
        // listener and exit.
        windowEventListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dialogIsClosing = true;
                exit(evaPatient);
            }
        };
        // Must exist before patientSearchField, whose createButton override returns it.
        // searchPatient and done swap its action between searchAction and cancelAction.
        patientSearchButton = new JButton();
        patientSearchButton.setAction(searchAction);
        patientSearchButton.setBorder(null);
        patientSearchField = new LabeledTextField() {
            @Override
            public AbstractButton createButton() {
                return patientSearchButton;
            }
        };
        patientSearchField.setBackground(Color.WHITE);
        patientSearchField.setIcon(Icons.getImageIcon("16", "medical", "Search"));
        patientSearchField.setLabelText("Patientensuche: ");
        patientSearchField.getLabel().setDisplayedMnemonic('p');
        patientSearchField.getLabel().setLabelFor(patientSearchField.getTextField());
        patientSearchField.setShowHintTextWhenFocused(true);
        // Pressing Enter in a JTextField fires its action, so Enter starts a search.
        patientSearchField.getTextField().setAction(searchAction);
        patientSearchField.getTextField().setBackground(Color.WHITE);
        patientSearchField.getTextField().setSelectedTextColor(Color.WHITE);
        patientSearchField.getTextField().addKeyListener(keyEventListener);
        patientSearchField.getTextField().addKeyListener(keyEventListener);
        // The monospaced font is two points larger than the text field's default font.
        Font fontMono = evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, patientSearchField.getTextField().getFont().getSize() + 2);
        patientSearchField.getTextField().setFont(fontMono);
        patientSearchField.getTextField().setForeground(Color.BLUE.darker());
        searchBarPanel = new JPanel(new GridBagLayout());
        // Platzierung und Insets der Combobox
        GridBagConstraints gbc = Misc.createGBC(0, 0, 1, new Insets(0, 0, (int) evaClient.getFontSizeFactor(), (int) (5 * evaClient.getFontSizeFactor())));
        gbc.fill = GridBagConstraints.VERTICAL;
        searchBarPanel.add(searchOptionComboBox, gbc);
        gbc = Misc.createGBC(1, 0, GridBagConstraints.RELATIVE);
        gbc.weightx = 1.0;
        searchBarPanel.add(patientSearchField, gbc);
        JScrollPane patientScroll = new JScrollPane();
        patientScroll.getViewport().setOpaque(true);
        patientScroll.getViewport().setBackground(Color.WHITE);
        patientScroll.setViewportView(patientTable);

        /*
        Komponenten im Fenster anordnen
         */
        this.add(searchBarPanel, BorderLayout.NORTH);
        this.add(patientScroll, BorderLayout.CENTER);
        this.add(progressMatchedPatients, BorderLayout.SOUTH);

        /*
        Fenster konfigurieren
         */
        setTitle(evaClient.getTitleString(false, "Patientensuche"));
        setMinimumSize(new Dimension(640, 480));
        setModal(true);
        setIconImages(evaClient.getIconImages());
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The "ESC" entry in the action map is swapped between exitAction and cancelAction by
        // searchPatient and done. The key mapping itself stays fixed.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", exitAction);

        // Hotkey, um geschwind in der Textbox zu sein. ( STRG + E )
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK), "CTRL+E");
        rootPane.getActionMap().put("CTRL+E", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                patientSearchField.getTextField().requestFocusInWindow();
            }
        });

        // pack runs before loadPreferences so that a saved size overrides the packed size. The
        // window listener is added only after the layout is done.
        pack();
        addWindowListener(windowEventListener);
        loadPreferences();
    }

    /**
     * An option missing from searchOptionsList, including null, gives index -1 and clears the
     * selection.
     */
    private void selectSearchOption(SearchOption searchOption) {
        searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(searchOption));
        patientSearchField.getTextField().requestFocusInWindow();
    }

    /**
     * The password dialog is shown only for a patient other than the caller's original, and only
     * when that patient has a password. If the user fails it, or the password lookup throws, the
     * method returns and the dialog stays open. After a successful check, selectedPatient is set
     * before dispose so showDialog returns it, and the window listener is removed before dispose
     * so closing cannot run this method again. A double click with nothing selected passes null,
     * which skips the check and returns null.
     */
    private void exit(EVAPatient patient) {
        try {
            // wenn der Benutzer einen Patient gewaehlt hat & dieser Patient hat ein Passwort gesetzt
            if (patient != null && patient != evaPatient && !patient.getPassword().isEmpty() &&
                    // und der Benutzer das passende Passwort im PasswordDialog eingibt, wird weiter unten der Schliessen-Befehl ausgefuehrt. Ansonsten verhindern wir das Schliessen des Dialoges und der Benutzer kann erneut versuchen einen geschuetzten Patient zu waehlen oder das Fenster schliessen
                    !new PasswordDialog(evaClient).showDialog(PatientSearchDialog.this, null, patient.getPassword().toCharArray(), "Patientensuche", "Der Zugriff auf den Patient ist mit einem Passwort geschützt.", patient.toString())) {
                return;
            }
        } catch (RemoteException | MumpsExecuteException e) {
            logger.log(Level.WARNING, e.getLocalizedMessage(), e);
            return;
        }
        selectedPatient = patient;
        removeWindowListener(windowEventListener);
        cancelPatientSearcher();
        dispose();
        // The stored size has the form "width;height", for example "800;600", which
        // loadPreferences parses back.
        savePreferences();
    }

    private void loadPreferences() {
        // zuletzt gewaehlte Option abholen, ansonsten Nachname als Standard
        SearchOption searchOption = SearchOption.NAME;
        String lastSearchOption = myPrefs.get("last_search_option", "");
        if (!lastSearchOption.isEmpty()) {
            for (SearchOption searchOptionIterator : SearchOption.values()) {
                if (searchOptionIterator.name().equals(lastSearchOption)) {
                    searchOption = searchOptionIterator;
                    break;
                }
            }
        }
        final SearchOption fSearchOption = searchOption;
        // Deferred so it runs after showDialog's selectSearchOption. The stored option only fills
        // in when the caller passed no option and the combo box is still empty.
        SwingUtilities.invokeLater(() -> {
            // Default-Wert bzw. abgespeicherten Wert aus den Preferences setzen, wenn showDialog keine Suchoption vorgegeben hat
            if (searchOptionComboBox.getSelectedIndex() == -1) {
                selectSearchOption(fSearchOption);
            }
        });

        String size = myPrefs.get("size", "");
        if (!size.isEmpty()) {
            String[] values = size.split(";");
            // Only two runs of digits are accepted. "800;600" gives 800 by 600, while "800x600" or
            // "-1;600" is ignored and the packed size stays.
            if (values.length == 2 && values[0].matches("\\d+") && values[1].matches("\\d+")) {
                setSize(new Dimension(Integer.parseInt(values[0]), Integer.parseInt(values[1])));
            }
        }
    }

    private void savePreferences() {
        // The enum constant name is stored, so renaming a constant makes loadPreferences fall back
        // to NAME.
        myPrefs.put("last_search_option", ((SearchOption) searchOptionComboBox.getSelectedItem()).name());
        myPrefs.put("size", getWidth() + ";" + getHeight());
        myPrefs.put("table_columns", TableUtils.getTablePreferenceByName(patientTable));
        myPrefs.put("table_sort", TableUtils.getSortableTablePreference(patientTable));
    }

    /**
     * Double quotes are removed before the search, so "Meier" in quotes becomes Meier, with any
     * leading option spaces kept. The input field is disabled and the button and ESC switch to
     * cancelling, so no second search can start until done restores them. The table is cleared
     * first, so rows from a previous search do not mix in.
     */
    private void searchPatient(String uci, String searchString) {
        searchString = searchString.replaceAll("\"", "");
        rootPane.getActionMap().put("ESC", cancelAction);
        patientTableModel.clear();
        patientSearchField.setEnabled(false);
        patientSearchButton.setAction(cancelAction);
        patientSearchButton.requestFocusInWindow();
        patientSearchButton.setToolTipText("Suche abbrechen (ESC)");
        patientSearcher = new PatientSearchThread(uci, searchString);
        progressMatchedPatients.setStringPainted(true);
        progressMatchedPatients.setIndeterminate(true);
        progressMatchedPatients.setString("Patienten werden gesucht ...");
        patientSearcher.execute();
    }

    /**
     * cancel(true) interrupts the background thread, and done still runs on the event thread with
     * the worker marked as cancelled. Dropping the reference makes a repeated call a no-op.
     */
    private void cancelPatientSearcher() {
        if (patientSearcher == null) {
            return;
        }
        if (!patientSearcher.isDone()) {
            patientSearcher.cancel(true);
        }
        patientSearcher = null;
    }

    /**
     * Constructed in initComponents right after patientTableModel is created, which it needs as
     * its model. myPrefs is a field initializer, so it is already set when this runs.
     */
    private class PatientTable extends NavigationSortableTable {
        public PatientTable() {
            setModel(patientTableModel);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    // getSelectedRow is a view index, and getActualRowAt maps it through the
                    // sorting wrapper to the row in patientTableModel, so sorting does not change
                    // which patient is picked.
                    int selectedRow = PatientTable.this.getSelectedRow();
                    int selectedRowModel = TableModelWrapperUtils.getActualRowAt(patientTable.getModel(), selectedRow);
                    selectedPatient = patientTableModel.getPatientAt(selectedRowModel);
                }
            });
            // Enter is consumed so JTable's default Enter handling does not move the selection to
            // the next row. Escape here calls exit directly with the original patient, not through
            // the swapped ESC binding.
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        if (selectedPatient != null) {
                            exit(selectedPatient);
                        }
                        e.consume();
                    }
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        exit(evaPatient);
                    }
                }
            });
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // By the time of the second press, the first press has already updated
                    // selectedPatient through the selection listener.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        exit(selectedPatient);
                    }
                }
            });
            setCellStyleProvider(new ColumnCellStyleProvider(patientTableModel));
            setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
            setFillsViewportWithStripe(true);
            setShowSortOrderNumber(false);
            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setFillsBottom(true);
            setFillsRight(true);
            setFillsSelection(false);
            setAutoResizeMode(256);
            setColumnResizable(false);
            setColumnAutoResizable(true);
            setOptimized(true);
            setMultiColumnSortable(true);

            // Suche in diesen Spalten
            int[] searchColumnIndices = new int[]{
                    patientTableModel.findColumn("Name"),
                    patientTableModel.findColumn("Vorname"),
                    patientTableModel.findColumn("Geburtsdatum")
            };
            final TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
            tableSearchable.setSearchColumnIndices(searchColumnIndices);
            tableSearchable.setFromStart(false);
            tableSearchable.setForeground(Color.BLUE);
            // The quick-search popup closes after 5000 ms without typing.
            tableSearchable.setPopupTimeout(5000);
            tableSearchable.setPopupLocation(SwingConstants.BOTTOM);
            new TableShrinkSearchableSupport(tableSearchable);

            getTableHeader().setReorderingAllowed(true);
            getTableHeader().setResizingAllowed(true);

            TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
            // install the auto resize and TableColumnChooser menus
            installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
            installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());

            // On Linux the header gets a scaled height of 32 and a white background.
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                getTableHeader().setPreferredSize(new Dimension(1000, Icons.getScaledSizeInt(32)));
                getTableHeader().setBackground(Color.WHITE);
            }

            setColumnSelectionAllowed(false);
            // Each row is five pixels taller than the font's line height.
            setRowHeight(getFontMetrics(getFont()).getHeight() + 5);

            // Without a saved layout, columns get default widths: the width of '@' is used for
            // text columns and the width of '0' for digit columns. For example, if '@' is 10 px
            // wide, column 0 gets 140 px. Columns 6 and 7 start hidden. With a saved layout, the
            // saved sort order is also restored.
            if (myPrefs.get("table_columns", "").isEmpty()) {
                int cw1 = getFontMetrics(getFont()).charWidth('@');
                int cw2 = getFontMetrics(getFont()).charWidth('0');
                getColumnModel().getColumn(0).setPreferredWidth(cw1 * 14);
                getColumnModel().getColumn(1).setPreferredWidth(cw1 * 6);
                getColumnModel().getColumn(2).setPreferredWidth(cw1 * 12);
                getColumnModel().getColumn(4).setPreferredWidth(cw1 * 7);
                getColumnModel().getColumn(8).setPreferredWidth(cw2 * 10);
                getColumnModel().getColumn(9).setPreferredWidth(cw1 * 12);
                getColumnModel().getColumn(10).setPreferredWidth(cw1 * 9);
                getColumnModel().getColumn(11).setPreferredWidth(cw2 * 18);
                getColumnModel().getColumn(12).setPreferredWidth(cw1 * 14);
                TableUtils.autoResizeColumn(this, 3, true);
                TableUtils.autoResizeColumn(this, 5, true);
                TableUtils.autoResizeColumn(this, 6, true);
                TableUtils.autoResizeColumn(this, 7, true);
                TableColumnChooser.hideColumns(this, new int[]{6, 7});
            } else {
                TableUtils.setTablePreferenceByName(this, myPrefs.get("table_columns", ""), true, false);
                TableUtils.setSortableTablePreference(this, myPrefs.get("table_sort", ""));
            }
            // setze scrollable Viewport
            int w = 0;
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
                w += getColumnModel().getColumn(i).getPreferredWidth();
            }
            setPreferredScrollableViewportSize(new Dimension(w + TableUtils.getAutoResizeExtraWidth() + getColumnCount() * getColumnModel().getColumnMargin(), 480));
            Misc.patchFocusTraversalKeys(this);
        }
    }

    /**
     * The Integer result is the number of patients loaded. Intermediate EVAPatient values are
     * published to the table as they arrive.
     */
    private class PatientSearchThread extends SwingWorker<Integer, EVAPatient> {
        private final String uci;
        private final String searchString;

        public PatientSearchThread(String uci, String searchString) {
            this.uci = uci;
            this.searchString = searchString;
        }

        @Override
        protected Integer doInBackground() throws Exception {
            // Suchbegriffe der Form "0" oder "0 ..." sollen nicht verarbeitet werden!
            if (searchString.matches("0( .*)?")) {
                return 0;
            }
            int found = 0;
            // Suche iterativ nach Patienten
            List<String> patIdList = evaConnector.searchPatient(uci, searchString, 500);
            for (String patId : patIdList) {
                // After cancellation the loop keeps going but skips every ID, so no more patients
                // are loaded or published. Blank IDs are skipped as well.
                if (isCancelled() || patId.trim().isEmpty()) {
                    continue;
                }
                try {
                    // A non-numeric ID is logged and skipped. Other exceptions from the connector
                    // end the worker and show up in done as an ExecutionException.
                    EVAPatient patient = evaConnector.getEVAPatient(uci, Long.parseLong(patId));
                    // trage die wichtigsten Daten in diesen Patienten ein
                    patient.prefetchImportantDataFields();
                    // Published patients are delivered in batches to process on the event thread.
                    publish(patient);
                    found++;
                } catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Patientensuche gab ungültige Patienten-ID \"" + patId + "\" zurück", e);
                }
            }
            return found;
        }

        @Override
        protected void process(List<EVAPatient> patientList) {
            for (EVAPatient patient : patientList) {
                if (!isCancelled()) {
                    patientTableModel.addPatient(patient);
                }
            }
        }

        @Override
        protected void done() {
            String txt = null;
            int count = 0;
            try {
                count = get();
            } catch (CancellationException | InterruptedException ignored) {
            } catch (ExecutionException e) {
                logger.log(Level.WARNING, e.getLocalizedMessage(), e);
                txt = "Fehler bei der Verarbeitung der Suchanfrage";
            }
            if (txt == null) {
                txt = "Die Suche ";
                // The count includes only IDs that loaded without a parse error, so skipped IDs
                // can keep it below 500 even when the cap was reached.
                if (count == 500) {
                    // es wurden 500 Patienten gefunden, evtl. gibt es weitere
                    txt += "wurde nach " + count + " gefundenen Patienten unterbrochen.";
                } else {
                    if (isCancelled()) {
                        txt += "wurde abgebrochen";
                    } else {
                        txt += "ist abgeschlossen";
                    }
                    txt += ". Es wurde";
                    if (count != 1) {
                        txt += "n";
                    }
                    txt += " " + (count == 0 ? "keine" : count) + " Patient";
                    if (count != 1) {
                        txt += "en";
                    }
                    txt += " gefunden.";
                }
            }
            progressMatchedPatients.setString(txt);
            progressMatchedPatients.setIndeterminate(false);
            // These three lines undo what searchPatient changed, so the next search or ESC behaves
            // as it did before.
            patientSearchField.setEnabled(true);
            patientSearchButton.setAction(searchAction);
            rootPane.getActionMap().put("ESC", exitAction);
            // With no hits, focus goes back to the field for new input. With hits, focus goes to
            // the table. With exactly one hit, selecting row 0 fires the selection listener, so
            // selectedPatient is set and Enter picks that patient at once.
            if (count == 0) {
                patientSearchField.getTextField().requestFocusInWindow();
            }
            if (count > 0) {
                patientTable.requestFocusInWindow();
            }
            if (count == 1) {
                patientTable.setRowSelectionInterval(0, 0);
            }
        }
    }

    /**
     * Declaration order sets the order in the combo box and the indexes in searchOptionsList. The
     * underlined letter in each HTML text matches its Alt shortcut in keyEventListener. The hint
     * text is shown in the empty search field.
     */
    public enum SearchOption {

        NAME("<html><u>N</u>ame</html>", "[Nachname] [Vorname]", Icons.getSmallImageIcon("actions", "edit-find-user")),
        FIRST_NAME("<html><u>V</u>orname</html>", "[Vorname]", Icons.getSmallImageIcon("places", "user-identity")),
        BIRTHDATE("<html><u>G</u>eburtstag</html>", "[Geburtstag]", Icons.getSmallImageIcon("actions", "view-calendar-birthday")),
        SCHEIN("<html><u>S</u>chein</html>", "[Schein]", Icons.getSmallImageIcon("medical", "Appointments")),
        PHONE("<html><u>T</u>elefon</html>", "[Telefonnummer]", Icons.getSmallImageIcon("devices", "phone")),
        INSURANCE_ID("<html>V<u>e</u>rsichertennr.</html>", "[Versichertennummer]", Icons.getSmallImageIcon("medical", "Account")),
        EMAIL("<html>E-<u>M</u>ail</html>", "[E-Mail-Adresse]", Icons.getSmallImageIcon("actions", "mail-mark-unread"));

        private final String text, hintText;
        private final ImageIcon icon;

        SearchOption(String text, String hintText, ImageIcon icon) {
            this.text = text;
            this.hintText = hintText;
            this.icon = icon;
        }

        public String getText() {
            return text;
        }

        public String getHintText() {
            return hintText;
        }

        public ImageIcon getIcon() {
            return icon;
        }
    }
}
