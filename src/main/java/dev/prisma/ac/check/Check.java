/*
 * Base class for detections: subclasses override the empty hooks for the inputs they inspect and
 * report through increaseBuffer or fail. Settings come from the running platform, or from a
 * default Settings when no platform exists, in which case flags go to testSink. fail runs its
 * steps in a fixed order: gate and riptide suppression, the platform's veto, then the replay
 * entry, the violation count, total and punish VL, mitigation, and finally the platform's
 * violation handling.
 */
package dev.prisma.ac.check;

import dev.prisma.ac.Settings;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.MovementUpdate;
import dev.prisma.ac.data.PacketSignal;
import dev.prisma.ac.data.PlaceInfo;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.RotationUpdate;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.util.Clock;

import java.util.Set;
import java.util.function.BiConsumer;

public abstract class Check {
    protected final PlayerData data;
    private final String name;
    private final String category;

    /**
     * Suspicion that builds up before a flag; it is kept between 0 and the limit passed to
     * increaseBuffer.
     */
    protected double buffer;
    private double violations;

    protected Check(PlayerData data, String category, String name) {
        this.data = data;
        this.category = category;
        this.name = name;
    }

    public void onRotation(RotationUpdate update) {
    }

    public void onMovement(MovementUpdate update) {
    }

    public void onBlockPlace(PlaceInfo info) {
    }

    public void onAttackContext(AttackInfo info) {
    }

    public void onPacketSignal(PacketSignal signal) {
    }

    public void onAttack() {
    }

    protected boolean isEnabled() {
        return settings().isCheckEnabled(name) && !gated();
    }

    private boolean gated() {
        return data.getGate().blocks(name, category, Clock.millis());
    }

    private static Settings settings() {
        Platform platform = Platform.get();
        // Without a platform, settings come from an empty Settings, so every check is enabled and
        // every option uses its fallback.
        return platform == null ? FACTORY : platform.settings();
    }

    private static final Settings FACTORY = new Settings();

    /**
     * Receives flags only when no platform is running.
     */
    public static volatile BiConsumer<Check, String> testSink;

    protected boolean isOutOfScope(double defaultWindow) {
        // combatOnly at 0.5 or more limits the check to players who were in combat within
        // combatWindow, which defaults to defaultWindow and is cast to long.
        if (setting("combatOnly", 0) < 0.5) {
            return false;
        }
        return !data.isInCombat((long) setting("combatWindow", defaultWindow));
    }

    protected double setting(String key, double fallback) {
        return settings().getCheckValue(name, key, fallback);
    }

    protected synchronized void increaseBuffer(double amount, double limit, String info) {
        if (silencedByRiptide()) {
            return;
        }
        // Capped at three times the limit. With limit 5, a buffer of 4.5 plus 1 reaches 5.5, is
        // reset to 0 and the check fails.
        buffer = Math.min(buffer + amount, limit * 3.0);
        data.debug("&7" + name + " buffer: " + Math.round(buffer * 100.0) / 100.0 + "/" + limit + " " + info);
        if (buffer > limit) {
            buffer = 0.0;
            fail(info);
        }
    }

    protected synchronized void decreaseBuffer(double amount) {
        buffer = Math.max(0.0, buffer - amount);
    }

    private static final Set<String> AIM_LIKE = Set.of(
            "reaction", "silentaura", "switchaura", "killaura", "aurabot", "triggerbot");

    private static final Set<String> RIPTIDE_KEEP = Set.of(
            "physics", "riptidephysics", "timer", "timerdeficit", "boatphysics", "boatfly",
            "horsephysics", "pigphysics", "striderphysics", "mountspeed", "nosaddle");

    private static final Set<String> RIPTIDE_SILENT_TOO = Set.of("movefix");

    protected final boolean silencedByRiptide() {
        // Movement checks are muted during the riptide window unless listed in RIPTIDE_KEEP;
        // movefix is muted whatever its category. For example, timer still runs during riptide.
        return ((category.equals("Movement") && !RIPTIDE_KEEP.contains(name)) || RIPTIDE_SILENT_TOO.contains(name))
                && data.inRiptideWindow();
    }

    protected synchronized void fail(String info) {
        // Checked again here because subclasses may call fail directly, without going through
        // increaseBuffer or isEnabled.
        if (gated()) {
            return;
        }
        if (silencedByRiptide()) {
            return;
        }
        Platform running = Platform.get();
        // The platform may veto the flag; it is told whether the check is punishable.
        if (running != null && !running.allowFlag(data, this, info, setting("punishable", 0) >= 0.5)) {
            return;
        }
        data.getReplay().event(Clock.millis(), "FLAG", category + " " + name + ": " + info);
        violations += 1.0;
        // These four checks are left out of aim flag timing even when they are in the Aim
        // category.
        if (!name.equals("rnn") && !name.equals("derp") && !name.equals("hugeturn")
                && !name.equals("fixedrange")
                && (category.equals("Aim") || AIM_LIKE.contains(name))) {
            data.noteAimFlag(Clock.millis());
        }
        double weight = setting("vlWeight", 1);
        data.addVl(weight);
        if (setting("punishable", 0) >= 0.5) {
            // Punishable checks add the same weight to both totals.
            data.addPunishVl(weight);
        }
        Mitigation.apply(category, name, data, this::setting);
        if (running == null) {
            BiConsumer<Check, String> sink = testSink;
            if (sink != null) sink.accept(this, info);
            return;
        }
        // Reached only after every suppression check has passed and mitigation has been applied.
        running.handleViolation(data, this, info);
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public double getViolations() {
        return violations;
    }

    public double getBuffer() {
        return buffer;
    }
}
