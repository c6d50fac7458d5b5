// Stand-in for JIDE's commercial com.jidesoft.grid.TableModelWrapperUtils (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * Maps rows between the model a {@link NavigationSortableTable} shows ({@code table.getModel()}, the sorting and
 * filtering wrapper) and the model the caller gave it. Any other model maps rows to themselves.
 */
public final class TableModelWrapperUtils {

    private TableModelWrapperUtils() {
    }

    /** The row of the actual (wrapped) model shown at {@code row} of {@code model}; -1 when there is none. */
    public static int getActualRowAt(TableModel model, int row) {
        if (model instanceof NavigationSortableTable.SortingModel) {
            return ((NavigationSortableTable.SortingModel) model).toModel(row);
        }
        return row;
    }

    /** The row of {@code model} showing row {@code actualRow} of the actual model; -1 when it is filtered out. */
    public static int getRowAt(TableModel model, int actualRow) {
        if (model instanceof NavigationSortableTable.SortingModel) {
            return ((NavigationSortableTable.SortingModel) model).toView(actualRow);
        }
        return actualRow;
    }
}
