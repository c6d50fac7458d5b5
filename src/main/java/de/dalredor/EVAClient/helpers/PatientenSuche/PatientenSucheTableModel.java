/*
 * Supplies patient search results as rows to the Swing tables registered as listeners, reading
 * each cell lazily from an EVAPatient. A search cancels any running search and preload, sets a
 * wait cursor and disables the listening tables, then runs the connector search on a SwingWorker
 * that prefetches the first 50 hits. On the event thread the worker swaps in the list, notifies
 * listeners, restores the tables and starts a thread that prefetches the rest. The other
 * getPatients overload shows a given list at once and prefetches all of it in the background. The
 * swingWorker and preloadThread fields are shared between calls: each new call cancels or
 * interrupts the older work, and a finished worker publishes only while it is still the current
 * one.
 */
package de.dalredor.EVAClient.helpers.PatientenSuche;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Cursor;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PatientenSucheTableModel implements TableModel {
	/**
	 * Number of hits prefetched inside the worker before display; the rest are prefetched
	 * afterwards by a separate thread, e.g. 120 hits give indices 0..49 in the worker and 50..119
	 * in the preload thread.
	 */
	private static final int nonLazyPatientPreloadSize = 50;
	private final EVAConnector connector;
	private final String uci;
	/**
	 * A search asks the connector for maximumCount + 1 hits, so 501 with the default of 500; the
	 * value is read when the worker runs, not when the search is requested.
	 */
	private int maximumCount = 500;
	private final Logger logger;
	public enum Spalte {
		PNR, Nachname, Vorname, Geburtsdatum, Geschlecht, Schein,
	}
	
	public PatientenSucheTableModel(EVAConnector connector, final String uci, Logger logger) {
		super();
		this.connector = connector;
		this.uci = uci;
		this.logger = logger;
	}

	private ArrayList<EVAPatient> patients = new ArrayList<EVAPatient>();
	/**
	 * Listeners receive change events, and those that are JComponents or JTables also get their
	 * cursor and enabled state driven by searches.
	 */
	private final LinkedList<TableModelListener> listeners = new LinkedList<>();
	
	/**
	 * Only listeners that are JComponents are touched; the change is posted with invokeLater so it
	 * lands on the event thread whether called from the caller's thread or from done().
	 */
	private void setCursorForListeners(final Cursor cursor) {
		for(final TableModelListener listener: listeners) {
			if (listener instanceof JComponent) {
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						((JComponent)listener).setCursor(cursor);
					}
				});
			}
		}
	}
	
	/**
	 * Only JTable listeners are enabled or disabled, again via invokeLater for thread confinement.
	 */
	private void enableListeners(final boolean enabled) {
		for(final TableModelListener listener: listeners) {
			if (listener instanceof JTable) {
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
						((JTable)listener).setEnabled(enabled);
					}
				});
			}
		}
	}
	
	/**
	 * The current search; done() compares itself against this field to discard results of searches
	 * that were replaced.
	 */
	private SwingWorker<ArrayList<EVAPatient>, Void> swingWorker = null;
	private Thread preloadThread = null;
	
	/**
	 * Shows a ready list without searching. Nulling swingWorker makes any older worker's done()
	 * return early, so its result cannot overwrite this list.
	 */
	public synchronized void getPatients(final ArrayList<EVAPatient> patients) {
		if (swingWorker != null && !swingWorker.isDone()) swingWorker.cancel(true);		
		swingWorker = null; // das Ergebnis einer älteren Suche nicht mehr übernehmen
		if (preloadThread != null && preloadThread.isAlive()) preloadThread.interrupt();
		preloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				long before = System.currentTimeMillis();
				// Stops between patients once interrupted by a newer call; a failure for one
				// patient is logged and the loop moves on to the next.
				for (int i = 0; i < patients.size() && !Thread.interrupted(); i++) {
					try {
						patients.get(i).prefetchAll();						
					} catch (RemoteException e) {
						logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
					} catch (MumpsExecuteException e) {
						logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
					}
				}
				if (!Thread.interrupted()) logger.log(Level.FINER, "Vorladen der Patienten-Stammdaten dauerte " + (System.currentTimeMillis() - before) + " ms für " + patients.size() + " Patienten");
			}
		}, "Patienten-Stammdaten Preload-Thread");
		preloadThread.start();
		// Undoes the wait cursor and disabled state an unfinished search may have left behind.
		setCursorForListeners(Cursor.getDefaultCursor());
		enableListeners(true);
		this.patients = patients;
		// Listeners are notified directly on the calling thread, not through invokeLater.
		informListeners(new TableModelEvent(this));
	}
	
	/**
	 * Starts an asynchronous search; the table keeps showing its old rows until the worker's
	 * done() replaces them.
	 */
	public synchronized void getPatients(final String nachname, final String vorname, final String geburtsdatum, final String geschlecht) {
		setCursorForListeners(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		enableListeners(false);
		// cancel(true) interrupts the older worker's thread, which its prefetch loop detects and
		// answers with a CancellationException.
		if (swingWorker != null && !swingWorker.isDone()) swingWorker.cancel(true);		
		if (preloadThread != null && preloadThread.isAlive()) preloadThread.interrupt();
		swingWorker = new SwingWorker<ArrayList<EVAPatient>, Void>() {

			@Override
			protected ArrayList<EVAPatient> doInBackground() throws Exception {
				long before = System.currentTimeMillis();
				// With no name given and a date that is blank, "." or "..", no query is sent and
				// an empty list is returned, clearing the table.
				if (vorname.trim().isEmpty() && nachname.trim().isEmpty() && (geburtsdatum.trim().isEmpty() || geburtsdatum.trim().equals("..") || geburtsdatum.trim().equals("."))) {
					return new ArrayList<EVAPatient>(0);
				}
				
				// short pause before the search
				Thread.sleep(100);
				
				ArrayList<EVAPatient> patients = connector.searchPatient(uci, nachname, vorname, geburtsdatum, geschlecht, maximumCount + 1);
				// Prefetches min(50, size) patients, e.g. all 30 of a 30-hit result, so the first
				// visible rows render from loaded data.
				for (int i = 0; i < Math.min(nonLazyPatientPreloadSize, patients.size()); i++) {
					if (Thread.interrupted()) throw new CancellationException("Unterbrechung bei Patient " + i);
					try {
						patients.get(i).prefetchAll();
					} catch (RemoteException e) {
						logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
					} catch (MumpsExecuteException e) {
						logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
					}
				}
				logger.log(Level.FINEST, patients.size() + " Patienten gefunden (" + (System.currentTimeMillis() - before) + " ms)!");
				return patients;
			}
			
			@Override
			protected void done() {
				super.done();
				// done() runs on the event thread; if a later call replaced or nulled swingWorker,
				// this result is dropped.
				if (swingWorker != this) return; // eine neuere Suche gilt
				try {
					// get() does not block here because the worker has already finished.
					final ArrayList<EVAPatient> patients = get();				
					PatientenSucheTableModel.this.patients = patients;
					informListeners(new TableModelEvent(PatientenSucheTableModel.this));
					setCursorForListeners(Cursor.getDefaultCursor());
					enableListeners(true);
					// Only results larger than 50 need the second preload, which starts at index
					// 50; for 120 hits it loads 70 patients.
					if (patients.size() > nonLazyPatientPreloadSize) {
						preloadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								long before = System.currentTimeMillis();
								for (int i = nonLazyPatientPreloadSize; i < patients.size() && !Thread.interrupted(); i++) {
									try {
										patients.get(i).prefetchAll();						
									} catch (RemoteException e) {
										logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
									} catch (MumpsExecuteException e) {
										logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten von Patient " + patients.get(i).getPatientID(), e);
									}
								}
								if (!Thread.interrupted()) logger.log(Level.FINER, "Vorladen der Patienten-Stammdaten dauerte " + (System.currentTimeMillis() - before) + " ms für " + (patients.size() - nonLazyPatientPreloadSize) + " Patienten");
							}
						}, "Patienten-Stammdaten Preload-Thread");
						preloadThread.start();					
					}
				} catch (InterruptedException e) {
					logger.log(Level.FINEST, "Patientensuche unterbrochen");
				} catch (CancellationException e) {
					logger.log(Level.FINEST, "Patientensuche unterbrochen");
				} catch (ExecutionException e) {
					setCursorForListeners(Cursor.getDefaultCursor());
					enableListeners(true);
					logger.log(Level.WARNING, "Fehler bei der Patientensuche", e);
				}
			}				
		};
		swingWorker.execute();
	}

	@Override
	public int getRowCount() {
		return patients.size();
	}

	@Override
	public int getColumnCount() {
		return Spalte.values().length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex < Spalte.values().length) {
			Spalte spalte = Spalte.values()[columnIndex];
			return spalte.name();
		}
		return "Unbekannt";
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		Spalte spalte = null;
		if (columnIndex < Spalte.values().length) {
			spalte = Spalte.values()[columnIndex];
		}
		if (spalte != null) {
			switch (spalte) {
			case Geburtsdatum:
				return java.sql.Date.class;
				
			default:
				return String.class;				
			}
		}
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	/**
	 * Returns null for an index past the last column.
	 */
	public Spalte getSpalte(int columnIndex) {
		if (columnIndex < Spalte.values().length) {
			return Spalte.values()[columnIndex];
		}
		return null;		
	}
	
	/**
	 * Returns null for a row index past the end of the list.
	 */
	public EVAPatient getPatientAt(int rowIndex) {
		EVAPatient patient = null;
		if (rowIndex < patients.size()) patient = patients.get(rowIndex);
		return patient;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex >= Spalte.values().length && rowIndex <= patients.size()) {
			return "Unbekannt";
		}
		Spalte spalte = Spalte.values()[columnIndex];
		EVAPatient patient = patients.get(rowIndex);
		// Each value is fetched from the patient object per call; a remote or MUMPS failure is
		// logged and the cell shows "Fehler!".
		try {
			switch (spalte) {
			case PNR:
				return Long.toString(patient.getPatientID());
				
			case Geschlecht:
				return patient.getGeschlecht();
				
			case Geburtsdatum:
				return patient.getGeburtsdatum();
				
			case Nachname:
				return patient.getNachname();
				
			case Vorname:
				return patient.getVorname();
				
			case Schein:
				return patient.getScheine();
				
			default:
				return "Unbekannt";
			}
		} catch (RemoteException e) {
			logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten zu Patient " + patient.getPatientID(), e);
		} catch (MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Beziehen der Patienten-Stammdaten zu Patient " + patient.getPatientID(), e);
		}
		return "Fehler!";
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		listeners.add(l);

	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);

	}
	
	/**
	 * Calls every listener synchronously in registration order on the current thread.
	 */
	public void informListeners(TableModelEvent e) {
		for(TableModelListener l: listeners) {
			l.tableChanged(e);
		}
	}

	public int getMaximumCount() {
		return maximumCount;
	}

	public void setMaximumCount(int maximumCount) {
		this.maximumCount = maximumCount;
	}

}
