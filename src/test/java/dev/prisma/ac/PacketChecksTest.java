/*
 * Checks the packet, BadPackets and client checks, with several players each sending one kind of
 * repeated, impossible or mistimed packet. Every case is asserted through the alert text returned
 * by alerts, and the same output serves the negative assertions. Several tests sleep in real time
 * because the checks judge the wall-clock timing of bursts, keep-alives, pongs and packet rates.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Packet, BadPackets and Client checks, each fed what its cheat sends, up to the alert an op reads. */
class PacketChecksTest extends CheckHarness {

    @Test
    void badPacketsCatchImpossiblePackets() throws InterruptedException {
        ready("Bob", "Cid", "Dan", "Eve", "Fay");
        // Bob repeats slot 3 while Cid switches from 3 to 4, so only Bob's pair is a duplicate.
        // Cid sends sprint on twice, Dan attacks himself, and Eve moves with NaN.
        List<String> lines = new ArrayList<>(List.of("held Bob 3", "held Bob 3", "held Cid 3", "held Cid 4",
                "sprint Cid on", "sprint Cid on", "attack Dan Dan", "move Eve NaN 64 0.5"));
        // Fay stops sending its tick end: the 40th move after the last one is flagged.
        lines.addAll(List.of(times(40, "look Fay {i} 0")));
        // The Fay alert is matched only up to "tick end", so the rest of that line may vary.
        String out = alerts(lines.toArray(new String[0]), "Bob failed BadPackets badpackets (slot: duplicate slot=3)",
                "Cid failed BadPackets badpackets (sprint: repeated sprint=true)",
                "Dan failed BadPackets badpackets (selfHit: attack on itself)",
                "Eve failed BadPackets badpackets (nan: non-numeric rotation or position)",
                "Fay failed BadPackets badpackets (tickEnd: 40 movements after the last tick end");
        // Two different slots are a normal change.
        assertFalse(out.contains("Cid failed BadPackets badpackets (slot"), out);
    }

    @Test
    void fastUseCatchesUsesAtAFixedShortInterval() throws InterruptedException {
        ready("Bob");
        // A use every second client tick, ten a second, for 52 uses in a row.
        alerts(times(52, "use Bob", "tickend Bob", "tickend Bob"), "Bob failed Packet fastuse (use every 2 tick for 16 times in a row");
    }

    @Test
    void blinkCatchesHitsInTheLastTickOfHeldBursts() throws InterruptedException {
        // Bob's client sends tick ends only in the bursts below.
        ready("Bob");
        // Ticks held back 270 ms, then let out together with the use in the last one, ten times.
        for (int i = 0; i < 11; i++) {
            // Each round waits 270 ms, then sends four tick ends with the use placed before the
            // last one.
            Thread.sleep(270);
            run("tickend Bob", "tickend Bob", "tickend Bob", "use Bob", "tickend Bob");
        }
        // One more tick end is enough, since the bursts already ran. The alert reports 5 bursts
        // out of 5.
        alerts(new String[]{"tickend Bob"}, "Bob failed Packet blink (A: in 5 bursts out of 5 the hit (or use) comes in the last tick");
    }

    @Test
    void packetLimitBlocksAClickFlood() throws InterruptedException {
        ready("Bob");
        // All 101 clicks inside one wall-clock second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // 101 is one past the limit named in the alert.
        alerts(times(101, "click Bob 10"), "Bob failed Packet packetlimit (blocked: too many packets 'inventory click': 101 in one second (limit 100))");
    }

    @Test
    void pingSpoofCatchesKeepAlivesHeldBehindTheirTransaction() throws InterruptedException {
        ready("Bob");
        for (int i = 0; i < 3; i++) {
            // The keep-alive goes out on tick 300; the transaction behind it is answered at once,
            // the keep-alive 120 ms later.
            run("tick 300");
            pongAll("Bob");
            // The 120 ms gap lies between the transaction reply and the keep-alive reply.
            Thread.sleep(120);
            run("keepalive Bob");
        }
        // No extra lines, because the three rounds already ran.
        alerts(new String[0], "Bob failed Packet pingspoof (keepalive held back: reply ");
    }

    @Test
    void resourcePackCatchesALoadWithoutDownload() throws InterruptedException {
        ready("Bob", "Cid");
        // Bob skips the downloaded status, while Cid sends accepted, downloaded and loaded in
        // order.
        String out = alerts(new String[]{"pack Bob accepted", "pack Bob successfully_loaded",
                "pack Cid accepted", "pack Cid downloaded", "pack Cid successfully_loaded"},
                "Bob failed Packet resourcepack (A: SUCCESSFULLY_LOADED without DOWNLOADED");
        assertFalse(out.contains("Cid failed"), out);
    }

    @Test
    void autoRespawnCatchesARespawnBeforeTheDeathScreenAllowsIt() throws InterruptedException {
        ready("Bob");
        // Twenty hits of one point kill Bob, whose client asks to respawn at once.
        List<String> lines = new ArrayList<>(List.of(times(20, "swing Admin", "attack Admin Bob", "tickend Admin")));
        // The respawn is queued straight after the twentieth hit, with no tick in between.
        lines.add("respawn Bob");
        alerts(lines.toArray(new String[0]), "Bob failed Packet autorespawn (respawns ");
    }

    @Test
    void modCheckFindsAModThatTranslatesItsKeys() throws InterruptedException {
        ready("Bob");
        // Forty ticks before the command, then four for the probe sign to reach the client.
        String out = run("tick 40", "/prisma modcheck Bob", "tick 4");
        // The client renders the probe sign: Meteor's keys translated, each line signed with the nonce.
        Matcher sign = Pattern.compile("Bob: \\[packet] BLOCK_ENTITY_DATA position=\\((-?\\d+), (-?\\d+), (-?\\d+)\\).*?text:\"(~[^\"]+)\"").matcher(out);
        assertTrue(sign.find(), out);
        String n = sign.group(4);
        // The reply signs the same position with four lines joined by "|", each ending in that
        // text.
        alerts(new String[]{"sign Bob " + sign.group(1) + " " + sign.group(2) + " " + sign.group(3)
                + " Open GUI" + n + "|Open Commands" + n + "|Right Shift" + n + "|Jump" + n},
                "Bob failed Client modcheck (client found: Meteor Client (\"Open GUI\")");
    }

    @Test
    void fakeLagCatchesPongsHeldFarBeyondTheTcpRoundTrip() throws InterruptedException {
        // Bob connects from afar over a 20 ms TCP round trip; his client holds every ping 150 ms.
        run("join Admin op", "join Bob from 198.51.100.7", "rtt Bob 20", "tick 25", "confirm Bob", "tickend Bob");
        // For 1.5 s, each round sleeps 150 ms, answers every pending ping, then runs one server
        // tick, so each pong lags about 150 ms.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; run("tick 1")) {
            Thread.sleep(150);
            pongAll("Bob");
        }
        // Three windows of 30 samples, one each 20 ticks once the server is back at 20 TPS.
        alerts(new String[]{"tick 2000"}, "Bob failed Packet fakelag (replies ");
    }
}
