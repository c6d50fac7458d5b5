package de.dalredor.EVAClient.dialogs;

import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAClient.helpers.Misc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Ein Dialog, um den Nutzer darauf hinzuweisen, daß die hochgeladenen Bilder
 * ihm gehören bzw. er das Copyright nicht verletzt.
 */
public class PrivacyPolicyDialog extends JDialog
{
    private final JLabel lbText = new JLabel();
    private final JPanel plButtons = new JPanel();
    private final JButton btOk = new JButton("Verstanden", Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
    private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
    /**
     * Stays false unless apply runs.
     */
    private boolean result;

    public PrivacyPolicyDialog(Window parent)
    {
        super(parent, "Datenschutzwarnung", DEFAULT_MODALITY_TYPE);
        setIconImage(Icons.getSmallImageIcon("status", "dialog-warning").getImage());

        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        initComponents();

        setLocationRelativeTo(parent);
        // Blocks here until the dialog is disposed, because the dialog is modal.
        setVisible(true);
    }

    private void initComponents()
    {
        lbText.setText("<html> Bitte beachten Sie, dass das Hochladen von Bildern, die urheberrechtlich geschütztes Material enthalten, <br>ohne die ausdrückliche Erlaubnis des Urheberrechtsinhabers gegen das Gesetz verstößt. <br>Durch das Hochladen von Bildern auf dieser Plattform bestätigen Sie, dass Sie entweder der rechtmäßige <br>Urheberrechtsinhaber sind oder über die entsprechende Genehmigung des Inhabers verfügen, um die Bilder <br>zu verwenden. </html");

        // Gives the buttons at least the height of a default text field; the width of 0 sets no
        // minimum width.
        Dimension minButtonDimension = new Dimension(0, new JTextField().getPreferredSize().height);
        btOk.setMinimumSize(minButtonDimension);
        btCancel.setMinimumSize(minButtonDimension);

        plButtons.setLayout(new GridBagLayout());
        plButtons.add(btOk, Misc.createGBC(1, 0, 1, new Insets(0, 0, 0, 5)));
        plButtons.add(btCancel);

        setLayout(new GridBagLayout());
        // The button panel goes in row 1 at the trailing edge, below the text in row 0.
        GridBagConstraints gbc = createGBC(1, new Insets(0, 0, 8, 8));
        gbc.anchor = GridBagConstraints.LINE_END;
        add(lbText, createGBC(0, new Insets(8, 8, 22, 8)));
        add(plButtons, gbc);
        // Must run before unifyComponentSize, which reads the current getWidth and getHeight;
        // before layout these are 0.
        pack();

        // The array order is the order the arrow keys move focus in.
        JComponent[] components = {btOk, btCancel};
        unifyComponentSize(btOk, btCancel);
        addArrowKeyListener(components);
        setMoveDefaultButton(this, btOk, components);
        addEscapeKeyListener(this, false);

        // Plain V and C with no modifier confirm or cancel whenever the dialog has focus, separate
        // from the Alt mnemonics set below.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "understand");
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), "cancel");
        rootPane.getActionMap().put("understand", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                apply();
            }
        });
        rootPane.getActionMap().put("cancel", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        btOk.addActionListener(e -> apply());
        btCancel.addActionListener(e -> dispose());

        btOk.setMnemonic('v');
        btCancel.setMnemonic('a');

        // Comes after setMoveDefaultButton's focus request for btOk, so the later request is for
        // the cancel button.
        btCancel.requestFocusInWindow();
    }

    /**
     * Sets only row and insets; every other field keeps its GridBagConstraints default.
     */
    private GridBagConstraints createGBC(int gridy, Insets insets)
    {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = gridy;
        gbc.insets = insets;
        return gbc;
    }

    /**
     * Bestätigt den Dialog und schließt ihn.
     */
    private void apply()
    {
        result = true;
        dispose();
    }

    public boolean getResult()
    {
        return result;
    }


    /**
     * Setzt alle übergebenen JComponents Breite und Höhe auf das jeweilige Maximum.
     *
     * @param components Die zu nivellierenden Komponenten
     */
    public static void unifyComponentSize(JComponent ... components)
    {
        // A component that has not been laid out contributes 0 to each maximum; if none has been
        // laid out, all end up 0x0.
        int width = 0;
        int height = 0;
        for (JComponent component : components)
        {
            width = Math.max(width, component.getWidth());
            height = Math.max(height, component.getHeight());
        }
        Dimension maxDimension = new Dimension(width, height);
        // Buttons of 90x25 and 110x23 would both become 110x25.
        for (JComponent component : components) setComponentSize(component, maxDimension);
    }

    /**
     * Setzt (minimum|preferred|maximum)Size und size.
     *
     * @param component Die zu behandelnde JComponent
     * @param dimension Die einzusetzende zweidimensionale Dimension
     */
    public static void setComponentSize(JComponent component, Dimension dimension)
    {
        // Setting minimum, preferred and maximum gives every layout manager the same size to use,
        // and setSize applies it at once.
        component.setMinimumSize(dimension);
        component.setPreferredSize(dimension);
        component.setMaximumSize(dimension);
        component.setSize(dimension);
    }

    /**
     * Teilt dem Swing-Element mit, dass mit der Cursor-Left- bzw. Cursor-Right-Taste
     * zum vorherigen bzw. nächsten enthaltenen Element gesprungen werden soll. Achtung:
     * Diese Methode sollte vorrangig bekannten typischen Dialog-Elementen zugeordnet werden.
     *
     * @param components JComponents in der Reihenfolge ihrer Tabulator-Sprungreihenfolge
     */
    public static void addArrowKeyListener(JComponent ... components)
    {
        // Copied into a list so indexOf can find the source component's position.
        ArrayList<JComponent> componentsList = new ArrayList<>(Arrays.asList(components));
        KeyListener arrowKeyListener = new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                Object source = e.getSource();
                // Editable text fields, text areas and combo boxes keep the arrow keys for their
                // own caret or editing.
                if ((source instanceof JTextField && ((JTextField) source).isEditable())
                        || (source instanceof JTextArea && ((JTextArea) source).isEditable())
                        || (source instanceof JComboBox && ((JComboBox) source).isEditable()))
                {
                    return;
                }

                if (e.getKeyCode() == KeyEvent.VK_LEFT)
                {
                    // The source is one of the listed components, since the listener is only added
                    // to them.
                    int componentIndex = componentsList.indexOf(source);
                    for (int i = 0; i < componentsList.size(); i++)
                    {
                        // Steps backwards with wraparound; adding the size keeps the index
                        // non-negative. With 2 components and the source at 0, i = 0 gives (2 + 0
                        // - 0 - 1) % 2 = 1. Disabled or unfocusable components are skipped, and
                        // the last candidate tried is the source itself.
                        Component listComponent = componentsList.get((componentsList.size() + componentIndex - i - 1) % componentsList.size());
                        if (!listComponent.isEnabled() || !listComponent.isFocusable()) continue;
                        listComponent.requestFocusInWindow();
                        break;
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
                {
                    int componentIndex = componentsList.indexOf(source);
                    for (int i = 0; i < componentsList.size(); i++)
                    {
                        // Steps forward with wraparound: with 2 components and the source at 1, i
                        // = 0 gives (1 + 0 + 1) % 2 = 0.
                        Component listComponent = componentsList.get((componentIndex + i + 1) % componentsList.size());
                        if (!listComponent.isEnabled() || !listComponent.isFocusable()) continue;
                        listComponent.requestFocusInWindow();
                        break;
                    }
                }
            }
        };
        componentsList.stream().forEach((component) -> component.addKeyListener(arrowKeyListener));
    }

    /**
     * Damit Enter auch den Default-Button aktivieren kann, egal welches Element der Nutzer zuletzt angefaßt hat,
     * ist dies Teil der Geschichte.
     *
     * @param window Das Fenster, das z.B.: die Buttons enthält
     * @param okButton Der Default-Button
     * @param components Die Komponenten, die Focusänderungen signalisieren sollen
     */
    public static void setMoveDefaultButton(final Window window, final JButton okButton, final JComponent ... components)
    {
        // Only JFrame and JDialog are accepted, because the root pane is read through their
        // getRootPane; any other window throws.
        if (!(window instanceof JFrame) && !(window instanceof JDialog))
        {
            throw new IllegalArgumentException("Argument 'window' muss vom Typ JFrame oder JDialog sein!");
        }
        final JRootPane rootPane = (window instanceof JFrame) ? ((JFrame) window).getRootPane()
                : ((JDialog) window).getRootPane();

        FocusListener defaultButtonMover = new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                // The cast holds because this listener is only added to JButton instances below.
                rootPane.setDefaultButton((JButton) e.getSource());
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // When focus moves to another button, that button's focusGained makes it the
                // default; when focus goes anywhere else, okButton becomes the default again, so
                // Enter there triggers okButton.
                if (!(e.getOppositeComponent() instanceof JButton)) rootPane.setDefaultButton(okButton);
            }
        };

        // The set removes duplicates, so an okButton also passed in components gets the listener
        // only once.
        HashSet<JComponent> componentSet = new HashSet<>(Arrays.asList(components));
        if (okButton != null) componentSet.add(okButton);
        for (JComponent component : componentSet)
        {
            if (component instanceof JButton)
            {
                component.addFocusListener(defaultButtonMover);
            }
        }
        // A null okButton is allowed; then no default button is set and no focus is requested.
        if (okButton != null)
        {
            rootPane.setDefaultButton(okButton);
            okButton.requestFocusInWindow();
        }
    }

    /**
     * Fängt das Drücken der Escape-Taste ab und reagiert entweder mit dem Schließen des Fensters
     * oder nur mit dem Verbergen desselben.
     *
     * @param window Das Fenster, dessen Schließen oder Verbergen mit Escape ermöglicht werden soll
     * @param hideWindow true, wenn anstelle des Schließens nur das Ausblenden des Fensters erfolgen soll
     */
    public static void addEscapeKeyListener(final Window window, final boolean hideWindow)
    {
        // A window that is neither JFrame nor JDialog is silently ignored here, unlike in
        // setMoveDefaultButton, which throws.
        JRootPane rootPane = (window instanceof JFrame)
                ? ((JFrame) window).getRootPane()
                : ((window instanceof JDialog)
                ? ((JDialog) window).getRootPane()
                : null);
        if (rootPane == null) return;

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeWindow");
        rootPane.getActionMap().put("closeWindow", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hiding keeps the window reusable, while dispose releases it.
                if (hideWindow) window.setVisible(false);
                else window.dispose();
            }
        });
    }
}
