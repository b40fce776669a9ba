/*
 * Grants every permission check to players whose UUID string is listed in the admin config,
 * whatever their rank or own permissions.
 */
package de.syleno.perms.bungee.listener;

import de.syleno.perms.bungee.BungeePerms;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PermissionCheckListener implements Listener {

    private BungeePerms bungeePerms;

    public PermissionCheckListener(BungeePerms bungeePerms) {
        this.bungeePerms = bungeePerms;
    }

    @EventHandler
    public void onPermissionCheck(PermissionCheckEvent event) {
        if (event.getSender() instanceof ProxiedPlayer) {
            final ProxiedPlayer proxiedPlayer = (ProxiedPlayer) event.getSender();
            // The list holds strings, so the UUID is compared in its toString form; for unlisted
            // players the event is left untouched and the normal result stands.
            if (this.bungeePerms.getAdminConfig().getAdminUUIDs().contains(proxiedPlayer.getUniqueId().toString())) {
                event.setHasPermission(true);
            }
        }
    }

}
