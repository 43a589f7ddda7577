/*
 * Checks what each client is actually sent: ores hidden until exposed, entities withheld behind
 * walls and destroyed after a grace time, and other players' health and equipment rewritten. The
 * seen and packet lines captured from each client's output are the evidence. Config changes then
 * show each rewrite can be switched off.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Anti-xray, entity visibility (anti-ESP) and fake stats, as the clients see them. */
class EspServicesTest extends ServiceHarness {

    @Test
    void antiXrayHidesOresUntilExposed() {
        run("block 1 62 1 COAL_ORE", "join Bob op");
        // The reply names what Bob sees at that spot, and coal_ore must not be among it.
        String hidden = run("seen Bob 1 62 1");
        assertTrue(hidden.contains("Bob sees") && !hidden.contains("coal_ore"), hidden);
        // Breaking the stone above exposes the ore: the client is sent the real block.
        run("gamemode Bob CREATIVE", "dig Bob 1 63 1 start", "tick 1");
        expect("Bob sees coal_ore at 1 62 1", "seen Bob 1 62 1");
        // A world left out of the anti-xray gets its chunks as they are.
        config("antiEsp.blocks.disabledWorlds", List.of("world"));
        // Bob rejoins so he is sent the chunk again under the new setting.
        run("quit Bob", "block 3 60 3 COAL_ORE", "join Bob op");
        expect("Bob sees coal_ore at 3 60 3", "seen Bob 3 60 3");
    }

    @Test
    void visibilityHidesEntitiesOutOfSight() {
        wall("STONE");
        run("join Bob op", "tick 40");
        // The zombie is 12 blocks out, behind the wall at z 6.
        String spawned = run("spawn ZOMBIE 0.5 64 12.5", "tick 4");
        String id = idIn(spawned);
        assertFalse(spawned.contains("Bob: [packet] SPAWN_ENTITY"), "tracked through a wall:\n" + spawned);
        wall("AIR");
        expect("Bob: [packet] SPAWN_ENTITY entityId=" + id, "tick 3");
        // Out of sight again: hidden once the grace time is over.
        wall("STONE");
        // Right after the wall returns, the entity is still kept because the grace time has not
        // passed.
        assertFalse(run("tick 3").contains("DESTROY_ENTITIES"));
        // The 800 ms wait gets past the grace time before the next ticks.
        pause(800);
        expect("Bob: [packet] DESTROY_ENTITIES entityIds=[" + id + "]", "tick 3");
    }

    @Test
    void fakeStatsSendOthersAFixedHealth() {
        run("join Bob op");
        String alice = idIn(run("join Alice", "tick 2"));
        String out = run("swing Bob", "attack Bob Alice");
        // Bob sees Alice's health in metadata index 9 as 20.0, whatever her real health is.
        assertTrue(out.contains("Bob: [packet] ENTITY_METADATA entityId=" + alice + " entityMetadata=[9:float=20.0]"), out);
        // A player's own health is never rewritten.
        assertTrue(out.contains("Alice: [packet] ENTITY_METADATA entityId=" + alice + " entityMetadata=[9:float=19.0]"), out);
        config("antiEsp.health.real", true);
        // With real health on, the second hit shows Bob her actual 18.0.
        expect("Bob: [packet] ENTITY_METADATA entityId=" + alice + " entityMetadata=[9:float=18.0]", "tick 10", "swing Bob", "attack Bob Alice");
    }

    @Test
    void fakeStatsTrimOthersEquipment() {
        run("join Bob op");
        String alice = idIn(run("join Alice", "tick 2"));
        String equipment = "Bob: [packet] ENTITY_EQUIPMENT entityId=" + alice + " equipment=[MAIN_HAND=";
        // A stack shows as one item, a worn sword as a new one.
        expect(equipment + "1xcobblestone]", "give Alice cobblestone 16", "give Alice iron_sword 1 damage 100", "tick 1");
        expect(equipment + "1xiron_sword]", "held Alice 1", "tick 1");
        config("antiEsp.equipment.hideCount", false, "antiEsp.equipment.hideDurability", false);
        expect(equipment + "16xcobblestone]", "held Alice 0", "tick 1");
        // With both options off, the real count and damage come through.
        expect(equipment + "1xiron_sword damage 100]", "held Alice 1", "tick 1");
    }

    /** A stone wall 13 wide and 7 high at z = 6, between the spawn and z = 12. */
    private void wall(String material) {
        // x runs from -6 to 6 (13 blocks) and y from 64 to 70 (7 blocks), all at z 6.
        for (int x = -6; x <= 6; x++) for (int y = 64; y <= 70; y++) run("block " + x + " " + y + " 6 " + material);
    }
}
