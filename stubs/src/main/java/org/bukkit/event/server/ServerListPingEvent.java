// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A client's server-list ping; players removed through the iterator leave the sample and the count. */
public class ServerListPingEvent extends Event implements Iterable<Player> {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Player> players;

    public ServerListPingEvent(List<Player> players) {
        this.players = new ArrayList<>(players);
    }

    public int getNumPlayers() { return players.size(); }

    @Override public Iterator<Player> iterator() { return players.iterator(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
