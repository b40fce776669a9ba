// Stand-in for CraftBukkit's CraftHumanEntity (1.8.8, v1_8_R3): op state, and permission calls going through the field "perm" that this project replaces by reflection.
package org.bukkit.craftbukkit.v1_8_R3.entity;

import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public abstract class CraftHumanEntity {

    protected PermissibleBase perm;
    private volatile boolean op;

    public boolean isOp() {
        return op;
    }

    /**
     * Only sets the flag; CraftBukkit's CraftPlayer also updates the server's op list.
     */
    public void setOp(boolean value) {
        this.op = value;
    }

    public boolean hasPermission(String name) {
        return perm.hasPermission(name);
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    public void removeAttachment(PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }
}
