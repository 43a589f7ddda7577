// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.states.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/**
 * Block kinds: air first (global id 0), then every block Material of the stand-in API in its
 * order, so a world block and its chunk-packet id map one to one.
 */
public final class StateTypes {
    private static final Map<String, StateType> BY_NAME = new ConcurrentHashMap<>();
    private static final List<StateType> BY_ID = new ArrayList<>();

    public static final StateType AIR = named("air");

    static {
        for (Material m : Material.values()) {
            if (m.isBlock()) named(m.name());
        }
    }

    public static final StateType OAK_SIGN = named("oak_sign");

    private StateTypes() {
    }

    private static synchronized StateType named(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        StateType type = BY_NAME.get(key);
        if (type == null) {
            type = new StateType(key, BY_ID.size());
            BY_ID.add(type);
            BY_NAME.put(key, type);
        }
        return type;
    }

    /** "stone" or "minecraft:stone"; null when unknown. */
    public static StateType getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return BY_NAME.get(key.startsWith("minecraft:") ? key.substring(10) : key);
    }

    /** Null when no block has this id. */
    public static synchronized StateType getById(int globalId) {
        return globalId >= 0 && globalId < BY_ID.size() ? BY_ID.get(globalId) : null;
    }
}
