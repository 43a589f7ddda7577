/*
 * Drives a simulated server through text commands and checks the lines it prints for three kinds
 * of client-side evidence. A sign probe reveals a mod by whether the client translates its key.
 * Brand and registered channels are judged and logged. The plugin-message limiter first blocks a
 * flood and then kicks. Sam joins as an operator in each test so the alerts addressed to him
 * appear in the output, and later answers are built from packet text parsed out of that output.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the server learns from the client itself: the sign probe, brand and channels, and its packet rate. */
class ClientServicesTest extends ServiceHarness {

    @Test
    void modCheckProbesWithASignAndReadsTheAnswer() {
        run("join Sam op", "join Bob", "join Carl", "confirm Bob", "confirm Carl");
        // The output of these ticks is kept because both players' sign packets are parsed from it
        // below. The first assertion shows the probe sign sits at 0 319 0, the position the
        // answers must name.
        String probe = run("/prisma modcheck Bob", "/prisma modcheck Carl", "tick 45");
        assertTrue(probe.contains("Bob: [packet] OPEN_SIGN_EDITOR position=(0, 319, 0)"), probe);
        // A client with the mod translates its key; the control line (the jump key) is translated too.
        String[] s = sign(probe, "Bob");
        // Four sign lines joined by '|', each ending in the session nonce. The first line holds
        // the translated name "Open GUI" where the fallback token stood, which is what the alert
        // quotes as the found client.
        String out = run("sign Bob 0 319 0 Open GUI" + s[0] + "|" + s[1] + "|key.meteor-client.open-gui" + s[0] + "|Jump" + s[0], "tick 2");
        assertTrue(out.contains("Sam: [Prisma] Bob failed Client modcheck (client found: Meteor Client (\"Open GUI\"))"), out);
        // A vanilla client knows none of the keys.
        s = sign(probe, "Carl");
        // Carl echoes the fallback token and nonce on the first line, so the key was not
        // translated and only the clean verdict may appear.
        out = run("sign Carl 0 319 0 " + s[1] + "|" + s[1] + "|key.meteor-client.open-gui" + s[0] + "|Jump" + s[0], "tick 2", "/prisma info Carl");
        assertTrue(out.contains("Client check: clean (no mod gave itself away)") && !out.contains("Carl failed"), out);
    }

    /** From the sign the player was sent: {the session's nonce ending each line, the fallback token + nonce}. */
    private String[] sign(String probe, String name) {
        // Takes the first block-entity packet sent to this player. If the probe printed none,
        // get(0) throws before the regex runs.
        String nbt = lines(probe, name + ": [packet] BLOCK_ENTITY_DATA").get(0);
        Matcher nonce = Pattern.compile("extra:\\[\\{text:\"([^\"]+)\"").matcher(nbt);
        Matcher token = Pattern.compile("fallback:\"(prisma-[^\"]+)\"").matcher(nbt);
        assertTrue(nonce.find() && token.find(), nbt);
        // The second entry is what a client that does not translate the key would echo: the
        // fallback text followed by the same nonce.
        return new String[] {nonce.group(1), token.group(1) + nonce.group(1)};
    }

    @Test
    void brandAndChannelsAreJudged() {
        run("join Sam op");
        // With the decide time at 0.5 s, the pause below of 550 ms puts the verdict on the next
        // ticks.
        config("client-brand.mode", "alert", "client-brand.decideSeconds", 0.5);
        run("join Bob", "join Carl");
        run("payload Bob minecraft:brand vanilla", "payload Bob minecraft:register meteor-client:main", "payload Carl minecraft:brand vanilla");
        pause(550);
        String out = run("tick 40");
        assertTrue(out.contains("Sam: [Prisma] Bob joined with vanilla") && out.contains("Sam: [Prisma] Carl joined with vanilla"), out);
        assertTrue(out.contains("Sam: [Prisma] Bob - Brand vanillaWithChannels"), out);
        // Carl sent only a brand and no channel registration, so only Bob's brand is judged.
        assertFalse(out.contains("Carl - Brand"), out);
        // A strong finding puts the player on the watchlist; channels.log keeps the sequence.
        expect("Bob - brand and channels: vanillaWithChannels (PrismaAC", "/prisma watchlist");
        awaitFile("channels.log", "play minecraft:register meteor-client:main");
    }

    @Test
    void packetLimiterBlocksThenKicksAFlood() {
        run("join Sam op", "join Bob", "tick 1");
        // 120 messages land before one tick, and the 101st is the first over the limit of 100. The
        // check blocks but does not kick.
        String out = flood(120);
        assertTrue(out.contains("Sam: [Prisma] Bob failed Packet packetlimit (blocked: too many packets 'plugin messages': 101 in one second (limit 100))"), out);
        assertFalse(out.contains("[kick]"), out);
        // Four times the limit within the second: kicked.
        out = flood(300);
        assertTrue(out.contains("Bob: [kick] Too many packets (anti-crash protection)"), out);
        // With kicking off, a flood over the average budget is still blocked by the per-type limit.
        config("checks.packetlimit.kick", 0, "checks.packetlimit.maxPerSecond", 100, "checks.packetlimit.averageSeconds", 1);
        run("join Bob", "tick 1");
        // Past the once-a-second settings refresh, and all 120 inside one wall-clock second.
        pause(1000);
        // Sleeps to the next wall-clock second boundary. For example, at 12.300 s it sleeps 700
        // ms, so the whole flood falls inside one second.
        pause(1000 - System.currentTimeMillis() % 1000);
        out = flood(120);
        // Both reasons appear in one alert: the 1-second average budget and the per-type limit,
        // each at 101 against 100.
        assertTrue(out.contains("Bob failed Packet packetlimit (blocked: 101 packets in 1 s (limit 100); too many packets 'plugin messages': 101"), out);
    }

    /** The client sends n plugin messages at once. */
    private String flood(int n) {
        // n copies of the message plus a final tick line, so every message is in before the server
        // ticks.
        String[] lines = new String[n + 1];
        java.util.Arrays.fill(lines, "payload Bob minecraft:register a:b");
        lines[n] = "tick 1";
        return run(lines);
    }
}
