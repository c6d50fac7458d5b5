/*
 * Tests the icon picker dialog and CustomIconHelper against a client built from
 * TestSupport.writeData data. Each test points user.dir at a temp folder so the local icon cache
 * lands there, and it creates the EVAClient on the EDT. Teardown disposes the client, clears the
 * CustomIcons preference node and restores user.dir. Modal dialogs are driven by
 * TestSupport.whenShown callbacks that are registered before the call that shows the dialog,
 * because that call returns the user's choice only after the dialog closes. Callbacks gather what
 * they see in lists, which are asserted after the dialog is gone.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.find;
import static de.dalredor.EVAClient.TestSupport.findAll;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.whenShown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.EVAClient;
import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.dialogs.CustomIconDeleteDialog;
import de.dalredor.EVAClient.dialogs.JnaDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;

class IconSelectDialogTest {

    static {
        // die Dateiauswahl von AWT statt der von GTK, damit der Test sie bedienen kann
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    /**
     * A fresh folder for each test serves as user.dir and holds the data written by
     * TestSupport.writeData.
     */
    @TempDir
    Path dir;

    private EVAClient client;
    /**
     * user.dir is JVM-wide, so the old value is kept and restored. Otherwise later tests would
     * read the cache from a deleted temp folder.
     */
    private String userDir;

    @BeforeEach
    void start() throws Exception {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString()); // der Icon-Cache liegt in user.dir/cache/icons
        // Two custom icons are registered: alt.png with the value 3 and fehlt.png with 1.
        // fehlt.png never gets a server file, so synchronizing is expected to drop it.
        String data = TestSupport.writeData(dir, "^PRM(\"SYMLICON\",\"alt.png\")=3", "^PRM(\"SYMLICON\",\"fehlt.png\")=1");
        client = onEDT(() -> new EVAClient(data));
    }

    @AfterEach
    void stop() throws Exception {
        onEDT(() -> {
            client.dispose();
            return null;
        });
        // Preferences persist beyond the JVM. Clearing the node keeps cached icon records from
        // leaking into the next test or run.
        Preferences.userRoot().node("/de/dalredor/EVAClient/CustomIcons").clear();
        System.setProperty("user.dir", userDir);
    }

    private Path serverFile(String name) throws Exception {
        // An uploaded icon's location on the server, below the evaint path that the connector
        // reports.
        return Path.of(client.getEVAConnector().getPathToEvaintOnServer(), "eva", "customButtonIcons", name);
    }

    private String symlIcon(String name) throws Exception {
        // Reads an icon's registration value. The tests expect an empty string once the entry is
        // removed.
        return client.getEVAConnector().getValue("EVA", "^PRM(\"SYMLICON\",\"" + name + "\")", false);
    }

    /**
     * Counts how many of the four size folders of the local cache hold the icon. 4 means every
     * size was written, 0 means none.
     */
    private int cachedSizes(String name) {
        int sizes = 0;
        for (String size : new String[] {"16", "22", "32", "48"}) {
            sizes += Files.isRegularFile(dir.resolve("cache/icons/" + size + "/" + name)) ? 1 : 0;
        }
        return sizes;
    }

    /**
     * A code of 0 sends a left mouse press two pixels inside the cell at index. Any other code
     * sends a key press with that code. The event is dispatched straight to the list, so no real
     * mouse, keyboard or focus is needed.
     */
    private static void press(JList<?> list, int index, int code) {
        Point p = list.indexToLocation(index);
        list.dispatchEvent(code == 0
                ? new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1)
                : new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Wählt in der nächsten Dateiauswahl die Dateien (aus einem Ordner) und bestätigt mit OK. */
    private static void chooseFiles(File... images) {
        // The files are not chosen now but when the next FileDialog appears. All images must share
        // the first one's folder, since only that directory is set.
        whenShown(FileDialog.class, files -> {
            files.setDirectory(images[0].getParent());
            // Index 1 relies on the file list being the second AWT list inside the dialog.
            java.awt.List fileList = findAll(files, java.awt.List.class, null).get(1);
            for (File image : images) {
                // Items are looked up by file name, so each image must already exist on disk when
                // the dialog lists the folder.
                fileList.select(List.of(fileList.getItems()).indexOf(image.getName()));
            }
            for (Button button : findAll(files, Button.class, null)) {
                if (button.getLabel().equals("OK")) {
                    // OK is triggered by calling the button's action listeners with a synthetic
                    // event, not by a real click.
                    for (ActionListener listener : button.getActionListeners()) {
                        listener.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
                    }
                }
            }
        });
    }

    @Test
    void clickPicksIconAndEscCancels() throws Exception {
        List<IconResource> icons = List.of(new IconResource("16", "actions", "list-add"), new IconResource("16", "actions", "configure"));
        List<String> tabs = new ArrayList<>();
        // Tab titles are recorded to check that the constructor taking the client's icon images
        // shows a built-in tab and a custom tab.
        whenShown(IconSelectDialog.class, dialog -> {
            JTabbedPane tabbedPane = find(dialog.getContentPane(), JTabbedPane.class, null);
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                tabs.add(tabbedPane.getTitleAt(i));
            }
            press(find(dialog.getContentPane(), JList.class, null), 1, 0);
        });
        // The click on index 1 is expected to end the dialog and return that icon, "configure".
        IconResource picked = onEDT(() -> new IconSelectDialog(client, client.getIconImages(), icons).enableDialog(client, null));
        assertEquals(List.of("abasoft Icons", "Eigene Icons"), tabs);
        assertEquals("configure", picked.getIconName());

        // Escape must cancel, so enableDialog returns null even though icons.get(0) is passed as
        // the current icon.
        whenShown(IconSelectDialog.class, dialog -> press(find(dialog.getContentPane(), JList.class, null), 0, KeyEvent.VK_ESCAPE));
        assertNull(onEDT(() -> new IconSelectDialog(client, icons).enableDialog(client, icons.get(0))));
    }

    @Test
    void uploadedImageGoesToServerAndCacheAndDeleteDialogRemovesIt() throws Exception {
        // ein 16-Bit-PNG, nicht quadratisch
        ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {16, 16, 16},
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        // A 40x20 image with 16 bits per channel and a space in its name. The assertions below
        // expect the upload to accept it, keep its width of 40 and store it as "mein_bild.png".
        File image = Files.createDirectories(dir.resolve("bilder")).resolve("mein bild.png").toFile();
        ImageIO.write(new BufferedImage(model, model.createCompatibleWritableRaster(40, 20), false, null), "png", image);

        List<String> seen = new ArrayList<>();
        // Every step runs inside the callback and disposes the dialog in finally, so the
        // enableDialog call below returns even if a step throws.
        whenShown(IconSelectDialog.class, dialog -> {
            try {
                // Tab index 1 is the custom icon tab, which holds the upload and delete buttons.
                find(dialog.getContentPane(), JTabbedPane.class, null).setSelectedIndex(1);
                // This must be registered before the click, because pressing the upload button
                // opens the file dialog.
                chooseFiles(image);
                find(dialog.getContentPane(), JButton.class, "Neues Icon hochladen").doClick();
                try {
                    // The expected "true 1 4" means the file is on the server, its entry holds 1,
                    // and all four cache sizes exist.
                    seen.add(Files.isRegularFile(serverFile("mein_bild.png")) + " " + symlIcon("mein_bild.png") + " " + cachedSizes("mein_bild.png"));
                    seen.add(String.valueOf(ImageIO.read(serverFile("mein_bild.png").toFile()).getWidth()));
                } catch (Exception e) {
                    // The exception is recorded rather than thrown, so the final comparison of
                    // seen shows what failed.
                    seen.add(e.toString());
                }
                whenShown(CustomIconDeleteDialog.class, delete -> {
                    JList<?> list = find(delete.getContentPane(), JList.class, null);
                    // The uploaded icon is expected to be the first and only entry in the delete
                    // dialog.
                    seen.add(((IconResource) list.getModel().getElementAt(0)).getIconName() + " von " + list.getModel().getSize());
                    list.setSelectedIndex(0);
                    find(delete.getContentPane(), JButton.class, "Löschen").doClick();
                });
                find(dialog.getContentPane(), JButton.class, "Icon löschen").doClick();
            } finally {
                dialog.dispose();
            }
        });
        onEDT(() -> new IconSelectDialog(client, client.getIconImages(), List.of()).enableDialog(client, null));
        assertEquals(List.of("true 1 4", "40", "mein_bild.png von 1"), seen);
        // After the delete, the server file, the registration and every cached size are gone.
        assertTrue(!Files.exists(serverFile("mein_bild.png")));
        assertEquals("", symlIcon("mein_bild.png"));
        assertEquals(0, cachedSizes("mein_bild.png"));
        // ein Eintrag ohne Datei auf dem Server wird beim Abgleich entfernt
        assertEquals("", symlIcon("fehlt.png"));
    }

    @Test
    void uploadOfSeveralImagesAsksBeforeReplacingThePngAndSkipsAnUnreadableOne() throws Exception {
        // foto.png is registered with 1 and gets an 8x8 PNG on the server, so uploading foto.jpg
        // under the name foto.png collides and raises the replace question.
        client.getEVAConnector().executeCommand("EVA", "S ^PRM(\"SYMLICON\",\"foto.png\")=1");
        client.getEVAConnector().putSmallFileToServer(CustomIconHelper.getPathToImageFile(client.getEVAConnector(), "foto.png"),
                CustomIconHelper.convertBufferedImageToByteArray(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png"), true);
        Path bilder = Files.createDirectories(dir.resolve("bilder"));
        // The file cannot be read as an image. The upload must report it in a notice and still
        // handle the next file.
        Files.write(bilder.resolve("defekt.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H'});
        File foto = bilder.resolve("foto.jpg").toFile();
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", foto);

        List<String> seen = new ArrayList<>();
        whenShown(IconSelectDialog.class, dialog -> {
            try {
                find(dialog.getContentPane(), JTabbedPane.class, null).setSelectedIndex(1);
                chooseFiles(bilder.resolve("defekt.png").toFile(), foto);
                // One upload raises both dialogs: the replace question is answered "Ja" and the
                // notice is acknowledged. The expected titles in seen put the question before the
                // notice.
                whenShown(JnaDialog.class, replace -> {
                    seen.add(replace.getTitle());
                    find(replace.getContentPane(), JButton.class, "Ja").doClick();
                });
                whenShown(OkDialog.class, error -> {
                    seen.add(error.getTitle());
                    find(error.getContentPane(), JButton.class, "OK").doClick();
                });
                find(dialog.getContentPane(), JButton.class, "Neues Icon hochladen").doClick();
                // "2" is expected after the replace, the entry having been seeded with 1.
                seen.add(symlIcon("foto.png"));
                // "Abbrechen" bei der Frage ersetzt nichts
                chooseFiles(foto);
                // This is registered after chooseFiles. Each callback waits for its own dialog, so
                // the order between them does not matter.
                whenShown(JnaDialog.class, replace -> find(replace.getContentPane(), JButton.class, "Abbrechen").doClick());
                find(dialog.getContentPane(), JButton.class, "Neues Icon hochladen").doClick();
                seen.add(symlIcon("foto.png"));
            } catch (Exception e) {
                seen.add(e.toString());
            } finally {
                dialog.dispose();
            }
        });
        onEDT(() -> new IconSelectDialog(client, client.getIconImages(), List.of()).enableDialog(client, null));
        assertEquals(List.of("EVA Arbeitsplatz - Frage", "EVA Arbeitsplatz - Hinweis", "2", "2"), seen);
        // A width of 30 shows the server file now holds the uploaded photo, not the 8x8 image it
        // replaced.
        assertEquals(30, ImageIO.read(serverFile("foto.png").toFile()).getWidth());
    }

    @Test
    void synchronizeAndSyncImageFillLocalCacheFromServer() throws Exception {
        byte[] png = CustomIconHelper.convertBufferedImageToByteArray(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png");
        // Only alt.png gets a server file. fehlt.png stays registered without one.
        client.getEVAConnector().putSmallFileToServer(CustomIconHelper.getPathToImageFile(client.getEVAConnector(), "alt.png"), png, true);
        Preferences cached = Preferences.userRoot().node("/de/dalredor/EVAClient/CustomIcons");

        // The keys assertion below shows that only icons with a server file are recorded in
        // preferences, each with its registration value as text.
        CustomIconHelper.synchronize(client);
        assertEquals(4, cachedSizes("alt.png"));
        assertEquals(0, cachedSizes("fehlt.png"));
        assertEquals("3", cached.get("alt.png", ""));
        assertEquals(List.of("alt.png"), List.of(cached.keys()));

        client.getEVAConnector().executeCommand("EVA", "S ^PRM(\"SYMLICON\",\"neu.png\")=1");
        client.getEVAConnector().putSmallFileToServer(CustomIconHelper.getPathToImageFile(client.getEVAConnector(), "neu.png"), png, true);
        // The path's folder does not match the server layout. The test expects only the file name
        // "neu.png" to decide what is cached.
        CustomIconHelper.syncImage(client, "/irgendwo/neu.png");
        assertEquals(4, cachedSizes("neu.png"));
        assertEquals("1", cached.get("neu.png", ""));
    }

    @Test
    void synchronizeGoesOnAfterAnUnreadableImage() throws Exception {
        client.getEVAConnector().executeCommand("EVA", "S ^PRM(\"SYMLICON\",\"a-defekt.png\")=1");
        // The file holds text instead of image bytes. synchronize must skip it and still cache
        // alt.png in all four sizes.
        client.getEVAConnector().putSmallFileToServer(CustomIconHelper.getPathToImageFile(client.getEVAConnector(), "a-defekt.png"), "kein Bild".getBytes(), true);
        byte[] png = CustomIconHelper.convertBufferedImageToByteArray(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png");
        client.getEVAConnector().putSmallFileToServer(CustomIconHelper.getPathToImageFile(client.getEVAConnector(), "alt.png"), png, true);

        CustomIconHelper.synchronize(client);
        assertEquals(0, cachedSizes("a-defekt.png"));
        assertEquals(4, cachedSizes("alt.png"));
    }
}
