// Stand-in for JIDE's commercial com.jidesoft.grid.ColumnIdentifierTableModel (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

/**
 * A table model naming its columns for stored layouts: {@link TableUtils} identifies a column by
 * {@code getColumnIdentifier(modelColumn).toString()}.
 */
public interface ColumnIdentifierTableModel {

    Object getColumnIdentifier(int columnIndex);
}
