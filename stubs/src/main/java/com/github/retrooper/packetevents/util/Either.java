// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.util;

/** One of two values. */
public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> createLeft(L left) {
        return new Either<>(left, null);
    }

    public static <L, R> Either<L, R> createRight(R right) {
        return new Either<>(null, right);
    }

    public boolean isLeft() {
        return left != null;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
