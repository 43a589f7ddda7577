package dev.prisma.ac.platform;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import dev.prisma.ac.Settings;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.check.combat.AuraBotCheck;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.ml.AimModel;
import dev.prisma.ac.record.RecorderService;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

/** Everything server-specific the engine needs, behind one seam. */
public abstract class Platform {

    /**
     * The field is volatile so that a platform installed by set() on one thread is visible to
     * readers on other threads without locking.
     */
    private static volatile Platform current;

    /** The platform of this runtime, or null before {@link #set} ran. */
    public static Platform get() {
        return current;
    }

    /**
     * This replaces any earlier platform. Passing null makes get() return null and running()
     * return false again.
     */
    public static void set(Platform platform) {
        current = platform;
    }

    /** Whether a platform is set and currently running. */
    public static boolean running() {
        // The field is read once into a local so that a concurrent set(null) between the null test
        // and isRunning() cannot cause a NullPointerException.
        Platform p = current;
        return p != null && p.isRunning();
    }

    public abstract Logger logger();

    public abstract File dataFolder();

    public abstract boolean isRunning();

    public abstract Settings settings();

    public abstract ConfigView config();

    public abstract String name();

    public abstract void runSync(Runnable task);

    public abstract void runAsync(Runnable task);

    public abstract PlayerHandle player(UUID uuid);

    public abstract BlockWorld world(UUID uuid);

    /**
     * Gate run by checks before alerting. True = the flag may be raised.
     */
    public abstract boolean allowFlag(PlayerData data, Check check, String detail,
                                      boolean stageGainInCycle);

    /**
     * Processes a confirmed check hit.
     */
    public abstract void handleViolation(PlayerData data, Check check, String detail);

    /**
     * Sends one debug line for the player.
     */
    public abstract void sendDebug(PlayerData data, String message);

    /** The recorder service, or null when the platform carries none. */
    public RecorderService recorder() {
        return null;
    }

    /** The aim model, or null when the platform carries none. */
    public AimModel aimModel() {
        return null;
    }

    /** The test bot for the player, or null when the platform provides none. */
    public AuraBotCheck.Bot testBot(UUID player) {
        return null;
    }

    /**
     * Platform-owned UpdateSign handling. Return true after consuming the packet.
     */
    public boolean onUpdateSign(PacketReceiveEvent event, PlayerData data) {
        // The default consumes nothing, so the packet stays with the caller.
        return false;
    }

    /** Whether this server sits behind a proxy. */
    public boolean behindProxy() {
        return false;
    }

    /**
     * Server tick rate; 20 by default.
     */
    public double tickRate() {
        // Override this when the server runs at another rate. The default assumes 20 ticks per
        // second.
        return 20.0;
    }
}
