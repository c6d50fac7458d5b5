/*
 * Modal Swing dialog that lists the user's custom icons, grouped by context, and deletes the
 * selected ones from the server and from the local icon cache. The constructor loads the icon
 * resources and builds the layout once. enableDialog must then be called to size, position and
 * show it; because the dialog is modal, that call blocks until it is disposed. Deleting handles
 * each selected icon in turn: first the server file and its global entry, then the cached copies
 * in every size and the stored preference. The cancel button, Escape in the window and Escape on
 * the list all end in exit, which detaches the list key listener and disposes the dialog.
 */
package de.dalredor.EVAClient.dialogs;

import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.helpers.CustomIconHelper;
import de.dalredor.EVAClient.helpers.GroupCellRenderer;
import de.dalredor.EVAClient.helpers.IconResource;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public class CustomIconDeleteDialog extends JDialog {

	private static final Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	private static final Preferences preferences = Preferences.userRoot().node("/de/dalredor/EVAClient/CustomIcons");
	/**
	 * Pixel sizes of the cache subfolders; deleteIconInCache removes one file per size, so an icon
	 * is looked up in four folders.
	 */
	private static final int[] iconFormats = { 16, 22, 32, 48 };
	/**
	 * Relative to the working directory, joined as ICONFOLDER + size + "/" + icon name.
	 */
	private static final String ICONFOLDER = "cache/icons/";

	private final List<IconResource> customIconResourceList;
	private final EVAClientInterface evaClient;
	private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
	private final JButton btDelete = new JButton("Löschen", Icons.getSmallImageIcon("actions", "trash-empty"));
	private final List<Image> V2Icons;

	private Action cancelAction;
	private DefaultGroupableListModel customListModel;
	private GroupList customIconList;
	private ListKeyListener listKeyListener;
	private JScrollPane scrollPaneIcons;
	private JComponent panel;

	public CustomIconDeleteDialog(final EVAClientInterface evaClient) throws IOException {
		this.evaClient = evaClient;
		V2Icons = evaClient.getIconImages();
		// The list is fixed at construction; icons added elsewhere later do not appear until a new
		// dialog is built.
		this.customIconResourceList = CustomIconHelper.getCustomIconResourceList(evaClient);
		initComponents();
	}

	private void initComponents() {

		this.cancelAction = new CancelAction();
		this.listKeyListener = new ListKeyListener();
		this.customListModel = new DefaultGroupableListModel();

		btDelete.addActionListener(e -> {
			try {
				deleteSelectedIcons();
			} catch (RemoteException | MumpsExecuteException ex) {
				evaClient.getLogger().log(Level.SEVERE, "ausgewählte Icons konnten nicht gelöscht werden", ex);
				setCursor(Cursor.getDefaultCursor());
			}
		});

		btCancel.addActionListener(e -> exit());

		btCancel.setMnemonic('C');
		btDelete.setMnemonic('L');

		// Each element is added first, so getSize() - 1 is its own index when its group is
		// assigned.
		for (IconResource icon : customIconResourceList) {
			customListModel.addElement(icon);
			customListModel.setGroupAt(icon.getGermanContext(), customListModel.getSize() - 1);
		}

		customIconList = new GroupList(customListModel);
		customIconList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		customIconList.setCellRenderer(new IconRenderer());
		customIconList.setSelectionBackground(new Color(252, 236, 166));
		customIconList.setGroupCellRenderer(new GroupCellRenderer());
		// With HORIZONTAL_WRAP, icons fill rows left to right and wrap, so the list forms a grid
		// rather than a single column.
		customIconList.setPreferredColumnCount(20);
		customIconList.setVisibleRowCount(20);
		customIconList.setOpaque(true);
		customIconList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		setLayout(new BorderLayout());
		panel = new JPanel();
		panel.add(btDelete);
		panel.add(btCancel);

		scrollPaneIcons = new JScrollPane(customIconList);
		add(scrollPaneIcons, BorderLayout.CENTER);
		add(panel, BorderLayout.SOUTH);

		getRootPane().setBorder(EMPTY_BORDER_5);

		// Escape is bound on the root pane for the whole focused window, and also through
		// ListKeyListener on the list itself.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		getRootPane().getActionMap().put("ESC", cancelAction);

		setTitle("Bitte wählen Sie ein Icon aus");
		setMinimumSize(new Dimension(580, 400));
		setModal(true);
		setIconImages(V2Icons);
		pack();
	}

	private void exit() {
		// Removing the listener matters because enableDialog adds it on every show; otherwise a
		// second show would register it twice.
		this.customIconList.removeKeyListener(listKeyListener);
		dispose();
	}

	/**
	 * Blocks in setVisible until the modal dialog is disposed, then always returns null; parent
	 * only bounds the size, while the position follows the main frame.
	 */
	public ArrayList<IconResource> enableDialog(final Component parent) {
		setLocationRelativeTo(evaClient.getMainFrame());
		customIconList.addKeyListener(listKeyListener);
		// Disables delete when there is nothing to delete.
		if (customIconResourceList.isEmpty()) {
			btDelete.setEnabled(false);
		} else {
			btDelete.setEnabled(true);
		}
		setMaximumSize(parent.getMaximumSize());
		// Clamps each dimension to the parent. For example, a packed 580x400 dialog over a 500x700
		// parent becomes 500x400.
		setSize(
			(getWidth() < parent.getWidth() ? getWidth() : parent.getWidth()),
			(getHeight() < parent.getHeight() ? getHeight() : parent.getHeight()));
		setVisible(true);
		return null;
	}

	private void deleteSelectedIcons() throws RemoteException, MumpsExecuteException {
		final long startTime = System.currentTimeMillis();
		final int filesUpdated = 0;
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Selected values come in list order. Server deletion runs before cache deletion for each
		// icon, so a thrown server error leaves that icon's cache untouched.
		for (Object iconResource : this.customIconList.getSelectedValuesList()) {
			deleteIconOnServer((IconResource) iconResource);
			deleteIconInCache((IconResource) iconResource);
		}

		this.setCursor(Cursor.getDefaultCursor());
		final long estimatedTime = System.currentTimeMillis() - startTime;
		evaClient.getLogger().log(Level.FINE,
			"Löschen abgeschlossen: " + filesUpdated + " Dateien gelöscht und " + estimatedTime + "ms für den gesamten Prozess benötigt");
		// The dialog closes only after every selected icon has been processed without an exception
		// escaping.
		exit();
	}

	private void deleteIconOnServer(final IconResource iconResource) throws RemoteException, MumpsExecuteException {
		try {
			final String pathOfImageFile = CustomIconHelper.getPathToImageFile(evaClient.getEVAConnector(), iconResource.getIconName());

			// A null path is turned into an IOException so it is logged by the catch below instead
			// of reaching the caller. The cache deletion still runs afterwards.
			if (pathOfImageFile == null) {
				throw new IOException("Der Pfad zur Bilddatei ist ungültig");
			}

			// Both the file delete and the global kill happen only when the file exists. A missing
			// file only logs a warning and leaves the global entry in place.
			if (evaClient.getEVAConnector().existsFileOnServer(pathOfImageFile)) {
				evaClient.getEVAConnector().deleteFileOnServer(pathOfImageFile);
				// remove the icon's entry from the server-side global; quotes are doubled for the MUMPS string literal
				evaClient.getEVAConnector().executeCommand("eva",
					"K ^PRM(\"SYMLICON\",\"" + String.valueOf(iconResource.getIconName()).replace("\"", "\"\"") + "\")");
				evaClient.getLogger().log(Level.FINER, "{0} wurde gelöscht!", iconResource.getIconName());
			} else {
				evaClient.getLogger().log(Level.WARNING, "{0} existiert nicht auf dem Server", iconResource.getIconName());
			}

		} catch (IOException ex) {
			evaClient.getLogger().log(Level.SEVERE, "Die Bilddatei konnte auf dem Server nicht gelöscht werden", ex);
		}
	}

	private void deleteIconInCache(IconResource iconResource) {
		File file;

		for (int format : iconFormats) {
			// For example, size 22 and name "a.png" resolve to <user.dir>/cache/icons/22/a.png.
			file = Paths.get(System.getProperty("user.dir")).resolve(ICONFOLDER + String.valueOf(format) + "/" + iconResource.getIconName())
				.toFile();

			try {
				// File.delete returns false when the file is missing or cannot be removed; both
				// cases are logged as warnings and the loop continues to the next size.
				if (file.delete()) {
					evaClient.getLogger().log(Level.FINER, "{0} wurde gelöscht!", file.toString());
				} else {
					evaClient.getLogger().log(Level.WARNING, "{0} konnte nicht gelöscht werden!", file.toString());
				}
			} catch (Exception ex) {
				evaClient.getLogger().log(Level.SEVERE, "Die Bilddatei konnte im Cache nicht gelöscht werden", ex);
			}
			// This runs inside the size loop, so the same key is removed four times; after the
			// first time the later calls find no entry.
			preferences.remove(iconResource.getIconName());
		}
	}

	private class CancelAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			exit();
		}
	}

	private class ListKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				exit();
			}
		}
	}

	private static class IconRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Passing an empty string instead of the value leaves the label text blank, so the
			// cell shows only the icon.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
			IconResource iconResource = (IconResource) value;
			label.setIcon(iconResource.getIconImage());
			label.setToolTipText(iconResource.getTooltipText());

			if (!isSelected) {
				label.setBorder(EMPTY_BORDER_5);
			} else {
				label.setBorder(selectedBorder);
			}

			return label;
		}

		/**
		 * The 2-pixel line plus the 3-pixel empty inset adds up to the same 5-pixel inset as
		 * EMPTY_BORDER_5, so selecting a cell does not change its size.
		 */
		private final Border selectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 2, PartialSide.ALL),
			BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
}
