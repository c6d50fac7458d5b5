/*
 * Models one appointment: the constructor fills its fields from a semicolon-separated parameter
 * string, and it logs bad numbers instead of failing. The static helper builds a Date from a
 * minutes-since-midnight string and a reference day, and getMinutenSeitMitternacht turns a stored
 * date back into that count. toString shows the time as HH:mm with the plan and anlass.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Termin
{
    /**
     * Clears the time of day, then sets MINUTE to the parsed count; a lenient Calendar rolls
     * values above 59 into hours, so "605" gives 10:05 on that day. A non-numeric string throws
     * NumberFormatException.
     */
    public static Date getDateFromMinutes(String minutesFromMidnight, Date today)
    {
        int minutes = Integer.parseInt(minutesFromMidnight);
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.MINUTE, minutes);

        return cal.getTime();
    }

    private Date date;
    private int number;
    private String terminPlan = "";
    private int dauer = 0;
    private Logger logger;
    private String anlass = "";
    private String kuerzel = "";
    private int marker = 0;
    private String schein = "";
    private String behandlungsdauerKuerzel = "";

    public Termin(Date date, int number, String parameters, Logger logger)
    {
        this.logger = logger;
        this.date = date;
        this.number = number;

        // D.h. teilen des ";" separierten Strings in das internal format mit entsprechender fehlerbehandlung
        String[] parameter = parameters.split(";");
        for (int i = 0; i < parameter.length; i++) {
            // The position decides the target field: 0 plan, 1 dauer, 2 anlass, 3 kuerzel, 4
            // behandlungsdauerKuerzel, 5 marker, 7 schein; index 6 and any index past 7 fall to
            // default.
            switch (i) {
                case 0: {
                    this.terminPlan = parameter[i];
                    break;
                }
                case 1: {
                    try {
                        // An unparseable duration is logged at WARNING and dauer stays 0.
                        this.dauer = Integer.parseInt(parameter[i]);
                    } catch (NumberFormatException e) {
                        this.logger.log(Level.WARNING, "Fehler beim Auslesen der Termin-Dauer \"" + parameter[i] + "\"", e);
                    }
                    break;
                }
                case 2: {
                    this.anlass = parameter[i];
                    break;
                }
                case 3: {
                    this.kuerzel = parameter[i];
                    break;
                }
                case 4: {
                    this.behandlungsdauerKuerzel = parameter[i];
                    break;
                }
                case 5: {
                    try {
                        // A blank marker is skipped without a warning and leaves marker at 0.
                        if (parameter[i] != null && !parameter[i].trim().isEmpty()) {
                            this.marker = Integer.parseInt(parameter[i]);
                        }
                    } catch (NumberFormatException e) {
                        this.logger.log(Level.WARNING, "Fehler beim Auslesen des Termin-Markers \"" + parameter[i] + "\"", e);
                    }
                    break;

                }
                case 7: {
                    this.schein = parameter[i];
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns hours times 60 plus minutes, dropping seconds, so 10:05 gives 605.
     */
    public int getMinutenSeitMitternacht()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    @Override
    public String toString()
    {
        // SimpleDateFormat is not thread-safe, so a new one is made per call; output looks like
        // "10:05 Uhr - plan - anlass".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        return sdf.format(date) + " Uhr - " + terminPlan + " - " + anlass;
    }

    public Date getDate()
    {
        return this.date;
    }

    public int getNumber() {
        return this.number;
    }

    public String getTerminPlan() {
        return this.terminPlan;
    }

    public int getDauer() {
        return this.dauer;
    }

    public String getAnlass() {
        return this.anlass;
    }

    public String getKuerzel() {
        return this.kuerzel;
    }

    public int getMarker() {
        return this.marker;
    }

    public String getSchein() {
        return this.schein;
    }

    /**
     * Empty string unless the parameter string had a fifth field.
     */
    public String getBehandlungsdauerKuerzel() {
        return behandlungsdauerKuerzel;
    }

}
