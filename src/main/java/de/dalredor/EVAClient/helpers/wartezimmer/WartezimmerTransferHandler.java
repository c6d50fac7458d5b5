/*
 * Lets rows of a waiting-list table be dragged and dropped as WartezimmerEintrag objects, and
 * carries each drop out as a MUMPS command on the server. createTransferable wraps the selected
 * row's entry. canImport checks each hovered drop against the model's day and room capacity.
 * importData re-checks the drop, derives a new entry ID from the drop row, and then either
 * reorders within the same list (override), moves to another list (move), or hands a transient
 * entry back to the model. Both paths report success only when the server returns "0".
 */
package de.dalredor.EVAClient.helpers.wartezimmer;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * Drag source and drop target for one WartezimmerTableModel; the model given to the constructor is
 * the drop target, while the drag source is whatever table the drag starts in.
 */
public class WartezimmerTransferHandler extends TransferHandler {
	private static final DataFlavor ListenEintragRemoteDataFlavor;
	private static final DataFlavor ListenEintragLocalDataFlavor;
	static {
		// Both flavors name WartezimmerEintrag as their representation class; if that class can't
		// be loaded, the constructor throws ClassNotFoundException and the field stays null.
		DataFlavor dfLocal = null;
		DataFlavor dfRemote = null;
        try {
            dfLocal = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerEintrag");
        } catch (ClassNotFoundException e) {}
        try {
            dfRemote = new DataFlavor(DataFlavor.javaRemoteObjectMimeType + ";class=de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerEintrag");
        } catch (ClassNotFoundException e) {}
        // importData and canImport only look for the remote-object flavor; the JVM-local one is
        // offered by the Transferable but never consumed here.
        ListenEintragRemoteDataFlavor = dfRemote;
        ListenEintragLocalDataFlavor = dfLocal;
    }
	/**
	 * Formats dates as yyyyMMdd, both for the same-day checks and for the day argument of the
	 * server commands.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	private final WartezimmerTableModel wartezimmerTableModel;
	private final Logger logger;

	public WartezimmerTransferHandler(WartezimmerTableModel wartezimmerTableModel, Logger logger) {
		this.wartezimmerTableModel = wartezimmerTableModel;
		this.logger = logger;
	}

	/**
	 * Returns null, so no drag starts, unless the component is a JTable backed by a
	 * WartezimmerTableModel with a selected row whose entry exists.
	 */
	@Override
	protected Transferable createTransferable(JComponent c) {
		if(c instanceof JTable) {
			JTable jTable = (JTable) c;
			TableModel model = jTable.getModel();
			if(model instanceof WartezimmerTableModel) {
				WartezimmerTableModel warteZimmerModel = (WartezimmerTableModel) model;
				int row = jTable.getSelectedRow();
				if(row >= 0 ) {
					// The selected view row is converted to the model index so sorting or
					// filtering of the table picks the right entry.
					final WartezimmerEintrag eintrag = warteZimmerModel.getEintrag(jTable.convertRowIndexToModel(row));
					if (eintrag == null) return null;
					// The Transferable holds the entry object itself, so a local drop receives
					// that same instance rather than a copy.
					return new Transferable() {

						@Override
						public boolean isDataFlavorSupported(DataFlavor flavor) {
							// Four flavors are accepted, and getTransferDataFlavors lists the same
							// four in preference order.
							if(flavor.equals(ListenEintragLocalDataFlavor) || flavor.equals(ListenEintragRemoteDataFlavor)
									|| flavor.equals(DataFlavor.stringFlavor) || flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
								return true;
							} else {
								return false;
							}
						}

						@Override
						public DataFlavor[] getTransferDataFlavors() {
							ArrayList<DataFlavor> dataFlavors = new ArrayList<>();
							dataFlavors.add(ListenEintragLocalDataFlavor);
							dataFlavors.add(ListenEintragRemoteDataFlavor);
							dataFlavors.add(DataFlavor.stringFlavor);
							dataFlavors.add(DataFlavor.getTextPlainUnicodeFlavor());
							return dataFlavors.toArray(DataFlavor[]::new);
						}

						@Override
						public Object getTransferData(DataFlavor flavor)
								throws UnsupportedFlavorException, IOException {
							// Both object flavors hand out the entry; the string flavor gives its
							// toString text.
							if(flavor.equals(ListenEintragRemoteDataFlavor) || flavor.equals(ListenEintragLocalDataFlavor)) {
								return eintrag;
							} else if(flavor.equals(DataFlavor.stringFlavor)) {
								return eintrag.toString();
							} else if(flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
								// The text/plain Unicode flavor gives the toString text as a byte
								// stream, encoded in the charset named by the flavor's own charset
								// parameter.
								return new ByteArrayInputStream(eintrag.toString().getBytes(flavor.getParameter("charset")));
							}
							throw new UnsupportedFlavorException(flavor);
						}
						
					};
				}
			}
		}
		return null;
	}
	/**
	 * Only MOVE is offered, so the drag never copies an entry.
	 */
	@Override
	public int getSourceActions(JComponent c) {
		return TransferHandler.MOVE;
	}

	/**
	 * Runs the whole drop: validate, compute the new entry ID, then either write to the server or
	 * store a transient entry in the model. It returns true only when that step succeeds.
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		TransferHandler.DropLocation dl = null;
        // getDropLocation throws IllegalStateException when the import is not a drop, for example
        // a paste, so such imports are refused.
        try {
			dl = support.getDropLocation();
        } catch (java.lang.IllegalStateException e) {
        	logger.log(Level.INFO,"Ungeeignetes Objekt in Wartezimmer verschoben");
			return false;
        }
        
        Transferable t = support.getTransferable();
        try {
            DataFlavor df = null;
			// The flavor is matched by its full MIME string, which includes the class parameter,
			// so only the remote-object flavor for WartezimmerEintrag qualifies.
			for(DataFlavor myDF : t.getTransferDataFlavors()) {
				if(myDF.getMimeType().equals(ListenEintragRemoteDataFlavor.getMimeType())) {
					df = myDF;
					break;
				}
			}
			if(df == null || !t.isDataFlavorSupported(df) ) {
				logger.log(Level.WARNING, "Ungeeignetes Objekt in Wartezimmer verschoben", new Exception());
				return false;
			}
			Object o = t.getTransferData(df);
			WartezimmerEintrag neuerEintrag;
			if(o instanceof WartezimmerEintrag) {
				neuerEintrag = (WartezimmerEintrag)o;
				// Compares the yyyyMMdd form of the entry's arrival time with the model's date, so
				// entries can only be moved within the same day; any time of day matches.
				if(!dateFormatter.format(neuerEintrag.getKommZeit()).equals(dateFormatter.format(wartezimmerTableModel.getDate()))) {
					JOptionPane.showMessageDialog(null, "Wartezimmer-Eintr\u00e4ge k\u00f6nnen nicht \u00fcber die Tagesgrenze verschoben werden.", "Warnung", JOptionPane.WARNING_MESSAGE);
					logger.log(Level.WARNING, "Wartezimmer-Eintr\u00e4ge k\u00f6nnen nicht \u00fcber die Tagesgrenze verschoben werden");
					return false;
				}
			} else {
				logger.log(Level.WARNING,"Ungeeignetes Objekt in Wartezimmer verschoben",new Exception());
				return false;
			}
			
			// Stays -1 when the drop location is not a table location; the new ID then stays 0.
			int row = -1;
			if(dl instanceof JTable.DropLocation) {
			
				row = ((JTable.DropLocation) dl).getRow();
			}
	        
	        int count = wartezimmerTableModel.getRowCount();
	        long neueEintragsID = 0l;
	        // The drop row is shifted up by one here and then decremented at the top of the loop,
	        // so the first entry read is the one currently at the drop row.
	        if (row > -1) {
	            row++;
	        	// An empty table gives ID 1.
	        	if(count == 0) {
	        		neueEintragsID = 1;
	        	} else if (count >= row) {
	                WartezimmerEintrag eintrag;
	                while (row > -1) {
	                	row--;
	                	eintrag = wartezimmerTableModel.getEintrag(row);
		                neueEintragsID = eintrag.getEintragsID();
		                if(wartezimmerTableModel.getEintrag(count-1).isTransient()&&!neuerEintrag.isTransient()) {
		                	neueEintragsID++;
		                }
	                	if(row <= 0 || !eintrag.isTransient()) break;
	                }
	            } else {
	        		// Dropping below the last row (drop row ≥ count) gives the last entry's ID
	        		// plus one; e.g. count 3, drop row 3, last ID 7 → 8.
	        		neueEintragsID = wartezimmerTableModel.getEintrag(count-1).getEintragsID()+1;
	        	}
	        }
	        // Non-transient entries are written to the server at once; transient ones skip this
	        // block and are handled only in the model below.
	        if (!neuerEintrag.isTransient()) {
	        	Boolean move = false;
				try {
					// Same waiting room and same room flag means a reorder within this list, done
					// by override; anything else is a move between lists.
					if(neuerEintrag.getWartezimmer().equals(wartezimmerTableModel.getWartezimmerID()) && neuerEintrag.isRaum()==wartezimmerTableModel.isRaum()) {
						return override(neuerEintrag, neueEintragsID);
					} else {
						move = true;
						return move(neuerEintrag, neueEintragsID);
					}
				} catch (MumpsExecuteException | RemoteException e) {
					logger.log(Level.SEVERE,"Fehler beim Verschieben des Eintrags",e);
					return false;
				} finally {
					// Runs on success, on a false result and on an exception, so listeners always
					// get an UPDATE for the entry's source list and day.
					wartezimmerTableModel.getConnector().sendCommandToListener("EVAClient.*","EVACLIENT "+(neuerEintrag.isRaum()?"RAUM":"WZ")+" UPDATE "+neuerEintrag.getWartezimmer()+" "+this.dateFormatter.format(neuerEintrag.getKommZeit()));
					// After a move, the target list is updated too, and a PAL UPDATE is sent with
					// this client's UCI and random ID.
					if(move) {
						wartezimmerTableModel.getConnector().sendCommandToListener("EVAClient.*","EVACLIENT "+(wartezimmerTableModel.isRaum()?"RAUM":"WZ")+" UPDATE "+wartezimmerTableModel.getWartezimmerID()+" "+this.dateFormatter.format(neuerEintrag.getKommZeit()));
						wartezimmerTableModel.getConnector().sendCommandToListener("EVAClient.*","EVACLIENT PAL UPDATE "+wartezimmerTableModel.getEVAClientInterface().getUCI()+" "+wartezimmerTableModel.getEVAClientInterface().getEvaRandomID());
					}
				}
			}
			// A transient entry dropped on a table row is flagged to override and takes the
			// computed ID; dropped elsewhere, it keeps its own ID and is not flagged.
			if(row > -1) {
				neuerEintrag.setOverride(true);
				neuerEintrag.setEintragsID(neueEintragsID);
			} else {
				neuerEintrag.setOverride(false);
			}
			wartezimmerTableModel.setTransientEintrag(neuerEintrag);
			return true;
        } catch (IOException | UnsupportedFlavorException e) {
        	logger.log(Level.SEVERE,"Fehler beim Verschieben des Wartezimmereintrags",e);
        	return false;
		}
	}

	/**
	 * Builds and runs the server command that moves the entry from its own list into this model's
	 * list, using neueEintragsID as its new ID.
	 */
	private boolean move(WartezimmerEintrag neuerEintrag, Long neueEintragsID)
			throws RemoteException, MumpsExecuteException {
		String retVal;
		String cmd = "N KUBEZ D ^KUBEZ W ($$CALL^VERSIO()>248)!(KUBEZ=\"BERWIE\")";
        // The version query returns "1" when the extra Betreuer2 and Betreuer3 arguments must be
        // appended to the move commands.
        boolean isEvaV249 = "1".equals(wartezimmerTableModel.getConnector().executeCommand(wartezimmerTableModel.getTvUCI(), cmd));
		if(wartezimmerTableModel.isRaum()) {
        	// A room target at or above its MetaData maximum refuses the move with false instead
        	// of an exception; canImport applies the same limit.
        	if(wartezimmerTableModel.getRowCount()>=wartezimmerTableModel.getMetaData().getMaxAnzahl()) {
    			return false;
    		}
    		// One of four routines is chosen by target kind (room or waiting room) and source
    		// kind. Each call takes the same arguments: patient, source list, day, arrival second,
    		// target list, new ID, timeout 0, current user's abbreviation, then the Betreuer
    		// values.
    		if(neuerEintrag.isRaum()) {
    	    	cmd = "w $$MOVE^WZLIB2(" + neuerEintrag.getPatientID() +
    	    			",\"" + neuerEintrag.getWartezimmer() +
    	    			"\"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
    	    			"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) +
    	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
    	    			"\"," + neueEintragsID + // ID
    	    			",0" + // Timeout
    	    			// Kuerzel des aktuellen Benutzers
    	    			",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerTableModel.getEVAClient().getDokumentationsKuerzel()) + "\"" +
    	    			",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer()) + "\"" +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer2()) + "\"" : "") +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer3()) + "\"" : "") +
    	    			")";
    		} else {
        		// Waiting room into room.
        		cmd = "w $$MOVWZ2RA^WZLIB1(" + neuerEintrag.getPatientID() +
	    				",\"" + neuerEintrag.getWartezimmer() + "\"" +
	    				"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
	    				"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) + 
	    				",\"" + wartezimmerTableModel.getWartezimmerID() +
	    				"\"," + neueEintragsID + // ID
	    				",0" + // Timeout
	    				// Kuerzel des aktuellen Benutzers
	    				",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerTableModel.getEVAClient().getDokumentationsKuerzel()) + "\"" +
	    				",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer()) + "\"" +
	    				(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer2()) + "\"" : "") +
	    				(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer3()) + "\"" : "") +
	    				")";
    		}
    	} else {
    		// Room into waiting room.
    		if(neuerEintrag.isRaum()) {
        		cmd = "w $$MOVRA2WZ^WZLIB2(" + neuerEintrag.getPatientID() +
    	    			",\"" + neuerEintrag.getWartezimmer() + "\"" +
    	    			"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
    	    			"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) +
    	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
    	    			"\"," + neueEintragsID + // ID
    	    			",0" + // Timeout
    	    			// Kuerzel des aktuellen Benutzers
    	    			",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerTableModel.getEVAClient().getDokumentationsKuerzel()) + "\"" +
    	    			",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer()) + "\"" +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer2()) + "\"" : "") +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer3()) + "\"" : "") +
    	    			")";
    		}
    		else {
    	    	// Waiting room into waiting room.
    	    	cmd = "w $$MOVE^WZLIB1(" + neuerEintrag.getPatientID() +
    	    			",\"" + neuerEintrag.getWartezimmer() + "\"" +
    	    			"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
    	    			"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) +
    	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
    	    			"\"," + neueEintragsID + // ID
    	    			",0" + // Timeout
    	    			// Kuerzel des aktuellen Benutzers
    	    			",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerTableModel.getEVAClient().getDokumentationsKuerzel()) + "\"" +
    	    			",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer()) + "\"" +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer2()) + "\"" : "") +
    	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer3()) + "\"" : "") +
    	    			")";
    		}
    	}
		// Any reply other than "0" after trimming becomes a MumpsExecuteException, which
		// importData logs and turns into false.
		retVal = wartezimmerTableModel.getConnector().executeCommand(wartezimmerTableModel.getTvUCI(), cmd);
    	if(!retVal.trim().equals("0") ) {
    		throw new MumpsExecuteException( "Fehler beim Ausf\u00fchren der Verschiebung! R\u00fcckgabewert war " + retVal);
    	} else {
    		// Moving a patient from a waiting room into a room also calls the patient through
    		// WartezimmerMonitorHelper, and only after the server reported success.
    		if(wartezimmerTableModel.isRaum() && !neuerEintrag.isRaum()) {
    			WartezimmerMonitorHelper.callPatient(wartezimmerTableModel.getEVAClient(),neuerEintrag.getPatientID(), neuerEintrag.getWartezimmer(),wartezimmerTableModel.getWartezimmerID());
    		}
    		return true;
    	}
	}

	/**
	 * Rewrites an entry within its current list with neueEintragsID. It returns true on a "0"
	 * reply and throws otherwise.
	 */
	private boolean override(WartezimmerEintrag neuerEintrag, Long neueEintragsID)
			throws MumpsExecuteException, RemoteException {
		String retVal;
		String cmd;
		// For rooms, the room move routine is reused with this model's ID as both source and
		// target; the version query is only run on this path.
		if(wartezimmerTableModel.isRaum()) {
        	cmd = "N KUBEZ D ^KUBEZ W ($$CALL^VERSIO()>248)!(KUBEZ=\"BERWIE\")";
            boolean isEvaV249 = "1".equals(wartezimmerTableModel.getConnector().executeCommand(wartezimmerTableModel.getTvUCI(), cmd));
        	cmd = "w $$MOVE^WZLIB2(" + neuerEintrag.getPatientID() +
	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
	    			"\"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
	    			"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) +
	    			
	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
	    			"\"," + neueEintragsID + // ID
	    			",0" + // Timeout
	    			// Kuerzel des aktuellen Benutzers
	    			",\"" + MumpsHelper.escapeQuotationMarks(wartezimmerTableModel.getEVAClient().getDokumentationsKuerzel()) + "\"" +
	    			",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer()) + "\"" +
	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer2()) + "\"" : "") +
	    			(isEvaV249 ? ",\"" + MumpsHelper.escapeQuotationMarks(neuerEintrag.getBetreuer3()) + "\"" : "") +
	    			")";
        } else {
    		// Waiting rooms use a shorter override call that passes no user abbreviation and no
    		// Betreuer values.
    		cmd = "w $$OVERRIDE^WZLIB1(" + neuerEintrag.getPatientID() +
	    			",\"" + wartezimmerTableModel.getWartezimmerID() +
	    			"\"," + this.dateFormatter.format( neuerEintrag.getKommZeit() ) +
	    			"," + MumpsHelper.getHorologSecond( MumpsHelper.getHorolog( neuerEintrag.getKommZeit() ) ) +
	    			"," + neueEintragsID +
	    			",0)"; // Timeout
			
		}
		retVal = wartezimmerTableModel.getConnector().executeCommand(wartezimmerTableModel.getTvUCI(), cmd);
    	if(!retVal.trim().equals("0") ) {
    		throw new MumpsExecuteException( "Fehler beim Ausf\u00fchren der Aktualisierung! R\u00fcckgabewert war " + retVal);
    	} else {
    		return true;
    	}
	}

	/**
	 * Decides while dragging whether the hovered drop is allowed, using the same flavor lookup and
	 * day check as importData.
	 */
	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
        if (support.isDataFlavorSupported(ListenEintragRemoteDataFlavor)) {
            Transferable t;
			try {
				t = support.getTransferable();
				DataFlavor df = null;
				for(DataFlavor myDF : t.getTransferDataFlavors()) {
					if(myDF.getMimeType().equals(ListenEintragRemoteDataFlavor.getMimeType())) {
						df = myDF;
						break;
					}
				}
				if(df == null || !t.isDataFlavorSupported(df) ) {
					return false;
				}
				Object o = null;
				// When the data can't be fetched during the drag, InvalidDnDOperationException is
				// thrown; the drop is then allowed, and the checks in importData and move still
				// apply at drop time.
				try {
					o = t.getTransferData(df);
				} catch (InvalidDnDOperationException e) {
					return true;
				}
				if(o instanceof WartezimmerEintrag) {
					WartezimmerEintrag neuerEintrag = (WartezimmerEintrag)o;
					if(!dateFormatter.format(neuerEintrag.getKommZeit()).equals(dateFormatter.format(wartezimmerTableModel.getDate()))) {
						return false;
					}
					// Allowed when reordering within this same list, when the target is a waiting
					// room, or when a room still has space below its maximum count.
					if((wartezimmerTableModel.getWartezimmerID().equals(neuerEintrag.getWartezimmer())&& wartezimmerTableModel.isRaum() ==neuerEintrag.isRaum())
							|| !wartezimmerTableModel.isRaum()
							|| wartezimmerTableModel.getRowCount()<wartezimmerTableModel.getMetaData().getMaxAnzahl()) {
						return true;
					}
					return false;
				}
				return false;
			} catch (UnsupportedFlavorException | IOException e) {
				return false;
			}
        }
        return false;
	}
	
}
