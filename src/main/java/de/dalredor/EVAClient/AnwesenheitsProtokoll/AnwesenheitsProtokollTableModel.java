/*
 * Holds one day's attendance log as a Swing table model and also renders its cells, since the same
 * object is both a TableModel and a DefaultTableCellRenderer. read() loads the day's entries from
 * the ^ANWPROTO global on a SwingWorker thread and turns each numeric, non-deleted ID into a
 * ProtokollEintrag. On the event thread it then swaps them into eintraege and notifies the
 * registered listeners. Cell values combine each entry with patient data fetched from the
 * connector, and editing the Anlass column writes back to the global and broadcasts an update.
 * Every access to the shared eintraege list locks on the list itself.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Component;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;

/**
 * Model für JTable-Table für das Anwesenheitsprotokoll
 * 
 */
public class AnwesenheitsProtokollTableModel
  extends DefaultTableCellRenderer
  implements TableModel
{
  /**
   * Logical columns; their on-screen order comes from spaltenReihenFolge, not from this
   * declaration order.
   */
  public enum Spalten
  {
    Patientenname,
    Anlass,
    KommZeit,
    TerminZeit,
    KommWarteZeit,
    TerminWarteZeit,
    Schein,
    WartezimmerRaumHistorie,
    PatientenNummer,
    PatientenGeburtsdatum,
    PatientenTitel
  }

  /**
   * Rows of the table in model order; replaced as a whole by read() and guarded by synchronizing
   * on this list.
   */
  private final LinkedList<ProtokollEintrag> eintraege      = new LinkedList<ProtokollEintrag>();
  private final EVAClientInterface           evaClient;
  private final EVAConnector                 connector;
  private final Logger                       logger;
  private final LinkedList<TableModelListener> listeners       = new LinkedList<TableModelListener>();
  /**
   * Formats the day key used as the first subscript of ^ANWPROTO and in the update broadcast.
   */
  private final SimpleDateFormat             dateFormatter     = new SimpleDateFormat("yyyyMMdd");
  private final SimpleDateFormat             humanReadableDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
  private final SimpleDateFormat             timeFormatter     = new SimpleDateFormat("HH:mm");
  /**
   * Worker of the latest read(), kept so that a new read can cancel one that is still running.
   */
  private SwingWorker<List<ProtokollEintrag>, Void> swingWorker;
  /**
   * Day the shown rows belong to; it is only set when a read completes, so setValueAt writes to
   * the displayed day, not to one still loading.
   */
  private Date                               date              = new Date();

  /**
   * Maps each model column index to a logical column; index 0 is PatientenNummer, which the
   * renderer relies on.
   */
  private final Spalten                      spaltenReihenFolge[] = new Spalten[] { Spalten.PatientenNummer,
      Spalten.PatientenTitel, Spalten.Patientenname, Spalten.PatientenGeburtsdatum, Spalten.Schein,
      Spalten.Anlass, Spalten.KommZeit, Spalten.KommWarteZeit, Spalten.TerminZeit, Spalten.TerminWarteZeit,
      Spalten.WartezimmerRaumHistorie                                               };

  public AnwesenheitsProtokollTableModel(EVAClientInterface evaClient, EVAConnector connector, Logger logger)
  {
    this.evaClient = evaClient;
    this.connector = connector;
    this.logger = logger;
  }

  /**
   * liest das Protokoll für das übergebenen Datum aus ^ANWPROTO("Datum") und stellt es zur vollständigen Ansicht in
   * dieser TableModel dar.
   * 
   * @param date
   */

  public void read(final Date date,
      final JXTable table,
      final int preselectedModelRow)
  {
    // tag is the global subscript, datum is only used in log messages.
    final String tag = dateFormatter.format(date);
    final String datum = humanReadableDateFormatter.format(date);
    logger.log(Level.FINER, "Das Anwesenheitsprotokoll vom " + humanReadableDateFormatter.format(date) + " wird aktualisiert");
    // abbrechen des Threads der evtl. schon läuft
    if (swingWorker != null && !swingWorker.isDone())
    {
      // cancel(true) interrupts the worker, so a pending sleep ends and its done() gets a
      // CancellationException instead of installing stale rows.
      swingWorker.cancel(true);
      swingWorker = null;
    }

    swingWorker = new SwingWorker<List<ProtokollEintrag>, Void>()
    {
      /*
       * (non-Javadoc)
       * @see javax.swing.SwingWorker#doInBackground()
       */
      @Override
      protected List<ProtokollEintrag> doInBackground() throws Exception
      {
        try
        {
          // kurz warten für's unterbrechen
          Thread.sleep(100);
          // Checking after the pause lets a read that is replaced within 100 ms stop before any
          // remote call.
          if (isCancelled())
            return null;

          // Fetches the subtree of ^ANWPROTO below the day subscript in the namespace from
          // getTvUCI, with depth argument 3.
          Globals globals = connector.getGlobals(evaClient.getTvUCI(),
              "ANWPROTO",
              3,
              new String[] { tag });
          // A second check drops the result if a newer read started during the remote call.
          if (isCancelled())
            return null;

          // An empty day yields an empty list, which done() applies, so the table is cleared.
          if (globals.getIndizes().length < 1)
            return new LinkedList<ProtokollEintrag>();

          // erst mal alle IDs rausziehen
          TreeSet<Long> ordered = new TreeSet<Long>();
          // Top-level keys are entry IDs; the TreeSet sorts them as numbers and drops duplicates,
          // so keys 10, 9, 100 give rows 9, 10, 100.
          for (Map.Entry<String, GlobalMap> entry : globals.getGlobalMap().getGlobalMap().entrySet())
          {
            try
            {
              long key = Long.parseLong(entry.getKey());
              // An entry with a non-blank DELETEDBY node counts as deleted and is left out.
              String wasDeleted = globals.getValueFromSubindizes(new String[] { Long.toString(key), "DELETEDBY" });
              if (wasDeleted == null || wasDeleted.trim().isEmpty())
                ordered.add(key);
            } catch (NumberFormatException e)
            {
              // A non-numeric key is logged and skipped rather than failing the whole read.
              logger.log(Level.WARNING,
                  "Ungültiger Eintrag im Anwesenheitsprotokoll, Log-ID ist " + entry.getKey(),
                  e);
            }
          }

          // MUMPS-Tag auslesen
          int mumpsDay;
          try
          {
            // Day number of the requested date in MUMPS $H form; stored times are seconds of the
            // day and are combined with it in ProtokollEintrag.
            mumpsDay = MumpsHelper.getHorologDay(MumpsHelper.getHorolog(date));
          } catch (NumberFormatException e)
          {
            logger.log(Level.WARNING, "Fehler beim Auslesen des Anwesenheitsprotokolls", e);
            // Without a day number no times can be built, so the read yields an empty list.
            return new LinkedList<ProtokollEintrag>();
          }

          // letzt erstellen wir die ProtokollEinträge und geben diese zurück
          List<ProtokollEintrag> list = new LinkedList<ProtokollEintrag>();
          for (Long id : ordered)
          {
            try
            {
              // An entry whose construction throws NumberFormatException is logged and skipped;
              // the other entries are still shown.
              list.add(new ProtokollEintrag(globals, id, mumpsDay, logger));
            } catch (NumberFormatException e)
            {
              logger.log(Level.WARNING,
                  "Fehler beim Auslesen des Protokoll-Eintrages "
                      + globals.getIndizes()[0]
                      + " vom "
                      + datum,
                  e);
            }
          }
          return list;
        } catch (RemoteException | MumpsExecuteException e)
        {
          // Remote and MUMPS errors are logged and rethrown; done() then receives them wrapped in
          // an ExecutionException and keeps the current rows.
          logger.log(Level.WARNING, "Fehler beim Auslesen des Anwesenheitsprotokolls", e);
          throw e;
        }
      }

      /*
       * (non-Javadoc)
       * @see javax.swing.SwingWorker#done()
       */
      @Override
      protected void done()
      {
        try
        {
          // done() runs on the event dispatch thread after completion, so get() does not block; it
          // throws CancellationException for a cancelled worker.
          List<ProtokollEintrag> list = get();
          // A null list comes from the early cancellation returns in doInBackground.
          if (isCancelled() || list == null)
            return;

          // übernehmen der aktualisierten Liste in dieses TableModel und informieren der Listeners
          synchronized (eintraege)
          {
            eintraege.clear();
            eintraege.addAll(list);
            // The displayed date changes together with the rows, inside the same lock.
            AnwesenheitsProtokollTableModel.this.date = date;
          }
          // A plain TableModelEvent on the model signals that all data may have changed, so views
          // re-read every row.
          informListeners(new TableModelEvent(AnwesenheitsProtokollTableModel.this));

          // eintrag auswählen wenn so angefordert
          if (table == null || preselectedModelRow <= -1 || preselectedModelRow >= getRowCount())
            return;
          // A selection is restored only for a row index that is valid in the new data; the model
          // row is converted because the JXTable may sort or filter its view.
          int preselectedViewRow = table.convertRowIndexToView(preselectedModelRow);
          table.getSelectionModel().setSelectionInterval(preselectedViewRow, preselectedViewRow);
          table.scrollRowToVisible(preselectedViewRow);
        } catch (InterruptedException | CancellationException e)
        {
          // Cancellation by a newer read is expected and is logged only at FINEST.
          logger.log(Level.FINEST, "Unterbrechung beim Aktualisieren des Anwesenheitsprotokolls");
        } catch (ExecutionException e)
        {
          logger.log(Level.SEVERE, "Fehler beim Aktualisieren des Anwesenheitsprotokolls", e);
        }
      }
    };

    // execute() schedules the worker, so read() returns at once.
    swingWorker.execute();
  }

  /**
   * Notifies listeners in registration order on the caller's thread; called from done(),
   * setValueAt and deleteRow.
   */
  private void informListeners(TableModelEvent tableModelEvent)
  {
    for (TableModelListener l : listeners)
      l.tableChanged(tableModelEvent);
  }

  @Override
  public int getRowCount()
  {
    synchronized (eintraege)
    {
      return eintraege.size();
    }
  }

  @Override
  public int getColumnCount()
  {
    // The column count follows spaltenReihenFolge, so a new Spalten constant has no effect until
    // it is placed there.
    return spaltenReihenFolge.length;
  }

  /**
   * Liefert den Spaltenname für columnIndex
   * 
   * @param columnIndex
   * @return spaltenname
   */
  @Override
  public String getColumnName(int columnIndex)
  {
    String result = null;
    // columnIndex is a model index; a value outside the array throws
    // ArrayIndexOutOfBoundsException.
    Spalten spalte = spaltenReihenFolge[columnIndex];
    {
      switch (spalte)
      {
        case PatientenNummer:
          result = "PNR";
          break;
        case PatientenGeburtsdatum:
          result = "Geburtsdatum";
          break;
        case PatientenTitel:
          result = "Titel";
          break;
        case Patientenname:
          result = "Patient";
          break;
        case Anlass:
          result = "Anlass";
          break;
        case KommZeit:
          result = "Ankunftszeit";
          break;
        case TerminZeit:
          result = "Termin";
          break;
        case KommWarteZeit:
          result = "Wartezeit";
          break;
        case TerminWarteZeit:
          result = "Termin-Wartezeit";
          break;
        case Schein:
          result = "Schein";
          break;
        case WartezimmerRaumHistorie:
          result = "Verlauf";
          break;
        default:
          break;
      }
    }
    return result;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex)
  {
    // Long and Date let the table's sorting and rendering treat PNR and birth date by type rather
    // than as text.
    switch (spaltenReihenFolge[columnIndex])
    {
      case PatientenNummer:
        return Long.class;
      case PatientenGeburtsdatum:
        return Date.class;
      default:
        return String.class;
    }

  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    boolean result = false;
    // Only Anlass is editable, matching the only column that setValueAt handles.
    switch (spaltenReihenFolge[columnIndex])
    {
      case Anlass:
        result = true;
        break;
      default:
        result = false;
        break;
    }

    return result;
  }

  /**
   * liefert den Wert aus dem betreffenden RowIndex und ColumnIndex der Tabelle Ruft Patientenspezifische Daten ab.
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    // Rows out of range give null instead of an exception.
    ProtokollEintrag eintrag = getEintrag(rowIndex);
    if (eintrag == null)
      return null;
    EVAPatient patient;
    try
    {
      // The patient is looked up for every cell request before the column is known; if the patient
      // does not exist, the cell is null whatever the column.
      patient = connector.getEVAPatient(evaClient.getUCI(), eintrag.getPatientID());
    } catch (PatientNotExistentException e1)
    {
      logger.log(Level.WARNING, "Patient mit ID 0 existiert nicht", e1);
      return null;
    }
    switch (spaltenReihenFolge[columnIndex])
    {
      case PatientenNummer:
        return eintrag.getPatientID();
      case PatientenGeburtsdatum:
        try
        {
          return patient.getGeburtsdatum();
        } catch (RemoteException | MumpsExecuteException e)
        {
          logger.log(Level.WARNING, "Fehler beim Auslesen des Patienten-Geburtsdatums", e);
          return null;
        }
      case PatientenTitel:
        try
        {
          return patient.getTitel();
        } catch (RemoteException | MumpsExecuteException e)
        {
          logger.log(Level.WARNING, "Fehler beim Auslesen des Patienten-Titels", e);
          return null;
        }
      case Patientenname:
        try
        {
          // The name is shown as surname, comma, first name.
          return patient.getNachname() + ", " + patient.getVorname();
        } catch (RemoteException | MumpsExecuteException e)
        {
          logger.log(Level.WARNING, "Fehler beim Auslesen des Patienten-Namens", e);
          return null;
        }
      case Anlass:
        return eintrag.getAnlass();
      case KommZeit:
        if (eintrag.getKommZeit() != null)
          return timeFormatter.format(eintrag.getKommZeit()) + " Uhr";
        return null;
      case TerminZeit:
        if (eintrag.getTerminZeit() != null)
          return timeFormatter.format((eintrag.getTerminZeit())) + " Uhr";
        return null;
      case KommWarteZeit:
        // While a patient has arrived and neither a room time nor a deletion time exists, the wait
        // is still running and the cell shows Wartend; otherwise the finished wait is computed.
        if (eintrag.getKommZeit() != null && eintrag.getRaumZeit() == null && eintrag.getLoeschZeit() == null)
          return "Wartend";
        return getWartezeitSince(eintrag.getKommZeit(), eintrag.getRaumZeit(), eintrag.getLoeschZeit());
      case TerminWarteZeit:
        // Same rule, measured from the appointment time instead of the arrival.
        if (eintrag.getTerminZeit() != null && eintrag.getRaumZeit() == null && eintrag.getLoeschZeit() == null)
          return "Wartend";
        return getWartezeitSince(eintrag.getTerminZeit(), eintrag.getRaumZeit(), eintrag.getLoeschZeit());
      case Schein:
        // Schein is shown in upper case.
        return eintrag.getSchein() != null ? eintrag.getSchein().toUpperCase() : null;
      case WartezimmerRaumHistorie:
        // alle Werte aneinanderhaengen
        StringBuilder sb = new StringBuilder();
        boolean isFresh = true;
        // History values are joined with commas in ascending timestamp order because the history
        // is a TreeMap keyed by time; an empty history gives an empty string.
        for (Map.Entry<Date, String> entry : eintrag.getHistorie().entrySet())
        {
          if (!isFresh)
            sb.append(", ");
          else
            isFresh = false;
          sb.append(entry.getValue());
        }
        return sb.toString();
      default:
        return null;
    }
  }

  /**
   * Berechnet die Wartezeit aus der Differenz zweier Zeiten
   * 
   * @param startTime Start der Wartezeit
   * @param endTime Zeitpunkt der Behandlung des Patienten oder null
   * @param endTime2 Zeitpunkt an dem ein Patient ausgecheckt wurde oder null
   * @return Wartezeit (String) oder null
   */
  private String getWartezeitSince(final Date startTime, final Date endTime, final Date endTime2)
  {
    // The wait ends at the earlier of the room time and the deletion time, or at whichever one of
    // them is set.
    Date realEndTime = null;
    if (endTime != null && endTime2 != null)
      realEndTime = new Date(Math.min(endTime.getTime(), endTime2.getTime()));
    else if (endTime != null)
      realEndTime = endTime;
    else if (endTime2 != null)
      realEndTime = endTime2;

    // Null is returned when the start or both end times are missing.
    if (realEndTime == null || startTime == null)
      return null;
    // jetzt haben wir 2 Zeiten

    long diff = (realEndTime.getTime() - startTime.getTime()) / 60000;
    StringBuilder sb = new StringBuilder();
    // Minutes are truncated toward zero; an end before the start gives a leading minus, so ending
    // 5 minutes early shows -0:05.
    if (diff < 0)
    {
      sb.append("-");
      diff = -1 * diff;
    }
    long hours = diff / 60;
    long days = hours / 24;
    hours = hours % 24;
    long minutes = diff % 60;
    DecimalFormat df = new DecimalFormat("00");
    // For example, 08:00 to 09:35 is 95 minutes, which is hours 1, days 0 and the output 1:35;
    // 1500 minutes gives 25 hours, then 1 day and 1 hour, shown as 1 Tag, 1:00, and 2 days take
    // the plural Tage.
    sb.append((days > 0 ? days + " Tag" + (days != 1 ? "e" : "") + ", " : "") + hours + ":" + df.format(minutes));
    return sb.toString();

  }

  @Override
  public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
  {
    final ProtokollEintrag eintrag = getEintrag(rowIndex);
    if (eintrag == null)
      return;
    switch (spaltenReihenFolge[columnIndex])
    {
      case Anlass:
        try
        {
          String value = aValue.toString();
          // Text longer than 256 characters is cut to its first 256.
          if (value.length() > 256)
            value = value.substring(0, 256);
          // Anführungszeichen für den MUMPS-String verdoppeln
          String cmd = "S ^ANWPROTO(\""
              + dateFormatter.format(date)
              + "\","
              + eintrag.getId()
              + ",\"PROTO_ANLASS\")=\""
              + value.replace("\"", "\"\"")
              + "\"";
          // Sets the PROTO_ANLASS node of this entry under the displayed day; doubling the quotes
          // keeps the value a single MUMPS string literal, so ab"c is written as "ab""c".
          connector.executeCommand(evaClient.getTvUCI(), cmd);
          // The local entry and the views change only after the write succeeded, so a failed write
          // leaves the old text shown.
          eintrag.setAnlass(value);
          informListeners(new TableModelEvent(this));
          // The message to clients matching EVAClient.* carries the day key and this client's
          // random ID.
          connector.sendCommandToListener("EVAClient.*",
              "EVACLIENT ANWPROTO UPDATE "
                  + dateFormatter.format(date)
                  + " "
                  + evaClient.getEvaRandomID());

        } catch (RemoteException | MumpsExecuteException e)
        {
          // On failure the edit is logged and dropped, and the cell keeps its former value.
          logger.log(Level.WARNING, "Fehler beim Schreiben des Anlass", e);
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void addTableModelListener(TableModelListener l)
  {
    // Listeners are kept in a plain list, so a listener added twice is notified twice.
    listeners.add(l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l)
  {
    listeners.remove(l);
  }

  /**
   * Liefert den ProtokollEintrage für den übergebenen Zeilenindex.
   * 
   * @param rowIndex
   * @return Eintrag
   */
  public ProtokollEintrag getEintrag(int rowIndex)
  {
    synchronized (eintraege)
    {
      // Indexes outside 0 to size-1 return null.
      if (eintraege.size() > rowIndex && rowIndex >= 0)
        return eintraege.get(rowIndex);
      else
        return null;
    }
  }

  /**
   * overrides the method {@link DefaultTableCellRenderer}.
   */
  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // For model column 0, which spaltenReihenFolge makes PatientenNummer, dots are removed from
    // the text and the text is right-aligned.
    if (value != null && table.convertColumnIndexToModel(column) == 0)
    {
      setText(value.toString().replace(".", ""));
      setHorizontalAlignment(SwingConstants.RIGHT);
    }

    return this;
  }

  public int getSpaltenNummer(Spalten spalte)
  {
    // Returns the model index of a logical column, such as 4 for Schein, or -1 if the column is
    // not in spaltenReihenFolge.
    for (int i = 0; i < spaltenReihenFolge.length; i++)
      if (spaltenReihenFolge[i] == spalte)
        return i;
    return -1;
  }

  public void deleteRow(int selectedRow)
  {
    synchronized (eintraege)
    {
      // selectedRow is a model index; only this in-memory list changes, and no global is written
      // here.
      eintraege.remove(selectedRow);
    }
    informListeners(new TableModelEvent(this));
  }

}
