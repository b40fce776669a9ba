// Stand-in for the Bukkit API's Player (Spigot 1.8.8): only the members this project calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Unlike Bukkit's Player, this stub extends no interface and declares only these methods.
 */
public interface Player {

    String getName();

    UUID getUniqueId();

    String getDisplayName();

    void setDisplayName(String name);

    boolean isOp();

    void setOp(boolean value);

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);

    void sendMessage(String message);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);
}
