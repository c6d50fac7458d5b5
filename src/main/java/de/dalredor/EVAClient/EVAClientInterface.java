package de.dalredor.EVAClient;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAClient.configuration.ConfigurableObject;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Schnittstelle der EVA-Client-Instanz
 */
public interface EVAClientInterface {

  /**
   * Liefert das Hauptfenster der Anwendung.
   *
   * @return Hauptfenster der Anwendung.
   */
  JFrame getMainFrame();

 
  /**
   * Setzt den Text der Statusleiste.
   * 
   * @param statusbarText Text der eingetragen werden soll.
   * 
   */
 void setStatusbarText(String statusbarText);

  /**
   * Liefert die EIO
   *
   * @return EIO
   */
  public int getEIO();

  /**
   * Liefert die UCI
   *
   * @return UCI
   */
  public String getUCI();

  /**
   * Liefert die TM-UCI.
   *
   * @return TM-UCI
   */
  public String getTmUCI();

  /**
   * Liefert die TV-UCI.
   *
   * @return TV-UCI
   */
  public String getTvUCI();

  /**
   * Liefert die aktuelle ZERF-UCI
   *
   * @return ZERF-UCI.
   */
  public String getZerfUCI();

  /**
   * A long, matching the patientID parameter of switchToPatient(..), setPatientID(long) and
   * setPatientIDWithoutGuiUpdate(long).
   */
  public long getPatientID();

  /**
   * getTitleString(boolean, String) receives the patient name as an argument and does not read it
   * from here.
   */
  String getPatientName();

  /**
   * Sets the name alone. switchToPatient(..) takes name and ID in one call.
   */
  void setPatientName(String patientName);

  /**
   * Schließt das zuletzt gestartete Plugin
   */
  void closeActivePlugin();

  /**
   * Schließt alle Plugins
   */
  void closeAllActivePlugins();

  /**
   * Liefert einen Logger, welcher in die Logdatei des Clients schreibt.
   *
   * @return Logger, welcher in die Logdatei des Clients schreibt.
   */
  Logger getLogger();

  /**
   * liefert den EVAConnector für Coupling-Plugins.
   * 
   * @return den EVAConnector für Coupling-Plugins.
   */
  EVAConnector getEVAConnector();

  /**
   * wenn ein Prozess läuft, soll eine sanduhr angezeigt werden
   */
  void showWorking();

  /**
   * nach dem Ende des Prozesses soll wieder das logo angezeigt werden
   */
  void showLogo();

  /**
   * Overload of showLogo() that also receives a panel.
   */
  void showLogo(JPanel connectorPanel);

  /**
   * nach dem Ende des Prozesses soll wieder das Terminal angezeigt werden
   */
  void showTerminal();

  /**
   * Counterpart of showLogo() and showTerminal(), whose comments describe switching the display
   * back after a process ends.
   */
  void showPlugin();

  /**
   * Informiert den User
   *
   * @param text      Text, das informiert
   * @param image     Das passende Icon
   * @param aufwahren Anzeigedauer der Information.
   * @param listener  Ein MouseListener, der nach dem Klick ausgefuehrt wird
   */
  void informBySlider(String text, Icon image, int aufwahren, MouseAdapter listener);

  /**
   * Startet ein Plugin
   *
   * @param pluginName      Klassenname des Plugins
   * @param patientRelevant ist das Plugin patientenbezogen oder nicht.
   */
  void startPlugin(final String pluginName, boolean patientRelevant);

  /**
   * Startet ein Plugin
   *
   * @param plugin          das zu startende Plugin
   * @param pluginName      Klassenname des Plugins
   * @param patientRelevant ist das Plugin patientenbezogen oder nicht.
   */
  void startPlugin(final EVAClientPlugin plugin, String pluginName, boolean patientRelevant);


  /**
   * Schreibt einen String in das Terminal.
   *
   * @param command zu schreibender Befehl.
   *
   * @throws IOException wenn die Übertragung des Befehls fehlschlägt.
   */
  void writeToTerminal(String command) throws IOException;

  /**
   * Unlike writeToTerminal(String), this declares no checked exception, so transmission failures
   * cannot reach callers as IOException. The final modifier has no effect on an interface
   * parameter, here or in the startPlugin overloads.
   */
  void sendEVATerminalCode(final String what);

  /**
   * Aktualisiert den Nachrichtenstatus.
   *
   * @throws RemoteException  bei Problemen mit der Verbindung
   * @throws MumpsExecuteException bei Fehlern der MUMPS-Ausführung
   */
  public void updateMessageStatus() throws RemoteException, MumpsExecuteException;

  /**
   * Meldet einen EVADirectListener an.
   *
   * @param eVADirectListener zu meldender Listener.
   */
  void registerEVADirectListener(EVADirectListener eVADirectListener);


  /**
   * Meldet einen EVADirectListener ab.
   *
   * @param eVADirectListener abzumeldender Listener.
   */
  void unregisterEVADirectListener(EVADirectListener eVADirectListener);

  /**
   * Liefert alle Einstellungen für den EVA-Client inkl. der Einstellungen für nachträglich
   * hinzugefügte Plugins.
   *
   * @return alle Einstellungen für den EVA-Client.
   */
  List<ConfigurableObject> getAllSettings();

  /**
   * Declares no checked exception, unlike the terminal methods, so failures cannot reach callers
   * as RemoteException or MumpsExecuteException.
   */
  void dial(String susDial, boolean rueckruf);


  /**
   * Liefert die Random-ID des EVA-Clients.
   *
   * @return Random-ID
   */
  public String getEvaRandomID();

  /**
   * Liefert den Text für die Titelleiste.
   *
   * @param evaVersionsString soll der EVA-Versionsstring angezeigt werden?
   * @param patName           anzuzeigender Patientenname
   * @return den String fuer die Titelbar
   */
  String getTitleString(boolean evaVersionsString, String patName);


  /**
   * Liefert die Liste der Images für die Application-Icons.
   *
   * @return Liste der Application-Icons
   */
  public List<Image> getIconImages();

  /**
   * Setzt einen Standard-Titel des Hauptfensters
   */
  public void setTitle();

  /**
   * Wechselt zum angegebenen Patienten.
   *
   * @param patientName Name des Patienten
   * @param recalc      bestimmt den Recalc, wenn boolean true.
   * @param patientID   setzt die Patienten-ID
   *
   * @throws RemoteException  bei Problemen mit der Verbindung
   * @throws MumpsExecuteException bei Fehlern der MUMPS-Ausführung
   */
  public void switchToPatient(String patientName, boolean recalc, long patientID) throws RemoteException, MumpsExecuteException;

  /**
   * Führt einen Befehl im Terminal aus.
   *
   * @param command    auszuführender Befehl.
   * @param patientrel wenn <code>true</code> wird der Befehl in Abhängigkeit des Patienten
   *                   ausgeführt.
   * @param params     Parameter für den Befehl
   * @throws RemoteException bei Problemen mit der Verbindung.
   * @throws MumpsExecuteException bei Fehlern der MUMPS-Ausführung.
   */
  public void executeInTerminal(String command, boolean patientrel, String... params) throws RemoteException, MumpsExecuteException;

  /**
   * Liefert das Dokumentationskürzel des Benutzers.
   *
   * @return String mit dem Dokumentationskürzel
   */
  public String getDokumentationsKuerzel();
  /**
   * Liefert das DKZerf.
   * 
   * @return String mit dem DKZerf
   */
  public String getDKZerf();

  /**
   * Prüft ob ein EVA-Befehl im Terminal ausgeführt werden kann.
   * 
   * @return ermittelter Status
   */
  public boolean isTerminalAvailable();

  /**
   * Zeigt eine PDF-Datei an.
   *
   * @param pdfFile zu zeigende PDF-Datei.
   * @param caption Titel des Fensters oder <code>null</code> für einen default-Titel.
   */
  void showPDF(File pdfFile, String caption);


  /**
   * Exposes a type of the J2PrinterWorks library, so every implementer and caller compiles against
   * that library.
   */
  J2Printer14 getJ2Printer14();


  /**
   * Liefert den Faktor für die Schriftgröße.
   *
   * @return der Faktor wie die Schrift größer oder kleiner
   */
  public float getFontSizeFactor();

  /**
   * Separate from getSwExecutorService(), which is documented as the executor for GUI updates.
   * This one returns the scheduling variant.
   */
  ScheduledExecutorService getScheduledExecutorService();

  /**
   * Liefert den vom Client für das Updaten der Oberfläche verwendeten Executor.
   *
   * @return vom Client für das Updaten der Oberfläche verwendeter Executor.
   */
  public ExecutorService getSwExecutorService();

  /**
   * Liefert die monospaced-Schriftart für den EVA-Client.
   *
   * @return monospaced-Schriftart für den EVA-Client.
   */
  public Font getPlainMonospacedFont();

  /**
   * Liefert the bold version of the monospaced font.
   *
   * @return the bold version of the monospaced font.
   */
  Font getBoldMonospacedFont();

  /**
   * liefert das in EVA verwendete Rot.
   *
   * @return liefert das in EVA verwendete Rot.
   */
  Color getAbasoftRot();

  /**
   * Returns the path as a String, not as a File.
   */
  String getPathToEvaextEio();

  /**
   * Liefert <code>true</code> falls der Client im Demo-Modus ausgeführt wird.
   *
   * @return <code>true</code> falls der Client im Demo-Modus ausgeführt wird.
   */
  boolean isDemoMode();

  /**
   * Liefert <code>true</code> falls die Anwendung von der IDE aus gestartet wurde.
   *
   * @return <code>true</code> falls die Anwendung von der IDE aus gestartet wurde.
   */
  boolean isStartFromIde();

  /**
   * Liefert die Version des EVA-Client.
   *
   * @return Versions-Information
   */
  String getVersion();

  /**
   * Liefert die Copyright-Info der Application.
   *
   * @return Copyright-Info der Application.
   */
  String getCopyright();


  /**
   * Liefert den aktuellen TAPICallManager
   *
   * @return den aktuellen TAPICallManager
   */
  Object getTAPICallManager();



  /**
   * Liefert ein Panel, welches alle GUI-Elemente des Hauptfensters des Clients enthält.
   *
   * @return Panel, welches alle GUI-Elemente des Hauptfensters des Clients enthält.
   */
  JPanel getMainPanel();

  /**
   * Takes no argument, so the status to set comes from the implementation's own state.
   */
  void setTimeTrackerStatus();

  /**
   * Sets the value getPatientID() returns. switchToPatient(..) takes name and ID together, whereas
   * this setter takes only the ID.
   */
  void setPatientID(long patientID);

  /**
   * Counterpart of setPatientID(long) for callers that must change the ID without triggering a GUI
   * update.
   */
  void setPatientIDWithoutGuiUpdate(long patientID);

  /**
   * Bringt ein Fenster in den Fokus.
   * @param frame Fenster, welches in den Fokus gebracht werden muss
   */
  void windowToFront(Component frame);

  /**
   * Takes the string a plugin returns from EVAClientPlugin.getID(), as closeActivePlugin(String)
   * does.
   */
  ConfigurableObject getSettings(String pluginID);

  /**
   * Schließt alle aktiven Plugin-Instanzen mit der gegebenen ID.
   * @param pluginID ID des zu schließenden Plugins
   */
  public void closeActivePlugin(String pluginID);
}
