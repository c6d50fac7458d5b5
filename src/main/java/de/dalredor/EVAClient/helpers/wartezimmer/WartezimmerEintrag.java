package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.Color;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One waiting-room or room entry for a given date. The five-argument constructor sets only the
 * keys; read fills the rest from globals and EVA.
 */
@SuppressWarnings("serial")
public class WartezimmerEintrag implements Serializable {
	private Long eintragsID; // hiermit identifiziert man den Eintrag
	private long protoID = -1;
	private long patientID = 0; // wird erst über "read" ausgelesen
	private String patientTitle = ""; // wird erst über "read" ausgelesen
	private String patientName = ""; // wird erst über "read" ausgelesen, und besteht aus nachname, vorname
	private Date patientBirthDate; // wird erst über "read" ausgelesen
	private Date kommZeit; // wird erst über "read" ausgelesen
	private String terminPlan = ""; // wird erst über "read" ausgelesen
	private Date terminZeit; // wird erst über "read" ausgelesen
	private Date raumZeit; // wird erst über "read" ausgelesen
	private boolean override; // wird erst über "read" ausgelesen
	private String anlass; // wird erst über "read" ausgelesen
	private final Date date; // Datum, auf den sich der Wartezimmer-Eintrag bezieht
	private String wartezimmer; // wird bereits vom Konstruktor vorgegeben
	private boolean isTransient;
	private boolean isRaum; // true falls der Eintrag sich auf einen Raum statt ein Wartezimmer bezieht
	private String schein = ""; // wird erst über "read" ausgelesen 
	private String behandlungsdauerKuerzel = ""; // wird erst über "read" ausgelesen 
	private final String patientUCI; // Uebergabeparameter für den Konstruktor
	private String ausWartezimmer = "";
	private String warteNummer = ""; // wird erst über "read" ausgelesen
	private String kuerzel = ""; // wird erst über "read" ausgelesen
	private String betreuer = ""; // wird erst über "read" ausgelesen
	private Color[] betreuerFarbe;
	private String betreuer2 = ""; // wird erst über "read" ausgelesen
	private Color[] betreuer2Farbe;
	private String betreuer3 = ""; // wird erst über "read" ausgelesen
	private Color[] betreuer3Farbe;
	
	/**
	 * Sets the fields directly without read; wartezimmer stays null and isRaum false.
	 */
	public WartezimmerEintrag(Long eintragsID, long patientID, String patientName, Date patientBirthDate, Date kommZeit, String terminPlan, Date terminZeit,
			boolean override, String anlass, Date date, String patientUCI,
			String patientTitle, String ausWartezimmer, String warteNummer, String kuerzel, String btr, Color[] btrFarbe, String btr2, Color[] btr2Farbe, String btr3, Color[] btr3Farbe) {
		this.eintragsID = eintragsID;
		this.patientID = patientID;
		this.patientName = patientName;
		this.kommZeit = kommZeit;
		this.terminPlan = terminPlan;
		this.terminZeit = terminZeit;
		this.override = override;
		this.anlass = anlass;
		this.date = date;
		this.patientBirthDate = patientBirthDate;
		this.patientUCI = patientUCI;
		this.patientTitle = patientTitle; 
		this.ausWartezimmer = ausWartezimmer;
		this.warteNummer = warteNummer;
		this.kuerzel = kuerzel;
		this.betreuer = btr;
		this.betreuerFarbe = btrFarbe;
		this.betreuer2 = btr2;
		this.betreuer2Farbe = btr2Farbe;
		this.betreuer3 = btr3;
		this.betreuer3Farbe = btr3Farbe;
	}

	/**
	 * Erzeugt einen WartezimmerEintrag, dessen Patientendaten erst über "read" ausgelesen werden.
	 * @param wartezimmer
	 * @param isRaum
	 * @param eintragsID
	 * @param date
	 * @param patientUCI
	 */
	public WartezimmerEintrag(String wartezimmer, boolean isRaum, Long eintragsID, Date date, String patientUCI) {
		this.wartezimmer = wartezimmer;
		this.eintragsID = eintragsID;
		this.date = date;
		this.isRaum = isRaum;
		this.patientUCI = patientUCI;
	}
	
	public String toString() {
		// New formatters per call, since SimpleDateFormat instances hold mutable state.
		SimpleDateFormat datumFormatter = new SimpleDateFormat("dd.MM.yyyy");
		SimpleDateFormat zeitFormatter = new SimpleDateFormat("HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("Wartezimmer:\t\t" + wartezimmer + "\n");
		sb.append("Patienten-Nummer:\t" + patientID + "\n");
		sb.append("Patient:\t\t" + patientName + "\n");
		if(date != null) {
			sb.append("Datum:\t\t\t" + datumFormatter.format(date) + "\n");
		}
		if(kommZeit != null) {
			sb.append("Eingetroffen:\t\t" + zeitFormatter.format(kommZeit) + "\n");
		}
		if(terminZeit != null) {
			sb.append("Termin:\t\t\t" + zeitFormatter.format(terminZeit) + "\n");
		}
		sb.append("Anlass:\t\t\t" + anlass + "\n");
		return sb.toString();
	}
	
	/**
	 * Liest weitere Daten (patientID, patientName, daten) aus EVA aus
	 * und belegt damit die Felder dieses Eintrages. Hier wird nichts überprüft,
	 * ob dieser Eintrag nun tatsächlich "momentan" im Wartezimmer steht!
	 * 
	 * @param globals
	 * @throws RemoteException
	 * @throws PatientNotExistentException
	 * @throws MumpsExecuteException
	 */
	public void read(Globals globals, Logger log, EVAConnector con) throws RemoteException, PatientNotExistentException, MumpsExecuteException {
		// eintragsID must be non-null here, or unboxing throws.
		String eintragsIDString = Long.toString(eintragsID.longValue());
		kuerzel = globals.getValueFromSubindizes(new String[]{eintragsIDString, "DOKKUE"});
		betreuer= globals.getValueFromSubindizes(new String[]{eintragsIDString, "BETREUER"});
		betreuer2= globals.getValueFromSubindizes(new String[]{eintragsIDString, "BETREUER2"});
		betreuer3 = globals.getValueFromSubindizes(new String[] {Long.toString(eintragsID), "BETREUER3"});
		
		try {
			// Hole die Patienten-Nummer
			String pnr = globals.getValueFromSubindizes(new String[]{eintragsIDString, "PNR"});
			// Patienten-Nummer gesetzt?
			if(pnr == null || pnr.isEmpty()) {
				// This exception leaves read before any time, plan or waiting number field is
				// read.
				throw new PatientNotExistentException("Patientennummer fehlt!");
			}
			// Patienten-Nummer als long speichern ...
			patientID = Long.parseLong(pnr);
			// Den Vornamen, Nachnamen und Geburtsdatum holen, sofern möglich ...
			EVAPatient p = con.getEVAPatient(patientUCI, patientID);
			p.prefetchImportantDataFields();
			patientName = p.getNachname() + ", " + p.getVorname();
			patientBirthDate = p.getGeburtsdatum();
			patientTitle = p.getTitel();
			// Nun Farbe des betreuers bestimmen
			if(Objects.equals(this.getBetreuer(), p.getBetreuer())) {
				betreuerFarbe = p.getBetreuerFarbe();
			}else 
				if(!this.getBetreuer().isEmpty()) {
					// The carer name is escaped so it stays a single subscript inside the
					// doubled-quote reference.
					betreuerFarbe = MumpsHelper.getMumpsColors(con.getValue(patientUCI, "^KZ(\"\"DIKTATP\"\",\"\""+ MumpsHelper.escapeQuotationMarks(this.getBetreuer()) +"\"\",\"\"FARBE\"\")", true));
				}
			
			if(Objects.equals(this.getBetreuer2(), p.getBetreuer2())) {
				betreuer2Farbe = p.getBetreuer2Farbe();
			}else 
				if(!this.getBetreuer2().isEmpty()) {
					betreuer2Farbe = MumpsHelper.getMumpsColors(con.getValue(patientUCI, "^KZ(\"\"DIKTATP\"\",\"\""+ MumpsHelper.escapeQuotationMarks(this.getBetreuer2()) +"\"\",\"\"FARBE\"\")", true));
				}
			
			if(Objects.equals(this.getBetreuer3(), p.getBetreuer3())) {
				betreuer3Farbe = p.getBetreuer3Farbe();
			}else 
				if(!this.getBetreuer3().isEmpty()) {
					betreuer3Farbe = MumpsHelper.getMumpsColors(con.getValue(patientUCI, "^KZ(\"\"DIKTATP\"\",\"\""+ MumpsHelper.escapeQuotationMarks(this.getBetreuer3()) +"\"\",\"\"FARBE\"\")", true));
				}
		} catch (NumberFormatException e) {
			// PNR is fetched again only for the log message.
			log.log(Level.WARNING, "Fehler beim Auslesen der Patienten-ID (" + globals.getValueFromSubindizes(new String[]{eintragsIDString, "PNR"}) + ")", e);
		}
		// Hole die Komm-Zeit ...
		try {
			kommZeit = getDateWithTime(globals.getValueFromSubindizes(new String[]{eintragsIDString, "KOMM_ZEIT"}));
		} catch (NumberFormatException e) {
			log.log(Level.WARNING, "Fehler beim Auslesen der Komm-Zeit (" + globals.getValueFromSubindizes(new String[]{eintragsIDString, "KOMM_ZEIT"}) + ")", e);
		}
		// Hole die Termin-Zeit ...
		try {
			terminZeit = getDateWithTime(globals.getValueFromSubindizes(new String[]{eintragsIDString, "TERMIN_ZEIT"}));
		} catch (NumberFormatException e) {
			log.log(Level.WARNING, "Fehler beim Auslesen der Termin-Zeit (" + globals.getValueFromSubindizes(new String[]{eintragsIDString, "TERMIN_ZEIT"}) + ")", e);
		}
		terminPlan = globals.getValueFromSubindizes(new String[]{eintragsIDString, "TERMIN_PLAN"});
		anlass = globals.getValueFromSubindizes(new String[]{eintragsIDString, "ANLASS"});
		// lese Schein aus EVA
		schein = globals.getValueFromSubindizes(new String[]{eintragsIDString, "SCHEIN"});
		behandlungsdauerKuerzel = globals.getValueFromSubindizes(new String[]{eintragsIDString, "BEHANDLUNGSDAUER"});
		// isRaum oder nicht isRaum?
		if(isRaum) {
			// AUS_WARTEZIMMER and RAUM_ZEIT are read only for rooms, OVERRIDE only for waiting
			// rooms; the other branch's fields keep their earlier values.
			ausWartezimmer = globals.getValueFromSubindizes(new String[]{eintragsIDString, "AUS_WARTEZIMMER"});
			// Raum-Eintrag spezifische Daten lesen
			try {
				raumZeit = getDateWithTime(globals.getValueFromSubindizes(new String[]{eintragsIDString, "RAUM_ZEIT"}));
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, "Fehler beim Auslesen der Raum-Zeit (" + globals.getValueFromSubindizes(new String[]{eintragsIDString, "RAUM_ZEIT"}) + ")", e);
			}
		}else{
			// Wartezimmer-Eintrag spezifische Daten lesen
			String overrideString = globals.getValueFromSubindizes(new String[]{eintragsIDString, "OVERRIDE"});
			// Only "1" after trimming sets override; null, blank or any other text clears it.
			override = overrideString != null && overrideString.trim().equals("1") ? true : false; 
		}
		SimpleDateFormat datumFormatter = new SimpleDateFormat("yyyyMMdd");
		// Keyed by the entry date as yyyyMMdd and the patient ID. date must be non-null. If the
		// PNR could not be parsed, the earlier patientID is used.
		warteNummer = con.getValue(patientUCI, "^WZM(\"\"waitingNumber\"\"," +  datumFormatter.format(date) + "," + patientID + ")", true);
	}

	/**
	 * Turns seconds since midnight into that time on this entry's date. Null or blank gives null;
	 * non-numeric text throws NumberFormatException, which each caller in read logs. Example:
	 * "34200" gives 09:30:00.
	 */
	private Date getDateWithTime(String secondPartOfDollarH) throws NumberFormatException {
		if(secondPartOfDollarH != null && !secondPartOfDollarH.trim().isEmpty()) {
			Calendar cal = Calendar.getInstance();
			// this.date must be non-null; the field itself is never modified.
			Date date = new Date(this.date.getTime());
			cal.setTime(date);
			// Wichtig: alle Time-Werte auf 0 setzen, damit diese dann mit den übergebenen Werten überschrieben werden können
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MILLISECOND,0);
			// Setze Sekunden als Uhrzeit des Tages (auch am Tag der Zeitumstellung) ...
			cal.set(Calendar.SECOND, Integer.parseInt(secondPartOfDollarH));
			return cal.getTime();
		}
		return null;
	}

	public long getPatientID() {
		return patientID;
	}

	public String getPatientName() {
		return patientName;
	}
	
	public String getPatientTitle() {
		return patientTitle;
	}
	
	public Date getKommZeit() {
		return kommZeit;
	}

	public void setTerminZeit(Date terminZeit) {
		this.terminZeit = terminZeit;
	}

	public Date getTerminZeit() {
		return terminZeit;
	}
	
	/**
	 * Gibt nur die Zeit zurück, wenn dieser Eintrag tatsächlich mit dem übergebenen Terminplan korreliert.
	 * @param terminplan
	 * @return
	 */
	public Date getTerminZeit(String terminplan) {
		// A null argument never matches, even if terminPlan is null too.
		if(terminplan != null && terminplan.equals(terminPlan)) {
			return terminZeit;
		}
		return null;
	}
	
	public boolean isOverride() {
		return override;
	}

	public String getAnlass() {
		return anlass;
	}

	public String getWartezimmer() {
		return wartezimmer;
	}
	
	public String getAusWartezimmer() {
		return ausWartezimmer;
	}

	public boolean isTransient() {
		return isTransient;
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public Long getEintragsID() {
		return eintragsID;
	}
	public void setEintragsID(Long eintragID) {
		this.eintragsID = eintragID;
	}
	public long getProtoID() {
		return protoID;
	}

	public void setAnlass(String anlass) {
		this.anlass = anlass;
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public String getTerminPlan() {
		return terminPlan;
	}

	public void setTerminPlan(String terminPlan) {
		this.terminPlan = terminPlan;
	}
	
	public boolean isRaum() {
		return isRaum;
	}


	public String getSchein() {
		return schein;
	}

	public void setSchein(String schein) {
		this.schein = schein;
	}

	public String getBehandlungsdauerKuerzel() {
		return behandlungsdauerKuerzel;
	}

	public void setBehandlungsdauerKuerzel(String behandlungsdauerKuerzel) {
		this.behandlungsdauerKuerzel = behandlungsdauerKuerzel;
	}

	public Date getPatientBirthDate() {
		return patientBirthDate;
	}
	public Date getRaumZeit() {
		return raumZeit;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public String getWarteNummer() {
		return warteNummer;
	}

	public void setWarteNummer(String warteNummer) {
		this.warteNummer = warteNummer;
	}

	/**
	 * Never returns null, so callers can use isEmpty and equals directly.
	 */
	public String getBetreuer() {
		return betreuer == null ? "" : betreuer;
	}

	public Color[] getBetreuerFarbe() {
		return betreuerFarbe;
	}
	public String getBetreuer2() {
		return betreuer2 == null ? "" : betreuer2;
	}

	public Color[] getBetreuer2Farbe() {
		return betreuer2Farbe;
	}
	public String getBetreuer3() {
		return betreuer3 == null ? "" : betreuer3;
	}
	public Color[] getBetreuer3Farbe() {
		return betreuer3Farbe;
	}


}
