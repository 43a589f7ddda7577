/*
 * Drives two Inventory checks with scripted client traffic from Bob and asserts the alert text
 * they produce, using the script builders of FightHarness.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

/** The Inventory checks, fed what their cheats send from Bob's client, up to the alert Admin reads. */
class InventoryChecksTest extends FightHarness {

    @Test
    void inventoryFlagsTurningWithAContainerOpen() throws Exception {
        ready("Bob");
        // The server opens a window for Bob (his settings menu) and his client confirms it.
        run(seq("perm Bob prisma.admin", "as Bob /prisma settings", ticks(3)));
        Thread.sleep(200);
        // After the start at yaw 0, the four looks go to 5, 10, 15 and 20, each a 5 degree turn,
        // which is the amount the alert reports.
        alerts(seq("look Bob 0 0", each(4, i -> "look Bob " + 5 * (i + 1) + " 0")),
                "Bob failed Inventory inventory (B: turns with a container open (5.0 degrees))");
    }

    /**
     * Each tick sends the move before the click, which is the order "after the movement" in the
     * alert refers to. The elytra in slot 37 is worn in the chest slot, which is why the alert
     * names a chestplate.
     */
    @Test
    void autoArmorFlagsArmourPutOnAfterTheMovementInTheSameTick() throws Exception {
        ready("Bob");
        // Shift clicks on boots and an elytra in the hotbar: the client puts them on and says so in the click.
        alerts(seq("give Bob LEATHER_BOOTS", "give Bob ELYTRA", ticks(1, "move Bob 0.5 64 0.6 ground", "click Bob 36 SHIFT_LEFT"),
                ticks(1, "move Bob 0.5 64 0.7 ground", "click Bob 37 SHIFT_LEFT")),
                "Bob failed Inventory autoarmor (P: chestplate equipped after the movement, within the tick)");
    }
}
