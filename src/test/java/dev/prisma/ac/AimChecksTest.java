package dev.prisma.ac;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Locale;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Aim checks, each fed the rotations its cheat sends from Bob's client, up to the alert Admin reads. */
class AimChecksTest extends FightHarness {

    /** The pitch step of a mouse at 100% sensitivity. */
    private static final double Q = 0.15;

    /** Bob online, his first rotation known (the first one is never judged). */
    @BeforeEach
    void bobOnline() throws Exception {
        ready("Bob");
        run("look Bob 0 0");
    }

    /** Pitch in mouse counts after step i of steps of 1, 2, 3, 1, 2, 3 ... counts. */
    private static int counts(int i) {
        int k = 0;
        for (int j = 0; j <= i; j++) k += 1 + j % 3;
        return k;
    }

    /** 14 pitch steps of whole mouse counts: the sensitivity locks on Q. */
    private static String[] lockSensitivity() {
        return each(14, i -> look(0, Q * counts(i)));
    }

    /** A fight started: a zombie in front of Bob, hit once. */
    private String[] fight(String at) {
        String zombie = spawn("ZOMBIE", at);
        return seq("attack Bob " + zombie, "swing Bob");
    }

    @Test
    void invalidFlagsAPitchBeyondStraightDown() {
        alerts(seq("look Bob 10 95"), "Bob failed Aim invalid (pitch=95.0)");
    }

    @Test
    void factorFlagsIsolatedYawSpikes() {
        alerts(seq("look Bob 0.5 0", "look Bob 170.5 0", "look Bob 171 0", "look Bob 171.5 0", "look Bob 341.5 0",
                "look Bob 342 0"), "Bob failed Aim factor (spike [0.5, 170.0, 0.5])");
    }

    @Test
    void smoothingFlagsTurnsShrinkingAtAConstantRatio() {
        double[] yaw = {0};
        // Five runs of 10, 8, 6.4, 5.12, 4.096 degrees: every step 0.8 of the last.
        alerts(each(25, i -> look(yaw[0] += 10 * Math.pow(0.8, i % 5), 0)), "Bob failed Aim smoothing (ratioCv=0.0");
    }

    @Test
    void heuristicFlagsWindowsOfIdenticalYawSteps() {
        alerts(each(30, i -> "look Bob " + 5 * (i + 1) + " 0"), "Bob failed Aim heuristic (cluster(aim constant");
    }

    @Test
    void derpFlagsBigZigZagRotations() {
        alerts(each(20, i -> "look Bob " + (i % 2 == 0 ? 60 + i / 2 * 5 : i / 2 * 5 + 5) + " 0"),
                "Bob failed Aim derp (A: 16 big rotations out of 16");
    }

    @Test
    void multiRotationFlagsTwoRotationsInOneClientTick() {
        alerts(seq("tickend Bob", times(4, "look Bob {i} 1", "look Bob {i} 2", "tickend Bob")),
                "Bob failed Aim multirotation (2 different rotations in the same tick");
    }

    @Test
    void patternFlagsPitchStepsOfNearlyConstantSize() {
        // Pitch up 2.0, down 2.1, and so on, with yaw turning 3 degrees a packet.
        alerts(each(130, i -> look(3 * (i + 1), i % 2 == 0 ? 2 : -0.1)), "Bob failed Aim pattern (cv=");
    }

    @Test
    void perfectFlagsYawStepsOnATenthOfADegreeWithoutMouseSteps() {
        Random r = new Random(7);
        double[] pitch = {0};
        // 62 pitch steps on no mouse grid make the input unquantized; then yaw turns 0.5 a packet.
        alerts(each(77, i -> look(Math.max(0, i - 61) * 0.5, pitch[0] += (0.3 + 0.6 * r.nextDouble()) * (pitch[0] < 20 ? 1 : -1))),
                "Bob failed Aim perfect (step=0.1 dYaw=0.5");
    }

    @Test
    void quantizationFlagsPitchStepsOffTheLearnedMouseStep() {
        // In a fight: 13 steps on the grid (a lock), then one off it (a break), again and again.
        String[] cycle = seq(each(13, i -> look(0, Q * counts(i))), look(0, Q * counts(12) + 0.0537), "look Bob 0 0");
        alerts(seq(fight("0.5 64 2.5"), times(6, cycle)), "Bob failed Aim quantization");
    }

    @Test
    void roundingFlagsTwoDecimalPitchesOffTheMouseStep() {
        alerts(seq(lockSensitivity(), fight("0.5 64 2.5"), times(4, "look Bob 0 10.00", "look Bob 0 12.37")),
                "Bob failed Aim rounding (pitch 12.37 -> 10.0, outside the quantum 0.15)");
    }

    @Test
    void targetFlagsAimThatAlwaysClosesOnTheTarget() {
        // The target task pushes the zombie's angles; then every turn brings the aim closer to it.
        alerts(seq("move Bob 0.5 64 0.5 ground", fight("0.5 64 3.5"), "tick 2", "look Bob 180 0",
                each(165, i -> "look Bob " + (179 - i) + " 0")), "Bob failed Aim target (tracking=1.0");
    }

    @Test
    void noiseFlagsYawJitterWithoutTails() {
        // Yaw steps near 2 degrees (slow enough for test B to stay out) whose changes are a
        // half-normal cut short: the shape of added noise, with no tail of real hand corrections.
        int[] jerk = {3, 9, 14, 20, 26, 32, 38, 45, 51, 58, 65, 72, 80, 88, 97, 107, 118, 130, 145, 164};
        int[] step = {200}, yaw = {0};
        alerts(seq(fight("0.5 64 2.5"), each(481, i -> {
            step[0] += step[0] > 200 ? -jerk[i % 20] : jerk[i % 20];
            return look((yaw[0] += step[0]) / 100.0, 0);
        })), "Bob failed Aim noise (A: noise without tails");
    }

    @Test
    void restFlagsOneCountStepsThatNeverRepeatThreeTimes() {
        // Each tick the view moves one or two mouse counts, cycling through eight directions.
        int[][] dir = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {2, 0}, {0, 2}, {-2, 0}, {0, -2}};
        int[] at = {0, counts(13)}, n = {0};
        String zombie = spawn("ZOMBIE", "0.5 64 2.5");
        alerts(seq(lockSensitivity(), times(5, seq("attack Bob " + zombie, "swing Bob", each(340, i -> {
            if (i % 2 == 1) return "tickend Bob";
            int[] d = dir[n[0]++ % 8];
            return look((at[0] += d[0]) * Q, (at[1] += d[1]) * Q);
        })))), "Bob failed Aim rest (never three identical steps in a row in 400 ticks");
    }

    @Test
    void hugeTurnFlagsTurnsThereAndBackInTwoTicks() throws Exception {
        String out = paced(45, seq(fight("0.5 64 3.5"), times(22, "tickend Bob"),
                "look Bob 100 0", "tickend Bob", "look Bob 0 0", "tickend Bob", "look Bob 100 0", "tickend Bob", "tick 2"));
        assertTrue(out.contains("Admin: [Prisma] Bob failed Aim hugeturn (huge one-tick turns in combat: 2 there and back"), out);
    }

    @Test
    void fixedRangeFlagsLocksThatAlwaysStartAtTheSameDistance() throws Exception {
        run("join Carl", "tick 1", "confirm Carl", "perm Carl prisma.bypass", "perm Admin prisma.bypass",
                "move Admin 20 64 -20 ground", "tick 1", "move Admin 20.1 64 -20 ground", "move Bob 0.5 64 0.5 ground");
        // Carl walks up to Bob nine times; each time Bob's aim locks onto him as he comes within 5 blocks.
        String out = paced(8, seq(times(9, seq("move Carl 0.5 64 8.5 ground", "look Bob 60 0", ticks(2), each(19, i -> seq(
                String.format(Locale.ROOT, "move Carl 0.5 64 %.2f ground", 8.25 - 0.25 * i), i == 10 ? ticks(1, "look Bob 0 0") : ticks(1))))),
                "tick 2"));
        assertTrue(out.contains("Admin: [Prisma] Bob failed Aim fixedrange (the lock always starts at the same distance: 8 of the last 8"), out);
    }

    @Test
    void modelFlagsBlocksThatTheAdminsModelScoresAsCheating() throws Exception {
        // The admin's own model.yml: a block of few distinct turn sizes weighs toward cheating.
        java.nio.file.Files.writeString(dir.resolve("plugins/PrismaAC/model.yml"), "samples: 1\nweights: [0, 0, 0, 0, 0, -10, 0, 0, 0, 0]\n"
                + "mean: [0, 0, 0, 0, 0, 0.5, 0, 0, 0, 0]\nstd: [1, 1, 1, 1, 1, 0.1, 1, 1, 1, 1]\n");
        expect("Model loaded", "/prisma reload");
        // Five blocks of 40 turns of 3 degrees in a fight.
        alerts(seq(fight("0.5 64 2.5"), each(200, i -> look(3 * (i + 1), 0))), "Bob failed Aim model (S=");
    }
}
