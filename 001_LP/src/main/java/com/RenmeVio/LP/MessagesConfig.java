/*
 * Holds one shared, lazily created in-memory copy of messages.yml from the plugin's data folder.
 * When the file is absent, it is copied from the jar before loading. Core's onEnable creates it,
 * which puts the file on disk, but Core reads message texts by loading messages.yml itself rather
 * than through this object. Load and save errors are only printed.
 */
package com.RenmeVio.LP;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class MessagesConfig extends YamlConfiguration {
	/**
	 * Built on the first getConfig() call, which needs the Core plugin already loaded.
	 */
	private static MessagesConfig config;
	private final File file;

	public static MessagesConfig getConfig() {
		if (config == null) {
			config = new MessagesConfig();
		}
		return config;
	}

	private MessagesConfig() {
		file = new File(JavaPlugin.getPlugin(Core.class).getDataFolder(), "messages.yml");
		
		this.loadConfig();
	}

	public void loadConfig() {
		if (!file.exists())
			saveDefaultConfig();
		
		this.loadConfiguration(file);
		
		try {
			this.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			System.out.println("[ERROR] Error while loading messages.yml");
		}
	}

	public void saveConfig() {
		try {
			this.save(file);
		} catch (IOException e) {
			System.out.println("[ERROR] Error while saving messages.yml");
		}
	}
	
	public void reloadConfig()
    {
		this.loadConfig();
    }
	
	public void saveDefaultConfig() {
		if(!file.exists())
			JavaPlugin.getPlugin(Core.class).saveResource("messages.yml", false);
		this.loadConfig();
	}
}
