/*
 * Stand-in for J2PrinterWorks (com.wildcrest.j2printerworks.J2Printer14), which is commercial and not
 * available. Own code written from the EVA-Client's callers, not the vendor's code; only the members
 * the project calls.
 *
 * Prints for real through java.awt.print (PrinterJob) on the printers the system offers
 * (javax.print.PrintServiceLookup; on Linux: CUPS), and renders the same pages into a PDF with PDFBox
 * (printToPDF: each sheet as an image at twice 72 dpi on a page of the page format's size).
 *   - Printer: by name; none selected = the system's default printer.
 *   - Page format: a private copy; get/setPageFormat hand copies over. setOrientation takes the
 *     values of java.awt.print.PageFormat (0 = LANDSCAPE, 1 = PORTRAIT, 2 = REVERSE_LANDSCAPE) and
 *     keeps the margins; setTop/Bottom/Left/RightMargin take inches (the callers pass 0.4) and
 *     set the imageable area of that page format, as seen on the oriented page.
 *   - N-up: setNup/getNup keep the number; each page is printed on a sheet of its own (both
 *     callers set 1).
 *   - setPrintDialogUsed(true): print() first shows the print dialog of PrinterJob, owned by the
 *     setParentFrame dialog; cancelling it prints nothing.
 *   - Events go to the added PrintingEventHandlers on the Swing event thread: pageStart(sheet) and
 *     pageDone(sheet) (sheets counted from 1), printingDone() at the end, also after a cancel or a
 *     failure.
 *   - cancelPrinting() (or an interrupt of the printing thread) stops between sheets; print() and
 *     printToPDF() then return normally and printToPDF writes no file.
 *   - The J2Printer14 holds no headers or footers of its own (the callers set none): clearHeaders
 *     and clearFooters have nothing to clear; the pageable's headers and footers are printed.
 *   - setPrintPreviewScale, setNumberOfPageImageBuffers, setHeaderStyle, setFooterStyle are kept
 *     and have no effect (there is no preview here; header/footer text is plain 9 pt sans serif).
 * The table pages are laid out and painted on the Swing event thread.
 */
package com.wildcrest.j2printerworks;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.DialogOwner;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class J2Printer14 {

    private static final double POINTS_PER_INCH = 72.0;
    private static final int PDF_RESOLUTION_FACTOR = 2;

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    private PrintService printService; // null: the system's default printer
    private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
    private PageFormat pageFormat; // lazily the default page
    private double printPreviewScale = 1.0;
    private int numberOfPageImageBuffers = 1;
    private int headerStyle;
    private int footerStyle;
    private boolean printDialogUsed;
    private J2TablePrinter pageable;
    private int nup = 1;
    private String jobName;
    private JDialog parentFrame;

    private volatile boolean cancelRequested;
    private volatile PrinterJob currentJob;

    // ---- printers ----

    /** The names of the printers the system offers (empty when there is none). */
    public String[] getAllPrinterNames() {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        String[] names = new String[services.length];
        for (int i = 0; i < services.length; i++) {
            names[i] = services[i].getName();
        }
        return names;
    }

    /** The name of the selected printer, or of the system's default printer; null if there is none. */
    public String getPrinter() {
        PrintService service = currentService();
        return service == null ? null : service.getName();
    }

    /** Selects the printer with that name; null selects the system's default printer. */
    public void setPrinter(String name) {
        if (name == null) {
            printService = null;
            return;
        }
        PrintService found = null;
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(name)) {
                found = service;
                break;
            }
            if (found == null && service.getName().equalsIgnoreCase(name)) {
                found = service;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("Kein Drucker mit dem Namen " + name);
        }
        printService = found;
    }

    public PrintRequestAttributeSet getPrintRequestAttributeSet() {
        return attributes;
    }

    public void setPrintRequestAttributeSet(PrintRequestAttributeSet set) {
        attributes = set == null ? new HashPrintRequestAttributeSet() : new HashPrintRequestAttributeSet(set);
    }

    // ---- page format ----

    /** A copy of the page format used (orientation and margins included). */
    public PageFormat getPageFormat() {
        return (PageFormat) pageFormat().clone();
    }

    /** Uses a copy of {@code pf}; null = the printer's default page again. */
    public void setPageFormat(PageFormat pf) {
        pageFormat = pf == null ? null : (PageFormat) pf.clone();
        updatePageable();
    }

    /** {@link PageFormat#LANDSCAPE} (0), {@link PageFormat#PORTRAIT} (1) or REVERSE_LANDSCAPE (2). */
    public void setOrientation(int orientation) {
        PageFormat pf = pageFormat();
        double[] m = orientedMargins(pf);
        pf.setOrientation(orientation);
        applyOrientedMargins(pf, m);
        updatePageable();
    }

    /** Top margin in inches. */
    public void setTopMargin(double inches) {
        setMargin(0, inches);
    }

    /** Bottom margin in inches. */
    public void setBottomMargin(double inches) {
        setMargin(1, inches);
    }

    /** Left margin in inches. */
    public void setLeftMargin(double inches) {
        setMargin(2, inches);
    }

    /** Right margin in inches. */
    public void setRightMargin(double inches) {
        setMargin(3, inches);
    }

    // ---- plain settings ----

    public void setPrintPreviewScale(double scale) {
        printPreviewScale = scale;
    }

    public void setNumberOfPageImageBuffers(int number) {
        numberOfPageImageBuffers = number;
    }

    public void setHeaderStyle(int style) {
        headerStyle = style;
    }

    public void setFooterStyle(int style) {
        footerStyle = style;
    }

    public void setPrintDialogUsed(boolean used) {
        printDialogUsed = used;
    }

    public void setJobName(String name) {
        jobName = name;
    }

    /** The owner of the print dialog. */
    public void setParentFrame(JDialog parent) {
        parentFrame = parent;
    }

    /** Pages per sheet; kept for getNup, each page is printed on a sheet of its own. */
    public void setNup(int n) {
        nup = n;
    }

    public int getNup() {
        return nup;
    }

    /** The J2Printer14 holds no headers of its own; nothing to clear. */
    public void clearHeaders() {
    }

    /** The J2Printer14 holds no footers of its own; nothing to clear. */
    public void clearFooters() {
    }

    public void addPropertyChangeListener(PrintingEventHandler handler) {
        listeners.addPropertyChangeListener(handler);
    }

    // ---- what is printed ----

    /** The table printer whose pages are printed; it is laid out with this printer's page format. */
    public void setPageable(J2TablePrinter tablePrinter) {
        pageable = tablePrinter;
        updatePageable();
    }

    public void clearPageable() {
        pageable = null;
    }

    /** Asks a running print() or printToPDF() to stop before the next sheet. */
    public void cancelPrinting() {
        cancelRequested = true;
        PrinterJob job = currentJob;
        if (job != null) {
            job.cancel();
        }
    }

    /** Prints the pageable on the selected printer (with the print dialog first, if so set). */
    public void print() throws PrinterException {
        final J2TablePrinter tp = requirePageable();
        cancelRequested = false;
        final SheetState state = new SheetState();
        try {
            final PrinterJob job = PrinterJob.getPrinterJob();
            PrintService service = currentService();
            if (service == null) {
                throw new PrinterException("Es steht kein Drucker zur Verfügung.");
            }
            job.setPrintService(service);
            if (jobName != null) {
                job.setJobName(jobName);
            }
            final PrintRequestAttributeSet requestAttributes = new HashPrintRequestAttributeSet(attributes);
            if (printDialogUsed) {
                if (parentFrame != null) {
                    requestAttributes.add(new DialogOwner(parentFrame));
                }
                boolean accepted = onSwingThread(() -> job.printDialog(requestAttributes));
                requestAttributes.remove(DialogOwner.class);
                if (!accepted) {
                    return;
                }
            }
            final PageFormat pf = pageFormat();
            final int pages = onSwingThread(() -> tp.layoutFor(pf));
            final int sheets = Math.max(1, pages);
            currentJob = job;
            job.setPageable(new Pageable() {
                @Override
                public int getNumberOfPages() {
                    return sheets;
                }

                @Override
                public PageFormat getPageFormat(int pageIndex) {
                    return (PageFormat) pf.clone();
                }

                @Override
                public Printable getPrintable(int pageIndex) {
                    return (Graphics graphics, PageFormat format, int sheetIndex) -> {
                        if (sheetIndex >= sheets) {
                            return Printable.NO_SUCH_PAGE;
                        }
                        if (cancelRequested || Thread.currentThread().isInterrupted()) {
                            cancelRequested = true;
                            job.cancel();
                            return Printable.NO_SUCH_PAGE;
                        }
                        if (sheetIndex != state.current) {
                            if (state.current >= 0) {
                                fire("pageDone", state.current + 1);
                            }
                            state.current = sheetIndex;
                            fire("pageStart", sheetIndex + 1);
                        }
                        try {
                            onSwingThread(() -> {
                                tp.paintPage((Graphics2D) graphics, sheetIndex);
                                return null;
                            });
                        } catch (PrinterException e) {
                            if (cancelRequested) {
                                job.cancel();
                                return Printable.NO_SUCH_PAGE;
                            }
                            throw e;
                        }
                        return Printable.PAGE_EXISTS;
                    };
                }
            });
            if (cancelRequested) {
                return;
            }
            try {
                job.print(requestAttributes);
                if (state.current >= 0 && !cancelRequested) {
                    fire("pageDone", state.current + 1);
                }
            } catch (PrinterAbortException e) {
                if (!cancelRequested) {
                    throw e;
                }
            }
        } finally {
            currentJob = null;
            fire("printingDone", null);
        }
    }

    /** Renders the pageable's sheets into the PDF file {@code path} (no printer needed). */
    public void printToPDF(String path) throws IOException, PrinterException {
        final J2TablePrinter tp = requirePageable();
        cancelRequested = false;
        try {
            final PageFormat pf = pageFormat();
            final int pages = onSwingThread(() -> tp.layoutFor(pf));
            final int sheets = Math.max(1, pages);
            float width = (float) pf.getWidth();
            float height = (float) pf.getHeight();
            try (PDDocument document = new PDDocument()) {
                for (int sheet = 0; sheet < sheets; sheet++) {
                    if (cancelRequested || Thread.currentThread().isInterrupted()) {
                        cancelRequested = true;
                        return;
                    }
                    fire("pageStart", sheet + 1);
                    final BufferedImage image = new BufferedImage(
                            (int) Math.ceil(width * PDF_RESOLUTION_FACTOR),
                            (int) Math.ceil(height * PDF_RESOLUTION_FACTOR),
                            BufferedImage.TYPE_INT_RGB);
                    final int sheetIndex = sheet;
                    try {
                        onSwingThread(() -> {
                            Graphics2D g = image.createGraphics();
                            try {
                                g.setColor(Color.WHITE);
                                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                                g.scale(PDF_RESOLUTION_FACTOR, PDF_RESOLUTION_FACTOR);
                                tp.paintPage(g, sheetIndex);
                            } finally {
                                g.dispose();
                            }
                            return null;
                        });
                    } catch (PrinterException e) {
                        if (cancelRequested) {
                            return;
                        }
                        throw e;
                    }
                    PDPage page = new PDPage(new PDRectangle(width, height));
                    document.addPage(page);
                    PDImageXObject xObject = LosslessFactory.createFromImage(document, image);
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.drawImage(xObject, 0, 0, width, height);
                    }
                    fire("pageDone", sheet + 1);
                }
                document.save(new File(path));
            }
        } finally {
            fire("printingDone", null);
        }
    }

    // ---- inner workings ----

    private static final class SheetState {
        volatile int current = -1;
    }

    private J2TablePrinter requirePageable() {
        J2TablePrinter tp = pageable;
        if (tp == null) {
            throw new IllegalStateException("Es ist nichts zum Drucken gesetzt (setPageable).");
        }
        return tp;
    }

    private PrintService currentService() {
        return printService != null ? printService : PrintServiceLookup.lookupDefaultPrintService();
    }

    private PageFormat pageFormat() {
        if (pageFormat == null) {
            PrinterJob job = PrinterJob.getPrinterJob();
            PrintService service = currentService();
            if (service != null) {
                try {
                    job.setPrintService(service);
                } catch (PrinterException e) {
                    // keep the job's own default
                }
            }
            pageFormat = job.defaultPage();
        }
        return pageFormat;
    }

    private void updatePageable() {
        J2TablePrinter tp = pageable;
        if (tp != null) {
            tp.setPageFormat(pageFormat());
        }
    }

    private void setMargin(int side, double inches) {
        PageFormat pf = pageFormat();
        double[] m = orientedMargins(pf);
        m[side] = Math.max(0, inches * POINTS_PER_INCH);
        applyOrientedMargins(pf, m);
        updatePageable();
    }

    /** {top, bottom, left, right} in points, as seen on the oriented page. */
    private static double[] orientedMargins(PageFormat pf) {
        double left = pf.getImageableX();
        double top = pf.getImageableY();
        double right = pf.getWidth() - left - pf.getImageableWidth();
        double bottom = pf.getHeight() - top - pf.getImageableHeight();
        return new double[]{top, bottom, left, right};
    }

    /** Sets the imageable area from margins {top, bottom, left, right} of the oriented page. */
    private static void applyOrientedMargins(PageFormat pf, double[] m) {
        double top = m[0];
        double bottom = m[1];
        double left = m[2];
        double right = m[3];
        double pTop;
        double pBottom;
        double pLeft;
        double pRight;
        switch (pf.getOrientation()) {
            case PageFormat.LANDSCAPE: // origin at the paper's bottom left, x running up the paper
                pLeft = top;
                pRight = bottom;
                pTop = right;
                pBottom = left;
                break;
            case PageFormat.REVERSE_LANDSCAPE: // origin at the paper's top right, x running down the paper
                pLeft = bottom;
                pRight = top;
                pTop = left;
                pBottom = right;
                break;
            default:
                pLeft = left;
                pRight = right;
                pTop = top;
                pBottom = bottom;
                break;
        }
        Paper paper = pf.getPaper();
        double w = paper.getWidth();
        double h = paper.getHeight();
        paper.setImageableArea(pLeft, pTop, Math.max(1, w - pLeft - pRight), Math.max(1, h - pTop - pBottom));
        pf.setPaper(paper);
    }

    /** Hands an event to the handlers on the Swing event thread. */
    private void fire(String property, Integer page) {
        final PropertyChangeEvent event = new PropertyChangeEvent(this, property, null, page);
        Runnable delivery = () -> {
            for (PropertyChangeListener l : listeners.getPropertyChangeListeners()) {
                l.propertyChange(event);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            delivery.run();
        } else {
            SwingUtilities.invokeLater(delivery);
        }
    }

    /** Runs {@code work} on the Swing event thread and waits for it. */
    private <T> T onSwingThread(Callable<T> work) throws PrinterException {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return work.call();
            } catch (PrinterException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw printerException(e);
            }
        }
        final Object[] result = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = work.call();
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new WrappedException(e);
                }
            });
        } catch (InterruptedException e) {
            cancelRequested = true;
            Thread.currentThread().interrupt();
            throw new PrinterAbortException("Der Druck wurde unterbrochen.");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof WrappedException) {
                cause = cause.getCause();
            }
            if (cause instanceof PrinterException) {
                throw (PrinterException) cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw printerException(cause);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static PrinterException printerException(Throwable cause) {
        PrinterException pe = new PrinterException(String.valueOf(cause));
        pe.initCause(cause);
        return pe;
    }

    private static final class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        WrappedException(Exception cause) {
            super(cause);
        }
    }
}
