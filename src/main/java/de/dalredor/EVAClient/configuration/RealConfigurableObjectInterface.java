/*
 * Callback receiving name and value pairs forwarded by ConfigurableObject.updateAvailableOptions.
 */
package de.dalredor.EVAClient.configuration;

public interface RealConfigurableObjectInterface
{
	public void updateAvailableOptions(String name, String value);
}
