/*
 * On join, swaps the player's permission handler for CustomPermissibleBase and then starts loading
 * their rank, permissions and tablist.
 */
package de.syleno.perms.bukkit.listener;

import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.bukkit.player.CustomPermissibleBase;

import java.lang.reflect.Field;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftHumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private BukkitPerms bukkitPerms;

    public PlayerJoinListener(BukkitPerms bukkitPerms) {
        this.bukkitPerms = bukkitPerms;
    }

    /**
     * LOWEST runs first, so later join handlers already see the custom permissible.
     */
    @EventHandler(priority =  EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {

        //SET CUSTOM PERMISSIBLEBASE
        try {
            // Writes the private perm field of CraftHumanEntity by reflection; if that fails, the
            // player keeps the default handler.
            Field f = CraftHumanEntity.class.getDeclaredField("perm");
            f.setAccessible(true);

            f.set(event.getPlayer(), new CustomPermissibleBase(event.getPlayer()));

            f.setAccessible(false);
        } catch(NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ignored) {}

        // The load runs asynchronously, so permissions arrive after this method returns.
        bukkitPerms.getPlayerManager().reload(event.getPlayer().getUniqueId());
    }
}
