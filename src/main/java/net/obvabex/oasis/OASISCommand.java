/*
 * Handles the plugin's /oasis and /op commands on a Bukkit server. onCommand first splits on the
 * command name, and then, for /oasis, on the number of arguments and the first word. It checks a
 * permission node before each action and reads or writes the main config and the IP config through
 * the OASIS instance. Registration and login store a salted PBKDF2 string under
 * Players.<name>.password; hashPassword builds it and checkPassword verifies it. verifyIP,
 * filterList and colorPermissions support the add, remove and list subcommands and the help
 * screen, and every path through onCommand returns true.
 */
package net.obvabex.oasis;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;

public class OASISCommand implements CommandExecutor {
  
  /**
   * Plugin instance through which every config read, config save, reload and player list change in
   * this class goes.
   */
  OASIS plugin;
  FileConfiguration IPconfig;
  
  /**
   * Keeps the plugin and the IP configuration given at registration; neither is replaced
   * afterwards.
   */
  public OASISCommand(OASIS instance, FileConfiguration IPconfig) {
    this.plugin = instance;
    this.IPconfig = IPconfig;
  }

  @EventHandler(priority=EventPriority.HIGHEST)
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)throws NullPointerException {
    
    // Any command name other than exactly "op" enters this branch, but only "oasis" does anything
    // in it; other names fall through to the return true at the end of the branch without a
    // message.
    if ((!cmd.getName().equals("op"))) {
      boolean consoleOnly = plugin.getconfig().getBoolean("General.ConsoleOnlyCommands");
      boolean isPlayer = sender instanceof Player;
      
      // The condition reduces to "ConsoleOnlyCommands is off, or the sender is not a player". When
      // the flag is on, a player gets the console-only message at the else, so the subcommands
      // that also require isPlayer (wr, reg, unreg, login) cannot be reached at all.
      if ((consoleOnly && !isPlayer) || (!consoleOnly)){
        
      /// OASIS Command
    if (cmd.getName().equalsIgnoreCase("oasis")) {
      
      // A bare /oasis shows the colour-coded help list rather than an error.
      if (args.length == 0) {
        colorPermissions(sender);
        return true;
      }

      if (args.length == 1) {
        
        String arg1 = args[0];
        
        // Reload rereads both files through the plugin's own reload methods and then checks the
        // waiting-room setting. A location that does not split into six comma-separated fields
        // while the room is enabled only produces a console warning; for example, an empty string
        // splits into one field.
        if (arg1.equalsIgnoreCase("reload") && sender.hasPermission("oasis.reload")) {
          plugin.reloadconfig();
          plugin.reloadIPconfig();
          sender.sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.GREEN + " Config files successfully reloaded.");
          
          if (plugin.getconfig().getString("General.WaitingRoom.location").split(",").length != 6 && plugin.getconfig().getBoolean("General.WaitingRoom.enabled")) {
            Bukkit.getServer().getConsoleSender().sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Waiting-Room disabled because location is not set!");
          }
         
          
        } else if (arg1.equalsIgnoreCase("forcereload") && sender.hasPermission("oasis.reload")) {
          // Unlike reload, this calls Bukkit's reloadConfig and then disables and re-enables the
          // whole plugin through its loader, so the plugin's disable and enable logic runs again
          // in that order.
          plugin.reloadConfig();
          plugin.getPluginLoader().disablePlugin(plugin);
          plugin.getPluginLoader().enablePlugin(plugin);
          
        } else if ((arg1.equalsIgnoreCase("add")) && (sender.hasPermission("oasis.add"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You have to specify a player to add to the list.");
          return true;
          
        } else if ((arg1.equalsIgnoreCase("remove")) && (sender.hasPermission("oasis.remove"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You have to specify a player to remove from the list.");
          return true;
          
        } else if ((arg1.equalsIgnoreCase("list")) && (sender.hasPermission("oasis.list"))) {
          // Missing sections make getConfigurationSection return null, so getKeys throws and the
          // catch substitutes an empty set; the list output then simply omits that group.
          plugin.getIPconfig().options().copyDefaults(true);
          Set<String> allowedPlayers;
          Set<String> attemptedPlayers;
          try {
          allowedPlayers = plugin.getIPconfig().getConfigurationSection("Allowed").getKeys(false);
          } catch(Exception e) {allowedPlayers = new HashSet<String>();}
          try {
          attemptedPlayers = plugin.getIPconfig().getConfigurationSection("Attempted").getKeys(false);
          } catch (Exception e) {attemptedPlayers = new HashSet<String>();}
          
          if (allowedPlayers.isEmpty() && attemptedPlayers.isEmpty()) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "The lists are empty.");
            return true;
          } else {
            // Allowed names print first in green, then attempted names in red, so the header
            // doubles as a colour legend. Order within each group follows the key set returned by
            // the config.
            sender.sendMessage(ChatColor.BLUE + "----------[OASIS]----------\n" + ChatColor.YELLOW + ChatColor.UNDERLINE + "Players List:" + ChatColor.GREEN + " Allowed " + ChatColor.RED + "Attempted");
            sender.sendMessage(" ");
              
              for (String player : allowedPlayers) {
                sender.sendMessage(ChatColor.GREEN + player);
              }
              for (String player : attemptedPlayers) {
                sender.sendMessage(ChatColor.RED + player);
              }
            }
          return true;
          
        } else if ((arg1.equalsIgnoreCase("wr")) && (sender.hasPermission("oasis.wr") && isPlayer)) {
          if (plugin.getconfig().getBoolean("General.WaitingRoom.enabled")) {
            plugin.getconfig().set("General.WaitingRoom.enabled", false);
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "Waiting-Room disabled!");
            
          } else {
            plugin.getconfig().set("General.WaitingRoom.enabled", true);
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "Waiting-Room enabled!");
          }
          
          plugin.saveconfig();
          
        } else if ((arg1.equalsIgnoreCase("reg") || (arg1.equalsIgnoreCase("unreg")) || (arg1.equalsIgnoreCase("login"))) && (sender.hasPermission("oasis.password") && isPlayer)) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Please enter a password.");
          
        } else if (arg1.equalsIgnoreCase("blacklist") && (sender.hasPermission("oasis.blacklist"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Please specify a player: /oasis blacklist [player]");
          
        } else if (!(arg1.equalsIgnoreCase("forcereload")) && 
          (!arg1.equalsIgnoreCase("wr")) && 
          (!arg1.equalsIgnoreCase("add")) && 
          (!arg1.equalsIgnoreCase("remove")) && 
          (!arg1.equalsIgnoreCase("list")) && 
          (!arg1.equalsIgnoreCase("reg")) && 
          (!arg1.equalsIgnoreCase("unreg")) && 
          (!arg1.equalsIgnoreCase("login")) && 
          (!arg1.equalsIgnoreCase("blacklist"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Type /oasis to view the commands.");
          
        } else if (!isPlayer) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You must be a player to use this command.");
          
        } else if (arg1.equalsIgnoreCase("forcereload") || 
          arg1.equalsIgnoreCase("wr") || 
          arg1.equalsIgnoreCase("add") || 
          arg1.equalsIgnoreCase("remove") || 
          arg1.equalsIgnoreCase("list") || 
          arg1.equalsIgnoreCase("reg") || 
          arg1.equalsIgnoreCase("unreg") ||
          arg1.equalsIgnoreCase("login") ||
          arg1.equalsIgnoreCase("blacklist")) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You do not have permission to use this command.");
          
        }
      } else if (args.length == 2) {
        String arg1 = args[0];
        String arg2 = args[1];
        
        if ((arg1.equalsIgnoreCase("add")) && (sender.hasPermission("oasis.add"))) {
          // The true flag is passed through to the plugin's addPlayer unchanged; what it controls
          // is decided there.
          plugin.addPlayer(arg2, sender, true);
          return true;
          
        } else if ((arg1.equalsIgnoreCase("remove")) && (sender.hasPermission("oasis.remove"))) {
          plugin.removePlayer(arg2, sender, true);
          return true;
          
        } else if ((arg1.equalsIgnoreCase("list")) && (sender.hasPermission("oasis.list"))) {
          
          // Same null-section fallback as the one-argument list: an absent Allowed or Attempted
          // section becomes an empty collection.
          plugin.getIPconfig().options().copyDefaults(true);
          Set<String> allowedPlayers;
          Set<String> attemptedPlayers;
          try {
          allowedPlayers = plugin.getIPconfig().getConfigurationSection("Allowed").getKeys(false);
          } catch(Exception e) {allowedPlayers = new HashSet<String>();}
          try {
          attemptedPlayers = plugin.getIPconfig().getConfigurationSection("Attempted").getKeys(false);
          } catch (Exception e) {attemptedPlayers = new HashSet<String>();}
          
          // The filter word is matched without regard to case, so "Allowed" and "ALLOWED" both
          // select the allowed group.
          if (arg2.equalsIgnoreCase("allowed")) {
            if (allowedPlayers.isEmpty()) {
              sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "The allowed list is empty.");
            } else {
              sender.sendMessage(ChatColor.BLUE + "----------[OASIS]----------\n" + ChatColor.YELLOW + ChatColor.UNDERLINE + "Allowed Players List:");
              sender.sendMessage(" ");
              
              for (String player : allowedPlayers) {
                sender.sendMessage(ChatColor.GREEN + player);
              }
              return true;
            }
          } else if (arg2.equalsIgnoreCase("attempted")) {
            if (attemptedPlayers.isEmpty()) {
              sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "The attempted list is empty.");
              return true;
            } else {
              sender.sendMessage(ChatColor.BLUE + "----------[OASIS]----------\n" + ChatColor.YELLOW + ChatColor.UNDERLINE + "Attempted Players List:");
              sender.sendMessage(" ");
              
              for (String player : attemptedPlayers) {
                sender.sendMessage(ChatColor.RED + player);
              }
            }
          } else if (attemptedPlayers.contains(arg2) || allowedPlayers.contains(arg2)) {
            HashMap<String, String> filteredList = filterList(arg2);
            sender.sendMessage(ChatColor.BLUE + "----------[OASIS]----------\n" + ChatColor.YELLOW + ChatColor.UNDERLINE + arg2 + "'s IPs" + ChatColor.GREEN + " Allowed " + ChatColor.RED + "Attempted");
            sender.sendMessage(" ");
            
            // Each IP is coloured by the tag filterList stored for it, green for "allowed" and red
            // for anything else.
            for (String ip : filteredList.keySet()) {
              if (filteredList.get(ip).equals("allowed")) {
                sender.sendMessage(ChatColor.GREEN + ip);
              } else {
                sender.sendMessage(ChatColor.RED + ip);
              }
            }
            return true;
          } else {
            // Any other second word that is not a stored player name ends here, including
            // misspelled filters.
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "The only available list filters are: attempted, allowed, or [player].");
            return true;
          }
          
        } else if ((arg1.equalsIgnoreCase("wr")) && (sender.hasPermission("oasis.wr") && isPlayer)) {
          if (arg2.equalsIgnoreCase("set")) {
            // The location is saved as world,x,y,z,yaw,pitch, the six fields the reload check
            // expects. Coordinates keep up to three decimals, so x = 12.34567 becomes "12.346" and
            // y = 64.0 becomes "64"; yaw and pitch are written as plain float text such as "90.0".
            Location loc = ((Player)sender).getLocation();
            DecimalFormat fmt = new DecimalFormat("0.###");
            String location = loc.getWorld().getName() + "," + fmt.format(loc.getX()) + "," + fmt.format(loc.getY()) + "," + fmt.format(loc.getZ()) + "," + loc.getYaw() + "," + loc.getPitch();
          
            plugin.getconfig().set("General.WaitingRoom.location", location);
        
            plugin.saveconfig();
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have set the Waiting-Room to: " + location);
          
          } 
        } else if ((arg1.equalsIgnoreCase("reg")) && (sender.hasPermission("oasis.password") && isPlayer)) {
          // An empty stored value means "not registered"; only then is a new hash written. Each
          // registration draws a fresh 16-byte random salt, so two players with the same password
          // get different stored strings.
          if (plugin.getconfig().getString("Players." + sender.getName() + ".password").equals("")) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            plugin.getconfig().set("Players." + sender.getName() + ".password", hashPassword(arg2, salt));
          
            plugin.saveconfig();
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "You have successfully registered a password.");
          } else {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You already have a password.\nRemove it first: /oasis unreg [password]");
          }
        } else if ((arg1.equalsIgnoreCase("unreg")) && (sender.hasPermission("oasis.password") && isPlayer)) {
          // checkPassword is tried first; for an unregistered player the stored value is "", which
          // takes the plain comparison path and fails for any non-empty argument. The second
          // branch then reports the missing registration instead of a wrong password.
          if (checkPassword(arg2, plugin.getconfig().getString("Players." + sender.getName() + ".password"))) {
            plugin.getconfig().set("Players." + sender.getName() + ".password", "");
          
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.GREEN + "Password successfully removed.");
            plugin.saveconfig();
          } else if (plugin.getconfig().getString("Players." + sender.getName() + ".password").equals("")) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You have not registered yet:\n /oasis reg [password]");
          } else {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Invalid Password.");
          }
        } else if ((arg1.equalsIgnoreCase("login")) && (sender.hasPermission("oasis.password") && isPlayer)) {
          // A correct password removes the sender's name from OASIS.noCommandPlayers, the shared
          // static set kept by the plugin class; nothing here adds names to it.
          if (checkPassword(arg2, plugin.getconfig().getString("Players." + sender.getName() + ".password"))) {
            OASIS.noCommandPlayers.remove(sender.getName());
          
            sender.sendMessage(ChatColor.BLUE + "[OASIS]" + ChatColor.GREEN + " You have been successfully authenticated.");
          
          } else if (!plugin.getconfig().getString("Players." + sender.getName() + ".password").equals("")) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Invalid Password.");
          } else {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Register first: /oasis reg [password]");
          }
        } else if (!(arg1.equalsIgnoreCase("forcereload")) && 
          (!arg1.equalsIgnoreCase("wr")) && 
          (!arg1.equalsIgnoreCase("add")) && 
          (!arg1.equalsIgnoreCase("remove")) && 
          (!arg1.equalsIgnoreCase("list")) && 
          (!arg1.equalsIgnoreCase("reg")) && 
          (!arg1.equalsIgnoreCase("unreg")) && 
          (!arg1.equalsIgnoreCase("login")) && 
          (!arg1.equalsIgnoreCase("blacklist"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Type /oasis to view the commands.");
          
        } else if (!isPlayer) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You must be a player to use this command.");
          
        } else if (arg1.equalsIgnoreCase("forcereload") || 
          arg1.equalsIgnoreCase("wr") || 
          arg1.equalsIgnoreCase("add") || 
          arg1.equalsIgnoreCase("remove") || 
          arg1.equalsIgnoreCase("list") || 
          arg1.equalsIgnoreCase("reg") || 
          arg1.equalsIgnoreCase("unreg") ||
          arg1.equalsIgnoreCase("login") ||
          arg1.equalsIgnoreCase("blacklist")) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You do not have permission to use this command.");
        }
      } else if (args.length == 3) {
        
        String arg1 = args[0];
        String arg2 = args[1];
        String arg3 = args[2];
        
        if ((arg1.equalsIgnoreCase("add")) && (sender.hasPermission("oasis.add"))) {
          // The IP is validated before the plugin is called, so addPlayerDirect and
          // removePlayerDirect only ever receive dotted four-part addresses.
          if (!verifyIP(arg3)) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Error: That is not a valid IP Address.");
            return true;
          }
          plugin.addPlayerDirect(arg2, arg3, sender);
          return true;
          
        } else if ((arg1.equalsIgnoreCase("remove")) && (sender.hasPermission("oasis.remove"))) {
          if (!verifyIP(arg3)) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Error: That is not a valid IP Address.");
            return true;
          }
          plugin.removePlayerDirect(arg2, arg3, sender);
          return true;
          
        } else if ((!arg1.equalsIgnoreCase("add") && !arg1.equalsIgnoreCase("remove"))) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Type /oasis to view the commands.");
        
        } else if (!isPlayer) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You must be a player to use this command.");
          
        } else if (arg1.equalsIgnoreCase("forcereload") || 
          arg1.equalsIgnoreCase("wr") || 
          arg1.equalsIgnoreCase("add") || 
          arg1.equalsIgnoreCase("remove") || 
          arg1.equalsIgnoreCase("list") || 
          arg1.equalsIgnoreCase("reg") || 
          arg1.equalsIgnoreCase("unreg") ||
          arg1.equalsIgnoreCase("login")) {
          sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "You do not have permission to use this command.");
        }
      } else {
        colorPermissions(sender);
        return true;
      }
    }
    
       } else {
        // Shown when ConsoleOnlyCommands is on and the sender is a player.
        sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Only the console can use this command.");
      }// End OASIS command
      return true;
    
    }
    // OP PROTECTION
     if (cmd.getName().equals("op")) {
      
      // When protect is on, players must supply the configured password as a second argument; the
      // console is never asked for it.
      boolean enabled = plugin.getconfig().getBoolean("General.opProtection.protect");
      
      if (args.length == 0) {
        if (enabled) {
          sender.sendMessage(ChatColor.RED + "Usage: /op [player] [password]");
        } else {
          sender.sendMessage(ChatColor.RED + "Usage: /op [player]");
        }
        return true;
      }
      // Resolved by name before any permission check; no player is opped unless a later branch
      // allows it.
      OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
      // A player needs op status or bukkit.command.op.give. The password is compared with the
      // configured value using plain equals, so the match is case-sensitive.
      if ((sender instanceof Player && (sender.isOp() || sender.hasPermission("bukkit.command.op.give")))) {
        
        if (enabled) {
          // With protection on, only exactly two arguments can succeed; three or more skip every
          // branch and reach the final return true without a message.
          if(args.length == 1) {
            sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Access Denied: Invalid Password.");
            return true;
          } else if (args.length == 2) {
            String password = plugin.getconfig().getString("General.opProtection.password");
            if (args[1].equals(password)) {
              player.setOp(true);
              Command.broadcastCommandMessage(sender, "Opped " + args[0]);
              return true;
            } else {
              sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Access Denied: Invalid Password.");
              return true;
            }
          }
        } else {
          player.setOp(true);
          Command.broadcastCommandMessage(sender, "Opped " + args[0]);
          return true;
        }
      } else if(!(sender instanceof Player)) {
        player.setOp(true);
        Command.broadcastCommandMessage(sender, "Opped " + args[0]);
        return true;
      } else {
        sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.RED + "Access Denied: You are not allowed to set OPs.");
        return true;
      }
    }
          // Reached only by the op branch when protection is on and more than two arguments were
          // given.
          return true;
  }
    /**
     * Derives a 256-bit key with PBKDF2-HMAC-SHA256 over 100000 iterations and returns "PBKDF2:"
     * plus the Base64 salt and the Base64 key, joined by colons. A 16-byte salt encodes to 24
     * characters and the 32-byte key to 44, and Base64 never produces a colon, so the three parts
     * split cleanly.
     */
    private String hashPassword(String password, byte[] salt) {
     try {
       byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100000, 256)).getEncoded();
       return "PBKDF2:" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
     } catch (GeneralSecurityException e) {
       // A missing algorithm is turned into an unchecked exception, so a command that hashes fails
       // with an exception rather than storing a partial value.
       throw new IllegalStateException(e);
     }
  }
    /**
     * Values without the "PBKDF2:" prefix, including the "" used for "not registered", are
     * compared as plain text. For hashed values, field 1 after splitting on colons is the Base64
     * salt; the password is re-hashed with it and the whole rebuilt string is compared with the
     * stored one through MessageDigest.isEqual.
     */
    private boolean checkPassword(String password, String stored) {
     if (!stored.startsWith("PBKDF2:")) {
       return password.equals(stored);
     }
     return MessageDigest.isEqual(hashPassword(password, Base64.getDecoder().decode(stored.split(":")[1])).getBytes(), stored.getBytes());
  }
    private boolean verifyIP(String IP) {
     boolean valid = true;
     String[] parts = IP.split("\\.");
     if (parts.length != 4) {
       valid = false;
     }
     for (String s : parts) {
       try {
         int i = Integer.parseInt(s);
         if (i < 0 || i > 255) {
           valid = false;
         }
       } catch (NumberFormatException e) {
         valid = false;
       }
     }
     return valid;
  }
    /**
     * Builds a map from each IP to "allowed" or "attempted" for every stored name matching the
     * given one without regard to case. The attempted pass runs second and overwrites, so an IP
     * present in both lists ends up tagged "attempted".
     */
    public HashMap<String, String> filterList(String player) {
    HashMap<String, String> newList = new HashMap<String, String>();
    Map<String, Object> allowedPlayers;
    Map<String, Object> attemptedPlayers;
    
    // Absent sections become empty maps through the same null-section fallback used by the list
    // command, so an unknown player yields an empty result rather than an exception.
    try {
    allowedPlayers = plugin.getIPconfig().getConfigurationSection("Allowed").getValues(false);
    } catch(Exception e) {allowedPlayers = new HashMap<String, Object>();}
    try {
     attemptedPlayers = plugin.getIPconfig().getConfigurationSection("Attempted").getValues(false);
    } catch(Exception e) {attemptedPlayers = new HashMap<String, Object>();}

    for (String key : allowedPlayers.keySet()) {
      if (key.equalsIgnoreCase(player)) {
      // Each player's value is treated as a list of IP strings; the cast is unchecked, so a value
      // of another type would fail at this line.
      List<String> ips = (List<String>) allowedPlayers.get(key);
      
            for (String line : ips) {
              newList.put(line, "allowed");
            }
          }
        }
     for (String key : attemptedPlayers.keySet()) {
      if (key.equalsIgnoreCase(player)) {
      List<String> ips = (List<String>) attemptedPlayers.get(key);
      
            for (String line : ips) {
              newList.put(line, "attempted");
            }
          }
        }
    return newList;
  }
    /**
     * Prints every subcommand to every sender regardless of access. Green marks the ones the
     * sender holds the permission for and red marks the ones they lack, so the list also shows
     * what the sender may use.
     */
    public void colorPermissions(CommandSender sender) {
        sender.sendMessage(ChatColor.BLUE + "[OASIS] " + ChatColor.YELLOW + "Commands:");
        if (sender.hasPermission("oasis.reload")) {
          sender.sendMessage(ChatColor.YELLOW + "Reload OASIS: " + ChatColor.GREEN + "/oasis reload");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Reload OASIS: " + ChatColor.RED + "/oasis reload");
        }
        if (sender.hasPermission("oasis.add")) {
          sender.sendMessage(ChatColor.YELLOW + "Add Player to List: " + ChatColor.GREEN + "/oasis add [player]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Add Player to List: " + ChatColor.RED + "/oasis add [player]");
        }
        if (sender.hasPermission("oasis.remove")) {
          sender.sendMessage(ChatColor.YELLOW + "Remove Player From List: " + ChatColor.GREEN + "/oasis remove [player]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Remove Player From List: " + ChatColor.RED + "/oasis remove [player]");
        }
        if (sender.hasPermission("oasis.list")) {
          sender.sendMessage(ChatColor.YELLOW + "List of Allowed and Attempted Players: " + ChatColor.GREEN + "/oasis list [filter]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "List of Allowed and Attempted Players: " + ChatColor.RED + "/oasis list [filter]");
        }
        // reg, unreg and login all share the single oasis.password node, so these three lines are
        // always the same colour.
        if (sender.hasPermission("oasis.password")) {
          sender.sendMessage(ChatColor.YELLOW + "Register a password: " + ChatColor.GREEN + "/oasis reg [password]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Register a password: " + ChatColor.RED + "/oasis reg [password]");
        }
        if (sender.hasPermission("oasis.password")) {
          sender.sendMessage(ChatColor.YELLOW + "Remove your password: " + ChatColor.GREEN + "/oasis unreg [password]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Remove your password: " + ChatColor.RED + "/oasis unreg [password]");
        }
        if (sender.hasPermission("oasis.password")) {
          sender.sendMessage(ChatColor.YELLOW + "Login to your player: " + ChatColor.GREEN + "/oasis login [password]");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Login to your player: " + ChatColor.RED + "/oasis login [password]");
        }
        // wr set and the wr toggle share oasis.wr, and both also require a player sender in
        // onCommand, which this colouring does not reflect.
        if (sender.hasPermission("oasis.wr")) {
          sender.sendMessage(ChatColor.YELLOW + "Set Waiting-Room Location: " + ChatColor.GREEN + "/oasis wr set");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Set Waiting-Room Location: " + ChatColor.RED + "/oasis wr set");
        }
        if (sender.hasPermission("oasis.wr")) {
          sender.sendMessage(ChatColor.YELLOW + "Toggle Waiting-Room: " + ChatColor.GREEN + "/oasis wr");
        } else {
          sender.sendMessage(ChatColor.YELLOW + "Toggle Waiting-Room: " + ChatColor.RED + "/oasis wr");
        }
  }
}
