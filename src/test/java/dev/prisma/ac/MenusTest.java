/*
 * Exercises the settings, punish, banwave, tests, stats and sus menus by opening them with
 * commands, clicking slots with different click types and typing chat answers to prompts. Each
 * click goes through the local click helper, which ticks once so the click's action runs. Results
 * are read from the console output, from config-changes.log through changes, and from the plugin's
 * yml files. Every test starts on a fresh server, so the old values in lines such as 3 -> 4 are
 * the defaults being edited.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings menus: open with the command, click the buttons, see the menu or the config change. */
class MenusTest extends StaffHarness {

    /** Clicks the slots of the open menu, one tick each (the actions run on the next tick); returns the output. */
    private String click(String who, String... slots) {
        StringBuilder out = new StringBuilder();
        // Runs a click and a tick for each slot in order and appends each round's output, since
        // run clears the captured output on every call.
        for (String s : slots) out.append(run("click " + who + " " + s, "tick 1")).append('\n');
        return out.toString();
    }

    /** The config-changes.log once it holds every line. */
    private String changes(String... lines) {
        String log = "";
        // Waits for each expected line in turn, and each wait fails the test after 3 s. The value
        // returned is the file as read when the last line was found.
        for (String line : lines) log = awaitFile("config-changes.log", line);
        return log;
    }

    @Test
    void mainMenuEditsTheGlobalSettings() {
        run("join Alice op", "join Bob");
        // The console has no inventory to show a menu in, so the settings command answers with a
        // refusal there.
        expect("In-game only.", "/prisma settings");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Settings (54)", "as Alice /prisma gui");
        // 12 LEFT raises sensitivity from 3 to 4, 32 turns silent mode on, 39 LEFT raises the
        // reset minutes from 8 to 9, and 39 SHIFT_LEFT switches violation-reset off. The shift
        // click on 49 then undoes that last change, which the [undo] line records as false ->
        // true.
        click("Alice", "12 LEFT", "32", "39 LEFT", "39 SHIFT_LEFT");
        expect("Alice: [Prisma] Undone: 1 key restored to the previous state.", "click Alice 49 SHIFT_LEFT", "tick 1");
        changes("Alice sensitivity: 3 -> 4", "Alice silent: false -> true", "Alice violation-reset.minutes: 8 -> 9",
                "Alice [undo] violation-reset.enabled: false -> true");
        // Silent mode: the flag still alerts, but nobody is set back.
        String out = speed("Bob");
        // Silent mode shows up as the speed alert with no PLAYER_POSITION packet sent back to Bob.
        assertTrue(out.contains("Bob failed Movement speed") && !out.contains("Bob: [packet] PLAYER_POSITION"), out);
        // Slot 34 toggles Alice's vanish, 51 reloads, 45 reopens the menu under the plain dash
        // title, and 46 changes the language checked below.
        expect("Alice: [Vanish] Alice is now in vanish", "click Alice 34", "tick 1");
        expect("Alice: [Prisma] Reloaded.", "click Alice 51", "tick 1");
        expect("Alice: [inventory] PrismaAC - Settings (54)", "click Alice 45", "tick 1");
        click("Alice", "46");
        pause(1100); // the language is read again at most once a second
        // After the language change and the wait, the title no longer reads Settings.
        expect("Alice: [inventory] PrismaAC - Impostazioni", "as Alice /prisma menu");
    }

    @Test
    void checkListFiltersPagesAndOpensACheck() {
        // In the check list, 0 RIGHT turns off the first listed check, factor, and after 52 slot 0
        // opens stillsnap. 45 goes back, and 48 shows the Movement list, where speed sits at slot
        // 24.
        run("join Alice op", "as Alice /prisma settings", "click Alice 10", "tick 1");
        click("Alice", "0 RIGHT", "52");
        changes("Alice checks.factor.enabled: true -> false");
        expect("┃ Check stillsnap", "click Alice 0", "tick 1");
        run("click Alice 45", "tick 1");
        String out = click("Alice", "48");
        assertTrue(out.contains("┃ Checks - Movement (54)") && out.contains("24: ▸ speed"), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Check speed (54)", "click Alice 24", "tick 1");
        // The seven clicks in the speed menu give the seven changes below, in order; 27 LEFT moves
        // maxAdvantage by 0.05, from 0.8 to 0.85.
        click("Alice", "10", "11", "12 LEFT", "13", "14 LEFT", "15 LEFT", "27 LEFT");
        changes("checks.speed.enabled: true -> false", "checks.speed.alerts: (vuoto) -> 0", "checks.speed.sensitivity: (vuoto) -> 4",
                "checks.speed.punishable: (vuoto) -> 1", "checks.speed.hitCancelMs: (vuoto) -> 500", "checks.speed.vlWeight: (vuoto) -> 1.5",
                "checks.speed.maxAdvantage: 0.8 -> 0.85");
        // SHIFT_LEFT on 37 prompts for maxBuffer. The chat answer 6 sets it, and DROP on 37 puts 4
        // back, so two separate lines are logged.
        expect("Alice: New value for maxBuffer (now 4)", "click Alice 37 SHIFT_LEFT", "tick 1");
        run("chat Alice 6", "tick 1");
        click("Alice", "37 DROP");
        changes("checks.speed.maxBuffer: 4 -> 6", "checks.speed.maxBuffer: 6 -> 4");
        // A shift click on 16 resets the check, turning it back on and clearing hitCancelMs.
        expect("Alice: [Prisma] speed reset to the default values.", "click Alice 16 SHIFT_LEFT", "tick 1");
        changes("checks.speed.enabled: false -> true", "checks.speed.hitCancelMs: 500 -> (vuoto)");
    }

    @Test
    void manualCheckSuggestsThePunishmentToStaff() {
        run("join Alice op", "join Bob", "as Alice /prisma settings", "click Alice 10", "tick 1", "click Alice 48", "tick 1",
                "click Alice 24", "tick 1");
        // These clicks set the punish threshold and open the reason choice; slot 1 then picks
        // reach and returns to the speed menu.
        click("Alice", "13", "19 LEFT", "20");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Check speed", "click Alice 1", "tick 1");
        changes("checks.speed.punishAfter: (vuoto) -> 1", "checks.speed.punishReason: (vuoto) -> reach");
        run("close Alice");
        String out = speed("Bob");
        // One speed flag meets punishAfter 1, so Alice gets the suggestion with an APPLY link
        // carrying the chosen reason. Clicking the link opens a confirm menu, and slot 11 applies
        // the punishment.
        assertTrue(out.contains("Alice: [Prisma] Bob reached 1 flags on speed [PUNISH] [APPLY: Reach]"), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Confirm?", "chatclick Alice [APPLY: Reach]");
        expect("Bob: Reason: Cheating (reach)", "click Alice 11", "tick 1");
    }

    @Test
    void punishSettingsSwitchesAppealAndLadder() {
        run("join Alice op", "join Bob", "join Carl", "as Alice /prisma settings", "click Alice 14", "tick 1");
        // Clicks 10 to 13 match the four changes below, 13 LEFT adding 5 to the cooldown (30 to
        // 35). The fifth click shows up only as public-broadcast in punishments.yml and as Bob
        // seeing Carl's punishment.
        click("Alice", "10", "11", "12", "13 LEFT", "14");
        changes("punish.enabled: false -> true", "punish.suggest: true -> false", "punish.dryRun: true -> false",
                "punish.cooldownSeconds: 30 -> 35");
        assertTrue(file("punishments.yml").contains("public-broadcast: true"));
        expect("Alice: Appeal line", "click Alice 16", "tick 1");
        run("chat Alice Appeal at example.org", "tick 1");
        // One console ban of Carl shows both settings: the appeal text typed after slot 16 reaches
        // Carl, and the broadcast reaches Bob.
        String out = run("/pban Carl 1h");
        assertTrue(out.contains("Carl: Appeal at example.org") && out.contains("Bob: [Prisma] Carl was punished: Cheating (1 hour)"), out);
        expect("Alice: [inventory] ✦ PrismaAC ┃ Step warning", "as Alice /prisma settings", "click Alice 14", "tick 1", "click Alice 19", "tick 1");
        // In the warning step, 10 LEFT raises its vl from 20 to 25 and 16 SHIFT_LEFT clears it.
        click("Alice", "10 LEFT", "16 SHIFT_LEFT");
        changes("punish.ladder.warning.vl: 20 -> 25", "punish.ladder.warning.vl: 25 -> (vuoto)");
        // Slot 26 prompts for a new step's name; answering severe opens that step.
        run("as Alice /prisma settings", "click Alice 14", "tick 1", "click Alice 26", "tick 1");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Step severe", "chat Alice severe", "tick 1");
    }

    @Test
    void reasonsAreCreatedEditedAndDeleted() {
        // Slot 49 of the reasons menu prompts for a name, and the answer Griefing becomes the
        // lower-case id shown in the title.
        run("join Alice op", "as Alice /prisma settings", "click Alice 16", "tick 1", "click Alice 49", "tick 1");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Reason griefing (36)", "chat Alice Griefing", "tick 1");
        click("Alice", "11", "13");
        // The chat answer becomes the description; slot 12 then prompts for durations, given as a
        // comma-separated list.
        run("chat Alice No griefing here", "tick 1", "click Alice 12", "tick 1");
        expect("Alice: Durations: 1d, 2d", "chat Alice 1d, 2d", "tick 1");
        run("give Alice DIAMOND");
        // Slot 14 takes the icon from the item just given, hence icon: DIAMOND in the file.
        click("Alice", "14");
        String yml = file("punishments.yml");
        assertTrue(yml.contains("griefing:") && yml.contains("No griefing here") && yml.contains("type: KICK") && yml.contains("icon: DIAMOND"), yml);
        // Deleting needs a shift click: a plain click on 16 only warns, and the shift click
        // removes the reason from the file.
        expect("Alice: For safety, shift+click is required.", "click Alice 16", "tick 1");
        click("Alice", "16 SHIFT_LEFT");
        assertFalse(file("punishments.yml").contains("griefing:"));
    }

    @Test
    void punishMenuPunishesTestsAndFreezes() {
        // /pban with only a name opens the choose menu, where slot 4 shows the target and his
        // online status.
        run("join Alice op", "join Bob", "join Carl", "join Dan");
        String out = run("as Alice /pban Bob");
        assertTrue(out.contains("┃ Ban Bob - choose (54)") && out.contains("4: ▸ Bob (────────────────── / Online"), out);
        // Slot 44 acts as a toggle: the first click acts on Bob, and the second reports him
        // released.
        click("Alice", "44");
        expect("Alice: [Prisma] Bob released by Alice", "click Alice 44", "tick 1");
        expect("Alice: [Prisma] SUSPICIOUS Knockback test on Bob", "click Alice 43", "tick 40");
        // Slot 39 prompts for a warning that Bob sees as a title; 38 prompts for a reason that Bob
        // then receives.
        expect("Alice: Warning text for Bob", "as Alice /pban Bob", "click Alice 39", "tick 1");
        out = run("chat Alice Play fair", "tick 1");
        assertTrue(out.contains("Bob: [title] WARNING | Play fair") && out.contains("Alice: [Prisma] Alice -> Bob: Warning Play fair"), out);
        run("as Alice /pban Bob", "click Alice 38", "tick 1");
        expect("Bob: Reason: Spam", "chat Alice Spam", "tick 1");
        // For Carl, slot 9 asks for confirmation, 11 applies the combat reason, and 40 then shows
        // his history with that ban.
        expect("┃ Confirm?", "as Alice /pban Carl", "click Alice 9", "tick 1");
        expect("Carl: Reason: Cheating (combat)", "click Alice 11", "tick 1");
        out = run("as Alice /pban Carl", "click Alice 40", "tick 1");
        assertTrue(out.contains("┃ History Carl") && out.contains("Ban") && out.contains("Cheating (combat)"), out);
        // 45 goes back and 41 leads to the unban, which 11 confirms.
        run("click Alice 45", "tick 1", "click Alice 41", "tick 1");
        expect("Alice: [Prisma] Carl unbanned by Alice", "click Alice 11", "tick 1");
        // Slot 37 leads to the duration menu and 10 picks one hour. The typed dot adds no detail,
        // so Dan's reason is just Cheating.
        expect("┃ Ban Dan - duration (36)", "as Alice /pban Dan", "click Alice 37", "tick 1");
        expect("Alice: Ban 1 hour: Dan", "click Alice 10", "tick 1");
        run("chat Alice .", "tick 1");
        expect("Dan: Reason: Cheating", "click Alice 11", "tick 1");
    }

    @Test
    void alertsMenuShapesTheAlerts() {
        run("join Alice op", "join Bob", "as Alice /prisma settings", "click Alice 23", "tick 1");
        // The first eight clicks give the first eight changes below, with 20 LEFT raising medium
        // to 6 and 21 RIGHT lowering high to 14. The last click, 13, prompts for the format typed
        // next.
        click("Alice", "11", "12", "14", "19", "20 LEFT", "21 RIGHT", "23", "24", "13");
        run("chat Alice &c%player% cheats %check%", "tick 1");
        changes("alerts-by-default: true -> false", "alert-click: /pban %player% -> /sus tp %player%", "punish.suggest: true -> false",
                "alert-severity.enabled: true -> false", "alert-severity.medium: 5 -> 6", "alert-severity.high: 15 -> 14",
                "client-brand.alertOnJoin: true -> false", "client-brand.onlyModded: false -> true", "-> &c%player% cheats %check%");
        // The new format fills in %player% and %check%, and the &c code does not appear in the
        // printed line.
        assertTrue(speed("Bob").contains("Alice: Bob cheats Movement speed [M][S][V][F]"));
        // The alert's click now runs /sus tp, so clicking it teleports Alice.
        expect("Alice: Teleported to Bob (vanish)", "chatclick Alice cheats");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Checks (54)", "as Alice /prisma settings", "click Alice 23", "tick 1", "click Alice 16", "tick 1");
        // After these clicks, a speed flag no longer sends Alice the alert.
        run("click Alice 45", "tick 1", "click Alice 23", "tick 1", "click Alice 10", "tick 1");
        assertFalse(speed("Bob").contains("Alice: Bob cheats"));
    }

    @Test
    void antiXrayMenuAndItsAdvancedSection() {
        run("join Alice op", "as Alice /prisma settings", "click Alice 28", "tick 1");
        // These clicks make six toggles and steps, such as the depth below 24 -> 32; 16 then
        // prompts for a world to add to the disabled list.
        click("Alice", "10", "11", "12", "13", "14", "15", "16");
        run("chat Alice world_nether", "tick 1");
        changes("antiEsp.blocks.enabled: true -> false", "antiEsp.blocks.fake.density: 0.06 -> 0.1", "antiEsp.blocks.depth.enabled: true -> false",
                "antiEsp.blocks.depth.below: 24 -> 32", "antiEsp.blocks.hideContainers: true -> false", "antiEsp.blocks.hideRare: true -> false",
                "antiEsp.blocks.disabledWorlds: [] -> [world_nether]");
        // RIGHT on 16 followed by the same world name removes it again.
        click("Alice", "16 RIGHT");
        run("chat Alice world_nether", "tick 1");
        changes("antiEsp.blocks.disabledWorlds: [world_nether] -> []");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Anti-xray (advanced) (45)", "click Alice 22", "tick 1");
        // The typed blocks are split at commas and stored in lower case, so beacon, Conduit
        // becomes the list items beacon and conduit.
        run("click Alice 19", "tick 1", "chat Alice beacon, Conduit", "tick 1");
        run("tick 20");
        String config = awaitFile("config.yml", "- conduit");
        assertTrue(config.contains("- beacon"), config);
    }

    @Test
    void sectionMenusEditBooleansNumbersStringsAndSubsections() {
        run("join Alice op", "join Bob", "as Alice /prisma settings", "click Alice 25", "tick 1", "click Alice 11", "tick 1");
        // The prompt from slot 11 takes ! as the staff chat prefix, so !hi goes to staff chat.
        run("chat Alice !", "tick 1");
        expect("Alice: [Staff] Alice: hi", "chat Alice !hi", "tick 1");
        // DROP on 11 restores the prefix # and slot 9 turns staff chat off, which /psc then
        // reports.
        click("Alice", "11 DROP", "9");
        changes("staff-chat.prefix: # -> !", "staff-chat.prefix: ! -> #", "staff-chat.enabled: true -> false");
        expect("Staff chat is off", "as Alice /psc hi");
        run("as Alice /prisma settings", "click Alice 30", "tick 1");
        // 10 LEFT adds 5 to maxDistance (64 to 69), and the shift click prompts for the 100 typed
        // next.
        click("Alice", "10 LEFT", "10 SHIFT_LEFT");
        run("chat Alice 100", "tick 1");
        changes("antiEsp.maxDistance: 64 -> 69", "antiEsp.maxDistance: 69 -> 100");
        expect("Alice: [inventory] ✦ PrismaAC ┃ Anti-ESP / entities", "click Alice 14", "tick 1");
        // In the freeze settings, a typed message and the switch on slot 10 make /pfreeze show the
        // text to Bob with no title.
        run("as Alice /prisma settings", "click Alice 41", "tick 1", "click Alice 9", "tick 1", "chat Alice Stay put!", "tick 1");
        click("Alice", "10");
        String out = run("as Alice /pfreeze Bob");
        assertTrue(out.contains("Bob: Stay put!") && !out.contains("[title]"), out);
    }

    @Test
    void discordMenuTakesOnlyHttpsWebhooksAndSendsATest() throws Exception {
        // A loopback socket on a free port, with a backlog of 1 and a 3 s accept timeout, serves
        // as the webhook endpoint.
        try (java.net.ServerSocket hook = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            hook.setSoTimeout(3000);
            run("join Alice op", "join Bob", "as Alice /prisma settings", "click Alice 37", "tick 1");
            // Before any setup, the send button on 16 refuses.
            expect("Alice: Discord is off or the webhook is missing.", "click Alice 16", "tick 1");
            click("Alice", "10");
            // A plain http URL is rejected; the https URL to the local port is accepted.
            expect("Alice: That does not look like a webhook URL.", "click Alice 11", "tick 1", "chat Alice http://example.org/api/webhooks/1/x", "tick 1");
            run("click Alice 11", "tick 1", "chat Alice https://127.0.0.1:" + hook.getLocalPort() + "/api/webhooks/1/x", "tick 1");
            // 15 LEFT adds 10 to the alert cooldown, from 30 to 40.
            click("Alice", "12", "13", "14", "15 LEFT");
            changes("discord.enabled: false -> true", "discord.alerts: true -> false", "discord.punishments: true -> false",
                    "discord.staffChat: false -> true", "discord.alertCooldownSeconds: 30 -> 40");
            expect("Alice: [Prisma] Message sent: check the channel.", "click Alice 16", "tick 1");
            // accept returns once the plugin has opened a connection, or throws after 3 s and
            // fails the test. Only the TCP connection is checked.
            hook.accept().close();
            // A webhook pasted in public chat is held back.
            expect("Bob: That link looks like a Discord webhook", "chat Bob see https://discord.com/api/webhooks/1/abc");
        }
    }

    @Test
    void banwaveMenuQueuesRunsAndClears() {
        run("join Alice op", "join Bob", "join Carl", "as Alice /prisma settings", "click Alice 43", "tick 1");
        // The run button is refused while the banwave is off.
        expect("Alice: Turn on the banwave first.", "click Alice 16", "tick 1");
        click("Alice", "10", "11");
        changes("banwave.enabled: false -> true", "banwave.everyMinutes: 60 -> 120");
        // Slot 16 prompts for a player, and slot 0 of the reason choice then queues Bob.
        run("click Alice 16", "tick 1", "chat Alice Bob", "tick 1");
        expect("Alice: [Prisma] Bob queued by Alice", "click Alice 0", "tick 1");
        run("as Alice /banwave", "click Alice 16", "tick 1", "chat Alice Carl", "tick 1", "click Alice 0", "tick 1");
        // Slot 19 opens Carl's choose menu, where 36 takes him off the queue; after a second 36,
        // slot 1 queues him again.
        expect("┃ Ban Carl - choose", "click Alice 19", "tick 1");
        expect("Carl removed from the banwave queue", "click Alice 36", "tick 1");
        run("click Alice 36", "tick 1");
        expect("Alice: [Prisma] Carl queued by Alice", "click Alice 1", "tick 1");
        run("as Alice /banwave", "click Alice 12 SHIFT_LEFT", "tick 1", "chat Alice %count% gone: %players%", "tick 1");
        changes("banwave.message:  -> %count% gone: %players%");
        // RIGHT on Carl's entry removes him, so the run through 14 and 11 bans only Bob and the
        // message reads 1 gone: Bob.
        expect("Carl removed from the queue", "click Alice 19 RIGHT", "tick 1");
        expect("┃ Confirm?", "click Alice 14", "tick 1");
        String out = expect("Bob: Reason: Cheating (combat)", "click Alice 11", "tick 1");
        assertTrue(out.contains("Carl: 1 gone: Bob"), out);
        // Re-adding Carl from the console leaves one entry, which the clear through 15 and 11
        // reports as 1 removed.
        run("/banwave add Carl reach", "as Alice /banwave", "click Alice 15", "tick 1");
        expect("Alice: [Prisma] Queue cleared (1 removed).", "click Alice 11", "tick 1");
    }

    @Test
    void testsMenuSwitchesTheAutomaticTests() {
        run("join Alice op", "as Alice /prisma settings", "click Alice 21", "tick 1");
        // 14 LEFT and 15 LEFT step the knockback strength from 0.4 to 0.45 and its cooldown from
        // 300 to 360.
        click("Alice", "10", "13", "14 LEFT", "15 LEFT", "19");
        changes("checks.autototem.challenge: 1 -> 0", "tests.knockback.auto: false -> true", "tests.knockback.strength: 0.4 -> 0.45",
                "tests.knockback.cooldownSeconds: 300 -> 360", "checks.aurabot.challenge: 1 -> 0");
        expect("┃ Check autototem", "click Alice 11", "tick 1");
        // 45 goes back, and 20 opens aurabot's check menu; 53 then closes the window, which
        // Alice's client sees as a CLOSE_WINDOW packet.
        expect("┃ Check aurabot", "click Alice 45", "tick 1", "click Alice 20", "tick 1");
        expect("Alice: [packet] CLOSE_WINDOW", "click Alice 53", "tick 1");
    }

    @Test
    void statsMenuChangesWindowAndOpensACheck() {
        run("join Alice op", "join Bob");
        speed("Bob");
        // One speed flag is enough for speed to appear in the one hour statistics. Clicking 47
        // moves to six hours, and the menu still shows that window after opening speed and going
        // back with 45.
        String out = run("as Alice /prisma settings", "click Alice 47", "tick 1");
        assertTrue(out.contains("┃ Check statistics (1 h)") && out.contains("speed"), out);
        click("Alice", "47");
        expect("┃ Check speed", "click Alice 0", "tick 1");
        expect("┃ Check statistics (6 h)", "click Alice 45", "tick 1");
    }

    @Test
    void susMenuTeleportsInformsAndOpensTheBanMenu() {
        run("join Alice op", "join Bob");
        // Lowering minScore from 4.0 to 0.5 lets Bob's single speed flag, score 1.0, reach the sus
        // list.
        config("minScore: 4.0", "minScore: 0.5");
        speed("Bob");
        String out = run("as Alice /prisma settings", "click Alice 19", "tick 1");
        assertTrue(out.contains("┃ Sus list (1)") && out.contains("0: Bob - 1.0 (low)"), out);
        // RIGHT on Bob's entry prints his recent checks, here the single speed flag.
        expect("Alice: Checks (last 10 min): speed x1", "click Alice 0 RIGHT", "tick 1");
        run("as Alice /sus");
        expect("Alice: Teleported to Bob (vanish)", "click Alice 0", "tick 1");
        expect("Alice: You are back where you were", "as Alice /sus", "click Alice 47", "tick 1");
        // SHIFT_LEFT on the entry turns on debug output for Bob, seen on the next speed flag; DROP
        // opens his ban menu.
        run("as Alice /sus", "click Alice 0 SHIFT_LEFT", "tick 1");
        assertTrue(speed("Bob").contains("Alice: [D] Bob | speed buffer"));
        expect("┃ Ban Bob - choose", "as Alice /sus", "click Alice 0 DROP", "tick 1");
        run("as Alice /sus", "click Alice 51", "tick 1");
        expect("Alice: Alerts enabled", "as Alice /prisma alerts");
        run("as Alice /sus");
        // Teleporting from the list put Alice in vanish, and slot 45 takes her out.
        expect("Alice: [Vanish] Alice is no longer in vanish", "click Alice 45", "tick 1");
    }

    @Test
    void chatInputCanBeCancelled() {
        run("join Alice op", "join Bob", "as Alice /pban Bob", "click Alice 39", "tick 1");
        // The word cancel answers the open warning prompt: nothing reaches Bob, and the choose
        // menu reopens.
        String out = run("chat Alice cancel", "tick 1");
        assertTrue(out.contains("Alice: Cancelled.") && out.contains("┃ Ban Bob - choose") && !out.contains("Bob: "), out);
        // With no prompt open, cancel is ordinary chat that Bob sees.
        expect("Bob: <Alice> cancel", "chat Alice cancel");
    }

    @Test
    void externalBanCommandsAndLadderModesNeedConsolePermission() {
        run("join Alice op", "join Bob", "join Carl", "perm Carl prisma.admin", "as Alice /prisma settings", "click Alice 14", "tick 1");
        // The prompt from 37 takes the ban command, which punishments.yml stores without its
        // leading slash.
        click("Alice", "15", "37");
        run("chat Alice /tempban %player% %reason%", "tick 1");
        String yml = file("punishments.yml");
        assertTrue(yml.contains("ban: tempban %player% %reason%"), yml);
        String out = run("/pban Bob");
        // The console runs the command with the default reason filled in. The command fails on
        // this server, and no kick follows.
        assertTrue(out.contains("The command '/tempban Bob Banned by an operator' failed") && !out.contains("Bob: [kick]"), out);
        run("as Carl /prisma settings", "click Carl 14", "tick 1");
        // Carl has prisma.admin but is not an op, and the menu refuses him the settings that run
        // console commands.
        expect("Carl: These commands are run by the console", "click Carl 37", "tick 1");
        run("click Carl 19", "tick 1", "click Carl 12", "tick 1");
        expect("Carl: This command is run by the console", "click Carl 14", "tick 1");
        click("Carl", "12");
        changes("punish.ladder.warning.command: (vuoto) -> kick %player% Suspicious behavior", "punish.ladder.warning.builtInBan: false -> true");
    }
}
