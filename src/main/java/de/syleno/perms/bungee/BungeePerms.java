/*
 * Bootstraps the proxy-side permission plugin: onEnable loads four YAML configs from the data
 * folder, then builds the database connection, the repositories, the rank and player managers and
 * the name/UUID resolvers, and only then registers seven commands and four listeners, each given
 * this instance. The static instance is set first, so anything calling getInstance while startup
 * continues already sees it. The getters expose every built part to the commands, the listeners
 * and the static API classes. The cached pool carries background work such as player lookups in
 * commands, and onDisable shuts it down and closes the database.
 */
package de.syleno.perms.bungee;

import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.perms.bungee.command.AddRechtCommand;
import de.syleno.perms.bungee.command.GiveRangCommand;
import de.syleno.perms.bungee.command.PremiumAllCommand;
import de.syleno.perms.bungee.command.RangErstellenCommand;
import de.syleno.perms.bungee.command.RechteCommand;
import de.syleno.perms.bungee.command.ReloadPermissionsCommand;
import de.syleno.perms.bungee.command.RemoveRechtCommand;
import de.syleno.perms.bungee.config.ChatConfig;
import de.syleno.perms.bungee.config.PermsConfig;
import de.syleno.perms.bungee.listener.PermissionCheckListener;
import de.syleno.perms.bungee.listener.PlayerDisconnectListener;
import de.syleno.perms.bungee.listener.PluginMessageListener;
import de.syleno.perms.bungee.listener.PostLoginListener;
import de.syleno.perms.bungee.player.PlayerManager;
import de.syleno.perms.global.config.AdminConfig;
import de.syleno.perms.global.config.MySQLConfig;
import de.syleno.perms.global.mojang.NameToUUIDResolver;
import de.syleno.perms.global.mojang.UUIDToNameResolver;
import de.syleno.perms.global.mysql.MySQL;
import de.syleno.perms.global.mysql.repository.PlayerRepository;
import de.syleno.perms.global.mysql.repository.RankRepository;
import de.syleno.perms.global.rank.RankManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeePerms extends Plugin {
  /**
   * Singleton reference written at the start of onEnable and read through getInstance by the
   * static API classes; it stays null until onEnable runs.
   */
  private static BungeePerms INSTANCE;
  @Getter
  private final ExecutorService POOL = Executors.newCachedThreadPool();
  @Getter
  private PermsConfig permsConfig;
  @Getter
  private MySQLConfig mySQLConfig;
  @Getter
  private AdminConfig adminConfig;
  @Getter
  private ChatConfig chatConfig;
  @Getter
  private MySQL mySQL;
  @Getter
  private RankManager rankManager;
  @Getter
  private PlayerManager playerManager;
  @Getter
  private UUIDToNameResolver uuidToNameResolver;
  @Getter
  private NameToUUIDResolver nameToUUIDResolver;

  @Override
  public void onEnable() {
    INSTANCE = this;
    // If a config is invalid, the stack trace is printed and enabling stops, so nothing is built
    // from a missing config.
    try {
      // The folder must exist before the config files inside it can be created; the result of
      // mkdir is not checked.
      if (!this.getDataFolder().exists()) this.getDataFolder().mkdir();
      this.mySQLConfig = new MySQLConfig(new File(this.getDataFolder(), "mysql.yml"));
      this.mySQLConfig.init();
      this.permsConfig = new PermsConfig(new File(this.getDataFolder(), "ignore.yml"));
      this.permsConfig.init();
      this.adminConfig = new AdminConfig(new File(this.getDataFolder(), "admins.yml"));
      this.adminConfig.init();
      this.chatConfig = new ChatConfig(new File(this.getDataFolder(), "chat.yml"));
      this.chatConfig.init();
    } catch (InvalidConfigurationException e) {
      e.printStackTrace();
      return;
    }
    // Built only after every config loaded, since the connection is configured from mysql.yml.
    this.mySQL = new MySQL(this.mySQLConfig);
    RankRepository rankRepository = new RankRepository(this.mySQL);
    PlayerRepository playerRepository = new PlayerRepository(this.mySQL);
    // ignore.yml is read again once the ranks have loaded, so that its free rank is a loaded rank.
    this.rankManager = new RankManager(rankRepository, unused -> {
      try {
        this.permsConfig.reload();
      } catch (InvalidConfigurationException e) {
        e.printStackTrace();
      }
    });
    this.playerManager = new PlayerManager(this, playerRepository);
    // The player manager runs as a repeating task, first after one second and then every second,
    // registered under this plugin.
    ProxyServer.getInstance().getScheduler().schedule(this, this.playerManager, 1, 1, TimeUnit.SECONDS);
    this.uuidToNameResolver = new UUIDToNameResolver();
    this.nameToUUIDResolver = new NameToUUIDResolver();
    // Commands and listeners are registered last, so by the time any of them can fire, every
    // getter they use returns a built object.
    PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
    pluginManager.registerCommand(this, new AddRechtCommand(this));
    pluginManager.registerCommand(this, new GiveRangCommand(this));
    pluginManager.registerCommand(this, new PremiumAllCommand(this));
    pluginManager.registerCommand(this, new RangErstellenCommand(this));
    pluginManager.registerCommand(this, new RechteCommand(this));
    pluginManager.registerCommand(this, new ReloadPermissionsCommand(this));
    pluginManager.registerCommand(this, new RemoveRechtCommand(this));
    pluginManager.registerListener(this, new PermissionCheckListener(this));
    pluginManager.registerListener(this, new PostLoginListener(this));
    pluginManager.registerListener(this, new PluginMessageListener(this));
    pluginManager.registerListener(this, new PlayerDisconnectListener(this));
  }

  @Override
  public void onDisable() {
    // The pool and the database connection are let go when the proxy stops.
    this.POOL.shutdown();
    // mySQL is still null when onEnable stopped on a bad config, hence the check.
    if (this.mySQL != null) this.mySQL.close();
  }

  /**
   * Requires a completed config load: chatConfig stays null if an earlier config failed, and this
   * call would then throw a NullPointerException.
   */
  public String getPrefix() {
    return this.chatConfig.getPrefix();
  }

  public static BungeePerms getInstance() {
    return INSTANCE;
  }
}
