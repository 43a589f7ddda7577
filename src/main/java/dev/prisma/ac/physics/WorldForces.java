/*
 * Applies fluid currents and bubble-column pushes to a simulated player state, throwing
 * PlayerPhysics.OutOfModel wherever the result cannot be predicted exactly. push sums per-cell
 * vectors from flow over the fluid cells the box reaches, averages them, scales them by a fluid
 * speed and adds them to the velocity. Bubble columns are found by bubbleNear, applied along a
 * move by bubbles or over the current box by bubblesLegacy, the last two through bubbleAbove and
 * bubblePush. Every neighbour flow reads goes through flowCell, so a block changed after
 * env.flowChangedAfter aborts the tick.
 */
package dev.prisma.ac.physics;

import dev.prisma.ac.gui.Lang;

/**
 * Holds static helpers only; the private constructor prevents instances.
 */
final class WorldForces {

    private WorldForces() {}

    /**
     * Returns false when no cell of the chosen fluid reaches the box's inset bottom, and true
     * otherwise, even when the current is too weak to apply. inWater selects fluid code 1,
     * otherwise code 2, whose speed depends on env.fastLava.
     */
    static boolean push(PlayerPhysics.State st, double w, double h, CollisionSnapshot world, PlayerPhysics.Env env, boolean inWater) {
        // Protocol 775 and above changes the depth reference and the length test, and forbids
        // normalising for a mover.
        boolean after = env.protocol >= 775;
        int type = inWater ? 1 : 2;
        double[] box = PlayerPhysics.box(st.x, st.y, st.z, w, h);
        // Bounds are pulled in by 0.001 so a box resting exactly on a block boundary does not
        // count the cell beyond it; the max bounds are exclusive in the loops.
        double insetY = box[1] + 0.001D;
        int minX = CollisionSnapshot.floor(box[0] + 0.001D);
        int maxX = PlayerPhysics.ceil(box[3] - 0.001D);
        int minY = CollisionSnapshot.floor(insetY);
        int maxY = PlayerPhysics.ceil(box[4] - 0.001D);
        int minZ = CollisionSnapshot.floor(box[2] + 0.001D);
        int maxZ = PlayerPhysics.ceil(box[5] - 0.001D);
        double height = 0.0D;
        double fx = 0.0D;
        double fy = 0.0D;
        double fz = 0.0D;
        int count = 0;
        for (int x = minX; x < maxX; x++) {
            for (int y = minY; y < maxY; y++) {
                for (int z = minZ; z < maxZ; z++) {
                    CellInfo cell = PlayerPhysics.cell(world, x, y, z);
                    if (cell.fluid == type) {
                        if (cell.has(512)) {
                            throw new PlayerPhysics.OutOfModel(Lang.t("colonna di bolle", "bubble column"));
                        }
                        // Both this cell and the one above pass the recent-change check before the
                        // height is trusted; the returned cells are not used.
                        flowCell(world, x, y, z, env);
                        flowCell(world, x, y + 1, z, env);
                        float fh = PlayerPhysics.fluidHeight(world, x, y, z, cell);
                        // newer protocols add the height in double precision, older ones in float
                        double top = after ? (double) y + fh : y + fh;
                        if (top >= insetY) {
                            // Newer protocols measure depth from the true box bottom, older ones
                            // from the 0.001 inset.
                            double rel = after ? box[1] : insetY;
                            // height is a running maximum, so the scaling below uses the deepest
                            // submersion seen so far, not only this cell's.
                            height = Math.max(top - rel, height);
                            double[] dir = flow(world, x, y, z, cell, env);
                            // Shallow contact weakens the push in proportion: at height 0.25 a
                            // unit flow contributes 0.25.
                            if (height < 0.4D) {
                                dir[0] *= height;
                                dir[1] *= height;
                                dir[2] *= height;
                            }
                            fx += dir[0];
                            fy += dir[1];
                            fz += dir[2];
                            count++;
                        }
                    }
                }
            }
        }
        // No contributing cell means the player is not in this fluid at all.
        if (count == 0) return false;
        double lengthSq = fx * fx + fy * fy + fz * fz;
        if (after) {
            // A length within 1e-6 of the square root of the float threshold could land on either
            // side of it, so the tick aborts.
            if (Math.abs(Math.sqrt(lengthSq) - Math.sqrt(1.0E-5F)) < 1.0E-6D) throw flowEdge();
            if (lengthSq < 1.0E-5F) return true;
        } else {
            // Older protocols skip only a zero sum; the negated comparison also treats NaN as
            // zero.
            if (!(Math.sqrt(lengthSq) > 0.0D)) return true;
        }
        double speed;
        if (inWater) {
            speed = 0.014D;
        } else if (env.fastLava < 0) {
            throw new PlayerPhysics.OutOfModel(Lang.t("corrente di lava", "lava current"));
        } else {
            speed = env.fastLava > 0 ? 0.007D : 0.0023333333333333335D;
        }
        // count is at least 1 here, so the average is defined.
        double inv = 1.0D / count;
        fx *= inv;
        fy *= inv;
        fz *= inv;
        if (env.mover != 0) {
            if (after || env.vfp26) throw new PlayerPhysics.OutOfModel(Lang.t("corrente per un'altra versione", "current of another version"));
            double mag = Math.sqrt(fx * fx + fy * fy + fz * fz);
            if (Math.abs(mag - normalizeZero(env.protocol)) < 1.0E-6D) throw flowEdge();
            double[] u = normalize(fx, fy, fz, env.protocol);
            fx = u[0];
            fy = u[1];
            fz = u[2];
        }
        fx *= speed;
        fy *= speed;
        fz *= speed;
        double accel = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // under yields 1 when clearly below the limit, -1 when clearly at or above it, 0 inside
        // the 1e-6 band.
        int zeroX = under(Math.abs(st.vx), 0.003D);
        int zeroZ = under(Math.abs(st.vz), 0.003D);
        int small = under(accel, 0.0045000000000000005D);
        // With both horizontal speeds under 0.003 and the push under 0.0045, the push is raised to
        // length 0.0045 along its own direction; e.g. vx 0.001, vz 0 and accel 0.003 become a push
        // of 0.0045. Any value in the tolerance band, or a length within 1e-6 of normalize's
        // cutoff, aborts.
        if (zeroX >= 0 && zeroZ >= 0 && small >= 0) {
            if (zeroX != 0 && zeroZ != 0 && small != 0 && Math.abs(accel - normalizeZero(env.protocol)) >= 1.0E-6D) {
                double[] u = normalize(fx, fy, fz, env.protocol);
                fx = u[0] * 0.0045000000000000005D;
                fy = u[1] * 0.0045000000000000005D;
                fz = u[2] * 0.0045000000000000005D;
            } else throw flowEdge();
        }
        st.vx += fx;
        st.vy += fy;
        st.vz += fz;
        return true;
    }

    /**
     * Horizontal neighbour offsets as {dx, dz}, in the order -Z, +X, +Z, -X.
     */
    private static final int[][] FLOW_DIRS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /**
     * Returns the unit current of one fluid cell: a horizontal gradient from height differences
     * with the four neighbours, plus a strong downward pull when falling fluid touches a solid
     * face.
     */
    static double[] flow(CollisionSnapshot world, int cx, int cy, int cz, CellInfo here, PlayerPhysics.Env env) {
        float owns = here.ownHeight();
        double fx = 0.0D;
        double fz = 0.0D;
        for (int[] dir : FLOW_DIRS) {
            CellInfo side = flowCell(world, cx + dir[0], cy, cz + dir[1], env);
            if (!PlayerPhysics.affectsFlow(side, here)) {
            } else {
                float value = side.fluid == here.fluid ? side.ownHeight() : 0.0F;
                float diff = 0.0F;
                // When the neighbour holds none of this fluid, a same-fluid cell below it still
                // draws the current toward the drop, measured against that lower height minus
                // 0.8888889.
                if (value == 0.0F) {
                    CellInfo down = flowCell(world, cx + dir[0], cy - 1, cz + dir[1], env);
                    if (PlayerPhysics.affectsFlow(down, here)) {
                        float low = down.fluid == here.fluid ? down.ownHeight() : 0.0F;
                        if (low > 0.0F) {
                            // E.g. owns 0.5 with low 0.8888889 gives drop 0.5 toward that side; a
                            // side that blocks flow cancels it.
                            float drop = owns - (low - 0.8888889F);
                            if (drop != 0.0F && !blocksFlow(side)) diff = drop;
                        }
                    }
                } else if (value > 0.0F) diff = owns - value;
                // A positive diff pushes toward the neighbour, a negative one away; owns 0.8
                // beside a neighbour at 0.5 adds 0.3 along that offset.
                if (diff != 0.0F) {
                    fx += dir[0] * diff;
                    fz += dir[1] * diff;
                }
            }
        }
        double fy = 0.0D;
        if (here.fluidFalling) {
            boolean halted = false;
            boolean check = false;
            for (int[] dir : FLOW_DIRS) {
                int face = solidFace(flowCell(world, cx + dir[0], cy, cz + dir[1], env), here);
                // A neighbour without a solid face falls back to the cell above it; any
                // undecidable 0 seen on the way is remembered.
                if (face <= 0) {
                    int above = solidFace(flowCell(world, cx + dir[0], cy + 1, cz + dir[1], env), here);
                    check |= face == 0 || above == 0;
                    face = above;
                }
                if (face > 0) {
                    halted = true;
                    break;
                }
            }
            // The horizontal part is normalised first and -6 added to y, so the final normalise
            // leaves a mostly downward vector; with no solid face but an undecidable one, the
            // outcome is unknown.
            if (halted) {
                double[] u = normalize(fx, 0.0D, fz, env.protocol);
                fx = u[0];
                fy = u[1] + -6.0D;
                fz = u[2];
            } else if (check) throw new PlayerPhysics.OutOfModel(Lang.t("cascata accanto a un blocco non pieno", "waterfall next to a non-full block"));
        }
        return normalize(fx, fy, fz, env.protocol);
    }

    /**
     * Returns the cell, but aborts when its recorded change time is nonzero and later than
     * env.flowChangedAfter.
     */
    private static CellInfo flowCell(CollisionSnapshot world, int x, int y, int z, PlayerPhysics.Env env) {
        CellInfo cell = PlayerPhysics.cell(world, x, y, z);
        long since = world.changedAt(x, y, z);
        if (since != 0L && since > env.flowChangedAfter) throw new PlayerPhysics.OutOfModel(Lang.t("corrente che cambia", "changing current"));
        return cell;
    }

    /**
     * True for full cubes and flow barriers, false for shapeless cells; flag 64 or a partial shape
     * cannot be decided and aborts.
     */
    private static boolean blocksFlow(CellInfo side) {
        if (!side.has(64)) {
            if (side.fullCube || side.flowBarrier) return true;
            if (side.boxes.length == 0) return false;
        }
        throw new PlayerPhysics.OutOfModel(Lang.t("liquido accanto a un blocco non pieno", "liquid next to a non-full block"));
    }

    /**
     * Returns 1 for a full solid face, -1 for none (same fluid, either ice, or no boxes), and 0
     * when undecidable (flag 64, stuck value 3, or a partial shape).
     */
    private static int solidFace(CellInfo other, CellInfo here) {
        if (other.fluid != here.fluid && !other.name.equals("ICE") && !other.name.equals("FROSTED_ICE")) if (!other.has(64) && other.stuck != 3) {
            if (other.fullCube) return 1;
            return other.boxes.length == 0 ? -1 : 0;
        } else return 0;
        else return -1;
    }

    /**
     * E.g. under(0.0029999995, 0.003) is 0, since the value lies within 1e-6 of the limit.
     */
    private static int under(double value, double limit) {
        return value < limit - 1.0E-6D ? 1 : value >= limit + 1.0E-6D ? -1 : 0;
    }

    private static PlayerPhysics.OutOfModel flowEdge() {
        return new PlayerPhysics.OutOfModel(Lang.t("corrente al limite di una soglia", "current at a threshold edge"));
    }

    /**
     * Vectors shorter than the protocol's cutoff become the zero vector instead of being divided.
     */
    private static double[] normalize(double x, double y, double z, int protocol) {
        double len = Math.sqrt(x * x + y * y + z * z);
        return len < normalizeZero(protocol) ? new double[3] : new double[] { x / len, y / len, z / len };
    }

    private static double normalizeZero(int protocol) {
        // The float literal widens to a double close to, but not exactly, 1e-5.
        return protocol <= 767 ? 1.0E-4D : 1.0E-5F;
    }

    /**
     * Marks an exception as bubble-related, reusing it when already marked.
     */
    static PlayerPhysics.OutOfModel bubbleOut(PlayerPhysics.OutOfModel out) {
        return out.bubble ? out : new PlayerPhysics.OutOfModel(out.getMessage(), true);
    }

    /**
     * Returns whether any cell in the swept box between the move's start and end carries a bubble
     * flag, throwing on flag 512; boxes shrink by a small epsilon so exact contact does not count.
     */
    static boolean bubbleNear(PlayerPhysics.Move mv, double width, double height, CollisionSnapshot world) {
        double half = width / 2.0D;
        double tiny = 9.899999747378751E-6D;
        int minX = CollisionSnapshot.floor(Math.min(mv.fromX, mv.toX) - half + tiny);
        int maxX = CollisionSnapshot.floor(Math.max(mv.fromX, mv.toX) + half - tiny);
        int minY = CollisionSnapshot.floor(Math.min(mv.fromY, mv.toY) + tiny);
        int maxY = CollisionSnapshot.floor(Math.max(mv.fromY, mv.toY) + height - tiny);
        int minZ = CollisionSnapshot.floor(Math.min(mv.fromZ, mv.toZ) - half + tiny);
        int maxZ = CollisionSnapshot.floor(Math.max(mv.fromZ, mv.toZ) + half - tiny);
        boolean found = false;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Cells for which world.get returns null are skipped.
                    CellInfo cell = world.get(x, y, z);
                    if (cell != null) {
                        if (cell.has(512)) throw new PlayerPhysics.OutOfModel(Lang.t("colonna di bolle", "bubble column"));
                        // The 49152 mask includes the 16384 bit that bubblePush treats as
                        // downward.
                        found |= cell.has(49152);
                    }
                }}}
        return found;
    }

    /**
     * Visits each cell along the move and applies bubblePush at bubble cells reported as edges,
     * setting trace flags; long steps, exact boundaries, flight and honey slides in the same tick
     * abort instead.
     */
    static void bubbles(PlayerPhysics.State st, PlayerPhysics.Env env, PlayerPhysics.Move mv, double width, double height, CollisionSnapshot world, PlayerPhysics.Trace trace, boolean slid) {
        InsideBlocks.visit(mv.fromX, mv.fromY, mv.fromZ, mv.toX, mv.toY, mv.toZ, mv.recorded, mv.askX, mv.askZ, width / 2.0D, height, (x, y, z, edge, longStep, exact) -> {
            CellInfo cell = PlayerPhysics.cell(world, x, y, z);
            if (cell.has(512)) {
                throw new PlayerPhysics.OutOfModel(Lang.t("colonna di bolle", "bubble column"));
            }
            if (!cell.has(49152)) {
                return;
            }
            if (longStep) {
                throw new PlayerPhysics.OutOfModel(Lang.t("passo lungo in una colonna di bolle", "long step in a bubble column"));
            }
            if (exact) {
                throw new PlayerPhysics.OutOfModel(Lang.t("al bordo di una colonna di bolle", "at the edge of a bubble column"));
            }
            // Only edge visits apply the push; other bubble visits pass the checks and do nothing.
            if (!edge) {
                return;
            }
            if (env.mayFly) {
                throw new PlayerPhysics.OutOfModel(Lang.t("volo vicino a una colonna di bolle", "flight near a bubble column"));
            }
            if (slid) {
                throw new PlayerPhysics.OutOfModel(Lang.t("miele e bolle nello stesso tick", "honey and bubbles in the same tick"));
            }
            CellInfo above = bubbleAbove(env, world, x, y, z);
            // Open means the cell above has no collision boxes and no fluid.
            boolean open = above.boxes.length == 0 && above.fluid == 0;
            if (open) {
                if (env.mover == 2) {
                    return;
                }
            }
            // A clamped push zeroes trace.y.
            if (bubblePush(st, cell.has(16384), open)) trace.y = 0.0D;
            trace.special = true;
            trace.bubbled = true;
        });
    }

    /**
     * Returns the cell above a bubble cell after checking that it is decidable and that neither
     * cell changed after env.flowChangedAfter.
     */
    private static CellInfo bubbleAbove(PlayerPhysics.Env env, CollisionSnapshot world, int x, int y, int z) {
        CellInfo above = PlayerPhysics.cell(world, x, y + 1, z);
        if (above.has(64) || above.has(4096) || above.stuck == 3)  {
            throw new PlayerPhysics.OutOfModel(Lang.t("blocco incerto sopra una colonna di bolle", "uncertain block above a bubble column"));
        }
        long since = Math.max(world.changedAt(x, y, z), world.changedAt(x, y + 1, z));
        if (since != 0L && since > env.flowChangedAfter) {
            throw new PlayerPhysics.OutOfModel(Lang.t("colonna di bolle appena cambiata", "bubble column just changed"));
        }
        return above;
    }

    /**
     * Moves vy toward the column's direction and clamps it; returns true when the clamp cut the
     * change. E.g. upward, not on top, vy 0.68 wants 0.74, clamps to 0.7 and returns true. Fall
     * distance resets only when not on top.
     */
    static boolean bubblePush(PlayerPhysics.State st, boolean down, boolean onTop) {
        double wanted = down ? st.vy - 0.03D : st.vy + (onTop ? 0.1D : 0.06D);
        double limit = down ? Math.max(onTop ? -0.9D : -0.3D, wanted) : Math.min(onTop ? 1.8D : 0.7D, wanted);
        st.vy = limit;
        if (!onTop) {
            st.fallDistance = 0.0D;
        }
        return limit != wanted;
    }

    /**
     * Returns 0 when no bubble cell touches the box, otherwise 2 if any push was clamped and 1 if
     * not. The push runs once per bubble cell in the box, each call starting from the vy the
     * previous one left.
     */
    static int bubblesLegacy(PlayerPhysics.State st, PlayerPhysics.Env env, double width, double height, CollisionSnapshot world) {
        double[] box = PlayerPhysics.box(st.x, st.y, st.z, width, height);
        double eps = 1.0E-7D;
        double grow = 1.0E-7D;
        int firstX = CollisionSnapshot.floor(box[0] + eps);
        int firstY = CollisionSnapshot.floor(box[1] + eps);
        int firstZ = CollisionSnapshot.floor(box[2] + eps);
        int lastX = CollisionSnapshot.floor(box[3] - eps);
        int lastY = CollisionSnapshot.floor(box[4] - eps);
        int lastZ = CollisionSnapshot.floor(box[5] - eps);
        boolean found = false;
        // Scans a box grown by 1e-7; a bubble cell inside it but outside the box shrunk by 1e-7
        // means the player sits on a cell boundary, which aborts.
        for (int x = CollisionSnapshot.floor(box[0] + eps - grow); x <= CollisionSnapshot.floor(box[3] - eps + grow); x++) {
            for (int y = CollisionSnapshot.floor(box[1] + eps - grow); y <= CollisionSnapshot.floor(box[4] - eps + grow); y++) {
                for (int z = CollisionSnapshot.floor(box[2] + eps - grow); z <= CollisionSnapshot.floor(box[5] - eps + grow); z++) {
                    CellInfo cell = world.get(x, y, z);
                    if (cell != null) {
                        if (cell.has(512)) {
                            throw new PlayerPhysics.OutOfModel(Lang.t("colonna di bolle", "bubble column"));
                        }
                        if (cell.has(49152)) {
                            found = true;
                            boolean strict = x >= CollisionSnapshot.floor(box[0] + eps + grow)
                                && x <= CollisionSnapshot.floor(box[3] - eps - grow)
                                && y >= CollisionSnapshot.floor(box[1] + eps + grow)
                                && y <= CollisionSnapshot.floor(box[4] - eps - grow)
                                && z >= CollisionSnapshot.floor(box[2] + eps + grow)
                                && z <= CollisionSnapshot.floor(box[5] - eps - grow);
                            if (!strict) {
                                throw new PlayerPhysics.OutOfModel(Lang.t("al bordo di una colonna di bolle", "at the edge of a bubble column"));
                            }
                        }
                    }
                }}}
        if (!found) return 0;
        int status = 0;
        for (int x = firstX; x <= lastX; x++) {
            for (int y = firstY; y <= lastY; y++) {
                for (int z = firstZ; z <= lastZ; z++) {
                    CellInfo cell = PlayerPhysics.cell(world, x, y, z);
                    if (cell.has(49152)) {
                        String above = bubbleAbove(env, world, x, y, z).name;
                        // Unlike bubbles, the top test here uses only the name of the cell above.
                        boolean top = above.equals("AIR") || above.equals("CAVE_AIR") || above.equals("VOID_AIR");
                        status = Math.max(status, (bubblePush(st, cell.has(16384), top) ? 2 : 1));
                    }}}}
        return status;
    }
}
