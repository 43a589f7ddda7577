/*
 * Tracks the pings the server sends to one client and matches the client's pongs back to them.
 * send writes a ping and records its id in ours, onPingSent then gives that id a sequence number
 * and send time, onPingOnWire adds the time it reached the wire, and onPong removes the entry,
 * advances the acknowledged sequence, logs the arrival in a ring buffer and feeds a per-second
 * minimum round-trip time. Marker pings also get their acknowledgement time kept, including when a
 * pong for a later ping acknowledges them implicitly. The expected call order per id is send,
 * onPingSent, onPingOnWire, onPong.
 */
package dev.prisma.ac.data;

import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import dev.prisma.ac.util.Clock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TransactionTracker {

    /**
     * Source of ping ids; nextId keeps only its low bits, so ids repeat after 65536 modern or
     * 16384 legacy sends.
     */
    private final AtomicInteger counter = new AtomicInteger(0);

    // ping id -> { sequence, sent nanos, on-wire nanos }
    private final Map<Integer, long[]> sentById = new ConcurrentHashMap<>();

    /**
     * Ids written by send but not yet seen by onPingSent; onPingSent ignores any id missing here,
     * so pings not sent through send never get a sequence.
     */
    private final Map<Integer, Boolean> ours = new ConcurrentHashMap<>();

    /**
     * lastSentSeq counts pings accepted by onPingSent; ackedSeq is the highest sequence a pong has
     * answered and never decreases on late pongs.
     */
    private volatile long lastSentSeq, ackedSeq;

    private volatile long ackedSentNanos;

    private volatile long lastPongAt;

    private volatile long ackedArrivalNanos;

    // ring buffer of pong arrival times; length must stay a power of two
    private final long[] pongArrivals = new long[64];
    private volatile long pongCount;

    /**
     * Window state is read and written only inside onPong.
     */
    private long rttWindowStartNanos;
    private long rttWindowMinNanos = Long.MAX_VALUE;
    /**
     * Stays -1 until a window closes, and is -1 for a window in which no pong had an on-wire time.
     */
    private volatile double lastMinRttMs = -1;

    private volatile User user;

    public void setUser(User user) {
        // A null user is ignored, so the last known user is kept.
        if (user != null) this.user = user;
    }

    // base for ping ids sent to 1.17+ clients; older clients get negative ids
    private static final int MODERN_BASE = 0x50520000;

    /**
     * Example: n = 5 gives MODERN_BASE + 5 for a modern client and -0x4000 - 5 = -16389 for a
     * legacy one; if the version lookup throws, modern stays true. Neither branch can yield 0.
     */
    private int nextId(User current) {
        int n = counter.incrementAndGet();
        boolean modern = true;
        try {
            ClientVersion version = current.getClientVersion();
            modern = version == null || version.isNewerThanOrEquals(ClientVersion.V_1_17);
        } catch (Throwable ignored) {
        }
        if (modern) {
            return MODERN_BASE + (n & 0xFFFF);
        }
        return -0x4000 - (n & 0x3FFF);
    }

    /**
     * Returns 0 with no user, outside the PLAY state, or when writing throws; 0 is never a real
     * id, so callers can test for it. The id goes into ours before writing so it is present when
     * onPingSent is called.
     */
    public int send() {
        User current = user;
        if (current == null) return 0;
        try {
            if (current.getEncoderState() != ConnectionState.PLAY) return 0;
            int id = nextId(current);
            ours.put(id, Boolean.TRUE);
            current.writePacket(new WrapperPlayServerPing(id));
            return id;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Marker ids whose pong has not yet arrived.
     */
    private final Map<Integer, Boolean> marked = new ConcurrentHashMap<>();

    // marker id -> millis when it was acknowledged
    private final Map<Integer, Long> markerAcks = new ConcurrentHashMap<>();

    /**
     * How many pending pings lay between the previous and the newest acknowledged sequence at the
     * last in-order pong.
     */
    private volatile int skippedByLast;

    public int sendMarker() {
        int id = send();
        if (id != 0) mark(id);
        return id;
    }

    private void mark(int id) {
        // Clears any old acknowledgement first, so a reused id cannot report an earlier pong.
        markerAcks.remove(id);
        marked.put(id, Boolean.TRUE);

        // Above 64 outstanding markers both maps are emptied; above 256 acknowledgements those
        // older than two minutes are dropped.
        if (marked.size() > 64) {
            marked.clear();
            markerAcks.clear();
        }
        if (markerAcks.size() > 256) {
            long cutoff = Clock.millis() - 120_000L;
            markerAcks.values().removeIf(at -> at < cutoff);
        }
    }

    public long markerAckTime(int id) {
        // 0 means not yet acknowledged, or pruned or cleared by mark.
        Long at = markerAcks.get(id);
        return at == null ? 0 : at;
    }

    public void onPingSent(int id) {
        if (ours.remove(id) == null) return;
        long seq = ++lastSentSeq;
        sentById.put(id, new long[] { seq, Clock.nanos(), 0 });
        // Above 2000 entries, pings sent more than 60 seconds ago are dropped, so pongs for them
        // later return -1.
        if (sentById.size() > 2000) {
            long cutoff = Clock.nanos() - 60_000_000_000L;
            sentById.values().removeIf(v -> v[1] < cutoff);
        }
    }

    public void onPingOnWire(int id, long nanos) {
        long[] entry = sentById.get(id);
        // Slot 2 stays 0 when this is never called, which keeps that ping out of the RTT minimum.
        if (entry != null && entry.length > 2) entry[2] = nanos;
    }

    public long onPong(int id) {
        // Returns -1 for ids that are unknown, already answered or pruned.
        long[] entry = sentById.remove(id);
        if (entry == null) return -1;
        lastPongAt = Clock.millis();
        if (marked.remove(id) != null) markerAcks.put(id, lastPongAt);

        long nowNanos = Clock.nanos();
        // Masking by length - 1 works because the length is a power of two; pongCount 65 lands in
        // slot 1.
        pongArrivals[(int) (pongCount & (pongArrivals.length - 1))] = nowNanos;
        pongCount++;

        // publish the minimum RTT of the previous one-second window
        if (nowNanos - rttWindowStartNanos >= 1_000_000_000L) {
            // The window is closed before this pong's RTT is added, so the published value covers
            // earlier pongs and this one starts the new window.
            lastMinRttMs = rttWindowMinNanos == Long.MAX_VALUE ? -1 : rttWindowMinNanos / 1.0e6;
            rttWindowStartNanos = nowNanos;
            rttWindowMinNanos = Long.MAX_VALUE;
        }
        if (entry.length > 2 && entry[2] > 0) {
            long rtt = nowNanos - entry[2];
            if (rtt >= 0 && rtt < rttWindowMinNanos) rttWindowMinNanos = rtt;
        }

        // Example: ackedSeq 3 and a pong for sequence 6 give previous 3, and resolveSkipped counts
        // sequences 4 and 5 only if they are still pending.
        if (entry[0] > ackedSeq) {
            long previous = ackedSeq;
            ackedSeq = entry[0];
            ackedSentNanos = entry[1];
            ackedArrivalNanos = nowNanos;
            outOfOrderAgainst = -1;
            skippedByLast = entry[0] - previous > 1 ? resolveSkipped(previous, entry[0]) : 0;
        } else {
            // answered after a newer ping was already acknowledged
            outOfOrderAgainst = ackedSeq;
            skippedByLast = 0;
        }
        return entry[0];
    }

    /**
     * Counts pending entries strictly between from and to and marks any markers among them as
     * acknowledged at this pong's time, since the client has already answered a later ping.
     */
    private int resolveSkipped(long from, long to) {
        int skipped = 0;
        long now = lastPongAt;
        for (var e : sentById.entrySet()) {
            long seq = e.getValue()[0];
            if (seq > from && seq < to) {
                skipped++;
                if (marked.remove(e.getKey()) != null) markerAcks.put(e.getKey(), now);
            }
        }
        return skipped;
    }

    public int skippedByLast() {
        return skippedByLast;
    }

    private volatile long outOfOrderAgainst = -1;

    public long outOfOrderAgainst() {
        return outOfOrderAgainst;
    }

    /**
     * Advances the sequence without a real ping and, when ack is set, acknowledges it at once.
     */
    public long simulateForTest(boolean ack) {
        long seq = ++lastSentSeq;
        if (ack) {
            ackedSeq = seq;
            lastPongAt = Clock.millis();
        }
        return seq;
    }

    public int createForTest() {
        int id = MODERN_BASE + (counter.incrementAndGet() & 0xFFFF);
        ours.put(id, Boolean.TRUE);
        return id;
    }

    public int createMarkerForTest() {
        int id = createForTest();
        mark(id);
        return id;
    }

    public void setCounterForTest(int n) {
        counter.set(n);
    }

    public long lastSentSeq() {
        return lastSentSeq;
    }

    public long ackedSeq() {
        return ackedSeq;
    }

    public double minRttMs() {
        return lastMinRttMs;
    }

    public long ackedSentNanos() {
        return ackedSentNanos;
    }

    public long ackedArrivalNanos() {
        return ackedArrivalNanos;
    }

    public long pongCount() {
        return pongCount;
    }

    /**
     * n is a zero-based pong index; returns 0 when it has not arrived or its slot was overwritten.
     * With count 100, indexes 36 to 99 are readable and 35 gives count - n = 65 > 64, so 0.
     */
    public long pongArrivalNanos(long n) {
        long count = pongCount;
        if (n < 0 || n >= count || count - n > pongArrivals.length) return 0;
        return pongArrivals[(int) (n & (pongArrivals.length - 1))];
    }

    public boolean isWorking() {
        // Working means a pong arrived within the last three seconds; before any pong lastPongAt
        // is 0.
        return Clock.millis() - lastPongAt < 3_000;
    }
}
