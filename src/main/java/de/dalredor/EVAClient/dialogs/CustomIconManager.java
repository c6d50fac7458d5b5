package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.IconSelectDialog;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * IconManager-Klasse, welche alle für die Iconverwaltung
 * notwendigen Prozesse beinhaltet.
 */
public class CustomIconManager extends JPanel {

    /**
     * Programmpreferenzen, in denen zu jedem eigenen Icon der Stand
     * aus der Datenbank gespeichert wird.
     */
    private static final Preferences preferences = Preferences
            .userRoot().node("/de/dalredor/EVAClient/CustomIcons");

    //Cacheverzeichnis für die Icons
    private static final String ICONFOLDER = "cache/icons/";

    private final EVAClientInterface evaClient;
    private final EVAConnector evaConnector;
    private final JPanel plButtons = new JPanel();
    private final JButton btUpload = new JButton("Neues Icon hochladen", Icons.getSmallImageIcon("actions", "list-add"));
    private final JButton btDelete = new JButton("Icon löschen", Icons.getSmallImageIcon("actions", "trash-empty"));
    private FileDialog fileDialog;
    private final IconSelectDialog iconSelect;
    /**
     * Edge lengths of the local cache folders, each named after its size below ICONFOLDER.
     */
    private static final int[] iconFormats = {
            16, 22, 32, 48
    };
    private static final int SERVERFORMAT = 256; // Maximale Kantenlänge der Bilder auf dem Server

    /**
     * Das Klassenfenster wird erstellt. Hierfür werden alle benötigten
     * Parameter und Optionen übergeben.
     *
     * @param evaClient Die Hauptklasse wird benötigt, um Icons aufzurufen.
     * @param iconSelect Der Dialog zur Auswahl der Icons.
     * @param cursor Wird nicht verwendet.
     */
    public CustomIconManager(EVAClientInterface evaClient, IconSelectDialog iconSelect, Cursor cursor) {
        this.evaClient = evaClient;
        this.evaConnector = evaClient.getEVAConnector();
        this.iconSelect = iconSelect;

        // Runs before CustomIconHelper.initDirectories, so on a first start the size folders may
        // not exist yet.
        synchronizeLocalDirectories();

        // finish up
        initComponents();

        //erstellt benötigte Verzeichnisse, falls diese noch nicht vorhanden sind.
        CustomIconHelper.initDirectories(evaClient);
    }

    /**
     * Initialisiert alle Komponenten des Fensters und fügt sie zum
     * Fenster hinzu. Des Weiteren werden allen Buttons ihre Kürzel zugewiesen.
     */
    private void initComponents() {
        btUpload.setMnemonic('H');
        btDelete.setMnemonic('L');
        // The gap grows with the font size factor; e.g. factor 1.5 gives 7 because the cast
        // truncates 7.5.
        final int smallGap = (int) (5 * evaClient.getFontSizeFactor());

        plButtons.setLayout(new GridBagLayout());
        plButtons.add(new JPanel(), Misc.createGBC(0, 0, GridBagConstraints.RELATIVE));
        plButtons.add(btUpload, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, smallGap)));
        plButtons.add(btDelete, Misc.createGBC(2, 0, 1, new Insets(0, 0, 0, smallGap)));

        setLayout(new GridBagLayout());
        add(plButtons, Misc.createGBC(0, 1, GridBagConstraints.RELATIVE, new Insets(smallGap, smallGap, smallGap, smallGap)));

        //Action für den Button für das Löschen eines Bildes im Cache und auf dem Server
        btDelete.addActionListener((ActionEvent e) -> {
            try {
                //Der Aufruf des dazugehörigen Dialogs
                deleteCustomIcon();
            } catch (IOException ex) {
                // Only IOException reaches this point; synchronization failures are already logged
                // inside deleteCustomIcon.
                evaClient.getLogger().log(Level.SEVERE, "konnte Datei nicht aus dem Cache löschen", ex);
            }
        });

        //Action für den Button für das Hochladen eines Bildes in das Cache
        btUpload.setEnabled(true);
        btUpload.addActionListener((ActionEvent e) -> {
            //Die Cursoreinstellungen werden angepasst
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            //Die Auswahlmethode wird aufgerufen
            try {
                // Failures are only logged, and the user sees no message here.
                selectImageAsIcon();
            } catch (BackingStoreException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Icon konnte nicht ausgewählt werden", ex);
            } catch (MumpsExecuteException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Speichern in der Datenbank fehlgeschlagen.", ex);
            } catch (IOException ex) {
                evaClient.getLogger().log(Level.SEVERE, "Icon konnte nicht ausgewählt werden", ex);
            }
            //Die Cursoreinstellungen werden auf Standard gesetzt
            setCursor(Cursor.getDefaultCursor());
        });
    }

    /**
     * Hiermit werden die lokalen Pfade aktualisiert,
     * in welchen nicht mehr vorhandene Bilddateien aus der
     * Datenbank liegen. Die Pfade in den Preferenzen werden auch aktualisiert.
     *
     */
    private void synchronizeLocalDirectories() {
        // Only the size folders in iconFormats are checked. Each sits below cache/icons in the
        // working directory, not in the user's home.
        for (int format : iconFormats) {
            try {
                //Das jeweilige Verzeichnis wird durchsucht und eine Liste mit
                //den Pfaden im String-Format wird zurückgegeben
                List<String> fileList = CustomIconHelper.listFiles(evaClient, Paths.get(System.getProperty("user.dir")).resolve(ICONFOLDER + String.valueOf(format)).toString());

                //Es wird für jeden Eintrag in der fileList-Liste überprüft,
                //ob die Bilddatei auf dem Server noch existiert.
                for (String filePath : fileList) {
                    // A cached file counts as stale when its name no longer exists on the server.
                    if (!evaConnector.existsFileOnServer(CustomIconHelper.getPathToImageFile(evaConnector, new File(filePath).getName()))) {
                        File file = Paths.get(System.getProperty("user.dir")).resolve(ICONFOLDER + String.valueOf(format) + "/" + new File(filePath).getName()).toFile();
                        try {
                            // The preference entry is removed even if deleting fails, so a
                            // leftover file is never matched as current.
                            if (file.delete()) {
                                evaClient.getLogger().log(Level.FINER, "{0} wurde gelöscht!", file.toString());
                            } else {
                                evaClient.getLogger().log(Level.WARNING, "{0} konnte nicht gelöscht werden!", file.toString());
                            }
                        } catch (Exception ex) {
                            evaClient.getLogger().log(Level.WARNING, "Die Bilddatei konnte im Cache nicht gelöscht werden", ex);
                        }
                        //Die Datei wird aus den Preferenzen gelöscht
                        preferences.remove(new File(filePath).getName());
                    }
                }
            } catch (IOException ex) {
                // A failing listing for one size is logged, and the other sizes are still checked.
                evaClient.getLogger().log(Level.WARNING, "Datei konnte nicht gefunden werden!");
            }
        }
    }

    /**
     * Hiermit werden die Einträge der Bilddateien in den Preferenzen
     * aktualisiert. Es wird zuerst aus der Datenbank die Liste mit den
     * Bildern geholt, hierdurch werden die Bezeichnungen der Bilder,
     * sowie deren Stand aus der Datenbank geholt.
     * Danach wird pro Bildeintrag überprüft, ob es einen passenden Eintrag
     * in den Preferenzen gibt, der auch in allen lokalen Pfaden
     * vorhanden ist. Wenn nicht, dann wird die Bilddatei
     * heruntergeladen.
     *
     * @throws BackingStoreException
     * @throws RemoteException
     * @throws IOException
     */
    private void synchronizeIcons() throws BackingStoreException, RemoteException, IOException {
        try {
            //Holt die aktuelle Uhrzeit in Millisekunden,
            //um die Zeit für den gesamten Prozess zu ermitteln.
            long startTime = System.currentTimeMillis();
            int filesUpdated = 0;
            boolean exists = false;
            //Die Globals für das Klassifikationsfeld SYMLICON
            //in der Datei PRM werden abgefragt.
            List<Global> classificationGlobals = evaConnector.getGlobals("eva", "PRM", 2, new String[] {"SYMLICON"}).getGlobals();

            //Pro Klassentupel muss überprüft werden,
            //ob eine Bilddatei existiert.
            for (Global global : classificationGlobals) {
                // Only globals with exactly one subscript below SYMLICON name an icon; other
                // shapes are logged and left alone.
                String[] indices = global.getIndizes();

                //Es muss ein Bezeichner für das Bild existieren
                if (indices.length == 1) {
                    // A preference key matches the server name case-insensitively, and its stored
                    // counter must equal the current database value. A file missing from any size
                    // folder also forces a download.
                    for (String key : preferences.keys()) {
                        //Wenn es ein Eintrag in den Preferenzen gibt, dann
                        //wird es auch überprüft, ob es in allen Pfaden
                        //einen Eintrag mit dem Bild gibt.
                        if (key.equalsIgnoreCase(indices[0])
                                && preferences.get(key, "CustomIcons").equalsIgnoreCase(global.getValue())
                                && CustomIconHelper.existsInAllCacheDirectories(key)) {
                            exists = true;
                            break;
                        }
                    }

                    String path = CustomIconHelper.getPathToImageFile(evaConnector, indices[0]);

                    //Sollte kein Eintrag in den Preferenzen existieren der nicht im Pfad auch vorhanden ist,
                    //dann wird das entsprechende Bild heruntergeladen.
                    if (!exists) {
                        // If the database entry exists but the server file does not, the SYMLICON
                        // entry is killed instead, so the orphan is not checked again on the next
                        // synchronization.
                        if (evaConnector.existsFileOnServer(path)) {
                            //Der Stand aus der Datenbank wird in den Preferenzen gespeichert
                            preferences.put(indices[0], evaConnector.executeCommand("eva", "W ^PRM(\"SYMLICON\",\"" + mumpsStringContent(indices[0]) + "\")"));

                            //Das heruntergeladene Bild wird im Cache gespeichert
                            CustomIconHelper.writeImageToCache(
                                    evaClient,
                                    CustomIconHelper.convertByteArrayToBufferedImage(evaConnector.getSmallFileFromServer(path)),
                                    indices[0]);
                            filesUpdated++;
                        } else {
                            //Wenn der Klassifikationstupel existiert,
                            //aber nicht die gespeicherte Bilddatei,
                            //dann wird der entsprechende Tupel gelöscht.
                            evaClient.getEVAConnector().executeCommand("eva", "K ^PRM(\"SYMLICON\",\"" + mumpsStringContent(indices[0]) + "\")");
                        }
                    }
                } else {
                    evaClient.getLogger().log(Level.WARNING, "Unbekannte Globalstruktur: {0}", Arrays.toString(indices));
                }
                // Reset for every global so that a match for one icon never suppresses the
                // download of the next.
                exists = false;
            }

            // The delete button is only enabled while at least one custom icon is available
            // locally.
            if (CustomIconHelper.getCustomIconResourceList(evaClient).isEmpty()) {
                btDelete.setEnabled(false);
            } else {
                btDelete.setEnabled(true);
            }
            iconSelect.updateCustomIcon();

            long estimatedTime = System.currentTimeMillis() - startTime;
            //Die Logmeldung für die Synchronisation wird ausgegeben,
            //in welchem die Anzahl der aktualisierten
            //Bilder, sowie die Zeit für den Prozess angegeben wird.
            evaClient.getLogger().log(Level.FINE, "Synchronisation abgeschlossen: " + filesUpdated + " Dateien aktualisiert und " + estimatedTime + "ms für den gesamten Prozess benötigt");
        } catch (MumpsExecuteException ex) {
            // When the database cannot be reached, the delete button and iconSelect keep their
            // previous state.
            evaClient.getLogger().log(Level.FINE, "Bild konnte nicht heruntergeladen werden, Datenbank nicht erreicht.");
        }
    }

    /**
     * Hiermit kann ein Bild ausgewählt werden, welches für die Verwendung
     * als Icon dient. Das Bild muss vom Typ jpg, jpeg, png, bmp, gif, wbmp,
     * tif oder tiff sein.
     * Im Falle der Verwendung von Windows muss man jeweils einem kurzen Text
     * zu den Datenschutzbestimmungen zustimmen.
     * Danach wird der Dateiauswahldialog geöffnet, in welchem
     * mehrere Bilder gleichzeitig ausgewählt werden können.
     * Sollten ausgewählte Bilder bereits auf dem Server vorhanden sein,
     * so wird ein Popupfenster geöffnet, in dem gefragt wird,
     * ob die existierenden Bilder ersetzt werden sollen.
     * Die ausgewählten Bilder werden eingelesen, und an die saveImage-Methode
     * weitergeleitet.
     *
     * @throws BackingStoreException
     * @throws MumpsExecuteException
     */
    private void selectImageAsIcon() throws MumpsExecuteException, BackingStoreException, IOException {
        //Holt die aktuelle Uhrzeit in Millisekunden,
        //um die Zeit für den gesamten Prozess zu ermitteln.
        long startTime = System.currentTimeMillis();
        //Wenn die Datenschutzrichtlinie bestätigt wurde, dann wird
        //der Dateiauswahldialog geöffnet. Es wird nur auf Windowsgeräten
        //die Datenschutzrichtlinie überprüft.
        if (SystemUtils.IS_OS_WINDOWS) {
            // Only on Windows. Declining the policy returns before any file dialog opens and
            // without synchronizing.
            final PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(evaClient.getMainFrame());
            if (!dialog.getResult()) {
                return;
            }
        }

        int filesUpdated = 0;
        //Der Dateiauswahlfenster wird geöffnet und man
        //kann die Bilder auswählen.
        fileDialog = new FileDialog(iconSelect, "Icon auswählen");
        // Several files can be picked at once. A cancelled dialog yields an empty array, so the
        // loop below does nothing.
        fileDialog.setMultipleMode(true);

        //Das Anzeigen aller Dateien, bis auf die gewünschten Bildtypen,
        //wird verhindert
        fileDialog.setFile("*.jpg;*.jpeg;*.png;*.bmp;*.gif;*.wbmp;*.tif;*.tiff");

        //Das Benutzerverzeichnis wird für den Dateibrowser festgelegt.
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        fileDialog.setDirectory(fileSystemView.getHomeDirectory().toString());

        fileDialog.setLocationRelativeTo(evaClient.getMainFrame());
        fileDialog.setVisible(true);

        // Selected paths that no longer exist are dropped before the conflict check.
        List<File> existingFilePaths = Arrays.stream(fileDialog.getFiles()).filter(File::exists).collect(Collectors.toList());

        // The replacement question is asked once for the whole selection, before any upload
        // starts.
        boolean skip = skipableFilesMessage(existingFilePaths);

        iconSelect.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        for (File file : existingFilePaths) {
            BufferedImage image = null;
            try {
                // ImageIO returns null for formats it cannot decode, and saveImage reports that as
                // a wrong format.
                image = ImageIO.read(file);
            } catch (IOException ex) {
                // nicht lesbares Bild: saveImage meldet es, die übrigen Dateien werden trotzdem hochgeladen
                evaClient.getLogger().log(Level.WARNING, "Bild konnte nicht gelesen werden: " + file, ex);
            }
            // Every character that is neither ASCII punctuation nor a word character becomes "_",
            // e.g. "mein icon.jpg" becomes "mein_icon.jpg" and "Grün.png" becomes "Gr_n.png".
            // skipableFilesMessage derives the server name the same way, so both places must
            // change together.
            if (saveImage(image, file.getName().replaceAll("[^\\p{Punct}\\w]", "_"), skip)) {
                filesUpdated++;
            }
        }
        // A new FileDialog is created on each click and disposed after all uploads.
        fileDialog.dispose();
  
        // The measured time excludes the following synchronizeIcons, which pulls new or replaced
        // icons into the cache because their counters changed.
        long estimatedTime = System.currentTimeMillis() - startTime;
        //Die Logmeldung für das Hochladen wird ausgegeben,
        //in welchem die Anzahl der hochgeladenen
        //Bilder, sowie die Zeit für den Prozess angegeben wird.
        evaClient.getLogger().log(Level.FINE, "Hochladen abgeschlossen: " + filesUpdated + " Dateien hochgeladen und " + estimatedTime + "ms für den gesamten Prozess benötigt");

        //Bilder werden aktualisiert
        synchronizeIcons();
        iconSelect.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Hiermit wird ein Bild abgespeichert. Das Bild wird als PNG
     * auf dem Server gespeichert und der Zähler für das Bild
     * in ^PRM("SYMLICON") wird erhöht.
     * Sollte der Pfad ungültig oder das Bild nicht lesbar sein,
     * dann wird eine entsprechende Meldung ausgegeben.
     *
     * @param bi BufferedImage für das vollständige Bild
     * @param fileName Bezeichnung des Bildes,
     * welche in den Preferenzen verwendet werden soll.
     * @param skip ob bereits auf dem Server vorhandene Bilder übersprungen werden
     * @throws BackingStoreException
     * @throws MumpsExecuteException
     * @return true, wenn das Bild weder übersprungen wurde noch ein Fehler auftrat
     */
    private boolean saveImage(BufferedImage bi, String fileName, boolean skip) throws MumpsExecuteException, BackingStoreException, IOException {
        // Dateiendung ersetzen durch .png
        String newFileName = FilenameUtils.removeExtension(fileName) + ".png";
        try {
            String pathToImageFile = CustomIconHelper.getPathToImageFile(evaConnector, newFileName);
            if (pathToImageFile == null) {
                evaClient.getLogger().log(Level.WARNING, "Nicht existenter Pfad.");
                OkDialog.getInstance(evaClient).showDialog(iconSelect, null, 0, "IconManager", "Nicht existierender Pfad", "Bild konnte leider nicht gespeichert werden. Bitte wählen Sie ein existierenden Pfad aus.");
                // Caught by this method's own catch, so the caller gets false and the upload loop
                // moves on to the next file after the user has seen the dialog.
                throw new IOException("Das Bild kann nicht gespeichert werden: Der Pfad zur Bilddatei ist ungültig");
            } else if (bi == null) {
                evaClient.getLogger().log(Level.WARNING, "Nicht erlaubtes Format");
                OkDialog.getInstance(evaClient).showDialog(iconSelect, null, 0, "IconManager", "Falsches Bildformat", "Bild konnte leider nicht gespeichert werden. Bitte wählen Sie ein korrektes Bildformat aus (jpg oder png).");

                throw new IOException("Das Bild kann nicht gespeichert werden: nicht erlaubtes Format");
            }

            // With skip set, an icon already on the server is left as is and not counted; new
            // icons are always uploaded.
            if (evaConnector.existsFileOnServer(pathToImageFile) && skip) {
                return false;
            }

            // The original extension is passed, not the forced .png name, so scaleToServerFormat
            // sees the source format.
            byte[] bytes = scaleToServerFormat(bi, FilenameUtils.getExtension(fileName));

            //Die Bilddatei wird auf dem Server gespeichert.
            if (bytes.length > 0) {
                evaConnector.putSmallFileToServer(pathToImageFile, bytes, true);
                // Quotes are doubled before the name goes into the MUMPS string literal, so a name
                // like a"b becomes a""b and cannot end the literal early.
                String subscript = mumpsStringContent(newFileName);
                // Raises the icon's counter in ^PRM("SYMLICON"). $G yields an empty value for a
                // new entry, which MUMPS adds as 0, so a first upload stores 1 and each
                // replacement raises it further. synchronizeIcons compares this counter with the
                // stored preference, so a changed counter makes every client download the icon
                // again.
                evaConnector.executeCommand("eva", "S ^PRM(\"SYMLICON\",\"" + subscript + "\")=$G(^PRM(\"SYMLICON\",\"" + subscript + "\"))+1");
                evaClient.getLogger().log(Level.FINER, "Bild wurde gespeichert!");
            }
            return true;
        } catch (IOException ioe) {
            evaClient.getLogger().log(Level.WARNING, "Bild konnte nicht gespeichert werden.");
            return false;
        }
    }

    private void deleteCustomIcon() throws IOException {
        //erstellt Objekt der Klasse CustomIconDeleteDialog
        CustomIconDeleteDialog iconDeleteDialog = new CustomIconDeleteDialog(evaClient);
        //ruft den Dialog auf und kann ein Icon auswählen
        iconDeleteDialog.enableDialog(iconSelect);
        try {
            // Synchronizes again after the dialog closes, so cache, preferences and the delete
            // button reflect the deletion.
            synchronizeIcons();
        } catch (BackingStoreException ex) {
            evaClient.getLogger().log(Level.WARNING, "BackingStoreException", ex);
        } catch (IOException ex) {
            evaClient.getLogger().log(Level.WARNING, "konnte Datei nicht aus dem Cache löschen", ex);
        }
    }


    /**
     * Das Bild wird als PNG aufbereitet, zu einem Quadrat erweitert
     * und auf höchstens SERVERFORMAT Pixel Kantenlänge verkleinert.
     *
     * @param bi Es werden die Bildinformationen übergeben.
     * @return gibt das skalierte Bild zurück
     */
    private static byte[] scaleToServerFormat(BufferedImage bi, String fileType) throws IOException {
        if (!fileType.equalsIgnoreCase(".png")) {
            bi = CustomIconHelper.convertByteArrayToBufferedImage(CustomIconHelper.convertBufferedImageToByteArray(bi, "png"));
        }

        // The image is squared first, so the width check below covers both sides.
        if (bi.getWidth() != bi.getHeight()) {
            bi = extendImageToSquare(bi);
        }

        // Only larger images are reduced. For example, 1000x500 becomes 1000x1000 and is then
        // scaled to SERVERFORMAT, while a 100x100 image stays unchanged.
        if (bi.getWidth()>SERVERFORMAT) {
            bi = CustomIconHelper.scaleImage(bi, SERVERFORMAT);
        }

        return CustomIconHelper.convertBufferedImageToByteArray(bi, "png");
    }

    private boolean skipableFilesMessage(List<File> existingFilePaths) throws RemoteException {
        ArrayList<String> skipableFiles = new ArrayList<>();
        for (File file : existingFilePaths) {
            // Same sanitizing and forced .png extension as saveImage, so the check hits exactly
            // the server file that would be overwritten.
            if (evaConnector.existsFileOnServer(CustomIconHelper.getPathToImageFile(evaConnector, FilenameUtils.removeExtension(file.getName().replaceAll("[^\\p{Punct}\\w]", "_")) + ".png"))) {
                // The full local path is only shown to the user, sanitized the same way and
                // HTML-escaped below.
                skipableFiles.add(file.toString().replaceAll("[^\\p{Punct}\\w]", "_"));
            }
        }
        // With no conflicts the result is true, which has no effect because skip only applies to
        // files already on the server.
        if (skipableFiles.isEmpty()) {
            return true;
        }

        String choice;
        // Above 30 conflicts only the first 30 are listed, followed by an ellipsis item, so the
        // dialog height stays bounded.
        if (skipableFiles.size() > 30) {
            choice = JnaDialog.getInstance(evaClient).showDialog(iconSelect, evaClient.getMainFrame().getLocation(),
                    "Icon hochladen", "Icon existiert bereits",
                    "<html>Möchten Sie die bereits existierenden Icons wirklich ersetzten?<br><ul><li>" + String.join("</li><li>",
                            skipableFiles.stream().limit(30).map(row -> StringEscapeUtils.escapeHtml4(row)).collect(Collectors.toList())) + "<li>...</li></li></ul><br>Sollten sie als Button-Icon in der primären Leiste genutzt werden,<br>können sie auch nicht mehr angezeigt werden.</html>",
                    "1", true, "");
        } else {
            choice = JnaDialog.getInstance(evaClient).showDialog(iconSelect, evaClient.getMainFrame().getLocation(),
                    "Icon hochladen", "Icon existiert bereits",
                    "<html>Möchten Sie die bereits existierenden Icons wirklich ersetzten?<br><ul><li>" + String.join("</li><li>",
                            skipableFiles.stream().limit(30).map(row -> StringEscapeUtils.escapeHtml4(row)).collect(Collectors.toList())) + "</li></ul><br>Sollten sie als Button-Icon in der primären Leiste genutzt werden,<br>können sie auch nicht mehr angezeigt werden.</html>",
                    "1", true, "");
        }
        // nur "Ja" ersetzt; "Nein" und "Abbrechen" überspringen die vorhandenen Icons
        return !choice.equals("2");
    }

    /**
     * Bereitet einen Text für die Verwendung innerhalb eines
     * MUMPS-Stringliterals auf, indem Anführungszeichen verdoppelt werden.
     */
    private static String mumpsStringContent(String value) {
        // Only the double quote is escaped; every other character goes into the command unchanged.
        return value.replace("\"", "\"\"");
    }

    private static BufferedImage extendImageToSquare(BufferedImage bi) throws IOException {
        // The longer side becomes the edge of the square and the shorter side is centred with
        // padding. For example, 300x200 is drawn at y = 50 in a 300x300 image. An odd difference
        // puts the extra pixel below or to the right.
        int width = (bi.getHeight() < bi.getWidth()) ? bi.getWidth() : bi.getHeight();
        // ARGB keeps the padding transparent in the resulting PNG.
        BufferedImage output = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);

        Graphics g = output.getGraphics();
        Color transparent = new Color(0, 0, 0, 0);
        g.setColor(transparent);
        g.fillRect(0, 0, width, width);

        if (width > bi.getHeight()) {
            g.drawImage(bi, 0, (width - bi.getHeight()) / 2, null);
        } else {
            g.drawImage(bi, (width - bi.getWidth()) / 2, 0, null);
        }

        g.dispose();

        return output;
    }
}
