/*
 * Shows a modal search over the doctor master data, lists the matches in a sortable table and
 * returns the ID of the chosen doctor to the caller. enableDialog copies the caller's filters into
 * the fields and checkboxes and may start a first search. It then blocks in setVisible until exit
 * disposes the window and returns selectedUAID. Each search reads the current inputs into shared
 * fields, locks the inputs and runs a SwingWorker that fetches the list remotely, streams rows
 * into the table model and unlocks the inputs in done. Secondary actions open a directory-service
 * dialog or change a doctor's preferred dispatch route for the selected row.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.ComboBoxDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.VZDSuche.VZDSucheDialog;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.text.StringEscapeUtils;

public class UASucheDialog extends JDialog implements ItemListener {

	/**
	 * Dialog für Arztsuche
	 */
	public UASucheDialog(EVAClientInterface evaClient) {
		// The connector and logger are taken once here and shared by the search worker and all
		// actions.
		this.evaClient = evaClient;
		this.connector = evaClient.getEVAConnector();
		this.logger = evaClient.getLogger();

		// Builds the whole UI up front, so the dialog can be shown repeatedly through enableDialog
		// without rebuilding it.
		initComponents();
	}

	/**
	 * Öffnet den Suchdialog
	 * 
	 * @param initialUAID
	 *            Optional
	 * @return UAID des gewählten Arztes
	 */
	public Long enableDialog(Component parent, String uci, String searchName, String searchOrt, Boolean onlyWithTel,
			Boolean onlyWithFax, Boolean onlyWithKvc, Boolean onlyWithHzv, Boolean onlyWithKIM, Long initialUAID) {

		// These fields are later overwritten by search() from the UI; they only seed the controls
		// for the first display. searchName must be non-null because isEmpty is called on it, and
		// the Boolean flags must be non-null because setSelected unboxes them.
		this.uci = uci;
		this.searchName = searchName;
		this.searchOrt = searchOrt;
		this.onlyWithTel = onlyWithTel;
		this.onlyWithFax = onlyWithFax;
		this.onlyWithKvc = onlyWithKvc;
		this.onlyWithHzv = onlyWithHzv;
		this.onlyWithKIM = onlyWithKIM;

		setTitle(this.uci + " - Suche in den Ärztestammdaten");

		// The checkboxes are set before the item listeners are attached, so restoring the caller's
		// filters does not fire extra searches.
		onlyWithTelCheckbox.setSelected(onlyWithTel);
		onlyWithFaxCheckbox.setSelected(onlyWithFax);
		onlyWithKvcCheckbox.setSelected(onlyWithKvc);
		onlyWithHzvCheckbox.setSelected(onlyWithHzv);
		onlyWithKIMCheckbox.setSelected(onlyWithKIM);
		searchFieldOrt.setText(searchOrt);

		// An empty name skips the initial search; the table then stays empty until the user
		// searches. With a name, initialUAID lets the worker preselect that doctor once the
		// results arrive.
		if (!searchName.isEmpty()) {
			searchFieldName.setText(searchName);
			search(initialUAID);
		}

		// Listeners are added on every call and removed again in exit, so repeated calls do not
		// stack duplicate handlers.
		onlyWithTelCheckbox.addItemListener(this);
		onlyWithFaxCheckbox.addItemListener(this);
		onlyWithKvcCheckbox.addItemListener(this);
		onlyWithHzvCheckbox.addItemListener(this);
		onlyWithKIMCheckbox.addItemListener(this);

		uaTable.getSelectionModel().addListSelectionListener(tableSelectionListener);
		uaTable.addKeyListener(tableKeyListener);
		uaTable.addMouseListener(tableMouseListener);
		this.addWindowListener(windowEventListener);

		// The dialog is modal, so setVisible blocks here until exit calls dispose; the Swing event
		// loop keeps running meanwhile, so the search worker can still fill the table.
		setLocationRelativeTo(parent);
		setVisible(true);

		// Fokus auf das Namensfeld
		searchFieldName.requestFocusInWindow();

		// Returns null when the user cancels (Escape, window close) and otherwise the ID last set
		// by the selection listener.
		return selectedUAID;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		// Any of the five filter toggles restarts the search with no preselection. The checkboxes
		// are disabled while a search runs, so a user toggle cannot start a second search mid-run.
		if (source.equals(onlyWithTelCheckbox) || source.equals(onlyWithFaxCheckbox) || source.equals(onlyWithKvcCheckbox)
				|| source.equals(onlyWithHzvCheckbox) || source.equals(onlyWithKIMCheckbox)) {
			search(null);
		}
	}

	/*
	 Statische Variablen
	 */

	private static final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

	/*
	 Von aussen übergebene Variablen
	 */

	private final EVAClientInterface evaClient;

	/**
	 * Remote access used both for the search on the worker thread and for the writes made by the
	 * actions.
	 */
	private final EVAConnector connector;

	private final Logger logger;

	/**
	 * Passed unchanged to every connector call and to the directory-service dialogs; it also
	 * prefixes the window title.
	 */
	private String uci;

	/**
	 * The search fields are written on the event thread in search() and read by
	 * SearchThread.doInBackground on a worker thread; they are not changed again until the next
	 * search starts.
	 */
	private String searchName = "";

	private String searchOrt = "";

	private Boolean onlyWithTel;

	private Boolean onlyWithFax;

	private Boolean onlyWithKvc;

	private Boolean onlyWithHzv;

	/**
	 * Selected ID: set and cleared only by the selection listener, and forced to null by every
	 * cancel path before exit.
	 */
	private Boolean onlyWithKIM;

	/*
	 Rückgabewert, die ID des gewählten Arztes
	 */

	private Long selectedUAID;

	/**
	 * Scrollpane für die Ergebnistabelle
	 */
	private JScrollPane searchScroll;

	/**
	 * Shows the search status: indeterminate while a search runs, then full with a summary text
	 * set in done.
	 */
	private JProgressBar progressMatched;

	/**
	 * Attached to each new SearchThread so the worker's progress updates reach the bar.
	 */
	private ProgressListener listenerMatched;

	/**
	 * SearchThread für Suche in der Ärztestammdatenbank
	 */
	private SearchThread searchThread;

	/**
	 * Panel mit Suchfeldern, Filtern und Buttons
	 */
	private JPanel searchPanel;

	/**
	 * TextField für Namen
	 */
	private JTextField searchFieldName;

	/**
	 * TextField für Ort
	 */
	private JTextField searchFieldOrt;

	private JCheckBox onlyWithTelCheckbox;

	private JCheckBox onlyWithFaxCheckbox;

	private JCheckBox onlyWithKvcCheckbox;

	private JCheckBox onlyWithHzvCheckbox;

	private JCheckBox onlyWithKIMCheckbox;

	private JButton searchButton;

	private JButton searchVzdButton;

	private JButton newEntryVzdButton;

	private JButton vwButton;

	private Action exitAction;

	private Action cancelAction;

	private Action searchAction;

	private Action searchVzdAction;

	private Action newEntryVzdAction;

	private Action vwAction;

	private WindowEventListener windowEventListener;

	private TableSelectionListener tableSelectionListener;

	private TableKeyListener tableKeyListener;

	private TableMouseListener tableMouseListener;

	private UASucheTableModel uaTableModel;

	/**
	 * The table is built after its model because the UATable constructor calls
	 * setModel(uaTableModel).
	 */
	private UATable uaTable;

	/**
	 * Single-selection sortable table whose column widths come from font metrics, so it scales
	 * with the font. View rows can differ from model rows after sorting, so every caller maps
	 * indexes through TableModelWrapperUtils.
	 */
	private class UATable extends NavigationSortableTable {

		public UATable() {

			setModel(uaTableModel);

			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
			setShowSortOrderNumber(false);

			setShowVerticalLines(false);
			setShowHorizontalLines(false);
			setFillsBottom(true);
			setFillsRight(true);
			setFillsSelection(false);
			setFillsViewportWithStripe(true);

			setAutoResizeMode(256);
			setColumnResizable(false);
			setColumnAutoResizable(true);
			setOptimized(true);
			setMultiColumnSortable(true);

			getTableHeader().setReorderingAllowed(true);
			getTableHeader().setResizingAllowed(true);
			TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
			installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

			// Kopfzeile nur unter Linux anpassen
			if (System.getProperty("os.name").toLowerCase().contains("linux")) {
				// The header height goes through Icons.getScaledSizeInt, so it follows the same
				// scaling as the icons.
				this.getTableHeader().setPreferredSize(new Dimension(1_000, Icons.getScaledSizeInt(32)));
				this.getTableHeader().setBackground(Color.WHITE);
			}

			setColumnSelectionAllowed(false);

			// Feste Zeilenhöhe setzen
			this.setRowHeight(getFontMetrics(getFont()).getHeight() + 5);

			// Feste Spaltenbreite
			int cw1 = getFontMetrics(getFont()).charWidth('@');
			int cw2 = getFontMetrics(getFont()).charWidth('0');

			this.getColumnModel().getColumn(0).setPreferredWidth(cw1 * 10);
			this.getColumnModel().getColumn(1).setPreferredWidth(cw1 * 8);
			this.getColumnModel().getColumn(2).setPreferredWidth(cw1 * 10);
			this.getColumnModel().getColumn(3).setPreferredWidth(cw2 * 5 + cw1 * 8);
			this.getColumnModel().getColumn(5).setPreferredWidth(cw2 * 14);
			this.getColumnModel().getColumn(6).setPreferredWidth(cw2 * 14);
			this.getColumnModel().getColumn(8).setPreferredWidth(cw1 * 12);

			//Autoresize für variable Spaltenbreite
			TableUtils.autoResizeColumn(this, 4, true);
			TableUtils.autoResizeColumn(this, 7, true);
			TableUtils.autoResizeColumn(this, 9, true);

			// The preferred viewport width is the sum of all preferred column widths plus the
			// library's extra width and one margin per column, so the dialog packs wide enough to
			// show every column; the height is fixed at 480.
			int w = 0;
			for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
				w += this.getColumnModel().getColumn(i).getPreferredWidth();
			}
			setPreferredScrollableViewportSize(new Dimension(w + TableUtils.getAutoResizeExtraWidth()
					+ getColumnCount() * this.getColumnModel().getColumnMargin(), 480));

			// Fokus korrigieren
			Misc.patchFocusTraversalKeys(this);
		}
	}

	private class TableMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// The first click of a double click already selects the row through the selection
			// listener, so exit returns that row's ID.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				exit();
			}
		}
	}

	private class TableKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			// Enter closes the dialog only when a row is selected and keeps that ID as the result.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (selectedUAID != null) {
					exit();
				}
			}
			// Escape inside the table closes the dialog with no result, even while a search is
			// running, because exit cancels the search.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				selectedUAID = null;
				exit();
			}
		}
	}

	private class TableSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {

			// Intermediate events during a drag are ignored, so the ID and button states are
			// updated once per final selection.
			if (e.getValueIsAdjusting()) {
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel) e.getSource();

			if (!lsm.isSelectionEmpty()) {
				// The lead index is a view index; it is mapped to the model row so the right
				// doctor is found after sorting.
				int index = lsm.getLeadSelectionIndex();
				int modelRow = TableModelWrapperUtils.getActualRowAt(uaTable.getModel(), index);
				selectedUAID = uaTableModel.getUAAt(modelRow).getID();
				searchVzdButton.setEnabled(true);
				vwButton.setEnabled(true);
			} else {
				// An empty selection happens, for example, when search() clears the table; the ID
				// is reset and both row-based buttons are disabled.
				selectedUAID = null;
				searchVzdButton.setEnabled(false);
				vwButton.setEnabled(false);
			}
		}
	}

	/**
	 * Common end of every close path: stop the search, detach the listeners added in enableDialog,
	 * then dispose, which ends the modal block in enableDialog.
	 */
	private void exit() {

		cancelSearch();

		this.removeWindowListener(windowEventListener);
		uaTable.getSelectionModel().removeListSelectionListener(tableSelectionListener);
		uaTable.removeMouseListener(tableMouseListener);
		uaTable.removeKeyListener(tableKeyListener);

		this.dispose();
	}

	private void initComponents() {

		final float skalierung = evaClient.getFontSizeFactor();
		// Button size grows with the client's font factor; for example, a factor of 1.25 gives 225
		// by 35 pixels.
		Dimension buttonDimension = new Dimension((int)(180 * skalierung),(int)(28 * skalierung));

		searchScroll = new JScrollPane();

		progressMatched = new JProgressBar();
		listenerMatched = new ProgressListener(progressMatched);
		// No search is running yet; cancelSearch relies on null meaning there is nothing to
		// cancel.
		searchThread = null;

		searchPanel = new JPanel();
		searchFieldName = new JTextField(10);
		searchFieldOrt = new JTextField(10);
		onlyWithTelCheckbox = new JCheckBox("Nur mit Telefoneintrag");
		onlyWithFaxCheckbox = new JCheckBox("Nur mit Faxeintrag");
		onlyWithKvcCheckbox = new JCheckBox("Nur mit KV-Connect-Eintrag");
		onlyWithKIMCheckbox = new JCheckBox("Nur mit KIM-Eintrag");
		onlyWithHzvCheckbox = new JCheckBox("Nur Teilnehmer IT-Vernetzung HzV");

		searchButton = new JButton();
		searchVzdButton = new JButton();
		newEntryVzdButton = new JButton();
		vwButton = new JButton();
		exitAction = new ExitAction();
		cancelAction = new CancelAction();
		searchAction = new SearchAction();
		searchVzdAction = new SearchVzdAction();
		newEntryVzdAction = new NewEntryVzdAction();
		vwAction = new VwAction();
		windowEventListener = new WindowEventListener();
		tableSelectionListener = new TableSelectionListener();
		tableKeyListener = new TableKeyListener();
		tableMouseListener = new TableMouseListener();
		uaTableModel = new UASucheTableModel(logger);
		uaTable = new UATable();

		/*
		 Konfiguration der Komponenten
		 */

		searchFieldName.setAction(searchAction);
		// The text fields share the search action, so Enter in either field starts a search.
		searchFieldName.setToolTipText("Anfangsbuchstabe von Name");
		searchFieldOrt.setAction(searchAction);
		searchFieldOrt.setToolTipText("Anfangsbuchstabe von Ort");

		searchButton.setAction(searchAction);
		searchButton.setPreferredSize(buttonDimension);
		searchButton.setMinimumSize(buttonDimension);

		searchVzdButton.setAction(searchVzdAction);
		// Both row-based buttons start disabled and are only enabled by the selection listener.
		searchVzdButton.setEnabled(false);
		searchVzdButton.setPreferredSize(buttonDimension);
		searchVzdButton.setMinimumSize(buttonDimension);

		newEntryVzdButton.setAction(newEntryVzdAction);
		newEntryVzdButton.setPreferredSize(buttonDimension);
		newEntryVzdButton.setMinimumSize(buttonDimension);

		vwButton.setAction(vwAction);
		vwButton.setEnabled(false);
		vwButton.setPreferredSize(buttonDimension);
		vwButton.setMinimumSize(buttonDimension);

		JLabel nameLabel = new JLabel("Name:");
		nameLabel.setLabelFor(searchFieldName);
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);

		JLabel ortLabel = new JLabel("Ort:");
		ortLabel.setLabelFor(searchFieldOrt);
		ortLabel.setDisplayedMnemonic(KeyEvent.VK_O);

		onlyWithTelCheckbox.setMnemonic(KeyEvent.VK_T);
		// The index makes the underline fall on the 'T' of "Telefoneintrag" at position 8. Without
		// it, Swing would underline the first matching letter, the 't' in "mit". Indexes 29 and 9
		// below do the same for the 'H' of "HzV" and the 'I' of "KIM".
		onlyWithTelCheckbox.setDisplayedMnemonicIndex(8);

		onlyWithFaxCheckbox.setMnemonic(KeyEvent.VK_F);
		onlyWithKvcCheckbox.setMnemonic(KeyEvent.VK_K);
		onlyWithHzvCheckbox.setMnemonic(KeyEvent.VK_H);
		onlyWithHzvCheckbox.setDisplayedMnemonicIndex(29);
		onlyWithKIMCheckbox.setMnemonic(KeyEvent.VK_I);
		onlyWithKIMCheckbox.setDisplayedMnemonicIndex(9);

		searchPanel.setLayout(new MigLayout());
		searchPanel.add(nameLabel);
		searchPanel.add(searchFieldName);
		searchPanel.add(onlyWithTelCheckbox, "gap 10");
		searchPanel.add(onlyWithKvcCheckbox, "gap 10");
		searchPanel.add(onlyWithHzvCheckbox, "gap 10, wrap");
		searchPanel.add(ortLabel);
		searchPanel.add(searchFieldOrt);
		searchPanel.add(onlyWithFaxCheckbox, "gap 10");
		searchPanel.add(onlyWithKIMCheckbox, "gap 10");
		searchPanel.add(searchButton, "gap 10, wrap");
		// The two empty labels fill the first two cells of the third row, so the three buttons
		// start under the checkbox columns.
		searchPanel.add(new JLabel(), "gap 10"); // Dummies für bessere Ausrichtung
		searchPanel.add(new JLabel(), "gap 10");
		searchPanel.add(newEntryVzdButton, "gap 10");
		searchPanel.add(searchVzdButton, "gap 10");
		searchPanel.add(vwButton, "gap 10, wrap");

		// Weiße Hintergrundfarbe des Viewports
		searchScroll.getViewport().setOpaque(true);
		searchScroll.getViewport().setBackground(Color.WHITE);
		searchScroll.setViewportView(uaTable);

		add(searchPanel, BorderLayout.NORTH);
		add(searchScroll, BorderLayout.CENTER);
		add(progressMatched, BorderLayout.SOUTH);

		setMinimumSize(new Dimension(800, 320));

		setModal(true);
		setIconImages(evaClient.getIconImages());

		this.getRootPane().setBorder(EMPTY_BORDER_5);
		// Escape anywhere in the window is bound to the key "ESC". search() and done swap the
		// action behind that key between cancelling the search and closing the dialog.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

		this.getRootPane().getActionMap().put("ESC", exitAction);

		// Enter in the window triggers searchButton, which holds either the search action or the
		// cancel action.
		this.getRootPane().setDefaultButton(searchButton);

		pack();
	}

	private class ExitAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {

			// Closing through Escape means no selection is returned.
			selectedUAID = null;
			exit();
		}
	}

	private class CancelAction extends AbstractAction {

		public CancelAction() {

			putValue(NAME, "Suche abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "process-stop"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "process-stop"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			cancelSearch();
		}
	}

	/**
	 * Safe to call repeatedly: after the first call the field is null and later calls return at
	 * once. cancel(true) may interrupt the worker, and done still runs and restores the UI.
	 */
	private void cancelSearch() {

		if (searchThread == null) {
			return;
		}

		if (!searchThread.isDone()) {
			searchThread.cancel(true);
		}

		searchThread = null;
	}

	private class SearchAction extends AbstractAction {

		public SearchAction() {

			// The trailing spaces in the label keep the button text padded.
			putValue(NAME, "Suchen ...     ");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(SHORT_DESCRIPTION, "Arztsuche starten");
			putValue(SMALL_ICON, Icons.getSmallImageIcon("medical", "Search doctor"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("medical", "Search doctor"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			search(null);
		}
	}

	private static class ProgressListener implements PropertyChangeListener {

		private final JProgressBar progressBar;

		ProgressListener(JProgressBar progressBar) {

			this.progressBar = progressBar;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {

			// SwingWorker also reports its state through property changes; only progress values
			// move the bar. The first progress event switches the bar off indeterminate mode.
			if (evt.getPropertyName().equals("progress")) {

				int progress = (Integer) evt.getNewValue();

				progressBar.setIndeterminate(false);
				progressBar.setValue(progress);
			}
		}
	}

	/**
	 * Snapshots the current inputs into the shared fields, clears old results and locks the inputs
	 * before starting the worker. Clearing the selection before clearing the model lets the
	 * selection listener reset selectedUAID and the buttons. initialUAID, when non-null, names the
	 * doctor to preselect once results arrive.
	 */
	private void search(Long initialUAID) {

		searchName = searchFieldName.getText();
		searchOrt = searchFieldOrt.getText();
		onlyWithTel = onlyWithTelCheckbox.isSelected();
		onlyWithFax = onlyWithFaxCheckbox.isSelected();
		onlyWithKvc = onlyWithKvcCheckbox.isSelected();
		onlyWithKIM = onlyWithKIMCheckbox.isSelected();
		onlyWithHzv = onlyWithHzvCheckbox.isSelected();

		uaTable.clearSelection();
		uaTableModel.clear();

		searchFieldName.setEnabled(false);
		searchFieldOrt.setEnabled(false);
		onlyWithTelCheckbox.setEnabled(false);
		onlyWithFaxCheckbox.setEnabled(false);
		onlyWithKvcCheckbox.setEnabled(false);
		onlyWithKIMCheckbox.setEnabled(false);
		onlyWithHzvCheckbox.setEnabled(false);

		// While the worker runs, both the search button and Escape cancel it; done swaps both
		// back.
		searchButton.setAction(cancelAction);
		this.getRootPane().getActionMap().put("ESC", cancelAction);

		progressMatched.setStringPainted(true);
		progressMatched.setIndeterminate(true);
		progressMatched.setString("Ärzte werden gesucht...");

		searchThread = new SearchThread(initialUAID);
		searchThread.addPropertyChangeListener(listenerMatched);
		searchThread.execute();
	}

	/**
	 * Background search worker: fetches the matches remotely, streams them to the event thread via
	 * publish and process, then reports the outcome in done. Its Boolean result is false when the
	 * remote call failed.
	 */
	private class SearchThread extends SwingWorker<Boolean, EVAUeberweisenderArzt> {

		public SearchThread(Long initialUAID) {

			this.initialUAID = initialUAID;
		}

		@Override
		protected Boolean doInBackground() throws Exception {

			logger.log(Level.FINEST, simpleThreadName + " " + getState());
			boolean noProblem;
			try {
				// One remote call returns the whole list; the rows are then published one by one,
				// and Swing may batch several into one process call.
				List<EVAUeberweisenderArzt> uaList = connector.searchEVAUeberweisenderArzt(uci, searchName, searchOrt, onlyWithTel, onlyWithFax, onlyWithKvc, onlyWithHzv, onlyWithKIM);
				for (EVAUeberweisenderArzt ua : uaList) {
					publish(ua);
				}
				noProblem = true;
			} catch (RemoteException | MumpsExecuteException ex) {
				logger.log(Level.WARNING, simpleThreadName, ex);
				noProblem = false;
			}
			return noProblem;
		}

		@Override
		protected void process(List<EVAUeberweisenderArzt> uaList) {

			for (EVAUeberweisenderArzt ua : uaList) {
				// Stops adding rows once the worker is cancelled, so a batch already queued does
				// not refill the table after cancellation.
				if (isCancelled()) {
					break;
				}
				uaTableModel.addUA(ua);
				if (initialUAID != null) {
					if (ua.getID() == initialUAID) {
						// Rows are only appended, so the new row's model index is the count minus
						// one. If several rows match, the last one wins.
						preselectedRowModel = uaTableModel.getRowCount() - 1;
					}
				}
			}
		}

		@Override
		protected void done() {

			logger.log(Level.FINEST, simpleThreadName + " " + getState());
			// Stays false when the worker was cancelled or failed, so the message below depends on
			// isCancelled to tell the two apart.
			Boolean noProblem = false;
			try {
				noProblem = get();
			} catch (CancellationException | InterruptedException ignore) {
				// cancel wurde ausgelöst
			} catch (ExecutionException ex) {
				logger.log(Level.WARNING, simpleThreadName, ex);
			}

			int uaCount = uaTableModel.getRowCount();

			String txt;
			// A failure that was not a cancellation is reported as a network problem. Otherwise
			// the message counts the model rows; for example, 3 rows give "Es wurden 3 Ärzte
			// gefunden.".
			if (!isCancelled() && !noProblem) {
				txt = "Keine Netzwerkverbindung zum EVA-Server.";
			} else {
				txt = "Die Suche nach Ärzten ";

				if (isCancelled()) {
					txt += "wurde abgebrochen";
				} else {
					txt += "ist abgeschlossen";
				}

				txt += ". ";

				txt += "Es ";
				if (uaCount == 0) {
					txt += "wurde kein Arzt";
				} else if (uaCount == 1) {
					txt += "wurde ein Arzt";
				} else {
					txt += "wurden " + uaCount + " Ärzte";
				}

				txt += " gefunden.";
			}

			progressMatched.setString(txt);
			// Sets the progress to 100 so the listener fills the bar; the summary text set above
			// stays on it.
			setProgress(100);

			searchFieldName.setEnabled(true);
			searchFieldOrt.setEnabled(true);
			onlyWithTelCheckbox.setEnabled(true);
			onlyWithFaxCheckbox.setEnabled(true);
			onlyWithKvcCheckbox.setEnabled(true);
			onlyWithKIMCheckbox.setEnabled(true);
			onlyWithHzvCheckbox.setEnabled(true);

			searchButton.setAction(searchAction);
			rootPane.getActionMap().put("ESC", exitAction);

			// Focus goes back to the name field when nothing was found or a preselection was
			// requested, and otherwise to the table for keyboard choice.
			if (uaCount == 0 || initialUAID != null) {
				searchFieldName.requestFocusInWindow();
			} else {
				uaTable.requestFocusInWindow();
			}

			// A single result is selected automatically. Otherwise the preselected model row is
			// mapped to its view row, selected and scrolled into view, which also sets
			// selectedUAID through the selection listener.
			if (uaTable.getRowCount() == 1) {
				uaTable.addRowSelectionInterval(0, 0);
			} else if (preselectedRowModel > -1) {
				int rowView = TableModelWrapperUtils.getRowAt(uaTable.getModel(), preselectedRowModel);
				uaTable.setRowSelectionInterval(rowView, rowView);
				uaTable.scrollRowToVisible(rowView);
			}
		}

		/**
		 * -1 means the initial doctor was not among the results.
		 */
		private int preselectedRowModel = -1;

		private final Long initialUAID;

		private final String simpleThreadName = getClass().getSimpleName();
	}

	/**
	 * Opens the directory-service search for the selected doctor. After the dialog closes, the
	 * row's timestamp is reset and only that row is redrawn.
	 */
	private class SearchVzdAction extends AbstractAction {

		public SearchVzdAction() {

			putValue(NAME, "KIM-Adresse suchen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(SHORT_DESCRIPTION, "KIM-Adresse zu ausgewähltem Eintrag im Verzeichnisdienst suchen");
			putValue(SMALL_ICON, Icons.getSmallImageIcon("medical", "Accounts"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("medical", "Accounts"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			int tableRowIndex = uaTable.getSelectedRow();
			// Both indexes are checked, since the view row may fail to map to a model row.
			if (tableRowIndex > -1) {
				int modelRowIndex = TableModelWrapperUtils.getActualRowAt(uaTable.getModel(), tableRowIndex);
				if (modelRowIndex > -1) {
					EVAUeberweisenderArzt uArzt = uaTableModel.getUAAt(modelRowIndex);
					VZDSucheDialog dialog = new VZDSucheDialog(evaClient, uci, uArzt, VZDSucheDialog.DialogContext.UA_SUCHE, true);
					dialog.showComponents();
					uArzt.setTimeStampZero();
					uaTableModel.fireTableRowsUpdated(modelRowIndex, modelRowIndex);
				}
			}
		}
	}

	private class NewEntryVzdAction extends AbstractAction {

		public NewEntryVzdAction() {

			putValue(NAME, "Neuer Eintrag aus VZD");
			putValue(MNEMONIC_KEY, KeyEvent.VK_V);
			putValue(SHORT_DESCRIPTION, "Neuen Eintrag aus dem Verzeichnisdienst in die Ärztestammdaten einfügen");

			putValue(SMALL_ICON, Icons.getSmallImageIcon("medical", "Account"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("medical", "Account"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			// A null doctor and false open the directory dialog for a new entry instead of an
			// existing one.
			VZDSucheDialog dialog = new VZDSucheDialog(evaClient, uci, null, VZDSucheDialog.DialogContext.UA_SUCHE, false);
			dialog.showComponents();
			long uaId = dialog.getUaId();
			// Only a positive ID counts as a result. The table is then replaced by that single
			// doctor, fetched again from the server.
			if (uaId > 0) {
				uaTableModel.clear();
				EVAUeberweisenderArzt uArzt = connector.getEVAUeberweisenderArzt(uci, uaId);
				uaTableModel.addUA(uArzt);
			}
		}
	}

	/**
	 * Lets the user pick the preferred dispatch route for the selected doctor and writes the
	 * choice to the server.
	 */
	private class VwAction extends AbstractAction {

		public VwAction() {

			putValue(NAME, "Versandweg ändern");
			putValue(MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(SHORT_DESCRIPTION, "Den bevorzugten Versandweg ändern");

			putValue(SMALL_ICON, Icons.getSmallImageIcon("medical", "Letter"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("medical", "Letter"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			int tableRowIndex = uaTable.getSelectedRow();
			if (tableRowIndex > -1) {
				int modelRowIndex = TableModelWrapperUtils.getActualRowAt(uaTable.getModel(), tableRowIndex);
				if (modelRowIndex > -1) {
					try {
						EVAUeberweisenderArzt uArzt = uaTableModel.getUAAt(modelRowIndex);
						String versandweg = uArzt.getBevorzugterVersandweg();
						String nachname = uArzt.getNachname();
						String vorname = uArzt.getVorname();
						// The empty first option offers a blank route; a stored value that is not
						// in the list leaves the first option selected.
						JComboBox comboBox = new JComboBox<>(new String[]{"", "Papier", "Fax", "KVConnect", "KIM"});
						if (versandweg != null) {
							comboBox.setSelectedItem(versandweg);
						}
						ComboBoxDialog cbDialog = new ComboBoxDialog(evaClient);
						uArzt.setTimeStampZero();
						// A null result skips the write below; the row is still redrawn either
						// way.
						versandweg = (String) cbDialog.showDialog(
								evaClient.getMainFrame(), null, comboBox, "Arztsuche",
								"Bevorzugter Versandweg", "<html>Bitte wählen Sie den bevorzugten Versandweg für<br>" + StringEscapeUtils.escapeHtml4(vorname + " " + nachname) + "</html>"
						);
						uaTableModel.fireTableRowsUpdated(modelRowIndex, modelRowIndex);
						if (versandweg != null) {
							long arztID = uArzt.getID();
							// The command string embeds the doctor's ID and the chosen route and
							// runs on the server via executeCommand.
							connector.executeCommand(uci, "S ^UA(" + arztID + ",\"VW\")=\"" + versandweg + "\"");
						}
					} catch (RemoteException | MumpsExecuteException ex) {
						// Remote and server errors are shown to the user in a message dialog
						// instead of being passed on.
						OkDialog.getInstance(evaClient).showDialog(
								evaClient.getMainFrame(), null, 2,
								"EVA Arbeitsplatz V2", "Arztsuche",
								"<html>Beim Zugriff auf die Datenbank ist ein Fehler aufgetreten:<br>" + ex.getMessage() + "</html>");
					}
				}
			}
		}
	}

	private class WindowEventListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {

			// Closing the window through its frame counts as cancelling, so no doctor is returned.
			selectedUAID = null;
			exit();
		}
	}
}
