// Stand-in for the CubeNick API: which players are nicked, under which name, and the rank nicked players are shown with.
package de.syleno.nick.api;

import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NickAPI {

    private static final Map<UUID, NickProfile> PROFILES = new ConcurrentHashMap<>();

    public static boolean isNicked(UUID uuid) {
        return PROFILES.containsKey(uuid);
    }

    public static NickProfile getNickProfile(UUID uuid) {
        return PROFILES.get(uuid);
    }

    // Nicked players are shown with the default rank.
    public static Rank getNickRank() {
        return RankManager.getDefaultRank();
    }

    public static void setNick(UUID uuid, String nickName) {
        PROFILES.put(uuid, new NickProfile(nickName));
    }

    public static boolean removeNick(UUID uuid) {
        return PROFILES.remove(uuid) != null;
    }
}
