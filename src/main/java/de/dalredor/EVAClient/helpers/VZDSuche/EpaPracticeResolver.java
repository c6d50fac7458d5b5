/*
 * Builds a lookup of practice-setting and author-specialty codes once, at construction, from
 * parameter globals read through the EVA connector, grouped first by code system and then by code.
 * readSpecialty walks the "practiceSettingCode" and "authorSpecialty" subtrees, turns each entry
 * that has a code into an EpaPracticeSetting, and records a status that callers read through
 * getResultMessage. resolveSpecialization splits a colon-separated subject into code system and
 * code and looks it up. When the lookup fails, it returns a setting that only carries the raw
 * subject as its display name. getSpecialization wraps this to return plain or indented display
 * text.
 */
package de.dalredor.EVAClient.helpers.VZDSuche;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EpaPracticeResolver {
    
    private final EVAClientInterface evaClient;
    private final EVAConnector connector;
    private final Logger logger;

    private String uci;
    /**
     * Maps code system (the last colon-separated part of the stored codeSystem) to code to
     * setting; it is filled once by the constructor and only read afterwards.
     */
    private Map<String, Map<String, EpaPracticeSetting>> mapSpecialty;
    /**
     * Holds "SUCCESS" or "ERROR&&" followed by a message, as set by the last readSpecialty run.
     */
    private String resultMessage;
    
    public EpaPracticeResolver(EVAClientInterface evaClient, String uci, Logger logger) {
        this.evaClient = evaClient;
        this.connector = evaClient.getEVAConnector();
        this.logger = logger;
        this.uci = uci;
        this.resultMessage = "";
        // readSpecialty needs connector, uci and logger already set, so this stays the last step;
        // it also overwrites the empty resultMessage from the line above.
        this.mapSpecialty = readSpecialty();
    }
    
    /**
     * Each call also replaces resultMessage. If both subtrees hold the same code under the same
     * code system, the authorSpecialty entry wins because it is put later. On a caught exception,
     * the entries collected so far are still returned.
     */
    public Map<String,Map<String,EpaPracticeSetting>> readSpecialty() {
        Map<String,Map<String,EpaPracticeSetting>> mapResult = new HashMap<>();
        try {
            Globals specialtyGlobals = connector.getGlobals(uci, "PRM", 7, new String[] {"EPA", "mapping", "DocumentEntry"});
            String[] indices = new String[] {"practiceSettingCode", "authorSpecialty"};
            for (String specIndex : indices) {
                GlobalMap globalMapPSC = specialtyGlobals.getGlobalMap().get(specIndex);
                if (globalMapPSC == null) {
                    // dieser Index fehlt in den Parametern
                    continue;
                }

                // Each child key is one entry id; entries without a "code" value are skipped
                // entirely.
                for (Map.Entry<String,GlobalMap> entry : globalMapPSC.getGlobalMap().entrySet()) {
                    String idString = entry.getKey();

                    // die Parameter jeder Fachrichtung/Spezialisierung holen
                    GlobalMap mapPractice = globalMapPSC.getGlobalMap().get(idString);

                    GlobalMap testVorhanden = mapPractice.get("code");
                    if (testVorhanden != null && testVorhanden.getValue() != null) {
                        String code = testVorhanden.getValue().getValue();
                        
                        String level;
                        testVorhanden = mapPractice.get("level");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            level = testVorhanden.getValue().getValue();
                        } else {
                            // A missing level counts as 0.
                            level = "0";
                        }
                        
                        String displayName;
                        testVorhanden = mapPractice.get("displayName");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            displayName = testVorhanden.getValue().getValue();
                        } else {
                            // Without a displayName the code itself is shown.
                            displayName = code;
                        }

                        String codeSystem;
                        testVorhanden = mapPractice.get("codeSystem");
                        if (testVorhanden != null && testVorhanden.getValue() != null) {
                            codeSystem = testVorhanden.getValue().getValue();
                            // Only the text after the last colon is kept, e.g. "urn:oid:1.2.3"
                            // becomes "1.2.3", so it matches the code system that
                            // resolveSpecialization extracts from a subject.
                            String[] codeSystemSplit = codeSystem.split(":");
                            if (codeSystemSplit != null) {
                                codeSystem = codeSystemSplit[codeSystemSplit.length-1];
                            }
                        } else {
                            // Entries without a codeSystem are grouped under the empty-string key.
                            codeSystem = "";
                        }
                        
                        Map<String,EpaPracticeSetting> mapCodeSystem = mapResult.get(codeSystem);
                        if (mapCodeSystem == null) {
                            mapCodeSystem = new HashMap<>();
                            mapResult.put(codeSystem, mapCodeSystem);
                        }
                        // A non-numeric level makes parseInt throw NumberFormatException, which
                        // ends the whole read in the catch below.
                        mapCodeSystem.put(code, new EpaPracticeSetting(Integer.parseInt(level), code, codeSystem, displayName));

                    }
                }
            }
            // An empty result is reported as an error, but the empty map is still returned, so
            // later lookups all fall back.
            if (mapResult.isEmpty()) {
                resultMessage = "ERROR&&Die Liste der Spezialisierungen ist leer.";
            } else {
                resultMessage = "SUCCESS";
            }
        } catch (RemoteException | MumpsExecuteException | NumberFormatException ex) {
            String message = "Fehler beim Lesen der Spezialisierungen: " + ex.getMessage();
            logger.log(Level.SEVERE, null, ex);
            resultMessage = "ERROR&&" + message;
        }
        return mapResult;
    }

    
    /**
     * Returns null only for a null subject. Example: "x:1.2.3:10" gives code "10" and code system
     * "1.2.3". A subject without a colon, or with an unknown pair, yields level 0, empty code and
     * code system, and the whole subject as display name.
     */
    public EpaPracticeSetting resolveSpecialization(String subject) {
        if (subject == null) {
            return null;
        }
        String[] subjectSplit = subject.split(":");
        if (subjectSplit.length > 1) {
            String code = subjectSplit[subjectSplit.length-1];
            String codeSystem = subjectSplit[subjectSplit.length-2];
            
            Map<String,EpaPracticeSetting> mapCodeSystem  = mapSpecialty.get(codeSystem);
            if (mapCodeSystem != null) {
                EpaPracticeSetting result = mapCodeSystem.get(code);
                if (result != null) {
                    return result;
                }
            }
        }
        
        // kein Ergebnis gefunden
        return new EpaPracticeSetting(0, "", "", subject);
    }
    
    /**
     * A null subject gives "", and an unresolved subject gives the subject text itself, because
     * resolveSpecialization returns a fallback setting in that case.
     */
    public String getSpecialization(String subject, boolean indentation) {
        EpaPracticeSetting practiceSetting = resolveSpecialization(subject);
        if (practiceSetting == null) {
            return "";
        }
        if (!indentation) {
            return practiceSetting.getDisplayName();
        } else {
            return practiceSetting.getIndentedDisplayName();
        }
    }
    
    public String getResultMessage() {
        return resultMessage;
    }
    
}
