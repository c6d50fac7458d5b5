/*
 * Draws a GroupList group heading as a bold black label on the combo renderer's background, with a
 * gray line below it.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Zeichnet die Gruppenüberschriften einer GroupList.
 */
public class GroupCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Passing false for selection and focus keeps headings from showing selection colours or a
        // focus border.
        super.getListCellRendererComponent(list, value, index, false, false);
        setFont(getFont().deriveFont(Font.BOLD));
        setBackground(CommonExComboBoxRenderer.backgroundColor);
        setForeground(Color.BLACK);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        return this;
    }
}
