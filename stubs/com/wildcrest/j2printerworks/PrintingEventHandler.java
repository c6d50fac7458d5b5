/*
 * Stand-in for J2PrinterWorks (com.wildcrest.j2printerworks.PrintingEventHandler), which is commercial
 * and not available. Own code written from the EVA-Client's callers, not the vendor's code.
 *
 * A PropertyChangeListener that J2Printer14 notifies while it prints. It hands the events on to
 * methods that callers override:
 *   property "pageStart"    -> pageStart(int)  (new value: the sheet number, counted from 1)
 *   property "pageDone"     -> pageDone(int)   (new value: the sheet number, counted from 1)
 *   property "printingDone" -> printingDone()  (after every print() / printToPDF(), also when it
 *                                               was cancelled or failed)
 * J2Printer14 delivers these on the Swing event thread.
 */
package com.wildcrest.j2printerworks;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PrintingEventHandler implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if (name == null) {
            return;
        }
        switch (name) {
            case "pageStart":
                pageStart(((Number) evt.getNewValue()).intValue());
                break;
            case "pageDone":
                pageDone(((Number) evt.getNewValue()).intValue());
                break;
            case "printingDone":
                printingDone();
                break;
            default:
                break;
        }
    }

    /** Called when printing has ended (done, cancelled or failed). */
    public void printingDone() {
    }

    /** Called before sheet {@code pageNumber} (counted from 1) is printed. */
    public void pageStart(int pageNumber) {
    }

    /** Called after sheet {@code pageNumber} (counted from 1) has been printed. */
    public void pageDone(int pageNumber) {
    }
}
