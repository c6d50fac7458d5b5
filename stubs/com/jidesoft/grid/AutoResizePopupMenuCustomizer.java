// Stand-in for JIDE's commercial com.jidesoft.grid.AutoResizePopupMenuCustomizer (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * For a {@link TableHeaderPopupMenuInstaller}: entries that fit the clicked column, or all columns, to their content.
 */
public class AutoResizePopupMenuCustomizer {

    void customizePopupMenu(JPopupMenu menu, final JTable table, final int viewColumn) {
        JMenuItem one = new JMenuItem("Spaltenbreite anpassen");
        one.setEnabled(viewColumn >= 0);
        one.addActionListener(e -> TableUtils.autoResizeColumn(table, viewColumn, true));
        menu.add(one);
        JMenuItem all = new JMenuItem("Alle Spaltenbreiten anpassen");
        all.addActionListener(e -> {
            for (int i = 0; i < table.getColumnCount(); i++) {
                TableUtils.autoResizeColumn(table, i, true);
            }
        });
        menu.add(all);
    }
}
