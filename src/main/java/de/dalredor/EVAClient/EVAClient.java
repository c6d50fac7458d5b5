/*
 * Runs a main window that keeps started plugins on a stack and answers the client interface the
 * plugins call back into. The constructor reads the settings, routes severe log records to the
 * status bar, takes the client lock, registers with the server connector under a per-instance name
 * and builds the fixed menus. Plugins are then started from the menu, from the second command-line
 * argument or by other plugins. Each started GUI plugin is pushed onto activePlugins, and only the
 * top one supplies the panel, extra menus, bottom bar and title; closing pops it and shows the
 * next one. Server messages come in through the direct-listener methods and are passed on the
 * Swing thread to every registered listener.
 */
package de.dalredor.EVAClient;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.configuration.ByReference;
import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAClient.configuration.ConfigurableObjectException;
import de.dalredor.EVAClient.configuration.SingletonConfigurableObject;
import de.dalredor.EVAClient.dialogs.InputDialog;
import de.dalredor.EVAClient.dialogs.OkDialog;
import de.dalredor.EVAClient.dialogs.PatientSearchDialog;
import de.dalredor.EVAClient.helpers.ConfigurableObjectTabbedEditor;
import de.dalredor.EVAClient.helpers.EVAClientHelper;
import de.dalredor.EVAClient.helpers.EVAClientLockHelper;
import de.dalredor.EVAClient.helpers.Icons;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.EVAJavaCouplingInterface.exceptions.PatientNotExistentException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Start des EVA-Client: das Hauptfenster, das die Plugins ausführt und ihre Aufrufe beantwortet.
 *
 * Aufruf: EVAClient &lt;EVA-Server&gt; [Plugin-Startzeile, z. B. "WartezimmerListe VIEW"]
 */
public class EVAClient extends JFrame implements EVAClientInterface, EVADirectListener {

  /**
   * Shared with plugins and helpers through getLogger; the handler added in the constructor turns
   * its SEVERE records into status bar text.
   */
  private final Logger logger = Logger.getLogger("EVAClient");
  private final EVAConnector connector;
  /**
   * Hex form of one random int, for example -1 gives "ffffffff"; it makes listenerName differ
   * between client instances that use the same EIO.
   */
  private final String evaRandomID = Integer.toHexString(new Random().nextInt());
  private final String listenerName;

  /**
   * Holds the client's own settings; each ByReference below keeps the default given here until
   * readConfig in the constructor fills it from the stored configuration.
   */
  private final SingletonConfigurableObject settings = new SingletonConfigurableObject("EVAClient");
  private final ByReference<String> uci = new ByReference<>("EVA");
  private final ByReference<String> tmUci = new ByReference<>("TM");
  private final ByReference<String> tvUci = new ByReference<>("TV");
  private final ByReference<Integer> eio = new ByReference<>(1);
  private final ByReference<String> dokumentationsKuerzel = new ByReference<>("ADM");
  private final ByReference<Integer> schriftgroesse = new ByReference<>(100);

  /**
   * Copy-on-write, so the forEach in the server callbacks can run while plugins register or
   * unregister.
   */
  private final List<EVADirectListener> directListeners = new CopyOnWriteArrayList<>();
  /**
   * Stack of started GUI plugins; the head (peek) is the active plugin whose panel, menus and
   * title are shown.
   */
  private final Deque<EVAClientGUIPlugin> activePlugins = new ArrayDeque<>();
  private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
  private final ExecutorService swExecutorService = Executors.newCachedThreadPool();

  private final JPanel mainPanel = new JPanel(new BorderLayout());
  private final JPanel pluginPanel = new JPanel(new BorderLayout());
  private final JPanel bottomPanel = new JPanel(new BorderLayout());
  private final JTextArea terminal = new JTextArea(6, 80);
  private final JLabel statusbar = new JLabel(" ");
  private final JMenuBar menuBar = new JMenuBar();
  /**
   * Number of menus owned by the client itself, which is two after the constructor;
   * showActivePlugin removes every menu at or beyond this index before adding the plugin's menus.
   */
  private final int clientMenuCount;

  /**
   * Zero means no patient is selected; setTitle adds the patient part only when this is above
   * zero.
   */
  private long patientID = 0;
  private String patientName = "";
  private EVAPatient patient;

  public EVAClient(String server) throws Exception {
    // Each call binds one stored key to one ByReference field with its default; for integers it
    // also sets a range, EIO 1 to 9999 and font size 50 to 300 percent.
    settings.addSetting("UCI", "UCI", uci, "EVA").setMnemonicKeyCode(KeyEvent.VK_U);
    settings.addSetting("TmUCI", "TM-UCI", tmUci, "TM");
    settings.addSetting("TvUCI", "TV-UCI", tvUci, "TV");
    settings.addSetting("EIO", "EIO", eio, 1, 1, 9999).setMnemonicKeyCode(KeyEvent.VK_E);
    settings.addSetting("Dokumentationskuerzel", "Dokumentationskürzel", dokumentationsKuerzel, "ADM").setMnemonicKeyCode(KeyEvent.VK_D);
    settings.addSetting("Schriftgroesse", "Schriftgröße in Prozent", schriftgroesse, 100, 50, 300);
    // Must come after all addSetting calls so the stored values replace the defaults; getEIO and
    // getFontSizeFactor, used later in this constructor, depend on it.
    settings.readConfig();

    // Fehler der Plugins und Hilfsklassen zeigt die Statusleiste
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord logRecord) {
        // Only SEVERE and above reach the status bar, set through invokeLater because records may
        // be logged from worker threads; a record with message "X" and a thrown message "Y" shows
        // "Fehler: X: Y".
        if (logRecord.getLevel().intValue() >= Level.SEVERE.intValue()) {
          String text = "Fehler: " + logRecord.getMessage() + (logRecord.getThrown() != null ? ": " + logRecord.getThrown().getMessage() : "");
          SwingUtilities.invokeLater(() -> setStatusbarText(text));
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    Icons.setLogger(logger);
    // Set before any menu icon below is requested.
    Icons.setFontSizeFactor(getFontSizeFactor());
    // Taken before the server connection is made; dispose releases it again.
    EVAClientLockHelper.generateEVAClientLock(logger);

    connector = new EVAConnector(server);
    // Built after readConfig, so it carries the configured EIO, for example "EVAClient-3-1a2b3c".
    // It is kept in a field so that dispose unregisters under the same name even if EIO is changed
    // later.
    listenerName = "EVAClient-" + getEIO() + "-" + evaRandomID;
    connector.registerListener(listenerName, this);

    JMenu clientMenu = new JMenu("EVA-Client");
    clientMenu.setMnemonic(KeyEvent.VK_V);
    JMenuItem patientSuchen = new JMenuItem("Patient suchen", Icons.getImageIcon("16", "actions", "edit-find-user"));
    patientSuchen.setMnemonic(KeyEvent.VK_P);
    patientSuchen.addActionListener(e -> searchPatient());
    clientMenu.add(patientSuchen);
    JMenuItem einstellungen = new JMenuItem("Einstellungen", Icons.getImageIcon("16", "actions", "configure"));
    einstellungen.setMnemonic(KeyEvent.VK_E);
    einstellungen.addActionListener(e -> editSettings());
    clientMenu.add(einstellungen);
    clientMenu.add(new JSeparator());
    JMenuItem beenden = new JMenuItem("Beenden", Icons.getImageIcon("16", "actions", "application-exit"));
    beenden.setMnemonic(KeyEvent.VK_B);
    beenden.addActionListener(e -> exit());
    clientMenu.add(beenden);
    menuBar.add(clientMenu);

    JMenu pluginMenu = new JMenu("Plugins");
    pluginMenu.setMnemonic(KeyEvent.VK_L);
    for (String pluginID : EVAClientPluginLocator.getAllPluginIDs(logger)) {
      JMenuItem item = new JMenuItem(pluginID);
      item.addActionListener(e -> {
        // InputDialog comes from getInstance and may still hold the previous entry, so the field
        // is cleared first.
        InputDialog.getInstance(this).getInputField().setText("");
        String parameters = InputDialog.getInstance(this).showDialog(this, null, 2, pluginID, "Plugin starten", "Startparameter:");
        // Null means the dialog was cancelled; otherwise trim drops the trailing space when no
        // parameters were entered, so "Foo " becomes "Foo".
        if (parameters != null) {
          startPlugin((pluginID + " " + parameters).trim(), false);
        }
      });
      pluginMenu.add(item);
    }
    menuBar.add(pluginMenu);
    // Taken after both client menus have been added, so it is 2.
    clientMenuCount = menuBar.getMenuCount();
    setJMenuBar(menuBar);

    terminal.setEditable(false);
    terminal.setFont(getPlainMonospacedFont());
    // Three stacked rows: the plugin's bottom bar, the terminal and the status bar.
    JPanel southPanel = new JPanel(new MigLayout("insets 0, fill", "[grow]", "[][][]"));
    southPanel.add(bottomPanel, "growx, wrap");
    southPanel.add(new JScrollPane(terminal), "growx, wrap");
    southPanel.add(statusbar, "growx");
    mainPanel.add(pluginPanel, BorderLayout.CENTER);
    mainPanel.add(southPanel, BorderLayout.SOUTH);
    setContentPane(mainPanel);

    setIconImages(getIconImages());
    // The window button does not close the frame directly; the listener below calls exit, so the
    // cleanup in dispose runs before the JVM stops.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }
    });
    setTitle();
    setSize(Toolkit.getDefaultToolkit().getScreenSize());
  }

  public static void main(String[] args) {
    // args[0] is the server; an optional args[1] is a whole plugin start line such as
    // "WartezimmerListe VIEW", passed as a single argument.
    if (args.length < 1) {
      System.err.println("Aufruf: EVAClient <EVA-Server> [Plugin-Startzeile]");
      System.exit(1);
    }
    Locale.setDefault(Locale.GERMANY);
    // The frame is built and shown on the Swing thread, and the first plugin is started there too.
    SwingUtilities.invokeLater(() -> {
      try {
        EVAClient client = new EVAClient(args[0]);
        client.setVisible(true);
        if (args.length > 1) {
          client.startPlugin(args[1], false);
        }
      } catch (Exception e) {
        // Any constructor failure ends the process with status 1.
        Logger.getLogger("EVAClient").log(Level.SEVERE, "Der EVA-Client kann nicht gestartet werden", e);
        System.exit(1);
      }
    });
  }

  /** Schließt alle Plugins, meldet den Client am Server ab und gibt die Sperre frei. */
  @Override
  public void dispose() {
    // Plugins are closed first, while the connector is still registered, so their close, cleanup
    // and save run before the client signs off.
    closeAllActivePlugins();
    connector.unregisterListener(listenerName);
    EVAClientLockHelper.releaseEVAClientLock(logger);
    super.dispose();
  }

  private void exit() {
    // dispose is called explicitly because System.exit alone does not run it.
    dispose();
    System.exit(0);
  }

  private void searchPatient() {
    EVAPatient selected = new PatientSearchDialog(this, getUCI()).showDialog(this, patient, "");
    // Compares references, so only an object different from the current patient changes the
    // selection; null means the search was cancelled.
    if (selected != null && selected != patient) {
      setPatientID(selected.getPatientID());
    }
  }

  private void editSettings() {
    // Keyed by identifier, and getAllSettings lists the client settings first, so a plugin object
    // with the same identifier would replace them in this map.
    HashMap<String, ConfigurableObject> objects = new HashMap<>();
    for (ConfigurableObject object : getAllSettings()) {
      objects.put(object.getIdentifier(), object);
    }
    try {
      new ConfigurableObjectTabbedEditor(this, logger, objects, settings.getIdentifier(), getFontSizeFactor()).open();
    } catch (ConfigurableObjectException e) {
      // Logged at WARNING only, which the status bar handler does not show.
      logger.log(Level.WARNING, "Fehler beim Öffnen der Einstellungen", e);
    }
  }

  private void showError(String subTitle, String message) {
    OkDialog.getInstance(this).showDialog(this, null, 2, "EVA-Client", subTitle, message);
  }

  private void appendToTerminal(String text) {
    terminal.append(text + "\n");
    // Moving the caret to the end makes the scroll pane follow the newest line.
    terminal.setCaretPosition(terminal.getDocument().getLength());
  }

  /** Zeigt Panel, Menü, untere Leiste und Titel des aktiven Plugins, sonst das leere Hauptfenster. */
  private void showActivePlugin() {
    // peek gives null on an empty stack, which leaves only the client menus and an empty panel.
    EVAClientGUIPlugin plugin = activePlugins.peek();
    pluginPanel.removeAll();
    bottomPanel.removeAll();
    // Removes the previous plugin's menus; after each remove the next menu moves down to index
    // clientMenuCount.
    while (menuBar.getMenuCount() > clientMenuCount) {
      menuBar.remove(clientMenuCount);
    }
    // A dialog plugin shows its own window, so nothing of it is embedded here.
    if (plugin != null && !plugin.isDialog()) {
      JPanel panel = plugin.getPanel();
      if (panel != null) {
        pluginPanel.add(panel, BorderLayout.CENTER);
      }
      JMenu[] menus = plugin.getMenu();
      if (menus != null) {
        for (JMenu menu : menus) {
          menuBar.add(menu);
        }
      }
      JPanel pluginBottomPanel = plugin.getBottomPanel();
      if (pluginBottomPanel != null) {
        bottomPanel.add(pluginBottomPanel, BorderLayout.CENTER);
      }
    }
    setTitle();
    // revalidate and repaint are needed after removeAll and add, or the old components stay on
    // screen.
    mainPanel.revalidate();
    mainPanel.repaint();
    menuBar.revalidate();
    menuBar.repaint();
  }

  @Override
  public void startPlugin(String pluginName, boolean patientRelevant) {
    // Splits at the first space only: "WartezimmerListe VIEW" gives the ID "WartezimmerListe" and
    // the parameters "VIEW", "A B C" gives "A" and "B C", and a line without a space gives empty
    // parameters.
    String[] idAndParameters = pluginName.trim().split(" ", 2);
    EVAClientPlugin plugin = EVAClientPluginLocator.locateID(logger, idAndParameters[0]);
    if (plugin == null) {
      showError("Plugin starten", "Das Plugin \"" + idAndParameters[0] + "\" ist nicht vorhanden.");
      return;
    }
    startPlugin(plugin, idAndParameters.length > 1 ? idAndParameters[1] : "", patientRelevant);
  }

  @Override
  public void startPlugin(EVAClientPlugin plugin, String parameters, boolean patientRelevant) {
    // Non-GUI plugins are rejected with a dialog and never reach the stack.
    if (!(plugin instanceof EVAClientGUIPlugin guiPlugin)) {
      showError("Plugin starten", "\"" + plugin.getID() + "\" ist kein GUI-Plugin.");
      return;
    }
    // If init or createGUI throws, the plugin is not pushed, so the stack holds only plugins whose
    // GUI was built.
    try {
      guiPlugin.init(this, connector, logger, parameters);
      guiPlugin.createGUI();
    } catch (Exception e) {
      logger.log(Level.WARNING, "Fehler beim Starten des Plugins " + plugin.getID(), e);
      showError("Plugin starten", "Fehler beim Starten von " + plugin.getPluginName() + ": " + e.getMessage());
      return;
    }
    // Pushed before it is shown, so showActivePlugin and setTitle see it as the active plugin.
    activePlugins.push(guiPlugin);
    // A plugin that implements the listener interface gets server messages for as long as it is on
    // the stack.
    if (guiPlugin instanceof EVADirectListener listener) {
      registerEVADirectListener(listener);
    }
    if (guiPlugin.isDialog()) {
      JDialog dialog = guiPlugin.getDialog();
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
    } else {
      showActivePlugin();
    }
    // Runs only after the dialog has been made visible or the panel embedded.
    guiPlugin.postShow();
  }

  @Override
  public void closeActivePlugin() {
    // Removes the head; on an empty stack poll gives null and the call does nothing.
    EVAClientGUIPlugin plugin = activePlugins.poll();
    if (plugin == null) {
      return;
    }
    // Unregistered first, so no server message reaches a plugin while it is being closed.
    if (plugin instanceof EVADirectListener listener) {
      unregisterEVADirectListener(listener);
    }
    plugin.close(true);
    plugin.cleanup();
    plugin.save();
    // Shows the plugin that is now on top, or the empty window if none is left.
    showActivePlugin();
  }

  @Override
  public void closeAllActivePlugins() {
    // Each call pops one plugin, so the loop ends with an empty stack.
    while (!activePlugins.isEmpty()) {
      closeActivePlugin();
    }
  }

  @Override
  public void closeActivePlugin(String pluginID) {
    // Pops from the top until no plugin with this ID remains, so plugins started after it are
    // closed too. With the stack C, B, A (C on top), closing B closes C and then B and keeps A; an
    // ID not on the stack closes nothing.
    while (activePlugins.stream().anyMatch(plugin -> plugin.getID().equals(pluginID))) {
      closeActivePlugin();
    }
  }

  @Override
  public List<ConfigurableObject> getAllSettings() {
    // Client settings first, then each configurable plugin from the top of the stack down,
    // skipping objects already in the list.
    List<ConfigurableObject> allSettings = new ArrayList<>();
    allSettings.add(settings);
    for (EVAClientGUIPlugin plugin : activePlugins) {
      if (plugin instanceof ConfigurableObject object && !allSettings.contains(object)) {
        allSettings.add(object);
      }
    }
    return allSettings;
  }

  @Override
  public ConfigurableObject getSettings(String pluginID) {
    // The first match wins, so the client's settings take precedence over a plugin with the same
    // identifier; gives null if nothing matches.
    return getAllSettings().stream().filter(object -> object.getIdentifier().equals(pluginID)).findFirst().orElse(null);
  }

  // Nachrichten des Servers an alle angemeldeten Listener (im Swing-Thread)

  @Override
  public void registerEVADirectListener(EVADirectListener eVADirectListener) {
    directListeners.add(eVADirectListener);
  }

  @Override
  public void unregisterEVADirectListener(EVADirectListener eVADirectListener) {
    directListeners.remove(eVADirectListener);
  }

  @Override
  public void showMessage(String message) {
    // The list is read only when the Swing task runs, so a listener registered between this call
    // and that moment still gets the message.
    SwingUtilities.invokeLater(() -> directListeners.forEach(listener -> listener.showMessage(message)));
  }

  @Override
  public void informAboutShutdown() {
    SwingUtilities.invokeLater(() -> directListeners.forEach(EVADirectListener::informAboutShutdown));
  }

  @Override
  public void sendCommand(String command) {
    SwingUtilities.invokeLater(() -> directListeners.forEach(listener -> listener.sendCommand(command)));
  }

  // Patient

  @Override
  public void switchToPatient(String patientName, boolean recalc, long patientID) throws RemoteException, MumpsExecuteException {
    // The patientName argument is not used; setPatientID reads the name from the server again.
    setPatientID(patientID);
    // recalc only moves the focus to the terminal area.
    if (recalc) {
      showTerminal();
    }
  }

  @Override
  public void setPatientID(long patientID) {
    // The ID is stored first, so getPatientID returns the new value even if reading the patient
    // fails.
    setPatientIDWithoutGuiUpdate(patientID);
    try {
      patient = connector.getEVAPatient(getUCI(), patientID);
      patientName = patient.getNachname() + ", " + patient.getVorname();
    } catch (PatientNotExistentException | RemoteException | MumpsExecuteException e) {
      logger.log(Level.WARNING, "Patient " + patientID + " kann nicht gelesen werden", e);
      patient = null;
      patientName = String.valueOf(patientID);
    }
    setStatusbarText("Patient: " + patientName + " (" + patientID + ")");
    setTitle();
  }

  @Override
  public void setPatientIDWithoutGuiUpdate(long patientID) {
    // Only the ID changes; patient, name, status bar and title keep their old values until
    // setPatientID or setPatientName is called.
    this.patientID = patientID;
  }

  @Override
  public long getPatientID() {
    return patientID;
  }

  @Override
  public String getPatientName() {
    return patientName;
  }

  @Override
  public void setPatientName(String patientName) {
    this.patientName = patientName;
  }

  // Terminal: zeigt, was an das EVA-Terminal gesendet würde

  @Override
  public void executeInTerminal(String command, boolean patientrel, String... params) throws RemoteException, MumpsExecuteException {
    appendToTerminal("> " + command);
    // Each parameter gets its own line with the same prefix.
    for (String param : params) {
      appendToTerminal("> " + param);
    }
  }

  @Override
  public void writeToTerminal(String command) throws IOException {
    appendToTerminal(command);
  }

  @Override
  public void sendEVATerminalCode(String what) {
    appendToTerminal("> " + what);
  }

  @Override
  public boolean isTerminalAvailable() {
    return true;
  }

  @Override
  public void showTerminal() {
    terminal.requestFocusInWindow();
  }

  // Titel, Statusleiste, Darstellung

  @Override
  public String getTitleString(boolean evaVersionsString, String patName) {
    String title = "EVA-Client" + (evaVersionsString ? " " + getVersion() : "");
    // For example (true, "Meier") gives "EVA-Client 1.0 - Meier"; a null or empty name leaves out
    // the dash part.
    return patName == null || patName.isEmpty() ? title : title + " - " + patName;
  }

  @Override
  public void setTitle() {
    EVAClientGUIPlugin plugin = activePlugins.peek();
    // The active plugin's title, if it has one, replaces the default; with no plugin and patient
    // 12 named "Meier, Anna" the title is "EVA-Client 1.0 [Patient: Meier, Anna]".
    String title = plugin != null && plugin.getTitle() != null ? plugin.getTitle() : getTitleString(true, null);
    setTitle(patientID > 0 ? title + " [Patient: " + patientName + "]" : title);
  }

  @Override
  public void setStatusbarText(String statusbarText) {
    statusbar.setText(statusbarText);
  }

  @Override
  public List<Image> getIconImages() {
    return List.of(Icons.getImageIcon("32", "apps", "evaclient").getImage());
  }

  @Override
  public float getFontSizeFactor() {
    // Converts percent to a factor: 125 gives 1.25.
    return schriftgroesse.value / 100f;
  }

  @Override
  public Font getPlainMonospacedFont() {
    // Base size of 12 points, scaled and rounded: 125 percent gives 15, 50 percent gives 6.
    return new Font(Font.MONOSPACED, Font.PLAIN, Math.round(12 * getFontSizeFactor()));
  }

  @Override
  public Font getBoldMonospacedFont() {
    return getPlainMonospacedFont().deriveFont(Font.BOLD);
  }

  @Override
  public Color getAbasoftRot() {
    return new Color(175, 20, 30);
  }

  @Override
  public void showPDF(File pdfFile, String caption) {
    EVAClientHelper.showPDFFile(pdfFile, caption, logger);
  }

  @Override
  public J2Printer14 getJ2Printer14() {
    // Creates a new printer object on every call.
    return new J2Printer14();
  }

  // Einstellungen und Verbindung

  @Override
  public JFrame getMainFrame() {
    return this;
  }

  @Override
  public JPanel getMainPanel() {
    return mainPanel;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public EVAConnector getEVAConnector() {
    return connector;
  }

  @Override
  public int getEIO() {
    return eio.value;
  }

  @Override
  public String getUCI() {
    return uci.value;
  }

  @Override
  public String getTmUCI() {
    return tmUci.value;
  }

  @Override
  public String getTvUCI() {
    return tvUci.value;
  }

  @Override
  public String getDokumentationsKuerzel() {
    return dokumentationsKuerzel.value;
  }

  @Override
  public String getEvaRandomID() {
    return evaRandomID;
  }

  @Override
  public ScheduledExecutorService getScheduledExecutorService() {
    return scheduledExecutorService;
  }

  @Override
  public ExecutorService getSwExecutorService() {
    return swExecutorService;
  }

  @Override
  public String getPathToEvaextEio() {
    // Resolved against the working directory, so EIO 3 gives the absolute path of evaext/3 there.
    return new File("evaext", String.valueOf(getEIO())).getAbsolutePath();
  }

  @Override
  public String getVersion() {
    return "1.0";
  }

  // Teile des vollständigen Clients, die hier niemand aufruft

  @Override
  public String getZerfUCI() {
    return getUCI();
  }

  @Override
  public void showWorking() {
  }

  @Override
  public void showLogo() {
  }

  @Override
  public void showLogo(JPanel connectorPanel) {
  }

  @Override
  public void showPlugin() {
  }

  @Override
  public void informBySlider(String text, Icon image, int aufwahren, MouseAdapter listener) {
    setStatusbarText(text);
  }

  @Override
  public void updateMessageStatus() {
  }

  @Override
  public void dial(String susDial, boolean rueckruf) {
  }

  @Override
  public String getDKZerf() {
    return getDokumentationsKuerzel();
  }

  @Override
  public boolean isDemoMode() {
    return false;
  }

  @Override
  public boolean isStartFromIde() {
    return false;
  }

  @Override
  public String getCopyright() {
    return "";
  }

  @Override
  public Object getTAPICallManager() {
    return null;
  }

  @Override
  public void setTimeTrackerStatus() {
  }

  @Override
  public void windowToFront(Component frame) {
    frame.requestFocus();
  }
}
