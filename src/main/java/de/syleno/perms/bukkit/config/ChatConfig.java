/*
 * Chat settings kept in a YAML file through Config. The constructor only sets the file, so the
 * values stay at these defaults until init or load runs, and each getter turns the & colour codes
 * into section-sign codes on every call.
 */
package de.syleno.perms.bukkit.config;

import de.syleno.configutil.Config;

import java.io.File;

import org.bukkit.ChatColor;

public class ChatConfig extends Config {

    private String prefix = "&3&lStone&bPeak &a✧ &7";

    private String chatFormat = "%rankcolor%%rankname% &8| %rankcolor%%playername% &8» %chatcolor%%message%";

    public ChatConfig(File file) {
        this.CONFIG_FILE = file;
    }

    public String getPrefix() {
        return ChatColor.translateAlternateColorCodes('&', prefix);
    }

    public String getChatFormat() {
        return ChatColor.translateAlternateColorCodes('&', chatFormat);
    }
}
