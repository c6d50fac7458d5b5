/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): one node of the tree read with EVAConnector.getGlobals.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * One node of a {@link Globals} tree: its value (if any) and its subnodes by subscript, sorted as
 * MUMPS collates (numbers in numeric order first, then strings).
 */
public class GlobalMap {

    private final Global value;
    private final TreeMap<String, GlobalMap> children = new TreeMap<>(Store.COLLATION);

    /** Builds the map of a copied store node; {@code indizes} is its path relative to the base. */
    GlobalMap(final String[] indizes, final Store.Node node) {
        this.value = node == null || node.value == null ? null : new Global(indizes, node.value);
        if (node != null) {
            node.children.forEach((subscript, child) -> {
                final String[] childIndizes = Arrays.copyOf(indizes, indizes.length + 1);
                childIndizes[indizes.length] = subscript;
                children.put(subscript, new GlobalMap(childIndizes, child));
            });
        }
    }

    /** The subnodes by their subscript. */
    public TreeMap<String, GlobalMap> getGlobalMap() {
        return children;
    }

    /** The subnode with this subscript, null when absent. */
    public GlobalMap get(final String subscript) {
        return children.get(subscript);
    }

    /** The value of this node, null when it has none. */
    public Global getValue() {
        return value;
    }

    /** All nodes below this one that have a value, depth first in collation order. */
    public Iterable<Global> getAllGlobalsNumericallyOrdered() {
        final List<Global> globals = new ArrayList<>();
        for (final GlobalMap child : children.values()) {
            child.collect(globals);
        }
        return globals;
    }

    /** Adds this node's value (if any) and those of all nodes below it. */
    void collect(final List<Global> globals) {
        if (value != null) {
            globals.add(value);
        }
        for (final GlobalMap child : children.values()) {
            child.collect(globals);
        }
    }
}
