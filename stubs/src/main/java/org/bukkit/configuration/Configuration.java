// Stand-in for the Bukkit API (not the real one): a root section whose missing values come from its defaults.
package org.bukkit.configuration;

public class Configuration extends ConfigurationSection {
	private Configuration defaults;

	@Override
	public Object get(String path) {
		Object value = super.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public void setDefaults(Configuration defaults) {
		this.defaults = defaults;
	}

	public Configuration getDefaults() {
		return defaults;
	}
}
