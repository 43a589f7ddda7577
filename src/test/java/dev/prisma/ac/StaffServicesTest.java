/*
 * Tests the staff-facing services as staff meet them: grouped and filtered alerts, Discord webhook
 * posts, suspicion scores, vanish, the watchlist and the active tests against players. Flags come
 * from the Aim invalid check, and each further "look X n 95" with a tick adds another flag.
 * Timings matter: pauses wait out the alert grouping window, and the webhook test reads the
 * request bodies from a local HTTP server through a blocking queue with timeouts.
 */
package dev.prisma.ac;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alerts, the Discord webhook, suspicion, vanish, the watchlist and the active tests, as the staff meets them. */
class StaffServicesTest extends ServiceHarness {

    @Test
    void alertsGroupAndFollowEachViewersFilters() {
        run("join Sam op", "join Bob", "join Carl");
        // Repeat alerts for the same player and check are grouped within 0.2 s.
        config("alert-group-seconds", 0.2);
        // Three flags in a row, yet only the first is shown right away.
        String out = flag("Bob") + run("look Bob 5 95", "tick 1", "look Bob 10 95", "tick 1");
        assertEquals(1, lines(out, "Sam: [Prisma] Bob failed Aim invalid (pitch=95.0) [1.0] [M][S][V][F]").size(), out);
        // The repeats within the window come as one summary once it is over.
        pause(250);
        // The other two repeats join the first: x3 with VL 3.0.
        expect("Sam: [Prisma] Bob failed Aim invalid x3 (1s, last: pitch=95.0) [3.0]", "tick 10");
        // Muted for this viewer: Bob's alerts stop, Carl's still come.
        expect("Alerts of Bob muted for you for 10 min", "as Sam /prisma alerts mute Bob 10");
        // Bob flags while muted and Carl flags too; only Carl's alert may reach Sam.
        out = run("look Bob 20 95", "tick 1") + flag("Carl");
        assertFalse(out.contains("Sam: [Prisma] Bob failed"), out);
        assertTrue(out.contains("Sam: [Prisma] Carl failed Aim invalid"), out);
        // Following only Bob: Carl's alerts stop.
        run("as Sam /prisma alerts unmute Bob", "as Sam /prisma alerts focus Bob", "tick 10");
        // Waits out the grouping window again so that earlier alerts do not absorb the next ones.
        pause(250);
        out = run("look Carl 20 95", "tick 1", "look Bob 30 95", "tick 1", "tick 10");
        assertFalse(out.contains("Sam: [Prisma] Carl failed"), out);
        assertTrue(out.contains("Sam: [Prisma] Bob failed Aim invalid"), out);
    }

    @Test
    void discordWebhookPostsAlertsAndPunishments() throws Exception {
        // Each webhook request body is queued here and read later with a timeout.
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back for the webhook URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 sends a response with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            run("join Bob");
            config("discord.enabled", true, "discord.webhook", "http://127.0.0.1:" + http.getAddress().getPort() + "/hook");
            flag("Bob");
            // allowed_mentions with an empty parse list keeps the posted text from pinging anyone.
            assertEquals("{\"content\":\":warning: **Bob** failed **Aim invalid** (pitch=95.0) | VL 1 | ping 0ms\",\"allowed_mentions\":{\"parse\":[]}}",
                    posts.poll(3, TimeUnit.SECONDS));
            // Within the cooldown the same check is not posted again; a ban is.
            run("look Bob 5 95", "tick 1", "/ban Bob 1d Cheating", "tick 1");
            String ban = posts.poll(3, TimeUnit.SECONDS);
            assertTrue(ban != null && ban.startsWith("{\"content\":\":hammer: **Ban** for **Bob** by Console (1 day): Cheating"), ban);
            // No third post within 300 ms shows the second flag was never sent.
            assertNull(posts.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave the port
            // open.
            http.stop(0);
        }
    }

    @Test
    void suspicionRisesNotifiesAndLists() {
        run("join Sam op", "join Bob", "join Carl");
        // Each flag here adds 1.0: two flags give 2.0, under notifyScore 2.5; the third gives 3.0
        // and notifies.
        config("sus.notifyScore", 2.5, "sus.minScore", 1);
        String out = flag("Carl") + "\n" + run("look Carl 5 95", "tick 1");
        assertFalse(out.contains("[Sus]"), out);
        expect("Sam: [Sus] Carl has risen to 3.0", "look Carl 10 95", "tick 1");
        // A check with multiplier 0 adds nothing.
        config("sus.multipliers", Map.of("invalid", 0));
        out = flag("Bob") + "\n" + run("look Bob 5 95", "tick 1", "look Bob 10 95", "tick 1");
        assertFalse(out.contains("[Sus]"), out);
        out = run("/prisma sus");
        // Only Carl's earlier score is listed; Bob's three flags added nothing.
        assertTrue(out.contains("Carl") && !out.contains("Bob"), out);
    }

    @Test
    void vanishHidesAPlayerFromTheOthers() {
        run("join Sam op", "join Bob", "tick 2");
        String out = run("as Sam /vanish", "tick 2");
        // Bob's client is told to remove Sam from the player list and destroy his entity.
        assertTrue(out.contains("Bob: [packet] PLAYER_INFO_REMOVE"), out);
        assertTrue(out.contains("Bob: [packet] DESTROY_ENTITIES"), out);
        assertTrue(out.contains("Bob: Sam left the game"), out);
        // A vanished player is not flagged.
        assertFalse(flag("Sam").contains("Sam failed"));
        // The second /vanish brings Sam back, as a join and a player spawn.
        out = run("as Sam /vanish", "tick 2");
        assertTrue(out.contains("Bob: Sam joined the game"), out);
        assertTrue(out.contains("Bob: [packet] SPAWN_ENTITY") && out.contains("entityType=minecraft:player"), out);
    }

    @Test
    void watchlistMarksNotifiesAndRecords() {
        run("join Sam op", "join Bob");
        expect("[S] Bob is now watched (aimbot)", "/prisma watch Bob aimbot");
        // Alerts about a watched player carry the [S] mark.
        expect("Sam: [S] [Prisma] Bob failed Aim invalid", "confirm Bob", "look Bob 0 0", "look Bob 0 95", "tick 1");
        // Quitting saves the watched player's trace; rejoining tells the staff he is on the
        // watchlist.
        String out = run("quit Bob", "join Bob", "tick 1");
        assertTrue(out.contains("Sam: [Prisma] [S] Bob trace saved in records/watched_"), out);
        assertTrue(out.contains("Sam: [Prisma] [S] Bob joined: they are on the watchlist (aimbot)"), out);
        expect("Bob is no longer watched", "/prisma unwatch Bob");
        // After unwatching, a rejoin brings no watchlist notice.
        assertFalse(run("quit Bob", "join Bob", "tick 1").contains("on the watchlist"));
    }

    @Test
    void activeTestsRunOnTheirTargets() {
        run("join Sam op", "join Bob", "join Carl", "join Dan", "join Eve");
        // Every target is confirmed and loaded before the tests run on them.
        for (String p : List.of("Bob", "Carl", "Dan", "Eve")) run("confirm " + p, "loaded " + p);
        // Knockback: a push the client never follows.
        String out = run("/prisma test Bob knockback", "tick 30");
        assertTrue(out.contains("Bob: [packet] ENTITY_VELOCITY"), out);
        assertTrue(out.contains("Sam: [Prisma] SUSPICIOUS Knockback test on Bob: the push barely moved them"), out);
        // Bot: an invisible player over the target's head.
        out = run("/prisma test Carl bot", "tick 1");
        assertTrue(out.contains("Carl: [packet] SPAWN_ENTITY") && out.contains("entityType=minecraft:player"), out);
        assertTrue(out.contains("Sam: [Prisma] Bot test on Carl: bot (invisible)"), out);
        // A second test cannot start on a player while one is already running.
        expect("a test is already running on Carl", "/prisma test Carl lure");
        // Lure: needs a client answering the server's pings.
        expect("lure test not possible now: Dan client without tick end or transactions", "/prisma test Dan lure");
        // Once Dan has sent a tick end and a pong, the lure can start and spawns a zombie decoy.
        run("tick 20", "tickend Dan", "pong Dan", "tick 1");
        out = run("/prisma test Dan lure", "tick 1");
        assertTrue(out.contains("Dan: [packet] SPAWN_ENTITY") && out.contains("entityType=minecraft:zombie"), out);
        assertTrue(out.contains("Sam: [Prisma] Lure test on Dan: an invisible decoy"), out);
        // Autototem: the totem is taken from the offhand.
        expect("Autototem test on Eve not possible: has no totem in the offhand", "/prisma test Eve autototem", "tick 1");
        // give and swap put the totem in Eve's offhand, which the test then moves to a slot.
        expect("Sam: [Prisma] Autototem test on Eve: totem moved to slot", "give Eve TOTEM_OF_UNDYING", "swap Eve", "/prisma test Eve autototem", "tick 1");
    }
}
