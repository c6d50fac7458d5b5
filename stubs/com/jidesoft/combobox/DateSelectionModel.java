// Stand-in for JIDE's commercial com.jidesoft.combobox.DateSelectionModel (JIDE Grids), not JIDE's code.
package com.jidesoft.combobox;

import java.util.Date;

/** The date selected in a {@link DateChooserPanel}. */
public interface DateSelectionModel {

    void addDateSelectionListener(DateSelectionListener listener);

    /** The selected date, null when none is. */
    Date getSelectedDate();
}
