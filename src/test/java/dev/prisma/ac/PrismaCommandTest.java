/*
 * Drives the /prisma subcommands from the console and from joined players, checking the reply
 * text, the permission gates and the side effects: saved files, config edits, filters, votes and
 * logs. The inherited run sends lines, expect, await and awaitFile assert text in the replies or
 * in files, and speed gives a test its speed alert. Many lines use alternate subcommand names,
 * such as filtri, falso, registro or bersaglio, to check that they reach the same handler as the
 * English ones.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /prisma and its subcommands, as the console and in-game staff type them. */
class PrismaCommandTest extends StaffHarness {

    @Test
    void helpNeedsAdminAndShowsTheStaffLineOnlyToAppointers() {
        // Carl gets prisma.admin only, and Bob gets no permission.
        run("join Bob", "join Carl", "perm Carl prisma.admin");
        // The console sees the full help, staff line included.
        String console = expect("/prisma staff add|remove|list", "/prisma");
        assertTrue(console.contains("/ban <player> - ban menu") && console.contains("/sc - staff chat | /freeze"), console);
        expect("Bob: You don't have permission.", "as Bob /prisma");
        String carl = expect("Carl: /prisma alerts - turn alerts on or off", "as Carl /prisma");
        // Carl is admin but cannot appoint staff, so the staff line must be missing.
        assertFalse(carl.contains("staff add"), carl);
        expect("Unknown subcommand.", "/prisma nonsense");
    }

    @Test
    void alertsToggleForTheViewerOnly() {
        run("join Alice op", "join Carl op", "join Bob");
        // Only Alice turns alerts off. Carl, also an op, must still get Bob's alert.
        expect("Alice: Alerts disabled.", "as Alice /prisma alerts");
        String out = speed("Bob");
        assertTrue(out.contains("Carl: [Prisma] Bob failed Movement speed"), out);
        assertFalse(out.contains("Alice: [Prisma] Bob failed"), out);
        expect("Alice: Alerts enabled.", "as Alice /prisma alerts");
        // The console has no alert toggle of its own.
        expect("In-game only.", "/prisma alerts");
    }

    @Test
    void alertsMuteAndFocusFilterOnePlayer() {
        // What the filters do to the alerts is StaffServicesTest's; here, the commands and their buttons.
        run("join Alice op", "join Bob", "join Carl");
        // The [Undo] button in this reply is the one clicked below.
        expect("Alice: [Prisma] Alerts of Bob muted for you for 5 min. [Undo]", "as Alice /prisma alerts mute Bob 5");
        expect("Following only Carl: alerts from other players are hidden. [Everyone]", "as Alice /prisma alerts focus Carl");
        String filters = run("as Alice /prisma alerts filters");
        assertTrue(filters.contains("Following: Carl") && filters.contains("- Bob (5 minutes)"), filters);
        expect("Alice: [Prisma] Alerts of Bob visible again.", "chatclick Alice [Undo]");
        expect("You receive alerts from everyone again.", "chatclick Alice [Everyone]");
        // After the undo and the [Everyone] click, both filters are empty, shown through the
        // filtri alias.
        filters = run("as Alice /prisma alerts filtri");
        assertTrue(filters.contains("Following: all") && filters.contains("Muted: none"), filters);
        // A non-numeric minutes value is rejected and echoed back.
        expect("Invalid minutes: soon", "as Alice /prisma alerts mute Bob soon");
    }

    @Test
    void debugStreamsOnePlayersBuffers() {
        run("join Alice op", "join Bob");
        expect("Alice: Debug on Bob enabled.", "as Alice /prisma debug Bob");
        // While debug is on, Bob's speed trip streams his buffer to Alice.
        assertTrue(speed("Bob").contains("Alice: [D] Bob | speed buffer:"));
        expect("Alice: Debug on Bob disabled.", "as Alice /prisma debug Bob");
        // An unknown target gets the not-found reply, not a toggle.
        expect("Player not found.", "as Alice /prisma debug Nobody");
    }

    @Test
    void infoShowsTheStatusCard() {
        run("join Bob");
        speed("Bob");
        String out = run("/prisma info Bob");
        // After one speed flag, the card shows a total VL of 1.0 and the speed buffer.
        assertTrue(out.contains("Player: Bob") && out.contains("Total VL: 1.0") && out.contains("- speed buffer"), out);
        expect("Player not found.", "/prisma info Nobody");
        // With no argument, the reply is the usage line rather than not-found.
        expect("Usage: /prisma info <player>", "/prisma info");
    }

    @Test
    void recordStartsOnceAndSavesTheTrace() {
        run("join Bob");
        String out = expect("Recording of Bob started: legit_", "/prisma record Bob legit");
        // The file name runs from "legit_" to the end of its line, and it must exist under records
        // once recording stops.
        String name = out.substring(out.indexOf("legit_")).lines().findFirst().orElseThrow();
        // A second start is refused while the first is still running.
        expect("Already recording.", "/prisma record Bob cheat");
        expect("Trace saved: " + name, "/prisma record Bob off");
        assertTrue(new File(dir.toFile(), "plugins/PrismaAC/records/" + name).isFile());
        // Stopping twice reports that nothing was running.
        expect("No recording was running.", "/prisma record Bob off");
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        run("join Alice op");
        Path config = dir.resolve("plugins/PrismaAC/config.yml");
        // Changes the staff chat prefix from "#" to "!", so after the reload "!hello" goes to
        // staff chat.
        Files.writeString(config, Files.readString(config).replace("prefix: \"#\"", "prefix: \"!\""));
        expect("Config, punishments and model reloaded.", "/prisma reload");
        expect("Alice: [Staff] Alice: hello", "chat Alice !hello", "tick 1");
    }

    @Test
    void testRunsActiveTestsOnOnlinePlayers() {
        // The first totem is swapped into the offhand, then a second one is given.
        run("join Alice op", "join Bob", "give Bob TOTEM_OF_UNDYING", "swap Bob", "give Bob TOTEM_OF_UNDYING");
        expect("Test started", "/prisma test Bob autototem");
        // The next tick moves the totem and tells Alice which slot it went to.
        expect("Alice: [Prisma] Autototem test on Bob: totem moved to slot", "tick 1");
        // Bob swaps the other totem into the offhand at once: faster than a human.
        expect("SUSPICIOUS Autototem test on Bob: totem put back in", "pong Bob", "swap Bob", "tick 1");
        // The knockback result arrives within 40 ticks.
        expect("Alice: [Prisma] SUSPICIOUS Knockback test on Bob", "/prisma test Bob knockback", "tick 40");
        // Bob's client has sent no tick end or transaction in this test.
        expect("lure test not possible now: Bob client without tick end or transactions", "/prisma test Bob lure");
        expect("unknown test: nonsense", "/prisma test Bob nonsense");
        expect("Player not found.", "/prisma test Nobody bot");
    }

    @Test
    void susNeedsItsOwnPermission() {
        // prisma.sus false takes the sub-permission away from Carl while admin stays.
        run("join Alice op", "join Carl", "perm Carl prisma.admin", "perm Carl prisma.sus false");
        expect("[Sus] Suspects: 0", "/prisma sus");
        // An in-game op gets an inventory menu, while the console gets text.
        expect("Alice: [inventory] ✦ PrismaAC ┃ Sus list (0)", "as Alice /prisma sus");
        expect("Carl: You don't have permission.", "as Carl /prisma sus");
    }

    @Test
    void logsPageTheFlagHistoryWithCheckButtons() {
        run("join Alice op", "join Bob");
        speed("Bob");
        // Alice's log lists the one speed flag with a per-check button.
        String out = await("speed vantaggio=", "as Alice /prisma logs Bob");
        assertTrue(out.contains("Flags of Bob (1, page 1/1)") && out.contains("Check: speed 1"), out);
        // Clicking the button filters the list to speed.
        await("Flags of Bob (1 for speed, page 1/1)", "chatclick Alice speed 1");
        await("No flags", "as Alice /prisma log Bob reach");
        // An unknown name gets the no-flags reply.
        await("Nobody has no recorded flags", "/prisma storico Nobody");
    }

    @Test
    void statsCountFlagsPerCheck() {
        run("join Bob");
        speed("Bob");
        // Counts the single speed flag of the single player.
        expect("speed 1 flags, 1/1 players (100%)", "/prisma stats 24h");
        // For an in-game op, the statistiche alias opens an inventory.
        expect("Alice: [inventory] ✦ PrismaAC ┃ Check statistics", "join Alice op", "as Alice /prisma statistiche");
    }

    @Test
    void votesGiveThePrecisionAndTuningAppliesAdvice() {
        // Votes need no online player. A false vote on speed gives 0% precision.
        expect("Alert from speed on Bob: false positive (precision of speed: 0%, 0 correct, 1 false)", "/prisma fp Bob speed");
        // A second vote within a minute is refused, even through the falso alias.
        expect("You already voted less than a minute ago.", "/prisma falso Bob speed");
        // The check name is matched regardless of case: "Reach" counts for reach.
        expect("Alert from reach on Bob: correct (precision of reach: 100%", "/prisma vero Bob Reach");
        String all = run("/prisma tuning");
        assertTrue(all.contains("Check precision") && all.contains("speed"), all);
        expect("Total: 0% (0 correct, 1 false)", "/prisma taratura speed");
        run("join Alice op");
        // Five false votes on reach, for players P1 to P5, make tuning advise a higher maxBuffer
        // with an [Apply] button.
        for (int i = 1; i <= 5; i++) run("as Alice /prisma fp P" + i + " reach");
        expect("too many false flags, raise maxBuffer from", "as Alice /prisma tuning");
        expect("Alice: [Prisma] checks.reach.maxBuffer:", "chatclick Alice [Apply]");
        // A direct apply changes speed's maxBuffer from 4 to 12, and awaitFile then finds the new
        // value in the config on disk.
        expect("checks.speed.maxBuffer: 4 -> 12", "/prisma tuning apply speed maxBuffer 12");
        awaitFile("config.yml", "maxBuffer: 12");
        // A check without a maxBuffer key is rejected.
        expect("The check nonsense has no maxBuffer in the config.", "/prisma tuning applica nonsense maxBuffer 12");
    }

    @Test
    void exemptPausesChecksForAWhile() {
        run("join Alice op", "join Bob");
        // 99999 s is capped, so the reply shows 3600 s.
        expect("Bob exempt from speed for 3600 s.", "/prisma exempt Bob speed 99999");
        assertFalse(speed("Bob").contains("failed Movement speed"));
        // The esenta alias lists the remaining time, already one second lower.
        expect("Bob: exempt from speed (3599 s)", "/prisma esenta Bob");
        // "off" clears every exemption, leaving none in the info card.
        expect("Exemptions of Bob removed.", "/prisma exempt Bob off");
        expect("no exemptions", "/prisma info Bob");
        expect("Player not found.", "/prisma exempt Nobody");
    }

    @Test
    void replaySavesAndListsEvidence() {
        run("join Bob");
        // Nothing is saved for an unknown name.
        expect("Nothing to save: Nobody", "/prisma replay Nobody");
        speed("Bob");
        String out = expect("Last seconds of Bob saved: replay/", "/prisma replay Bob");
        // The name starts 7 characters after "replay/" and runs to the end of its line.
        String name = out.substring(out.indexOf("replay/") + 7).lines().findFirst().orElseThrow();
        awaitFile("replay/" + name, "Bob");
        // The list shows the saved file with its size.
        expect("- " + name + " 1 KB", "/prisma replay list Bob");
        run("join Alice op");
        // The log page offers a button for the saved evidence, with its count.
        await("[Saved evidence: 1]", "as Alice /prisma logs Bob");
        expect("Alice: - " + name, "chatclick Alice [Saved evidence");
        // A player without replays gets its own reply through the lista alias.
        expect("No replay saved for Carl.", "/prisma replay lista Carl");
    }

    @Test
    void modcheckEspAndPhysicsDiagnoseOnlinePlayers() {
        run("join Bob");
        expect("Client check of Bob queued again", "/prisma modcheck Bob");
        expect("anti-ESP on, always visible within", "/prisma esp Bob");
        expect("Exact engine of Bob", "/prisma fisica Bob");
        // Each diagnostic subcommand gives not-found for an unknown name.
        for (String sub : new String[]{"modcheck", "esp", "physics"}) expect("Player not found.", "/prisma " + sub + " Nobody");
    }

    @Test
    void watchlistAddsNoticesAndRemoves() {
        run("join Alice op", "join Bob");
        // Watching Bob records the reason and who added him, here CONSOLE.
        expect("[S] Bob is now watched (hacks)", "/prisma watch Bob hacks");
        String list = run("/prisma watchlist");
        assertTrue(list.contains("Watched (1)") && list.contains("Bob - hacks (CONSOLE"), list);
        // Staff are told when a watched player rejoins.
        await("Alice: [Prisma] [S] Bob joined: they are on the watchlist", "quit Bob", "join Bob");
        expect("Bob is no longer watched.", "/prisma unwatch Bob");
        // Unwatching twice reports that Bob was not watched.
        expect("Bob was not watched.", "/prisma unwatch Bob");
        expect("None. Add one with /prisma watch", "/prisma watchlist");
    }

    @Test
    void altsListAccountsFromTheSameAddressAndForget() {
        // Bob and Carl share one address, while Dan joins from the default one.
        run("join Bob from 203.0.113.7", "join Carl from 203.0.113.7", "join Dan");
        expect("● Carl seen", "/prisma alts Bob");
        // Banning Carl marks him as banned in Bob's alts and in the info count.
        run("/pban Carl cheating");
        expect("● Carl (banned) seen", "/prisma alts Bob");
        expect("Accounts from the same address: 1 (1 banned)", "/prisma info Bob");
        // Local addresses are shared by strangers: never fingerprinted.
        expect("Dan has never been seen", "/prisma alts Dan");
        // Forgetting Carl removes his fingerprint, so Bob has no accounts left at that address.
        expect("Deleted the entries of Carl (1 fingerprints).", "/prisma alts forget Carl");
        expect("same address as Bob: 0", "/prisma alts Bob");
        expect("Nobody has never been seen.", "/prisma alts forget Nobody");
    }

    @Test
    void channelsShowStatisticsAndReset() {
        run("join Bob");
        pause(2100); // brand and channels are judged 2 s after joining
        // After ten more ticks, the statistics count the one join.
        expect("Joins: 1", "tick 10", "/prisma channels");
        expect("Brand and channels of Bob", "/prisma canali Bob");
        // The azzera alias resets the counts, so joins drop back to 0.
        expect("Brand and channel statistics reset", "/prisma channels azzera");
        expect("Joins: 0", "/prisma channels");
    }

    @Test
    void staffAppointmentsGrantAndRevokeAdmin() {
        run("join Bob", "join Carl", "perm Carl prisma.admin");
        // Appointing Bob gives him admin access, so he can toggle his alerts.
        expect("Bob: You are now PrismaAC staff.", "/prisma staff add Bob");
        expect("Bob: Alerts disabled.", "as Bob /prisma alerts");
        expect("- Bob by CONSOLE", "/prisma staff list");
        // Carl's admin permission does not let him appoint staff.
        expect("Carl: Only an operator or the console can appoint staff.", "as Carl /prisma staff add Dan");
        expect("Bob is no longer staff.", "/prisma staff remove Bob");
        // After removal, Bob loses the permission again.
        expect("Bob: You don't have permission.", "as Bob /prisma alerts");
    }

    @Test
    void auditListsWhoDidWhatFiltered() {
        run("join Alice op", "join Bob", "/prisma watch Bob");
        // Ten exemptions plus the watch make 11 entries, more than the first page holds, so a next
        // button appears.
        for (int i = 1; i <= 10; i++) run("/prisma exempt Bob speed " + i);
        String out = await("[Next »]", "as Alice /prisma audit");
        assertTrue(out.contains("Staff log (11, page 1/2)") && out.contains("CONSOLE exempted Bob speed 10 s"), out);
        await("CONSOLE watches Bob", "chatclick Alice [Next »]");
        // Filtered by watch through the registro alias, no exemption entries show.
        out = await("Staff log", "/prisma registro watch");
        assertFalse(out.contains("exempted"), out);
        // A player with no actions gets its own reply.
        await("No action for Carl.", "/prisma audit Carl");
    }

    @Test
    void targetSpawnsAStrafingZombie() {
        run("join Alice op");
        // The reply confirms the target's mode and duration, and the client is sent a spawn
        // packet.
        String out = expect("Alice: Target ready: slow, 3 s.", "as Alice /prisma target slow 3");
        assertTrue(out.contains("Alice: [packet] SPAWN_ENTITY"), out);
        // The bersaglio alias removes the target.
        expect("Alice: Target removed.", "as Alice /prisma bersaglio stop");
        // The console cannot spawn a target.
        expect("In-game only.", "/prisma target");
    }
}
