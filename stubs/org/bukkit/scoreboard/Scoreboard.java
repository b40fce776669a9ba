// Stand-in for the Bukkit API's Scoreboard (Spigot 1.8.8): its teams, only the members this project and the host stand-in call.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Scoreboard {

    private final Map<String, Team> teams = new ConcurrentHashMap<>();

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        // No name length check here; Bukkit rejects team names longer than 16 characters.
        Team team = new Team(name, this);
        if (teams.putIfAbsent(name, team) != null)
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        return team;
    }

    // A copy: teams may be unregistered while the caller walks it.
    public Set<Team> getTeams() {
        return new HashSet<>(teams.values());
    }

    void unregister(Team team) {
        teams.remove(team.getName(), team);
    }
}
