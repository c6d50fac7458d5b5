/*
 * Checks PrintUtil.getMediaSizes, which lists the paper sizes a print service offers under German
 * display names. Besides the system's default printer, it uses a dynamic proxy printer that
 * answers getSupportedAttributeValues with a fixed media array and returns null for every other
 * call.
 */
package de.dalredor.EVAClient.helpers.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;

import org.junit.jupiter.api.Test;

class PrintUtilTest {

    private static PrintService offering(Media[] media) {
        return (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(), new Class<?>[] { PrintService.class },
                (proxy, method, args) -> method.getName().equals("getSupportedAttributeValues") ? media : null);
    }

    @Test
    void mediaSizesOfAPrinterGetGermanNames() {
        // der Drucker des Systems (CUPS mit "PDF") bietet A4
        assertTrue(PrintUtil.getMediaSizes(PrintServiceLookup.lookupDefaultPrintService()).contains("A4 (ISO/DIN & JIS)"));

        // The tray is not a size and is dropped; the remaining sizes keep the printer's order.
        assertEquals(List.of("A4 (ISO/DIN & JIS)", "Umschlag Nr. 10", "Postkarte (JIS)"), PrintUtil.getMediaSizes(offering(new Media[] {
                MediaSizeName.ISO_A4, MediaTray.MAIN, MediaSizeName.NA_NUMBER_10_ENVELOPE, MediaSizeName.JAPANESE_POSTCARD })));
        // A printer that offers no media array gives an empty list.
        assertEquals(List.of(), PrintUtil.getMediaSizes(offering(null)));
    }
}
