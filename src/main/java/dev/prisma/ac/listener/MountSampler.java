package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.util.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Samples the attributed movement speed of the horse the player rides once per tick and hands it
 * to the player's mount speed check. The speed passed on is the highest value seen over a short hold
 * window for the same mount, together with whether the mount stands on ice or is in water.
 */
public final class MountSampler {
    /** How long a learned maximum survives with no new peak. */
    private static final long HOLD_MS = 1500;

    private final PrismaPlugin plugin;
    /** uuid -> {held max, when it was set, entity id it belongs to}. */
    private final Map<UUID, double[]> held = new HashMap<>();

    public MountSampler(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs once per server tick. Every online player with data gets exactly one sample per call:
     * either the mount values or the -1 "not riding" sample.
     */
    public void tick() {
        long now = Clock.millis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getDataManager().get(p.getUniqueId());
            if (data == null) continue;

            Entity vehicle = p.getVehicle();
            // Llamas are excluded.
            if (vehicle instanceof AbstractHorse && !(vehicle instanceof Llama)) {
                double current = speed(vehicle);
                double[] streak = held.get(p.getUniqueId());
                // The held maximum is replaced on a first sample, a mount change, a new or equal
                // peak, or after HOLD_MS. Its timestamp only moves on replacement, so the hold
                // counts from the last peak. Example: 0.30 at t=0, then 0.25 each tick, keeps 0.30
                // until t=1501, then drops to 0.25.
                if (streak == null || (int) streak[2] != vehicle.getEntityId()
                        || current >= streak[0]
                        || now - (long) streak[1] > HOLD_MS) {
                    // The entity id is stored as a double. That is exact for every int, so the
                    // (int) cast above compares it correctly.
                    streak = new double[]{current, now, vehicle.getEntityId()};
                    held.put(p.getUniqueId(), streak);
                }
                // Matched on the type name, so no camel enum constant is referenced.
                boolean camel = vehicle.getType().name().contains("CAMEL");

                // The second argument is false whenever the attribute could not be read, since
                // speed() then returns 0.
                data.getMountSpeedCheck().sample(vehicle.getEntityId(),
                        current > 0,
                        camel,
                        Math.max(current, streak[0]),
                        onIce(vehicle),
                        inWater(vehicle),
                        now);
            } else {
                held.remove(p.getUniqueId());
                // -1 id: not riding a sampled mount.
                data.getMountSpeedCheck().sample(-1, false, false, 0, false, false, now);
            }
        }

        // Quitting while mounted leaves an entry behind, so offline players are swept, but only
        // once the map grows past 256.
        if (held.size() > 256) held.keySet().removeIf(u -> Bukkit.getPlayer(u) == null);
    }

    private static double speed(Entity vehicle) {
        try {
            // A failed cast or attribute lookup yields 0 rather than an exception in the tick
            // loop.
            AttributeInstance a = ((Attributable) vehicle).getAttribute(Attribute.MOVEMENT_SPEED);
            return a == null ? 0 : a.getValue();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Ice under any corner of the mount's bounding box. */
    private static boolean onIce(Entity vehicle) {
        BoundingBox box = vehicle.getBoundingBox();
        if (box == null || vehicle.getWorld() == null) return false;
        // This is the block layer 0.2 below the box floor. Math.floor keeps negative coordinates
        // in the right block, where a plain cast would round toward zero.
        int y = (int) Math.floor(box.getMinY() - 0.2);
        double[] xs = {box.getMinX(), box.getMaxX()};
        double[] zs = {box.getMinZ(), box.getMaxZ()};
        for (double x : xs) for (double z : zs) {
            Block b = vehicle.getWorld().getBlockAt((int) Math.floor(x), y, (int) Math.floor(z));
            if (b != null && b.getType().name().contains("ICE")) return true;
        }
        return false;
    }

    private static boolean inWater(Entity vehicle) {
        try {
            return vehicle.isInWater();
        } catch (Throwable old) {
            // API without isInWater: fall back to the block at the mount's own position.
            return vehicle.getLocation().getBlock().isLiquid();
        }
    }
}
