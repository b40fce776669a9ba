/*
 * Loads ranks and each rank's permission set from a rank repository into memory and writes later
 * changes through to it. The constructor chains loadRanks, then loadRankPermissions, then the
 * caller's callback and a log line. The rank list and default rank are static and shared across
 * instances, while the permission map belongs to each instance. The default is the rank with the
 * lowest access level, recomputed after a load and after createRank.
 */
package de.syleno.perms.global.rank;

import de.syleno.perms.global.mysql.repository.RankRepository;
import lombok.Getter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class RankManager {

    private RankRepository rankRepository;
    @Getter
    private static List<Rank> ranks = new CopyOnWriteArrayList<>();
    @Getter
    private static Rank defaultRank = null;
    @Getter
    private Map<Rank, Set<String>> rankPermissions;

    /**
     * loaded runs once the first load of ranks and their permissions is done.
     */
    public RankManager(RankRepository repository, Consumer<Void> loaded){
        this.rankPermissions = new ConcurrentHashMap<>();
        this.rankRepository = repository;
        // Permissions are fetched per rank, so they are loaded only inside the loadRanks callback,
        // once the list is filled.
        this.loadRanks(unused -> this.loadRankPermissions(loaded.andThen(unused1 -> System.out.println("[CubePerms] Ranks & Permissions loaded!"))));
    }

    public static Rank getRank(String name, boolean allowNull) {
        // Names match case-insensitively and the first hit wins, so "admin" finds "Admin"; with no
        // match it returns null if allowNull, else the default rank.
        return ranks.stream().filter(rank -> rank.getRankName().equalsIgnoreCase(name)).findFirst().orElse(allowNull ? null : defaultRank);
    }

    public void loadRanks(Consumer<Void> consumer) {
        rankRepository.getRanks(newRanks -> {
            ranks = newRanks;
            // An empty list leaves the previous default in place.
            ranks.stream().min(Comparator.comparingInt(Rank::getAccessLevel)).ifPresent(rank -> defaultRank = rank);
            consumer.accept(null);
        });
    }

    public void loadRankPermissions(Consumer<Void> consumer) {
        // counts finished lookups so the consumer runs once every rank has its permissions
        AtomicInteger atomicInteger = new AtomicInteger(0);
        // With no ranks, no lookup is started and the consumer is never called.
        ranks.forEach(rank -> rankRepository.getPermissions(rank.getRankName(), permissions -> {
            rankPermissions.put(rank, permissions);
            // With three ranks, only the third finished lookup sees 3 and fires the consumer; the
            // size is read when each lookup finishes.
            if (ranks.size() == atomicInteger.incrementAndGet()) {
                consumer.accept(null);
            }
        }));
    }

    public Set<String> getRankPermissions(Rank rank) {
        return rankPermissions.getOrDefault(rank, Collections.emptySet());
    }

    public void manipulateRankPermission(Rank rank, String permission, boolean add) {
        if (add) {
            // The cache stores the lowercased permission, while the repository receives it as
            // given.
            rankPermissions.computeIfAbsent(rank, rank1 -> new HashSet<>()).add(permission.toLowerCase());
            rankRepository.addPermission(rank.getRankName(), permission);
        } else {
            // Removing from a rank with no entry first creates an empty set for it.
            rankPermissions.computeIfAbsent(rank, rank1 -> new HashSet<>()).remove(permission.toLowerCase());
            rankRepository.removePermission(rank.getRankName(), permission);
        }
    }

    public void createRank(String name, String color, String chatColor, String scoreboardName, String scoreboardPrefix, int level) {
        rankRepository.insertRank(name, color, chatColor, scoreboardName, scoreboardPrefix, level);
        // Only the cached rank gets '&' turned into '§' in color, chat color and prefix; the
        // repository and scoreboardName keep the raw text.
        ranks.add(new Rank(name, color.replace("&", "§"), chatColor.replace("&", "§"), scoreboardName, scoreboardPrefix.replace("&", "§"), level));
        // A new rank at level 0 below an existing minimum of 1 becomes the default.
        ranks.stream().min(Comparator.comparingInt(Rank::getAccessLevel)).ifPresent(rank -> defaultRank = rank);
    }
}
