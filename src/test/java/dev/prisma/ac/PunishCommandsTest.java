/*
 * Exercises the staff punishment commands end to end on a running server: bans with and without a
 * reason, the confirmation menus players get, kicks, permission and immunity refusals, the staff
 * chat and player reports. Each test joins its players first, then drives commands as the console
 * or "as" a player. Ban state carries from one step to the next, so steps within a test depend on
 * their order. The punishments.yml reason list is edited in place and reloaded to change how a
 * reason acts.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /pban, /punban, /pkick, the staff chat and the reports. */
class PunishCommandsTest extends StaffHarness {

    @Test
    void consoleBanIsPermanentUntilUnbanned() {
        // Alice is an op, so she receives the staff broadcast of the ban; Carl is the target.
        run("join Alice op", "join Carl");
        // With no reason given, the console ban is permanent.
        String out = expect("Carl: Duration: permanent", "/pban Carl");
        assertTrue(out.contains("Alice: [Prisma] Console -> Carl: Ban Banned by an operator (permanent)") && out.contains("[Prisma] Done."), out);
        // Rejoining is refused while the ban stands.
        expect("Carl: [kick] You are banned from this server", "join Carl");
        expect("Alice: [Prisma] Carl unbanned by Console", "/punban Carl");
        expect("Carl joined the game", "join Carl");
        // The plain /unban finds nothing, which shows /punban left no ban behind.
        expect("Carl does not appear to be banned.", "/unban Carl");
        // /pban with no arguments lists the reasons that can be used.
        expect("Reasons: killaura, reach", "/pban");
        expect("Unknown player: Nobody has never joined the server.", "/ban Nobody");
    }

    @Test
    void reasonBansEscalateAndPlayersConfirm() throws IOException {
        run("join Alice op", "join Carl", "join Dan");
        // The first killaura ban lasts 7 days; the same reason again on the same player escalates
        // to 30 days.
        expect("Carl: Duration: 7 days", "/pban Carl killaura");
        expect("Console -> Carl: Ban Cheating (combat) (30 days)", "/pban Carl killaura");
        // The escalated step is also written to the history file.
        assertTrue(file("punishment-history.yml").contains("duration: 30 days"));
        // Run by a player rather than the console, the ban opens a confirmation inventory instead
        // of applying at once.
        expect("Confirm? (27) | 0:   | 1: ", "as Alice /pban Dan reach");
        // Clicking slot 11 confirms, and one tick later the 7-day ban lands on Dan.
        expect("Dan: Duration: 7 days", "click Alice 11", "tick 1");
        // A type written as its Italian label counts: a reason of type "espulsione" only kicks.
        Path reasons = dir.resolve("plugins/PrismaAC/punishments.yml");
        // replaceFirst changes only the first reason declared with type BAN, which the next lines
        // show is killaura.
        Files.writeString(reasons, Files.readString(reasons).replaceFirst("    type: BAN", "    type: espulsione"));
        // The reload is what makes the edited file take effect; Eve joins only after it.
        run("/prisma reload", "join Eve");
        expect("Console -> Eve: Kick Cheating (combat)", "/pban Eve killaura");
        // A kick leaves no ban, so Eve can come straight back.
        expect("Eve joined the game", "join Eve");
    }

    @Test
    void customBansNeedBanPermissionAndAMinute() {
        run("join Alice op", "join Bob", "perm Bob prisma.punish", "join Carl");
        // A 30s duration is under the 1-minute minimum, even for an op.
        expect("Duration too short: the minimum is 1m.", "as Alice /pban Carl 30s");
        // Bob has prisma.punish but not prisma.ban, so a custom duration is refused.
        expect("A custom ban needs prisma.ban", "as Bob /pban Carl 1h");
        // Free text that matches no reason is refused for Bob, with a suggested reason offered.
        expect("I don't understand 'some'. Write a suggested reason: killaura", "as Bob /pban Carl some text");
        // For an op, the same free text opens a menu that offers a permanent ban in slot 13.
        expect("13: ▸ Permanent ban for Carl", "as Alice /pban Carl some text");
        // Clicking slot 15 must not kick Carl.
        String out = run("click Alice 15", "tick 1");
        assertFalse(out.contains("Carl: [kick]"), out);
        // From the console, a duration followed by free text gives a custom ban with that text as
        // its reason.
        out = expect("Carl: Reason: griefing here", "/pban Carl 1h griefing here");
        assertTrue(out.contains("Carl: Duration: 1 hour"), out);
    }

    @Test
    void kickNeedsTheTargetOnline() {
        run("join Carl");
        // With no reason given, the kick uses the default reason.
        expect("Carl: Reason: Suspicious behavior", "/pkick Carl");
        // Carl was kicked on the line before, so he is offline and /kick refuses.
        expect("Carl is not online.", "/kick Carl being rude");
    }

    @Test
    void playersWithoutTheNodeAreRefusedAndImmunePlayersProtected() {
        // Dan holds prisma.immune, which every punishment below has to respect.
        run("join Alice op", "join Bob", "join Dan", "perm Dan prisma.immune");
        // The node in plugin.yml (command map) and the node checked in the command's code.
        expect("Bob: I'm sorry, but you do not have permission", "as Bob /pkick Dan");
        expect("Bob: You don't have prisma.freeze.", "as Bob /pfreeze Alice");
        // The custom-duration ban, the kick and the reason ban are all refused on an immune
        // player.
        for (String cmd : new String[]{"/pban Dan 1d", "/pkick Dan", "/pban Dan killaura"}) {
            expect("Dan is protected (prisma.immune): cannot be punished.", cmd);
        }
        // Even an op cannot freeze an immune player.
        expect("Alice: Dan is protected (prisma.immune).", "as Alice /pfreeze Dan");
    }

    @Test
    void staffChatByModeCommandAndPrefix() {
        run("join Alice op", "join Carl op", "join Bob");
        // /psc switches Alice's chat into staff mode.
        expect("Alice: [Prisma] Staff chat enabled", "as Alice /psc");
        String out = run("chat Alice hello staff", "tick 1");
        // In staff mode, plain chat reaches the other op but not Bob.
        assertTrue(out.contains("Carl: [Staff] Alice: hello staff") && !out.contains("Bob: "), out);
        // /staffchat toggles the same mode back off.
        expect("Staff chat disabled", "as Alice /staffchat");
        expect("Bob: <Alice> hello all", "chat Alice hello all");
        // A leading # sends a single message to staff chat without the #, even with the mode off.
        expect("Carl: [Staff] Carl: secret", "chat Carl #secret", "tick 1");
        // A bare # carries no message, so it goes to public chat as it is.
        expect("Bob: <Carl> #", "chat Carl #");
        expect("Carl: [Staff] Console: from console", "/pstaffchat from console");
        expect("Usage: /sc <message>", "/sc");
        // Bob is not staff, so his # message goes to public chat.
        expect("Carl: <Bob> #nope", "chat Bob #nope");
    }

    @Test
    void reportsReachTheStaffWithButtons() {
        run("join Alice op", "join Bob", "join Carl", "join Dan", "tick 1");
        // The report alert counts reports over 24 hours and distinct reporters, and carries
        // clickable buttons.
        String out = expect("Alice: [REPORT] Bob reports Carl: flying (1 in 24 h, from 1 person) [INFO] [LOG] [TP]", "as Bob /segnala Carl flying");
        // Reporting also starts a recording of the reported player.
        assertTrue(out.contains("Bob: [Prisma] Your report on Carl has been sent to the staff.") && out.contains("watched: recording started"), out);
        // Bob is held to a cooldown before he can report again.
        expect("Bob: Wait 59 s before another report.", "as Bob /segnala Dan x");
        expect("Carl: You cannot report yourself.", "as Carl /report Carl");
        expect("Carl: Nobody has never joined", "as Carl /report Nobody");
        // A second reporter raises both counts: 2 reports from 2 people.
        expect("(2 in 24 h, from 2 people)", "as Dan /report Carl speed");
        // Clicking [INFO] in chat shows the reported player's details.
        expect("Alice: Player: Carl", "chatclick Alice [INFO]");
        expect("Reports: 2 in the last 24 h, from Bob, Dan", "/prisma info Carl");
    }

    @Test
    void otherPluginsReportCommandsAreMirrored() {
        run("join Alice op", "join Bob", "join Carl");
        // A report through another plugin's command reaches the staff too, but the reporter gets
        // no confirmation from this plugin.
        String out = expect("Alice: [REPORT] Bob reports Carl: aimbot", "as Bob /reportplayer Carl aimbot");
        assertFalse(out.contains("Your report on Carl"), out);
    }
}
