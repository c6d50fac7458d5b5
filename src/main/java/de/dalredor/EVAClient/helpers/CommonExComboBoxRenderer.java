/*
 * Renders combo box entries with alternating colors for unselected rows, and with backgroundColor
 * for the selected row and the closed box's value.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jdesktop.swingx.decorator.HighlighterFactory;

public class CommonExComboBoxRenderer extends DefaultListCellRenderer {
    
    public final static Color backgroundColor = new Color(176, 197, 227);
    // alternating row colors for unselected entries
    public final static Color comboBoxRowColors[] = new Color[] {
        Color.WHITE,
        new HighlighterFactory.UIColorHighlighter().getBackground(),
    };
    
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // JComboBox renders its displayed value with index -1, so that case also gets
        // backgroundColor.
        if(index > -1 && !isSelected) {
            if(value instanceof String && ((String)value).isEmpty()) {
                // A single space keeps an empty entry at normal row height.
                setText(" ");
            }
            // For example, index 3 gives 3 % 2 = 1, the highlighter color; even indices are white.
            setBackground((comboBoxRowColors[index%comboBoxRowColors.length]));
        } else {
            setBackground((backgroundColor));
        }
        return this;
    }

}
