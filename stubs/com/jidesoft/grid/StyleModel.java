// Stand-in for JIDE's commercial com.jidesoft.grid.StyleModel (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

/**
 * A table model that styles its cells. A {@link NavigationSortableTable} asks it with model row and model column.
 */
public interface StyleModel {

    boolean isCellStyleOn();

    /** The style of the cell at model row and model column; null for none. The result is read at once, so it may be reused. */
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);
}
