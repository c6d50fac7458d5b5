package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Global;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.FilenameUtils;

/**
 * Hilfsklasse für die Benutzung der CustomIcons. Unter anderem wird die Liste
 * aller bereits abgespeicherten Icons gespeichert, sowie die Pfade!
 */
public class CustomIconHelper {

    /**
     * Every cached icon is written once per size, and the cache has one folder per size.
     */
    private static final int[] iconFormats = { 16, 22, 32, 48 };
    private static final Preferences preferences = Preferences.userRoot()
	    .node("/de/dalredor/EVAClient/CustomIcons");
    private static final String ICONFOLDER = "cache/icons/";

    /**
     * Der Pfad zum Icon muss auf Windows \ statt /! ( anders als bei den genuin
     * von evaclient bereitgestellten Icons )
     * 
     * @param resource
     *            String
     * @return URL abstrakte URL
     */
    public static URL getCustomURL(String resource) throws MalformedURLException {
	return new File(resource).toURI().toURL();
    }

    public static ImageIcon getCustomIcon(String iconSize, String iconName)
	    throws MalformedURLException {
	File resourceFile = Paths.get(System.getProperty("user.dir"))
		.resolve(ICONFOLDER + iconSize + "/" + iconName).toFile();
	URL imageURL = getCustomURL(resourceFile.toString());
	// A missing cache file falls back to the bundled image-missing icon instead of an empty icon.
	if (imageURL == null || !resourceFile.exists()) {
	    // Poor little image is missing :/
	    return Icons.getSmallImageIcon("status", "image-missing");
	} else {
	    return new ImageIcon(imageURL);
	}
    }

    public static List<String> listFiles(EVAClientInterface evaClient,
	    String dir) {
	List<String> mainList = new ArrayList<>();
	if (!new File(dir).exists()) {
	    try {
		throw new FileNotFoundException("Directory not found!");
	    } catch (FileNotFoundException ex) {
		evaClient.getLogger()
			.log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
	    }
	}
	// Only plain files are listed, not subfolders. The names pass through a set, so their order is
	// unspecified. On an I/O error the list is empty.
	try (Stream<Path> stream = Files.list(Paths.get(dir))) {
	    mainList.addAll(stream.filter(file -> !Files.isDirectory(file))
		    .map(Path::getFileName).map(Path::toString)
		    .collect(Collectors.toSet()));
	} catch (IOException ex) {
	    evaClient.getLogger().log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
	}
	return mainList;
    }

    /**
     * Suche im Verzeichnis, in denen die Custom-Icons gespeichert sind, und
     * setze diese in eine Liste. Existiert das Verzeichnis nicht und ist kein
     * Client angegeben, wird null zurück gegeben.
     * 
     * @param evaClient EVAClientInterface
     * @return {@link List}
     */
    public static List<IconResource> getCustomIconResourceList(
	    EVAClientInterface evaClient) {
	// Lists the cache folder for the small size scaled by the font factor, e.g. cache/icons/22 at
	// factor 1.5.
	String size = getIconSize("16", Icons.getFontSizeFactor());
	File dir = Paths.get(System.getProperty("user.dir"))
		.resolve(ICONFOLDER + size + "/").toFile();
	if (!dir.exists()) {
	    // Null is returned only when the folder is missing and no client is given.
	    if (evaClient == null) return null;
	    initDirectories(evaClient);
	}
	List<String> allFiles = listFiles(evaClient, dir.toString());
	List<IconResource> iconResourceList = new ArrayList<>();
	for (String fileName : allFiles) {
	    try {
		iconResourceList.add(new IconResource(size, fileName));
	    } catch (MalformedURLException ex) {
		evaClient.getLogger()
			.log(Level.SEVERE, "Datei konnte nicht gefunden werden!");
	    }
	}
	return iconResourceList;
    }

    /**
     * Erstellt die Verzeichnisse für die Icons, falls diese nicht bereits
     * existieren: user.dir ROOT/cache/icons/16 ROOT/cache/icons/22
     * ROOT/cache/icons/32 ROOT/cache/icons/48
     */
    public static void initDirectories(EVAClientInterface evaClient) {
	for (int format : iconFormats) {
	    try {
		// createDirectories does nothing if the folder exists. If one size fails, it is logged and
		// the other sizes are still tried.
		Files.createDirectories(Paths.get(System.getProperty("user.dir"))
			.resolve(ICONFOLDER + String.valueOf(format)));
		evaClient.getLogger().log(Level.FINER, "Ordner erstellt: "
			+ System.getProperty("user.dir") + ICONFOLDER
			+ String.valueOf(format));
	    } catch (IOException ex) {
		evaClient.getLogger().log(Level.SEVERE,
			"Ordner " + ICONFOLDER + " konnte nicht erstellt werden!",
			String.valueOf(format));
	    }
	}
    }

    /**
     * A non-numeric size is returned unchanged, and so is any number above 32, e.g. "48". Sizes up
     * to 32 are multiplied by the factor and snapped to a cache size. "16" at 1.0 gives 16, at 1.5
     * gives 24 and so 22, at 2.0 gives 32, at 3.0 gives 48.
     */
    public static String getIconSize(String size, float fontSizeFactor) {
	int newSize;
	try {
	    newSize = Integer.parseInt(size);
	} catch (NumberFormatException e) {
	    // Caller did not provide number, can't compute, skip job
	    return size;
	}
	if (newSize > 32) {
	    return size;
	} else {
	    // We can round!
	    newSize = (int) (newSize * fontSizeFactor);
	    if (newSize < 20) {
		newSize = 16;
	    } else if (newSize < 32) {
		newSize = 22;
	    } else if (newSize < 40) {
		newSize = 32;
	    } else {
		newSize = 48;
	    }
	}
	return String.valueOf(newSize);
    }

    /**
     * Gibt CustomIcons vom Server auf den Client
     * 
     * @param evaClient
     */
    public static void synchronize(EVAClientInterface evaClient) {
	try {
	    boolean exists = false;
	    List<Global> iconGlobals = evaClient.getEVAConnector()
		    .getGlobals("eva", "PRM", 2, new String[] { "SYMLICON" })
		    .getGlobals();
	    // Suche alle custom Icons die auf dem Evaserver liegen
	    for (Global global : iconGlobals) {
		String[] indices = global.getIndizes();
		// Only globals with exactly one index (the icon name) are handled. Others are logged and
		// skipped.
		if (indices.length == 1) {
		    try {
			for (String key : preferences.keys()) {
			    // Schaue ob icon bereits auf dem Client liegt
			    if (key.equalsIgnoreCase(indices[0]) && preferences
				    .get(key, "CustomIcons")
				    .equalsIgnoreCase(global.getValue())
				    && existsInAllCacheDirectories(key)) {
				exists = true;
				break;
			    }
			}
			// Setze bei icons die noch nicht vorhanden sind die
			// Pfadangabe
			String path = getPathToImageFile(
				evaClient.getEVAConnector(), indices[0]);
			if (!exists && evaClient.getEVAConnector()
				.existsFileOnServer(path)) {
			    // Anführungszeichen im MUMPS-String verdoppeln
			    preferences.put(indices[0],
				    evaClient.getEVAConnector().executeCommand(
					    "eva",
					    "W ^PRM(\"SYMLICON\",\""
						    + indices[0].replace("\"", "\"\"")
						    + "\")"));
			    // Schreiben vom Image Ins Cache
			    try {
				// The preference is stored before the image is cached. If caching fails, the
				// missing files still cause another download next time.
				CustomIconHelper.writeImageToCache(evaClient,
					CustomIconHelper.convertByteArrayToBufferedImage(
						evaClient.getEVAConnector()
							.getSmallFileFromServer(
								path)),
					indices[0]);
			    } catch (IOException ex) {
				evaClient.getLogger().log(Level.WARNING,
					"Fehler beim Synchronisieren, Datei existiert nicht.");
			    }
			}
		    } catch (BackingStoreException ex) {
			evaClient.getLogger().log(Level.SEVERE,
				"Fehler beim Synchronisieren.");
		    }
		} else {
		    evaClient.getLogger().log(Level.WARNING,
			    "Unbekannte Globalstruktur: {0}",
			    Arrays.toString(indices));
		}
		// Reset so the next global starts unmatched.
		exists = false;
	    }
	} catch (RemoteException ex) {
	    evaClient.getLogger().log(Level.SEVERE,
		    "Fehler beim Synchronisieren");
	} catch (MumpsExecuteException ex) {
	    evaClient.getLogger().log(Level.WARNING,
		    "Fehler beim Synchronisieren, Datenbank konnte nicht erreicht werden.");
	}
    }

    /**
     * Synchronisiere ein einzelnes Bild zwischen Server und Client
     * 
     * @param evaClient
     *            EVA Client Interface
     * @param filePath
     *            Pfadangabe zum Image
     */
    public static void syncImage(EVAClientInterface evaClient, String filePath) {
	try {
	    String fileName = new File(filePath).getName();
	    // Folders are created first, because the cache writes target all four size folders.
	    CustomIconHelper.initDirectories(evaClient);
	    String path = getPathToImageFile(evaClient.getEVAConnector(), fileName);
	    if (evaClient.getEVAConnector().existsFileOnServer(path)) {
		try {
		    // Anführungszeichen im MUMPS-String verdoppeln
		    preferences.put(fileName,
			evaClient.getEVAConnector().executeCommand("eva","W ^PRM(\"SYMLICON\",\"" + fileName.replace("\"", "\"\"") + "\")"));
		    try {
			CustomIconHelper.writeImageToCache(evaClient, 
			    CustomIconHelper.convertByteArrayToBufferedImage(
				evaClient.getEVAConnector().getSmallFileFromServer(path)), 
				fileName);
		    } catch (IOException ex) {
			evaClient.getLogger().log(Level.WARNING, "Der angegebene Pfad existiert nicht!");
		    }
		} catch (MumpsExecuteException ex) {
		    evaClient.getLogger().log(Level.SEVERE, "Datenbank konnte nicht erreicht werden.");
		}
	    }
	} catch (RemoteException ex) {
	    evaClient.getLogger().log(Level.SEVERE, "Fehler beim Synchronisieren des Icons");
	}

    }

    /**
     * Konvertiere Byte Array zurück zu BufferedImage
     * 
     * @param input
     * @return
     * @throws IOException 
     */
    public static BufferedImage convertByteArrayToBufferedImage(byte[] input)
	    throws IOException {
	ByteArrayInputStream bais = new ByteArrayInputStream(input);
	// ImageIO.read returns null when no reader recognises the bytes. writeImageToCache logs and
	// skips on null.
	return ImageIO.read(bais);
    }

    /**
     * Konvertiere BufferedImage zu Byte Array
     * 
     * @param input BufferedImage
     * @return Byte[]
     * @throws IOException 
     */
    public static byte[] convertBufferedImageToByteArray(BufferedImage input,
	    String fileType) throws IOException {
	// A null image gives null, not an empty array.
	if (input == null) {
	    return null;
	}
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	ImageIO.write(input, fileType, baos);
	return baos.toByteArray();
    }

    /**
     * Schreib CustomIcons in den Cache
     * 
     * @param evaClient EVAClientInterface
     * @param bi BufferedImage to write
     * @param fileName Name der Datei
     */
    public static void writeImageToCache(EVAClientInterface evaClient, BufferedImage bi,
	    String fileName) {
	if (bi == null) {
	    evaClient.getLogger().log(Level.WARNING,
		    "Bild konnte nicht gelesen werden: {0}", fileName);
	    return;
	}
	for (int format : iconFormats) {
	    try {
		Path folder = Paths.get(System.getProperty("user.dir"))
			.resolve(ICONFOLDER + String.valueOf(format)).normalize();
		Path destPath = Paths.get(System.getProperty("user.dir"))
			.resolve(ICONFOLDER + String.valueOf(format) + "/" + fileName)
			.normalize();
		// The name must resolve to a file inside this size folder. A name like "../x" normalises
		// outside the folder, and an empty name resolves to the folder itself. Both are skipped
		// for this size.
		if (!destPath.startsWith(folder) || destPath.equals(folder)) {
		    evaClient.getLogger().log(Level.WARNING,
			    "Ungültiger Dateiname für den Cache: {0}", fileName);
		    continue;
		}
		File dest = destPath.toFile();
		Files.createDirectories(folder);
		// ImageIO.write returns false when no writer exists for the file extension. That is turned
		// into an IOException, so it is logged like any other write error.
		if (!ImageIO.write(scaleImage(bi, format), FilenameUtils.getExtension(fileName), dest)) {
		    throw new IOException("Kein Bildformat für " + fileName);
		}
		evaClient.getLogger().log(Level.FINER, "Bild wurde im Cache gespeichert: "
			+ dest.toString());
	    } catch (IOException ex) {
		evaClient.getLogger().log(Level.SEVERE, "Bild konnte nicht im Cache gespeichert werden!");
	    }
	}
    }



    /**
     * Skaliere das Bild auf eine beliebige Breite (quadratisch)
     * 
     */
    public static BufferedImage scaleImage(BufferedImage inputImage,
	    int scaleWidth) {
	// The output is always square, so non-square input is stretched. ARGB keeps transparency, and
	// bilinear interpolation smooths the scaling.
	BufferedImage scaledImage = new BufferedImage(scaleWidth, scaleWidth,
		BufferedImage.TYPE_INT_ARGB);
	Graphics2D scaledGraphic = scaledImage.createGraphics();
	scaledGraphic.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	scaledGraphic.drawImage(inputImage, 0, 0, scaleWidth, scaleWidth, 0, 0,
		inputImage.getWidth(), inputImage.getHeight(), null);
	scaledGraphic.dispose();
	return scaledImage;
    }

    /**
     * Kontrolliere ob Key in allen Cache Verzeichnissen existiert, wenn nicht
     * muss das Icon neu kopiert werden
     * 
     * @param key
     *            Key des Icons
     * @return true wenn alle Cache Directories gefüllt sind
     */
    public static boolean existsInAllCacheDirectories(String key) {
	for (int format : iconFormats) {
	    File file = Paths.get(System.getProperty("user.dir"))
		    .resolve(ICONFOLDER + String.valueOf(format) + "/" + key)
		    .toFile();
	    // A folder with the icon's name does not count as a cached file.
	    if (file.isDirectory()) {
		return false;
	    }
	    if (!file.exists()) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Finde den Pfad zur Bild-Datei auf dem Server
     * 
     * @param evaConnector
     *            EVA Verbindung
     * @param fileName Name der Bild-Datei
     * @return String pfad zur Datei oder null wenn nicht verbunden
     */
    public static String getPathToImageFile(EVAConnector evaConnector, String fileName)
	    throws RemoteException {
	// Null when there is no connection. The path is then null too.
	if (evaConnector == null) return null;
	return evaConnector.getPathToEvaintOnServer()
		+ "/eva/customButtonIcons/" + fileName;
    }
    
}
