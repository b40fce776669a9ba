// Stand-in for a Spigot 1.8.8 server hosting this project's plugin (and, when asked, the CubeNick stand-in):
// players join, chat and quit, the proxy sends plugin messages, and what the players would see is printed.
package standin;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.syleno.nick.NickPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.Yaml;

public final class ServerStandIn {

    private final Server server;
    private final JavaPlugin plugin;
    private final NickPlugin nickPlugin;

    private ServerStandIn(Server server, JavaPlugin plugin, NickPlugin nickPlugin) {
        this.server = server;
        this.plugin = plugin;
        this.nickPlugin = nickPlugin;
    }

    // Starts the server and enables the plugin named in plugin.yml on the class path, its data folder under workDir/plugins.
    public static ServerStandIn start(File workDir, boolean nick) {
        Output.capture();
        Server server = new Server();
        Bukkit.setServer(server);
        File plugins = new File(workDir, "plugins");
        NickPlugin nickPlugin = null;
        if (nick) {
            nickPlugin = new NickPlugin();
            enable(nickPlugin, NickPlugin.NAME, new File(plugins, NickPlugin.NAME));
        }
        Map<String, String> description = readDescription();
        String name = description.get("name");
        JavaPlugin plugin;
        try {
            // The class comes from the class path's loader and is built with its no-argument
            // constructor; in Bukkit, the JavaPlugin constructor throws unless a PluginClassLoader
            // loaded the class.
            plugin = Class.forName(description.get("main")).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the plugin's main class " + description.get("main"), e);
        }
        enable(plugin, name, new File(plugins, name));
        return new ServerStandIn(server, plugin, nickPlugin);
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public NickPlugin getNickPlugin() {
        return nickPlugin;
    }

    // The pre-login event runs on the calling thread; creating the player and the join event on the main thread.
    public Player join(String name, UUID uuid) {
        // Only the pre-login and join events are fired; a Spigot server also fires
        // PlayerLoginEvent between them, which no listener here ever sees.
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        server.getPluginManager().callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            System.out.println("[server] " + name + " refused: " + login.getLoginResult());
            return null;
        }
        return onMain(() -> {
            CraftPlayer player = new CraftPlayer(name, uuid);
            server.addPlayer(player);
            System.out.println("[server] " + name + " joined");
            server.getPluginManager().callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    // The player is still online while the quit event runs.
    public void quit(String name) {
        onMain(() -> {
            Player player = online(name);
            server.getPluginManager().callEvent(new PlayerQuitEvent(player));
            server.removePlayer(player);
            System.out.println("[server] " + name + " left");
            return null;
        });
    }

    // The chat event runs on the calling thread; a message no listener cancelled goes to everyone.
    public void chat(String name, String message) {
        Player player = online(name);
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.getPluginManager().callEvent(event);
        // The text goes to every online player as "<display name> message", ignoring any format or
        // recipients a listener set, whereas Spigot formats with the event's format and sends only
        // to its recipients.
        if (!event.isCancelled())
            server.broadcastMessage("<" + player.getDisplayName() + "> " + event.getMessage());
    }

    public boolean perm(String name, String permission) {
        return onMain(() -> {
            boolean value = online(name).hasPermission(permission);
            System.out.println("[perm] " + name + " " + permission + ": " + value);
            return value;
        });
    }

    // One line per team on the player's current scoreboard, by team name as a tab list sorts them.
    public void tab(String name) {
        onMain(() -> {
            List<Team> teams = new ArrayList<>(online(name).getScoreboard().getTeams());
            teams.sort(Comparator.comparing(Team::getName));
            for (Team team : teams)
                System.out.println("[tab " + name + "] " + team.getName() + " prefix='" + team.getPrefix()
                        + "' suffix='" + team.getSuffix() + "' entries=" + team.getEntries());
            return null;
        });
    }

    // A message from the proxy on the BungeeCord channel, each word written as a UTF string, through the first online player.
    public void proxy(String... words) {
        ByteArrayDataOutput output = ByteStreams.newDataOutput();
        for (String word : words)
            output.writeUTF(word);
        byte[] message = output.toByteArray();
        onMain(() -> {
            Iterator<? extends Player> online = server.getOnlinePlayers().iterator();
            server.getMessenger().dispatchIncomingMessage(online.hasNext() ? online.next() : null, "BungeeCord", message);
            return null;
        });
    }

    public void nick(String name, String nickName) {
        NickPlugin nicks = nickPlugin();
        onMain(() -> {
            nicks.nick(online(name), nickName);
            return null;
        });
    }

    public void unnick(String name) {
        NickPlugin nicks = nickPlugin();
        onMain(() -> {
            nicks.unnick(online(name));
            return null;
        });
    }

    // Usage: <workDir> [nick]; then commands on stdin, one a line, until its end.
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: ServerStandIn <workDir> [nick]");
            System.exit(2);
        }
        ServerStandIn host = start(new File(args[0]), args.length > 1 && args[1].equals("nick"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.trim().isEmpty())
                continue;
            try {
                host.command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        onMain(() -> null);
        System.exit(0);
    }

    private void command(String line) {
        String[] words = line.split("\\s+");
        String command = words[0];
        if (command.equals("join") && words.length == 3)
            join(words[1], UUID.fromString(words[2]));
        else if (command.equals("quit") && words.length == 2)
            quit(words[1]);
        else if (command.equals("chat") && words.length >= 3)
            chat(words[1], line.split("\\s+", 3)[2]);
        else if (command.equals("perm") && words.length == 3)
            perm(words[1], words[2]);
        else if (command.equals("tab") && words.length == 2)
            tab(words[1]);
        else if (command.equals("proxy") && words.length >= 2)
            proxy(Arrays.copyOfRange(words, 1, words.length));
        else if (command.equals("nick") && words.length == 3)
            nick(words[1], words[2]);
        else if (command.equals("unnick") && words.length == 2)
            unnick(words[1]);
        else
            System.out.println("Unknown command: " + line);
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null)
            throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private NickPlugin nickPlugin() {
        if (nickPlugin == null)
            throw new IllegalStateException("The CubeNick stand-in is not enabled");
        return nickPlugin;
    }

    private static void enable(JavaPlugin plugin, String name, File dataFolder) {
        plugin.init(name, dataFolder);
        onMain(() -> {
            Bukkit.getPluginManager().enablePlugin(plugin);
            return null;
        });
        System.out.println(plugin.isEnabled() ? "[server] Enabled " + name : "[server] Could not enable " + name);
    }

    // The "name" and "main" of plugin.yml on the class path.
    private static Map<String, String> readDescription() {
        try (InputStream in = ServerStandIn.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null)
                throw new IllegalStateException("No plugin.yml on the class path");
            return new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
    }

    // Runs the task on the main thread and waits for it; its exception is thrown here.
    private static <T> T onMain(Callable<T> task) {
        try {
            // A null plugin is passed here, unlike CraftBukkit's scheduler, which rejects a null
            // or disabled plugin.
            return Bukkit.getScheduler().callSyncMethod(null, task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted waiting for the main thread", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new IllegalStateException(cause);
        }
    }
}
