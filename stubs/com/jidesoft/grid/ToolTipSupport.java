// Stand-in for JIDE's commercial com.jidesoft.grid.ToolTipSupport (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

/**
 * A table model giving tool tips for the header of a {@link NavigationSortableTable}, by model column.
 */
public interface ToolTipSupport {

    String getToolTipText(int columnIndex);
}
