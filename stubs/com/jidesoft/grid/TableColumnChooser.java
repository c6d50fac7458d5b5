// Stand-in for JIDE's commercial com.jidesoft.grid.TableColumnChooser (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Hides and shows table columns. A hidden column is taken out of the column model and kept (with its width) in a
 * client property of the table, so that it can be shown again.
 */
public final class TableColumnChooser {

    private static final String HIDDEN_COLUMNS = "TableColumnChooser.hiddenColumns";

    private TableColumnChooser() {
    }

    /** Hides the columns with these model indices. */
    public static void hideColumns(JTable table, int[] modelIndices) {
        if (table == null || modelIndices == null) {
            return;
        }
        for (int modelIndex : modelIndices) {
            hideColumn(table, modelIndex);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, TableColumn> hidden(JTable table) {
        Object o = table.getClientProperty(HIDDEN_COLUMNS);
        if (!(o instanceof Map)) {
            o = new LinkedHashMap<Integer, TableColumn>();
            table.putClientProperty(HIDDEN_COLUMNS, o);
        }
        Map<Integer, TableColumn> map = (Map<Integer, TableColumn>) o;
        // columns shown again by other means (e.g. the table re-created its columns) are no longer hidden
        map.keySet().removeIf(m -> viewIndexOf(table, m) >= 0);
        return map;
    }

    /** The view index of the column showing this model column, -1 when it is hidden. */
    static int viewIndexOf(JTable table, int modelIndex) {
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i).getModelIndex() == modelIndex) {
                return i;
            }
        }
        return -1;
    }

    static boolean isVisible(JTable table, int modelIndex) {
        return viewIndexOf(table, modelIndex) >= 0;
    }

    /** The hidden column of this model column, null when it is shown. */
    static TableColumn getHiddenColumn(JTable table, int modelIndex) {
        return hidden(table).get(modelIndex);
    }

    static void hideColumn(JTable table, int modelIndex) {
        int view = viewIndexOf(table, modelIndex);
        if (view < 0 || table.getColumnModel().getColumnCount() <= 1) {
            return;
        }
        Map<Integer, TableColumn> map = hidden(table);
        TableColumn column = table.getColumnModel().getColumn(view);
        table.getColumnModel().removeColumn(column);
        map.put(modelIndex, column);
    }

    /** Shows a hidden column among the shown ones in model order. */
    static void showColumn(JTable table, int modelIndex) {
        if (isVisible(table, modelIndex) || modelIndex < 0 || modelIndex >= table.getModel().getColumnCount()) {
            return;
        }
        TableColumn column = hidden(table).remove(modelIndex);
        if (column == null) {
            column = new TableColumn(modelIndex);
        }
        TableColumnModel cm = table.getColumnModel();
        int target = 0;
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i).getModelIndex() < modelIndex) {
                target = i + 1;
            }
        }
        table.addColumn(column);
        cm.moveColumn(cm.getColumnCount() - 1, target);
    }
}
