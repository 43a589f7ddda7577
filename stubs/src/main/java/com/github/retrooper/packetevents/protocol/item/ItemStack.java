// Stand-in for PacketEvents (see README): only what Prisma calls.
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;

public class ItemStack {
    private final ItemType type;
    private int amount;
    private int damage;

    public ItemStack(ItemType type, int amount, int damage) {
        this.type = type;
        this.amount = amount;
        this.damage = damage;
    }

    public ItemType getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == null || type == ItemTypes.AIR || amount <= 0;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isDamageableItem() {
        // This stub checks only the kind's durability; real PacketEvents also treats an item
        // marked unbreakable as not damageable.
        return type != null && type.getMaxDurability() > 0;
    }

    public int getDamageValue() {
        return damage;
    }

    public void setDamageValue(int damage) {
        this.damage = damage;
    }

    @Override
    public String toString() {
        return amount + "x" + type + (damage != 0 ? " damage " + damage : "");
    }
}
