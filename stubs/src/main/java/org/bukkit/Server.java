// Stand-in for the Bukkit server (not the real one): loads the plugin jars of plugins/, then runs console commands and
// players' actions read from standard input until "stop", printing every message sent to the console or a player.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final File folder;
	private final PrintStream out;
	final World world = new World("world");
	final Set<String> ops = ConcurrentHashMap.newKeySet();
	final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Set<String> everyonesPermissions = new HashSet<String>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();
	private final PluginManager pluginManager = new PluginManager(this);
	final BukkitScheduler scheduler = new BukkitScheduler(tasks);
	final CommandSender console = new CommandSender() {
		public void sendMessage(String message) {
			print(message);
		}

		public boolean hasPermission(String name) {
			return true;
		}

		public boolean isOp() {
			return true;
		}

		public String getName() {
			return "CONSOLE";
		}
	};

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		// Each new Server replaces the static one; Bukkit's own setServer throws once a server is
		// set.
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars)
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		for (JavaPlugin plugin : server.plugins)
			server.pluginManager.enablePlugin(plugin);
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;)
					server.lines.add(line);
			} catch (IOException e) {
				server.print("Standard input failed: " + e);
			}
			server.lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		// Each tick (50 ms) runs the next console line, if any, and the sync tasks
		while (true) {
			String line = server.lines.poll(50, TimeUnit.MILLISECONDS);
			if (line != null && line.trim().equals("stop"))
				break;
			server.execute(line == null ? "" : line);
		}
		server.stop();
		System.exit(0);
	}

	// Loads the plugin whose plugin.yml the class loader holds: its main class, commands and permissions
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, name, new File(folder, "plugins/" + name));
		((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, info) -> {
			Command command = new Command(label);
			commands.put(label, command);
			for (String alias : (List<String>) info.getOrDefault("aliases", List.of()))
				commands.put(alias, command);
		});
		((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, info) -> {
			// Only permissions with default true go to everyone; Bukkit also knows op, not op and
			// false, and treats a permission with no default as op.
			if (Boolean.TRUE.equals(info.get("default")))
				everyonesPermissions.add(permission);
		});
		plugins.add(plugin);
		return plugin;
	}

	public void stop() {
		for (JavaPlugin plugin : plugins)
			pluginManager.disablePlugin(plugin);
	}

	public synchronized void print(String line) {
		out.println(line);
		out.flush();
	}

	public boolean givesEveryone(String permission) {
		return everyonesPermissions.contains(permission);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Command getPluginCommand(String name) {
		return commands.get(name);
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			// Bukkit answers an unknown command with its own message, which does not name the
			// label.
			sender.sendMessage("Unknown command: " + words[0]);
			return false;
		}
		try {
			return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		} catch (RuntimeException e) {
			sender.sendMessage("An internal error occurred while running " + words[0] + ": " + e);
			return false;
		}
	}

	// Runs a console line, then the sync tasks waiting
	public void execute(String line) {
		handle(line);
		for (Runnable task; (task = tasks.poll()) != null;)
			task.run();
	}

	private void handle(String line) {
		if (line.isBlank())
			return;
		String[] words = line.trim().split("\\s+");
		try {
			switch (words[0]) {
			case "join" -> join(words[1], InetAddress.getByName(words[2]));
			case "quit", "chat", "move", "tp", "place", "break", "interact", "damage", "respawn" -> {
				Player player = players.get(words[1]);
				if (player == null)
					print(words[1] + " is not online.");
				else
					act(player, words, line.trim().split("\\s+", 3));
			}
			default -> dispatchCommand(console, line.trim().replaceFirst("^/", ""));
			}
		} catch (IOException | RuntimeException e) {
			print("Could not run \"" + line.trim() + "\": " + e);
		}
	}

	private void join(String name, InetAddress address) {
		Player player = new Player(this, name, spawn());
		PlayerLoginEvent event = pluginManager.callEvent(new PlayerLoginEvent(player, address));
		if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			print(name + " was kicked: " + event.getKickMessage());
			return;
		}
		// No PlayerJoinEvent is called here, unlike Bukkit, which calls one after a login is
		// allowed.
		players.put(name, player);
		print(name + " joined at " + player.getLocation() + ".");
	}

	// A player's action: the verb, its words, and the rest of the line after the player's name
	private void act(Player player, String[] words, String[] rest) {
		String name = player.getName();
		switch (words[0]) {
		case "quit" -> {
			pluginManager.callEvent(new PlayerQuitEvent(player));
			players.remove(name);
			print(name + " left.");
		}
		case "chat" -> {
			if (pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, rest[2])).isCancelled())
				print(name + "'s " + rest[2] + " was cancelled.");
			else
				dispatchCommand(player, rest[2].replaceFirst("^/", ""));
		}
		case "move" -> {
			Location at = player.getLocation();
			Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), at.getYaw(), at.getPitch());
			// A player that a listener teleported stays where it was put
			if (!pluginManager.callEvent(new PlayerMoveEvent(player, at.clone(), to)).isCancelled() && player.getLocation() == at)
				player.setLocation(to);
			print(name + (player.getLocation() == to ? " moved to " : " stays at ") + player.getLocation() + ".");
		}
		case "tp" -> {
			Location at = player.getLocation();
			if (!player.teleport(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), at.getYaw(), at.getPitch()), TeleportCause.COMMAND))
				print(name + "'s teleport was cancelled; " + name + " stays at " + at + ".");
		}
		case "place" -> print(name + " place: " + done(pluginManager.callEvent(new BlockPlaceEvent(player))));
		case "break" -> print(name + " break: " + done(pluginManager.callEvent(new BlockBreakEvent(player))));
		case "interact" -> print(name + " interact: " + done(pluginManager.callEvent(new PlayerInteractEvent(player))));
		case "damage" -> {
			EntityDamageEvent event = pluginManager.callEvent(new EntityDamageEvent(player, Double.parseDouble(words[2])));
			print(name + " took " + (event.isCancelled() ? 0 : event.getDamage()) + " damage.");
		}
		case "respawn" -> {
			Location location = pluginManager.callEvent(new PlayerRespawnEvent(player, spawn())).getRespawnLocation();
			if (location != null)
				player.setLocation(location);
			print(name + " respawned at " + player.getLocation() + ".");
		}
		}
	}

	private Location spawn() {
		return new Location(world, 0, 64, 0, 0, 0);
	}

	private static String done(Event event) {
		return event.isCancelled() ? "cancelled" : "done";
	}
}
