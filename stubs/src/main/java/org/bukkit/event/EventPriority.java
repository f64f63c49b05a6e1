// Stand-in for the Bukkit API (not the real one): the order handlers are called in, first to last.
package org.bukkit.event;

public enum EventPriority {
	NORMAL, HIGH, HIGHEST
}
