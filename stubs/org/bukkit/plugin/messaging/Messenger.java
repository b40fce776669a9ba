// Stand-in for the Bukkit API's Messenger (Spigot 1.8.8): plugin message channels, only the members this project and the stand-ins call.
package org.bukkit.plugin.messaging;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {

    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    /**
     * The channel name is not checked, whereas Bukkit validates it and throws on a name that is
     * too long or reserved.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(plugin.getName() + "\n" + channel);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "\n" + channel);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // The plugin is ignored and a repeated registration is added again; Bukkit rejects a
        // duplicate registration with IllegalArgumentException.
        incoming.computeIfAbsent(channel, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, Collections.emptyList())) {
            try {
                listener.onPluginMessageReceived(channel, source, message);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
