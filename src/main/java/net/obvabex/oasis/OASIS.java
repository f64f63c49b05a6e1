/*
 * Holds the plugin's two YAML stores and the operations on them: config.yml for settings and
 * per-player passwords, and IPs.yml with an Allowed and an Attempted section, each mapping a
 * player name to a list of address strings. onEnable loads both files before it builds the command
 * executor and registers the event listener, so both start with loaded data. Every method that
 * changes addresses edits the in-memory IPconfig and then writes it out through saveIPconfig. The
 * static noCommandPlayers list is shared with the listener and names the players still being held.
 * addPlayer and addPlayerDirect take a held player off that list and run the configured
 * waiting-room command as that player.
 */
package net.obvabex.oasis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class OASIS extends JavaPlugin {
	/**
	 * Main settings read from configFile; null until reloadconfig runs, and null again after
	 * onDisable.
	 */
	public FileConfiguration config = null;
	/**
	 * IP store; under Allowed and Attempted each key is a player name holding a list of addresses.
	 */
	public FileConfiguration IPconfig = null;
	public File configFile = null;
	public File IPconfigFile = null;
	final public Logger logger = Bukkit.getLogger();
	final public static CommandSender console = Bukkit.getConsoleSender();
	/**
	 * Static so the listener and these methods share one list; contains scans linearly and remove
	 * drops only the first matching entry.
	 */
	public static ArrayList<String> noCommandPlayers = new ArrayList<String>();

	@Override
	public void onEnable() {
		// Both files are loaded first because the command handler is given the IPconfig object as
		// it stands at this point.
		reloadconfig();
		reloadIPconfig();
		CommandExecutor commandHandler = new OASISCommand(this, IPconfig);
		getServer().getPluginManager().registerEvents(new OASISEvent(this), this);
		getCommand("oasis").setExecutor(commandHandler);
		getCommand("oasis").setAliases(new ArrayList<String>(Arrays.asList("oa")));
		getCommand("op").setExecutor(commandHandler);
	}

	@Override
	public void onDisable() {
		// With the fields cleared, a later getconfig or getIPconfig call reloads from disk.
		config = null;
		IPconfig = null;
		configFile = null;
		IPconfigFile = null;
	}

	public boolean verifyPlayer(String player, String IPA) {
		if (IPconfig.isSet("Allowed." + player)) {
			if (config.getString("General.IPVerification").equals("list")) {
				// In "list" mode an address allowed for any player is accepted
				Map<String, Object> allowedPlayers;
				// Any failure reading the section leaves an empty map, so the loop finds nothing
				// and the method returns false.
				try {
					allowedPlayers = getIPconfig().getConfigurationSection("Allowed").getValues(false);
				} catch (Exception e) {
					allowedPlayers = new HashMap<String, Object>();
				}
				for (Object val : allowedPlayers.values()) {
					// Each value is read as a string list, the shape that addPlayer and
					// addPlayerDirect write.
					List<String> list = (List<String>) val;
					if (list.contains(IPA))
						return true;
				}
				return false;
			} else if (config.getString("General.IPVerification").equals("specific")) {
				if (IPconfig.getStringList("Allowed." + player).contains(IPA))
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Keeps a player's attempted addresses with the most recent first: an address already there is
	 * moved to index 0 and a new one is inserted at index 0. Example: [A, B] with a new login from
	 * B becomes [B, A]; a login from C gives [C, A, B].
	 */
	public void recordAttempt(String player, String IPA) {
		if (!(IPconfig.isSet("Attempted." + player))) {
			IPconfig.createSection("Attempted." + player);
		}
		List<String> IPList = IPconfig.getStringList("Attempted." + player);
		if (IPList.contains(IPA)) {
			IPList.remove(IPA);
			IPList.add(0, IPA);
			IPconfig.set("Attempted." + player, IPList);
			saveIPconfig();
		} else {
			IPList.add(0, IPA);
			IPconfig.set("Attempted." + player, IPList);
			saveIPconfig();
		}
	}

	/**
	 * Promotes a player from Attempted to Allowed. If an Allowed entry exists, the attempted
	 * addresses are merged in without duplicates; otherwise the Attempted list becomes the Allowed
	 * list. Either way the Attempted entry is deleted and the file saved. Message only controls
	 * the error reply, because both success branches reply to the sender.
	 */
	public void addPlayer(String player, CommandSender sender, Boolean Message) {
		String allowed = "Allowed." + player;
		String attempted = "Attempted." + player;
		if (IPconfig.isSet(allowed)) {
			List<String> IPList = IPconfig.getStringList(allowed);
			for (String line : IPconfig.getStringList(attempted)) {
				if (!(IPList.contains(line)))
					IPList.add(line);
			}
			// Setting a path to null deletes it from the YAML.
			IPconfig.set(attempted, null);
			IPconfig.set(allowed, IPList);
			saveIPconfig();
			// A held player is released: their name is removed from the list and the waiting-room
			// command runs as them with its first slash removed. Any failure, such as getPlayer
			// returning null for an offline player, is swallowed so the sender still gets the
			// reply.
			if (noCommandPlayers.contains(player)) {
				noCommandPlayers.remove(player);
				try {
					Bukkit.dispatchCommand(Bukkit.getPlayer(player), getconfig().getString("General.WaitingRoom.command").replaceFirst("/", ""));
					Bukkit.getPlayer(player).sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.GREEN + " You have been successfully authenticated.");
				} catch (Exception e) {
				}
			}
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully added " + player + " to the allowed list.");
		} else if (IPconfig.contains(attempted)) {
			List<String> IPList = IPconfig.getStringList(attempted);
			IPconfig.set(allowed, IPList);
			IPconfig.set(attempted, null);
			saveIPconfig();
			if (noCommandPlayers.contains(player)) {
				noCommandPlayers.remove(player);
				try {
					Bukkit.dispatchCommand(Bukkit.getPlayer(player), getconfig().getString("General.WaitingRoom.command").replaceFirst("/", ""));
					Bukkit.getPlayer(player).sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.GREEN + " You have been successfully authenticated.");
				} catch (Exception e) {
				}
			}
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully added " + player + " to the allowed list.");
		} else if (Message) {
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Error: That player does not exist on the allowed list.");
		}
	}

	/**
	 * Demotes a player: their Allowed addresses replace whatever the Attempted entry held, and the
	 * Allowed entry is deleted. noCommandPlayers is not touched.
	 */
	public void removePlayer(String player, CommandSender sender, Boolean Message) {
		if (IPconfig.contains("Allowed." + player)) {
			List<String> IPListA = IPconfig.getStringList("Allowed." + player);
			IPconfig.set("Attempted." + player, IPListA);
			IPconfig.set("Allowed." + player, null);
			saveIPconfig();
			if (Message)
				sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully removed " + player + " from the allowed list.");
		} else if (Message) {
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Error: That player does not exist on the allowed list.");
		}
	}

	/**
	 * Adds one address to a player's Allowed list, creating the entry if needed, and removes that
	 * address from their Attempted list so it is not held in both. An address that is already
	 * allowed changes nothing and gets a red reply. Unlike addPlayer, the released player is sent
	 * no message.
	 */
	public void addPlayerDirect(String player, String IPA, CommandSender sender) {
		String allowed = "Allowed." + player;
		String attempted = "Attempted." + player;
		if (!(IPconfig.isSet(allowed)))
			IPconfig.createSection(allowed);
		List<String> IPList = IPconfig.getStringList(allowed);
		if (!(IPList.contains(IPA))) {
			IPList.add(IPA);
			if (IPconfig.getStringList(attempted).contains(IPA)) {
				List<String> attemptedIPs = IPconfig.getStringList(attempted);
				attemptedIPs.remove(IPA);
				IPconfig.set(attempted, attemptedIPs);
			}
			IPconfig.set(allowed, IPList);
			saveIPconfig();
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully added " + IPA + " to " + player + "'s IP list.");
			if (noCommandPlayers.contains(player)) {
				noCommandPlayers.remove(player);
				try {
					Bukkit.dispatchCommand(Bukkit.getPlayer(player), getconfig().getString("General.WaitingRoom.command").replaceFirst("/", ""));
				} catch (Exception e) {
				}
			}
		} else {
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + player + "'s IP list already contains " + IPA);
		}
	}

	/**
	 * Reverse of addPlayerDirect: the address moves from Allowed to the end of Attempted unless
	 * Attempted already holds it. An Allowed list left empty is saved as an empty list, not
	 * deleted.
	 */
	public void removePlayerDirect(String player, String IPA, CommandSender sender) {
		String allowed = "Allowed." + player;
		String attempted = "Attempted." + player;
		List<String> IPList = IPconfig.getStringList(allowed);
		if (IPList.contains(IPA)) {
			IPList.remove(IPA);
			if (!(IPconfig.getStringList(attempted).contains(IPA))) {
				List<String> attemptedIPs = IPconfig.getStringList(attempted);
				attemptedIPs.add(IPA);
				IPconfig.set(attempted, attemptedIPs);
			}
			IPconfig.set(allowed, IPList);
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully removed " + IPA + " from " + player + "'s IP list.");
			saveIPconfig();
		} else {
			sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + player + "'s IP list does not contain " + IPA);
		}
	}

	/**
	 * reloadconfig ends by calling this method; by then both fields are set, so the two methods do
	 * not call each other in a loop. On IOException it falls back to JavaPlugin's own saveConfig.
	 */
	void saveconfig() {
		if (config == null || configFile == null) {
			reloadconfig();
		}
		try {
			config.options().copyHeader(true);
			config.save(configFile);
		} catch (IOException ex) {
			saveConfig();
		}
	}

	/**
	 * Loads on first use, or after onDisable has cleared the field.
	 */
	FileConfiguration getconfig() {
		if (config == null) {
			reloadconfig();
		}
		return config;
	}

	/**
	 * Loads config.yml from the data folder and sets the bundled config.yml from the jar as its
	 * defaults. Every default key missing from the file is then written into the live config, so
	 * the saved file ends up listing all settings.
	 */
	void reloadconfig() {
		if (configFile == null) {
			configFile = new File(getDataFolder(), "config.yml");
		}
		config = YamlConfiguration.loadConfiguration(configFile);
		InputStream defConfigStream = getResource("config.yml");
		if (defConfigStream != null) {
			@SuppressWarnings("deprecation")
			YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
			config.setDefaults(defConfig);
		}
		Set<String> keys = config.getDefaults().getKeys(true);
		Configuration defaultcfg = config.getDefaults();
		for (String key : keys) {
			Object defaultValue = defaultcfg.get(key);
			if (!config.isSet(key)) {
				config.createSection(key);
				config.set(key, defaultValue);
			}
		}
		config.options().copyHeader(true);
		// The Players section holds the per-player password entries that the listener reads.
		if (!(config.isSet("Players"))) {
			config.createSection("Players");
		}
		saveconfig();
	}

	/**
	 * Works like saveconfig, but for IPs.yml.
	 */
	void saveIPconfig() {
		if (IPconfig == null || IPconfigFile == null) {
			reloadIPconfig();
		}
		try {
			IPconfig.options().copyHeader(true);
			IPconfig.save(IPconfigFile);
		} catch (IOException ex) {
			saveConfig();
		}
	}

	FileConfiguration getIPconfig() {
		if (IPconfig == null) {
			reloadIPconfig();
		}
		return IPconfig;
	}

	/**
	 * Loads IPs.yml and makes sure the top-level Allowed and Attempted sections exist, so paths
	 * such as Allowed.<name> sit under them. It then saves, which writes the file on first run.
	 * Unlike reloadconfig, it does not copy defaults into the file.
	 */
	void reloadIPconfig() {
		if (IPconfigFile == null) {
			IPconfigFile = new File(getDataFolder(), "IPs.yml");
		}
		IPconfig = YamlConfiguration.loadConfiguration(IPconfigFile);
		InputStream defConfigStream = getResource("IPs.yml");
		if (defConfigStream != null) {
			@SuppressWarnings("deprecation")
			YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
			IPconfig.setDefaults(defConfig);
		}
		IPconfig.options().copyHeader();
		if (!(IPconfig.isSet("Allowed"))) {
			IPconfig.createSection("Allowed");
		}
		if (!(IPconfig.isSet("Attempted"))) {
			IPconfig.createSection("Attempted");
		}
		saveIPconfig();
	}
}
