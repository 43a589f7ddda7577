/*
 * Checks that a movement flag sends the player's client back to its last clean step, and that it
 * stops doing so once mitigation is turned off. The helper queues grounded steps, then leaps, and
 * replays them through the inherited run. The first pass expects a position-and-look packet at the
 * last clean step. The config is then edited and reloaded, and the second pass must raise the
 * simulation flag with no such packet.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mitigation service: a movement flag sends the client back to its last safe spot, unless mitigation is off. */
class MitigationTest extends CheckHarness {

    /** Bob's client steps z by 0.125 on the ground for the steps from..to, then leaps 3 blocks a tick, leaps times. */
    private String stepsThenLeaps(int from, int to, int leaps) {
        List<String> lines = new ArrayList<>();
        // Step i sits at z 0.5 + i * 0.125, so steps 0..9 end at z 1.625 and step 12 ends at z
        // 2.0. Each step is followed by the client's tick end and one server tick.
        for (int i = from; i <= to; i++) lines.addAll(List.of("move Bob 0.5 64 " + (0.5 + i * 0.125) + " ground", "tickend Bob", "tick 1"));
        // Each leap adds 3 to the last step's z. For steps 10..12 with three leaps, that gives z
        // 5.0, 8.0 and 11.0, with two server ticks after each.
        for (int i = 1; i <= leaps; i++) lines.addAll(List.of("move Bob 0.5 64 " + (0.5 + to * 0.125 + 3 * i) + " ground", "tickend Bob", "tick 2"));
        return run(lines.toArray(new String[0]));
    }

    @Test
    void anImpossibleMoveIsSetBackToTheLastCleanSpotUnlessMitigationIsOff() throws Exception {
        ready("Bob");
        // Past the prediction's warm-up the small steps are clean, so the last one (z 1.625) is the safe spot.
        String out = stepsThenLeaps(0, 9, 1);
        assertTrue(out.matches("(?s).*Bob: \\[packet] PLAYER_POSITION_AND_LOOK teleportId=\\d+ x=0.5 y=64.0 z=1.625 .*"), out);

        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // The replace only matches the exact two-line text with its two-space indent. Any other
        // layout leaves the file unchanged.
        Files.writeString(config, Files.readString(config).replace("mitigation:\n  enabled: true", "mitigation:\n  enabled: false"));
        run("/prisma reload", "confirm Bob");
        // Waits after the reload before the next moves are sent.
        Thread.sleep(400);
        // Three leaps now: the simulation check flags them, and nobody is sent back.
        out = stepsThenLeaps(10, 12, 3);
        assertTrue(out.contains("Bob failed Movement simulation"), out);
        assertFalse(out.contains("Bob: [packet] PLAYER_POSITION_AND_LOOK"), out);
    }
}
