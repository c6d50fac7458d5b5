/*
 * Shows the waiting-room and room tables for one selected date, or alternatively opens a dialog to
 * create an appointment, depending on the start parameters. The client calls init first. It stores
 * the collaborators, loads the settings, takes the server date and reads the Sammelaufrufe from
 * the TMPRM SAMWZ nodes. createGUI then either builds the panel ("VIEW") or the appointment dialog
 * ("ADD"/"ADDTM"). The wartezimmer and raeume lists are shared by the panel, the F5 refresh and
 * the date change. They are filled by addWartezimmerFromSammelaufruf and emptied through
 * cleanupCurrentWartezimmerUndRaeume. A change of Sammelaufruf or date rebuilds or updates them
 * and then the layout.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import de.dalredor.EVAClient.EVAClientGUIPlugin;
import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.helpers.ConfigurableObjectEditor;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class WartezimmerListe extends SingletonConfigurableObject implements EVAClientGUIPlugin {
	/**
	 * Passed unchanged to every Wartezimmer that addWartezimmerFromSammelaufruf creates.
	 */
	private static final String regNodePathName = "/de/dalredor/EVAClient/WartezimmerListe/tables/";
	
	/**
	 * Erzeugt eine ConfigurablesObject
	 * @param identifier Der Name, unter dem die Daten auch später gespeichert werden.
	 */
	public WartezimmerListe(String identifier) throws ConfigurableObjectException {
		super(identifier);
	}
	
	/**
	 * Erzeugt eine ConfigurablesObject. Als Name wird der Klassenname der Klasse verwendet.
	 */
	public WartezimmerListe() throws ConfigurableObjectException {
		super("WartezimmerListe");
	}
	
	/**
	 * Compact form used as the date argument when starting the Anwesenheitsprotokoll plugin.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Used for the title, and to compare selected day and server day at day precision.
	 */
	private final SimpleDateFormat humanReadableDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
	
	private String title;
	private EVAClientInterface evaClient;
	private EVAConnector connector;
	private Logger logger;
	
	private WartezimmerListePanel panel = null;
	
	/**
	 * Tables built from a Sammelaufruf's WZ entries, in numeric order; raeume holds those from its
	 * RAUM entries.
	 */
	private final LinkedList<Wartezimmer> wartezimmer = new LinkedList<>();
	private final LinkedList<Wartezimmer> raeume = new LinkedList<>();
	
	private String parameters;
	private TerminAnlegenDialog terminAnlegenDialog;
	
	/**
	 * Wrapped in ByReference so the settings registered in init can write into the same objects
	 * that the layout code reads.
	 */
	private final ByReference<Integer> maxTablesInRowWartezimmer = new ByReference<>(3);
	private final ByReference<Integer> maxTablesInRowRaeume = new ByReference<>(3);
	
	private final ByReference<Integer> defaultSplitPosition = new ByReference<>(600);
	
	/**
	 * Stores the ID of the Sammelaufruf (a value of alleSammelaufrufe), not its display label.
	 */
	private final ByReference<String> lastSelectedSammelaufruf = new ByReference<>("");
	
	private Date selectedDate;
	
	/**
	 * Maps display label to Sammelaufruf ID, sorted by label; filled once in init.
	 */
	private TreeMap<String, String> alleSammelaufrufe;
	
	@Override
	public void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String parameters) throws Exception {
		this.evaClient = evaClient;
		this.connector = connector;
		this.logger = logger;
		this.parameters = parameters;
		
		if (connector == null)
			throw new MumpsExecuteException("Die Datenbank-Verbindung ist nicht verfügbar");
		
		// Abbrechen, wenn UCI leer ist
		if (this.evaClient.getTvUCI().isEmpty())
			throw new Exception("Das UCI für die Wartezimmerlisten ist nicht gesetzt");
		
		// Zugriff auf Einstellungen
		addSetting("MaxTablesInRowWZ", "Wartezimmer pro Zeile", maxTablesInRowWartezimmer, 3, 1, 8).setMnemonicKeyCode(KeyEvent.VK_W);
		// The key of the last Sammelaufruf contains the client UCI, so each UCI remembers its own
		// choice.
		addSetting("MaxTablesInRowRaeume", "Räume pro Zeile", maxTablesInRowRaeume, 3, 1, 8).setMnemonicKeyCode(KeyEvent.VK_R);
		addSetting("SplitPosition", "SplitPosition", defaultSplitPosition, 600).setHidden(true);
		addSetting("LetzterSammelAufruf-" + this.evaClient.getUCI(), "Letzter Sammelaufruf", lastSelectedSammelaufruf, "").setHidden(true);
		
		// Must run after the addSetting calls so the stored values land in the registered fields.
		readConfig();
		
		// Datum anlegen
		this.selectedDate = this.connector.getServerTime();
		
		// Sammelaufrufe holen
		alleSammelaufrufe = getAllSammelaufrufe();
		
		// Titel initialisieren
		setTitle();
	}
	
	/**
	 * Setzt das Datum im Titel
	 */
	private void setTitle() {
		// Local clock fallback, used only if the server time cannot be read.
		Date today = new Date(System.currentTimeMillis());
		try {
			today = connector.getServerTime();
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Beziehen der Server-Zeit!", e);
		}
		// The date is added to the title only when the selected day differs from the server's
		// current day.
		if (!humanReadableDateFormatter.format(today).equals(humanReadableDateFormatter.format(selectedDate)))
			title = evaClient.getTitleString(isPatientRelated(), getPluginName() + " vom " + humanReadableDateFormatter.format(selectedDate));
		else
			title = evaClient.getTitleString(isPatientRelated(), getPluginName());
		evaClient.setTitle();
	}
	
	@Override
	public String getID() {
		return "WartezimmerListe";
	}
	
	@Override
	public String getPluginName() {
		return "Wartezimmer";
	}
	
	@Override
	public boolean close(boolean autosave) {
		return true;
	}
	
	@Override
	public void save() {
		// Without a panel (dialog mode) there is no split position, so nothing is saved.
		if (panel != null) {
			defaultSplitPosition.value = panel.getSplitPosition();
			
			try {
				writeConfig();
			} catch (ConfigurableObjectException e) {
				logger.log(Level.WARNING, "Fehler beim Speichern der Wartezimmerlisten-Einstellungen", e);
			}
		}
	}
	
	private boolean wzFound;
	
	@Override
	public JPanel getPanel() {
		// wzFound is false when createGUI got "VIEW" without any valid Sammelaufruf. The first
		// call then schedules an automatic choice, and later calls only re-layout.
		if (!wzFound) {
			wzFound = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Set<String> sammelaufrufe = alleSammelaufrufe.keySet();
					// createGUI throws on an empty map in VIEW mode, so options has at least one
					// entry here.
					String[] options = sammelaufrufe.toArray(new String[0]);
					
					// Defaults to the first label in sort order, unless a stored ID matches a
					// value below.
					String sammelAufruf = options[0];
					if (!lastSelectedSammelaufruf.value.isEmpty()) {
						for (Map.Entry<String, String> entry : alleSammelaufrufe.entrySet()) {
							if (entry.getValue().equals(lastSelectedSammelaufruf.value)) {
								sammelAufruf = entry.getKey();
								break;
							}
						}
					}
					
					// If there is no panel, the plugin is closed instead of showing an empty view.
					if (panel != null && sammelAufruf != null)
						panel.setSammelAufruf(alleSammelaufrufe.get(sammelAufruf));
					else
						evaClient.closeActivePlugin();
				}
			});
		} else if (panel != null)
			panel.organizeLayout(maxTablesInRowWartezimmer.value, maxTablesInRowRaeume.value);
		return panel;
	}
	
	@Override
	public JMenu[] getMenu() {
		LinkedList<JMenu> menu = new LinkedList<>();
		
		JMenu wartezimmerMenu = new JMenu("Wartezimmer");
		wartezimmerMenu.setMnemonic(KeyEvent.VK_W);
		menu.add(wartezimmerMenu);
		
		// ============================================================================
		// Anwesenheitsprotokoll anzeigen
		JMenuItem protokoll = new JMenuItem("Anwesenheitsprotokoll anzeigen", Icons.getImageIcon("16", "status", "user-away"));
		protokoll.setMnemonic(KeyEvent.VK_P);
		protokoll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				evaClient.startPlugin("Anwesenheitsprotokoll " + dateFormatter.format(selectedDate), false);
			}
		});
		wartezimmerMenu.add(protokoll);
		
		// Einstellungen
		JMenuItem einstellungen1 = new JMenuItem("Einstellungen", Icons.getImageIcon("16", "actions", "configure"));
		einstellungen1.setMnemonic(KeyEvent.VK_E);
		einstellungen1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// getPanel() serves as the dialog parent. When wzFound is already set, that
					// call also re-organizes the layout.
					ConfigurableObjectEditor.showDialog(getPanel(),
							WartezimmerListe.this,
							(ImageIcon) ((JMenuItem) e.getSource()).getIcon(),
							((JMenuItem) e.getSource()).getText(),
							evaClient.getFontSizeFactor(),
							logger);
					// The settings are written and applied only after the editor dialog has
					// returned.
					writeConfig();
					applyConfig();
				} catch (ConfigurableObjectException eCO) {
					logger.log(Level.SEVERE, "Fehler beim Speichern der Wartezimmerlisten-Einstellungen", eCO);
				}
			}
		});
		wartezimmerMenu.add(einstellungen1);
		
		// Wartezimmer einrichten
		JMenuItem einstellungen2 = new JMenuItem("Wartezimmer- und Raum-Parameter", Icons.getImageIcon("16", "actions", "configure-shortcuts"));
		einstellungen2.setMnemonic(KeyEvent.VK_W);
		einstellungen2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					LinkedList<String> befehle = new LinkedList<>();
					befehle.add("TMPRM WZ");
					befehle.add("M WZ");
					// Runs in the client UCI, not in the TvUCI that the data is read from.
					evaClient.executeInTerminal(evaClient.getUCI(),
							true,
							befehle.toArray(new String[0]));
				} catch (RemoteException | MumpsExecuteException e1) {
					logger.log(Level.WARNING, "Fehler beim Aufrufen der TM-Parameter", e1);
				}
			}
		});
		wartezimmerMenu.add(einstellungen2);
		
		return menu.toArray(new JMenu[0]);
	}
	
	/**
	 * Ruft einen bestimmten Sammelaufruf auf
	 *
	 * @param id Identifier des Aufrufs
	 */
	public void callSammelaufruf(String id) {
		try {
			// The old tables are cleaned up before the new ones are added, so the lists never mix
			// two Sammelaufrufe. panel must already exist for the layout call.
			cleanupCurrentWartezimmerUndRaeume();
			addWartezimmerFromSammelaufruf(id, selectedDate);
			panel.organizeLayout(maxTablesInRowWartezimmer.value, maxTablesInRowRaeume.value);
			// Focus is deferred to the event thread so it is requested after the re-layout has
			// taken effect.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!wartezimmer.isEmpty())
						wartezimmer.get(0).getListe().requestFocus();
					else if (!raeume.isEmpty())
						raeume.get(0).getListe().requestFocus();
				}
			});
			
			// Reached only if loading succeeded, so a failed switch keeps the previously stored
			// ID.
			lastSelectedSammelaufruf.value = id;
		} catch (RemoteException | MumpsExecuteException e1) {
			logger.log(Level.WARNING, "Fehler beim Wechseln zu Sammelaufruf " + id, e1);
		}
	}
	
	@Override
	public JPanel getBottomPanel() {
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		
		// Anwesenheitsprotokoll anzeigen
		JButton btnProtokoll = new JButton("Anwesenheitsprotokoll anzeigen", Icons.getImageIcon("16", "status", "user-away"));
		btnProtokoll.setMnemonic(KeyEvent.VK_P);
		btnProtokoll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				evaClient.startPlugin("Anwesenheitsprotokoll " + dateFormatter.format(selectedDate), false);
			}
		});
		bottomPanel.add(btnProtokoll);
		
		// Schließen
		JButton btnSchliessen = new JButton("Schließen", Icons.getImageIcon("16", "actions", "application-exit"));
		btnSchliessen.setMnemonic(KeyEvent.VK_C);
		btnSchliessen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// close always returns true here, so the button always closes the plugin.
				if (close(false))
					evaClient.closeActivePlugin();
			}
		});
		bottomPanel.add(btnSchliessen);
		
		return bottomPanel;
	}
	
	@Override
	public void createGUI() throws Exception {
		// Alle Tabellen löschen
		wartezimmer.clear();
		raeume.clear();
		
		// Parameters are split on single spaces. For example "VIEW A B" gives ["VIEW","A","B"],
		// and null gives an empty array.
		String[] parameter = new String[0];
		if (parameters != null)
			parameter = parameters.split(" ");
		
		if (parameter.length >= 1 && parameter[0].equalsIgnoreCase("VIEW")) {
			TreeMap<String, String> optionsMap = alleSammelaufrufe;
			if (optionsMap.size() <= 0)
				throw new Exception("Es existieren keine Wartezimmer-Sammelaufrufe!");
			
			// Reset so getPanel can tell whether any of the parameters named a valid Sammelaufruf.
			wzFound = false;
			String preSelectedSammelaufruf = null;
			if (parameter.length >= 2) {
				StringBuilder fehlermeldung = new StringBuilder();
				fehlermeldung.append("Ungültiger Sammelaufruf:\n");
				
				cleanupCurrentWartezimmerUndRaeume();
				for (int i = 1; i < parameter.length; i++) {
					String sammelAufruf = parameter[i];
					// Parameters are matched against IDs (map values), not display labels. Each
					// valid one adds its tables, so several Sammelaufrufe can be combined.
					if (optionsMap.values().contains(sammelAufruf)) {
						wzFound = true;
						addWartezimmerFromSammelaufruf(sammelAufruf, selectedDate);
					} else {
						logger.log(Level.WARNING, "Wartezimmer-Sammelaufruf \"" + sammelAufruf + "\" existiert nicht!");
						fehlermeldung.append("\n").append(sammelAufruf);
					}
				}
				
				// The error dialog appears only if none of the parameters was valid, and then
				// getPanel picks one automatically.
				if (!wzFound)
					JOptionPane.showMessageDialog(evaClient.getMainFrame(), fehlermeldung.toString(), "Fehler!", JOptionPane.WARNING_MESSAGE);
				
				// Only the first parameter decides the preselection. If it is invalid,
				// preSelectedSammelaufruf stays null.
				for (Map.Entry<String, String> entry : alleSammelaufrufe.entrySet()) {
					if (parameter[1].equals(entry.getValue())) {
						preSelectedSammelaufruf = entry.getKey();
						break;
					}
				}
			}
			
			panel = new WartezimmerListePanel(this, maxTablesInRowWartezimmer.value, maxTablesInRowRaeume.value, defaultSplitPosition.value, preSelectedSammelaufruf);
			
			// F5 anywhere inside the panel makes every table model re-read its data.
			panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "F5");
			panel.getActionMap().put("F5", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					for (Wartezimmer wz : wartezimmer)
						wz.getTableModel().read(wz);
					for (Wartezimmer raum : raeume)
						raum.getTableModel().read(raum);
				}
			});
		} else if (parameter.length >= 1 && (parameter[0].equalsIgnoreCase("ADD") || parameter[0].equalsIgnoreCase("ADDTM"))) {
			// "ADD" uses the patient of the client, while "ADDTM" overrides it with the third
			// word.
			long patientID = evaClient.getPatientID();
			
			if (parameter[0].equalsIgnoreCase("ADDTM")) {
				if (parameter.length < 3)
					throw new Exception("Zu wenig Parameter, Patientenummer fehlt!");
				
				patientID = Long.parseLong(parameter[2]);
			}
			
			// Extra words are passed to the dialog only for "ADD". For example "ADD p q" gives
			// realParameters {"p","q"}.
			if (parameter[0].equalsIgnoreCase("ADDTM") || parameter.length < 2) {
				terminAnlegenDialog = new TerminAnlegenDialog(evaClient, connector, selectedDate, patientID);
			} else {
				String[] realParameters = new String[parameter.length - 1];
				System.arraycopy(parameter, 1, realParameters, 0, parameter.length - 1);
				terminAnlegenDialog = new TerminAnlegenDialog(evaClient, connector, selectedDate, patientID, realParameters);
			}
			
			// "ADDTM" needs five words, for example "ADDTM X 123 480 15": X and the last number go
			// to setFixedTermin, 123 is the patient and 480 is converted with the selected date.
			// Fewer than five throws after the dialog has been created.
			if (parameter[0].equalsIgnoreCase("ADDTM")) {
				if (parameter.length < 5)
					throw new Exception("Zu wenig Parameter, Termin fehlt!");
				
				terminAnlegenDialog.setFixedTermin(parameter[1], Termin.getDateFromMinutes(parameter[3], selectedDate), Integer.parseInt(parameter[4]));
			}
			
			terminAnlegenDialog.initGUI();
		} else
			throw new Exception("Fehlerhafte Startparameter \"" + parameters + "\"");
	}
	
	@Override
	public void postShow() {
		// The first waiting room gets focus; the first room gets it only if there are no waiting
		// rooms.
		if (!wartezimmer.isEmpty())
			wartezimmer.get(0).getListe().requestFocus();
		else if (!raeume.isEmpty())
			raeume.get(0).getListe().requestFocus();
	}
	
	/**
	 * Fragt alle Sammelaufrufe ab
	 *
	 * @return Die Wartezimmer-Sammelaufrufe
	 * @throws RemoteException       Wenn es ein Problem mit dem Zugriff auf die Datenbank gab
	 * @throws MumpsExecuteException Wenn es ein Problem mit dem Zugriff auf die Datenbank gab
	 */
	private TreeMap<String, String> getAllSammelaufrufe() throws RemoteException, MumpsExecuteException {
		TreeMap<String, String> optionIDs = new TreeMap<>();
		// Reads the SAMWZ subtree of TMPRM in the TvUCI, four levels deep. Each child key is a
		// Sammelaufruf ID.
		Globals globals = connector.getGlobals(evaClient.getTvUCI(), "TMPRM", 4, "SAMWZ");
		for (Map.Entry<String, GlobalMap> entrySet : globals.getGlobalMap().getGlobalMap().entrySet()) {
			String id = entrySet.getKey(), name = null;
			Global global = entrySet.getValue().getValue();
			if (global != null)
				name = global.getValue();
			
			String anzeige;
			// Builds the label "name (id)", for example ID "1" named "Praxis" gives "Praxis (1)".
			// An empty or missing name falls back to the bare ID.
			if (name != null && !name.isEmpty())
				anzeige = name + " (" + id + ")";
			else anzeige = id;
			optionIDs.put(anzeige, id);
		}
		return optionIDs;
	}
	
	/**
	 * Ruft einen Sammelaufruf auf und fügt die Wartezimmer und Raeume hinzu
	 *
	 * @param sammelAufrufID Identifier des Aufrufs
	 * @param now            Das Datum, das für die Neuen vergeben werden soll
	 * @throws RemoteException       Wenn es ein Problem mit dem Zugriff auf die Datenbank gab
	 * @throws MumpsExecuteException Wenn es ein Problem mit dem Zugriff auf die Datenbank gab
	 */
	private void addWartezimmerFromSammelaufruf(String sammelAufrufID, Date now) throws RemoteException, MumpsExecuteException {
		// Only the subtree of this one Sammelaufruf is read, two levels deep, to reach its WZ and
		// RAUM lists.
		Globals globals = connector.getGlobals(evaClient.getTvUCI(), "TMPRM", 2, "SAMWZ", sammelAufrufID);
		
		for (Global global : globals.getGlobalMap().get("WZ").getAllGlobalsNumericallyOrdered()) {
			// Blank entries are skipped. Entries whose TMPRM WZ node no longer exists are logged
			// and skipped rather than built.
			if (!global.getValue().trim().isEmpty())
				if (connector.existsNode(evaClient.getTvUCI(), "^TMPRM(\"WZ\",\"" + global.getValue().trim() + "\")"))
					wartezimmer.add(new Wartezimmer(evaClient, connector, global.getValue().trim(), now, false, regNodePathName, true, this));
				else
					logger.log(Level.INFO, "Der Sammelaufruf " + sammelAufrufID + " enthält das gelöschtes Wartezimmer " + global.getValue().trim());
		}
		
		for (Global global : globals.getGlobalMap().get("RAUM").getAllGlobalsNumericallyOrdered()) {
			if (!global.getValue().trim().isEmpty())
				if (connector.existsNode(evaClient.getTvUCI(), "^TMPRM(\"RAUM\",\"" + global.getValue().trim() + "\")"))
					raeume.add(new Wartezimmer(evaClient, connector, global.getValue().trim(), now, true, regNodePathName, true, this));
				else
					logger.log(Level.INFO, "Der Sammelaufruf " + sammelAufrufID + " enthält den gelöschten Raum " + global.getValue().trim());
		}
	}
	
	@Override
	public boolean isPatientRelated() {
		return false;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	/**
	 * @return Der Konnektor zur Datenbank
	 */
	public EVAConnector getConnector() {
		return connector;
	}
	
	/**
	 * @return Der EVA-Client
	 */
	public EVAClientInterface getEvaClient() {
		return evaClient;
	}
	
	/**
	 * @return Der Logger
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * Räumt die aktuellen Wartezimmer und Räume auf und leert die Listen
	 */
	private void cleanupCurrentWartezimmerUndRaeume() {
		// Each table is cleaned up before the list is emptied, since clearing alone would not
		// release it.
		for (Wartezimmer wz : wartezimmer)
			wz.cleanup();
		wartezimmer.clear();
		for (Wartezimmer wz : raeume)
			wz.cleanup();
		raeume.clear();
	}
	
	@Override
	public void cleanup() {
		cleanupCurrentWartezimmerUndRaeume();
		// The dialog and the panel are cleaned up only if createGUI created them.
		if (terminAnlegenDialog != null)
			terminAnlegenDialog.cleanup();
		if (panel != null)
			panel.cleanup();
	}
	
	@Override
	public boolean isDialog() {
		// Null or blank parameters mean panel mode. "ADD" or "ADDTM" as the first word, ignoring
		// case, mean dialog mode, and then getDialog supplies the dialog.
		if (parameters != null && !parameters.trim().isEmpty()) {
			String parameter[] = parameters.split(" ");
			if (parameter.length >= 1 && parameter[0].equalsIgnoreCase("ADD") || parameter[0].equalsIgnoreCase("ADDTM"))
				return true;
		}
		return false;
	}
	
	@Override
	public JDialog getDialog() {
		return terminAnlegenDialog;
	}
	
	/**
	 * @return Alle Wartezimmer
	 */
	public List<Wartezimmer> getAllWartezimmer() {
		return wartezimmer;
	}
	
	/**
	 * @return Alle Räume
	 */
	public List<Wartezimmer> getAllRaeume() {
		return raeume;
	}
	
	@Override
	public void postReadConfig() {
		applyConfig();
	}
	
	@Override
	public void applyConfig() {
		// Before createGUI there is no panel, so settings read in init only take effect later in
		// the constructor call.
		if (panel != null)
			panel.organizeLayout(maxTablesInRowWartezimmer.value, maxTablesInRowRaeume.value);
	}
	
	/**
	 * @return Das ausgewählte Datum
	 */
	public Date getSelectedDate() {
		return selectedDate;
	}
	
	/**
	 * Setzt das ausgewählte Datum
	 * @param selectedDate Das neue Datum
	 */
	public void setSelectedDate(Date selectedDate) {
		// Date.equals compares milliseconds, so another time on the same day still counts as a
		// change and is pushed to the tables.
		if (this.selectedDate != null && this.selectedDate.equals(selectedDate))
			return;
		
		this.selectedDate = selectedDate;
		
		// Each table model receives the new date together with its own Wartezimmer, before the
		// title is updated.
		for (Wartezimmer wz : wartezimmer)
			wz.getTableModel().setDate(selectedDate, wz);
		for (Wartezimmer wz : raeume)
			wz.getTableModel().setDate(selectedDate, wz);
		
		setTitle();
	}
	
	/**
	 * @return Alle Sammelaufrufe (Schlüssel: Anzeigename => Wert: ID)
	 */
	public TreeMap<String, String> getAlleSammelaufrufe() {
		return alleSammelaufrufe;
	}
}
