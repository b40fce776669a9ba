// Stand-in for the Bukkit API's PermissionAttachment (Spigot 1.8.8): permissions set on one permissible, names kept lower-case.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionAttachment {

    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(), value);
    }

    public Map<String, Boolean> getPermissions() {
        return Collections.unmodifiableMap(permissions);
    }
}
