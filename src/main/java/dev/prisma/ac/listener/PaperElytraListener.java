package dev.prisma.ac.listener;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Elytra boost reported by Paper: the firework window then follows the detonation time of the
 * rocket used.
 */
public final class PaperElytraListener implements Listener {
    private final PhysicsListener physics;

    public PaperElytraListener(PhysicsListener physics) {
        this.physics = physics;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onElytraBoost(PlayerElytraBoostEvent event) {
        // The window is at least 40 ticks, or the rocket's remaining fuse plus 5 ticks if that is
        // longer.
        int ticks = 40; // minimum window
        try {
            if (event.getFirework() != null) {
                // A null firework keeps the 40-tick minimum.
                ticks = Math.max(ticks, event.getFirework().getTicksToDetonate() + 5);
            }
        } catch (Throwable ignored) { // firework API not available: be generous
            ticks = 60;
        }
        // markFirework converts ticks to milliseconds and only ever extends an existing window.
        physics.markFirework(event.getPlayer(), ticks);
    }
}
