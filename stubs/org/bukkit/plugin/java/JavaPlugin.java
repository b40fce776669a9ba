// Stand-in for the Bukkit API's JavaPlugin (Spigot 1.8.8): the base of a plugin, only the members this project and the stand-ins call.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {

    private String name;
    private File dataFolder;
    private volatile boolean enabled;

    // Called by the host before the plugin is enabled.
    public void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
