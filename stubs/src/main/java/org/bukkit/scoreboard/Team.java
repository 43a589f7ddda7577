// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.ChatColor;

/** A team: its colour, name prefix and entries. */
public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private ChatColor color = ChatColor.RESET;
    private String prefix = "";

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public ChatColor getColor() { return color; }
    public void setColor(ChatColor color) { this.color = color; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }

    /** Moves the entry into this team, out of any other of the same scoreboard. */
    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null) old.entries.remove(entry);
        entries.add(entry);
    }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    /**
     * Bukkit's Team throws IllegalStateException once unregistered, both here and in its other
     * methods; this stub's team keeps working.
     */
    public void unregister() { board.unregister(this); }
}
