/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): a referring doctor of the in-process stand-in server, read from
 * ^UA(id,field) (field names: see the header of EVAConnector).
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;

/**
 * A referring doctor (überweisender Arzt). Every getter reads the server's current data; the getters
 * with an argument answer that default when the field is empty.
 */
public class EVAUeberweisenderArzt {

    private final EVAConnector connector;
    private final long id;

    EVAUeberweisenderArzt(final EVAConnector connector, final long id) {
        this.connector = connector;
        this.id = id;
    }

    public long getID() {
        return id;
    }

    public String getNachname() throws RemoteException, MumpsExecuteException {
        return field("NAME");
    }

    public String getNachname(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("NAME", defaultValue);
    }

    public String getVorname() throws RemoteException, MumpsExecuteException {
        return field("VORNAME");
    }

    public String getVorname(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("VORNAME", defaultValue);
    }

    public String getFachrichtung(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("FACH", defaultValue);
    }

    public String getPlzUndOrt(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("ORT", defaultValue);
    }

    public String getTelefonnummer(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("TEL", defaultValue);
    }

    public String getFaxnummer(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("FAX", defaultValue);
    }

    public String getKvConnectMail(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("KVC", defaultValue);
    }

    public String getKIMMail(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("KIM", defaultValue);
    }

    public String getEMail(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("EMAIL", defaultValue);
    }

    /** Whether the doctor takes part in HzV (^UA(id,"HZV")="1"); the default when the field is empty. */
    public Boolean isHzVConnected(final boolean defaultValue) throws RemoteException, MumpsExecuteException {
        final String hzv = field("HZV");
        return hzv.isEmpty() ? defaultValue : isTrue(hzv);
    }

    /** The preferred dispatch route (^UA(id,"VW")), null when none is set. */
    public String getBevorzugterVersandweg() throws RemoteException, MumpsExecuteException {
        return connector.value("UA", Long.toString(id), "VW");
    }

    /** The preferred dispatch route (^UA(id,"VW")), the default when none is set. */
    public String getPreferredDispatchRoute(final String defaultValue) throws RemoteException, MumpsExecuteException {
        return field("VW", defaultValue);
    }

    /** Drops cached values; the stand-in caches none, every getter reads the current data. */
    public void setTimeStampZero() {
    }

    @Override
    public String toString() {
        return field("VORNAME") + " " + field("NAME") + " (" + id + ")";
    }

    static boolean isTrue(final String flag) {
        return flag.trim().equals("1");
    }

    private String field(final String name) {
        return connector.field("UA", id, name);
    }

    private String field(final String name, final String defaultValue) {
        final String value = field(name);
        return value.isEmpty() ? defaultValue : value;
    }
}
