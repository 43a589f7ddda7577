/*
 * Drives each World and Scaffold check with a scripted sequence of harness commands that acts out
 * one cheat, then expects the matching alert. Each test first calls ready for Bob. It then builds
 * its lines in one of two ways: by repeating a group through times, with {i} as the coordinate
 * that changes each round, or by hand where a value must be computed for each round, as with the
 * aim angles and the bridge walk. alerts receives the whole script with the expected alert text.
 * Several expected texts stop mid-message, which leaves the measured values out of what the test
 * pins.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** The World and Scaffold checks, each fed what its cheat does, up to the alert an op reads. */
class WorldChecksTest extends CheckHarness {

    @Test
    void scaffoldCatchesPlacementsAfterTheTicksMove() throws InterruptedException {
        ready("Bob");
        run("give Bob STONE 64");
        // Walking along x and placing on the block ahead, each placement sent after the tick's move.
        alerts(times(6, "move Bob {i}.5 64 0.5 0 39 ground", "place Bob {i} 63 2 up", "tickend Bob", "tick 1"),
                "Bob failed Scaffold scaffold (J: placed after the tick's movement");
    }

    @Test
    void godBridgeCatchesClicksAtAFixedDiagonalYaw() throws InterruptedException {
        ready("Bob");
        // The first look sets yaw 0. Every move after it reports yaw 45 and pitch 75, one diagonal
        // angle held for all six placements while x steps through 0.05, 0.15, up to 0.55.
        List<String> lines = new ArrayList<>(List.of("look Bob 0 0"));
        lines.addAll(List.of(times(6, "move Bob 0.{i}5 64 0.5 45 75 ground", "place Bob {i} 63 2 up", "tickend Bob")));
        alerts(lines.toArray(new String[0]), "Bob failed Scaffold godbridge (fixed god bridge rotation: yaw 45.0");
    }

    @Test
    void airPlaceCatchesBlocksPlacedAgainstAir() throws InterruptedException {
        ready("Bob");
        alerts(new String[]{"give Bob STONE 64", "place Bob 0 66 2 up", "place Bob 1 66 2 up"},
                "Bob failed World airplace (A: block placed against air)");
    }

    @Test
    void breakingCatchesStoneBrokenAtOnce() throws InterruptedException {
        // 7.45 s is about 149 ticks, yet only the tick 2 line separates each start from its
        // finish, at x 0, 1 and 2. The expected text stops after "in ", so the measured time is
        // left free.
        ready("Bob");
        // Bare hands need 7.45 s for stone; these go in a tick.
        alerts(times(3, "block {i} 63 1 STONE", "dig Bob {i} 63 1 start", "tick 2", "swing Bob", "dig Bob {i} 63 1 finish", "tickend Bob"),
                "Bob failed World breaking (A: block broken in ");
    }

    @Test
    void nukerCatchesBlocksBrokenWithoutLookingAtThem() throws InterruptedException {
        ready("Bob");
        // The second look turns Bob to pitch -90, straight up, while all four digs lie at y 63. No
        // look follows, so every start and finish happens facing away from the block.
        List<String> lines = new ArrayList<>(List.of("look Bob 0 0", "look Bob 0 -90"));
        lines.addAll(List.of(times(4, "dig Bob {i} 63 1 start", "dig Bob {i} 63 1 finish", "swing Bob", "tickend Bob")));
        alerts(lines.toArray(new String[0]), "Bob failed World nuker (A: broken without looking at it");
    }

    @Test
    void abortBreakingCatchesHitsWithADigOpen() throws InterruptedException {
        ready("Bob");
        // The dig at 1 63 0 is started and never finished or aborted, so it stays open through the
        // hits that follow.
        List<String> lines = new ArrayList<>(List.of("dig Bob 1 63 0 start", "tickend Bob"));
        // Three swinging ticks confirm the dig; two hits follow without an abort.
        lines.addAll(List.of(times(3, "swing Bob", "tickend Bob")));
        // Admin is the entity hit, twice, each time with a swing in the same tick.
        lines.addAll(List.of(times(2, "swing Bob", "attack Bob Admin", "tickend Bob")));
        alerts(lines.toArray(new String[0]), "Bob failed World abortbreaking (B: hit an entity with a dig open");
    }

    @Test
    void afkMacroCatchesTurnsAtAnExactPeriod() throws InterruptedException {
        ready("Bob");
        List<String> lines = new ArrayList<>(List.of("look Bob 0 0", "tickend Bob"));
        // A turn every 15 ticks, each a different size, 22 times.
        int yaw = 0;
        for (int i = 0; i < 22; i++) {
            // Turn sizes grow 3, 4, 5 and so on, so the yaw runs 3, 7, 12 and onward. Only the
            // 15-tick gap stays constant, and 22 turns leave 21 such gaps.
            yaw += 3 + i;
            lines.add("look Bob " + yaw + " 0");
            lines.addAll(List.of(times(15, "tickend Bob")));
        }
        alerts(lines.toArray(new String[0]), "Bob failed World afkmacro (anti-AFK macro: actions repeated every 15 ticks exactly, 20 times in a row)");
    }

    @Test
    void autoFishCatchesReelsInTheTickOfTheBite() throws InterruptedException {
        ready("Bob");
        run("give Bob FISHING_ROD");
        pongAll("Bob");
        // Each bite's transaction is answered and the rod pulled in the same client tick.
        alerts(times(17, "fish Bob bite", "pong Bob", "use Bob", "tickend Bob"),
                "Bob failed World autofish (reactions within 0 ticks: 16 of 16");
    }

    @Test
    void baritoneCatchesDigsAimedAtBlockCentres() throws InterruptedException {
        ready("Bob");
        // Bob ends at 0.5 64 0.5, the centre of his block, which is the eye position the angles
        // below are computed from.
        List<String> lines = new ArrayList<>(List.of("move Bob 0.5 64 0.6 ground", "move Bob 0.5 64 0.5 ground", "look Bob 0 0", "tickend Bob"));
        // Two windows of twelve digs, each looking exactly at the centre of its block from the eyes.
        for (int i = 0; i < 24; i++) {
            // x switches side after every six digs and z runs from -3 to 2, which covers twelve
            // different blocks; the second window of twelve repeats the same blocks.
            int x = i % 12 < 6 ? 2 : -2, z = i % 6 - 3;
            // 65.62 is the eye at y 64 plus 1.62, and 63.5 is the block centre. For i = 0 (x 2, z
            // -3): the distance is 3.606, the pitch is atan2(2.12, 3.606) ≈ 30.45°, and the yaw is
            // atan2(-2, -3) ≈ -146.31°.
            double pitch = Math.toDegrees(Math.atan2(65.62 - 63.5, Math.hypot(x, z))), yaw = Math.toDegrees(Math.atan2(-x, z));
            lines.addAll(List.of("look Bob " + (float) yaw + " " + (float) pitch, "dig Bob " + x + " 63 " + z + " start", "tickend Bob"));
        }
        alerts(lines.toArray(new String[0]), "Bob failed World baritone (A: exact aim at the block center in 12/12 blocks)");
    }

    @Test
    void edgeTimingCatchesSneaksTimedToTheLastTickBeforeTheEdge() throws InterruptedException {
        ready("Bob");
        // Clearing y 63 from z 2 to 13 makes the bridge end at z = 2, so only the placements below
        // extend it.
        for (int z = 2; z < 14; z++) run("block 0 63 " + z + " air");
        run("give Bob stone 64");
        // Bob walks backwards along a one-block bridge (its end at z = edge), looking down behind him: shift goes down
        // in the last tick before he would step off the end, and up with a block placed past it, ten times.
        List<String> lines = new ArrayList<>();
        // z is Bob's position and v is the velocity carried into the next tick, both measured
        // along +z.
        double z = 0.5, v = 0;
        String keys = "", was = null;
        // was holds the previous tick's keys. Each placement raises edge by one, so ten placements
        // take it from 2 to 12 and end the loop.
        for (int edge = 2; edge < 12; was = keys) {
            keys = "back";
            // After a shift tick, a placement against the south face of the block at edge - 1
            // fills z = edge, and shift is released. Otherwise shift goes down when a normal step
            // (v + 0.098) would carry the centre past edge + 0.3, which is the back foot off the
            // block.
            if (was != null && was.endsWith("shift")) lines.add("place Bob 0 63 " + (edge++ - 1) + " south");
            else if (z + v + 0.098 > edge + 0.3) keys = "back shift";
            // The coming shift tick would leave no room to move (and a client that does not move sends no move): coast.
            else if (backOff(z + v + 0.098, (v + 0.098) * 0.546, edge) == 0) keys = "";
            // The acceleration depends on the keys: none when coasting, 0.0294 when sneaking (0.3
            // × 0.098), and 0.098 when walking.
            double a = keys.isEmpty() ? 0 : keys.endsWith("shift") ? 0.0294 : 0.098;
            // In the first tick z is 0.5, v is 0 and Bob walks, so z becomes 0.598 and v becomes
            // 0.098 × 0.546 ≈ 0.0535.
            z += keys.endsWith("shift") ? backOff(z, v, edge) : v + a;
            // 0.546 is the share of velocity kept each tick. A steady walk settles at v ≈ 0.118,
            // which makes a step of about 0.216.
            v = (v + a) * 0.546;
            // An input line goes out only when the keys change, so back is sent once at the start
            // and not on every tick.
            if (!keys.equals(was)) lines.add("input Bob " + keys);
            // Yaw 180 faces -z while the back key moves Bob toward +z, and pitch 80 looks down.
            lines.addAll(List.of("move Bob 0.5 64 " + z + " 180 80 ground", "tickend Bob", "tick 1", "pong Bob"));
        }
        alerts(lines.toArray(new String[0]), "Bob failed World edgetiming (Eagle: ");
    }

    /** The step a sneaking client at z with speed v takes toward the edge: cut by 0.05 until it keeps a foot on the block. */
    private static double backOff(double z, double v, int edge) {
        // With z 2.25, v 0.1 and edge 2, dz 0.1294 puts z - 0.3 at 2.0794. It is cut to 0.0794
        // (2.0294), then to 0.0294 (1.9794 < 2), which is returned. A step below 0.05 that still
        // overhangs becomes 0 instead of going negative.
        double dz = v + 0.0294;
        while (dz > 0 && z + dz - 0.3 >= edge) dz = dz < 0.05 ? 0 : dz - 0.05;
        return dz;
    }
}
