/*
 * Bukkit listener that enforces the per-player cancel windows held in PlayerMitigation and moves
 * the player's safe spot whenever the server relocates them. The LOW-priority handlers look up
 * player data through data(), which yields null for bypass holders. While the matching window is
 * open at Clock.millis(), they cancel placing, breaking, clicks or hand swaps, or deny item use.
 * The MONITOR-priority handlers run after other listeners have settled the event. They route
 * teleports, respawns, world changes and joins through reset(), which overwrites or clears the
 * safe spot so a later setback targets the player's new position.
 */
package dev.prisma.ac.mitigation;

import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.util.Clock;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Enforces the cancel windows {@link Mitigation} arms: placing, breaking,
 * inventory clicks, hand swaps and item use are cancelled while blocked.
 * Also re-anchors the safe spot on teleport, respawn, world change and join.
 *
 * <p>Players with {@code prisma.bypass} are exempt from the cancels.</p>
 */
public final class MitigationListener implements Listener {

    private final DataManager dataManager;

    public MitigationListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Null tells every caller to skip: no player, a holder of prisma.bypass, or no data stored for
     * that UUID.
     */
    private PlayerData data(Player p) {
        if (p == null || p.hasPermission("prisma.bypass")) {
            return null;
        }
        return dataManager.get(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        PlayerData d = data(event.getPlayer());
        if (d != null && d.getMitigation().isPlacingBlocked(Clock.millis())) {
            event.setCancelled(true);
            // Raises the player's blocksCancelled counter; the break handler below counts into the
            // same counter.
            Mitigation.countBlockCancelled(d);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlayerData d = data(event.getPlayer());
        if (d != null && d.getMitigation().isBreakingBlocked(Clock.millis())) {
            event.setCancelled(true);
            Mitigation.countBlockCancelled(d);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        // Only players carry mitigation state, so any other HumanEntity clicker is ignored.
        if (!(event.getWhoClicked() instanceof Player p)) {
            return;
        }
        PlayerData d = data(p);
        if (d != null && d.getMitigation().areClicksBlocked(Clock.millis())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        PlayerData d = data(event.getPlayer());
        // Hand swaps share the inventory click window, which Mitigation arms for INVENTORY kinds.
        if (d != null && d.getMitigation().areClicksBlocked(Clock.millis())) {
            event.setCancelled(true);
        }
    }

    /** Deny right-click item use while use is blocked. */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        // Only right-clicks can use the held item; left-clicks and physical actions pass through
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getItem() == null) {
            return;
        }
        PlayerData d = data(event.getPlayer());
        if (d != null && d.getMitigation().isUseBlocked(Clock.millis())) {
            // DENY blocks only the item's use and leaves the event's block-interaction result as
            // it was.
            event.setUseItemInHand(Event.Result.DENY);
        }
    }

    // ---- location resets: the safe spot follows teleports, respawns,
    //      world changes and joins ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Because ignoreCancelled is set, a cancelled teleport leaves the previous safe spot in
        // place.
        reset(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        reset(event.getPlayer(), event.getRespawnLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        reset(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        reset(event.getPlayer(), event.getPlayer().getLocation());
    }

    private void reset(Player player, Location to) {
        // Unlike data(), this lookup does not exempt bypass holders, so their safe spot still
        // follows them.
        PlayerData d = player == null ? null : dataManager.get(player.getUniqueId());
        if (d == null) {
            return;
        }
        if (to == null) {
            // No destination: drop the safe spot until the next clean movement.
            d.getMitigation().forget();
            return;
        }
        // A teleport to (10, 64, -5) makes that the safe spot at once, without waiting for a clean
        // movement to pass isClean.
        d.getMitigation().resetTo(to.getX(), to.getY(), to.getZ(), Clock.millis());
    }
}
