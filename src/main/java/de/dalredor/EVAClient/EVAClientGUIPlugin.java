package de.dalredor.EVAClient;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Hauptschnittstelle für GUI-Plugins des EVA-Clients.
 * Plugin-Lauf:
 * init(..)
 * createGUI()
 * Dialog.show()
 * cleanup()
 * save()
 */
public interface EVAClientGUIPlugin extends EVAClientPlugin {

  /**
   * Verlässt das Plugin. Die Erfolgsmeldung wird zurückgegeben.
   *
   * @param force Bei <code>true</code> wird das Plugin sofort verlassen.
   *
   * @return liefert Ergebnis der Operation.
   */
  boolean close(boolean force);


  /**
   * Runs after the dialog has been shown and before save(), following the order listed on this
   * interface.
   */
  void cleanup();

  /**
   * Last step of the documented plugin run, after cleanup().
   */
  void save();

  /**
   * Queried after createGUI(), as that method's comment states, so the panel must exist by then.
   * Unlike getMenu() and getBottomPanel(), a null return is not documented as allowed.
   */
  JPanel getPanel();

  /**
   * Liefert ggf. die Menüleiste des Plugins oder <code>null</code>.
   *
   * @return Menüleiste oder <code>null</code>.
   */
  JMenu[] getMenu();

  /**
   * Liefert ggf. ein Panel mit GUI-Elementen des Plugins oder <code>null</code>.
   *
   * @return Panel oder <code>null</code>.
   */
  JPanel getBottomPanel();

  /**
   * In dieser Methode müssen alle GUI-Elemente erzeugt werden. Der EVA-Client
   * ruft danach die Methoden zur Abfrage der GUI-Elemente auf.
   *
   * @throws Exception im Fehlerfall.
   */
  void createGUI() throws Exception;

  /**
   * Diese Methode muss liefern, ob das Plugin einen Patienten benötigt.
   *
   * @return <code>true</code> wenn das Plugin einen Patienten benötigt.
   */
  boolean isPatientRelated();

  /**
   * Diese Methode muss den Titel des Dialogs zurückgeben.
   *
   * @return Titel des Dialogs.
   */
  String getTitle();

  /**
   * Diese Methode muss liefern, ob das Plugin als JDialog ausgeführt wird.
   *
   * @return <code>true</code> wenn das Plugin als JDialog ausgeführt wird, ansonsten
   *         <code>false</code>.
   */
  boolean isDialog();


  /**
   * Wenn das Plugin als Dialog ausgeführt werden soll, muss das Plugin den
   * Dialog zur Verfügung stellen.
   *
   * @return Dialog
   */
  JDialog getDialog();

  /**
   * Wird aufgerufen, nachdem das Plugin angezeigt wurde.
   */
  void postShow();
}
