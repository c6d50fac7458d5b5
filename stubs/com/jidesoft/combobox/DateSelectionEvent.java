// Stand-in for JIDE's commercial com.jidesoft.combobox.DateSelectionEvent (JIDE Grids), not JIDE's code.
package com.jidesoft.combobox;

import java.util.EventObject;

/** The selected date of a {@link DateSelectionModel} (the source) changed. */
public class DateSelectionEvent extends EventObject {

    DateSelectionEvent(DateSelectionModel source) {
        super(source);
    }
}
