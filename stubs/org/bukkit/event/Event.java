// Stand-in for the Bukkit API's Event (Spigot 1.8.8): the base of every event.
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();
}
