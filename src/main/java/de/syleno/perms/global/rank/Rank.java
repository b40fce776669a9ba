/*
 * Holds a rank's display strings and its integer access level, and compares ranks by that level
 * alone, ignoring names and colors.
 */
package de.syleno.perms.global.rank;

import lombok.Getter;

@Getter
public class Rank {

    private String rankName;
    private String rankColor;
    private String chatColor;
    private String scoreboardName;
    private String scoreboardPrefix;
    /**
     * The only field the comparisons read; RankManager also picks the rank with the lowest value
     * as its default.
     */
    private int accessLevel;

    public Rank(String rankName, String rankColor, String chatColor, String scoreboardName, String scoreboardPrefix, int accessLevel) {
        this.rankName = rankName;
        this.rankColor = rankColor;
        this.chatColor = chatColor;
        this.scoreboardName = scoreboardName;
        this.scoreboardPrefix = scoreboardPrefix;
        this.accessLevel = accessLevel;
    }

    /**
     * Strict comparison, so ranks with equal levels are neither higher nor lower: levels 10 and 10
     * give false here but true in isHigherEqualsLevel.
     */
    public boolean isHigherLevel(Rank rank) {
        return (this.accessLevel > rank.getAccessLevel());
    }

    public boolean isHigherEqualsLevel(Rank rank) {
        return (this.accessLevel >= rank.getAccessLevel());
    }

    public boolean isLowerLevel(Rank rank) {
        return (this.accessLevel < rank.getAccessLevel());
    }

    public boolean isLowerEqualsLevel(Rank rank) {
        return (this.accessLevel <= rank.getAccessLevel());
    }

}
