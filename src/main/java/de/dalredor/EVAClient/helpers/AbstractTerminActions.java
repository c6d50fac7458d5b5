/*
 * Supplies the shared look of the appointment-management Swing actions. Each nested abstract class
 * only fills the Action keys for label, tooltip, mnemonic and icons in its constructor, and leaves
 * actionPerformed to a concrete subclass. Icons come from Icons.getImageIcon with a size ("16" or
 * "22"), a category and a name. Classes that take useOnlySmallIcon load both sizes once into
 * static fields when the class initializes and share them across all instances. Swing buttons
 * prefer LARGE_ICON_KEY over SMALL_ICON while menu items use SMALL_ICON, so that flag decides
 * whether a toolbar button shows the 16 or the 22 pixel image.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * Acts only as a container: nested classes in an interface are implicitly public and static, so
 * callers subclass them as AbstractTerminActions.X.
 */
public interface AbstractTerminActions {

    /**
     * A concrete subclass must supply actionPerformed, because AbstractAction leaves it abstract;
     * the same holds for every class here.
     */
    abstract static class AbstractAppointTerminAction extends AbstractAction {

        public AbstractAppointTerminAction() {
            putValue(Action.NAME, "Termin vergeben");
            putValue(Action.SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf und öffnet den Dialog zur Terminvergabe");
            // The mnemonic is a key code boxed to Integer; a button or menu item underlines the
            // first matching letter of the name, here the v of "vergeben".
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
            // Both icon sizes are fetched again for every instance here, unlike the classes
            // further down that cache them in static fields.
            putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "appointment-new"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "appointment-new"));
        }

    }

    /**
     * Sets no icon keys, so a component built from it shows only the name. Each Show action uses a
     * different letter of its own name as mnemonic (T, F, R, N, S, O).
     */
    abstract static class AbstractShowTmAction extends AbstractAction {

        public AbstractShowTmAction() {
            putValue(Action.NAME, "Termine anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt die vergebenen Termine in der Liste an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
        }

    }

    /**
     * Week and month steps use the same double-arrow icons and differ only in name and tooltip;
     * none of these four sets a mnemonic.
     */
    abstract static class WeekForwardAction extends AbstractAction {

        public WeekForwardAction() {
            putValue(Action.NAME, "Einen Woche vor");
            putValue(Action.SHORT_DESCRIPTION, "Einen Woche vor");
            putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-right-double"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-right-double"));
        }

    }

    abstract static class WeekBackAction extends AbstractAction {

        public WeekBackAction() {
            putValue(Action.NAME, "Einen Woche zurück");
            putValue(Action.SHORT_DESCRIPTION, "Einen Woche zurück");
            putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-left-double"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-left-double"));
        }

    }

    abstract static class MonthBackAction extends AbstractAction {

        public MonthBackAction() {
            putValue(Action.NAME, "Einen Monat zurück");
            putValue(Action.SHORT_DESCRIPTION, "Einen Monat zurück");
            putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-left-double"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-left-double"));
        }

    }

    abstract static class MonthForwardAction extends AbstractAction {

        public MonthForwardAction() {
            putValue(Action.NAME, "Einen Monat vor");
            putValue(Action.SHORT_DESCRIPTION, "Einen Monat vor");
            putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "arrow-right-double"));
            putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "arrow-right-double"));
        }

    }

    /**
     * Mnemonic F is also used by AbstractShowFtAction, which matters if both end up in the same
     * menu.
     */
    abstract static class AbstractOpenTerminAction extends AbstractAction {
		public AbstractOpenTerminAction() {
			putValue(Action.NAME, "Termin öffnen");
			putValue(Action.SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf und springt zum ausgewählten Termin");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "actions", "view-pim-calendar"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "actions", "view-pim-calendar"));
		}
	}

    /**
     * Uses the same office-calendar icons as AbstractTerminKalenderAction, but loads them per
     * instance instead of caching them.
     */
    abstract static class AbstractOpenTmvAction extends AbstractAction {
		public AbstractOpenTmvAction() {
			putValue(Action.NAME, "Terminverwaltung öffnen");
			putValue(Action.SHORT_DESCRIPTION, "Ruft die Terminverwaltung auf");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "apps", "office-calendar"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "apps", "office-calendar"));
		}
	}

    /**
     * This action and AbstractTerminWasNotTakenAction both use mnemonic G; they clear and set the
     * same no-show mark.
     */
    abstract static class AbstractTerminWillBeTakenAction extends AbstractAction {
		public AbstractTerminWillBeTakenAction() {
			putValue(Action.NAME, "Termin wird wahrgenommen");
			putValue(Action.SHORT_DESCRIPTION, "Entfernt die Kennzeichnung, dass der Termin nicht wahrgenommen wurde");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "status", "task-accepted"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "status", "task-accepted"));
		}
	}

    /**
     * Counterpart of the action above, shown with the reject status icon instead of the accepted
     * one.
     */
    abstract static class AbstractTerminWasNotTakenAction extends AbstractAction {
		public AbstractTerminWasNotTakenAction() {
			putValue(Action.NAME, "Termin wurde nicht wahrgenommen");
			putValue(Action.SHORT_DESCRIPTION, "Setzt die Kennzeichnung, dass der Termin nicht wahrgenommen wurde");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "status", "task-reject"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "status", "task-reject"));
		}
	}
	
    abstract static class AbstractTerminKalenderAction extends AbstractAction {
    	/**
    	 * Loaded once at class initialization; each instance only chooses which of the two cached
    	 * icons goes into LARGE_ICON_KEY.
    	 */
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "apps", "office-calendar");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "apps", "office-calendar");
		public AbstractTerminKalenderAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Auswahl Terminkalender und Sammelaufrufe");
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Sammelaufrufs bzw. Terminkalenders auf");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
			putValue(Action.SMALL_ICON, smallIcon);
			// With useOnlySmallIcon true, both keys hold the 16 pixel icon, so a toolbar button
			// renders small; with false it gets the 22 pixel icon.
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}
	}
	
    /**
     * Mnemonic D is also used by AbstractPrintAction.
     */
    abstract static class AbstractSelectDateAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "view-calendar-month");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "view-calendar-month");
		public AbstractSelectDateAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Auswahl Datum");
			putValue(Action.SHORT_DESCRIPTION, "Ruft einen Dialog zur Auswahl eines Datums auf");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}
	}
	
    /**
     * Mnemonic P is the first letter of "Patient", and the icon is the user-identity image from
     * the places category.
     */
    abstract static class AbstractCallPatientAction extends AbstractAction {
		public AbstractCallPatientAction() {
			putValue(Action.NAME, "Patient aufrufen");
			putValue(Action.SHORT_DESCRIPTION, "Ruft den dem Termin zugehörigen Patienten auf");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
			putValue(Action.SMALL_ICON, Icons.getImageIcon("16", "places", "user-identity"));
			putValue(Action.LARGE_ICON_KEY, Icons.getImageIcon("22", "places", "user-identity"));
		}
	}
	
    /**
     * Follows the same caching pattern as AbstractTerminKalenderAction; only the view-refresh icon
     * and the texts differ.
     */
    abstract static class AbstractRefreshAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "view-refresh");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "view-refresh");
		public AbstractRefreshAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Aktualisieren");
			putValue(Action.SHORT_DESCRIPTION, "Lädt erneut die Daten von Server und aktualisiert die Ansicht");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}

	}
	
    /**
     * Text only, like AbstractShowTmAction; its F is also the mnemonic of
     * AbstractOpenTerminAction.
     */
    abstract static class AbstractShowFtAction extends AbstractAction {

        public AbstractShowFtAction() {
            putValue(Action.NAME, "Freie Termine anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt die freien Termine in der Liste an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
        }

    }
	
    abstract static class AbstractShowRsAction extends AbstractAction {

        public AbstractShowRsAction() {
            putValue(Action.NAME, "Reservierungen anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt die Reservierungen in der Liste an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
        }

    }
	
    /**
     * Mnemonic N matches the n of "Online", the first one in the name.
     */
    abstract static class AbstractShowOnAction extends AbstractAction {

        public AbstractShowOnAction() {
            putValue(Action.NAME, "Online-Reservierungen anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt die Online-Reservierungen in der Liste an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
        }

    }
	
    abstract static class AbstractShowSpAction extends AbstractAction {

        public AbstractShowSpAction() {
            putValue(Action.NAME, "Sperrungen anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt die Sperrungen in der Liste an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
        }

    }

    /**
     * Mnemonic O matches the first o of "Tooltip".
     */
    abstract static class AbstractShowTttAction extends AbstractAction {

        public AbstractShowTttAction() {
            putValue(Action.NAME, "Tooltip anzeigen");
            putValue(Action.SHORT_DESCRIPTION, "Zeigt alle Informationen zu einem Termin in einem Popup-Text an");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
        }

    }
	
    /**
     * Mnemonic W is the first letter of "wählen", the first w in the name.
     */
    abstract static class AbstractDialAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "call-start");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "call-start");
		public AbstractDialAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Telefonnummer wählen");
			putValue(Action.SHORT_DESCRIPTION, "Wählt die beim Termin hinterlegte Telefonnummer");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}
	}
	
    /**
     * Mnemonic U matches the u in "Heute".
     */
    abstract static class AbstractTodayAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "go-jump-today");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "go-jump-today");
		public AbstractTodayAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Heute");
			putValue(Action.SHORT_DESCRIPTION, "Heute im Kalender anzeigen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}
	}
	
    /**
     * Single-arrow icons set day steps apart from the double-arrow week and month steps; neither
     * day action sets a mnemonic.
     */
    abstract static class AbstractDayBackAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "arrow-left");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "arrow-left");
		public AbstractDayBackAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Einen Tag zurück");
			putValue(Action.SHORT_DESCRIPTION, "Einen Tag zurück");
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}

	}
	
    abstract static class AbstractDayForwardAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "arrow-right");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "arrow-right");
		public AbstractDayForwardAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Einen Tag vor");
			putValue(Action.SHORT_DESCRIPTION, "Einen Tag vor");
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}

	}

    /**
     * Mnemonic D resolves to the first letter of "Drucken".
     */
    abstract static class AbstractPrintAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "document-print");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "document-print");
		public AbstractPrintAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Drucken");
			putValue(Action.SHORT_DESCRIPTION, "Druckt den Terminplan");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
		}
	}

    /**
     * SHORT_DESCRIPTION is put last here; the order of putValue calls does not matter, since each
     * key is independent. M matches the first m in "Parameter".
     */
    abstract static class AbstractParameterAction extends AbstractAction {
    	private static final ImageIcon smallIcon = Icons.getImageIcon("16", "actions", "configure");
    	private static final ImageIcon largeIcon = Icons.getImageIcon("22", "actions", "configure");
		public AbstractParameterAction(boolean useOnlySmallIcon) {
			putValue(Action.NAME, "Parameter Terminverwaltung");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(Action.SMALL_ICON, smallIcon);
			putValue(Action.LARGE_ICON_KEY, useOnlySmallIcon ? smallIcon : largeIcon);
			putValue(Action.SHORT_DESCRIPTION, "Ruft den Einstellungsdialog der Terminverwaltung auf");
		}
	}

}
