/*
 * Holds one shared, lazily created in-memory copy of temp.yml, mapping player UUID strings to
 * "login" or "register" while those players are restricted. Core adds entries on join and logout,
 * removes them on login, register and quit, and reads them in onEnable to rebuild its list. A
 * missing file is copied from the jar, and errors are only printed.
 */
package com.RenmeVio.LP;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class TempConfig extends YamlConfiguration {
	private static TempConfig config;
	private final File file;

	public static TempConfig getConfig() {
		if (config == null) {
			config = new TempConfig();
		}
		return config;
	}

	private TempConfig() {
		file = new File(JavaPlugin.getPlugin(Core.class).getDataFolder(), "temp.yml");
		
		this.loadConfig();
	}

	public void loadConfig() {
		if (!file.exists())
			saveDefaultConfig();
		
		this.loadConfiguration(file);
		
		try {
			this.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			System.out.println("[ERROR] Error while loading temp.yml");
		}
	}

	public void saveConfig() {
		try {
			this.save(file);
		} catch (IOException e) {
			System.out.println("[ERROR] Error while saving temp.yml");
		}
	}
	
	public void reloadConfig()
    {
		this.loadConfig();
    }
	
	public void saveDefaultConfig() {
		if(!file.exists())
			JavaPlugin.getPlugin(Core.class).saveResource("temp.yml", false);
		this.loadConfig();
	}
}
