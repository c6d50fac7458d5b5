/*
 * Shows a modal dialog in which the user picks one Akz key from the records the server returns for
 * a given uci, and hands that key back to the caller. showDialog stores the uci and registers the
 * listeners. It then loads the table through getAkzFromServer, which keeps only records with a
 * non-empty LANR that are valid at the optional comparison date, and preselects a row. Next it
 * sizes and packs the window and blocks in setVisible until exit stores the result and disposes.
 * OK, Enter and a double click return the selected key, while Cancel, Escape and closing the
 * window return null. Because the table is sortable, view rows and model rows are converted
 * through TableModelWrapperUtils in both directions.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

/**
 * Modal picker for Akz keys; one instance keeps its loaded rows and result in fields, so each
 * showDialog call fills the same model.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class AkzDialog extends JDialog {
    
    // Shared 5-pixel padding, used for the root pane, the inner part of the button panel border
    // and the info label when it has text.
    private static final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	
    private final EVAClientInterface evaClient;
    // Result returned by showDialog; only exit assigns it, with null for cancel, Escape or window
    // close.
    private String selectedAkz;
    // Set on each showDialog call; used in the title and as the first argument of the server
    // query.
    private String uci;

    private JScrollPane tableScroll;

    private Action cancelAction;

    // Kept as a field so that exit can remove the same listener instance that showDialog added.
    private WindowEventListener windowEventListener;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;

    private AkzTableModel akzTableModel;
    private AkzTable akzTable;
    private JLabel infoLabel;
    private JLabel tableLabel;
    private JPanel infoPanel;
    private JPanel tablePanel;
    private JButton okButton;
    private JButton cancelButton;
    // When null, getAkzFromServer skips the validity-date checks entirely and lists every record
    // with a LANR.
    private Date comparisonDate;

    public AkzDialog(EVAClientInterface evaClient) {
        this.evaClient = evaClient;
        initComponents();
    }
	
    @SuppressWarnings("Duplicates")
    private void initComponents() {
        infoLabel = new JLabel();
        tableLabel = new JLabel();
        infoPanel = new JPanel();
        tablePanel = new JPanel();
        tableScroll = new JScrollPane();

        cancelAction = new CancelAction();
        windowEventListener = new WindowEventListener();
        tableKeyListener = new TableKeyListener();
        tableMouseListener = new TableMouseListener();

        // The model must exist before the table, because the AkzTable constructor installs
        // akzTableModel and reads its column model.
        akzTableModel = new AkzTableModel();
        akzTable = new AkzTable();

        infoLabel.setFont(new BannerPanel().getTitleFont().deriveFont(Font.PLAIN));
        infoLabel.setForeground(Color.BLUE.darker());

        infoPanel.setLayout(new BorderLayout());
        infoPanel.add(infoLabel, BorderLayout.CENTER);

        tableLabel.setText("Arztkennzeichen");
        tableLabel.setIcon(Icons.getSmallImageIcon("medical", "Doctor info"));
		// Alt+K moves the focus to the table, because the label is linked to it by setLabelFor.
		tableLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        tableLabel.setLabelFor(akzTable);

        tableScroll.getViewport().setOpaque(true);
        tableScroll.getViewport().setBackground(Color.WHITE);
        tableScroll.setViewportView(akzTable);

        okButton = new JButton(new OkAction());
        // Starts disabled; the selection listener added at the end of this method enables it only
        // while a row is selected.
        okButton.setEnabled(false);
        cancelButton = new JButton(new CancelAction());

        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(tableLabel, BorderLayout.PAGE_START);
        tablePanel.add(tableScroll, BorderLayout.CENTER);

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), EMPTY_BORDER_5);
        buttonPanel.setBorder(border);

        add(infoPanel, BorderLayout.PAGE_START);
        add(tablePanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        // Modality makes setVisible in showDialog block until exit disposes the dialog, so
        // showDialog can return selectedAkz afterwards.
        setModal(true);
        setIconImages(evaClient.getIconImages());
        setMinimumSize(new Dimension(400, 250));

        rootPane.setBorder(EMPTY_BORDER_5);

        // Registered for WHEN_IN_FOCUSED_WINDOW, so Escape cancels no matter which component
        // inside the dialog has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
              0), "ESC");

        rootPane.getActionMap().put("ESC", cancelAction);

        ListSelectionModel akzSelectionModel = akzTable.getSelectionModel();
        akzSelectionModel.addListSelectionListener(e -> okButton.setEnabled(!akzSelectionModel.isSelectionEmpty()));
    }

    // Call setComparisonDate beforehand if filtering by date is wanted, since rows are loaded
    // here. Returns the chosen key, or null when the user cancels.
    public String showDialog(Component parent, String uci, String preselectedAkz, String infoText) {
        this.uci = uci;
    	setTitle(uci + " - Auswahl Arztkennzeichen");
    	
        akzTable.addKeyListener(tableKeyListener);
        akzTable.addMouseListener(tableMouseListener);
        addWindowListener(windowEventListener);

        getAkzFromServer(preselectedAkz);
        // Computes the table height as header plus all rows, capped at the main frame content
        // height minus 200. Example: with a 20 px header, ten 21 px rows and 400 px of content, h
        // is 230 but is capped to 200, so the table scrolls.
        int h = akzTable.getTableHeader().getHeight();
        for (int i=0; i<akzTable.getRowCount(); ++i) {
        	h += akzTable.getRowHeight(i);
        }
        if (h > evaClient.getMainFrame().getContentPane().getHeight()-200) {
        	h = evaClient.getMainFrame().getContentPane().getHeight()-200;
        }        
        // Only the height is replaced; the width comes from the value the AkzTable constructor
        // computed from the column widths.
        Dimension dim = akzTable.getPreferredScrollableViewportSize(); 
        dim.setSize(dim.getWidth(), h); 
        akzTable.setPreferredScrollableViewportSize(dim);
        TableUtils.autoResizeColumn(akzTable, 0, true);
        TableUtils.autoResizeAllRows(akzTable);

        // With no info text, the border is removed so the empty label takes no padding at the top.
        if (infoText != null && !infoText.isEmpty()) {
            infoLabel.setText(infoText);
            infoLabel.setBorder(EMPTY_BORDER_5);
        } else {
            infoLabel.setBorder(null);
        }

        pack();
        setLocationRelativeTo(parent);
        // Blocks here because the dialog is modal; execution continues only after exit has run
        // dispose.
        setVisible(true);
        return selectedAkz;
    }

    // Single exit path for every way of closing: it stores the result, detaches the window
    // listener and disposes the dialog, which releases the blocked setVisible call.
    private void exit(String akz) {
        selectedAkz = akz;
        removeWindowListener(windowEventListener);
        dispose();
    }

    // Requests the records for uci, then walks the returned TreeMap in key order and appends each
    // record that passes the filters to the model. It also remembers the model row of the first
    // key equal to preselectedAkz and selects that row.
    private void getAkzFromServer(String preselectedAkz) {
        try {
        	// Stays -1 when no preselection is requested or the requested key was filtered out or
        	// absent.
        	int preselectedRowModel = -1;
            Globals akzGlo = evaClient.getEVAConnector().getGlobals(uci, "PRM", 2, new String[]{"AZ"});
            @SuppressWarnings("unchecked") TreeMap<String, GlobalMap> map = akzGlo.getGlobalMap().getGlobalMap();
            for (Map.Entry<String, GlobalMap> entry : map.entrySet()) {
                if ((entry.getValue().get("LANR") != null) && (entry.getValue().get("LANR").getValue() != null)) {
                    String lanr = entry.getValue().get("LANR").getValue().getValue();
                    if (lanr != null && !lanr.isEmpty()) {
                        // skip entries that are not valid at the comparison date
                        if (comparisonDate != null) {
                            // Skips the record if the comparison date lies before midnight of its
                            // GUELTIGAB day. Dates with a four-digit or two-digit year are parsed;
                            // any other format or a parse failure leaves the record in the list.
                            // Example: GUELTIGAB 01.07.2020 with a comparison date of 30.06.2020
                            // drops the record.
                            if ((entry.getValue().get("GUELTIGAB") != null) && (entry.getValue().get("GUELTIGAB").getValue() != null)) {
                                String gueltigAb = entry.getValue().get("GUELTIGAB").getValue().getValue();
                                if (gueltigAb != null) {
                                    if (gueltigAb.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
                                        SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
                                        try {
                                            Date dateGueltigAb = parser.parse(gueltigAb + " 00:00:00");
                                            if (comparisonDate.before(dateGueltigAb)) {
                                                continue;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    } else if (gueltigAb.matches("\\d{2}\\.\\d{2}\\.\\d{2}")) {
                                        SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yy hh:mm:ss");
                                        try {
                                            Date dateGueltigAb = parser.parse(gueltigAb + " 00:00:00");
                                            if (comparisonDate.before(dateGueltigAb)) {
                                                continue;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                            }
                            // Skips the record if the comparison date lies after 23:59:59 of its
                            // GUELTIGBIS day, so the whole last day still counts as valid.
                            // Example: GUELTIGBIS 31.12.2020 with a comparison date of 31.12.2020
                            // 10:00 keeps the record.
                            if ((entry.getValue().get("GUELTIGBIS") != null) && (entry.getValue().get("GUELTIGBIS").getValue() != null)) {
                                String gueltigBis = entry.getValue().get("GUELTIGBIS").getValue().getValue();
                                if (gueltigBis != null) {
                                    if (gueltigBis.matches("\\d{2}\\.\\d{2}\\.\\d{4}")) {
                                        SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
                                        try {
                                            Date dateGueltigBis = parser.parse(gueltigBis + " 23:59:59");
                                            if (comparisonDate.after(dateGueltigBis)) {
                                                continue;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    } else if (gueltigBis.matches("\\d{2}\\.\\d{2}\\.\\d{2}")) {
                                        SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yy hh:mm:ss");
                                        try {
                                            Date dateGueltigBis = parser.parse(gueltigBis + " 23:59:59");
                                            if (comparisonDate.after(dateGueltigBis)) {
                                                continue;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                            }
                        }
                        // The row index this record receives is the model size before the insert,
                        // which is why getRowCount()-1 is read right after.
                        akzTableModel.addAkzData(entry);
                        // Only the first match is recorded; preselectedAkz is compared with the
                        // map key, which is the value shown in the Akz column.
                        if (preselectedRowModel == -1) {
                            if (preselectedAkz != null && !preselectedAkz.isEmpty()) {
                                if (preselectedAkz.equals(entry.getKey())) {
                                    preselectedRowModel = akzTableModel.getRowCount()-1;
                                }
                            }
                        }
                    }
                }
            }
        	if (preselectedRowModel > -1) {
        		// Converts the model row to the view row, because sorting can place the row at a
        		// different position on screen.
        		int rowView = TableModelWrapperUtils.getRowAt(akzTable.getModel(), preselectedRowModel);
        		akzTable.setRowSelectionInterval(rowView, rowView);
        		akzTable.scrollRowToVisible(rowView);
        	}
        } catch (RemoteException | MumpsExecuteException ex) {
            // On a server failure, the rows added so far remain and the dialog is still shown,
            // possibly empty, with OK disabled.
            evaClient.getLogger().log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
        }
    }

    // Converts the selected view row back to the model row so the key matches what the user sees
    // after sorting; returns null when nothing is selected.
    private String getSelectedAkz() {
        int selectedRow = akzTable.getSelectedRow();
        if (selectedRow > -1) {
            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(akzTable.getModel(), selectedRow);
            return akzTableModel.getAkzAt(selectedRowModel);
        }
        return null;
    }

    // Sortable single-selection table bound to akzTableModel, with striped rows, no grid lines,
    // and column widths derived from the font.
    private class AkzTable extends NavigationSortableTable {
        public AkzTable() {
            setModel(akzTableModel);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{
                    new Color(242, 242, 242), Color.WHITE
            }));
            setFillsViewportWithStripe(true);
            setShowSortOrderNumber(false);

            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setFillsBottom(true);
            setFillsRight(true);
            setFillsSelection(false);
            setAutoResizeMode(256);
            setColumnAutoResizable(true);
            setOptimized(true);
            setMultiColumnSortable(true);
            setColumnSelectionAllowed(false);

            getTableHeader().setResizingAllowed(true);
            // On Linux only, the header gets a fixed scaled height of 32 and a white background.
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                getTableHeader().setPreferredSize(new Dimension(1000, Icons.getScaledSizeInt(32)));
                getTableHeader().setBackground(Color.WHITE);
            }

            // Rows are 5 pixels taller than the font line height.
            setRowHeight(getFontMetrics(getFont()).getHeight()+5);

            // Widths are expressed in multiples of the '@' glyph width: 20 for the Name column and
            // 7 for LANR. Column 0 is auto-sized later in showDialog.
            int cw = getFontMetrics(getFont()).charWidth('@');
            getColumnModel().getColumn(1).setPreferredWidth(cw * 20);
            getColumnModel().getColumn(2).setPreferredWidth(cw * 7);

            // Preferred viewport width is the sum of the preferred column widths plus the
            // auto-resize extra and one margin per column. The height of 150 is replaced in
            // showDialog.
            int w = 0;
            for (int i=0; i<getColumnModel().getColumnCount(); ++i) {
                w += getColumnModel().getColumn(i).getPreferredWidth();
            }
            w += TableUtils.getAutoResizeExtraWidth() + getColumnCount() * getColumnModel().getColumnMargin();
            setPreferredScrollableViewportSize(new Dimension(w, 150));

            Misc.patchFocusTraversalKeys(this);
        }
    }

    private class TableMouseListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            // The first press of a double click has already selected the row, so the second press
            // with click count 2 confirms it; right and middle clicks are ignored.
            if (SwingUtilities.isLeftMouseButton(e)) {
                if(e.getClickCount() == 2) {
                    int i = akzTable.getSelectedRow();
                    if (i > -1) {
                        exit(getSelectedAkz());
                    }
                }
            }
        }
    }
    
    private class TableKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
        	// Enter confirms only when a row is selected; otherwise the key press does nothing
        	// here.
        	if(e.getKeyCode() == KeyEvent.VK_ENTER) {
	            int i = akzTable.getSelectedRow();
	            if (i > -1) {
	            	exit(getSelectedAkz());
	            }
        	}
        }
    }

    // Table model whose rows are server records stored by insertion index. It also provides the
    // header style and a monospaced font for the Akz column.
    private class AkzTableModel extends AbstractTableModel implements HeaderStyleModel, StyleModel, ColumnIdentifierTableModel {

    	/**
    	 * Monospaced font two points larger than the default label font, used only for Akz cells.
    	 */
    	private final Font monoFont = evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, new JLabel().getFont().getSize()+2);
        /**
         * Maps row index to record. Keys are always 0..n-1 because addAkzData uses the current
         * size as the key and rows are never removed.
         */
        private final HashMap<Integer, Map.Entry<String, GlobalMap>> tableHash;
        private final String[] columnNames = new String[]{"Akz", "Name", "LANR"};
        private final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[]{new ColumnIdentifier(columnNames[0]), new ColumnIdentifier(columnNames[1]), new ColumnIdentifier(columnNames[2])};
        private final CellStyle cellStyle = new CellStyle();
        private final CellStyle headerCellStyle = new CellStyle();
        private final Border headerBorder = BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.EAST), new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.SOUTH)), BorderFactory.createEmptyBorder(0, 5, 0, 0));

        public AkzTableModel() {
            tableHash = new HashMap<>();
            headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            headerCellStyle.setBackground(Color.WHITE);
            headerCellStyle.setBorder(headerBorder);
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

        @SuppressWarnings("rawtypes")
		@Override
        public Class getColumnClass(int col) {
        	return String.class;
        }

        @Override
        public Object getValueAt(int row, int col) {
            // An empty model answers "" instead of looking up a missing row.
            if (tableHash.isEmpty()) {
                return "";
            }
            // Column 0 is the record key, column 1 is the record's own value, and column 2 is the
            // value of its LANR child, which getAkzFromServer has already checked to be non-null.
            Map.Entry<String, GlobalMap> entry = tableHash.get(row);
            switch (col) {
            case 0:
                return entry.getKey();
            case 1:
                return entry.getValue().getValue().getValue();     	
            case 2:
                return entry.getValue().get("LANR").getValue().getValue();     	
        	}
            return "";
        }

        public void addAkzData(Map.Entry<String, GlobalMap> entry) {
            // Example: with three rows present, the new record gets key 3 and an insert event is
            // fired for row 3 alone.
            int key = tableHash.size();
            tableHash.put(key, entry);
            fireTableRowsInserted(key, key);
        }

        public String getAkzAt(int row) {
            return tableHash.get(row).getKey();
        }

        @Override
        public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
            return headerCellStyle;
        }

        @Override
        public boolean isHeaderStyleOn() {
            return true;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        /**
         * One CellStyle object is shared by all cells, so every call resets it first; otherwise
         * the monospaced font set for an Akz cell would carry over to the next cell.
         */
        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            cellStyle.setText(null);
            cellStyle.setToolTipText(null);
            cellStyle.setOverlayCellPainter(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            cellStyle.setFont(null);

            // Matches when the string form of the column identifier equals "Akz", which is the
            // first entry of columnNames.
            String colIdentifier = getColumnIdentifier(columnIndex).toString();
            if ("Akz".equals(colIdentifier)) {
                cellStyle.setFont(monoFont);
            }
            return cellStyle;
        }

        @Override
        public Object getColumnIdentifier(int columnIndex) {
            return columnIdentifier[columnIndex];
        }
    }

    // Reachable only while a row is selected, because the selection listener keeps the OK button
    // disabled otherwise.
    private class OkAction extends AbstractActions.AbstractOkAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(getSelectedAkz());
        }
    }

    // Used by the Cancel button and by the Escape binding; both return null to showDialog.
    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(null);
        }
    }

    // Closing through the window frame counts as a cancel; the isVisible check keeps it from
    // acting on a dialog that is already hidden.
    private class WindowEventListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            if (isVisible()) {
                exit(null);
            }
        }
    }

	// Takes effect only for the next showDialog call, since rows are filtered while loading; null
	// turns date filtering off.
	public void setComparisonDate(Date comparisonDate) {
		this.comparisonDate = comparisonDate;
	}
}
