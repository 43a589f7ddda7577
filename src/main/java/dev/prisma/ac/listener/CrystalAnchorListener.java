/*
 * Feeds the AutoCrystal and AutoAnchor checks and applies the cancellations they ask for. Each
 * block right-click is seen twice. At LOWEST, onAnyClick records the interaction on the player's
 * TickTape. At HIGHEST, onInteract polls the use stamp for the same block and hand and passes it
 * to the matching check, whose result decides whether the click is denied. MONITOR handlers report
 * anchors and crystals that were actually placed. A timer that exists only after start is called
 * runs each check's tickMain once per server tick.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TickTape;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Events of the AutoCrystal and AutoAnchor checks.
 *
 * The listener observes clicks and placements and passes them to the checks,
 * which may ask for the interaction to be cancelled.
 */
public final class CrystalAnchorListener implements Listener {

    private final DataManager dataManager;

    public CrystalAnchorListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /** Starts the checks' main-thread tick, run every server tick. */
    public void start(Plugin plugin) {
        // Runs with a one-tick delay and a one-tick period, on the main thread.
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = dataManager.get(player.getUniqueId());
            if (data == null) continue;
            // The try sits inside the loop, so an exception from one player's checks skips only
            // that player for this tick.
            try {
                data.getAutoCrystalCheck().tickMain();
                data.getAutoAnchorCheck().tickMain();
            } catch (Throwable ignored) {}
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAnyClick(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        PlayerData data = dataManager.get(event.getPlayer().getUniqueId());
        if (data == null) return;
        Block block = event.getClickedBlock();
        double[] point = null;
        // Where on the block the click landed; optional, absent on builds without the method.
        try {
            Vector clicked = event.getClickedPosition();
            if (clicked != null) point = new double[]{clicked.getX(), clicked.getY(), clicked.getZ()};
        } catch (Throwable ignored) {}
        // The hand is encoded as 1 for the off hand and 0 otherwise, the same encoding onInteract
        // uses when polling. That way the stamp recorded here is the one found there. The point
        // stays null when the clicked position is missing or unavailable.
        data.getTickTape().beginInteraction(block.getX(), block.getY(), block.getZ(),
                event.getHand() == EquipmentSlot.OFF_HAND ? 1 : 0, point);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();
        PlayerData data = dataManager.get(player.getUniqueId());
        // Players with prisma.bypass are not judged here, though onAnyClick has already recorded
        // their click.
        if (data == null || player.hasPermission("prisma.bypass")) return;
        int hand = event.getHand() == EquipmentSlot.OFF_HAND ? 1 : 0;
        String clicked = block.getType().name();
        ItemStack item = event.getItem();
        String held = item == null ? "AIR" : item.getType().name();

        boolean cancel = false;
        // An anchor click is checked whatever the player holds. A crystal click is checked only
        // when END_CRYSTAL is the item in the event and the target is obsidian or bedrock.
        if (clicked.equals("RESPAWN_ANCHOR")) {
            int kind = anchorKind(player, block, event.getHand(), held);
            TickTape.UseStamp stamp = data.getTickTape()
                    .pollUseStamp(block.getX(), block.getY(), block.getZ(), hand);
            cancel = data.getAutoAnchorCheck()
                    .onAnchorClick(stamp, kind, block.getX(), block.getY(), block.getZ());
        } else if (held.equals("END_CRYSTAL")
                && (clicked.equals("OBSIDIAN") || clicked.equals("BEDROCK"))) {
            TickTape.UseStamp stamp = data.getTickTape()
                    .pollUseStamp(block.getX(), block.getY(), block.getZ(), hand);
            cancel = data.getAutoCrystalCheck()
                    .onPlaceClick(stamp, block.getX(), block.getY(), block.getZ());
        }

        if (cancel) {
            // Deny both the block use and the item use, and cancel the event.
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            event.setCancelled(true);
            // Resync the client's inventory after the denied use.
            Bukkit.getScheduler().runTask(PrismaPlugin.getInstance(), () -> {
                if (player.isOnline()) player.updateInventory();
            });
        }
    }

    /** Tells the anchor check about an anchor the player placed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnchorPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        // Compares by material name, like the rest of this listener.
        if (!placed.getType().name().equals("RESPAWN_ANCHOR")) return;
        PlayerData data = dataManager.get(event.getPlayer().getUniqueId());
        if (data == null) return;
        data.getAutoAnchorCheck().onOwnAnchorPlaced(
                placed.getX(), placed.getY(), placed.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrystalPlace(EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof EnderCrystal)) return;
        Player player = event.getPlayer();
        if (player == null) return;
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;

        // Send a transaction to every player within 24 blocks of the new crystal.
        Location at = event.getEntity().getLocation();
        for (Player viewer : at.getWorld().getPlayers()) {
            // Comparing squared distances against 576 (24 times 24) avoids a square root. The
            // viewers all come from the crystal's own world.
            if (viewer.getLocation().distanceSquared(at) > 24 * 24) continue;
            PlayerData other = dataManager.get(viewer.getUniqueId());
            if (other != null) other.getTransactions().send();
        }

        Block base = event.getBlock();
        data.getAutoCrystalCheck().onCrystalPlaced(event.getEntity().getEntityId(),
                base.getX(), base.getY(), base.getZ());
    }

    /**
     * Classifies a click on a respawn anchor: 2 when charging it with glowstone,
     * 3 when using a charged anchor where anchors do not work, 0 otherwise.
     */
    private static int anchorKind(Player player, Block block, EquipmentSlot hand, String held) {
        // A sneaking player with anything in either hand is classed as 0. Only a sneak with both
        // hands empty goes on to be classified.
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        // endsWith("AIR") treats any material whose name ends in AIR, such as AIR or CAVE_AIR, as
        // an empty hand, and so does a null stack.
        boolean mainEmpty = main == null || main.getType().name().endsWith("AIR");
        boolean offEmpty = off == null || off.getType().name().endsWith("AIR");
        if (player.isSneaking() && (!mainEmpty || !offEmpty)) return 0;

        int charges;
        int max;
        try {
            // If the block data is not a RespawnAnchor, the cast throws and the click is classed
            // as 0.
            RespawnAnchor anchor = (RespawnAnchor) block.getBlockData();
            charges = anchor.getCharges();
            max = anchor.getMaximumCharges();
        } catch (Throwable notAnAnchor) {
            return 0;
        }

        boolean glowstone = held.equals("GLOWSTONE");
        // For example, glowstone in the clicking hand on an anchor with 2 of 4 charges gives 2. At
        // 4 of 4, the click falls through to the checks below.
        if (glowstone && charges < max) return 2;
        // From here on, only main-hand clicks can be classed as anything but 0.
        if (hand != EquipmentSlot.HAND) return 0;
        // Glowstone in the off hand charges a non-full anchor instead.
        boolean offGlowstone = off != null && off.getType().name().equals("GLOWSTONE");
        // For example, an empty main hand with glowstone in the off hand on an anchor at 1 of 4
        // charges gives 0, since that click charges the anchor.
        if (!glowstone && offGlowstone && charges < max) return 0;
        boolean works;
        try {
            // If isRespawnAnchorWorks is unavailable, the Nether is treated as the only
            // environment where anchors work.
            works = block.getWorld().isRespawnAnchorWorks();
        } catch (Throwable api) {
            works = block.getWorld().getEnvironment() == World.Environment.NETHER;
        }
        // For example, a main-hand click on an anchor with 1 charge in an overworld where anchors
        // do not work gives 3; an empty anchor gives 0.
        if (charges > 0 && !works) return 3;
        return 0;
    }
}
