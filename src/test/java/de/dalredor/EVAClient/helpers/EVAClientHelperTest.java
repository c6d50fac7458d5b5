/*
 * Exercises static EVAClientHelper entry points against files written into a JUnit temp directory:
 * showing a PDF in a viewer frame, turning receipt XML into HTML, launching the DUV converter,
 * reading a mail attachment and writing a temporary file. Calls that open windows run on the event
 * dispatch thread through onEDT, and whenShown disposes the dialogs those calls put up. The DUV
 * test reads the log at the path returned by standInPrograms to see which command line the helper
 * launched.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.logging.Logger;

import javax.swing.JDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.TestSupport;

class EVAClientHelperTest {

    private static final Logger LOGGER = Logger.getAnonymousLogger();

    @TempDir
    Path dir;

    @Test
    void pdfShowsInTheInternalViewer() throws Exception {
        File pdf = dir.resolve("befund.pdf").toFile();
        // Builds a one-page empty PDF with PDFBox; try-with-resources closes the document before
        // it is shown.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        // showFile returns true when the viewer opened; the frame is then found by the title
        // passed in.
        assertTrue(onEDT(() -> EVAClientHelper.showFile(pdf.getPath(), "Befund", LOGGER)));
        Frame viewer = onEDT(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing() && "Befund".equals(frame.getTitle())) {
                    return frame;
                }
            }
            return null;
        });
        assertNotNull(viewer);
        onEDT(() -> {
            viewer.dispose();
            return null;
        });
        // A missing file yields false.
        assertFalse(EVAClientHelper.showFile(dir.resolve("fehlt.pdf").toString(), "Befund", LOGGER));
    }

    @Test
    void receiptsBecomeHtmlWithTheirStylesheet() throws Exception {
        // Null in the second column selects showKVCQuittung, and a value selects showKimQuittung
        // with that code; the expected title depends on the file name and the code.
        String[][] cases = { // Datei, KIM-Dienst (null: KV-Connect), Titel der Seite
                { "abdquittung_1.xml", null, "KV-Connect-Quittung (Arztbrief)" },
                { "quittung_2.xml", null, "KV-Connect-Quittung (eDMP)" },
                { "kim_3.xml", "9", "KIM-Protokoll" },
                { "kim_4.xml", "5", "KIM-Quittung (eHKS)" },
                { "kim_5.xml", "1", "KIM-Quittung (eDMP)" } };
        for (String[] c : cases) {
            File xml = dir.resolve(c[0]).toFile();
            // Every case gets the same minimal XML, so only the title differs; the HTML renders an
            // element in bold with its attributes and text, here ergebnis status=OK: angenommen.
            Files.writeString(xml.toPath(), "<quittung><ergebnis status=\"OK\">angenommen</ergebnis></quittung>");
            // Without desktop support a ShowURLDialog is shown, and whenShown disposes it when it
            // appears.
            if (!Desktop.isDesktopSupported()) {
                whenShown(ShowURLDialog.class, JDialog::dispose);
            }
            onEDT(() -> c[1] == null ? EVAClientHelper.showKVCQuittung(xml, "Quittung", null, LOGGER)
                    : EVAClientHelper.showKimQuittung(c[1], xml, "Quittung", null, LOGGER));
            // The HTML is written next to the XML, with .xml replaced by .html.
            String html = Files.readString(dir.resolve(c[0].replace(".xml", ".html")));
            assertTrue(html.contains("<title>" + c[2] + "</title>") && html.contains("<b>ergebnis</b> status=OK: angenommen"), html);
        }
    }

    @Test
    void duvFileGoesToTheConverter() throws Exception {
        Path log = TestSupport.standInPrograms();
        Files.deleteIfExists(log);
        File xml = dir.resolve("duv.xml").toFile();
        Files.writeString(xml.toPath(), "<duv/>");
        assertTrue(EVAClientHelper.showDUVFile(xml, "2", "19", LOGGER));
        waitFor("Konverter gestartet", () -> Files.exists(log));
        // The file path and the two values passed in follow the main class; with 19 the classpath
        // holds the v5.0.0 library.
        assertTrue(Files.readString(log).endsWith("\t-Dfile.encoding=ISO-8859-1 -cp Duv2Pdf.jar:evaclient_lib/daleuv2pdf_lib_v5.0.0.jar:evaclient.jar"
                + " de.dalredor.EVAClient.helpers.Duv2Pdf " + xml.getAbsolutePath() + " 2 19\n"));

        // ohne Version: aus der Datei gelesen
        Files.delete(log);
        // With an empty version the value comes from unh_2, here UVT:22, which selects the v6.0.0
        // library.
        Files.writeString(xml.toPath(), "<duv><unh><unh_2>UVT:22</unh_2></unh></duv>");
        assertTrue(EVAClientHelper.showDUVFile(xml, "2", "", LOGGER));
        waitFor("Konverter gestartet", () -> Files.exists(log));
        assertTrue(Files.readString(log).contains("daleuv2pdf_lib_v6.0.0.jar"));

        // veraltete Version: Meldung, kein Aufruf
        Files.delete(log);
        // With 1 and 15 a dialog appears, which whenShown disposes, and showDUVFile returns false;
        // no process starts, so the log stays absent.
        whenShown(JDialog.class, JDialog::dispose);
        assertFalse(onEDT(() -> EVAClientHelper.showDUVFile(xml, "1", "15", LOGGER)));
        assertFalse(Files.exists(log));
    }

    @Test
    void mailAttachmentGoesIntoATemporaryFile() throws Exception {
        byte[] data = "Befund für Müller".getBytes(StandardCharsets.UTF_8);
        Path mail = dir.resolve("mail.eml");
        // A two-part MIME mail whose attachment name is a UTF-8 Q-encoded word; the lookup name
        // below uses lower case and a space where the encoding has an underscore, and it still
        // matches.
        Files.writeString(mail, "Subject: Befund\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"G\"\r\n\r\n"
                + "--G\r\nContent-Type: text/plain\r\n\r\nHallo\r\n"
                + "--G\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"=?UTF-8?Q?Befund_M=C3=BCller.txt?=\"\r\n\r\n"
                + Base64.getEncoder().encodeToString(data) + "\r\n--G--\r\n");
        byte[] attachment = EVAClientHelper.getAttachmentDataFormMail(mail.toString(), "befund müller.txt", LOGGER);
        assertArrayEquals(data, attachment);
        // An attachment name that is not in the mail gives null.
        assertNull(EVAClientHelper.getAttachmentDataFormMail(mail.toString(), "anderer.txt", LOGGER));

        File file = EVAClientHelper.createTemporaryFile("Befund.txt", attachment);
        // The file lies in a subdirectory of tmp in the working directory.
        assertEquals(new File("tmp").getAbsoluteFile(), file.getAbsoluteFile().getParentFile().getParentFile());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // An empty byte array is rejected with an IOException.
        assertThrows(IOException.class, () -> EVAClientHelper.createTemporaryFile("leer.txt", new byte[0]));
    }
}
