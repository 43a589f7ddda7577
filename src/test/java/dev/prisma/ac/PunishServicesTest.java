/*
 * Checks what happens after a check flags a player: hits are cancelled and positions set back, the
 * punishment ladder suggests or applies a step, and a single check can punish on its own after a
 * set number of flags. Config values are changed through the harness, which reloads the plugin
 * each time, so every later step in a test runs with the settings changed earlier. Flags come from
 * the Aim invalid check, which a pitch past 90 degrees triggers. Log lines in punishments.log are
 * read back to tell a dry run from an executed punishment.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a flag leads to: mitigation, the punishment ladder and the per-check punishment. */
class PunishServicesTest extends ServiceHarness {

    @Test
    void mitigationCancelsHitsAndSetsBack() {
        run("join Bob op", "join Alice", "tick 2");
        // A baseline first: before any flag, Bob's hit makes Alice see the hurt animation.
        expect("Alice: [packet] HURT_ANIMATION", "swing Bob", "attack Bob Alice");
        flag("Bob");
        assertFalse(run("swing Bob", "attack Bob Alice").contains("HURT_ANIMATION"), "a hit right after a flag lands");
        // A player running 3 blocks a tick is put back where he was.
        run("loaded Bob");
        StringBuilder out = new StringBuilder();
        // Up to five 3-block steps (z = 3.5, 6.5, ...), stopping as soon as a position packet
        // shows up in the output.
        for (int i = 1; i <= 5 && !out.toString().contains("POSITION"); i++) {
            pause(50);
            out.append(run("move Bob 0.5 64 " + (0.5 + i * 3) + " ground", "tickend Bob", "tick 1"));
        }
        // The setback sends Bob back to z=0.5, the position he held before running.
        assertTrue(out.toString().contains("Bob: [packet] PLAYER_POSITION_AND_LOOK") && out.toString().contains("z=0.5 "), out.toString());
        // A check set not to mitigate leaves the hits alone.
        config("checks.invalid.mitigate", 0);
        // Rejoining starts Bob with a clean state under the new setting.
        run("quit Bob", "join Bob op", "tick 2");
        flag("Bob");
        expect("Alice: [packet] HURT_ANIMATION", "swing Bob", "attack Bob Alice");
    }

    @Test
    void ladderSuggestsThenPunishes() {
        run("join Sam op", "join Bob");
        // With vlWeight 20, a single flag brings the VL straight to 20, which reaches the warning
        // step.
        config("checks.invalid.punishable", 1, "checks.invalid.vlWeight", 20);
        // Automatic punishments off: the step reached is suggested to the staff.
        String out = flag("Bob");
        assertTrue(out.contains("Sam: [Prisma] Bob reached warning (VL 20.0, invalid) [PUNISH] [APPLY: Warning]"), out);
        // On, in dry run: only logged.
        config("punish.enabled", true, "punish.cooldownSeconds", 0);
        run("join Carl", "tick 1");
        // Carl is flagged under dry run, so the step is only reported and written to the log.
        expect("[dry run] would have punished Carl (invalid, vl 20)", "confirm Carl", "look Carl 0 0", "look Carl 0 95", "tick 1");
        assertTrue(file("punishments.log").contains("| Carl | Aim invalid | vl=20.0 | threshold=20.0 | DRY RUN"), file("punishments.log"));
        // For real: the built-in ban of the step.
        config("punish.dryRun", false, "punish.ladder", Map.of("ban", Map.of("vl", 20, "builtInBan", true, "banMinutes", 60, "reason", "Cheating")));
        run("join Dan", "tick 1");
        expect("Dan: [kick] Cheating", "confirm Dan", "look Dan 0 0", "look Dan 0 95", "tick 1");
        // The ban persists, so Dan's rejoin is refused with the step's reason.
        expect("Dan: [kick] You are banned from this server Reason: Cheating", "join Dan");
    }

    @Test
    void perCheckPunishmentAfterItsFlags() {
        run("join Sam op", "join Bob");
        // punishAfter 2 counts flags on this check alone; autoPunish 0 only suggests, and the
        // reason applied is "kick".
        config("checks.invalid.punishAfter", 2, "checks.invalid.punishable", 1, "checks.invalid.autoPunish", 0,
                "checks.invalid.punishReason", "kick");
        // One flag stays under the count of 2, so nothing is suggested.
        assertFalse(flag("Bob").contains("reached"));
        expect("Sam: [Prisma] Bob reached 2 flags on invalid [PUNISH] [APPLY: Kick]", "look Bob 5 95", "tick 1");
        // Automatic, with the ladder on: the check's reason is applied after its second flag.
        config("checks.invalid.autoPunish", 1, "punish.enabled", true, "punish.dryRun", false);
        // After the reload, this flag does not kick yet; the next one does.
        run("look Bob 10 95", "tick 1");
        expect("Bob: [kick]", "look Bob 15 95", "tick 1");
        // The log records the count of flags and the reason rather than a VL.
        assertTrue(file("punishments.log").contains("| Bob | Aim invalid | 2 flags | reason=kick | EXECUTED"), file("punishments.log"));
    }
}
