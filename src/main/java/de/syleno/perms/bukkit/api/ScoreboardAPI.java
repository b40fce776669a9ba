package de.syleno.perms.bukkit.api;

import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.bukkit.api.tablist.DefaultTablistHandler;
import de.syleno.perms.bukkit.api.tablist.TablistInterface;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The type Scoreboard api.
 */
public class ScoreboardAPI {

    /**
     * Sets tablist interface.
     *
     * @param tablistInterface the tablist interface
     */
    public static void setTablistInterface(TablistInterface tablistInterface) {
        // Affects later tablist updates only. Call updateTablistForAll to apply it to everyone
        // online.
        BukkitPerms.getInstance().setTablistInterface(tablistInterface);
    }

    /**
     * Gets tablist interface.
     *
     * @return the tablist interface
     */
    public static TablistInterface getTablistInterface() {
        return BukkitPerms.getInstance().getTablistInterface();
    }

    /**
     * Update tablist.
     *
     * @param player the player
     */
    public static void updateTablist(Player player) {
        BukkitPerms.getInstance().getPlayerManager().updateTablist(player);
    }

    /**
     * Reset custom tablist interface.
     */
    public static void resetCustomTablistInterface() {
        // Installs a fresh default handler, discarding any custom one.
        BukkitPerms.getInstance().setTablistInterface(new DefaultTablistHandler());
    }

    /**
     * Update tablist for all.
     */
    public static void updateTablistForAll() {
        // Updates each online player in turn through updateTablist.
        Bukkit.getOnlinePlayers().forEach(ScoreboardAPI::updateTablist);
    }

    /**
     * Gets scoreboard.
     *
     * @param uniqueId the unique id
     * @return the scoreboard
     */
    public static Scoreboard getScoreboard(UUID uniqueId) {
        // Delegates to the player manager, so the plugin must already be enabled.
        return BukkitPerms.getInstance().getPlayerManager().getScoreboard(uniqueId);
    }

}
