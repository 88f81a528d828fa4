/*
 * Holds one shared, lazily created in-memory copy of passwords.yml, keyed by player UUID string.
 * Each value is a stored password string, either in the "PBKDF2$" form or an older string compared
 * as it stands. When the file is absent, it is copied from the jar before loading. Core saves it
 * after each register or password change, and load or save errors are only printed.
 */
package com.RenmeVio.LP;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Core checks contains() on this object to tell registered players from unregistered ones.
 */
public class PasswordConfig extends YamlConfiguration {
	private static PasswordConfig config;
	private final File file;

	public static PasswordConfig getConfig() {
		if (config == null) {
			config = new PasswordConfig();
		}
		return config;
	}

	private PasswordConfig() {
		file = new File(JavaPlugin.getPlugin(Core.class).getDataFolder(), "passwords.yml");
		
		this.loadConfig();
	}

	public void loadConfig() {
		if (!file.exists())
			saveDefaultConfig();
		
		this.loadConfiguration(file);
		
		try {
			this.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			System.out.println("[ERROR] Error while loading passwords.yml");
		}
	}

	public void saveConfig() {
		try {
			this.save(file);
		} catch (IOException e) {
			System.out.println("[ERROR] Error while saving passwords.yml");
		}
	}
	
	public void reloadConfig()
    {
		this.loadConfig();
    }
	
	public void saveDefaultConfig() {
		if(!file.exists())
			JavaPlugin.getPlugin(Core.class).saveResource("passwords.yml", false);
		this.loadConfig();
	}
}
