/*
 * Provides ready-made Swing actions whose constructors fill in the German label, mnemonic,
 * accelerator, tooltip and icon, so a concrete subclass only has to supply actionPerformed. Icons
 * come from Icons.getSmallImageIcon with a category and a name. Some actions start disabled, and
 * the code that owns them must enable them later. The mark-all and mark-reverse actions do no work
 * themselves: they forward each event to a delegate action and component registered through
 * changeDelegate, so one menu entry can serve whichever component is currently registered.
 */
package de.dalredor.EVAClient.helpers;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * The interface declares no methods and only groups the static nested action classes, so code
 * refers to them as AbstractActions.AbstractOkAction and so on.
 */
public interface AbstractActions {

	public static abstract class AbstractSaveAsAction extends AbstractAction {
		/**
		 * This icon is an instance field, so every new save-as action calls
		 * Icons.getSmallImageIcon again. Field initializers run before the constructor body, so
		 * the icon is already assigned when putValue reads it.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-save-as");

		public AbstractSaveAsAction() {
			putValue(Action.NAME, "Speichern unter");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
			putValue(Action.SMALL_ICON, icon);
			// The same icon is stored under both keys, so menu items and toolbar buttons built
			// from this action show the same image.
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractOpenAction extends AbstractAction {
		/**
		 * As with save-as, this icon is loaded once per instance rather than shared.
		 */
		private final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-open");

		public AbstractOpenAction() {
			putValue(Action.NAME, "Öffnen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
			putValue(Action.SHORT_DESCRIPTION, "Öffnet die Datei mit dem Standardprogramm");
		}
	}

	public static abstract class AbstractCloseAction extends AbstractAction {
		/**
		 * From here on the icons are static: they are loaded once when the class is initialized
		 * and shared by all of its instances.
		 */
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-close");

		public AbstractCloseAction() {
			putValue(Action.NAME, "Schließen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractAddAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-add");

		public AbstractAddAction() {
			putValue(Action.NAME, "Hinzufügen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractEditAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-edit");

		public AbstractEditAction() {
			// The action starts disabled, and its buttons and menu items stay greyed out until
			// other code calls setEnabled(true).
			setEnabled(false);
			putValue(Action.NAME, "Bearbeiten");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractDeleteAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "list-remove");

		public AbstractDeleteAction() {
			// The delete action also starts disabled and has to be enabled from outside.
			setEnabled(false);
			putValue(Action.NAME, "Löschen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractRestoreAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-undo");

		public AbstractRestoreAction() {
			// The restore action starts disabled as well.
			setEnabled(false);
			putValue(Action.NAME, "Wiederherstellen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractOkAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok");

		public AbstractOkAction() {
			putValue(Action.NAME, "OK");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractApplyAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");

		public AbstractApplyAction() {
			// The apply action starts disabled, so it can only be triggered once other code
			// enables it.
			setEnabled(false);
			putValue(Action.NAME, "Anwenden");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractCancelAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "dialog-cancel");

		public AbstractCancelAction() {
			putValue(Action.NAME, "Abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractCopyToClipBoardAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-copy");

		public AbstractCopyToClipBoardAction() {
			// The copy action starts disabled.
			setEnabled(false);
			putValue(Action.NAME, "Kopieren");
			putValue(Action.SHORT_DESCRIPTION, "Inhalt in die Zwischenablage kopieren");
			// The command key is taken from the standard TransferHandler copy action, so events
			// fired by this action carry the same command string as that action.
			putValue(Action.ACTION_COMMAND_KEY, TransferHandler.getCopyAction().getValue(Action.ACTION_COMMAND_KEY));
			// Ctrl+C is registered as the accelerator, which menus display and trigger.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractPasteFromClipBoardAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-paste");

		/**
		 * Unlike the other disabled-by-default actions, the caller chooses the initial enabled
		 * state here.
		 */
		public AbstractPasteFromClipBoardAction(final boolean setEnabled) {
			setEnabled(setEnabled);
			putValue(Action.NAME, "Einfügen");
			putValue(Action.SHORT_DESCRIPTION, "Inhalt der Zwischenablage einfügen");
			// The command key mirrors the standard TransferHandler paste action in the same way
			// the copy action mirrors the copy action.
			putValue(Action.ACTION_COMMAND_KEY, TransferHandler.getPasteAction().getValue(Action.ACTION_COMMAND_KEY));			
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}

	public static abstract class AbstractRefreshViewAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "view-refresh");

		public AbstractRefreshViewAction() {
			putValue(Action.NAME, "Aktualisieren");
			putValue(Action.SHORT_DESCRIPTION, "");
			// A modifier value of 0 means the bare F5 key, with no Ctrl or Shift, fires the
			// refresh.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	/**
	 * The forwarding target is set at run time, so this one action can select everything in
	 * whichever component was registered last.
	 */
	public static abstract class AbstractMarkAllAction extends AbstractAction {

		/**
		 * Both fields are package-private and stay null until changeDelegate is called.
		 */
		Action delegate;
		JComponent source;

		public AbstractMarkAllAction() {
			putValue(Action.NAME, "Alles markieren");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_M);
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		}

		// Forwards the event to the delegate with the registered component as source
		@Override
		public void actionPerformed(final ActionEvent e) {
			// If either field is still null the event is dropped, so triggering the action before
			// registration does nothing and throws nothing.
			if (source != null && delegate != null) {				
				// The event is rebuilt with the registered component as its source and keeps the
				// original id, command, time and modifiers. Delegates that read their target from
				// getSource() therefore act on that component, not on the menu item that fired.
				delegate.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getWhen(), e
						.getModifiers()));
			}
		}

		/**
		 * Both values are replaced together. Passing null for either one turns forwarding off
		 * until the next call.
		 */
		public void changeDelegate(final JComponent component, final Action action) {
			source = component;
			delegate = action;
			return;
		}
	}
	
	/**
	 * This class has the same forwarding structure as the mark-all action but sets no accelerator,
	 * so it can only be reached through the menu and its mnemonic.
	 */
	public static abstract class AbstractMarkRevAction extends AbstractAction {

		Action delegate;
		JComponent source;

		public AbstractMarkRevAction() {
			putValue(Action.NAME, "Markierung umkehren");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
		}

		// Forwards the event to the delegate with the registered component as source
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Events are ignored until both the component and the delegate are set.
			if (source != null && delegate != null) {				
				delegate.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getWhen(), e
						.getModifiers()));
			}
		}

		/**
		 * The component and the delegate are swapped together, so each forwarded event pairs the
		 * current component with the current delegate.
		 */
		public void changeDelegate(final JComponent component, final Action action) {
			source = component;
			delegate = action;
			return;
		}
	}
	
	public static abstract class AbstractDeleteFilesAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

		public AbstractDeleteFilesAction() {
			// The file-delete action starts disabled.
			setEnabled(false);
			putValue(Action.NAME, "Löschen");
			putValue(Action.SHORT_DESCRIPTION, "Datei löschen");
			// The accelerator is the bare Delete key, with a modifier value of 0.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractBrowseFolderAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-open-folder");

		public AbstractBrowseFolderAction() {
			// This action sets only a label, a mnemonic and an icon, with no tooltip or
			// accelerator.
			putValue(Action.NAME, "Durchsuchen ...");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractPageSetupAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "page-2sides");

		public AbstractPageSetupAction() {
			putValue(Action.NAME, "Seite einrichten ...");
			// This tooltip describes the page-setup dialog the action opens.
			putValue(Action.SHORT_DESCRIPTION, "Öffnet einen Dialog zum Einrichten der Druckseiten.");			
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractHeaderAndFooterSetupAction extends AbstractAction {
		/**
		 * No icon is loaded for this action, so buttons built from it show only the label.
		 */
		public AbstractHeaderAndFooterSetupAction() {
			putValue(Action.NAME, "Kopf- und Fußzeilen einrichten ...");
			putValue(Action.SHORT_DESCRIPTION, "Öffnet einen Dialog zum Einrichten von Kopf- und Fußzeilen.");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
		}
	}
	
	public static abstract class AbstractPrintAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-print");

		public AbstractPrintAction() {
			// The print action starts disabled and needs to be enabled before printing is
			// possible.
			setEnabled(false);
			putValue(Action.NAME, "Drucken ...");
			// The tooltip spells out the Ctrl+P shortcut that is registered as the accelerator two
			// lines below.
			putValue(Action.SHORT_DESCRIPTION, "Drucken  (Strg+P)");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractPrintPreviewAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "document-print-preview");

		public AbstractPrintPreviewAction() {
			// The label and the tooltip share the same text.
			putValue(Action.NAME, "Seitenansicht");
			putValue(Action.SHORT_DESCRIPTION, "Seitenansicht");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractPageBackwardAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "go-previous");

		public AbstractPageBackwardAction() {
			// The accelerator is the bare Left arrow key, so any menu holding this action reacts
			// to Left without a modifier.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
			putValue(Action.NAME, "Vorherige Seite");
			putValue(Action.SHORT_DESCRIPTION, "Vorherige Seite");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractPageForwardAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "go-next");

		public AbstractPageForwardAction() {
			// The bare Right arrow key is the accelerator, mirroring the backward action.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
			putValue(Action.NAME, "Nächste Seite");
			putValue(Action.SHORT_DESCRIPTION, "Nächste Seite");
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
	
	public static abstract class AbstractDeleteImageAction extends AbstractAction {
		private static final ImageIcon icon = Icons.getSmallImageIcon("actions", "edit-delete");

		public AbstractDeleteImageAction() {
			// The image-delete action starts disabled. Its Delete-key accelerator and its icon are
			// the same as the file-delete action's.
			setEnabled(false);
			putValue(Action.NAME, "Löschen");
			putValue(Action.SHORT_DESCRIPTION, "Bild löschen");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			putValue(Action.SMALL_ICON, icon);
			putValue(Action.LARGE_ICON_KEY, icon);
		}
	}
}
