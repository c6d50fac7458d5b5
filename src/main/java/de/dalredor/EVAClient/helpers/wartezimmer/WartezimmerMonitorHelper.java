/*
 * Sends commands to the RESTSRVWaitingroomMonitor routine through the EVA connector, for the UCI
 * from evaClient: one call lists rooms, the other calls a patient into a room. Both methods catch
 * remote and MUMPS failures and log them, so callers never receive those exceptions.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.logging.Level;

public class WartezimmerMonitorHelper {

    /**
     * Separators of the text that listRooms returns: the first splits the fields of one entry, the
     * second splits the entries.
     */
    private static final String SPLITCHAR = "\u001f";
    private static final String LINESPLITCHAR = "\u001e";

    /**
     * Each line must split into exactly two fields, key then value; lines with fewer or more
     * fields are skipped, and a repeated key keeps the last value. Because split drops trailing
     * empty strings, a line that ends in the separator has one field and is skipped. On failure an
     * empty map is returned.
     */
    public static HashMap<String, String> getRäume(EVAClientInterface evaClient) {
        HashMap<String, String> räume = new HashMap<>();
        try {
            String text = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$listRooms^RESTSRVWaitingroomMonitor()");
            for (String line : text.split(LINESPLITCHAR)) {
                String[] lineElements = line.split(SPLITCHAR);
                if (lineElements.length == 2) {
                    räume.put(lineElements[0], lineElements[1]);
                }
            }
            evaClient.getLogger().log(Level.FINEST, "Räume aufgelistet");
            return räume;
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Räume - Datenbankeintrag konnte nicht gefunden werden.", ex);
            return new HashMap<>();
        }
    }

    /**
     * The patient ID goes into the command as a plain number, while both IDs are quoted and
     * escaped, so A"1 becomes "A""1".
     */
    public static void callPatient(EVAClientInterface evaClient, long patientId, String wartezimmerId, String raumId) {
        try {
            evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$postCallPatient^RESTSRVWaitingroomMonitor(" + patientId + ",\"" + escapeMumpsString(wartezimmerId) + "\",\"" + escapeMumpsString(raumId) + "\")");
            evaClient.getLogger().log(Level.FINEST, "Patient {0} aus Wartezimmer {1} in Raum {2} gerufen.", new Object[]{patientId, wartezimmerId, raumId});
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Aufrufen des Patienten fehlgeschlagen.", ex);
        }
    }

    // Doubles quotes so the value stays inside a MUMPS string literal.
    private static String escapeMumpsString(String value) {
        // String.valueOf turns a null value into the text null instead of throwing.
        return String.valueOf(value).replace("\"", "\"\"");
    }
}
