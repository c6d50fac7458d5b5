// Stand-in for JIDE's commercial com.jidesoft.list.GroupList (JIDE Grids), not JIDE's code.
package com.jidesoft.list;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * A JList that shows its elements under group headers. With a {@link DefaultGroupableListModel}, each run of elements
 * of the same (non-null) group is preceded by a header, drawn by the group cell renderer with the group as value. The
 * headers are not elements: indices, selection and values are the model's, a header can't be selected.
 * <p>
 * The callers set {@link JList#HORIZONTAL_WRAP} or {@link JList#VERTICAL_WRAP}: the elements of a group are laid out
 * in a grid of equal cells as wide as the list allows (by rows or by columns), and the list prefers
 * {@link #setPreferredColumnCount} cells per line. The callers set a group cell renderer; without one no headers are
 * drawn.
 */
public class GroupList extends JList<Object> {

    private ListCellRenderer<Object> groupCellRenderer;
    private int preferredColumnCount;

    @SuppressWarnings("unchecked")
    public GroupList(ListModel<?> model) {
        super((ListModel<Object>) model);
        preferredColumnCount = 10;
        installNavigation();
    }

    /** Draws the group headers (value = the group, index = -1). */
    @SuppressWarnings("unchecked")
    public void setGroupCellRenderer(ListCellRenderer<?> renderer) {
        ListCellRenderer<Object> old = groupCellRenderer;
        groupCellRenderer = (ListCellRenderer<Object>) renderer;
        firePropertyChange("groupCellRenderer", old, renderer);
        revalidate();
        repaint();
    }

    /** The number of cells per line the list prefers in a wrapping orientation. */
    public void setPreferredColumnCount(int count) {
        int old = preferredColumnCount;
        preferredColumnCount = Math.max(1, count);
        firePropertyChange("preferredColumnCount", old, preferredColumnCount);
        revalidate();
    }

    ListCellRenderer<Object> groupRenderer() {
        return groupCellRenderer;
    }

    int preferredColumns() {
        return preferredColumnCount <= 0 ? 10 : preferredColumnCount;
    }

    @Override
    public void updateUI() {
        setUI(new GroupListUI());
        ListCellRenderer<? super Object> renderer = getCellRenderer();
        if (renderer instanceof Component) {
            SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
        if (groupCellRenderer instanceof Component) {
            SwingUtilities.updateComponentTreeUI((Component) groupCellRenderer);
        }
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return SwingUtilities.getUnwrappedParent(this) instanceof JViewport;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        Dimension d = getPreferredSize();
        if (getUI() instanceof GroupListUI && getVisibleRowCount() > 0) {
            GroupListUI ui = (GroupListUI) getUI();
            int lines = getVisibleRowCount() * ui.cellSize(this).height + ui.firstHeaderHeight(this);
            Insets in = getInsets();
            d.height = Math.min(d.height, lines + in.top + in.bottom);
        }
        return d;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        if (getUI() instanceof GroupListUI) {
            Dimension cell = ((GroupListUI) getUI()).cellSize(this);
            return Math.max(1, orientation == javax.swing.SwingConstants.VERTICAL ? cell.height : cell.width);
        }
        return super.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return Math.max(1, orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width);
    }

    // ------------------------------------------------------------------ keyboard

    /** Arrow keys move between the elements as they are laid out (headers are skipped). */
    private void installNavigation() {
        String[][] names = {
                {"selectPreviousRow", "0", "-1"}, {"selectNextRow", "0", "1"},
                {"selectPreviousColumn", "-1", "0"}, {"selectNextColumn", "1", "0"},
                {"selectPreviousRowExtendSelection", "0", "-1"}, {"selectNextRowExtendSelection", "0", "1"},
                {"selectPreviousColumnExtendSelection", "-1", "0"}, {"selectNextColumnExtendSelection", "1", "0"}};
        for (String[] n : names) {
            final int dx = Integer.parseInt(n[1]);
            final int dy = Integer.parseInt(n[2]);
            final boolean extend = n[0].endsWith("ExtendSelection");
            getActionMap().put(n[0], new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    move(dx, dy, extend);
                }
            });
        }
    }

    private void move(int dx, int dy, boolean extend) {
        if (!(getUI() instanceof GroupListUI)) {
            return;
        }
        int size = getModel().getSize();
        if (size == 0) {
            return;
        }
        int lead = getLeadSelectionIndex();
        int next;
        if (lead < 0 || lead >= size) {
            next = 0;
        } else {
            next = ((GroupListUI) getUI()).neighbour(this, lead, dx, dy);
        }
        if (next < 0) {
            return;
        }
        ListSelectionModel sm = getSelectionModel();
        if (extend && getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && sm.getAnchorSelectionIndex() >= 0) {
            sm.setSelectionInterval(sm.getAnchorSelectionIndex(), next);
        } else {
            setSelectedIndex(next);
        }
        ensureIndexIsVisible(next);
    }

    // ------------------------------------------------------------------ the UI

    /** Lays out headers and element cells, paints them, and maps points to elements. */
    static final class GroupListUI extends BasicListUI {

        /** Where everything is, for one width of the list. */
        private static final class Layout {
            Rectangle[] cells = new Rectangle[0];
            final List<Rectangle> headers = new ArrayList<>();
            final List<Object> headerValues = new ArrayList<>();
            Dimension cell = new Dimension(0, 0);
            int height;
            int width;
            int columns = 1;
        }

        private Layout layout;
        private int layoutWidth = -2;
        private boolean dirty = true;
        private final ListDataListener dataListener = new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                changed();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                changed();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                changed();
            }
        };
        private final PropertyChangeListener propertyListener = e -> {
            if ("model".equals(e.getPropertyName())) {
                if (e.getOldValue() instanceof ListModel) {
                    ((ListModel<?>) e.getOldValue()).removeListDataListener(dataListener);
                }
                if (e.getNewValue() instanceof ListModel) {
                    ((ListModel<?>) e.getNewValue()).addListDataListener(dataListener);
                }
            }
            changed();
        };
        private final ComponentAdapter resizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                JList<?> l = (JList<?>) e.getComponent();
                Layout old = layout;
                Layout now = layout(l);
                if (old == null || old.columns != now.columns || old.height != now.height) {
                    l.revalidate();
                    l.repaint();
                }
            }
        };

        private void changed() {
            dirty = true;
        }

        @Override
        public void installUI(JComponent c) {
            super.installUI(c);
            c.addPropertyChangeListener(propertyListener);
            c.addComponentListener(resizeListener);
            ((JList<?>) c).getModel().addListDataListener(dataListener);
            dirty = true;
        }

        @Override
        public void uninstallUI(JComponent c) {
            c.removePropertyChangeListener(propertyListener);
            c.removeComponentListener(resizeListener);
            ((JList<?>) c).getModel().removeListDataListener(dataListener);
            super.uninstallUI(c);
        }

        private static Object groupAt(JList<?> l, int index) {
            ListModel<?> m = l.getModel();
            return m instanceof DefaultGroupableListModel ? ((DefaultGroupableListModel) m).getGroupAt(index) : null;
        }

        Dimension cellSize(JList<?> l) {
            return layout(l).cell;
        }

        int firstHeaderHeight(JList<?> l) {
            Layout lay = layout(l);
            return lay.headers.isEmpty() ? 0 : lay.headers.get(0).height;
        }

        @SuppressWarnings("unchecked")
        private Layout layout(JList<?> l) {
            int width = l.getWidth() > 0 ? l.getWidth() : -1;
            if (!dirty && layout != null && layoutWidth == width) {
                return layout;
            }
            JList<Object> list = (JList<Object>) l;
            GroupList groupList = list instanceof GroupList ? (GroupList) list : null;
            ListModel<Object> model = list.getModel();
            ListCellRenderer<? super Object> renderer = list.getCellRenderer();
            int n = model.getSize();
            Insets in = list.getInsets();
            Layout lay = new Layout();
            lay.cells = new Rectangle[n];

            // one cell size for all elements
            int cw = 1;
            int ch = 1;
            for (int i = 0; renderer != null && i < n; i++) {
                Dimension d = renderer.getListCellRendererComponent(list, model.getElementAt(i), i, false, false).getPreferredSize();
                cw = Math.max(cw, d.width);
                ch = Math.max(ch, d.height);
            }
            lay.cell = new Dimension(cw, ch);

            int preferredColumns = groupList != null ? groupList.preferredColumns() : 1;
            int available = width > 0 ? width - in.left - in.right : -1;
            int columns = available > 0 ? Math.max(1, available / cw) : preferredColumns;
            lay.columns = columns;
            int headerWidth = Math.max(columns * cw, available);
            int prefWidth = preferredColumns * cw;

            ListCellRenderer<Object> groupRenderer = groupList != null ? groupList.groupRenderer() : null;
            int y = in.top;
            int start = 0;
            while (start < n) {
                Object group = groupAt(list, start);
                int end = start + 1;
                while (end < n && Objects.equals(groupAt(list, end), group)) {
                    end++;
                }
                if (group != null && groupRenderer != null) {
                    Component hc = groupRenderer.getListCellRendererComponent(list, group, -1, false, false);
                    Dimension hd = hc.getPreferredSize();
                    prefWidth = Math.max(prefWidth, hd.width);
                    lay.headers.add(new Rectangle(in.left, y, headerWidth, hd.height));
                    lay.headerValues.add(group);
                    y += hd.height;
                }
                int count = end - start;
                int cols = Math.min(columns, count);
                int rows = (count + cols - 1) / cols;
                for (int k = 0; k < count; k++) {
                    int row;
                    int col;
                    if (list.getLayoutOrientation() == JList.VERTICAL_WRAP) {
                        row = k % rows;
                        col = k / rows;
                    } else {
                        row = k / cols;
                        col = k % cols;
                    }
                    lay.cells[start + k] = new Rectangle(in.left + col * cw, y + row * ch, cw, ch);
                }
                y += rows * ch;
                start = end;
            }
            lay.height = y + in.bottom;
            lay.width = prefWidth + in.left + in.right;
            layout = lay;
            layoutWidth = width;
            dirty = false;
            return lay;
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            Layout lay = layout((JList<?>) c);
            return new Dimension(lay.width, lay.height);
        }

        @Override
        public int locationToIndex(JList<?> l, Point p) {
            Rectangle[] cells = layout(l).cells;
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null && cells[i].contains(p)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Point indexToLocation(JList<?> l, int index) {
            Rectangle[] cells = layout(l).cells;
            return index >= 0 && index < cells.length && cells[index] != null ? cells[index].getLocation() : null;
        }

        @Override
        public Rectangle getCellBounds(JList<?> l, int index1, int index2) {
            Rectangle[] cells = layout(l).cells;
            Rectangle r = null;
            for (int i = Math.max(0, Math.min(index1, index2)); i <= Math.max(index1, index2) && i < cells.length; i++) {
                if (cells[i] != null) {
                    r = r == null ? new Rectangle(cells[i]) : r.union(cells[i]);
                }
            }
            return r;
        }

        /** The element next to index in direction (dx, dy), -1 for none. */
        int neighbour(JList<?> l, int index, int dx, int dy) {
            Rectangle[] cells = layout(l).cells;
            int orientation = l.getLayoutOrientation();
            // along the order of the elements
            if (orientation == JList.HORIZONTAL_WRAP && dx != 0 || orientation == JList.VERTICAL_WRAP && dy != 0) {
                int next = index + (dx + dy);
                return next >= 0 && next < cells.length ? next : -1;
            }
            Rectangle from = cells[index];
            int best = -1;
            long bestScore = Long.MAX_VALUE;
            for (int i = 0; i < cells.length; i++) {
                Rectangle r = cells[i];
                if (i == index || r == null) {
                    continue;
                }
                long primary;
                long secondary;
                if (dy != 0) {
                    if ((r.y - from.y) * dy <= 0) {
                        continue;
                    }
                    primary = Math.abs(r.y - from.y);
                    secondary = Math.abs(r.x - from.x);
                } else {
                    if (r.y != from.y || (r.x - from.x) * dx <= 0) {
                        continue;
                    }
                    primary = Math.abs(r.x - from.x);
                    secondary = 0;
                }
                long score = primary * 100000L + secondary;
                if (score < bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            return best;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void paint(Graphics g, JComponent c) {
            JList<Object> l = (JList<Object>) c;
            Layout lay = layout(l);
            Rectangle clip = g.getClipBounds();
            if (clip == null) {
                clip = new Rectangle(0, 0, c.getWidth(), c.getHeight());
            }
            GroupList groupList = l instanceof GroupList ? (GroupList) l : null;
            if (groupList != null && groupList.groupRenderer() != null) {
                ListCellRenderer<Object> groupRenderer = groupList.groupRenderer();
                for (int i = 0; i < lay.headers.size(); i++) {
                    Rectangle r = lay.headers.get(i);
                    if (r.intersects(clip)) {
                        Component hc = groupRenderer.getListCellRendererComponent(l, lay.headerValues.get(i), -1, false, false);
                        rendererPane.paintComponent(g, hc, l, r.x, r.y, r.width, r.height, true);
                    }
                }
            }
            ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) l.getCellRenderer();
            ListModel<Object> model = l.getModel();
            ListSelectionModel selection = l.getSelectionModel();
            int lead = l.getLeadSelectionIndex();
            if (renderer != null) {
                for (int i = 0; i < lay.cells.length && i < model.getSize(); i++) {
                    Rectangle r = lay.cells[i];
                    if (r != null && r.intersects(clip)) {
                        paintCell(g, i, r, renderer, model, selection, lead);
                    }
                }
            }
            rendererPane.removeAll();
        }
    }

}
