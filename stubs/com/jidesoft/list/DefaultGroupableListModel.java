// Stand-in for JIDE's commercial com.jidesoft.list.DefaultGroupableListModel (JIDE Grids), not JIDE's code.
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model whose elements each may belong to a group. A {@link GroupList} shows a header for each run of elements
 * with the same (non-null) group.
 */
public class DefaultGroupableListModel extends DefaultListModel<Object> {

    private final List<Object> groups = new ArrayList<>();

    public DefaultGroupableListModel() {
        // keeps the groups beside the elements whatever changes them
        addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                    groups.add(Math.min(i, groups.size()), null);
                }
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                for (int i = Math.min(e.getIndex1(), groups.size() - 1); i >= e.getIndex0(); i--) {
                    groups.remove(i);
                }
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                // elements replaced in place keep their groups
            }
        });
    }

    /** Puts the element at index into the group. */
    public void setGroupAt(Object group, int index) {
        if (index < 0 || index >= getSize()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        while (groups.size() < getSize()) {
            groups.add(null);
        }
        groups.set(index, group);
        fireContentsChanged(this, index, index);
    }

    /** The group of the element at index, null for none. */
    Object getGroupAt(int index) {
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }
}
