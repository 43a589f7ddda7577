/*
 * Cancels Paper's player-track-entity event whenever VisibilityService.blockTrackStart returns
 * true for the player and entity; it runs at HIGH priority and skips events that are already
 * cancelled.
 */
package dev.prisma.ac.esp;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class PaperTrackListener implements Listener {

    private final VisibilityService visibility;

    public PaperTrackListener(VisibilityService visibility) {
        this.visibility = visibility;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrack(PlayerTrackEntityEvent event) {
        if (visibility.blockTrackStart(event.getPlayer(), event.getEntity())) {
            event.setCancelled(true);
        }
    }
}
