/*
 * Checks the files and messages the plugin produces as records of play and of staff work, reading
 * them back through the file helpers of the base harness. Several of these writes happen later
 * than the command, so the tests either wait with awaitFile or stop the server before reading.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the plugin writes down: recordings, replays, the flag log and its statistics, the staff log. */
class LogsServicesTest extends ServiceHarness {

    /**
     * Rebuilds the offline-mode player id, a name-based UUID of "OfflinePlayer:" plus the name;
     * the flag log file of each player is named after it.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void recorderWritesATraceOfTheRotations() {
        run("join Bob op", "confirm Bob");
        String started = run("/prisma record Bob cheat");
        // Takes the .csv file name from the start message. If the message does not match, the
        // whole output is left and the next assert fails.
        String name = started.replaceAll("(?s).*started: (\\S+\\.csv).*", "$1");
        assertTrue(name.startsWith("cheat_") && name.endsWith(".csv"), started);
        run("look Bob 0 0", "look Bob 10 5", "look Bob 20 10", "tick 1");
        expect("Trace saved: " + name, "/prisma record Bob off");
        String csv = file("records/" + name);
        assertTrue(csv.startsWith("tick,yaw,pitch,deltaYaw,deltaPitch,"), csv);
        // This is the row for tick 1, after looks at 0/0, 10/5 and 20/10: the deltas 10.0 and 5.0
        // are the change from the previous look.
        assertTrue(csv.contains("\n1,20.0,10.0,10.0,5.0,true,false,"), csv);
        // The first stop ended the recording, so a second stop finds none.
        expect("No recording was running.", "/prisma record Bob off");
    }

    @Test
    void replayIsSavedOnABanNotOnAKick() {
        run("join Bob", "join Carl");
        flag("Bob");
        run("move Bob 0.5 64 0.8 ground", "tick 1");
        String out = run("/ban Bob 1d Cheating", "tick 1");
        // The replay path is taken from the ban output; awaitFile then waits for the position Bob
        // moved to before the ban, printed with four decimals.
        String name = out.replaceAll("(?s).*saved as evidence: replay/(\\S+\\.txt).*", "$1");
        assertTrue(name.startsWith("Bob_"), out);
        String replay = awaitFile("replay/" + name, "0.5000,64.0000,0.8000");
        // The ban duration 1d appears in the reason line as 1 day.
        assertTrue(replay.contains("# reason: Cheating (1 day)") && replay.contains("FLAG,Aim invalid: pitch=95.0"), replay);
        assertTrue(file("punishments.log").contains("| Bob | replay saved: replay/" + name), file("punishments.log"));
        flag("Carl");
        // Kicking a flagged player prints no replay message.
        assertFalse(run("/kick Carl Cheating", "tick 1").contains("Replay of Carl"));
    }

    @Test
    void flagLogAndStatsKeepEachFlagAndVerdict() {
        run("join Sam op", "join Bob");
        flag("Bob");
        run("look Bob 5 95", "tick 1");
        String log = "flags/" + uuid("Bob") + ".log";
        awaitFile(log, "\tinvalid\tAim\t2.0\t0\tworld\tpitch=95.0");
        // The flag plus the extra look at pitch 95 must give exactly two invalid Aim lines.
        assertEquals(2, file(log).lines().filter(l -> l.contains("\tinvalid\tAim\t")).count(), file(log));
        awaitFile("flags/names.txt", "Bob\t" + uuid("Bob"));
        await("invalid pitch=95.0", "/prisma logs Bob");
        // Verdicts on the alerts make the check's precision.
        expect("precision of invalid: 0%, 0 correct, 1 false", "as Sam /prisma fp Bob invalid");
        // A second verdict by the same staff member on the same alert replaces the first.
        expect("precision of invalid: 100%, 1 correct, 0 false", "as Sam /prisma confirm Bob invalid");
        // Two flags in total, and one of the two joined players (Sam and Bob) flagged, which gives
        // 1/2 and 50%.
        expect("invalid 2 flags, 1/2 players (50%), precision 100% (1 correct, 0 false)", "/prisma stats");
        awaitFile("flags/verdicts.log", "\tSam\tBob\tinvalid\tF\tpitch=95.0");
        // Logs switched off: nothing more is written.
        config("logs.enabled", false);
        // With logging off, another look at pitch 95, 45 ticks and a 300 ms pause give any late
        // write time to land. The log must still hold only the two earlier lines.
        run("look Bob 10 95", "tick 45");
        pause(300);
        assertEquals(2, file(log).lines().count(), file(log));
    }

    @Test
    void staffActionsAreAudited() {
        run("join Sam op", "join Bob");
        run("as Sam /prisma watch Bob aimbot", "/prisma record Bob off", "as Sam /vanish");
        // The log is written in the background; stopping the server writes what is left.
        server.stop();
        String log = file("staff-actions.log");
        assertTrue(log.contains("\tSam\twatch\tBob\taimbot\t" + uuid("Sam")), log);
        // The console stopped a recording whose name starts with watched_, the one the earlier
        // watch command left running.
        assertTrue(log.contains("\tCONSOLE\trecord.stop\tBob\twatched_"), log);
        assertTrue(log.contains("\tSam\tvanish\tSam\t"), log);
    }
}
