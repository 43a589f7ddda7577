/*
 * An immutable pair of a Type and an int whose meaning depends on the type, as the constant
 * comments state. A single instance is handed unchanged to every check's onPacketSignal. Types
 * with no documented value carry whatever number their producer chose.
 */
package dev.prisma.ac.data;

/**
 * Un pacchetto del client ridotto a tipo e valore, consegnato a ogni check.
 */
public final class PacketSignal {

    /**
     * As PlayerData builds them, TICK_END carries the number of the tick just closed, cast to int;
     * LEGACY_TICK always carries 1; and PACKET_TICK carries 1 or 0 from onPacketTick.
     */
    public enum Type {
        /** Value: the target entity id. */
        ATTACK,
        /** Value: 0 main hand, 1 offhand. */
        SWING,
        /** Use item, use on a block or right-click on an entity. */
        USE,
        RELEASE_USE,
        /** Drop of an item or a stack. */
        DROP,
        DIG_START,
        /** Value: 1 finished, 0 cancelled. */
        DIG_END,
        /** Value: the new hotbar slot. */
        SLOT_CHANGE,
        /** Value: 1 start, 0 stop. */
        SPRINT_STATE,
        /** Value: 1 start, 0 stop. */
        SNEAK_STATE,
        SPECTATE,
        /** Value: 1 flying, 0 not. */
        ABILITIES_FLIGHT,
        /** Every flying packet that is not a duplicate. */
        MOVE,
        /** A position or rotation that is NaN or infinite. */
        NOT_A_NUMBER,
        /** The client's own tick end (1.21.2+). */
        TICK_END,
        /** A tick boundary inferred from packets. Value: 1 certain, 0 uncertain or reset. */
        PACKET_TICK,
        /** A tick boundary of a legacy-combat client. */
        LEGACY_TICK
    }

    private final Type type;
    private final int value;

    public PacketSignal(Type type, int value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Formats as the type followed by its value, for example SWING(1).
        return type + "(" + value + ")";
    }
}
