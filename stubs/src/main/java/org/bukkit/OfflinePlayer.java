// Stand-in for the Bukkit API (not the real one): a player by name, online or not; op status lasts for the server's run.
package org.bukkit;

public class OfflinePlayer {
	protected final Server server;
	private final String name;

	public OfflinePlayer(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return server.ops.contains(name);
	}

	public void setOp(boolean value) {
		if (value)
			server.ops.add(name);
		else
			server.ops.remove(name);
	}
}
