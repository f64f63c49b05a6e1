// Stand-in for the Bukkit API (not the real one): static access to the running stand-in Server.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static Logger getLogger() {
		return Logger.getLogger("Minecraft");
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	/**
	 * Exact name only; Bukkit's getPlayer also matches an online name case-insensitively by its
	 * start.
	 */
	public static Player getPlayer(String name) {
		return server.players.get(name);
	}

	public static OfflinePlayer getOfflinePlayer(String name) {
		return new OfflinePlayer(server, name);
	}

	public static World getWorld(String name) {
		return server.world.getName().equals(name) ? server.world : null;
	}

	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		return server.dispatchCommand(sender, commandLine);
	}

	public static BukkitScheduler getScheduler() {
		return server.scheduler;
	}

	public static void broadcast(String message, String permission) {
		server.console.sendMessage(message);
		for (Player player : server.players.values()) {
			if (player.hasPermission(permission))
				player.sendMessage(message);
		}
	}
}
