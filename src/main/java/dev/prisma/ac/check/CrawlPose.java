/*
 * Decides whether a player's eye height should be tested as upright, crawling or either. It
 * combines the crawl pose reported by the player's ExactEngine with the crawl flag in the movement
 * context. Whenever the two disagree, or the pose changed recently, both poses are accepted. eyes
 * turns that choice into the eye heights to test.
 */
package dev.prisma.ac.check;

import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.physics.ExactEngine;

import java.util.Arrays;

public final class CrawlPose {
    public static final int UPRIGHT = 0;
    public static final int CRAWLING = 1;
    public static final int EITHER = 2;

    public static final double EYE = 0.40;
    public static final double HEIGHT = 0.60;

    private CrawlPose() {
    }

    public static int of(PlayerData data) {
        MovementContext c = data.getContext();
        ExactEngine engine = data.getExactEngine();
        int seen = engine == null ? 0 : engine.crawlPose;
        // The grace period is transaction ping plus 300; a ping of 120 gives 420, and a negative
        // ping counts as 0.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        if (seen == 3 || MovementContext.recent(c.crawlChangedAt, hold)) return EITHER;
        if (seen == 0) return c.crawling ? CRAWLING : UPRIGHT;
        // When the engine reports 1 or 2, whether it reported 2 must match the context's crawl
        // flag; otherwise both poses are allowed.
        if ((seen == 2) != c.crawling) return EITHER;
        return c.crawling ? CRAWLING : UPRIGHT;
    }

    public static double[] eyes(PlayerData data, double[] upright, double scale) {
        switch (of(data)) {
            case CRAWLING:
                return new double[] { EYE * scale };
            case EITHER:
                // Copies the upright heights instead of changing them, then adds the crawling eye
                // height as a final extra entry.
                double[] all = Arrays.copyOf(upright, upright.length + 1);
                all[upright.length] = EYE * scale;
                return all;
            default:
                // Returns the caller's own array, not a copy.
                return upright;
        }
    }
}
