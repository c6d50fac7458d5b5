/*
 * Mutable holder letting several parties read and replace one shared value.
 */
package de.dalredor.EVAClient.configuration;

public class ByReference<T>
{
	public T value;
	
	public ByReference(T v)
	{
		value = v;
	}
	
	@Override
	public String toString()
	{
		return value.toString();
	}
}
