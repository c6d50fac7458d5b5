package de.dalredor.EVAClient;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

import java.util.logging.Logger;

/**
 * Schnittstelle für Plugins des EVA-Client.
 *
 * Ein Plugin wird wie folgt ausgeführt:
 *   Plugin-Klasse instantiieren und init(...) aufrufen
 */
public interface EVAClientPlugin {


  /**
   * Initialisiert das Plugin.
   *
   * @param evaClient  Schnittstelle des Hauptfensters
   * @param connector  EVA-Clients <code>EVAConnector</code>
   * @param logger     <code>Logger</code> für Logging des Clients.
   * @param pluginName Name des Plugins.
   *
   * @throws Exception im Fehlerfall
   */
  void init(EVAClientInterface evaClient, EVAConnector connector, Logger logger, String pluginName) throws Exception;

  /**
   * liefert die ID des Plugins, muss eindeutig sein.
   *
   * @return die ID des Plugins.
   */
  public String getID();

  /**
   * Liefert einen prägnanten Namen des Plugins zur kurzen Anzeige.
   *
   * @return prägnanten Namen des Plugins zur kurzen Anzeige
   */
  String getPluginName();

}
