// Stand-in for the Bukkit API (not the real one): a command of plugin.yml and its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.Bukkit;

public class Command {
	private final String name;
	private CommandExecutor executor;

	public Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	// As on Bukkit, the labels were registered from plugin.yml when the plugin loaded: aliases set later change none.
	public void setAliases(List<String> aliases) {
	}

	public boolean execute(CommandSender sender, String label, String[] args) {
		return executor.onCommand(sender, this, label, args);
	}

	public static void broadcastCommandMessage(CommandSender source, String message) {
		source.sendMessage(message);
		if (source != Bukkit.getConsoleSender())
			Bukkit.getConsoleSender().sendMessage("[" + source.getName() + ": " + message + "]");
	}
}
