/*
 * Turns Bukkit events into timestamps and effect state on each player's MovementContext, fetched
 * through DataManager, so movement physics can allow for forces the player did not produce.
 * Pistons set lastPistonAt for players near the moved blocks, and levitation and slow-falling
 * changes are sampled into the context's vertical effects. Firework use while gliding, and boosts
 * forwarded through markFirework, extend fireworkUntil, while riptide launches train RiptideForce.
 * Players without PlayerData are skipped.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.physics.RiptideForce;
import dev.prisma.ac.util.Clock;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Captures the events the movement physics have to discount: pistons moving blocks near the player,
 * levitation/slow falling effects, fireworks used while gliding, and riptide launches.
 */
public final class PhysicsListener implements Listener {
    private final DataManager dataManager;

    public PhysicsListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Extend and retract share the same marking; ignoreCancelled skips pistons that did not move.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        markNearPiston(event, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        markNearPiston(event, event.getBlocks());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        PotionEffectType type = event.getModifiedType();
        boolean levitationType = PotionEffectType.LEVITATION.equals(type);
        if (!(event.getEntity() instanceof Player)
                || !(levitationType || PotionEffectType.SLOW_FALLING.equals(type))) return;
        // Each change samples the resulting levitation and slow-falling state.
        PotionEffect after = event.getNewEffect();
        PotionEffect before = event.getOldEffect();
        if (after != null && before != null && !event.isOverride()) return; // existing effect, not overridden
        PlayerData data = dataManager.get(event.getEntity().getUniqueId());
        if (data == null) return;
        MovementContext c = data.getContext();
        MovementContext.VerticalEffects now = c.verticalEffects;
        // Starts from the current sample so the effect not being changed keeps its value.
        int levitation = now.levitation;
        boolean slowFalling = now.slowFalling;
        if (levitationType) {
            // Takes the higher of the new and old amplifiers, each clamped to 0..255, or -1 on
            // removal: upgrading amplifier 1 to 3 gives 3, and an override from 5 down to 2 keeps
            // 5.
            levitation = after == null
                    ? -1
                    : Math.max(Math.max(0, Math.min(255, after.getAmplifier())),
                               before == null ? -1 : Math.max(0, Math.min(255, before.getAmplifier())));
        } else {
            slowFalling = after != null;
        }
        c.sampleVerticalEffects(levitation, slowFalling, Clock.millis());
    }

    private void markNearPiston(BlockPistonEvent event, List<Block> moved) {
        Block piston = event.getBlock();
        World world = piston.getWorld();
        // Centre of the piston block, moved to the midpoint with the last moved block when blocks
        // move.
        double cx = piston.getX() + 0.5, cy = piston.getY() + 0.5, cz = piston.getZ() + 0.5;
        double radius = 3.5;
        if (!moved.isEmpty()) {
            Block last = moved.get(moved.size() - 1);
            cx = (cx + last.getX() + 0.5) / 2.0;
            cy = (cy + last.getY() + 0.5) / 2.0;
            cz = (cz + last.getZ() + 0.5) / 2.0;
            // The search grows with the moved blocks: 4 moved blocks give 3.5 + 2 + 1 = 6.5.
            radius += moved.size() / 2.0 + 1.0;
        }
        long now = Clock.millis();
        // getNearbyEntities takes half-sizes, so this searches a cube around the centre, not a
        // sphere.
        for (Entity entity : world.getNearbyEntities(new Location(world, cx, cy, cz), radius, radius, radius)) {
            if (entity instanceof Player) {
                PlayerData data = dataManager.get(entity.getUniqueId());
                if (data != null) data.getContext().lastPistonAt = now;
            }
        }
    }

    /**
     * Elytra boost window for a firework rocket used while gliding: 10 ticks per flight power level
     * plus a margin. Activations whose item use is denied are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onFireworkUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        // Filters on the item-use result instead of ignoreCancelled, so only denied item use is
        // skipped.
        if (event.useItemInHand() == Event.Result.DENY) return;
        ItemStack item = event.getItem();
        Player player = event.getPlayer();
        // The material is matched by its name string.
        if (item == null || !item.getType().name().equals("FIREWORK_ROCKET") || !player.isGliding()) return;
        int power = 1; // used when the meta can't be read
        try {
            if (item.getItemMeta() instanceof FireworkMeta meta) power = meta.getPower();
        } catch (Throwable ignored) {
            // meta unreadable: keep the default power
        }
        // Power 1 gives 10 * 2 + 11 + 5 = 36 ticks; a negative power counts as 0.
        markFirework(player, 10 * (1 + Math.max(0, power)) + 11 + 5);
    }

    /** Feeds the observed riptide launch strength per enchantment level to RiptideForce. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRiptide(PlayerRiptideEvent event) {
        try {
            RiptideForce.learn(event.getItem().getEnchantmentLevel(Enchantment.RIPTIDE),
                               event.getVelocity().length());
        } catch (Throwable ignored) {
            // API not available on this server: nothing is learned
        }
    }

    /**
     * Package-private so PaperElytraListener can pass its own tick count.
     */
    void markFirework(Player player, int ticks) {
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        // Ticks become milliseconds at 50 each, plus the transaction ping (negative treated as 0)
        // and 300 ms: 36 ticks at 80 ms ping give 1800 + 80 + 300 = 2180 ms.
        long window = ticks * 50L + Math.max(0, data.getTransactionPing()) + 300;
        // Only ever extends the window, so a shorter boost never cuts an earlier, longer one.
        data.getContext().fireworkUntil = Math.max(data.getContext().fireworkUntil,
                Clock.millis() + window);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        // With no plugin instance there is no sampler to clear.
        if (plugin != null) plugin.getSampler().forget(event.getPlayer().getUniqueId());
    }
}
