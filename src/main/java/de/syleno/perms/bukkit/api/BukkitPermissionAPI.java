package de.syleno.perms.bukkit.api;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.global.rank.RankManager;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The type Bukkit permission api.
 */
public class BukkitPermissionAPI {

    /**
     * Gets rank permissions.
     *
     * @param rankName the rank name
     * @return the rank permissions
     */
    public static Set<String> getRankPermissions(String rankName) {
        return BukkitPerms.getInstance().getRankManager().getRankPermissions(RankManager.getRank(rankName, true));
    }

    /**
     * Gets player permissions sync.
     *
     * @param uniqueId the unique id
     * @return the player permissions sync
     */
    public static Set<String> getPlayerPermissionsSync(UUID uniqueId) {
        // Returns the repository result directly, unlike the consumer-based variant below.
        return BukkitPerms.getInstance().getPlayerManager().getPlayerRepository().getPermissionsSync(uniqueId);
    }

    /**
     * Gets player permissions async.
     *
     * @param uniqueId the unique id
     * @param consumer the consumer
     */
    public static void getPlayerPermissionsAsync(UUID uniqueId, Consumer<Set<String>> consumer) {
        BukkitPerms.getInstance().getPlayerManager().getPlayerRepository().getPermissionsAsync(uniqueId, consumer);
    }

    /**
     * Add rank permission.
     *
     * @param rankName   the rank name
     * @param permission the permission
     */
    public static void addRankPermission(String rankName, String permission) {
        // Rank and player permissions use the same message. The target is sent as a plain string.
        addPermission(rankName, permission);
    }

    /**
     * Remove rank permission.
     *
     * @param rankName   the rank name
     * @param permission the permission
     */
    public static void removeRankPermission(String rankName, String permission) {
        removePermission(rankName, permission);
    }

    /**
     * Add player permission.
     *
     * @param uniqueId   the unique id
     * @param permission the permission
     */
    public static void addPlayerPermission(UUID uniqueId, String permission) {
        // The UUID goes out in string form, in the same field the name overload uses.
        addPermission(uniqueId.toString(), permission);
    }

    /**
     * Add player permission.
     *
     * @param playerName the player name
     * @param permission the permission
     */
    public static void addPlayerPermission(String playerName, String permission) {
        addPermission(playerName, permission);
    }

    /**
     * Remove player permission.
     *
     * @param uniqueId   the unique id
     * @param permission the permission
     */
    public static void removePlayerPermission(UUID uniqueId, String permission) {
        removePermission(uniqueId.toString(), permission);
    }

    /**
     * Remove player permission.
     *
     * @param playerName the player name
     * @param permission the permission
     */
    public static void removePlayerPermission(String playerName, String permission) {
        removePermission(playerName, permission);
    }

    /**
     * When permissions loaded.
     *
     * @param uniqueId the unique id
     * @param consumer the consumer
     */
    public static void whenPermissionsLoaded(UUID uniqueId, Consumer<Void> consumer) {
        // If the player already has a permission attachment, the consumer runs at once on the
        // calling thread.
        if (BukkitPerms.getInstance().getPlayerManager().getPermissionAttachments().containsKey(uniqueId)) {
            consumer.accept(null);
        } else {
            // Otherwise the consumer is queued per player. The copy-on-write list tolerates
            // iteration while more consumers are added.
            List<Consumer<Void>> list = BukkitPerms.getInstance().getPlayerManager().getPermissionsLoadedOnJoin().getOrDefault(uniqueId, new CopyOnWriteArrayList<>());
            list.add(consumer);
            // put stores the list again because getOrDefault may have returned a new, unmapped
            // list.
            BukkitPerms.getInstance().getPlayerManager().getPermissionsLoadedOnJoin().put(uniqueId, list);
        }
    }

    /**
     * Add permission.
     *
     * @param player     the player
     * @param permission the permission
     */
    private static void addPermission(String player, String permission) {
        // Plugin messages travel through a connected player. With nobody online nothing can be
        // sent, and the change is dropped.
        if (Bukkit.getOnlinePlayers().size() == 0) {
            System.out.println("[Permissions] Can't send message!");
            return;
        }

        ByteArrayDataOutput output = ByteStreams.newDataOutput();
        // Payload: the PERMISSIONS tag, the action, the target and the permission, each written
        // with writeUTF.
        output.writeUTF("PERMISSIONS");
        output.writeUTF("add_permission");
        output.writeUTF(player);
        output.writeUTF(permission);
        // Any online player can carry the message; the first one from the iterator is used.
        Player sender = Bukkit.getOnlinePlayers().iterator().next();
        sender.sendPluginMessage(BukkitPerms.getInstance(), "BungeeCord", output.toByteArray());
    }

    /**
     * Remove permission.
     *
     * @param player     the player
     * @param permission the permission
     */
    private static void removePermission(String player, String permission) {
        // Same guard and payload layout as addPermission, with the action remove_permission.
        if (Bukkit.getOnlinePlayers().size() == 0) {
            System.out.println("[Permissions] Can't send message!");
            return;
        }

        ByteArrayDataOutput output = ByteStreams.newDataOutput();
        output.writeUTF("PERMISSIONS");
        output.writeUTF("remove_permission");
        output.writeUTF(player);
        output.writeUTF(permission);
        Player sender = Bukkit.getOnlinePlayers().iterator().next();
        sender.sendPluginMessage(BukkitPerms.getInstance(), "BungeeCord", output.toByteArray());
    }

}
