// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.item.type;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

/** Item kinds: every item Material of the stand-in API, with its durability. */
public final class ItemTypes {
    private static final Map<String, ItemType> BY_NAME = new ConcurrentHashMap<>();

    static {
        for (Material m : Material.values()) {
            if (m.isItem()) define(m.name(), m.getMaxDurability());
        }
    }

    public static final ItemType AIR = define("air", 0);
    public static final ItemType SHIELD = define("shield", 336);

    private ItemTypes() {
    }

    private static ItemType define(String name, int maxDurability) {
        return BY_NAME.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ItemType(k, maxDurability));
    }

    /** "shield" or "minecraft:shield"; null when unknown. */
    public static ItemType getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return BY_NAME.get(key.startsWith("minecraft:") ? key.substring(10) : key);
    }
}
