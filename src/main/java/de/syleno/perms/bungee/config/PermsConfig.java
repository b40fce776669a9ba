/*
 * Holds the free rank and how long it is granted, backed by a config file. Registering
 * RankConverter lets the rank be stored by its name.
 */
package de.syleno.perms.bungee.config;

import de.syleno.configutil.Config;
import de.syleno.configutil.InvalidConverterException;
import de.syleno.perms.global.rank.Rank;

import java.io.File;

import lombok.Data;

@Data
public class PermsConfig extends Config {

    private Rank freeRank = null;

    /**
     * A time of -1, like a null rank, means PostLoginListener hands out no free rank.
     */
    private long freeRankTime = -1;

    public PermsConfig(File file) {
        this.CONFIG_FILE = file;
        try {
            addConverter(RankConverter.class);
        } catch (InvalidConverterException e) {
            e.printStackTrace();
        }
    }

    public Rank getFreeRank() {
        return freeRank;
    }

    public long getFreeRankTime() {
        return freeRankTime;
    }

    public void setFreeRank(Rank freeRank) {
        this.freeRank = freeRank;
    }

    public void setFreeRankTime(long freeRankTime) {
        this.freeRankTime = freeRankTime;
    }
}
