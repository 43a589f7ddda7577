/*
 * Wraps one Bukkit player behind the platform-neutral PlayerHandle interface, mostly through
 * direct pass-throughs for state, movement and inventory. Items are matched by material name, so
 * the code also runs on servers whose Material enum lacks newer constants. The totem methods form
 * a sequence. stashOffhandTotem moves an offhand totem into a free main-inventory slot and returns
 * that slot. The caller then passes the slot to consumeTotem to spend one totem, or to
 * restoreTotem to put the stack back.
 */
package dev.prisma.ac.compat;

import dev.prisma.ac.platform.PlayerHandle;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

/** Thin proxy: a {@link PlayerHandle} over a live Bukkit player. */
public final class BukkitPlayerHandle implements PlayerHandle {
    /**
     * The live player, read at call time, so every value tracks the current game state.
     */
    private final Player player;

    public BukkitPlayerHandle(Player player) {
        this.player = player;
    }

    public Player player() {
        return player;
    }

    /** Lowercase material name of the item {@code player} is using; "?" when none,
     * or when the server lacks getItemInUse(). */
    public static String itemInUse(Player player) {
        // Catching Throwable also covers NoSuchMethodError on servers without getItemInUse.
        try {
            ItemStack itemInUse = player.getItemInUse();
            // A player drawing a bow yields "bow".
            return itemInUse == null ? "?" : itemInUse.getType().name().toLowerCase(Locale.ROOT);
        } catch (Throwable oldApi) {
            return "?";
        }
    }

    /** Is this item a totem? Matches by material name, so a jar built against a
     * newer MC than the running server still resolves the constant safely. */
    private static boolean isTotem(ItemStack item) {
        return item != null && item.getType() != null
            && item.getType().name().equals("TOTEM_OF_UNDYING");
    }

    private static boolean isEmpty(ItemStack item) {
        // The suffix match treats AIR, CAVE_AIR and VOID_AIR all as empty, along with null stacks.
        return item == null || item.getType() == null || item.getType().name().endsWith("AIR");
    }

    @Override public boolean isOnline() { return player.isOnline(); }
    @Override public boolean isDead() { return player.isDead(); }
    @Override public boolean hasBypass() { return player.hasPermission("prisma.bypass"); }
    @Override public boolean isCreativeOrSpectator() {
        GameMode gameMode = player.getGameMode();
        return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }
    @Override public boolean isFlying() { return player.isFlying(); }
    @Override public boolean isGliding() { return player.isGliding(); }
    @Override public boolean isInsideVehicle() { return player.isInsideVehicle(); }
    @Override public boolean canFly() { return player.getAllowFlight(); }
    @Override public int ping() { return player.getPing(); }
    @Override public double[] location() {
        Location l = player.getLocation();
        // Packed as [x, y, z, yaw, pitch], with the float angles widened to double.
        return new double[] {l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()};
    }
    @Override public float width() { return (float) player.getWidth(); }
    @Override public float height() { return (float) player.getHeight(); }

    @Override
    public boolean teleport(double x, double y, double z, float yaw, float pitch) {
        World world = player.getWorld();
        // Returns Bukkit's verdict, which is false when the teleport did not happen, for example
        // when a listener cancelled it.
        return player.teleport(new Location(world, x, y, z, yaw, pitch),
            PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    @Override public boolean insideBorder(double x, double z) {
        World world = player.getWorld();
        // The border is tested at the player's current Y, since only x and z are given.
        return world.getWorldBorder().isInside(
            new Location(world, x, player.getLocation().getY(), z));
    }

    @Override public void setVelocity(double x, double y, double z) {
        player.setVelocity(new Vector(x, y, z));
    }

    @Override public void leaveVehicle() { player.leaveVehicle(); }
    @Override public void closeInventory() { player.closeInventory(); }
    @Override public float fallDistance() { return player.getFallDistance(); }
    @Override public void setFallDistance(float blocks) { player.setFallDistance(blocks); }

    @Override public boolean offhandTotem() {
        return isTotem(player.getInventory().getItemInOffHand());
    }

    @Override public int stashOffhandTotem() {
        PlayerInventory inventory = player.getInventory();
        ItemStack offhand = inventory.getItemInOffHand();
        // -1 means nothing was stashed: either the offhand holds no totem, or no slot was free.
        if (!isTotem(offhand)) return -1;
        // Slots 9..35 are the main storage rows, skipping the hotbar 0..8; with 9 and 10 filled
        // and 11 empty, stash becomes 11.
        int stash = -1; // first free cell in the main inventory (9..35)
        for (int slot = 9; slot <= 35; slot++) {
            if (isEmpty(inventory.getItem(slot))) { stash = slot; break; }
        }
        if (stash < 0) return -1; // no room
        // The clone goes in before the offhand is cleared, and updateInventory then pushes both
        // changes to the client.
        inventory.setItem(stash, offhand.clone());
        inventory.setItemInOffHand(null);
        player.updateInventory();
        return stash;
    }

    @Override public void consumeTotem(int slot) {
        PlayerInventory inventory = player.getInventory();
        ItemStack stashed = inventory.getItem(slot);
        // Does nothing if the slot no longer holds a totem, for instance after the player moved
        // it.
        if (stashed == null || !isTotem(stashed)) return;
        // A stack of 3 drops to 2 and is written back, while a single totem empties the slot.
        if (stashed.getAmount() > 1) {
            stashed.setAmount(stashed.getAmount() - 1);
            inventory.setItem(slot, stashed);
        } else {
            inventory.setItem(slot, null);
        }
    }

    @Override public void restoreTotem(int slot) {
        PlayerInventory inventory = player.getInventory();
        ItemStack stashed = inventory.getItem(slot);
        // Restore only into a still-empty offhand: anything the player put there in the
        // meantime won.
        if (!isEmpty(inventory.getItemInOffHand()) || stashed == null || !isTotem(stashed)) return;
        // The whole stashed stack is cloned into the offhand before its slot is cleared.
        inventory.setItemInOffHand(stashed.clone());
        inventory.setItem(slot, null);
        player.updateInventory();
    }

    @Override public int craftingGridItems() {
        InventoryView view = player.getOpenInventory();
        // Only the player's own crafting view counts; any other container, a crafting table
        // included, reports 0.
        if (view.getType() != InventoryType.CRAFTING
            || !(view.getTopInventory() instanceof CraftingInventory craft)) return 0;
        int items = 0;
        for (ItemStack item : craft.getMatrix()) {
            // Sums stack amounts, not occupied cells, so stacks of 3 and 1 give 4.
            if (item != null && item.getType() != Material.AIR) items += item.getAmount();
        }
        return items;
    }

    /**
     * Delegates to the static helper, which works on a bare Player.
     */
    @Override public String itemInUse() { return itemInUse(player); }
}
