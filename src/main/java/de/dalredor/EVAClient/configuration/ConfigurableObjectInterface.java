/*
 * Contract for objects whose configuration lives in a Preferences node under an identifier and is
 * read, written and deleted as a whole.
 */
package de.dalredor.EVAClient.configuration;

import java.util.prefs.Preferences;

public interface ConfigurableObjectInterface
{
	Preferences getPrefs();

	String getIdentifier();
	
	void deleteConfig() throws ConfigurableObjectException;

	void readConfig() throws ConfigurableObjectException;

	void writeConfig() throws ConfigurableObjectException;
	
	/**
	 * @return True wenn das Objekt Singleton ist
	 */
	boolean isSingleton();
}
