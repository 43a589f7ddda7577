/*
 * Tests the staff tools one at a time through their commands and click actions: the suspicion
 * list, vanish, freeze, the banwave queue and bot tests. Config changes use exact text replacement
 * in config.yml followed by a reload, so each replaced string has to match the shipped file.
 * Players persist across the steps of a test, so later steps rely on the state earlier ones leave
 * behind, such as a teleport position or the queued names.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /sus, /pvanish, /pfreeze, /banwave and /bot. */
class StaffCommandsTest extends StaffHarness {

    @Test
    void susListsInformsTeleportsAndClears() {
        run("join Alice op", "join Bob", "join Carl");
        // Lowers minScore from 4.0 and notifyScore from 25.0 to 0.5, so a single speed flag both
        // lists Bob and notifies the staff.
        config("minScore: 4.0", "minScore: 0.5", "notifyScore: 25.0", "notifyScore: 0.5");
        assertTrue(speed("Bob").contains("Alice: [Sus] Bob has risen to 1.0 (low) [TP] [INFO]"));
        expect("- ● Bob 1.0 (low) | speed x1", "/sus");
        expect("Alice: Checks (last 10 min): speed x1", "chatclick Alice [INFO]");
        // Teleporting through [TP] vanishes Alice, which is why Carl sees her leave.
        String out = expect("Alice: Teleported to Bob (vanish) - /sus back to return", "chatclick Alice [TP]");
        assertTrue(out.contains("Carl: Alice left the game"), out);
        expect("Alice: You are back where you were before the teleport.", "as Alice /sus back");
        // The stored position is used once; a second /sus back has nothing to return to.
        expect("Alice: No position to go back to.", "as Alice /sus back");
        expect("Carl is not on the list", "/sus info Carl");
        // The console cannot teleport, so /sus tp is refused.
        expect("In game only.", "/sus tp Bob");
        expect("Score of Bob cleared.", "/sus clear Bob");
        expect("Nobody above 0.5 points.", "/sus list");
    }

    @Test
    void vanishHidesFromPlayersButNotFromStaff() {
        run("join Alice op", "join Carl op", "join Bob");
        String out = run("as Alice /pvanish");
        assertTrue(out.contains("Bob: Alice left the game") && out.contains("Carl: [Vanish] Alice is now in vanish"), out);
        // Carl is staff, so he gets the vanish notice instead of a leave message.
        assertFalse(out.contains("Carl: Alice left the game"), out);
        expect("Vanished (1): Alice", "/vanish list");
        // With persistence on, Alice is still vanished after rejoining, and Bob sees no join.
        out = run("quit Alice", "join Alice op");
        assertFalse(out.contains("Bob: Alice"), out);
        expect("Alice is already vanished.", "/pvanish Alice on");
        // Turning vanish off shows Alice to Bob again as a join.
        out = expect("Alice is no longer vanished.", "/pvanish Alice off");
        assertTrue(out.contains("Bob: Alice joined the game"), out);
        expect("Usage: /vanish | /vanish list", "/pvanish");
        // Without persistence, quitting ends the vanish: back in game, the others see Alice again.
        config("persist: true", "persist: false");
        run("as Alice /pvanish");
        out = run("quit Alice", "join Alice op", "tick 2");
        // Bob's client now receives the player spawn for the rejoined Alice.
        assertTrue(out.contains("Bob: [packet] SPAWN_ENTITY") && out.contains("entityType=minecraft:player"), out);
    }

    @Test
    void freezeStopsMovesAndCommandsUntilReleased() {
        run("join Alice op", "join Bob");
        String out = expect("Bob: [title] FROZEN | Talk to the staff in chat", "as Alice /pfreeze Bob");
        assertTrue(out.contains("Alice: [Prisma] Bob frozen by Alice"), out);
        // The frozen player's move is answered by teleporting him back to his position at x=0.5,
        // z=0.5.
        expect("Bob: [packet] PLAYER_POSITION_AND_LOOK teleportId=3 x=0.5 y=64.0 z=0.5", "move Bob 3.5 64 3.5 ground");
        // While frozen, commands are blocked, even a report.
        expect("Bob: You are frozen: no commands, you can only chat.", "as Bob /segnala Alice");
        // Chat still works while frozen.
        expect("Alice: <Bob> help", "chat Bob help");
        expect("Alice: [Prisma] Bob logged out while frozen!", "quit Bob");
        // The freeze outlives a logout and rejoin.
        expect("Alice: [Prisma] Bob rejoined and is still frozen.", "join Bob");
        expect("Frozen: Bob", "/freeze");
        // /ss releases Bob.
        expect("Bob: You have been released: you can move again.", "/ss Bob");
        expect("Alice: You cannot freeze yourself.", "as Alice /pfreeze Alice");
    }

    @Test
    void banwaveQueuesAndBansAllAtOnce() {
        run("join Alice op", "join Bob", "join Carl");
        // The banwave is off in the shipped config, so nothing can be queued.
        expect("The banwave is off.", "/banwave add Bob killaura");
        // The old strings include the newline and the key that follows, so only enabled and
        // message in the banwave section are replaced; the message gains %count% and %players%.
        config("enabled: false\n  everyMinutes", "enabled: true\n  everyMinutes", "message: \"\"\n\ndiscord", "message: \"%count% banned: %players%\"\n\ndiscord");
        expect("Alice: [Prisma] Bob queued by Console (Kill aura (7 days))", "/banwave add Bob killaura");
        // Kick reasons are refused; only ban reasons can be queued.
        expect("Only ban-type reasons go into the banwave.", "/banwave add Carl kick");
        // A name already in the queue cannot be added twice, even with another reason.
        expect("Bob is already queued.", "/banwave add Bob reach");
        run("/banwave add Carl reach");
        String list = run("/banwave list");
        assertTrue(list.contains("Banwave - on - queued: 2 - wave in 1 hour") && list.contains("- Carl Reach (7 days) (Console"), list);
        expect("Carl removed from the queue.", "/banwave remove Carl");
        // After Carl was removed, running the wave bans only Bob, and the filled-in message
        // reaches the other players.
        String out = expect("Bob: Reason: Cheating (combat)", "/banwave run");
        assertTrue(out.contains("Banwave (launched by CONSOLE): banned 1") && out.contains("Carl: 1 banned: Bob"), out);
        expect("The queue is empty.", "/banwave run");
        run("/banwave add Carl reach");
        // The count is of entries removed: one, after Carl was queued again.
        expect("Queue cleared (1 removed).", "/banwave clear");
        // With no arguments, a player gets the banwave menu, a 45-slot inventory.
        expect("Alice: [inventory] ✦ PrismaAC ┃ Banwave (45)", "as Alice /banwave");
    }

    @Test
    void botTestsStartListAndStop() {
        run("join Alice op", "join Bob");
        expect("/bot check <player> - invisible bot", "/bot");
        expect("No bots around right now.", "/bot list");
        // The invisible bot reaches the target as a spawn packet, and the staff are told the test
        // started.
        String out = expect("Alice: [Prisma] Bot test on Bob: bot (invisible)", "/bot check Bob");
        assertTrue(out.contains("Bob: [packet] SPAWN_ENTITY") && out.contains("Test started"), out);
        expect("Bots on: Bob", "/bot list");
        expect("Test bot on Bob stopped.", "/bot stop Bob");
        expect("No bots around right now.", "/bot list");
    }
}
