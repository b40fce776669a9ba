/*
 * Permission check that walks from a node up through its wildcards. hasPermission stops at the
 * first node that is set and returns that node's value; if nothing up to * is set, Bukkit's
 * default result for the requested name is used.
 */
package de.syleno.perms.bukkit.player;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;

/**
 * Gives wildcard permissions their meaning: a permission that is not set itself takes the value of
 * the nearest set wildcard above it (system.colorchat, then system.*, then *). A node set false
 * stays false even under *.
 */
public class CustomPermissibleBase extends PermissibleBase {

    public CustomPermissibleBase(Player player) {
        super(player);
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase();
        while (!super.isPermissionSet(node)) {
            if (node.equals("*")) return super.hasPermission(name);
            // a.b.c -> a.b.* -> a.* -> *
            int dot = node.endsWith(".*") ? node.lastIndexOf('.', node.length() - 3) : node.lastIndexOf('.');
            node = dot < 0 ? "*" : node.substring(0, dot) + ".*";
        }
        return super.hasPermission(node);
    }
}
