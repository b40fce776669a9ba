// Stand-in for the Bukkit API's Listener (Spigot 1.8.8): marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {
}
