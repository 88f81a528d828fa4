// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
	/** Null when the plug-in was made outside a server, as by a plain new. */
	private final PluginClassLoader loader;
	private FileConfiguration config;

	protected JavaPlugin() {
		loader = getClass().getClassLoader() instanceof PluginClassLoader own ? own : null;
		if (loader != null)
			loader.plugin = this;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}

	public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
		return type.cast(((PluginClassLoader) type.getClassLoader()).plugin);
	}

	public Server getServer() {
		return loader.server;
	}

	public File getDataFolder() {
		return loader.dataFolder;
	}

	public Logger getLogger() {
		return loader.logger;
	}

	/** config.yml of the data folder, with the jar's config.yml as its defaults. */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
			URL jarConfig = loader.findResource("config.yml");
			if (jarConfig != null) {
				FileConfiguration defaults = new YamlConfiguration();
				try (InputStream in = jarConfig.openStream()) {
					defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				} catch (IOException | InvalidConfigurationException e) {
					getLogger().severe("Cannot load the jar's config.yml: " + e.getMessage());
				}
				config.setDefaults(defaults);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			getLogger().severe("Could not save config.yml: " + e.getMessage());
		}
	}

	/** Copies the jar's resource into the data folder, unless it is there and replace is false. */
	public void saveResource(String name, boolean replace) {
		URL resource = loader.findResource(name);
		if (resource == null)
			throw new IllegalArgumentException("The jar holds no resource " + name);
		File target = new File(getDataFolder(), name);
		if (target.exists() && !replace)
			return;
		try (InputStream in = resource.openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			getLogger().severe("Could not save " + name + ": " + e.getMessage());
		}
	}
}
