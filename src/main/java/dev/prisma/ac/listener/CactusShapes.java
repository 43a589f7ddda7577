package dev.prisma.ac.listener;

import dev.prisma.ac.check.movement.AntiCactusCheck;
import dev.prisma.ac.compat.Compat;
import dev.prisma.ac.data.PlayerData;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** Feeds AntiCactusCheck the blocks around the player. */
public final class CactusShapes implements AntiCactusCheck.Shapes {

    private final World world;

    /**
     * Only judge() creates instances, each bound to the player's current world.
     */
    private CactusShapes(World world) {
        this.world = world;
    }

    /**
     * Lets the check judge the player's surroundings, if it has any candidates.
     * Stings the player when the check says a cactus should have hurt them.
     */
    public static void judge(Player player, PlayerData data) {
        AntiCactusCheck check = data.getAntiCactusCheck();
        // Returns before any world or border lookup when the check has nothing to judge.
        if (!check.hasCandidates()) return;
        World world = player.getWorld();
        Location at = player.getLocation();
        // Skip players near the world border; failures of the border API are ignored.
        try {
            // Skips the player when either diagonal corner 2 blocks out lies outside the border;
            // if the border API throws, judging goes ahead.
            if (!world.getWorldBorder().isInside(at.clone().add(2.0, 0.0, 2.0))
                    || !world.getWorldBorder().isInside(at.clone().add(-2.0, 0.0, -2.0))) return;
        } catch (Throwable borderAbsent) {}
        if (check.judge(new CactusShapes(world), data.getContext().attrScale)) sting(player);
    }

    /**
     * Deals one point of cactus damage, falling back to plain damage where the
     * damage source API is missing.
     */
    private static void sting(Player player) {
        try {
            // 1.0 damage is half a heart.
            player.damage(1.0, DamageSource.builder(DamageType.CACTUS).build());
        } catch (Throwable olderApi) {
            player.damage(1.0);
        }
    }

    @Override
    public boolean cactus(int x, int y, int z) {
        // x >> 4 is floor division by 16, so block -1 falls in chunk -1. An unloaded chunk reports
        // no cactus and is not loaded.
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return false;
        return world.getBlockAt(x, y, z).getType().name().equals("CACTUS");
    }

    @Override
    public boolean collides(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {
        // Boxes touching an unloaded chunk count as colliding.
        if (!world.isChunkLoaded((int) Math.floor(minX) >> 4, (int) Math.floor(minZ) >> 4)
                || !world.isChunkLoaded((int) Math.floor(maxX) >> 4, (int) Math.floor(maxZ) >> 4)) {
            return true;
        }
        return Compat.hasCollisions(world, new BoundingBox(
                minX, minY, minZ, maxX, maxY, maxZ));
    }
}
