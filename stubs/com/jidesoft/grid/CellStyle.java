// Stand-in for JIDE's commercial com.jidesoft.grid.CellStyle (JIDE Grids), not JIDE's code.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;

/**
 * How a cell (or header cell) looks. Every property is optional: null (or -1 for the alignment) keeps the renderer's own.
 */
public class CellStyle {

    private int horizontalAlignment = -1;
    private Color background;
    private Color foreground;
    private Color selectionBackground;
    private Color selectionForeground;
    private Border border;
    private Font font;
    private String text;
    private String toolTipText;
    private CellPainter overlayCellPainter;

    /** A {@link javax.swing.SwingConstants} alignment; -1 keeps the renderer's. */
    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        this.selectionBackground = selectionBackground;
    }

    public void setSelectionForeground(Color selectionForeground) {
        this.selectionForeground = selectionForeground;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    /** Shown instead of the cell's value (also "" to show nothing); null shows the value. */
    public void setText(String text) {
        this.text = text;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    /** Painted over the cell after its renderer. */
    public void setOverlayCellPainter(CellPainter overlayCellPainter) {
        this.overlayCellPainter = overlayCellPainter;
    }

    int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    Color getBackground() {
        return background;
    }

    Color getForeground() {
        return foreground;
    }

    Color getSelectionBackground() {
        return selectionBackground;
    }

    Color getSelectionForeground() {
        return selectionForeground;
    }

    Border getBorder() {
        return border;
    }

    Font getFont() {
        return font;
    }

    String getText() {
        return text;
    }

    String getToolTipText() {
        return toolTipText;
    }

    CellPainter getOverlayCellPainter() {
        return overlayCellPainter;
    }
}
