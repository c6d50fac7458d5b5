/*
 * Tests search-as-you-type in the PatientenSuche panel against four patients seeded through a
 * connector. Each setter starts a search that finishes asynchronously, so the search helper polls
 * until the table's first column shows exactly the expected patient numbers in order. A later
 * search must replace the result of an earlier one.
 */
package de.dalredor.EVAClient.helpers.PatientenSuche;

import static de.dalredor.EVAClient.TestSupport.findAll;
import static de.dalredor.EVAClient.TestSupport.onEDT;
import static de.dalredor.EVAClient.TestSupport.waitFor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dalredor.EVAClient.TestSupport;
import de.dalredor.EVAClient.helpers.PatientenSuche.PatientenSuche.Geschlecht;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

class PatientenSucheTest {

    @TempDir
    Path dir;

    private PatientenSuche suche;

    @BeforeEach
    void start() throws Exception {
        // 4719 has no birth date, 4712 has neither birth date nor sex, and 4711 lists the cases
        // 4711 and 4719.
        EVAConnector connector = new EVAConnector(TestSupport.writeData(dir,
                "^PAT(4711,\"NAME\")=\"Müller\"", "^PAT(4711,\"VORNAME\")=\"Hans\"",
                "^PAT(4711,\"GEBDAT\")=\"19650312\"", "^PAT(4711,\"SEX\")=\"M\"", "^PAT(4711,\"FAELLE\")=\"4711,4719\"",
                "^PAT(4718,\"NAME\")=\"Müller\"", "^PAT(4718,\"VORNAME\")=\"Petra\"",
                "^PAT(4718,\"GEBDAT\")=\"19670923\"", "^PAT(4718,\"SEX\")=\"W\"",
                "^PAT(4719,\"NAME\")=\"Müller\"", "^PAT(4719,\"VORNAME\")=\"Hans\"", "^PAT(4719,\"SEX\")=\"M\"",
                "^PAT(4712,\"NAME\")=\"Schmidt\"", "^PAT(4712,\"VORNAME\")=\"Anna\""));
        suche = onEDT(() -> new PatientenSuche(connector, "EVA", Logger.getAnonymousLogger()));
    }

    /** Setzt im Swing-Thread und wartet, bis die Tabelle genau diese Patientennummern zeigt. */
    private void search(Runnable input, String... pnrs) throws Exception {
        onEDT(() -> {
            input.run();
            return null;
        });
        waitFor("Treffer " + List.of(pnrs), () -> {
            List<String> shown = new ArrayList<>();
            for (int row = 0; row < suche.getTableModel().getRowCount(); row++) {
                shown.add((String) suche.getTableModel().getValueAt(row, 0));
            }
            return shown.equals(List.of(pnrs));
        });
    }

    @Test
    void searchWhileTypingByNameFirstNameBirthDateAndSex() throws Exception {
        // Lowercase "mü" matches "Müller", so matching ignores case.
        search(() -> suche.setNachname("mü"), "4711", "4719", "4718");
        search(() -> suche.setVorname("P"), "4718");
        // Clearing the first name widens the result again to all three Müller entries.
        search(() -> suche.setVorname(""), "4711", "4719", "4718");
        // A day and month without a year match 4711 alone.
        search(() -> suche.setGeburtsdatum("12.03."), "4711");
        // kein gültiges Datum: der Suchbegriff wird verworfen
        search(() -> suche.setGeburtsdatum("12.3x"), "4711", "4719", "4718");
        // The name filter stays active, so only Petra remains.
        search(() -> suche.setGeschlecht(Geschlecht.Weiblich), "4718");
        // The count label uses the singular for one hit.
        waitFor("Anzahl gezeigt", () -> findAll(suche, JLabel.class, null).stream().anyMatch(l -> "1 Patient gefunden".equals(l.getText())));
    }

    @Test
    void searchByIdShowsThePatientOrAllCases() throws Exception {
        // erst die Namenssuche ganz abwarten (ein fertiges, noch nicht gemeldetes Suchergebnis käme sonst danach)
        search(() -> suche.setNachname("mü"), "4711", "4719", "4718");
        // An ID search replaces the name filter, so Schmidt appears although the name is still
        // "mü".
        search(() -> suche.setPatientID(4712), "4712");
        // An unknown ID gives an empty table.
        search(() -> suche.setPatientID(4700));
        // Once this is set, an ID search shows every case listed in the patient's FAELLE entry.
        suche.setPatientenIDSucheZeigtFaelle(true);
        search(() -> suche.setPatientID(4711), "4711", "4719");
        // zurück zur Namenssuche
        search(() -> suche.setNachname("schm"), "4712");
    }
}
