// Stand-in for JIDE's commercial com.jidesoft.grid.RowStripeTableStyleProvider (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.Color;

/**
 * Row stripes for {@link NavigationSortableTable#setTableStyleProvider}: view row i gets colors[i % colors.length]
 * as background (selected cells and cells whose style sets a background excepted).
 */
public class RowStripeTableStyleProvider {

    private final Color[] colors;

    public RowStripeTableStyleProvider(Color[] colors) {
        this.colors = colors == null ? new Color[0] : colors.clone();
    }

    /** Background of a view row; null when there are no colours. */
    Color getRowBackground(int viewRow) {
        if (colors.length == 0 || viewRow < 0) {
            return null;
        }
        return colors[viewRow % colors.length];
    }
}
