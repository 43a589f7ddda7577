// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.world.blockentity;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Block entity kinds by id (the same ids for every client version here). */
public final class BlockEntityTypes {
    private static final List<BlockEntityType> BY_ID = new ArrayList<>();

    public static final BlockEntityType SIGN = define("sign");

    static {
        for (String name : new String[]{"chest", "trapped_chest", "ender_chest", "barrel", "shulker_box",
                "mob_spawner", "hopper", "beacon", "lectern", "bell", "campfire", "vault", "enchanting_table",
                "skull", "banner", "conduit", "daylight_detector", "comparator", "end_gateway", "end_portal",
                "command_block", "sculk_sensor", "calibrated_sculk_sensor", "sculk_shrieker", "piston", "bed"}) {
            define(name);
        }
    }

    private BlockEntityTypes() {
    }

    private static BlockEntityType define(String name) {
        BlockEntityType type = new BlockEntityType(name, BY_ID.size());
        BY_ID.add(type);
        return type;
    }

    /** Null when no kind has this id. */
    public static BlockEntityType getById(ClientVersion version, int id) {
        // The version argument is ignored, unlike PacketEvents. Ids are only the definition order
        // (sign 0, chest 1, bed 26).
        return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
    }

    /** "chest" or "minecraft:chest"; null when unknown. */
    public static BlockEntityType getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.startsWith("minecraft:")) key = key.substring(10);
        for (BlockEntityType t : BY_ID) if (t.getName().equals(key)) return t;
        return null;
    }
}
