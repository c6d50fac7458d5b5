// Stand-in for JIDE's commercial com.jidesoft.combobox.DateSelectionListener (JIDE Grids), not JIDE's code.
package com.jidesoft.combobox;

import java.util.EventListener;

/** Told when the selected date of a {@link DateSelectionModel} changes. */
public interface DateSelectionListener extends EventListener {

    void valueChanged(DateSelectionEvent e);
}
