// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.item.HashedStack;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Map;
import java.util.Optional;

/** A click in a window: newer clients send changed slots hashed, older ones as stacks. */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private int windowId;
    private int slot;
    private int button;
    private WindowClickType windowClickType;
    private Map<Integer, Optional<HashedStack>> hashedSlots;
    private Optional<Map<Integer, ItemStack>> slots;

    /**
     * Nothing is decoded here, unlike PacketEvents, which reads the packet's fields.
     */
    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientClickWindow(int windowId, int slot, int button, WindowClickType windowClickType,
            Map<Integer, Optional<HashedStack>> hashedSlots, Optional<Map<Integer, ItemStack>> slots) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
        this.hashedSlots = hashedSlots;
        this.slots = slots;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public WindowClickType getWindowClickType() {
        return windowClickType;
    }

    public Map<Integer, Optional<HashedStack>> getHashedSlots() {
        return hashedSlots;
    }

    public Optional<Map<Integer, ItemStack>> getSlots() {
        return slots;
    }

    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
    }
}
