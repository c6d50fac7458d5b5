package de.dalredor.EVAClient;

/**
 * Hauptschnittstelle für WorkerPlugins des EVA-Clients.
 */
public interface EVAClientWorkerPlugin extends EVAClientPlugin {

  void runInBackground() throws Exception;

  /**
   * Gibt an, ob das Plugin nur genau einmal instanziiert werden kann.
   *
   * @return true falls das Plugin nur genau einmal instanziiert werden kann.
   */
  boolean runOnlyOneInstance();

  void interrupt();

  /**
   * Returns whether stopping completed within timeoutInMs milliseconds.
   */
  boolean waitUntilStopped(long timeoutInMs);
}
