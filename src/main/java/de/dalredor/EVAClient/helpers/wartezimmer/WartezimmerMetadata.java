/*
 * Loads the display settings of one waiting room or treatment room from the TMPRM global, for the
 * UCI returned by getTvUCI, and keeps them as plain fields for callers to read. The constructor
 * stores the connection objects and calls refresh. refresh fetches the node subscripted by RAUM or
 * WZ and the ID once, then reads the name, colour codes, to-do flag, patient limit or sort flag
 * from its subnodes. The getters only return the values from the last refresh, so a caller must
 * call refresh again to see changed settings.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WartezimmerMetadata {
    /**
     * Subscript of the node to read; when null, refresh skips the database and only sets the name
     * to Unbekannt.
     */
    private final String wartezimmerID;
    
    private final EVAClientInterface evaClient;
    private final EVAConnector connector;
    private final Logger logger;
    private String wartezimmerName;
    private Color headerBackground;
    private Color headerForeground;
    private Color contentForeground;
    private Color contentBackground;
    /**
     * Fixed at construction: true reads the RAUM subtree with a patient limit, false reads the WZ
     * subtree with the to-do flag and the sort flag.
     */
    private final boolean isRaum;
    /**
     * Only a refresh of a waiting room changes this; for rooms it stays true.
     */
    private boolean sortierungAuchNachTermin = true;
    /**
     * Stays zero unless a room node holds a valid integer under MAXANZ; waiting rooms keep zero.
     */
    private int maxAnzahl = 0;
    private Color bgForeground;
    private Color hzvForeground;
    private Color privatForeground;
    private boolean isToDoList;

    /**
     * The logger is assigned before refresh runs because refresh logs parse errors with it.
     * Construction fails with the same exceptions as refresh, since the settings are loaded here.
     */
    public WartezimmerMetadata(EVAClientInterface evaClient, EVAConnector connector, String wartezimmerID, boolean isRaum) throws RemoteException, MumpsExecuteException {
        this.evaClient = evaClient;
        this.connector = connector;
        this.wartezimmerID = wartezimmerID;
        this.isRaum = isRaum;

        logger = evaClient.getLogger();
        refresh();
    }
    
    /**
     * Declared final because the constructor calls it, so a subclass override cannot run on a
     * half-built object. Each colour is read the same way. A missing or blank value leaves the
     * field unchanged. A value such as " 12 " is trimmed to 12 and passed to
     * MumpsHelper.getMumpsColor. A non-numeric value such as "rot" is logged as a warning and also
     * leaves the field unchanged. Unchanged means null on the first load and the earlier value on
     * later refreshes.
     */
    public final void refresh() throws RemoteException, MumpsExecuteException {
        if (wartezimmerID != null) {
            String tvUCI = evaClient.getTvUCI();
            
            // Every later read in this method looks up a subnode of this one fetched object.
            Globals globals = connector.getGlobals(tvUCI, "TMPRM", 4, new String[] {isRaum ? "RAUM":"WZ", wartezimmerID});
            // With no subscripts this yields the value stored at the node itself, which becomes
            // the display name.
            wartezimmerName = globals.getValueFromSubindizes();
            
            // Todo-Liste als Wartezimmer
            isToDoList = isRaum ? false : Objects.equals("X", globals.getValueFromSubindizes("TODO_LISTE")); 
            
            // Hintergrund für Kopfzeile einlesen
            String colorString = null;
            try {
                // The header colours sit under FN, HD with HG or VG, and the content colours under
                // FN, CO with HG or VG.
                colorString = globals.getValueFromSubindizes("FN", "HD", "HG");
                if (colorString != null && !colorString.trim().isEmpty()) {
                    colorString = colorString.trim();
                    // Trimming first lets surrounding spaces pass; any other non-numeric text
                    // throws NumberFormatException into the catch below.
                    int colorNumber = Integer.parseInt(colorString);
                    headerBackground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                // The warning names the kind and the ID of the entry, and refresh then goes on
                // with the next setting instead of failing.
                logger.log(Level.WARNING, "Fehler beim Auslesen der Hintergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + colorString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Vordergrund für Kopfzeile einlesen
            String headerForegroundString = null;
            try {
                headerForegroundString = globals.getValueFromSubindizes("FN", "HD", "VG");
                if (headerForegroundString != null && !headerForegroundString.trim().isEmpty()) {
                    headerForegroundString = headerForegroundString.trim();
                    int colorNumber = Integer.parseInt(headerForegroundString);
                    headerForeground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der Vordergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + headerForegroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Vordergrund für BG einlesen
            String bgForegroundString = null;
            try {
                // A fourth subscript under FN, CO, VG selects a per-group colour, kept apart from
                // the general content foreground read from FN, CO, VG itself further down.
                bgForegroundString = globals.getValueFromSubindizes("FN", "CO", "VG", "BG");
                if (bgForegroundString != null && !bgForegroundString.trim().isEmpty()) {
                    bgForegroundString = bgForegroundString.trim();
                    int colorNumber = Integer.parseInt(bgForegroundString);
                    bgForeground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der BG-Vordergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + bgForegroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Vordergrund für HZV einlesen
            String hzvForegroundString = null;
            try {
                hzvForegroundString = globals.getValueFromSubindizes("FN", "CO", "VG", "HZV");
                if (hzvForegroundString != null && !hzvForegroundString.trim().isEmpty()) {
                    hzvForegroundString = hzvForegroundString.trim();
                    int colorNumber = Integer.parseInt(hzvForegroundString);
                    hzvForeground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der HzV-Vordergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + hzvForegroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Vordergrund für PRIVAT einlesen
            String privatForegroundString = null;
            try {
                privatForegroundString = globals.getValueFromSubindizes("FN", "CO", "VG", "PR");
                if (privatForegroundString != null && !privatForegroundString.trim().isEmpty()) {
                    privatForegroundString = privatForegroundString.trim();
                    int colorNumber = Integer.parseInt(privatForegroundString);
                    privatForeground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der Privat-Vordergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + privatForegroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Hintergrund für Inhaltsbereich auslesen
            String contentBackgroundString = null;
            try {
                contentBackgroundString = globals.getValueFromSubindizes("FN", "CO", "HG");
                if (contentBackgroundString != null && !contentBackgroundString.trim().isEmpty()) {
                    contentBackgroundString = contentBackgroundString.trim();
                    int colorNumber = Integer.parseInt(contentBackgroundString);
                    contentBackground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der Hintergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + contentBackgroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Vordergrund für Inhaltsbereich auslesen
            String contentForegroundString = null;
            try {
                contentForegroundString = globals.getValueFromSubindizes("FN", "CO", "VG");
                if (contentForegroundString != null && !contentForegroundString.trim().isEmpty()) {
                    contentForegroundString = contentForegroundString.trim();
                    int colorNumber = Integer.parseInt(contentForegroundString);
                    contentForeground = MumpsHelper.getMumpsColor(colorNumber);
                }
            }
            catch (NumberFormatException e) {
                logger.log(Level.WARNING, "Fehler beim Auslesen der Vordergrund-Farbe für " + (isRaum ? "Raum" : "Wartezimmer") + wartezimmerID + ": " + contentForegroundString + " ist keine gültige Integer-Zahl.", e);
            }
            
            // Lese maximale Anzahl von Patienten in einem Raum
            if (isRaum) {
                String maxAnzahlString = null;
                try {
                    // Only rooms carry a limit; a bad value logs a warning and keeps the previous
                    // limit, which is zero on the first load.
                    maxAnzahlString = globals.getValueFromSubindizes("MAXANZ");
                    if (maxAnzahlString != null && !maxAnzahlString.trim().isEmpty()) {
                        maxAnzahlString = maxAnzahlString.trim();
                        int maxAnzahlNumber = Integer.parseInt(maxAnzahlString);
                        maxAnzahl = maxAnzahlNumber;
                    }
                }
                catch (NumberFormatException e) {
                    logger.log(Level.WARNING, "Fehler beim Auslesen der maximalen Patientenzahl für Raum " + wartezimmerID + ": " + maxAnzahlString + " ist keine gültige Integer-Zahl.", e);
                }
            }
            else {
                // Lese Sortierung für Wartezimmer
                String sortierungAnkunftzeit = globals.getValueFromSubindizes("SORT_ANKUNFTZEIT");
                // Only the exact value X clears sortierungAuchNachTermin; null or any other text
                // sets it to true, so each refresh of a waiting room recomputes the flag.
                if (sortierungAnkunftzeit != null && sortierungAnkunftzeit.equals("X")) {
                    sortierungAuchNachTermin = false;
                }
                else {
                    sortierungAuchNachTermin = true;
                }
            }
        }
        else {
            // Without an ID nothing is read: the colours stay null, maxAnzahl stays 0, the to-do
            // flag stays false and the sort flag stays true.
            wartezimmerName = "Unbekannt";
        }
    }
    
    /**
     * Joins name and ID as "Name (ID)", so name Flur and ID 3 give "Flur (3)"; a null or empty
     * name returns the ID alone.
     */
    public String getWartezimmerNameAndID() {
    	if (wartezimmerName != null && !wartezimmerName.isEmpty()) {
    		return wartezimmerName + " (" + wartezimmerID + ")";
    	}
    	else {
    		return wartezimmerID;
    	}
    }

    public String getWartezimmerName() {
        return wartezimmerName;
    }

    /**
     * The new name lasts only until the next refresh, which reads it from the database again
     * whenever the ID is set.
     */
    public void setWartezimmerName(String wartezimmerName) {
        this.wartezimmerName = wartezimmerName;
    }

    public Color getHeaderBackground() {
        return headerBackground;
    }

    public Color getHeaderForeground() {
        return headerForeground;
    }

    @Override
    public String toString() {
        // Delegates so that string concatenation and any component that calls toString show the
        // same name-and-ID text.
        return getWartezimmerNameAndID();
    }

    public String getWartezimmerID() {
        return wartezimmerID;
    }

    /**
     * True unless a waiting room's SORT_ANKUNFTZEIT entry was X at the last refresh.
     */
    public boolean getSortierungAuchNachTermin() {
        return sortierungAuchNachTermin;
    }

    public int getMaxAnzahl() {
        return maxAnzahl;
    }

    public Color getContentForeground() {
        return contentForeground;
    }

    public Color getContentBackground() {
        return contentBackground;
    }

    public Color getBgForeground() {
        return bgForeground;
    }

    public Color getHzvForeground() {
        return hzvForeground;
    }

    public Color getPrivatForeground() {
        return privatForeground;
    }
    
    public boolean isToDoList() {
        return isToDoList;
    }
}
