package de.syleno.perms.bukkit.api;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The type Bukkit rank api.
 */
public class BukkitRankAPI {

    /**
     * Gets rank sync.
     *
     * @param uniqueId the unique id
     * @return the rank sync
     */
    public static Rank getRankSync(UUID uniqueId) {
        // A cached rank is preferred. Only on a cache miss is the repository queried.
        if (BukkitPerms.getInstance().getPlayerManager().getPlayerCache().containsKey(uniqueId))
            return BukkitPerms.getInstance().getPlayerManager().getPlayerCache().get(uniqueId);
        return BukkitPerms.getInstance().getPlayerManager().getPlayerRepository().getRankSync(uniqueId);
    }

    /**
     * Gets rank async.
     *
     * @param uniqueId the unique id
     * @param consumer the consumer
     */
    public static void getRankAsync(UUID uniqueId, Consumer<Rank> consumer) {
        if (BukkitPerms.getInstance().getPlayerManager().getPlayerCache().containsKey(uniqueId)) {
            // On a cache hit the consumer runs immediately on the calling thread.
            consumer.accept(BukkitPerms.getInstance().getPlayerManager().getPlayerCache().get(uniqueId));
            return;
        }
        BukkitPerms.getInstance().getPlayerManager().getPlayerRepository().getRankAsync(uniqueId, consumer);
    }

    /**
     * Gets rank async.
     *
     * @param name     the name
     * @param consumer the consumer
     */
    public static void getRankAsync(String name, Consumer<Rank> consumer) {
        // getPlayerExact needs the full name, so an offline player is not taken for an online one
        // whose name starts with it.
        Player player = Bukkit.getPlayerExact(name);
        if (player != null) {
            if (BukkitPerms.getInstance().getPlayerManager().getPlayerCache().containsKey(player.getUniqueId())) {
                consumer.accept(BukkitPerms.getInstance().getPlayerManager().getPlayerCache().get(player.getUniqueId()));
            } else {
                // The player is online but not cached, so the player manager supplies the rank.
                BukkitPerms.getInstance().getPlayerManager().get(player.getUniqueId(), consumer);
            }
        } else {
            try {
                // For an offline player the name is resolved to a UUID first. Any failure reaches
                // the consumer as null.
                BukkitPerms.getInstance().getPlayerManager().getPlayerRepository().getRankAsync(BukkitPerms.getInstance().getNameToUUIDResolver().resolve(name), consumer);
            } catch (Exception ex) {
                ex.printStackTrace();
                consumer.accept(null);
            }
        }
    }

    /**
     * Sets rank.
     *
     * @param uniqueId the unique id
     * @param rankName the rank name
     */
    public static void setRank(UUID uniqueId, String rankName) {
        // -1 with a null format selects the untimed set_rank message.
        sendRankToBungee(uniqueId.toString(), rankName, -1, null);
    }

    /**
     * Sets rank.
     *
     * @param uniqueId the unique id
     * @param rankName the rank name
     * @param time     the time
     * @param format   the format
     */
    public static void setRank(UUID uniqueId, String rankName, int time, String format) {
        // The message is timed only when time is not -1 and format is non-null; otherwise it is
        // sent untimed.
        sendRankToBungee(uniqueId.toString(), rankName, time, format);
    }

    /**
     * Sets rank.
     *
     * @param playerName the player name
     * @param rankName   the rank name
     */
    public static void setRank(String playerName, String rankName) {
        sendRankToBungee(playerName, rankName, -1, null);
    }

    /**
     * Sets rank.
     *
     * @param playerName the player name
     * @param rankName   the rank name
     * @param time       the time
     * @param format     the format
     */
    public static void setRank(String playerName, String rankName, int time, String format) {
        sendRankToBungee(playerName, rankName, time, format);
    }

    /**
     * Send rank to bungee.
     *
     * @param player   the player
     * @param rankName the rank name
     * @param amount   the amount
     * @param format   the format
     */
    private static void sendRankToBungee(String player, String rankName, int amount, String format) {
        // The rank name is checked locally before sending. Unknown ranks are only logged.
        Rank rank = RankManager.getRank(rankName, true);
        if (rank == null) {
            System.out.println("[Permissions] ERROR: Rank '" + rankName + "' for the player '" + player + "' not exists!");
            return;
        }
        // An online player is needed to carry the message. With none online, the change is
        // dropped.
        if (Bukkit.getOnlinePlayers().size() == 0) {
            System.out.println("[Permissions] Can't send message!");
            return;
        }

        // set_rank_timed needs both values. For example, amount 30 with a null format falls back
        // to set_rank.
        if (amount != -1 && format != null) {
            ByteArrayDataOutput output = ByteStreams.newDataOutput();
            // Payload: tag, action, target, rank name, amount as an int, then the format string.
            output.writeUTF("PERMISSIONS");
            output.writeUTF("set_rank_timed");
            output.writeUTF(player);
            // The found rank's own name is sent, not the raw input.
            output.writeUTF(rank.getRankName());
            output.writeInt(amount);
            output.writeUTF(format);
            Player sender = Bukkit.getOnlinePlayers().iterator().next();
            sender.sendPluginMessage(BukkitPerms.getInstance(), "BungeeCord", output.toByteArray());
        } else {
            ByteArrayDataOutput output = ByteStreams.newDataOutput();
            output.writeUTF("PERMISSIONS");
            output.writeUTF("set_rank");
            output.writeUTF(player);
            output.writeUTF(rank.getRankName());
            Player sender = Bukkit.getOnlinePlayers().iterator().next();
            sender.sendPluginMessage(BukkitPerms.getInstance(), "BungeeCord", output.toByteArray());
        }
    }

}
