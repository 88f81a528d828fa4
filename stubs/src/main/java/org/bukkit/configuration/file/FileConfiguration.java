// Stand-in for the Bukkit API (no registry serves it): only what the LP plug-in calls.
// Top-level keys only, read and written as YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration {
	private final Map<String, Object> values = new LinkedHashMap<>();
	private FileConfiguration defaults;
	private boolean copyDefaults;

	public class Options {
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public Options options() {
		return new Options();
	}

	/** The configuration that get and contains fall back to. */
	public void setDefaults(FileConfiguration defaults) {
		this.defaults = defaults;
	}

	public Object get(String path) {
		Object value = values.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * A value that is present but not a Boolean gives false here, as getInt gives 0 for a
	 * non-number, while Bukkit returns the default configuration's value in both cases.
	 */
	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public int getInt(String path) {
		return get(path) instanceof Number value ? value.intValue() : 0;
	}

	/** A null value removes the key. */
	public void set(String path, Object value) {
		if (value == null)
			values.remove(path);
		else
			values.put(path, value);
	}

	public void loadFromString(String text) throws InvalidConfigurationException {
		Object loaded;
		try {
			loaded = new Yaml().load(text);
		} catch (YAMLException e) {
			throw new InvalidConfigurationException("Not YAML: " + e.getMessage(), e);
		}
		if (loaded != null && !(loaded instanceof Map))
			throw new InvalidConfigurationException("Not a mapping of keys to values", null);
		values.clear();
		if (loaded != null)
			((Map<?, ?>) loaded).forEach((key, value) -> values.put(String.valueOf(key), value));
	}

	public void load(File file) throws IOException, InvalidConfigurationException {
		loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	/** With copyDefaults set, the defaults that are missing are written too. */
	public void save(File file) throws IOException {
		Map<String, Object> out = new LinkedHashMap<>();
		if (copyDefaults && defaults != null)
			out.putAll(defaults.values);
		out.putAll(values);
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), out.isEmpty() ? "" : new Yaml(options).dump(out), StandardCharsets.UTF_8);
	}
}
