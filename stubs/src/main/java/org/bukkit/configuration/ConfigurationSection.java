// Stand-in for the Bukkit API (not the real one): a section of a configuration, its values in file order under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	// The section that holds the path's last key, made on the way where create is set
	private ConfigurationSection holder(String path, boolean create) {
		int dot = path.indexOf('.');
		if (dot < 0)
			return this;
		String key = path.substring(0, dot);
		if (create && !(map.get(key) instanceof ConfigurationSection))
			map.put(key, new ConfigurationSection());
		return map.get(key) instanceof ConfigurationSection section ? section.holder(path.substring(dot + 1), create) : null;
	}

	private static String lastKey(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	// The value set in this file; get() also falls back to the defaults
	private Object getHere(String path) {
		ConfigurationSection holder = holder(path, false);
		return holder == null ? null : holder.map.get(lastKey(path));
	}

	/**
	 * A nested section has no fallback here, unlike Bukkit, whose sections look up the root's
	 * defaults under their full path.
	 */
	public Object get(String path) {
		return getHere(path);
	}

	public boolean isSet(String path) {
		return getHere(path) != null;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public void set(String path, Object value) {
		if (value instanceof ConfigurationSection section) {
			ConfigurationSection copy = createSection(path);
			section.map.forEach(copy::set);
		} else if (value != null) {
			holder(path, true).map.put(lastKey(path), value);
		} else if (holder(path, false) != null) {
			holder(path, false).map.remove(lastKey(path));
		}
	}

	public ConfigurationSection createSection(String path) {
		ConfigurationSection section = new ConfigurationSection();
		holder(path, true).map.put(lastKey(path), section);
		return section;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof ConfigurationSection section ? section : null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (get(path) instanceof List<?> values) {
			for (Object value : values)
				list.add(String.valueOf(value));
		}
		return list;
	}

	public Set<String> getKeys(boolean deep) {
		return getValues(deep).keySet();
	}

	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		map.forEach((key, value) -> {
			values.put(key, value);
			if (deep && value instanceof ConfigurationSection section)
				section.getValues(true).forEach((subkey, subvalue) -> values.put(key + "." + subkey, subvalue));
		});
		return values;
	}
}
