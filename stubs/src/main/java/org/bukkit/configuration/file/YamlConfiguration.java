// Stand-in for the Bukkit API (not the real one): a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	// A missing file gives an empty configuration
	public static YamlConfiguration loadConfiguration(File file) {
		try (InputStream stream = new FileInputStream(file)) {
			return loadConfiguration(stream);
		} catch (IOException e) {
			return new YamlConfiguration();
		}
	}

	public static YamlConfiguration loadConfiguration(InputStream stream) {
		YamlConfiguration config = new YamlConfiguration();
		// Malformed YAML throws SnakeYAML's unchecked exception out of this loader and the File
		// loader, where Bukkit logs it and returns an empty configuration.
		if (new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8)) instanceof Map<?, ?> map)
			fill(config, map);
		return config;
	}

	private static void fill(ConfigurationSection section, Map<?, ?> map) {
		map.forEach((key, value) -> {
			if (value instanceof Map<?, ?> submap)
				fill(section.createSection(String.valueOf(key)), submap);
			else
				section.set(String.valueOf(key), value);
		});
	}

	@Override
	public void save(File file) throws IOException {
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(toMap(this)));
	}

	private static Map<String, Object> toMap(ConfigurationSection section) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		section.getValues(false).forEach((key, value) -> map.put(key, value instanceof ConfigurationSection sub ? toMap(sub) : value));
		return map;
	}
}
