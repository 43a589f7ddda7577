package dev.prisma.ac.compat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Fallbacks the anticheat needs to run on a Spigot-family server, in one place.
 *
 * <p>The native API is tried first; when it is missing ({@link LinkageError}), that is
 * remembered and a manual equivalent is used from then on.
 */
public final class Compat {

    private Compat() {}

    /** Paper's elytra boost event: its presence identifies Paper. */
    public static final boolean PAPER_ELYTRA_EVENT =
        classExists("com.destroystokyo.paper.event.player.PlayerElytraBoostEvent");

    /** Paper's entity tracking event. */
    public static final boolean PAPER_TRACK_EVENT =
        classExists("io.papermc.paper.event.player.PlayerTrackEntityEvent");

    /** Does {@code name} resolve on the runtime classpath, without initializing it? */
    public static boolean classExists(String name) {
        try {
            // false keeps the class from initializing, so no static code of the probed class runs.
            Class.forName(name, false, Compat.class.getClassLoader());
            return true;
        } catch (Throwable missing) {
            return false; // LinkageError counts too: such a class does not exist for us
        }
    }

    /** "Paper" or "Spigot/Bukkit" — detected by API presence, not by brand string. */
    public static String platform() {
        // The second class also identifies Paper builds that lack the elytra event.
        return (PAPER_ELYTRA_EVENT || classExists("io.papermc.paper.datacomponent.DataComponentTypes"))
            ? "Paper" : "Spigot/Bukkit";
    }

    private static volatile boolean paperCollisions = true;

    /** Is the box blocked by terrain or a solid entity? Paper's native query first;
     *  a server without it gets both manual scans. */
    public static boolean hasCollisions(World world, BoundingBox box) {
        // The flag turns off after the first LinkageError. Threads racing on it may each try the
        // native call once.
        if (paperCollisions) {
            try {
                return world.hasCollisionsIn(box);
            } catch (LinkageError spigot) {
                paperCollisions = false;
            }
        }
        // The fallback checks terrain before solid entities.
        return blockCollisions(world, box) || entityCollisions(world, box);
    }

    /** Own scan over the box's block cells (one layer of slack below for tall shapes).
     *  Public for code that must not count entities. */
    public static boolean blockCollisions(World world, BoundingBox box) {
        for (int x = floor(box.getMinX()); x <= floor(box.getMaxX()); x++) {
            for (int z = floor(box.getMinZ()); z <= floor(box.getMaxZ()); z++) {
                // Starts one layer below, because a shape can rise above its own cell. A part
                // reaching 1.5 high at y=63 tops out at 64.5, which overlaps a box starting at
                // 64.2.
                for (int y = floor(box.getMinY()) - 1; y <= floor(box.getMaxY()); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    for (BoundingBox part : block.getCollisionShape().getBoundingBoxes()) {
                        // The comparisons are strict, so touching faces do not collide. A box
                        // resting exactly on a block top is free.
                        if (part.getMinX() + x < box.getMaxX() && part.getMaxX() + x > box.getMinX()
                            && part.getMinY() + y < box.getMaxY() && part.getMaxY() + y > box.getMinY()
                            && part.getMinZ() + z < box.getMaxZ() && part.getMaxZ() + z > box.getMinZ()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Only bodies that collide like terrain: boats, rafts, minecarts, shulkers,
     *  happy ghasts. */
    public static boolean entityCollisions(World world, BoundingBox box) {
        // The filter is applied by the world query, so the result holds only solidEntity matches.
        return !world.getNearbyEntities(box, Compat::solidEntity).isEmpty();
    }

    private static boolean solidEntity(Entity entity) {
        // Matching by name covers types missing from the compile API. "BOAT" also matches variants
        // such as CHEST_BOAT.
        String type = entity.getType().name();
        return type.contains("BOAT") || type.contains("RAFT") || type.contains("MINECART")
            || type.equals("SHULKER") || type.equals("HAPPY_GHAST");
    }

    private static volatile boolean interactionPointApi = true;
    private static volatile boolean clickedPositionApi = true;

    /** Where in 3D space did the player click a block? The native answer first; otherwise
     *  the clicked block origin plus the relative click position. Null when no block was
     *  clicked or neither API exists. */
    public static Location interactionPoint(PlayerInteractEvent event) {
        if (interactionPointApi) {
            try {
                return event.getInteractionPoint();
            } catch (LinkageError missing) {
                interactionPointApi = false;
            }
        }
        if (clickedPositionApi) {
            try {
                Vector relative = event.getClickedPosition();
                Block block = event.getClickedBlock();
                // The clicked position is relative to the block's origin corner.
                return (relative != null && block != null) ? block.getLocation().add(relative) : null;
            } catch (LinkageError missing) {
                clickedPositionApi = false;
            }
        }
        return null;
    }

    private static volatile boolean criticalApi = true;

    /** Was this hit a critical? The API's own verdict first; without it the critical
     *  rules are re-derived from the attacker's state. Null when that fails. */
    public static Boolean critical(EntityDamageByEntityEvent event) {
        if (criticalApi) {
            try {
                return event.isCritical();
            } catch (LinkageError missing) {
                criticalApi = false;
            }
        }
        try {
            // For these cases the fallback gives false, not null: such hits cannot be critical.
            if (!(event.getDamager() instanceof Player player)) return false;
            if (!(event.getEntity() instanceof LivingEntity)) return false;
            if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return false;
            boolean onGround = player.isOnGround();
            // This is the fallback's own set of conditions. A sprinting attacker never counts.
            return player.getFallDistance() > 0f && !onGround
                && !player.isClimbing() && !player.isInWater()
                && !player.hasPotionEffect(PotionEffectType.BLINDNESS)
                && !player.isInsideVehicle() && !player.isSprinting();
        } catch (Throwable unknown) {
            // null means undetermined, which callers must tell apart from false.
            return null;
        }
    }

    private static volatile boolean gliderMetaApi = true;

    /** Is this stack a glider — an elytra, or anything whose meta marks it as one? */
    public static boolean canGlide(ItemStack item) {
        if (item == null) return false;
        Material material = item.getType();
        // Air stacks are rejected before any name or meta lookup.
        if (material.isAir()) return false;
        if (material.name().equals("ELYTRA")) return true; // material name, available everywhere
        if (gliderMetaApi && item.hasItemMeta()) {
            try {
                ItemMeta meta = item.getItemMeta();
                return meta != null && meta.isGlider();
            } catch (LinkageError old) {
                // Without the meta API, only the elytra by name counts from now on.
                gliderMetaApi = false;
            }
        }
        return false;
    }

    /**
     * Math.floor rather than a cast: (int) -0.5 is 0, but the floor is -1, the correct cell.
     */
    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
