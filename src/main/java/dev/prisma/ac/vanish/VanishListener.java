package dev.prisma.ac.vanish;

import dev.prisma.ac.PrismaPlugin;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Gli effetti del vanish sugli eventi: ingresso e uscita (coi messaggi finti), niente danni,
 * niente raccolta, niente mob addosso, niente piastre, niente conteggio nella lista server.
 * Ogni effetto segue la sua voce {@code vanish.*}.
 */
public final class VanishListener implements Listener {

    private final PrismaPlugin plugin;
    private final VanishService vanish;

    public VanishListener(PrismaPlugin plugin, VanishService vanish) {
        this.plugin = plugin;
        this.vanish = vanish;
    }

    /** LOWEST: the newcomer is hidden, and hides the vanished, before anything else sees them. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        vanish.onJoin(player);
        // Two ticks later the client has the world; viewers with the see permission are then sent
        // the vanished players again.
        Bukkit.getScheduler().runTaskLater(plugin, () -> vanish.afterJoin(player), 2L);
    }

    /** HIGHEST, so a join message set by another plugin is removed too. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoinMessage(PlayerJoinEvent event) {
        if (vanish.isFakeMessages() && vanish.isVanished(event.getPlayer())) {
            event.setJoinMessage(null);
        }
    }

    /** Runs before onQuit, which may drop the player from the vanished set when persist is off. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuitMessage(PlayerQuitEvent event) {
        if (vanish.isFakeMessages() && vanish.isVanished(event.getPlayer())) {
            event.setQuitMessage(null);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        vanish.onQuit(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (vanish.isInvulnerable() && event.getEntity() instanceof Player player
                && vanish.isVanished(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (vanish.isNoPickup() && event.getEntity() instanceof Player player
                && vanish.isVanished(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        if (vanish.isNoMobTarget() && event.getTarget() instanceof Player player
                && vanish.isVanished(player)) {
            event.setCancelled(true);
        }
    }

    /** Pressure plates, tripwires, farmland: a vanished player triggers none of them. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPhysical(PlayerInteractEvent event) {
        if (event.getAction() == Action.PHYSICAL && vanish.isNoPhysical()
                && vanish.isVanished(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /** Vanished players leave the sample; removing them through the iterator lowers the count. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) {
        if (!vanish.isHideFromServerList()) {
            return;
        }
        for (Iterator<Player> it = event.iterator(); it.hasNext(); ) {
            if (vanish.isVanished(it.next())) {
                it.remove();
            }
        }
    }
}
