/*
 * Runs a J2Printer14 job off the event dispatch thread, either printing directly or exporting to a
 * PDF file when a path is given. When the job finishes, done logs any failure, cancels the printer
 * job and informs the user if the worker was cancelled, and finally hides the dialog in every
 * case.
 */
package de.dalredor.EVAClient.helpers.print;

import com.wildcrest.j2printerworks.J2Printer14;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class PrintWorker extends SwingWorker<Void, Void> {

    private final J2Printer14 printer;
    private final JDialog dialog;
    private final Logger logger;
    /**
     * When null, the job goes to the printer instead of a PDF file.
     */
    private final String pdfPath;

    public PrintWorker(J2Printer14 printer, JDialog dialog, Logger logger, String pdfPath) {
        this.printer = printer;
        this.dialog = dialog;
        this.logger = logger;
        this.pdfPath = pdfPath;
    }

    public PrintWorker(J2Printer14 printer, JDialog dialog, Logger logger) {
        this(printer, dialog, logger, null);
    }

    @Override
    protected Void doInBackground() throws Exception {
        if (pdfPath != null) {
            printer.printToPDF(pdfPath);
        } else {
            printer.print();
        }
        return null;
    }

    @Override
    protected void done() {
        // Ergebnis holen, Exceptions des Hintergrundprozesses protokollieren
        try {
            get();
        } catch (CancellationException | InterruptedException ex) {
            // Kommt vor, wenn der PrintWorker abgebrochen wurde
        } catch (ExecutionException ex) {
            // Exceptions thrown in doInBackground arrive wrapped here; they are only logged, and
            // the user sees no message for them.
            logger.log(Level.WARNING, this.getClass().getSimpleName(), ex);
        }
        // After cancellation the printer job itself is also cancelled before the user is told, and
        // the dialog is hidden afterwards either way.
        if (isCancelled()) {
            printer.cancelPrinting();
            JOptionPane.showMessageDialog(dialog, "Der Druckauftrag wurde abgebrochen. ", "Info", JOptionPane.INFORMATION_MESSAGE, null);
        }
        // Dialog Unsichtbar machen
        dialog.setVisible(false);
    }

}
