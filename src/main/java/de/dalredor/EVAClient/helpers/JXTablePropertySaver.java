/*
 * Keeps a JXTable's column widths, column visibility and horizontal scroll setting in the Java
 * user preferences, under the node path regNodeRoot. initAndLoadParameters registers this object
 * as listener on the visible columns and on the table, then reads the stored values back. After
 * that, propertyChange writes each width, visibility or scroll change as it happens. Because the
 * listeners are attached before loading, restoring a value fires an event that writes the same
 * value back. Defaults from setColumnVisibleByDefault only count if they are set before
 * initAndLoadParameters.
 */
package de.dalredor.EVAClient.helpers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.TableColumnExt;

public class JXTablePropertySaver implements PropertyChangeListener {

    private final JXTable table;
    private final Logger logger;
    private final String regNodeRoot;
    /**
     * Default visibility per model column index; a column without an entry defaults to visible.
     */
    private final TreeMap<Integer, Boolean> columnsVisible = new TreeMap<>( );

    public JXTablePropertySaver( JXTable table, Logger logger, String regNodeRoot ) {
        this.table = table;
        this.logger = logger;
        this.regNodeRoot = regNodeRoot;
    }

    public void setColumnVisibleByDefault( int column, boolean visible ) {
        columnsVisible.put( column, visible );
    }

    public void initAndLoadParameters( ) {
        LinkedList<TableColumnExt> tableColumnExts = new LinkedList<>( );
        // Only columns visible in the view at this moment get a listener and a restored width.
        for ( int i = 0; i < table.getColumnCount( ); i++ ) {
            TableColumnExt tableColumnExt = table.getColumnExt( i );
            tableColumnExts.add( tableColumnExt );
            tableColumnExt.addPropertyChangeListener( this );
        }
        table.addPropertyChangeListener( this );
        // Enable Column Control
        table.setColumnControlVisible( true );
        table.getTableHeader( ).setReorderingAllowed( false );

        // loading parameters
        for ( TableColumnExt tableColumnExt : tableColumnExts ) {
            try {
                // The key is the column identifier plus -preferredWidth. There is no default, so a
                // column that was never saved keeps its current width.
                String preferredWidthString = getProperty( "preferredWidth", tableColumnExt.getIdentifier( ).toString( ), null );
                if ( preferredWidthString != null ) {
                    int preferredWidth = Integer.parseInt( preferredWidthString );
                    tableColumnExt.setPreferredWidth( preferredWidth );
                }

            } catch ( BackingStoreException e ) {
                logger.log( Level.WARNING, "Fehler beim Auslesen der Einstellung für die Spalte " + tableColumnExt.getIdentifier( ).toString( ), e );
            }
        }

        // Runs over model indices so that the defaults map, which is keyed by model index, lines
        // up. Each index is turned into the current view index to find its column.
        for ( int i = 0; i < table.getModel( ).getColumnCount( ); i++ ) {
            TableColumnExt tableColumnExt = table.getColumnExt( table.convertColumnIndexToView( i ) );
            try {
                String defaultValue = "true";
                // Only an explicit false entry changes the default; a stored value still overrides
                // it.
                if ( columnsVisible.get( i ) != null && !columnsVisible.get( i ) ) {
                    defaultValue = "false";
                }
                String visibleString = getProperty( "visible", tableColumnExt.getIdentifier( ).toString( ), defaultValue );

                if ( visibleString != null ) {
                    boolean isVisible = Boolean.parseBoolean( visibleString );

                    tableColumnExt.setVisible( isVisible );
                }
            } catch ( BackingStoreException e ) {
                logger.log( Level.WARNING, "Fehler beim Auslesen der Einstellung für die Spalte " + tableColumnExt.getIdentifier( ).toString( ), e );

            }
        }

        try {
            // Table-wide key: with a null propertyName the key is just showHorizontalScrollBar,
            // with false as default.
            String showScrollbar = getProperty( null, "showHorizontalScrollBar", "false" );

            if ( showScrollbar != null ) {
                boolean showScrollBar = Boolean.parseBoolean( showScrollbar );

                table.setHorizontalScrollEnabled( showScrollBar );
            }
        } catch ( BackingStoreException e ) {
            logger.log( Level.WARNING, "Fehler beim Auslesen der Einstellung für die Tabelle" , e );
        }

    }

    /**
     * Stores value.toString() under property-propertyName, or under property alone when
     * propertyName is null. German umlauts and ß are first replaced with ASCII pairs, so an
     * identifier "Größe" gives the key Groesse-preferredWidth.
     */
    private void setProperty( String propertyName, String property, Object value ) throws BackingStoreException {
        if ( propertyName != null ) {
            propertyName = propertyName
                    .replace( "ä", "ae" )
                    .replace( "ö", "oe" )
                    .replace( "ü", "ue" )
                    .replace( "Ä", "Ae" )
                    .replace( "Ö", "Oe" )
                    .replace( "Ü", "Ue" )
                    .replace( "ß", "ss" );
        }
        property = property
                .replace( "ä", "ae" )
                .replace( "ö", "oe" )
                .replace( "ü", "ue" )
                .replace( "Ä", "Ae" )
                .replace( "Ö", "Oe" )
                .replace( "Ü", "Ue" )
                .replace( "ß", "ss" );

        Preferences userRoot = Preferences.userRoot( );
        userRoot.node( regNodeRoot ).put( property + ( propertyName != null ? "-" + propertyName : "" ), value.toString( ) );
    }

    /**
     * Builds the key exactly as setProperty does, so both must keep the same replacements. Returns
     * defaultValue when nothing is stored.
     */
    private String getProperty( String propertyName, String property, String defaultValue ) throws BackingStoreException {
        if ( propertyName != null ) {
            propertyName = propertyName
                    .replace( "ä", "ae" )
                    .replace( "ö", "oe" )
                    .replace( "ü", "ue" )
                    .replace( "Ä", "Ae" )
                    .replace( "Ö", "Oe" )
                    .replace( "Ü", "Ue" )
                    .replace( "ß", "ss" );
        }
        property = property
                .replace( "ä", "ae" )
                .replace( "ö", "oe" )
                .replace( "ü", "ue" )
                .replace( "Ä", "Ae" )
                .replace( "Ö", "Oe" )
                .replace( "Ü", "Ue" )
                .replace( "ß", "ss" );
        String retVal = Preferences.userRoot( ).node( regNodeRoot ).get( property + ( propertyName != null ? "-" + propertyName : "" ), null );

        if ( retVal == null ) {
            retVal = defaultValue;
        }

        return retVal;
    }

    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        // A column's visibility change is saved as <identifier>-visible, with the new Boolean as
        // text.
        if ( ( evt.getSource( ) instanceof TableColumnExt ) && ( evt.getPropertyName( ).equals( "visible" ) ) ) {
            if ( evt.getSource( ) instanceof TableColumnExt ) {
                try {
                    setProperty( evt.getPropertyName( ), ( ( TableColumnExt ) evt.getSource( ) ).getIdentifier( ).toString( ), evt.getNewValue( ) );
                } catch ( BackingStoreException e ) {
                    logger.log( Level.WARNING, "Fehler beim Speichern der Spalten-Einstellungen!" );
                }
            }
        } else if ( evt.getSource( ).equals( table ) && ( evt.getPropertyName( ).equals( "horizontalScrollEnabled" ) ) ) {
            try {
                setProperty( null, "showHorizontalScrollBar", evt.getNewValue( ) );
            } catch ( BackingStoreException e ) {
                logger.log( Level.WARNING, "Fehler beim Speichern der Tabellen-Einstellungen!" );
            }
        } else if ( evt.getSource( ) instanceof TableColumnExt && evt.getPropertyName( ).equals( "preferredWidth" ) ) {
            if ( evt.getSource( ) instanceof TableColumnExt ) {
                try {
                    setProperty( evt.getPropertyName( ), ( ( TableColumnExt ) evt.getSource( ) ).getIdentifier( ).toString( ), evt.getNewValue( ) );
                } catch ( BackingStoreException e ) {
                    logger.log( Level.WARNING, "Fehler beim Speichern der Tabellen-Einstellungen!" );
                }
            }
        }
    }
}
