/*
 * Holds one player's rank, its expiry time in milliseconds (-1 for none) and the player's personal
 * permissions, with accessors generated by Lombok. The helper methods lower-case their argument
 * before they touch the permission set.
 */
package de.syleno.perms.bungee.player;

import de.syleno.perms.global.rank.Rank;

import java.util.Set;

import lombok.Data;

@Data
public class RankData {

  public RankData(Rank rank, long rankTime, Set<String> playerPermissions) {
    this.rank = rank;
    this.rankTime = rankTime;
    this.playerPermissions = playerPermissions;
  }

  private Rank rank;
  private long rankTime;
  private Set<String> playerPermissions;

  public boolean hasPermissions(String permission) {
    return this.playerPermissions.contains(permission.toLowerCase());
  }

  public void addPermission(String permission) {
    this.playerPermissions.add(permission.toLowerCase());
  }

  public void removePermission(String permission) {
    this.playerPermissions.remove(permission.toLowerCase());
  }
}
