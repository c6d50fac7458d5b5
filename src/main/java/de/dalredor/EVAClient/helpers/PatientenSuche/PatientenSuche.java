/*
 * Swing panel that looks up patients in one of two modes, by name fields (last name, first name,
 * birth date, sex) or by patient ID, and lists the results in a JTable backed by a
 * PatientenSucheTableModel. Every edit in a text field, every change of the sex combo box and
 * every mode switch runs updateTable. In name mode it passes the filter strings to the model; in
 * ID mode it fetches one patient, or that patient's cases, through the connector and hands the
 * list to the model. The panel also listens to the model and writes the hit count into a label.
 * The public setters switch the mode first, so the right fields are enabled and searched.
 */
package de.dalredor.EVAClient.helpers.PatientenSuche;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The panel registers itself as the document listener of all four text fields, the action listener
 * of the combo box and both radio buttons, and a listener of the table model.
 */
public class PatientenSuche extends JPanel implements DocumentListener, ActionListener, TableModelListener {
	public enum Geschlecht {
		Unbekannt, Maennlich, Weiblich
	};

	private JTextField txtVorname;
	private JTextField txtNachname;
	private JTextField txtGeburtsdatum;
	private JComboBox<Geschlecht> comboBoxGeschlecht;
	private JTable table;

	/**
	 * connector and uci are used directly for the ID lookup in updateTable and are also passed to
	 * the table model for the name search.
	 */
	private final EVAConnector connector;
	private final String uci;
	private final PatientenSucheTableModel tableModel;
	private JPanel mainPanel;
	private final Logger logger;
	private JScrollPane tableScrollPane;
	private ButtonGroup btnGroup;
	private JRadioButton rdiobtnSearch;
	private JRadioButton rdiobtnPatientID;
	private JTextField txtPatientenID;
	private JLabel lblNumberOfPatientsFound;

	/**
	 * When true, the ID search fills the table with the patient's getFaelle() instead of the
	 * patient itself; only updateTable reads it, so a change shows on the next search.
	 */
	private boolean patientenIDSucheZeigtFaelle = false;

	private GridBagConstraints getGridBagConstraints(int gridx, int gridy, boolean fill) {
		return getGridBagConstraints(gridx, gridy, 1, fill);
	}

	private GridBagConstraints getGridBagConstraints(int gridx, int gridy) {
		return getGridBagConstraints(gridx, gridy, 1, true);
	}

	/**
	 * With fill false, weightx stays 0 and fill stays NONE, which is used for labels and radio
	 * buttons; the WEST anchor keeps every cell left-aligned.
	 */
	private GridBagConstraints getGridBagConstraints(int gridx, int gridy, int gridwidth, boolean fill) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = gridx;
		constraints.gridy = gridy;
		constraints.gridwidth = gridwidth;
		if (fill) {
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
		}
		constraints.anchor = GridBagConstraints.WEST;
		return constraints;
	}

	/**
	 * @wbp.parser.constructor
	 */
	public PatientenSuche(EVAConnector connector, String uci, Logger logger) {
		// These fields are assigned before the table model is created, because the model is built
		// from them.
		this.connector = connector;
		this.uci = uci;
		this.logger = logger;

		setLayout(new BorderLayout(0, 0));

		mainPanel = new JPanel();
		add(mainPanel);
		mainPanel.setLayout(new BorderLayout(0, 0));

		JPanel suchPanel = new JPanel();
		mainPanel.add(suchPanel, BorderLayout.SOUTH);
		suchPanel.setLayout(new GridBagLayout());

		btnGroup = new ButtonGroup();

		rdiobtnSearch = new JRadioButton("Suche über Patienten-Namen");
		btnGroup.add(rdiobtnSearch);
		rdiobtnSearch.addActionListener(this);

		suchPanel.add(rdiobtnSearch, getGridBagConstraints(0, 0, 2, false));

		JLabel lblNachname = new JLabel("Nachname:");
		suchPanel.add(lblNachname, getGridBagConstraints(0, 1, false));

		txtNachname = new JTextField();
		suchPanel.add(txtNachname, getGridBagConstraints(1, 1));
		txtNachname.setColumns(20);
		txtNachname.getDocument().addDocumentListener(this);

		JLabel lblVorname = new JLabel("Vorname:");
		suchPanel.add(lblVorname, getGridBagConstraints(0, 2, false));

		txtVorname = new JTextField();
		suchPanel.add(txtVorname, getGridBagConstraints(1, 2));
		txtVorname.setColumns(20);
		txtVorname.getDocument().addDocumentListener(this);

		JLabel lblGeburtsdatum = new JLabel("Geburtsdatum:");
		suchPanel.add(lblGeburtsdatum, getGridBagConstraints(0, 3, false));

		txtGeburtsdatum = new JTextField();
		suchPanel.add(txtGeburtsdatum, getGridBagConstraints(1, 3));
		txtGeburtsdatum.setColumns(10);
		txtGeburtsdatum.getDocument().addDocumentListener(this);

		JLabel lblGeschlecht = new JLabel("Geschlecht:");
		suchPanel.add(lblGeschlecht, getGridBagConstraints(0, 4, false));

		comboBoxGeschlecht = new JComboBox<Geschlecht>(Geschlecht.values());
		suchPanel.add(comboBoxGeschlecht, getGridBagConstraints(1, 4));
		comboBoxGeschlecht.addActionListener(this);

		GridBagConstraints c = getGridBagConstraints(2, 0);
		c.gridheight = 5;
		c.fill = GridBagConstraints.BOTH;

		suchPanel.add(new JSeparator(javax.swing.SwingConstants.VERTICAL), c);

		rdiobtnPatientID = new JRadioButton("Suche über Patienten-ID");
		btnGroup.add(rdiobtnPatientID);
		rdiobtnPatientID.addActionListener(this);

		suchPanel.add(rdiobtnPatientID, getGridBagConstraints(3, 0, 2, false));

		JLabel lblPatientenID = new JLabel("Patienten-ID:");
		suchPanel.add(lblPatientenID, getGridBagConstraints(3, 1, false));

		txtPatientenID = new JTextField();
		suchPanel.add(txtPatientenID, getGridBagConstraints(4, 1));
		txtPatientenID.setColumns(20);
		txtPatientenID.getDocument().addDocumentListener(this);

		lblNumberOfPatientsFound = new JLabel("");
		suchPanel.add(lblNumberOfPatientsFound, getGridBagConstraints(4, 3));

		// The model must exist before setTable, which attaches it; table is still null here, so
		// setTable skips its detach branch.
		this.tableModel = new PatientenSucheTableModel(this.connector, this.uci, this.logger);
		setTable(new JTable());

		tableScrollPane = new JScrollPane(table);
		mainPanel.add(tableScrollPane, BorderLayout.CENTER);

		// Rdiobutton für die Suche über den Namen selektieren
		rdiobtnSearch.doClick();
	}

	/**
	 * doClick fires actionPerformed, which enables the matching fields and runs updateTable; the
	 * isSelected guard avoids that extra search when the mode is already active.
	 */
	private void setSearchByName() {
		if (!rdiobtnSearch.isSelected())
			rdiobtnSearch.doClick();

	}

	private void setSearchByPatientID() {
		if (!rdiobtnPatientID.isSelected())
			rdiobtnPatientID.doClick();
	}

	/**
	 * Set the {@link PatientenSuche} table object used to display the search results
	 * 
	 * @param table
	 */
	public void setTable(JTable table) {
		// When a table is replaced, the old table and this panel are detached from the shared
		// model and the old scroll pane is removed, so the old table gets no more events and
		// tableChanged is not registered twice.
		if (this.table != null) {
			tableModel.removeTableModelListener(this.table);
			tableModel.removeTableModelListener(this);
			mainPanel.remove(tableScrollPane);
		}

		this.table = table;

		this.table.getTableHeader().setReorderingAllowed(false);

		this.table.setModel(tableModel);
		// Renders java.sql.Date cells (the imported Date) in German medium style, with an empty
		// cell for null; the formatter is created on first use.
		this.table.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {

			DateFormat formatter = null;

			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue(Object value) {
				if (formatter == null) {
					formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
				}
				this.setText((value == null) ? "" : formatter.format(value));
			}

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The cell's enabled state follows the table, so dates are drawn disabled when the
				// table is.
				this.setEnabled(table.isEnabled());

				return this;
			}

		});

		tableModel.addTableModelListener(this);

		tableScrollPane = new JScrollPane(this.table);
		mainPanel.add(tableScrollPane, BorderLayout.CENTER);
		// validate is needed because the scroll pane may be swapped after the panel is already
		// showing.
		mainPanel.validate();
	}

	public PatientenSucheTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Each name setter switches to name mode and clears the ID; setText fires document events, so
	 * each call triggers its own search.
	 */
	public void setVorname(String vorname) {
		setSearchByName();
		txtPatientenID.setText("");
		this.txtVorname.setText(vorname);
	}

	public void setNachname(String nachname) {
		setSearchByName();
		txtPatientenID.setText("");
		this.txtNachname.setText(nachname);
	}

	public void setGeburtsdatum(String geburtsdatum) {
		setSearchByName();
		txtPatientenID.setText("");
		this.txtGeburtsdatum.setText(geburtsdatum);
	}

	public void setGeschlecht(Geschlecht geschlecht) {
		setSearchByName();
		txtPatientenID.setText("");
		this.comboBoxGeschlecht.setSelectedItem(geschlecht);
	}

	/**
	 * Switching mode and clearing the name fields already fire searches, and setText on the ID
	 * field fires document events; the final updateTable makes sure one search runs with the
	 * finished state.
	 */
	public void setPatientID(long patientID) {
		setSearchByPatientID();
		txtVorname.setText("");
		txtNachname.setText("");
		txtGeburtsdatum.setText("");
		comboBoxGeschlecht.setSelectedItem(Geschlecht.Unbekannt);
		txtPatientenID.setText(String.valueOf(patientID));
		updateTable();
	}

	/**
	 * Every keystroke in any search field starts a full search through updateTable.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		updateTable();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		updateTable();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		updateTable();
	}

	private void updateTable() {
		if (rdiobtnSearch.isSelected()) {
			String vorname = txtVorname.getText();
			String nachname = txtNachname.getText();
			String geburtsdatum = txtGeburtsdatum.getText();
			// Accepts partial dates typed left to right: "", "12.", "12.3." and "12.03.1980"
			// match, but "12.03.80" and "1980" do not, since the year must have four digits after
			// two dots.
			if (geburtsdatum.matches("([0-9]{0,2}\\.([0-9]{0,2}\\.([0-9]{4})?)?)?")) {
				this.txtGeburtsdatum.setForeground(Color.black);
			} else {
				// Suchbegriff verwerfen
				geburtsdatum = "";
				// An invalid date is shown in red and dropped from the search, while the other
				// fields are still searched.
				this.txtGeburtsdatum.setForeground(Color.red);
			}
			// Unbekannt passes an empty string; Maennlich passes "M" and Weiblich passes "W".
			String geschlecht = "";

			Geschlecht sex = (Geschlecht) comboBoxGeschlecht.getSelectedItem();
			if (sex == Geschlecht.Maennlich)
				geschlecht = "M";
			else if (sex == Geschlecht.Weiblich)
				geschlecht = "W";

			tableModel.getPatients(nachname, vorname, geburtsdatum, geschlecht);

		} else if (rdiobtnPatientID.isSelected()) {
			// Ends up with zero entries, the single patient, or all of that patient's cases.
			ArrayList<EVAPatient> patients = new ArrayList<>(1);

			String patientIDString = txtPatientenID.getText();
			boolean fehler = false;

			// A blank or whitespace-only ID skips the lookup and hands the model an empty list.
			if (!patientIDString.trim().isEmpty()) {

				try {
					EVAPatient mainPatient = connector.getEVAPatient(uci, Long.parseLong(patientIDString.trim()));

					if (patientenIDSucheZeigtFaelle) {
						patients.addAll(mainPatient.getFaelle());
					} else {
						patients.add(mainPatient);
					}
				} catch (NumberFormatException e) {
					logger.log(Level.WARNING, "Fehler beim Auslesen der Patienten-ID", e);
				} catch (PatientNotExistentException e) {
					logger.log(Level.WARNING, "Patient existiert nicht", e);
				} catch (RemoteException e) {
					logger.log(Level.WARNING, "Fehler beim Auslesen der Fälle!", e);
					// Only connection and MUMPS failures set fehler, so the error text appears for
					// these and not for a bad or unknown ID.
					fehler = true;
				} catch (MumpsExecuteException e) {
					logger.log(Level.WARNING, "Fehler beim Auslesen der Fälle!", e);
					fehler = true;
				}
			}

			// The error text is written after the model call, so it replaces any count text that
			// tableChanged set during getPatients.
			tableModel.getPatients(patients);
			if (fehler) {
				lblNumberOfPatientsFound.setText("Fehler beim Auslesen der Fälle!");
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Both radio buttons share this listener; whichever is selected after the click decides
		// which fields are editable.
		if (e.getSource().equals(rdiobtnPatientID) || e.getSource().equals(rdiobtnSearch)) {
			// zwischen den Modi wechseln
			if (rdiobtnPatientID.isSelected()) {
				txtNachname.setEnabled(false);
				txtVorname.setEnabled(false);
				txtGeburtsdatum.setEnabled(false);
				txtPatientenID.setEnabled(true);

			} else if (rdiobtnSearch.isSelected()) {
				txtNachname.setEnabled(true);
				txtVorname.setEnabled(true);
				txtGeburtsdatum.setEnabled(true);
				txtPatientenID.setEnabled(false);
			}
			updateTable();

		} else if (e.getSource().equals(comboBoxGeschlecht))
			updateTable();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Events from other models are ignored. Counts map to the label like this: with a maximum
		// of 100, 101 rows give "100+ Patienten gefunden", 2 rows give "2 Patienten gefunden", 1
		// row gives the singular form and 0 rows give "Kein Patient gefunden".
		if (e.getSource().equals(tableModel)) {
			int patientsFound = tableModel.getRowCount();

			// anzuzeigenden Text setzen
			if (patientsFound > tableModel.getMaximumCount())
				lblNumberOfPatientsFound.setText(tableModel.getMaximumCount() + "+ Patienten gefunden");
			else if (patientsFound > 1)
				lblNumberOfPatientsFound.setText(patientsFound + " Patienten gefunden");
			else if (patientsFound == 1)
				lblNumberOfPatientsFound.setText(patientsFound + " Patient gefunden");
			else
				lblNumberOfPatientsFound.setText("Kein Patient gefunden");
		}
	}

	public boolean isPatientenIDSucheZeigtFaelle() {
		return patientenIDSucheZeigtFaelle;
	}

	/**
	 * Does not refresh the table; the new value applies from the next ID search.
	 */
	public void setPatientenIDSucheZeigtFaelle(boolean patientenIDSucheZeigtFaelle) {
		this.patientenIDSucheZeigtFaelle = patientenIDSucheZeigtFaelle;
	}
}
