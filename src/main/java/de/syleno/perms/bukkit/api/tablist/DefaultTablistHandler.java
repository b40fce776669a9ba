/*
 * Uses every default tablist behaviour of TablistInterface unchanged, overriding none.
 */
package de.syleno.perms.bukkit.api.tablist;

public class DefaultTablistHandler implements TablistInterface {
}
