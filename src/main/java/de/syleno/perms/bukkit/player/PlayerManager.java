/*
 * Keeps each online player's rank, permission attachment and private scoreboard. Rank lookups use
 * the inherited cache first and fall back to a blocking repository read on the inherited pool.
 * reload fetches the rank and permissions off-thread, then on the main thread rebuilds the
 * attachment, fires waiting join callbacks and refreshes tablist teams both ways. remove undoes
 * this on quit.
 */
package de.syleno.perms.bukkit.player;

import de.syleno.nick.api.NickAPI;
import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.global.mysql.repository.PlayerRepository;
import de.syleno.perms.global.player.AbstractPlayerManager;
import de.syleno.perms.global.rank.Rank;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class PlayerManager extends AbstractPlayerManager<Rank> {

    private BukkitPerms bukkitPerms;

    /**
     * One scoreboard per player; its keys also decide whose tablists updateTablist refreshes.
     */
    private Map<UUID, Scoreboard> scoreboards;

    /**
     * The attachment currently granted by reload, kept so the next reload or the quit can remove
     * it.
     */
    private Map<UUID, PermissionAttachment> permissionAttachments;

    /**
     * Callbacks waiting for a player's first permission load; reload runs them and then clears
     * them.
     */
    private Map<UUID, List<Consumer<Void>>> permissionsLoadedOnJoin;

    public PlayerManager(BukkitPerms bukkitPerms, PlayerRepository playerRepository) {
        super(playerRepository);

        this.bukkitPerms = bukkitPerms;

        this.scoreboards = new ConcurrentHashMap<>();
        this.permissionAttachments = new ConcurrentHashMap<>();
        this.permissionsLoadedOnJoin = new ConcurrentHashMap<>();
    }


    @Override
    public void get(UUID uuid, Consumer<Rank> consumer) {

        // On a cache hit, the consumer runs on the caller's thread before get returns.
        if(getPlayerCache().containsKey(uuid)) {
            consumer.accept(getPlayerCache().get(uuid));
            return;
        }

        // On a cache miss, the repository is queried on a pool thread and the result is stored;
        // the consumer runs on that thread too.
        getPOOL().execute(()-> consumer.accept(getPlayerCache().computeIfAbsent(uuid, uuid2 -> getPlayerRepository().getRankSync(uuid2))));
    }

    @Override
    public void reload(UUID uuid){
        getPOOL().execute(() ->{

            Rank rank = getPlayerRepository().getRankSync(uuid);
            Set<String> permissions = getPlayerRepository().getPermissionsSync(uuid);

            // Everything that touches the player, attachments and scoreboards is done back on the
            // main thread.
            Bukkit.getScheduler().runTask(bukkitPerms, () -> {
                updateRank(uuid, rank);

                Player player = Bukkit.getPlayer(uuid);
                if(player == null) return;

                player.setDisplayName(rank.getRankColor() + player.getName());

                // Removing the previous attachment first stops nodes taken away since the last
                // load from lingering.
                if (permissionAttachments.containsKey(player.getUniqueId())) {

                    player.removeAttachment(permissionAttachments.remove(player.getUniqueId()));
                }

                // Admin UUIDs are compared in their string form; admins are made op and get the
                // wildcard node.
                if(bukkitPerms.getAdminConfig().getAdminUUIDs().contains(player.getUniqueId().toString())){
                    player.setOp(true);
                    permissions.add("*");
                }

                PermissionAttachment permissionAttachment = player.addAttachment(BukkitPerms.getInstance());

                // Rank nodes go on first and the player's own nodes second, overwriting any same
                // node: a rank granting fly.use with the player holding -fly.use ends as false.
                attachPermissions(permissionAttachment, bukkitPerms.getRankManager().getRankPermissions(rank));
                attachPermissions(permissionAttachment, permissions);


                permissionAttachments.put(uuid, permissionAttachment);

                // Join callbacks fire only after the new attachment is in place, once each, and
                // are then dropped.
                if(permissionsLoadedOnJoin.containsKey(player.getUniqueId())) {

                    permissionsLoadedOnJoin.get(player.getUniqueId()).forEach(c -> c.accept(null));
                    permissionsLoadedOnJoin.remove(player.getUniqueId());
                }

                updateTablist(player);
                player.setScoreboard(getScoreboard(uuid));
            });
        });
    }

    @Override
    public void remove(UUID uuid){
        super.remove(uuid);

        Player player = Bukkit.getPlayer(uuid);

        if(player != null) {

            if (permissionAttachments.containsKey(player.getUniqueId())) {

                player.removeAttachment(permissionAttachments.remove(player.getUniqueId()));
            }

            // The player is returned to the main scoreboard only when a private one existed.
            if(scoreboards.containsKey(player.getUniqueId())) {
                scoreboards.remove(player.getUniqueId());
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        }
    }

    public void updateRank(UUID uuid, Rank rank){
        getPlayerCache().put(uuid, rank);
    }

    public Scoreboard getScoreboard(UUID uuid) {
        return scoreboards.computeIfAbsent(uuid, uuid1 -> Bukkit.getScoreboardManager().getNewScoreboard());
    }

    /**
     * Places target into the right team on player's scoreboard, as seen by player.
     */
    private void loadPlayer(Player player, Player target, Scoreboard scoreboard) {
        get(target.getUniqueId(), rank -> {
            String name = bukkitPerms.getTablistInterface().getTablistTeamName(player, target, rank);
            // Team names are cut to 16 characters, so a 21-character name keeps its first 16;
            // names that match after the cut share one team.
            if (name.length() > 16)
                name = name.substring(0, 16);
            Team team = scoreboard.getTeam(name);
            if (team == null) {
                team = scoreboard.registerNewTeam(name);
                team.setPrefix(bukkitPerms.getTablistInterface().getTablistPrefix(player, target, rank));
                team.setSuffix(bukkitPerms.getTablistInterface().getTablistSuffix(player, target, rank));
                team.setNameTagVisibility(bukkitPerms.getTablistInterface().getNameTagVisibility(player, target, rank));
            } else {
                String prefix = bukkitPerms.getTablistInterface().getTablistPrefix(player, target, rank);
                String suffix = bukkitPerms.getTablistInterface().getTablistSuffix(player, target, rank);
                NameTagVisibility visibility = bukkitPerms.getTablistInterface().getNameTagVisibility(player, target, rank);
                if (!team.getPrefix().equals(prefix))
                    team.setPrefix(prefix);
                if (!team.getSuffix().equals(suffix))
                    team.setSuffix(suffix);
                if (team.getNameTagVisibility() != visibility)
                    team.setNameTagVisibility(visibility);
            }

            String playerName;
            // The entry must match the name shown in the list, so a nicked target is listed under
            // the nick for other viewers.
            if(bukkitPerms.isNickSupport() && NickAPI.isNicked(target.getUniqueId()) && !player.getUniqueId().equals(target.getUniqueId())){
                playerName = NickAPI.getNickProfile(target.getUniqueId()).getName();
            }else{
                playerName = target.getName();
            }

            if (!team.hasEntry(playerName))
                team.addEntry(playerName);
            Team finalTeam = team;
            // Removing the entry from every other team keeps it in exactly one team; teams left
            // empty are unregistered.
            scoreboard.getTeams().stream().filter(otherTeam -> !otherTeam.equals(finalTeam)).forEach(otherTeam -> {
                if (otherTeam.hasEntry(playerName)) {
                    otherTeam.removeEntry(playerName);
                    if (otherTeam.getEntries().isEmpty())
                        otherTeam.unregister();
                }
            });
        });
    }

    /**
     * For example, -fly.use sets fly.use to false, while fly.use sets it to true.
     */
    public void attachPermissions(PermissionAttachment permissionAttachment, Set<String> permissions) {
        permissions.forEach(permission ->{

            // a leading "-" negates the permission
            if(permission.startsWith("-")) {
                permissionAttachment.setPermission(permission.substring(1), false);
                return;
            }
            permissionAttachment.setPermission(permission, true);
        });
    }

    /**
     * Pairs this player with every player holding a scoreboard, in both directions: others appear
     * on this player's board and this player on theirs. The player's own board is created first,
     * so they are also placed on it.
     */
    public void updateTablist(Player player) {
        Scoreboard scoreboard = getScoreboard(player.getUniqueId());
        scoreboards.forEach((otherUuid, otherScoreboard) -> {
            loadPlayer(player, Bukkit.getPlayer(otherUuid), scoreboard);
            loadPlayer(Bukkit.getPlayer(otherUuid), player, otherScoreboard);
        });
    }

    public Map<UUID, PermissionAttachment> getPermissionAttachments() {
        return permissionAttachments;
    }

    public Map<UUID, List<Consumer<Void>>> getPermissionsLoadedOnJoin() {
        return permissionsLoadedOnJoin;
    }
}
