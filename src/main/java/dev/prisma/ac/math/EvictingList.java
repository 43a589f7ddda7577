package dev.prisma.ac.math;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bounded deque that silently evicts the oldest element when full.
 *
 * <p>The window size is the maximum number of samples retained; older samples
 * are dropped automatically.</p>
 */
public final class EvictingList<T> implements Iterable<T> {

    private final ArrayDeque<T> deque;
    private final int maxSize;

    public EvictingList(int maxSize) {
        this.maxSize = maxSize;
        this.deque = new ArrayDeque<>(maxSize);
    }

    public void add(T element) {
        // With maxSize 3 and three elements held, adding a fourth drops the first one. A maxSize
        // of 0 still keeps the newest element after each add.
        if (deque.size() >= maxSize) {
            deque.pollFirst();
        }
        deque.addLast(element);
    }

    public int size() {
        return deque.size();
    }

    public boolean isFull() {
        return deque.size() >= maxSize;
    }

    public void clear() {
        deque.clear();
    }

    public List<T> asList() {
        // Returns a snapshot copy, oldest first, so later adds and evictions do not change it.
        return new ArrayList<>(deque);
    }

    @Override
    public Iterator<T> iterator() {
        // Live iterator over the deque, oldest first. Adding while iterating makes the iterator
        // fail.
        return deque.iterator();
    }
}
