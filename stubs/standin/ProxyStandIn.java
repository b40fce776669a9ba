/*
 * Runs one plugin jar on a pretend proxy. start copies the jar in and detects, loads and enables
 * it through the API's real PluginManager; join, quit, as, perm, backend and handle then feed the
 * plugin events and commands. Servers, console, players and connections are dynamic proxies built
 * by stub, and they print what the plugin sends instead of delivering it. One synchronized map of
 * online players backs getPlayers, getPlayer and each player's isConnected.
 */
package standin;

// Stands in for the proxy program: loads the plugin jar through the API's own PluginManager and
// plays one backend server ("lobby"), a console and players, printing what they are sent.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public final class ProxyStandIn extends ProxyServer {

  public static final String BACKEND = "lobby";
  public static final String CHANNEL = "BungeeCord";

  private static final Object UNSUPPORTED = new Object();

  private final Logger logger = Logger.getLogger("Proxy");
  private final File pluginsFolder;
  private final PluginManager pluginManager;
  private final ProxyScheduler scheduler = new ProxyScheduler(logger);
  private final Map<UUID, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<UUID, ProxiedPlayer>());
  private final ServerInfo backend;
  private final Map<String, ServerInfo> servers;
  private final CommandSender console;
  private final ProxyConfig config;

  private ProxyStandIn(File pluginsFolder) {
    ProxyServer.setInstance(this);
    this.pluginsFolder = pluginsFolder;
    this.pluginManager = new PluginManager(this);
    this.backend = stub(ServerInfo.class, BACKEND, (self, method, args) -> {
      switch (method) {
        case "getName": return BACKEND;
        case "getPlayers": return getPlayers();
        // Data is only printed here, and the three-argument form always answers true; BungeeCord
        // sends it through a player on that server and otherwise queues it or answers false.
        case "sendData": printData(args); return args.length == 3 ? Boolean.TRUE : null;
        default: return UNSUPPORTED;
      }
    });
    this.servers = Collections.singletonMap(BACKEND, backend);
    this.console = stub(CommandSender.class, "CONSOLE", (self, method, args) -> {
      switch (method) {
        case "getName": return "CONSOLE";
        // Messages to the console are printed with a prefix, where BungeeCord's console writes
        // them to the proxy log.
        case "sendMessage": case "sendMessages": say("[console] ", args); return null;
        case "hasPermission": return Boolean.TRUE;
        default: return UNSUPPORTED;
      }
    });
    this.config = stub(ProxyConfig.class, "config", (self, method, args) -> {
      switch (method) {
        case "isLogCommands": return Boolean.FALSE;
        case "getDisabledCommands": return getDisabledCommands();
        case "getServers": return servers;
        default: return UNSUPPORTED;
      }
    });
  }

  // ---- what tests and the main loop drive ----

  /**
   * Starts the stand-in (once per JVM: the API allows one proxy instance). The jar is copied into
   * workDir/plugins/ (other jars there are removed first), then detected, loaded and enabled.
   */
  public static ProxyStandIn start(File workDir, File pluginJar) throws IOException {
    Output.capture();
    File plugins = new File(workDir, "plugins");
    if (!plugins.isDirectory() && !plugins.mkdirs()) throw new IOException("Cannot create " + plugins);
    File[] old = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
    for (File jar : old == null ? new File[0] : old) Files.delete(jar.toPath());
    Files.copy(pluginJar.toPath(), new File(plugins, pluginJar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    ProxyStandIn proxy = new ProxyStandIn(plugins);
    proxy.pluginManager.detectPlugins(plugins);
    proxy.pluginManager.loadPlugins();
    proxy.pluginManager.enablePlugins();
    return proxy;
  }

  /** The loaded plugin, or null if it failed to load. */
  public Plugin getPlugin() {
    Collection<Plugin> plugins = pluginManager.getPlugins();
    return plugins.isEmpty() ? null : plugins.iterator().next();
  }

  public CommandSender console() {
    return console;
  }

  public void console(String commandLine) {
    if (!pluginManager.dispatchCommand(console, commandLine)) System.out.println("Unknown command: " + commandLine);
  }

  public ProxiedPlayer join(String name, UUID uuid) {
    if (getPlayer(name) != null || players.containsKey(uuid)) throw new IllegalArgumentException("Already online: " + name);
    ProxiedPlayer player = newPlayer(name, uuid);
    players.put(uuid, player);
    pluginManager.callEvent(new PostLoginEvent(player, backend, (event, error) -> { }));
    return player;
  }

  public void quit(String name) {
    ProxiedPlayer player = online(name);
    pluginManager.callEvent(new PlayerDisconnectEvent(player));
    players.remove(player.getUniqueId());
  }

  public void as(String name, String commandLine) {
    if (!pluginManager.dispatchCommand(online(name), commandLine)) System.out.println("Unknown command: " + commandLine);
  }

  public boolean perm(String name, String permission) {
    boolean value = online(name).hasPermission(permission);
    System.out.println("[perm] " + name + " " + permission + ": " + value);
    return value;
  }

  /**
   * A plugin message from the backend on the BungeeCord channel: each word by writeUTF, a word #N
   * by writeInt(N). It comes over the first online player's connection (receiver null if none).
   */
  public void backend(String... words) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      for (String word : words) {
        if (word.matches("#-?\\d+")) out.writeInt(Integer.parseInt(word.substring(1)));
        else out.writeUTF(word);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    List<ProxiedPlayer> online = new ArrayList<>(getPlayers());
    ProxiedPlayer player = online.isEmpty() ? null : online.get(0);
    Server connection = player == null ? newConnection() : player.getServer();
    pluginManager.callEvent(new PluginMessageEvent(connection, player, CHANNEL, bytes.toByteArray()));
  }

  /** One line of the stand-in's console, as read by main. */
  public void handle(String line) {
    line = line.trim();
    if (line.startsWith("/")) line = line.substring(1);
    if (line.isEmpty()) return;
    String[] words = line.split(" +");
    switch (words[0]) {
      case "join":
        String name = word(words, 1);
        join(name, words.length > 2 ? UUID.fromString(words[2])
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        break;
      case "quit":
        quit(word(words, 1));
        break;
      case "as":
        String rest = line.substring(2).trim();
        int space = rest.indexOf(' ');
        if (space < 0) throw new IllegalArgumentException("Usage: as <name> <command line>");
        String command = rest.substring(space + 1).trim();
        as(rest.substring(0, space), command.startsWith("/") ? command.substring(1) : command);
        break;
      case "perm":
        perm(word(words, 1), word(words, 2));
        break;
      case "backend":
        String[] data = new String[words.length - 1];
        System.arraycopy(words, 1, data, 0, data.length);
        backend(data);
        break;
      default:
        console(line);
    }
  }

  /** Arguments: workDir pluginJar. Reads console lines from stdin until it ends. */
  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: standin.ProxyStandIn <workDir> <pluginJar>");
      System.exit(2);
    }
    ProxyStandIn proxy = start(new File(args[0]), new File(args[1]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      try {
        proxy.handle(line);
      } catch (RuntimeException e) {
        System.out.println("Error: " + e.getMessage());
      }
    }
    System.exit(0);
  }

  // ---- players, connections, output ----

  private static String word(String[] words, int index) {
    if (index >= words.length) throw new IllegalArgumentException("Missing argument " + index + " for " + words[0]);
    return words[index];
  }

  private ProxiedPlayer online(String name) {
    ProxiedPlayer player = getPlayer(name);
    if (player == null) throw new IllegalArgumentException("No such player: " + name);
    return player;
  }

  private ProxiedPlayer newPlayer(String name, UUID uuid) {
    Set<String> permissions = ConcurrentHashMap.newKeySet();
    // Groups without permissions: the stand-in has no config.yml that gives groups any.
    Set<String> groups = ConcurrentHashMap.newKeySet();
    AtomicReference<String> displayName = new AtomicReference<>(name);
    Server server = newConnection();
    return stub(ProxiedPlayer.class, name, (self, method, args) -> {
      switch (method) {
        case "getName": return name;
        case "getUniqueId": return uuid;
        case "getDisplayName": return displayName.get();
        case "setDisplayName": displayName.set((String) args[0]); return null;
        case "getPermissions": return Collections.unmodifiableSet(new HashSet<>(permissions));
        case "setPermission":
          if ((Boolean) args[1]) permissions.add((String) args[0]);
          else permissions.remove(args[0]);
          return null;
        case "getGroups": return Collections.unmodifiableSet(new HashSet<>(groups));
        case "addGroups": groups.addAll(Arrays.asList((String[]) args[0])); return null;
        case "hasPermission":
          String permission = (String) args[0];
          return pluginManager.callEvent(new PermissionCheckEvent((CommandSender) self, permission, permissions.contains(permission))).hasPermission();
        // Messages to a player are printed rather than sent to a client as in BungeeCord.
        case "sendMessage": case "sendMessages": say("[to " + name + "] ", args); return null;
        case "getServer": return server;
        case "isConnected": return players.containsKey(uuid);
        default: return UNSUPPORTED;
      }
    });
  }

  /** A connection to the backend server. */
  private Server newConnection() {
    return stub(Server.class, BACKEND, (self, method, args) -> {
      switch (method) {
        case "getInfo": return backend;
        // Data for the backend is printed rather than sent over a real connection, and isConnected
        // below is always true.
        case "sendData": printData(args); return null;
        case "isConnected": return Boolean.TRUE;
        default: return UNSUPPORTED;
      }
    });
  }

  private static void printData(Object[] args) {
    System.out.println("[backend " + BACKEND + "] " + args[0] + ": " + Output.escape((byte[]) args[1]));
  }

  /** Prints the message(s) in the last argument: String, String[], BaseComponent or BaseComponent[]. */
  private static void say(String prefix, Object[] args) {
    Object message = args[args.length - 1];
    if (message instanceof String[]) {
      for (String line : (String[]) message) System.out.println(prefix + line);
    } else if (message instanceof BaseComponent[]) {
      System.out.println(prefix + BaseComponent.toLegacyText((BaseComponent[]) message));
    } else if (message instanceof BaseComponent) {
      System.out.println(prefix + BaseComponent.toLegacyText((BaseComponent) message));
    } else {
      System.out.println(prefix + message);
    }
  }

  private interface Answer {
    Object answer(Object self, String method, Object[] args);
  }

  /**
   * An object of the interface whose methods are answered by answer; any method it returns
   * UNSUPPORTED for throws. equals/hashCode are by identity, toString is the name.
   */
  private static <T> T stub(Class<T> type, String name, Answer answer) {
    InvocationHandler handler = (self, method, args) -> {
      Object[] given = args == null ? new Object[0] : args;
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
          case "equals": return self == given[0];
          case "hashCode": return System.identityHashCode(self);
          default: return name;
        }
      }
      Object result = answer.answer(self, method.getName(), given);
      if (result == UNSUPPORTED) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
      return result;
    };
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  // ---- ProxyServer ----

  @Override
  public String getName() {
    return "ProxyStandIn";
  }

  @Override
  public String getVersion() {
    // A fixed string, not the running proxy build's version that BungeeCord reports.
    return "1.0";
  }

  @Override
  public String getTranslation(String name, Object... args) {
    // Returns the key itself and ignores the arguments, while BungeeCord looks the key up in its
    // message bundle and formats it with them.
    return name;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public Collection<ProxiedPlayer> getPlayers() {
    synchronized (players) {
      return Collections.unmodifiableList(new ArrayList<>(players.values()));
    }
  }

  @Override
  public ProxiedPlayer getPlayer(String name) {
    for (ProxiedPlayer player : getPlayers()) {
      if (player.getName().equalsIgnoreCase(name)) return player;
    }
    return null;
  }

  @Override
  public ProxiedPlayer getPlayer(UUID uuid) {
    return players.get(uuid);
  }

  @Override
  public Map<String, ServerInfo> getServers() {
    return servers;
  }

  @Override
  public ServerInfo getServerInfo(String name) {
    return servers.get(name);
  }

  @Override
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  @Override
  public CommandSender getConsole() {
    return console;
  }

  @Override
  public File getPluginsFolder() {
    return pluginsFolder;
  }

  @Override
  public TaskScheduler getScheduler() {
    return scheduler;
  }

  @Override
  public int getOnlineCount() {
    return players.size();
  }

  @Override
  public void broadcast(String message) {
    // Only prints the message; BungeeCord sends it to every online player and logs it.
    System.out.println("[broadcast] " + message);
  }

  @Override
  public void broadcast(BaseComponent... message) {
    broadcast(BaseComponent.toLegacyText(message));
  }

  @Override
  public void broadcast(BaseComponent message) {
    broadcast(BaseComponent.toLegacyText(message));
  }

  @Override
  public Collection<String> getDisabledCommands() {
    // Always empty here, where BungeeCord returns the disabled commands from its configuration.
    return Collections.emptySet();
  }

  @Override
  public ProxyConfig getConfig() {
    return config;
  }

  // ---- not used by the plugin ----

  @Override
  public ConfigurationAdapter getConfigurationAdapter() {
    // Every override from here to the end throws UnsupportedOperationException, while BungeeCord's
    // proxy implements each of them, so a plugin that calls one fails here.
    throw new UnsupportedOperationException();
  }

  @Override
  public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ReconnectHandler getReconnectHandler() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setReconnectHandler(ReconnectHandler handler) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void stop() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void stop(String reason) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void registerChannel(String channel) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void unregisterChannel(String channel) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<String> getChannels() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getGameVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getProtocolVersion() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Collection<ProxiedPlayer> matchPlayer(String match) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Title createTitle() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Unsafe unsafe() {
    throw new UnsupportedOperationException();
  }
}
