package de.dalredor.EVAClient.helpers;

/**
 * Kennung einer Tabellenspalte; ihr Name identifiziert die Spalte in gespeicherten Tabellen-Layouts.
 */
public class ColumnIdentifier {

    private final String name;

    public ColumnIdentifier(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
