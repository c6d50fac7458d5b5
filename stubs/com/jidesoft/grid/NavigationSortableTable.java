// Stand-in for JIDE's commercial com.jidesoft.grid.NavigationSortableTable (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable that sorts by clicking its header and styles its cells.
 * <p>
 * {@link #setModel} wraps the given model in a sorting and filtering wrapper, and {@link #getModel()} returns that
 * wrapper; {@link TableModelWrapperUtils} maps its rows to the given model's and back. A click on a header cell sorts
 * by that column (ascending, descending, unsorted); with {@link #setMultiColumnSortable} a Ctrl-click adds the column
 * as a further sort key. Cell styles come from the given model when it is a {@link StyleModel} and from the
 * {@link ColumnCellStyleProvider}, header styles from a {@link HeaderStyleModel}, header tips from a
 * {@link ToolTipSupport}, row stripes from the {@link RowStripeTableStyleProvider}.
 */
public class NavigationSortableTable extends JTable {

    /** JTable has no such mode: it stands for "columns keep their widths, the last space is shared out". */
    private static final int AUTO_RESIZE_FILL = 256;

    private RowStripeTableStyleProvider tableStyleProvider;
    private ColumnCellStyleProvider cellStyleProvider;
    private boolean fillsViewportWithStripe;
    private boolean fillsBottom;
    private boolean fillMode;
    private boolean columnAutoResizable;
    private boolean multiColumnSortable;
    private Map<JLabel, Integer> rendererAlignments;

    /**
     * Unlike JIDE's NavigationSortableTable, which extends JIDE's SortableTable, this stub extends
     * JTable directly, so code that tests a table for JIDE's SortableTable or its other
     * superclasses finds no match here.
     */
    public NavigationSortableTable() {
        super();
    }

    // ------------------------------------------------------------------ model

    /** Shows {@code model} through a sorting wrapper; {@link #getModel()} returns the wrapper. */
    @Override
    public void setModel(TableModel model) {
        TableModel old = getModel();
        if (model != null && !(model instanceof SortingModel)) {
            model = new SortingModel(model);
        }
        if (old instanceof SortingModel && old != model) {
            ((SortingModel) old).detach();
        }
        super.setModel(model);
    }

    private SortingModel sortingModel() {
        TableModel m = getModel();
        return m instanceof SortingModel ? (SortingModel) m : null;
    }

    /** The model given to {@link #setModel}. */
    TableModel getActualModel() {
        TableModel m = getModel();
        return m instanceof SortingModel ? ((SortingModel) m).actual : m;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (!(e instanceof Remap) || e.getSource() != getModel()) {
            super.tableChanged(e);
            return;
        }
        Remap remap = (Remap) e;
        SortingModel sm = (SortingModel) getModel();
        if (remap.reset) {
            super.tableChanged(new TableModelEvent(sm));
            return;
        }
        int[] old = remap.oldViewToModel;
        int oldCount = old.length;
        int newCount = sm.getRowCount();
        ListSelectionModel sel = getSelectionModel();

        // remember the selection and any row heights by model row
        List<Integer> selectedModelRows = new ArrayList<>();
        for (int v : getSelectedRows()) {
            if (v < oldCount) {
                int m = remap.adjust(old[v]);
                if (m >= 0) {
                    selectedModelRows.add(m);
                }
            }
        }
        int lead = sel.getLeadSelectionIndex();
        int leadModel = lead >= 0 && lead < oldCount ? remap.adjust(old[lead]) : -1;
        Map<Integer, Integer> heights = null;
        int defaultHeight = getRowHeight();
        for (int v = 0; v < oldCount; v++) {
            int h = getRowHeight(v);
            if (h != defaultHeight) {
                int m = remap.adjust(old[v]);
                if (m >= 0) {
                    if (heights == null) {
                        heights = new HashMap<>();
                    }
                    heights.put(m, h);
                }
            }
        }

        sel.setValueIsAdjusting(true);
        try {
            if (newCount < oldCount) {
                super.tableChanged(new TableModelEvent(sm, newCount, oldCount - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
            } else if (newCount > oldCount) {
                super.tableChanged(new TableModelEvent(sm, oldCount, newCount - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
            }
            if (newCount > 0) {
                super.tableChanged(new TableModelEvent(sm, 0, newCount - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
            }
            if (heights != null) {
                for (int v = 0; v < newCount; v++) {
                    Integer h = heights.get(sm.toModel(v));
                    setRowHeight(v, h != null ? h : defaultHeight);
                }
            }
            sel.clearSelection();
            int leadView = sm.toView(leadModel);
            for (int m : selectedModelRows) {
                int v = sm.toView(m);
                if (v >= 0 && v != leadView) {
                    sel.addSelectionInterval(v, v);
                }
            }
            if (leadView >= 0 && selectedModelRows.contains(leadModel)) {
                sel.addSelectionInterval(leadView, leadView);
            }
        } finally {
            sel.setValueIsAdjusting(false);
        }
        revalidate();
        repaint();
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    // ------------------------------------------------------------------ sorting

    private void headerClicked(int modelColumn, boolean addKey) {
        SortingModel sm = sortingModel();
        if (sm == null || modelColumn < 0) {
            return;
        }
        List<int[]> keys = sm.copyKeys();
        int index = -1;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i)[0] == modelColumn) {
                index = i;
            }
        }
        if (addKey && multiColumnSortable) {
            if (index < 0) {
                keys.add(new int[]{modelColumn, 1});
            } else if (keys.get(index)[1] > 0) {
                keys.get(index)[1] = -1;
            } else {
                keys.remove(index);
            }
        } else if (index == 0 && keys.size() == 1) {
            if (keys.get(0)[1] > 0) {
                keys.get(0)[1] = -1;
            } else {
                keys.clear();
            }
        } else {
            keys.clear();
            keys.add(new int[]{modelColumn, 1});
        }
        sm.setSortKeys(keys);
        int row = getSelectedRow();
        if (row >= 0) {
            scrollRowToVisible(row);
        }
    }

    private Icon sortIcon(int modelColumn) {
        SortingModel sm = sortingModel();
        if (sm == null) {
            return null;
        }
        List<int[]> keys = sm.keys;
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i)[0] == modelColumn) {
                return new SortIcon(keys.get(i)[1] > 0);
            }
        }
        return null;
    }

    /** A small arrow. */
    private static final class SortIcon implements Icon {
        private final boolean ascending;

        SortIcon(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(c != null && c.getForeground() != null ? c.getForeground() : Color.DARK_GRAY);
            int top = y + (getIconHeight() - 5) / 2;
            if (ascending) {
                g2.fillPolygon(new int[]{x + 1, x + 9, x + 5}, new int[]{top + 5, top + 5, top}, 3);
            } else {
                g2.fillPolygon(new int[]{x + 1, x + 9, x + 5}, new int[]{top, top, top + 5}, 3);
            }
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }
    }

    // ------------------------------------------------------------------ header

    @Override
    protected JTableHeader createDefaultTableHeader() {
        JTableHeader header = new SortHeader(columnModel);
        header.setDefaultRenderer(new HeaderRenderer(header.getDefaultRenderer()));
        return header;
    }

    private final class SortHeader extends JTableHeader {

        SortHeader(TableColumnModel cm) {
            super(cm);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e) || getTable() != NavigationSortableTable.this) {
                        return;
                    }
                    int border = columnBorderAt(e.getPoint());
                    if (border >= 0) {
                        if (e.getClickCount() == 2 && columnAutoResizable) {
                            TableUtils.autoResizeColumn(NavigationSortableTable.this, border, true);
                        }
                        return;
                    }
                    int viewColumn = columnAtPoint(e.getPoint());
                    if (viewColumn >= 0) {
                        headerClicked(convertColumnIndexToModel(viewColumn), e.isControlDown());
                    }
                }
            });
        }

        /** The view column whose right edge is under p (within 3 pixels), else -1. */
        private int columnBorderAt(Point p) {
            int column = columnAtPoint(p);
            if (column < 0) {
                return -1;
            }
            Rectangle r = getHeaderRect(column);
            if (p.x >= r.x + r.width - 3) {
                return column;
            }
            if (p.x <= r.x + 3 && column > 0) {
                return column - 1;
            }
            return -1;
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            int viewColumn = columnAtPoint(e.getPoint());
            if (viewColumn >= 0 && getTable() == NavigationSortableTable.this) {
                TableModel actual = getActualModel();
                int modelColumn = convertColumnIndexToModel(viewColumn);
                if (actual instanceof ToolTipSupport && modelColumn >= 0) {
                    String tip = ((ToolTipSupport) actual).getToolTipText(modelColumn);
                    if (tip != null) {
                        return tip;
                    }
                }
            }
            return super.getToolTipText(e);
        }
    }

    /** Wraps the header's own renderer: sort arrow and the {@link HeaderStyleModel}'s style. */
    private final class HeaderRenderer implements TableCellRenderer {
        private final TableCellRenderer delegate;
        private final Map<JLabel, Integer> alignments = new WeakHashMap<>();

        HeaderRenderer(TableCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (table != NavigationSortableTable.this || column < 0) {
                return c;
            }
            int modelColumn = convertColumnIndexToModel(column);
            CellStyle style = null;
            TableModel actual = getActualModel();
            if (actual instanceof HeaderStyleModel && ((HeaderStyleModel) actual).isHeaderStyleOn()) {
                style = ((HeaderStyleModel) actual).getHeaderStyleAt(0, modelColumn);
            }
            if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                Integer original = alignments.computeIfAbsent(label, JLabel::getHorizontalAlignment);
                label.setHorizontalAlignment(style != null && style.getHorizontalAlignment() >= 0 ? style.getHorizontalAlignment() : original);
                label.setIcon(sortIcon(modelColumn));
                label.setHorizontalTextPosition(SwingConstants.LEADING);
                label.setIconTextGap(6);
                if (style != null && style.getText() != null) {
                    label.setText(style.getText());
                }
            }
            if (style != null) {
                if (style.getBackground() != null) {
                    c.setBackground(style.getBackground());
                }
                if (style.getForeground() != null) {
                    c.setForeground(style.getForeground());
                }
                if (style.getFont() != null) {
                    c.setFont(style.getFont());
                }
                if (style.getBorder() != null && c instanceof javax.swing.JComponent) {
                    ((javax.swing.JComponent) c).setBorder(style.getBorder());
                }
            }
            if (c instanceof javax.swing.JComponent) {
                ((javax.swing.JComponent) c).setToolTipText(style != null ? style.getToolTipText() : null);
            }
            return c;
        }
    }

    // ------------------------------------------------------------------ cell styles

    /** The styles of a view cell, merged (model's, then the cell style provider's). */
    private static final class MergedStyle {
        boolean any;
        int horizontalAlignment = -1;
        Color background, foreground, selectionBackground, selectionForeground;
        Border border;
        Font font;
        String text, toolTipText;
        final List<CellPainter> painters = new ArrayList<>(2);

        void add(CellStyle s) {
            if (s == null) {
                return;
            }
            any = true;
            if (s.getHorizontalAlignment() >= 0) horizontalAlignment = s.getHorizontalAlignment();
            if (s.getBackground() != null) background = s.getBackground();
            if (s.getForeground() != null) foreground = s.getForeground();
            if (s.getSelectionBackground() != null) selectionBackground = s.getSelectionBackground();
            if (s.getSelectionForeground() != null) selectionForeground = s.getSelectionForeground();
            if (s.getBorder() != null) border = s.getBorder();
            if (s.getFont() != null) font = s.getFont();
            if (s.getText() != null) text = s.getText();
            if (s.getToolTipText() != null) toolTipText = s.getToolTipText();
            if (s.getOverlayCellPainter() != null && !painters.contains(s.getOverlayCellPainter())) {
                painters.add(s.getOverlayCellPainter());
            }
        }
    }

    private MergedStyle styleAt(int viewRow, int viewColumn) {
        MergedStyle merged = new MergedStyle();
        TableModel actual = getActualModel();
        int modelRow = TableModelWrapperUtils.getActualRowAt(getModel(), viewRow);
        int modelColumn = convertColumnIndexToModel(viewColumn);
        if (actual == null || modelRow < 0 || modelRow >= actual.getRowCount() || modelColumn < 0) {
            return merged;
        }
        if (actual instanceof StyleModel && ((StyleModel) actual).isCellStyleOn()) {
            merged.add(((StyleModel) actual).getCellStyleAt(modelRow, modelColumn));
        }
        if (cellStyleProvider != null && cellStyleProvider.getModel() != actual) {
            merged.add(cellStyleProvider.getCellStyleAt(modelRow, modelColumn));
        }
        return merged;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        MergedStyle style = styleAt(row, column);
        Component c = super.prepareRenderer(renderer, row, column);
        if (style.text != null && !(c instanceof JLabel)) {
            // a replaced text needs a label (e.g. in a Boolean column)
            c = super.prepareRenderer(getDefaultRenderer(Object.class), row, column);
        }
        boolean selected = isCellSelected(row, column);
        Color stripe = tableStyleProvider != null ? tableStyleProvider.getRowBackground(row) : null;
        if (selected) {
            c.setBackground(style.selectionBackground != null ? style.selectionBackground : getSelectionBackground());
            c.setForeground(style.selectionForeground != null ? style.selectionForeground : getSelectionForeground());
        } else {
            c.setBackground(style.background != null ? style.background : stripe != null ? stripe : getBackground());
            c.setForeground(style.foreground != null ? style.foreground : getForeground());
        }
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            if (rendererAlignments == null) {
                rendererAlignments = new WeakHashMap<>();
            }
            Integer original = rendererAlignments.computeIfAbsent(label, JLabel::getHorizontalAlignment);
            label.setHorizontalAlignment(style.horizontalAlignment >= 0 ? style.horizontalAlignment : original);
            if (style.text != null) {
                label.setText(style.text);
            }
        }
        if (style.font != null) {
            c.setFont(style.font);
        }
        if (c instanceof javax.swing.JComponent) {
            javax.swing.JComponent jc = (javax.swing.JComponent) c;
            if (style.border != null) {
                jc.setBorder(style.border);
            }
            if (style.any) {
                jc.setToolTipText(style.toolTipText);
            }
        }
        return c;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = new Rectangle(0, 0, getWidth(), getHeight());
        }
        paintStripesBelowRows(g, clip);
        paintOverlays(g, clip);
    }

    private void paintStripesBelowRows(Graphics g, Rectangle clip) {
        if (!fillsViewportWithStripe || tableStyleProvider == null) {
            return;
        }
        int rows = getRowCount();
        int y = rows > 0 ? getCellRect(rows - 1, 0, true).y + getRowHeight(rows - 1) : 0;
        int h = Math.max(1, getRowHeight());
        for (int i = rows; y < getHeight() && y < clip.y + clip.height; i++, y += h) {
            if (y + h < clip.y) {
                continue;
            }
            Color c = tableStyleProvider.getRowBackground(i);
            if (c != null) {
                g.setColor(c);
                g.fillRect(clip.x, y, clip.width, h);
            }
        }
    }

    private void paintOverlays(Graphics g, Rectangle clip) {
        TableModel actual = getActualModel();
        boolean modelStyles = actual instanceof StyleModel && ((StyleModel) actual).isCellStyleOn();
        if (!modelStyles && cellStyleProvider == null || getRowCount() == 0 || getColumnCount() == 0) {
            return;
        }
        int firstRow = rowAtPoint(new Point(clip.x, clip.y));
        int lastRow = rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        int firstCol = columnAtPoint(new Point(clip.x, clip.y));
        int lastCol = columnAtPoint(new Point(clip.x + clip.width - 1, clip.y));
        if (firstRow < 0) firstRow = 0;
        if (lastRow < 0) lastRow = getRowCount() - 1;
        if (firstCol < 0) firstCol = 0;
        if (lastCol < 0) lastCol = getColumnCount() - 1;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                MergedStyle style = styleAt(row, col);
                if (style.painters.isEmpty()) {
                    continue;
                }
                Rectangle rect = getCellRect(row, col, false);
                Object value = getValueAt(row, col);
                for (CellPainter painter : style.painters) {
                    Graphics pg = g.create();
                    try {
                        pg.clipRect(rect.x, rect.y, rect.width, rect.height);
                        painter.paint(pg, this, row, col, rect, value);
                    } finally {
                        pg.dispose();
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ sizing

    /** Valid JTable modes are kept; any other (JIDE's 256) keeps column widths and shares out space the viewport has beyond them. */
    @Override
    public void setAutoResizeMode(int mode) {
        if (mode >= AUTO_RESIZE_OFF && mode <= AUTO_RESIZE_ALL_COLUMNS) {
            fillMode = false;
            super.setAutoResizeMode(mode);
        } else {
            fillMode = true;
            super.setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (fillMode && !isPreferredSizeSet()) {
            int w = 0;
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
                w += getColumnModel().getColumn(i).getPreferredWidth();
            }
            d.width = w;
        }
        return d;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        if (fillMode) {
            Container parent = SwingUtilities.getUnwrappedParent(this);
            return parent instanceof JViewport && parent.getWidth() > getPreferredSize().width;
        }
        return super.getScrollableTracksViewportWidth();
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        if (fillsViewportWithStripe || fillsBottom) {
            Container parent = SwingUtilities.getUnwrappedParent(this);
            return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
        }
        return super.getScrollableTracksViewportHeight();
    }

    /** Scrolls vertically so that the view row is visible. */
    public void scrollRowToVisible(int row) {
        if (row < 0 || row >= getRowCount()) {
            return;
        }
        Rectangle cell = getCellRect(row, 0, true);
        Rectangle visible = getVisibleRect();
        scrollRectToVisible(new Rectangle(visible.x, cell.y, Math.max(1, visible.width), cell.height));
    }

    // ------------------------------------------------------------------ plain properties

    public void setTableStyleProvider(RowStripeTableStyleProvider tableStyleProvider) {
        this.tableStyleProvider = tableStyleProvider;
        repaint();
    }

    public void setCellStyleProvider(ColumnCellStyleProvider cellStyleProvider) {
        this.cellStyleProvider = cellStyleProvider;
        repaint();
    }

    /** Continues the row stripes below the last row. */
    public void setFillsViewportWithStripe(boolean fillsViewportWithStripe) {
        this.fillsViewportWithStripe = fillsViewportWithStripe;
        revalidate();
        repaint();
    }

    /** Sort-order numbers are not drawn (every caller turns them off). */
    public void setShowSortOrderNumber(boolean showSortOrderNumber) {
    }

    /** The table fills the viewport's height. */
    public void setFillsBottom(boolean fillsBottom) {
        this.fillsBottom = fillsBottom;
        revalidate();
    }

    /** Nothing reads it here. */
    public void setFillsRight(boolean fillsRight) {
    }

    /** Nothing reads it here. */
    public void setFillsSelection(boolean fillsSelection) {
    }

    /** A double click on a header column's right border fits the column to its content. */
    public void setColumnAutoResizable(boolean columnAutoResizable) {
        this.columnAutoResizable = columnAutoResizable;
    }

    /** Nothing reads it here. */
    public void setColumnResizable(boolean columnResizable) {
    }

    /** Nothing reads it here. */
    public void setOptimized(boolean optimized) {
    }

    /** Ctrl-click on a header adds a further sort key. */
    public void setMultiColumnSortable(boolean multiColumnSortable) {
        this.multiColumnSortable = multiColumnSortable;
    }

    // ------------------------------------------------------------------ the wrapper

    /** Tells the table that the wrapper's rows were re-arranged; carries the old mapping to keep the selection. */
    static final class Remap extends TableModelEvent {
        final int[] oldViewToModel;
        final boolean reset;
        private final TableModelEvent cause;

        Remap(SortingModel source, int[] oldViewToModel, boolean reset, TableModelEvent cause) {
            super(source);
            this.oldViewToModel = oldViewToModel;
            this.reset = reset;
            this.cause = cause;
        }

        /** An old actual-model row, adjusted for rows the actual model inserted or deleted; -1 when deleted. */
        int adjust(int modelRow) {
            if (cause == null || modelRow < 0) {
                return modelRow;
            }
            int first = cause.getFirstRow();
            int count = cause.getLastRow() - first + 1;
            if (cause.getType() == TableModelEvent.INSERT && modelRow >= first) {
                return modelRow + count;
            }
            if (cause.getType() == TableModelEvent.DELETE && modelRow >= first) {
                return modelRow <= cause.getLastRow() ? -1 : modelRow - count;
            }
            return modelRow;
        }
    }

    /**
     * The model the table shows: the actual model's rows, filtered and sorted. {@code viewToModel[v]} is the actual
     * row at view row v; {@code modelToView[m]} the view row of actual row m, -1 when filtered out.
     */
    static final class SortingModel extends AbstractTableModel implements TableModelListener {
        final TableModel actual;
        final List<int[]> keys = new ArrayList<>(); // {model column, +1 ascending / -1 descending}
        private Supplier<BitSet> filter;
        private boolean identity;
        private int[] viewToModel = new int[0];
        private int[] modelToView = new int[0];
        private final Collator collator = Collator.getInstance();

        SortingModel(TableModel actual) {
            this.actual = actual;
            actual.addTableModelListener(this);
            rebuild();
        }

        void detach() {
            actual.removeTableModelListener(this);
        }

        int toModel(int viewRow) {
            if (identity) {
                return viewRow;
            }
            return viewRow >= 0 && viewRow < viewToModel.length ? viewToModel[viewRow] : -1;
        }

        int toView(int modelRow) {
            if (identity) {
                return modelRow;
            }
            return modelRow >= 0 && modelRow < modelToView.length ? modelToView[modelRow] : -1;
        }

        List<int[]> copyKeys() {
            List<int[]> copy = new ArrayList<>();
            for (int[] k : keys) {
                copy.add(k.clone());
            }
            return copy;
        }

        void setSortKeys(List<int[]> newKeys) {
            keys.clear();
            for (int[] k : newKeys) {
                if (k[0] >= 0 && k[0] < actual.getColumnCount()) {
                    keys.add(new int[]{k[0], k[1] < 0 ? -1 : 1});
                }
            }
            remap(false, null);
        }

        /**
         * Shows only the actual rows in the supplied set. The supplier is asked at each rebuild, while this model
         * shows all actual rows unsorted (so view row = actual row); null shows all rows.
         */
        void setFilter(Supplier<BitSet> filter) {
            this.filter = filter;
            remap(false, null);
        }

        private void remap(boolean reset, TableModelEvent cause) {
            int[] old = viewToModel;
            rebuild();
            fireTableChanged(new Remap(this, old, reset, cause));
        }

        private boolean isPlain() {
            return keys.isEmpty() && filter == null;
        }

        private void rebuild() {
            int n = actual.getRowCount();
            BitSet accepted = null;
            if (filter != null) {
                identity = true;
                try {
                    accepted = filter.get();
                } finally {
                    identity = false;
                }
            }
            Integer[] rows;
            if (accepted == null) {
                rows = new Integer[n];
                for (int i = 0; i < n; i++) {
                    rows[i] = i;
                }
            } else {
                List<Integer> list = new ArrayList<>();
                for (int i = accepted.nextSetBit(0); i >= 0 && i < n; i = accepted.nextSetBit(i + 1)) {
                    list.add(i);
                }
                rows = list.toArray(new Integer[0]);
            }
            if (!keys.isEmpty() && rows.length > 1) {
                final Object[][] values = new Object[keys.size()][n];
                for (int k = 0; k < keys.size(); k++) {
                    for (Integer r : rows) {
                        values[k][r] = actual.getValueAt(r, keys.get(k)[0]);
                    }
                }
                Arrays.sort(rows, (a, b) -> {
                    for (int k = 0; k < keys.size(); k++) {
                        int c = compareValues(values[k][a], values[k][b]);
                        if (c != 0) {
                            return keys.get(k)[1] * c;
                        }
                    }
                    return Integer.compare(a, b);
                });
            }
            viewToModel = new int[rows.length];
            modelToView = new int[n];
            Arrays.fill(modelToView, -1);
            for (int v = 0; v < rows.length; v++) {
                viewToModel[v] = rows[v];
                modelToView[rows[v]] = v;
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private int compareValues(Object a, Object b) {
            boolean emptyA = a == null || "".equals(a);
            boolean emptyB = b == null || "".equals(b);
            if (emptyA || emptyB) {
                return emptyA == emptyB ? 0 : emptyA ? -1 : 1;
            }
            if (a instanceof String && b instanceof String) {
                return collator.compare(a, b);
            }
            if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            if (a.getClass() == b.getClass() && a instanceof Comparable) {
                return ((Comparable) a).compareTo(b);
            }
            return collator.compare(a.toString(), b.toString());
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                keys.removeIf(k -> k[0] >= actual.getColumnCount());
                rebuild();
                fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
                return;
            }
            if (isPlain()) {
                rebuild();
                fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
            } else {
                remap(e.getLastRow() == Integer.MAX_VALUE, e);
            }
        }

        @Override
        public int getRowCount() {
            return identity ? actual.getRowCount() : viewToModel.length;
        }

        @Override
        public int getColumnCount() {
            return actual.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return actual.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return actual.getColumnClass(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            int m = toModel(row);
            return m >= 0 && actual.isCellEditable(m, column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            int m = toModel(row);
            return m >= 0 ? actual.getValueAt(m, column) : null;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            int m = toModel(row);
            if (m >= 0) {
                actual.setValueAt(value, m, column);
            }
        }
    }
}
