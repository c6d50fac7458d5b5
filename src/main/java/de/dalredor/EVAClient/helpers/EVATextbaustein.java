/*
 * Mutable holder for a text block's name, description, width, password and numbered text lines;
 * getText joins those lines into one string.
 */
package de.dalredor.EVAClient.helpers;

import java.util.Map;

public class EVATextbaustein {
    private String name;
    private String beschreibung;
    private String passwort;
    private String breite;
    /**
     * Maps line number to text; null until setTextMap is called, and the map passed in is stored
     * as given.
     */
    private Map<Integer, String> textMap;

    public EVATextbaustein(final String name, final String beschreibung, final String breite, final String passwort) {
        this.name = name;
        this.beschreibung = beschreibung;
        this.breite = breite;
        this.passwort = passwort;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getBeschreibung() {
        return beschreibung;
    }

    public void setBeschreibung(final String beschreibung) {
        this.beschreibung = beschreibung;
    }

    public String getPasswort() {
        return passwort;
    }

    public void setPasswort(final String passwort) {
        this.passwort = passwort;
    }

    public String getBreite() {
        return breite;
    }

    public void setBreite(final String breite) {
        this.breite = breite;
    }

    public Map<Integer, String> getTextMap() {
        return textMap;
    }

    public void setTextMap(final Map<Integer, String> textMap) {
        this.textMap = textMap;
    }

    /**
     * Joins the non-null values with newlines in the map's iteration order, which follows the keys
     * only for a sorted map. For example, a TreeMap {1=a, 2=null, 3=b} gives a, a newline, then b,
     * and a null or empty map gives the empty string.
     */
    public String getText() {
        if ((textMap == null) || (textMap.isEmpty())) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        for (final Map.Entry<Integer, String> entry : textMap.entrySet()) {
            final String value = entry.getValue();
            if (value != null) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(value);
            }
        }
        return text.toString();
    }
}
