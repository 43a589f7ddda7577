// Stand-in for WorldGuard (see README): only the region query Prisma calls, over the boxes the server's "region" directive defines.
package com.sk89q.worldguard;

import com.sk89q.worldedit.util.Location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WorldGuard {
    /**
     * getInstance gives null until setInstance runs, unlike WorldGuard, whose static instance is
     * always there.
     */
    private static volatile WorldGuard instance;
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    /** Set by the stand-in plugin "WorldGuard" while it is enabled, else null. */
    public static WorldGuard getInstance() { return instance; }
    public static void setInstance(WorldGuard worldGuard) { instance = worldGuard; }

    public Platform getPlatform() { return new Platform(); }

    /** Defines (or replaces) a region: the block box between two corners, in one world. */
    public void define(String id, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.put(id, new Region(id, world, new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)},
                new int[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)}));
    }

    public final class Platform {
        public RegionContainer getRegionContainer() { return new RegionContainer(); }
    }

    public final class RegionContainer {
        public RegionQuery createQuery() { return new RegionQuery(); }
    }

    public final class RegionQuery {
        /** The regions whose box holds the block the location is in. */
        public List<Region> getApplicableRegions(Location at) {
            // Gives a plain list of matching boxes, inclusive of both corners; WorldGuard's query
            // returns an ApplicableRegionSet instead.
            int[] b = {(int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ())};
            return regions.values().stream().filter(r -> r.world.equals(at.getWorld()) && r.holds(b)).toList();
        }
    }

    public static final class Region {
        private final String id;
        private final String world;
        private final int[] min;
        private final int[] max;

        Region(String id, String world, int[] min, int[] max) {
            this.id = id;
            this.world = world;
            this.min = min;
            this.max = max;
        }

        public String getId() { return id; }

        boolean holds(int[] b) {
            for (int i = 0; i < 3; i++) if (b[i] < min[i] || b[i] > max[i]) return false;
            return true;
        }
    }
}
