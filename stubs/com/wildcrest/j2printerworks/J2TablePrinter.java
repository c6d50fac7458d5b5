/*
 * Stand-in for J2PrinterWorks (com.wildcrest.j2printerworks.J2TablePrinter), which is commercial and
 * not available. Own code written from the EVA-Client's callers, not the vendor's code; only the
 * members the project calls.
 *
 * Lays out a JTable in pages for J2Printer14, which prints them through java.awt.print or renders
 * them into a PDF. What the int arguments mean here (the callers pass plain numbers):
 *   setHorizontalPageRule / setVerticalPageRule:
 *       0     = shrink to fit: the table is scaled down (never up) until its whole width
 *               (horizontal) or height (vertical) fits on one page;
 *       other = break: the table keeps its size and is split into pages between columns
 *               (horizontal) or between rows (vertical). A column or row larger than a page is cut.
 *       (The callers end with horizontal 0, vertical 5: fit to the width, rows run over pages.)
 *   setHorizontalAlignment / setVerticalAlignment: where the table sits in the space left on the
 *       page: -1 = left / top, 0 = centre, 1 = right / bottom.
 *   setColumnHeaderPrinting: 0 = not printed, other (the callers pass 2) = the table's JTableHeader
 *       repeated on every page. setRowHeaderPrinting has no effect (the printed tables have no row
 *       header).
 *   setOutsideLines(true) draws a frame around the printed part of the table; false draws none (the
 *       table's own grid lines are printed as the table paints them).
 * Headers and footers: left and centre texts, at the top and bottom of the page's imageable area.
 * Macros: |||fmt||| = the current date/time formatted with SimpleDateFormat(fmt), ### = page number,
 * @@@ = number of pages.
 * Pages are ordered row band by row band; within one, column band by column band.
 */
package com.wildcrest.j2printerworks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class J2TablePrinter {

    private static final int SHRINK_TO_FIT = 0;
    private static final int NOT_PRINTED = 0;
    private static final Pattern DATE_MACRO = Pattern.compile("\\|\\|\\|(.*?)\\|\\|\\|");
    private static final Font HEADER_FOOTER_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);

    private final JTable table;
    private int horizontalPageRule = 1;
    private int verticalPageRule = 1;
    private int horizontalAlignment = 0;
    private int verticalAlignment = -1;
    private int columnHeaderPrinting = 2;
    private String leftHeader;
    private String centerHeader;
    private String leftFooter;
    private String centerFooter;
    private boolean outsideLines = true;

    /** The page format handed over by J2Printer14.setPageable; null = the system's default page. */
    private PageFormat pageFormat;
    private Layout layout;

    public J2TablePrinter(JTable table) {
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }
        this.table = table;
    }

    public void setHorizontalPageRule(int rule) {
        horizontalPageRule = rule;
        layout = null;
    }

    public void setVerticalPageRule(int rule) {
        verticalPageRule = rule;
        layout = null;
    }

    public void setHorizontalAlignment(int alignment) {
        horizontalAlignment = alignment;
    }

    public void setVerticalAlignment(int alignment) {
        verticalAlignment = alignment;
    }

    /** The printed tables have no row header. */
    public void setRowHeaderPrinting(int printing) {
    }

    public void setColumnHeaderPrinting(int printing) {
        columnHeaderPrinting = printing;
        layout = null;
    }

    public void setLeftHeader(String text) {
        leftHeader = text;
        layout = null;
    }

    public void setCenterHeader(String text) {
        centerHeader = text;
        layout = null;
    }

    public void setLeftFooter(String text) {
        leftFooter = text;
        layout = null;
    }

    public void setCenterFooter(String text) {
        centerFooter = text;
        layout = null;
    }

    public void setOutsideLines(boolean outsideLines) {
        this.outsideLines = outsideLines;
    }

    /** The number of pages the table takes with the page format of the printer it was handed to. */
    public int getNumberOfPages() {
        return layout(currentPageFormat()).pageCount();
    }

    // ---- used by J2Printer14 (package-private) ----

    void setPageFormat(PageFormat pf) {
        pageFormat = pf == null ? null : (PageFormat) pf.clone();
        layout = null;
    }

    /** Lays the table out for {@code pf} (kept until something changes). Swing thread. */
    int layoutFor(PageFormat pf) {
        setPageFormat(pf);
        return layout(currentPageFormat()).pageCount();
    }

    /**
     * Paints page {@code pageIndex} (from 0) as laid out by the last layoutFor/getNumberOfPages.
     * The graphics' origin is the top left corner of the page, in points. Swing thread.
     */
    void paintPage(Graphics2D g, int pageIndex) {
        PageFormat pf = currentPageFormat();
        Layout l = layout(pf);
        int pages = l.pageCount();
        int rowBand = pageIndex / l.colBands.size();
        int colBand = pageIndex % l.colBands.size();
        int[] rows = l.rowBands.get(rowBand);
        int[] cols = l.colBands.get(colBand);
        boolean colHeader = l.columnHeaderHeight > 0;

        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            double x0 = pf.getImageableX();
            double y0 = pf.getImageableY();
            double iw = pf.getImageableWidth();
            double ih = pf.getImageableHeight();

            // headers and footers
            g2.setColor(Color.BLACK);
            g2.setFont(HEADER_FOOTER_FONT);
            FontMetrics fm = g2.getFontMetrics();
            if (l.headerHeight > 0) {
                float baseline = (float) (y0 + fm.getAscent());
                drawText(g2, expand(leftHeader, pageIndex + 1, pages), x0, iw, baseline, false);
                drawText(g2, expand(centerHeader, pageIndex + 1, pages), x0, iw, baseline, true);
            }
            if (l.footerHeight > 0) {
                float baseline = (float) (y0 + ih - fm.getDescent());
                drawText(g2, expand(leftFooter, pageIndex + 1, pages), x0, iw, baseline, false);
                drawText(g2, expand(centerFooter, pageIndex + 1, pages), x0, iw, baseline, true);
            }

            // the part of the table, in table pixels
            int colX0 = l.colX[cols[0]];
            int bandW = l.colX[cols[1]] - colX0;
            int rowY0 = l.rowY[rows[0]];
            int bandH = l.rowY[rows[1]] - rowY0;
            int chH = colHeader ? l.columnHeaderHeight : 0;
            int blockW = bandW;
            int blockH = chH + bandH;

            double availW = iw;
            double availH = ih - l.headerHeight - l.footerHeight;
            double s = l.scale;
            double ox = x0 + align(availW - blockW * s, horizontalAlignment);
            double oy = y0 + l.headerHeight + align(availH - blockH * s, verticalAlignment);

            Graphics2D tg = (Graphics2D) g2.create();
            try {
                tg.translate(ox, oy);
                tg.scale(s, s);
                if (colHeader && bandW > 0) {
                    Graphics2D hg = (Graphics2D) tg.create();
                    hg.translate(-colX0, 0);
                    hg.clipRect(colX0, 0, bandW, chH);
                    paintComponent(table.getTableHeader(), hg);
                    hg.dispose();
                }
                if (bandW > 0 && bandH > 0) {
                    Graphics2D bg = (Graphics2D) tg.create();
                    bg.translate(-colX0, chH - rowY0);
                    bg.clipRect(colX0, rowY0, bandW, bandH);
                    paintComponent(table, bg);
                    bg.dispose();
                }
                if (outsideLines && blockW > 0 && blockH > 0) {
                    tg.setColor(table.getGridColor() != null ? table.getGridColor() : Color.GRAY);
                    tg.drawRect(0, 0, blockW - 1, blockH - 1);
                }
            } finally {
                tg.dispose();
            }
        } finally {
            g2.dispose();
        }
    }

    // ---- layout ----

    private static final class Layout {
        double scale;
        double headerHeight;
        double footerHeight;
        int columnHeaderHeight;
        int[] colX; // colX[c] = x of view column c; colX[columnCount] = table width
        int[] rowY; // rowY[r] = y of view row r; rowY[rowCount] = table height
        final List<int[]> rowBands = new ArrayList<>(); // {first, end (exclusive)}
        final List<int[]> colBands = new ArrayList<>();

        int pageCount() {
            return rowBands.size() * colBands.size();
        }
    }

    private PageFormat currentPageFormat() {
        if (pageFormat == null) {
            pageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
        return pageFormat;
    }

    private Layout layout(PageFormat pf) {
        if (layout != null) {
            return layout;
        }
        Layout l = new Layout();

        // size the table (and its header) as it would be shown, unless it is on screen
        Dimension pref = table.getPreferredSize();
        if (!table.isShowing()) {
            table.setSize(pref);
            table.doLayout();
        }
        TableColumnModel cm = table.getColumnModel();
        int columnCount = cm.getColumnCount();
        l.colX = new int[columnCount + 1];
        for (int c = 0; c < columnCount; c++) {
            l.colX[c + 1] = l.colX[c] + cm.getColumn(c).getWidth();
        }
        int rowCount = table.getRowCount();
        l.rowY = new int[rowCount + 1];
        for (int r = 0; r < rowCount; r++) {
            l.rowY[r + 1] = l.rowY[r] + table.getRowHeight(r);
        }
        int tableW = l.colX[columnCount];
        int tableH = l.rowY[rowCount];

        JTableHeader header = table.getTableHeader();
        if (header != null && columnHeaderPrinting != NOT_PRINTED) {
            l.columnHeaderHeight = header.getPreferredSize().height;
            if (!header.isShowing()) {
                header.setSize(tableW, l.columnHeaderHeight);
                header.doLayout();
            }
        }

        // header and footer bands
        FontMetrics fm = fontMetrics();
        double lineHeight = fm.getAscent() + fm.getDescent();
        l.headerHeight = hasText(leftHeader) || hasText(centerHeader) ? lineHeight * 1.6 : 0;
        l.footerHeight = hasText(leftFooter) || hasText(centerFooter) ? lineHeight * 1.6 : 0;

        double availW = Math.max(1, pf.getImageableWidth());
        double availH = Math.max(1, pf.getImageableHeight() - l.headerHeight - l.footerHeight);

        double s = 1;
        if (horizontalPageRule == SHRINK_TO_FIT && tableW > 0) {
            s = Math.min(s, availW / tableW);
        }
        if (verticalPageRule == SHRINK_TO_FIT && l.columnHeaderHeight + tableH > 0) {
            s = Math.min(s, availH / (l.columnHeaderHeight + tableH));
        }
        l.scale = s;

        // column bands
        if (horizontalPageRule == SHRINK_TO_FIT || columnCount == 0) {
            l.colBands.add(new int[]{0, columnCount});
        } else {
            split(l.colX, columnCount, availW / s, 0, l.colBands);
        }
        // row bands
        if (verticalPageRule == SHRINK_TO_FIT || rowCount == 0) {
            l.rowBands.add(new int[]{0, rowCount});
        } else {
            split(l.rowY, rowCount, availH / s, l.columnHeaderHeight, l.rowBands);
        }
        layout = l;
        return l;
    }

    /** Splits cells 0..count-1 with edges pos[] into bands that fit in {@code room} pixels beside the header. */
    private static void split(int[] pos, int count, double room, int headerSize, List<int[]> bands) {
        int first = 0;
        while (first < count) {
            double limit = room - headerSize;
            int end = first + 1; // at least one cell per band
            while (end < count && pos[end + 1] - pos[first] <= limit) {
                end++;
            }
            bands.add(new int[]{first, end});
            first = end;
        }
    }

    private static double align(double free, int alignment) {
        if (free <= 0 || alignment < 0) {
            return 0;
        }
        return alignment == 0 ? free / 2 : free;
    }

    private static void paintComponent(Component c, Graphics2D g) {
        if (c == null) {
            return;
        }
        if (c instanceof JComponent) {
            c.print(g); // paints "for print": JTable leaves out selection and focus
        } else {
            c.paint(g);
        }
    }

    // ---- headers and footers ----

    private static FontMetrics fontMetrics() {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setFont(HEADER_FOOTER_FONT);
            return g.getFontMetrics();
        } finally {
            g.dispose();
        }
    }

    private static boolean hasText(String s) {
        return s != null && !s.isEmpty();
    }

    private static void drawText(Graphics2D g, String text, double x0, double width, float baseline, boolean centred) {
        if (!hasText(text)) {
            return;
        }
        double x = x0;
        if (centred) {
            FontRenderContext frc = g.getFontRenderContext();
            Rectangle2D bounds = g.getFont().getStringBounds(text, frc);
            x = x0 + (width - bounds.getWidth()) / 2;
        }
        g.drawString(text, (float) x, baseline);
    }

    /** Expands the macros: |||fmt||| date, ### page number, @@@ number of pages. */
    static String expand(String text, int page, int pages) {
        if (!hasText(text)) {
            return text;
        }
        Date now = new Date();
        Matcher m = DATE_MACRO.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String formatted;
            try {
                formatted = new SimpleDateFormat(m.group(1)).format(now);
            } catch (IllegalArgumentException e) {
                formatted = m.group(1);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(formatted));
        }
        m.appendTail(sb);
        return sb.toString().replace("###", Integer.toString(page)).replace("@@@", Integer.toString(pages));
    }
}
