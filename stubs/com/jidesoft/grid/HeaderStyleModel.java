// Stand-in for JIDE's commercial com.jidesoft.grid.HeaderStyleModel (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

/**
 * A table model that styles the header of a {@link NavigationSortableTable}. The table asks with row 0 and the model column.
 */
public interface HeaderStyleModel {

    boolean isHeaderStyleOn();

    CellStyle getHeaderStyleAt(int rowIndex, int columnIndex);
}
