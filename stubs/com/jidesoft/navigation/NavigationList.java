// Stand-in for JIDE's commercial com.jidesoft.navigation.NavigationList (JIDE Grids), not JIDE's code.
package com.jidesoft.navigation;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;

/**
 * A JList. With {@link #setExpandedTip(boolean) expanded tips} on, a cell whose content is cut off shows its whole
 * value as tool tip (when its renderer gives none).
 */
public class NavigationList extends JList<Object> {

    private boolean expandedTip = true;

    public NavigationList() {
        super();
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public void setExpandedTip(boolean expandedTip) {
        this.expandedTip = expandedTip;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        String tip = super.getToolTipText(event);
        if (tip != null || !expandedTip || event == null) {
            return tip;
        }
        Point p = event.getPoint();
        int index = locationToIndex(p);
        if (index < 0) {
            return null;
        }
        Rectangle cell = getCellBounds(index, index);
        ListCellRenderer<? super Object> renderer = getCellRenderer();
        if (cell == null || !cell.contains(p) || renderer == null) {
            return null;
        }
        Object value = getModel().getElementAt(index);
        Component c = renderer.getListCellRendererComponent(this, value, index, false, false);
        Rectangle visible = getVisibleRect().intersection(cell);
        return c.getPreferredSize().width > visible.width && value != null ? value.toString() : null;
    }
}
