// Stand-in for the Bukkit API (not the real one): a configuration that is saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.Configuration;

public abstract class FileConfiguration extends Configuration {
	private final Options options = new Options();

	public Options options() {
		return options;
	}

	public abstract void save(File file) throws IOException;

	// The stand-in writes no header and copies no defaults into a file: the plugin's files have neither to copy.
	public static class Options {
		private boolean copyHeader = true;

		public Options copyHeader(boolean value) {
			copyHeader = value;
			return this;
		}

		public boolean copyHeader() {
			return copyHeader;
		}

		public Options copyDefaults(boolean value) {
			return this;
		}
	}
}
