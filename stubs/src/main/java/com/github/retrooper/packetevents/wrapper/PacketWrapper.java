// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A packet as an object. No wire format here: a wrapper built from an event copies the fields of
 * the wrapper that event carries. Usable as is for packets without their own wrapper.
 */
public class PacketWrapper<T> {
    private PacketTypeCommon packetType;
    private byte[] buffer;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    protected PacketWrapper(ProtocolPacketEvent event) {
        PacketWrapper<?> source = event.getWrapper();
        // Any other wrapper class throws here, where PacketEvents decodes the event's bytes into
        // whichever wrapper is built.
        if (!getClass().isInstance(source))
            throw new IllegalStateException("packet " + source.getPacketType().getName() + " carries "
                    + source.getClass().getSimpleName() + ", not " + getClass().getSimpleName());
        try {
            for (Class<?> c = getClass(); c != PacketWrapper.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    // Fields are copied by reference, so arrays and collections stay shared with
                    // the event's wrapper, where PacketEvents decodes fresh values.
                    f.set(this, f.get(source));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        packetType = source.packetType;
        buffer = source.buffer;
        event.setLastUsedWrapper(this);
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    /** The raw payload, when the sender gave one (e.g. an unparsed creative-slot packet). */
    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(packetType.getName());
        for (Class<?> c = getClass(); c != PacketWrapper.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                try {
                    Object v = f.get(this);
                    sb.append(' ').append(f.getName()).append('=')
                            .append(v instanceof Object[] a ? java.util.Arrays.toString(a)
                                    : v instanceof int[] a ? java.util.Arrays.toString(a) : v);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return sb.toString();
    }
}
