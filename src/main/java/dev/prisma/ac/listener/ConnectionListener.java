/*
 * Sets up a player's anticheat state when they join and clears every per-player entry keyed by
 * their UUID when they leave. The join handler runs at LOWEST priority, so the PlayerData exists
 * before handlers at later priorities of the same event run. It also seeds the entity tracking
 * with what is already nearby and registers the player with appointments, alerts and suspicion.
 * The quit handler runs at MONITOR, after other quit handlers, and removes the player from the
 * data manager and from the plugin's visibility, fake stats, appointment, alert viewer, suspicion
 * and sus-command stores. The optional services are null-checked before each use.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Creates and destroys the per-player state along with the session. */
public final class ConnectionListener implements Listener {

    private final DataManager dataManager;

    public ConnectionListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PlayerData data = dataManager.create(player.getUniqueId(), player.getName());
        data.onJoin();
        // Record the entities already around the joiner, flagging ender dragons.
        try {
            // Each entry pairs an entity id with 1 for an ender dragon or 0 otherwise. The list is
            // built locally and added in one call before marking the set complete. If anything in
            // the loop throws, neither the add nor the mark happens, but onEntitySpawn calls made
            // for earlier entities stay done.
            List<int[]> near = new ArrayList<>();
            // Searches a box reaching 160 blocks from the player along each axis.
            for (Entity e : player.getNearbyEntities(160.0, 160.0, 160.0)) {
                near.add(new int[]{e.getEntityId(), e instanceof EnderDragon ? 1 : 0});
                data.getVehicleOneHitCheck().onEntitySpawn(e.getEntityId(), e.getType().name());
            }
            data.getSeenEntities().addAll(near);
            data.getSeenEntities().markComplete();
        } catch (Throwable ignored) {}
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        if (plugin.getAppointments() != null) plugin.getAppointments().apply(player);
        // Alerts start switched on only when the setting enables them by default and the joiner
        // holds prisma.admin.
        if (plugin.getSettings().isAlertsByDefault() && player.hasPermission("prisma.admin")) {
            plugin.getAlertViewers().add(player.getUniqueId());
        }
        if (plugin.getSuspicion() != null) plugin.getSuspicion().onJoin(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Every removal below uses the quitting player's UUID, so a player who rejoins starts from
        // a fresh PlayerData created in onJoin.
        dataManager.remove(event.getPlayer().getUniqueId());
        PrismaPlugin.getInstance().getVisibility().forget(event.getPlayer().getUniqueId());
        PrismaPlugin.getInstance().getFakeStats().forget(event.getPlayer().getUniqueId());
        if (PrismaPlugin.getInstance().getAppointments() != null) {
            PrismaPlugin.getInstance().getAppointments().forget(event.getPlayer().getUniqueId());
        }
        PrismaPlugin.getInstance().getAlertViewers().remove(event.getPlayer().getUniqueId());
        if (PrismaPlugin.getInstance().getSuspicion() != null) {
            PrismaPlugin.getInstance().getSuspicion().onQuit(event.getPlayer().getUniqueId());
        }
        if (PrismaPlugin.getInstance().getSusCommand() != null) {
            PrismaPlugin.getInstance().getSusCommand().forget(event.getPlayer().getUniqueId());
        }
    }
}
