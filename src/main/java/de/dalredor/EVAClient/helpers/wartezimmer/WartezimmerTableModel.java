package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.JRendererLabel;

/**
 * Diese Klasse stellt einen Standard-TableModel für ein Wartezimmer dar. Die gleiche Klasse verwendet ein Raum, wobei {@link #isRaum} gesetzt sein muss.
 */
public class WartezimmerTableModel extends DefaultTableRenderer implements javax.swing.table.TableModel,
		ActionListener {

	/**
	 * Mögliche Spalten
	 */
	public enum Spalten {

		/** name */
		Patientenname,
		/** anlass */
		Anlass,
		/** kommzeit */
		KommZeit,
		/** terminzeit */
		TerminZeit,
		/** komm warte zeit */
		KommWarteZeit,
		/** termin warte zeit */
		TerminWarteZeit,
		/** override */
		Overriden,
		/** schein */
		Schein,
		/** patienten nummer */
		PatientenNummer,
		/** patienten geburtstag */
		PatientenGeburtsdatum,
		/** patienten titel */
		PatientenTitel,
		/** aus wartezimmer */
		AusWartezimmer,
		/** warte nummer */
		WarteNummer,
		/** kuerzel des aufnehmenden */
		Kuerzel,
		/** betreuer */
		Betreuer,
		/** 2. betreuer */
		Betreuer2,
		/** 3. betreuer */
		Betreuer3
	}

	/** das Emblem für einen Eintrag, dessen Position manuell verändert wurde */
	private static final transient ImageIcon EMBLEM_IMPORTANT =
			Icons.getImageIcon("16", "emblems", "emblem-important");
	
	/** die Wartezimmer-ID */
	private final String wartezimmerID;
	/** die Einträge in diesem Wartezimmer */
	private final List<WartezimmerEintrag> eintraege = new LinkedList< >();
	/** der EVA-Client */
	private final transient EVAClientInterface evaClient;
	/** der Connector */
	private final transient EVAConnector connector;
	/** der Logger */
	private final transient Logger logger;
	/** die TVAR-UCI */
	private final String tvUCI;
	/** die Listener */
	private final LinkedList<TableModelListener> listeners = new LinkedList< >();
	/** das Datum dieses Wartezimmers */
	private Date date;
	/** das Datum formatiert */
	private String formattedDate;
	/** automatische Aktualisierung der Wartezeiten */
	private final Timer updateTimer = new Timer(5000, this);
	/** ein optionaler temporärer Eintrag */
	private WartezimmerEintrag transientEintrag;
	/** ist dies ein Raum? */
	private final boolean isRaum;
	/** die Liste, in der dieser TableModel angezeigt wird */
	private final JXTable liste;
	/** ein Zufallsgenerator */
	private final Random random = new Random(System.nanoTime());
	/** der {@link SimpleDateFormat} für Datumsobjekte */
	private final SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("yyyyMMdd");
	/** der Date format für das Geburtsdatum */
	private final SimpleDateFormat birthDayFormatter = new java.text.SimpleDateFormat("dd.MM.yyyy");
	/** the date formatter for getValueAt */
	private final java.text.SimpleDateFormat timeFormatterForGetValue = new java.text.SimpleDateFormat("HH:mm");
	/** the date formatter for the renderer */
	private final java.text.SimpleDateFormat timeFormatterForRenderer = new java.text.SimpleDateFormat("HH:mm");
	/** die Anzahl an verfügbaren Prozessoren */
	private static final int availableProcessors = Runtime.getRuntime().availableProcessors();

	/** die verwendete Spaltenreihenfolge */
	private final Spalten[] spaltenReihenFolge;

	/** die Spaltenreihenfolge für das Wartezimmer */
	private final Spalten[] spaltenReihenFolgeWartezimmer =
			new Spalten[] { Spalten.Overriden, Spalten.PatientenNummer, Spalten.PatientenTitel, Spalten.Patientenname,
					Spalten.PatientenGeburtsdatum, Spalten.Schein, Spalten.Anlass, Spalten.KommZeit,
					Spalten.KommWarteZeit,
					Spalten.TerminZeit, Spalten.TerminWarteZeit, Spalten.WarteNummer,
					Spalten.Kuerzel, Spalten.Betreuer, Spalten.Betreuer2, Spalten.Betreuer3 };

	/** die Spaltenreihenfolge für die Raumanzeige */
	private final Spalten[] spaltenReihenFolgeRaum =
			new Spalten[] { Spalten.AusWartezimmer, Spalten.PatientenNummer, Spalten.PatientenTitel,
					Spalten.Patientenname, Spalten.PatientenGeburtsdatum, Spalten.Schein, Spalten.Anlass,
					Spalten.KommZeit, Spalten.KommWarteZeit,
					Spalten.TerminZeit, Spalten.TerminWarteZeit, Spalten.WarteNummer, Spalten.Kuerzel,
					Spalten.Betreuer, Spalten.Betreuer2, Spalten.Betreuer3 };

	/** die Metadaten dieses Wartezimmers */
	private final transient WartezimmerMetadata wartezimmerMetadata;

	/** der Swing-Worker zum Beziehen der Wartezimmer-Einträge */
	private transient SwingWorker<List<WartezimmerEintrag>, Void> swingWorker;

	/** die Wartezimmer- und Raumnamen */
	private final transient TreeMap<String, String> wartezimmerUndRaumNamen = new TreeMap< >();

	/**
	 * Erzeuge einen neuen Wartezimmer-Tabellenmodell.
	 *
	 * @param evaClient die EVA-Client-Anwendung
	 * @param connector der Connector, um auf diese zuzugreifen
	 * @param wartezimmerID die MUMPS-ID dieses Wartezimmers
	 * @param metadata die Metadaten dieses Wartezimmers
	 * @param date das Datum dieses Wartezimmers
	 * @param isRaum handelt es sich beim Tabellenmodell um einen Raum?
	 * @param liste die Liste, in der sich dieser Tabellenmodell befindet
	 * @throws RemoteException falls es Probleme beim Kommunizieren gibt
	 * @throws MumpsExecuteException falls es Probleme beim Ausführen des MUMPS-Codes gibt
	 */
	public WartezimmerTableModel(final EVAClientInterface evaClient, final EVAConnector connector,
			final String wartezimmerID, final WartezimmerMetadata metadata, final Date date, final boolean isRaum,
			final JXTable liste) throws RemoteException, MumpsExecuteException {
		// This one object is the table model, the cell renderer and the listener of the update
		// timer. All fields that the worker reads must be set before read(null) starts the first
		// asynchronous load.
		this.evaClient = evaClient;
		this.connector = connector;
		this.wartezimmerID = wartezimmerID;
		this.wartezimmerMetadata = metadata;
		this.isRaum = isRaum;
		if (this.isRaum) {
			this.spaltenReihenFolge = this.spaltenReihenFolgeRaum;
		} else {
			this.spaltenReihenFolge = this.spaltenReihenFolgeWartezimmer;
		}
		this.logger = evaClient.getLogger();
		this.tvUCI = evaClient.getTvUCI();
		this.date = date;
		// The date key is eight digits, year, month and day. The worker and the Anlass command
		// read this value, so it must change together with date.
		this.formattedDate = dateFormatter.format(date);
		this.liste = liste;
		this.read(null);
	}

	/**
	 * @return the TVAR UCI
	 */
	public String getTvUCI() {
		return this.tvUCI;
	}

	/**
	 * @return the EVAClient
	 */
	public EVAClientInterface getEVAClientInterface() {
		return this.evaClient;
	}

	/**
	 * @return the connector
	 */
	public EVAConnector getConnector() {
		return this.connector;
	}

	/**
	 * @return the EVAClient
	 */
	public EVAClientInterface getEVAClient() {
		return this.evaClient;
	}

	/**
	 * @return the wartezimmerID
	 */
	public String getWartezimmerID() {
		return this.wartezimmerID;
	}

	/**
	 * @return the isRaum
	 */
	public boolean isRaum() {
		return this.isRaum;
	}

	/**
	 * @return the wartezimmerMetadata
	 */
	public WartezimmerMetadata getMetaData() {
		return this.wartezimmerMetadata;
	}

	/**
	 * Returns the number of the column which holds the given logical column
	 *
	 * @param spalte die logische Spalte
	 * @return die Spaltennummer
	 */
	public int getSpaltenNummer(final Spalten spalte) {
		// Returns -1 for a column that is not in the current order, for example AusWartezimmer in
		// waiting-room mode. Model column indices are never -1, so the renderer checks then never
		// match.
		for (int i = 0; i < this.spaltenReihenFolge.length; i++) {
			if (this.spaltenReihenFolge[i] == spalte) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gibt den {@link WartezimmerEintrag} zu einem <code>row index</code> aus.
	 *
	 * @param rowIndex der Zeilenindex im Modell
	 * @return der Eintrag oder <code>null</code>, falls der Index zu groß ist
	 */
	public WartezimmerEintrag getEintrag(final int rowIndex) {
		WartezimmerEintrag eintrag;
		synchronized (this.eintraege) {
			// An index at or past the end gives null, so a caller that races a reload gets null
			// rather than an exception.
			if (rowIndex < this.eintraege.size()) {
				eintrag = this.eintraege.get(rowIndex);
			} else {
				eintrag = null;
			}
		}
		return eintrag;
	}

	/**
	 * 
	 * @return Index des transienten Anmeldeeintrags
	 */
	public int getTransientIndex() {
		// Returns the first row flagged transient, or -1 when no transient entry is set.
		if (this.transientEintrag != null) {
			synchronized (this.eintraege) {
				for (int i = 0; i < this.eintraege.size(); i++) {
					final WartezimmerEintrag eintrag = this.eintraege.get(i);
					if (eintrag != null && eintrag.isTransient()) {
						return i;
					}
				}
				return -1;
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param protoID Eintrag, für den der Index ermittelt werden soll
	 * @return Index des Eintrags
	 */
	public int getProtoIdIndex(final long protoID) {
		synchronized (this.eintraege) {
			for (int i = 0; i < this.eintraege.size(); i++) {
				final WartezimmerEintrag eintrag = this.eintraege.get(i);
				if (eintrag != null && eintrag.getProtoID() == protoID) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Lese die Einträge dieses Wartezimmers aus der Datenbank.
	 * 
	 * @param parent Parent für das Setzen des Mauszeigers
	 */
	public void read(final javax.swing.JComponent parent) {
		// wenn kein Wartezimmer angegeben ist, so ist auch kein
		// Auslesen möglich
		if (this.wartezimmerID == null) {
			// Without an ID the model stays empty and the timer is never started.
			return;
		}

		// Maus-Zeiger auf sanduhr setzen
		if (parent != null) {
			// The cursor is changed only on the event dispatch thread.
			if (SwingUtilities.isEventDispatchThread()) {
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			} else {
				SwingUtilities.invokeLater(
						new Runnable() {
					@Override
					public void run() {
						parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					}
				});
			}
		}

		// Stoppe Timer zur automatischen Aktualisierung
		updateTimer.stop();

		// vorherigen Worker stornieren, falls vorhanden
		if (swingWorker != null && !swingWorker.isDone()) {
			// cancel(true) interrupts the old worker, including during its sleep. Its done() sees
			// isCancelled() and leaves the rows alone. Its finally block still resets the cursor
			// and restarts the timer.
			swingWorker.cancel(true);
			swingWorker = null;
		}

		// neuen Worker erstellen
		swingWorker = new SwingWorker<List<WartezimmerEintrag>, Void>() {
			@Override
			protected List<WartezimmerEintrag> doInBackground() throws Exception {
				// The sleep of 50 to 199 ms (50 plus 0..149) comes before the query. An interrupt
				// from cancel(true) during the sleep ends the worker without touching the rows.
				try {
					// zufällige kurze Verzögerung
					Thread.sleep(50 + random.nextInt(150));

					// The global is "RAUM" or "WZ" depending on the mode, read two levels deep
					// below the ID and the date key.
					final Globals globals =
							connector.getGlobals(evaClient.getTvUCI(), isRaum
									? "RAUM" : "WZ", 2, new String[] { wartezimmerID,
									formattedDate });

					// generiere Schlüssel
					final TreeSet<Long> globalEintraege = new TreeSet< >();
					// The TreeSet sorts the IDs numerically and drops duplicates. Keys "9" and
					// "10" become 9, 10, not the string order "10", "9". Keys that are not numbers
					// are logged and skipped.
					for (final String eintragsIDString : globals.getGlobalMap().getGlobalMap().keySet()) {
						try {
							globalEintraege.add(Long.valueOf(eintragsIDString));
						} catch (final NumberFormatException e) {
							// falls die ID ungültig ist, wird einfach ein Fehler ausgegeben,
							// die ID jedoch übergangen
							logger.log(Level.SEVERE, "Ungültige Wartezimmer-Eintrags-ID " + eintragsIDString
									+ " wird ignoriert", e);
						}
					}

					// durchgehe die Globals und parse sie
					final List<WartezimmerEintrag> list = new LinkedList< >();
					// Each entry is read on its own, so an unknown patient or a remote error drops
					// only that entry from the list.
					for (final Long eintragsID : globalEintraege) {
						try {
							final WartezimmerEintrag eintrag =
									new WartezimmerEintrag(wartezimmerID, isRaum, eintragsID, date, evaClient
											.getUCI());
							eintrag
									.read(globals, logger, connector);
							list.add(eintrag);
						} catch (final PatientNotExistentException e) {
							logger.log(Level.SEVERE,
									"Fehler beim Parsen des Wartezimmer-Eintrags, Patient unbekannt", e);
						} catch (final RemoteException | MumpsExecuteException e) {
							logger.log(Level.SEVERE, "Fehler beim Beziehen der Patienteninformationen", e);
						}
					}

					return list;
				} catch (final RemoteException | MumpsExecuteException e) {
					logger.log(Level.SEVERE, "Fehler beim Aktualisieren des Wartezimmers " + wartezimmerID, e);
					throw e;
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void done() {
				try {
					// get() on a cancelled worker throws CancellationException, which is caught
					// below.
					final List<WartezimmerEintrag> list = get();

					// Falls der Thread abgebrochen oder die Liste nur null ist,
					// brauchen wir sie auch nicht mehr zu bearbeiten.
					if (!isCancelled() && list != null) {
						int newSize = 0;

						// oldSize is taken before the rows are replaced, for the events below.
						synchronized (eintraege) {
							final int oldSize = eintraege.size();

							// ggf. einen transienten Eintrag einfügen
							if (transientEintrag != null) {
								insertTransientIntoList(list);
							} else {
								eintraege.clear();
								eintraege.addAll(list);
							}

							// überprüfe, ob die Daten eingefügt wurden
							newSize = eintraege.size();

							// Listener benachrichtigen
							if (newSize > 0) {
								// notify the listeners about added rows
								if (newSize > oldSize) {
									// The rows that exist in both the old and the new list are
									// reported as UPDATE, and only the difference is reported as
									// INSERT or DELETE. For example, going from 3 rows to 5 gives
									// UPDATE 0..2 and then INSERT 3..4. Going from 5 rows to 3
									// gives UPDATE 0..2 and then DELETE 3..4. To-do lists get a
									// full structure event instead of the INSERT or DELETE.
									if (oldSize > 0) {
										informListeners(new TableModelEvent(WartezimmerTableModel.this, 0, oldSize - 1,
												TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
									}

									if (wartezimmerMetadata.isToDoList()) {
										informListeners(new TableModelEvent(WartezimmerTableModel.this));
									} else {
										informListeners(new TableModelEvent(WartezimmerTableModel.this, oldSize,
												newSize - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
									}
								}
								else if (oldSize > newSize) {
									if (newSize > 0) {
										informListeners(new TableModelEvent(WartezimmerTableModel.this, 0, newSize - 1,
												TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
									}

									if (wartezimmerMetadata.isToDoList()) {
										informListeners(new TableModelEvent(WartezimmerTableModel.this));
									} else {
										informListeners(new TableModelEvent(WartezimmerTableModel.this,
												newSize, oldSize - 1, TableModelEvent.ALL_COLUMNS,
												TableModelEvent.DELETE));
									}
								} else {
									informListeners(new TableModelEvent(WartezimmerTableModel.this, 0, newSize - 1,
											TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
								}
							} else {
								// wenn die Liste leer ist inkl. Headerzeile refreshen
								informListeners(new TableModelEvent(WartezimmerTableModel.this));
							}
						}

						// in der Liste nach dem transienten Eintrag scrollen
						if (liste != null) {
							if (transientEintrag != null) {
								// The table scrolls to the transient row only when there is more
								// than one row.
								if (newSize > 1) {
									liste.scrollRowToVisible(liste.convertRowIndexToView(getTransientIndex()));
								}
							}
						}

						// Delay dynamisch in Abhängigkeit von der Anzahl an Einträgen und Prozessoren
						if (newSize <= 100 && availableProcessors >= 2) {
							// alle 5 Sekunden aktualisieren
							updateTimer.setInitialDelay(5000);
							// The initial delay and the period are always set together, so the
							// restart in finally waits the full interval. It is 5 s for at most
							// 100 entries on two or more processors, and 10 s otherwise.
							updateTimer.setDelay(5000);
						} else {
							// alle 10 Sekunden aktualisieren
							updateTimer.setInitialDelay(10000);
							updateTimer.setDelay(10000);
						}
					}
				} catch (final InterruptedException | CancellationException e) {
					// Interruptions come from cancelled reloads and are logged only at FINEST.
					logger.log(Level.FINEST,
							"Unterbrechen beim Aktualisieren des Wartezimmers " + wartezimmerID);
				} catch (final ExecutionException e) {
					logger.log(Level.WARNING, "Fehler beim Aktualisieren des Wartezimmers " + wartezimmerID,
							e);
				} finally {
					// Mauszeiger wieder auf Standard stellen
					if (parent != null) {
						// This runs after every worker, including a cancelled or failed one, so
						// polling resumes after errors as well.
						parent.setCursor(Cursor.getDefaultCursor());
					}

					// und Timer starten
					updateTimer.start();
				}
			}
		};

		try {
			// If the executor rejects the worker, only a warning is logged. done() never runs, so
			// nothing in this method restarts the timer that was stopped above.
			this.evaClient.getSwExecutorService().execute(swingWorker);
		} catch (final RejectedExecutionException e) {
			evaClient.getLogger().log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Insert the transient entry into the list cleaning the eintraege list
	 * 
	 * @param echteEintraege die nicht-transienten Einträge
	 */
	private void insertTransientIntoList(final List<WartezimmerEintrag> echteEintraege) {
		// This rebuilds eintraege from echteEintraege. That list must already be in display order
		// and must not contain a transient entry. It must also not be eintraege itself, because
		// eintraege is cleared first; setTransientEintrag copies the non-transient entries for
		// that reason. The transient entry is inserted at most once, before the first entry it
		// precedes. The lock is reentrant, so the call from done() while holding it is fine.
		synchronized (this.eintraege) {
			this.eintraege.clear();
			boolean transientInserted = false;
			for (final WartezimmerEintrag eintrag : echteEintraege) {
				// ist es schon an der Zeit, den transienten Eintrag einzufügen?
				if (!transientInserted) {
					if (transientEintrag != null) {
						// manuell positionierte Einträge werden nach der Eintrags-ID einsortiert
						if (transientEintrag.isOverride()) {
							// A manually positioned transient entry goes before the first entry
							// whose ID is equal or larger, whatever that entry's override flag is.
							// The incoming list is sorted by ascending ID.
							if (transientEintrag.getEintragsID() <= eintrag.getEintragsID()) {
								this.eintraege.add(transientEintrag);
								transientInserted = true;
							}
						} else {
							// reguläre Einträge nur vor anderen regulären Einträgen einfügen
							if (!eintrag.isOverride()) {

								// ist der transiente Eintrag vor diesem hier?
								if (wartezimmerMetadata.getSortierungAuchNachTermin()) {

									// With appointment sorting on, a transient entry that has an
									// appointment goes before any entry whose appointment is
									// later. It also goes before an entry with no appointment,
									// which counts as Long.MAX_VALUE.
									boolean insertNow = false;

									// nach Terminzeiten soll auch sortiert werden:
									// hat der transiente Eintrag einen Termin, gilt die Terminzeit,
									// haben beide keinen Termin, entscheidet die Ankunftszeit
									if (transientEintrag.getTerminZeit(wartezimmerID) != null
											&& (transientEintrag.getTerminZeit(
													wartezimmerID)
													.getTime() < (eintrag.getTerminZeit(wartezimmerID) != null
															? eintrag.getTerminZeit(wartezimmerID).getTime()
															: Long.MAX_VALUE)))
									{
										insertNow = true;
									} else {
										// This is reached only when the transient entry has no
										// appointment, or a later one. It can then overtake only
										// an entry without an appointment, and only by an earlier
										// arrival time. Both arrival times must be non-null here.
										if (eintrag.getTerminZeit(wartezimmerID) == null
												&& transientEintrag
														.getKommZeit().getTime() < eintrag.getKommZeit().getTime())
										{
											insertNow = true;
										}
									}

									if (insertNow) {
										this.eintraege.add(transientEintrag);
										transientInserted = true;
									}
								} else {

									// ist der transiente Eintrag vor diesem hier?
									if (transientEintrag.getKommZeit().getTime() < eintrag.getKommZeit().getTime()) {
										// When the arrival times are equal, the transient entry
										// stays after this entry.
										this.eintraege.add(transientEintrag);
										transientInserted = true;
									}
								}
							}
						}
					}
				}

				this.eintraege.add(eintrag);
			}

			// ggf. den transienten Eintrag hinten dranhängen
			if (transientEintrag != null && !transientInserted) {
				// If it precedes nothing, including when the list is empty, the transient entry
				// goes last.
				this.eintraege.add(transientEintrag);
			}
		}
	}

	/**
	 * Setze den temporären Eintrag und sortiere ihn in die Liste ein.
	 * 
	 * @param transientEintrag der temporäre Eintrag
	 */
	public void setTransientEintrag(final WartezimmerEintrag transientEintrag) {
		// The argument must not be null; it is flagged transient before it is sorted in. Earlier
		// transient entries are filtered out below, so replacing one does not duplicate it.
		// Listeners are told after the lock is released.
		this.transientEintrag = transientEintrag;
		this.transientEintrag.setTransient(true);
		synchronized (this.eintraege) {
			final LinkedList<WartezimmerEintrag> echteEintraege = new LinkedList< >();
			for (final WartezimmerEintrag eintrag : this.eintraege) {
				if (!eintrag.isTransient()) {
					echteEintraege.add(eintrag);
				}
			}
			insertTransientIntoList(echteEintraege);
		}
		informListeners(new TableModelEvent(this));
	}

	/**
	 * Gibt den transienten Eintrag zurück.
	 * 
	 * @return {@link #transientEintrag}
	 */
	public WartezimmerEintrag getTransientEintrag() {
		return transientEintrag;
	}

	/**
	 * Teile den Listenern mit, dass dieser TableModel seine Daten geändert hat.
	 * 
	 * @param e das Ereignis
	 */
	public void informListeners(final TableModelEvent e) {
		// Listeners run while the listener lock is held. A listener must not add or remove
		// listeners inside tableChanged, because the list is being iterated.
		synchronized (this.listeners) {
			for (final TableModelListener listener : this.listeners) {
				listener.tableChanged(e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTableModelListener(final TableModelListener l) {
		synchronized (this.listeners) {
			// Adding a listener that is already registered has no effect.
			if (!this.listeners.contains(l)) {
				this.listeners.add(l);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeTableModelListener(final TableModelListener l) {
		synchronized (this.listeners) {
			this.listeners.remove(l);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		return this.spaltenReihenFolge.length;
	}

	/**
	 * Gibt den Namen der Spalte aus, die an Position <code>columnIndex</code> ist.
	 * 
	 * @param columnIndex der Spaltenindex
	 */
	@Override
	public String getColumnName(final int columnIndex) {
		final String name;
		// columnIndex must be within the current column order.
		switch (this.spaltenReihenFolge[columnIndex]) {
			case Overriden:
				name = "!";
				break;
			case AusWartezimmer:
				name = "WZ";
				break;
			case PatientenGeburtsdatum:
				name = "Geburtsdatum";
				break;
			case PatientenNummer:
				name = "PNR";
				break;
			case PatientenTitel:
				name = "Titel";
				break;
			case Patientenname:
				name = "Patient";
				break;
			case Anlass:
				name = "Anlass";
				break;
			case KommZeit:
				name = "Ankunftszeit";
				break;
			case TerminZeit:
				name = "Termin";
				break;
			case KommWarteZeit:
				name = "Wartezeit";
				break;
			case TerminWarteZeit:
				name = "Termin-Wartezeit";
				break;
			case Schein:
				name = "Schein";
				break;
			case WarteNummer:
				name = "Wartenummer";
				break;
			case Kuerzel:
				name = "Kürzel";
				break;
			case Betreuer:
				name = "Betreuer";
				break;
			case Betreuer2:
				name = "2. Betreuer";
				break;
			case Betreuer3:
				name = "3. Betreuer";
				break;
			default:
				name = null;
				break;
		}
		return name;
	}

	/**
	 * Gibt die Anzahl der Zeilen in diesem Wartezimmer aus.
	 * 
	 * @return die Anzahl der Einträge
	 */
	@Override
	public int getRowCount() {
		final int size;
		synchronized (this.eintraege) {
			size = this.eintraege.size();
		}
		return size;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// The Wartezeit columns are declared as String, but only the Date class is formatted in
		// the renderer, as dd.MM.yyyy.
		final Class columnClass;
		switch (this.spaltenReihenFolge[columnIndex]) {
			case Overriden:
				columnClass = Icon.class;
				break;
			case PatientenGeburtsdatum:
				columnClass = Date.class;
				break;
			case PatientenNummer:
				columnClass = Long.class;
				break;
			default:
				columnClass = String.class;
				break;
		}
		return columnClass;
	}

	/**
	 * Gib den Wert an Zelle <code>[rowIndex, columnIndex]</code> aus.
	 * 
	 * @param rowIndex der Zeilenindex
	 * @param columnIndex der Spaltenindex
	 */
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final WartezimmerEintrag eintrag = this.getEintrag(rowIndex);
		if (eintrag == null) {
			return null;
		}
		switch (this.spaltenReihenFolge[columnIndex]) {
			case Overriden:
				if (eintrag.isOverride()) {
					return EMBLEM_IMPORTANT;
				} else {
					return null;
				}
			case AusWartezimmer:
				return eintrag.getAusWartezimmer();
			case PatientenGeburtsdatum:
				return eintrag.getPatientBirthDate();
			case PatientenNummer:
				return eintrag.getPatientID();
			case PatientenTitel:
				return eintrag.getPatientTitle();
			case Patientenname:
				return eintrag.getPatientName();
			case Anlass:
				return eintrag.getAnlass();
			case KommZeit:
				if (eintrag.getKommZeit() != null) {
					return this.timeFormatterForGetValue.format(eintrag.getKommZeit()) + " Uhr";
				}
				return null;
			case TerminZeit: {
				final Date terminZeit = eintrag.getTerminZeit();
				if (terminZeit != null) {
					final String terminPlan = eintrag.getTerminPlan();
					// The plan is shown in parentheses only when it differs from this waiting
					// room.
					if (terminPlan != null && !terminPlan.equals(this.wartezimmerID)) {
						return this.timeFormatterForGetValue.format(terminZeit) + " Uhr (" + terminPlan + ")";
					}
					return this.timeFormatterForGetValue.format(terminZeit) + " Uhr";
				}
				return null;
			}
			case KommWarteZeit:
				if (eintrag.getKommZeit() != null) {
					try {
						final Date startZeit = eintrag.getKommZeit();
						// Every cell fetches the server time remotely. If that fails, the cell
						// stays empty.
						final Date aktuelleZeit = this.connector.getServerTime();
						final Date raumZeit = eintrag.getRaumZeit();
						return getWartezeitSince(startZeit, aktuelleZeit, raumZeit);
					} catch (final RemoteException | MumpsExecuteException e) {
						logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Zeit", e);
						return null;
					}
				}
				return null;
			case TerminWarteZeit:
				if (eintrag.getTerminZeit() != null) {
					try {
						final Date startZeit = eintrag.getTerminZeit();
						final Date aktuelleZeit = this.connector.getServerTime();
						final Date raumZeit = eintrag.getRaumZeit();
						return getWartezeitSince(startZeit, aktuelleZeit, raumZeit);
					} catch (final RemoteException | MumpsExecuteException e) {
						logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Zeit", e);
						return null;
					}
				}
				return null;
			case Schein:
				return eintrag.getSchein() != null
						? eintrag.getSchein().toUpperCase()
						: null;
			case WarteNummer:
				return eintrag.getWarteNummer();
			case Kuerzel:
				return eintrag.getKuerzel();
			case Betreuer:
				return eintrag.getBetreuer();
			case Betreuer2:
				return eintrag.getBetreuer2();
			case Betreuer3:
				return eintrag.getBetreuer3();
			default:
				return null;
		}
	}

	/**
	 * Gibt die Differenz zwischen einer Startzeit und der früheren zweier Endzeiten aus. Die Dates können
	 * <code>null</code> sein; fehlen Startzeit oder beide Endzeiten, wird <code>null</code> ausgegeben.
	 * 
	 * @param startTime die Startzeit
	 * @param endTime die erste Endzeit
	 * @param endTime2 die zweite Endzeit
	 * @return die Differenz als Text in Tagen, Stunden und Minuten
	 */
	private String getWartezeitSince(final Date startTime, final Date endTime, final Date endTime2) {
		// get the minimum end time
		Date realEndTime = null;
		// The end is the earlier of the server time and the room time, and the difference is
		// truncated to whole minutes toward zero. For example, 1565 minutes gives 26 hours, which
		// is "1 Tag, 2:05"; 3000 minutes gives "2 Tage, 2:00"; 45 minutes gives "0:45". A gap of
		// minus 90 minutes gives "-1:30", but minus 30 seconds becomes 0 and shows "0:00" with no
		// sign. If the start is null, or both ends are null, the result is null.
		if (endTime != null && endTime2 != null) {
			realEndTime = new Date(Math.min(endTime.getTime(), endTime2.getTime()));
		} else if (endTime != null) {
			realEndTime = endTime;
		} else if (endTime2 != null) {
			realEndTime = endTime2;
		}

		if (realEndTime != null && startTime != null) {

			long diff = (realEndTime.getTime() - startTime.getTime()) / 60000L;

			final StringBuilder sb = new StringBuilder();
			if (diff < 0) {
				sb.append("-");
				diff *= -1;
			}

			final long hours = diff / 60;
			final long days = hours / 24;
			final long restHours = hours % 24;
			final long restMinutes = diff % 60;

			final DecimalFormat df = new DecimalFormat("00");

			sb.append((days > 0
					? days + " Tag" + (days != 1
							? "e"
							: "") + ", "
					: "") + restHours + ":"
					+ df.format(restMinutes));

			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * Gibt <code>true</code> aus, falls die Zelle an <code>[rowIndex, columnIndex]</code> vom Benutzer geändert werden kann.
	 * 
	 * @param rowIndex der Zeilenindex
	 * @param columnIndex der Spaltenindex
	 * @return true, if the cell is editable
	 */
	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		switch (this.spaltenReihenFolge[columnIndex]) {
			case Anlass:
				final WartezimmerEintrag eintrag = this.getEintrag(rowIndex);
				if (eintrag == null) {
					return false;
				}
				// Only the Anlass column is editable, and never on the transient row.
				return !eintrag.isTransient();
			default:
				return false;
		}
	}

	/**
	 * Setze den Wert an Zelle <code>[rowIndex, columnIndex]</code>.
	 * 
	 * @param aValue der neue Wert
	 * @param rowIndex der Zeilenindex
	 * @param columnIndex der Spaltenindex
	 */
	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		switch (this.spaltenReihenFolge[columnIndex]) {
			case Anlass:
				try {
					final String anlass = aValue.toString();
					final WartezimmerEintrag eintrag = this.getEintrag(rowIndex);
					if (eintrag == null) {
						return;
					}
					// If the text is unchanged, no server call is made.
					if (!anlass.equals(eintrag.getAnlass())) {
						
						// The routine suffix is 2 for a room and 1 for a waiting room. The reason
						// text has its quotation marks escaped, so it stays a single quoted
						// argument. The arrival time is passed as horolog seconds.
						final String cmd =
						("W $$SETAL^WZLIB" + (isRaum
								? "2"
								: "1") + "(") + eintrag.getPatientID() + "," + "\"" + eintrag.getWartezimmer()
								+ "\"," + formattedDate + "," + MumpsHelper.getHorologSecond(MumpsHelper
										.getHorolog(eintrag.getKommZeit())) + "," + "\""
										+ MumpsHelper.escapeQuotationMarks(anlass) + "\"" + ",0" + ")";
						
						final String retVal = connector.executeCommand(evaClient.getTvUCI(), cmd);
						
						// Only a trimmed reply of "0" counts as success. Anything else is logged
						// as an error and nothing is broadcast. The entry object itself is not
						// changed here.
						if (!retVal.trim().equals("0")) {
							throw new MumpsExecuteException(
									"Fehler beim Erfassen des Terminanlasses. Rückgabewert war " + retVal);
						} else {
							// The change is announced to listeners matching "EVAClient.*", with
							// the mode, the waiting room and the date.
							connector
							.sendCommandToListener("EVAClient.*", "EVACLIENT "
									+ (this.isRaum
											? "RAUM"
											: "WZ") + " UPDATE " + eintrag.getWartezimmer()
											+ " " + formattedDate);
						}
					}
				} catch (final RemoteException | MumpsExecuteException e) {
					this.logger.log(Level.SEVERE, "Fehler beim Ändern des Terminanlasses", e);
				}
				break;
		}
	}

	/**
	 * Gibt die Komponente für eine Tabellenzelle aus.
	 * 
	 * @param table die Tabelle
	 * @param value der Wert der Zelle
	 * @param isSelected ist die Zelle ausgewählt?
	 * @param hasFocus hat die Zelle den Fokus?
	 * @param row die Zeile in der Ansicht
	 * @param column die Spalte in der Ansicht
	 * @return der Renderer für diese Komponente
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, int row, final int column) {
		final JRendererLabel renderer =
				(JRendererLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// The table may be sorted or have its columns moved, so the entry and the column checks
		// use model indices.
		final int realColumn = table.convertColumnIndexToModel(column);
		final int realRow = table.convertRowIndexToModel(row);
		final WartezimmerEintrag eintrag = this.getEintrag(realRow);
		if (eintrag == null) {
			return renderer;
		}

		// Bilder anzeigen
		if (value instanceof Icon) {
			final Icon icon = (Icon)value;
			renderer.setIcon(icon);
			renderer.setText("");
		} else if (value instanceof Date) {
			final Date date = (Date)value;
			renderer.setText(this.birthDayFormatter.format(date));
		}

		// Tool-Tips setzen
		if (eintrag.isOverride() && this.getSpaltenNummer(Spalten.Overriden) == realColumn) {
			renderer.setToolTipText("Die Position dieses Eintrags wurde manuell verändert.");
		} else if (this.getSpaltenNummer(Spalten.AusWartezimmer) == realColumn
				&& eintrag.getAusWartezimmer() != null && !eintrag.getAusWartezimmer().trim().isEmpty())
		{
			try {
				final String name = getWartezimmerOderRaumName(eintrag.getAusWartezimmer());
				if (name != null) {
					renderer.setToolTipText("Der Patient kommt aus dem " + name);
				}
			} catch (final RemoteException | MumpsExecuteException e) {
				logger.log(Level.WARNING, "Fehler beim Beziehen des Wartezimmernamens", e);
			}
		} else if (this.getSpaltenNummer(Spalten.Schein) == realColumn) {
			final String schein = eintrag.getSchein() != null
					? eintrag.getSchein().trim().toUpperCase()
					: "";
			switch (schein) {
				// Privat
				case "P":
					renderer.setToolTipText("Privatpatient");
					break;
				// HzV
				case "H":
					renderer.setToolTipText("HzV-Patient");
					break;
				// BG
				case "B":
					renderer.setToolTipText("BG-Patient");
					break;
				// Kasse
				case "K":
					renderer.setToolTipText("Gesetzlich versicherter Kassenpatient");
					break;
			}
		} else if (this.getSpaltenNummer(Spalten.PatientenTitel) == realColumn
				&& eintrag.getPatientTitle() != null && !eintrag.getPatientTitle().trim().isEmpty())
		{
			renderer.setToolTipText(eintrag.getPatientTitle());
		} else if (this.getSpaltenNummer(Spalten.Patientenname) == realColumn
				&& eintrag.getPatientName() != null && !eintrag.getPatientName().trim().isEmpty())
		{
			renderer.setToolTipText(eintrag.getPatientName());
		} else if (this.getSpaltenNummer(Spalten.Anlass) == realColumn && eintrag.getAnlass() != null
				&& !eintrag.getAnlass().trim().isEmpty())
		{
			renderer.setToolTipText(eintrag.getAnlass());
		} else if (this.getSpaltenNummer(Spalten.KommZeit) == realColumn && eintrag.getKommZeit() != null) {
			try {
				final Date startZeit = eintrag.getKommZeit();
				final Date aktuelleZeit = this.connector.getServerTime();
				final Date raumZeit = eintrag.getRaumZeit();
				renderer.setToolTipText("Wartezeit: " + getWartezeitSince(startZeit, aktuelleZeit, raumZeit));
			} catch (final RemoteException | MumpsExecuteException e) {
				logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Zeit", e);
			}
		} else if (this.getSpaltenNummer(Spalten.TerminZeit) == realColumn && eintrag.getTerminZeit() != null) {
			try {
				final Date startZeit = eintrag.getTerminZeit();
				final Date aktuelleZeit = this.connector.getServerTime();
				final Date raumZeit = eintrag.getRaumZeit();
				renderer.setToolTipText("Wartezeit: " + getWartezeitSince(startZeit, aktuelleZeit, raumZeit));
			} catch (final RemoteException | MumpsExecuteException e) {
				logger.log(Level.WARNING, "Fehler beim Auslesen der Server-Zeit", e);
			}
		} else if (this.getSpaltenNummer(Spalten.KommWarteZeit) == realColumn && eintrag.getKommZeit() != null) {
			renderer.setToolTipText("Eingetroffen um: "
					+ this.timeFormatterForRenderer.format(eintrag.getKommZeit()) + " Uhr");
		} else if (this.getSpaltenNummer(Spalten.TerminWarteZeit) == realColumn && eintrag.getTerminZeit() != null) {
			renderer.setToolTipText("Termin: " + this.timeFormatterForRenderer.format(eintrag.getTerminZeit())
					+ " Uhr" + (eintrag.getTerminPlan() != null && !eintrag.getTerminPlan().equals(
							this.wartezimmerID)
							? " (" + eintrag.getTerminPlan() + ")"
							: ""));
		} else if (this.getSpaltenNummer(Spalten.WarteNummer) == realColumn && eintrag.getWarteNummer() != null
				&& !eintrag.getWarteNummer().trim().isEmpty())
		{
			renderer.setToolTipText("Patient hat die Wartenummer " + eintrag.getWarteNummer().trim());
		} else if (this.getSpaltenNummer(Spalten.Kuerzel) == realColumn && eintrag.getKuerzel() != null
				&& !eintrag.getKuerzel().trim().isEmpty()) {
			renderer.setToolTipText("Patient wurde von " + eintrag.getKuerzel().trim()
					+ " in dieses Wartezimmer gesetzt");
		} else if (this.getSpaltenNummer(Spalten.Betreuer) == realColumn && !eintrag.getBetreuer().isEmpty()) {
			renderer.setToolTipText("Patient wird von " + eintrag.getBetreuer() + " betreut");
		} else if (this.getSpaltenNummer(Spalten.Betreuer2) == realColumn && !eintrag.getBetreuer2().isEmpty()) {
			renderer.setToolTipText("Patient wird von " + eintrag.getBetreuer2() + " betreut");
		} else if (this.getSpaltenNummer(Spalten.Betreuer3) == realColumn && !eintrag.getBetreuer3().isEmpty()) {
			renderer.setToolTipText("Patient wird von " + eintrag.getBetreuer3() + " betreut");
		}

		if (eintrag.isTransient()) {
			renderer.setFont(renderer.getFont().deriveFont(Font.BOLD | Font.ITALIC));
		}

		// The colors are applied in this order, and the later one wins: metadata defaults, Schein
		// foreground, treatment-duration colors (Anlass column only), then caregiver colors. A
		// null background keeps the renderer's own background, and a null foreground becomes
		// black.
		Color backgroundColor = this.wartezimmerMetadata.getContentBackground();

		Color foregroundColor = this.wartezimmerMetadata.getContentForeground();

		// ggf. Scheinabhängige Farben
		final String schein = eintrag.getSchein() != null
				? eintrag.getSchein().trim().toUpperCase()
				: "";
		Color newForegroundColor = null;
		switch (schein) {
			// Privat
			case "P":
				newForegroundColor = this.wartezimmerMetadata.getPrivatForeground();
				break;
			// HzV
			case "H":
				newForegroundColor = this.wartezimmerMetadata.getHzvForeground();
				break;
			// BG
			case "B":
				newForegroundColor = this.wartezimmerMetadata.getBgForeground();
				break;
		}
		if (newForegroundColor != null) {
			foregroundColor = newForegroundColor;
		}

		// ggf. Farben von Behandlungsdauer-Farben übernehmen
		if (this.getSpaltenNummer(Spalten.Anlass) == realColumn && eintrag.getBehandlungsdauerKuerzel() != null
				&& !eintrag.getBehandlungsdauerKuerzel().isEmpty())
		{
			final String behandlungsDauerKuerzel = eintrag.getBehandlungsdauerKuerzel();
			try {
				// The duration-code globals are fetched again each time an Anlass cell with a code
				// is rendered.
				Globals globals =
						MumpsHelper.getBehandlungsdauerKuerzelGlobals(connector, evaClient.getTmUCI());

				Color newBackgroundColor =
						MumpsHelper.getMumpsColor(globals.getValueFromSubindizes(new String[] { behandlungsDauerKuerzel,
								"FN",
						"HG" }), logger);

				switch (schein) {
					// Privat
					case "P":
						newForegroundColor =
								MumpsHelper.getMumpsColor(
										globals.getValueFromSubindizes(new String[] { behandlungsDauerKuerzel,
												"FN", "VG",
										"PR" }), logger);
						break;
					// BG
					case "B":
						newForegroundColor =
								MumpsHelper.getMumpsColor(
										globals.getValueFromSubindizes(new String[] { behandlungsDauerKuerzel,
												"FN", "VG",
										"BG" }), logger);
						break;
					// HZV
					case "H":
						newForegroundColor =
								MumpsHelper.getMumpsColor(
										globals.getValueFromSubindizes(new String[] { behandlungsDauerKuerzel,
												"FN", "VG",
										"HZV" }), logger);
						break;
					// GKV
					default:
						// The statutory default reads the "FN","VG" node itself, without a further
						// subscript.
						newForegroundColor =
								MumpsHelper.getMumpsColor(
										globals.getValueFromSubindizes(new String[] { behandlungsDauerKuerzel,
												"FN", "VG",
										}), logger);
						break;
				}
				if (newBackgroundColor != null) {
					backgroundColor = newBackgroundColor;
				}
				if (newForegroundColor != null) {
					foregroundColor = newForegroundColor;
				}
			} catch (final RemoteException | MumpsExecuteException e) {
				logger.log(Level.WARNING,
						"Fehler beim Beziehen der Behandlungsdauer-Kürzel-Farben!", e);
			}
		}

		// Ggf. Betreuer-Farben
		if (this.getSpaltenNummer(Spalten.Betreuer) == realColumn) {
			final Color[] colors = eintrag.getBetreuerFarbe();
			// A color array is used only if it has exactly two elements, foreground first and
			// background second.
			if (colors != null && colors.length == 2) {
				foregroundColor = colors[0];
				backgroundColor = colors[1];
			}
		}
		if (this.getSpaltenNummer(Spalten.Betreuer2) == realColumn) {
			final Color[] colors = eintrag.getBetreuer2Farbe();
			if (colors != null && colors.length == 2) {
				foregroundColor = colors[0];
				backgroundColor = colors[1];
			}
		}
		if (this.getSpaltenNummer(Spalten.Betreuer3) == realColumn) {
			final Color[] colors = eintrag.getBetreuer3Farbe();
			if (colors != null && colors.length == 2) {
				foregroundColor = colors[0];
				backgroundColor = colors[1];
			}
		}

		if (backgroundColor != null) {
			// jede zweite Zeile einen Tick dunkler
			if (row % 2 != 0) {
				backgroundColor = MumpsHelper.darken(backgroundColor, 0.9);
			}
			// setze Hintergrundfarbe
			renderer.setBackground(backgroundColor);
		}

		if (foregroundColor != null) {
			renderer.setForeground(foregroundColor);
		} else {
			renderer.setForeground(Color.black);
		}

		return renderer;
	}

	/**
	 * Gibt den Namen eines Wartezimmers oder Raumes an Hand seiner ID aus.
	 * 
	 * @param id die ID des Wartezimmers oder Raumes
	 * @return der Wartezimmer-Name, falls es sich um ein Wartezimmer handelt, der Raumname, falls um einen Raum,
	 *         sonst <code>null</code>
	 * @throws MumpsExecuteException falls es Probleme beim Ausführen des MUMPS-Codes gibt
	 * @throws RemoteException falls es Probleme beim Kommunizieren gibt
	 */
	private String getWartezimmerOderRaumName(final String id) throws RemoteException, MumpsExecuteException {
		// The cache also stores misses as null, so an unknown ID is looked up only once. Entries
		// are never invalidated. The id must not be null, because TreeMap rejects null keys.
		if (!this.wartezimmerUndRaumNamen.containsKey(id)) {
			if (this.connector.existsNode(evaClient.getTvUCI(), "^TMPRM(\"WZ\",\"" + id + "\")")) {
				final Globals globals =
						this.connector.getGlobals(evaClient.getTvUCI(), "TMPRM", 0, new String[] { "WZ", id });
				this.wartezimmerUndRaumNamen.put(id, "Wartezimmer " + globals.getValueFromSubindizes(new String[] {}));
			} else if (this.connector.existsNode(evaClient.getTvUCI(), "^TMPRM(\"RAUM\",\"" + id + "\")")) {
				final Globals globals =
						this.connector.getGlobals(evaClient.getTvUCI(), "TMPRM", 0, new String[] { "RAUM", id });
				this.wartezimmerUndRaumNamen.put(id, "Raum " + globals.getValueFromSubindizes(new String[] {}));
			} else {
				this.wartezimmerUndRaumNamen.put(id, null);
			}
		}

		final String wartezimmerOderRaumName = this.wartezimmerUndRaumNamen.get(id);
		// A blank cached name is treated like a missing one.
		if (wartezimmerOderRaumName != null && !wartezimmerOderRaumName.trim().isEmpty()) {
			return wartezimmerOderRaumName;
		}
		return null;
	}

	/**
	 * Gibt das Datum dieses Wartezimmers aus.
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * Setze das Datum des Wartezimmers.
	 * 
	 * @param date the date to set
	 * @param parent Parent für das Setzen des Mauszeigers
	 */
	public void setDate(final Date date, final javax.swing.JComponent parent) {
		// The old rows are cleared and announced before the asynchronous reload, so rows of the
		// previous date never show under the new one.
		this.date = date;
		this.formattedDate = this.dateFormatter.format(date);
		synchronized (this.eintraege) {
			this.eintraege.clear();
			informListeners(new TableModelEvent(this));
		}
		this.read(parent);
	}

	/**
	 * Aktualisiert bei jedem Timer-Ereignis die Wartezeit-Spalten.
	 *
	 * @param e das Ereignis
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// The timer reloads no data. It only fires UPDATE events for the waiting-time columns, so
		// getValueAt recomputes them against the current server time.
		if (e.getSource().equals(this.updateTimer)) {
			if (this.getRowCount() > 0) {
				for (int i = 0; i < this.spaltenReihenFolge.length; i++) {
					if (spaltenReihenFolge[i].equals(Spalten.KommWarteZeit)
							|| spaltenReihenFolge[i].equals(Spalten.TerminWarteZeit)) {
						informListeners(new TableModelEvent(this, 0, getRowCount() - 1, i,
								TableModelEvent.UPDATE));
					}
				}
			}
		}
	}

	/**
	 * Stoppt den Timer, falls er nicht <code>null</code> ist.
	 */
	public void cleanup() {
		// updateTimer is final and set at construction, so the check always passes.
		if (this.updateTimer != null) {
			this.updateTimer.stop();
		}
	}
}
