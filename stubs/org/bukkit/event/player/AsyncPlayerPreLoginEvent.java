// Stand-in for the Bukkit API's AsyncPlayerPreLoginEvent (Spigot 1.8.8): only the members this project and the host stand-in call.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {

    /**
     * Only two of the results; Bukkit's enum also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result {
        ALLOWED, KICK_OTHER
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final UUID uniqueId;
    private volatile Result result = Result.ALLOWED;

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }

    public void setLoginResult(Result result) {
        this.result = result;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
