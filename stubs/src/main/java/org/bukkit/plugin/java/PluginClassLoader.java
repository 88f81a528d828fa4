// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
// Loads one plug-in's jar (or classes folder) itself, its own classes first, so each load starts with fresh
// static state; everything else comes from the server.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;

public class PluginClassLoader extends URLClassLoader {
	final Server server;
	final File dataFolder;
	final Logger logger;
	JavaPlugin plugin;

	public PluginClassLoader(URL jar, Server server, File dataFolder, Logger logger) {
		super(new URL[] { jar }, PluginClassLoader.class.getClassLoader());
		this.server = server;
		this.dataFolder = dataFolder;
		this.logger = logger;
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class<?> loaded = findLoadedClass(name);
		if (loaded == null) {
			try {
				loaded = findClass(name);
			} catch (ClassNotFoundException e) {
				return super.loadClass(name, resolve);
			}
		}
		if (resolve)
			resolveClass(loaded);
		return loaded;
	}
}
