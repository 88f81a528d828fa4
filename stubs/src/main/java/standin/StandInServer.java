// Stand-in server (not a Minecraft server): loads one plug-in jar as Bukkit does and runs it from typed lines,
// one at a time, on one main thread that also runs the plug-in's scheduled tasks (a tick being 50 ms).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
	private static final long TICK_MILLIS = 50;
	private static final Map<String, Function<Player, Event>> EVENTS = Map.of(
			"move", PlayerMoveEvent::new, "teleport", PlayerTeleportEvent::new, "break", BlockBreakEvent::new,
			"place", BlockPlaceEvent::new, "drop", PlayerDropItemEvent::new, "interact", PlayerInteractEvent::new,
			"bed", PlayerBedEnterEvent::new, "hurt", EntityDamageEvent::new, "hit", EntityDamageByEntityEvent::new);

	final PrintStream out;
	private final File folder;
	private final File pluginJar;
	private final List<StandInPlayer> players = new ArrayList<>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<>();
	private final List<Task> tasks = new ArrayList<>();
	private PluginClassLoader loader;
	private JavaPlugin plugin;
	private Map<String, ?> commands;

	/** A task's next run and its period, in milliseconds. */
	private record Task(Runnable run, long[] next, long period) {
	}

	/** Loads pluginJar (a jar or a classes folder) with plugins/NAME/ under folder as its data folder, and enables it. */
	public StandInServer(File folder, File pluginJar, PrintStream out) throws Exception {
		this.folder = folder;
		this.pluginJar = pluginJar;
		this.out = out;
		enable();
	}

	private void enable() throws Exception {
		URL jar = pluginJar.toURI().toURL();
		Map<String, ?> description;
		try (URLClassLoader plain = new URLClassLoader(new URL[] { jar }, null);
				InputStream in = plain.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		File dataFolder = new File(folder, "plugins/" + name);
		dataFolder.mkdirs();
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		commands = (Map<String, ?>) description.get("commands");
		loader = new PluginClassLoader(jar, this, dataFolder, logger);
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.onEnable();
	}

	private void disable() throws Exception {
		plugin.onDisable();
		handlers.clear();
		tasks.clear();
		loader.close();
	}

	/** Runs one typed line; false once the server has stopped. */
	public boolean type(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		StandInPlayer player = words.length < 2 ? null : player(words[1]);
		if (words[0].equals("stop")) {
			disable();
			return false;
		} else if (words[0].equals("reload")) {
			disable();
			enable();
		} else if (words[0].equals("join") && words.length > 1) {
			List<String> rest = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
			player = new StandInPlayer(this, words[1], rest.remove("op"), rest.size() > 2 ? rest.get(2) : "127.0.0.1");
			players.add(player);
			out.println(player.name + " joined (" + player.uuid + ") from " + player.address.getHostString());
			callEvent(new PlayerJoinEvent(player));
		} else if (player == null) {
			out.println("Unknown line or player: " + line);
		} else if (words[0].equals("quit")) {
			leave(player);
		} else if (words[0].equals("op")) {
			player.op = true;
		} else if (words[0].equals("chat")) {
			chat(player, words.length > 2 ? words[2] : "");
		} else if (EVENTS.containsKey(words[0])) {
			report(words[0], player, EVENTS.get(words[0]).apply(player));
		} else {
			out.println("Unknown line: " + line);
		}
		return true;
	}

	private void chat(StandInPlayer player, String text) {
		if (!text.startsWith("/")) {
			if (!report("chat", player, new PlayerChatEvent(player)))
				out.println("<" + player.name + "> " + text);
		} else if (!report("chat", player, new PlayerCommandPreprocessEvent(player, text))) {
			String[] words = text.substring(1).split("\\s+");
			// Only the lowercased first word is matched against plugin.yml's commands: aliases and
			// command permissions are not checked, and a false from onCommand is dropped, where
			// Bukkit would send the usage message.
			if (commands == null || !commands.containsKey(words[0].toLowerCase()))
				out.println("Unknown command");
			else
				plugin.onCommand(player, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	/** Fires a cancellable event and prints whether it was cancelled. */
	private boolean report(String word, StandInPlayer player, Event event) {
		callEvent(event);
		out.println(word + " " + player.name + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
		return event.isCancelled();
	}

	private StandInPlayer player(String name) {
		return players.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
	}

	void leave(StandInPlayer player) {
		callEvent(new PlayerQuitEvent(player));
		players.remove(player);
	}

	/** Hands event to every handler whose parameter type accepts it. */
	private void callEvent(Event event) {
		for (Map.Entry<Method, Listener> handler : new ArrayList<>(handlers.entrySet())) {
			// Handlers run in registration order, with none of the priorities or ignoreCancelled
			// that Bukkit's EventHandler offers.
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getKey().invoke(handler.getValue(), event);
				} catch (ReflectiveOperationException e) {
					// A handler's exception stops the dispatch and reaches the typed line here,
					// whereas Bukkit logs it and goes on to the next handler.
					throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e.getCause());
				}
			}
		}
	}

	@Override
	public void registerEvents(Listener listener, JavaPlugin owner) {
		// Only public methods are found, while Bukkit also registers the listener's own non-public
		// handler methods.
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
				handlers.put(method, listener);
	}

	@Override
	public void runTaskTimer(JavaPlugin owner, Runnable task, long delay, long period) {
		// Ticks become wall-clock milliseconds here rather than counted server ticks, and a period
		// below 1 repeats every tick, where Bukkit runs a negative period only once.
		tasks.add(new Task(task, new long[] { System.currentTimeMillis() + delay * TICK_MILLIS }, Math.max(1, period) * TICK_MILLIS));
	}

	/** Runs the tasks that are due, each as often as it is due. */
	private void runDueTasks() {
		for (Task task : new ArrayList<>(tasks)) {
			for (; task.next[0] <= System.currentTimeMillis(); task.next[0] += task.period)
				task.run.run();
		}
	}

	private long untilNextTask() {
		long next = tasks.stream().mapToLong(task -> task.next[0]).min().orElse(Long.MAX_VALUE);
		return Math.max(0, next - System.currentTimeMillis());
	}

	/** Keeps the main thread running scheduled tasks for millis, as time passes. */
	public void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
			Thread.sleep(Math.min(untilNextTask(), end - now));
			runDueTasks();
		}
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		// A snapshot copy, whereas Bukkit returns a live unmodifiable view of the online players.
		return new ArrayList<>(players);
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	/** java -jar stand-in.jar PLUGIN.jar: runs in the current folder, reading typed lines from standard input. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), new File(args[0]), System.out);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		for (boolean running = true; running;) {
			String line = lines.poll(server.untilNextTask(), TimeUnit.MILLISECONDS);
			server.runDueTasks();
			try {
				running = line == null || line.isBlank() || server.type(line);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
}
