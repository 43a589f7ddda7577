// Stand-in for WorldEdit (see README): only the Bukkit location adapter Prisma calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    /**
     * Keeps only the world's name and the coordinates; WorldEdit's adapter keeps the adapted world
     * and the yaw and pitch.
     */
    public static Location adapt(org.bukkit.Location l) {
        return new Location(l.getWorld() == null ? null : l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }
}
