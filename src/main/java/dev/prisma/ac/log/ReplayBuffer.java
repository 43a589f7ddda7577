package dev.prisma.ac.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Rolling ring buffer of the player's recent per-tick state. Records one row
 * per tick (even when nothing moves): position/rotation,
 * ground/sprint/sneak/using/vehicle, prediction offset, the client tick,
 * and swings/attacks counted since the previous tick. Not the whole
 * session — only the configured window.
 */
public final class ReplayBuffer {

    /** How many seconds to keep (read when a new buffer is created). */
    public static volatile int seconds = 60;

    private final int capacity;
    private final long[] time;
    private final double[] x;
    private final double[] y;
    private final double[] z;
    private final float[] yaw;
    private final float[] pitch;
    private final float[] offset;
    private final int[] clientTick;

    /** State bitmask (see the constants below). */
    private final byte[] state;

    /** Swings/attacks accumulated since the PREVIOUS tick (count, cap 127). */
    private final byte[] swings;
    private final byte[] attacks;

    /**
     * head is the next slot to write. size grows to capacity, and after that the oldest row is
     * overwritten.
     */
    private int head;
    private int size;

    /**
     * Events without motion: separate ring buffer of primitive columns
     * (time + "type,fields" text). Objects are built only in snapshot().
     */
    private static final int EVENTS = 512;

    /**
     * A fixed 512 events, independent of seconds, so in a busy window older events drop out before
     * the rows do.
     */
    private final long[] eventTime = new long[EVENTS];
    /** "tipo,campo,campo,…" (solo "tipo" se nessun campo). */
    private final String[] eventText = new String[EVENTS];
    private int eventHead;
    private int eventSize;

    // counters raised by swing()/attack() and flushed in tick() (one row
    // per tick).
    private int pendingSwings;
    private int pendingAttacks;

    // state flags
    public static final byte GROUND = 1;
    public static final byte SPRINT = 1 << 1;
    public static final byte SNEAK = 1 << 2;
    public static final byte USING = 1 << 3;
    public static final byte VEHICLE = 1 << 4;

    public ReplayBuffer() {
        // 20 ticks per second (at least 5 seconds), plus a margin of 40 rows.
        this(Math.max(5, seconds) * 20 + 40);
    }

    public ReplayBuffer(int tickCapacity) {
        // Never fewer than 20 rows.
        this.capacity = Math.max(20, tickCapacity);
        this.time = new long[capacity];
        this.x = new double[capacity];
        this.y = new double[capacity];
        this.z = new double[capacity];
        this.yaw = new float[capacity];
        this.pitch = new float[capacity];
        this.offset = new float[capacity];
        this.clientTick = new int[capacity];
        this.state = new byte[capacity];
        this.swings = new byte[capacity];
        this.attacks = new byte[capacity];
    }

    /** Sample one tick with the state, offset and swing/attack count
     *  accumulated since the previous tick. */
    public synchronized void tick(long atMs, double px, double py, double pz,
                     float yw, float pt, byte flags, float predictionOffset, int tick) {
        time[head] = atMs;
        x[head] = px;
        y[head] = py;
        z[head] = pz;
        yaw[head] = yw;
        pitch[head] = pt;
        state[head] = flags;
        offset[head] = predictionOffset;
        clientTick[head] = tick;
        // Counts are stored as bytes, so anything above 127 saturates at 127 instead of wrapping
        // negative.
        swings[head] = (byte) Math.min(127, pendingSwings);
        attacks[head] = (byte) Math.min(127, pendingAttacks);
        // Swings and attacks seen after this point land on the next tick's row.
        pendingSwings = 0;
        pendingAttacks = 0;
        head = (head + 1) % capacity;
        if (size < capacity) size++;
    }

    /** Arm swing seen since the previous tick. */
    public synchronized void swing() {
        pendingSwings++;
    }

    /** Attack seen since the previous tick. */
    public synchronized void attack() {
        pendingAttacks++;
    }

    /**
     * Event without motion. Stored as {@code type} alone, or
     * {@code type + "," + text} when text is not empty.
     */
    public synchronized void event(long atMs, String type, String text) {
        eventTime[eventHead] = atMs;
        eventText[eventHead] = (text == null || text.isEmpty()) ? type : (type + "," + text);
        eventHead = (eventHead + 1) % EVENTS;
        if (eventSize < EVENTS) eventSize++;
    }

    /** One sampled row (public for the replay dump). */
    public record Row(long time, int clientTick, double x, double y, double z,
                      float yaw, float pitch, byte state, float offset, int swings, int attacks) {
    }

    /** Event without motion: {@code text} = "type" or "type,fields". */
    public record Event(long time, String text) {
    }

    /**
     * Snapshot not older than {@code durationMs} up to {@code now}.
     * Le colonne primitive sono ESPANSE in oggetti {@link Row}/{@link Event}
     * QUI e solo qui: il costo si paga alla lettura del replay, non ad ogni
     * tick.
     */
    public synchronized Snapshot snapshot(long now, long durationMs) {
        long oldest = now - durationMs;
        List<Row> out = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Oldest first. Adding capacity keeps the index non-negative. With capacity 1240, head
            // 5 and a full buffer, i=0 gives index 5.
            int idx = (head - size + i + capacity) % capacity;
            // The window filter uses timestamps, not position. The boundary is inclusive, so a row
            // at exactly now - durationMs is kept.
            if (time[idx] >= oldest) {
                out.add(new Row(time[idx], clientTick[idx], x[idx], y[idx], z[idx],
                        yaw[idx], pitch[idx], state[idx], offset[idx], swings[idx], attacks[idx]));
            }
        }
        List<Event> ev = new ArrayList<>(eventSize);
        for (int i = 0; i < eventSize; i++) {
            int idx = (eventHead - eventSize + i + EVENTS) % EVENTS;
            if (eventTime[idx] >= oldest) {
                ev.add(new Event(eventTime[idx], eventText[idx]));
            }
        }
        return new Snapshot(now, out, ev);
    }

    public int getCapacity() {
        return capacity;
    }

    /** Rows and events of one window. */
    public record Snapshot(long takenAt, List<Row> rows, List<Event> events) {
        public long durationMs() {
            // Measured from the oldest kept row to takenAt, not from the requested duration;
            // events are ignored.
            return rows.isEmpty() ? 0L : takenAt - rows.get(0).time();
        }

        /** Events of the given type in the window.
         *  Accetta SOLO tipo esatto o testi "TYPE,extra". */
        public int countEvents(String type) {
            int n = 0;
            for (Event e : events) {
                // The comma suffix keeps "hit" from matching "hitbox", while "hit" and "hit,3"
                // both count.
                if (e.text().startsWith(type + ",") || e.text().equals(type)) n++;
            }
            return n;
        }
    }
}
