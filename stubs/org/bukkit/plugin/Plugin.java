// Stand-in for the Bukkit API's Plugin (Spigot 1.8.8): only the members this project and the stand-ins call.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
