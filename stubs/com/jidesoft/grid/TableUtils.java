// Stand-in for JIDE's commercial com.jidesoft.grid.TableUtils (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Column and row sizing, and stored table layouts.
 * <p>
 * Columns are named by the actual model's {@code ColumnIdentifierTableModel.getColumnIdentifier(i).toString()}, else by
 * its column name. In the stored strings a name escapes {@code %}, {@code ,} and {@code ;} as {@code %25}, {@code %2C},
 * {@code %3B}.
 * <ul>
 * <li>Column layout ({@link #getTablePreferenceByName}): entries separated by {@code ;}, each {@code name,width,visible}
 * (visible is 1 or 0), the shown columns in view order, then the hidden ones; e.g.
 * {@code Name,168,1;Titel,72,1;2. Betreuer,75,0}.</li>
 * <li>Sort order ({@link #getSortableTablePreference}): keys by priority separated by {@code ;}, each {@code name,A}
 * (ascending) or {@code name,D} (descending); empty when unsorted; e.g. {@code Name,A;Vorname,D}.</li>
 * </ul>
 */
public final class TableUtils {

    /** Added to a column's content width when it is fitted to its content. */
    private static final int EXTRA_WIDTH = 6;

    private TableUtils() {
    }

    /** The width added to a column's content when fitting the column ({@link #autoResizeColumn}). */
    public static int getAutoResizeExtraWidth() {
        return EXTRA_WIDTH;
    }

    /** Fits a view column to its cells (and its header, when includeHeader). */
    public static void autoResizeColumn(JTable table, int column, boolean includeHeader) {
        autoResizeColumn(table, column, includeHeader, false, 0);
    }

    /**
     * Fits a view column to its cells (and its header, when includeHeader), at least minWidth wide; when onlyGrow, the
     * column does not get narrower than it is.
     */
    public static void autoResizeColumn(JTable table, int column, boolean includeHeader, boolean onlyGrow, int minWidth) {
        if (table == null || column < 0 || column >= table.getColumnCount()) {
            return;
        }
        TableColumn tc = table.getColumnModel().getColumn(column);
        int width = Math.max(0, minWidth);
        JTableHeader header = table.getTableHeader();
        if (includeHeader && header != null) {
            TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : header.getDefaultRenderer();
            if (hr != null) {
                Component c = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column);
                width = Math.max(width, c.getPreferredSize().width + EXTRA_WIDTH);
            }
        }
        int spacing = table.getIntercellSpacing().width;
        for (int row = 0; row < table.getRowCount(); row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            width = Math.max(width, c.getPreferredSize().width + spacing + EXTRA_WIDTH);
        }
        if (onlyGrow) {
            width = Math.max(width, tc.getPreferredWidth());
        }
        tc.setPreferredWidth(width);
        tc.setWidth(tc.getPreferredWidth());
        table.revalidate();
        table.repaint();
    }

    /** Sets each row's height to the highest preferred height of its cells, not below the table's row height. */
    public static void autoResizeAllRows(JTable table) {
        if (table == null) {
            return;
        }
        int base = table.getRowHeight();
        for (int row = 0; row < table.getRowCount(); row++) {
            int height = base;
            for (int col = 0; col < table.getColumnCount(); col++) {
                Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                height = Math.max(height, c.getPreferredSize().height + table.getIntercellSpacing().height);
            }
            if (table.getRowHeight(row) != height) {
                table.setRowHeight(row, height);
            }
        }
    }

    // ------------------------------------------------------------------ column layout

    /** The column order, widths and visibility, as described in the class comment. */
    public static String getTablePreferenceByName(JTable table) {
        if (table == null) {
            return "";
        }
        TableModel actual = actualModel(table);
        TableColumnModel cm = table.getColumnModel();
        StringBuilder sb = new StringBuilder();
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn tc = cm.getColumn(i);
            shown.add(tc.getModelIndex());
            append(sb, columnName(actual, tc.getModelIndex()), tc.getPreferredWidth(), true);
        }
        for (int m = 0; m < actual.getColumnCount(); m++) {
            if (!shown.contains(m)) {
                TableColumn hidden = TableColumnChooser.getHiddenColumn(table, m);
                append(sb, columnName(actual, m), hidden != null ? hidden.getPreferredWidth() : 75, false);
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String name, int width, boolean visible) {
        if (sb.length() > 0) {
            sb.append(';');
        }
        sb.append(escape(name)).append(',').append(width).append(',').append(visible ? '1' : '0');
    }

    /**
     * Restores a layout from {@link #getTablePreferenceByName}. Unknown names are skipped; columns the string does not
     * name stay shown, after the named ones.
     *
     * @param restoreVisibility hide the columns stored as hidden and show the others (else visibility stays as is)
     * @param ignoreWidths      keep the current widths (else the stored widths are set)
     */
    public static void setTablePreferenceByName(JTable table, String preference, boolean restoreVisibility, boolean ignoreWidths) {
        if (table == null || preference == null || preference.isEmpty()) {
            return;
        }
        TableModel actual = actualModel(table);
        TableColumnModel cm = table.getColumnModel();
        List<String[]> entries = new ArrayList<>();
        for (String entry : preference.split(";")) {
            String[] parts = entry.split(",", -1);
            if (parts.length == 3) {
                entries.add(parts);
            }
        }
        boolean anyShown = false;
        for (String[] e : entries) {
            anyShown |= "1".equals(e[2]) && modelIndexOf(actual, unescape(e[0])) >= 0;
        }
        if (!anyShown) {
            return;
        }
        Set<Integer> done = new HashSet<>();
        int position = 0;
        for (String[] e : entries) {
            int m = modelIndexOf(actual, unescape(e[0]));
            if (m < 0 || !done.add(m)) {
                continue;
            }
            int width = -1;
            try {
                width = Integer.parseInt(e[1]);
            } catch (NumberFormatException ignored) {
                // keep the width
            }
            boolean visible = "1".equals(e[2]);
            if (restoreVisibility) {
                if (visible) {
                    TableColumnChooser.showColumn(table, m);
                } else {
                    TableColumnChooser.hideColumn(table, m);
                }
            }
            int view = TableColumnChooser.viewIndexOf(table, m);
            TableColumn tc = view >= 0 ? cm.getColumn(view) : TableColumnChooser.getHiddenColumn(table, m);
            if (tc != null && !ignoreWidths && width > 0) {
                tc.setPreferredWidth(width);
                tc.setWidth(tc.getPreferredWidth());
            }
            if (view >= 0) {
                if (view != position) {
                    cm.moveColumn(view, position);
                }
                position++;
            }
        }
        table.revalidate();
        table.repaint();
    }

    // ------------------------------------------------------------------ sort order

    /** The sort keys of a {@link NavigationSortableTable}, as described in the class comment; "" for other tables. */
    public static String getSortableTablePreference(JTable table) {
        if (table == null || !(table.getModel() instanceof NavigationSortableTable.SortingModel)) {
            return "";
        }
        NavigationSortableTable.SortingModel sm = (NavigationSortableTable.SortingModel) table.getModel();
        StringBuilder sb = new StringBuilder();
        for (int[] key : sm.keys) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(escape(columnName(sm.actual, key[0]))).append(',').append(key[1] > 0 ? 'A' : 'D');
        }
        return sb.toString();
    }

    /** Sorts a {@link NavigationSortableTable} by keys from {@link #getSortableTablePreference}; unknown names are skipped. */
    public static void setSortableTablePreference(JTable table, String preference) {
        if (table == null || preference == null || !(table.getModel() instanceof NavigationSortableTable.SortingModel)) {
            return;
        }
        NavigationSortableTable.SortingModel sm = (NavigationSortableTable.SortingModel) table.getModel();
        List<int[]> keys = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (String entry : preference.split(";")) {
            String[] parts = entry.split(",", -1);
            if (parts.length != 2) {
                continue;
            }
            int m = modelIndexOf(sm.actual, unescape(parts[0]));
            if (m >= 0 && seen.add(m)) {
                keys.add(new int[]{m, "D".equals(parts[1]) ? -1 : 1});
            }
        }
        sm.setSortKeys(keys);
    }

    // ------------------------------------------------------------------ helpers

    static TableModel actualModel(JTable table) {
        TableModel m = table.getModel();
        return m instanceof NavigationSortableTable.SortingModel ? ((NavigationSortableTable.SortingModel) m).actual : m;
    }

    static String columnName(TableModel model, int modelIndex) {
        if (model instanceof ColumnIdentifierTableModel) {
            Object id = ((ColumnIdentifierTableModel) model).getColumnIdentifier(modelIndex);
            if (id != null) {
                return id.toString();
            }
        }
        return model.getColumnName(modelIndex);
    }

    private static int modelIndexOf(TableModel model, String name) {
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (columnName(model, i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String escape(String s) {
        return s.replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
    }

    private static String unescape(String s) {
        return s.replace("%3B", ";").replace("%2C", ",").replace("%25", "%");
    }
}
