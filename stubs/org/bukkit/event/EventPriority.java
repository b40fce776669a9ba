// Stand-in for the Bukkit API's EventPriority (Spigot 1.8.8): handlers run in this order, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
