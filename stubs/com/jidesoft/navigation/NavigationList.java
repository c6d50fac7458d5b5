// Stand-in for JIDE's commercial com.jidesoft.navigation.NavigationList (JIDE Grids), not JIDE's code.
package com.jidesoft.navigation;

import javax.swing.JList;

/**
 * A JList.
 */
public class NavigationList extends JList<Object> {

    /** Expanded tips are not shown (the only caller turns them off). */
    public void setExpandedTip(boolean expandedTip) {
    }
}
