/*
 * Hands each joining player's name and UUID to the punishments object through remember. On quit,
 * it passes the UUID to the forget methods of the punishments and staff objects and the player to
 * the chat's cancel. Both handlers run at MONITOR, after other listeners have dealt with the
 * event.
 */
package dev.prisma.ac.staff;

import dev.prisma.ac.PrismaPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Ricorda i nomi dei giocatori per le punizioni e pulisce lo stato per giocatore al quit. */
public final class StaffListener implements Listener {

    private final PrismaPlugin plugin;

    public StaffListener(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getStaff().getPunishments().remember(
                event.getPlayer().getName(), event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getPunishments().forget(event.getPlayer().getUniqueId());
        plugin.getStaff().forget(event.getPlayer().getUniqueId());
        plugin.getStaff().getChat().cancel(event.getPlayer());
    }
}
