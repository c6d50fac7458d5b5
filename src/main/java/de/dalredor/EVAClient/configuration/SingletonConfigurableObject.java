/*
 * ConfigurableObject variant whose isSingleton returns true, so its node sits directly under its
 * class's package node, named by the identifier.
 */
package de.dalredor.EVAClient.configuration;

public class SingletonConfigurableObject extends ConfigurableObject
{
	public SingletonConfigurableObject(String identifier) throws ConfigurableObjectException
	{
		super(identifier);
	}
	
	public SingletonConfigurableObject(String identifier, RealConfigurableObjectInterface realObject) throws ConfigurableObjectException
	{
		super(identifier, realObject);
	}
	
	@Override
	public boolean isSingleton()
	{
		return true;
	}
}
