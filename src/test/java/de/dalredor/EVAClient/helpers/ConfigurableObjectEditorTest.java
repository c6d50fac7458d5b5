package de.dalredor.EVAClient.helpers;

import static de.dalredor.EVAClient.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;

class ConfigurableObjectEditorTest {

    @Test
    void okStoresEditedSettingsInPreferences() throws Exception {
        ByReference<Integer> anzahl = new ByReference<>(3);
        ByReference<String> name = new ByReference<>("alt");
        ByReference<Boolean> aktiv = new ByReference<>(false);
        ConfigurableObject object = new ConfigurableObject("EditorTest");
        object.addSetting("anzahl", "Anzahl", anzahl, 3, 1, 10);
        object.addSetting("name", "Name", name, "alt");
        object.addSetting("aktiv", "Aktiv", aktiv, false);
        object.readConfig();

        SwingUtilities.invokeAndWait(() -> {
            try {
                ConfigurableObjectEditor editor = new ConfigurableObjectEditor(null, object, 1f, Logger.getAnonymousLogger());
                find(editor.getContentPane(), JSpinner.class, "anzahl").setValue(7);
                find(editor.getContentPane(), JTextField.class, "name").setText("neu");
                find(editor.getContentPane(), JCheckBox.class, "aktiv").setSelected(true);
                find(editor.getContentPane(), JButton.class, "OK").doClick();
                assertFalse(editor.isDisplayable());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        assertEquals(7, object.getPrefs().getInt("anzahl", 0));
        assertEquals("neu", object.getPrefs().get("name", ""));
        assertEquals(true, object.getPrefs().getBoolean("aktiv", false));
        assertEquals(7, anzahl.value);
    }
}
