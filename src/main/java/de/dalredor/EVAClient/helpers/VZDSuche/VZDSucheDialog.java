/*
 * Lets the user search an LDAP directory by name and place and take one hit into the doctor
 * records of the database. The constructor builds the form and table; showComponents prefills the
 * fields from a given doctor, may start a search and then opens the modal dialog. search starts a
 * SwingWorker that reads the directory address from the database, queries LDAP off the Swing
 * thread and, in done, fills entryList, which the table model reads. uebernehmen then either
 * writes the selected entry's KIM address to the given doctor or creates a new doctor record from
 * it and keeps the new ID for getUaId.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Suche im Verzeichnisdienst der TI (VZD) über LDAP. Mit Arzt wird die KIM-Adresse des gewählten Eintrags
 * bei diesem Arzt gespeichert, ohne Arzt wird aus dem gewählten Eintrag ein neuer Eintrag in den
 * Ärztestammdaten angelegt (getUaId).
 */
public class VZDSucheDialog extends JDialog {

	/**
	 * Only one context exists; uebernehmen switches on it and does nothing for other values.
	 */
	public enum DialogContext {
		UA_SUCHE
	}

	/**
	 * @param uArzt
	 *            Arzt, dessen KIM-Adresse gesucht wird; null für einen neuen Eintrag
	 * @param sofortSuchen
	 *            beim Öffnen gleich nach Name und Ort des Arztes suchen
	 */
	public VZDSucheDialog(EVAClientInterface evaClient, String uci, EVAUeberweisenderArzt uArzt, DialogContext context, boolean sofortSuchen) {
		this.evaClient = evaClient;
		this.connector = evaClient.getEVAConnector();
		this.logger = evaClient.getLogger();
		this.uci = uci;
		this.uArzt = uArzt;
		this.context = context;
		this.sofortSuchen = sofortSuchen;

		// If the resolver setup does not report success, its message is logged and the dialog is
		// still built.
		resolver = new EpaPracticeResolver(evaClient, uci, logger);
		if (!"SUCCESS".equals(resolver.getResultMessage())) {
			logger.log(Level.WARNING, resolver.getResultMessage());
		}

		initComponents();
	}

	/**
	 * Zeigt den Dialog (modal)
	 */
	public void showComponents() {

		String arztName = "";
		if (uArzt != null) {
			try {
				arztName = uArzt.getVorname("") + " " + uArzt.getNachname("");
				// Only the surname is used as the name search term.
				searchFieldName.setText(uArzt.getNachname(""));
				// Nur der Ort, ohne PLZ
				searchFieldOrt.setText(uArzt.getPlzUndOrt("").replaceFirst("^[0-9]+ +", ""));
			} catch (RemoteException | MumpsExecuteException ex) {
				// A read failure keeps whatever was set so far; arztName stays empty if the name
				// itself could not be read.
				logger.log(Level.WARNING, "Fehler beim Beziehen der UA-Stammdaten zur ID " + uArzt.getID(), ex);
			}
			// Escaped because the label renders HTML.
			infoLabel.setText("<html>KIM-Adresse für <b>" + StringEscapeUtils.escapeHtml4(arztName.trim()) + "</b> im Verzeichnisdienst suchen</html>");
		} else {
			infoLabel.setText("Neuen Eintrag aus dem Verzeichnisdienst in die Ärztestammdaten übernehmen");
		}

		// Runs before setVisible because the modal setVisible blocks until the dialog closes; the
		// search then continues in the background while the dialog is open. It is skipped when the
		// surname field is empty.
		if (sofortSuchen && !searchFieldName.getText().isEmpty()) {
			search();
		}

		setLocationRelativeTo(evaClient.getMainFrame());
		searchFieldName.requestFocusInWindow();
		setVisible(true);
	}

	/**
	 * @return ID des neu angelegten Arztes, 0 wenn keiner angelegt wurde
	 */
	public long getUaId() {
		// Stays 0 unless a new entry was created successfully.
		return uaId;
	}

	/*
	 Statische Variablen
	 */

	private static final String[] ATTRIBUTE = {"sn", "givenName", "cn", "displayName", "specialization",
			"streetAddress", "postalCode", "localityName", "domainID", "mail"};

	/**
	 * Passed as the LDAP count limit; more hits raise SizeLimitExceededException, which done
	 * reports.
	 */
	private static final int MAX_TREFFER = 100;

	/*
	 Von aussen übergebene Variablen
	 */

	private final EVAClientInterface evaClient;

	private final EVAConnector connector;

	private final Logger logger;

	private final String uci;

	private final EVAUeberweisenderArzt uArzt;

	private final DialogContext context;

	private final boolean sofortSuchen;

	/*
	 Rückgabewert, die ID des neuen Arztes
	 */

	private long uaId = 0;

	private final EpaPracticeResolver resolver;

	/**
	 * The same list instance is handed to the table model, so clearing or filling it here changes
	 * the table after fireTableDataChanged; it is only changed on the Swing thread.
	 */
	private final List<Map<String, List<String>>> entryList = new ArrayList<>();

	private VZDSucheTableModel vzdTableModel;

	private NavigationSortableTable vzdTable;

	private JLabel infoLabel;

	private JTextField searchFieldName;

	private JTextField searchFieldOrt;

	private JButton searchButton;

	private JProgressBar progressBar;

	private Action searchAction;

	private Action okAction;

	private Action cancelAction;

	/**
	 * The last started search, used to refuse a second search while one runs and to cancel it on
	 * exit.
	 */
	private SearchThread searchThread;

	private void initComponents() {

		final float skalierung = evaClient.getFontSizeFactor();
		// Scaled by the font factor: 1.5 gives 270 by 42 pixels.
		Dimension buttonDimension = new Dimension((int) (180 * skalierung), (int) (28 * skalierung));

		searchAction = new SearchAction();
		okAction = new OkAction();
		cancelAction = new CancelAction();

		infoLabel = new JLabel();
		searchFieldName = new JTextField(15);
		searchFieldName.setName("Name");
		// setAction ties the field's enabled state to searchAction, so both fields are disabled
		// while a search runs, and Enter in a field starts a search. The tooltip is set afterwards
		// so it replaces the one taken from the action.
		searchFieldName.setAction(searchAction);
		searchFieldName.setToolTipText("Anfangsbuchstaben des Namens");
		searchFieldOrt = new JTextField(15);
		searchFieldOrt.setName("Ort");
		searchFieldOrt.setAction(searchAction);
		searchFieldOrt.setToolTipText("Anfangsbuchstaben von Ort oder PLZ");

		searchButton = new JButton(searchAction);
		searchButton.setPreferredSize(buttonDimension);

		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setLabelFor(searchFieldName);
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);

		JLabel ortLabel = new JLabel("Ort:");
		ortLabel.setLabelFor(searchFieldOrt);
		ortLabel.setDisplayedMnemonic(KeyEvent.VK_R);

		JPanel searchPanel = new JPanel(new MigLayout());
		searchPanel.add(infoLabel, "span, wrap");
		searchPanel.add(nameLabel);
		searchPanel.add(searchFieldName);
		searchPanel.add(ortLabel, "gap 10");
		searchPanel.add(searchFieldOrt);
		searchPanel.add(searchButton, "gap 10, wrap");

		vzdTableModel = new VZDSucheTableModel(entryList, resolver);
		vzdTable = new NavigationSortableTable();
		vzdTable.setModel(vzdTableModel);
		vzdTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		vzdTable.setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
		vzdTable.setShowSortOrderNumber(false);
		vzdTable.setShowVerticalLines(false);
		vzdTable.setShowHorizontalLines(false);
		vzdTable.setFillsViewportWithStripe(true);
		vzdTable.setFillsRight(true);
		vzdTable.setAutoResizeMode(256);
		vzdTable.setColumnSelectionAllowed(false);
		// Font height plus five pixels, so rows still fit at larger font factors.
		vzdTable.setRowHeight(vzdTable.getFontMetrics(vzdTable.getFont()).getHeight() + 5);
		vzdTable.setPreferredScrollableViewportSize(new Dimension((int) (900 * skalierung), (int) (300 * skalierung)));
		// OK is enabled only while a row is selected.
		vzdTable.getSelectionModel().addListSelectionListener(e -> okAction.setEnabled(vzdTable.getSelectedRow() > -1));
		vzdTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// A double click with the left button takes the entry like OK; the null event is
				// not read by OkAction.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					okAction.actionPerformed(null);
				}
			}
		});
		vzdTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Consumed so the table does not also move the selection to the next row.
					e.consume();
					okAction.actionPerformed(null);
				}
			}
		});
		Misc.patchFocusTraversalKeys(vzdTable);

		JScrollPane scrollPane = new JScrollPane(vzdTable);
		scrollPane.getViewport().setOpaque(true);
		scrollPane.getViewport().setBackground(Color.WHITE);

		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setString("Name und/oder Ort eingeben und suchen");

		okAction.setEnabled(false);
		JButton okButton = new JButton(okAction);
		okButton.setPreferredSize(buttonDimension);
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.setPreferredSize(buttonDimension);

		JPanel buttonPanel = new JPanel(new MigLayout("fillx"));
		buttonPanel.add(progressBar, "growx, pushx");
		buttonPanel.add(okButton, "gap 10");
		buttonPanel.add(cancelButton, "gap 10");

		add(searchPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		setTitle(uci + " - Suche im Verzeichnisdienst (VZD)");
		setMinimumSize(new Dimension(800, 320));
		setModal(true);
		setIconImages(evaClient.getIconImages());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		this.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Escape anywhere in the dialog runs cancelAction, which cancels a running search before
		// disposing.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
		this.getRootPane().getActionMap().put("ESC", cancelAction);
		this.getRootPane().setDefaultButton(searchButton);

		pack();
	}

	private void search() {

		// A search that is still running is not restarted; the request is ignored.
		if (searchThread != null && !searchThread.isDone()) {
			return;
		}

		String name = searchFieldName.getText().trim();
		String ort = searchFieldOrt.getText().trim();
		// At least one term is required; with both empty only the progress text changes.
		if (name.isEmpty() && ort.isEmpty()) {
			progressBar.setString("Bitte Name und/oder Ort eingeben.");
			return;
		}

		// Old hits are removed before the worker starts, so results of two searches never mix.
		vzdTable.clearSelection();
		entryList.clear();
		vzdTableModel.fireTableDataChanged();

		// Disabling the action also disables the search button and both fields until done enables
		// it again.
		searchAction.setEnabled(false);
		progressBar.setIndeterminate(true);
		progressBar.setString("Der Verzeichnisdienst wird durchsucht...");

		searchThread = new SearchThread(name, ort);
		searchThread.execute();
	}

	private class SearchThread extends SwingWorker<List<Map<String, List<String>>>, Void> {

		private final String name;

		private final String ort;

		private boolean zuVieleTreffer = false;

		SearchThread(String name, String ort) {
			this.name = name;
			this.ort = ort;
		}

		@Override
		protected List<Map<String, List<String>>> doInBackground() throws Exception {

			// An empty address raises a NamingException, which get in done receives wrapped in an
			// ExecutionException and shows in the error dialog.
			String url = connector.getValue(uci, "^PRM(\"VZD\",\"URL\")", false);
			if (url.isEmpty()) {
				throw new NamingException("Die Adresse des Verzeichnisdienstes ist nicht eingestellt (^PRM(\"VZD\",\"URL\")).");
			}

			// Filter: Name (Nachname oder Anzeigename) und Ort (oder PLZ)
			String filter = "(&";
			// With name and place both given the filter is
			// (&(|(sn={0}*)(cn=*{0}*)(displayName=*{0}*))(|(localityName={1}*)(postalCode={1}*))):
			// the name must start the surname or occur in cn or displayName, and the place must
			// start the locality or the postal code.
			if (!name.isEmpty()) {
				filter += "(|(sn={0}*)(cn=*{0}*)(displayName=*{0}*))";
			}
			if (!ort.isEmpty()) {
				filter += "(|(localityName={1}*)(postalCode={1}*))";
			}
			filter += ")";

			Hashtable<String, String> env = new Hashtable<>();
			// Uses the JDK LDAP provider with a 5 second connect timeout and a 30 second read
			// timeout.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, url);
			env.put("com.sun.jndi.ldap.connect.timeout", "5000");
			env.put("com.sun.jndi.ldap.read.timeout", "30000");

			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setCountLimit(MAX_TREFFER);
			controls.setReturningAttributes(ATTRIBUTE);

			List<Map<String, List<String>>> result = new ArrayList<>();
			DirContext ctx = new InitialDirContext(env);
			try {
				// {0} and {1} are filled from the filterArgs array, which JNDI escapes, so special
				// characters typed by the user are matched literally.
				NamingEnumeration<SearchResult> answer = ctx.search("", filter, new Object[]{name, ort}, controls);
				while (answer.hasMore()) {
					SearchResult sr = answer.next();
					Map<String, List<String>> mapAttributes = new HashMap<>();
					// Each hit becomes a map from attribute name to all its values as strings;
					// attributes the entry lacks get no key.
					for (String attributName : ATTRIBUTE) {
						Attribute attribut = sr.getAttributes().get(attributName);
						if (attribut != null) {
							List<String> werte = new ArrayList<>();
							for (int i = 0; i < attribut.size(); i++) {
								werte.add(String.valueOf(attribut.get(i)));
							}
							mapAttributes.put(attributName, werte);
						}
					}
					result.add(mapAttributes);
				}
			} catch (SizeLimitExceededException ex) {
				zuVieleTreffer = true;
			} finally {
				ctx.close();
			}
			return result;
		}

		@Override
		protected void done() {

			// exit cancels a running worker, and the dialog is gone by then, so nothing is
			// updated.
			if (isCancelled()) {
				// Dialog wurde geschlossen
				return;
			}
			progressBar.setIndeterminate(false);
			searchAction.setEnabled(true);
			try {
				entryList.addAll(get());
				vzdTableModel.fireTableDataChanged();
				for (int i = 0; i < vzdTable.getColumnCount(); i++) {
					TableUtils.autoResizeColumn(vzdTable, i, true);
				}
				int anzahl = entryList.size();
				// The limit message takes precedence; otherwise 1 gives the singular text, 0 gives
				// "keine" and 7 gives "Es wurden 7 Einträge gefunden."
				if (zuVieleTreffer) {
					progressBar.setString("Es wurden mehr als " + MAX_TREFFER + " Einträge gefunden, bitte die Suche eingrenzen.");
				} else if (anzahl == 1) {
					progressBar.setString("Es wurde ein Eintrag gefunden.");
				} else {
					progressBar.setString("Es wurden " + (anzahl == 0 ? "keine" : anzahl) + " Einträge gefunden.");
				}
				if (anzahl > 0) {
					// The first row is selected and focused, so Enter or OK takes it right away.
					vzdTable.setRowSelectionInterval(0, 0);
					vzdTable.requestFocusInWindow();
				}
			} catch (InterruptedException | ExecutionException ex) {
				logger.log(Level.WARNING, "Fehler bei der Suche im Verzeichnisdienst", ex);
				progressBar.setString("Fehler bei der Suche im Verzeichnisdienst");
				// get wraps the worker's exception; its cause supplies the message, with the
				// NamingException root cause appended when there is one, and String.valueOf turns
				// a null message into text before escaping.
				Throwable ursache = ex.getCause() != null ? ex.getCause() : ex;
				String meldung = ursache.getMessage();
				if (ursache instanceof NamingException && ((NamingException) ursache).getRootCause() != null) {
					meldung += " (" + ((NamingException) ursache).getRootCause().getMessage() + ")";
				}
				OkDialog.getInstance(evaClient).showDialog(
						VZDSucheDialog.this, null, 2,
						"EVA Arbeitsplatz V2", "Suche im Verzeichnisdienst",
						"<html>Bei der Suche im Verzeichnisdienst ist ein Fehler aufgetreten:<br>"
								+ StringEscapeUtils.escapeHtml4(String.valueOf(meldung)) + "</html>");
			}
		}
	}

	/**
	 * Übernimmt den gewählten Eintrag: KIM-Adresse zum Arzt speichern oder neuen Arzt anlegen
	 */
	private void uebernehmen() {

		int tableRowIndex = vzdTable.getSelectedRow();
		if (tableRowIndex < 0) {
			return;
		}
		// The table may be sorted, so the view row is mapped to the model row before entryList and
		// the model are read.
		int modelRowIndex = TableModelWrapperUtils.getActualRowAt(vzdTable.getModel(), tableRowIndex);
		Map<String, List<String>> eintrag = entryList.get(modelRowIndex);
		// Column 5 of the model is taken as the KIM address.
		String kim = (String) vzdTableModel.getValueAt(modelRowIndex, 5);

		try {
			switch (context) {
			case UA_SUCHE:
				if (uArzt != null) {
					// Without an address the user is told and the dialog stays open.
					if (kim.isEmpty()) {
						OkDialog.getInstance(evaClient).showDialog(
								this, null, 1,
								"EVA Arbeitsplatz V2", "Suche im Verzeichnisdienst",
								"Der gewählte Eintrag hat keine KIM-Adresse.");
						return;
					}
					// Writes the address to the existing doctor's node; literal keeps it one
					// quoted string in the command.
					connector.executeCommand(uci, "S ^UA(" + uArzt.getID() + ",\"KIM\")=" + literal(kim));
				} else {
					// Name wie in der Tabelle: Praxen ohne Vornamen mit ihrem Anzeigenamen
					String vorname = erster(eintrag, "givenName");
					String nachname = erster(eintrag, "sn");
					// An empty first name or "-" marks an entry without a person, so table column
					// 0 is used as the surname.
					if (vorname.isEmpty() || "-".equals(vorname)) {
						vorname = "";
						nachname = (String) vzdTableModel.getValueAt(modelRowIndex, 0);
					}
					// One command raises the ^UA counter ($G counts an undefined node as 0), uses
					// the new value as ID, stores the fields and writes the ID; a counter of 41
					// gives ID 42 and the output "42".
					String id = connector.executeCommand(uci, "S ^UA=$G(^UA)+1,ID=^UA"
							+ ",^UA(ID,\"NAME\")=" + literal(nachname)
							+ ",^UA(ID,\"VORNAME\")=" + literal(vorname)
							+ ",^UA(ID,\"FACH\")=" + literal((String) vzdTableModel.getValueAt(modelRowIndex, 1))
							+ ",^UA(ID,\"ORT\")=" + literal((String) vzdTableModel.getValueAt(modelRowIndex, 3))
							+ ",^UA(ID,\"KIM\")=" + literal(kim)
							+ " W ID");
					// Output that is not a number raises NumberFormatException, which is handled
					// below like a database error.
					uaId = Long.parseLong(id.trim());
				}
				break;
			default:
				break;
			}
		} catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
			// On any error the dialog stays open and uaId keeps its value.
			logger.log(Level.WARNING, "Fehler beim Speichern des Eintrags aus dem Verzeichnisdienst", ex);
			OkDialog.getInstance(evaClient).showDialog(
					this, null, 2,
					"EVA Arbeitsplatz V2", "Suche im Verzeichnisdienst",
					"<html>Beim Zugriff auf die Datenbank ist ein Fehler aufgetreten:<br>" + ex.getMessage() + "</html>");
			return;
		}
		// Reached only after success; the default branch also closes the dialog without writing
		// anything.
		exit();
	}

	private static String erster(Map<String, List<String>> eintrag, String attribut) {
		List<String> werte = eintrag.get(attribut);
		// First value, or "" when the attribute is absent or has no values.
		return werte != null && !werte.isEmpty() ? werte.get(0) : "";
	}

	private static String literal(String wert) {
		// Quotes inside the value are escaped by MumpsHelper and the whole is wrapped in double
		// quotes, giving one string literal for the command.
		return "\"" + MumpsHelper.escapeQuotationMarks(wert) + "\"";
	}

	private void exit() {

		if (searchThread != null && !searchThread.isDone()) {
			// cancel(true) interrupts the worker, and done then returns without touching the
			// closed dialog.
			searchThread.cancel(true);
		}
		dispose();
	}

	private class SearchAction extends AbstractAction {

		public SearchAction() {

			putValue(NAME, "Suchen ...     ");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(SHORT_DESCRIPTION, "Suche im Verzeichnisdienst starten");
			putValue(SMALL_ICON, Icons.getSmallImageIcon("medical", "Search doctor"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("medical", "Search doctor"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			// Also runs from Enter in either search field and from the default button.
			search();
		}
	}

	private class OkAction extends AbstractActions.AbstractOkAction {

		public OkAction() {

			putValue(NAME, "Übernehmen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_B);
			putValue(SHORT_DESCRIPTION, "Den gewählten Eintrag übernehmen");
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The dialog closes only if the entry was taken without error.
			uebernehmen();
		}
	}

	private class CancelAction extends AbstractActions.AbstractCancelAction {

		@Override
		public void actionPerformed(ActionEvent e) {

			// Used by the cancel button and the Escape key.
			exit();
		}
	}
}
