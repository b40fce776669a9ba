/*
 * Supplies the per-viewer tablist team data that PlayerManager applies to each scoreboard: prefix,
 * suffix, team name and name tag visibility. Each default takes the viewing player, the listed
 * target and the target's rank, and an implementation can override any of them.
 */
package de.syleno.perms.bukkit.api.tablist;

import de.syleno.nick.api.NickAPI;
import de.syleno.perms.bukkit.BukkitPerms;
import de.syleno.perms.global.rank.Rank;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.NameTagVisibility;

public interface TablistInterface {

    /**
     * A nicked target shows the nick rank's prefix to every viewer but themselves, so the target
     * still sees their real rank; the team name below follows the same rule.
     */
    default String getTablistPrefix(Player player, Player target, Rank rank){
        if(BukkitPerms.getInstance().isNickSupport() && NickAPI.isNicked(target.getUniqueId()) && !player.getUniqueId().equals(target.getUniqueId())){
            return NickAPI.getNickRank().getScoreboardPrefix();
        }

        return rank.getScoreboardPrefix();
    }

    default String getTablistSuffix(Player player, Player target, Rank rank){
        return "";
    }


    default String getTablistTeamName(Player player, Player target, Rank rank){
        if(BukkitPerms.getInstance().isNickSupport() && NickAPI.isNicked(target.getUniqueId()) && !player.getUniqueId().equals(target.getUniqueId())){
            return NickAPI.getNickRank().getScoreboardName() + NickAPI.getNickProfile(target.getUniqueId()).getName();
        }

        return rank.getScoreboardName() + target.getName();
    }

    default NameTagVisibility getNameTagVisibility(Player player, Player target, Rank rank){
        return NameTagVisibility.ALWAYS;
    }
}
