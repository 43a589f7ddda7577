package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings menus: open with the command, click the buttons, see the menu or the config change. */
class MenusTest extends StaffHarness {

    /** Clicks the slots of the open menu, one tick each (the actions run on the next tick); returns the output. */
    private String click(String who, String... slots) {
        StringBuilder out = new StringBuilder();
        for (String s : slots) out.append(run("click " + who + " " + s, "tick 1")).append('\n');
        return out.toString();
    }

    /** The config-changes.log once it holds every line. */
    private String changes(String... lines) {
        String log = "";
        for (String line : lines) log = awaitFile("config-changes.log", line);
        return log;
    }

    @Test
    void mainMenuEditsTheGlobalSettings() {
        run("join Alice op", "join Bob");
        expect("In-game only.", "/prisma settings");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Settings (54)", "as Alice /prisma gui");
        click("Alice", "12 LEFT", "32", "39 LEFT", "39 SHIFT_LEFT");
        expect("Alice: [Prisma] Undone: 1 key restored to the previous state.", "click Alice 49 SHIFT_LEFT", "tick 1");
        changes("Alice sensitivity: 3 -> 4", "Alice silent: false -> true", "Alice violation-reset.minutes: 8 -> 9",
                "Alice [undo] violation-reset.enabled: false -> true");
        // Silent mode: the flag still alerts, but nobody is set back.
        String out = speed("Bob");
        assertTrue(out.contains("Bob failed Movement speed") && !out.contains("Bob: [packet] PLAYER_POSITION"), out);
        expect("Alice: [Vanish] Alice is now in vanish", "click Alice 34", "tick 1");
        expect("Alice: [Prisma] Reloaded.", "click Alice 51", "tick 1");
        expect("Alice: [inventory] PrismaAC - Settings (54)", "click Alice 45", "tick 1");
        click("Alice", "46");
        pause(1100); // the language is read again at most once a second
        expect("Alice: [inventory] PrismaAC - Impostazioni", "as Alice /prisma menu");
    }

    @Test
    void checkListFiltersPagesAndOpensACheck() {
        run("join Alice op", "as Alice /prisma settings", "click Alice 10", "tick 1");
        click("Alice", "0 RIGHT", "52");
        changes("Alice checks.factor.enabled: true -> false");
        String out = click("Alice", "48");
        assertTrue(out.contains("┃ Checks - Movement (54)") && out.contains("24: ▸ speed"), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Check speed (54)", "click Alice 24", "tick 1");
        click("Alice", "10", "11", "12 LEFT", "13", "14 LEFT", "15 LEFT", "27 LEFT");
        changes("checks.speed.enabled: true -> false", "checks.speed.alerts: (vuoto) -> 0", "checks.speed.sensitivity: (vuoto) -> 4",
                "checks.speed.punishable: (vuoto) -> 1", "checks.speed.hitCancelMs: (vuoto) -> 500", "checks.speed.vlWeight: (vuoto) -> 1.5",
                "checks.speed.maxAdvantage: 0.8 -> 0.85");
        expect("Alice: New value for maxBuffer (now 4)", "click Alice 37 SHIFT_LEFT", "tick 1");
        run("chat Alice 6", "tick 1");
        click("Alice", "37 DROP");
        changes("checks.speed.maxBuffer: 4 -> 6", "checks.speed.maxBuffer: 6 -> 4");
        expect("Alice: [Prisma] speed reset to the default values.", "click Alice 16 SHIFT_LEFT", "tick 1");
        changes("checks.speed.enabled: false -> true", "checks.speed.hitCancelMs: 500 -> (vuoto)");
    }

    @Test
    void manualCheckSuggestsThePunishmentToStaff() {
        run("join Alice op", "join Bob", "as Alice /prisma settings", "click Alice 10", "tick 1", "click Alice 48", "tick 1",
                "click Alice 24", "tick 1");
        click("Alice", "13", "19 LEFT", "20");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Check speed", "click Alice 1", "tick 1");
        changes("checks.speed.punishAfter: (vuoto) -> 1", "checks.speed.punishReason: (vuoto) -> reach");
        run("close Alice");
        String out = speed("Bob");
        assertTrue(out.contains("Alice: [Prisma] Bob reached 1 flags on speed [PUNISH] [APPLY: Reach]"), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Confirm?", "chatclick Alice [APPLY: Reach]");
        expect("Bob: Reason: Cheating (reach)", "click Alice 11", "tick 1");
    }
    @Test
    void punishSettingsSwitchesAppealAndLadder() {
        run("join Alice op", "join Bob", "join Carl", "as Alice /prisma settings", "click Alice 14", "tick 1");
        click("Alice", "10", "11", "12", "13 LEFT", "14");
        changes("punish.enabled: false -> true", "punish.suggest: true -> false", "punish.dryRun: true -> false",
                "punish.cooldownSeconds: 30 -> 35");
        assertTrue(file("punishments.yml").contains("public-broadcast: true"));
        expect("Alice: Appeal line", "click Alice 16", "tick 1");
        run("chat Alice Appeal at example.org", "tick 1");
        String out = run("/pban Carl 1h");
        assertTrue(out.contains("Carl: Appeal at example.org") && out.contains("Bob: "), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Step warning", "as Alice /prisma settings", "click Alice 14", "tick 1", "click Alice 19", "tick 1");
        click("Alice", "10 LEFT", "16 SHIFT_LEFT");
        changes("punish.ladder.warning.vl: 20 -> 25", "punish.ladder.warning.vl: 25 -> (vuoto)");
        run("as Alice /prisma settings", "click Alice 14", "tick 1", "click Alice 26", "tick 1");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Step severe", "chat Alice severe", "tick 1");
    }

    @Test
    void reasonsAreCreatedEditedAndDeleted() {
        run("join Alice op", "as Alice /prisma settings", "click Alice 16", "tick 1", "click Alice 49", "tick 1");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Reason griefing (36)", "chat Alice Griefing", "tick 1");
        click("Alice", "11", "13");
        run("chat Alice No griefing here", "tick 1", "click Alice 12", "tick 1");
        expect("Alice: Durations: 1d, 2d", "chat Alice 1d, 2d", "tick 1");
        String yml = file("punishments.yml");
        assertTrue(yml.contains("griefing:") && yml.contains("No griefing here") && yml.contains("type: KICK"), yml);
        expect("Alice: For safety, shift+click is required.", "click Alice 16", "tick 1");
        click("Alice", "16 SHIFT_LEFT");
        assertFalse(file("punishments.yml").contains("griefing:"));
    }
}
