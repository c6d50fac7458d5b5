// Stand-in for JIDE's commercial com.jidesoft.grid.CellPainter (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints over a table cell after the cell's renderer has painted it (see {@link CellStyle#setOverlayCellPainter}).
 */
public interface CellPainter {

    /**
     * @param g         graphics of the table
     * @param component the table
     * @param row       view row
     * @param column    view column
     * @param cellRect  the cell's bounds in the table
     * @param value     the cell's value
     */
    void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value);
}
