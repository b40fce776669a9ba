/*
 * Bukkit plugin entry point that loads three config files from the data folder, opens the MySQL
 * connection, and builds the rank and player managers on top of it. It then registers the
 * BungeeCord plugin channel and the event listeners, and polls once a second for an enabled
 * CubeNick plugin before adding nick listeners. Proxy messages tagged PERMISSIONS trigger a full
 * rank reload or a single-player reload. A static instance lets other classes reach the shared
 * state through the getters, most of which return null until onEnable has run past the point that
 * sets them.
 */
package de.syleno.perms.bukkit;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import de.syleno.configutil.InvalidConfigurationException;
import de.syleno.perms.bukkit.api.tablist.DefaultTablistHandler;
import de.syleno.perms.bukkit.api.tablist.TablistInterface;
import de.syleno.perms.bukkit.config.ChatConfig;
import de.syleno.perms.bukkit.listener.AsyncPlayerChatListener;
import de.syleno.perms.bukkit.listener.AsyncPlayerPreLoginListener;
import de.syleno.perms.bukkit.listener.PlayerJoinListener;
import de.syleno.perms.bukkit.listener.PlayerNickListener;
import de.syleno.perms.bukkit.listener.PlayerQuitListener;
import de.syleno.perms.bukkit.listener.PlayerUnnickListener;
import de.syleno.perms.bukkit.player.PlayerManager;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The type Bukkit perms.
 */
public class BukkitPerms extends JavaPlugin implements PluginMessageListener {

    /**
     * Assigned at the start of onEnable, so getInstance returns null before the plugin is enabled.
     */
    private static BukkitPerms instance;

    /**
     * Built when the plugin object is constructed, handed out by getPOOL, and shut down in
     * onDisable.
     */
    private final ExecutorService POOL = Executors.newCachedThreadPool();

    private ChatConfig chatConfig;
    private MySQLConfig mySQLConfig;
    private AdminConfig adminConfig;
    private MySQL mySQL;
    private RankManager rankManager;
    private PlayerManager playerManager;
    private UUIDToNameResolver uuidToNameResolver;
    private NameToUUIDResolver nameToUUIDResolver;

    /**
     * Starts as the default handler and stays so until setTablistInterface swaps it.
     */
    private TablistInterface tablistInterface = new DefaultTablistHandler();
    /**
     * Becomes true only when the polling task finds CubeNick enabled.
     */
    private boolean nickSupport = false;

    @Override
    public void onEnable() {
        // Set before anything else, so getInstance is non-null even if enabling stops early on a
        // config error.
        instance = this;
        try {
            // The data folder is created first because each config file below lives inside it.
            if (!getDataFolder().exists())
                getDataFolder().mkdir();

            // Config Loading
            mySQLConfig = new MySQLConfig(new File(getDataFolder(), "mysql.yml"));
            // Each init may throw, so a failure in an earlier file leaves the later config fields
            // null.
            mySQLConfig.init();
            chatConfig = new ChatConfig(new File(getDataFolder(), "chat.yml"));
            chatConfig.init();
            adminConfig = new AdminConfig(new File(getDataFolder(), "admins.yml"));
            adminConfig.init();
        } catch (InvalidConfigurationException ex) {
            // A failed config load is printed, and enabling stops here: nothing is built from it.
            ex.printStackTrace();
            return;
        }
        // Connecting to MySQL
        mySQL = new MySQL(mySQLConfig);
        // Both repositories share the single MySQL instance built from the loaded config.
        RankRepository rankRepository = new RankRepository(mySQL);
        PlayerRepository playerRepository = new PlayerRepository(mySQL);
        // Creating Manager instances
        rankManager = new RankManager(rankRepository, unused -> {});
        playerManager = new PlayerManager(this, playerRepository);
        // Resolver creation
        uuidToNameResolver = new UUIDToNameResolver();
        nameToUUIDResolver = new NameToUUIDResolver();
        // Register Plugin message channel (intern communication between bukkit and bungeecord)
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        // Passing this as listener routes incoming proxy messages to onPluginMessageReceived, and
        // the outgoing registration lets the API classes send on the same channel.
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", this);
        // Registering Events
        PluginManager pluginManager = getServer().getPluginManager();
        // These four listeners are always registered, while the nick listeners are added only by
        // the task below.
        pluginManager.registerEvents(new AsyncPlayerChatListener(this), this);
        pluginManager.registerEvents(new AsyncPlayerPreLoginListener(this), this);
        pluginManager.registerEvents(new PlayerJoinListener(this), this);
        pluginManager.registerEvents(new PlayerQuitListener(this), this);
        // Lookup for CubeNick (support)
        AtomicInteger atomicInteger = new AtomicInteger(0);
        new BukkitRunnable() {
            @Override
            public void run() {
                // getAndIncrement returns 0 to 14 on the first 15 runs, so the 16th run prints and
                // cancels. cancel only stops later runs, so that last run still checks for the
                // plugin below.
                if (atomicInteger.getAndIncrement() >= 15) {
                    System.out.println("[CubePerms] No nick support!");
                    cancel();
                }
                PluginManager pluginManager = Bukkit.getPluginManager();
                // Presence alone is not enough; the plugin must also be enabled, otherwise polling
                // continues on the next tick.
                if (pluginManager.getPlugin("CubeNick") != null) {
                    if (pluginManager.getPlugin("CubeNick").isEnabled()) {
                        System.out.println("[CubePerms] Enabled nick support!");
                        nickSupport = true;
                        pluginManager.registerEvents(new PlayerNickListener(BukkitPerms.this), BukkitPerms.this);
                        pluginManager.registerEvents(new PlayerUnnickListener(BukkitPerms.this), BukkitPerms.this);
                        cancel();
                    }
                }
            }
        }.runTaskTimer(this, 20, 20);
    }

    @Override
    public void onDisable() {
        // The pool and the database connection are let go, so a reload leaves neither open.
        POOL.shutdown();
        // mySQL is null when a config failed and onEnable returned before connecting.
        if (mySQL != null)
            mySQL.close();
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Expected layout: UTF "BungeeCord" channel, UTF "PERMISSIONS", UTF sub-command, then for
        // reload_player a UTF player name.
        if (!channel.equals("BungeeCord"))
            return;
        ByteArrayDataInput input = ByteStreams.newDataInput(message);
        String subCommand = input.readUTF();
        if (!subCommand.equals("PERMISSIONS"))
            return;
        subCommand = input.readUTF();
        // Lowercasing makes the sub-command case-insensitive, and any unknown sub-command is
        // ignored.
        switch (subCommand.toLowerCase()) {
            case "reload":
                // The callbacks are nested so online players are reloaded only after both the
                // ranks and their permissions report loaded.
                rankManager.loadRanks(ranksLoaded -> {
                    rankManager.loadRankPermissions(permissionsLoaded -> {
                        Bukkit.getOnlinePlayers().forEach(all -> playerManager.reload(all.getUniqueId()));
                        System.out.println("[CubePerms] Ranks & Permissions reloaded!");
                    });
                });
                break;
            case "reload_player":
                String playerName = input.readUTF();
                // Only an online player with exactly this name is reloaded, and any other name is
                // silently skipped.
                Player receiver = Bukkit.getPlayerExact(playerName);
                if (receiver != null)
                    playerManager.reload(receiver.getUniqueId());
                break;
        }
    }

    public String getPrefix() {
        return chatConfig.getPrefix();
    }

    public static BukkitPerms getInstance() {
        return instance;
    }

    public ExecutorService getPOOL() {
        return POOL;
    }

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public MySQLConfig getMySQLConfig() {
        return mySQLConfig;
    }

    public AdminConfig getAdminConfig() {
        return adminConfig;
    }

    public MySQL getMySQL() {
        return mySQL;
    }

    public RankManager getRankManager() {
        return rankManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public UUIDToNameResolver getUuidToNameResolver() {
        return uuidToNameResolver;
    }

    public NameToUUIDResolver getNameToUUIDResolver() {
        return nameToUUIDResolver;
    }

    public TablistInterface getTablistInterface() {
        return tablistInterface;
    }

    /**
     * ScoreboardAPI calls this both to install a custom handler and to reset to a new default one.
     */
    public void setTablistInterface(TablistInterface tablistInterface) {
        this.tablistInterface = tablistInterface;
    }

    /**
     * Stays false if CubeNick never appears within the 16 polling runs.
     */
    public boolean isNickSupport() {
        return nickSupport;
    }

}
