/*
 * Keeps a short history of dig packets for other code to look up, and judges broken blocks from
 * results computed elsewhere. Each dig packet is stored as a long array holding block coordinates,
 * rotation sequence, client tick, time, face, a start flag and the player position as raw double
 * bits, with the 32 newest kept. The lookups walk that history from newest to oldest and stop at
 * the first stamp outside their time window. onBreakJudged weighs ray and face results,
 * onBreakCounted limits breaks per second for clients without tick-end support, and the static
 * faceHidden tests whether a face points away from the player's eyes.
 */
package dev.prisma.ac.check.world;

import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class NukerCheck extends Check {

    private final ConcurrentLinkedDeque<long[]> stamps = new ConcurrentLinkedDeque<>();
    private final ArrayDeque<Long> breaks = new ArrayDeque<>();

    public NukerCheck(PlayerData data) {
        super(data, "World", "nuker");
    }

    public void onDigPacket(int x, int y, int z, int faceId) {
        // Records a non-start stamp with an unknown position.
        onDigPacket(x, y, z, faceId, false, null);
    }

    public void onDigPacket(int x, int y, int z, int faceId, boolean start, double[] from) {
        // An unknown position is stored as NaN bits in all three slots, which stampPosition tests
        // on x alone.
        long nan = Double.doubleToRawLongBits(Double.NaN);
        boolean known = from != null && from.length >= 3 && !Double.isNaN(from[0]);
        stamps.addLast(new long[]{x, y, z, data.getRotationSeq(), data.getClientTick(), Clock.millis(), faceId,
                start ? 1L : 0L,
                known ? Double.doubleToRawLongBits(from[0]) : nan,
                known ? Double.doubleToRawLongBits(from[1]) : nan,
                known ? Double.doubleToRawLongBits(from[2]) : nan});
        while (stamps.size() > 32) {
            stamps.pollFirst();
        }
    }

    /**
     * Every recorded dig start at (x,y,z) within the last withinMs, newest first.
     */
    public List<long[]> recentClicks(int x, int y, int z, long withinMs) {
        long now = Clock.millis();
        List<long[]> out = new ArrayList<>(4);
        Iterator<long[]> it = stamps.descendingIterator();
        while (it.hasNext()) {
            long[] s = it.next();
            // Stopping at the first stamp outside the window relies on stamps being appended in
            // time order.
            if (now - s[5] > withinMs) break;
            if (s.length > 7 && s[7] == 1L && s[0] == x && s[1] == y && s[2] == z) out.add(s);
        }
        return out;
    }

    /** True when a dig packet for this exact block was recorded within withinMs. */
    public boolean dugRecently(int x, int y, int z, long withinMs) {
        long now = Clock.millis();
        Iterator<long[]> it = stamps.descendingIterator();
        while (it.hasNext()) {
            long[] s = it.next();
            if (now - s[5] > withinMs) break;
            if (s[0] == x && s[1] == y && s[2] == z) return true;
        }
        return false;
    }

    /**
     * The player position stored with this stamp, or null when it was not known.
     */
    public static double[] stampPosition(long[] s) {
        if (s == null || s.length < 11) return null;
        double x = Double.longBitsToDouble(s[8]);
        if (Double.isNaN(x)) return null;
        return new double[]{x, Double.longBitsToDouble(s[9]), Double.longBitsToDouble(s[10])};
    }

    /** The most recent recorded dig packet for this exact block within 3 s, or null. */
    public long[] findStamp(int x, int y, int z) {
        long now = Clock.millis();
        Iterator<long[]> it = stamps.descendingIterator();
        while (it.hasNext()) {
            long[] s = it.next();
            if (now - s[5] > 3000) break;
            if (s[0] == x && s[1] == y && s[2] == z) return s;
        }
        return null;
    }

    /**
     * A: the ray neither hits the target nor crosses another block,
     * B: the ray is blocked by another block,
     * C: the broken face is hidden from the player.
     */
    public void onBreakJudged(boolean rayHitsTarget, boolean rayCrosses, String blockerInfo,
                              boolean faceHidden, int x, int y, int z) {
        if (!isEnabled()) {
            return;
        }
        // At most 2 weight: A or B from the ray plus C from the face.
        double weight = 0;
        StringBuilder reason = new StringBuilder();
        if (!rayHitsTarget) {
            // A ray that misses and crosses a block with no blocker info adds nothing.
            if (!rayCrosses) {
                weight += 1.0;
                reason.append(Lang.t("A: rotto senza guardarlo (", "A: broken without looking at it (")).append(x).append(',').append(y).append(',').append(z).append(") ");
            } else if (blockerInfo != null) {
                weight += 1.0;
                reason.append(Lang.t("B: rotto attraverso ", "B: broken through ")).append(blockerInfo).append(' ');
            }
        }
        if (faceHidden) {
            weight += 1.0;
            reason.append(Lang.t("C: faccia nascosta ", "C: hidden face "));
        }
        if (weight > 0) {
            // trim drops the space after the last reason.
            increaseBuffer(weight, setting("maxBuffer", 3), reason.toString().trim());
        } else {
            decreaseBuffer(setting("reward", 0.25));
        }
    }

    public void onBreakCounted() {
        // Clients with tick-end support are covered by the per-tick check in BreakCheck.
        if (!isEnabled() || data.supportsTickEnd()) {
            return;
        }
        long now = Clock.millis();
        breaks.addLast(now);
        // Keeps only breaks from the last 1000 ms, so with the default 22 a 23rd break in that
        // second flags.
        while (!breaks.isEmpty() && now - breaks.peekFirst() > 1000) {
            breaks.pollFirst();
        }
        int max = (int) setting("maxPerSecond", 22);
        if (breaks.size() > max) {
            breaks.clear();
            increaseBuffer(1.0, setting("maxBuffer", 3),
                    Lang.t("D: piu' di ", "D: more than ") + max + Lang.t(" blocchi in un secondo", " blocks in one second"));
        }
    }

    /**
     * True when the player's eye range, widened by slack, lies entirely beyond the plane
     * of the given face, so that face cannot be seen. False when the eye range overlaps
     * the box {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public static boolean faceHidden(int face, double[] box, double feetX, double feetY, double feetZ,
                                     double minEye, double maxEye, double slack) {
        double minX = feetX - slack;
        double maxX = feetX + slack;
        double minY = feetY + minEye - slack;
        double maxY = feetY + maxEye + slack;
        double minZ = feetZ - slack;
        double maxZ = feetZ + slack;
        // An eye range overlapping the block can see every face.
        if (maxX > box[0] && minX < box[3] && maxY > box[1] && minY < box[4] && maxZ > box[2] && minZ < box[5]) {
            return false;
        }
        // Even faces are the minimum-coordinate faces of Y, Z and X, odd ones the maximum; block y
        // 64, feet 65, minEye 1.5 and slack 0.1 give minY 66.4 > 64, so face 0 is hidden.
        switch (face) {
            case 0:
                return minY > box[1];
            case 1:
                return maxY < box[4];
            case 2:
                return minZ > box[2];
            case 3:
                return maxZ < box[5];
            case 4:
                return minX > box[0];
            case 5:
                return maxX < box[3];
            default:
                return false;
        }
    }

    public static boolean faceHidden(int face, int blockX, int blockY, int blockZ,
                                     double ex0, double ey0, double ez0,
                                     double eyeMin, double eyeMax, double c) {
        // Builds the unit box spanning the integer block coordinates to coordinates plus one.
        return faceHidden(face, new double[]{blockX, blockY, blockZ, blockX + 1.0, blockY + 1.0, blockZ + 1.0},
                ex0, ey0, ez0, eyeMin, eyeMax, c);
    }
}
