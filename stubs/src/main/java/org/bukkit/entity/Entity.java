// Stand-in for the Bukkit API (not the real one): something in the world; the stand-in's only entities are players.
package org.bukkit.entity;

public interface Entity {
}
