/*
 * Shows a modal dialog from which the user picks one documentation code (Kürzel) out of a list
 * fetched from the EVA server, and returns the chosen entry or null. showDialog resets the result,
 * calls initData to run a server command and read the resulting global into a row-indexed map,
 * then sizes, places and shows the dialog. The table model, cell styling and search all read that
 * shared map, keyed by model row. Every way of closing (OK, double-click, Enter, Escape, window
 * close) goes through exit, which may ask for a password before storing the result and hiding the
 * dialog. Because the dialog is modal, hiding it returns control to showDialog, which then returns
 * the stored result.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnCellStyleProvider;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.AbstractActions;
import de.dalredor.EVAClient.helpers.ColumnIdentifier;
import de.dalredor.EVAClient.helpers.EVADokumentationskuerzel;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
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
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

/**
 * One dialog instance is normally reused through getInstance, so every field holds state from the
 * previous call until showDialog and initData overwrite it.
 */
public class DokukuerzelDialog extends JDialog {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed dialog
     * to other threads.
     */
    private static volatile DokukuerzelDialog instance = null;

    /**
     * Lazily creates the shared dialog the first time; later calls ignore the evaClient argument
     * and return the existing instance.
     */
    public static DokukuerzelDialog getInstance(EVAClientInterface evaClient) {
        if (instance == null) {
            synchronized (DokukuerzelDialog.class) {
                if (instance == null) {
                    instance = new DokukuerzelDialog(evaClient);
                }
            }
        }
        return instance;
    }

    public DokukuerzelDialog(EVAClientInterface evaClient) {
        super();
        this.evaClient = evaClient;
        // Builds all components once; the data is loaded later, on each showDialog call.
        initComponents();
    }

    /**
     * Blocks until the modal dialog is hidden and returns the entry passed to exit, or null on
     * cancel. location is used only when parent is null, and the given Point is shifted in place
     * to keep the dialog on screen.
     */
    public EVADokumentationskuerzel showDialog(Component parent,
            Point location,
            String preselectedDokukuerzel,
            List<String> akzFilter,
            String infoText) {
        // Cleared first so that a cancel, or a failed load, returns null rather than the previous
        // call's choice.
        selectedDokukuerzel = null;
        this.preselectedDokukuerzel = preselectedDokukuerzel;

        // A modal dialog that is already visible is hidden before it is reloaded and shown again.
        if (isVisible()) {
            setVisible(false);
        }

        initData(akzFilter);

        // Without info text the border is removed too, so an empty label adds no padding above the
        // table.
        if (infoText != null && !infoText.isEmpty()) {
            infoLabel.setText(infoText);
            infoLabel.setBorder(EMPTY_BORDER_5);
        } else {
            infoLabel.setText(null);
            infoLabel.setBorder(null);
        }

        // pack must run before the position checks below, because they use the packed width and
        // height.
        pack();

        if (parent != null) {
            setLocationRelativeTo(parent);
        } else if (location != null) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Pulls the dialog left by its overflow. Example: screen width 1920, dialog width 500,
            // x 1600 gives overflow 180, so x becomes 1420.
            if (location.x + getWidth() > screenSize.width) {
                location.x -= (location.x + getWidth() - screenSize.width);
            }

            // The vertical check also leaves the button panel's height free at the bottom.
            // Example: screen height 1080, button panel height 40, dialog height 400 and y 800
            // give 800+400 > 1040, so y drops by 160 to 640.
            if (location.y + getHeight() > screenSize.height - buttonPanel.getHeight()) {
                location.y -= (location.y + getHeight() - screenSize.height + buttonPanel.getHeight());
            }

            setLocation(location);
        } else {
            setLocationRelativeTo(evaClient.getMainFrame());
        }

        // Focus is requested before setVisible, because setVisible(true) blocks on this modal
        // dialog until exit hides it.
        dokukuerzelTable.requestFocusInWindow();
        setVisible(true);
        return selectedDokukuerzel;
    }

    /**
     * Fills dokukuerzelTableMap with keys 0..n-1 in the order the server map yields them, sizes
     * the table viewport to fit the rows, and selects the preselected code if present. On a server
     * error the table stays empty and a warning is logged.
     */
    private void initData(List<String> akzFilter) {
        final String uci = evaClient.getUCI();
        // Model row of the entry whose code equals preselectedDokukuerzel; -1 means none was
        // found.
        int preselectedRowModel = -1;
        // Zeilen des vorigen Aufrufs entfernen, auch wenn der Server keine Liste liefert
        dokukuerzelTableMap.clear();
        dokukuerzelTableModel.fireTableDataChanged();
        try {
            // globale Liste von Akz holen, die übereinstimmen
            final StringBuilder akzList = new StringBuilder();
            if (akzFilter != null && !akzFilter.isEmpty()) {
                akzList.append("\u00a7");
                for (final String akz : akzFilter) {
                    akzList.append(akz).append("\u00a7");
                }
            }
            // The command's trimmed output names the ^K200 node that holds the result list;
            // quotation marks in the filter string are escaped so the filter stays inside the
            // string literal.
            final String cmd = "W $$DOKKUE^UTIL4(\"" + uci + "\",\"" + MumpsHelper.escapeQuotationMarks(akzList.toString()) + "\")";
            final String globalID = evaClient.getEVAConnector().executeCommand(uci, cmd).trim();
            // An empty answer ends loading with the table empty and nopassfra left at its value
            // from the previous call.
            if (globalID.isEmpty()) {
                return;
            }

            // When this node exists, exit skips the password prompt for every entry.
            nopassfra = evaClient.getEVAConnector().existsNode(uci, "^PRM(\"DOKKUE\",\"NOPASSFRA\",\"MENU\")");

            Globals globals = evaClient.getEVAConnector().getGlobals(uci, "K200", 2, new String[]{globalID});
            // The node is deleted right after it is read, so getGlobals must run first.
            evaClient.getEVAConnector().killGlobal(uci, "^K200", new String[]{globalID});

            int rowCount = 0;
            for (Map.Entry<String, GlobalMap> entrySet : globals.getGlobalMap().getGlobalMap().entrySet()) {
                GlobalMap map = entrySet.getValue();
                String kuerzel = entrySet.getKey();
                // Entries without a key or value are skipped without advancing rowCount, so the
                // map keys stay contiguous and match the model's row indices.
                if (kuerzel != null && map.getValue() != null && map.getValue().getValue() != null) {
                    // Each entry gets its metadata from the whole globals tree, not just its own
                    // node.
                    EVADokumentationskuerzel dokukuerzel = new EVADokumentationskuerzel(kuerzel, map.getValue().getValue());
                    dokukuerzel.initMetadata(globals);
                    dokukuerzelTableMap.put(rowCount, dokukuerzel);
                    if (Objects.deepEquals(dokukuerzel.getKuerzel(), preselectedDokukuerzel)) {
                        preselectedRowModel = rowCount;
                    }
                    rowCount++;
                }
            }

            // Notifies the table only after the map is complete, so sorting and rendering see the
            // full row set once.
            dokukuerzelTableModel.fireTableDataChanged();

            // Rows are auto-resized first so the summed heights below reflect real row heights.
            TableUtils.autoResizeAllRows(dokukuerzelTable);
            // Viewport height is header plus all row heights, capped at the main frame's content
            // height minus 200. Example: header 20 and ten rows of 18 give 200; with a content
            // height of 350 the cap makes it 150.
            int h = dokukuerzelTable.getTableHeader().getHeight();
            for (int i = 0; i < rowCount; i++) {
                h += dokukuerzelTable.getRowHeight(i);
            }
            if (h > evaClient.getMainFrame().getContentPane().getHeight() - 200) {
                h = evaClient.getMainFrame().getContentPane().getHeight() - 200;
            }
            // Only the height is replaced; the width set in the table constructor is kept.
            Dimension dim = dokukuerzelTable.getPreferredScrollableViewportSize();
            dim.setSize(dim.getWidth(), h);
            dokukuerzelTable.setPreferredScrollableViewportSize(dim);

            if (preselectedRowModel > -1) {
                // The map key is a model row, so it is converted to the sorted view row before
                // selecting.
                final int rowView = TableModelWrapperUtils.getRowAt(dokukuerzelTable.getModel(), preselectedRowModel);
                dokukuerzelTable.setRowSelectionInterval(rowView, rowView);

                // The background task only waits 100 ms; done then runs on the event dispatch
                // thread, so scrolling happens after showDialog has had a chance to pack and show
                // the dialog instead of acting on a table not yet laid out.
                final SwingWorker<Void, Void> sw = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        Thread.sleep(100);
                        return null;
                    }

                    @Override
                    protected void done() {
                        DokukuerzelDialog.this.dokukuerzelTable.scrollRowToVisible(rowView);
                    }
                };
                sw.execute();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            evaClient.getLogger().log(Level.WARNING, "Die Daten der Dokumentationsk\u00fcrzel konnten nicht vom EVA Server bezogen werden", ex);
        }
    }

    /**
     * Creates every component and listener once. The model must exist before DokukuerzelTable,
     * whose constructor reads it.
     */
    private void initComponents() {
        dokukuerzelTableMap = new HashMap<Integer, EVADokumentationskuerzel>();
        tableKeyListener = new TableKeyListener();
        tableMouseListener = new TableMouseListener();
        dokukuerzelTableModel = new DokukuerzelTableModel();
        dokukuerzelTable = new DokukuerzelTable();
        infoLabel = new JLabel();
        tableLabel = new JLabel();
        tableScroll = new JScrollPane();
        okButton = new JButton();
        cancelButton = new JButton();
        okAction = new OkAction();
        cancelAction = new CancelAction();
        infoPanel = new JPanel();
        tablePanel = new JPanel();
        windowEventListener = new WindowEventListener();

        // Label
        infoLabel.setFont(new BannerPanel().getTitleFont().deriveFont(Font.PLAIN));
        infoLabel.setForeground(Color.BLUE.darker());

        tableLabel.setText("Dokumentationsk\u00fcrzel");
        tableLabel.setIcon(Icons.getLargeImageIcon("apps", "system-users"));
        tableLabel.setDisplayedMnemonic('D');
        // Alt+D moves focus to the table through the label's mnemonic.
        tableLabel.setLabelFor(dokukuerzelTable);

        // Scroll Tabelle
        tableScroll.setViewportView(dokukuerzelTable);
        tableScroll.getViewport().setOpaque(true);
        // An opaque white viewport keeps the area below the last row white when the table is
        // shorter than the scroll pane.
        tableScroll.getViewport().setBackground(Color.WHITE);
        tableScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Buttons
        okButton.setAction(okAction);
        cancelButton.setAction(cancelAction);

        // Panels
        infoPanel.setLayout(new BorderLayout());
        infoPanel.add(infoLabel, java.awt.BorderLayout.CENTER);

        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(tableLabel, BorderLayout.PAGE_START);
        tablePanel.add(tableScroll, BorderLayout.CENTER);

        // ButtonPanel mit JIDE-OK-Cancel-Button-Order erstellen
        buttonPanel = new ButtonPanel();
        // In the JIDE button order, A is the affirmative button and C the cancel button, so OK
        // sits left of Cancel, right-aligned.
        buttonPanel.setButtonOrder("AC");
        buttonPanel.setAlignment(SwingConstants.RIGHT);
        buttonPanel.setSizeConstraint(ButtonPanel.NO_LESS_THAN);
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, PartialSide.NORTH), EMPTY_BORDER_5);
        buttonPanel.setBorder(border);

        // MainLayout
        setLayout(new BorderLayout());
        add(infoPanel, BorderLayout.PAGE_START);
        add(tablePanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        // Dialog
        setIconImages(evaClient.getIconImages());
        setModal(true);
        setTitle(evaClient.getUCI() + " - Auswahl Dokumentationsk\u00fcrzel");
        // Closing the window does nothing by itself; WindowEventListener routes it through
        // exit(null) so the result is set the same way as on Cancel.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        rootPane.setBorder(EMPTY_BORDER_5);

        // ESC => Cancel
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        setMinimumSize(new Dimension(450, 250));

        addWindowListener(windowEventListener);
        dokukuerzelTable.addKeyListener(tableKeyListener);
        dokukuerzelTable.addMouseListener(tableMouseListener);
    }

    private static final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    private final EVAClientInterface evaClient;
    /**
     * Set from the server in initData; true suppresses the password prompt in exit.
     */
    private boolean nopassfra;
    /**
     * Code to preselect; choosing it again never triggers the password prompt.
     */
    private String preselectedDokukuerzel;
    /**
     * Result handed back by showDialog; written only by exit.
     */
    private EVADokumentationskuerzel selectedDokukuerzel;
    /**
     * Maps model row index to entry. The table model and the cell style provider both read it, and
     * initData rebuilds it on every call.
     */
    private HashMap<Integer, EVADokumentationskuerzel> dokukuerzelTableMap;
    // Tabelle
    private DokukuerzelTableModel dokukuerzelTableModel;
    private DokukuerzelTable dokukuerzelTable;
    // Elements
    private JLabel infoLabel;
    private JLabel tableLabel;
    private JScrollPane tableScroll;
    private ButtonPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;
    private Action okAction;
    private Action cancelAction;
    private JPanel infoPanel;
    private JPanel tablePanel;
    private WindowEventListener windowEventListener;
    private TableKeyListener tableKeyListener;
    private TableMouseListener tableMouseListener;

    /**
     * Stores the result and hides the dialog, which lets showDialog return. A non-null entry with
     * a non-empty password first needs a matching password, unless the list is empty, the client's
     * own documentation code is empty, the entry is the preselected one, or nopassfra is set. A
     * failed or declined check keeps the dialog open with focus on the table.
     */
    private void exit(EVADokumentationskuerzel dokuKuerzel) {
        // nach Kennung fragen
        if (!dokukuerzelTableMap.isEmpty()
                && dokuKuerzel != null
                && !(evaClient.getDokumentationsKuerzel().isEmpty())
                && !(Objects.equals(dokuKuerzel.getKuerzel(), preselectedDokukuerzel))
                && !nopassfra
                && !(dokuKuerzel.getPasswort().isEmpty())) {
            // Stays false if the server call fails, so any error counts as a rejected password.
            boolean ok = false;

            try {
                // The server's answer to PASSDEC for the stored password is handed to
                // PasswordDialog as the expected password; only a true result lets the selection
                // go through.
                String decodedPassword = evaClient.getEVAConnector().executeCommand(evaClient.getUCI(), "W $$PASSDEC^UTIL1(\"" + dokuKuerzel.getPasswort() + "\")");
                ok = PasswordDialog.getInstance(evaClient).showDialog(this, null, decodedPassword.toCharArray(), "Auswahl Dokumentationsk\u00fcrzel", "Das Dokumentationsk\u00fcrzel ist mit einem Passwort gesch\u00fctzt", dokuKuerzel.getKuerzel() + "  " + dokuKuerzel.getName());
            } catch (MumpsExecuteException | RemoteException ex) {
                evaClient.getLogger().log(Level.WARNING,
                        "",
                        ex);
            }

            if (!ok) {
                dokukuerzelTable.requestFocusInWindow();
                return;
            }
        }

        // Cancel reaches here with null and skips the password block, so showDialog returns null.
        selectedDokukuerzel = dokuKuerzel;
        setVisible(false);
    }

    /**
     * Converts the selected view row to a model row, since sorting reorders rows, and looks it up
     * in the map; returns null with no selection.
     */
    private EVADokumentationskuerzel getSelectedDokukuerzel() {
        int selectedRow = dokukuerzelTable.getSelectedRow();
        if (selectedRow > -1) {
            int selectedRowModel = TableModelWrapperUtils.getActualRowAt(dokukuerzelTable.getModel(), selectedRow);
            return dokukuerzelTableMap.get(selectedRowModel);
        }

        return null;
    }

    private class OkAction extends AbstractActions.AbstractOkAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(getSelectedDokukuerzel());
        }
    }

    private class CancelAction extends AbstractActions.AbstractCancelAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            exit(null);
        }
    }

    private class WindowEventListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // Checks visibility so a close event on an already hidden dialog does not run exit
            // again.
            if (isVisible()) {
                exit(null);
            }
        }
    }

    /**
     * Sorted, striped, single-selection table whose constructor sets the column widths and the
     * initial viewport width.
     */
    private class DokukuerzelTable extends NavigationSortableTable {

        public DokukuerzelTable() {
            super();

            // Top-Level Attribute
            setModel(dokukuerzelTableModel);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setCellStyleProvider(new ColumnCellStyleProvider(dokukuerzelTableModel));
            setTableStyleProvider(new RowStripeTableStyleProvider(new Color[]{new Color(242, 242, 242), Color.WHITE}));
            setFillsViewportWithStripe(true);
            setShowSortOrderNumber(false);
            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setFillsBottom(true);
            setFillsRight(true);
            setFillsSelection(false);
            setAutoResizeMode(256);
            setColumnResizable(false);
            setColumnAutoResizable(true);
            setOptimized(true);
            setMultiColumnSortable(true);

            // Filter
            final int[] searchColumnIndices = {dokukuerzelTableModel.findColumn("K\u00fcrzel"), dokukuerzelTableModel.findColumn("Name")};
            final TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
            tableSearchable.setSearchColumnIndices(searchColumnIndices);
            tableSearchable.setFromStart(false);
            tableSearchable.setForeground(Color.BLUE);
            tableSearchable.setPopupTimeout(3000);
            tableSearchable.setPopupLocation(SwingConstants.BOTTOM);
            new TableShrinkSearchableSupport(tableSearchable);

            // Header
            getTableHeader().setReorderingAllowed(true);
            getTableHeader().setResizingAllowed(true);
            setColumnSelectionAllowed(false);
            // Row height is the font height plus 5 pixels, as a base before initData auto-resizes
            // the rows.
            setRowHeight(getFontMetrics(getFont()).getHeight() + 5);

            // Table Header
            int cw = getFontMetrics(getFont()).charWidth('@');
            getColumnModel().getColumn(0).setPreferredWidth(cw * 5);
            getColumnModel().getColumn(1).setPreferredWidth(cw * 20);
            getColumnModel().getColumn(2).setPreferredWidth(cw * 4);
            getColumnModel().getColumn(3).setPreferredWidth(cw * 4);
            getColumnModel().getColumn(4).setPreferredWidth(cw * 4);
            getColumnModel().getColumn(5).setPreferredWidth(cw * 4);

            // Column 2 is resized with a floor of three character widths; columns 3 to 5 are
            // resized without one.
            TableUtils.autoResizeColumn(this, 2, true, false, cw * 3);
            TableUtils.autoResizeColumn(this, 3, true);
            TableUtils.autoResizeColumn(this, 4, true);
            TableUtils.autoResizeColumn(this, 5, true);

            int w = 0;
            for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
                w += getColumnModel().getColumn(i).getPreferredWidth();
            }

            // The viewport width adds the auto-resize extra width and one column margin per column
            // to the summed preferred widths, so all columns fit without a horizontal scroll bar.
            w = w + TableUtils.getAutoResizeExtraWidth() + (getColumnCount() * getColumnModel().getColumnMargin());

            // The 150-pixel height applies only until initData replaces it with the height
            // computed from the rows.
            setPreferredScrollableViewportSize(new Dimension(w, 150));

            // On Linux the header is given a white background and a height of the font height plus
            // 10; isHeaderStyleOn enables the matching header style only there.
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                getTableHeader().setPreferredSize(new Dimension(1000, (getTableHeader().getFontMetrics(getTableHeader().getFont()).getHeight() + 10)));
                getTableHeader().setBackground(Color.WHITE);
            }

            Misc.patchFocusTraversalKeys(this);
        }

    }

    private class TableMouseListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // Only a left-button double-click with a selected row confirms; a double-click on
            // empty space does nothing.
            if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                if (dokukuerzelTable.getSelectedRow() > -1) {
                    exit(getSelectedDokukuerzel());
                }
            }
        }
    }

    private class TableKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // Enter confirms only when a row is selected.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (dokukuerzelTable.getSelectedRow() > -1) {
                    exit(getSelectedDokukuerzel());
                }
            }
        }
    }

    /**
     * Table model backed by dokukuerzelTableMap that also supplies header and cell styles and
     * column identifiers for the JIDE table.
     */
    private class DokukuerzelTableModel extends AbstractTableModel implements HeaderStyleModel, StyleModel, ColumnIdentifierTableModel {

        public DokukuerzelTableModel() {
            super();

            headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            headerCellStyle.setBackground(Color.WHITE);
            headerCellStyle.setBorder(
                    BorderFactory.createCompoundBorder(
                            BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.EAST),
                                    new PartialLineBorder(Color.LIGHT_GRAY, 1, PartialSide.SOUTH)), BorderFactory.createEmptyBorder(0, 5, 0, 0)));
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class getColumnClass(int col) {
            // Autor and Betreuer are declared Boolean; getCellStyleAt hides their text and draws a
            // check icon instead.
            if (col == 4 || col == 5) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public int getRowCount() {
            return dokukuerzelTableMap.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            // An empty map yields an empty string for every cell; a missing key does the same.
            if (dokukuerzelTableMap.isEmpty()) {
                return "";
            }
            EVADokumentationskuerzel dokuKuerzel = dokukuerzelTableMap.get(row);
            if (dokuKuerzel != null) {
                switch (col) {
                    case 0:
                        return dokuKuerzel.getKuerzel();
                    case 1:
                        return dokuKuerzel.getName();
                    case 2:
                        return dokuKuerzel.getAkz();
                    case 3:
                        return dokuKuerzel.getBenutzergruppe();
                    case 4:
                        return dokuKuerzel.isAutor();
                    case 5:
                        return dokuKuerzel.isBetreuer();
                    default:
                        return "";
                }
            } else {
                return "";
            }
        }

        @Override
        public boolean isHeaderStyleOn() {
            return System.getProperty("os.name").toLowerCase().contains("linux");
        }

        /**
         * Returns the one shared header style for every header cell on Linux, where
         * isHeaderStyleOn is true.
         */
        @Override
        public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
            headerCellStyle.setText(null);

            return headerCellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        /**
         * One CellStyle object is reused for every cell, so every property is reset first;
         * otherwise a previous cell's font, icon or colors would carry over to this one.
         */
        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            cellStyle.setText(null);
            cellStyle.setToolTipText(null);
            cellStyle.setOverlayCellPainter(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            cellStyle.setFont(null);

            Color foregroundColor = null;
            Color backgroundColor = null;
            Color selectionForegroundColor = null;
            Color selectionBackgroundColor = null;

            EVADokumentationskuerzel dokuKuerzel = dokukuerzelTableMap.get(rowIndex);
            if (dokuKuerzel != null) {
                // Columns are identified by the string form of their identifier, not by index, so
                // the styling still finds them after the user reorders columns.
                String colIdentifier = getColumnIdentifier(columnIndex).toString();
                if ("K\u00fcrzel".equals(colIdentifier)) {
                    // Colors
                    final Color fg = dokuKuerzel.getForegroundColor();
                    final Color bg = dokuKuerzel.getBackgroundColor();
                    // Custom colors apply only when both colors are set, and the selection colors
                    // equal the normal ones, so such a row keeps its colors when selected.
                    if (fg != null && bg != null) {
                        foregroundColor = fg;
                        selectionForegroundColor = fg;
                        backgroundColor = bg;
                        selectionBackgroundColor = bg;
                    }
                    // Passwort
                    if (!(dokuKuerzel.getPasswort().isEmpty())) {
                        cellStyle.setOverlayCellPainter(cellPainterPassword);
                    }
                    cellStyle.setFont(monoFont);
                } else if ("Autor".equals(colIdentifier)) {
                    // Empty text hides the Boolean value, so a true value shows only the check
                    // icon and a false one shows nothing.
                    cellStyle.setText("");
                    if (dokuKuerzel.isAutor()) {
                        cellStyle.setOverlayCellPainter(cellPainterTrue);
                    }
                } else if ("Betreuer".equals(colIdentifier)) {
                    cellStyle.setText("");
                    if (dokuKuerzel.isBetreuer()) {
                        cellStyle.setOverlayCellPainter(cellPainterTrue);
                    }
                } else if ("Akz".equals(colIdentifier)) {
                    cellStyle.setFont(monoFont);
                } else if ("Gruppe".equals(colIdentifier)) {
                    cellStyle.setFont(monoFont);
                }
            }

            // Colors left null fall back to the table's own colors, including the row stripes.
            cellStyle.setForeground(foregroundColor);
            cellStyle.setBackground(backgroundColor);
            cellStyle.setSelectionForeground(selectionForegroundColor);
            cellStyle.setSelectionBackground(selectionBackgroundColor);

            return cellStyle;
        }

        @Override
        public Object getColumnIdentifier(int columnIndex) {
            return columnIdentifier[columnIndex];
        }

        /**
         * Monospaced font two points larger than the default label font, used for the Kürzel, Akz
         * and Gruppe cells.
         */
        private final Font monoFont = evaClient.getPlainMonospacedFont().deriveFont(Font.PLAIN, (new JLabel().getFont().getSize() + 2));
        private final Icon iconTrue = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
        private final Icon iconPassword = Icons.getLargeImageIcon("status", "dialog-password");
        private final CellPainter cellPainterPassword = new CellPainter() {
            @Override
            public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
                // Right-aligns the icon with a 1-pixel gap. Example: a cell at x 0 with width 60
                // and an icon 22 wide puts the icon at x 37.
                iconPassword.paintIcon(component, g, cellRect.x + cellRect.width - iconPassword.getIconWidth() - 1, cellRect.y);
            }
        };
        private final CellPainter cellPainterTrue = new CellPainter() {
            @Override
            public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
                // Centers the icon. Example: a cell at x 100 with width 32 and an icon 16 wide
                // puts the icon at x 108.
                iconTrue.paintIcon(component, g, cellRect.x + cellRect.width / 2 - iconTrue.getIconWidth() / 2, cellRect.y);
            }
        };
        /**
         * Header names; the search setup and getCellStyleAt find columns by these exact strings.
         */
        private final String[] columnNames = {"K\u00fcrzel", "Name", "Akz", "Gruppe", "Autor", "Betreuer"};
        private final ColumnIdentifier[] columnIdentifier = {
            new ColumnIdentifier(columnNames[0]),
            new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]),
            new ColumnIdentifier(columnNames[3]),
            new ColumnIdentifier(columnNames[4]),
            new ColumnIdentifier(columnNames[5])
        };
        /**
         * Shared mutable styles handed back on each call; they hold no per-cell state beyond the
         * current call.
         */
        private final CellStyle cellStyle = new CellStyle();
        private final CellStyle headerCellStyle = new CellStyle();
    }

}
