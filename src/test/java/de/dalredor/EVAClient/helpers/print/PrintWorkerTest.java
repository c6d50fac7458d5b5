/*
 * Runs PrintWorker, which prints a J2Printer14 job into a PDF file, using a 300-row table long
 * enough for several pages. One test lets it finish and compares the PDF's page count with the
 * table printer's. The other cancels at a page start and checks the message shown and that no file
 * is left. printingDone is set by the listener that printer() attaches and tells the tests the
 * printer has finished.
 */
package de.dalredor.EVAClient.helpers.print;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wildcrest.j2printerworks.J2Printer14;
import com.wildcrest.j2printerworks.J2TablePrinter;
import com.wildcrest.j2printerworks.PrintingEventHandler;

class PrintWorkerTest {

    @TempDir
    Path dir;

    /**
     * A one-element array so the anonymous listener can set it; stays false until the printer
     * reports the end of printing.
     */
    private final boolean[] printingDone = new boolean[1];

    private J2Printer14 printer(J2TablePrinter tablePrinter) {
        J2Printer14 printer = new J2Printer14();
        printer.setPageable(tablePrinter);
        printer.addPropertyChangeListener(new PrintingEventHandler() {
            @Override
            public void printingDone() {
                printingDone[0] = true;
            }
        });
        return printer;
    }

    private static J2TablePrinter tablePrinter() {
        // 300 rows make the table run over more than one page, which the first test asserts.
        Object[][] rows = new Object[300][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] { i, "Patient " + i, "Kontrolle" };
        }
        return new J2TablePrinter(new JTable(rows, new Object[] { "Nr", "Name", "Anlass" }));
    }

    @Test
    void printToPdfWritesAllPagesAndHidesTheDialog() throws Exception {
        Path pdf = dir.resolve("Protokoll.pdf");
        J2TablePrinter tablePrinter = onEDT(PrintWorkerTest::tablePrinter);
        JDialog dialog = onEDT(() -> {
            JDialog d = new JDialog();
            // Shown before the worker starts, so the test can see the worker hide it when done.
            d.setVisible(true);
            new PrintWorker(printer(tablePrinter), d, Logger.getAnonymousLogger(), pdf.toString()).execute();
            return d;
        });
        waitFor("Dialog verborgen", () -> !dialog.isVisible());
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            assertTrue(document.getNumberOfPages() > 1);
            // Every page of the table printer reached the PDF.
            assertEquals(tablePrinter.getNumberOfPages(), document.getNumberOfPages());
        }
        onEDT(() -> {
            dialog.dispose();
            return null;
        });
    }

    @Test
    void cancelStopsPrintingAndSaysSo() throws Exception {
        Path pdf = dir.resolve("Abgebrochen.pdf");
        J2TablePrinter tablePrinter = onEDT(PrintWorkerTest::tablePrinter);
        J2Printer14 printer = printer(tablePrinter);
        PrintWorker worker = new PrintWorker(printer, new JDialog(), Logger.getAnonymousLogger(), pdf.toString());
        // Added once the worker exists so the handler can cancel it; the very first page start
        // already cancels.
        printer.addPropertyChangeListener(new PrintingEventHandler() {
            @Override
            public void pageStart(int pageNumber) {
                worker.cancel(true);
            }
        });
        Object[] message = new Object[1];
        // Registered before execute so the message dialog is caught; the handler keeps the option
        // pane's message and closes the dialog.
        whenShown(JDialog.class, d -> {
            message[0] = find(d.getContentPane(), JOptionPane.class, null).getMessage();
            d.dispose();
        });
        worker.execute();
        // Waits for both the printer's end and the message, since they may arrive in either order.
        waitFor("Druck beendet", () -> printingDone[0] && message[0] != null);
        assertTrue(worker.isCancelled());
        assertEquals("Der Druckauftrag wurde abgebrochen. ", message[0]);
        // The cancelled job leaves no PDF file behind.
        assertFalse(Files.exists(pdf));
    }
}
