/*
 * Shows waiting rooms and treatment rooms of a waiting-room list in a vertical split pane, under a
 * header with a server clock, a collective-call selector and a date spinner. The constructor
 * derives the date range from the server time and may restore a cached date from a server global.
 * It then starts a one-second timer that refreshes the clock. organizeLayout fills both grids and
 * places the divider, whose moves are stored in user preferences per key. cleanup stops the timer,
 * and removeNotify writes the chosen date back to the server when caching is on.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideButton;

import de.dalredor.EVAClient.helpers.AbstractTerminActions;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to its own split pane for divider moves (PropertyChangeListener) and to the
 * collective-call combobox (ActionListener).
 */
public class WartezimmerListePanel extends JPanel implements PropertyChangeListener, ActionListener {

    private final WartezimmerListe wartezimmerListe;
    private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private final JPanel wartezimmerPanel = new JPanel();
    private final JPanel raumPanel = new JPanel();
    /**
     * Refreshes serverzeitLabel every second until cleanup stops it.
     */
    private final Timer timer;
    private final TitledBorder wartezimmerTitledBorder;
    private final TitledBorder raeumeTitledBorder;
    private JLabel serverzeitLabel;
    private final JComboBox<String> sammelaufrufCombobox;
    private final DateSpinner dateSpinner;
    /**
     * Cleared while callSammelaufruf runs, so a nested action event from the combobox during that
     * call is ignored instead of calling again.
     */
    private boolean sammelaufrufComboboxActionEnabled = true;
    /**
     * Holds the mapped value (not the displayed key) of the chosen collective call; while empty,
     * divider moves are not stored.
     */
    private String lastSelectedSammelaufruf = "";
    /**
     * Fallback divider location when no preference is stored for the current key.
     */
    private final int splitPosition;
    private static final String prefsNode = "/de/dalredor/EVAClient/WartezimmerListe/WartezimmerListe";
    private final Preferences prefs = Preferences.userRoot().node(prefsNode);
    /**
     * Set only when the server reports a positive cache duration; removeNotify then writes the
     * date back.
     */
    private boolean cacheSelectedDate;

    public WartezimmerListePanel(final WartezimmerListe wartezimmerListe, final int maxTablesPerRowWartezimmer, final int maxTablesPerRowRaeume, final int splitPosition, final String preSelectedSammelAufruf) throws RemoteException, MumpsExecuteException {

        super();
        this.wartezimmerListe = wartezimmerListe;
        this.splitPosition = splitPosition;
        // Combobox items are the map's keys in its iteration order; the selected key maps to the
        // value passed to callSammelaufruf.
        this.sammelaufrufCombobox = new JComboBox<>(this.wartezimmerListe.getAlleSammelaufrufe().keySet().toArray(String[]::new));
        if (preSelectedSammelAufruf != null && !preSelectedSammelAufruf.isEmpty()) {
            lastSelectedSammelaufruf = this.wartezimmerListe.getAlleSammelaufrufe().get(preSelectedSammelAufruf);
            // Selected before the action listener is added, so the preselection does not trigger
            // callSammelaufruf here.
            sammelaufrufCombobox.setSelectedItem(preSelectedSammelAufruf);
        }
        sammelaufrufCombobox.setRenderer(new CommonExComboBoxRenderer());
        sammelaufrufCombobox.addActionListener(this);
        DefaultDateModel dateModel = new DefaultDateModel();
        // Lower bound: the first day of 1980, set to 23:59:59 in the model's calendar.
        final Calendar selectedDate = dateModel.createCalendarInstance();
        selectedDate.set(Calendar.YEAR, 1980);
        selectedDate.set(Calendar.DAY_OF_YEAR, selectedDate.getActualMinimum(Calendar.DAY_OF_YEAR));
        selectedDate.set(Calendar.HOUR_OF_DAY, 23);
        selectedDate.set(Calendar.MINUTE, 59);
        selectedDate.set(Calendar.SECOND, 59);
        selectedDate.set(Calendar.MILLISECOND, 59);
        dateModel.setMinDate(selectedDate);
        // The same calendar is moved to the server's current day at 12:00, which becomes the upper
        // bound and the default selection.
        selectedDate.setTime(this.wartezimmerListe.getConnector().getServerTime());
        selectedDate.set(Calendar.HOUR_OF_DAY, 12);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.set(Calendar.MILLISECOND, 0);
        dateModel.setMaxDate(selectedDate);
        // The spinner model mirrors the date model's bounds, so typing or arrow keys cannot leave
        // the range.
        final SpinnerDateModel spinnerDateModel = new SpinnerDateModel();
        spinnerDateModel.setStart(dateModel.getMinDate().getTime());
        spinnerDateModel.setEnd(dateModel.getMaxDate().getTime());
        spinnerDateModel.setValue(selectedDate.getTime());
        try {
            // Reads the cache duration in minutes from the server, keyed by the getEIO value.
            final String cacheTimeMinutes = wartezimmerListe.getConnector().executeCommand(wartezimmerListe.getEvaClient().getTmUCI(), "W $G(^TMPRM(\"PRM\",\"CACHE_DATE\"," + wartezimmerListe.getEvaClient().getEIO() + "))");
            // Only a positive integer without a leading zero enables caching; empty, "0" or
            // non-numeric text leaves it off.
            if (cacheTimeMinutes.matches("[1-9]\\d*")) {
                cacheSelectedDate = true;
                final String timestamp = wartezimmerListe.getConnector().executeCommand(wartezimmerListe.getEvaClient().getTmUCI(), "W $G(^TMPRM(\"PRM\",\"CACHE_DATE\"," + wartezimmerListe.getEvaClient().getEIO() + ",\"TIMESTAMP\"))");
                // The stored timestamp is epoch milliseconds; e.g. saved at 10:00 with a duration
                // of 30, the date is restored only if the client clock is before 10:30.
                if (timestamp.matches("\\d+")) {
                    final LocalDateTime timestampDateTime = LocalDateTime.ofInstant(new Date(Long.parseLong(timestamp)).toInstant(), ZoneId.systemDefault());
                    if (timestampDateTime.plusMinutes(Integer.parseInt(cacheTimeMinutes)).isAfter(LocalDateTime.now())) {
                        final String dateString = wartezimmerListe.getConnector().executeCommand(wartezimmerListe.getEvaClient().getTmUCI(), "W $G(^TMPRM(\"PRM\",\"CACHE_DATE\"," + wartezimmerListe.getEvaClient().getEIO() + ",\"DATE\"))");
                        if (dateString.matches("\\d+")) {
                            selectedDate.setTime(new Date(Long.parseLong(dateString)));
                            spinnerDateModel.setValue(selectedDate.getTime());
                            // Pushed to the list directly because the spinner's change listener is
                            // not attached yet.
                            wartezimmerListe.setSelectedDate(selectedDate.getTime());
                        }
                    }
                }
            }
        } catch (MumpsExecuteException | RemoteException ex) {
            // Failures are only logged; the date stays at noon of the server day, while
            // cacheSelectedDate may already be true.
            wartezimmerListe.getEvaClient().getLogger().log(Level.WARNING, "Zwischengespeichertes Wartezimmerdatum konnte nicht abgerufen werden", ex);
        }
        // Created with the chosen date; the model is then replaced so the spinner uses the bounded
        // spinnerDateModel.
        dateSpinner = new DateSpinner("EEE dd.MM.yyyy", selectedDate.getTime());
        dateSpinner.setFont(wartezimmerListe.getEvaClient().getPlainMonospacedFont().deriveFont(Font.PLAIN, dateSpinner.getFont().getSize()));
        dateSpinner.setLenient(true);
        dateSpinner.setModel(spinnerDateModel);
        // Every spinner change, including one from the chooser dialog, forwards the new date to
        // the list.
        dateSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                final Date date = (Date) WartezimmerListePanel.this.dateSpinner.getValue();
                WartezimmerListePanel.this.wartezimmerListe.setSelectedDate(date);
            }
        });
        final JideButton selectDateButton = new JideButton();
        selectDateButton.setHideActionText(true);
        selectDateButton.setMnemonic(KeyEvent.CHAR_UNDEFINED);
        selectDateButton.setButtonStyle(JideButton.TOOLBOX_STYLE);
        selectDateButton.setOpaque(true);
        // Opens a modal calendar chooser and copies its selection into the spinner.
        selectDateButton.setAction(new AbstractTerminActions.AbstractSelectDateAction(true) {
            {
                setEnabled(true);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Shares dateModel, so the chooser has the same minimum and maximum as the
                // spinner.
                final DateChooserPanel dateChooserPanel = new DateChooserPanel(dateModel);
                dateChooserPanel.setSelectedDate((Date) WartezimmerListePanel.this.dateSpinner.getValue());
                dateChooserPanel.setBackground(Color.WHITE);
                dateChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
                dateChooserPanel.setShowNoneButton(false);
                final JDialog dialog = new JDialog(WartezimmerListePanel.this.wartezimmerListe.getDialog(), "Wartezimmerliste - Datum wählen", true);
                dialog.add(dateChooserPanel);
                dialog.pack();
                dialog.setLocationRelativeTo(selectDateButton);
                // Escape closes the dialog without picking a day; the chooser still holds the date
                // set just before opening.
                dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
                dialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
                    @Override
                    public void actionPerformed(final ActionEvent evt) {
                        dialog.dispose();
                    }
                });
                // Picking a day changes the item state and closes the dialog at once.
                dateChooserPanel.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        dialog.dispose();
                    }
                });
                // Blocks until the modal dialog is closed; only then is the chooser's date written
                // to the spinner model, whose change listener updates the list.
                dialog.setVisible(true);
                spinnerDateModel.setValue(dateChooserPanel.getSelectedCalendar().getTime());
            }
        });
        final JPanel headPanel = new JPanel(new BorderLayout());
        final JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        // The selector is shown only when there is more than one collective call; with one or none
        // only the date controls appear.
        if (wartezimmerListe.getAlleSammelaufrufe().size() > 1) {
            final JLabel sammelAufrufLabel = new JLabel("Sammelaufrufe:");
            sammelAufrufLabel.setDisplayedMnemonic(KeyEvent.VK_M);
            sammelAufrufLabel.setLabelFor(sammelaufrufCombobox);
            eastPanel.add(sammelAufrufLabel);
            eastPanel.add(sammelaufrufCombobox);
        }
        eastPanel.add(dateSpinner);
        eastPanel.add(selectDateButton);
        headPanel.add(eastPanel, BorderLayout.EAST);
        serverzeitLabel = new JLabel("");
        serverzeitLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        headPanel.add(serverzeitLabel, BorderLayout.WEST);
        splitPane.setTopComponent(wartezimmerPanel);
        splitPane.setBottomComponent(raumPanel);
        // Divider moves arrive in propertyChange, where they are stored per key.
        splitPane.addPropertyChangeListener(this);
        wartezimmerTitledBorder = new TitledBorder("Wartezimmer");
        raeumeTitledBorder = new TitledBorder("Räume");
        final SimpleDateFormat serverTimeFormat = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm");
        // Runs on the event thread and asks the server for its time each tick; the format is
        // minute-precise, so the label text changes only about once a minute.
        timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String newTitle = "Serverzeit: ";
                try {
                    newTitle += serverTimeFormat.format(WartezimmerListePanel.this.wartezimmerListe.getConnector().getServerTime()) + " Uhr";
                } catch (final RemoteException | MumpsExecuteException e1) {
                    WartezimmerListePanel.this.wartezimmerListe.getLogger().log(Level.WARNING, "Fehler beim Beziehen der Serverzeit!", e1);
                    newTitle += "Unbekannt!";
                }
                final String oldTitle = WartezimmerListePanel.this.serverzeitLabel.getText();
                // Skips relayout and repaint when the text is unchanged, which is most ticks.
                if (!newTitle.equals(oldTitle)) {
                    WartezimmerListePanel.this.serverzeitLabel.setText(newTitle);
                    WartezimmerListePanel.this.serverzeitLabel.invalidate();
                    WartezimmerListePanel.this.serverzeitLabel.repaint();
                }
            }
        });
        // Runs the listener once with a null event, which it does not read, so the label is filled
        // before the first tick.
        for (ActionListener actionListener : timer.getActionListeners()) {
            actionListener.actionPerformed(null);
        }
        timer.start();
        setLayout(new BorderLayout(0, 0));
        add(headPanel, BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Returns the live divider location, not the splitPosition given to the constructor.
     */
    public int getSplitPosition() {
        return splitPane.getDividerLocation();
    }

    /**
     * Rebuilds both grids from the list's current entries; removeAll first so repeated calls do
     * not add components twice. Both maximums must be positive when a group has at least as many
     * entries, because they are used as divisors.
     */
    public void organizeLayout(final int maxTablesPerRowWartezimmer, final int maxTablesPerRowRaeume) {
        wartezimmerPanel.removeAll();
        raumPanel.removeAll();
        int rows, cols;
        final int anzahlWz = wartezimmerListe.getAllWartezimmer().size();
        final int anzahlRa = wartezimmerListe.getAllRaeume().size();
        if (maxTablesPerRowWartezimmer > anzahlWz) {
            rows = 1;
        } else {
            // Rows are the count divided by the maximum, rounded up: 7 rooms with at most 3 per
            // row give 7/3 = 2, and 2*3 < 7 raises it to 3.
            rows = anzahlWz / maxTablesPerRowWartezimmer;
            if (rows * maxTablesPerRowWartezimmer < anzahlWz) {
                rows++;
            }
        }
        // For 7 entries in 3 rows this is round(2.33) = 2; with no entries rows is 1 and cols 0.
        cols = Math.round(anzahlWz / (1f * rows));
        wartezimmerPanel.setLayout(new GridLayout(rows, cols));
        for (Wartezimmer wz : wartezimmerListe.getAllWartezimmer()) {
            wartezimmerPanel.add(wz);
        }
        // The titled border appears only when the group has entries.
        wartezimmerPanel.setBorder(anzahlWz > 0 ? wartezimmerTitledBorder : null);
        if (maxTablesPerRowRaeume > anzahlRa) {
            rows = 1;
        } else {
            rows = anzahlRa / maxTablesPerRowRaeume;
            if (rows * maxTablesPerRowRaeume < anzahlRa) {
                rows++;
            }
        }
        cols = Math.round(anzahlRa / (1f * rows));
        raumPanel.setLayout(new GridLayout(rows, cols));
        for (Wartezimmer wz : wartezimmerListe.getAllRaeume()) {
            raumPanel.add(wz);
        }
        raumPanel.setBorder(anzahlRa > 0 ? raeumeTitledBorder : null);
        // Key is "divider_location_" plus the lower-cased getTvUCI value and the lower-cased
        // collective call; -1 means nothing stored.
        int dividerLocation = prefs.getInt("divider_location_" + wartezimmerListe.getEvaClient().getTvUCI().toLowerCase() + "_" + lastSelectedSammelaufruf.toLowerCase(), -1);
        if (dividerLocation == -1) {
            dividerLocation = splitPosition;
        }
        /**
         * Wenn nur Räume oder nur Wartezimmer da sind, den Divider komplett auf
         * die leere Tabelle verschieben
         */
        if (anzahlWz < 1 && anzahlRa > 0) {
            splitPane.setDividerLocation(0d);
        } else if (anzahlWz > 0 && anzahlRa < 1) {
            // Proportional location 1 gives all space to the waiting rooms, just as 0 above gives
            // it to the rooms; with both empty the pane is split evenly.
            splitPane.setDividerLocation(1d);
        } else if (anzahlWz < 1 && anzahlRa < 1) {
            splitPane.setDividerLocation(0.5);
        } else {
            splitPane.setDividerLocation(dividerLocation);
        }
    }

    /**
     * Must be called when the panel is discarded, since the timer otherwise keeps querying the
     * server every second.
     */
    public void cleanup() {
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Stores only integer divider locations and only when both parts of the key are non-empty,
        // so the key never has an empty part.
        if (evt.getSource().equals(splitPane)
                && evt.getPropertyName() != null
                && evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)
                && evt.getNewValue() != null
                && evt.getNewValue() instanceof Integer
                && !lastSelectedSammelaufruf.isEmpty()
                && !wartezimmerListe.getEvaClient().getTvUCI().isEmpty()) {
            final int dividerLocation = (int) evt.getNewValue();
            prefs.putInt("divider_location_" + wartezimmerListe.getEvaClient().getTvUCI().toLowerCase() + "_" + lastSelectedSammelaufruf.toLowerCase(), dividerLocation);
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        if (e.getSource().equals(sammelaufrufCombobox)) {
            if (sammelaufrufComboboxActionEnabled
                    && sammelaufrufCombobox.getSelectedIndex() >= 0) {

                // The flag is raised before the call and lowered after it, so any action event
                // fired in between is skipped.
                sammelaufrufComboboxActionEnabled = false;
                final String sa = (String) sammelaufrufCombobox.getSelectedItem();
                // Turns the displayed key into its mapped value, which is both stored for the
                // preference key and passed to callSammelaufruf.
                lastSelectedSammelaufruf = wartezimmerListe.getAlleSammelaufrufe().get(sa);
                wartezimmerListe.callSammelaufruf(lastSelectedSammelaufruf);
                sammelaufrufComboboxActionEnabled = true;
            }
        }
    }

    /**
     * Reverse lookup by value; the first matching key is selected and an unknown id leaves the
     * selection unchanged. JComboBox.setSelectedItem fires an action event, so this normally runs
     * callSammelaufruf through actionPerformed.
     */
    public void setSammelAufruf(final String id) {
        for (Map.Entry<String, String> entry : wartezimmerListe.getAlleSammelaufrufe().entrySet()) {
            if (entry.getValue().equals(id)) {
                sammelaufrufCombobox.setSelectedItem(entry.getKey());
                return;
            }
        }
    }

    /**
     * Runs when the panel leaves the component hierarchy; the date written here and the client
     * time in milliseconds are what the constructor reads back within the cache window.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if (cacheSelectedDate) {
            try {
                wartezimmerListe.getConnector().executeCommand(wartezimmerListe.getEvaClient().getTmUCI(), "S ^TMPRM(\"PRM\",\"CACHE_DATE\"," + wartezimmerListe.getEvaClient().getEIO() + ",\"DATE\")=" + ((Date) dateSpinner.getValue()).getTime() + ",^TMPRM(\"PRM\",\"CACHE_DATE\"," + wartezimmerListe.getEvaClient().getEIO() + ",\"TIMESTAMP\")=" + new Date().getTime());
            } catch (MumpsExecuteException | RemoteException ex) {
                wartezimmerListe.getEvaClient().getLogger().log(Level.WARNING, "Timestamp des zuletzt eingestellten Wartezimerdatums konnte nicht gespeichert werden", ex);
            }
        }
    }
}
