package dev.prisma.ac.physics;

/**
 * La zona intorno al giocatore in cui un'entita' lo puo' spingere nel tick. Gli array sono
 * {minX, minY, minZ, maxX, maxY, maxZ}.
 */
public final class EntityContact {

    /** An entity this close can touch the player within the tick (a walking mob moves ~0.2). */
    private static final double MARGIN = 0.2;

    private EntityContact() {
    }

    /**
     * Il box del giocatore (piedi in x/y/z, cima in maxY) allargato del margine di contatto.
     */
    public static double[] region(double x, double y, double z, double maxY) {
        // Half width 0.3, grown with the scale read from the height (1.8 when standing); poses
        // that are lower than that keep 0.3, and the margin covers the rest.
        double half = 0.3 * Math.max(1.0, (maxY - y) / 1.8) + MARGIN;
        return new double[]{x - half, y - MARGIN, z - half, x + half, maxY + MARGIN, z + half};
    }

    /** I due box si intersecano? Facce che si toccano soltanto non contano. */
    public static boolean overlaps(double[] a, double[] b) {
        return a[0] < b[3] && a[3] > b[0]
                && a[1] < b[4] && a[4] > b[1]
                && a[2] < b[5] && a[5] > b[2];
    }
}
