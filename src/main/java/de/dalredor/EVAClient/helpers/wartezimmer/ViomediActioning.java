/*
 * Builds MUMPS call strings and runs them through the given EVAConnector in the tvUCI namespace,
 * returning the written output. getViomediID derives date and minute arguments from an entry's
 * appointment time and formats them with buildArgumentList. Failures are logged at SEVERE and
 * return an empty string instead of throwing.
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface ViomediActioning {
	
	default String getViomediID(EVAConnector con, Logger log,String tvUCI, WartezimmerEintrag wze) {
		if (wze.getTerminZeit() != null) {
			try {
				// Converted in the system time zone, so day and minute match the local wall clock.
				LocalDateTime terminLocalDateTime = wze.getTerminZeit().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
				String terminZeit_Tag_ymd = terminLocalDateTime.format(DateTimeFormatter.BASIC_ISO_DATE);
				// Minutes since midnight, e.g. 09:30 gives 570.
				int minutes = terminLocalDateTime.get(ChronoField.MINUTE_OF_DAY);
				String mumpsCommand = "W $$getViomediID^TMGUI33(" + buildArgumentList(wze.getTerminPlan(), wze.getPatientID(), terminZeit_Tag_ymd,
						minutes, 1) + ")";
				return con.executeCommand(tvUCI, mumpsCommand);
			}catch(RemoteException | MumpsExecuteException | RuntimeException ex) {
				log.log(Level.SEVERE, "Fehler bei der Ermittlung der ViomediID", ex);
				return "";
			}
		}
		return "";
	}
	
	default String getViomediPIN(EVAConnector con, Logger log, String tvUCI, String viomediID) {
		try {
			// Inner quotes are doubled to escape them inside the MUMPS string literal.
			String mumpsCommand = "W $$getViomediPin^TMUTIL3(\"" + String.valueOf(viomediID).replace("\"", "\"\"") + "\")";
			return con.executeCommand(tvUCI, mumpsCommand);
		}catch(RemoteException | MumpsExecuteException ex) {
			log.log(Level.SEVERE, "Fehler bei der Emittlung der Viomedi-PIN", ex);
			return "";
		}
	}
	
	default String buildArgumentList(Object... objects) {
		StringBuffer argumentList = new StringBuffer();
		for (Object object : objects) {
			// Integer, Long and Float go in unquoted; anything else is quoted, e.g. ("A\"B", 570L)
			// gives "A""B",570.
			if (object instanceof Integer) {
				argumentList.append(object).append(",");
			} else if (object instanceof Long) {
				argumentList.append(object).append(",");
			} else if (object instanceof Float) {
				argumentList.append(object).append(",");
			} else {
				argumentList.append("\"").append(String.valueOf(object).replace("\"", "\"\"")).append("\"").append(",");
			}
		}
		// Drops the comma after the last argument.
		argumentList.delete(argumentList.length() - 1, argumentList.length());
		return argumentList.toString();
	}

}
