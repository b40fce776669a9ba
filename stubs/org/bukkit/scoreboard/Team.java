// Stand-in for the Bukkit API's Team (Spigot 1.8.8): only the members this project and the host stand-in call.
package org.bukkit.scoreboard;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Team {

    private final String name;
    private final Scoreboard scoreboard;
    private final Set<String> entries = new CopyOnWriteArraySet<>();
    private volatile String prefix = "";
    private volatile String suffix = "";
    private volatile NameTagVisibility nameTagVisibility = NameTagVisibility.ALWAYS;

    Team(String name, Scoreboard scoreboard) {
        this.name = name;
        this.scoreboard = scoreboard;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Any length is kept; Bukkit rejects a prefix or suffix longer than 16 characters.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public NameTagVisibility getNameTagVisibility() {
        return nameTagVisibility;
    }

    public void setNameTagVisibility(NameTagVisibility visibility) {
        this.nameTagVisibility = visibility;
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public void addEntry(String entry) {
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        return entries.remove(entry);
    }

    public Set<String> getEntries() {
        return Collections.unmodifiableSet(entries);
    }

    public void unregister() {
        // The team stays usable afterwards, whereas Bukkit's team methods throw
        // IllegalStateException once it is unregistered.
        scoreboard.unregister(this);
    }
}
