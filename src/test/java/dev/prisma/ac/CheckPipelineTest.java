package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What every check rests on: the buffer and flag path, exemptions, and the grouping of alerts. */
class CheckPipelineTest extends FightHarness {

    /** Bob's snap check line from /prisma info. */
    private String snapState() {
        return lines(run("/prisma info Bob"), "- snap buffer").get(0).replaceAll(".*- ", "");
    }

    @Test
    void snapBufferRisesDecaysAndFlagsOnlyPastItsLimitThenStartsOver() throws Exception {
        ready("Bob");
        run("look Bob 0 0");
        // Three yaw snaps followed by a still view: buffer 3 of 3, no flag yet.
        run("look Bob 40 0", "look Bob 40 0", "look Bob 80 0", "look Bob 80 0", "look Bob 120 0", "look Bob 120 0");
        assertEquals("snap buffer 3.0 flag 0", snapState());
        // Two snaps the view does not stop after take 0.5 each.
        run("look Bob 160 0", "look Bob 161 0", "look Bob 201 0", "look Bob 202 0");
        assertEquals("snap buffer 2.0 flag 0", snapState());
        String out = run("look Bob 242 0", "look Bob 242 0", "tick 2");
        assertFalse(out.contains("failed Aim snap"), out);
        alerts(seq("look Bob 282 0", "look Bob 282 0"), "Bob failed Aim snap (jump=40.0 then=0.0)");
        assertEquals("snap buffer 0.0 flag 1", snapState());
    }

    @Test
    void exemptionsAndBypassKeepFlagsAway() throws Exception {
        ready("Bob", "Carl");
        run("look Bob 0 0", "look Carl 0 0", "perm Carl prisma.bypass");
        String out = run("/prisma exempt Bob aim 30", "look Bob 0 95", "look Carl 0 95", "tick 2");
        assertFalse(out.contains("failed Aim invalid"), out);
        assertTrue(run("/prisma info Bob").contains("- invalid buffer 0.0 flag 0"));
        alerts(seq("/prisma exempt Bob off", "look Bob 0 96"), "Bob failed Aim invalid (pitch=96.0)");
    }

    @Test
    void repeatedFlagsInTheWindowBecomeOneSummaryLine() throws Exception {
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        Files.writeString(config, Files.readString(config).replace("alert-group-seconds: 5.0", "alert-group-seconds: 0.5"));
        run("/prisma reload");
        ready("Bob");
        String out = run("look Bob 0 0", "look Bob 0 95", "look Bob 0 96", "look Bob 0 97", "tick 2");
        assertEquals(1, lines(out, "Admin: [Prisma] Bob failed Aim invalid").size(), out);
        Thread.sleep(600);
        expect("Admin: [Prisma] Bob failed Aim invalid x3 (1s, last: pitch=97.0) [3.0]", "tick 10");
    }
}
