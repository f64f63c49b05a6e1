/*
 * Applies the address and password checks at login, then restricts every player whose name is in
 * OASIS.noCommandPlayers. A verified player with no password is let in and held for 100 ticks. Any
 * other login has its attempt handled in a background task and is either admitted but held (a
 * password is set, or the waiting room is usable) or kicked. While a name is on the list, these
 * handlers cancel block placing and breaking, interaction, non-plugin teleports and most commands.
 * They also set damage to zero, send respawns to the waiting room, and pin password holders in
 * place.
 */
package net.obvabex.oasis;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class OASISEvent implements Listener {
	OASIS plugin;
	/**
	 * Waiting-room parts and location parsed on the most recent login; the delayed teleport task
	 * reads location when it runs.
	 */
	public String[] loc;
	public Location location;
	/**
	 * Per-player count of blocked moves, used to space out the login reminder.
	 */
	public HashMap<String, Integer> move = new HashMap<String, Integer>();

	public OASISEvent(OASIS instance) {
		plugin = instance;
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onLogin(final PlayerLoginEvent event) {
		final Player player = event.getPlayer();
		final String IPA = event.getAddress().getHostAddress();
		// Each player gets a Players.<name>.password entry, where empty means no password, so the
		// getString calls below return a string rather than null.
		if (!plugin.getconfig().isSet("Players." + player.getName())) {
			plugin.getconfig().set("Players." + player.getName() + ".password", "");
		}
		plugin.saveconfig();
		
		boolean wr = plugin.getconfig().getBoolean("General.WaitingRoom.enabled");
		// The location is expected as world,x,y,z,yaw,pitch. The waiting room is switched off when
		// the text does not split into six parts or the world is unknown, since grabWR then
		// returns null.
		loc = plugin.getconfig().getString("General.WaitingRoom.location").split(",");
		location = grabWR(loc);
		if (loc.length != 6 && wr || location == null) {
			wr = false;
		}
		// Lifts the restriction and tells the player; the lookup by name is wrapped so an offline
		// player is ignored.
		Runnable remRestriction = new Runnable() {
			public void run() {
				OASIS.noCommandPlayers.remove(player.getName());
				try {
					Bukkit.getPlayer(player.getName()).sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.GREEN + " You have been successfully authenticated.");
				} catch (Exception e) {}
			}
		};
		// Free entry needs both a verified address and an empty password. Even then the player is
		// held for 100 ticks (5 seconds at 20 ticks per second) before remRestriction runs.
		if (plugin.verifyPlayer(player.getName(), IPA) && plugin.getconfig().getString("Players." + player.getName() + ".password").equals("")) {
			event.allow();
			OASIS.noCommandPlayers.add(player.getName());
			Bukkit.getScheduler().scheduleAsyncDelayedTask(plugin, remRestriction, 100);
		} else {
			// Runs asynchronously so the console dialog does not block the login. With DialogBox
			// on, only a player with no Attempted entry and no password is recorded and offered;
			// answer 0 (Yes) promotes them through addPlayer. With DialogBox off, every login that
			// reaches this branch is recorded.
			Bukkit.getScheduler().scheduleAsyncDelayedTask(plugin, new Runnable() {
				public void run() {
					if (plugin.getconfig().getBoolean("General.DialogBox")) {
						CommandSender sender = Bukkit.getServer().getConsoleSender();
						if (!(plugin.IPconfig.isSet("Attempted." + event.getPlayer().getName())) && plugin.getconfig().getString("Players." + player.getName() + ".password").equals("")) {
							plugin.recordAttempt(player.getName(), IPA);
							OASISDialog dialog = new OASISDialog();
							int option = dialog.prompt(player.getName());
							if (option == 0)
								plugin.addPlayer(player.getName(), sender, true);
						}
					} else {
						plugin.recordAttempt(player.getName(), IPA);
					}
				}
			});
			// A player with a password is admitted and held whatever their address; only the login
			// command that onCommand lets through can release them.
			if (!(plugin.getconfig().getString("Players." + player.getName() + ".password").equals(""))) {
				OASIS.noCommandPlayers.add(player.getName());
				event.allow();
			} else if (wr) {
				OASIS.noCommandPlayers.add(player.getName());
				event.allow();
				// The teleport runs as a later main-thread task, after the login event has
				// finished; its PLUGIN cause lets it past onTeleport.
				Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
					public void run() {
						player.teleport(location);
					}
				});
			} else {
				// Otherwise the login is refused with the custom kick message, and players with
				// the oasis.broadcast permission are told about it.
				event.disallow(Result.KICK_WHITELIST, kickMessage());
				if (plugin.getconfig().getBoolean("General.opBroadcast"))
					Bukkit.broadcast(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + player.getName() + ChatColor.RESET + " tried to log into the server.", "oasis.broadcast");
			}
		}
	}

	@EventHandler
	public void onLogout(PlayerQuitEvent event) {
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName()))
			OASIS.noCommandPlayers.remove(event.getPlayer().getName());
	}

	@EventHandler
	public void onPlace(BlockPlaceEvent event) {
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName())) {
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please wait while you are authenticated...");
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onBreak(BlockBreakEvent event) {
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName())) {
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please wait while you are authenticated...");
			event.setCancelled(true);
		}
	}

	/**
	 * Runs at HIGHEST priority. A bare /oasis only gets the usage hint and is not cancelled.
	 * /oasis, /oas or /oa followed by login is explicitly uncancelled so a held player can log in,
	 * and any other command from a held player is blocked. Example: "/oa login secret" passes,
	 * "/spawn" is cancelled.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onCommand(PlayerCommandPreprocessEvent event) {
		String[] args = event.getMessage().split(" ");
		if (args.length == 1 && (args[0].equalsIgnoreCase("/oasis"))) {
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please login using: /oasis login [password]");
		} else if (args.length >= 2 && (args[0].equalsIgnoreCase("/oasis") || args[0].equalsIgnoreCase("/oas") || args[0].equalsIgnoreCase("/oa")) && args[1].equalsIgnoreCase("login")) {
			event.setCancelled(false);
		} else if (OASIS.noCommandPlayers.contains(event.getPlayer().getName())) {
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please wait while you are authenticated...");
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onRespawn(PlayerRespawnEvent event) {
		// Reads the configured location again instead of using the field cached at login.
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName()))
			event.setRespawnLocation(grabWR(plugin.getconfig().getString("General.WaitingRoom.location").split(",")));
	}

	@EventHandler
	public void onTeleport(PlayerTeleportEvent event) {
		// PLUGIN-caused teleports are allowed, which lets through both the waiting-room move and
		// the snap-back in onMove.
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName()) && event.getCause() != TeleportCause.PLUGIN ) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please wait while you are authenticated...");
		}
	}

	
	@EventHandler
	public void onInteract(PlayerInteractEvent event)
	{
		if (OASIS.noCommandPlayers.contains(event.getPlayer().getName())) {
			event.setCancelled(true);
			event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.RED + " Please wait while you are authenticated...");
		}
	}
	
	
	/**
	 * Only password holders are frozen; a held player without a password can still walk. A move
	 * that changes neither position nor view returns early; any other move teleports the player
	 * back to where they came from.
	 */
	@EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (OASIS.noCommandPlayers.contains(player.getName())) {
        	if (!(plugin.getconfig().getString("Players." + event.getPlayer().getName() + ".password").equals(""))) {
        		Location from = event.getFrom();
        		Location to = event.getTo();
        		if (from.getX() == to.getX() && from.getZ() == to.getZ() && from.getY() == to.getY() && from.getPitch() == to.getPitch() && from.getYaw() == to.getYaw())
        			return;
        		else {
        			event.getPlayer().teleport(from);
        			// Only repeat the login reminder every 60 blocked moves
        			int moves = move.getOrDefault(player.getName(), 0);
        			// Trace: with no entry the count reads 0, so the reminder is shown and 1 is
        			// stored; counts 1 to 59 are raised silently; at 60 the reminder shows again
        			// and the count resets to 1.
        			if (moves < 60 && moves != 0) {
        				move.put(player.getName(), moves + 1);
        			} else {
        				event.getPlayer().sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Please login to your account: /oasis login [password]");
        				move.put(player.getName(), 1);
        			}
        			return;
        		}
        	}
        }
    }
	
	@EventHandler
	protected void onDamage(EntityDamageEvent event) {
		if (event.getEntityType().equals(EntityType.PLAYER)) {
			// The event is not cancelled; only its damage is set to zero.
			if (OASIS.noCommandPlayers.contains(((Player) event.getEntity()).getName())) event.setDamage(0);
		}
	}

	/**
	 * Builds the location from world,x,y,z,yaw,pitch, raising y by 0.1, and returns null when the
	 * world is unknown or there are not six parts. Example: {"world","10","64","-5","90","0"}
	 * gives (10, 64.1, -5) with yaw 90 and pitch 0.
	 */
	protected Location grabWR(String[] loc) {
		World world = Bukkit.getWorld(loc[0]);
		Location location = null;
		if (world != null && loc.length == 6) {
			location = new Location(world,Double.parseDouble(loc[1]), Double.parseDouble(loc[2]) + .1,Double.parseDouble(loc[3]),Float.parseFloat(loc[4]),Float.parseFloat(loc[5]));
		}
		return location;
	}

	/**
	 * Each line of General.CustomKickMessage is added under the red Access Denied header, followed
	 * by a newline and a three-space indent, so lines [a, b] show as an indented a, then b, on
	 * their own lines.
	 */
	protected String kickMessage() {
		String kickMessage = ChatColor.BLUE + "     [OASIS] " + ChatColor.RED + "Access Denied:\n   ";
		for (String part : plugin.getconfig().getStringList("General.CustomKickMessage")) {
			kickMessage += part + "\n   ";
		}
		return kickMessage;
	}
}
