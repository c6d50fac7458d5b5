/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): conversions between MUMPS/EVA values and Java values.
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers: $HOROLOG values ("day,seconds", day 0 = 31.12.1840, in local time), MUMPS colour
 * numbers, quoting and EVA's character set.
 */
public final class MumpsHelper {

    /** Day 0 of $HOROLOG. */
    private static final LocalDate HOROLOG_EPOCH = LocalDate.of(1840, 12, 31);

    /**
     * MUMPS colour numbers 0-15, the 16 colours of the VGA text mode: 0 black, 1 blue, 2 green,
     * 3 cyan, 4 red, 5 magenta, 6 brown, 7 light grey, 8 dark grey, 9 light blue, 10 light green,
     * 11 light cyan, 12 light red, 13 light magenta, 14 yellow, 15 white.
     */
    private static final Color[] PALETTE = {
        new Color(0, 0, 0), new Color(0, 0, 170), new Color(0, 170, 0), new Color(0, 170, 170),
        new Color(170, 0, 0), new Color(170, 0, 170), new Color(170, 85, 0), new Color(170, 170, 170),
        new Color(85, 85, 85), new Color(85, 85, 255), new Color(85, 255, 85), new Color(85, 255, 255),
        new Color(255, 85, 85), new Color(255, 85, 255), new Color(255, 255, 85), new Color(255, 255, 255),
    };

    /** EVA's German 7-bit characters (DIN 66003) as Java reads them, and the ASCII they stand for. */
    private static final String EVA_CHARACTERS = "ÄÖÜäöüß§";
    private static final String JAVA_CHARACTERS = "[\\]{|}~@";

    private MumpsHelper() {
    }

    /** Doubles the quotes, for a value inside a MUMPS string literal; null gives "". */
    public static String escapeQuotationMarks(final String s) {
        return s == null ? "" : s.replace("\"", "\"\"");
    }

    /**
     * Converts a string in EVA's German 7-bit character set, where Ä Ö Ü ä ö ü ß § stand for
     * [ \ ] { | } ~ @ (e.g. the path "C:ÖProgrammeÖbrowser.exe"), into the Java string meant.
     */
    public static String stringEVA2Java(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(s.length());
        for (final char c : s.toCharArray()) {
            final int i = EVA_CHARACTERS.indexOf(c);
            sb.append(i < 0 ? c : JAVA_CHARACTERS.charAt(i));
        }
        return sb.toString();
    }

    /** The $HOROLOG value of a point in time: "day,seconds". */
    public static String getHorolog(final Date date) {
        final LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        return ChronoUnit.DAYS.between(HOROLOG_EPOCH, time.toLocalDate()) + "," + time.toLocalTime().toSecondOfDay();
    }

    /** The day of a $HOROLOG value ("day,seconds" or "day"). */
    public static int getHorologDay(final String horolog) {
        return Integer.parseInt(horolog.split(",", -1)[0].trim());
    }

    /** The seconds of a $HOROLOG value, 0 when it has none. */
    public static int getHorologSecond(final String horolog) {
        final String[] parts = horolog.split(",", -1);
        return parts.length < 2 || parts[1].trim().isEmpty() ? 0 : Integer.parseInt(parts[1].trim());
    }

    /** The point in time of a $HOROLOG value ("day,seconds" or "day"). */
    public static Calendar getCalendarFromHorolog(final String horolog) {
        final LocalDateTime time = HOROLOG_EPOCH.plusDays(getHorologDay(horolog)).atStartOfDay()
                .plusSeconds(getHorologSecond(horolog));
        return GregorianCalendar.from(time.atZone(ZoneId.systemDefault()));
    }

    /** The colour with this MUMPS colour number (0-15, the VGA colours listed above), null for others. */
    public static Color getMumpsColor(final int number) {
        return number >= 0 && number < PALETTE.length ? PALETTE[number] : null;
    }

    /** The colour of a MUMPS colour number given as text; null when empty or invalid (logged). */
    public static Color getMumpsColor(final String number, final Logger logger) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        try {
            final Color color = getMumpsColor(Integer.parseInt(number.trim()));
            if (color == null && logger != null) {
                logger.log(Level.WARNING, "Unbekannte MUMPS-Farbe " + number);
            }
            return color;
        } catch (NumberFormatException e) {
            if (logger != null) {
                logger.log(Level.WARNING, "Ungültige MUMPS-Farbe " + number, e);
            }
            return null;
        }
    }

    /** {foreground, background} of a colour pair "fg,bg" of MUMPS colour numbers; null when invalid. */
    public static Color[] getMumpsColors(final String colors) {
        if (colors == null) {
            return null;
        }
        final String[] parts = colors.split(",");
        if (parts.length != 2) {
            return null;
        }
        final Color foreground = getMumpsColor(parts[0], null);
        final Color background = getMumpsColor(parts[1], null);
        return foreground == null || background == null ? null : new Color[] { foreground, background };
    }

    /** The colour with each RGB part multiplied by {@code factor} (below 1 darkens). */
    public static Color darken(final Color color, final double factor) {
        return new Color(part(color.getRed(), factor), part(color.getGreen(), factor), part(color.getBlue(), factor),
                color.getAlpha());
    }

    private static int part(final int value, final double factor) {
        return (int) Math.max(0, Math.min(255, Math.round(value * factor)));
    }

    /**
     * The treatment-duration codes (Behandlungsdauer-Kürzel) of the appointment UCI: the node
     * ^TMPRM("BHD") and three levels below it, i.e. {@code ^TMPRM("BHD",kürzel)=duration in minutes},
     * {@code ^TMPRM("BHD",kürzel,"TAL")=Anlass text}, {@code ^TMPRM("BHD",kürzel,"FN","HG")=background},
     * {@code ^TMPRM("BHD",kürzel,"FN","VG")=foreground} and {@code ^TMPRM("BHD",kürzel,"FN","VG","PR"|"BG"|"HZV")}
     * the foreground for private, BG and HzV patients (MUMPS colour numbers).
     */
    public static Globals getBehandlungsdauerKuerzelGlobals(final EVAConnector connector, final String tmUCI)
            throws RemoteException, MumpsExecuteException {
        return connector.getGlobals(tmUCI, "TMPRM", 3, "BHD");
    }
}
