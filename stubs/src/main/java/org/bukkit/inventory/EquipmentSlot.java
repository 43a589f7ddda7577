// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE }
