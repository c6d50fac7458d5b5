package de.dalredor.EVAClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Findet die verfügbaren Plugins des EVA-Clients. Beim Start aus der IDE wird eine feste
 * Liste von Klassennamen verwendet, ansonsten der ServiceLoader.
 */
public final class EVAClientPluginLocator {
  // Kein Start aus einem Jar => Start aus der IDE
  private static final boolean startFromIDE = !EVAClientPluginLocator.class.getProtectionDomain().getCodeSource()
      .getLocation().toString().toLowerCase().endsWith(".jar");
  /**
   * Used as a sorted set: values are always null, so only keys count. Iteration follows
   * alphabetical class-name order, not the order of the put calls, and a repeated name is stored
   * once.
   */
  private static final TreeMap<String, Void> pluginNames = new TreeMap<>();

  static {
    // Filled only for IDE runs. When started from a jar the map stays empty and both lookups go
    // through ServiceLoader.
    if (startFromIDE) {
      pluginNames.put("de.dalredor.EVAClient.MedizinischeDaten.MedizinischeDaten", null);
      pluginNames.put("de.dalredor.EVAClient.Labor.Labor", null);
      pluginNames.put("de.dalredor.EVAClient.module.uhr.Uhr", null);
      pluginNames.put("de.dalredor.EVAClient.WartezimmerListe.WartezimmerListe", null);
      pluginNames.put("de.dalredor.EVAClient.AnwesenheitsProtokoll.AnwesenheitsProtokoll", null);
      pluginNames.put("de.dalredor.EVAClient.module.mess.Mess", null);
      pluginNames.put("de.dalredor.EVAClient.module.faxeingang.Faxeingang", null);
      pluginNames.put("de.dalredor.EVAClient.module.terminverwaltung.termed.TermedWorker", null);
      pluginNames.put("de.dalredor.EVAClient.module.TAPI.TAPILogbuch", null);
      pluginNames.put("de.dalredor.EVAClient.module.statistik.Statistik", null);
      pluginNames.put("de.dalredor.EVAClient.module.ets.abrechnungsinformation.BillingInformation", null);
      pluginNames.put("de.dalredor.EVAClient.StudienManager.StudienManager", null);
      pluginNames.put("de.dalredor.EVAClient.EVAInterfacesSettings.EVAInterfacesSettings", null);
      pluginNames.put("de.dalredor.EVAClient.kvconnect.KVConnect", null);
      pluginNames.put("de.dalredor.EVAClient.MarcumarPass.MarcumarPass", null);
      pluginNames.put("de.dalredor.EVAClient.BarthelIndex.BarthelIndex", null);
      pluginNames.put("de.dalredor.EVAClient.DemenzScreening.DemenzScreening", null);
      pluginNames.put("de.dalredor.EVAClient.module.evafax.EvaFaxPanel", null);
      pluginNames.put("de.dalredor.EVAClient.module.recall.Recall", null);
      pluginNames.put("de.dalredor.EVAClient.module.radiologieLeistung.RadiologieLeistung", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.editor.EmergencyEditor",
          null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.overview.Emergencies", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.personalconsent.editor.PersonalEditor", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.personalconsent.overview.PersonalConsents", null);
      pluginNames.put("de.dalredor.EVAClient.module.kim.KIM", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.tools.testing.TestingTI", null);
      pluginNames.put("de.dalredor.EVAClient.module.mpss.MPSS", null);
      pluginNames.put("de.dalredor.EVAClient.module.epa2.EPA", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.notfalldatenmanagement.dialog.DataProfileManagementDialog",
          null);
      pluginNames.put("de.dalredor.EVAClient.module.impfnachweis.Impfnachweis", null);
      pluginNames.put("de.dalredor.EVAClient.module.notfall.NFDM", null);
      pluginNames.put("de.dalredor.EVAClient.module.chads.CHADS", null);
      pluginNames.put("de.dalredor.EVAClient.module.zeiterfassung.Zeiterfassung", null);
      pluginNames.put("de.dalredor.EVAClient.module.augenmedizin.AugenMedizin", null);
      pluginNames.put("de.dalredor.EVAClient.module.augenmedizin.AugenMedizinPanel", null);
      pluginNames.put("de.dalredor.EVAClient.module.fibvier.FIBVier", null);
      pluginNames.put("de.dalredor.EVAClient.module.krebsregister.Krebsregister", null);
      pluginNames.put("de.dalredor.EVAClient.module.rechnung.InvoiceEditor", null);
      pluginNames.put("de.dalredor.EVAClient.module.laborpdf.LaborPdf", null);
      pluginNames.put("de.dalredor.EVAClient.module.bcscan.BcScanWorker", null);
    }
  }

  /**
   * Returns one ID per plugin that could be instantiated, in discovery order. The list is never
   * null but may be empty, and duplicates are kept if two plugins report the same ID. Each plugin
   * is created just to ask for its ID and then dropped.
   */
  public static List<String> getAllPluginIDs(Logger logger) {
    LinkedList<String> retVal = new LinkedList<>();
    if (startFromIDE) {
      for (String pluginName : pluginNames.keySet()) {
        try {
          // Requires a no-argument constructor. The system class loader is used, so classes
          // visible only to other loaders count as absent.
          EVAClientPlugin plugin = (EVAClientPlugin) ClassLoader.getSystemClassLoader().loadClass(pluginName)
              .getDeclaredConstructor().newInstance();
          retVal.add(plugin.getID());
        } catch (InstantiationException e) {
          logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(), e);
        } catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
          logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
        } catch (ClassNotFoundException e) {
          // Plugin ist in dieser Umgebung nicht vorhanden
        }
      }
    } else {
      ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
      Iterator<EVAClientPlugin> iterator = loader.iterator();
      while (iterator.hasNext()) {
        try {
          // A provider that fails to load throws here. The error is logged and the loop moves on
          // to the next provider.
          EVAClientPlugin plugin = iterator.next();
          logger.log(Level.INFO, "Plugin wird geladen: " + plugin.getID());
          retVal.add(plugin.getID());
        } catch (ServiceConfigurationError e) {
          logger.log(Level.SEVERE, "Fehler beim Plugin-Laden!", e);
        }
      }
    }
    return retVal;
  }

  /**
   * Returns an instance of the first plugin whose ID equals id, or null when nothing matches. A
   * null id never matches.
   */
  public static EVAClientPlugin locateID(Logger logger, String id) {
    try {
      if (startFromIDE) {
        for (String pluginName : pluginNames.keySet()) {
          try {
            EVAClientPlugin plugin = (EVAClientPlugin) ClassLoader.getSystemClassLoader()
                .loadClass(pluginName).getDeclaredConstructor().newInstance();
            String pluginID = plugin.getID();
            if (pluginID.equals(id)) {
              // neue Instanz für den Aufrufer erzeugen
              EVAClientPlugin p = (EVAClientPlugin) plugin.getClass().getConstructor().newInstance();
              logger.log(Level.INFO, "Aufruf des Plugins " + p.getPluginName());
              return p;
            }
          } catch (InstantiationException e) {
            logger.log(Level.SEVERE, "Cannot instantiate " + pluginName + ": " + e.getMessage(), e);
          } catch (IllegalAccessException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
            logger.log(Level.SEVERE, "Cannot access " + pluginName + ": " + e.getMessage(), e);
          } catch (ClassNotFoundException e) {
            // Plugin ist in dieser Umgebung nicht vorhanden
          }
        }
        // IDE runs never fall back to ServiceLoader.
        return null;
      }
      ServiceLoader<EVAClientPlugin> loader = ServiceLoader.load(EVAClientPlugin.class);
      Iterator<EVAClientPlugin> iterator = loader.iterator();
      while (iterator.hasNext()) {
        try {
          EVAClientPlugin plugin = iterator.next();
          if (plugin.getID().equals(id)) {
            logger.log(Level.INFO, "Aufruf des Plugins " + plugin.getPluginName());
            return plugin;
          }
        } catch (ServiceConfigurationError e) {
          logger.log(Level.SEVERE, "Fehler beim Laden eines Plugins", e);
        }
      }
      return null;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "", e);
      return null;
    }
  }
}
