/*
 * Drives ConfigurableObjectEditor and ConfigurableObjectTabbedEditor on the event dispatch thread.
 * Each test builds a ConfigurableObject whose settings are bound to ByReference holders, edits the
 * components that find locates by setting key, clicks a button, and then checks both the stored
 * Preferences and the holder values. forgetStoredSettings removes the preference nodes first, so
 * values from an earlier run cannot leak in. The holders and the applied list are instance fields,
 * and JUnit creates a new instance per test method by default, so they start fresh for each test.
 */
package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;

class ConfigurableObjectEditorTest {

    /** Die Knoten der Einstellungen, die die Tests prüfen: ohne gespeicherte Werte eines früheren Laufs. */
    @BeforeEach
    void forgetStoredSettings() throws Exception {
        // The three paths match the identifiers used below; the two created through longAndChoice
        // lie under this test class's path rather than under ConfigurableObject's.
        for (String node : List.of("de/dalredor/EVAClient/configuration/ConfigurableObject/EditorTest",
                "de/dalredor/EVAClient/helpers/ConfigurableObjectEditorTest/EditorLongTest",
                "de/dalredor/EVAClient/helpers/ConfigurableObjectEditorTest/TabbedLongTest")) {
            // node() creates a missing node, so removeNode also works on a first run when nothing
            // was stored.
            Preferences.userRoot().node(node).removeNode();
        }
    }

    @Test
    void okStoresEditedSettingsInPreferences() throws Exception {
        ByReference<Integer> anzahl = new ByReference<>(3);
        ByReference<String> name = new ByReference<>("alt");
        ByReference<Boolean> aktiv = new ByReference<>(false);
        ConfigurableObject object = new ConfigurableObject("EditorTest");
        // The first argument of each setting is also the component name that find looks up in the
        // editor.
        object.addSetting("anzahl", "Anzahl", anzahl, 3, 1, 10);
        object.addSetting("name", "Name", name, "alt");
        object.addSetting("aktiv", "Aktiv", aktiv, false);
        // readConfig runs before the editor opens; the node was removed beforehand, so there are
        // no stored values to load.
        object.readConfig();

        // Swing work stays on the event dispatch thread; checked exceptions are wrapped because
        // the Runnable cannot throw them, and any failure inside makes invokeAndWait throw in the
        // test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                ConfigurableObjectEditor editor = new ConfigurableObjectEditor(null, object, 1f, Logger.getAnonymousLogger());
                find(editor.getContentPane(), JSpinner.class, "anzahl").setValue(7);
                find(editor.getContentPane(), JTextField.class, "name").setText("neu");
                find(editor.getContentPane(), JCheckBox.class, "aktiv").setSelected(true);
                find(editor.getContentPane(), JButton.class, "OK").doClick();
                // OK closes the dialog by disposing it, so it is no longer displayable.
                assertFalse(editor.isDisplayable());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The edit 3 to 7 lands both in Preferences as an int and in the anzahl holder.
        assertEquals(7, object.getPrefs().getInt("anzahl", 0));
        assertEquals("neu", object.getPrefs().get("name", ""));
        assertEquals(true, object.getPrefs().getBoolean("aktiv", false));
        assertEquals(7, anzahl.value);
    }

    private final ByReference<Long> grenze = new ByReference<>(5L);
    private final ByReference<String> schein = new ByReference<>("K");
    /**
     * Gets one "grenze schein" string per applyConfig call, so the tabbed test can count calls and
     * see the values used.
     */
    private final List<String> applied = new ArrayList<>();

    /** Eine Long- und eine Auswahl-Einstellung (Kürzel, Bezeichnung, ...); applyConfig merkt sich die Werte. */
    private ConfigurableObject longAndChoice(String identifier) throws ConfigurableObjectException {
        // The anonymous subclass records the holder values at the moment applyConfig is called.
        ConfigurableObject object = new ConfigurableObject(identifier) {
            @Override
            public void applyConfig() {
                applied.add(grenze.value + " " + schein.value);
            }
        };
        object.addSetting("grenze", "Grenze", grenze, 5L);
        // Choices come in pairs of code and label (K/Kasse, P/Privat); the combo shows the label
        // while the stored value is the code, as the tests check.
        object.addSetting("schein", "Schein", schein, "K").setChoices(new String[] { "K", "Kasse", "P", "Privat" });
        return object;
    }

    /** Wie ein Klick auf den Pfeil nach oben und die Wahl des zweiten Eintrags. */
    private static void changeLongAndChoice(java.awt.Container dialog) {
        JSpinner spinner = find(dialog, JSpinner.class, "grenze");
        // One step up from the default 5 gives the 6 that both tests expect.
        spinner.setValue(spinner.getNextValue());
        JComboBox<?> combo = find(dialog, JComboBox.class, "schein");
        // The default code K shows as Kasse at index 0, so index 1 selects Privat, stored as P.
        assertEquals("Kasse", combo.getSelectedItem().toString());
        combo.setSelectedIndex(1);
    }

    @Test
    void okStoresLongAndChoiceSettings() throws Exception {
        ConfigurableObject object = longAndChoice("EditorLongTest");
        SwingUtilities.invokeAndWait(() -> {
            try {
                ConfigurableObjectEditor editor = new ConfigurableObjectEditor(null, object, 1f, Logger.getAnonymousLogger());
                changeLongAndChoice(editor.getContentPane());
                find(editor.getContentPane(), JButton.class, "OK").doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Worked result: grenze 5 plus one step is stored as the long 6, and schein index 1
        // (Privat) is stored as P.
        assertEquals(6L, object.getPrefs().getLong("grenze", 0));
        assertEquals("P", object.getPrefs().get("schein", ""));
        assertEquals(6L, grenze.value);
    }

    @Test
    void tabbedEditorAnwendenStoresAndApplies() throws Exception {
        ConfigurableObject object = longAndChoice("TabbedLongTest");
        HashMap<String, ConfigurableObject> objects = new HashMap<>();
        objects.put("Test", object);
        SwingUtilities.invokeAndWait(() -> {
            try {
                ConfigurableObjectTabbedEditor editor = new ConfigurableObjectTabbedEditor(null, Logger.getAnonymousLogger(), objects, "Test", 1f);
                changeLongAndChoice(editor.getContentPane());
                // Anwenden stores and applies but keeps the dialog open; Abbrechen then closes it.
                find(editor.getContentPane(), JButton.class, "Anwenden").doClick();
                assertTrue(editor.isDisplayable());
                find(editor.getContentPane(), JButton.class, "Abbrechen").doClick();
                assertFalse(editor.isDisplayable());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Exactly one applyConfig call with the edited values: Abbrechen after Anwenden neither
        // applies again nor takes back the stored preferences.
        assertEquals(List.of("6 P"), applied);
        assertEquals(6L, object.getPrefs().getLong("grenze", 0));
        assertEquals("P", object.getPrefs().get("schein", ""));
    }
}
