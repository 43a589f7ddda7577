package dev.prisma.ac.util;

import java.util.function.Consumer;

/**
 * Mappa con chiavi int (id delle entita', anche negativi), senza boxing. Indirizzamento aperto
 * con scansione lineare; non e' thread-safe.
 */
public final class IntMap<V> {

    private int[] keys;
    /** A null value marks an empty slot, so null values are never stored. */
    private Object[] values;
    private int size;

    public IntMap(int expectedSize) {
        int capacity = 8;
        // At most half full, so probe runs stay short.
        while (capacity < expectedSize * 2) capacity <<= 1;
        keys = new int[capacity];
        values = new Object[capacity];
    }

    private int slot(int key) {
        int h = key * 0x9E3779B9;
        return (h ^ (h >>> 16)) & (keys.length - 1);
    }

    private int indexOf(int key) {
        int mask = keys.length - 1;
        for (int i = slot(key); values[i] != null; i = (i + 1) & mask) {
            if (keys[i] == key) return i;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public V get(int key) {
        int i = indexOf(key);
        return i < 0 ? null : (V) values[i];
    }

    /** Returns the previous value; a null value removes the key. */
    @SuppressWarnings("unchecked")
    public V put(int key, V value) {
        if (value == null) return remove(key);
        int mask = keys.length - 1;
        int i = slot(key);
        for (; values[i] != null; i = (i + 1) & mask) {
            if (keys[i] == key) {
                V old = (V) values[i];
                values[i] = value;
                return old;
            }
        }
        keys[i] = key;
        values[i] = value;
        if (++size * 2 > keys.length) grow();
        return null;
    }

    @SuppressWarnings("unchecked")
    public V remove(int key) {
        int i = indexOf(key);
        if (i < 0) return null;
        V old = (V) values[i];
        values[i] = null;
        size--;
        // Later entries of the same probe run move back into the hole, so lookups never stop
        // early at it (no tombstones).
        int mask = keys.length - 1;
        for (int j = (i + 1) & mask; values[j] != null; j = (j + 1) & mask) {
            int home = slot(keys[j]);
            boolean movable = i <= j ? (home <= i || home > j) : (home <= i && home > j);
            if (movable) {
                keys[i] = keys[j];
                values[i] = values[j];
                values[j] = null;
                i = j;
            }
        }
        return old;
    }

    @SuppressWarnings("unchecked")
    public void forEachValue(Consumer<? super V> action) {
        // Walks the array as it was at the start, so a growth during the walk cannot break it.
        Object[] vals = values;
        for (Object v : vals) if (v != null) action.accept((V) v);
    }

    /** Copia delle chiavi: si puo' togliere dalla mappa mentre la si scorre. */
    public int[] keySnapshot() {
        int[] out = new int[size];
        int n = 0;
        for (int i = 0; i < values.length; i++) if (values[i] != null) out[n++] = keys[i];
        return out;
    }

    private void grow() {
        int[] oldKeys = keys;
        Object[] oldValues = values;
        keys = new int[oldKeys.length * 2];
        values = new Object[oldValues.length * 2];
        int mask = keys.length - 1;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldValues[i] == null) continue;
            int j = slot(oldKeys[i]);
            while (values[j] != null) j = (j + 1) & mask;
            keys[j] = oldKeys[i];
            values[j] = oldValues[i];
        }
    }
}
