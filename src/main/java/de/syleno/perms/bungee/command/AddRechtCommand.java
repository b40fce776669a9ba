/*
 * Handles /addrecht, which grants one permission to a rank or a player. Players need
 * system.addrecht or system.*, while the console is not checked. The first argument is tried as a
 * rank name, then as a UUID, then as an online or resolved player name. Rank grants go through the
 * rank manager on the command thread; player grants run on the plugin's pool because they may read
 * the database or call the name resolver. Duplicate checks compare against the lowercased
 * permission, and for online players the cached rank data is updated and reloaded after the
 * database write.
 */
package de.syleno.perms.bungee.command;

import de.syleno.perms.bungee.BungeePerms;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class AddRechtCommand extends Command {
  private BungeePerms bungeePerms;

  public AddRechtCommand(BungeePerms bungeePerms) {
    super("addrecht");
    this.bungeePerms = bungeePerms;
  }

  @Override
  public void execute(CommandSender sender, String[] args) {
    if (sender instanceof ProxiedPlayer) {
      ProxiedPlayer player = (ProxiedPlayer) sender;
      if (!player.hasPermission("system.addrecht") && !player.hasPermission("system.*")) {
        player.sendMessage(this.bungeePerms.getPrefix()+ "Keine Rechte!");
        return;
      }
    }
    // Exactly two arguments are required; a permission containing spaces arrives split and is
    // rejected here.
    if (args.length != 2) {
      sender.sendMessage(this.bungeePerms.getPrefix() + "Verwendung: §e/addrecht <Spieler|Rank> <Permission>");
      return;
    }
    Rank rank = RankManager.getRank(args[0], true);
    String permission = args[1];
    if (rank != null) {
      // The stored set is compared with the lowercased argument, so "Foo.Bar" counts as present
      // when "foo.bar" is stored; a .yml file name goes through the same check before its lines
      // are read.
      if (this.bungeePerms.getRankManager().getRankPermissions(rank).contains(permission.toLowerCase())) {
        sender.sendMessage(this.bungeePerms.getPrefix() + "Diese Gruppe hat bereits die Permission!");
        return;
      }
      // A ".yml" argument names a file in the data folder; each of its lines is added as a permission
      if (permission.endsWith(".yml")) {
        File dataFolder = BungeePerms.getInstance().getDataFolder();
        File file = new File(dataFolder, permission);
        // Names such as "../x.yml" normalize to a path outside the data folder and are refused, so
        // only files under the folder can be read.
        if (!isInsideFolder(dataFolder, file) || !file.exists()) {
          sender.sendMessage(this.bungeePerms.getPrefix() + "Datei nicht gefunden!");
          return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
          String line;
          // Every line, blank ones included, goes to manipulateRankPermission unchanged without a
          // duplicate check, and each one is reported to the sender.
          while ((line = reader.readLine()) != null) {
            this.bungeePerms.getRankManager().manipulateRankPermission(rank, line, true);
            sender.sendMessage(this.bungeePerms.getPrefix() + "Permission '" + line + "' wurde hinzugefügt!");
          }
          sender.sendMessage(this.bungeePerms.getPrefix() + "Alle Permissions hinzugefügt! /reloadpermissions");
        } catch (IOException e) {
          e.printStackTrace();
          sender.sendMessage(this.bungeePerms.getPrefix() + "Fehler beim adden der Perms!");
        }
        return;
      }
      this.bungeePerms.getRankManager().manipulateRankPermission(rank, permission, true);
      sender.sendMessage(this.bungeePerms.getPrefix() + "Permission wurde hinzugefügt! /reloadpermissions");
      return;
    }
    // Runs off the command thread because the UUID and name branches call the repository
    // synchronously and may call the name resolver.
    this.bungeePerms.getPOOL().execute(() -> {
      try {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, which sends
        // control to the name branch below.
        UUID uuid = UUID.fromString(args[0]);
        ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(uuid);
        if (proxiedPlayer != null) {
          // For online players the check uses the cached rank data, and reload is called for the
          // player after the change.
          this.bungeePerms.getPlayerManager().get(proxiedPlayer.getUniqueId(), rankData -> {
            if (rankData.getPlayerPermissions().contains(permission.toLowerCase())) {
              sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser Spieler hat bereits die Permission!");
              return;
            }
            // Written to the repository and to the cached rank data, so the next duplicate check
            // for this online player sees it without a database read.
            this.bungeePerms.getPlayerManager().getPlayerRepository().addPermission(proxiedPlayer.getUniqueId(), permission);
            rankData.addPermission(permission);
            this.bungeePerms.getPlayerManager().reload(proxiedPlayer.getUniqueId());
            sender.sendMessage(this.bungeePerms.getPrefix() + "§aPermission hinzugefügt!");
          });
          return;
        }
        // Offline UUID: the duplicate check is a synchronous repository read, acceptable here
        // because this code runs on the pool.
        if (this.bungeePerms.getPlayerManager().getPlayerRepository().getPermissionsSync(uuid).contains(permission.toLowerCase())) {
          sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser Spieler hat bereits die Permission!");
          return;
        }
        this.bungeePerms.getPlayerManager().getPlayerRepository().addPermission(uuid, permission);
        sender.sendMessage(this.bungeePerms.getPrefix() + "§aPermission hinzugefügt!");
      } catch (IllegalArgumentException e) {
        // Not a UUID: treat the argument as a player name
        try {
          ProxiedPlayer proxiedPlayer = ProxyServer.getInstance().getPlayer(args[0]);
          if (proxiedPlayer != null) {
            this.bungeePerms.getPlayerManager().get(proxiedPlayer.getUniqueId(), rankData -> {
              if (rankData.getPlayerPermissions().contains(permission.toLowerCase())) {
                sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser Spieler hat bereits die Permission!");
                return;
              }
              this.bungeePerms.getPlayerManager().getPlayerRepository().addPermission(proxiedPlayer.getUniqueId(), permission);
              rankData.addPermission(permission);
              this.bungeePerms.getPlayerManager().reload(proxiedPlayer.getUniqueId());
              sender.sendMessage(this.bungeePerms.getPrefix() + "§aPermission hinzugefügt!");
            });
            return;
          }
          // Offline name: a failure while resolving the name or in the repository calls ends in
          // the "not found" reply from the catch below.
          UUID uuid = this.bungeePerms.getNameToUUIDResolver().resolve(args[0]);
          if (!this.bungeePerms.getPlayerManager().getPlayerRepository().getPermissionsSync(uuid).contains(permission.toLowerCase())) {
            this.bungeePerms.getPlayerManager().getPlayerRepository().addPermission(uuid, permission);
            sender.sendMessage(this.bungeePerms.getPrefix() + "§aPermission hinzugefügt!");
            return;
          }
          sender.sendMessage(this.bungeePerms.getPrefix() + "Dieser Spieler hat bereits die Permission!");
        } catch (Exception ex) {
          sender.sendMessage(this.bungeePerms.getPrefix() + "§cSpieler wurde nicht gefunden!");
        }
      }
    });
  }

  /**
   * Compares normalized absolute paths: "a/../b.yml" becomes "b.yml" under the folder and passes,
   * while "../b.yml" ends outside and fails. Path.startsWith compares whole path elements, so a
   * sibling folder whose name only begins with the data folder's name does not match, and an
   * invalid path counts as outside.
   */
  private static boolean isInsideFolder(File folder, File file) {
    try {
      Path base = folder.toPath().toAbsolutePath().normalize();
      return file.toPath().toAbsolutePath().normalize().startsWith(base);
    } catch (InvalidPathException e) {
      return false;
    }
  }
}
