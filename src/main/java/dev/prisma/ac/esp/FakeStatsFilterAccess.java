/*
 * Public static wrappers that pass their arguments and results straight to FakeStatsFilter's
 * package-private metadata and item spoofing, so these can be called without a filter instance.
 */
package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.item.ItemStack;

import java.util.List;

public final class FakeStatsFilterAccess {

    private FakeStatsFilterAccess() {
    }

    public static boolean spoof(List<EntityData<?>> data, boolean player, float value) {
        return FakeStatsFilter.spoofMetadata(data, player, value);
    }

    public static boolean item(ItemStack item, boolean durability, boolean count) {
        return FakeStatsFilter.spoofItem(item, durability, count);
    }
}
