package dev.prisma.ac.esp;

import dev.prisma.ac.PrismaPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps each player's floor in step with their height. It samples every 2 ticks and resets the
 * floor on join, teleport and respawn.
 */
public final class DepthTracker implements Listener {

    private static final double MAX_DROP = 20.0;

    private final PrismaPlugin plugin;
    private final Map<UUID, Double> lastY = new HashMap<>();

    public DepthTracker(PrismaPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first run is after 20 ticks, then it repeats every 2 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            AntiXrayService xray = plugin.getAntiXray();
            if (xray == null) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                double y = player.getLocation().getY();
                Double before = lastY.put(player.getUniqueId(), y);
                double drop = before == null ? 0 : before - y;
                // Only falls of up to MAX_DROP count. A rise, the first sample, or a bigger jump
                // gives 0. Example: 64 to 58 passes 36.
                if (drop < 0 || drop > MAX_DROP) drop = 0;
                xray.updateFloor(player, drop * 6.0);
            }
        }, 20L, 2L);

        // Players already online when this is enabled get a floor at once.
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getAntiXray().setFloorSilently(player, player.getLocation());
        }
    }

    /**
     * LOWEST, so the floor exists before other join handlers run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getAntiXray().setFloorSilently(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        Player player = event.getPlayer();
        // Storing the target keeps the next sample from counting the teleport as a fall.
        lastY.put(player.getUniqueId(), to.getY());

        boolean sameWorld = event.getFrom().getWorld() != null
                && event.getFrom().getWorld().equals(to.getWorld());
        int previous = plugin.getAntiXray().setFloorSilently(player, to);
        lowered(player, to, previous, sameWorld);
    }

    private void lowered(Player player, Location to, int previous, boolean sameWorld) {
        int now = plugin.getAntiXray().getFloor(player);
        // Refresh only within one world, and only when a known floor became NONE or moved lower.
        if (!sameWorld || previous == DepthMask.NONE || (now != DepthMask.NONE && now >= previous)) {
            return;
        }
        plugin.getAntiXray().refreshNear(player, to);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        lastY.put(player.getUniqueId(), event.getRespawnLocation().getY());
        plugin.getAntiXray().setFloorSilently(player, event.getRespawnLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Without this, the map keeps one entry per player who ever joined.
        lastY.remove(event.getPlayer().getUniqueId());
    }
}
