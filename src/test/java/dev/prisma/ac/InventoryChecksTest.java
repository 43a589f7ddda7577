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
        alerts(seq("look Bob 0 0", each(4, i -> "look Bob " + 5 * (i + 1) + " 0")),
                "Bob failed Inventory inventory (B: turns with a container open (5.0 degrees))");
    }
}
