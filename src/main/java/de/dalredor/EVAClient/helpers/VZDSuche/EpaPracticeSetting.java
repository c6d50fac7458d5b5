package de.dalredor.EVAClient.helpers.VZDSuche;

/**
 * Eine Fachrichtung (Practice Setting) der ePA-Zuordnung, mit ihrer Ebene in der Hierarchie.
 */
public class EpaPracticeSetting {

    private final int level;
    private final String displayName;

    public EpaPracticeSetting(int level, String code, String codeSystem, String displayName) {
        this.level = level;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIndentedDisplayName() {
        return "  ".repeat(Math.max(0, level - 1)) + displayName;
    }
}
