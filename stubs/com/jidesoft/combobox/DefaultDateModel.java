// Stand-in for JIDE's commercial com.jidesoft.combobox.DefaultDateModel (JIDE Grids), not JIDE's code.
package com.jidesoft.combobox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The range of dates a {@link DateChooserPanel} lets the user pick (whole days: a day is selectable when it lies
 * between the days of min and max). The model keeps copies of the calendars it is given.
 */
public class DefaultDateModel {

    private Calendar minDate;
    private Calendar maxDate;
    private final List<Runnable> changeListeners = new ArrayList<>();

    /** A new calendar of the default time zone and locale, set to now. */
    public Calendar createCalendarInstance() {
        return Calendar.getInstance();
    }

    /** The earliest selectable day; null for no limit. */
    public void setMinDate(Calendar minDate) {
        this.minDate = minDate == null ? null : (Calendar) minDate.clone();
        fireChanged();
    }

    public Calendar getMinDate() {
        return minDate == null ? null : (Calendar) minDate.clone();
    }

    /** The latest selectable day; null for no limit. */
    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate == null ? null : (Calendar) maxDate.clone();
        fireChanged();
    }

    public Calendar getMaxDate() {
        return maxDate == null ? null : (Calendar) maxDate.clone();
    }

    void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        for (Runnable r : new ArrayList<>(changeListeners)) {
            r.run();
        }
    }
}
