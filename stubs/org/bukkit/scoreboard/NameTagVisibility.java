// Stand-in for the Bukkit API's NameTagVisibility (Spigot 1.8.8): only the constant this project uses.
package org.bukkit.scoreboard;

public enum NameTagVisibility {
    ALWAYS
}
