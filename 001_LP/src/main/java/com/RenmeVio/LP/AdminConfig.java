/*
 * Keeps one shared, lazily created in-memory copy of Admins.yml from the plugin's data folder.
 * When the file is absent, the bundled resource is copied there before loading. Callers get it
 * through getConfig() and write changes back with saveConfig(). Load and save failures are only
 * printed to standard output. Core reads it on join to compare a player's address with the one
 * stored under their UUID.
 */
package com.RenmeVio.LP;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class AdminConfig extends YamlConfiguration {
	/**
	 * Built on the first getConfig() call; the constructor looks up the Core plugin, so that
	 * plugin must already be loaded.
	 */
	private static AdminConfig config;
	private final File file;

	public static AdminConfig getConfig() {
		if (config == null) {
			config = new AdminConfig();
		}
		return config;
	}

	private AdminConfig() {
		file = new File(JavaPlugin.getPlugin(Core.class).getDataFolder(), "Admins.yml");
		
		this.loadConfig();
	}

	public void loadConfig() {
		if (!file.exists())
			saveDefaultConfig();
		
		this.loadConfiguration(file);
		
		try {
			this.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			System.out.println("[ERROR] Error while loading Admins.yml");
		}
	}

	public void saveConfig() {
		try {
			this.save(file);
		} catch (IOException e) {
			System.out.println("[ERROR] Error while saving Admins.yml");
		}
	}
	
	public void reloadConfig()
    {
		this.loadConfig();
    }
	
	public void saveDefaultConfig() {
		if(!file.exists())
			JavaPlugin.getPlugin(Core.class).saveResource("Admins.yml", false);
		this.loadConfig();
	}
}
