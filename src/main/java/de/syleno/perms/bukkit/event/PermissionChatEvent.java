/*
 * Bukkit event that carries one chat line's sender, message, format and receivers. Listeners
 * change these fields in place or cancel the event; the tests show that a changed format and
 * receiver set decide who sees which line, and that a cancelled line never appears.
 */
package de.syleno.perms.bukkit.event;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Called before a chat line is sent. Listeners may cancel it or change its format, message and
 * receivers; null receivers send the line to everyone.
 */
public class PermissionChatEvent extends Event implements Cancellable {

    /**
     * Bukkit finds handlers through the static getHandlerList, so getHandlers and getHandlerList
     * must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private String message;
    private String chatFormat;
    /**
     * Null until a listener sets it; the set is stored as it is given.
     */
    private Set<Player> receivers;
    private boolean cancelled;

    public PermissionChatEvent(Player player, String message, String chatFormat) {
        this.player = player;
        this.message = message;
        this.chatFormat = chatFormat;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChatFormat() {
        return chatFormat;
    }

    public void setChatFormat(String chatFormat) {
        this.chatFormat = chatFormat;
    }

    public Set<Player> getReceivers() {
        return receivers;
    }

    public void setReceivers(Set<Player> receivers) {
        this.receivers = receivers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
