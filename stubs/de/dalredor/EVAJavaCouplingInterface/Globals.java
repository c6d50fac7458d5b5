/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): the result of EVAConnector.getGlobals.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A copy of one node of the server (the base, e.g. {@code ^TMPRM("WZ")}) and of the levels below it
 * that were asked for. All subscripts given to its methods are relative to the base.
 */
public class Globals {

    private final String[] indizes;
    private final GlobalMap globalMap;

    Globals(final String[] indizes, final Store.Node node) {
        this.indizes = indizes.clone();
        this.globalMap = new GlobalMap(new String[0], node);
    }

    /** The base node; never null (empty when the base does not exist). */
    public GlobalMap getGlobalMap() {
        return globalMap;
    }

    /** Every node that has a value (the base included), depth first in collation order. */
    public List<Global> getGlobals() {
        final List<Global> globals = new ArrayList<>();
        globalMap.collect(globals);
        return globals;
    }

    /**
     * The value at these subscripts below the base (none: the base's own value), null when that node
     * has no value or was not read.
     */
    public String getValueFromSubindizes(final String... subindizes) {
        GlobalMap map = globalMap;
        for (int i = 0; map != null && i < subindizes.length; i++) {
            map = map.get(subindizes[i]);
        }
        return map == null || map.getValue() == null ? null : map.getValue().getValue();
    }

    /** The subscripts of the base, as given to getGlobals. */
    public String[] getIndizes() {
        return indizes.clone();
    }
}
