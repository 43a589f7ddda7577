// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: name, game mode, own inventory and the view it has open (its 2x2 crafting view when nothing else is). */
public abstract class HumanEntity extends LivingEntity implements AnimalTamer, InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final EntityEquipment equipment = new EntityEquipment(inventory);
    private final InventoryView craftingView = new InventoryView(new CraftingInventory(this, 4), inventory, this);
    private InventoryView openView = craftingView;
    private GameMode gameMode = GameMode.SURVIVAL;

    /** A human called name at loc (see Player). */
    protected HumanEntity(Location loc, String name, UUID uuid) {
        super(EntityType.PLAYER, loc, uuid);
        this.name = name;
    }

    /** Player attribute bases that differ from the generic defaults. */
    @Override protected double baseValue(Attribute attribute) {
        if (attribute == Attribute.MOVEMENT_SPEED) return 0.1;
        if (attribute == Attribute.ATTACK_DAMAGE) return 1.0;
        if (attribute == Attribute.WAYPOINT_TRANSMIT_RANGE || attribute == Attribute.WAYPOINT_RECEIVE_RANGE) return 6.0E7;
        return super.baseValue(attribute);
    }

    @Override public String getName() { return name; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return equipment; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public InventoryView getOpenInventory() { return openView; }
    /** Opens inventory over the player's own (closing what was open); returns the new view. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired here, so nothing can cancel the opening; on Bukkit, a
        // cancelled open returns null instead of a view.
        openView = new InventoryView(inventory, this.inventory, this);
        inventory.getViewers().add(this);
        opened(openView);
        return openView;
    }
    /** Back to the own crafting view, firing InventoryCloseEvent (when a server runs) for the view that closes. */
    public void closeInventory() {
        if (openView == craftingView) return;
        InventoryView closing = openView;
        openView = craftingView;
        closing.getTopInventory().getViewers().remove(this);
        if (org.bukkit.Bukkit.getServer() != null) {
            org.bukkit.Bukkit.getPluginManager().callEvent(new org.bukkit.event.inventory.InventoryCloseEvent(closing));
        }
    }
    /** Hook for Player: report an opened view. */
    protected void opened(InventoryView view) {
    }

}
