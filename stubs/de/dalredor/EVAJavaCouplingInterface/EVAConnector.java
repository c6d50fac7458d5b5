/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available). Instead of connecting to an EVA server, this connector holds a plain
 * in-process stand-in of the server, loaded from a data file.
 *
 * DATA FILE (the "server" argument): ZWRITE form, one node a line, e.g.
 *     ^TMPRM("WZ","1")="Anmeldung"
 *     ^WZ(1,66000,3,"PNR")=4711
 *     ^X("list")="a"_$C(31)_"b"
 * Empty lines and lines starting with ";" are skipped. The file is read once, by the constructor,
 * into one in-memory store for all UCIs (every uci argument is ignored); nothing is written back.
 *
 * STAND-IN NODES:
 *     ^STANDIN("DATE")=yyyyMMdd          the server's day (getServerTime, $H); the time of day is the
 *                                        machine's. Without it the server time is the machine's time.
 *     ^STANDIN("LABEL^ROUTINE")=answer   the answer of the server routine LABEL^ROUTINE (for
 *                                        "D ^ROUTINE" the key is "^ROUTINE"). Routines are not run
 *                                        (but for those below): each call is logged and recorded
 *                                        (getCalls) and answers this value, "" when there is none.
 *
 * WAITING-ROOM ROUTINES (WaitingRoomRoutines): these do their work when ^STANDIN has no answer for
 * them or answers 0; with another answer they change nothing and answer that. Entries are
 * ^WZ(wz,day,id,field) and ^RAUM(raum,day,id,field), listed by id; an entry is found by its table,
 * day, PNR and KOMM_ZEIT (the seconds argument); when it is not there, the routine answers -1.
 * "Place" is the id of the entry before which it goes (0 or past the last: at the end); the table is
 * then numbered anew from 1, the others keeping their order. Done: 0.
 *     KILL^WZLIB1/KILL^WZLIB2(pnr,wz|raum,day,seconds,...)     the entry is gone
 *     SETAL^WZLIB1/SETAL^WZLIB2(pnr,wz|raum,day,seconds,anlass,...)   its ANLASS is the new text
 *     OVERRIDE^WZLIB1(pnr,wz,day,seconds,place,...)   place > 0: the entry takes that place and is
 *                                        marked OVERRIDE=1; place 0: the mark is removed
 *     MOVE^WZLIB1 (wz to wz), MOVWZ2RA^WZLIB1 (wz to room), MOVRA2WZ^WZLIB2 (room to wz), MOVE^WZLIB2
 *     (room to room)(pnr,from,day,seconds,to,place,...)   the entry moves with its fields to the place
 *                                        in the target; into a room from a wz it gets AUS_WARTEZIMMER
 *                                        (from) and RAUM_ZEIT (the server's time)
 *     SET^WZLIB1(pnr,wz,day,seconds,anlass,plan,terminSeconds,behandlungsdauer,schein,place,,,
 *     kuerzel,betreuer,betreuer2,betreuer3)   a new entry with the fields PNR, KOMM_ZEIT, ANLASS,
 *                                        TERMIN_PLAN, TERMIN_ZEIT, BEHANDLUNGSDAUER, SCHEIN, DOKKUE,
 *                                        BETREUER... (empty ones left out), at the place (marked
 *                                        OVERRIDE=1) or, place 0, at the end
 *     getWaitingNumber^RESTSRVWaitingroomMonitor(pnr)   answers the next number of the server's day
 *                                        (after the highest of ^WZM("waitingNumber",day,*), with its
 *                                        letters: A13 -> A14) and stores it at ^WZM("waitingNumber",day,pnr)
 *
 * PATIENTS, ^PAT(pnr,field); a patient exists when ^PAT(pnr) has any data:
 *     "NAME" Nachname, "VORNAME", "TITEL", "GEBDAT" birth date yyyyMMdd, "SEX" "M"/"W",
 *     "VNR" Versichertennummer, "TEL", "MAIL", "MARK" Markierung, "SCHEINE" (text shown as is),
 *     "BETREUER", "BETREUER2", "BETREUER3" Kürzel of the carers (their colours are those of the
 *     Kürzel: ^KZ("DIKTATP",kürzel,"FARBE")="fg,bg", MUMPS colour numbers, see MumpsHelper),
 *     "HAUPTKARTE" "1" = main card, "FAELLE" the pnrs of all cases of the person, comma-separated,
 *     "TOD" date of death yyyyMMdd, "PASSWORT" the patient's password in plain text.
 *
 * REFERRING DOCTORS, ^UA(id,field); a doctor exists when ^UA(id) has any data:
 *     "NAME" Nachname, "VORNAME", "FACH" Fachrichtung, "ORT" PLZ und Ort ("10115 Berlin"), "TEL",
 *     "FAX", "KVC" KV-Connect address, "KIM" KIM address, "EMAIL", "HZV" "1" = HzV-connected,
 *     "VW" preferred dispatch route ("", "Papier", "Fax", "KVConnect", "KIM").
 *
 * SERVER FILES: the folder "server-files" beside the data file (created on demand) stands for the
 * server's evaint folder: getPathToEvaintOnServer() answers its absolute path; the file methods take
 * absolute paths inside it, or paths relative to it, and refuse paths outside it.
 *
 * FOR TESTS AND THE HOST: registerListener/unregisterListener (the host registers under its name,
 * e.g. "EVAClient-<EIO>-<random id>"), getCalls() (the server routine calls, with their evaluated
 * arguments, e.g. KILL^WZLIB1(4711,"3",20261210,32400,0,1,"AB")), getSentMessages() (every message
 * given to sendCommandToListener).
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

/**
 * The connection to the EVA server; here: to the in-process stand-in server (see the file header).
 */
public class EVAConnector {

    private static final Logger LOGGER = Logger.getLogger(EVAConnector.class.getName());
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    private final Store store = new Store();
    private final Path serverFiles;
    private final Map<String, EVADirectListener> listeners = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final List<String> sentMessages = new ArrayList<>();

    /**
     * Starts the stand-in server with the data of a ZWRITE file.
     *
     * @param server path of the data file
     * @throws RemoteException when the file cannot be read or a line is not understood
     */
    public EVAConnector(final String server) throws RemoteException {
        final Path dataFile;
        final List<String> lines;
        try {
            dataFile = Paths.get(server).toAbsolutePath().normalize();
            lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        } catch (IOException | InvalidPathException e) {
            throw new RemoteException("EVA-Server nicht erreichbar: Datendatei " + server + " kann nicht gelesen werden", e);
        }
        serverFiles = dataFile.resolveSibling("server-files");
        final MumpsInterpreter loader = new MumpsInterpreter(store, this);
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i).replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            try {
                loader.load(line);
            } catch (MumpsExecuteException e) {
                throw new RemoteException(dataFile + ", Zeile " + (i + 1) + ": " + e.getMessage());
            }
        }
        LOGGER.log(Level.INFO, "Stand-in-Server mit {0} gestartet", dataFile);
    }

    // ---------------------------------------------------------------- time

    /** The server's time: the day of ^STANDIN("DATE") if set, with the machine's time of day. */
    public Date getServerTime() throws RemoteException, MumpsExecuteException {
        return serverTime();
    }

    Date serverTime() throws MumpsExecuteException {
        final String day = store.get("STANDIN", List.of("DATE"));
        if (day == null || day.trim().isEmpty()) {
            return new Date();
        }
        try {
            final LocalDate date = LocalDate.parse(day.trim(), DAY);
            return Date.from(date.atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new MumpsExecuteException("^STANDIN(\"DATE\") ist kein Datum der Form yyyyMMdd: " + day);
        }
    }

    // ---------------------------------------------------------------- globals

    /**
     * Reads the node ^global(subs...) and {@code depth} levels below it.
     *
     * @param uci ignored
     * @param global name of the global, without "^" (one is tolerated)
     * @param depth levels below the node to read, 0 for the node alone
     * @param subs subscripts of the node
     */
    public Globals getGlobals(final String uci, final String global, final int depth, final String... subs)
            throws RemoteException, MumpsExecuteException {
        return new Globals(subs, store.copy(globalName(global), List.of(subs), depth));
    }

    /** Whether the node exists ($DATA not 0); {@code ref} like {@code ^TMPRM("WZ","1")}. */
    public boolean existsNode(final String uci, final String ref) throws RemoteException, MumpsExecuteException {
        final MumpsInterpreter.Ref node = globalRef(ref);
        return store.data(node.name, node.subscripts) != 0;
    }

    /**
     * The value of a node, "" when it has none.
     *
     * @param ref reference like {@code ^WZM("V2Settings","activate")}
     * @param quotesDoubled true when the quotes in {@code ref} are doubled, as inside a MUMPS string
     *        literal ({@code ^WZM(""V2Settings"",""activate"")}); they are undoubled first
     */
    public String getValue(final String uci, final String ref, final boolean quotesDoubled)
            throws RemoteException, MumpsExecuteException {
        final MumpsInterpreter.Ref node = globalRef(quotesDoubled ? ref.replace("\"\"", "\"") : ref);
        final String value = store.get(node.name, node.subscripts);
        return value == null ? "" : value;
    }

    /** Kills the node ^global(subs...) and everything below it; {@code global} with or without "^". */
    public void killGlobal(final String uci, final String global, final String[] subs)
            throws RemoteException, MumpsExecuteException {
        store.kill(globalName(global), List.of(subs));
    }

    /**
     * Runs a line of MUMPS (the subset described in {@link MumpsInterpreter}) as one step: no other
     * call sees the store in between.
     *
     * @return what the line's W commands wrote, "" when nothing
     */
    public String executeCommand(final String uci, final String mumps) throws RemoteException, MumpsExecuteException {
        if (mumps == null) {
            throw new MumpsExecuteException("<SYNTAX> Kein Befehl");
        }
        synchronized (store) {
            return new MumpsInterpreter(store, this).execute(mumps);
        }
    }

    /**
     * A server routine was called: record and log the call; run it when it is a waiting-room routine
     * and ^STANDIN(entryRef) is undefined or 0, else answer ^STANDIN(entryRef).
     */
    String routineCalled(final String entryRef, final String call, final List<String> arguments)
            throws MumpsExecuteException {
        String answer = store.get("STANDIN", List.of(entryRef));
        synchronized (calls) {
            calls.add(call);
        }
        final String done = answer == null || answer.equals("0")
                ? WaitingRoomRoutines.run(store, entryRef, arguments, this) : null;
        answer = done != null ? done : answer == null ? "" : answer;
        LOGGER.log(Level.INFO, "Server-Routine {0}: {1}, Antwort \"{2}\"",
                new Object[] { done != null ? "ausgeführt" : "nicht ausgeführt", call, answer });
        return answer;
    }

    /** The server routine calls so far, oldest first, e.g. {@code CALL^VERSIO()} or {@code ^KUBEZ}. */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private static String globalName(final String global) {
        return global.startsWith("^") ? global.substring(1) : global;
    }

    private MumpsInterpreter.Ref globalRef(final String ref) throws MumpsExecuteException {
        final MumpsInterpreter.Ref node = new MumpsInterpreter(store, this).reference(ref);
        if (!node.global) {
            throw new MumpsExecuteException("<SYNTAX> Globale Referenz erwartet: " + ref);
        }
        return node;
    }

    // ---------------------------------------------------------------- listeners

    /** Registers a listener under a name; a listener registered under the same name is replaced. */
    public void registerListener(final String name, final EVADirectListener listener) {
        synchronized (listeners) {
            listeners.put(name, listener);
        }
    }

    public void unregisterListener(final String name) {
        synchronized (listeners) {
            listeners.remove(name);
        }
    }

    /**
     * Hands {@code msg} to every listener whose name matches {@code listenerRegex}, in the calling
     * thread, and records it (getSentMessages).
     */
    public void sendCommandToListener(final String listenerRegex, final String msg) throws RemoteException {
        final List<EVADirectListener> receivers = new ArrayList<>();
        try {
            synchronized (listeners) {
                for (final Map.Entry<String, EVADirectListener> entry : listeners.entrySet()) {
                    if (entry.getKey().matches(listenerRegex)) {
                        receivers.add(entry.getValue());
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            throw new RemoteException("Ungültiger Ausdruck für die Empfänger: " + listenerRegex, e);
        }
        synchronized (sentMessages) {
            sentMessages.add(msg);
        }
        LOGGER.log(Level.INFO, "Nachricht an {0} ({1} Empfänger): {2}",
                new Object[] { listenerRegex, receivers.size(), msg });
        for (final EVADirectListener receiver : receivers) {
            try {
                receiver.sendCommand(msg);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Fehler eines Empfängers bei der Nachricht " + msg, e);
            }
        }
    }

    /** The messages given to sendCommandToListener so far, oldest first. */
    public List<String> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    // ---------------------------------------------------------------- patients

    /**
     * The patient with this number.
     *
     * @throws PatientNotExistentException when ^PAT(pnr) has no data
     */
    public EVAPatient getEVAPatient(final String uci, final long pnr) throws PatientNotExistentException {
        if (!exists("PAT", pnr)) {
            throw new PatientNotExistentException("Der Patient " + pnr + " existiert nicht");
        }
        return new EVAPatient(this, pnr);
    }

    /**
     * Searches patients by a prefix of one field; the number of leading blanks of
     * {@code prefixedSearch} picks the field: 0 name ("Nachname[ Vorname]" or "Nachname,Vorname"),
     * 1 first name, 2 birth date (dd.mm.yyyy, parts may be left out, or digits ddmmyyyy) or, when
     * the term is not digits and dots, a Schein (prefix of "SCHEINE"), 3 insurance number, 4 phone
     * (blanks, "/" and "-" ignored), 5 e-mail. Case is ignored.
     *
     * @return the patient numbers of at most {@code max} patients, sorted by name
     */
    public List<String> searchPatient(final String uci, final String prefixedSearch, final int max)
            throws RemoteException, MumpsExecuteException {
        int blanks = 0;
        while (blanks < prefixedSearch.length() && prefixedSearch.charAt(blanks) == ' ') {
            blanks++;
        }
        final String term = prefixedSearch.substring(blanks).trim();
        final List<String> ids = new ArrayList<>();
        if (term.isEmpty() || blanks > 5) {
            return ids;
        }
        final Predicate<Long> filter;
        switch (blanks) {
            case 0: {
                final String[] parts = term.contains(",") ? term.split(",", 2) : term.split(" ", 2);
                final String vorname = parts.length > 1 ? parts[1].trim() : "";
                filter = pnr -> startsWith(patientField(pnr, "NAME"), parts[0].trim())
                        && startsWith(patientField(pnr, "VORNAME"), vorname);
                break;
            }
            case 1:
                filter = pnr -> startsWith(patientField(pnr, "VORNAME"), term);
                break;
            case 2:
                filter = term.matches("[0-9.]+") ? pnr -> matchesDate(patientField(pnr, "GEBDAT"), term)
                        : pnr -> startsWith(patientField(pnr, "SCHEINE"), term);
                break;
            case 3:
                filter = pnr -> startsWith(patientField(pnr, "VNR"), term);
                break;
            case 4:
                filter = pnr -> startsWith(patientField(pnr, "TEL").replaceAll("[/\\- ]", ""), term.replaceAll("[/\\- ]", ""));
                break;
            default:
                filter = pnr -> startsWith(patientField(pnr, "MAIL"), term);
                break;
        }
        for (final long pnr : findPatients(filter, max)) {
            ids.add(Long.toString(pnr));
        }
        return ids;
    }

    /**
     * Searches patients by name and first name (prefixes, case ignored), birth date (dd.mm.yyyy, parts
     * may be empty: "12.", ".05.1980") and sex ("M", "W"; "" for all); empty criteria match all.
     *
     * @return at most {@code max} patients, sorted by name
     */
    public ArrayList<EVAPatient> searchPatient(final String uci, final String nachname, final String vorname,
            final String gebdat, final String sex, final int max) throws RemoteException, MumpsExecuteException {
        final String date = gebdat == null ? "" : gebdat.trim();
        final boolean anyDate = date.replace(".", "").isEmpty();
        final Predicate<Long> filter = pnr -> startsWith(patientField(pnr, "NAME"), nachname)
                && startsWith(patientField(pnr, "VORNAME"), vorname)
                && (anyDate || matchesDate(patientField(pnr, "GEBDAT"), date))
                && (sex == null || sex.isEmpty() || sex.equalsIgnoreCase(patientField(pnr, "SEX")));
        final ArrayList<EVAPatient> patients = new ArrayList<>();
        for (final long pnr : findPatients(filter, max)) {
            patients.add(new EVAPatient(this, pnr));
        }
        return patients;
    }

    private List<Long> findPatients(final Predicate<Long> filter, final int max) {
        final List<Long> found = new ArrayList<>();
        for (final long pnr : ids("PAT")) {
            if (filter.test(pnr)) {
                found.add(pnr);
            }
        }
        found.sort(Comparator.comparing((Long pnr) -> patientField(pnr, "NAME"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(pnr -> patientField(pnr, "VORNAME"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Comparator.naturalOrder()));
        return found.size() > max ? found.subList(0, Math.max(max, 0)) : found;
    }

    /** A field of ^PAT(pnr), "" when absent. */
    String patientField(final long pnr, final String field) {
        return field("PAT", pnr, field);
    }

    // ---------------------------------------------------------------- referring doctors

    /** The referring doctor with this id, null when ^UA(id) has no data. */
    public EVAUeberweisenderArzt getEVAUeberweisenderArzt(final String uci, final long id) {
        return exists("UA", id) ? new EVAUeberweisenderArzt(this, id) : null;
    }

    /**
     * Searches referring doctors: {@code name} a prefix of the name, {@code ort} a prefix of the PLZ
     * or of the place (case ignored; empty or null: all); a filter that is TRUE keeps only doctors
     * with a phone number, fax number, KV-Connect address, HzV connection or KIM address.
     *
     * @return the doctors found, sorted by name
     */
    public List<EVAUeberweisenderArzt> searchEVAUeberweisenderArzt(final String uci, final String name,
            final String ort, final Boolean tel, final Boolean fax, final Boolean kvc, final Boolean hzv,
            final Boolean kim) throws RemoteException, MumpsExecuteException {
        final List<EVAUeberweisenderArzt> found = new ArrayList<>();
        for (final long id : ids("UA")) {
            final String place = field("UA", id, "ORT");
            final String placeName = place.contains(" ") ? place.substring(place.indexOf(' ') + 1) : place;
            if (startsWith(field("UA", id, "NAME"), name)
                    && (startsWith(place, ort) || startsWith(placeName, ort))
                    && (!Boolean.TRUE.equals(tel) || !field("UA", id, "TEL").isEmpty())
                    && (!Boolean.TRUE.equals(fax) || !field("UA", id, "FAX").isEmpty())
                    && (!Boolean.TRUE.equals(kvc) || !field("UA", id, "KVC").isEmpty())
                    && (!Boolean.TRUE.equals(hzv) || EVAUeberweisenderArzt.isTrue(field("UA", id, "HZV")))
                    && (!Boolean.TRUE.equals(kim) || !field("UA", id, "KIM").isEmpty())) {
                found.add(new EVAUeberweisenderArzt(this, id));
            }
        }
        found.sort(Comparator.comparing((EVAUeberweisenderArzt ua) -> field("UA", ua.getID(), "NAME"), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ua -> field("UA", ua.getID(), "VORNAME"), String.CASE_INSENSITIVE_ORDER));
        return found;
    }

    // ---------------------------------------------------------------- records (^PAT, ^UA)

    /** The value of ^global(id,field), "" when absent. */
    String field(final String global, final long id, final String field) {
        final String value = store.get(global, List.of(Long.toString(id), field));
        return value == null ? "" : value;
    }

    /** The value of a node given by its global and subscripts, null when absent. */
    String value(final String global, final String... subs) {
        return store.get(global, List.of(subs));
    }

    /** Whether ^global(id) has any data. */
    boolean exists(final String global, final long id) {
        return store.data(global, List.of(Long.toString(id))) != 0;
    }

    /** The ids (integer subscripts) directly below ^global. */
    private List<Long> ids(final String global) {
        final List<Long> ids = new ArrayList<>();
        for (final String subscript : store.subscripts(global, List.of())) {
            if (subscript.matches("-?[0-9]{1,18}")) {
                ids.add(Long.valueOf(subscript));
            }
        }
        return ids;
    }

    private static boolean startsWith(final String value, final String prefix) {
        return prefix == null || value.toLowerCase(Locale.GERMAN).startsWith(prefix.trim().toLowerCase(Locale.GERMAN));
    }

    /**
     * Whether a yyyyMMdd date fits a search: "dd.mm.yyyy" with parts that may be empty or left out
     * (day and month compared as numbers, the year as a prefix), or digits that begin ddmmyyyy.
     */
    private static boolean matchesDate(final String yyyyMMdd, final String search) {
        if (!yyyyMMdd.matches("[0-9]{8}")) {
            return false;
        }
        final String day = yyyyMMdd.substring(6), month = yyyyMMdd.substring(4, 6), year = yyyyMMdd.substring(0, 4);
        if (!search.contains(".")) {
            return search.matches("[0-9]+") && (day + month + year).startsWith(search);
        }
        final String[] parts = search.split("\\.", -1);
        return parts.length <= 3
                && (parts[0].isEmpty() || sameNumber(parts[0], day))
                && (parts.length < 2 || parts[1].isEmpty() || sameNumber(parts[1], month))
                && (parts.length < 3 || year.startsWith(parts[2]));
    }

    private static boolean sameNumber(final String search, final String value) {
        return search.matches("[0-9]{1,2}") && Integer.parseInt(search) == Integer.parseInt(value);
    }

    /** A yyyyMMdd value as a date, null when empty. */
    static LocalDate parseDay(final String yyyyMMdd) throws MumpsExecuteException {
        if (yyyyMMdd == null || yyyyMMdd.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(yyyyMMdd.trim(), DAY);
        } catch (DateTimeParseException e) {
            throw new MumpsExecuteException("Kein Datum der Form yyyyMMdd: " + yyyyMMdd);
        }
    }

    // ---------------------------------------------------------------- server files

    /** The server's evaint folder: the "server-files" folder beside the data file. */
    public String getPathToEvaintOnServer() throws RemoteException {
        return serverFiles.toString();
    }

    public boolean existsFileOnServer(final String path) throws RemoteException {
        return Files.isRegularFile(serverFile(path));
    }

    public byte[] getSmallFileFromServer(final String path) throws RemoteException {
        final Path file = serverFile(path);
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new RemoteException("Datei auf dem Server kann nicht gelesen werden: " + path, e);
        }
    }

    public void putSmallFileToServer(final String path, final byte[] content, final boolean overwrite)
            throws RemoteException {
        final Path file = serverFile(path);
        if (!overwrite && Files.exists(file)) {
            throw new RemoteException("Datei existiert bereits auf dem Server: " + path);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new RemoteException("Datei kann nicht auf den Server geschrieben werden: " + path, e);
        }
    }

    public void deleteFileOnServer(final String path) throws RemoteException {
        final Path file = serverFile(path);
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new RemoteException("Datei auf dem Server kann nicht gelöscht werden: " + path, e);
        }
    }

    /** A server path as a file in the server-files folder; paths outside it are refused. */
    private Path serverFile(final String path) throws RemoteException {
        if (path != null) {
            try {
                final Path file = serverFiles.resolve(path).toAbsolutePath().normalize();
                if (file.startsWith(serverFiles) && !file.equals(serverFiles)) {
                    return file;
                }
            } catch (InvalidPathException e) {
                // refused below
            }
        }
        throw new RemoteException("Pfad liegt nicht im Server-Ordner " + serverFiles + ": " + path);
    }
}
