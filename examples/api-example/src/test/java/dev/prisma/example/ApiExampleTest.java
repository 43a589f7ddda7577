package dev.prisma.example;

import dev.prisma.ac.api.PrismaAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The example beside Prisma (its jar or classes, from this module's class path) on the stand-in server. */
class ApiExampleTest {
    /**
     * Group 1 captures the text inside the parentheses, which must match the listener's info
     * field. Group 2 captures the bracketed number, which is later parsed as the VL at alert time.
     */
    private static final Pattern ALERT = Pattern.compile("Staff: \\[Prisma\\] Eve failed Movement speed \\((.*)\\) \\[(.*?)\\]");
    @TempDir Path dir;
    private StandInServer server;

    @Test
    void flagsReachTheListenerTheSwitchCancelsThemAndTheCommandAnswers() throws Exception {
        // Finds Prisma's jar or classes directory through the code source of the API class on this
        // module's class path.
        File prisma = new File(PrismaAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server = new StandInServer();
        server.start(dir.toFile(), true, List.of(prisma, new File("target/classes")));
        try {
            assertTrue(String.join("\n", server.output()).contains("Enabling PrismaApiExample"));
            run("join Staff op", "join Bob op", "join Eve op", "tick 5", "confirm Bob", "confirm Eve");
            Thread.sleep(3500); // the level load
            server.tick(2);

            // Switch on: Bob's flags reach the listener, which cancels them: no alert, no VL.
            run("/apiexample cancel on");
            String out = runAway("Bob");
            assertTrue(out.contains("[PrismaApiExample] flag: Bob check=speed category=Movement info=vantaggio=")
                    && out.contains("vl=0.0 punishable=false (cancelled)"), out);
            assertFalse(out.contains("failed"), out);
            // While cancelled, Bob's flags never add to his level, so the API still reports 0.0.
            assertTrue(run("/apiexample Bob").contains("getViolationLevel: 0.0"));

            // Switch off: Eve's flag reaches the listener with its check, info and VL (before it counts), then alerts.
            run("/apiexample cancel off");
            out = runAway("Eve");
            Matcher alert = ALERT.matcher(out);
            assertTrue(alert.find(), out);
            // The listener line must carry the same info as the alert and vl=0.0, because the
            // event fires before the flag counts. The trailing newline rules out a "(cancelled)"
            // suffix.
            assertTrue(out.contains("[PrismaApiExample] flag: Eve check=speed category=Movement info=" + alert.group(1)
                    + " vl=0.0 punishable=false\n"), out);

            // The command: Prisma's real answers for Eve.
            out = run("/apiexample Eve speed");
            Matcher vl = Pattern.compile("getViolationLevel: (\\S+)").matcher(out);
            assertTrue(vl.find(), out);
            double now = Double.parseDouble(vl.group(1)), alerted = Double.parseDouble(alert.group(2));
            assertTrue(now > 0 && now <= alerted, out); // the VL decays after the alert
            for (String answer : new String[] {"isAvailable: true", "isExempt speed: false",
                    "exempt speed 60s: true", "isExempt speed: true", "unexempt speed, isExempt: false"}) {
                assertTrue(out.contains(answer), answer + " in:\n" + out);
            }
            // The check list must contain "speed" followed by a comma inside the brackets, so
            // speed is present and is not the last name.
            assertTrue(out.matches("(?s).*getCheckNames: \\[[^\\]]*\\bspeed,[^\\]]*].*"), out);
        } finally {
            server.stop();
        }
    }

    /** The player runs off, 3 blocks a tick for 10 ticks. */
    private String runAway(String name) {
        server.clearOutput();
        for (int i = 1; i <= 10; i++) {
            // x and y stay fixed while z advances 3 blocks per step: i=1 puts the player at z=3.5
            // and i=10 at z=30.5, with each move on the ground.
            server.run("move " + name + " 0.5 64 " + (0.5 + i * 3) + " ground");
            // Each move is followed by the player's tick end and one server tick, so every step
            // forms a full client tick.
            server.run("tickend " + name);
            server.tick(1);
        }
        return String.join("\n", server.output());
    }

    private String run(String... lines) {
        server.clearOutput();
        // Lines run in order, and the joined output covers all of them.
        for (String line : lines) server.run(line);
        return String.join("\n", server.output());
    }
}
