// Stand-in for the Bukkit API's PluginMessageListener (Spigot 1.8.8).
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
