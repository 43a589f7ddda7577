/*
 * Keeps the anticheat's configuration in one Snapshot object that load builds in full and then
 * publishes with a single volatile write, so readers see either the old settings or the new ones,
 * never a mix. Each getter reads the current reference once and answers from it. Per-check numeric
 * options are kept by check name. getCheckValue returns zero for a few keys in silent mode, and
 * multiplies any buffer-limit key by a sensitivity factor: the check's own factor if it has one,
 * otherwise the global one.
 */
package dev.prisma.ac;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.mitigation.Mitigation;
import dev.prisma.ac.platform.ConfigView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Settings {
    /**
     * Indexed by sensitivity level 1 to 5, so slot 0 is never read; level 1 gives 2.0, level 3
     * gives 1.0 and level 5 gives 0.5.
     */
    private static final double[] LEVEL_FACTOR = {1.0, 2.0, 1.5, 1.0, 0.75, 0.5};
    /**
     * In silent mode getCheckValue returns 0.0 for these keys, ignoring both the configured value
     * and the caller's fallback.
     */
    private static final Set<String> SILENT_KEYS = Set.of(
            "hitCancelMs", "setback", "cancel", "challenge", "damage");
    /**
     * Caches the isScaledKey answer for each key string; it grows by one entry for each distinct
     * key ever asked about.
     */
    private static final Map<String, Boolean> SCALED = new ConcurrentHashMap<>();

    /**
     * Replaced whole on each load and never changed afterwards, so it can be read from any thread
     * without locking.
     */
    private volatile Snapshot snapshot = new Snapshot();

    private static final class Snapshot {
        final Map<String, Map<String, Double>> values = new HashMap<>();
        final Set<String> disabled = new HashSet<>();
        final Set<String> known = new HashSet<>();
        final Map<String, Double> factors = new HashMap<>();
        double globalFactor = 1.0;
        String alertFormat = Lang.t(
                "&8[&bPrisma&8] &f%player% &7ha fallito &f%check% &8(&7%info%&8) &8[&c%vl%&8]",
                "&8[&bPrisma&8] &f%player% &7failed &f%check% &8(&7%info%&8) &8[&c%vl%&8]");
        String alertClick = "/pban %player%";
        boolean silent;
        String punishCommand = "kick %player% Cheating";
        double vlLimit = 20;
        boolean punishEnabled;
        boolean alertsByDefault = true;
        boolean suggestPunishments = true;

        /**
         * A check with its own sensitivity uses that combined factor; every other check uses the
         * global one.
         */
        double factor(String check) {
            Double own = factors.get(check);
            return own == null ? globalFactor : own;
        }
    }

    public void load(ConfigView config) {
        Snapshot fresh = new Snapshot();
        fresh.alertFormat = config.getString("alert-format", fresh.alertFormat);
        fresh.alertClick = config.getString("alert-click", fresh.alertClick);
        fresh.silent = config.getBoolean("silent", false);
        // Mitigation loads its own settings from the same config, in the same call that builds the
        // new snapshot.
        Mitigation.load(config);
        fresh.punishCommand = config.getString("punish.command", fresh.punishCommand);
        fresh.punishEnabled = config.getBoolean("punish.enabled", false);
        fresh.suggestPunishments = config.getBoolean("punish.suggest", true);
        fresh.vlLimit = config.getDouble("punish.vl-limit", 20);
        fresh.alertsByDefault = config.getBoolean("alerts-by-default", true);
        fresh.globalFactor = levelFactor(config.getInt("sensitivity", 3));
        ConfigView checks = config.section("checks");
        if (checks != null) {
            for (String name : checks.keys()) {
                ConfigView section = checks.section(name);
                // Entries under checks that are not sections are skipped and do not count as
                // known.
                if (section == null) continue;
                fresh.known.add(name);
                if (!section.getBoolean("enabled", true)) fresh.disabled.add(name);
                Map<String, Double> map = new HashMap<>();
                for (String key : section.keys()) {
                    // Only numeric entries are stored; a numeric sensitivity entry is stored here
                    // as well.
                    if (section.isNumber(key)) map.put(key, section.getDouble(key, 0));
                }
                fresh.values.put(name, map);
                // Multiplies the global factor by the check's own factor: sensitivity 4 globally
                // (0.75) and 2 for the check (1.5) gives 1.125.
                if (section.isSet("sensitivity")) {
                    fresh.factors.put(name, fresh.globalFactor
                            * levelFactor(section.getInt("sensitivity", 3)));
                }
            }
        }
        // Published last, so no reader sees a snapshot that is still being filled.
        snapshot = fresh;
    }

    public static double levelFactor(int level) {
        // Levels outside 1 to 5, including 0 and negative values, map to the neutral 1.0.
        return level >= 1 && level <= 5 ? LEVEL_FACTOR[level] : 1.0;
    }

    public static boolean isScaledKey(String key) {
        // Matches keys such as maxBufferSpeed or reachMaxBuffer.
        return SCALED.computeIfAbsent(key, k -> k.startsWith("maxBuffer") || k.endsWith("MaxBuffer"));
    }

    public boolean isCheckEnabled(String name) {
        return !snapshot.disabled.contains(name);
    }

    public boolean hasSection(String name) {
        return snapshot.known.contains(name);
    }

    public double getCheckValue(String checkName, String key, double fallback) {
        // Reads the reference once so that a reload during this call cannot mix two snapshots.
        Snapshot current = snapshot;
        if (current.silent && SILENT_KEYS.contains(key)) return 0.0;
        Map<String, Double> map = current.values.get(checkName);
        Double value = map == null ? null : map.get(key);
        double result = value == null ? fallback : value;
        // Applied after the fallback is chosen, so defaults are scaled too: fallback 8 with factor
        // 1.125 gives 9.0.
        if (isScaledKey(key)) result *= current.factor(checkName);
        return result;
    }

    public double getSensitivityFactor(String checkName) {
        return snapshot.factor(checkName);
    }

    public boolean isSilent() { return snapshot.silent; }
    public String getAlertFormat() { return snapshot.alertFormat; }
    public String getAlertClick() { return snapshot.alertClick; }
    public String getPunishCommand() { return snapshot.punishCommand; }
    public double getVlLimit() { return snapshot.vlLimit; }
    public boolean isPunishEnabled() { return snapshot.punishEnabled; }
    public boolean isSuggestPunishments() { return snapshot.suggestPunishments; }
    public boolean isAlertsByDefault() { return snapshot.alertsByDefault; }
}
