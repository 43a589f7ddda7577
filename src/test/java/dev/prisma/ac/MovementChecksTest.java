/*
 * Checks every movement check and the aim movefix check by feeding the player's client packets
 * that its cheat would send. Each one must produce the alert line that Admin receives, and one
 * honest walk must produce none. Tests queue client ticks in the shared list through move and
 * tick, and place blocks at once through run. They then replay the queue in order through play or
 * flags, with optional real-time pacing and two closing server ticks. The setup turns setbacks off
 * and reloads before the join, so the scripted positions are never overridden by the server.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Movement checks, each fed what its cheat sends from Bob's client, up to the alert an op reads. */
class MovementChecksTest extends CheckHarness {

    /** Bob's client ticks, run by {@link #flags}. */
    private final List<String> lines = new ArrayList<>();

    /** Setbacks off, so Bob's client keeps to its own path; Bob settled at 0.5 64 0.5. */
    @BeforeEach
    void bobOnline() throws Exception {
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // With setbacks on, the server would move the client after the first flag, and the later
        // scripted positions would no longer follow on from where it stands.
        Files.writeString(config, Files.readString(config).replace("  setback: true\n", "  setback: false\n"));
        run("/prisma reload");
        ready("Bob");
        // One grounded move and one tick at the spawn point give the checks a starting position
        // before any test queues its own ticks.
        run("move Bob 0.5 64 0.5 ground", "tickend Bob", "tick 1");
    }

    /** One client tick: its packets, the tick end, a server tick, and the client answers a ping. */
    private void tick(String... packets) {
        lines.addAll(List.of(packets));
        // Every queued tick ends in this fixed order, so checks that count client ticks or ping
        // replies see exactly one of each per call.
        lines.addAll(List.of("tickend Bob", "tick 1", "pong Bob"));
    }

    /** One tick moving Bob to x y z, on the ground or in the air. */
    private void move(double x, double y, double z, boolean ground) {
        // The coordinates print with Java's default double formatting, so accumulated sums such as
        // 0.1 + 0.2 reach the command with their full fractions.
        tick("move Bob " + x + " " + y + " " + z + (ground ? " ground" : " air"));
    }

    /** Runs the ticks, one each pace ms when a pace is set, then two server ticks for the alert task. */
    private String play(long pace) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // The output of every line is joined into one string for the assertions to search.
            out.append(run(line)).append('\n');
            // Only lines equal to "tick 1" are followed by a sleep. Other queued lines, such as
            // input, effect, or "tick 2"/"tick 3", add no delay.
            if (pace > 0 && line.equals("tick 1")) Thread.sleep(pace);
        }
        // The two closing server ticks let flags raised by the last moves reach the alert output.
        return out.append(run("tick 2")).toString();
    }

    /** Plays the ticks, asserts each alert ("speed", "timer (ahead=", "Aim movefix" ...) reached Admin, and returns the output. */
    private String flags(long pace, String... checks) throws InterruptedException {
        String out = play(pace);
        for (String c : checks) {
            // Aim alerts carry no Movement category. For example, "speed" becomes "... Bob failed
            // Movement speed" and "Aim movefix" becomes "... Bob failed Aim movefix".
            String alert = "Admin: [Prisma] Bob failed " + (c.startsWith("Aim ") ? "" : "Movement ") + c;
            // The message supplier is only built if the assertion fails, and it prints the whole
            // output.
            assertTrue(out.contains(alert), () -> "no alert '" + alert + "' in:\n" + out);
        }
        return out;
    }

    /** Small steps on the ground past the prediction's warm-up after the join. */
    private void settle() {
        // Six grounded steps of 0.01 in z, ending at z 0.56.
        for (int i = 1; i <= 6; i++) move(0.5, 64, 0.5 + i * 0.01, true);
    }

    /** A one-block shaft from y 63 down, at x and z 0. */
    private void shaft(int x, int depth) {
        // Clears y 63 down to 64 - depth. For example, depth 16 clears y 63 through 48. The block
        // lines run at once rather than being queued, so the shaft exists before any tick plays.
        for (int y = 63; y > 63 - depth; y--) run("block " + x + " " + y + " 0 air");
    }

    @Test
    void runningFarTooFastIsCaughtBySpeedPredictionAndSimulation() throws InterruptedException {
        // Speed judges the ticks the prediction cannot (the first moves after the join), the other two the rest.
        for (int i = 1; i <= 14; i++) move(0.5, 64, 0.5 + i * 1.5, true);
        // Grounded steps of 1.5 blocks a tick, from z 2.0 to 21.5. Pace 0 replays them without
        // sleeping.
        flags(0, "speed", "prediction", "simulation");
    }

    @Test
    void flyCatchesRisingWithoutAJump() throws InterruptedException {
        // Rises 0.3 a tick, 6 blocks over twenty ticks, while always claiming air, so no ground
        // contact could start a jump.
        for (int i = 1; i <= 20; i++) move(0.5, 64 + i * 0.3, 0.5, false);
        flags(0, "fly");
    }

    @Test
    void stepCatchesAFullBlockClimbedInOneTick() throws InterruptedException {
        // Stone at y 64 from z 2 to 5 forms the first ledge.
        for (int z = 2; z < 6; z++) run("block 0 64 " + z + " stone");
        // A second layer at z 4 and 5 forms the next ledge one block higher.
        run("block 0 65 4 stone", "block 0 65 5 stone");
        // Steps of 0.2 in z from 0.7. y switches from 64 to 65 at the first z at or past 2.2, and
        // to 66 at or past 4.2, so each ledge is climbed in a single grounded tick.
        for (double z = 0.7; z < 5.4; z += 0.2) move(0.5, z >= 4.2 ? 66 : z >= 2.2 ? 65 : 64, z, true);
        flags(0, "step");
    }

    @Test
    void highJumpAndLongJumpCatchJumpsAboveAndBeyondPhysics() throws InterruptedException {
        // A thirteen-tick arc that peaks at 2.1 blocks. Only its final 0 entry counts as ground.
        double[] rise = {0.6, 1.1, 1.5, 1.8, 2.0, 2.1, 2.1, 2.0, 1.8, 1.5, 1.1, 0.6, 0};
        // Three arcs back to back, each tick 0.6 further in z. The index j * 13 + i keeps z rising
        // across arcs, so each arc covers 7.8 blocks.
        for (int j = 0; j < 3; j++) for (int i = 0; i < rise.length; i++) move(0.5, 64 + rise[i], 0.5 + (j * 13 + i) * 0.6, rise[i] == 0);
        flags(0, "highjump", "longjump");
    }

    @Test
    void lowHopCatchesJumpsCutShort() throws InterruptedException {
        // Hops of 0.2 where a jump rises 0.42.
        for (int j = 0; j < 8; j++) {
            // Each hop is one air tick at 64.2 and then two grounded ticks, 0.15 apart in z. The
            // air tick of the next hop repeats the last z of this one, for example 0.9 for j = 1.
            move(0.5, 64.2, 0.6 + j * 0.3, false);
            move(0.5, 64, 0.75 + j * 0.3, true);
            move(0.5, 64, 0.9 + j * 0.3, true);
        }
        flags(0, "lowhop");
    }

    @Test
    void fastFallCatchesADropFasterThanGravity() throws InterruptedException {
        // The shaft reaches y 48, deep enough for the 10.7 blocks of drops that follow.
        shaft(0, 16);
        // The settle steps are queued before the drops, so they play first.
        settle();
        double y = 64;
        // Each tick drops well beyond what the last one's speed and gravity allow.
        for (double dy : new double[]{0.5, 1.2, 2.0, 3.0, 4.0}) move(0.5, y -= dy, 0.5, false);
        // Drops of 0.5, 1.2, 2.0, 3.0 and 4.0 leave the client at y 53.3, still inside the shaft.
        flags(0, "fastfall");
    }

    @Test
    void noFallCatchesGroundClaimedWhileFallingAndTheFallIsDealtOnLanding() throws InterruptedException {
        shaft(0, 10);
        // Each tick v = (v - 0.08) * 0.98, giving -0.0784 and then about -0.155, while every move
        // claims ground. Math.max clamps the last step onto the floor at y 54.
        double y = 64, v = 0;
        while (y > 54) move(0.5, y = Math.max(54, y + (v = (v - 0.08) * 0.98)), 0.5, true);
        // Landed on the shaft's floor: the mitigation hands the hidden fall to the server, which deals it on the next move.
        move(0.51, 54, 0.5, true);
        // A second move after landing, on which the server deals the fall.
        move(0.52, 54, 0.5, true);
        String out = flags(0, "nofall");
        // The metadata packet sent to the client is taken as proof that the fall was dealt. The
        // pattern must match its printed form exactly.
        assertTrue(out.matches("(?s).*Bob: \\[packet] ENTITY_METADATA entityId=\\d+ entityMetadata=\\[9:float=13.0].*"), out);
    }

    @Test
    void jesusCatchesStandingOnWater() throws InterruptedException {
        // Water fills y 63 under z 0 to 5.
        for (int z = 0; z < 6; z++) run("block 0 63 " + z + " water");
        // Twenty grounded steps of 0.2 at y 64 cross the water as if it were a floor, ending at z
        // 4.5.
        for (int i = 1; i <= 20; i++) move(0.5, 64, 0.5 + i * 0.2, true);
        flags(0, "jesus");
    }

    @Test
    void noClipCatchesWalkingThroughStone() throws InterruptedException {
        // A two-high stone wall, y 64 and 65, from z 1 to 7, standing in the path.
        for (int z = 1; z < 8; z++) run("block 0 64 " + z + " stone", "block 0 65 " + z + " stone");
        // Twenty-five steps of 0.2 go straight through the wall to z 5.5.
        for (int i = 1; i <= 25; i++) move(0.5, 64, 0.5 + i * 0.2, true);
        flags(0, "noclip");
    }

    @Test
    void noWebCatchesFullSpeedThroughCobwebs() throws InterruptedException {
        // Cobwebs at y 64 from z 1 to 7.
        for (int z = 1; z < 8; z++) run("block 0 64 " + z + " cobweb");
        // Full-pace steps of 0.25 through the cobwebs, to z 6.75.
        for (int i = 1; i <= 25; i++) move(0.5, 64, 0.5 + i * 0.25, true);
        flags(0, "noweb");
    }

    @Test
    void fastClimbCatchesALadderClimbedTooFast() throws InterruptedException {
        // Ladders at z 0 from y 64 to 71, each backed by stone at z 1.
        for (int y = 64; y < 72; y++) run("block 0 " + y + " 1 stone", "block 0 " + y + " 0 ladder");
        // Climbs 0.3 a tick in the air, to y 70.
        for (int i = 1; i <= 20; i++) move(0.5, 64 + i * 0.3, 0.5, false);
        flags(0, "fastclimb");
    }

    @Test
    void strafeCatchesTurnsInTheAir() throws InterruptedException {
        // A jump whose heading swings a quarter turn every tick.
        double x = 0.5, y = 64, z = 0.5, v = 0.42;
        // v shrinks as (v - 0.08) * 0.98 after each tick, so the arc starts at 0.42 and then
        // 0.3332.
        for (int i = 0; i < 11; i++, v = (v - 0.08) * 0.98) {
            // Even ticks add 0.25 to z and odd ticks add 0.25 to x, so the heading swings between
            // the two axes every tick.
            if (i % 2 == 0) z += 0.25;
            else x += 0.25;
            // y is raised by the current v before the loop updates v.
            move(x, y += v, z, false);
        }
        flags(0, "strafe");
    }

    @Test
    void physicsAndMoveFixCatchWalkingAcrossTheSentView() throws InterruptedException {
        // Forward held facing +z (yaw 0), the client's speed curve, but along +x: a silent rotation.
        lines.add("input Bob forward");
        // The "input Bob forward" line sits in the queue before the first move.
        double v = 0, x = 0.5;
        // Each tick v += 0.098, then x += v, then v *= 0.546. x moves 0.098, then about 0.1515,
        // and approaches 0.098 / 0.454 ≈ 0.216 a tick. Pace 50 ms gives the timing real time.
        for (int i = 0; i < 25; i++, v *= 0.546) move(x += v += 0.098, 64, 0.5, true);
        flags(50, "physics", "Aim movefix");
    }

    @Test
    void timerCatchesMoreTicksThanTimeAllows() throws InterruptedException {
        // Forty ticks replayed with no sleep, so client ticks arrive far faster than the
        // wall-clock time passes.
        for (int i = 1; i <= 40; i++) move(0.5, 64, 0.5 + i * 0.1, true);
        flags(0, "timer (ahead=");
    }

    @Test
    void sprintCatchesSprintStartsWhileBlind() throws InterruptedException {
        // The effect and two server ticks come before any sprint toggle.
        lines.addAll(List.of("effect Bob blindness 0 30", "tick 2"));
        // Each tick both starts and stops sprinting, four times.
        for (int i = 0; i < 4; i++) tick("sprint Bob on", "sprint Bob off");
        flags(0, "sprint (B: starts sprinting with Blindness");
    }

    @Test
    void noSlowCatchesSprintSpeedWhileEating() throws InterruptedException {
        // The bread is in use, and three server ticks pass, before the steps.
        lines.addAll(List.of("give Bob bread", "use Bob", "tick 3"));
        // Steps of 0.3 a tick while eating, to z 6.5.
        for (int i = 1; i <= 20; i++) move(0.5, 64, 0.5 + i * 0.3, true);
        flags(0, "noslow");
    }

    @Test
    void elytraCatchesGlidesStartedFromTheGround() throws InterruptedException {
        // Three glide starts while the client is still grounded from the setup.
        for (int i = 0; i < 3; i++) tick("glide Bob");
        flags(0, "elytra (A: glide start from the ground");
    }

    @Test
    void antiCactusCatchesStandingOnACactusAsOnAFullBlock() throws InterruptedException {
        run("block 0 63 1 cactus", "block 0 63 2 cactus", "tick 2");
        Thread.sleep(400); // the block changes are no longer fresh
        // Eight grounded steps of 0.05, from z 1.35 to 1.7 at y 64, standing on the cactus at y
        // 63.
        for (int i = 1; i <= 8; i++) move(0.5, 64, 1.3 + i * 0.05, true);
        flags(0, "anticactus (B: standing on top of a cactus");
    }

    @Test
    void antiCactusCatchesStoppingAgainstACactusSideAtTheCellEdge() throws InterruptedException {
        run("block 0 64 2 cactus", "tick 2");
        Thread.sleep(400); // the block change is no longer fresh
        // Starts back at z 1.0, so each later approach has distance to cover.
        move(0.5, 64, 1.0, true);
        // Again and again up to the cell's edge (z 1.7 + 0.3 = 2), where the real cactus is still 1/16 away.
        for (int i = 0; i < 3; i++) {
            // Steps back before each stop, so the stop repeats three times.
            move(0.5, 64, 1.6, true);
            // Stops at 1.7 with the collide flag.
            tick("move Bob 0.5 64 1.7 ground collide");
        }
        flags(0, "anticactus (A: stopped against a cactus at the cell edge");
    }

    @Test
    void clutchCatchesWaterBucketSavesTimedByAScript() throws InterruptedException {
        run("give Bob water_bucket");
        // Three falls down six-block shafts (the client hops onto each one's rim): the view snaps onto the floor
        // on the click, within reach of it, and back up the tick after.
        for (int s = 0; s < 3; s++) {
            // The shafts sit 3 blocks apart in x (0, 3, 6). y and v reset for each fall.
            double x = s * 3 + 0.5, y = 64, v = 0;
            shaft(s * 3, 6);
            // Two still ticks on the rim, with both trailing values at 0.
            tick("move Bob " + x + " 64 0.5 0 0 ground");
            tick("move Bob " + x + " 64 0.5 0 0 ground");
            // Each tick v = (v - 0.08) * 0.98, clamped at y 58. The click on tick 10 comes at
            // about y 59.9, and the floor is reached on tick 13, the only move that claims ground.
            for (int i = 1; y > 58; i++) {
                y = Math.max(58, y + (v = (v - 0.08) * 0.98));
                // The last value is 90 on the click tick, 20 on the tick after, and 0 otherwise.
                String move = "move Bob " + x + " " + y + " 0.5 0 " + (i == 10 ? 90 : i == 11 ? 20 : 0) + (y == 58 ? " ground" : " air");
                if (i == 10) tick(move, "use Bob");
                else tick(move);
            }
            // Three grounded ticks on the floor, 0.01 apart in z, with the last value at 20.
            for (int k = 1; k <= 3; k++) tick("move Bob " + x + " 58 " + (0.5 + k * 0.01) + " 0 20 ground");
        }
        flags(0, "clutch (AutoMLG");
    }

    @Test
    void timerDeficitCatchesFewerTicksThanTheTimePassed() throws Exception {
        // Windows of one second, the first flagged one reports.
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // Shrinks the window from 8000 to 1000 ms.
        Files.writeString(config, Files.readString(config).replace("    windowMs: 8000\n", "    windowMs: 1000\n")
                .replaceFirst("(?s)(  timerdeficit:.*?maxBuffer: )2\\.0", "$10"));
        run("/prisma reload");
        // One tick end each two server ticks, 100 ms apart, every ping answered at once.
        for (int i = 0; i < 20; i++) lines.addAll(List.of("tick 1", "pong Bob", "tick 1", "pong Bob", "tickend Bob"));
        // Each queued round is two server ticks with prompt pongs and one client tick end. Pace 50
        // ms after each "tick 1" gives 100 ms per tick end.
        flags(50, "timerdeficit (C: ");
    }

    @Test
    void riptidePhysicsCatchesALaunchFarBeyondTheTridentsPush() throws InterruptedException {
        // A channel of water two blocks deep, at y 64 and 65, from z -1 to 13.
        for (int z = -1; z < 14; z++) run("block 0 64 " + z + " water", "block 0 65 " + z + " water");
        run("give Bob trident 1 riptide 3", "input Bob forward");
        // Bob walks along the floor of a water channel; the first launch (his client stays on the floor) shows
        // the server's force for the level, the second one, once that is settled, takes him 8 blocks in a tick.
        for (int r = 0; r < 2; r++) {
            // The first round walks 10 ticks before the use and the second walks 20. Each use is
            // followed by 10 ticks at the smaller in-use push, then the release.
            walkInWater(r == 0 ? 10 : 20, false);
            tick("use Bob");
            walkInWater(10, true);
            if (r == 0) tick("release Bob");
            else tick("release Bob", "move Bob 0.5 65.2 " + (waterZ + 8) + " air");
        }
        // The 25 ms pace makes the replay run in real time.
        flags(25, "riptidephysics (trident ");
    }

    /**
     * Position and speed shared across walkInWater calls, so each round continues from where the
     * last one stopped. waterV starts at 0.
     */
    private double waterZ = 0.5, waterV;

    /** n ticks of forward held on a water floor (a fifth of the push while an item is in use). */
    private void walkInWater(int n, boolean using) {
        for (int i = 0; i < n; i++) {
            // Converges to a step of 5 * a: 0.098 while walking and 0.0196 while using.
            double a = using ? 0.00392 : 0.0196;
            waterZ += waterV + a;
            // From rest with a = 0.0196, the steps are 0.0196 and then about 0.0353.
            waterV = (waterV + a) * 0.8;
            move(0.5, 64, waterZ, true);
        }
    }

    @Test
    void walkingAsTheClientWalksRaisesNoFlag() throws InterruptedException {
        // Forward held from rest, then released: the client's own speed curve on flat ground, a tick each 50 ms.
        lines.add("input Bob forward");
        double v = 0, z = 0.5;
        for (int i = 0; i < 33; i++, v *= 0.546) {
            // From tick 25 the input line clears forward, and v only decays by 0.546 over the last
            // 8 ticks.
            if (i == 25) lines.add("input Bob");
            // v is raised before z, so z takes the new speed, following the same 0.098 / 0.546
            // curve as the movefix test.
            move(0.5, 64, z += v += i < 25 ? 0.098 : 0, true);
        }
        String out = play(50);
        // Any " failed " anywhere in the output fails the test, whatever the check.
        assertFalse(out.contains(" failed "), out);
    }
}
