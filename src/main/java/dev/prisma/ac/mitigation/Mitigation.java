package dev.prisma.ac.mitigation;

import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.platform.ConfigView;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.PlayerHandle;
import dev.prisma.ac.util.Clock;

import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Turns a check's flag into in-game mitigation: hit cancel, setback to the
 * last safe position, dismount, fall damage, and timed cancel windows for
 * placing, breaking, inventory clicks and item use.
 *
 * <p>Mitigation is skipped when {@code mitigation.enabled} is off, when the
 * check's own {@code mitigate} setting is below 0.5, or when the platform is
 * in silent mode.</p>
 */
public final class Mitigation {

    /** Per-check setting lookup with a default value. */
    @FunctionalInterface
    public interface Setting {
        double get(String key, double def);
    }

    public static final class Config {
        public boolean enabled = true;
        public boolean setback = true;
        public double maxDistance = 30.0;
        public boolean dismount = true;

        /** Whether a NoFall flag applies the hidden fall distance. */
        public boolean fallDamage = true;

        // Default cancel durations (ms) when a check doesn't set its own.
        public long hitCancelMs = 1000;
        public long placeCancelMs = 2000;
        public long breakCancelMs = 2000;
        public long clickCancelMs = 2000;
        public long useCancelMs = 2000;

        /**
         * Cancel window (ms) for hits, placing and breaking when a movement
         * check reports an impossible move.
         */
        public long instantCancelMs = 500;

        /**
         * A missing section yields all defaults. Loaded values are clamped so the distance is at
         * least 1 and the durations are never negative.
         */
        public static Config from(ConfigView s) {
            Config c = new Config();
            if (s == null) {
                return c;
            }
            c.enabled = s.getBoolean("enabled", true);
            c.setback = s.getBoolean("setback", true);
            c.maxDistance = Math.max(1.0, s.getDouble("setbackMaxDistance", 30.0));
            c.dismount = s.getBoolean("dismount", true);
            c.fallDamage = s.getBoolean("fallDamage", true);
            c.hitCancelMs = Math.max(0, s.getLong("hitCancelMs", 1000));
            c.placeCancelMs = Math.max(0, s.getLong("placeCancelMs", 2000));
            c.breakCancelMs = Math.max(0, s.getLong("breakCancelMs", 2000));
            c.clickCancelMs = Math.max(0, s.getLong("clickCancelMs", 2000));
            c.useCancelMs = Math.max(0, s.getLong("useCancelMs", 2000));
            c.instantCancelMs = Math.max(0, s.getLong("instantCancelMs", 500));
            return c;
        }
    }

    /**
     * load replaces the whole object, so a reader sees either the old settings or the new ones,
     * never a mix.
     */
    private static volatile Config config = new Config();

    /** Test seam: when set, in-world actions are recorded here. */
    public static volatile BiConsumer<PlayerData, String> testHook;

    private Mitigation() {}

    public static void load(ConfigView file) {
        config = Config.from(file.section("mitigation"));
    }

    public static Config config() {
        return config;
    }

    /** The kind of mitigation a check applies. */
    public enum Kind {
        SETBACK, DISMOUNT, FALL, BLOCKS, HITS, INVENTORY, USE, NONE
    }

    /**
     * Classify a detector's category/name into the concrete mitigation it
     * applies. {@code apply} uses this so the described text matches the
     * actual action.
     */
    public static Kind kindOf(String category, String name) {
        // Only the name is lowercased. The category must match exactly, and an unknown category
        // maps to NONE.
        String n = name.toLowerCase(Locale.ROOT);
        switch (category) {
            case "Movement":
                switch (n) {
                    case "boatfly":
                    case "nosaddle":
                    case "mountspeed":
                        return Kind.DISMOUNT;        // vehicle checks punish by getting off
                    case "nofall":
                        return Kind.FALL;
                    case "timerdeficit":
                    case "clutch":
                        return Kind.NONE;
                    case "boatphysics":
                    case "horsephysics":
                    case "pigphysics":
                    case "striderphysics":
                    case "riptidephysics":
                        return Kind.NONE;
                    default:
                        return Kind.SETBACK;
                }
            case "Combat":
                // Every Combat check other than these three cancels hits.
                return n.equals("autototem") ? Kind.INVENTORY
                        : n.equals("projectileaim") ? Kind.USE
                        : n.equals("autoweapon") ? Kind.NONE
                        : Kind.HITS;
            case "Inventory":
                return Kind.INVENTORY;
            case "World":
                return (n.equals("edgetiming") || n.equals("afkmacro")) ? Kind.NONE
                        : n.equals("autofish") ? Kind.USE : Kind.BLOCKS;
            case "Scaffold":
                return Kind.BLOCKS;
            case "BadPackets":
                return Kind.SETBACK;
            case "Packet":
                switch (n) {
                    case "fastuse":
                        return Kind.USE;
                    case "blink":
                        return Kind.SETBACK;
                    case "fakelag":
                    case "pingspoof":
                        return Kind.HITS;
                    default:
                        return Kind.NONE;
                }
            case "Aim":
                return Kind.HITS;
            default:
                return Kind.NONE;
        }
    }

    /** Italian / English human description of a mitigation kind (UI strings). */
    public static String describe(Kind kind, boolean en) {
        // The en flag selects English. NONE falls through to the default.
        switch (kind) {
            case SETBACK:
                return en ? "sent back to the last safe position" : "riportato all'ultima posizione sicura";
            case DISMOUNT:
                return en ? "made to get off the vehicle" : "fatto scendere dal veicolo";
            case FALL:
                return en ? "the server applies the hidden fall damage" : "il server applica la caduta nascosta";
            case BLOCKS:
                return en ? "placing and breaking cancelled for a while"
                        : "piazzamenti e rotture annullati";
            case HITS:
                return en ? "hits cancelled for a while" : "colpi annullati per un po'";
            case INVENTORY:
                return en ? "inventory closed, clicks and hand swaps cancelled"
                        : "inventario chiuso, click e scambio di mano annullati";
            case USE:
                return en ? "item use and placing cancelled for a while"
                        : "uso degli oggetti e piazzamenti annullati";
            default:
                return en ? "none" : "nessuna";
        }
    }

    /** Mitigation is globally enabled, allowed by the check, and the platform isn't silent. */
    public static boolean allowed(Setting s) {
        // A per-check "mitigate" below 0.5 disables mitigation, and a check without the key counts
        // as enabled. With no platform, mitigation is allowed.
        if (!config.enabled || s.get("mitigate", 1.0) < 0.5) {
            return false;
        }
        Platform p = Platform.get();
        return p == null || !p.settings().isSilent();
    }

    /** Apply a categorized mitigation if both the global config and the
     *  per-check setting allow it.
     *
     *  @param s per-check settings (reads {@code mitigate}, {@code setback},
     *           {@code <mode>CancelMs}). */
    public static void apply(String category, String name, PlayerData data, Setting s) {
        long now = Clock.millis();
        Kind kind = kindOf(category, name);
        // Recorded before the allowed check, so safe-spot updates pause even when mitigation is
        // off or silent.
        if (kind == Kind.SETBACK || kind == Kind.DISMOUNT || kind == Kind.FALL) {
            data.getMitigation().noteMovementFlag(now);
        }
        if (!allowed(s)) {
            return;
        }

        // Read once so a concurrent load cannot mix two configs within one call.
        Config c = config;
        // Defaults to 0, so a check without its own hitCancelMs adds nothing here.
        long ownHits = (long) s.get("hitCancelMs", 0);
        // A check's own hit-cancel applies regardless of its kind.
        if (ownHits > 0) {
            data.blockAttacks(ownHits);
        }
        switch (kind) {
            case SETBACK:
                // The per-check "setback" key overrides the global flag. The global value is only
                // the default. DISMOUNT below reads the same key, but with the dismount flag as
                // its default.
                if (s.get("setback", c.setback ? 1.0 : 0.0) >= 0.5) {
                    setback(data);
                }
                break;
            case DISMOUNT:
                if (s.get("setback", c.dismount ? 1.0 : 0.0) >= 0.5) {
                    dismount(data, now);
                }
                break;
            case BLOCKS: {
                // The baritone check doesn't cancel placing unless configured to.
                long defPlace = lower(name).equals("baritone") ? 0 : c.placeCancelMs;
                long place = (long) s.get("placeCancelMs", defPlace);
                long brk = (long) s.get("breakCancelMs", c.breakCancelMs);
                if (place > 0) {
                    data.getMitigation().blockPlacing(place, now);
                }
                if (brk > 0) {
                    data.getMitigation().blockBreaking(brk, now);
                }
                // Only records for the test seam. The windows above are armed either way.
                hook(data, "blocks " + place + "/" + brk);
                break;
            }
            case HITS:
                // An own hit-cancel already applied above.
                if (ownHits <= 0 && c.hitCancelMs > 0) {
                    data.blockAttacks(c.hitCancelMs);
                    hook(data, "hits " + c.hitCancelMs);
                }
                break;
            case INVENTORY: {
                long clicks = (long) s.get("clickCancelMs", c.clickCancelMs);
                if (clicks > 0) {
                    data.getMitigation().blockClicks(clicks, now);
                    // The inventory is closed only when a click window is actually armed.
                    closeInventory(data, now);
                }
                break;
            }
            case USE: {
                long use = (long) s.get("useCancelMs", c.useCancelMs);
                if (use > 0) {
                    data.getMitigation().blockUse(use, now);
                    // Placing is blocked too, matching the USE description.
                    data.getMitigation().blockPlacing(use, now);
                    hook(data, "use " + use);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A movement check reported an impossible displacement. Depending on the
     * thresholds, cancels hits, placing and breaking for the configured
     * window, reports the event, and then sets the player back.
     */
    public static void impossibleMove(PlayerData data, Setting s, double meters,
                                      String check, boolean placeBreakByDefault) {
        // With placeBreakByDefault false both thresholds default to 0, which disables them unless
        // the check sets them. With the defaults, 0.7 blocks cancels but does not set back.
        double cancelAt = s.get("instantCancel", placeBreakByDefault ? 0.5 : 0.0);
        double setbackAt = s.get("instantSetback", placeBreakByDefault ? 1.0 : 0.0);
        boolean cancel = cancelAt > 0 && meters >= cancelAt;
        boolean rubber = setbackAt > 0 && meters >= setbackAt;
        if (!cancel && !rubber) {
            return;
        }
        long now = Clock.millis();
        PlayerMitigation m = data.getMitigation();
        // Noted before the allowed check, as in apply.
        m.noteMovementFlag(now);
        if (!allowed(s)) {
            return;
        }
        Config c = config;
        long ms = c.instantCancelMs;
        if (cancel && ms > 0) {
            data.blockAttacks(ms);
            m.blockPlacing(ms, now);
            m.blockBreaking(ms, now);
        }
        // Counted whenever mitigation is allowed, even if the cancel window is 0.
        m.instant++;
        String dist = String.format(Locale.ROOT, "%.2f", meters);
        data.debug("&7" + check + Lang.t(": spostamento impossibile di ",
                ": impossible movement of ") + dist + Lang.t(" blocchi", " blocks")
                + (cancel && ms > 0 ? Lang.t(", colpi annullati ", ", hits cancelled ")
                + ms + " ms" : "")
                + (rubber ? ", setback" : ""));
        hook(data, "instant " + check + " " + dist);
        // Only the global setback flag applies here, not a per-check one.
        if (rubber && c.setback) {
            setback(data);
        }
    }

    // ---------- mitigation primitives ----------

    /** Teleport the player back to their last safe spot. */
    public static void setback(PlayerData data) {
        PlayerMitigation m = data.getMitigation();
        long now = Clock.millis();
        // Setbacks are throttled to one per 250 ms. Neither the throttle nor a missing safe spot
        // touches the counters.
        if (now - m.lastSetbackAt < 250) {
            return;
        }
        // Safe-spot arrays are replaced and never mutated, so the captured spot stays fixed for
        // the task below.
        double[] spot = m.getSafe();
        if (spot == null) {
            return;
        }
        m.lastSetbackAt = now;
        m.setbacks++;
        // With a test hook set, the timestamp and counter are already updated but no teleport
        // happens.
        if (hook(data, "setback " + spot[1])) {
            return;
        }
        Platform p = Platform.get();
        if (p == null || !p.isRunning()) {
            return;
        }
        double maxSq = config.maxDistance * config.maxDistance;
        // Player lookup and teleport run on the server thread. State is rechecked there because it
        // may have changed meanwhile.
        p.runSync(() -> {
            PlayerHandle h = p.player(data.getUuid());
            if (h == null || !h.isOnline() || h.hasBypass() || h.isDead()) {
                return;
            }
            double[] here = h.location();
            double dx = here[0] - spot[0];
            double dy = here[1] - spot[1];
            double dz = here[2] - spot[2];
            // Squared distances avoid a sqrt. The default maxDistance of 30 compares against 900.
            if (dx * dx + dy * dy + dz * dz > maxSq) {
                return; // too far from the safe spot
            }
            // Leave the vehicle before teleporting.
            if (h.isInsideVehicle()) {
                h.leaveVehicle();
            }
            // Indices 3 and 4 keep the current view direction, so only the position changes.
            h.teleport(spot[0], spot[1], spot[2], (float) here[3], (float) here[4]);
        });
    }

    /** Make the player get off their vehicle. */
    private static void dismount(PlayerData data, long now) {
        PlayerMitigation m = data.getMitigation();
        // Dismounts are throttled to one per second.
        if (now - m.lastDismountAt < 1000) {
            return;
        }
        m.lastDismountAt = now;
        if (hook(data, "dismount")) {
            return;
        }
        Platform p = Platform.get();
        if (p == null || !p.isRunning()) {
            return;
        }
        p.runSync(() -> {
            PlayerHandle h = p.player(data.getUuid());
            if (h != null && h.isInsideVehicle() && !h.hasBypass()) {
                h.leaveVehicle();
            }
        });
    }

    /** Close the player's open inventory. */
    private static void closeInventory(PlayerData data, long now) {
        PlayerMitigation m = data.getMitigation();
        // Inventory closes are throttled to one per second.
        if (now - m.lastCloseAt < 1000) {
            return;
        }
        m.lastCloseAt = now;
        if (hook(data, "inventory closed")) {
            return;
        }
        Platform p = Platform.get();
        if (p == null || !p.isRunning()) {
            return;
        }
        p.runSync(() -> {
            PlayerHandle h = p.player(data.getUuid());
            if (h != null && !h.hasBypass()) {
                h.closeInventory();
            }
        });
    }

    /** Raise the player's fall distance to the hidden fall, so the server applies the damage. */
    public static void fallDamage(PlayerData data, double distance) {
        // Falls of 3 blocks or less are ignored. The hook label rounds to one decimal, so 4.26
        // becomes 4.3.
        if (!config.fallDamage || distance <= 3.0) {
            return;
        }
        if (hook(data, "fall " + Math.round(distance * 10.0) / 10.0)) {
            return;
        }
        Platform p = Platform.get();
        if (p == null || !p.isRunning()) {
            return;
        }
        p.runSync(() -> {
            PlayerHandle h = p.player(data.getUuid());
            if (h == null || !h.isOnline() || h.hasBypass() || h.canFly() || h.isInsideVehicle()) {
                return;
            }
            // max keeps a larger fall distance the server already tracks from being lowered.
            h.setFallDistance(Math.max(h.fallDistance(), (float) distance));
        });
    }

    /** Used by block listeners to report a cancelled interaction. */
    public static void countBlockCancelled(PlayerData data) {
        data.getMitigation().countBlockCancelled();
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static boolean hook(PlayerData data, String action) {
        // Read once into a local so clearing the hook concurrently cannot cause a null call. A
        // true result tells callers to skip the in-world action.
        BiConsumer<PlayerData, String> h = testHook;
        if (h != null) {
            h.accept(data, action);
            return true;
        }
        return false;
    }
}
