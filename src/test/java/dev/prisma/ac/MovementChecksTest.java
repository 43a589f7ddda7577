package dev.prisma.ac;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The Movement checks, each fed what its cheat sends from Bob's client, up to the alert an op reads. */
class MovementChecksTest extends CheckHarness {

    /** Bob's client ticks, run by {@link #flags}. */
    private final List<String> lines = new ArrayList<>();

    /** Setbacks off, so Bob's client keeps to its own path; Bob settled at 0.5 64 0.5. */
    @BeforeEach
    void bobOnline() throws Exception {
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        Files.writeString(config, Files.readString(config).replace("  setback: true\n", "  setback: false\n"));
        run("/prisma reload");
        ready("Bob");
        run("as Admin /prisma debug Bob");
        run("move Bob 0.5 64 0.5 ground", "tickend Bob", "tick 1");
    }

    /** One client tick: its packets, the tick end, a server tick, and the client answers a ping. */
    private void tick(String... packets) {
        lines.addAll(List.of(packets));
        lines.addAll(List.of("tickend Bob", "tick 1", "pong Bob"));
    }

    /** One tick moving Bob to x y z, on the ground or in the air. */
    private void move(double x, double y, double z, boolean ground) {
        tick("move Bob " + x + " " + y + " " + z + (ground ? " ground" : " air"));
    }

    /** Runs the ticks and asserts each alert ("speed", "timer (ahead=", "Aim movefix" ...) reached Admin. */
    private void flags(String... checks) {
        String[] texts = new String[checks.length];
        for (int i = 0; i < checks.length; i++) texts[i] = "Bob failed " + (checks[i].startsWith("Aim ") ? "" : "Movement ") + checks[i];
        alerts(lines.toArray(new String[0]), texts);
    }

    /** A one-block shaft from y 63 down, at x and z 0. */
    private void shaft(int x, int depth) {
        for (int y = 63; y > 63 - depth; y--) run("block " + x + " " + y + " 0 air");
    }

    @Test
    void runningFarTooFastIsCaughtBySpeedPredictionAndSimulation() {
        // Speed judges the ticks the prediction cannot (the first moves after the join), the other two the rest.
        for (int i = 1; i <= 14; i++) move(0.5, 64, 0.5 + i * 1.5, true);
        flags("speed", "prediction", "simulation");
    }

    @Test
    void flyCatchesRisingWithoutAJump() {
        for (int i = 1; i <= 20; i++) move(0.5, 64 + i * 0.3, 0.5, false);
        flags("fly");
    }

    @Test
    void stepCatchesAFullBlockClimbedInOneTick() {
        for (int z = 2; z < 6; z++) run("block 0 64 " + z + " stone");
        run("block 0 65 4 stone", "block 0 65 5 stone");
        for (double z = 0.7; z < 5.4; z += 0.2) move(0.5, z >= 4.2 ? 66 : z >= 2.2 ? 65 : 64, z, true);
        flags("step");
    }

    @Test
    void highJumpAndLongJumpCatchJumpsAboveAndBeyondPhysics() {
        double[] rise = {0.6, 1.1, 1.5, 1.8, 2.0, 2.1, 2.1, 2.0, 1.8, 1.5, 1.1, 0.6, 0};
        for (int j = 0; j < 3; j++) for (int i = 0; i < rise.length; i++) move(0.5, 64 + rise[i], 0.5 + (j * 13 + i) * 0.6, rise[i] == 0);
        flags("highjump", "longjump");
    }

    @Test
    void lowHopCatchesJumpsCutShort() {
        for (int j = 0; j < 8; j++) {
            move(0.5, 64.2, 0.6 + j * 0.3, false);
            move(0.5, 64, 0.75 + j * 0.3, true);
            move(0.5, 64, 0.9 + j * 0.3, true);
        }
        flags("lowhop");
    }

    @Test
    void fastFallCatchesADropFasterThanGravity() {
        shaft(0, 16);
        double y = 64;
        for (double dy : new double[]{0.5, 1.2, 2.0, 3.0, 4.0}) move(0.5, y -= dy, 0.5, false);
        flags("fastfall");
    }

    @Test
    void noFallCatchesGroundClaimedWhileFalling() {
        shaft(0, 12);
        double y = 64, v = 0;
        for (int i = 0; i < 12; i++) move(0.5, y += v = (v - 0.08) * 0.98, 0.5, true);
        flags("nofall");
    }

    @Test
    void jesusCatchesStandingOnWater() {
        for (int z = 0; z < 6; z++) run("block 0 63 " + z + " water");
        for (int i = 1; i <= 20; i++) move(0.5, 64, 0.5 + i * 0.2, true);
        flags("jesus");
    }

    @Test
    void noClipCatchesWalkingThroughStone() {
        for (int z = 1; z < 8; z++) run("block 0 64 " + z + " stone", "block 0 65 " + z + " stone");
        for (int i = 1; i <= 25; i++) move(0.5, 64, 0.5 + i * 0.2, true);
        flags("noclip");
    }

    @Test
    void noWebCatchesFullSpeedThroughCobwebs() {
        for (int z = 1; z < 8; z++) run("block 0 64 " + z + " cobweb");
        for (int i = 1; i <= 25; i++) move(0.5, 64, 0.5 + i * 0.25, true);
        flags("noweb");
    }

    @Test
    void fastClimbCatchesALadderClimbedTooFast() {
        for (int y = 64; y < 72; y++) run("block 0 " + y + " 1 stone", "block 0 " + y + " 0 ladder");
        for (int i = 1; i <= 20; i++) move(0.5, 64 + i * 0.3, 0.5, false);
        flags("fastclimb");
    }

    @Test
    void strafeCatchesTurnsInTheAir() {
        // A jump whose heading swings a quarter turn every tick.
        double x = 0.5, y = 64, z = 0.5, v = 0.42;
        for (int i = 0; i < 11; i++, v = (v - 0.08) * 0.98) {
            if (i % 2 == 0) z += 0.25;
            else x += 0.25;
            move(x, y += v, z, false);
        }
        flags("strafe");
    }

    @Test
    void physicsAndMoveFixCatchWalkingAcrossTheSentView() {
        // Forward held facing +z (yaw 0), the client's speed curve, but along +x: a silent rotation.
        lines.add("input Bob forward");
        double v = 0, x = 0.5;
        for (int i = 0; i < 25; i++, v *= 0.546) move(x += v += 0.098, 64, 0.5, true);
        flags("physics", "Aim movefix");
    }

    @Test
    void timerCatchesMoreTicksThanTimeAllows() {
        for (int i = 1; i <= 40; i++) move(0.5, 64, 0.5 + i * 0.1, true);
        flags("timer (ahead=");
    }

    @Test
    void sprintCatchesSprintStartsWhileBlind() {
        lines.addAll(List.of("effect Bob blindness 0 30", "tick 2"));
        for (int i = 0; i < 4; i++) tick("sprint Bob on", "sprint Bob off");
        flags("sprint (B: starts sprinting with Blindness");
    }

    @Test
    void noSlowCatchesFullSpeedWhileDrawingABow() {
        lines.addAll(List.of("give Bob bow", "use Bob", "tick 3"));
        for (int i = 1; i <= 20; i++) move(0.5, 64, 0.5 + i * 0.3, true);
        flags("noslow");
    }

    @Test
    void elytraCatchesGlidesStartedFromTheGround() {
        for (int i = 0; i < 3; i++) tick("glide Bob");
        flags("elytra (A: glide start from the ground");
    }

    @Test
    void antiCactusCatchesStandingOnACactusAsOnAFullBlock() throws InterruptedException {
        run("block 0 63 1 cactus", "block 0 63 2 cactus", "tick 2");
        Thread.sleep(400); // the block changes are no longer fresh
        for (int i = 1; i <= 8; i++) move(0.5, 64, 1.3 + i * 0.05, true);
        flags("anticactus (B: standing on top of a cactus");
    }

    @Test
    void clutchCatchesWaterBucketSavesTimedByAScript() {
        run("give Bob water_bucket");
        // Three falls down six-block shafts: the view snaps onto the floor on the click and back the tick after.
        for (int s = 0; s < 3; s++) {
            double x = s * 3 + 0.5, y = 64, v = 0;
            shaft(s * 3, 6);
            tick("move Bob " + x + " 64 0.5 0 0 ground");
            tick("move Bob " + x + " 64 0.5 0 0 ground");
            for (int i = 1; y > 58; i++) {
                y = Math.max(58, y + (v = (v - 0.08) * 0.98));
                String move = "move Bob " + x + " " + y + " 0.5 0 " + (i == 10 ? 90 : i == 11 ? 20 : 0) + (y == 58 ? " ground" : " air");
                if (i == 10) tick(move, "use Bob");
                else tick(move);
            }
            for (int k = 1; k <= 3; k++) tick("move Bob " + x + " 58 " + (0.5 + k * 0.01) + " 0 20 ground");
        }
        flags("clutch (AutoMLG");
    }

    @Test
    void walkingAsTheClientWalksRaisesNoFlag() throws InterruptedException {
        // Forward held from rest, then released: the client's own speed curve on flat ground, a tick each 50 ms.
        StringBuilder out = new StringBuilder(run("input Bob forward"));
        double v = 0, z = 0.5;
        for (int i = 0; i < 33; i++) {
            if (i == 25) out.append(run("input Bob"));
            if (i < 25) v += 0.098;
            z += v;
            v *= 0.546;
            out.append(run("move Bob 0.5 64 " + z + " ground", "tickend Bob", "tick 1", "pong Bob"));
            Thread.sleep(50);
        }
        out.append(run("tick 2"));
        assertFalse(out.toString().contains(" failed "), out::toString);
    }
}
