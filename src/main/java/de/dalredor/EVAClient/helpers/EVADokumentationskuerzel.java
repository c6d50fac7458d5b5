/*
 * Holds one documentation abbreviation with its employee name and fills in further metadata on
 * demand through initMetadata, which reads database globals subscripted by the abbreviation. Until
 * initMetadata runs, the strings are empty, the flags false and the colors null, and each value
 * keeps that default when the globals have no entry for it.
 */
package de.dalredor.EVAClient.helpers;

import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;

public class EVADokumentationskuerzel {
    private String kuerzel = "";
    private String name = "";
    private String akz = "";
    private String passwort = "";
    private boolean isAutor;
    private boolean isBetreuer;
    private String benutzergruppe = "";
    private Color foregroundColor;
    private Color backgroundColor;

    /**
     * Dokumentationskürzel
     *
     * @param kuerzel Dokumentationskürzel
     * @param name    Name des Mitarbeiters
     */
    public EVADokumentationskuerzel(final String kuerzel, final String name) {
        this.kuerzel = kuerzel;
        this.name = name;
    }

    /**
     * Zusätzliche Metadaten aus globals holen
     *
     * @param globals Datenbankglobal
     */
    public void initMetadata(final Globals globals) {
        // kuerzel must not be null; with an empty abbreviation no lookups are made and all
        // defaults stay.
        if (kuerzel.isEmpty()) {
            return;
        }
        String value;

        value = globals.getValueFromSubindizes(new String[]{kuerzel, "AKZ"});
        if (value != null) {
            akz = value;
        }
        value = globals.getValueFromSubindizes(new String[]{kuerzel, "PASS2"});
        if (value != null) {
            passwort = value;
        }
        value = globals.getValueFromSubindizes(new String[]{kuerzel, "BGRUPPE"});
        if (value != null) {
            benutzergruppe = value;
        }
        value = globals.getValueFromSubindizes(new String[]{kuerzel, "FARBE"});
        if (value != null) {
            // Colors are taken only if parsing yields exactly two, first foreground and then
            // background; otherwise both keep their previous values.
            final Color[] colors = MumpsHelper.getMumpsColors(value);
            if ((colors != null) && (colors.length == 2)) {
                foregroundColor = colors[0];
                backgroundColor = colors[1];
            }
        }
        value = globals.getValueFromSubindizes(new String[]{kuerzel, "BEARZT"});
        // Only the exact value J sets a flag. Any other value leaves the flag as it is and never
        // resets it to false, so repeated calls can only turn flags on.
        if ((value != null) && value.equals("J")) {
            isBetreuer = true;
        }
        value = globals.getValueFromSubindizes(new String[]{kuerzel, "AUTOR"});
        if ((value != null) && value.equals("J")) {
            isAutor = true;
        }
    }

    public String getKuerzel() {
        return kuerzel;
    }

    public String getName() {
        return name;
    }

    public String getAkz() {
        return akz;
    }

    public String getPasswort() {
        return passwort;
    }

    public boolean isAutor() {
        return isAutor;
    }

    public boolean isBetreuer() {
        return isBetreuer;
    }

    public String getBenutzergruppe() {
        return benutzergruppe;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }
}
