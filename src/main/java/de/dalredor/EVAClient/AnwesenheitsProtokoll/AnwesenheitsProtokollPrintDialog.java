/*
 * Prints the attendance table through the shared J2PrinterWorks printer of the client and shows a
 * modal progress dialog while it runs. The constructor saves the printer's defaults and builds the
 * dialog only when at least one printer exists; otherwise showDialog does nothing. showDialog
 * copies the on-screen table into a new JXTable with the same rows, visible columns and column
 * order, sets up page headers, footers and margins, starts a PrintWorker and opens the dialog. A
 * printing listener updates the progress bar per page and restores the saved printer state when
 * printing ends.
 */
package de.dalredor.EVAClient.AnwesenheitsProtokoll;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;
import com.wildcrest.j2printerworks.PrintingEventHandler;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.print.PrintWorker;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class AnwesenheitsProtokollPrintDialog {

    private final Component parent;
    private final EVAClientInterface evaClient;
    private final Logger logger;
    /**
     * Taken from the client and shared, so every setting changed here is put back by resetPrinter.
     */
    private final J2Printer14 printer;
    private String printerName;
    /**
     * Printer name, page format and attribute set are captured in initComponents and restored in
     * resetPrinter.
     */
    private PageFormat defaultPageFormat;
    private PrintRequestAttributeSet defaultAttributeSet;
    private PrintWorker printWorker;

    public AnwesenheitsProtokollPrintDialog(EVAClientInterface evaClient, Logger logger, Component parent) {
        this.evaClient = evaClient;
        this.logger = logger;
        this.parent = parent;
        this.printer = evaClient.getJ2Printer14();

        // Without printers initComponents is skipped, dialog stays null and showDialog returns at
        // once.
        if (printer.getAllPrinterNames().length == 0) {
            JOptionPane.showMessageDialog(parent, "Es stehen keine Drucker zur Verfügung.", "EVA", JOptionPane.ERROR_MESSAGE, null);
        } else {
            initComponents();
        }
    }

    public void showDialog(JXTable anwProtokoll, AnwesenheitsProtokollTableModel tableModel, Date date) {
        // No printer available, the dialog was never created
        if (dialog == null) {
            return;
        }

        // A separate table on the same model, so print-only column widths and hiding do not touch
        // the screen table, while the shared row sorter keeps the screen's row order and
        // filtering.
        JXTable table = new JXTable(tableModel);
        table.setRowSorter(anwProtokoll.getRowSorter());
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
        table.setDefaultRenderer(Long.class, tableModel);

        /**
         * Store column identifiers with their view index in the original
         * table
         */
        Map<String, Integer> moveMap = new HashMap<>();
        // Records identifier and view index for each column visible on screen; hidden columns
        // convert to -1 and stay out of the map.
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = anwProtokoll.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = anwProtokoll.getColumnExt(viewColumnIndex);
                moveMap.put(tableColumnExt.getIdentifier().toString(), viewColumnIndex);
            }
        }

        /**
         * Hide columns of the dialog-table which are not in the moveMap
         */
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            // Columns hidden on screen are also hidden in the print copy.
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();

                /**
                 * If column is not in move map, hide it
                 */
                Integer targetColumn = moveMap.get(columnIdentifier);
                if (targetColumn == null) {
                    tableColumnExt.setVisible(false);
                }
            }
        }

        /**
         * Move columns in dialog to the view index of the original table and
         * remove processed columns from the move map
         */
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            // The view index is looked up again on every pass because earlier moves shift columns.
            // Example: model columns A, B, C shown on screen as C, A with B hidden gives the map
            // C=0, A=1; the copy starts as A, C, moving A from 0 to 1 gives C, A, and C then
            // already sits at 0.
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();

                /**
                 * Process only columns which are in move map
                 */
                Integer targetColumn = moveMap.get(columnIdentifier);
                if (targetColumn != null) {
                    if (viewColumnIndex != targetColumn) {
                        table.moveColumn(viewColumnIndex, targetColumn);
                    }

                    /**
                     * Remove from move map
                     */
                    moveMap.remove(columnIdentifier);
                }
            }
        }

        // Maximum widths for the long text columns are measured from fixed sample strings in the
        // table font, so the caps grow and shrink with that font.
        FontMetrics fm = table.getFontMetrics(table.getFont());

        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();

                if (columnIdentifier.equals("Verlauf")) {
                    tableColumnExt.setMaxWidth(fm.stringWidth("@@@@@@@@@@@@@"));
                } else if (columnIdentifier.equals("Patient")) {
                    tableColumnExt.setMaxWidth(fm.stringWidth("@@@@@@@@@@@, @@@@@@@"));
                } else if (columnIdentifier.equals("Anlass")) {
                    tableColumnExt.setMaxWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@"));
                }
            }
        }

        // packAll sizes each column to its content, within the maximum widths set above.
        table.packAll();

        J2TablePrinter tablePrinter = new J2TablePrinter(table);
        tablePrinter.setHorizontalPageRule(5);
        tablePrinter.setVerticalPageRule(5);
        tablePrinter.setHorizontalAlignment(-1);
        tablePrinter.setRowHeaderPrinting(2);
        tablePrinter.setColumnHeaderPrinting(2);
        tablePrinter.setLeftHeader(evaClient.getTvUCI());
        tablePrinter.setCenterHeader("Anwesenheitsprotokoll vom " + (new SimpleDateFormat("dd.MM.yyyy")).format(date));
        tablePrinter.setLeftFooter("|||dd.MM.yyyy|||  |||" + "HH:mm 'Uhr'" + "|||");
        tablePrinter.setCenterFooter("Seite ### von @@@");
        tablePrinter.setHorizontalPageRule(0);
        tablePrinter.setHorizontalAlignment(0);
        tablePrinter.setVerticalAlignment(-1);
        tablePrinter.setOutsideLines(false);

        // Headers and footers left over on the shared printer are cleared before this job's
        // settings are applied.
        printer.clearHeaders();
        printer.clearFooters();
        printer.setOrientation(PageFormat.LANDSCAPE);
        printer.setJobName(evaClient.getTvUCI() + " Anwesenheitsprotokoll");
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        // The progress dialog is the printer's parent frame, so printer dialogs open over it.
        printer.setParentFrame(dialog);
        printer.setTopMargin(0.4);
        printer.setBottomMargin(0.4);
        printer.setLeftMargin(0.4);
        printer.setRightMargin(0.4);
        printer.setPageable(tablePrinter);

        // Rounds up pages per sheet, e.g. 7 pages at 2 pages per sheet gives 3 plus 1 = 4 sheets;
        // the progress listener divides by this value.
        numSheets = tablePrinter.getNumberOfPages() / printer.getNup() + ((tablePrinter.getNumberOfPages() % printer.getNup() > 0) ? 1 : 0);

        printWorker = new PrintWorker(printer, dialog, logger);
        // The worker is started before setVisible, because the dialog from
        // JOptionPane.createDialog is modal and setVisible blocks until it closes.
        printWorker.execute();

        dialog.setVisible(true);
    }

    public void resetPrinter() {
        // Restores what initComponents captured and sets pages per sheet back to 1, so the shared
        // printer is left as it was found.
        printer.setPrintRequestAttributeSet(defaultAttributeSet);
        printer.setPrinter(printerName);
        printer.setPageFormat(defaultPageFormat);
        printer.clearHeaders();
        printer.clearFooters();
        printer.setNup(1);
    }

    /**
     * Starts at 1 and is set for each job in showDialog before printing begins.
     */
    private int numSheets = 1;

    private JProgressBar progressBarSheet;
    private JOptionPane optionPane;
    private JDialog dialog;
    private JPanel buttonPane;
    private Action cancelAction;
    private JButton cancelButton;

    private void initComponents() {
        // A copy of the attribute set, so later changes on the printer do not alter the saved
        // defaults.
        defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());
        printerName = printer.getPrinter();
        defaultPageFormat = printer.getPageFormat();

        // The preview scale follows the client's font size factor plus a fixed offset.
        printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
        printer.setNumberOfPageImageBuffers(1);
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        printer.setPrintDialogUsed(true);

        printer.addPropertyChangeListener(new PrintingEventHandler() {

            public void printingDone() {
                // The pageable is cleared first, then the saved defaults are restored.
                printer.clearPageable();
                resetPrinter();
            }

            public void pageStart(int pageNumber) {
                // The progress bar stays hidden until the first page starts.
                if (pageNumber == 1) {
                    progressBarSheet.setVisible(true);
                }
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }

            public void pageDone(int pageNumber) {
                // Percentage of sheets done, e.g. page 2 of 4 gives 2 * 100 / 4 = 50.
                int progress = pageNumber * 100 / numSheets;
                progressBarSheet.setValue(progress);
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }
        });

        progressBarSheet = new JProgressBar();
        progressBarSheet.setStringPainted(true);
        progressBarSheet.setVisible(false);

        // Abbruch-Aktion
        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Setting a value on the option pane closes the dialog made by createDialog.
                optionPane.setValue(JOptionPane.CANCEL_OPTION);

                // A running worker is cancelled with interruption and dropped; a finished one is
                // left alone.
                if (printWorker != null && !printWorker.isDone()) {
                    printWorker.cancel(true);
                    printWorker = null;
                }
            }
        };
        // Buttons
        cancelButton = new JButton(cancelAction);
        // Eine Liste von Buttons
        buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        // "gap push" pushes the button to the far end of the row.
        buttonPane.add(cancelButton, "sg,gap push");

        // Code erzeugt als Anzeige:
        String msg1 = "Bitte warten Sie, bis die Tabelle gedruckt wurde ...";
        // Liste aus Nachricht und ProgressBar
        Object array[] = {msg1, progressBarSheet};
        Object options[] = {buttonPane};
        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        optionPane.setInitialValue(options[0]);

        dialog = optionPane.createDialog(parent, "Anwesenheitsprotokoll - Tabelle drucken");
        dialog.setIconImages(evaClient.getIconImages());
        // Escape runs the same cancel action as the button, from anywhere in the dialog.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        dialog.getRootPane().getActionMap().put("ESC", cancelAction);
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
    }
}
