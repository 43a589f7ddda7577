/*
 * Moves a player along a simulated knockback path when they have not travelled as far as the push
 * requires. A request schedules the work on the server thread, or hands the push to a test hook
 * when no platform exists. There, after checks on the player, the world and the ground under the
 * push start, plan simulates the trajectory from the push start and measures the shortfall along
 * the push direction; the player is teleported to the simulated end, and the remaining speed is
 * restored if the path was still moving. WorldCollider lets the simulation read block collisions,
 * treating unloaded chunks as solid for clipping and as special terrain.
 */
package dev.prisma.ac.check.combat;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PendingVelocity;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.platform.BlockWorld;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.prediction.KnockbackTrajectory;

import java.util.function.BiConsumer;

/**
 * Forza sul giocatore la spinta ricevuta quando la sua posizione resta indietro rispetto alla traiettoria
 * simulata.
 *
 * <p>Muove solo se la correzione lungo la direzione della spinta è almeno {@code MIN_CORRECTION} blocchi.
 */
public final class KnockbackEnforcer {

    /**
     * Smallest shortfall, in blocks, that makes a plan; MAX_TICKS caps both the simulated length
     * and its minimum.
     */
    private static final double MIN_CORRECTION = 0.25;
    private static final int MAX_TICKS = 20;

    /**
     * Gets the push and the full flag in place of a scheduled correction when Platform.get()
     * returns null.
     */
    public static volatile BiConsumer<PendingVelocity, Boolean> testHook;

    private KnockbackEnforcer() {
    }

    /**
     * Accoda la correzione sul thread del server; {@code false} se non c'è una spinta da correggere.
     */
    public static boolean request(PlayerData data, PendingVelocity push, boolean full, String why) {
        // True means the correction was scheduled, not that it will move the player: execute can
        // still stop without acting.
        if (push == null || push.getStart() == null) {
            return false;
        }
        final Platform plugin = Platform.get();
        if (plugin == null) {
            final BiConsumer<PendingVelocity, Boolean> hook = testHook;
            if (hook != null) {
                hook.accept(push, full);
            }
            return true;
        }
        // Runs on the server thread; any runtime failure is logged with the player's name and not
        // rethrown.
        plugin.runSync(() -> {
            try {
                execute(plugin, data, push, full, why);
            } catch (final RuntimeException error) {
                plugin.logger().warning(Lang.t("Spinta forzata non riuscita per ", "Forced knockback failed for ") + data.getName()
                        + ": " + error);
            }
        });
        return true;
    }

    /** La destinazione calcolata e quanto dista da dove si trova il giocatore. */
    public static final class Plan {

        /**
         * Simulated state where the player is placed.
         */
        public final KnockbackTrajectory.State end;

        /**
         * Shortfall along the push direction, at least MIN_CORRECTION.
         */
        public final double correction;

        Plan(KnockbackTrajectory.State end, double correction) {
            this.end = end;
            this.correction = correction;
        }
    }

    /**
     * Simula la spinta dal punto di partenza e calcola la correzione dovuta. null se il giocatore è troppo
     * lontano dall'inizio, se la simulazione fallisce o se la correzione è troppo piccola.
     */
    public static Plan plan(KnockbackTrajectory.Collider world, PendingVelocity push, boolean full,
            long moveIndex, double curX, double curY, double curZ,
            double width, double height, double gravityMax) {
        // Start layout as used below: position at 0 to 2, velocity at 3 to 5.
        final double[] s = push.getStart();
        if (s == null) {
            return null;
        }
        final double sx = s[0];
        final double sy = s[1];
        final double sz = s[2];
        final double cx = curX - sx;
        final double cy = curY - sy;
        final double cz = curZ - sz;
        // More than 12 blocks from the push start is compared squared against 144.
        if (cx * cx + cy * cy + cz * cz > 12.0 * 12.0) {
            return null;
        }
        // Only the horizontal velocity is scaled by the minimum slow factor; the vertical
        // component s[4] is used as it is.
        final double vx = s[3] * push.getMinSlow();
        final double vz = s[5] * push.getMinSlow();
        final double along = Math.hypot(s[3], s[5]);
        final double gravity = Math.max(0.08, gravityMax);
        // Moves since the push began, counting both ends; for example start 100 and current 104
        // give 5, so at least 5 ticks are simulated.
        final long elapsed = Math.max(1L, moveIndex - push.getStartMove() + 1L);
        final int minTicks = (int) Math.min(MAX_TICKS, elapsed);
        final KnockbackTrajectory.State end = KnockbackTrajectory.simulate(world, sx, sy, sz, vx, s[4], vz,
                push.isStartGround(), width, height, gravity, minTicks, MAX_TICKS, full);
        if (end == null) {
            return null;
        }
        // Correzione misurata lungo la direzione orizzontale della spinta, o in verticale se questa è
        // quasi nulla.
        final double owed;
        final double have;
        // Uses the unscaled horizontal velocity as the direction. For example s[3] 0.4 and s[5] 0
        // give direction (1, 0); with the simulated end 1.0 ahead and the player 0.6 ahead, the
        // correction 0.4 passes the 0.25 minimum.
        if (along >= 0.05) {
            final double ux = s[3] / along;
            final double uz = s[5] / along;
            owed = (end.x - sx) * ux + (end.z - sz) * uz;
            have = cx * ux + cz * uz;
        } else {
            owed = end.y - sy;
            have = cy;
        }
        if (owed - have < MIN_CORRECTION) {
            return null;
        }
        return new Plan(end, owed - have);
    }

    private static void execute(Platform platform, PlayerData data, PendingVelocity push,
            boolean full, String why) {
        final PlayerHandle player = platform.player(data.getUuid());
        // Only a live, online player without bypass, in neither creative nor spectator mode, and
        // not flying, gliding or riding is moved.
        if (player == null || !player.isOnline() || player.isDead() || player.hasBypass()
                || player.isCreativeOrSpectator() || player.isFlying() || player.isGliding()
                || player.isInsideVehicle()) {
            return;
        }
        if (data.recentlyTeleported()) {
            return;
        }
        final double[] current = player.location();
        final BlockWorld world = platform.world(data.getUuid());
        if (world == null) {
            return;
        }
        final double[] s = push.getStart();
        // Starting on or beside slowing blocks, or near an unloaded chunk, cancels the correction.
        if (s == null || slowBelow(world, s[0], s[1], s[2])) {
            return;
        }
        final MovementContext c = data.getContext();
        final Plan plan = plan(new WorldCollider(world), push, full, data.getMoveIndex(),
                current[0], current[1], current[2],
                player.width(), player.height(),
                c.attributesKnown ? c.attrGravityMax : 0.08);
        if (plan == null) {
            return;
        }
        final KnockbackTrajectory.State end = plan.end;
        // Destinazione fuori dal confine del mondo: nessun teleport.
        if (!player.insideBorder(end.x, end.z)) {
            return;
        }
        // Keeps the player's current yaw and pitch; a refused teleport skips the velocity and the
        // notification.
        if (!player.teleport(end.x, end.y, end.z, (float) current[3], (float) current[4])) {
            return;
        }
        // Se la traiettoria non è finita, si riprende anche la velocità residua.
        if (!end.stopped && (end.vx * end.vx + end.vy * end.vy + end.vz * end.vz) > 1.0e-4) {
            player.setVelocity(end.vx, end.vy, end.vz);
        }
        data.getVelocityCheck().onEnforced();
        data.debug(Lang.t("&cvelocity: spinta forzata (", "&cvelocity: forced knockback (") + why + ") +"
                + MathUtil.round(plan.correction, 2) + Lang.t(" blocchi, ", " blocks, ")
                + end.ticks + Lang.t(" tick", " ticks") + (full ? Lang.t(", traiettoria intera", ", full trajectory") : ""));
    }

    /**
     * Probes four corners 0.3 blocks around the point, each in the block at the feet and in the
     * block just under them; any unloaded chunk counts as slow.
     */
    private static boolean slowBelow(BlockWorld world, double x, double y, double z) {
        for (double ox : new double[] { -0.3, 0.3 }) {
            for (double oz : new double[] { -0.3, 0.3 }) {
                final int bx = (int) Math.floor(x + ox);
                final int bz = (int) Math.floor(z + oz);
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
                    return true;
                }
                // The offset just beyond half a block reaches the block below when the feet stand
                // exactly on its top face.
                for (double dy : new double[] { -0.5000001, 0.0 }) {
                    final String name = world.blockName(bx, (int) Math.floor(y + dy), bz);
                    if (name.equals("SOUL_SAND") || name.equals("HONEY_BLOCK") || name.equals("SLIME_BLOCK")
                            || name.equals("POWDER_SNOW") || name.equals("COBWEB")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Collisioni per KnockbackTrajectory lette dal BlockWorld. */
    static final class WorldCollider implements KnockbackTrajectory.Collider {

        private final BlockWorld world;

        WorldCollider(BlockWorld world) {
            this.world = world;
        }

        /**
         * Returns how far the box may move along the axis by clipping the move against every block
         * box the swept volume touches.
         */
        @Override
        public double clip(double[] b, int axis, double move) {
            if (move == 0.0) {
                return 0.0;
            }
            double minX = b[0];
            double minY = b[1];
            double minZ = b[2];
            double maxX = b[3];
            double maxY = b[4];
            double maxZ = b[5];
            // Stretches the box over the whole move, so blocks passed through are checked as well
            // as the end position.
            if (axis == 0) {
                minX = Math.min(minX, minX + move);
                maxX = Math.max(maxX, maxX + move);
            } else if (axis == 1) {
                minY = Math.min(minY, minY + move);
                maxY = Math.max(maxY, maxY + move);
            } else {
                minZ = Math.min(minZ, minZ + move);
                maxZ = Math.max(maxZ, maxZ + move);
            }
            final int x0 = floor(minX - 1.0e-7);
            final int x1 = floor(maxX + 1.0e-7);
            // Scans one extra layer below the swept box, plus a 1e-7 margin on every side so
            // blocks exactly touching a face are included.
            final int y0 = floor(minY - 1.0e-7) - 1;
            final int y1 = floor(maxY + 1.0e-7);
            final int z0 = floor(minZ - 1.0e-7);
            final int z1 = floor(maxZ + 1.0e-7);
            for (int bx = x0; bx <= x1; bx++) {
                for (int bz = z0; bz <= z1; bz++) {
                    final boolean loaded = world.isChunkLoaded(bx >> 4, bz >> 4);
                    for (int by = y0; by <= y1; by++) {
                        // Chunk non caricato: il blocco conta come pieno.
                        if (!loaded) {
                            move = KnockbackTrajectory.clipAgainst(b, axis, move, bx, by, bz,
                                    bx + 1, by + 1, bz + 1);
                        } else {
                            for (double[] part : world.collisionBoxes(bx, by, bz)) {
                                move = KnockbackTrajectory.clipAgainst(b, axis, move,
                                        part[0], part[1], part[2], part[3], part[4], part[5]);
                            }
                        }
                    }
                }
            }
            return move;
        }

        @Override
        public boolean collides(double[] b) {
            // Shrinks the box by 1e-7 on every side so that faces only touching a block do not
            // count as a collision.
            return world.collides(new double[] { b[0] + 1.0e-7, b[1] + 1.0e-7, b[2] + 1.0e-7,
                    b[3] - 1.0e-7, b[4] - 1.0e-7, b[5] - 1.0e-7 });
        }

        @Override
        public boolean special(double[] b) {
            // The upper bounds are lowered by 1e-7 so a box ending exactly on a block edge does
            // not reach the next block; for example maxX 5.0 scans up to block 4.
            final int x0 = floor(b[0]);
            final int x1 = floor(b[3] - 1.0e-7);
            final int y0 = floor(b[1]);
            final int y1 = floor(b[4] - 1.0e-7);
            final int z0 = floor(b[2]);
            final int z1 = floor(b[5] - 1.0e-7);
            for (int bx = x0; bx <= x1; bx++) {
                for (int bz = z0; bz <= z1; bz++) {
                    // Senza lettura del chunk, meglio considerarlo speciale.
                    if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
                        return true;
                    }
                    for (int by = y0; by <= y1; by++) {
                        final String name = world.blockName(bx, by, bz);
                        // Names ending in AIR are skipped before the special and waterlogged
                        // tests.
                        if (name.endsWith("AIR")) {
                            continue;
                        }
                        if (isSpecial(name) || world.isWaterlogged(bx, by, bz)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Matches by substring for families of blocks and by exact name for single blocks.
         */
        private static boolean isSpecial(String name) {
            return name.contains("WATER") || name.contains("LAVA")
                    || name.equals("COBWEB") || name.equals("POWDER_SNOW")
                    || name.contains("BERRY_BUSH") || name.equals("BUBBLE_COLUMN")
                    || name.equals("SCAFFOLDING") || name.equals("LADDER")
                    || name.contains("VINE") || name.equals("HONEY_BLOCK")
                    || name.equals("SLIME_BLOCK") || name.contains("PORTAL")
                    || name.contains("CAULDRON") || name.contains("KELP")
                    || name.contains("SEAGRASS") || name.contains("CORAL")
                    || name.equals("SEA_PICKLE");
        }

        private static int floor(double v) {
            return (int) Math.floor(v);
        }
    }
}
