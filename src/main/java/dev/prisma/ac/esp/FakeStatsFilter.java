/*
 * Rewrites outgoing entity packets for each viewing player so that other entities' health, some
 * player float metadata, item damage and stack counts are not sent as they are. Spawn, destroy,
 * respawn and join packets keep a per-viewer map from entity id to a kind, player or living. The
 * metadata branch needs that kind before it changes anything, while equipment edits apply to every
 * entity except the viewer. Settings come from load and are read through volatile fields, so a
 * reload takes effect on the next packet.
 */
package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import dev.prisma.ac.platform.ConfigView;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

public final class FakeStatsFilter {

    private static final int HEALTH_INDEX = 9;
    private static final int LIVING_LAST_INDEX = 14;
    private static final byte KIND_PLAYER = 1;
    private static final byte KIND_LIVING = 2;

    private volatile boolean healthEnabled;
    private volatile boolean realHealth;
    private volatile float fakeValue = 20f;
    private volatile boolean players = true;
    private volatile boolean mobs;
    private volatile boolean equipmentEnabled;
    private volatile boolean hideDurability = true;
    private volatile boolean hideCount = true;

    /**
     * Maps viewer UUID to entity id to KIND_PLAYER or KIND_LIVING. Entities of other types are
     * never stored, so their metadata passes untouched.
     */
    private final Map<UUID, Map<Integer, Byte>> kinds = new ConcurrentHashMap<>();

    /**
     * Every key has a default, so an empty config hides health with a fake value of 20 for players
     * only, and masks both durability and count.
     */
    public void load(ConfigView config) {
        String p = "antiEsp.health.";
        healthEnabled = config.getBoolean(p + "enabled", true);
        realHealth = config.getBoolean(p + "real", false);
        fakeValue = (float) config.getDouble(p + "value", 20.0);
        players = config.getBoolean(p + "players", true);
        mobs = config.getBoolean(p + "mobs", false);
        String e = "antiEsp.equipment.";
        equipmentEnabled = config.getBoolean(e + "enabled", true);
        hideDurability = config.getBoolean(e + "hideDurability", true);
        hideCount = config.getBoolean(e + "hideCount", true);
    }

    public void forget(UUID uuid) {
        kinds.remove(uuid);
    }

    public void onPacketSend(PacketSendEvent event, UUID uuid, int selfId, IntSupplier vehicle) {
        PacketTypeCommon type = event.getPacketType();

        if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            WrapperPlayServerSpawnEntity w = new WrapperPlayServerSpawnEntity(event);
            EntityType et = w.getEntityType();
            // Kind 0 means neither player nor living, and the id is then removed, so a reused id
            // that now belongs to a non-living entity stops being spoofed.
            byte kind = 0;
            if (et == EntityTypes.PLAYER) {
                kind = KIND_PLAYER;
            } else if (et != null && EntityTypes.isTypeInstanceOf(et, EntityTypes.LIVINGENTITY)) {
                kind = KIND_LIVING;
            }
            Map<Integer, Byte> m = kinds.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());
            if (kind != 0) m.put(w.getEntityId(), kind);
            else m.remove(w.getEntityId());
            return;
        }

        if (type == PacketType.Play.Server.SPAWN_PLAYER) {
            kinds.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>())
                    .put(new WrapperPlayServerSpawnPlayer(event).getEntityId(), KIND_PLAYER);
            return;
        }

        if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            Map<Integer, Byte> m = kinds.get(uuid);
            if (m != null) {
                for (int id : new WrapperPlayServerDestroyEntities(event).getEntityIds()) m.remove(id);
            }
            return;
        }

        // The viewer's whole map is dropped here, so ids recorded before a respawn or join are not
        // matched afterwards.
        if (type == PacketType.Play.Server.RESPAWN || type == PacketType.Play.Server.JOIN_GAME) {
            kinds.remove(uuid);
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_METADATA) {
            if (!healthEnabled || realHealth) return;
            WrapperPlayServerEntityMetadata w = new WrapperPlayServerEntityMetadata(event);
            int id = w.getEntityId();
            // The viewer's own entity and the current vehicle are never altered; vehicle is
            // queried on every metadata packet.
            if (id == selfId || id == vehicle.getAsInt()) return;
            Byte kind = kindOf(uuid, id);
            if (kind == null) return;
            // Players are spoofed only when players is on, and other recorded kinds only when mobs
            // is on.
            if (kind == KIND_PLAYER ? !players : !mobs) return;
            // Entries are edited in place, and re-encoding is requested only if at least one of
            // them changed.
            if (spoofMetadata(w.getEntityMetadata(), kind == KIND_PLAYER, fakeValue)) {
                event.markForReEncode(true);
            }
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            if (!equipmentEnabled) return;
            WrapperPlayServerEntityEquipment w = new WrapperPlayServerEntityEquipment(event);
            int id = w.getEntityId();
            // Unlike metadata, this needs no recorded kind: items are masked on every entity
            // except the viewer's own.
            if (id == selfId) return;
            boolean changed = false;
            for (Equipment e : w.getEquipment()) {
                ItemStack item = e.getItem();
                if (item == null || item.isEmpty()) continue;
                changed |= spoofItem(item, hideDurability, hideCount);
            }
            if (changed) event.markForReEncode(true);
        }
    }

    private Byte kindOf(UUID uuid, int id) {
        Map<Integer, Byte> m = kinds.get(uuid);
        return m == null ? null : m.get(id);
    }

    /**
     * Edits float entries in place and reports whether any changed. Health is replaced only when
     * it is above zero, so a dead entity still reads 0: 7.5 with value 20 becomes 20, while 0
     * stays 0. For players, any nonzero float past LIVING_LAST_INDEX becomes 0.
     */
    static boolean spoofMetadata(List<EntityData<?>> data, boolean player, float value) {
        boolean changed = false;
        for (EntityData entry : data) {
            if (entry.getType() != EntityDataTypes.FLOAT || !(entry.getValue() instanceof Float current)) continue;
            if (entry.getIndex() == HEALTH_INDEX) {
                if (current > 0f && current != value) {
                    entry.setValue(value);
                    changed = true;
                }
            } else if (player && entry.getIndex() > LIVING_LAST_INDEX && current != 0f) {
                entry.setValue(0f);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets damage to 0 and amount to 1 only where needed, so a stack of 16 becomes 1. A Throwable
     * from the damage calls is swallowed, so the count step still runs.
     */
    static boolean spoofItem(ItemStack item, boolean durability, boolean count) {
        boolean changed = false;
        try {
            if (durability && item.isDamageableItem() && item.getDamageValue() != 0) {
                item.setDamageValue(0);
                changed = true;
            }
        } catch (Throwable ignored) {
        }
        if (count && item.getAmount() > 1) {
            item.setAmount(1);
            changed = true;
        }
        return changed;
    }
}
