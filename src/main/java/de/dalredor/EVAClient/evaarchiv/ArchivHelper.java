package de.dalredor.EVAClient.evaarchiv;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AsposeLicenseInit;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;
import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;

public class ArchivHelper {

  /**
   * Startet EVA Archiv mit dem angegebenen Befehl oder schickt den Befehl an ein bereits laufendes EVA Archiv.
   * 
   * @param evaClient
   * @param cmd
   *          Befehl, der ausgeführt werden soll
   * @param uci
   *          UCI
   * @param patId
   *          Patienten-ID, "0" ohne Patientenbezug
   * @param docId
   *          Dokument-ID
   * @param ekd
   *          EKD
   */
  public static void startEvaArchiv(final EVAClientInterface evaClient, String cmd, String uci, String patId, String docId, String ekd) {
    final Logger logger = evaClient.getLogger();
    final EVAConnector evaConnector = evaClient.getEVAConnector();

    if (evaConnector == null) {
      logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv, keine Verbindung zur EVA Datenbank");
      return;
    }

    // If there is no active lock, the command goes into evaarchivpat.cmd. If there is one, it goes
    // to the running instance's listener.
    if (!EVAClientLockHelper.existsActiveLock(logger, "evaarchiv-")) {
      // EVA Archiv läuft noch nicht: Befehlsdatei schreiben und EVA Archiv ggf. starten
      try {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
          logger.log(Level.FINE, "Schreibe evaarchivpat.cmd für EVA Archiv, Dokument-ID: " + docId);
          fos = new FileOutputStream("evaarchivpat.cmd");
          // The command file is written as ISO-8859-1. Characters outside that charset cannot be
          // written as they are.
          osw = new OutputStreamWriter(fos, "ISO-8859-1");
          // Format: Befehl^UCI^Patienten-ID^Dokument-ID^EKD^
          String wert = cmd + "^" + uci + "^" + patId + "^" + docId + "^" + ekd + "^";
          osw.write(wert);
          osw.flush();
        } catch (IOException e1) {
          logger.log(Level.FINE, "Fehler beim Zugriff auf die Datei evaarchivpat.cmd", e1);
          // This is rethrown so that nothing is started after a failed command file write. It is
          // logged at WARNING by the outer catch.
          throw e1;
        } finally {
          if (osw != null) {
            try {
              osw.close();
            } catch (IOException e) {
            }
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (IOException e) {
            }
          }
        }

        // EVA Archiv is launched only when AUTO_CALL_APPLICATION is "X". Otherwise only the
        // command file is left behind.
        String autoCallApp = evaConnector.executeCommand("EVA", "W $G(^PRM(\"ARCHIV\",\"MISC\",\"AUTO_CALL_APPLICATION\"))").trim();
        if ("X".equals(autoCallApp)) { // AUTO_CALL_APPLICATION = X
          final JOptionPane pane = new JOptionPane(new Object[] { "EVA Archiv wird gestartet, bitte kurz warten ..." });
          // A single empty panel as the only option leaves the dialog without buttons, so only
          // done() closes it.
          pane.setOptions(new Object[] { new JPanel() });
          pane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
          final JDialog dialog = pane.createDialog(evaClient.getMainFrame(), "EVA Archiv");
          SwingWorker<Integer, Void> sw = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
              String evaArchivParameter = evaConnector.executeCommand(evaClient.getUCI(), "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO()
                  + ",\"ARCHIV\",\"PARAM\"))").trim();

              String javaExe;
              if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                javaExe = "javaw.exe";
              } else {
                javaExe = "java";
              }

              ArrayList<String> parameter = new ArrayList<String>(3);
              // The JRE path, evaarchiv.jar and evaarchivpat.cmd are all relative to the working
              // directory.
              parameter.add("jre" + File.separator + "evaclient" + File.separator + "bin" + File.separator + javaExe);
              parameter.add("-jar");
              parameter.add("evaarchiv.jar");
              for (String arg : evaArchivParameter.split(" ")) {
                parameter.add(arg);
              }
              ProcessBuilder processBuilder = new ProcessBuilder(parameter);

              StringBuilder arguments = new StringBuilder();
              for (String arg : parameter) {
                arguments.append(arg).append(" ");
              }
              logger.log(Level.FINE, "Starte EVA Archiv: " + arguments.toString().trim());

              Process process = processBuilder.start();
              // If the process exits within this second, its exit code is returned. A process
              // still running reports 0.
              Thread.sleep(1000);
              // EVA Archiv läuft weiter, nicht auf sein Ende warten
              return process.isAlive() ? 0 : process.exitValue();
            }

            @Override
            protected void done() {
              Exception ex = null;
              // done() runs only after doInBackground has finished, so this get does not wait. A
              // launch exception arrives as an ExecutionException.
              try {
                get(5, TimeUnit.SECONDS);
              } catch (InterruptedException e) {
                // ignorieren
              } catch (ExecutionException | TimeoutException e) {
                ex = e;
              } finally {
                dialog.setVisible(false);
                dialog.dispose();
                if (ex != null) {
                  String message = "EVA Archiv konnte nicht gestartet werden.";
                  logger.log(Level.WARNING, message, ex);

                  JOptionPane.showMessageDialog(evaClient.getMainFrame(), message, "EVA Archiv", JOptionPane.ERROR_MESSAGE);
                }
              }
            }
          };
          sw.execute();

          // This must follow execute(). The modal dialog blocks here until the worker hides it.
          dialog.setVisible(true); // modal, blockiert bis der SwingWorker den Dialog schließt
        }
      } catch (RemoteException e1) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e1);
      } catch (MumpsExecuteException | IOException e1) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e1);
      }
    } else {
      // Befehl für EVA Archiv schicken
      try {
        if (Objects.equals(cmd, "ARCHIV") && Objects.equals(patId, "0")) {
          // Archiving without a patient only brings the running instance to the front. The other
          // fields stay empty but keep the five-field layout, such as "ARCHIV_TO_FRONT^^^^E1^" for
          // EKD "E1".
          cmd = "ARCHIV_TO_FRONT" + "^" + "^" + "^" + "^" + ekd + "^";
        } else {
          cmd = cmd + "^" + uci + "^" + patId + "^" + docId + "^" + ekd + "^";
        }
        // The pattern addresses every EVA Archiv listener registered for this client's EIO.
        String listener = "EVAArchiv-" + evaClient.getEIO() + ".*";
        logger.log(Level.FINE, "Sende Befehl '" + cmd + "' an " + listener);
        evaConnector.sendCommandToListener(listener, cmd);
      } catch (RemoteException e1) {
        logger.log(Level.WARNING, "Fehler beim Aufruf von EVA Archiv", e1);
      }
    }
    // This runs on both paths, including after a failed start. The frame is moved back on the
    // event dispatch thread.
    if (System.getProperty("os.name").toLowerCase().contains("linux")) {
      // Unter Linux den EVA Client in den Hintergrund legen
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          evaClient.getMainFrame().toBack();
        }
      });
    }
  }

  /**
   * Legt ein ZIP Archiv mit den übergebenen Dateien an.
   * 
   * @param importFiles
   *          die Dateien, aus denen das ZIP zusammengestellt wird
   * @param pathToEvaextToArchiv
   *          Basispfad, unter dem das Archiv in ARCHIV/TMP angelegt wird
   * @param eio
   *          Gerätenummer
   * @param logger
   *          Meldungen der beim Verarbeiten ausgelösten Ausnahmen landen beim Logger
   * @return die ZIP Archivdatei oder <code>null</code>, falls kein freier Dateiname gefunden wurde oder das Archiv nicht
   *         vollständig geschrieben werden konnte
   */
  static File makeArchiveFile(List<File> importFiles, String pathToEvaextToArchiv, String eio, Logger logger) {
    // This is declared outside the loop so that finally can close the file left open when a read
    // or write throws. Closing an already closed RandomAccessFile again has no effect.
    RandomAccessFile raf = null;
    FileOutputStream fos = null;
    ZipOutputStream zos = null;
    boolean written = false;
    File archiveFile = getArchiveFile(pathToEvaextToArchiv + "/ARCHIV/TMP/" + eio + "_");
    if (archiveFile == null) {
      logger.log(Level.SEVERE, "Die Archivdatei konnte nicht erstellt werden, Verzeichnis: {0}", pathToEvaextToArchiv + "/ARCHIV/TMP/");
      return null;
    }

    try {
      fos = new FileOutputStream(archiveFile);
      zos = new ZipOutputStream(fos);
      int entryId = 0; // durchlaufende Nummer pro Datei innerhalb eines ZIP Archivs
      byte[] buffer = new byte[8192];
      for (File file : importFiles) {
        // Quelldatei öffnen
        raf = new RandomAccessFile(file, "r");
        // nächsten Eintrag hinzufügen
        entryId++;
        // Entries are numbered by list order with the upper-cased extension, such as "1.PDF" and
        // "2.TIF". Original names are not kept, and a file without an extension becomes "3.".
        ZipEntry ze = new ZipEntry(entryId + "." + FilenameUtils.getExtension(file.getName()).toUpperCase());
        zos.putNextEntry(ze);
        // Quelldatei in Archiv schreiben
        int len;
        while ((len = raf.read(buffer)) != -1) {
          zos.write(buffer, 0, len);
        }
        // Quelldatei- und Zielstream trennen
        zos.closeEntry();
        try {
          raf.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
        }
      }
      written = true;
    } catch (IOException e) {
      logger.warning(e.getLocalizedMessage());
    } finally {
      if (zos != null) {
        try {
          // Zielstream schliessen
          zos.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
          // Closing the ZipOutputStream writes the central directory. Without it the archive
          // cannot be read, so it counts as not written.
          written = false;
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
        }
      }
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
          logger.warning(e.getLocalizedMessage());
        }
      }
    }
    // The caller gets either a complete archive or null, never a partial file left in ARCHIV/TMP.
    if (!written) {
      // ein unvollständiges Archiv nicht liefern
      archiveFile.delete();
      return null;
    }
    return archiveFile;
  }

  /**
   * Liefert einen neuen File aus dem übergebenen Präfix, der aktuellen Zeit in Millisekunden (bei jedem weiteren Versuch
   * um eins mehr) und der Dateiendung <code>.zip</code> zurück.
   * 
   * @param filePrefix
   *          der Pfad/Namensanfang der temporären Archivdatei
   * @return <code>null</code>, wenn nach 10 Versuchen kein freier Dateiname gefunden wurde
   */
  static File getArchiveFile(String filePrefix) {
    int attempts = 0;
    File archiveFile;
    do {
      archiveFile = new File(filePrefix + (System.currentTimeMillis() + attempts) + ".zip");
    } while (++attempts < 10 && archiveFile.exists());
    // The loop also ends after ten tries while the last name is still taken, so that case is
    // checked here and yields null.
    if (archiveFile.exists()) {
      archiveFile = null;
    }
    return archiveFile;
  }

  /**
   * Ermittelt die Seitenzahl der übergebenen Datei.
   * 
   * @param fileName
   *          der Pfad der zu untersuchenden Datei
   * @param swingWorker
   *          übergeben, um das Abbruchflag abfragen zu können; darf <code>null</code> sein
   * @param logger
   *          Meldungen der beim Verarbeiten ausgelösten Ausnahmen landen beim Logger
   * @return 0, falls es sich nicht um ein unterstütztes Dateiformat handelt; bei Fehlern die bis dahin gezählten Seiten
   * @throws Exception
   */
  static int getNumPages(String fileName, SwingWorker swingWorker, Logger logger) throws Exception {
    BufferedInputStream bis = null;
    ImageInputStream iis = null;
    ImageReader imageReader = null;
    Document pdfDocument = null;
    int numPages = 0;
    try {
      String fileExtension = FilenameUtils.getExtension(fileName).toUpperCase();
      bis = new BufferedInputStream(new FileInputStream(fileName));

      // Extensions are matched as substrings, so "DOCX" goes to Aspose and "HTML" counts as HTM.
      // Anything unmatched is tried with ImageIO.
      if (fileExtension.contains("PDF")) {
        pdfDocument = new Document();
        pdfDocument.setFile(fileName);
        numPages = pdfDocument.getNumberOfPages();

      } else if (fileExtension.contains("DOC") || fileExtension.contains("RTF") || fileExtension.contains("HTM") || fileExtension.contains("MHT")
          || fileExtension.contains("TXT") || fileExtension.contains("XML")) {

        // The Aspose license is set up before the first Aspose document is created.
        AsposeLicenseInit.words(logger);
        com.aspose.words.Document asposeTempDoc = new com.aspose.words.Document(bis);
        numPages = asposeTempDoc.getPageCount();

      } else {
        // Holt sich einen passenden Imagereader und zählt ab der ersten Seite
        // alle Bilder, die er als Seite erkennt
        iis = ImageIO.createImageInputStream(bis);
        if (iis == null) {
          logger.warning("Kein Imagereader für die Datei " + fileName);
        } else {
          Iterator<?> readers = ImageIO.getImageReaders(iis);
          if (readers.hasNext()) {
            imageReader = (ImageReader) readers.next();

            // Seeking is not forward-only, so getWidth and getHeight can be asked for any index.
            // Metadata is skipped because only the page count is needed.
            imageReader.setInput(iis, false /* forwardOnly */, true /* ignoreMetadata */);
            // Anzahl der Bilder (Seiten), z.B. in einem TIFF
            int numImages = imageReader.getNumImages(true);
            for (int pageIndex = 0; pageIndex < numImages; pageIndex++) {
              if (swingWorker != null && swingWorker.isCancelled()) {
                break; // Abbruch-Flag gesetzt
              }
              /*
               * Es kann vorkommen, dass imageReader#getNumImages(true), ähnlich wie imageReader#getNumImages(false) manchmal mehr
               * Bilder zurückgibt, als tatsächlich da sind.
               * => Wir prüfen daher, ob imageReader#getWidth(i) die Breite des Bildes zurückgibt
               * und brechen ab, wenn dies nicht der Fall ist.
               */
              try {
                if (imageReader.getWidth(pageIndex) < 1 || imageReader.getHeight(pageIndex) < 1) {
                  break;
                }
              } catch (IOException | IndexOutOfBoundsException ioe) {
                // Counting stops at the first page that cannot be read. The pages counted so far
                // are returned, not an error.
                break;
              }
              numPages += 1;
            }

          } else {
            logger.warning("Kein Imagereader für die Datei " + fileName);
          }
        }
      }

    } catch (IOException e) {
      // Meldung loggen
      logger.warning(e.getMessage());
    } catch (IllegalStateException | PDFException | PDFSecurityException e) {
      // Meldung loggen
      logger.warning(e.getMessage());
    } catch (Exception e) {
      // Meldung loggen
      logger.warning(e.getMessage());
    } finally {
      // The reader is disposed before the stream it reads, and that stream is closed before the
      // underlying file stream.
      if (pdfDocument != null) {
        pdfDocument.dispose();
      }
      if (imageReader != null) {
        imageReader.removeAllIIOReadProgressListeners();
        // Ressourcen des Readers freigeben
        imageReader.dispose();
      }
      if (iis != null) {
        try {
          iis.close();
        } catch (IOException e) {
          logger.warning(e.getMessage());
        }
      }
      if (bis != null) {
        try {
          bis.close();
        } catch (IOException e) {
          logger.warning(e.getMessage());
        }
      }
    }
    return numPages;
  }
}
