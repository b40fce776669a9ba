// Stand-in for the Bukkit API's HandlerList (Spigot 1.8.8): each event type keeps one; the stand-in plugin manager keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
