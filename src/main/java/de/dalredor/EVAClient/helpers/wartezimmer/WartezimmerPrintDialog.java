/*
 * Prints the waiting-room table as it is shown on screen and shows a modal progress dialog while
 * it prints. The constructor saves the printer's default settings and builds the dialog only when
 * at least one printer exists. showDialog copies the on-screen table's sort order and visible
 * column order into a fresh JXTable, configures a J2TablePrinter and the J2Printer14, starts a
 * PrintWorker and shows the dialog. A printing listener registered once in initComponents reads
 * numSheets, which showDialog sets, to drive the progress bar. When printing is done, the listener
 * calls resetPrinter to put the saved defaults back.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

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
import javax.swing.Icon;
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

public class WartezimmerPrintDialog {

    private final Component parent;
    private final EVAClientInterface evaClient;
    private final Logger logger;
    private final J2Printer14 printer;
    private String printerName;
    private PageFormat defaultPageFormat;
    private PrintRequestAttributeSet defaultAttributeSet;
    /**
     * Set for each print run; cancelling stops it if it has not finished and sets it to null.
     */
    private PrintWorker printWorker;

    public WartezimmerPrintDialog(EVAClientInterface evaClient, Logger logger, Component parent) {
        this.evaClient = evaClient;
        this.logger = logger;
        this.parent = parent;

        // The printer object is taken from evaClient, and settings changed in showDialog stay on
        // it until resetPrinter restores the saved ones.
        printer = evaClient.getJ2Printer14();

        if (printer.getAllPrinterNames().length == 0) {
            JOptionPane.showMessageDialog(parent, "Es stehen keine Drucker zur Verfügung.", "EVA", JOptionPane.ERROR_MESSAGE, null);
        } else {
            initComponents();
        }
    }

    /**
     * Blocks until the dialog closes, because the dialog from createDialog is modal; the print job
     * is started before that, so it runs while the dialog is up.
     */
    public void showDialog(final JXTable wzListe, WartezimmerTableModel tableModel) {
        // No printer available, the dialog was never created
        if (dialog == null) {
            return;
        }

        /*--------
         Create the table to be printed.
         --------*/
        JXTable table = new JXTable(tableModel);
        // Using the on-screen sorter prints the rows in the same sort order, with any filter that
        // sorter applies.
        table.setRowSorter(wzListe.getRowSorter());
        table.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);

        // the table model also serves as renderer.
        table.setDefaultRenderer(String.class, tableModel);
        table.setDefaultRenderer(Icon.class, tableModel);
        table.setDefaultRenderer(Long.class, tableModel);
        table.setDefaultRenderer(Date.class, tableModel);

        // Maps each column identifier visible on screen to its view position there; identifiers
        // missing from the map are hidden in the printed copy.
        Map<String, Integer> moveMap = new HashMap<>();
        int targetColumn;

        // Find currently visible, use identifier for target, since they're unique.
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = wzListe.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = wzListe.getColumnExt(viewColumnIndex);
                moveMap.put(tableColumnExt.getIdentifier().toString(), viewColumnIndex);
            }
        }

        // Hide every column that doesn't need to be printed.
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();
                Integer targetCol = moveMap.get(columnIdentifier);
                if (targetCol == null) {
                    tableColumnExt.setVisible(false);
                }
            }
        }

        // Move remaining printed column into their correct position.
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();
                Integer targetColumnInt = moveMap.get(columnIdentifier);
                if (targetColumnInt != null) {
                    targetColumn = targetColumnInt;
                    if (viewColumnIndex != targetColumn) {
                        // For example, if the screen shows C at 0 and A at 1 and the copy holds A
                        // then C, visiting A moves it from 0 to 1, giving C, A, and C is then
                        // already at 0.
                        table.moveColumn(viewColumnIndex, targetColumn);
                    }
                    moveMap.remove(columnIdentifier);
                }
            }
        }

        FontMetrics fm = table.getFontMetrics(table.getFont());
        for (int modelColumnIndex = 0; modelColumnIndex < tableModel.getColumnCount(); modelColumnIndex++) {
            int viewColumnIndex = table.convertColumnIndexToView(modelColumnIndex);
            if (viewColumnIndex > -1) {
                TableColumnExt tableColumnExt = table.getColumnExt(viewColumnIndex);
                String columnIdentifier = tableColumnExt.getIdentifier().toString();
                if (columnIdentifier.equals("Patient")) {
                    // Caps the width at the pixel width of a sample string in the table font, so
                    // long entries cannot widen the page; packAll below fits each column to its
                    // content within these caps.
                    tableColumnExt.setMaxWidth(fm.stringWidth("@@@@@@@@@@@, @@@@@@@"));
                } else if (columnIdentifier.equals("Anlass")) {
                    tableColumnExt.setMaxWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@"));
                }
            }
        }

        table.packAll();

        J2TablePrinter tablePrinter;
        tablePrinter = new J2TablePrinter(table);
        tablePrinter.setHorizontalPageRule(5);
        tablePrinter.setVerticalPageRule(5);
        tablePrinter.setHorizontalAlignment(-1);
        // row and column headers
        tablePrinter.setRowHeaderPrinting(2);
        tablePrinter.setColumnHeaderPrinting(2);
        tablePrinter.setLeftHeader(tableModel.getTvUCI());
        // The header text is Raum or Wartezimmer, then the metadata's name-and-ID text, then the
        // model's date formatted as dd.MM.yyyy.
        tablePrinter.setCenterHeader((tableModel.isRaum() ? "Raum" : "Wartezimmer") + " " + tableModel.getMetaData().toString() + " vom " + new SimpleDateFormat("dd.MM.yyyy").format(tableModel.getDate()));
        tablePrinter.setLeftFooter("|||dd.MM.yyyy|||  |||HH:mm 'Uhr'|||");
        tablePrinter.setCenterFooter("Seite ### von @@@");
        tablePrinter.setHorizontalPageRule(0);
        tablePrinter.setHorizontalAlignment(0);
        tablePrinter.setVerticalAlignment(-1);
        // indicate table border should be removed
        tablePrinter.setOutsideLines(false);

        // configure the J2Printer JTable Printer.
        printer.clearHeaders();
        printer.clearFooters();
        printer.setOrientation(0);
        printer.setJobName(tableModel.getTvUCI() + (tableModel.isRaum() ? " Raum " : " Wartezimmer ") + tableModel.getMetaData().toString());
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        printer.setParentFrame(dialog);
        printer.setTopMargin(0.40);
        printer.setBottomMargin(0.40);
        printer.setLeftMargin(0.40);
        printer.setRightMargin(0.40);
        printer.setPageable(tablePrinter);
        // Sheets are pages divided by the N-up count, rounded up: 7 pages at 2 per sheet give 3
        // plus 1 = 4, and at 1 per sheet they give 7. The listener uses this total for its
        // progress text.
        numSheets = tablePrinter.getNumberOfPages() / printer.getNup() + (tablePrinter.getNumberOfPages() % printer.getNup() > 0 ? 1 : 0);

        printWorker = new PrintWorker(printer, dialog, logger);
        // Started before setVisible, because that call blocks on the modal dialog until it closes.
        printWorker.execute();

        dialog.setVisible(true);
    }

    /**
     * Restores the values saved in initComponents and sets N-up back to 1, so a later job does not
     * inherit this job's settings; it relies on initComponents having run.
     */
    public void resetPrinter() {
        printer.setPrintRequestAttributeSet(defaultAttributeSet);
        printer.setPrinter(printerName);
        printer.setPageFormat(defaultPageFormat);
        printer.clearHeaders();
        printer.clearFooters();
        printer.setNup(1);
    }

    /**
     * Starts at 1 and is replaced in each showDialog before the worker starts; the printing
     * listener reads it for every page.
     */
    private int numSheets = 1;

    private void initComponents() {
        // Copying the attribute set keeps the saved defaults independent of later changes to the
        // printer's own set.
        defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());
        printerName = printer.getPrinter();
        defaultPageFormat = printer.getPageFormat();
        printer.setPrintPreviewScale(evaClient.getFontSizeFactor() + 0.16);
        printer.setNumberOfPageImageBuffers(1);
        printer.setHeaderStyle(1);
        printer.setFooterStyle(1);
        printer.setPrintDialogUsed(true);
        /*--------
         Add a printing event handler to the printer
         to reset the printer when printing is done and
         to show the page progress while printing.
         --------*/
        printer.addPropertyChangeListener(new PrintingEventHandler() {
            @Override
            public void printingDone() {
                // Runs after each job, so the printer is back on its saved defaults before the
                // next showDialog.
                printer.clearPageable();
                resetPrinter();
            }

            @Override
            public void pageStart(int pageNumber) {
                // The bar stays hidden until the first page starts.
                if (pageNumber == 1) {
                    progressBarSheet.setVisible(true);
                }
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }

            @Override
            public void pageDone(int pageNumber) {
                // Percent done is pages finished over sheets, so page 2 of 4 gives 200 / 4 = 50;
                // integer division rounds down.
                int progress = pageNumber * 100 / numSheets;
                progressBarSheet.setValue(progress);
                progressBarSheet.setString(pageNumber + " / " + numSheets);
            }
        });

        // Creating the bar after the listener is added is enough, since the listener reads the
        // field only while printing runs, after initComponents has finished.
        progressBarSheet = new JProgressBar();
        progressBarSheet.setStringPainted(true);
        progressBarSheet.setVisible(false);

        cancelAction = new AbstractActions.AbstractCancelAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Setting the option pane's value closes the dialog that createDialog built from
                // it.
                optionPane.setValue(JOptionPane.CANCEL_OPTION);
                if (printWorker != null && !printWorker.isDone()) {
                    // Cancels the worker only if it exists and has not finished yet.
                    printWorker.cancel(true);
                    printWorker = null;
                }
            }
        };

        cancelButton = new JButton(cancelAction);

        buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPane.add(cancelButton, "sg,gap push");

        Object[] array;
        String msg1 = "Bitte warten Sie, bis die Tabelle gedruckt wurde ...";
        array = new Object[]{msg1, progressBarSheet};

        Object[] options = {buttonPane};

        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        optionPane.setInitialValue(options[0]);

        dialog = optionPane.createDialog(parent, "Wartezimmer - Tabelle drucken");
        dialog.setIconImages(evaClient.getIconImages());
        // Escape runs the same cancel action, and as the default button the cancel button also
        // answers Enter.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        dialog.getRootPane().getActionMap().put("ESC", cancelAction);
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
    }

    /**
     * All dialog parts are created in initComponents and stay null when no printer exists, which
     * showDialog detects through dialog.
     */
    private JProgressBar progressBarSheet;
    private JOptionPane optionPane;
    private JDialog dialog;
    private JPanel buttonPane;
    private Action cancelAction;
    private JButton cancelButton;
}
