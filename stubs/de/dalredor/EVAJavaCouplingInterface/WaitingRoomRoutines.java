/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): the waiting-room routines of the in-process stand-in server (WZLIB1,
 * WZLIB2, getWaitingNumber^RESTSRVWaitingroomMonitor), doing their work on ^WZ, ^RAUM and ^WZM.
 */
package de.dalredor.EVAJavaCouplingInterface;

import java.text.SimpleDateFormat;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server routines whose effect the waiting-room list reads back (see the header of
 * {@link EVAConnector} for what each does). Entries are {@code ^WZ(wz,day,id,field)} and
 * {@code ^RAUM(raum,day,id,field)}, listed in the order of their ids; an entry is found by its table,
 * day, PNR and KOMM_ZEIT (the seconds argument).
 */
final class WaitingRoomRoutines {

    private static final String[] SET_FIELDS = { "PNR", null, null, "KOMM_ZEIT", "ANLASS", "TERMIN_PLAN",
            "TERMIN_ZEIT", "BEHANDLUNGSDAUER", "SCHEIN", null, null, null, "DOKKUE", "BETREUER", "BETREUER2", "BETREUER3" };
    private static final Pattern WAITING_NUMBER = Pattern.compile("(\\D*)(\\d+)");

    private final Store store;
    private final List<String> args;
    private final EVAConnector connector;

    private WaitingRoomRoutines(final Store store, final List<String> args, final EVAConnector connector) {
        this.store = store;
        this.args = args;
        this.connector = connector;
    }

    /**
     * Runs the routine when it is one of these.
     *
     * @return its answer ("0" done, "-1" entry not found, the number for getWaitingNumber), null when
     *         the stand-in does not run this routine
     */
    static String run(final Store store, final String entryRef, final List<String> args, final EVAConnector connector)
            throws MumpsExecuteException {
        final WaitingRoomRoutines routine = new WaitingRoomRoutines(store, args, connector);
        switch (entryRef) {
            case "KILL^WZLIB1": return routine.kill("WZ");
            case "KILL^WZLIB2": return routine.kill("RAUM");
            case "SETAL^WZLIB1": return routine.setAnlass("WZ");
            case "SETAL^WZLIB2": return routine.setAnlass("RAUM");
            case "OVERRIDE^WZLIB1": return routine.override();
            case "MOVE^WZLIB1": return routine.move("WZ", "WZ");
            case "MOVWZ2RA^WZLIB1": return routine.move("WZ", "RAUM");
            case "MOVRA2WZ^WZLIB2": return routine.move("RAUM", "WZ");
            case "MOVE^WZLIB2": return routine.move("RAUM", "RAUM");
            case "SET^WZLIB1": return routine.set();
            case "getWaitingNumber^RESTSRVWaitingroomMonitor":
                return routine.waitingNumber();
            default: return null;
        }
    }

    private String arg(final int index) {
        return index < args.size() ? args.get(index) : "";
    }

    /** The id of the entry of PNR arg(0) and KOMM_ZEIT arg(3) in ^table(arg(1),arg(2)), null when absent. */
    private String find(final String table) {
        for (final String id : store.subscripts(table, List.of(arg(1), arg(2)))) {
            if (arg(0).equals(store.get(table, List.of(arg(1), arg(2), id, "PNR")))
                    && arg(3).equals(store.get(table, List.of(arg(1), arg(2), id, "KOMM_ZEIT")))) {
                return id;
            }
        }
        return null;
    }

    private String kill(final String table) {
        final String id = find(table);
        if (id == null) {
            return "-1";
        }
        store.kill(table, List.of(arg(1), arg(2), id));
        return "0";
    }

    private String setAnlass(final String table) {
        final String id = find(table);
        if (id == null) {
            return "-1";
        }
        store.set(table, List.of(arg(1), arg(2), id, "ANLASS"), arg(4));
        return "0";
    }

    /** Place arg(4) > 0: the entry takes that place and is marked OVERRIDE; 0: the mark is removed. */
    private String override() {
        final String id = find("WZ");
        if (id == null) {
            return "-1";
        }
        if (MumpsInterpreter.number(arg(4)).signum() == 0) {
            store.kill("WZ", List.of(arg(1), arg(2), id, "OVERRIDE"));
            return "0";
        }
        final Store.Node entry = take("WZ", arg(1), id);
        field(entry, "OVERRIDE", "1");
        insert("WZ", arg(1), entry, arg(4));
        return "0";
    }

    /** The entry moves with its fields from ^from(arg(1)) to ^to(arg(4)) at place arg(5). */
    private String move(final String from, final String to) throws MumpsExecuteException {
        final String id = find(from);
        if (id == null) {
            return "-1";
        }
        final Store.Node entry = take(from, arg(1), id);
        if (from.equals("WZ") && to.equals("RAUM")) {
            field(entry, "AUS_WARTEZIMMER", arg(1));
            field(entry, "RAUM_ZEIT", Integer.toString(MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(connector.serverTime()))));
        }
        insert(to, arg(4), entry, arg(5));
        return "0";
    }

    /** A new entry in ^WZ(arg(1),arg(2)) with the fields sent, at place arg(9) (marked OVERRIDE) or at the end. */
    private String set() {
        final Store.Node entry = new Store.Node();
        for (int i = 0; i < SET_FIELDS.length; i++) {
            if (SET_FIELDS[i] != null && !arg(i).isEmpty()) {
                field(entry, SET_FIELDS[i], arg(i));
            }
        }
        if (MumpsInterpreter.number(arg(9)).signum() > 0) {
            field(entry, "OVERRIDE", "1");
        }
        insert("WZ", arg(1), entry, arg(9));
        return "0";
    }

    /** The next number of the day after the highest one, with its letters, stored for the patient arg(0). */
    private String waitingNumber() throws MumpsExecuteException {
        final String day = new SimpleDateFormat("yyyyMMdd").format(connector.serverTime());
        int highest = 0;
        String prefix = "";
        for (final String pnr : store.subscripts("WZM", List.of("waitingNumber", day))) {
            final Matcher number = WAITING_NUMBER.matcher(store.get("WZM", List.of("waitingNumber", day, pnr)) + "");
            if (number.matches() && Integer.parseInt(number.group(2)) >= highest) {
                highest = Integer.parseInt(number.group(2));
                prefix = number.group(1);
            }
        }
        final String next = prefix + (highest + 1);
        store.set("WZM", List.of("waitingNumber", day, arg(0)), next);
        return next;
    }

    private static void field(final Store.Node entry, final String field, final String value) {
        entry.children.computeIfAbsent(field, f -> new Store.Node()).value = value;
    }

    /** Removes the entry from its table and answers it. */
    private Store.Node take(final String table, final String id, final String entryId) {
        final Store.Node entry = store.copy(table, List.of(id, arg(2), entryId), 1);
        store.kill(table, List.of(id, arg(2), entryId));
        return entry;
    }

    /**
     * Puts the entry into ^table(id,day) before the entry with the id {@code place} (0 or past the
     * last: at the end); the others keep their order, all are numbered anew from 1.
     */
    private void insert(final String table, final String id, final Store.Node entry, final String place) {
        final List<String> day = List.of(id, arg(2));
        final Store.Node old = store.copy(table, day, 2);
        final List<Store.Node> entries = new ArrayList<>();
        final long before = MumpsInterpreter.number(place).longValue();
        boolean placed = false;
        for (final Map.Entry<String, Store.Node> existing : old == null ? List.<Map.Entry<String, Store.Node>>of() : old.children.entrySet()) {
            if (!placed && before > 0 && MumpsInterpreter.number(existing.getKey()).longValue() >= before) {
                entries.add(entry);
                placed = true;
            }
            entries.add(existing.getValue());
        }
        if (!placed) {
            entries.add(entry);
        }
        store.kill(table, day);
        for (int i = 0; i < entries.size(); i++) {
            for (final Map.Entry<String, Store.Node> field : entries.get(i).children.entrySet()) {
                store.set(table, List.of(id, arg(2), Integer.toString(i + 1), field.getKey()), field.getValue().value);
            }
        }
    }
}
