// Stand-in for the Bukkit API's PermissibleBase (Spigot 1.8.8): a player's permissions from its attachments, only the members this project calls.
package org.bukkit.permissions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PermissibleBase {

    private final Player player;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();

    public PermissibleBase(Player player) {
        this.player = player;
    }

    public boolean isPermissionSet(String name) {
        return valueOf(name) != null;
    }

    // A permission no attachment sets is granted to operators only.
    public boolean hasPermission(String name) {
        // Registered permissions and their defaults or children are not consulted here, as Bukkit
        // would do before falling back to operators.
        Boolean value = valueOf(name);
        return value != null ? value : player.isOp();
    }

    /**
     * The plugin is ignored; Bukkit throws IllegalArgumentException for a null or disabled plugin.
     */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        attachments.remove(attachment);
    }

    // The value from the latest attachment that sets the name, or null.
    private Boolean valueOf(String name) {
        String key = name.toLowerCase();
        Boolean value = null;
        for (PermissionAttachment attachment : attachments) {
            Boolean set = attachment.getPermissions().get(key);
            if (set != null)
                value = set;
        }
        return value;
    }
}
