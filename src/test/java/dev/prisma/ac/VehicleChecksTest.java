/*
 * Drives mounts from Bob's client and expects the vehicle checks to raise alerts. drive spawns the
 * mount, runs any setup, seats Bob and builds the commands that move the vehicle one client tick
 * per position; alerts (from the base class) runs those commands and looks for each alert line.
 * rising makes a path that no mount's physics produces, and each test passes its mount, its item
 * and the alert lines it expects.
 */
package dev.prisma.ac;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** The vehicle checks: Bob's client drives the mount it sits on, up to the alert an op reads. */
class VehicleChecksTest extends CheckHarness {

    /**
     * Spawns the mount ("TYPE x y z [saddled]") away from Admin, runs the setup, seats Bob, waits
     * out the grace of a fresh mount; returns the lines driving it to each position, a client tick each.
     */
    private String[] drive(String mount, List<String> positions, String... setup) throws InterruptedException {
        ready("Bob");
        // Keeps only the digits after "entity id"; with no such line, replaceAll leaves the output
        // unchanged and the ride below would fail.
        String id = run("spawn " + mount).replaceAll("(?s).*entity id (\\d+).*", "$1");
        // The setup runs after the spawn and before Bob mounts, for items such as the steering
        // stick.
        run(setup);
        run("ride Bob " + id, "tick 3");
        Thread.sleep(1100);
        List<String> lines = new ArrayList<>();
        // Each position is four commands: the vehicle move, a tick end, a server tick, and a pong
        // for the server's ping.
        for (String at : positions) lines.addAll(List.of("vehicle Bob " + at, "tickend Bob", "tick 1", "pong Bob"));
        return lines.toArray(new String[0]);
    }

    /** Rising 0.07 faster every tick, as nothing but a cheat lifts a mount. */
    private static List<String> rising() {
        List<String> out = new ArrayList<>();
        // y = 64 + 0.035·i·(i+1), so the rise in tick i is 0.07·i: 64.07, 64.21, 64.42, with z
        // going forward 0.1 each tick.
        for (int i = 1; i <= 25; i++) out.add("10.5 " + (64 + 0.035 * i * (i + 1)) + " " + (2.5 + i * 0.1));
        return out;
    }

    @Test
    void boatFlyAndBoatPhysicsCatchABoatFlying() throws InterruptedException {
        alerts(drive("oak_boat 10.5 64 2.5", rising()), "Bob failed Movement boatfly (",
                "Bob failed Movement boatphysics (the boat is not where its physics takes it");
    }

    @Test
    void pigPhysicsCatchesAPigFlying() throws InterruptedException {
        // The saddled pig is steered with a carrot on a stick, given before Bob mounts.
        alerts(drive("pig 10.5 64 2.5 saddled", rising(), "give Bob carrot_on_a_stick"),
                "Bob failed Movement pigphysics (the pig is not where its physics takes it");
    }

    @Test
    void striderPhysicsCatchesAStriderFlying() throws InterruptedException {
        // The strider is steered with a warped fungus on a stick.
        alerts(drive("strider 10.5 64 2.5 saddled", rising(), "give Bob warped_fungus_on_a_stick"),
                "Bob failed Movement striderphysics (the strider is not where its physics takes it");
    }

    @Test
    void horsePhysicsAndMountSpeedCatchAHorseGallopingTooFast() throws InterruptedException {
        // A block a tick on the flat, where the horse's speed attribute allows about 0.63.
        List<String> gallop = new ArrayList<>();
        // 110 steps of one block each along z, flat at y 64.
        for (int i = 1; i <= 110; i++) gallop.add("10.5 64 " + (2.5 + i));
        alerts(drive("horse 10.5 64 2.5 saddled", gallop), "Bob failed Movement horsephysics (the horse is not where its physics takes it",
                "Bob failed Movement mountspeed (horse at 1.0 blocks/tick");
    }

    @Test
    void noSaddleCatchesSteeringAPigWithoutASaddle() throws InterruptedException {
        List<String> walk = new ArrayList<>();
        // Twelve steps of 0.1 on a pig spawned without "saddled".
        for (int i = 1; i <= 12; i++) walk.add("10.5 64 " + (2.5 + i * 0.1));
        alerts(drive("pig 10.5 64 2.5", walk), "Bob failed Movement nosaddle (riding pig without a saddle)");
    }
}
