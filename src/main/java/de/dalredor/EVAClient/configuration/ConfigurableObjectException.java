/*
 * Checked exception raised when settings cannot be set up, read, written or deleted; it carries a
 * message, a cause, or both.
 */
package de.dalredor.EVAClient.configuration;

public class ConfigurableObjectException extends Exception
{
	private static final long serialVersionUID = -1387545725115383060L;
	
	public ConfigurableObjectException()
	{
		super();
	}
	
	public ConfigurableObjectException(String msg)
	{
		super(msg);
	}
	
	public ConfigurableObjectException(Throwable t)
	{
		super(t);
	}
	
	public ConfigurableObjectException(String msg, Throwable t)
	{
		super(msg, t);
	}
}
