/*
 * Reads one attendance-log entry from the already fetched ^ANWPROTO globals and keeps its fields
 * for the table model. The constructor looks up each field under the entry ID. It turns the stored
 * seconds of the day into dates by pairing them with the given MUMPS day number, and it collects
 * the room history by timestamp. Apart from setAnlass, the object only changes during
 * construction.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.util.Date;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Kapselt einen Protokoll-Eintrag aus ^ANWPROTO
 * 
 */
public class ProtokollEintrag
{
  private String                  anlass;
  private String                  protoAnlass;
  private String                  behandlungsdauerKuerzel;
  private Date                    kommZeit;
  /**
   * Stays 0 when PNR is missing or not numeric.
   */
  private long                    patientID;
  private String                  schein;
  private String                  terminPlan;
  private Date                    terminZeit;
  private Date                    loeschZeit;
  /**
   * Keyed by the time of each history step, so iteration is chronological.
   */
  private TreeMap<Date, String>   historie    = new TreeMap<Date, String>();
  private long                    id;
  private Date                    raumZeit;

  public ProtokollEintrag(final Globals globals, final long id, final int mumpsDay, final Logger logger)
  {
    this.id = id;
    String idString = Long.toString(id);
    anlass = globals.getValueFromSubindizes(new String[] { idString, "ANLASS" });
    protoAnlass = globals.getValueFromSubindizes(new String[] { idString, "PROTO_ANLASS" });
    behandlungsdauerKuerzel = globals.getValueFromSubindizes(new String[] { idString, "BEHANDLUNGSDAUER" });
    try
    {
      // A missing or non-numeric PNR is logged and leaves patientID at 0.
      patientID = Long.parseLong(globals.getValueFromSubindizes(new String[] { idString, "PNR" }));
    } catch (NumberFormatException e)
    {
      logger.log(Level.WARNING, "Fehler beim Auslesen der PNR aus Protokolleintrag " + id, e);
    }
    String kommZeitString = globals.getValueFromSubindizes(new String[] { idString, "KOMM_ZEIT" });
    if (kommZeitString != null && !kommZeitString.trim().isEmpty())
      kommZeit = MumpsHelper.getCalendarFromHorolog(mumpsDay + "," + kommZeitString).getTime();

    schein = globals.getValueFromSubindizes(new String[] { idString, "SCHEIN" });
    terminPlan = globals.getValueFromSubindizes(new String[] { idString, "TERMIN_PLAN" });
    String terminZeitString = globals.getValueFromSubindizes(new String[] { idString, "TERMIN_ZEIT" });
    if (terminZeitString != null && !terminZeitString.trim().isEmpty())
      terminZeit = MumpsHelper.getCalendarFromHorolog(mumpsDay + "," + terminZeitString).getTime();

    String loeschZeitString = globals.getValueFromSubindizes(new String[] { idString, "LOESCH_ZEIT" });
    if (loeschZeitString != null && !loeschZeitString.trim().isEmpty())
      loeschZeit = MumpsHelper.getCalendarFromHorolog(mumpsDay + "," + loeschZeitString).getTime();

    String raumZeitString = globals.getValueFromSubindizes(new String[] { idString, "RAUM_ZEIT" });
    if (raumZeitString != null && !raumZeitString.trim().isEmpty())
      raumZeit = MumpsHelper.getCalendarFromHorolog(mumpsDay + "," + raumZeitString).getTime();

    // Historie auslesen
    for (Global global : globals.getGlobalMap().get(idString).get("HISTORIE").getAllGlobalsNumericallyOrdered())
    {
      // Each history node needs at least three subscripts; the third is the seconds of the day,
      // and the node's value is the text shown in the history. Two steps in the same second share
      // a key, so the later one replaces the earlier.
      if (global.getIndizes().length >= 3)
        try
        {
          int seconds = Integer.parseInt(global.getIndizes()[2]);
          historie.put(MumpsHelper.getCalendarFromHorolog(mumpsDay + "," + seconds).getTime(), global.getValue());
        } catch (NumberFormatException e)
        {
          logger.log(Level.WARNING, "Eintrag " + id + " des Anwesenheitsprotokolls hat eine ungültige Historie!", e);
        }
      else
        logger.log(Level.WARNING, "Eintrag " + id + " des Anwesenheitsprotokolls hat eine ungültige Historie!");
    }

  }

  /**
   * The edited PROTO_ANLASS wins over the original ANLASS when it is non-empty; if it is empty,
   * ANLASS is used.
   */
  public String getAnlass()
  {
    // ungesetzte PROTO_ANLASS ignorieren
    return protoAnlass != null && !protoAnlass.isEmpty() ? protoAnlass : anlass;
  }

  /**
   * Only the edited text changes; the original ANLASS stays as it was read.
   */
  public void setAnlass(String anlass)
  {
    this.protoAnlass = anlass;
  }

  public String getBehandlungsdauerKuerzel()
  {
    return behandlungsdauerKuerzel;
  }

  public Date getKommZeit()
  {
    return kommZeit;
  }

  public long getPatientID()
  {
    return patientID;
  }

  public String getSchein()
  {
    return schein;
  }

  public String getTerminPlan()
  {
    return terminPlan;
  }

  public Date getTerminZeit()
  {
    return terminZeit;
  }

  /**
   * Returns the entry's own map, not a copy.
   */
  public TreeMap<Date, String> getHistorie()
  {
    return historie;
  }

  public long getId()
  {
    return id;
  }

  public Date getRaumZeit()
  {
    return raumZeit;
  }

  public Date getLoeschZeit()
  {
    return loeschZeit;
  }

}
