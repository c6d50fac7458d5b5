/*
 * Shows one waiting room, or a room when isRaum is set, for a given date as a Swing panel: a
 * header with the name and patient count sits above a JXTable whose rows, cell rendering and drag
 * and drop come from WartezimmerTableModel and WartezimmerTransferHandler. The table layout
 * (column widths, visibility, order and the horizontal scrollbar) is read from a per-room
 * Preferences node at construction and written back through property and column-model events as
 * the user changes it. Update commands that reach sendCommand reload the model, after which
 * tableChanged restores the selected entry by its proto ID and any half-typed Anlass text. Mouse
 * and key handlers call up patients, start video sessions and run server commands from a context
 * menu. cleanup detaches the panel's listeners and flushes the preferences.
 */
package de.dalredor.EVAClient.WartezimmerListe;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;
import de.dalredor.EVAClient.helpers.wartezimmer.ViomediActioning;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerEintrag;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerMetadata;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerMonitorHelper;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerPrintDialog;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTableModel;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTableModel.Spalten;
import de.dalredor.EVAClient.helpers.wartezimmer.WartezimmerTransferHandler;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SortOrder;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * The panel is its own listener for the table, both selection models, the column model, the column
 * extensions, the Anlass editor and its document, and the client's direct commands. All tracking
 * state therefore lives in the fields below and is undone in cleanup.
 */
public class Wartezimmer extends javax.swing.JPanel implements EVADirectListener, MouseListener, ListSelectionListener, TableModelListener, TableColumnModelListener, PropertyChangeListener,
FocusListener, DocumentListener, CellEditorListener, ViomediActioning
{
    private org.jdesktop.swingx.JXTable liste;
    /**
     * Supplies the rows, serves as the cell renderer for String, Icon, Long and Date columns, and
     * is reloaded through read(this) when a matching update command arrives.
     */
    private WartezimmerTableModel tableModel;
    private final de.dalredor.EVAClient.EVAClientInterface evaClient;
    private final de.dalredor.EVAJavaCouplingInterface.EVAConnector connector;
    private final String tvUCI;
    /**
     * May be null; the header label then stays empty and sendCommand never reloads.
     */
    private final String wartezimmerID;
    private final Logger logger;
    private final javax.swing.JScrollPane listScrollPane;
    private final WartezimmerMetadata wartezimmerMetadata;
    /**
     * Chooses between room and waiting-room behavior: the RAUM or WZ command prefix, the removal
     * routine suffix 2 or 1, the capacity display and the layout of the monitor menu entries.
     */
    private final boolean isRaum;
    private javax.swing.JLabel anzahlLabel;
    private javax.swing.JLabel wartezimmerNameLabel;
    /**
     * Gates the Enter and Ctrl+Enter key bindings and the double-click call-up; the right-click
     * context menu is offered regardless.
     */
    private boolean patientClickEnabled;
    /**
     * Gives the eight-digit year-month-day form used in update broadcasts, in the prefix
     * sendCommand matches and as the date argument of server routines.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    /**
     * Proto ID of the last selected entry, or -1 for none. tableChanged uses it to find the same
     * entry again after a reload has reordered or replaced the rows.
     */
    private volatile long lastSelectedProtoID = -1;
    /**
     * View column of the last selection, or -1. It is needed to reselect the same cell and to tell
     * whether the Anlass column was being edited.
     */
    private volatile int lastSelectedColumnView = -1;
    /**
     * Text currently typed into the Anlass editor, or null when no edit is pending. It is set on
     * every insert or remove and cleared when editing stops normally.
     */
    private volatile String lastTypedAnlass;
    /**
     * Model index of the Anlass column, or -1 when the model has none. Double-clicks on this
     * column are left to the editor instead of calling up the patient.
     */
    private int anlassColumnModel = -1;
    /**
     * This field and anlassDocument are set only when the Anlass column exists.
     */
    private DefaultCellEditor anlassEditor;
    private Document anlassDocument;
    /**
     * Per-user node that holds this panel's table layout. Entries are written right away through
     * setProperty and flushed in cleanup.
     */
    private final Preferences preferences;
    /**
     * Read once at construction. When true, the context menu gains the monitor call-up entries.
     */
    private final boolean isWaitingroomMonitorActive;
    
    /**
     * Builds the panel, loads its metadata and table model, restores the saved layout and
     * registers all listeners. Both declared exceptions come from the server reads done here, so a
     * failing connection aborts construction.
     */
    public Wartezimmer(final EVAClientInterface evaClient, final EVAConnector connector, final String wartezimmerID, final Date date, final boolean isRaum, final String regNodePathName, final boolean patientClickEnabled)
        throws RemoteException, MumpsExecuteException
    {
        super();

        this.evaClient          = evaClient;
        this.connector          = connector;
        this.wartezimmerID      = wartezimmerID;
        this.isRaum             = isRaum;
        this.patientClickEnabled    = patientClickEnabled;
        this.logger             = evaClient.getLogger();
        this.tvUCI              = evaClient.getTvUCI();

        // Example key path: with isRaum true and ID 5, the node ends in the tvUCI followed by
        // /RAUM-5. Rooms and waiting rooms that share an ID therefore keep separate settings.
        this.preferences        = Preferences.userRoot().node(regNodePathName + this.tvUCI + "/" + (isRaum ? "RAUM" : "WZ") + "-" + wartezimmerID);

        wartezimmerMetadata     = new WartezimmerMetadata(this.evaClient, connector, this.wartezimmerID, this.isRaum);
        // Header colors are applied only when the metadata configures them; otherwise the
        // look-and-feel defaults stay.
        if (wartezimmerMetadata.getHeaderBackground()!= null)
        {
            this.setBackground(wartezimmerMetadata.getHeaderBackground());
        }
        if (wartezimmerMetadata.getHeaderForeground() != null)
        {
            this.setForeground(wartezimmerMetadata.getHeaderForeground());
        }

        // Only the exact value X turns the monitor entries on; any other reply, including an empty
        // one, leaves them off.
        isWaitingroomMonitorActive = connector.getValue(evaClient.getUCI(), "^WZM(\"\"V2Settings\"\",\"\"activate\"\")", true).equals("X");

        liste                   = new org.jdesktop.swingx.JXTable();
        this.liste.setAutoResizeMode(org.jdesktop.swingx.JXTable.AUTO_RESIZE_NEXT_COLUMN);
        this.liste.setVisibleRowCount(10);
        this.liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Sorting is offered only for to-do lists; other lists keep the model's order.
        this.liste.setSortable(wartezimmerMetadata.isToDoList());
        // Clicking a header cycles through ascending, descending and then back to unsorted.
        this.liste.setSortOrderCycle(new SortOrder[] { SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED });
        if (patientClickEnabled)
        {
            this.liste.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "SELECTPATIENT");
            this.liste.getActionMap().put("SELECTPATIENT", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The selected view row is converted to a model row because sorting can make
                    // the two differ. A -1 at either step means there is nothing to act on.
                    int row = Wartezimmer.this.liste.getSelectedRow();
                    if (row >= 0)
                    {
                        row = Wartezimmer.this.liste.convertRowIndexToModel(row);
                        if (row >= 0)
                        {
                            final WartezimmerEintrag eintrag = Wartezimmer.this.tableModel.getEintrag(row);
                            if (eintrag != null)
                            {
                                Wartezimmer.this.switchToPatient(eintrag.getPatientID(), true);
                            }
                        }
                    }
                }
            });
            // Ctrl+Enter first calls up the patient. Then, if the entry has a video session ID, it
            // starts the session.
            this.liste.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "INITIATEVIOMEDISESSION");
            this.liste.getActionMap().put("INITIATEVIOMEDISESSION", new AbstractAction()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    int row = Wartezimmer.this.liste.getSelectedRow();
                    if (row >= 0)
                    {
                        row = Wartezimmer.this.liste.convertRowIndexToModel(row);
                        if (row >= 0)
                        {
                            final WartezimmerEintrag eintrag = Wartezimmer.this.tableModel.getEintrag(row);
                            if (eintrag != null)
                            {
                                Wartezimmer.this.switchToPatient(eintrag.getPatientID(), true);
                                final String viomediID = getViomediID(connector, Wartezimmer.this.logger, Wartezimmer.this.tvUCI, eintrag);
                                // An empty ID means the entry has nothing to start, so only the
                                // call-up happens.
                                if (!viomediID.isEmpty())
                                {
                                    initiateViomediSession(eintrag.getTerminPlan(), viomediID);
                                }
                            }
                        }
                    }
                }
            });
        }
        // Rows can be dragged out of the table and dropped between rows. The transfer handler
        // installed further down does the work.
        this.liste.setDragEnabled(true);
        this.liste.setDropMode(DropMode.INSERT_ROWS);

        this.setLayout(new java.awt.BorderLayout());
        this.setBorder(new EtchedBorder());

        final JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        northPanel.setBorder(new EmptyBorder(0, 7, 0, 7));
        if (wartezimmerID != null)
        {
            wartezimmerNameLabel = new JLabel(wartezimmerMetadata.toString());
        }
        else
        {
            wartezimmerNameLabel = new JLabel("");
        }
        wartezimmerNameLabel.setForeground(wartezimmerMetadata.getHeaderForeground());
        northPanel.add(wartezimmerNameLabel, BorderLayout.WEST);
        this.anzahlLabel = new JLabel();
        this.anzahlLabel.setForeground(wartezimmerMetadata.getHeaderForeground());
        // Rooms with a capacity show the count against that capacity and size the visible rows to
        // it, bounded to 3 through 10. A capacity of 2 shows 3 rows, 6 shows 6 and 15 shows 10.
        if (this.isRaum && wartezimmerMetadata.getMaxAnzahl() > 0)
        {
            this.anzahlLabel.setText("Anzahl Patienten: 0/" + wartezimmerMetadata.getMaxAnzahl());
            this.liste.setVisibleRowCount(Math.max(3, Math.min(10, wartezimmerMetadata.getMaxAnzahl())));
        }
        northPanel.add(anzahlLabel, java.awt.BorderLayout.EAST);
        // Takes the panel background, which may already carry the metadata color.
        northPanel.setBackground(getBackground());
        this.add(northPanel, java.awt.BorderLayout.NORTH);

        // The model receives the table itself, so it is created after the table and only now set
        // on it.
        tableModel = new WartezimmerTableModel(this.evaClient, this.connector, this.wartezimmerID, wartezimmerMetadata, date, this.isRaum, this.liste);
        this.liste.setModel(tableModel);

        // Icon columns get a preferred width of 22 pixels; saved widths loaded below can still
        // override this.
        for (int i = 0; i < this.tableModel.getColumnCount(); i++)
        {
            if (this.tableModel.getColumnClass(i).equals(javax.swing.Icon.class))
            {
                this.liste.getColumn(i).setPreferredWidth(22);
            }
        }

        this.liste.setDefaultRenderer(String.class, tableModel);
        this.liste.setDefaultRenderer(Icon.class, tableModel);
        this.liste.setDefaultRenderer(Long.class, tableModel);
        this.liste.setDefaultRenderer(Date.class, tableModel);

        // The column control lets the user hide and show columns. Those changes reach
        // propertyChange and are saved.
        this.liste.setColumnControlVisible(true);

        // The Anlass column gets its own text field with a red frame. Its document and editor
        // report to this panel, which lets typed text survive reloads.
        anlassColumnModel = tableModel.getSpaltenNummer(Spalten.Anlass);
        if (anlassColumnModel > -1)
        {
            final Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.RED.darker(), 2), BorderFactory.createEmptyBorder(0, 2, 0, 2));
            final JTextField anlassTextField = new JTextField();
            anlassTextField.setBorder(border);

            anlassDocument = anlassTextField.getDocument();
            anlassDocument.addDocumentListener(this);

            anlassEditor = new DefaultCellEditor(anlassTextField);
            anlassEditor.addCellEditorListener(this);
            this.liste.getColumnModel().getColumn(anlassColumnModel).setCellEditor(anlassEditor);
        }

        // Columns are collected first because the later loops hide and move columns, which changes
        // what getColumnExt returns for a view index. The same list also receives the property
        // listeners further down, hidden columns included.
        final LinkedList<TableColumnExt> tableColumnExts = new LinkedList<>();
        for (int i = 0; i < this.liste.getColumnCount(); i++)
        {
            final TableColumnExt tableColumnExt = this.liste.getColumnExt(i);
            tableColumnExts.add(tableColumnExt);
        }

        for (final TableColumnExt tableColumnExt: tableColumnExts)
        {
            // Saved widths use the key identifier-preferredWidth. A value that is not an integer
            // is logged and the default width is kept.
            final String preferredWidthString = getProperty("preferredWidth", tableColumnExt.getIdentifier().toString(), null);
            if (preferredWidthString != null)
            {
                try
                {
                    tableColumnExt.setPreferredWidth(Integer.parseInt(preferredWidthString));
                }
                catch (final NumberFormatException e)
                {
                    logger.log(Level.WARNING, "Fehler beim Laden der Tabellen-Einstellung preferredWidth", e);
                }
            }
        }

        // Visibility and position are restored per model column. The view index is looked up each
        // time because earlier iterations may have moved or hidden columns.
        for (int i = 0; i < this.tableModel.getColumnCount(); i++)
        {
            final int columnIndexView = this.liste.convertColumnIndexToView(i);
            final TableColumnExt tableColumnExt = this.liste.getColumnExt(columnIndexView);

            // Without a saved setting, the KommZeit, TerminWarteZeit, PatientenTitel,
            // PatientenGeburtsdatum, Kuerzel, Betreuer, Betreuer2 and Betreuer3 columns start
            // hidden and all others visible.
            String defaultValue = "true";
            if (i == this.tableModel.getSpaltenNummer(Spalten.KommZeit) || i == this.tableModel.getSpaltenNummer(Spalten.TerminWarteZeit)
                    || i == this.tableModel.getSpaltenNummer(Spalten.PatientenTitel) || i == this.tableModel.getSpaltenNummer(Spalten.PatientenGeburtsdatum)
                    || i == this.tableModel.getSpaltenNummer(Spalten.Kuerzel) || i == this.tableModel.getSpaltenNummer(Spalten.Betreuer) || i == this.tableModel.getSpaltenNummer(Spalten.Betreuer2) || i == this.tableModel.getSpaltenNummer(Spalten.Betreuer3))
            {
                defaultValue = "false";
            }

            final String visibleString = getProperty("visible", tableColumnExt.getIdentifier().toString(), defaultValue);
            if (visibleString != null)
            {
                tableColumnExt.setVisible(Boolean.parseBoolean(visibleString));
            }

            // Positions are keyed by column name, not identifier, matching what columnMoved
            // writes. A saved -1 marks a column that was hidden when saved, and the range check
            // below skips it.
            final String columnPositionString = getProperty("columnPosition", tableModel.getColumnName(i), null);
            if (columnPositionString != null)
            {
                try
                {
                    final int columnPositionInteger = Integer.parseInt(columnPositionString);
                    // Only visible columns are moved, and the target must lie within the current
                    // number of visible columns. A value that does not parse or cannot be applied
                    // is logged at info level.
                    if (tableColumnExt.isVisible() && columnPositionInteger > -1 && columnPositionInteger < this.liste.getColumnCount())
                    {
                        this.liste.getColumnModel().moveColumn(columnIndexView, columnPositionInteger);
                    }
                }
                catch (final RuntimeException e)
                {
                    this.logger.log(Level.INFO, "Fehler beim Laden der Tabellen-Einstellung columnPosition", e);
                }
            }
        }
        // Horizontal scrolling is switched on and then set from the saved flag, which defaults to
        // false when it was never saved.
        this.liste.setHorizontalScrollEnabled(true);
        final String showScrollbar = getProperty(null, "showHorizontalScrollBar", "false");
        if (showScrollbar != null)
        {
            this.liste.setHorizontalScrollEnabled(Boolean.parseBoolean(showScrollbar));
        }

        listScrollPane  = new javax.swing.JScrollPane(this.liste);
        Icons.setComponentSizeVariant(listScrollPane.getHorizontalScrollBar());
        Icons.setComponentSizeVariant(listScrollPane.getVerticalScrollBar());
        this.add(this.listScrollPane, java.awt.BorderLayout.CENTER);

        Misc.patchFocusTraversalKeys(this.liste);
        // One handler, built on the model, serves drag and drop for both the table and the panel.
        final WartezimmerTransferHandler transferHandler = new WartezimmerTransferHandler(tableModel, this.logger);
        this.liste.setTransferHandler(transferHandler);
        this.setTransferHandler(transferHandler);

        // Listeners are attached only after the saved layout is applied. Restoring widths,
        // visibility and the scrollbar flag therefore does not write those values straight back to
        // the preferences.
        for (final TableColumnExt tableColumnExt: tableColumnExts)
        {
            tableColumnExt.addPropertyChangeListener(this);
        }
        this.liste.addPropertyChangeListener(this);

        this.liste.addFocusListener(this);
        
        this.liste.addMouseListener(this);
        // Row and column selection both feed valueChanged, so a change in either updates the
        // remembered proto ID and column.
        this.liste.getSelectionModel().addListSelectionListener(this);
        this.liste.getColumnModel().getSelectionModel().addListSelectionListener(this);
        this.liste.getColumnModel().addColumnModelListener(this);
        
        this.tableModel.addTableModelListener(this);
        
        // Registered last, once the model is ready, so update commands reaching sendCommand can
        // reload it.
        this.evaClient.registerEVADirectListener(this);
    }

    public Wartezimmer(final EVAClientInterface evaClient, final EVAConnector connector, final String wartezimmerID, final Date date, final boolean isRaum, final String regNodePathName,
            final boolean patientClickEnabled, final WartezimmerListe wartezimmerListe) throws RemoteException, MumpsExecuteException
    {
        this(evaClient, connector, wartezimmerID, date, isRaum, regNodePathName, patientClickEnabled);
    }
    
    /**
     * Undoes the constructor's registrations, stops the model and flushes pending preference
     * writes; a flush failure is only logged. Call this when the panel is discarded. Otherwise the
     * client keeps delivering commands to it.
     */
    public void cleanup()
    {
        this.evaClient.unregisterEVADirectListener(this);
        
        for (int i = 0; i < this.liste.getColumnCount(); i++)
        {
            this.liste.getColumnExt(i).removePropertyChangeListener(this);
        }

        // The model listener is removed before the model's own cleanup, so nothing the model fires
        // on the way out reaches tableChanged.
        this.tableModel.removeTableModelListener(this);
        this.tableModel.cleanup();
        
        this.liste.getSelectionModel().removeListSelectionListener(this);
        this.liste.getColumnModel().getSelectionModel().removeListSelectionListener(this);
        this.liste.getColumnModel().removeColumnModelListener(this);

        this.liste.removePropertyChangeListener(this);
        this.liste.removeFocusListener(this);
        this.liste.removeMouseListener(this);
        
        this.liste.setTransferHandler(null);
        this.setTransferHandler(null);

        try
        {
            this.preferences.flush();
        }
        catch (BackingStoreException e)
        {
            logger.log(Level.WARNING, "Fehler beim Speichern der Wartezimmer-Einstellungen", e);
        }
    }

    /**
     * Copies the whole editor text, not just the inserted part, so lastTypedAnlass mirrors the
     * field after each insert. Typing Kon and then t leaves Kont.
     */
    @Override
    public void insertUpdate(final DocumentEvent e)
    {
        try
        {
            lastTypedAnlass = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException e1)
        {
            // ignore
        }
    }

    /**
     * Works like insertUpdate after a deletion. Clearing the field stores an empty string rather
     * than null, so an emptied field is still restored as empty.
     */
    @Override
    public void removeUpdate(final DocumentEvent e)
    {
        try
        {
            lastTypedAnlass = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException e1)
        {
            // ignore
        }
    }
    
    /**
     * Attribute changes do not alter the text of a plain text field, so nothing is recorded.
     */
    @Override
    public void changedUpdate(final DocumentEvent ignore)
    {
    }

    /**
     * A normal end of editing commits the text through the editor, which leaves nothing to restore
     * after a reload.
     */
    @Override
    public void editingStopped(ChangeEvent e)
    {
        lastTypedAnlass = null;
    }
    /**
     * Cancelling keeps lastTypedAnlass. tableChanged relies on this: it cancels the editor before
     * restoring and then needs the text afterwards.
     */
    @Override
    public void editingCanceled(final ChangeEvent ignore)
    {
    }
    /**
     * Reacts only to events from this panel's model that span all columns, such as a data or
     * structure change. Single-cell updates are ignored and leave the editor untouched.
     */
    @Override
    public void tableChanged(final TableModelEvent e)
    {
        if (e.getSource().equals(this.tableModel) && e.getColumn() == TableModelEvent.ALL_COLUMNS)
        {
            // Nach dem Neuladen die Auswahl und eine laufende Anlass-Eingabe wiederherstellen
            this.liste.getSelectionModel().setValueIsAdjusting(true);
            // Both selection models are marked adjusting, so valueChanged ignores the intermediate
            // events. Setting them back to false below produces the event that records the
            // restored selection.
            this.liste.getColumnModel().getSelectionModel().setValueIsAdjusting(true);

            // The document listener is detached while the editor is cancelled and refilled, so
            // these programmatic edits do not overwrite lastTypedAnlass. It is reattached below on
            // every path through this block.
            this.anlassDocument.removeDocumentListener(this);
            if (lastTypedAnlass != null)
            {
                // The open editor belongs to the row it had before the reload, so it is cancelled
                // rather than stopped. Cancelling keeps the typed text for re-entry.
                this.anlassEditor.cancelCellEditing();
            }
            // Restoring needs a remembered cell and at least one row in both the model and the
            // view.
            if (lastSelectedColumnView > -1 && lastSelectedProtoID > -1 && this.tableModel.getRowCount() > 0 && this.liste.getRowCount() > 0)
            {
                // The entry is found by proto ID because its row index can change between loads.
                // The equality check below guards against an index that no longer points to that
                // entry.
                final int rowModel = this.tableModel.getProtoIdIndex(lastSelectedProtoID);
                if (rowModel > -1 && rowModel < this.tableModel.getRowCount() && rowModel < this.liste.getRowCount())
                {
                    final WartezimmerEintrag we = this.tableModel.getEintrag(rowModel);
                    if (we != null && we.getProtoID() == lastSelectedProtoID)
                    {
                        final int rowView = this.liste.convertRowIndexToView(rowModel);
                        this.liste.changeSelection(rowView, lastSelectedColumnView, false, false);
                        // Editing reopens only when the remembered column is the Anlass column and
                        // text is pending. The field is then cleared and refilled with that text;
                        // if this fails, the pending text is dropped.
                        if (this.liste.convertColumnIndexToModel(lastSelectedColumnView) == this.anlassColumnModel && lastTypedAnlass != null)
                        {
                            this.liste.editCellAt(rowView, lastSelectedColumnView);
                            try
                            {
                                this.anlassDocument.remove(0, this.anlassDocument.getLength());
                                this.anlassDocument.insertString(0, lastTypedAnlass, null);
                            }
                            catch (BadLocationException ex)
                            {
                                lastTypedAnlass = null;
                            }
                        }
                    }
                }
                else if (rowModel == -1)
                {
                    // When the remembered entry has left the list, the selection memory and the
                    // pending text are both cleared.
                    lastSelectedProtoID = -1;
                    lastTypedAnlass = null;
                    this.liste.transferFocusDownCycle();
                }
            }
            this.anlassDocument.addDocumentListener(this);

            this.liste.getSelectionModel().setValueIsAdjusting(false);
            this.liste.getColumnModel().getSelectionModel().setValueIsAdjusting(false);

            // The count is taken from the model's rows. A room with capacity 8 and 3 entries shows
            // 3/8; a waiting room shows just 3.
            final int count = this.tableModel.getRowCount();

            if (this.isRaum && wartezimmerMetadata.getMaxAnzahl() > 0)
            {
                anzahlLabel.setText(count + "/" + wartezimmerMetadata.getMaxAnzahl());
            }
            else
            {
                anzahlLabel.setText(Integer.toString(count));
            }
        }
    }

    /**
     * Ignores adjusting events, so it runs once per completed selection change in either the row
     * or the column model. The view row is mapped to the model to read the proto ID. With no row
     * selected, or no entry at that row, the ID stays -1, but the column is still recorded.
     */
    @Override
    public void valueChanged(final ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
        {
            lastSelectedProtoID = -1;
            final int lastSelectedRowView = this.liste.getSelectedRow();
            if (lastSelectedRowView > -1)
            {
                final WartezimmerEintrag we = this.tableModel.getEintrag(this.liste.convertRowIndexToModel(lastSelectedRowView));
                if (we != null)
                {
                    lastSelectedProtoID = we.getProtoID();
                }
            }
            lastSelectedColumnView = this.liste.getSelectedColumn();
        }
    }

    /**
     * Messages from the direct-listener interface are not shown by this panel.
     */
    public void showMessage(final String message)
    {
    }

    /**
     * No action is taken on a shutdown notice; listeners and preferences are released by cleanup.
     */
    public void informAboutShutdown()
    {
    }
    /**
     * Reloads only for an update command naming this panel's kind, its ID and the model's current
     * date, compared case-insensitively as a prefix. Waiting room 3 matches EVACLIENT WZ UPDATE 3
     * followed by a space and the yyyyMMdd date. The same ID sent as a room, or with another date,
     * is ignored.
     */
    public void sendCommand(final String command)
    {
        if (wartezimmerID != null && command.toLowerCase().startsWith(("evaclient " + ((isRaum) ? "raum" : "wz") + " update " + wartezimmerID + " " + dateFormatter.format(this.tableModel.getDate())).toLowerCase()))
        {
            logger.log(Level.FINER, (isRaum ? "Der Raum" : "Das Wartezimmer") + " " + wartezimmerMetadata.toString() + " wird aktualisiert");
            this.tableModel.read(this);
        }
    }

    /**
     * Hands the call-up to the client together with the main UCI. Failures show an error dialog on
     * the main frame and are logged, so callers continue normally. Nothing happens without a
     * connector.
     */
    private void switchToPatient(final long patientID, boolean switchToTerminal)
    {
        if (connector != null)
        {
            try
            {
                evaClient.switchToPatient(evaClient.getUCI(), switchToTerminal, patientID);
            }
            catch (RemoteException | MumpsExecuteException e)
            {
                JOptionPane.showMessageDialog(evaClient.getMainFrame(), "Fehler beim Patientenaufruf", "Fehler!", JOptionPane.ERROR_MESSAGE);
                logger.log(Level.SEVERE, "Fehler beim Patientenaufruf", e);
            }
        }
    }

    
    /**
     * Runs the PIN lookup, the server reads and the browser start in a SwingWorker, so the event
     * thread is not blocked. A configured browser command is started with the session address. If
     * none is configured, or starting it fails, the desktop default browser opens the address
     * instead. Errors, including a missing PIN, reach done(), where they are only logged.
     */
    private void initiateViomediSession(final String terminPlan, final String viomediID)
    {
        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                final String viomediPIN = getViomediPIN(connector, logger, tvUCI, viomediID);
                // A missing PIN aborts the worker. The exception reaches done() wrapped in an
                // ExecutionException.
                if (viomediPIN.isEmpty())
                {
                    throw new RuntimeException("Zur Viomedi-ID ist keine Viomedi-PIN hinterlegt");
                }
                final String viomediURI = "https://viomedi.de/videosprechstunde/" + viomediPIN;

                // Browser bevorzugt aus den Einstellungen des Terminplans, sonst des Arbeitsplatzes; ohne Eintrag den Systembrowser verwenden
                String call = null;
                try
                {
                    // The plan query runs against getTmUCI, and the workstation query runs against
                    // getUCI keyed by getEIO. A read failure is logged and leaves call as it was,
                    // possibly null.
                    if (!terminPlan.isEmpty())
                    {
                        final String cmd = "W $G(^TMPRM(\"viomedi\",\"" + terminPlan + "\",\"url\",\"call\"))";
                        call = MumpsHelper.stringEVA2Java(connector.executeCommand(evaClient.getTmUCI(), cmd));
                    }
                    if (call == null || call.isEmpty())
                    {
                        final String cmd = "W $G(^PRM(\"DEVVT\"," + evaClient.getEIO() + ",\"BROWSER\",\"CALL\"))";
                        call = MumpsHelper.stringEVA2Java(connector.executeCommand(evaClient.getUCI(), cmd));
                    }
                }
                catch (RemoteException | MumpsExecuteException ex)
                {
                    logger.log(Level.WARNING, "Fehler beim Auslesen der Browserparameter für diesen Arbeitsplatz", ex);
                }
                if (call != null && !call.isEmpty())
                {
                    try
                    {
                        // The command and the address are passed as two separate process
                        // arguments, so call must name the executable itself, not a shell line. A
                        // failed start clears call, which triggers the fallback below.
                        new ProcessBuilder(call, viomediURI).start();
                    }
                    catch (IOException ex)
                    {
                        call = null;
                        logger.log(Level.WARNING, "Der für diesen Arbeitsplatz konfigurierte Browser konnte nicht gestartet werden", ex);
                    }
                }
                if (call == null || call.isEmpty())
                {
                    // Without desktop support no browser opens at all, and only a warning is
                    // logged.
                    if (!Desktop.isDesktopSupported())
                    {
                        logger.log(Level.WARNING, "Der für diesen Arbeitsplatz konfigurierte Systembrowser kann nicht automatisch gestartet werden");
                    }
                    else
                    {
                        try
                        {
                            Desktop.getDesktop().browse(new URI(viomediURI));
                        }
                        catch (IOException | URISyntaxException ex)
                        {
                            logger.log(Level.WARNING, "Der Systembrowser konnte nicht aufgerufen werden", ex);
                        }
                    }
                }
                return null;
            }

            // Calling get() rethrows any exception from doInBackground. Only its message is
            // logged; the user sees no dialog.
            @Override
            protected void done()
            {
                try
                {
                    get();
                }
                catch (InterruptedException | ExecutionException ex)
                {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
        }.execute();
    }
    /**
     * A left double-click on any cell except the Anlass column calls up that row's patient. If
     * Ctrl is also held, the video session is started as well when the entry has an ID. Clicks
     * outside the rows give -1 from rowAtPoint or columnAtPoint and are ignored.
     */
    @Override
    public void mouseClicked(final MouseEvent e)
    {
        if (patientClickEnabled && e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
        {
            int row = this.liste.rowAtPoint(e.getPoint());
            int column = this.liste.columnAtPoint(e.getPoint());
            if (row >= 0 && column >= 0)
            {
                row = this.liste.convertRowIndexToModel(row);
                column = this.liste.convertColumnIndexToModel(column);
                // The Anlass column is excluded because its text-field editor starts editing on a
                // double-click.
                if (row >= 0 && column >= 0 && column != this.anlassColumnModel)
                {
                    final WartezimmerEintrag eintrag = this.tableModel.getEintrag(row);
                    if (eintrag != null)
                    {
                        this.switchToPatient(eintrag.getPatientID(), true);

                        if (e.isControlDown())
                        {
                            final String viomediID = getViomediID(connector, logger, tvUCI, eintrag);
                            if (!viomediID.isEmpty())
                            {
                                initiateViomediSession(eintrag.getTerminPlan(), viomediID);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    /**
     * Releasing the right button over a row selects that row and opens a context menu built for
     * its entry. Entry actions are disabled for transient entries, and the monitor entries appear
     * only when the monitor setting is active. Printing is offered even when the row maps to no
     * entry.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON3)
        {
            int row = this.liste.rowAtPoint(e.getPoint());
            if (row >= 0)
            {
                final int rowView = row;
                row = this.liste.convertRowIndexToModel(row);
                final WartezimmerEintrag eintrag;
                // Selection follows the clicked row, so the Entfernen action, which checks the
                // selected row, acts on the same entry the menu was built for.
                if (row != -1)
                {
                    this.liste.getSelectionModel().setSelectionInterval(rowView, rowView);
                    eintrag = this.tableModel.getEintrag(row);
                }
                else
                {
                    eintrag = null;
                }
                final JPopupMenu menu = new JPopupMenu();
                JMenuItem item;
                item = new JMenuItem("Wartezimmereintrag");
                item.setEnabled(false);
                menu.add(item);
                menu.addSeparator();

                if (eintrag != null)
                {
                    item = new JMenuItem("Entfernen", Icons.getImageIcon("16", "actions", "edit-delete"));
                    item.setMnemonic(KeyEvent.VK_E);
                    item.addActionListener((ActionEvent ae) ->
                    {
                        int selectedRow = this.liste.getSelectedRow();
                        if (selectedRow >= 0)
                        {
                            selectedRow = this.liste.convertRowIndexToModel(selectedRow);
                            if (selectedRow >= 0)
                            {
                                try
                                {
                                    // The removal routine is picked by kind: suffix 2 for rooms, 1
                                    // for waiting rooms. It receives the patient, the entry's
                                    // waiting room, the list date, the arrival time as a horolog
                                    // seconds value and the escaped getDokumentationsKuerzel
                                    // value.
                                    String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," +
                                        MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) +"\")";
                                    final String retVal = connector.executeCommand(tvUCI, cmd);
                                    // Any reply other than 0, ignoring surrounding spaces, counts
                                    // as failure. It is thrown as MumpsExecuteException and logged
                                    // like a connection error, so no update is broadcast.
                                    if (!retVal.trim().equals("0"))
                                    {
                                        throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung! Rückgabewert war " + retVal);
                                    }
                                    // The broadcast has the form sendCommand matches, so panels
                                    // showing this waiting room and date reload. For waiting
                                    // rooms, a second command also carries this client's UCI and
                                    // random ID.
                                    connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                                    if (!isRaum)
                                    {
                                        connector.sendCommandToListener("EVAClient.*", "EVACLIENT PAL UPDATE " + evaClient.getUCI() + " " + evaClient.getEvaRandomID());
                                    }
                                }
                                catch (RemoteException | MumpsExecuteException e1)
                                {
                                    logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", e1);
                                }
                            }
                        }
                    });
                    if (eintrag.isTransient())
                    {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                if (eintrag != null)
                {
                    item = new JMenuItem("Aufrufen", Icons.getImageIcon("16", "places", "user-identity"));
                    item.setMnemonic(KeyEvent.VK_A);
                    item.addActionListener((ActionEvent ae) -> this.switchToPatient(eintrag.getPatientID(), true));
                    if (eintrag.isTransient())
                    {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                if (eintrag != null)
                {
                    // Removes the entry first and calls up the patient only after the server
                    // reports success; a failure skips the call-up.
                    item = new JMenuItem("Aufrufen & Entfernen", Icons.getImageIcon("16", "actions", "list-remove-user"));
                    item.setMnemonic(KeyEvent.VK_U);
                    item.addActionListener((ActionEvent ae) ->
                    {
                        try
                        {
                            String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," +
                                MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) +",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) +"\")";
                            final String retVal = connector.executeCommand(tvUCI, cmd);
                            if (!retVal.trim().equals("0"))
                            {
                                throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung! Rückgabewert war " + retVal);
                            }
                            connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                            this.switchToPatient(eintrag.getPatientID(), true);
                        }
                        catch (RemoteException | MumpsExecuteException e1)
                        {
                            logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", e1);
                        }
                    });
                    if (eintrag.isTransient())
                    {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                // For a room, the item passes the entry's getAusWartezimmer value and this panel's
                // ID. For a waiting room, a submenu holds one item per room from getRäume, each
                // passing this panel's ID and that room's ID.
                if (eintrag != null && isWaitingroomMonitorActive)
                {
                    if (isRaum)
                    {
                        item = new JMenuItem("Wartezimmermonitor: Aufruf", Icons.getImageIcon("16", "devices", "video-display"));
                        item.setMnemonic(KeyEvent.VK_W);
                        item.addActionListener((ActionEvent ae) -> WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), eintrag.getAusWartezimmer(), wartezimmerID));
                        if (eintrag.isTransient())
                        {
                            item.setEnabled(false);
                        }
                        menu.add(item);
                    }
                    else
                    {
                        final JMenu wzmMenu = new JMenu("Wartezimmermonitor: Aufruf");
                        final HashMap<String, String> räume = WartezimmerMonitorHelper.getRäume(evaClient);
                        JMenuItem item2;
                        // Rooms appear in the HashMap's iteration order, which is not sorted.
                        for (final String raumId: räume.keySet())
                        {
                            item2 = new JMenuItem(räume.get(raumId), Icons.getImageIcon("16", "devices", "video-display"));
                            item2.setMnemonic(KeyEvent.VK_W);
                            item2.addActionListener((ActionEvent ae) -> WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), wartezimmerID, raumId));
                            if (eintrag.isTransient())
                            {
                                item2.setEnabled(false);
                            }
                            wzmMenu.add(item2);
                        }
                        menu.add(wzmMenu);
                    }
                }
                // The combined call-and-remove submenu exists only for waiting rooms. Each item
                // removes the entry first and calls the patient into the chosen room only after
                // success.
                if (eintrag != null && isWaitingroomMonitorActive && !isRaum)
                {
                    final JMenu wzmMenu = new JMenu("Wartezimmermonitor: Aufruf & Entfernen");
                    final HashMap<String, String> räume = WartezimmerMonitorHelper.getRäume(evaClient);
                    JMenuItem item2;
                    for (final String raumId: räume.keySet())
                    {
                        item2 = new JMenuItem(räume.get(raumId), Icons.getImageIcon("16", "devices", "video-display"));
                        item2.setMnemonic(KeyEvent.VK_W);
                        item2.addActionListener((ActionEvent ae) ->
                        {
                            try
                            {
                                String cmd = "W $$KILL^WZLIB" + (isRaum ? "2" : "1") + "(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(tableModel.getDate()) + "," +
                                    MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) +",0,1,\"" + MumpsHelper.escapeQuotationMarks(evaClient.getDokumentationsKuerzel()) +"\")";
                                final String retVal = connector.executeCommand(tvUCI, cmd);
                                if (!retVal.trim().equals("0"))
                                {
                                    throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung. Rückgabewert war " + retVal);
                                }
                                connector.sendCommandToListener("EVAClient.*", "EVACLIENT " + (isRaum ? "RAUM" : "WZ") + " UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                                WartezimmerMonitorHelper.callPatient(evaClient, eintrag.getPatientID(), wartezimmerID, raumId);
                            }
                            catch (RemoteException | MumpsExecuteException e1)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", e1);
                            }
                        });
                        if (eintrag.isTransient())
                        {
                            item2.setEnabled(false);
                        }
                        wzmMenu.add(item2);
                    }
                    menu.add(wzmMenu);
                }
                // The ID is looked up while the menu is built, so an entry without one shows a
                // disabled item instead of failing on click.
                if (eintrag != null)
                {
                    item = new JMenuItem("Videosprechstunde initiieren", Icons.getImageIcon("16", "actions", "layer-visible-on"));
                    item.setMnemonic(KeyEvent.VK_V);
                    if (eintrag.isTransient())
                    {
                        item.setEnabled(false);
                    }
                    else
                    {
                        final String viomediID = getViomediID(connector, logger, tvUCI, eintrag);
                        if (viomediID.isEmpty())
                        {
                            item.setEnabled(false);
                        }
                        else
                        {
                            item.addActionListener((ActionEvent ae) -> initiateViomediSession(eintrag.getTerminPlan(), viomediID));
                        }
                    }
                    menu.add(item);
                }
                // The item is enabled only for prioritized entries. For stored entries the flag is
                // reset on the server and an update is broadcast. Transient entries skip the
                // server: the flag is cleared on the entry, which is handed back through
                // setTransientEintrag.
                if (eintrag != null)
                {
                    item = new JMenuItem("Priorisierung entfernen", Icons.getImageIcon("16", "actions", "games-solve"));
                    item.setMnemonic(KeyEvent.VK_P);
                    item.addActionListener((ActionEvent ae) ->
                    {
                        if (!eintrag.isTransient())
                        {
                            try
                            {
                                // The reset routine receives the arrival time's date and its
                                // horolog seconds value. A reply other than 0 is logged as a
                                // failure.
                                String cmd = "w $$OVERRIDE^WZLIB1(" + eintrag.getPatientID() + ",\"" + eintrag.getWartezimmer() + "\"," + dateFormatter.format(eintrag.getKommZeit()) + ","
                                        + MumpsHelper.getHorologSecond(MumpsHelper.getHorolog(eintrag.getKommZeit())) + ",0,0)";
                                String retVal = connector.executeCommand(tvUCI, cmd);
                                if (!retVal.trim().equals("0"))
                                {
                                    throw new MumpsExecuteException("Fehler beim Ausführen der Aktualisierung! Rückgabewert war " + retVal);
                                }
                                connector.sendCommandToListener("EVAClient.*", "EVACLIENT WZ UPDATE " + eintrag.getWartezimmer() + " " + dateFormatter.format(tableModel.getDate()));
                            }
                            catch (RemoteException | MumpsExecuteException e1)
                            {
                                logger.log(Level.SEVERE, "Fehler beim Löschen des Wartezimmer-Eintrags", e1);
                            }
                        }
                        else
                        {
                            eintrag.setOverride(false);
                            this.tableModel.setTransientEintrag(eintrag);
                        }
                    });
                    if (!eintrag.isOverride())
                    {
                        item.setEnabled(false);
                    }
                    menu.add(item);
                }
                // Opens the print dialog over the table with the current model.
                item = new JMenuItem("Drucken", Icons.getImageIcon("16", "actions", "document-print"));
                item.setMnemonic(KeyEvent.VK_D);

                item.addActionListener((ActionEvent ae) ->
                {
                   (new WartezimmerPrintDialog(evaClient, logger, this)).showDialog(liste, this.tableModel);
                });
                menu.addSeparator();
                menu.add(item);

                // The menu opens at the click point, given in table coordinates.
                menu.show(this.liste, e.getPoint().x, e.getPoint().y);
            }
        }
    }

    /**
     * Returns the live table. Column changes made through it fire the listeners and are saved to
     * the preferences.
     */
    public org.jdesktop.swingx.JXTable getListe()
    {
        return liste;
    }

    public WartezimmerTableModel getTableModel()
    {
        return tableModel;
    }
    
    /**
     * Stores value.toString() under property-propertyName, or under property alone when
     * propertyName is null. The width of a column with identifier Name is saved as
     * Name-preferredWidth. Runtime failures, such as a null value or an over-long key, are logged
     * and otherwise ignored.
     */
    private void setProperty(final String propertyName, final String property, final Object value)
    {
        final String key = property + (propertyName != null ? ("-" + propertyName) : "");
        try
        {
            preferences.put(key, value.toString());
        }
        catch (final RuntimeException e)
        {
            logger.log(Level.WARNING, "Fehler beim Speichern der Tabellen-Einstellung " + key + " -> " + value, e);
        }
    }

    /**
     * Reads the same key form as setProperty. It falls back to defaultValue both when the key is
     * missing and when the read throws, so callers see null only when null was the default.
     */
    private String getProperty(final String propertyName, final String property, final String defaultValue)
    {
        final String key = property + (propertyName != null ? ("-" + propertyName) : "");
        try
        {
            return preferences.get(key, defaultValue);
        }
        catch (final RuntimeException e)
        {
            logger.log(Level.WARNING, "Fehler beim Laden der Tabellen-Einstellung " + key, e);
            return defaultValue;
        }
    }

    /**
     * Persists three kinds of change: a column's visible flag and its preferredWidth, each keyed
     * by the column identifier, and the table's horizontal-scroll flag. The source checks keep the
     * table's own property events from being taken for column events.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        if (!evt.getSource().equals(this.liste) && evt.getPropertyName().equals("visible") && evt.getSource() instanceof TableColumnExt)
        {
            final TableColumnExt tableColumnExt = (TableColumnExt)evt.getSource();
            setProperty(evt.getPropertyName(), tableColumnExt.getIdentifier().toString(), evt.getNewValue());
        }
        else if (evt.getSource().equals(this.liste) && evt.getPropertyName().equals("horizontalScrollEnabled"))
        {
            setProperty(null, "showHorizontalScrollBar", evt.getNewValue());
        }
        else if (evt.getPropertyName().equals("preferredWidth") && evt.getSource() instanceof TableColumnExt)
        {
            final TableColumnExt tableColumnExt = (TableColumnExt)evt.getSource();
            setProperty(evt.getPropertyName(), tableColumnExt.getIdentifier().toString(), evt.getNewValue());
        }
    }
    /**
     * The header labels turn bold while the table has focus, and focusLost sets them back to
     * plain.
     */
    @Override
    public void focusGained(final FocusEvent e)
    {
        wartezimmerNameLabel.setFont(wartezimmerNameLabel.getFont().deriveFont(java.awt.Font.BOLD));
        anzahlLabel.setFont(anzahlLabel.getFont().deriveFont(java.awt.Font.BOLD));
    }
    @Override
    public void focusLost(final FocusEvent e)
    {
        wartezimmerNameLabel.setFont(wartezimmerNameLabel.getFont().deriveFont(java.awt.Font.PLAIN));
        anzahlLabel.setFont(anzahlLabel.getFont().deriveFont(java.awt.Font.PLAIN));
    }
    /**
     * Margin, column-selection, add and remove events need no handling; only moves are persisted.
     */
    @Override
    public void columnMarginChanged(final ChangeEvent e)
    {
    }
    @Override
    public void columnSelectionChanged(final ListSelectionEvent e)
    {
    }
    @Override
    public void columnAdded(final TableColumnModelEvent e)
    {
    }
    @Override
    public void columnRemoved(final TableColumnModelEvent e)
    {
    }
    /**
     * JTable fires this repeatedly during a drag, often with equal indices, and those events are
     * skipped. On a real move, every model column's view index is saved under its column name.
     * Hidden columns therefore get -1, which the restore in the constructor ignores.
     */
    @Override
    public void columnMoved(final TableColumnModelEvent e)
    {
        final int viewFromIndex = e.getFromIndex();
        final int viewToIndex = e.getToIndex();
        if (viewFromIndex != viewToIndex)
        {
            for (int i = 0; i < this.tableModel.getColumnCount(); i++)
            {
                setProperty("columnPosition", tableModel.getColumnName(i), this.liste.convertColumnIndexToView(i));
            }
        }
    }
}
