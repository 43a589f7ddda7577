// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The entity kinds the stand-in server spawns, with their parents. */
public final class EntityTypes {
    private static final Map<String, EntityType> BY_KEY = new ConcurrentHashMap<>();

    /**
     * Only the kinds listed here exist, each with ENTITY or LIVINGENTITY as its parent, and
     * without the intermediate kinds PacketEvents puts between them. getByName gives null for any
     * other kind, such as "bat", which PacketEvents knows.
     */
    public static final EntityType ENTITY = define("entity", null);
    public static final EntityType LIVINGENTITY = define("living_entity", ENTITY);
    public static final EntityType PLAYER = define("player", LIVINGENTITY);
    public static final EntityType ZOMBIE = define("zombie", LIVINGENTITY);
    public static final EntityType ENDER_DRAGON = define("ender_dragon", LIVINGENTITY);
    public static final EntityType END_CRYSTAL = define("end_crystal", ENTITY);

    static {
        for (String living : new String[]{"armor_stand", "skeleton", "creeper", "spider", "villager", "cow",
                "pig", "sheep", "horse", "llama", "slime", "phantom", "ghast", "happy_ghast", "allay", "wither",
                "giant", "warden"}) {
            define(living, LIVINGENTITY);
        }
        for (String other : new String[]{"item", "item_frame", "glow_item_frame", "painting", "experience_orb",
                "arrow", "boat", "oak_boat", "minecart", "firework_rocket", "text_display", "item_display", "block_display"}) {
            define(other, ENTITY);
        }
    }

    private EntityTypes() {
    }

    private static EntityType define(String key, EntityType parent) {
        EntityType type = new EntityType(ResourceLocation.minecraft(key), parent);
        BY_KEY.put(key, type);
        return type;
    }

    /** "zombie" or "minecraft:zombie"; null when unknown. */
    public static EntityType getByName(String name) {
        return BY_KEY.get(ResourceLocation.of(name.toLowerCase(java.util.Locale.ROOT)).getKey());
    }

    public static boolean isTypeInstanceOf(EntityType type, EntityType parent) {
        return type != null && type.isInstanceOf(parent);
    }
}
