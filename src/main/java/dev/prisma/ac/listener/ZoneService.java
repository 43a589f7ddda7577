package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.CheckGate;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Resolves the configured zones for every online player and hands the
 * result to the player's {@link dev.prisma.ac.data.CheckGate}.
 *
 * <p>A rule is keyed on a world name or on a WorldGuard region id and
 * lists the check groups disabled there.</p>
 *
 * <p>WorldGuard is reached by reflection, so it is an optional
 * dependency: without it only world rules apply.</p>
 */
public final class ZoneService {

    private final PrismaPlugin plugin;

    /**
     * Volatile so a reload on one thread is seen by tick on another. load replaces the maps whole
     * and never edits them in place.
     */
    private volatile boolean enabled = true;
    /** lowercased world name -> group keys. */
    private volatile Map<String, Set<String>> worlds = Map.of();
    /** lowercased region id -> group keys. */
    private volatile Map<String, Set<String>> regions = Map.of();

    /** The WorldGuard query, or {@code null}: no region rules, the
     * integration turned off, no plugin, or the hook could not be set
     * up. */
    private WorldGuardHook worldGuard;

    /** Whether the last tick set a non-empty zone: the gate on the
     * wind-down pass below. */
    private boolean anyZoneSet;

    public ZoneService(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads `zones:` from the config; the grace window goes to
     * {@link CheckGate}.
     */
    public void load(FileConfiguration config) {
        enabled = config.getBoolean("zones.enabled", true);
        // A negative grace is clamped to 0; the default is 2000 ms.
        CheckGate.graceMs = Math.max(0L,
                config.getLong("zones.leaveGraceMs", 2000L));

        worlds = readRules(config.getConfigurationSection("zones.worlds"));
        regions = readRules(config.getConfigurationSection("zones.regions"));

        // Reset first, so a reload that drops the region rules or turns the integration off also
        // drops the old hook.
        worldGuard = null;
        // The hook is built only when there are region rules to use it and zones.worldguard is on
        // (default true).
        if (!regions.isEmpty()
                && config.getBoolean("zones.worldguard", true)) {
            if (Bukkit.getPluginManager().getPlugin("WorldGuard") == null) {
                plugin.getLogger().warning(Lang.t(
                        "zones.regions e' impostato ma WorldGuard non c'e': valgono solo i mondi.",
                        "zones.regions is set but WorldGuard is missing: only worlds apply."));
            } else worldGuard = WorldGuardHook.create(plugin);
        }
    }

    /**
     * Rules from a config section: each key holds a group name or a
     * list of them.  Keys are lowercased so that {@code Spawn} and
     * {@code spawn} match; values go through {@link CheckGate#key}.
     */
    static Map<String, Set<String>> readRules(ConfigurationSection section) {
        if (section == null) return Map.of();
        Map<String, Set<String>> map = new HashMap<>();
        for (String key : section.getKeys(false)) {
            // A single value is read as a one-item list.
            List<String> values = section.isList(key)
                    ? section.getStringList(key)
                    : List.of(String.valueOf(section.get(key)));
            Set<String> set = new LinkedHashSet<>();
            for (String value : values) {
                // Null and blank entries are dropped. A key left with no groups is not stored, so
                // it never matches.
                if (value != null && !value.isBlank())
                    set.add(CheckGate.key(value));
            }
            if (!set.isEmpty())
                map.put(key.toLowerCase(Locale.ROOT), set);
        }
        return map;
    }

    /**
     * The groups the matching rules disable.  {@code label} collects
     * the matched world and regions.
     *
     * <p>The union, deliberately: a player standing inside a
     * {@code Spawn} region inside the {@code spawn} world is covered
     * by both rules.</p>
     */
    public static Set<String> resolve(String world,
                                      Collection<String> regionIds,
                                      Map<String, Set<String>> worlds,
                                      Map<String, Set<String>> regions,
                                      StringBuilder label) {
        // Insertion-ordered: the world's groups come first, then each matching region's, each
        // group kept once.
        Set<String> out = new LinkedHashSet<>();
        Set<String> byWorld = world == null
                ? null : worlds.get(world.toLowerCase(Locale.ROOT));
        if (byWorld != null) {
            out.addAll(byWorld);
            // The label keeps the world name in its original case.
            label.append(Lang.t("mondo ", "world ")).append(world);
        }
        if (regionIds != null) {
            for (String id : regionIds) {
                Set<String> byRegion = regions.get(id.toLowerCase(Locale.ROOT));
                if (byRegion != null) {
                    out.addAll(byRegion);
                    // Separator only between entries, for example "world spawn, region Shop".
                    label.append(label.length() > 0 ? ", " : "")
                            .append(Lang.t("regione ", "region ")).append(id);
                }
            }
        }
        return out;
    }

    /**
     * Resolves the zones of every online player and expires the
     * gates' stale entries.
     */
    public void tick() {
        long now = Clock.millis();
        // False when zones are disabled or no rule of either kind exists.
        boolean rules = enabled && (!worlds.isEmpty() || !regions.isEmpty());

        // The full pass is skipped only when there are no rules and the last tick left no zone
        // set. After rules disappear, one more full pass runs to clear the zones.
        if (!rules && !anyZoneSet) {
            // No rules and no zone left set: only expire the gates.
            for (PlayerData data : plugin.getDataManager().all()) {
                data.getGate().prune(now);
            }
            return;
        }

        boolean any = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getDataManager().get(player.getUniqueId());
            if (data == null) continue;

            // Pruned before setZone on every path.
            data.getGate().prune(now);

            if (!rules) {   // rules gone: clear the zones still set
                data.getGate().setZone(Set.of(), "", now);
                continue;
            }
            Location location = player.getLocation();
            // Without WorldGuard an empty region list resolves the
            // world alone.
            List<String> ids = worldGuard == null
                    ? List.of() : worldGuard.regionsAt(location);
            StringBuilder label = new StringBuilder();
            Set<String> disabled = resolve(
                    location.getWorld() == null ? null : location.getWorld().getName(),
                    ids, worlds, regions, label);
            data.getGate().setZone(disabled, label.toString(), now);
            // Stays false when every player resolved to nothing, letting a later tick without
            // rules take the short path.
            any |= !disabled.isEmpty();
        }
        // Written only after the whole loop, so it reflects every online player.
        anyZoneSet = any;
    }

    public boolean hasWorldGuard() { return worldGuard != null; }

    /**
     * The region query, behind reflection so WorldGuard stays an
     * optional dependency.
     */
    static final class WorldGuardHook {

        private final PrismaPlugin plugin;
        private final Object query;
        private final Method adapt;
        private final Method applicable;
        /**
         * Resolved once from the first region's class and reused for every later region.
         */
        private Method getId;
        /**
         * Set on the first failed query and never reset. Only a new hook from load turns regions
         * back on.
         */
        private boolean broken;

        private WorldGuardHook(PrismaPlugin plugin, Object query,
                               Method adapt, Method applicable) {
            this.plugin = plugin;
            this.query = query;
            this.adapt = adapt;
            this.applicable = applicable;
        }

        static WorldGuardHook create(PrismaPlugin plugin) {
            try {
                // Chain by reflection:
                // WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery(). The
                // query is made once and reused for every lookup.
                Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
                Object wg = wgClass.getMethod("getInstance").invoke(null);
                Object platform = wgClass.getMethod("getPlatform").invoke(wg);
                Object container = platform.getClass().getMethod("getRegionContainer")
                        .invoke(platform);
                Object query = container.getClass().getMethod("createQuery")
                        .invoke(container);

                Class<?> adapter = Class.forName(
                        "com.sk89q.worldedit.bukkit.BukkitAdapter");
                // BukkitAdapter.adapt turns a Bukkit Location into the WorldEdit Location that
                // getApplicableRegions takes.
                Method adapt = adapter.getMethod("adapt", Location.class);
                Class<?> weLocation = Class.forName(
                        "com.sk89q.worldedit.util.Location");
                Method applicable = query.getClass().getMethod(
                        "getApplicableRegions", weLocation);

                plugin.getLogger().info(Lang.t(
                        "Zone: regioni di WorldGuard attive.",
                        "Zones: WorldGuard regions active."));
                return new WorldGuardHook(plugin, query, adapt, applicable);
            }
            catch (Throwable missingWorldGuard) {
                plugin.getLogger().warning(Lang.t(
                        "Zone: WorldGuard non leggibile (",
                        "Zones: WorldGuard not readable (")
                        + missingWorldGuard + Lang.t(
                        "): valgono solo i mondi.",
                        "): only worlds apply."));
                return null;
            }
        }

        /**
         * The ids of the regions covering the location; empty on a
         * position in no region and, once a query has failed, forever.
         */
        List<String> regionsAt(Location location) {
            if (broken) return List.of();
            try {
                // Bukkit Location to WorldEdit Location to the applicable region set, which is
                // iterated for ids.
                Object set = applicable.invoke(query, adapt.invoke(null, location));
                List<String> ids = new ArrayList<>();
                for (Object region : (Iterable<?>) set) {
                    if (getId == null)
                        getId = region.getClass().getMethod("getId");
                    // String.valueOf turns a null id into "null" rather than failing.
                    ids.add(String.valueOf(getId.invoke(region)));
                }
                return ids;
            }
            catch (Throwable troubles) {
                // One failure disables the hook for good, so the warning is logged once instead of
                // every tick.
                broken = true;
                plugin.getLogger().warning(Lang.t(
                        "Zone: lettura delle regioni di WorldGuard fallita (",
                        "Zones: reading WorldGuard regions failed (")
                        + troubles + Lang.t(
                        "): da ora valgono solo i mondi.",
                        "): from now on only worlds apply."));
                return List.of();
            }
        }
    }
}
