/*
 * Holds the chat prefix for a config file and returns it with '&' colour codes translated into the
 * section-sign form chat uses.
 */
package de.syleno.perms.bungee.config;

import de.syleno.configutil.Config;

import java.io.File;

import net.md_5.bungee.api.ChatColor;

public class ChatConfig extends Config {

    private String prefix = "&3&lStone&bPeak &a✧ &7";

    public ChatConfig(File file) {
        this.CONFIG_FILE = file;
    }

    public String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', prefix);
    }
}
