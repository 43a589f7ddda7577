// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.teleport;

/** A set of teleport parts sent as offsets rather than absolute values, as a bit mask. */
public final class RelativeFlag {
    public static final RelativeFlag NONE = new RelativeFlag(0);
    public static final RelativeFlag X = new RelativeFlag(1);
    public static final RelativeFlag Y = new RelativeFlag(1 << 1);
    public static final RelativeFlag Z = new RelativeFlag(1 << 2);
    public static final RelativeFlag YAW = new RelativeFlag(1 << 3);
    public static final RelativeFlag PITCH = new RelativeFlag(1 << 4);

    private final int mask;

    public RelativeFlag(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    public RelativeFlag or(RelativeFlag other) {
        return new RelativeFlag(mask | other.mask);
    }

    public boolean has(RelativeFlag flag) {
        return (mask & flag.mask) == flag.mask;
    }

    @Override
    public String toString() {
        return "RelativeFlag(" + mask + ")";
    }
}
