// Stand-in for JIDE's commercial com.jidesoft.grid.ColumnCellStyleProvider (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/**
 * Cell styles for {@link NavigationSortableTable#setCellStyleProvider}, taken from the given model when it is a
 * {@link StyleModel} (asked with model row and model column).
 */
public class ColumnCellStyleProvider {

    private final TableModel model;

    public ColumnCellStyleProvider(TableModel model) {
        this.model = model;
    }

    TableModel getModel() {
        return model;
    }

    CellStyle getCellStyleAt(int modelRow, int modelColumn) {
        if (model instanceof StyleModel && ((StyleModel) model).isCellStyleOn()
                && modelRow >= 0 && modelRow < model.getRowCount() && modelColumn >= 0 && modelColumn < model.getColumnCount()) {
            return ((StyleModel) model).getCellStyleAt(modelRow, modelColumn);
        }
        return null;
    }
}
