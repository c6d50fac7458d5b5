package de.dalredor.EVAClient.configuration;

/**
 * Eintrag einer Auswahl-Einstellung: der gespeicherte Wert und die angezeigte Bezeichnung.
 */
public class ComboItem
{
	private final String value;
	private final String label;
	
	public ComboItem(String value, String label)
	{
		this.value = value;
		this.label = label;
	}
	
	public String getValue()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		return label;
	}
}
