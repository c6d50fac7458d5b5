// Stand-in for JIDE's commercial com.jidesoft.grid.TableShrinkSearchableSupport (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.util.BitSet;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.jidesoft.swing.TableSearchable;
import com.jidesoft.swing.event.SearchableEvent;

/**
 * While a jide-oss {@link TableSearchable} on a {@link NavigationSortableTable} searches, the table shows only the rows
 * the searchable matches (by its own matching, {@link TableSearchable#findAll}, asked while the table shows all rows
 * unsorted); when the search ends all rows show again
 * and the selected row stays selected. The filter lives in the table's sorting wrapper, so
 * {@link TableModelWrapperUtils#getActualRowAt} maps the shown rows.
 */
public class TableShrinkSearchableSupport {

    private final TableSearchable searchable;
    private String applied;
    private int generation;

    public TableShrinkSearchableSupport(TableSearchable searchable) {
        this.searchable = searchable;
        searchable.addSearchableListener(e -> {
            switch (e.getID()) {
                case SearchableEvent.SEARCHABLE_END:
                    // later: the search may end while the table's model is telling its listeners of a change
                    final int endOf = ++generation;
                    SwingUtilities.invokeLater(() -> {
                        if (endOf == generation) {
                            apply(null);
                        }
                    });
                    break;
                case SearchableEvent.SEARCHABLE_MODEL_CHANGE:
                    break;
                default:
                    generation++;
                    apply(searchable.getSearchingText());
                    break;
            }
        });
    }

    /**
     * The rows the searchable matches. Its elements are the rows when it searches one column of a table selecting rows,
     * the columns when it searches one column of a table selecting columns only (then every row is kept), else the
     * cells, numbered row by row ({@code row * columnCount + column}).
     */
    private BitSet matchingRows(JTable table, String text) {
        int[] columns = searchable.getSearchColumnIndices();
        boolean oneColumn = columns == null || columns.length == 1;
        boolean columnSelection = table.getColumnSelectionAllowed();
        boolean rowSelection = table.getRowSelectionAllowed();
        if (oneColumn && columnSelection && !rowSelection) {
            return null;
        }
        int perRow = oneColumn && !columnSelection && rowSelection ? 1 : Math.max(1, table.getColumnCount());
        BitSet rows = new BitSet();
        for (Integer element : searchable.findAll(text)) {
            rows.set(element / perRow);
        }
        return rows;
    }

    private void apply(String text) {
        String t = text == null || text.isEmpty() ? null : text;
        if (Objects.equals(t, applied) || !(searchable.getComponent() instanceof JTable)) {
            return;
        }
        JTable table = (JTable) searchable.getComponent();
        if (!(table.getModel() instanceof NavigationSortableTable.SortingModel)) {
            return;
        }
        applied = t;
        NavigationSortableTable.SortingModel model = (NavigationSortableTable.SortingModel) table.getModel();
        // our own change of the model must not end the search
        boolean processModelChange = searchable.isProcessModelChangeEvent();
        searchable.setProcessModelChangeEvent(false);
        try {
            if (t == null) {
                model.setFilter(null);
            } else {
                model.setFilter(() -> matchingRows(table, t));
            }
        } finally {
            searchable.setProcessModelChangeEvent(processModelChange);
        }
        int selected = table.getSelectedRow();
        if (selected >= 0) {
            table.scrollRectToVisible(table.getCellRect(selected, 0, true));
        }
    }
}
