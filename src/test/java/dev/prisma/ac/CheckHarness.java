package dev.prisma.ac;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Helpers for the check tests: players ready to be judged, repeated lines, alerts to the op Admin. */
abstract class CheckHarness extends Harness {

    /** Admin (op, gets alerts) and the players join; the spawn teleports are confirmed and their hold runs out. */
    protected void ready(String... players) throws InterruptedException {
        List<String> lines = new ArrayList<>(List.of("join Admin op"));
        for (String p : players) lines.add("join " + p);
        lines.add("tick 25");
        for (String p : players) {
            lines.add("confirm " + p);
            lines.add("tickend " + p);
        }
        run(lines.toArray(new String[0]));
        Thread.sleep(400);
    }

    /** The lines n times, {i} standing for the round. */
    protected static String[] times(int n, String... lines) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) for (String l : lines) out.add(l.replace("{i}", String.valueOf(i)));
        return out.toArray(new String[0]);
    }

    /** Runs the lines, then a tick for the alert task, and asserts every alert text reached Admin. */
    protected String alerts(String[] lines, String... texts) {
        List<String> all = new ArrayList<>(List.of(lines));
        all.add("tick 2");
        String out = run(all.toArray(new String[0]));
        for (String t : texts) assertTrue(out.contains("Admin: [Prisma] " + t), () -> "no alert '" + t + "' in:\n" + out);
        return out;
    }

    /** Answers every ping the player's client holds, oldest first. */
    protected void pongAll(String name) {
        while (!run("pong " + name).contains("No ping waiting")) {
            // one more answered
        }
    }
}
