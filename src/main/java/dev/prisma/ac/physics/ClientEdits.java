package dev.prisma.ac.physics;

/**
 * Block edits this client made that the snapshot may not show yet. An unconfirmed edit is laid
 * over the snapshot as long as its cell has not changed since the edit (see
 * CollisionSnapshot.changedAt).
 */
public final class ClientEdits {
    public static final int BREAK = 0;
    /** A break that may or may not have happened. */
    public static final int MAYBE_BREAK = 1;
    public static final int PLACE = 2;
    public static final int TOGGLE = 3;

    // How long an edit stays pending without confirmation.
    static final long MAX_UNCONFIRMED_MS = 2000;
    // How long a confirmed edit still counts for revertedInto.
    static final long REVERT_MS = 150;

    /**
     * The ring has 16 slots, so a 17th edit overwrites the oldest even if it is unconfirmed.
     */
    private static final int SIZE = 16;
    private final int[] xs = new int[SIZE];
    private final int[] ys = new int[SIZE];
    private final int[] zs = new int[SIZE];
    private final int[] kinds = new int[SIZE];
    /** Block change sequence of the edit; negative: unknown. */
    private final int[] seqs = new int[SIZE];
    /** Time the edit was noted. */
    private final long[] at = new long[SIZE];
    /** 0: not covered by any server ack; otherwise the ping of the ack that covers it. */
    private final long[] proofPing = new long[SIZE];
    /** 0: unconfirmed. Otherwise the time at which it was confirmed. */
    private final long[] syncedAt = new long[SIZE];
    private int next;
    private int count;

    // Number of placements noted; not reset by clear().
    private int places;

    /** Records an edit in the ring buffer, overwriting the oldest when full. */
    public synchronized void note(int kind, int x, int y, int z, long now, int sequence) {
        // The count rises before any overwrite, so places keeps growing past SIZE.
        if (kind == PLACE) places++;
        xs[next] = x;
        ys[next] = y;
        zs[next] = z;
        kinds[next] = kind;
        seqs[next] = sequence;
        at[next] = now;
        proofPing[next] = 0;
        syncedAt[next] = 0;
        next = (next + 1) % SIZE;
        count = Math.min(SIZE, count + 1);
    }

    public synchronized int places() {
        return places;
    }

    /**
     * The server acknowledged sequences up to {@code sequence}: covered edits remember the ping
     * but are confirmed only once the client answers it (see {@link #clientAnswered}).
     */
    public synchronized void serverAck(int sequence, long ping) {
        // Slots 0 to count-1 are exactly the filled ones, because next starts at 0 and wraps only
        // once count reaches SIZE.
        for (int i = 0; i < count; i++) {
            // Only the first covering ack is kept, and negative sequences are never covered. A
            // ping of 0 would read as uncovered.
            if (syncedAt[i] == 0 && proofPing[i] == 0 && seqs[i] >= 0 && seqs[i] <= sequence)
                proofPing[i] = ping;
        }
    }

    /** The client answered pings up to {@code ackedPing}: covered edits are confirmed now. */
    public synchronized void clientAnswered(long ackedPing, long now) {
        for (int i = 0; i < count; i++) {
            // An answer to a later ping also confirms edits covered by earlier ones. A now of 0
            // would leave the edit unconfirmed.
            if (syncedAt[i] == 0 && proofPing[i] != 0 && ackedPing >= proofPing[i])
                syncedAt[i] = now;
        }
    }

    /** Confirms every edit up to {@code sequence} directly. */
    public synchronized void syncedForTest(int sequence, long now) {
        for (int i = 0; i < count; i++) {
            // Unlike serverAck, this also confirms unknown (negative) sequences.
            if (syncedAt[i] == 0 && seqs[i] <= sequence) {
                syncedAt[i] = now;
            }
        }
    }

    /** Unconfirmed and younger than MAX_UNCONFIRMED_MS. */
    private boolean pending(int i, long now) {
        // An edit older than MAX_UNCONFIRMED_MS stops applying even if it was never confirmed.
        return syncedAt[i] == 0 && now - at[i] < MAX_UNCONFIRMED_MS;
    }

    /** Some pending edit other than a plain break or a toggle. */
    public synchronized boolean hasMaybe(long now) {
        for (int i = 0; i < count; i++) {
            if (kinds[i] != BREAK && kinds[i] != TOGGLE && pending(i, now)) return true;
        }
        return false;
    }

    /** A door, trapdoor or gate toggle is still pending. */
    public synchronized boolean hasToggle(long now) {
        for (int i = 0; i < count; i++) {
            if (kinds[i] == TOGGLE && pending(i, now)) return true;
        }
        return false;
    }

    /**
     * Swaps every pending toggle's cell, oldest first, for its linked twin; a door's other half
     * is swapped along with it.
     */
    public synchronized CollisionSnapshot applyToggles(CollisionSnapshot w, long now) {
        CollisionSnapshot out = w;
        for (int k = count; k > 0; k--) {
            // k = count gives the oldest slot. With next = 3 and count = 16, floorMod(-13, 16) =
            // 3.
            int i = Math.floorMod(next - k, SIZE);
            if (kinds[i] != TOGGLE || !pending(i, now)) continue;
            int x = xs[i], y = ys[i], z = zs[i];
            // A cell that changed at or after the edit already shows the server's view.
            if (!w.inside(x, y, z) || w.changedAt(x, y, z) >= at[i]) continue;
            // This reads out, not w, so a second toggle of the same cell flips it back.
            CellInfo cell = out.get(x, y, z);
            if (cell == null || cell.toggled == null) continue;
            out = out.with(x, y, z, cell.toggled);
            int half = cell.doorHalf;
            if (half != 0 && w.inside(x, y + half, z) && w.changedAt(x, y + half, z) < at[i]) {
                CellInfo other = out.get(x, y + half, z);
                // The other half is swapped only when it links back with the opposite offset.
                if (other != null && other.toggled != null && other.doorHalf == -half) {
                    out = out.with(x, y + half, z, other.toggled);
                }
            }
        }
        return out;
    }

    /**
     * Applies pending breaks and placements, oldest first. Without {@code maybe}, only plain
     * breaks are applied.
     */
    public synchronized CollisionSnapshot apply(CollisionSnapshot w, long now, boolean maybe) {
        CollisionSnapshot out = w;
        for (int k = count; k > 0; k--) {
            int i = Math.floorMod(next - k, SIZE);
            // Toggles are handled by applyToggles only.
            if (!pending(i, now) || kinds[i] == TOGGLE || (!maybe && kinds[i] != BREAK)) continue;
            int x = xs[i], y = ys[i], z = zs[i];
            if (!w.inside(x, y, z) || w.changedAt(x, y, z) >= at[i]) continue; // already reflected
            // This reads w, so a placement tests the snapshot's own cell, not a cell from an
            // earlier edit.
            CellInfo cell = w.get(x, y, z);
            if (kinds[i] == PLACE) {
                // A placement becomes a full cube whatever was placed, and never replaces a solid
                // cell.
                if (cell == null || !cell.solid()) out = out.with(x, y, z, CellInfo.FULL);
            } else {
                out = out.with(x, y, z, CellInfo.AIR);
            }
        }
        return out;
    }

    /**
     * Whether {@code box} intersects a solid cell of a break confirmed less than REVERT_MS ago.
     */
    public synchronized boolean revertedInto(CollisionSnapshot w, double[] box, long now) {
        for (int i = 0; i < count; i++) {
            // Only breaks confirmed less than REVERT_MS ago count.
            if (syncedAt[i] == 0 || now - syncedAt[i] >= REVERT_MS) continue;
            if (kinds[i] == PLACE || kinds[i] == TOGGLE) continue;
            CellInfo cell = w.get(xs[i], ys[i], zs[i]);
            if (cell == null || !cell.solid()) continue;
            // Overlap with the unit cell is strict, so a box that only touches a face does not
            // count.
            if (box[0] < xs[i] + 1 && box[3] > xs[i]
                    && box[1] < ys[i] + 1 && box[4] > ys[i]
                    && box[2] < zs[i] + 1 && box[5] > zs[i]) return true;
        }
        return false;
    }

    public synchronized void clear() {
        // Arrays are not zeroed; slots past count are ignored until note() refills them.
        count = 0;
        next = 0;
    }
}
