// Stand-in for CraftBukkit's CraftPlayer (1.8.8, v1_8_R3): an online player; what would go to the client is printed.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

import standin.Output;

public class CraftPlayer extends CraftHumanEntity implements Player {

    private final String name;
    private final UUID uniqueId;
    private volatile String displayName;
    private volatile Scoreboard scoreboard;

    public CraftPlayer(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.displayName = name;
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        this.perm = new PermissibleBase(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName == null ? name : displayName;
        System.out.println("[display] " + name + ": " + this.displayName);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Throws IllegalArgumentException where Bukkit throws ChannelNotRegisteredException, and
        // skips CraftPlayer's message size check and its silent drop for channels the client never
        // registered.
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(source, channel))
            throw new IllegalArgumentException("Plugin " + source.getName() + " has not registered the outgoing channel " + channel);
        System.out.println("[plugin message] " + name + " " + channel + ": " + Output.escape(message));
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }
}
