// Stand-in for JIDE's commercial com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * For a {@link TableHeaderPopupMenuInstaller}: a check box per model column that shows or hides it (the last shown
 * column can't be hidden).
 */
public class TableColumnChooserPopupMenuCustomizer {

    void customizePopupMenu(JPopupMenu menu, final JTable table, int viewColumn) {
        TableModel model = table.getModel();
        int shown = table.getColumnModel().getColumnCount();
        for (int m = 0; m < model.getColumnCount(); m++) {
            final int modelIndex = m;
            boolean visible = TableColumnChooser.isVisible(table, m);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(model.getColumnName(m), visible);
            item.setEnabled(!visible || shown > 1);
            item.addActionListener(e -> {
                if (((JCheckBoxMenuItem) e.getSource()).isSelected()) {
                    TableColumnChooser.showColumn(table, modelIndex);
                } else {
                    TableColumnChooser.hideColumn(table, modelIndex);
                }
            });
            menu.add(item);
        }
    }
}
