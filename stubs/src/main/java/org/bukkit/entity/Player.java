// Stand-in for the Bukkit API (not the real one): an online player of the stand-in server; messages to it are printed with its name in front.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class Player extends OfflinePlayer implements CommandSender, Entity {
	private Location location;

	public Player(Server server, String name, Location location) {
		super(server, name);
		this.location = location;
	}

	public void sendMessage(String message) {
		server.print("[" + getName() + "] " + message);
	}

	public boolean hasPermission(String name) {
		return isOp() || server.givesEveryone(name);
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public boolean teleport(Location to) {
		return teleport(to, TeleportCause.PLUGIN);
	}

	public boolean teleport(Location to, TeleportCause cause) {
		if (server.getPluginManager().callEvent(new PlayerTeleportEvent(this, location, to, cause)).isCancelled())
			return false;
		location = to;
		server.print(getName() + " was teleported to " + to + ".");
		return true;
	}
}
