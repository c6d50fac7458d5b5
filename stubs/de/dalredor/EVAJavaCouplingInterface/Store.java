/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): the variable tree of the in-process stand-in server.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A tree of MUMPS variables: the globals of the stand-in server (one store for all UCIs), or the
 * locals of one command line. A variable is addressed by its name (without "^") and its subscripts.
 * Subscripts are kept as strings and sorted as MUMPS collates them: canonical numbers first, in
 * numeric order, then all other strings in string order. Every access is synchronized.
 */
final class Store {

    /** A canonical MUMPS number: no leading zeros, no trailing fraction zeros, no "+", no "-0". */
    private static final Pattern CANONICAL_NUMBER =
            Pattern.compile("0|-?(?:[1-9][0-9]*(?:\\.[0-9]*[1-9])?|\\.[0-9]*[1-9])");

    /** MUMPS collation of subscripts: the empty string, numbers in numeric order, then strings. */
    static final Comparator<String> COLLATION = (a, b) -> {
        if (a.equals(b)) {
            return 0;
        }
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() ? -1 : 1;
        }
        final boolean aIsNumber = isCanonicalNumber(a);
        final boolean bIsNumber = isCanonicalNumber(b);
        if (aIsNumber && bIsNumber) {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        if (aIsNumber != bIsNumber) {
            return aIsNumber ? -1 : 1;
        }
        return a.compareTo(b);
    };

    static boolean isCanonicalNumber(final String s) {
        return CANONICAL_NUMBER.matcher(s).matches();
    }

    /** One node of the tree: an optional value and the subnodes by subscript. */
    static final class Node {
        String value;
        final TreeMap<String, Node> children = new TreeMap<>(COLLATION);

        boolean isEmpty() {
            return value == null && children.isEmpty();
        }
    }

    private final Map<String, Node> variables = new TreeMap<>();

    /** The value of the node, null when it has none. */
    synchronized String get(final String name, final List<String> subscripts) {
        final Node node = find(name, subscripts);
        return node == null ? null : node.value;
    }

    /** $DATA of the node: 0 (absent), 1 (value), 10 (subnodes), 11 (both). */
    synchronized int data(final String name, final List<String> subscripts) {
        final Node node = find(name, subscripts);
        if (node == null) {
            return 0;
        }
        return (node.value != null ? 1 : 0) + (node.children.isEmpty() ? 0 : 10);
    }

    synchronized void set(final String name, final List<String> subscripts, final String value) {
        Node node = variables.computeIfAbsent(name, n -> new Node());
        for (final String subscript : subscripts) {
            node = node.children.computeIfAbsent(subscript, s -> new Node());
        }
        node.value = value;
    }

    /** Removes the node with all its subnodes, and ancestors left without data. */
    synchronized void kill(final String name, final List<String> subscripts) {
        if (subscripts.isEmpty()) {
            variables.remove(name);
            return;
        }
        final List<Node> path = new ArrayList<>();
        Node node = variables.get(name);
        for (final String subscript : subscripts.subList(0, subscripts.size() - 1)) {
            if (node == null) {
                return;
            }
            path.add(node);
            node = node.children.get(subscript);
        }
        if (node == null) {
            return;
        }
        path.add(node);
        node.children.remove(subscripts.get(subscripts.size() - 1));
        for (int i = path.size() - 1; i > 0 && path.get(i).isEmpty(); i--) {
            path.get(i - 1).children.remove(subscripts.get(i - 1));
        }
        if (path.get(0).isEmpty()) {
            variables.remove(name);
        }
    }

    /** Removes all variables. */
    synchronized void killAll() {
        variables.clear();
    }

    /** The subscripts directly below the node, in collation order. */
    synchronized List<String> subscripts(final String name, final List<String> subscripts) {
        final Node node = find(name, subscripts);
        return node == null ? new ArrayList<>() : new ArrayList<>(node.children.keySet());
    }

    /** A detached copy of the node and {@code depth} levels below it, null when the node is absent. */
    synchronized Node copy(final String name, final List<String> subscripts, final int depth) {
        final Node node = find(name, subscripts);
        return node == null ? null : copy(node, depth);
    }

    private static Node copy(final Node node, final int depth) {
        final Node copy = new Node();
        copy.value = node.value;
        if (depth > 0) {
            for (final Map.Entry<String, Node> child : node.children.entrySet()) {
                copy.children.put(child.getKey(), copy(child.getValue(), depth - 1));
            }
        }
        return copy;
    }

    private Node find(final String name, final List<String> subscripts) {
        Node node = variables.get(name);
        for (int i = 0; node != null && i < subscripts.size(); i++) {
            node = node.children.get(subscripts.get(i));
        }
        return node;
    }
}
