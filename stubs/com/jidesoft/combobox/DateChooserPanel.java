// Stand-in for JIDE's commercial com.jidesoft.combobox.DateChooserPanel (JIDE Grids), not JIDE's code.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.toedter.calendar.JCalendar;

/**
 * A month view to pick a day, on jcalendar's {@link JCalendar}. The days outside the {@link DefaultDateModel}'s range
 * can't be picked. When the user picks a day, it becomes the selected date (the {@link DateSelectionModel} tells its
 * listeners) and the item listeners get an {@link ItemEvent#SELECTED} event with the date as item. Moving to another
 * month or year only changes what is shown.
 */
public class DateChooserPanel extends JPanel {

    private final DefaultDateModel dateModel;
    private final JCalendar calendar;
    private final SelectionModel selectionModel = new SelectionModel();

    public DateChooserPanel(DefaultDateModel dateModel) {
        super(new BorderLayout());
        this.dateModel = dateModel != null ? dateModel : new DefaultDateModel();
        calendar = new JCalendar();
        calendar.setWeekOfYearVisible(true);
        add(calendar, BorderLayout.CENTER);

        ActionListener dayPicked = e -> {
            String text = ((JButton) e.getSource()).getText();
            if (text != null && text.trim().matches("\\d+")) {
                // after JCalendar has taken the day
                SwingUtilities.invokeLater(this::dayPicked);
            }
        };
        for (Component c : calendar.getDayChooser().getDayPanel().getComponents()) {
            if (c instanceof JButton) {
                ((JButton) c).addActionListener(dayPicked);
            }
        }
        this.dateModel.addChangeListener(this::updateRange);
        updateRange();
    }

    private void dayPicked() {
        Date date = calendar.getDate();
        if (date == null || !isSelectable(date)) {
            return;
        }
        selectionModel.setSelectedDate(date);
        fireItemStateChanged(date);
    }

    private boolean isSelectable(Date date) {
        Calendar min = dateModel.getMinDate();
        Calendar max = dateModel.getMaxDate();
        return (min == null || !date.before(startOfDay(min.getTime()))) && (max == null || !date.after(endOfDay(max.getTime())));
    }

    private static Date startOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date endOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    private void updateRange() {
        Calendar min = dateModel.getMinDate();
        Calendar max = dateModel.getMaxDate();
        calendar.setSelectableDateRange(min == null ? null : startOfDay(min.getTime()), max == null ? null : endOfDay(max.getTime()));
        if (min != null) {
            calendar.getYearChooser().setStartYear(min.get(Calendar.YEAR));
        }
        if (max != null) {
            calendar.getYearChooser().setEndYear(max.get(Calendar.YEAR));
        }
    }

    /** The selected date. */
    public DateSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /** Selects the date (null: none) and shows its month. */
    public void setSelectedDate(Date date) {
        selectionModel.setSelectedDate(date);
        if (date != null) {
            calendar.setDate(date);
        }
    }

    /** The selected date as a calendar of the date model; null when none is selected. */
    public Calendar getSelectedCalendar() {
        Date date = selectionModel.getSelectedDate();
        if (date == null) {
            return null;
        }
        Calendar c = dateModel.createCalendarInstance();
        c.setTime(date);
        return c;
    }

    /** The bar with month and year. */
    public JPanel getTitlePanel() {
        return (JPanel) calendar.getMonthChooser().getParent();
    }

    /** There is no button that selects no date (both callers hide it). */
    public void setShowNoneButton(boolean show) {
    }

    public void setShowWeekNumbers(boolean show) {
        calendar.setWeekOfYearVisible(show);
    }

    /** Told when the user picks a day. */
    public void addItemListener(ItemListener listener) {
        listenerList.add(ItemListener.class, listener);
    }

    private void fireItemStateChanged(Date date) {
        ItemEvent event = new ItemEvent(new java.awt.ItemSelectable() {
            @Override
            public Object[] getSelectedObjects() {
                return date == null ? null : new Object[]{date};
            }

            @Override
            public void addItemListener(ItemListener l) {
                DateChooserPanel.this.addItemListener(l);
            }

            @Override
            public void removeItemListener(ItemListener l) {
                listenerList.remove(ItemListener.class, l);
            }
        }, ItemEvent.ITEM_STATE_CHANGED, date, date != null ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(event);
        }
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (calendar != null) {
            calendar.setBackground(bg);
        }
    }

    private static final class SelectionModel implements DateSelectionModel {
        private final javax.swing.event.EventListenerList listeners = new javax.swing.event.EventListenerList();
        private Date selected;

        @Override
        public void addDateSelectionListener(DateSelectionListener listener) {
            listeners.add(DateSelectionListener.class, listener);
        }

        @Override
        public Date getSelectedDate() {
            return selected == null ? null : new Date(selected.getTime());
        }

        void setSelectedDate(Date date) {
            if (Objects.equals(date, selected)) {
                return;
            }
            selected = date == null ? null : new Date(date.getTime());
            DateSelectionEvent event = new DateSelectionEvent(this);
            for (DateSelectionListener l : listeners.getListeners(DateSelectionListener.class)) {
                l.valueChanged(event);
            }
        }
    }
}
