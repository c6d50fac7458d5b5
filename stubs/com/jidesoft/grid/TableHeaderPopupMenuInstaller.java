// Stand-in for JIDE's commercial com.jidesoft.grid.TableHeaderPopupMenuInstaller (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Shows a popup menu on a right click (the platform's popup trigger) on the table's header; the added customizers fill
 * it, in the order they were added, for the clicked column.
 */
public class TableHeaderPopupMenuInstaller {

    private final JTable table;
    private final List<Object> customizers = new ArrayList<>();

    public TableHeaderPopupMenuInstaller(JTable table) {
        this.table = table;
        JTableHeader header = table.getTableHeader();
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    maybeShow(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    maybeShow(e);
                }
            });
        }
    }

    /** Adds entries that fit the clicked column, or all columns, to their content. */
    public void addTableHeaderPopupMenuCustomizer(AutoResizePopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    /** Adds a check box per column to show or hide it. */
    public void addTableHeaderPopupMenuCustomizer(TableColumnChooserPopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    private void maybeShow(MouseEvent e) {
        if (!e.isPopupTrigger() || customizers.isEmpty()) {
            return;
        }
        JTableHeader header = table.getTableHeader();
        int column = header.columnAtPoint(e.getPoint());
        JPopupMenu menu = new JPopupMenu();
        for (Object customizer : customizers) {
            int before = menu.getComponentCount();
            if (before > 0) {
                menu.addSeparator();
            }
            if (customizer instanceof AutoResizePopupMenuCustomizer) {
                ((AutoResizePopupMenuCustomizer) customizer).customizePopupMenu(menu, table, column);
            } else if (customizer instanceof TableColumnChooserPopupMenuCustomizer) {
                ((TableColumnChooserPopupMenuCustomizer) customizer).customizePopupMenu(menu, table, column);
            }
            if (before > 0 && menu.getComponentCount() == before + 1) {
                menu.remove(before);
            }
        }
        if (menu.getComponentCount() > 0) {
            menu.show(header, e.getX(), e.getY());
        }
    }
}
