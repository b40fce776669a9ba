// Stand-in for the Bukkit API's Server (Spigot 1.8.8): a concrete class holding the server's state, with only the members this project and the host stand-in call.
package org.bukkit;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    // in join order
    private final List<Player> players = new CopyOnWriteArrayList<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public Player getPlayerExact(String name) {
        for (Player player : players)
            if (player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : players)
            if (player.getUniqueId().equals(uuid))
                return player;
        return null;
    }

    // The exact name first, else the online player with the shortest name starting with the given text.
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null)
            return found;
        String start = name.toLowerCase();
        for (Player player : players)
            if (player.getName().toLowerCase().startsWith(start) && (found == null || player.getName().length() < found.getName().length()))
                found = player;
        return found;
    }

    /**
     * Only printed to the console, so players receive nothing; Bukkit also sends the message to
     * every online player holding the user broadcast permission.
     */
    public void broadcastMessage(String message) {
        System.out.println("[broadcast] " + message);
    }
}
