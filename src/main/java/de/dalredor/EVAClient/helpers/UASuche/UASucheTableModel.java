/*
 * Table model for a JIDE grid listing EVAUeberweisenderArzt entries in eleven fixed columns. Rows
 * sit in a map keyed by insertion position, appended one at a time by addUA and removed all at
 * once by clear, each firing the matching table event. Every cell is read live from the stored
 * object, with failures logged and replaced by an empty value. Column names, column identifiers
 * and one header style shared by all header cells are built once in static fields.
 */
package de.dalredor.EVAClient.helpers.UASuche;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAJavaCouplingInterface.EVAUeberweisenderArzt;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

public class UASucheTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel {
	private final Logger logger;
	/**
	 * Keys stay contiguous from 0 to size-1 because addUA uses the current size as the next key
	 * and only clear removes entries.
	 */
	private final HashMap<Integer, EVAUeberweisenderArzt> tableHash;

	public UASucheTableModel(Logger logger) {
		super();
		this.logger = logger;
		tableHash = new HashMap<Integer, EVAUeberweisenderArzt>();
	}

	@Override
	public Object getColumnIdentifier(int columnIndex) {
		return columnIdentifier[columnIndex];
	}
	
	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}
	
	@Override
	public int getRowCount() {
		return tableHash.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class getColumnClass(int col) {
		// Column 10 holds the Boolean from isHzVConnected; all other columns are strings.
		return col == 10 ? Boolean.class : String.class;
	}

	@Override
	public Object getValueAt(final int row, int col) {
		// An empty table or an unknown row yields false for column 10 and "" elsewhere, matching
		// getColumnClass.
		if (tableHash.isEmpty()) return col == 10 ? false : "";
		final EVAUeberweisenderArzt ua = tableHash.get(row);
		if (ua == null) return col == 10 ? false : "";
		try {
			switch (col) {
			case 0:
				return ua.getNachname("");
							
			case 1:
				return ua.getVorname("");
							
			case 2:
				return ua.getFachrichtung("");
							
			case 3:
				return ua.getPlzUndOrt("");
							
			case 4:
				return ua.getPreferredDispatchRoute("");
							
			case 5:
				return ua.getTelefonnummer("");
							
			case 6:
				return ua.getFaxnummer("");
							
			case 7:
				// Strips the suffix named in the column header, e.g. "praxis@kv-safenet.de" is
				// shown as "praxis".
				return ua.getKvConnectMail("").replaceAll("@kv-safenet.de", "");
							
			case 8:
				return ua.getKIMMail("");
							
			case 9:
				return ua.getEMail("");

			case 10:
				return ua.isHzVConnected(false);
				
			default:
				break;
			}
		} catch (RemoteException | MumpsExecuteException e) {
			logger.log(Level.WARNING, "Fehler beim Beziehen der UA-Stammdaten zur ID " + ua.getID(), e);
		}
		return col == 10 ? false : "";
	}
	
	/**
	 * Null is ignored; with 3 rows the new entry gets key 3 and only row 3 is reported as
	 * inserted.
	 */
	public void addUA(EVAUeberweisenderArzt ua) {
		if (ua == null) return;
		final int key = tableHash.size();
		tableHash.put(key, ua);
		fireTableRowsInserted(key , key);
	}
	
	public EVAUeberweisenderArzt getUAAt(int row) {
		return tableHash.get(row);
	}
	
	/**
	 * No event is fired when there is nothing to remove.
	 */
	public void clear() {
		if (tableHash.isEmpty()) return;
		tableHash.clear();
		fireTableDataChanged();
	}
	
	/**
	 * One style object serves every header cell regardless of position.
	 */
	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
		return headerCellStyle;
	}

	@Override
	public boolean isHeaderStyleOn() {
		return true;
	}
	
	private static final CellStyle headerCellStyle = new CellStyle();	
	/**
	 * Two light gray partial line borders nested inside each other, plus 5 pixels of empty space
	 * on the left.
	 */
	private static final Border headerBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)), BorderFactory.createEmptyBorder(0, 5, 0, 0));
	private static final String[] columnNames;
	private static final ColumnIdentifier[] columnIdentifier;
	static {
		headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		headerCellStyle.setBackground(Color.WHITE);
		headerCellStyle.setBorder(headerBorder); // compound border
		// The order of these names fixes the column indices used by getValueAt, with index 10
		// last.
		columnNames = new String[] {"Name", "(Vor-)Name", "Fachrichtung", "PLZ Ort", "Versandweg", "Telefon", "Fax", "KV-Connect (@kv-safenet.de)", "KIM", "E-Mail", "IT-Vernetzung HzV"};
		// One identifier per column, built from the column's display name.
		columnIdentifier = new ColumnIdentifier[columnNames.length];
		columnIdentifier[0] = new ColumnIdentifier(columnNames[0]);
		columnIdentifier[1] = new ColumnIdentifier(columnNames[1]);
		columnIdentifier[2] = new ColumnIdentifier(columnNames[2]);
		columnIdentifier[3] = new ColumnIdentifier(columnNames[3]);
		columnIdentifier[4] = new ColumnIdentifier(columnNames[4]);
		columnIdentifier[5] = new ColumnIdentifier(columnNames[5]);
		columnIdentifier[6] = new ColumnIdentifier(columnNames[6]);
		columnIdentifier[7] = new ColumnIdentifier(columnNames[7]);
		columnIdentifier[8] = new ColumnIdentifier(columnNames[8]);
		columnIdentifier[9] = new ColumnIdentifier(columnNames[9]);
		columnIdentifier[10] = new ColumnIdentifier(columnNames[10]);
	};
}
