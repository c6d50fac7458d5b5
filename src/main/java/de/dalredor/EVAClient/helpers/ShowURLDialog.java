package de.dalredor.EVAClient.helpers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for displaying the content of a URL (e.g. HTML files).
 */
public class ShowURLDialog extends JDialog {
	private final String progName;
    private final Component parentComponent;
    private final transient Logger logger;
    private String title;
    private final URL url;

    /**
     * Constructor of class {@link ShowURLDialog}
     *
     * @param parent Parent component for positioning the dialog
     * @param logger Logger Object
     * @param title String to be shown in the dialog's title bar
     * @param u URL to show in this dialog
     * @param programname Name of the current program
     * @param iconImages The icons which are shown in top left of the dialog
     */
    public ShowURLDialog(Component parent, Logger logger, String title, URL u, String programname, List<Image> iconImages) {
        super();
        this.title = title;
        url = u;
        progName = programname;
        this.parentComponent = parent;
        this.logger = logger;
        initComponents(iconImages);
    }

    /**
     * Create components of dialog.
     *
     * @param iconImages The icons which are shown in top left of the dialog
     */
    private void initComponents(List<java.awt.Image> iconImages) {
        JButton okButton;
        JPanel buttonPanel;
        JEditorPane editorPane;
        JScrollPane scrollPane;

        if(title == null) {
            // The title falls back to the URL's file part, or to an empty string if there is no
            // URL.
            title = url != null ? url.getFile() : "";
        }

        AbstractAction exitAction = new AbstractAction() {
			@Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        };

        okButton = new JButton(" OK ", Icons.getSmallImageIcon("actions", "dialog-ok"));
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(exitAction);
        buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPanel.add(okButton, "align center");
        
		Font font = Font.decode("Monospaced");

        editorPane = new JEditorPane();
        editorPane.setFont(font.deriveFont(editorPane.getFont().getSize2D() + 3f));

        editorPane.setEditable(false);
        editorPane.setBackground(Color.WHITE);

        if(url != null) {
            try {
                editorPane.setPage(url);
            } catch (IOException e) {
                // If the page fails to load, only the message is logged and the pane stays empty.
                logger.log(Level.WARNING, e.getMessage());
            }
        } else {
            editorPane.setText("\nDie Datei ist nicht vorhanden!");
        }

        scrollPane = new JScrollPane(editorPane);
        // The preferred size scales with the font factor. The 640x480 minimum does not.
        int width = (int) (800 * Icons.getFontSizeFactor());
        int height = (int) (600 * Icons.getFontSizeFactor());
        scrollPane.setPreferredSize(new Dimension(width, height));
        setMinimumSize(new Dimension(640, 480));

        setTitle(progName + " - " + title);
        // The dialog is modal and made visible at the end of this method, so the constructor
        // blocks until the dialog is closed.
        setModal(true);
        if(iconImages != null) {
        	setIconImages(iconImages);
        }
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());

        setResizable(true);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.PAGE_END);

        getRootPane().setDefaultButton(okButton);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // ESC, the OK button and Enter through the default button all dispose the dialog.
        getRootPane().getActionMap().put("ESC", exitAction);

        // pack runs before positioning, so the final size is known when the dialog is centred on
        // the parent.
        pack();

        setLocationRelativeTo(parentComponent);
        // Focus is requested before setVisible because the modal setVisible call does not return
        // while the dialog is open.
        okButton.requestFocusInWindow();
        setVisible(true);
    }
}
