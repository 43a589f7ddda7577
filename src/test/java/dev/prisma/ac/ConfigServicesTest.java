/*
 * Writes settings into config.yml and checks that reloaded values change how checks count and
 * alert. Zones can switch whole check groups off per world, and a zone rule that names other
 * checks leaves this check running.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings read from config.yml on a reload, and the zones that switch checks off by world. */
class ConfigServicesTest extends ServiceHarness {

    @Test
    void settingsReloadChangesTheChecks() {
        run("join Sam op", "join Bob");
        config("checks.invalid.enabled", false);
        String out = flag("Bob") + "\n" + run("/prisma info Bob");
        // A VL of 0.0 and no alert show the disabled check was neither counted nor reported.
        assertTrue(out.contains("Total VL: 0.0") && !out.contains("Bob failed"), out);
        // Back on, with its own weight and no alerts: counted, not shown.
        config("checks.invalid.enabled", true, "checks.invalid.vlWeight", 2.5, "checks.invalid.alerts", 0);
        // A pitch of 95 trips the invalid check. With weight 2.5 and alerts at 0, the total rises
        // by exactly 2.5 with nothing shown.
        out = run("look Bob 5 95", "tick 1", "/prisma info Bob");
        assertTrue(out.contains("Total VL: 2.5") && !out.contains("Bob failed"), out);
    }

    @Test
    void zonesTurnCheckGroupsOffInAWorld() {
        run("join Sam op", "join Bob");
        // A grace of 0 ms lets the zone rule apply at once.
        config("zones.worlds", Map.of("world", "aim"), "zones.leaveGraceMs", 0);
        assertFalse(run("tick 20").contains("failed") || flag("Bob").contains("Bob failed"));
        // A rule naming other checks leaves this one on.
        config("zones.worlds", Map.of("world", List.of("speed", "reach")));
        expect("Sam: [Prisma] Bob failed Aim invalid", "tick 10", "look Bob 5 95", "tick 1");
        // Zones switched off: no rule applies (the flag counts: alerts of the same check are grouped).
        config("zones.worlds", Map.of("world", "all"), "zones.enabled", false);
        // The flag from the earlier step and this one add up to 2.0.
        expect("Total VL: 2.0", "tick 10", "look Bob 10 95", "tick 1", "/prisma info Bob");
    }
}
