/*
 * Stand-in for the EVA coupling library de.dalredor.EVAJavaCouplingInterface (not the real library,
 * which is not available): a patient of the in-process stand-in server, read from ^PAT(pnr,field)
 * (field names: see the header of EVAConnector).
 */
package de.dalredor.EVAJavaCouplingInterface;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A patient. Every getter reads the server's current data (nothing is cached, so the prefetch
 * methods and the cacheLifeTime arguments have nothing to do); missing text fields read as "".
 */
public class EVAPatient {

    private final EVAConnector connector;
    private final long patientID;

    EVAPatient(final EVAConnector connector, final long patientID) {
        this.connector = connector;
        this.patientID = patientID;
    }

    public long getPatientID() {
        return patientID;
    }

    /** Nothing to do: the stand-in reads each value when asked. */
    public void prefetchImportantDataFields() throws RemoteException, MumpsExecuteException {
    }

    /** Nothing to do: the stand-in reads each value when asked. */
    public void prefetchAll() throws RemoteException, MumpsExecuteException {
    }

    public String getNachname() throws RemoteException, MumpsExecuteException {
        return field("NAME");
    }

    public String getNachname(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getNachname();
    }

    public String getVorname() throws RemoteException, MumpsExecuteException {
        return field("VORNAME");
    }

    public String getVorname(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getVorname();
    }

    public String getTitel() throws RemoteException, MumpsExecuteException {
        return field("TITEL");
    }

    public String getTitel(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getTitel();
    }

    /** The birth date (^PAT(pnr,"GEBDAT") as yyyyMMdd) at midnight, null when unknown. */
    public Date getGeburtsdatum() throws RemoteException, MumpsExecuteException {
        final LocalDate date = EVAConnector.parseDay(field("GEBDAT"));
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public Date getGeburtsdatum(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getGeburtsdatum();
    }

    /** "M" or "W". */
    public String getGeschlecht() throws RemoteException, MumpsExecuteException {
        return field("SEX");
    }

    public String getMarkierung(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return field("MARK");
    }

    public String getVersichertenNummer(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return field("VNR");
    }

    public String getTelefonnummer(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return field("TEL");
    }

    public String getEMailAdresse(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return field("MAIL");
    }

    public String getScheine() throws RemoteException, MumpsExecuteException {
        return field("SCHEINE");
    }

    /** The patient's password, "" when none. */
    public String getPassword() throws RemoteException, MumpsExecuteException {
        return field("PASSWORT");
    }

    public String getBetreuer() throws RemoteException, MumpsExecuteException {
        return field("BETREUER");
    }

    public String getBetreuer(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuer();
    }

    public String getBetreuer2() throws RemoteException, MumpsExecuteException {
        return field("BETREUER2");
    }

    public String getBetreuer2(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuer2();
    }

    public String getBetreuer3() throws RemoteException, MumpsExecuteException {
        return field("BETREUER3");
    }

    public String getBetreuer3(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuer3();
    }

    /** {foreground, background} of the carer's Kürzel, null when there is none. */
    public Color[] getBetreuerFarbe() throws RemoteException, MumpsExecuteException {
        return colours(getBetreuer());
    }

    public Color[] getBetreuerFarbe(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuerFarbe();
    }

    public Color[] getBetreuer2Farbe() throws RemoteException, MumpsExecuteException {
        return colours(getBetreuer2());
    }

    public Color[] getBetreuer2Farbe(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuer2Farbe();
    }

    public Color[] getBetreuer3Farbe() throws RemoteException, MumpsExecuteException {
        return colours(getBetreuer3());
    }

    public Color[] getBetreuer3Farbe(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return getBetreuer3Farbe();
    }

    /** Whether this is the main card of the person (^PAT(pnr,"HAUPTKARTE")="1"). */
    public boolean isHauptkarte(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return field("HAUPTKARTE").equals("1");
    }

    /** The date of death, null when alive. */
    public LocalDate getVerstorbenAm(final long cacheLifeTime) throws RemoteException, MumpsExecuteException {
        return EVAConnector.parseDay(field("TOD"));
    }

    /**
     * All cases (Fälle) of the person: this patient and the existing patients listed in
     * ^PAT(pnr,"FAELLE"), in that order.
     */
    public Collection<EVAPatient> getFaelle() throws RemoteException, MumpsExecuteException {
        final List<EVAPatient> faelle = new ArrayList<>();
        faelle.add(this);
        for (final String id : field("FAELLE").split(",")) {
            final String pnr = id.trim();
            if (pnr.matches("[0-9]{1,18}") && Long.parseLong(pnr) != patientID
                    && connector.exists("PAT", Long.parseLong(pnr))) {
                faelle.add(new EVAPatient(connector, Long.parseLong(pnr)));
            }
        }
        return faelle;
    }

    /** "Nachname, Vorname (pnr)". */
    @Override
    public String toString() {
        return field("NAME") + ", " + field("VORNAME") + " (" + patientID + ")";
    }

    private String field(final String name) {
        return connector.patientField(patientID, name);
    }

    private Color[] colours(final String kuerzel) {
        if (kuerzel.isEmpty()) {
            return null;
        }
        return MumpsHelper.getMumpsColors(connector.value("KZ", "DIKTATP", kuerzel, "FARBE"));
    }
}
