/*
 * Tracks, for each viewer, whether each other entity has a shield raised, using the equipment and
 * living-flag metadata packets sent to that viewer. Each entity's state is a bit set of
 * shield-in-hand, in-use and offhand-active bits. The update method compares the raised state
 * before and after and reports a raised or lowered shield to the viewer's auto-weapon check.
 * Destroy, respawn and join packets remove entries.
 */
package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;

import dev.prisma.ac.data.PlayerData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShieldWatch {

    /**
     * Bits 0x1 and 0x2 come from equipment packets, and 0x4 and 0x8 from the living flags entry;
     * all four share one int per entity.
     */
    private static final int LIVING_FLAGS_INDEX = 8;
    private static final int MAIN_SHIELD = 0x1;
    private static final int OFF_SHIELD = 0x2;
    private static final int USING = 0x4;
    private static final int OFFHAND_ACTIVE = 0x8;

    private final Map<UUID, Map<Integer, Integer>> state = new ConcurrentHashMap<>();

    public void forget(UUID uuid) {
        state.remove(uuid);
    }

    public void onPacketSend(PacketSendEvent event, UUID uuid, PlayerData data) {
        PacketTypeCommon type = event.getPacketType();

        // This runs before the null check, so state is dropped even when there is no player data.
        if (type == PacketType.Play.Server.RESPAWN || type == PacketType.Play.Server.JOIN_GAME) {
            state.remove(uuid);
            return;
        }
        if (data == null) return;

        if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            Map<Integer, Integer> m = state.get(uuid);
            if (m != null) {
                for (int id : new WrapperPlayServerDestroyEntities(event).getEntityIds()) m.remove(id);
            }
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_EQUIPMENT) {
            WrapperPlayServerEntityEquipment w = new WrapperPlayServerEntityEquipment(event);
            int id = w.getEntityId();
            if (id == data.getEntityId()) return;
            Map<Integer, Integer> m = viewer(uuid);
            int before = m.getOrDefault(id, 0);
            int after = before;
            // Only the two hand slots change bits, and a null or non-shield item clears that
            // hand's bit.
            for (Equipment e : w.getEquipment()) {
                boolean shield = e.getItem() != null && e.getItem().getType() == ItemTypes.SHIELD;
                if (e.getSlot() == EquipmentSlot.MAIN_HAND) {
                    after = shield ? (after | MAIN_SHIELD) : (after & ~MAIN_SHIELD);
                } else if (e.getSlot() == EquipmentSlot.OFF_HAND) {
                    after = shield ? (after | OFF_SHIELD) : (after & ~OFF_SHIELD);
                }
            }
            update(event, data, m, id, before, after);
            return;
        }

        if (type == PacketType.Play.Server.ENTITY_METADATA) {
            WrapperPlayServerEntityMetadata w = new WrapperPlayServerEntityMetadata(event);
            int id = w.getEntityId();
            if (id == data.getEntityId()) return;
            for (EntityData<?> d : w.getEntityMetadata()) {
                // Only the first byte entry at the flags index is used: flag 0x01 sets USING and
                // 0x02 sets OFFHAND_ACTIVE, replacing the earlier use bits.
                if (d.getIndex() != LIVING_FLAGS_INDEX || !(d.getValue() instanceof Byte flags)) continue;
                Map<Integer, Integer> m = viewer(uuid);
                int before = m.getOrDefault(id, 0);
                int after = before & ~(USING | OFFHAND_ACTIVE);
                if ((flags & 0x01) != 0) after |= USING;
                if ((flags & 0x02) != 0) after |= OFFHAND_ACTIVE;
                update(event, data, m, id, before, after);
                return;
            }
        }
    }

    private Map<Integer, Integer> viewer(UUID uuid) {
        Map<Integer, Integer> m = state.computeIfAbsent(uuid, u -> new ConcurrentHashMap<>());
        // Above 512 entries the viewer's map is emptied, which limits its size but forgets all
        // current shield states.
        if (m.size() > 512) m.clear();
        return m;
    }

    // A shield counts as raised only while an item is in use and the active hand holds the shield.
    private static boolean raised(int bits) {
        if ((bits & USING) == 0) return false;
        // For example, 0x5 (main-hand shield, in use, main hand active) counts as raised, while
        // 0xD has the offhand active and no offhand shield, so it does not.
        return (bits & OFFHAND_ACTIVE) != 0 ? (bits & OFF_SHIELD) != 0 : (bits & MAIN_SHIELD) != 0;
    }

    private static void update(PacketSendEvent event, PlayerData data, Map<Integer, Integer> m,
                               int id, int before, int after) {
        // A zero state is removed rather than stored, so the map keeps only entities with at least
        // one bit set.
        if (after == 0) m.remove(id);
        else m.put(id, after);
        boolean was = raised(before);
        boolean now = raised(after);
        if (now && !was) {
            // A raised shield is reported after the packet is sent, with a marker from the
            // viewer's transactions; a lowered shield is reported at once.
            event.getTasksAfterSend().add(() -> data.getAutoWeaponCheck()
                    .onShieldShown(id, data.getTransactions().sendMarker()));
        } else if (was && !now) {
            data.getAutoWeaponCheck().onShieldLowered(id);
        }
    }
}
