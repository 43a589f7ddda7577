// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The teams of a scoreboard; an entry (a player name) is in at most one team. */
public class Scoreboard {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name);
        teams.put(name, team);
        return team;
    }

    public Team getTeam(String name) { return teams.get(name); }
    public Collection<Team> getTeams() { return Collections.unmodifiableCollection(teams.values()); }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.hasEntry(entry)) return t;
        return null;
    }

    void unregister(Team team) { teams.remove(team.getName()); }
}
