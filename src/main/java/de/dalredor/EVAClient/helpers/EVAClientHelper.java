/*
 * Static helpers that display documents and pull data out of files for the client. Files and URLs
 * go either to the desktop's registered handlers through java.awt.Desktop or, for PDFs, to an
 * in-process ICEpdf viewer frame. showFile sends mail, web and ftp URLs to Desktop and passes
 * everything else to showPDFFile, which falls back to showPDFInInternalViewer when the OS cannot,
 * or should not, open the file. XML receipts are turned into HTML by an XSLT stylesheet from the
 * classpath, read through the SAX source from createReceiptSource, and the HTML is then opened.
 * showDUVFile starts a separate JVM that converts a DUV XML file to PDF; the other helpers write
 * bytes to a temp subdirectory or extract a named attachment from a stored MIME mail.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewController;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Has no fields and every method is static and independent; the only shared things are the
 * relative tmp directory used by createTemporaryFile and showDUVFile, and stylesheets read from
 * the classpath root.
 */
public class EVAClientHelper {
    /**
     * Builds the XML input for both receipt transformations: a namespace-aware SAX reader with
     * external general entities, external parameter entities and external DTD loading switched
     * off. A parser setup failure is rewrapped as TransformerConfigurationException, so callers
     * only have to catch transformer exceptions.
     */
    private static Source createReceiptSource(final File xmlFile) throws TransformerConfigurationException {
        try {
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            // keine externen Entitäten/DTDs nachladen
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to the Apache parser; a SAX parser that does not
            // recognize it throws SAXNotRecognizedException, which is rewrapped below and makes
            // the whole transformation fail.
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            final XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // The file URI is the system id, so relative references inside the document resolve
            // against the file's own directory.
            return new SAXSource(reader, new InputSource(xmlFile.toURI().toString()));
        } catch (final ParserConfigurationException | SAXException e) {
            throw new TransformerConfigurationException(e);
        }
    }
    /**
     * Anzeige der PDF-Datei mit dem internen ICEpdf-Viewer
     *
     * @param pdfFile Datei
     */
    public static void showPDFInInternalViewer(final File pdfFile, final String frameTitle) {

        // build a component controller
        final SwingController controller = new SwingController();

        // Build a SwingViewFactory configured with the controller
        final SwingViewBuilder factory = new SwingViewBuilder(controller);

        // Use the factory to build a JPanel that is pre-configured
        final JPanel viewerComponentPanel = factory.buildViewerPanel();

        // annotation callback
        controller.getDocumentViewController().setAnnotationCallback(
                new MyAnnotationCallback(controller.getDocumentViewController()));
        // A new frame is built on every call; DISPOSE_ON_CLOSE closes only this viewer window and
        // does not end the application.
        final JFrame applicationFrame = new JFrame();
        if (frameTitle != null) {
            applicationFrame.setTitle(frameTitle);
        }
        applicationFrame
                .setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        applicationFrame.getContentPane().add(viewerComponentPanel);
        // open a pdf document
        controller.openDocument(pdfFile.getAbsolutePath());
        controller.setPageFitMode(DocumentViewController.PAGE_FIT_WINDOW_WIDTH, true);

        // show the component
        applicationFrame.addWindowListener(controller);
        // The controller is registered as a window listener before the frame is shown, so it is
        // notified when the frame closes. pack sizes the frame to the panel's preferred size, and
        // MAXIMIZED_VERT then stretches only the height and keeps the packed width.
        applicationFrame.pack();
        applicationFrame.setExtendedState(JFrame.MAXIMIZED_VERT);
        applicationFrame.setVisible(true);

    }

    /**
     * Writes fileData to tmp/~n/fileName relative to the working directory, where n is the hash
     * code of a new Object, and returns that file. A null name or null or empty data is rejected
     * with IOException before any directory is created.
     */
    public static File createTemporaryFile(final String fileName, final byte[] fileData) throws IOException {
        if (fileName == null) {
            throw new IOException("Dateiname ist null");
        }
        if ((fileData == null) || (fileData.length < 1)) {
            throw new IOException("Keine Daten vorhanden");
        }
        BufferedOutputStream bos = null;
        try {
            // The parent tmp directory is created first because mkdir creates only one level; a
            // failure at either level is reported as IOException.
            File tempDir = new File("tmp");
            if (!tempDir.exists()) {
                if (!tempDir.mkdir()) {
                    throw new IOException("Das Verzeichnis " + tempDir.getAbsolutePath() + " konnte nicht erstellt werden");
                }
            }
            // Example: a hash code of 4711 gives tmp/~4711. If that directory already exists it is
            // reused, and a file of the same name inside it is overwritten.
            tempDir = new File("tmp", "~" + new Object().hashCode());             // tmp/~4711
            if (!tempDir.exists()) {
                if (!tempDir.mkdir()) {
                    throw new IOException("Das Verzeichnis " + tempDir.getAbsolutePath() + " konnte nicht erstellt werden");
                }
            }
            final File tempFile = new File(tempDir, fileName);        // tmp/~4711/dateiname.ext
            // deleteOnExit deletes in reverse order of registration, so the file registered second
            // is removed before its directory, and the directory is then empty when its own
            // deletion runs.
            tempDir.deleteOnExit();
            tempFile.deleteOnExit();
            bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            bos.write(fileData);
            bos.flush();
            return tempFile;
        } finally {
            // Closing in finally releases the file handle even when write fails; a close error is
            // swallowed so it cannot hide the write's exception or replace the returned file.
            if (bos != null) {
                try {
                    bos.close();
                } catch (final IOException ignore) {
                }
            }
        }
    }

    /**
     * Anzeige der Datei/URL mit Mitteln des Betriebssystems (neuer Prozess)
     *
     * @param fileOrURL zu zeigende Datei oder URL oder Email-Adresse
     * @param frameTitle Titel des Fensters
     * @param logger Instanz für Logausgaben
     * @return true, wenn Erfolg gemeldet wurde (aber nicht sicher, dass was nun irgendwo angezeigt wird)
     */
    public static boolean showFile(final String fileOrURL, final String frameTitle, final Logger logger) {
        boolean result = false;
        // fileOrURL must not be null; surrounding whitespace is trimmed before the scheme is
        // checked.
        String fileOrUrl2 = fileOrURL.trim();
        // Only the mailto prefix is compared case-insensitively; http, https and ftp must be lower
        // case to count as URLs, and any other string is treated as a file path.
        if (fileOrUrl2.toLowerCase().startsWith("mailto:")
                || fileOrUrl2.startsWith("http:")
                || fileOrUrl2.startsWith("https:")
                || fileOrUrl2.startsWith("ftp:")) {
            if (Desktop.isDesktopSupported()) {
                try {
                    if (fileOrUrl2.toLowerCase().startsWith("mailto:")) {
                        // Every comma becomes an encoded comma followed by an encoded space, so
                        // mailto:a@x,b@y becomes mailto:a@x%2C%20b@y before it is parsed as a URI.
                        fileOrUrl2 = fileOrUrl2.replace(",", "%2C%20");
                        Desktop.getDesktop().mail(new URI(fileOrUrl2));
                        result = true;
                    } else {
                        Desktop.getDesktop().browse(new URI(fileOrUrl2));
                        result = true;
                    }
                } catch (final IOException | URISyntaxException | UnsupportedOperationException e) {
                    logger.log(Level.WARNING, "Fehler bei URL-Anzeige", e);
                }
            } else {
                // The new Exception adds the current stack trace to the log entry; result stays
                // false.
                logger.log(Level.WARNING, "Kein Java-Desktop-Support.", new Exception());
            }
        } else {
            // Every non-URL string goes to showPDFFile as a file path, whatever its extension.
            final File pdfFile = new File(fileOrUrl2);
            result = showPDFFile(pdfFile, frameTitle, logger);
        }
        return result;
    }

    /**
     * Anzeige der PDF-Datei mit Mitteln des Betriebssystems (neuer Prozess) oder mit interner PDF-Anzeige.
     *
     * @param pdfFile PDF-Datei
     * @param frameTitle Titel des Fensters
     * @param logger Instanz für Logausgaben
     * @return true, wenn Erfolg gemeldet wurde (aber nicht sicher, dass was nun irgendwo angezeigt wird)
     */
    public static boolean showPDFFile(final File pdfFile, final String frameTitle, final Logger logger) {
        logger.log(Level.FINE, "Anzeige von " + pdfFile.getAbsolutePath());
        // A missing file ends here with false before any viewer is tried.
        if (!pdfFile.exists()) {
            logger.log(Level.WARNING, pdfFile.getAbsolutePath() + " existiert nicht!");
            return false;
        }
        if (Desktop.isDesktopSupported()) {
            boolean doOpen = true;
            // On Linux, names ending in .pdf skip the desktop handler and go straight to the
            // internal viewer; on other systems, or for other extensions, Desktop.open is tried
            // first.
            if (pdfFile.getName().toLowerCase().endsWith(".pdf")
                    && System.getProperty("os.name").toLowerCase().contains("linux")) {
                doOpen = false;
                logger.log(Level.FINE, "PDF wird nicht mit dem Betriebssystem geöffnet, stattdessen wird der ICEpdf-Viewer benutzt");
            }
            if (doOpen) {
                try {
                    // Success returns at once; if open throws, the error is logged and control
                    // falls through to the internal-viewer attempt below.
                    Desktop.getDesktop().open(pdfFile);
                    return true;
                } catch (final IllegalArgumentException | IOException | UnsupportedOperationException e1) {
                    logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e1);
                }
            }
        } else {
            logger.log(Level.FINE, "Kein Java-Desktop-Support vorhanden");
        }
        // Versuch, es mit internem Reader zu öffnen
        if (pdfFile.getName().toLowerCase().endsWith(".pdf")) {
            showPDFInInternalViewer(pdfFile, frameTitle);
            return true;
        }
        return false;
    }

    /**
     * Erzeugung von PDF aus Dalé-UV-Datei und Anzeige mit Mitteln des Betriebssystems (neuer Prozess)
     *
     * @param xmlFile Dalé-UV-Datei
     * @param typ Dalé-UV-Typ: 2=GKV-PDF, 3=WBA-PDF, alles andere = normales PDF
     * @param nUVridAsString Dalé-UV-Version
     * @param logger Instanz für Logausgaben
     * @return true, wenn Erfolg gemeldet wurde (aber nicht sicher, dass was nun irgendwo angezeigt wird)
     */
    public static boolean showDUVFile(final File xmlFile, final String typ, final String nUVridAsString, final Logger logger) {
        logger.log(Level.FINE, "Anzeige von " + xmlFile.getAbsolutePath());
        if (!xmlFile.exists()) {
            logger.log(Level.WARNING, "Die Datei " + xmlFile.getAbsolutePath() + " existiert nicht");
            return false;
        }
        // nUVridAsString must not be null; a blank value starts detection of the version from the
        // file itself.
        String nN_UVrid = nUVridAsString.trim();
        if (nN_UVrid.isEmpty()) {
            try {
                final SAXReader saxReader = new SAXReader();
                // keine externen Entitäten/DTDs nachladen
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                final Document document = saxReader.read(xmlFile);
                // The version is the second colon-separated field of the first unh_2 element below
                // an unh element; a value such as X:19:Y yields 19, and a value without a colon
                // leaves the version empty.
                final String unh2 = document.valueOf("//unh//unh_2");
                final String[] unh2Parts = unh2.split(":");
                if (unh2Parts.length > 1) {
                    nN_UVrid = unh2Parts[1];
                }
            } catch (final DocumentException | SAXException e) {
                logger.log(Level.WARNING, "Die Datei " + xmlFile.getAbsolutePath() + " konnte nicht als XML-Dokument eingelesen werden", e);
            }
            // Unreadable XML or a missing field falls back to version 19.
            if (nN_UVrid.isEmpty()) {
                nN_UVrid = "19";
            }
        }

        // Only 22, 19 and 17 are accepted; any other value, including one passed in explicitly,
        // shows an error dialog and returns false without starting a process.
        if (!nN_UVrid.equals("22")
                && !nN_UVrid.equals("19")
                && !nN_UVrid.equals("17")) {
            JOptionPane.showMessageDialog(null,
                    "Fehler beim Erzeugen der DALE-UV-PDF-Datei:\n"
                    + "Die veraltete DALE-UV-Version " + nN_UVrid + " wird nicht mehr unterstützt.",
                    "EVA Arbeitsplatz V2",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        final LinkedList<String> parameters = new LinkedList<>();
        // The converter runs on a bundled JRE below the working directory; on Windows the javaw
        // launcher is used, which starts without a console window.
        final String pathToJava
                = "jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator + "java"
                + (System.getProperty("os.name").toLowerCase().contains("windows") ? "w" : "");
        final String pathSeparator = System.getProperty("path.separator");
        final String version;
        // Chooses the converter library jar by version: 22 maps to 6.0.0, 19 to 5.0.0 and 17 to
        // 4.0.0, so version 19 puts evaclient_lib/daleuv2pdf_lib_v5.0.0.jar on the classpath.
        switch (nN_UVrid) {
            case "22":
                version = "6.0.0";
                break;
            case "19":
                version = "5.0.0";
                break;
            case "17":
                version = "4.0.0";
                break;
            default:
                version = "3.1.1";
                break;
        }

        // Command line order: launcher, ISO-8859-1 default encoding, classpath, main class, then
        // the program arguments absolute XML path, typ and resolved version.
        parameters.add(pathToJava);
        parameters.add("-Dfile.encoding=ISO-8859-1");
        parameters.add("-cp");
        parameters.add("Duv2Pdf.jar"
                + pathSeparator + "evaclient_lib/daleuv2pdf_lib_v" + version + ".jar"
                + pathSeparator + "evaclient.jar");
        parameters.add("de.dalredor.EVAClient.helpers.Duv2Pdf");
        parameters.add(xmlFile.getAbsolutePath());
        parameters.add(typ);
        parameters.add(nN_UVrid);
        final ProcessBuilder pb = new ProcessBuilder(parameters.toArray(new String[0]));
        // The child runs in this process's working directory, so the relative jre, jar and tmp
        // paths resolve the same way for both.
        pb.directory(new File(System.getProperty("user.dir")));
        final File tmpDir = new File("tmp");
        final File pdfFile;
        // typ must not be null, because switching on a null string throws. The PDF name is derived
        // only to register it for deletion at exit: a.xml gives tmp/a_GKV.pdf for typ 2,
        // tmp/a_WBA.pdf for typ 3 and tmp/a.pdf otherwise.
        switch (typ) {
            case "2":
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", "_GKV.pdf"));
                break;
            case "3":
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", "_WBA.pdf"));
                break;
            default:
                pdfFile = new File(tmpDir + File.separator + xmlFile.getName().replace(".xml", ".pdf"));
                break;
        }
        pdfFile.deleteOnExit();
        // The arguments are joined with spaces only for the log line; arguments that contain
        // spaces are not quoted there.
        final StringBuilder paramString = new StringBuilder();
        for (final String param : parameters) {
            paramString.append(param).append(" ");
        }
        logger.log(Level.INFO, "Starte " + paramString);
        try {
            // true means only that the process was launched; the method neither waits for it nor
            // reads its output, so conversion errors are not seen here.
            pb.start();
            return true;
        } catch (final IOException ex) {
            logger.log(Level.WARNING, "Fehler beim Anzeigen der DUV-PDF-Datei", ex);
            JOptionPane.showMessageDialog(null, "Fehler beim Anzeigen der DUV-PDF-Datei",
                    "EVA Arbeitsplatz V2",
                    JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Anzeige der KV-Quittungs-Datei (XML) mit Mitteln des Betriebssystems (neuer Prozess).
     * Es erfolgt eine Umwandlung der XML-Datei in ein HTML-Dokument.
     * KV-Connect-XSL-Datei wird aus dem JAR geladen.
     *
     * @param kbvDatei Quittungsdatei
     * @param frameTitle Titel des Fensters
     * @param parent übergeordnete Komponente
     * @param logger Instanz für Logausgaben
     * @return true, wenn Erfolg gemeldet wurde
     */
    public static boolean showKVCQuittung(final File kbvDatei, final String frameTitle, final Component parent, final Logger logger) {
        InputStream is = null;
        final String xslResource;
        // Names containing abdquittung in any case get the first stylesheet and all others get the
        // second; both are loaded from the classpath root.
        if (kbvDatei.getName().toLowerCase().contains("abdquittung")) {
            xslResource = "/kv-connect.abd.quittung.v1.000.xsl";
        } else {
            xslResource = "/kv-connect.edmp.quittung.v1.002.xsl";
        }
        try {
            is = EVAClientHelper.class.getResourceAsStream(xslResource);
            // A missing stylesheet resource is logged and yields false.
            if (is == null) {
                logger.log(Level.WARNING, "Die Quelldatei " + xslResource + " konnte nicht geöffnet werden");
                return false;
            }
            final StreamSource xslStream = new StreamSource(is);
            final Source xmlStream = createReceiptSource(kbvDatei);
            // The HTML goes next to the XML, with .xml replaced in the name; for example q.xml
            // becomes q.html in the same directory, and an existing file of that name is
            // overwritten.
            final File htmlFile = new File(kbvDatei.getParent() + File.separator + kbvDatei.getName().replace(".xml", ".html"));
            final StreamResult htmlStream = new StreamResult(htmlFile);
            final TransformerFactory factory = TransformerFactory.newInstance();
            final Transformer transformer = factory.newTransformer(xslStream);
            // transform runs synchronously, so the HTML is complete before the existence check and
            // before it is opened.
            transformer.transform(xmlStream, htmlStream);
            if (!htmlFile.exists()) {
                logger.log(Level.WARNING, "Die Datei " + htmlFile.getAbsolutePath() + " existiert nicht");
                return false;
            }
            // The HTML is deleted only at JVM exit, so it stays readable for the viewer opened
            // below.
            htmlFile.deleteOnExit();
            // Without Desktop support, a ShowURLDialog is created for the file URL instead of
            // starting an external program.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(htmlFile);
            } else {
                new ShowURLDialog(parent, logger, frameTitle, htmlFile.toURI().toURL(), "EVA", null);
            }
            return true;
        } catch (final TransformerConfigurationException e) {
            logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e);
        } catch (final TransformerException | IOException | UnsupportedOperationException e) {
            logger.log(Level.WARNING, "Fehler bei Datei-Anzeige", e);
        } finally {
            // The stylesheet stream is closed on every path, including the early returns and the
            // exception paths.
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException ignore) {
                }
            }
        }
        return false;
    }

    /**
     * Anzeige der K.I.M.-Quittungs-Datei (XML) mit Mitteln des Betriebssystems (neuer Prozess).
     * Es erfolgt eine Umwandlung der XML-Datei in ein HTML-Dokument.
     * K.I.M.-XSL-Datei wird aus dem JAR geladen.
     *
     * @param serviceId KIM-Service
     * @param xmlFile Quittungsdatei
     * @param frameTitle Titel des Fensters
     * @param parent übergeordnete Komponente
     * @param logger Instanz für Logausgaben
     * @return true, wenn Erfolg gemeldet wurde
     */
    public static boolean showKimQuittung(final String serviceId, final File xmlFile, final String frameTitle, final Component parent, final Logger logger) {
        final String xslResource;
        // serviceId must not be null; services 9 and 5 have their own stylesheets and every other
        // id uses the default stylesheet.
        switch (serviceId) {
            case "9":
                xslResource = "/protocol.xsl";
                break;
            case "5":
                xslResource = "/ehks-quittung-stylesheet_V1.0.1.xsl";
                break;
            default:
                xslResource = "/edmp-quittung-stylesheet_V1.0.1.xsl";
                break;
        }
        // try-with-resources closes the stylesheet stream on every path; a null stream is allowed
        // and is not closed.
        try (InputStream is = EVAClientHelper.class.getResourceAsStream(xslResource)) {
            if (is == null) {
                logger.log(Level.WARNING, "Die Stylesheetdatei " + xslResource + " konnte nicht geöffnet werden");
                return false;
            }
            final StreamSource xslStream = new StreamSource(is);
            final Source xmlStream = createReceiptSource(xmlFile);
            // Same naming rule as for the other receipts: the .html file replaces the .xml name in
            // the XML file's directory.
            final File htmlFile = new File(xmlFile.getParent() + File.separator + xmlFile.getName().replace(".xml", ".html"));
            final StreamResult htmlStream = new StreamResult(htmlFile);
            final TransformerFactory factory = TransformerFactory.newInstance();
            final Transformer transformer = factory.newTransformer(xslStream);
            transformer.transform(xmlStream, htmlStream);
            if (!htmlFile.exists()) {
                logger.log(Level.WARNING, "Die Datei " + htmlFile.getAbsolutePath() + " existiert nicht");
                return false;
            }
            htmlFile.deleteOnExit();
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(htmlFile);
            } else {
                new ShowURLDialog(parent, logger, frameTitle, htmlFile.toURI().toURL(), "EVA", null);
            }
            return true;
        } catch (final TransformerException | IOException | UnsupportedOperationException e) {
            logger.log(Level.WARNING, "Fehler bei Anzeige der Quittungsdatei", e);
        }
        return false;
    }

    /**
     * Datei aus einem Mailanhang laden
     *
     * @param mailFile Email-Datei im Dateisystem
     * @param attachmentName Zu suchender Dateiname des Anhangs in der Email
     * @param logger Instanz für Logausgaben
     * @return Inhalt der Anhangsdatei
     */
    public static byte[] getAttachmentDataFormMail(final String mailFile, final String attachmentName, final Logger logger) {
        // Parses the whole file as one MIME message in a session with empty properties, then scans
        // only the top-level parts of a multipart body; nested multiparts are not searched.
        try (FileInputStream fis = new FileInputStream(mailFile)) {
            final Properties props = new Properties();
            final Session mailSession = Session.getInstance(props);
            final MimeMessage mimeMessage = new MimeMessage(mailSession, fis);
            if (mimeMessage.getContent() instanceof MimeMultipart multiPart) {
                for (int i = 0; i < multiPart.getCount(); i++) {
                    final BodyPart bodyPart = multiPart.getBodyPart(i);
                    // Parts without a file name are skipped.
                    String fileName = bodyPart.getFileName();
                    if (fileName != null) {
                        try {
                            // Encoded-word names are decoded before the comparison; if decoding
                            // fails, the raw name is compared instead.
                            fileName = MimeUtility.decodeText(fileName);
                        } catch (final UnsupportedEncodingException e) {
                            logger.log(Level.WARNING, "Fehler beim Mailanhang " + mailFile + " - " + attachmentName, e);
                        }
                        // The first part whose name matches attachmentName ignoring case wins;
                        // later parts with the same name are never read.
                        if (fileName.equalsIgnoreCase(attachmentName)) {
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream(bodyPart.getSize());
                            // The data handler writes the decoded part content, so the returned
                            // bytes are the attachment itself and not its transfer encoding.
                            bodyPart.getDataHandler().writeTo(baos);
                            return baos.toByteArray();
                        }
                    }
                }
            }
        } catch (final MessagingException | IOException e) {
            logger.log(Level.WARNING, "Fehler beim Mailanhang " + mailFile + " - " + attachmentName, e);
        }
        // null is returned when no part matches, when the body is not multipart, or when reading
        // the mail fails.
        return null;
    }
}
