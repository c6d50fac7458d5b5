/*
 * Shows a list of EVAPatient objects in a JIDE-styled Swing table with thirteen fixed columns.
 * addPatient appends patients under consecutive integer keys, so each key is also the row index,
 * and clear removes them all. getValueAt, getCellStyleAt and the private helpers read every cell
 * live from the patient, passing the shared cacheLifeTime. Remote or Mumps failures are swallowed,
 * so a failing lookup gives an empty cell or an unstyled cell rather than an exception. Every cell
 * gets the same mutable CellStyle, reset on each call, while headers use two static styles.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.rmi.RemoteException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

public class PatientTableModel extends AbstractTableModel implements HeaderStyleModel, ColumnIdentifierTableModel, StyleModel, ToolTipSupport
{
    /**
     * Evaluates to 60001 (1000 * 60 + 1) and is passed as the cache argument to every EVAPatient
     * getter that takes one.
     */
    public static final long cacheLifeTime = 1000 * 60 + 1;
    /**
     * One shared instance returned by getCellStyleAt for every cell, so its settings are only
     * valid until the next call overwrites them.
     */
    private final CellStyle columnCellStyle = new CellStyle();
    private static final CellStyle headerCellStyleRight = new CellStyle();
    private static final CellStyle headerCellStyleLeft = new CellStyle();

    /**
     * Light gray lines on the east and south edges, plus 5 pixels of empty space on the right so
     * right-aligned header text keeps clear of the separator; the next border puts the padding on
     * the left instead.
     */
    private static final Border headerBorderRight = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.EAST), new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.SOUTH)), BorderFactory.createEmptyBorder(0, 0, 0, 5));
    private static final Border headerBorderLeft = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.EAST), new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.SOUTH)), BorderFactory.createEmptyBorder(0, 5, 0, 0));
    /**
     * Fills the two header styles once at class load; getHeaderStyleAt returns these same objects
     * for every header cell.
     */
    static
    {
        headerCellStyleRight.setHorizontalAlignment(SwingConstants.RIGHT);
        headerCellStyleRight.setBackground(Color.WHITE);
        headerCellStyleRight.setBorder(headerBorderRight);
        headerCellStyleLeft.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyleLeft.setBackground(Color.WHITE);
        headerCellStyleLeft.setBorder(headerBorderLeft);
    }

    /**
     * Keys run from 0 to size-1 because addPatient uses the current size as the next key, and
     * nothing removes single entries, so the keys stay contiguous and match row indexes.
     */
    private final HashMap<Integer, EVAPatient> tableHash = new HashMap<>();

    /**
     * This order defines the column indexes used by the switches in getColumnClass, getValueAt and
     * getCellStyleAt, and columnIdentifier is built from it, so reordering means updating all of
     * them.
     */
    private static final String[] columnNames =
            {"Name", "Titel", "Vorname", "Geburtsdatum", "Markierung", "Betreuer", "2. Betreuer", "3. Betreuer", "PNR",
                    "Scheine", "Versicherten-Nr.", "Telefon-Nr.", "E-Mail-Adresse"};
    /**
     * Formats the date of death for the tooltip; without an explicit locale the month name follows
     * the default locale.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("d. MMMM yyyy");

    @Override
    public String getColumnName(int columnIndex)
    {
        // An index outside 0..12 throws ArrayIndexOutOfBoundsException.
        return columnNames[columnIndex];
    }

    @Override
    public int getRowCount()
    {
        return tableHash.size();
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        // Column 3 is declared Date and column 8 Long, but getValueAt returns an empty String for
        // them whenever a lookup fails or the row is missing.
        Class c;
        switch (columnIndex)
        {
            case 3:
                c = Date.class;
                break;

            case 8:
                c = Long.class;
                break;

            default:
                c = String.class;
                break;
        }

        return c;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if (tableHash.isEmpty()) return "";
        // The row index is used directly as the map key, which relies on the contiguous keys kept
        // by addPatient.
        EVAPatient patient = tableHash.get(rowIndex);
        if (patient == null) return "";
        // A MumpsExecuteException or RemoteException from any getter, like a column index above
        // 12, falls through to the empty string at the end.
        try
        {
            switch (columnIndex)
            {
                case 0:
                    return patient.getNachname(cacheLifeTime);
                case 1:
                    return patient.getTitel(cacheLifeTime);
                case 2:
                    return patient.getVorname(cacheLifeTime);
                case 3:
                    return patient.getGeburtsdatum(cacheLifeTime);
                case 4:
                    return patient.getMarkierung(cacheLifeTime);
                case 5:
                    return patient.getBetreuer(cacheLifeTime);
                case 6:
                    return patient.getBetreuer2(cacheLifeTime);
                case 7:
                    return patient.getBetreuer3(cacheLifeTime);
                case 8:
                    // The PNR and Scheine columns call getters that take no cache argument.
                    return patient.getPatientID();
                case 9:
                    return patient.getScheine();
                case 10:
                    return patient.getVersichertenNummer(cacheLifeTime);
                case 11:
                    return patient.getTelefonnummer(cacheLifeTime);
                case 12:
                    return patient.getEMailAdresse(cacheLifeTime);
            }
        }
        catch (MumpsExecuteException | RemoteException e)
        {
            // ignore
        }
        return "";
    }

    public void addPatient(EVAPatient patient)
    {
        if (patient == null) return;
        // The size before insertion becomes the key: with patients stored under 0, 1 and 2, the
        // next one goes to key 3 and row 3 is announced as inserted. Null patients are dropped, so
        // no gap appears.
        int key = tableHash.size();
        tableHash.put(key, patient);
        fireTableRowsInserted(key, key);
    }

    public EVAPatient getPatientAt(int rowIndex)
    {
        return tableHash.get(rowIndex);
    }

    public void clear()
    {
        // Skips the event when the map is already empty, so listeners are not notified needlessly.
        if (tableHash.isEmpty()) return;
        tableHash.clear();
        fireTableDataChanged();
    }

    @Override
    public String getToolTipText(int columnIndex)
    {
        // The same header tooltip is returned for every column; the index is ignored.
        return "<html>Links klicken, um die Tabelle zu sortieren</html>";
    }

    @Override
    public boolean isCellStyleOn()
    {
        return true;
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
    {
        // Clears everything an earlier call may have set on the shared style; without this, a
        // cross, tooltip or right alignment from one cell would carry over to the next.
        columnCellStyle.setText(null);
        columnCellStyle.setToolTipText(null);
        columnCellStyle.setOverlayCellPainter(null);
        columnCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        // These stay null unless a caregiver column supplies colors, and they are written back
        // unconditionally at the end so colors from the previous cell are cleared.
        Color foregroundColor = null;
        Color backgroundColor = null;
        Color selectionForegroundColor = null;
        Color selectionBackgroundColor = null;

        EVAPatient patient = getPatientAt(rowIndex);
        if (patient != null)
        {
            switch (columnIndex)
            {
                case 3:
                    // A non-null formatted date of death marks the birth-date cell with the
                    // painted overlay and a tooltip naming the date.
                    String dateOfDeath = getVerstorbenAmAt(rowIndex);
                    if (dateOfDeath != null)
                    {
                        columnCellStyle.setOverlayCellPainter(cellPainterDeceased);
                        columnCellStyle.setToolTipText("Verstorben am " + dateOfDeath);
                    }
                    break;

                case 5:
                case 6:
                case 7:
                    try
                    {
                        Color[] colors = null;
                        switch (columnIndex)
                        {
                            case 5:
                                colors = patient.getBetreuerFarbe(cacheLifeTime);
                                break;
                            case 6:
                                colors = patient.getBetreuer2Farbe(cacheLifeTime);
                                break;
                            case 7:
                                colors = patient.getBetreuer3Farbe(cacheLifeTime);
                                break;
                        }
                        // Expects exactly two colors, text first and background second; a white
                        // background is not applied and the background stays null.
                        if (colors != null && colors.length == 2)
                        {
                            foregroundColor = colors[0];
                            selectionForegroundColor = colors[0];
                            if (!Color.WHITE.equals(colors[1]))
                            {
                                backgroundColor = colors[1];
                                selectionBackgroundColor = colors[1];
                            }
                        }
                    }
                    catch (RemoteException | MumpsExecuteException e)
                    {
                        // brauchen hier nichts genauer zu untersuchen
                    }
                    break;

                case 8:
                    columnCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                    // Appends " *" for a main-card row and two spaces otherwise, so right-aligned
                    // IDs line up either way: ID 42 becomes "42 *" or "42  ".
                    columnCellStyle.setText(patient.getPatientID() + (isHauptkarteAt(rowIndex) ? " *" : "  "));
                    break;
            }
        }

        columnCellStyle.setForeground(foregroundColor);
        columnCellStyle.setBackground(backgroundColor);
        columnCellStyle.setSelectionForeground(selectionForegroundColor);
        columnCellStyle.setSelectionBackground(selectionBackgroundColor);
        return columnCellStyle;
    }

    /**
     * Returns false when the row is missing or the lookup throws.
     */
    private boolean isHauptkarteAt(int rowIndex)
    {
        EVAPatient patient = tableHash.get(rowIndex);
        if (patient != null)
        {
            try
            {
                return patient.isHauptkarte(cacheLifeTime);
            }
            catch (RemoteException | MumpsExecuteException e)
            {
                // ignore
            }
        }
        return false;
    }

    /**
     * Returns null when the row is missing, there is no date of death, the lookup throws, or
     * formatting raises DateTimeException.
     */
    private String getVerstorbenAmAt(int rowIndex)
    {
        EVAPatient patient = tableHash.get(rowIndex);
        if (patient != null)
        {
            try
            {
                LocalDate verstorbenAm = patient.getVerstorbenAm(cacheLifeTime);
                if (verstorbenAm == null) return null;
                return dateTimeFormatter.format(verstorbenAm);
            }
            catch (RemoteException | MumpsExecuteException | DateTimeException e)
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * Overlay painter that draws the single character in outlinedLatinCross at the top right of a
     * cell.
     */
    private final CellPainter cellPainterDeceased = new CellPainter()
    {
        char[] outlinedLatinCross = {'\u271F'};

        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value)
        {
            // Paints on a copy of the Graphics so the hint, color and font changes do not affect
            // later painting; dispose releases the copy.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2d.setColor(Color.BLACK);
            // Bold and 3 points larger than the current font.
            g2d.setFont(g2d.getFont().deriveFont(Font.BOLD, g2d.getFont().getSize2D() + 3));
            FontMetrics fontMetrics = g2d.getFontMetrics(g2d.getFont());
            // x subtracts the glyph width from the cell's right edge so the glyph ends flush with
            // it; y adds the ascent so the glyph's top meets the cell's top.
            g2d.drawChars(outlinedLatinCross, 0, 1
                    , cellRect.x + cellRect.width - fontMetrics.charWidth(outlinedLatinCross[0])
                    , cellRect.y + fontMetrics.getAscent());

            g2d.dispose();
        }
    };

    @Override
    public Object getColumnIdentifier(int columnIndex)
    {
        return columnIdentifier[columnIndex];
    }
    /**
     * One identifier per column name in the same order, 13 in all, so getColumnIdentifier and
     * getColumnName agree for each index.
     */
    private static final ColumnIdentifier[] columnIdentifier = {
        new ColumnIdentifier(columnNames[0])
        ,new ColumnIdentifier(columnNames[1])
        ,new ColumnIdentifier(columnNames[2])
        ,new ColumnIdentifier(columnNames[3])
        ,new ColumnIdentifier(columnNames[4])
        ,new ColumnIdentifier(columnNames[5])
        ,new ColumnIdentifier(columnNames[6])
        ,new ColumnIdentifier(columnNames[7])
        ,new ColumnIdentifier(columnNames[8])
        ,new ColumnIdentifier(columnNames[9])
        ,new ColumnIdentifier(columnNames[10])
        ,new ColumnIdentifier(columnNames[11])
        ,new ColumnIdentifier(columnNames[12])
    };

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex)
    {
        // Only the PNR header is right-aligned, matching the right-aligned PNR cells.
        if (columnIndex == 8) return headerCellStyleRight;
        return headerCellStyleLeft;
    }

    @Override
    public boolean isHeaderStyleOn()
    {
        return true;
    }
}
