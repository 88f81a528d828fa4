// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {
	/** The file's keys; empty when it is missing, and empty with a warning when it can't be read. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (file.exists()) {
			try {
				config.load(file);
			} catch (IOException | InvalidConfigurationException e) {
				Logger.getLogger("Server").warning("Cannot load " + file + ": " + e.getMessage());
			}
		}
		return config;
	}
}
