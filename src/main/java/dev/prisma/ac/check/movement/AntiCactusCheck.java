package dev.prisma.ac.check.movement;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

/**
 * Vuoti della collisione dei cactus.  Un cactus e' 1/16 piu' stretto del
 * blocco intero sui lati e 1/16 piu' basso sopra: un client che lo tratta
 * come blocco pieno si ferma contro il bordo della cella o sta in piedi
 * sulla quota intera, dove nella vanilla c'e' aria.
 *
 * <p><b>Detector A</b>, sui lati: il giocatore e' fermo contro un cactus
 * sul piano della cella, con la fascia di 1/16 libera.  <b>Detector B</b>,
 * sopra: il giocatore sta a terra a quota intera sopra un cactus, con la
 * fascia di 1/16 sotto i piedi libera.  Finche' resta a contatto, il
 * verdetto si ripete al massimo ogni 500 ms.
 */
public final class AntiCactusCheck extends Check {

    /**
     * 1/16 of a block, the inset of the real cactus on the sides and on top.
     */
    private static final double GAP = 0.0625;
    /** Tolleranza sul piano della cella. */
    private static final double EDGE = 1.0E-7;

    public interface Shapes {
        boolean cactus(int x, int y, int z);

        boolean collides(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }

    /**
     * Single-use candidates: onMovement fills them and judge reads and clears each one once.
     */
    private volatile double[] wallCandidate;
    private volatile double[] topCandidate;

    private double score;
    /** Contatto: asse ({@code 0} = x, {@code 1} = cima, {@code 2} = z), segno, piano. */
    private double[] contact;
    private long lastSting;

    public AntiCactusCheck(PlayerData data) {
        super(data, "Movement", "anticactus");
    }

    @Override
    public void onMovement(MovementUpdate m) {
        if (!isEnabled()) {
            return;
        }
        long now = Clock.millis();
        if (m.isHorizontalCollision()) {
            // Layout: x, y, z, deltaX, deltaZ, timestamp stored as a double.
            wallCandidate = new double[]{m.getX(), m.getY(), m.getZ(), m.getDeltaX(), m.getDeltaZ(), now};
        }
        // A terra e a quota intera: in piedi sulla cima di un blocco pieno.
        double y = m.getY();
        // Only a near-whole height passes: 64.0 counts, while 63.9375 (a real cactus top) does
        // not.
        if (m.isOnGround() && Math.abs(y - Math.rint(y)) < EDGE) {
            topCandidate = new double[]{m.getX(), y, m.getZ(), now};
        }
    }

    /**
     * An open contact also counts, so judge keeps running while the player stays against the
     * cactus.
     */
    public boolean hasCandidates() {
        return wallCandidate != null || topCandidate != null || contact != null;
    }

    /** @return true se il giocatore va punito con il danno del cactus. */
    public boolean judge(Shapes world, double scale) {
        long now = Clock.millis();
        double[] wall = wallCandidate;
        wallCandidate = null;
        double[] top = topCandidate;
        topCandidate = null;

        boolean judgeable = isEnabled() && !data.isBedrockClient() && !data.isInVehicle()
                && !data.recentlyTeleported() && !data.isSpectator() && !data.getContext().creative;
        boolean sting = false;
        // A non-positive scale counts as 1.0, giving 0.3 and 1.8. With scale 0.5 the values are 0.15
        // and 0.9.
        double half = 0.3 * (scale > 0 ? scale : 1.0);
        double height = 1.8 * (scale > 0 ? scale : 1.0);
        // Finestra per le modifiche di blocco recenti: ping + 300 ms.
        long fresh = Math.max(0, data.getTransactionPing()) + 300;

        // Candidates older than 1000 ms are dropped without a verdict.
        if (judgeable && wall != null && now - (long) wall[5] < 1000) {
            String cactus = wall(world, wall[0], wall[1], wall[2], wall[3], wall[4], half, height);
            // The area searched for block changes is widened by GAP on the sides to cover the 1/16
            // band.
            if (cactus != null && changedNear(wall[0], wall[1], wall[2], half + GAP, height, fresh)) {
                cactus = null; // blocco cambiato di recente: la collisione non e' certa
            }
            if (cactus != null) {
                bump("A: " + Lang.t("fermo contro un cactus sul bordo della cella ",
                        "stopped against a cactus at the cell edge ") + cactus
                        + Lang.t(" (il cactus vero e' 1/16 piu' in la': vuoto)",
                        " (the real cactus is 1/16 further away: empty)"));
                // The label from wall() starts with "x" or "z" and names the blocked axis.
                boolean alongX = cactus.startsWith("x");
                double sign = alongX ? Math.signum(wall[3]) : Math.signum(wall[4]);
                // Stores the axis, the sign of the step and the player's own coordinate on that
                // axis. Later ticks compare against that coordinate exactly.
                contact = new double[]{alongX ? 0 : 2, sign, alongX ? wall[0] : wall[2]};
                sting = true;
            }
        }

        // B: in piedi a quota intera sopra un cactus, la cui cima vera e'
        // 1/16 piu' in basso.
        if (judgeable && top != null && now - (long) top[3] < 1000) {
            String cactus = top(world, top[0], top[1], top[2], half);
            // The search starts one block below the feet and is 1.0 tall, so it covers the cactus
            // cell.
            if (cactus != null && changedNear(top[0], top[1] - 1, top[2], half, 1.0, fresh)) {
                cactus = null;
            }
            if (cactus != null) {
                bump("B: " + Lang.t("in piedi sopra un cactus ", "standing on top of a cactus ")
                        + cactus + Lang.t(" a quota ", " at height ") + round(top[1])
                        + Lang.t(" (la cima vera e' 1/16 piu' in basso: vuoto)",
                        " (the real top is 1/16 lower: empty)"));
                // Axis 1 means the top. The sign is unused for it, and the plane is the foot
                // height.
                contact = new double[]{1, -1, top[1]};
                sting = true;
            }
        }

        // Il giocatore e' ancora fermo sullo stesso piano contro il cactus.
        if (contact != null && !sting) {
            double x = data.getLastX();
            double y = data.getLastY();
            double z = data.getLastZ();
            double along = contact[0] == 0 ? x : (contact[0] == 1 ? y : z);
            if (along == contact[2]
                    && stillTouching(world, (int) contact[0], contact[1], x, y, z, half, height)) {
                // While the contact stays open, damage repeats at most every 500 ms.
                sting = now - lastSting >= 500;
            } else {
                contact = null;
            }
        }

        // A damage setting below 0.5 only suppresses the damage. bump has already counted the
        // detection and may have failed the player.
        if (sting && judgeable && setting("damage", 1.0) >= 0.5) {
            lastSting = now;
            return true;
        }
        return false;
    }

    private static boolean stillTouching(Shapes world, int axis, double sign,
                                         double x, double y, double z, double half, double height) {
        // EDGE shrinks the box so a boundary exactly on a whole coordinate does not reach the next
        // cell. For y 64.0 and height 1.8 this gives rows 64 to 65.
        int y0 = floor(y + EDGE);
        int y1 = floor(y + height - EDGE);
        if (axis == 1) {
            int by = (int) Math.rint(y) - 1;
            return anyCactus(world, floor(x - half + EDGE), floor(x + half - EDGE), by, by,
                    floor(z - half + EDGE), floor(z + half - EDGE));
        }
        if (axis == 0) {
            double face = sign > 0 ? x + half : x - half;
            // Cell ahead of the face: moving +x with the face at 10.0 gives cell 10, and moving -x
            // gives cell 9.
            int cell = sign > 0 ? (int) Math.rint(face) : (int) Math.rint(face) - 1;
            return anyCactus(world, cell, cell, y0, y1, floor(z - half + EDGE), floor(z + half - EDGE));
        }
        double face = sign > 0 ? z + half : z - half;
        int cell = sign > 0 ? (int) Math.rint(face) : (int) Math.rint(face) - 1;
        return anyCactus(world, floor(x - half + EDGE), floor(x + half - EDGE), y0, y1, cell, cell);
    }

    /**
     * Una cella cactus a contatto sul piano della cella nella direzione del
     * passo, con la fascia di 1/16 tra il corpo e il cactus vero libera.
     */
    static String wall(Shapes world, double x, double y, double z, double dx, double dz,
                       double half, double height) {
        int y0 = floor(y + EDGE);
        int y1 = floor(y + height - EDGE);
        // Steps below 1e-4 on an axis do not count as motion along it.
        if (dx > 0.0001 || dx < -0.0001) {
            double face = dx > 0 ? x + half : x - half;
            // The face must sit on a whole coordinate. That is the cell edge, not the real cactus
            // face 1/16 further on.
            if (Math.abs(face - Math.rint(face)) < EDGE) {
                int cell = dx > 0 ? (int) Math.rint(face) : (int) Math.rint(face) - 1;
                int z0 = floor(z - half + EDGE);
                int z1 = floor(z + half - EDGE);
                if (anyCactus(world, cell, cell, y0, y1, z0, z1)) {
                    // A probe slab covers the 1/16 band, shortened by 1e-3 so the real cactus
                    // surface stays out. Moving +x from face 10.0, it runs from 10.0 to 10.0615.
                    double lo = dx > 0 ? face : face - GAP + 1.0E-3;
                    double hi = dx > 0 ? face + GAP - 1.0E-3 : face;
                    if (!world.collides(lo, y + EDGE, z - half + EDGE, hi, y + height, z + half - EDGE)) {
                        // The label is the axis letter plus the cell coordinates, used both for
                        // the axis and for debug text.
                        return "x " + cell + "," + y0 + "," + z0;
                    }
                }
            }
        }
        // X is tested first, so when both axes qualify the x label wins.
        if (dz > 0.0001 || dz < -0.0001) {
            double face = dz > 0 ? z + half : z - half;
            if (Math.abs(face - Math.rint(face)) < EDGE) {
                int cell = dz > 0 ? (int) Math.rint(face) : (int) Math.rint(face) - 1;
                int x0 = floor(x - half + EDGE);
                int x1 = floor(x + half - EDGE);
                if (anyCactus(world, x0, x1, y0, y1, cell, cell)) {
                    double lo = dz > 0 ? face : face - GAP + 1.0E-3;
                    double hi = dz > 0 ? face + GAP - 1.0E-3 : face;
                    if (!world.collides(x - half + EDGE, y + EDGE, lo, x + half - EDGE, y + height, hi)) {
                        return "z " + x0 + "," + y0 + "," + cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Una cella cactus sotto i piedi, con la fascia di 1/16 tra la quota
     * del giocatore e la cima vera del cactus libera.
     */
    static String top(Shapes world, double x, double y, double z, double half) {
        // This is the block under the feet: y 65.0 gives row 64.
        int by = (int) Math.rint(y) - 1;
        int x0 = floor(x - half + EDGE);
        int x1 = floor(x + half - EDGE);
        int z0 = floor(z - half + EDGE);
        int z1 = floor(z + half - EDGE);
        if (!anyCactus(world, x0, x1, by, by, z0, z1)) {
            return null;
        }
        // For y 65.0 the slab spans 64.9385 to just under 65. The real top at 64.9375 lies below
        // it, so any collision here is something else.
        if (world.collides(x - half + EDGE, y - GAP + 1.0E-3, z - half + EDGE,
                x + half - EDGE, y - EDGE, z + half - EDGE)) {
            return null; // qualcosa collide davvero sotto i piedi
        }
        return x0 + "," + by + "," + z0;
    }

    /**
     * C'e' una modifica di blocco nel volume indicato entro la finestra?
     */
    private boolean changedNear(double x, double y, double z, double half, double height, long millis) {
        // This uses plain floor without EDGE, so cells touching the boundary are included: a wider
        // net than anyCactus.
        for (int bx = floor(x - half); bx <= floor(x + half); bx++) {
            for (int by = floor(y); by <= floor(y + height); by++) {
                for (int bz = floor(z - half); bz <= floor(z + half); bz++) {
                    if (data.blockChangedRecently(bx, by, bz, millis)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean anyCactus(Shapes world, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    if (world.cactus(bx, by, bz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void bump(String detail) {
        score += 1.0;
        data.debug("&7anticactus: " + detail);
        // With the default of 1.0, the first detection reaches 1.0 and does not fail. The second
        // reaches 2.0, fails and resets.
        if (score > setting("maxBuffer", 1.0)) {
            score = 0.0;
            fail(detail);
        }
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }

    private static double round(double v) {
        // Four decimals, for the debug text.
        return Math.round(v * 10000.0) / 10000.0;
    }
}
