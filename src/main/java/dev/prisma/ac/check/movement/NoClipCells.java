package dev.prisma.ac.check.movement;

import java.util.HashMap;
import java.util.Map;

/** The cells overlapped by the box of a player, with the token of each, kept
 * from one tick to the next. */
public final class NoClipCells {

    private static final class Cell {
        final Object token;
        final boolean held;

        Cell(Object token, boolean held) {
            this.token = token;
            this.held = held;
        }
    }

    private Map<Long, Cell> previous = new HashMap<>();
    private Map<Long, Cell> current = new HashMap<>();
    /** The world the maps refer to; a new one forgets the previous tick. */
    private Object world;

    public void begin(Object world) {
        // Worlds are compared by identity. On a change, cells from the old world are dropped
        // before they can match.
        if (world != this.world) {
            previous.clear();
            this.world = world;
        }
        current.clear();
    }

    /** @param overlaps the box overlaps the cell on this tick */
    public boolean held(int x, int y, int z, Object token, boolean overlaps) {
        long key = key(x, y, z);
        Cell before = previous.get(key);
        // Held when the cell was there last tick too and its token has changed
        // since, or it was already held.
        boolean held = overlaps && before != null
                && (!before.token.equals(token) || before.held);
        // Cells are stored even when not overlapped, as not held, so the chain of holds breaks.
        current.put(key, new Cell(token, held));
        return held;
    }

    public void end() {
        // The maps are swapped and reused rather than reallocated each tick.
        Map<Long, Cell> swap = previous;
        previous = current;
        current = swap;
        current.clear();
    }

    /** Twenty-six bits for x and for z, twelve for y. */
    private static long key(int x, int y, int z) {
        // x fills bits 38-63, z bits 12-37 and y bits 0-11. Coordinates repeat every 2^26 blocks
        // on x and z and every 4096 on y, and negatives fold in, for example y = -1 keys like
        // 4095.
        return (x & 0x3FF_FFFFL) << 38 | (z & 0x3FF_FFFFL) << 12 | (y & 0xFFFL);
    }
}
