// Stand-in for the Paper API (see README): only what Prisma calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Listeners of this class are served through EntityDeathEvent's handler list. */
public class PlayerDeathEvent extends EntityDeathEvent {
    /**
     * There is no death message or keep-inventory setting, unlike Bukkit.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) {
        super(player, drops, droppedExp);
    }

    @Override public Player getEntity() { return (Player) entity; }
}
