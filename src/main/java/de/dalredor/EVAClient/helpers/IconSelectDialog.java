/*
 * Shows a modal dialog for picking an IconResource from two tabs. Tab 0 lists the supplied bundled
 * icons, and tab 1 exists only when a client is given; it lists the user's custom icons above a
 * CustomIconManager button panel. The constructor builds both grouped lists, the tabs and the ESC
 * binding. enableDialog then attaches the listeners, preselects an icon and blocks while the
 * dialog is shown. The mouse and key listeners and CancelAction set the shared iconResource field,
 * either through select() or directly to null, then call exit(). exit() removes the listeners and
 * disposes the dialog, which lets enableDialog return that field.
 */
package de.dalredor.EVAClient.helpers;

import com.jidesoft.list.DefaultGroupableListModel;
import com.jidesoft.list.GroupList;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAClient.EVAClientInterface;
import de.dalredor.EVAClient.dialogs.CustomIconManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class IconSelectDialog extends JDialog {


    private EVAClientInterface evaClient;

    /**
     * Shared padding for the root pane and for unselected cells.
     */
    private final static Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    /**
     * Used as the dialog's window icons.
     */
    private final List<Image> V2Icons;

    private final List<IconResource> iconResourceList;
    /**
     * Replaced by updateCustomIcon whenever the custom icons are reloaded.
     */
    private List<IconResource> customIconResourceList;

    /**
     * A {@link GroupList} instance
     */
    private GroupList iconList;
    private GroupList customIconList;

    /**
     * A {@link JTabbedPane} instance
     */
    private JTabbedPane tabbedPane;

    private DefaultGroupableListModel listModel;
    private DefaultGroupableListModel customListModel;

    /**
     * An {@link IconResource} instance
     */
    private IconResource iconResource;

    /**
     * A {@link CancelAction} instance
     */
    private Action cancelAction;

    /**
     * The {@link ListKeyListener} instance
     */
    private ListKeyListener listKeyListener;

    /**
     * The {@link ListMouseListener} instance
     */
    private ListMouseListener listMouseListener;

    /**
     * A {@link JComponent} instance
     */
    private JComponent panel;

    private CustomIconManager customIconButtons;

    /**
     * Built only when a client is present; it holds the custom list above the manager buttons.
     */
    private JComponent completePanel;

    private JScrollPane scrollPaneIcons;
    private JScrollPane scrollPaneCustomIcons;


    /**
     * Takes the window icons from the client, so this constructor needs a non-null client.
     */
    public IconSelectDialog(final EVAClientInterface evaClient, final List<IconResource> iconResourceList) throws IOException {
        this.evaClient = evaClient;
        this.V2Icons = evaClient.getIconImages();
        this.iconResourceList = iconResourceList;
        this.customIconResourceList = CustomIconHelper.getCustomIconResourceList(evaClient);
        initComponents();
    }

    /**
     * Uses the window icons passed in by the caller instead of asking the client.
     */
    public IconSelectDialog(final EVAClientInterface evaClient, final List<Image> v2Icons, final List<IconResource> iconResourceList) throws IOException {
        this.evaClient = evaClient;
        this.V2Icons = v2Icons;
        this.iconResourceList = iconResourceList;
        this.customIconResourceList = CustomIconHelper.getCustomIconResourceList(evaClient);
        initComponents();
    }

    /**
     * Init components.
     */
    private void initComponents() {
        // Actions
        cancelAction = new CancelAction();
        // One instance of each listener is shared by both lists, so exit() can remove them by
        // reference.
        listKeyListener = new ListKeyListener();
        listMouseListener = new ListMouseListener();

        // JList for Icons
        listModel = new DefaultGroupableListModel();
        // setGroupAt targets size - 1, the element just added; for example, the third icon added
        // sits at index 2 and gets a heading such as "Aktion".
        for (final IconResource icon : iconResourceList) {
            listModel.addElement(icon);
            listModel.setGroupAt(icon.getGermanContext(), listModel.getSize() - 1);
        }
        iconList = new GroupList(listModel);
        // VERTICAL_WRAP fills each column top to bottom before starting the next.
        iconList.setLayoutOrientation(JList.VERTICAL_WRAP);
        iconList.setCellRenderer(new IconRenderer());
        iconList.setSelectionBackground(new Color(252, 236, 166));
        iconList.setGroupCellRenderer(new GroupCellRenderer());
        iconList.setPreferredColumnCount(20);

        // JList for customIcons
        customListModel = new DefaultGroupableListModel();
        // With no custom list, the custom model stays empty and its tab shows nothing.
        if (customIconResourceList != null) {
            for (final IconResource icon : customIconResourceList) {
                customListModel.addElement(icon);
                if (!customIconResourceList.isEmpty()) {
                    customListModel.setGroupAt(icon.getGermanContext(), customListModel.getSize() - 1);
                }
            }
        }
        customIconList = new GroupList(customListModel);
        customIconList.setLayoutOrientation(JList.VERTICAL_WRAP);
        customIconList.setCellRenderer(new IconRenderer());
        customIconList.setSelectionBackground(new Color(252, 236, 166));
        customIconList.setGroupCellRenderer(new GroupCellRenderer());
        customIconList.setPreferredColumnCount(20);
        customIconList.setOpaque(true);


        setLayout(new BorderLayout());

        tabbedPane = new JTabbedPane();


        // all custom issues are managed in this panel
        panel = new JPanel();

        scrollPaneCustomIcons = new JScrollPane(customIconList);
        // A Swing component has only one parent, so adding this scroll pane to completePanel below
        // moves it out of panel; panel keeps it only when there is no client.
        panel.add(scrollPaneCustomIcons);

        if (evaClient != null) {

            customIconButtons = new CustomIconManager(evaClient, this, getCursor());

            completePanel = new JPanel();
            completePanel.setLayout(new BorderLayout());

            completePanel.add(scrollPaneCustomIcons, BorderLayout.CENTER);
            completePanel.add(customIconButtons, BorderLayout.SOUTH);
        }

        scrollPaneIcons = new JScrollPane(iconList);

        // The bundled tab is index 0 and the custom tab is index 1; select() and changeTab()
        // depend on this order.
        tabbedPane.addTab("abasoft Icons", scrollPaneIcons);
        if (evaClient != null)
            tabbedPane.addTab("Eigene Icons", completePanel);

        add(tabbedPane, BorderLayout.CENTER);


        // UI
        rootPane.setBorder(EMPTY_BORDER_5);
        // WHEN_IN_FOCUSED_WINDOW lets ESC cancel the dialog whichever component has focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        setTitle("Bitte wählen Sie ein Icon aus");
        setMinimumSize(new Dimension(580, 400));
        // Being modal makes setVisible(true) in enableDialog block until the dialog is disposed.
        setModal(true);
        setIconImages(V2Icons);
        // Packs only after every component has been added, so the size fits the content but never
        // goes below the minimum.
        pack();
    }

    /**
     * Pops up this modal dialog and waits for the user to pick an icon.
     * <p>
     * Selecting an icon by mouse or ENTER returns that icon; cancelling with ESC
     * returns null. If the dialog is closed otherwise, the preselected icon is returned.
     *
     * @param parent       Component to be used for relative dialog positioning. Can be null. See
     *                     java.awt.Dialog.setLocationRelativeTo() for details
     * @param preselectedIcon The IconResource that should be preselected.
     * @return A IconResource instance representing the icon picked by the user,
     * or null in case of cancel.
     */
    public IconResource enableDialog(final Component parent, final IconResource preselectedIcon) {
        // Listeners are attached here and removed in exit(), so each show and close pair adds and
        // drops exactly one of each.
        setLocationRelativeTo(parent);
        iconList.addKeyListener(listKeyListener);
        iconList.addMouseListener(listMouseListener);
        customIconList.addKeyListener(listKeyListener);
        customIconList.addMouseListener(listMouseListener);


        // IconResource does not override equals, so the preselection only matches when the same
        // instance is in the list.
        if (preselectedIcon != null) {
            if (tabbedPane.getSelectedIndex() == 0) {
                iconList.setSelectedValue(preselectedIcon, true);
                // Setting the field up front means closing the window any other way returns the
                // preselected icon.
                iconResource = preselectedIcon;
            } else {
                customIconList.setSelectedValue(preselectedIcon, true);
                iconResource = preselectedIcon;
            }
        }

        // The dialog always opens on the bundled tab.
        tabbedPane.setSelectedIndex(0);

        // Blocks until the modal dialog is closed.
        setVisible(true);

        // Returns the selection, null after a cancel, or the preset value.
        return iconResource;
    }

    public void updateCustomIcon() throws IOException {
        // Empties the custom tab at once; the reload runs later on the event thread.
        customListModel.removeAllElements();
        customIconList.revalidate();
        customIconResourceList = new ArrayList<>();
        // invokeLater runs the reload after the current event finishes, on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            synchronized (customIconResourceList) {
                customIconResourceList = CustomIconHelper.getCustomIconResourceList(evaClient);
                for (final IconResource icon : customIconResourceList) {
                    customListModel.addElement(icon);
                    // Groups the reloaded icons the same way initComponents does.
                    customListModel.setGroupAt(icon.getGermanContext(), customListModel.getSize() - 1);
                }
                customIconList.revalidate();
                customIconList.repaint();
                scrollPaneCustomIcons.revalidate();
                scrollPaneCustomIcons.repaint();
                tabbedPane.repaint();
                panel.repaint();
            }
        });
    }

    /**
     * Disables the dialog, removing listeners and releasing resources.
     */
    private void exit() {
        // Removing the listeners keeps a later enableDialog call from adding duplicates; dispose()
        // ends the modal wait in enableDialog.
        iconList.removeMouseListener(listMouseListener);
        iconList.removeKeyListener(listKeyListener);
        customIconList.removeMouseListener(listMouseListener);
        customIconList.removeKeyListener(listKeyListener);
        dispose();
    }

    /*
     * Processes the (list) selection by the user. If the selection holds a
     * IconResource instance it will set the iconResource accordingly.
     */
    private void select() {
        Object selectedValue;
        // Reads from whichever list belongs to the visible tab.
        if (tabbedPane.getSelectedIndex() == 0) {
            selectedValue = iconList.getSelectedValue();
        } else {
            selectedValue = customIconList.getSelectedValue();
        }
        // instanceof is false for null, so having no selection also yields null.
        if (selectedValue instanceof IconResource) {
            iconResource = (IconResource) selectedValue;
        } else {
            iconResource = null;
        }
    }

    /*
     * ###########################################################################
     * ###########################################################################
     * ###########################################################################
     * ################### Inner classes
     * ###################################################
     * ###########################################################################
     * ###########################################################################
     * ###########################################################################
     */

    /**
     * This is the {@link AbstractAction} for canceling the dialog.
     */
    private class CancelAction extends AbstractAction {
        /**
         * (non-Javadoc)
         *
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Null tells the caller of enableDialog that the user cancelled.
            iconResource = null;
            exit();
        }
    }

    /**
     * This is the {@link MouseListener} for the IconDialog
     */
    private class ListMouseListener extends MouseAdapter {
        /**
         * (non-Javadoc)
         *
         * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
         * {@inheritDoc}
         */
        @Override
        public void mousePressed(final MouseEvent e) {
            // Only the left button counts, and any press has a click count of at least 1, so a
            // single click chooses.
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() > 0) {
                    select();
                    // A press that selects nothing leaves the dialog open, with iconResource
                    // cleared to null.
                    if (iconResource != null) {
                        exit();
                    }
                }
            }
        }
    }

    /**
     * This is the {@link KeyListener} for the icon lists.
     */
    private class ListKeyListener extends KeyAdapter {
        /*
         * (non-Javadoc)
         *
         * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
         */
        @Override
        public void keyPressed(final KeyEvent e) {
            // ENTER closes the dialog even with no selection, and enableDialog then returns null.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                select();
                exit();
            }
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                iconResource = null;
                exit();
            }
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                changeTab();

            }
        }

        /**
         * Switches between the two tabs
         */
        private void changeTab() {
            // Toggles between index 0 and index 1, then selects the first icon of the newly shown
            // tab.
            tabbedPane.setSelectedIndex(tabbedPane.getSelectedIndex() == 0 ? 1 : 0);
            //Select the first icon as soon as the Tab changes
            if (tabbedPane.getSelectedIndex() == 0) {
                iconList.setSelectedIndex(0);
            } else {
                customIconList.setSelectedIndex(0);
            }
        }
    }

    /**
     * This is the {@link IconRenderer}
     */
    private static class IconRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            // Passes an empty string instead of the value, so the cell shows only the icon and no
            // text.
            final JLabel label = (JLabel) super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
            // The cast holds because both models only ever receive IconResource elements.
            final IconResource iconResource = (IconResource) value;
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
         * A single border instance per renderer, reused for every selected cell.
         */
        private final Border selectedBorder = BorderFactory.createCompoundBorder(new PartialLineBorder(new Color(57, 105, 138), 2, 15), BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }
}
