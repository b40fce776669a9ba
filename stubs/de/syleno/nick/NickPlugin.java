// Stand-in for the CubeNick plugin: sets or clears a player's nick and calls the matching event.
package de.syleno.nick;

import de.syleno.nick.api.NickAPI;
import de.syleno.nick.event.PlayerNickEvent;
import de.syleno.nick.event.PlayerUnnickEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class NickPlugin extends JavaPlugin {

    public static final String NAME = "CubeNick";

    public void nick(Player player, String nickName) {
        NickAPI.setNick(player.getUniqueId(), nickName);
        Bukkit.getPluginManager().callEvent(new PlayerNickEvent(player));
    }

    public void unnick(Player player) {
        if (NickAPI.removeNick(player.getUniqueId()))
            Bukkit.getPluginManager().callEvent(new PlayerUnnickEvent(player));
    }
}
