/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): one node with a value, read with EVAConnector.getGlobals.
 */
package de.dalredor.EVAJavaCouplingInterface;

/**
 * A node that has a value. Its subscripts are relative to the base node of the {@link Globals} it
 * belongs to: for {@code getGlobals(uci, "TMPRM", 2, "WZ")} the node {@code ^TMPRM("WZ","1","MAXANZ")}
 * has the subscripts {@code ["1", "MAXANZ"]}.
 */
public class Global {

    private final String[] indizes;
    private final String value;

    Global(final String[] indizes, final String value) {
        this.indizes = indizes;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The subscripts relative to the base node of the {@link Globals}. */
    public String[] getIndizes() {
        return indizes.clone();
    }
}
