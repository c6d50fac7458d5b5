/*
 * Modal Swing dialog that adds a patient to a waiting-room list on a MUMPS server, optionally tied
 * to one of the patient's appointments on the given day. The constructor does all server reads:
 * the day's marker-0 appointments sorted by date, the waiting rooms, the treatment codes, the
 * patient, the preferred billing type, and an optional room, code or reason from the varargs.
 * initGUI must run next to build the widgets and preselect a room and the best-guess appointment.
 * Selection changes flow through valueChanged and actionPerformed into updateAnlass and
 * updateTransientEintrag, which keep a provisional WartezimmerEintrag visible in the embedded
 * Wartezimmer table. OK saves through a server routine, broadcasts update commands, marks a
 * selected appointment as attended and closes the plugin; cancel and window closing only close it.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CommonExComboBoxRenderer;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerEintrag;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerMetadata;
import de.dalredor.EVAClient.terminverwaltung.BHD;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Acts as its own listener for buttons, comboboxes, the appointment list, the window and the
 * reason field, so actionPerformed and valueChanged dispatch on the event source.
 */
public class TerminAnlegenDialog extends JDialog implements ActionListener, WindowListener,
	ListSelectionListener, DocumentListener {
    private EVAClientInterface evaClient;
    private EVAConnector connector;
    private Logger logger;
    private Date date;
    /**
     * Room currently chosen; starts as the first vararg (blank becomes null) and is replaced
     * whenever the room combobox fires with a non-null item.
     */
    private String wartezimmerID;
    /**
     * Room passed to the constructor; while non-null, picking an appointment does not move the
     * room combobox. valueChanged clears it once the not-found hint has been shown.
     */
    private String initialWartezimmerID;
    private JButton okButton;
    private JButton cancelButton;
    private JXList termineList;
    private JPanel wartezimmerListePanel;
    private Wartezimmer wartezimmer;
    private JFormattedTextField anlassField;
    private JComboBox<String> behandlungsdauerCombobox;
    private JComboBox<String> scheinArtComboBox;
    private JComboBox<WartezimmerMetadata> wartezimmerCombobox;
    /**
     * The list model reads this list live and appends a trailing 'Kein Termin' row after it.
     */
    private LinkedList<Termin> termine;
    private LinkedList<WartezimmerMetadata> alleWartezimmer;
    /**
     * Keyed by treatment code; TreeMap ordering puts the blank placeholder first in the combobox.
     */
    private TreeMap<String, BHD> bhdMap;
    private long patientID;
    /**
     * Null when 'Kein Termin' or nothing is selected; decides the plan, time and day arguments of
     * the save call.
     */
    private Termin selectedTermin;
    /**
     * Provisional entry shown in the table before saving; built lazily by updateTransientEintrag
     * and reused afterwards.
     */
    private WartezimmerEintrag listenEintrag;
    /**
     * Maps display name to the one-letter code sent to the server; chooseScheinCombobox does the
     * reverse lookup.
     */
    private HashMap<String, String> scheinArten;
    private String preferredSchein;
    private JLabel warnungLabel;
    private JLabel hinweisLabel;
    /**
     * Set only when the second vararg is a comma-prefixed known code; then it outranks the
     * appointment's own code.
     */
    private String behandlungsdauerKuerzelFromParameter = "";
    /**
     * The remaining varargs joined by spaces when they are not a code; updateAnlass prefers it
     * over the appointment's reason.
     */
    private String anlassTextFromParameter = "";
    /**
     * Node path handed to every Wartezimmer panel built here.
     */
    private static final String regNodePathName = "/de/dalredor/EVAClient/WartezimmerListe/tables/";
    /**
     * Day key used both for reading the TNR global and for the day arguments of the server
     * commands.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    private final EVAPatient patient;
    /**
     * True only when the server setting reads exactly X; stays false if that read fails.
     */
    private boolean showWartezimmerMonitorPopup = false;

    /**
     * Performs all server reads up front so initGUI only builds widgets. Varargs: index 0 is the
     * room ID; index 1 onward is either a comma-prefixed treatment code or reason text.
     */
    public TerminAnlegenDialog(final EVAClientInterface evaClient, final EVAConnector connector, final Date date,
	    final long patientID, final String... parameter) throws RemoteException, MumpsExecuteException,
	    PatientNotExistentException {
	termine = new LinkedList<Termin>();
	alleWartezimmer = new LinkedList<WartezimmerMetadata>();
	bhdMap = new TreeMap<String, BHD>();

	this.evaClient = evaClient;
	this.connector = connector;
	logger = this.evaClient.getLogger();
	this.date = date;
	if (parameter.length >= 1) {
	    wartezimmerID = parameter[0];
	    // A blank room ID is normalised to null, so later null checks mean no room was given.
	    if (wartezimmerID != null && wartezimmerID.trim().isEmpty()) {
		wartezimmerID = null;
	    }
	    initialWartezimmerID = wartezimmerID;
	}
	this.patientID = patientID;

	this.scheinArten = new HashMap<String, String>();
	this.scheinArten.put("Privat", "P");
	this.scheinArten.put("BG", "B");
	this.scheinArten.put("HzV-Patient", "H");
	this.scheinArten.put("Kasse", "K");
	// Blank entry lets the user choose no billing type; its code is the empty string.
	this.scheinArten.put("", "");
	this.preferredSchein = this.connector.executeCommand(this.evaClient.getUCI(),
		"W $$GPSCHART^UTIL2(" + this.patientID + ")");

	patient = this.connector.getEVAPatient(this.evaClient.getUCI(), this.patientID);

	// Two levels below patient ID and day: the first subscript is a time in minutes, the second
	// the appointment number.
	final Globals tnrGlobals = this.connector.getGlobals(this.evaClient.getTmUCI(), "TNR", 2,
		new String[] { Long.toString(patientID), dateFormatter.format(this.date) });
	for (final Entry<String, GlobalMap> tnrEntry : tnrGlobals.getGlobalMap().getGlobalMap().entrySet()) {
	    for (final Entry<String, GlobalMap> timeEntry : tnrEntry.getValue().getGlobalMap().entrySet()) {
		try {
		    // The outer key becomes the time of day via getDateFromMinutes and the inner key must
		    // parse as an int; a bad key throws NumberFormatException, which skips only this
		    // entry.
		    final Termin termin = new Termin(
			    Termin.getDateFromMinutes(tnrEntry.getKey(), this.date),
			    Integer.parseInt(timeEntry.getKey()),
			    timeEntry.getValue().getValue().getValue(), logger);
		    if (termin.getMarker() == 0) {
			termine.add(termin);
		    }
		} catch (final NumberFormatException e) {
		    logger.log(Level.WARNING, "Fehler beim Einlesen des Termins: " + e);
		}
	    }

	}
	// Chronological order matters: getNaehesterTermin returns the first of equally close
	// appointments, so ties go to the earlier one.
	Collections.sort(termine, new Comparator<Termin>() {
	    @Override
	    public int compare(final Termin t1, final Termin t2) {
		return t1.getDate().compareTo(t2.getDate());
	    }
	});

	final Globals tmprmGlobals = this.connector.getGlobals(this.evaClient.getTvUCI(), "TMPRM", 1,
		new String[] { "WZ" });
	// Each key under WZ is one waiting-room ID.
	for (final Entry<String, GlobalMap> entry : tmprmGlobals.getGlobalMap().getGlobalMap().entrySet()) {
	    alleWartezimmer.add(new WartezimmerMetadata(this.evaClient, this.connector, entry.getKey(), false));
	}

	// Placeholder for no treatment code; its empty key sorts first in the TreeMap.
	bhdMap.put("", new BHD("", "", "", null, null, null, null, null));
	final Globals bhdGlobals = MumpsHelper.getBehandlungsdauerKuerzelGlobals(this.connector, this.evaClient.getTmUCI());
	for (final Entry<String, GlobalMap> entrySet : bhdGlobals.getGlobalMap().getGlobalMap().entrySet()) {
	    final String bezeichnung = entrySet.getKey();
	    final GlobalMap map = entrySet.getValue();
	    // Nodes without a value of their own carry no duration and are skipped.
	    if (map.getValue() == null) {
		continue;
	    }
	    final String dauer = map.getValue().getValue();
	    String anlass = "";
	    // The optional TAL subnode holds the default reason text for this code.
	    if (map.getGlobalMap().get("TAL") != null) {
		anlass = map.getGlobalMap().get("TAL").getValue().getValue();
	    }
	    final Color hg = null;
	    final Color vg = null;
	    final Color vgpr = null;
	    final Color vgbg = null;
	    final Color vghzv = null;
	    final BHD bhd = new BHD(bezeichnung, dauer, anlass, hg, vg, vgpr, vgbg, vghzv);
	    bhdMap.put(bezeichnung, bhd);
	}

	// Example: varargs (room, ",ko") with KO present in the code global yield code KO and no
	// reason; (room, "Blut", "abnehmen") yield reason "Blut abnehmen"; (room, ",xy") with XY
	// absent yield reason ",xy".
	if (parameter.length >= 2) {
	    final StringBuilder sb = new StringBuilder();
	    boolean isBhd = false;
	    for (int i = 1; i < parameter.length; i++) {
		if (i == 1) {
		    if (parameter[i].trim().startsWith(",")) {
			final String bhd = bhdGlobals.getValueFromSubindizes(new String[] { parameter[i].trim()
				.toUpperCase().substring(1) });
			if (bhd != null) {
			    behandlungsdauerKuerzelFromParameter = parameter[i].trim().toUpperCase().substring(1);
			    isBhd = true;
			    // Leaving here leaves sb empty, and isBhd suppresses the reason text below.
			    break;
			}
		    }
		} else {
		    sb.append(" ");
		}
		sb.append(parameter[i]);
	    }

	    if (!isBhd) {
		anlassTextFromParameter = sb.toString();
	    }
	}

	try {
	    // A failed read is swallowed and leaves the popup off.
	    showWartezimmerMonitorPopup = connector
		    .getValue(
			    evaClient.getUCI(),
			    "^WZM(\"\"V2Settings\"\",\"\"showWaitingNumberPopUp\"\")",
			    true).equals("X");
	} catch (MumpsExecuteException e1) {

	}
    }

    /**
     * Must run after the constructor and before the dialog is shown; the order in which listeners
     * are registered here decides which initial selections trigger events.
     */
    public void initGUI() throws RemoteException, MumpsExecuteException {
	anlassField = new JFormattedTextField();
	anlassField.getDocument().addDocumentListener(this);

	// One row per appointment plus a trailing 'Kein Termin' row, so selecting the last index means
	// no appointment.
	termineList = new JXList(new AbstractListModel() {
	    @Override
	    public int getSize() {
		return termine.size() + 1;
	    }

	    @Override
	    public Object getElementAt(final int index) {
		if (index >= termine.size()) {
		    return "Kein Termin";
		}
		return termine.get(index);
	    }
	});
	final JScrollPane termineScrollPane = new JScrollPane(termineList);
	termineList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// Caps the height at four rows: two appointments give size 3 and three rows, six give size 7
	// but four rows.
	termineList.setVisibleRowCount(termineList.getModel().getSize() > 4 ? 4 : termineList.getModel().getSize());
	termineList.setHighlighters(HighlighterFactory.createAlternateStriping());

	okButton = new JButton("Patient in Wartezimmer aufnehmen", Icons.getSmallImageIcon("actions", "dialog-ok"));
	okButton.setMnemonic(KeyEvent.VK_P);
	okButton.addActionListener(this);
	getRootPane().setDefaultButton(okButton);

	cancelButton = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
	cancelButton.setMnemonic(KeyEvent.VK_C);
	cancelButton.addActionListener(this);

	final String escapePushed = "Escape";
	// Escape anywhere in the window, and explicitly in the reason field, maps to the key whose
	// action clicks cancel.
	getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
	anlassField.getInputMap(JComponent.WHEN_FOCUSED)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
	getRootPane().getActionMap().put(escapePushed, new AbstractAction() {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		cancelButton.doClick();
	    }
	});

	final String enterPushed = "Enter";
	// Enter in the reason field maps to the key 'Enter', whose action in the root pane's action
	// map clicks OK.
	anlassField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
	getRootPane().getActionMap().put(enterPushed, new AbstractAction() {
	    @Override
	    public void actionPerformed(final ActionEvent e) {
		okButton.doClick();
	    }
	});

	final JPanel southPanel = new JPanel();
	southPanel.add(okButton);
	southPanel.add(cancelButton);

	final JPanel terminePanel = new JPanel(new MigLayout("", "[][grow]", ""));
	terminePanel.setBorder(new TitledBorder("Termine"));

	final JLabel termineLabel = new JLabel("Terminliste:");
	termineLabel.setDisplayedMnemonic(KeyEvent.VK_T);
	termineLabel.setLabelFor(termineList);

	warnungLabel = new JLabel("");
	warnungLabel.setForeground(Color.red);
	warnungLabel.setFont(warnungLabel.getFont().deriveFont(Font.BOLD));

	terminePanel.add(termineLabel);
	terminePanel.add(warnungLabel, "gap left para, wrap");
	terminePanel.add(termineScrollPane, "growx, span 2, wrap");

	final JLabel anlassLabel = new JLabel("Anlass:");
	anlassLabel.setDisplayedMnemonic(KeyEvent.VK_N);
	anlassLabel.setLabelFor(anlassField);
	terminePanel.add(anlassLabel);
	terminePanel.add(anlassField, "wrap, growx");

	behandlungsdauerCombobox = new JComboBox<String>(bhdMap.keySet().toArray(new String[0]));
	// Prototype width mirrors the renderer layout: seven columns for the code, two spaces, then
	// the reason.
	behandlungsdauerCombobox.setPrototypeDisplayValue("@@@@@@@  @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	// The action listener is not yet registered, so this selection does not run
	// setBehandlungsdauerKuerzel during construction.
	behandlungsdauerCombobox.setSelectedItem(behandlungsdauerKuerzelFromParameter);
	behandlungsdauerCombobox.setRenderer(new CommonExComboBoxRenderer() {
	    final Font font = evaClient.getPlainMonospacedFont();

	    @Override
	    public Component getListCellRendererComponent(final JList list, final Object value, final int index,
		    final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null && value instanceof String) {
		    final String text = (String) value;
		    setFont(font.deriveFont(getFont().getStyle(), getFont().getSize2D()));
		    // Example: code KO with reason Kontrolle renders as KO padded to seven characters, two
		    // spaces, then Kontrolle; the blank placeholder shows as empty text.
		    if (!text.isEmpty() && bhdMap.get(text) != null) {
			final BHD bhd = bhdMap.get(text);
			setText(String.format("%-7s  %s", bhd.bezeichnung, bhd.anlass));
		    } else {
			setText(text);
		    }
		}
		return this;
	    }
	});

	final JLabel behandlungLabel = new JLabel("Behandlung:");
	behandlungLabel.setDisplayedMnemonic(KeyEvent.VK_B);
	behandlungLabel.setLabelFor(behandlungsdauerCombobox);
	terminePanel.add(behandlungLabel);
	terminePanel.add(behandlungsdauerCombobox, "wrap");

	final JLabel scheinArtenLabl = new JLabel("Scheinart:");
	// HashMap key order decides the order of the entries here.
	scheinArtComboBox = new JComboBox<String>(scheinArten.keySet().toArray(new String[0]));
	scheinArtComboBox.setRenderer(new CommonExComboBoxRenderer());

	scheinArtenLabl.setDisplayedMnemonic(KeyEvent.VK_S);
	scheinArtenLabl.setLabelFor(scheinArtComboBox);
	terminePanel.add(scheinArtenLabl);
	terminePanel.add(scheinArtComboBox, "wrap");
	// Preselects the patient's preferred billing type; an unknown code leaves the combobox on its
	// first item.
	chooseScheinCombobox(preferredSchein);

	wartezimmerCombobox = new JComboBox<WartezimmerMetadata>(alleWartezimmer.toArray(new WartezimmerMetadata[0]));
	wartezimmerCombobox.setRenderer(new CommonExComboBoxRenderer());
	// Registered before the room is preselected below, so that preselection already runs
	// actionPerformed and builds the Wartezimmer panel.
	wartezimmerCombobox.addActionListener(this);
	final JLabel wartezimmerLabel = new JLabel("Wartezimmer:");
	wartezimmerLabel.setDisplayedMnemonic(KeyEvent.VK_W);
	wartezimmerLabel.setLabelFor(wartezimmerCombobox);
	final JPanel wartezimmerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
	wartezimmerPanel.add(wartezimmerLabel);
	wartezimmerPanel.add(wartezimmerCombobox);
	wartezimmerListePanel = new JPanel(new BorderLayout(0, 0));
	wartezimmerListePanel.setBorder(new TitledBorder("Wartezimmer"));
	wartezimmerListePanel.add(wartezimmerPanel, BorderLayout.NORTH);

	setModal(true);
	setLayout(new BorderLayout(0, 0));
	add(terminePanel, BorderLayout.NORTH);
	add(wartezimmerListePanel, BorderLayout.CENTER);
	add(southPanel, BorderLayout.SOUTH);
	// Closing goes through windowClosing, which closes the plugin instead of disposing directly.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	setMinimumSize(new Dimension(800, 600));
	addWindowListener(this);
	setIconImages(evaClient.getIconImages());
	setTitle(patient.getNachname() + ", " + patient.getVorname() + " in Wartezimmer aufnehmen");

	// Finds the metadata object for the passed-in room ID; a null ID never matches.
	WartezimmerMetadata warteZimmerMetaData = null;
	for (final WartezimmerMetadata wzmd : alleWartezimmer) {
	    if (wzmd.getWartezimmerID().equals(wartezimmerID)) {
		warteZimmerMetaData = wzmd;
		break;
	    }
	}

	// Preselection order: the passed-in room if it exists, else the only room if there is exactly
	// one, else an empty panel for the given ID with no room selected.
	if (warteZimmerMetaData != null) {
	    wartezimmerCombobox.setSelectedItem(warteZimmerMetaData);
	    selectWahrscheinlichsterTermin();
	} else if (wartezimmerCombobox.getItemCount() == 1) {
	    wartezimmerCombobox.setSelectedIndex(0);
	    selectWahrscheinlichsterTermin();
	} else {
	    final Wartezimmer wz = new Wartezimmer(evaClient, connector, wartezimmerID, date, false, regNodePathName,
		    false);
	    setWartezimmer(wz);
	    // Index -1 fires an action with a null item, which actionPerformed ignores; OK then asks
	    // the user to pick a room.
	    wartezimmerCombobox.setSelectedIndex(-1);
	    if (wartezimmerID != null) {
		hinweisLabel = new JLabel("<html><b>Das vorgewählte Wartezimmer " + wartezimmerID
			+ " ist nicht vorhanden.</b></html>");
		wartezimmerListePanel.add(hinweisLabel, BorderLayout.SOUTH);

		// The last row is 'Kein Termin'; the list listener is not yet registered, so this
		// selection does not reach valueChanged.
		termineList.setSelectedIndex(termineList.getModel().getSize() - 1);
	    } else {
		selectWahrscheinlichsterTermin();
	    }
	}

	// Registered last so the programmatic selections above do not fire these handlers;
	// selectWahrscheinlichsterTermin calls valueChanged itself instead.
	termineList.addListSelectionListener(this);
	behandlungsdauerCombobox.addActionListener(this);
	scheinArtComboBox.addActionListener(this);

	pack();

	anlassField.requestFocus();
    }

    /**
     * Narrows the appointment list to the one matching plan, time and number; with no match the
     * list stays unchanged. The break right after clear() is required, because continuing the
     * for-each over the modified list would throw ConcurrentModificationException.
     */
    public void setFixedTermin(String wartezimmer, final Date dateFromMinutes, final int terminNumber) {
	for (final Termin termin : termine) {
	    if (termin.getTerminPlan().equals(wartezimmer) && termin.getNumber() == terminNumber
		    && termin.getDate().equals(dateFromMinutes)) {
		termine.clear();
		termine.add(termin);
		break;
	    }
	}
    }

    /**
     * Selects the best-guess appointment, or the 'Kein Termin' row if none is found, then
     * refreshes the dependent fields.
     */
    private void selectWahrscheinlichsterTermin() {
	final Termin wahrscheinlichsterTermin = getWahrscheinlichsterTermin();

	if (wahrscheinlichsterTermin != null) {
	    termineList.setSelectedValue(wahrscheinlichsterTermin, false);
	} else {
	    termineList.setSelectedIndex(termineList.getModel().getSize() - 1);
	}

	// Deferred so scrolling happens after pending layout, such as the pack() at the end of
	// initGUI.
	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		termineList.ensureIndexIsVisible(termineList.getSelectedIndex());
	    };
	});

	// Called directly because setSelectedValue notifies nothing when the selection is unchanged or
	// the listener is not yet registered.
	valueChanged(new ListSelectionEvent(termineList, 0, termineList.getModel().getSize(), false));
    }

    /**
     * Two passes: the first finds the smallest absolute distance to date among marker-0
     * appointments, the second returns the first one at that distance. Example: target 10:00 with
     * appointments at 09:30 and 10:30 gives 30 minutes for both; the sorted list yields 09:30.
     * Returns null for an empty list or when no entry has marker 0.
     */
    private Termin getNaehesterTermin(final List<Termin> termine, final Date date) {
	Termin naehesterTermin = null;
	Long kleinsterZeitUnterschied = Long.MAX_VALUE;

	for (final Termin t : termine) {
	    if (t.getMarker() != 0) {
		continue;
	    }
	    final long timeDifference = Math.abs(date.getTime() - t.getDate().getTime());
	    if (timeDifference < kleinsterZeitUnterschied) {
		kleinsterZeitUnterschied = timeDifference;
	    }
	}

	for (final Termin t : termine) {
	    if (t.getMarker() != 0) {
		continue;
	    }
	    final long timeDifference = Math.abs(date.getTime() - t.getDate().getTime());
	    // Unboxes the Long, so values are compared, not references.
	    if (timeDifference == kleinsterZeitUnterschied) {
		naehesterTermin = t;
		break;
	    }
	}
	return naehesterTermin;
    }

    /**
     * Tiers, tried in order until one gives a result: marker-0 appointments of the current room's
     * plan, marker-0 appointments of any plan, all appointments of that plan, all appointments.
     * Each tier takes the one closest to date via getNaehesterTermin, which itself considers only
     * marker 0. Plan-based tiers are skipped when wartezimmerID is null.
     */
    private Termin getWahrscheinlichsterTermin() {
	Termin wahrscheinlichsterTermin = null;

	if (wartezimmerID != null) {
	    // den nächsten nicht wahrgenommenen Termin in diesem Plan suchen.
	    LinkedList<Termin> alleNochNichtWahrgenommenenTermine = new LinkedList<Termin>();
	    for (final Termin t : termine) {
		if (t.getMarker() != 0) {
		    continue;
		}
		if (wartezimmerID.equals(t.getTerminPlan())) {
		    alleNochNichtWahrgenommenenTermine.add(t);
		}
	    }
	    wahrscheinlichsterTermin = getNaehesterTermin(alleNochNichtWahrgenommenenTermine, date);
	}

	// Der nächste nicht wahrgenommene Termin generell ist der wahrscheinlichste Termin
	if (wahrscheinlichsterTermin == null) {
	    LinkedList<Termin> alleNochNichtWahrgenommenenTermine = new LinkedList<Termin>();
	    for (final Termin t : termine) {
		if (t.getMarker() != 0) {
		    continue;
		}
		alleNochNichtWahrgenommenenTermine.add(t);
	    }
	    wahrscheinlichsterTermin = getNaehesterTermin(alleNochNichtWahrgenommenenTermine, date);
	}

	// Der am nähesten liegende Termin der in diesem Plan existiert.
	if (wartezimmerID != null && wahrscheinlichsterTermin == null) {
	    LinkedList<Termin> alleTermineAusDiesemPlan = new LinkedList<Termin>();
	    for (final Termin t : termine) {
		if (wartezimmerID.equals(t.getTerminPlan())) {
		    alleTermineAusDiesemPlan.add(t);
		}
	    }
	    wahrscheinlichsterTermin = getNaehesterTermin(alleTermineAusDiesemPlan, date);
	}

	// Der am nähesten liegende Termin in irgendeinem Plan
	if (wahrscheinlichsterTermin == null) {
	    wahrscheinlichsterTermin = getNaehesterTermin(termine, date);
	}

	return wahrscheinlichsterTermin;
    }

    /**
     * Cleans up the previous panel before swapping it out of the room panel's centre; validate()
     * lays out the new component.
     */
    private void setWartezimmer(final Wartezimmer wartezimmer) {
	// remove old Wartezimmer
	Wartezimmer altesWartezimmer = null;
	if (this.wartezimmer != null) {
	    this.wartezimmer.cleanup();
	    altesWartezimmer = this.wartezimmer;
	}
	this.wartezimmer = wartezimmer;
	if (altesWartezimmer != null) {
	    wartezimmerListePanel.remove(altesWartezimmer);
	}

	wartezimmerListePanel.add(this.wartezimmer, BorderLayout.CENTER);
	wartezimmerListePanel.validate();
    }

    /**
     * Keeps the provisional entry in step with the current selections and pushes it into the table
     * model so the patient appears in the preview. Requires wartezimmer to be set; errors reading
     * patient data are only logged.
     */
    private void updateTransientEintrag() {
	try {
	    final String patientName = patient.getNachname() + ", " + patient.getVorname();

	    // Built once with entry ID -1; name, room ID and initial reason come from the state at
	    // this first call.
	    if (listenEintrag == null) {
		listenEintrag = new WartezimmerEintrag(-1l, patientID, patientName, patient.getGeburtsdatum(), date,
			null, null, false, anlassField.getText(), date, evaClient.getUCI(), patient.getTitel(),
			wartezimmerID, "", evaClient.getDokumentationsKuerzel(), patient.getBetreuer(),
			patient.getBetreuerFarbe(), patient.getBetreuer2(), patient.getBetreuer2Farbe(),
			patient.getBetreuer3(), patient.getBetreuer3Farbe());
	    }
	    if (selectedTermin != null) {
		listenEintrag.setTerminPlan(selectedTermin.getTerminPlan());
		listenEintrag.setTerminZeit(selectedTermin.getDate());
	    } else {
		listenEintrag.setTerminPlan(null);
		listenEintrag.setTerminZeit(null);
	    }

	    listenEintrag.setBehandlungsdauerKuerzel((String) behandlungsdauerCombobox.getSelectedItem());
	    if (scheinArtComboBox != null) {
		final String scheinName = (String) scheinArtComboBox.getSelectedItem();
		// The display name is translated to its code; a name without a mapping stores an empty
		// code.
		final String schein = scheinArten.get(scheinName);
		listenEintrag.setSchein(schein != null ? schein : "");
	    }

	    wartezimmer.getTableModel().setTransientEintrag(listenEintrag);

	    if (wartezimmer.getTableModel().getRowCount() > 1) {
		// The model index is converted to a view index before scrolling, and scrolling happens
		// only when other rows exist besides the transient one.
		wartezimmer.getListe().scrollRowToVisible(wartezimmer.getListe().convertRowIndexToView(wartezimmer.getTableModel().getTransientIndex()));
	    }
	} catch (final RemoteException | MumpsExecuteException e) {
	    logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten", e);
	}
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

	if (e.getSource().equals(okButton)) {
	    // OK requires a room; without one only a message appears and the dialog stays open.
	    if (wartezimmerCombobox.getSelectedItem() == null) {
		JOptionPane.showMessageDialog(this, "Bitte wählen Sie aus der Liste ein Wartezimmer aus.",
			"Es ist kein Wartezimmer ausgewählt", JOptionPane.INFORMATION_MESSAGE);
	    } else {
		try {
		    String terminPlan = "";
		    if (selectedTermin != null) {
			terminPlan = selectedTermin.getTerminPlan();
		    }

		    String schein = scheinArten.get(scheinArtComboBox.getSelectedItem().toString());
		    // Prints 1 when the server's version or KUBEZ condition holds; two more Betreuer
		    // arguments are then added to the SET call.
		    String cmd = "N KUBEZ D ^KUBEZ W ($$CALL^VERSIO()>248)!(KUBEZ=\"BERWIE\")";
		    final boolean isEvaV249 = "1".equals(connector.executeCommand(evaClient.getTvUCI(), cmd));

		    // Argument order: patient, room, appointment day or dialog day, horolog seconds of the
		    // dialog date, reason, plan, appointment seconds or empty, treatment code, billing
		    // code, ID of an overridden entry or 0, two zeros, documentation code, first Betreuer,
		    // then Betreuer 2 and 3 when isEvaV249. Strings are quote-escaped for MUMPS.
		    cmd = "W $$SET^WZLIB1("
			    + patientID + ","
			    + "\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(wartezimmerID)) + "\","
			    + (selectedTermin != null ? dateFormatter.format(selectedTermin.getDate()) : dateFormatter
				    .format(date))
			    + ","
			    + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(date))
			    + ",\"" + MumpsHelper.escapeQuotationMarks(anlassField.getText()) + "\""
			    + ",\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(terminPlan)) + "\""
			    + ",\""
			    + (selectedTermin != null ? MumpsHelper.getHorologSecond(MumpsHelper
				    .getHorolog(selectedTermin.getDate())) : "") + "\""
			    + ",\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(behandlungsdauerCombobox.getSelectedItem())) + "\""
			    + ",\"" + MumpsHelper.escapeQuotationMarks(String.valueOf(schein)) + "\""
			    + "," + (listenEintrag.isOverride() ? listenEintrag.getEintragsID() : "0")
			    + "," + 0
			    + "," + 0
			    + ",\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\""
			    + ",\""
			    + (patient.getBetreuer() != null ? MumpsHelper.escapeQuotationMarks(patient.getBetreuer())
				    : "") + "\""
			    + (isEvaV249 ? ",\""
				    + MumpsHelper.escapeQuotationMarks(patient.getBetreuer2())
				    + "\""
				    : "")
			    + (isEvaV249 ? ",\""
				    + MumpsHelper.escapeQuotationMarks(patient.getBetreuer3())
				    + "\""
				    : "")
			    + ")";

		    String retVal = connector.executeCommand(evaClient.getTvUCI(), cmd);
		    // Any result other than 0 counts as failure; the thrown exception reaches the catch
		    // below like a server error.
		    if (!retVal.trim().equals("0")) {
			throw new MumpsExecuteException("Fehler beim Ausführen von " + cmd + ": Rückgabewert war "
				+ retVal);
		    }

		    // Broadcasts to clients matching EVAClient.*, naming the room and day to refresh, then
		    // the patient list for this client's UCI and random ID.
		    connector.sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE "
			    + wartezimmerID + " "
			    + dateFormatter.format(selectedTermin != null ? selectedTermin.getDate() : date));
		    connector.sendCommandToListener("EVAClient.*", "EVACLIENT PAL UPDATE "
			    + evaClient.getUCI() + " " + evaClient.getEvaRandomID());

		    if (selectedTermin != null) {
			// Patient beim Eintragen in die Wartezimmerliste auch im Terminplan "wahrnehmen":
			cmd = "N TMUCI S TMUCI=$$UCI^OS(\"" + evaClient.getTmUCI() + "\") "
				+ "W $$SETWZTNR^TMGUI01(\""
				+ MumpsHelper.escapeQuotationMarks(String.valueOf(selectedTermin.getTerminPlan())) + "\","
				+ patientID + ","
				+ dateFormatter.format(selectedTermin.getDate()) + ","
				+ selectedTermin.getMinutenSeitMitternacht() + "," + selectedTermin.getNumber()
				+ ",\"\",$H,"
				+ evaClient.getEIO() + ",\""
				+ MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) + "\")";
			// Preset to 1 so that a swallowed exception still leads to the warning below.
			retVal = "1";
			try {
			    retVal = connector.executeCommand(evaClient.getUCI(), cmd);

			    // XKOPF anlegen, um Client zu aktualisieren:
			    final String xkoCmd = "S ^XKO(\"K\",\"" + evaClient.getEIO() + "\",\"XKOPF_"
				    + evaClient.getEvaRandomID() + "\")=\"" + evaClient.getEvaRandomID() + "\"";
			    connector.executeCommand(evaClient.getUCI(), xkoCmd);

			    // X Taste betätigen:
			    evaClient.sendEVATerminalCode("X");
			} catch (MumpsExecuteException e1) {
			    // dann ignorieren.
			}
			if (!retVal.trim().equals("0")) {
			    logger.log(Level.WARNING, "Fehler beim Ausführen von " + cmd + ": Rückgabewert war "
				    + retVal);
			}
		    }

		    // Wartenummer anzeigen:
		    cmd = "W $$getWaitingNumber^RESTSRVWaitingroomMonitor(" + patientID + ")";
		    // The waiting number is always fetched but shown only when the server setting enabled
		    // the popup.
		    final String waitingNumber = connector.executeCommand(evaClient.getUCI(), cmd);
		    if (showWartezimmerMonitorPopup) {
			JOptionPane.showMessageDialog(this, "Wartenummer des Patienten: " + waitingNumber,
				"Wartenummer zugewiesen", JOptionPane.INFORMATION_MESSAGE);
		    }
		} catch (NumberFormatException | RemoteException | MumpsExecuteException e1) {
		    logger.log(Level.WARNING, "Fehler bei der Aufnahme des Patienten in die Wartezimmerliste", e1);
		    JOptionPane.showMessageDialog(evaClient.getMainFrame(),
			    "Fehler bei der Aufnahme des Patienten in die Wartezimmerliste", "Fehler!",
			    JOptionPane.ERROR_MESSAGE);
		}
		// Runs after success and failure alike: the listener is removed so further clicks do
		// nothing, then the plugin closes.
		okButton.removeActionListener(this);
		evaClient.closeActivePlugin();
	    }
	} else if (e.getSource().equals(cancelButton)) {
	    evaClient.closeActivePlugin();
	} else if (e.getSource().equals(wartezimmerCombobox) && wartezimmerCombobox.getItemCount() > 0) {
	    WartezimmerMetadata wzMetaData = (WartezimmerMetadata) wartezimmerCombobox.getSelectedItem();
	    if (wzMetaData == null) {
		return;
	    }
	    wartezimmerID = wzMetaData.getWartezimmerID();
	    if (hinweisLabel != null) {
		wartezimmerListePanel.remove(hinweisLabel);
		wartezimmerListePanel.validate();
		hinweisLabel = null;
	    }

	    try {
		final Wartezimmer altesWarezimmer = wartezimmer;
		final Wartezimmer wz = new Wartezimmer(evaClient, connector, wartezimmerID, date, false,
			regNodePathName, false);
		setWartezimmer(wz);
		// A new room resets the override flag, so the save call sends 0 instead of an existing
		// entry ID.
		if (listenEintrag != null) {
		    listenEintrag.setOverride(false);
		}
		// altesWarezimmer is null during the first selection in initGUI, so the best guess is
		// reselected only when the user later replaces a passed-in room.
		if (initialWartezimmerID != null && altesWarezimmer != null) {
		    // falls das Wartezimmer aus der übergebenen Wartezimmer ID ersetzt wird (über die Wartezimmerbox)
		    selectWahrscheinlichsterTermin();
		}
		updateTransientEintrag();
	    } catch (RemoteException | MumpsExecuteException e1) {
		logger.log(Level.WARNING, "Fehler beim Beziehen des Wartezimmers " + wartezimmerID, e1);
	    }
	} else if (e.getSource().equals(scheinArtComboBox)) {
	    // A billing change only needs the preview refreshed.
	    updateTransientEintrag();
	} else if (e.getSource().equals(behandlungsdauerCombobox)) {
	    // Also fires for programmatic selections; setBehandlungsdauerKuerzel receives the already
	    // selected item, so it does not reselect and loop.
	    setBehandlungsdauerKuerzel((String) behandlungsdauerCombobox.getSelectedItem());
	}
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
	// Only the final event of a selection gesture is handled.
	if (e.getValueIsAdjusting()) {
	    // nur den Aufruf nach Beenden des Selektieren bearbeiten.
	    return;
	}

	if (e.getSource().equals(termineList)) {
	    final Object selectedItem = termineList.getSelectedValue();
	    // Non-Termin values are the 'Kein Termin' row or no selection.
	    if (selectedItem instanceof Termin) {
		final Termin termin = (Termin) selectedItem;
		WartezimmerMetadata warteZimmerMetaData = null;
		for (final WartezimmerMetadata wzmd : alleWartezimmer) {
		    if (wzmd.getWartezimmerID().equals(termin.getTerminPlan())) {
			warteZimmerMetaData = wzmd;
			break;
		    }
		}

		// The room follows the chosen appointment's plan only when no room was passed in.
		if (initialWartezimmerID == null && warteZimmerMetaData != null) {
		    // Das Wartezimmer sollte nicht verändert werden, wenn über den Konstruktor ein Wartezimmer vorgegeben
		    // war!
		    wartezimmerCombobox.setSelectedItem(warteZimmerMetaData);
		}

		// Because this runs after the check above, once the hint is shown the room combobox
		// follows appointments only from the next selection on.
		if (hinweisLabel != null) {
		    // Wenn das hinweisLabel sichtbar ist, dann kann es initialWartezimmerID von nun an nicht mehr
		    // geben:
		    initialWartezimmerID = null;
		}

		anlassField.setText(termin.getAnlass());
		selectedTermin = termin;

		try {
		    // Overdue is judged against server time, not the local clock; on error the warning
		    // keeps its previous text.
		    if (selectedTermin.getDate().getTime() < connector.getServerTime().getTime()) {
			warnungLabel.setText("Der Termin ist bereits überfällig.");
		    } else {
			warnungLabel.setText("");
		    }
		} catch (RemoteException | MumpsExecuteException e1) {
		    logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Zeit", e1);
		}

		// Billing type comes from the appointment if it has one, otherwise the patient's preferred
		// one.
		if (termin.getSchein() != null && !termin.getSchein().trim().isEmpty()) {
		    chooseScheinCombobox(termin.getSchein());
		} else {
		    chooseScheinCombobox(preferredSchein);
		}

		// A code from the varargs outranks the appointment's code; once the combobox listener is
		// registered, this selection also runs setBehandlungsdauerKuerzel.
		if (!behandlungsdauerKuerzelFromParameter.isEmpty()) {
		    behandlungsdauerCombobox.setSelectedItem(behandlungsdauerKuerzelFromParameter);
		} else {
		    behandlungsdauerCombobox.setSelectedItem(termin.getBehandlungsdauerKuerzel());
		}
	    } else {
		// "Kein Termin", bzw. nichts ausgewählt
		anlassField.setText(null);
		selectedTermin = null;
		warnungLabel.setText("");
		if (!behandlungsdauerKuerzelFromParameter.isEmpty()) {
		    behandlungsdauerCombobox.setSelectedItem(behandlungsdauerKuerzelFromParameter);
		} else {
		    behandlungsdauerCombobox.setSelectedItem("");
		}
		chooseScheinCombobox(preferredSchein);
	    }
	    // Runs after the code is set because updateAnlass compares the chosen code with the
	    // appointment's.
	    updateAnlass();
	    updateTransientEintrag();
	}
    }

    /**
     * With a code chosen: if it equals the appointment's code, the vararg reason wins over the
     * appointment reason; if not, or if that text is blank, the code's TAL default is used.
     * Example: code KO with TAL Kontrolle and an appointment coded US gives Kontrolle. Without a
     * code: vararg reason, then appointment reason, else the field is cleared.
     */
    private void updateAnlass() {
	final String bhd = (String) behandlungsdauerCombobox.getSelectedItem();
	if (bhd != null && !bhd.isEmpty()) {
	    String anlassText = null;
	    if (selectedTermin != null && bhd.equals(selectedTermin.getBehandlungsdauerKuerzel())) {
		// den Anlass des reservierten Termins auslesen
		if (!anlassTextFromParameter.trim().isEmpty()) {
		    // wenn die Methode mit einem Anlass aufgerufen wurde, dann diesen verwenden, auch mit Vorrang vor der
		    // Behandlungsdauer
		    anlassText = anlassTextFromParameter;
		} else {
		    anlassText = selectedTermin.getAnlass();
		}
	    }

	    if ((anlassText == null || anlassText.trim().isEmpty()) && bhdMap.get(bhd) != null) {
		// oder den in der Behandlungsdauer als Standard-Anlass hinterlegten.
		anlassText = bhdMap.get(bhd).anlass;
	    }

	    // wenn der gelieferte Anlass null ist (kann im Fall eines freien Termins sein), dann den Field löschen.
	    anlassField.setText(anlassText);
	} else {
	    if (!anlassTextFromParameter.trim().isEmpty()) {
		anlassField.setText(anlassTextFromParameter);
	    } else if (selectedTermin != null) {
		anlassField.setText(selectedTermin.getAnlass());
	    } else {
		anlassField.setText(null);
	    }
	}
    }

    /**
     * Reselects only when the value differs: setSelectedItem fires an action event even for the
     * same item, which would call back into this method without end.
     */
    private void setBehandlungsdauerKuerzel(final String behandlungsdauerKuerzel) {
	final Object selectedItem = behandlungsdauerCombobox.getSelectedItem();
	boolean alreadySelected = false;
	if (selectedItem != null && selectedItem instanceof String
		&& ((String) selectedItem).equals(behandlungsdauerKuerzel)) {
	    alreadySelected = true;
	}
	if (!alreadySelected) {
	    behandlungsdauerCombobox.setSelectedItem(behandlungsdauerKuerzel);
	}
	updateAnlass();
	updateTransientEintrag();
    }

    /**
     * Reverse lookup from code to display name; an unknown or null code leaves the current
     * selection untouched.
     */
    private void chooseScheinCombobox(final String kuerzel) {
	for (final Entry<String, String> entry : scheinArten.entrySet()) {
	    if (entry.getValue().equals(kuerzel)) {
		scheinArtComboBox.setSelectedItem(entry.getKey());
		return;
	    }
	}
    }

    @Override
    public void windowActivated(final WindowEvent e) {
    }

    @Override
    public void windowClosed(final WindowEvent e) {
    }

    @Override
    public void windowClosing(final WindowEvent e) {
	// Needed because the default close operation does nothing.
	evaClient.closeActivePlugin();
    }

    @Override
    public void windowDeactivated(final WindowEvent e) {
    }

    @Override
    public void windowDeiconified(final WindowEvent e) {
    }

    @Override
    public void windowIconified(final WindowEvent e) {
    }

    @Override
    public void windowOpened(final WindowEvent e) {
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
    }

    /**
     * Sanitises typed or pasted text: semicolons become hyphens and the text is cut to 60
     * characters, so a;b becomes a-b.
     */
    @Override
    public void insertUpdate(final DocumentEvent e) {
	final Document doc = e.getDocument();
	try {
	    final String origText = doc.getText(0, doc.getLength());
	    String text = origText.replace(";", "-");
	    if (text.length() > 60) {
		text = text.substring(0, 60);
	    }
	    // A document may not be changed inside its own listener, so the corrected text is set
	    // later; that setText fires remove and insert again, and the second pass finds nothing to
	    // change and updates the entry.
	    if (!origText.equals(text)) {
		final String finalText = text;
		SwingUtilities.invokeLater(new Runnable() {
		    @Override
		    public void run() {
			anlassField.setText(finalText);
		    }
		});
	    } else if (listenEintrag != null) {
		listenEintrag.setAnlass(text);
		// Signals a change of the transient row only, so the preview shows the new reason.
		wartezimmer.getTableModel().informListeners(
			new TableModelEvent(wartezimmer.getTableModel(), wartezimmer.getTableModel()
				.getTransientIndex()));
	    }

	} catch (BadLocationException e1) {
	}
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
	// Deleting text cannot add semicolons or length, so the text is copied without checking.
	if (listenEintrag != null) {
	    listenEintrag.setAnlass(anlassField.getText());
	    wartezimmer.getTableModel().informListeners(
		    new TableModelEvent(wartezimmer.getTableModel(), wartezimmer.getTableModel().getTransientIndex()));
	}
    }

    /**
     * Requires a Wartezimmer panel, so initGUI must have run; the panel is cleaned up before the
     * dialog is disposed.
     */
    public void cleanup() {
	wartezimmer.cleanup();
	dispose();
    }
}
