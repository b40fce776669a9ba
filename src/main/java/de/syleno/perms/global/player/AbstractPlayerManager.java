/*
 * Keeps a cache of per-player objects of type T, keyed by UUID and backed by a player repository.
 * Subclasses define how an entry is fetched (handed to a callback) and reloaded, while removal
 * only evicts from the cache. All subclasses and instances share one thread pool.
 */
package de.syleno.perms.global.player;

import de.syleno.perms.global.mysql.repository.PlayerRepository;
import lombok.Getter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

@Getter
public abstract class AbstractPlayerManager<T> {

    /**
     * Static, so every manager instance and subclass submits to this same cached pool, which
     * creates threads on demand and reuses idle ones.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private PlayerRepository playerRepository;
    private Map<UUID, T> playerCache;

    public AbstractPlayerManager(PlayerRepository repository){
        // A concurrent map lets pool threads and callers touch the cache at once; it rejects null
        // keys and values.
        this.playerCache = new ConcurrentHashMap<>();
        this.playerRepository = repository;
    }

    public abstract void get(UUID uniqueId, Consumer<T> consumer);
    public abstract void reload(UUID uniqueId);

    public void remove(UUID uniqueId) {
        // Evicts only the cached entry; the repository is left untouched.
        this.playerCache.remove(uniqueId);
    }

    public static ExecutorService getPOOL() {
        return POOL;
    }

}
