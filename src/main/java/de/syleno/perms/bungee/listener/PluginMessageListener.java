/*
 * Lets backend servers drive the permission commands over the "BungeeCord" plugin channel. A
 * message carries the channel name "PERMISSIONS", a sub-channel and that sub-channel's fields,
 * each string read with readUTF. From these, a giverang, addrecht or removerecht command line is
 * built and dispatched as the proxy console. The commands therefore run their own logic with
 * console rights, and RemoveRechtCommand skips its permission check for non-player senders.
 */
package de.syleno.perms.bungee.listener;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import de.syleno.perms.bungee.BungeePerms;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PluginMessageListener implements Listener {

    private BungeePerms bungeePerms;

    public PluginMessageListener(BungeePerms bungeePerms) {
        this.bungeePerms = bungeePerms;
    }

    @EventHandler
    public void onPluginMessage(final PluginMessageEvent event) {
        // Only messages sent by a backend server are handled; messages coming from a player's
        // client are ignored.
        if (!(event.getSender() instanceof Server)) return;
        ByteArrayDataInput input = ByteStreams.newDataInput(event.getData());
        if (!event.getTag().equals("BungeeCord")) return;
        String channel = input.readUTF();
        if (!channel.equals("PERMISSIONS")) return;
        final String subChannel = input.readUTF();

        // Sub-channels are matched in lower case, so "SET_RANK" and "set_rank" behave alike;
        // unknown sub-channels fall through with no action.
        switch (subChannel.toLowerCase()) {
            case "set_rank": {
                String player = input.readUTF();
                String rankName = input.readUTF();
                ProxyServer
                        .getInstance()
                        .getPluginManager()
                        .dispatchCommand(ProxyServer.getInstance().getConsole(), "giverang " + player + " " + rankName);
                break;
            }

            case "set_rank_timed": {
                String player = input.readUTF();
                String rankName = input.readUTF();
                // Fields must be written in this order: player, rank, an int time, then a format
                // string; e.g. "Steve", "VIP", 30 and a format f become "giverang Steve VIP 30 f".
                int time = input.readInt();
                String format = input.readUTF();
                ProxyServer
                        .getInstance()
                        .getPluginManager()
                        .dispatchCommand(ProxyServer.getInstance().getConsole(), "giverang " + player + " " + rankName + " " + time + " " + format);
                break;
            }

            case "add_permission": {
                String player = input.readUTF();
                String permission = input.readUTF();
                ProxyServer
                        .getInstance()
                        .getPluginManager()
                        .dispatchCommand(ProxyServer.getInstance().getConsole(), "addrecht " + player + " " + permission);
                break;
            }

            case "remove_permission": {
                String player = input.readUTF();
                String permission = input.readUTF();
                ProxyServer
                        .getInstance()
                        .getPluginManager()
                        .dispatchCommand(ProxyServer.getInstance().getConsole(), "removerecht " + player + " " + permission);
                break;
            }
        }
    }
}
