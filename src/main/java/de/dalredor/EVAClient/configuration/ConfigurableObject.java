/*
 * Binds named settings, each kept in a ByReference, to one node of the user preference tree and
 * copies values between the holders and that node. The constructor derives the node path from the
 * runtime class plus the identifier. Settings are then registered with addSetting before
 * readConfig or writeConfig walk the same list. Both pick the typed Preferences call from each
 * holder's current value, so every holder must already hold a supported type.
 */
package de.dalredor.EVAClient.configuration;

import java.util.LinkedList;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ConfigurableObject implements ConfigurableObjectInterface
{
	/**
	 * One setting: its preference key, the holder it is read into and written from, the default
	 * for a missing key, and optional bounds and choices.
	 */
	public static class ConfigurableObjectSetting
	{
		private String name;
		private String description;
		private String[] choices = null;
		/**
		 * Bounds are stored as Object, but readConfig applies them only to Integer settings and
		 * casts them to Integer; these defaults make clamping a no-op.
		 */
		private Object min = Integer.MIN_VALUE;
		private Object max = Integer.MAX_VALUE;
		private ByReference<?> ref;
		private Object defaultValue;
		private boolean isAvailable = true;
		private boolean isHidden = false;
		private int mnemonicKeyCode = -1;
		
		public ConfigurableObjectSetting(String name, String description,
				ByReference<?> ref, Object defaultValue)
		{
			this.name = name;
			this.description = description;
			this.ref = ref;
			this.defaultValue = defaultValue;
		}
		
		public ConfigurableObjectSetting(String name, String description,
				ByReference<?> ref, Object defaultValue, Object min, Object max)
		{
			this.name = name;
			this.description = description;
			this.ref = ref;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
		}
		
		public Object getMin()
		{
			return min;
		}
		
		public void setMin(Object min)
		{
			this.min = min;
		}
		
		public Object getMax()
		{
			return max;
		}
		
		public void setMax(Object max)
		{
			this.max = max;
		}
		
		public String[] getChoices()
		{
			return choices;
		}
		
		public void setChoices(String[] choices)
		{
			this.choices = choices;
		}
		
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getDescription()
		{
			return description;
		}
		
		public void setDescription(String description)
		{
			this.description = description;
		}
		
		public ByReference getRef()
		{
			return ref;
		}
		
		public void setRef(ByReference<?> ref)
		{
			this.ref = ref;
		}
		
		public Object getDefaultValue()
		{
			return defaultValue;
		}
		
		public void setDefaultValue(Object defaultValue)
		{
			this.defaultValue = defaultValue;
		}
		
		public void setAvailable(boolean available)
		{
			this.isAvailable = available;
		}
		
		public boolean isAvailable()
		{
			return isAvailable;
		}
		
		public void setHidden(boolean hidden)
		{
			this.isHidden = hidden;
		}
		
		public boolean isHidden()
		{
			return isHidden;
		}
		
		public int getMnemonicKeyCode()
		{
			return mnemonicKeyCode;
		}
		
		public void setMnemonicKeyCode(int mnemonicKeyCode)
		{
			this.mnemonicKeyCode = mnemonicKeyCode;
		}
		
		@Override
		public String toString()
		{
			return name + " = " + ref;
		}
	}
	
	protected Preferences prefs = null;
	protected String identifier = null;
	
	protected LinkedList<ConfigurableObjectSetting> settings;
	
	/**
	 * Optional object; when given, its class decides the preference node and it receives
	 * updateAvailableOptions calls.
	 */
	protected RealConfigurableObjectInterface realObject = null;
	
	public ConfigurableObject(String identifier) throws ConfigurableObjectException
	{
		this(identifier, null);
	}
	
	public ConfigurableObject(String identifier, RealConfigurableObjectInterface realObject) throws ConfigurableObjectException
	{
		this.realObject = realObject;
		Class<?> myClass;
		
		if(realObject == null)
		{
			myClass = getClass();
		}
		else
		{
			myClass = realObject.getClass();
		}
		
		// Anonymous-class suffixes are stripped so the node is named after the enclosing class,
		// e.g. p.q.Widget$1 becomes p/q/Widget.
		String nodePath = myClass.getName()
				.replace('.', '/')
				.replaceAll("\\$[0-9]+$", "");
		
		try
		{
			if(identifier == null || identifier.equals(""))
			{
				throw new ConfigurableObjectException("Invalid identifier for ConfigurableObject - No empty identifier allowed");
			}
			if(identifier.contains(":"))
			{
				throw new ConfigurableObjectException("Invalid identifier for ConfigurableObject - No \":\" allowed");
			}
			this.identifier = identifier;
			// isSingleton is called from the constructor, so an override must not depend on
			// subclass fields, which are not yet set here.
			if(isSingleton() == false)
			{
				String path = nodePath + "/" + identifier;
				prefs = Preferences.userRoot().node(path);
			}
			else
			{
				// Singletons drop the class name and sit under the package node, e.g. p/q/main, a
				// path shared by any class there using that identifier.
				String path = nodePath.substring(0, nodePath.lastIndexOf('/')) + "/" + identifier;
				prefs = Preferences.userRoot().node(path);
			}
			settings = new LinkedList<ConfigurableObjectSetting>();
		}
		catch(IllegalArgumentException e)
		{
			// Preferences.node rejects malformed paths, such as a double or trailing slash coming
			// from the identifier, or an overlong node name, with IllegalArgumentException.
			throw new ConfigurableObjectException("Invalid Identifier for ConfigureableObject: " + identifier);
		}
	}

	@Override
	public Preferences getPrefs()
	{
		return prefs;
	}

	@Override
	public String getIdentifier()
	{
		return identifier;
	}
	
	/**
	 * Returns the setting so callers can add choices, flags or bounds; a null holder is rejected,
	 * but its value is only checked on read or write.
	 */
	public ConfigurableObjectSetting addSetting(String name, String description, ByReference<?> ref, Object defaultValue) throws ConfigurableObjectException
	{
		if(ref == null)
		{
			throw new ConfigurableObjectException("Objects added as settings must always be initialized!");
		}
		
		ConfigurableObjectSetting setting = new ConfigurableObjectSetting(name, description, ref, defaultValue);
		settings.add(setting);
		
		return setting;
	}
	
	public ConfigurableObjectSetting addSetting(String name, String description, ByReference<?> ref, Object defaultValue, Object min, Object max) throws ConfigurableObjectException
	{
		if(ref == null)
		{
			throw new ConfigurableObjectException("Objects added as settings must always be initialized!");
		}
		
		ConfigurableObjectSetting setting = new ConfigurableObjectSetting(name, description, ref, defaultValue, min, max);
		settings.add(setting);
		
		return setting;
	}
	
	public void addSetting(ConfigurableObjectSetting setting)
	{
		settings.add(setting);
	}
	
	/**
	 * Deletes only the stored key without flushing; the setting stays in the list, so the next
	 * writeConfig stores it again.
	 */
	public void removeSetting(String name) throws BackingStoreException
	{
		// Null, empty and slash-prefixed names are silently ignored.
		if(name == null || name.isEmpty() || name.trim().startsWith("/"))
		{
			return;
		}
		
		prefs.remove(name);
	}

	/**
	 * Removes this object's whole node with all keys and persists that; afterwards prefs refers to
	 * a removed node, so reads or writes through it throw IllegalStateException.
	 */
	@Override
	public void deleteConfig() throws ConfigurableObjectException
	{
		try
		{
			// An empty path asks whether this node itself still exists, which keeps removeNode
			// from running twice.
			if(prefs.nodeExists(""))
			{
				prefs.removeNode();
				prefs.flush();
			}
		}
		catch(BackingStoreException e)
		{
			throw new ConfigurableObjectException("Error removing Configuration of " + this.getClass().getSimpleName() + ".");
		}
	}

	/**
	 * A missing or unparsable key yields the default, which must have the same boxed type as the
	 * holder's value or the cast throws. A null holder value matches no branch and ends in the
	 * exception, leaving later settings unread and skipping postReadConfig.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readConfig() throws ConfigurableObjectException
	{
		for(ConfigurableObjectSetting s : settings)
		{
			if(s.getRef().value instanceof Integer)
			{
				ByReference<Integer> ref = (ByReference<Integer>) s.getRef();
				ref.value = prefs.getInt(s.getName(), (Integer)s.getDefaultValue());
				// Only integers are clamped to [min, max]: with max 10 a stored 15 becomes 10.
				if(ref.value > (Integer) s.max)
				{
					ref.value = (Integer) s.max;
				}
				if(ref.value < (Integer) s.min)
				{
					ref.value = (Integer) s.min;
				}
			}
			else if(s.getRef().value instanceof Long)
			{
				ByReference<Long> ref = (ByReference<Long>) s.getRef();
				ref.value = prefs.getLong(s.getName(), (Long)s.getDefaultValue());
			}
			else if(s.getRef().value instanceof Float)
			{
				ByReference<Float> ref = (ByReference<Float>) s.getRef();
				ref.value = prefs.getFloat(s.getName(), (Float)s.getDefaultValue());
			}
			else if(s.getRef().value instanceof Double)
			{
				ByReference<Double> ref = (ByReference<Double>) s.getRef();
				ref.value = prefs.getDouble(s.getName(), (Double)s.getDefaultValue());
			}
			else if(s.getRef().value instanceof String)
			{
				ByReference<String> ref = (ByReference<String>) s.getRef();
				ref.value = prefs.get(s.getName(), (String)s.getDefaultValue());
			}
			else if(s.getRef().value instanceof Boolean)
			{
				ByReference<Boolean> ref = (ByReference<Boolean>) s.getRef();
				ref.value = prefs.getBoolean(s.getName(), (Boolean)s.getDefaultValue());
			}
			else
			{
				throw new ConfigurableObjectException("Cannot read setting " + s.getName() + ": unknown variable type");
			}
		}
		postReadConfig();
	}

	/**
	 * preWriteConfig runs first so subclasses can update holders before they are saved; an
	 * unsupported type aborts the loop before flush, after earlier settings were already put.
	 */
	@Override
	public void writeConfig() throws ConfigurableObjectException
	{
		preWriteConfig();
		for(ConfigurableObjectSetting s : settings)
		{
			if(s.getRef().value instanceof String)
			{
				prefs.put(s.getName(), (String)s.getRef().value);
			}
			else if(s.getRef().value instanceof Double)
			{
				prefs.putDouble(s.getName(), (Double)s.getRef().value);
			}
			else if(s.getRef().value instanceof Float)
			{
				prefs.putFloat(s.getName(), (Float)s.getRef().value);
			}
			else if(s.getRef().value instanceof Long)
			{
				prefs.putLong(s.getName(), (Long)s.getRef().value);
			}
			else if(s.getRef().value instanceof Boolean)
			{
				prefs.putBoolean(s.getName(), (Boolean)s.getRef().value);
			}
			else if(s.getRef().value instanceof Integer)
			{
				prefs.putInt(s.getName(), (Integer)s.getRef().value);
			}
			else
			{
				throw new ConfigurableObjectException("Cannot write setting " + s.getName() + ": unknown variable type");
			}
		}
		try
		{
			prefs.flush();
		}
		catch(BackingStoreException e)
		{
			throw new ConfigurableObjectException(e);
		}
	}
	
	public void applyConfig()
	{
		
	}
	
	public void preWriteConfig()
	{
		/* Überschreibbar */
	}
	
	public void postReadConfig()
	{
		/* Überschreibbar */
	}
	
	/**
	 * Returns the live list, so changes to it alter what readConfig and writeConfig process.
	 */
	public LinkedList<ConfigurableObjectSetting> getSettings()
	{
		return this.settings;
	}
	
	/**
	 * Linear search by name; with duplicate names the first one added wins, and null means no
	 * match.
	 */
	public ConfigurableObjectSetting getSetting(String settingName)
	{
		for(ConfigurableObjectSetting setting : settings)
		{
			if(setting.getName().equals(settingName))
			{
				return setting;
			}
		}
		return null;
	}

	@Override
	public boolean isSingleton()
	{
		return false;
	}
	
	/**
	 * Forwards to the real object if one was supplied; otherwise does nothing.
	 */
	public void updateAvailableOptions(String name, String value)
	{
		if(realObject != null)
		{
			realObject.updateAvailableOptions(name, value);
		}
	}
	
	public void updateChoices()
	{
		/* Überschreibbar */
	}
	
}
