/*
 * Decides, for each viewer, which other players, mobs, dropped items and decorations the client
 * may receive, and hides the ones that no sight ray from the viewer's eye can reach. tick settles
 * the spawn packets that holdSpawn queued, then checks a staggered subset of online viewers. Each
 * check covers players plus non-player entities bucketed by chunk column, and spends a shared
 * voxel budget on hidden and least recently checked targets first. Per-viewer ViewerState maps
 * entity ids to Track records holding what is hidden, when it was checked, seen or forced visible,
 * and any locator-bar waypoint. Damage, world-change and quit handlers plus blockTrackStart adjust
 * the same records outside the tick.
 */
package dev.prisma.ac.esp;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.compat.Compat;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;
import dev.prisma.ac.util.IntMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

/**
 * Serves as a Bukkit listener for the damage, world-change and quit handlers below, and as the
 * TabGuard that EspPacketListener queries through isEnabled, consumeTabRemove, holdSpawn and
 * waypoints.
 */
public final class VisibilityService implements Listener, EspPacketListener.TabGuard {

    private final PrismaPlugin plugin;

    /**
     * Marked volatile so that a reader on another thread, such as the packet side calling
     * isEnabled or holdSpawn, sees the value most recently written by load.
     */
    private volatile boolean enabled;
    private boolean hidePlayers = true;
    private boolean hideMobs = true;
    private boolean hideItems = true;
    private boolean hideDecorations = true;
    private double maxDistance = 64.0;
    private double entityDistance = 48.0;
    /**
     * Distance in blocks, measured in 3D from the eye, within which update and blockTrackStart
     * treat a target as visible without casting any rays.
     */
    private double alwaysVisible = 2.0;
    /**
     * After a target is last seen, a failed ray test may hide it only once this many milliseconds
     * have passed. With the default 700, a target seen at 1000 ms stays shown until 1700 ms.
     */
    private long graceMillis = 700L;
    /**
     * Viewers are split into this many groups, and each group is checked every stagger ticks. The
     * same value plus 3 is the number of ticks ahead used to predict eye and target movement.
     */
    private int stagger = 2;
    /**
     * Counted in rays. It is multiplied by VOXELS_PER_RAY to get the voxel budget, so the default
     * 4000 gives 128000 voxel steps per tick, shared among the viewers due that tick.
     */
    private int rayBudget = 4000;
    private boolean thirdPerson = true;
    /**
     * Counts ticks only while enabled. It serves as the time base for motion samples, lastEye and
     * the per-tick column cache, not as a wall clock.
     */
    private int tickCounter;
    /**
     * MARGIN pads a target's box and MAX_SHIFT caps how far its predicted motion may stretch the
     * box, both passed to SightModel.expand.
     */
    private static final double MARGIN = 0.3;
    private static final double MAX_SHIFT = 2.0;
    private static final int VOXELS_PER_RAY = 32;
    /**
     * When the budget runs out, a hidden target within STARVE_SHOW_DISTANCE blocks is shown once
     * it has gone unchecked for STARVE_MILLIS. A far target waits STARVE_FAR_MILLIS instead.
     */
    private static final long STARVE_MILLIS = 300L;
    private static final double STARVE_SHOW_DISTANCE = 16.0;
    /**
     * After blockTrackStart refuses an arrival, later requests for the same target are refused
     * without rays for this many milliseconds.
     */
    private static final long TRACK_BLOCK_MILLIS = 500L;
    private static final long STARVE_FAR_MILLIS = 2500L;

    /**
     * Targets farther than farDistance, in 3D, are ray-tested with viewpoints that leave out
     * third-person cameras, and are re-tested at most once per farIntervalMs.
     */
    private double farDistance = 40.0;
    private long farIntervalMs = 400L;

    /**
     * Per-category tracking ranges taken from the defaults or the spigot default section.
     * worldRanges caches per-world overrides by world name, and typeRanges caches the resolved
     * range per entity type for each world name.
     */
    private final Map<String, Integer> trackingRanges = new HashMap<>();
    private final Map<String, Map<String, Integer>> worldRanges = new HashMap<>();
    private org.bukkit.configuration.file.YamlConfiguration spigotConfig;
    private final Map<String, EnumMap<EntityType, Integer>> typeRanges = new HashMap<>();
    /**
     * Non-player candidates per world, keyed by chunk column. The map is rebuilt whenever
     * tickCounter moves past columnsTick.
     */
    private final Map<org.bukkit.World, Map<Integer, List<Candidate>>> columns = new HashMap<>();
    private int columnsTick = -1;

    /**
     * Snapshot of a candidate entity with its x and z taken when the columns were built. The
     * horizontal prefilter in evaluate uses these stored coordinates instead of asking the entity
     * again.
     */
    private static final class Candidate {
        final Entity entity;
        final int id;
        final double x, z;

        Candidate(Entity entity, int id, double x, double z) {
            this.entity = entity;
            this.id = id;
            this.x = x;
            this.z = z;
        }
    }

    /**
     * Copies a target's hidden state and last check time when targets are collected. The sort in
     * evaluate then compares fixed keys even while update changes the underlying Track.
     */
    private static final class Slot {
        final Entity entity;
        final int id;
        final Track track;
        final boolean hidden;
        final long lastChecked;

        Slot(Entity entity, int id, Track track) {
            this.entity = entity;
            this.id = id;
            this.track = track;
            // A slot counts as hidden only if it has a track whose hidden field is set; a target
            // with no track sorts with the shown ones.
            this.hidden = track != null && track.hidden != null;
            this.lastChecked = track == null ? 0L : track.lastCheck;
        }
    }

    /**
     * State one viewer keeps about one entity id. hidden holds the entity instance while this
     * class hides it and is null otherwise. forcedUntil comes from onDamage, seenPass records the
     * last evaluate pass that listed the entity, and blockedUntil comes from blockTrackStart.
     * waypoint and waypointOf carry the locator-bar pair and its player.
     */
    private static final class Track {
        Entity hidden;
        long lastCheck;
        long visibleSince;
        long forcedUntil;
        int seenPass;
        long blockedUntil;
        LocatorBarDirection.Pair waypoint;
        Player waypointOf;
    }

    /**
     * hiddenCount mirrors the number of tracks with hidden set and lets several paths exit early
     * when it is zero. pass is bumped once per evaluate. lastEye holds x, y, z and the tickCounter
     * value of the previous check.
     */
    private static final class ViewerState {
        final IntMap<Track> tracks = new IntMap<>(64);
        int hiddenCount;
        int pass;
        double[] lastEye;

        /**
         * Returns the existing track or creates and stores an empty one. Callers therefore create
         * tracks only when they must record something.
         */
        Track track(int id) {
            Track t = tracks.get(id);
            if (t == null) {
                t = new Track();
                tracks.put(id, t);
            }
            return t;
        }
    }

    /**
     * One voxel cache per world. tick clears every cache at the start of each tick, so rays always
     * read blocks from the current tick.
     */
    private final Map<World, BukkitVoxels> voxels = new HashMap<>();
    /**
     * Per entity id, an array of x, y, z, the tick of that sample, then vx, vy, vz in blocks per
     * tick, as filled by velocity.
     */
    private final IntMap<double[]> motion = new IntMap<>(256);
    private final Map<UUID, ViewerState> viewers = new HashMap<>();
    /**
     * Holds "viewerUUID:targetUUID" keys added just before pairClient hides a player.
     * consumeTabRemove removes each key once, letting the packet side pick out the tab-list
     * removal that follows that hide. It is a concurrent set because consumeTabRemove is a
     * TabGuard entry point.
     */
    private final java.util.Set<String> suppressTabRemove = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final LocatorBarDirection.Filter waypoints = new LocatorBarDirection.Filter();
    private boolean locatorBar = true;
    private double locatorBarStep = 5.0;

    /**
     * Looks up the locator-bar attributes and game rule when the class is first used. On a server
     * whose API lacks them, the lookup throws and is caught, so everything stays null. RULE is
     * left null unless both attributes exist, and the rest of the class reads RULE == null as "no
     * locator bar".
     */
    private static final class WaypointApi {
        static final org.bukkit.attribute.Attribute TRANSMIT;
        static final org.bukkit.attribute.Attribute RECEIVE;
        static final org.bukkit.GameRule<Boolean> RULE;

        static {
            org.bukkit.attribute.Attribute t = null;
            org.bukkit.attribute.Attribute r = null;
            org.bukkit.GameRule<Boolean> rule = null;
            try {
                t = org.bukkit.attribute.Attribute.WAYPOINT_TRANSMIT_RANGE;
                r = org.bukkit.attribute.Attribute.WAYPOINT_RECEIVE_RANGE;
                rule = org.bukkit.GameRule.LOCATOR_BAR;
            } catch (Throwable ignored) {
                t = null;
                r = null;
                rule = null;
            }
            TRANSMIT = t;
            RECEIVE = r;
            RULE = (t == null || r == null) ? null : rule;
        }
    }

    private boolean hideOnTrack = true;
    /**
     * A single-element array so lineOfSight can decrement it in place. tick resets it to max(400,
     * rayBudget * 32 / 4), which is 32000 with the default budget, and every blockTrackStart call
     * during that tick draws from it.
     */
    private final int[] trackBudget = {0};
    /**
     * Set while this class itself shows an entity. blockTrackStart then returns false, so the
     * track start caused by that show is not refused again.
     */
    private boolean showing;
    /**
     * Counters shown by diagnose. They grow only in blockTrackStart and are never reset here.
     */
    private long trackBlocked;
    private long trackAllowed;

    public VisibilityService(PrismaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads every setting under antiEsp, with clamps: stagger at least 1, rayBudget at least 200,
     * farDistance at least 16, farIntervalMs at least 50. graceSeconds is turned into
     * milliseconds, so 0.7 becomes 700. When the feature ends up disabled, showAll restores
     * everything this class had hidden.
     */
    public void load(FileConfiguration config) {
        this.enabled = config.getBoolean("antiEsp.enabled", true);
        this.maxDistance = config.getDouble("antiEsp.maxDistance", 64.0);
        this.alwaysVisible = config.getDouble("antiEsp.alwaysVisible", 2.0);
        this.graceMillis = (long) (config.getDouble("antiEsp.graceSeconds", 0.7) * 1000.0);
        this.stagger = Math.max(1, config.getInt("antiEsp.stagger", 2));
        this.hidePlayers = config.getBoolean("antiEsp.entities.players", true);
        this.locatorBar = config.getBoolean("antiEsp.entities.locatorBar", true);
        this.locatorBarStep = LocatorBarDirection.step(config.getDouble("antiEsp.entities.locatorBarStep", 5.0));
        this.hideMobs = config.getBoolean("antiEsp.entities.mobs", true);
        this.hideItems = config.getBoolean("antiEsp.entities.items", true);
        this.hideDecorations = config.getBoolean("antiEsp.entities.decorations", true);
        this.entityDistance = config.getDouble("antiEsp.entities.maxDistance", 48.0);
        this.rayBudget = Math.max(200, config.getInt("antiEsp.rayBudget", 4000));
        this.thirdPerson = config.getBoolean("antiEsp.thirdPerson", true);
        this.hideOnTrack = config.getBoolean("antiEsp.hideOnTrack", true);
        this.farDistance = Math.max(16.0, config.getDouble("antiEsp.farDistance", 40.0));
        this.farIntervalMs = Math.max(50L, config.getLong("antiEsp.farIntervalMs", 400L));

        loadTrackingRanges();

        if (!enabled) showAll();
    }

    /**
     * Resets every range cache, puts back the built-in defaults, then replaces each category with
     * the positive value from spigot's default world settings. If the spigot configuration is
     * absent or reading it throws, the defaults stay and spigotConfig remains null, so rangesFor
     * then uses the defaults for every world.
     */
    private void loadTrackingRanges() {
        trackingRanges.clear();
        worldRanges.clear();
        typeRanges.clear();
        spigotConfig = null;
        trackingRanges.put("players", 128);
        trackingRanges.put("animals", 96);
        trackingRanges.put("monsters", 96);
        trackingRanges.put("misc", 96);
        trackingRanges.put("display", 128);
        trackingRanges.put("other", 64);
        try {
            org.bukkit.configuration.file.YamlConfiguration spigot = Bukkit.spigot().getSpigotConfig();
            if (spigot == null) return;
            spigotConfig = spigot;
            for (String key : new ArrayList<>(trackingRanges.keySet())) {
                int v = spigot.getInt("world-settings.default.entity-tracking-range." + key, -1);
                if (v > 0) trackingRanges.put(key, v);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Built once per world name: a copy of the global ranges, overridden by any positive value in
     * that world's own spigot section. Reading fails quietly and keeps the global values.
     */
    private Map<String, Integer> rangesFor(org.bukkit.World world) {
        if (world == null || spigotConfig == null) return trackingRanges;
        return worldRanges.computeIfAbsent(world.getName(), name -> {
            Map<String, Integer> m = new HashMap<>(trackingRanges);
            try {
                for (String key : trackingRanges.keySet()) {
                    int v = spigotConfig.getInt("world-settings." + name + ".entity-tracking-range." + key, -1);
                    if (v > 0) m.put(key, v);
                }
            } catch (Throwable ignored) {
            }
            return m;
        });
    }

    /**
     * Reads the global player range only, not a per-world override, and falls back to 128.
     */
    public int playerTrackingRange() {
        return trackingRanges.getOrDefault("players", 128);
    }

    private EnumMap<EntityType, Integer> typeRangesOf(org.bukkit.World world) {
        return typeRanges.computeIfAbsent(world.getName(), k -> new EnumMap<>(EntityType.class));
    }

    private int trackingRangeFor(Entity e) {
        return trackingRangeFor(e, typeRangesOf(e.getWorld()));
    }

    /**
     * The first entity of a given type seen in a world fixes the cached range for that whole type.
     * Later entities of the same type reuse it without re-running the instanceof checks.
     */
    private int trackingRangeFor(Entity e, EnumMap<EntityType, Integer> m) {
        EntityType type = e.getType();
        Integer v = m.get(type);
        if (v == null) {
            v = computeTrackingRange(e);
            m.put(type, v);
        }
        return v;
    }

    /**
     * Maps the entity to one of spigot's tracking categories. The checks run in order, so Player
     * wins before any other test and anything unmatched lands in "other". A category missing from
     * the map falls back to 96.
     */
    private int computeTrackingRange(Entity e) {
        String key;
        if (e instanceof Player) key = "players";
        else if (e instanceof org.bukkit.entity.Monster
                || e instanceof org.bukkit.entity.Slime
                || e instanceof org.bukkit.entity.Ghast
                || e instanceof org.bukkit.entity.Phantom
                || e instanceof org.bukkit.entity.Raider) key = "monsters";
        else if (e instanceof org.bukkit.entity.Animals
                || e instanceof org.bukkit.entity.Ambient
                || e instanceof org.bukkit.entity.WaterMob
                || e instanceof org.bukkit.entity.Villager
                || e instanceof org.bukkit.entity.Golem
                || e instanceof org.bukkit.entity.Allay) key = "animals";
        else if (e instanceof org.bukkit.entity.Item
                || e instanceof org.bukkit.entity.ArmorStand
                || e instanceof org.bukkit.entity.Hanging
                || e instanceof org.bukkit.entity.Projectile
                || e instanceof org.bukkit.entity.ExperienceOrb) key = "misc";
        else if (e instanceof org.bukkit.entity.Display) key = "display";
        else key = "other";
        Integer v = rangesFor(e.getWorld()).get(key);
        return v == null ? 96 : v;
    }

    /**
     * Converts the viewer's view distance from chunks to blocks, with a floor of 32. For example,
     * 10 chunks gives 160. If the per-player call throws, the world's view distance is used.
     */
    private double viewCap(Player viewer) {
        int chunks;
        try {
            chunks = viewer.getViewDistance();
        } catch (Throwable broken) {
            chunks = viewer.getWorld().getViewDistance();
        }
        return Math.max(32.0, chunks * 16.0);
    }

    /**
     * Uses horizontal distance only, since range is compared on the x/z plane at any height. A
     * viewer at (0, 0) and a target at (3, 4) are 5 apart, whatever their y values.
     */
    public static double trackedDistance(double viewerX, double viewerZ, double targetX, double targetZ) {
        return Math.hypot(viewerX - targetX, viewerZ - targetZ);
    }

    /**
     * Builds a square column of half-width r around x, z that spans the given heights, matching
     * the horizontal test in trackedDistance.
     */
    public static org.bukkit.util.BoundingBox trackingBox(double x, double z, double r, double minY, double maxY) {
        return new org.bukkit.util.BoundingBox(x - r, minY, z - r, x + r, maxY, z + r);
    }

    private double range(Player viewer, Entity target) {
        return range(viewCap(viewer), target);
    }

    private double range(double viewCap, Entity target) {
        return range(viewCap, target, typeRangesOf(target.getWorld()));
    }

    /**
     * Takes the larger of the configured hiding distance and the tracking range (capped by view
     * distance) plus 2. A mob with tracking 96, a view cap of 160 and entityDistance 48 gets
     * max(48, 98) = 98. Beyond that horizontal range, update shows the target instead of testing
     * it.
     */
    private double range(double viewCap, Entity target, EnumMap<EntityType, Integer> types) {
        double configured = target instanceof Player ? maxDistance : entityDistance;
        double tracking = Math.min(trackingRangeFor(target, types), viewCap);
        return Math.max(configured, tracking + 2.0);
    }

    /**
     * The first call in a new tick drops every world's cached columns. Each world is then scanned
     * once per tick through getEntities, and only non-player entities in hidden categories are
     * bucketed by their chunk coordinates. One Location is reused for every entity to read
     * positions.
     */
    private Map<Integer, List<Candidate>> columnsOf(org.bukkit.World world) {
        if (columnsTick != tickCounter) {
            columns.clear();
            columnsTick = tickCounter;
        }
        Map<Integer, List<Candidate>> m = columns.get(world);
        if (m != null) return m;
        m = new HashMap<>();
        Location tmp = new Location(world, 0, 0, 0);
        for (Entity e : world.getEntities()) {
            if (e instanceof Player) continue;
            if (!category(e)) continue;
            e.getLocation(tmp);
            int cx = Location.locToBlock(tmp.getX()) >> 4;
            int cz = Location.locToBlock(tmp.getZ()) >> 4;
            m.computeIfAbsent(columnKey(cx, cz), k -> new ArrayList<>())
                    .add(new Candidate(e, e.getEntityId(), tmp.getX(), tmp.getZ()));
        }
        columns.put(world, m);
        return m;
    }

    /**
     * Puts the chunk x in the high 16 bits and the low 16 bits of chunk z in the low bits. For
     * example, cx = 2 and cz = 3 give (2 << 16) ^ 3 = 131075.
     */
    private static int columnKey(int cx, int cz) {
        return (cx << 16) ^ (cz & 0xFFFF);
    }

    /**
     * Search radius for the column scan: the largest category range in the world, capped by view
     * distance, plus 2, and never less than either configured distance. Every target that
     * range(...) could still accept therefore falls inside the scanned chunks.
     */
    private double searchRange(Player viewer) {
        int max = 0;
        for (int v : rangesFor(viewer.getWorld()).values()) max = Math.max(max, v);
        return Math.max(Math.max(maxDistance, entityDistance), Math.min(max, viewCap(viewer)) + 2.0);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns true only for the first call after pairClient registered this viewer:target pair,
     * because the key is removed as it is read.
     */
    @Override
    public boolean consumeTabRemove(UUID viewer, UUID target) {
        return suppressTabRemove.remove(viewer + ":" + target);
    }

    /**
     * Per-tick driver. It does nothing while disabled, and runs cleanup once every 200 counted
     * ticks.
     */
    public void tick() {
        if (!enabled) return;
        tickCounter++;
        if (tickCounter % 200 == 0) cleanup();

        // The voxel caches are emptied before any ray, so block changes since the last tick are
        // seen.
        for (BukkitVoxels v : voxels.values()) v.clear();
        trackBudget[0] = Math.max(400, rayBudget * VOXELS_PER_RAY / 4);
        // Held spawns are settled first, so their blockTrackStart calls draw on the fresh
        // trackBudget.
        decideHeldSpawns();

        List<Player> players = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        List<Player> due = new ArrayList<>();
        // Picks viewers by their index in the online list. With stagger 2 on tick 7, the viewers
        // at indices 1, 3, 5 and so on are checked.
        for (int i = 0; i < players.size(); i++) {
            if (i % stagger == tickCounter % stagger) due.add(players.get(i));
        }
        if (due.isEmpty()) return;
        // The per-tick voxel budget is split evenly among due viewers, with a floor of 400. For
        // example, 4000 rays * 32 / 10 viewers = 12800 voxels each.
        final int share = Math.max(400, rayBudget * VOXELS_PER_RAY / due.size());
        for (Player viewer : due) {
            // Spectators and holders of the bypass permission get everything shown again instead
            // of being checked.
            if (viewer.getGameMode() == org.bukkit.GameMode.SPECTATOR
                    || viewer.hasPermission("prisma.esp.bypass")) {
                showEverything(viewer);
            } else {
                // Each viewer gets a new budget array, so one viewer's rays cannot use up
                // another's share.
                evaluate(viewer, players, new int[]{share});
                updateWaypoints(viewer);
            }
        }
    }

    /**
     * Gathers the targets for one viewer, orders them, and runs update on each with a shared
     * budget. Afterwards it shows hidden non-player entities that this pass did not list.
     */
    private void evaluate(Player viewer, List<Player> players, int[] budget) {
        World world = viewer.getWorld();
        BukkitVoxels w = voxels.get(world);
        // A cache built for an older instance of this world is replaced, so rays never read blocks
        // from an unloaded World object.
        if (w == null || w.getWorld() != world) {
            w = new BukkitVoxels(world);
            voxels.put(world, w);
        }
        Location eye = viewer.getEyeLocation();
        double[] eyeNow = {eye.getX(), eye.getY(), eye.getZ()};
        ViewerState st = state(viewer.getUniqueId());
        double[] predicted = predictEye(w, st, eyeNow);
        Vector dir = eye.getDirection();
        double[] look = {dir.getX(), dir.getY(), dir.getZ()};
        // Two viewpoint sets are built: one with third-person cameras when enabled, for near
        // targets, and one without, for targets past farDistance.
        double[][] views = SightModel.viewpoints(w, eyeNow, predicted, look, thirdPerson);
        double[][] coarseViews = SightModel.viewpoints(w, eyeNow, predicted, look, false);
        // Incrementing the pass before any target is seen lets seenPass tell this pass apart from
        // the previous ones.
        int pass = ++st.pass;

        List<Slot> targets = new ArrayList<>();
        long now = Clock.millis();
        final double farSq = farDistance * farDistance;
        double ex = eye.getX(), ez = eye.getZ();
        if (hidePlayers) {
            Location tmp = new Location(world, 0, 0, 0);
            for (Player target : players) {
                if (target == viewer) continue;
                // A player in another world is shown with the untrack flag, so any locator-bar
                // waypoint for that pair is released as well as the entity.
                if (target.getWorld() != world) {
                    show(viewer, st, st.tracks.get(target.getEntityId()), target, true);
                    continue;
                }
                int id = target.getEntityId();
                Track t = st.tracks.get(id);
                long last = t == null ? 0L : t.lastCheck;
                // Saves work on far players. A player checked less than farIntervalMs ago and
                // farther than farDistance horizontally is left out. With the defaults, one 60
                // blocks away checked 200 ms earlier is skipped this pass.
                if (last != 0L && now - last < farIntervalMs) {
                    target.getLocation(tmp);
                    double dx = tmp.getX() - ex, dz = tmp.getZ() - ez;
                    if (dx * dx + dz * dz > farSq) continue;
                }
                targets.add(new Slot(target, id, t));
            }
        }
        if (hideMobs || hideItems || hideDecorations) {
            double r = searchRange(viewer);
            Map<Integer, List<Candidate>> cols = columnsOf(world);
            // Converts the search square into chunk bounds. For example, an eye at x = 100 with r
            // = 98 covers chunks 0 to 12 on that axis.
            int x0 = Location.locToBlock(ex - r) >> 4, x1 = Location.locToBlock(ex + r) >> 4;
            int z0 = Location.locToBlock(ez - r) >> 4, z1 = Location.locToBlock(ez + r) >> 4;
            for (int cx = x0; cx <= x1; cx++) {
                for (int cz = z0; cz <= z1; cz++) {
                    List<Candidate> list = cols.get(columnKey(cx, cz));
                    if (list == null) continue;
                    for (Candidate c : list) {
                        double dx = c.x - ex, dz = c.z - ez;
                        // The chunk grid over-covers, so each candidate is also checked against
                        // the exact square of half-width r.
                        if (Math.abs(dx) > r || Math.abs(dz) > r) continue;
                        Track t = st.tracks.get(c.id);
                        long last = 0L;
                        if (t != null) {
                            // seenPass is stamped before the far-skip test. A candidate skipped
                            // only for being far and recently checked is therefore not treated as
                            // gone by the sweep below.
                            t.seenPass = pass;
                            last = t.lastCheck;
                        }
                        if (last != 0L && now - last < farIntervalMs && dx * dx + dz * dz > farSq) continue;
                        targets.add(new Slot(c.entity, c.id, t));
                    }
                }
            }
        }
        // Puts hidden targets first, then the ones checked longest ago, with never-checked ones
        // (0) at the front of each group. When the budget runs out, hidden and stale targets have
        // already had their rays.
        targets.sort((a, b) -> a.hidden != b.hidden
                ? (a.hidden ? -1 : 1)
                : Long.compare(a.lastChecked, b.lastChecked));

        final double cap = viewCap(viewer);
        final EnumMap<EntityType, Integer> types = typeRangesOf(world);
        for (Slot s : targets) {
            update(viewer, st, s, w, eye, views, coarseViews, range(cap, s.entity, types), budget, now);
        }

        // Shows hidden non-player entities that this pass did not list, for example because they
        // left the search square or were removed. Players are excluded, since the player loop
        // above never stamps seenPass.
        if (st.hiddenCount > 0) {
            List<Track> gone = new ArrayList<>();
            st.tracks.forEachValue(t -> {
                if (t.hidden != null && !(t.hidden instanceof Player) && t.seenPass != pass) gone.add(t);
            });
            for (Track t : gone) show(viewer, st, t, t.hidden);
        }
    }

    private ViewerState state(UUID viewer) {
        ViewerState st = viewers.get(viewer);
        if (st == null) {
            st = new ViewerState();
            viewers.put(viewer, st);
        }
        return st;
    }

    /**
     * Stores the current eye together with tickCounter for next time and returns null on a
     * viewer's first check. Otherwise SightModel.predict gets the elapsed tick count and a horizon
     * of stagger + 3 ticks.
     */
    private double[] predictEye(SightModel.Voxels w, ViewerState st, double[] eye) {
        double[] prev = st.lastEye;
        st.lastEye = new double[]{eye[0], eye[1], eye[2], tickCounter};
        if (prev == null) return null;
        return SightModel.predict(w, eye, prev, tickCounter - prev[3], stagger + 3, 1.5);
    }

    /**
     * Returns the position, sample tick and per-tick velocity of a target, computed at most once
     * per tick per entity id. A non-player's first sample takes the server velocity, while a
     * player's first sample has zero velocity. Later samples divide the displacement by the ticks
     * elapsed, for gaps of 1 to 20 ticks: 1.0 block over 2 ticks gives 0.5. A result faster than 4
     * blocks per tick (squared speed above 16) is zeroed as a jump.
     */
    private double[] velocity(Entity target) {
        Location l = target.getLocation();
        int id = target.getEntityId();
        double[] m = motion.get(id);
        if (m != null && m[3] == tickCounter) return m;
        double[] next = {l.getX(), l.getY(), l.getZ(), tickCounter, 0, 0, 0};
        if (m == null && !(target instanceof Player)) {
            Vector v = target.getVelocity();
            next[4] = v.getX();
            next[5] = v.getY();
            next[6] = v.getZ();
        } else if (m != null) {
            double ticks = tickCounter - m[3];
            if (ticks > 0 && ticks <= 20) {
                next[4] = (l.getX() - m[0]) / ticks;
                next[5] = (l.getY() - m[1]) / ticks;
                next[6] = (l.getZ() - m[2]) / ticks;
                if (next[4] * next[4] + next[5] * next[5] + next[6] * next[6] > 16.0) next[4] = next[5] = next[6] = 0.0;
            }
        }
        motion.put(id, next);
        return next;
    }

    /**
     * Says whether the configured categories cover a non-player entity. Living mobs of the listed
     * boss and oversized types are excluded from hiding even when mobs are enabled, and any other
     * kind of entity returns false. Callers deal with players before calling this.
     */
    private boolean category(Entity e) {
        if (e instanceof Item) return hideItems;
        if (e instanceof ArmorStand || e instanceof Hanging) return hideDecorations;
        if (e instanceof LivingEntity) {
            if (!hideMobs) return false;
            String type = e.getType().name();
            return !type.equals("ENDER_DRAGON") && !type.equals("WITHER")
                    && !type.equals("GHAST") && !type.equals("HAPPY_GHAST")
                    && !type.equals("GIANT") && !type.equals("WARDEN");
        }
        return false;
    }

    /**
     * Decides and applies one target's state for one viewer. Tracks are created only once a
     * decision is reached, so targets that are skipped or out of range leave no new record.
     */
    private void update(Player viewer, ViewerState st, Slot slot, BukkitVoxels w, Location eye,
                        double[][] views, double[][] coarseViews, double range, int[] budget, long now) {
        Entity target = slot.entity;
        Track t = slot.track;
        Location loc = target.getLocation();
        double distance = loc.distance(eye);
        // Past horizontal range the target is shown. That clears any hiding this class did, and
        // the check stops there.
        if (trackedDistance(eye.getX(), eye.getZ(), loc.getX(), loc.getZ()) > range) {
            show(viewer, st, t, target);
            return;
        }
        boolean far = distance > farDistance;
        long last = t == null ? 0L : t.lastCheck;
        // A far target checked less than farIntervalMs ago keeps its current state and uses no
        // budget.
        if (far && last != 0L && now - last < farIntervalMs) return;

        boolean shouldSee;
        if (distance <= alwaysVisible || mustShow(viewer, target, now, t)) {
            shouldSee = true;
        } else {
            // A result of -1, whether from an empty budget or from the ray test, leaves the target
            // undecided this pass.
            int result = budget[0] <= 0 ? -1 : lineOfSight(w, far ? coarseViews : views, target, budget, far);
            if (result == -1) {
                long starve = far ? STARVE_FAR_MILLIS : STARVE_MILLIS;
                // While undecided, only a hidden target within 16 blocks is shown, and only when
                // it has gone unchecked past the starve time. For example, a near mob checked 400
                // ms ago passes the 300 ms limit. lastCheck stays unchanged, so the target keeps
                // its early place in the next sort.
                if (t != null && t.hidden != null && distance <= STARVE_SHOW_DISTANCE && (last == 0L || now - last > starve)) {
                    t.visibleSince = now;
                    show(viewer, st, t, target);
                }
                return;
            }
            shouldSee = result == 1;
        }

        if (t == null) t = st.track(slot.id);
        t.seenPass = st.pass;
        t.lastCheck = now;
        if (shouldSee) {
            t.visibleSince = now;
            t.blockedUntil = 0L;
            show(viewer, st, t, target);
        } else if (t.visibleSince == 0L || now - t.visibleSince >= graceMillis) {
            hide(viewer, st, t, target);
        }
    }

    /**
     * Form used by diagnose, which has no track in hand; it looks the track up by entity id.
     */
    private boolean mustShow(Player viewer, Entity target, long now) {
        ViewerState st = viewers.get(viewer.getUniqueId());
        return mustShow(viewer, target, now, st == null ? null : st.tracks.get(target.getEntityId()));
    }

    /**
     * Lists the cases that keep a target visible without rays: glowing, a visible custom name on a
     * non-player, marker armor stands, sharing a vehicle either way, the viewer holding the leash,
     * and the viewer owning the tamed animal. A forced window set by onDamage also counts. If
     * getLeashHolder throws IllegalStateException, the leash test is skipped.
     */
    private boolean mustShow(Player viewer, Entity target, long now, Track track) {
        if (target.isGlowing()) return true;
        if (!(target instanceof Player) && target.isCustomNameVisible() && target.getCustomName() != null) return true;
        if (target instanceof ArmorStand stand && stand.isMarker()) return true;
        if (viewer.getVehicle() == target || target.getVehicle() == viewer) return true;
        if (target instanceof LivingEntity living && living.isLeashed()) {
            try {
                if (living.getLeashHolder() == viewer) return true;
            } catch (IllegalStateException ignored) {
            }
        }
        AnimalTamer owner = target instanceof Tameable tameable && tameable.isTamed() ? tameable.getOwner() : null;
        if (owner != null && viewer.getUniqueId().equals(owner.getUniqueId())) return true;
        return track != null && now < track.forcedUntil;
    }

    /**
     * Builds coloured, translated chat lines that explain, for up to max targets sorted by 3D
     * distance, why each one is shown or hidden. It uses a new voxel cache and a budget of
     * 1073741823 per target, so each line of sight is fully resolved, and reports the voxels
     * consumed. It leaves the tick's caches and budgets alone.
     */
    public List<String> diagnose(Player viewer, int max) {
        List<String> out = new ArrayList<>();
        out.add("&7anti-ESP " + (enabled ? Lang.t("&aacceso","&aon") : Lang.t("&cSPENTO","&cOFF"))
                + Lang.t("&7, sempre visibile entro &f","&7, always visible within &f") + alwaysVisible
                + Lang.t("&7 blocchi, mob &f","&7 blocks, mobs &f") + hideMobs + Lang.t("&7, giocatori &f","&7, players &f")
                + hidePlayers + Lang.t("&7, terza persona &f","&7, third person &f") + thirdPerson
                + "&7, budget &f" + (rayBudget * VOXELS_PER_RAY) + Lang.t("&7 blocchi/tick","&7 blocks/tick"));
        out.add(Lang.t("&7arrivi (Paper): ","&7arrivals (Paper): ") + (Compat.PAPER_TRACK_EVENT && hideOnTrack
                ? "&f" + trackBlocked + Lang.t("&7 bloccati (non visti), &f","&7 blocked (not seen), &f") + trackAllowed + Lang.t("&7 lasciati passare","&7 let through")
                : Lang.t("&8non attivo (","&8inactive (") + (hideOnTrack
                ? Lang.t("serve Paper","needs Paper") : "hideOnTrack: false") + ")"));
        out.add("&7locator bar: " + (WaypointApi.RULE == null ? Lang.t("&8non c'e' su questo server","&8not on this server")
                : !locatorBar ? Lang.t("&7chi e' nascosto ne esce (locatorBar: false)","&7hidden players leave it (locatorBar: false)")
                : Lang.t("&7chi e' nascosto resta come direzione, a passi di &f","&7hidden players stay as a direction, in steps of &f")
                + locatorBarStep + Lang.t("&7 gradi","&7 degrees"))
                + Lang.t("&7, coppie nascoste &f","&7, hidden pairs &f") + waypoints.hiddenPairs());
        out.add(Lang.t("&7raggio (in pianta, a ogni quota): tracciamento del server &f","&7range (horizontal, at any height): server tracking &f") + rangesFor(viewer.getWorld())
                + Lang.t("&7, taglio della distanza di visualizzazione &f","&7, view-distance cap &f") + Math.round(viewCap(viewer))
                + Lang.t("&7, lontani da &f","&7, far beyond &f") + farDistance
                + Lang.t("&7 (ogni ","&7 (every ") + farIntervalMs + " ms)");
        if (viewer.getGameMode() == org.bukkit.GameMode.SPECTATOR || viewer.hasPermission("prisma.esp.bypass")) {
            out.add("&c" + viewer.getName() + Lang.t(" e' spettatore o ha prisma.esp.bypass: vede tutto"," is a spectator or has prisma.esp.bypass: sees everything"));
        }

        World world = viewer.getWorld();
        BukkitVoxels w = new BukkitVoxels(world);
        Location eye = viewer.getEyeLocation();
        double[] eyeNow = {eye.getX(), eye.getY(), eye.getZ()};
        ViewerState vst = viewers.get(viewer.getUniqueId());
        double[] prev = vst == null ? null : vst.lastEye;
        double[] predicted = prev == null ? null
                : SightModel.predict(w, eyeNow, prev, Math.max(1, tickCounter - prev[3]), stagger + 3, 1.5);
        Vector dir = eye.getDirection();
        double[][] views = SightModel.viewpoints(w, eyeNow, predicted,
                new double[]{dir.getX(), dir.getY(), dir.getZ()}, thirdPerson);
        double[][] coarseViews = SightModel.viewpoints(w, eyeNow, predicted,
                new double[]{dir.getX(), dir.getY(), dir.getZ()}, false);
        out.add(Lang.t("&7occhi a y=&f","&7eyes at y=&f") + Math.round(eye.getY() * 10) / 10.0
                + Lang.t("&7, punti di vista: &f","&7, viewpoints: &f") + views.length
                + Lang.t("&7, nascoste da noi: &f","&7, hidden by us: &f") + (vst == null ? 0 : vst.hiddenCount));

        List<Entity> targets = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p != viewer && p.getWorld() == world) targets.add(p);
        }
        double r = searchRange(viewer);
        for (Entity e : world.getNearbyEntities(trackingBox(eye.getX(), eye.getZ(), r,
                world.getMinHeight(), world.getMaxHeight()))) {
            if (e instanceof Player) continue;
            if (category(e)) targets.add(e);
        }
        targets.sort(java.util.Comparator.comparingDouble(e -> e.getLocation().distanceSquared(eye)));
        long now = Clock.millis();
        int shown = 0;
        for (Entity target : targets) {
            // The counter goes up before the limit test, so with max 5 the sixth target prints the
            // "more" line, which counts targets.size() - max remaining.
            if (shown++ >= max) {
                out.add(Lang.t("&8... altre ","&8... more: ") + (targets.size() - max));
                break;
            }
            double distance = target.getLocation().distance(eye);
            double flat = trackedDistance(eye.getX(), eye.getZ(),
                    target.getLocation().getX(), target.getLocation().getZ());
            double dy = target.getLocation().getY() - viewer.getLocation().getY();
            Track tr = vst == null ? null : vst.tracks.get(target.getEntityId());
            boolean ours = tr != null && tr.hidden != null;
            double range = range(viewer, target);
            String reason;
            if (target instanceof Player && !hidePlayers) {
                reason = Lang.t("categoria non nascosta (antiEsp.entities.players: false)","category not hidden (antiEsp.entities.players: false)");
            } else if (flat > range) {
                reason = Lang.t("fuori raggio (","out of range (") + Math.round(range)
                        + Lang.t(" in pianta: il server non la manda)"," horizontal: the server does not send it)");
            } else if (distance <= alwaysVisible) {
                reason = Lang.t("entro il raggio sempre visibile","within the always-visible radius");
            } else if (mustShow(viewer, target, now)) {
                reason = Lang.t("sempre mostrata (glowing, nome, mezzo, tuo animale, ti ha colpito)","always shown (glowing, name tag, vehicle, your pet, hit you)");
            } else {
                boolean far = distance > farDistance;
                // An almost unlimited budget keeps the test from giving up. The difference
                // afterwards is the number of voxels the rays crossed.
                int[] budget = {1073741823};
                int res = lineOfSight(w, far ? coarseViews : views, target, budget, far);
                int used = 1073741823 - budget[0];
                reason = Lang.t("linea di vista","line of sight") + (far ? Lang.t(" (lontana)"," (far)") : "") + ": "
                        + (res == 1 ? Lang.t("&aVISIBILE","&aVISIBLE") : Lang.t("&cNASCOSTA","&cHIDDEN"))
                        + " &7(" + used + Lang.t(" blocchi attraversati)"," blocks crossed)");
            }
            out.add((ours ? Lang.t("&c[nascosta] ","&c[hidden] ") : Lang.t("&a[mostrata] ","&a[shown] ")) + "&f" + target.getType().name().toLowerCase()
                    + " &8#" + target.getEntityId() + " &7d=&f" + Math.round(distance * 10) / 10.0
                    + Lang.t(" &7pianta=&f"," &7flat=&f") + Math.round(flat * 10) / 10.0 + " &7dy=&f" + (dy >= 0 ? "+" : "") + Math.round(dy * 10) / 10.0
                    + " &7canSee=&f" + viewer.canSee(target)
                    + (ours && tr.waypoint != null ? Lang.t(" &7barra=&f"," &7bar=&f") + (tr.waypoint.sent() ? Lang.t("direzione","direction") : "-") : "") + " &7-> " + reason);
        }
        if (targets.isEmpty()) out.add(Lang.t("&7nessuna entita' entro ","&7no entities within ") + entityDistance + Lang.t(" blocchi"," blocks"));
        return out;
    }

    private int lineOfSight(BukkitVoxels w, double[][] views, Entity target, int[] budget) {
        return lineOfSight(w, views, target, budget, false);
    }

    /**
     * Tests against the outermost vehicle, climbing at most 4 levels, with a box that covers the
     * vehicle and its passenger stack. The root's velocity stretches the box over stagger + 3
     * ticks, capped by MAX_SHIFT and padded by MARGIN. The sample points are built from both the
     * real and the stretched box, with the coarse flag passed through.
     */
    private int lineOfSight(BukkitVoxels w, double[][] views, Entity target, int[] budget, boolean coarse) {
        Entity root = target;
        for (int i = 0; i < 4 && root.getVehicle() != null; i++) root = root.getVehicle();
        org.bukkit.util.BoundingBox b = root.getBoundingBox().clone();
        addPassengers(b, root, 0);
        double[] v = velocity(root);
        double[] real = {b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
        double[] box = SightModel.expand(real[0], real[1], real[2], real[3], real[4], real[5],
                v[4], v[5], v[6], stagger + 3, MAX_SHIFT, MARGIN);
        return SightModel.visible(w, views, SightModel.points(real, box, coarse), budget);
    }

    /**
     * Adds passengers at depths 0 to 3, so at most four levels below the given vehicle.
     */
    private static void addPassengers(org.bukkit.util.BoundingBox box, Entity vehicle, int depth) {
        if (depth > 3) return;
        for (Entity passenger : vehicle.getPassengers()) {
            box.union(passenger.getBoundingBox());
            addPassengers(box, passenger, depth + 1);
        }
    }

    /**
     * Only players can be vanished. hide, show and showEverything defer to the vanish integration
     * so that this class does not undo its hiding.
     */
    private boolean vanishedFor(Player viewer, Entity target) {
        return target instanceof Player && plugin.getVanish() != null
                && plugin.getVanish().isHiddenFrom(viewer, (Player) target);
    }

    /**
     * Does nothing if the target is already hidden or is vanished. A player the viewer already
     * cannot see is left alone, as is any non-player entity in the same state. hidden and
     * hiddenCount change only after a real hide, which keeps the count matching the tracks.
     */
    private void hide(Player viewer, ViewerState st, Track t, Entity target) {
        if (t.hidden != null || vanishedFor(viewer, target)) return;
        if (target instanceof Player hiddenPlayer) {
            if (!viewer.canSee(hiddenPlayer)) return;
            LocatorBarDirection.Client client = pairClient(viewer, hiddenPlayer);
            // Without locator-bar support, the player is hidden through pairClient, which
            // registers the tab-removal key first. Otherwise LocatorBarDirection.hide receives the
            // pair, whether the waypoint would show, the azimuth between the two positions and the
            // step, and uses the client callbacks.
            if (WaypointApi.RULE == null) {
                client.hideEntity();
            } else {
                if (t.waypoint == null) t.waypoint = new LocatorBarDirection.Pair();
                t.waypointOf = hiddenPlayer;
                Location from = hiddenPlayer.getLocation();
                Location to = viewer.getLocation();
                LocatorBarDirection.hide(waypoints, t.waypoint, viewer.getUniqueId(),
                        hiddenPlayer.getUniqueId(), client,
                        waypointShows(viewer, hiddenPlayer, from, to),
                        LocatorBarDirection.azimuth(from.getX(), from.getZ(), to.getX(), to.getZ()),
                        locatorBarStep);
            }
        } else {
            if (!viewer.canSee(target)) return;
            viewer.hideEntity(plugin, target);
        }
        t.hidden = target;
        st.hiddenCount++;
    }

    private void show(Player viewer, Entity target) {
        ViewerState st = viewers.get(viewer.getUniqueId());
        if (st != null) show(viewer, st, st.tracks.get(target.getEntityId()), target);
    }

    private void show(Player viewer, ViewerState st, Track t, Entity target) {
        show(viewer, st, t, target, false);
    }

    /**
     * Does nothing for a missing or shown track, so repeated calls have no effect. Clearing
     * blockedUntil lets blockTrackStart reconsider at once. A vanished target has its bookkeeping
     * cleared and its waypoint released with untrack, but is not sent back to the client.
     */
    private void show(Player viewer, ViewerState st, Track t, Entity target, boolean untrack) {
        if (t == null || t.hidden == null) return;
        t.hidden = null;
        t.blockedUntil = 0L;
        st.hiddenCount--;
        boolean vanished = vanishedFor(viewer, target);
        if (t.waypoint != null && target instanceof Player p) {
            releaseWaypoint(viewer, t, p, untrack || vanished);
        }
        if (vanished) return;
        // The showing flag covers the showPlayer and showEntity calls, so blockTrackStart lets the
        // track start they cause go through. The finally block resets it even if a show throws.
        showing = true;
        try {
            if (target instanceof Player player) {
                viewer.showPlayer(plugin, player);
                fixTab(viewer, player);
            } else {
                viewer.showEntity(plugin, target);
            }
        } finally {
            showing = false;
        }
    }

    @Override
    public LocatorBarDirection.Filter waypoints() {
        return waypoints;
    }

    /**
     * Binds one viewer and target to the callbacks LocatorBarDirection uses. Hiding registers the
     * suppression key before calling hidePlayer, so the key is already present when the tab-list
     * removal for that hide is checked.
     */
    private LocatorBarDirection.Client pairClient(Player viewer, Player target) {
        return new LocatorBarDirection.Client() {
            @Override
            public void hideEntity() {
                suppressTabRemove.add(viewer.getUniqueId() + ":" + target.getUniqueId());
                viewer.hidePlayer(plugin, target);
            }

            @Override
            public void send(LocatorBarDirection.Op op, float angle) {
                sendWaypoint(viewer, target.getUniqueId(), op, angle);
            }
        };
    }

    private void releaseWaypoint(Player viewer, Track t, Player target, boolean untrack) {
        LocatorBarDirection.release(waypoints, t.waypoint, viewer.getUniqueId(),
                target.getUniqueId(), pairClient(viewer, target), untrack);
    }

    /**
     * False whenever the locator bar is off in config or unsupported, either player is dead or
     * offline, the two are in different worlds, or the target is vanished. Otherwise the game rule
     * counts as on unless it is explicitly false, a missing attribute counts as 0, and
     * LocatorBarDirection.shows makes the final decision from these inputs and the 3D distance.
     */
    private boolean waypointShows(Player viewer, Player target, Location from, Location to) {
        if (!locatorBar || WaypointApi.RULE == null
                || !target.isOnline() || target.isDead() || viewer.isDead()
                || from.getWorld() != to.getWorld()) return false;
        if (vanishedFor(viewer, target)) return false;
        Boolean rule = to.getWorld().getGameRuleValue(WaypointApi.RULE);
        org.bukkit.attribute.AttributeInstance transmit = target.getAttribute(WaypointApi.TRANSMIT);
        org.bukkit.attribute.AttributeInstance receive = viewer.getAttribute(WaypointApi.RECEIVE);
        return LocatorBarDirection.shows(
                !Boolean.FALSE.equals(rule),
                target.getGameMode() == org.bukkit.GameMode.SPECTATOR,
                rides(viewer, target),
                transmit == null ? 0 : transmit.getValue(),
                receive == null ? 0 : receive.getValue(),
                from.distance(to));
    }

    /**
     * Follows the viewer's vehicle chain for at most 8 levels, looking for the target.
     */
    private static boolean rides(Player viewer, Player target) {
        Entity vehicle = viewer.getVehicle();
        for (int i = 0; i < 8 && vehicle != null; i++, vehicle = vehicle.getVehicle()) {
            if (vehicle == target) return true;
        }
        return false;
    }

    /**
     * Runs after each viewer check. Each hidden player gets the next waypoint operation, which is
     * sent at once, and each shown player still in a handover gets checkHandover. It returns early
     * when nothing is hidden and no handover is pending anywhere, or when the locator bar is
     * unsupported.
     */
    private void updateWaypoints(Player viewer) {
        ViewerState st = viewers.get(viewer.getUniqueId());
        if (st == null || (st.hiddenCount == 0 && !waypoints.anyHandover()) || WaypointApi.RULE == null) return;
        Location to = viewer.getLocation();
        st.tracks.forEachValue(t -> {
            if (t.waypoint == null) return;
            if (t.hidden instanceof Player target) {
                Location from = target.getLocation();
                LocatorBarDirection.Op op = t.waypoint.next(
                        waypointShows(viewer, target, from, to),
                        LocatorBarDirection.azimuth(from.getX(), from.getZ(), to.getX(), to.getZ()),
                        locatorBarStep);
                sendWaypoint(viewer, target.getUniqueId(), op, t.waypoint.angle());
            } else if (t.hidden == null && t.waypoint.handover() && t.waypointOf != null) {
                Player target = t.waypointOf;
                LocatorBarDirection.checkHandover(waypoints, t.waypoint, viewer.getUniqueId(),
                        target.getUniqueId(), pairClient(viewer, target),
                        waypointShows(viewer, target, target.getLocation(), to));
            }
        });
    }

    /**
     * Applies only to a track that is currently shown but still has a waypoint and a known player,
     * meaning a handover may be pending.
     */
    private void dropHandover(Player viewer, Track t) {
        if (t == null || t.hidden != null || t.waypoint == null || t.waypointOf == null) return;
        LocatorBarDirection.dropHandover(waypoints, t.waypoint, viewer.getUniqueId(),
                t.waypointOf.getUniqueId(), pairClient(viewer, t.waypointOf));
    }

    /**
     * Entry point for when a target becomes vanished for a viewer. If this class is hiding that
     * player, the waypoint release op is sent with an angle of 0. Otherwise any pending handover
     * for the pair is dropped.
     */
    public void vanished(Player viewer, Player target) {
        ViewerState st = viewers.get(viewer.getUniqueId());
        Track t = st == null ? null : st.tracks.get(target.getEntityId());
        if (t == null || t.waypoint == null) return;
        if (t.hidden != null && t.hidden.getUniqueId().equals(target.getUniqueId())) {
            sendWaypoint(viewer, target.getUniqueId(), t.waypoint.release(true), 0f);
        } else {
            dropHandover(viewer, t);
        }
    }

    /**
     * Turns an Op into a packetevents waypoint packet. NONE, or an offline viewer, sends nothing.
     * The icon comes from the filter or falls back to the default style. UNTRACK carries empty
     * info, while TRACK and UPDATE carry the azimuth. sendPacketSilently sends it without passing
     * it through packet listeners. Any failure is ignored.
     */
    private void sendWaypoint(Player viewer, UUID target, LocatorBarDirection.Op op, float angle) {
        if (op == LocatorBarDirection.Op.NONE || !viewer.isOnline()) return;
        try {
            Object known = waypoints.icon(target);
            com.github.retrooper.packetevents.protocol.world.waypoint.WaypointIcon icon
                    = known instanceof com.github.retrooper.packetevents.protocol.world.waypoint.WaypointIcon i
                      ? i : new com.github.retrooper.packetevents.protocol.world.waypoint.WaypointIcon(
                    com.github.retrooper.packetevents.protocol.world.waypoint.WaypointIcon.ICON_STYLE_DEFAULT, null);
            com.github.retrooper.packetevents.protocol.world.waypoint.WaypointInfo info
                    = op == LocatorBarDirection.Op.UNTRACK
                      ? com.github.retrooper.packetevents.protocol.world.waypoint.EmptyWaypointInfo.EMPTY
                      : new com.github.retrooper.packetevents.protocol.world.waypoint.AzimuthWaypointInfo(angle);
            com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint.Operation operation
                    = op == LocatorBarDirection.Op.TRACK
                      ? com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint.Operation.TRACK
                      : op == LocatorBarDirection.Op.UPDATE
                        ? com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint.Operation.UPDATE
                        : com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint.Operation.UNTRACK;
            PacketEvents.getAPI().getPlayerManager().sendPacketSilently(viewer,
                    new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWaypoint(
                            operation,
                            new com.github.retrooper.packetevents.protocol.world.waypoint.TrackedWaypoint(
                                    com.github.retrooper.packetevents.util.Either.createLeft(target), icon, info)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at MONITOR. Every viewer hiding the player who changed world shows them again with
     * untrack, and other viewers drop any pending handover. The mover's own hidden players are
     * then shown with untrack, and its other waypoint records have their handovers dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (viewers.isEmpty()) return;
        final Player moved = event.getPlayer();
        final int id = moved.getEntityId();
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            ViewerState st = viewers.get(viewer.getUniqueId());
            Track t = st == null ? null : st.tracks.get(id);
            // Acts only when the track's hidden entity is this very player, matched by UUID, not
            // just by the shared entity id.
            if (t != null && t.hidden != null && t.hidden.getUniqueId().equals(moved.getUniqueId())) {
                show(viewer, st, t, moved, true);
            } else {
                dropHandover(viewer, t);
            }
        }
        ViewerState own = viewers.get(moved.getUniqueId());
        if (own != null) {
            List<Track> players = new ArrayList<>();
            // Tracks are collected before acting on them, so show and dropHandover run outside the
            // forEachValue iteration.
            own.tracks.forEachValue(t -> {
                if (t.hidden instanceof Player || t.waypoint != null) players.add(t);
            });
            for (Track t : players) {
                if (t.hidden instanceof Player) {
                    show(moved, own, t, t.hidden, true);
                } else {
                    dropHandover(moved, t);
                }
            }
        }
    }

    /**
     * Returns true when the server should not start tracking target for viewer. It returns false
     * when the feature or hideOnTrack is off, during this class's own shows, for uncovered
     * categories, bypassing viewers, other worlds or vanished targets.
     */
    public boolean blockTrackStart(Player viewer, Entity target) {
        if (!enabled || !hideOnTrack || showing || target == viewer) return false;
        if (target instanceof Player ? !hidePlayers : !category(target)) return false;
        if (viewer.getGameMode() == org.bukkit.GameMode.SPECTATOR
                || viewer.hasPermission("prisma.esp.bypass")) return false;
        if (target.getWorld() != viewer.getWorld() || vanishedFor(viewer, target)) return false;

        ViewerState st = state(viewer.getUniqueId());
        int id = target.getEntityId();
        Track t = st.tracks.get(id);
        long now = Clock.millis();
        // An already hidden target is refused without changing the counters.
        if (t != null && t.hidden != null) return true;
        if (t != null && now < t.blockedUntil) {
            trackBlocked++;
            return true;
        }
        // A target seen within the grace period is let through without rays.
        if (t != null && t.visibleSince != 0L && now - t.visibleSince < graceMillis) {
            trackAllowed++;
            return false;
        }

        Location eye = viewer.getEyeLocation();
        Location loc = target.getLocation();
        // Past horizontal range the request is let through without being counted, since update
        // would not hide it there either.
        if (trackedDistance(eye.getX(), eye.getZ(), loc.getX(), loc.getZ()) > range(viewer, target)) return false;
        double distance = loc.distance(eye);
        if (distance <= alwaysVisible || mustShow(viewer, target, now, t)) {
            trackAllowed++;
            return false;
        }

        World world = viewer.getWorld();
        BukkitVoxels w = voxels.get(world);
        if (w == null || w.getWorld() != world) {
            w = new BukkitVoxels(world);
            voxels.put(world, w);
        }
        double[] eyeNow = {eye.getX(), eye.getY(), eye.getZ()};
        double[] prev = st.lastEye;
        // Prediction reads lastEye but does not overwrite it, so the next evaluate still measures
        // from its own previous sample.
        double[] predicted = prev == null ? null
                : SightModel.predict(w, eyeNow, prev, tickCounter - prev[3], stagger + 3, 1.5);
        Vector dir = eye.getDirection();
        // Far targets skip the third-person viewpoints.
        boolean far = distance > farDistance;
        double[][] views = SightModel.viewpoints(w, eyeNow, predicted,
                new double[]{dir.getX(), dir.getY(), dir.getZ()}, thirdPerson && !far);
        // Uses the tick-wide trackBudget, not a per-viewer share. Once it is spent, the result is
        // -1.
        int result = trackBudget[0] <= 0 ? -1 : lineOfSight(w, views, target, trackBudget, far);
        // A visible result records visibleSince and lastCheck, so update's grace period then
        // protects the new arrival. An undecided result within 16 blocks is let through, and an
        // undecided one farther away falls through to be refused.
        if (result == 1 || (result == -1 && distance <= STARVE_SHOW_DISTANCE)) {
            if (result == 1) {
                Track track = st.track(id);
                track.visibleSince = now;
                track.lastCheck = now;
            }
            trackAllowed++;
            return false;
        }
        // A blocked arrival stays blocked for a short while.
        st.track(id).blockedUntil = now + TRACK_BLOCK_MILLIS;
        trackBlocked++;
        return true;
    }

    /**
     * Each entry holds the viewer UUID, the entity UUID and the packet's entity id. Entries are
     * added from holdSpawn and drained by decideHeldSpawns at the start of tick. spawnPass holds
     * "viewerUUID:entityId" keys for spawns that were approved and sent again, so holdSpawn lets
     * each through once.
     */
    private final java.util.concurrent.ConcurrentLinkedQueue<Object[]> heldSpawns = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final java.util.Set<String> spawnPass = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public boolean holdSpawn(PacketSendEvent event, UUID viewer, PlayerData data) {
        if (!enabled || !hideOnTrack || Compat.PAPER_TRACK_EVENT || data == null) return false;
        com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity w
                = new com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity(event);
        if (spawnPass.remove(viewer + ":" + w.getEntityId())) return false;
        if (!holdable(w.getEntityType())) return false;
        java.util.Optional<java.util.UUID> id = w.getUUID();
        if (id.isEmpty()) return false;
        // Spawns right next to the viewer are never held.
        double[] at = data.getPacketPosition();
        if (at != null) {
            com.github.retrooper.packetevents.util.Vector3d pos = w.getPosition();
            double dx = pos.getX() - at[0], dy = pos.getY() - at[1], dz = pos.getZ() - at[2];
            // The no-hold radius is the larger of alwaysVisible + 1 and 6. With the default
            // alwaysVisible of 2 it is 6 blocks, compared in 3D against 36 squared.
            double near = Math.max(alwaysVisible + 1, 6.0);
            if (dx * dx + dy * dy + dz * dz <= near * near) return false;
        }
        heldSpawns.add(new Object[]{viewer, id.get(), w.getEntityId()});
        return true;
    }

    /**
     * Packet-level counterpart of category. It matches the uppercased registry key, so endsWith
     * covers every item-frame variant. Non-living types other than items and decorations are not
     * held, and the same boss list is excluded.
     */
    private boolean holdable(com.github.retrooper.packetevents.protocol.entity.type.EntityType type) {
        if (type == null || type == com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.PLAYER) return false;
        String name = type.getName().getKey().toUpperCase(java.util.Locale.ROOT);
        if (name.equals("ITEM")) return hideItems;
        if (name.equals("ARMOR_STAND") || name.endsWith("ITEM_FRAME") || name.equals("PAINTING"))
            return hideDecorations;
        if (!com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.isTypeInstanceOf(type,
                com.github.retrooper.packetevents.protocol.entity.type.EntityTypes.LIVINGENTITY)) return false;
        return hideMobs && !name.equals("ENDER_DRAGON") && !name.equals("WITHER")
                && !name.equals("GHAST") && !name.equals("HAPPY_GHAST")
                && !name.equals("GIANT") && !name.equals("WARDEN");
    }

    /**
     * Settles each held spawn on the main thread. Missing viewers or entities, and targets already
     * hidden, are dropped. A refused arrival is hidden through Bukkit. An approved one gets a pass
     * key and a hide/show pair, inside the showing flag, so the server sends the entity again and
     * holdSpawn lets that spawn through.
     */
    private void decideHeldSpawns() {
        Object[] held;
        while ((held = heldSpawns.poll()) != null) {
            Player viewer = plugin.getServer().getPlayer((UUID) held[0]);
            Entity target = plugin.getServer().getEntity((UUID) held[1]);
            if (viewer == null || target == null || !target.isValid()) continue;
            ViewerState st = state(viewer.getUniqueId());
            Track t = st.tracks.get(target.getEntityId());
            if (t != null && t.hidden != null) continue;
            if (blockTrackStart(viewer, target)) {
                hide(viewer, st, st.track(target.getEntityId()), target);
            } else {
                spawnPass.add(viewer.getUniqueId() + ":" + held[2]);
                showing = true;
                try {
                    viewer.hideEntity(plugin, target);
                    viewer.showEntity(plugin, target);
                } finally {
                    showing = false;
                }
            }
        }
    }

    /**
     * Applies after showPlayer, when the viewer still cannot see the target because something else
     * hides them. A player-info remove packet then takes the target's tab-list entry away. Send
     * failures are ignored.
     */
    private void fixTab(Player viewer, Player target) {
        if (viewer.canSee(target) || !viewer.isOnline()) return;
        try {
            PacketEvents.getAPI().getPlayerManager().sendPacket(viewer,
                    new WrapperPlayServerPlayerInfoRemove(new UUID[]{target.getUniqueId()}));
        } catch (Throwable ignored) {
        }
    }

    private void showEverything(Player viewer) {
        showEverything(viewer, false);
    }

    /**
     * Shows everything one viewer has hidden, releasing each waypoint, with untrack if requested
     * or if the target is vanished. With untrack it also drops pending handovers. Tracks are
     * cleared and hiddenCount is set to 0 before any show call, and vanished targets stay hidden
     * from the client.
     */
    private void showEverything(Player viewer, boolean untrack) {
        ViewerState st = viewers.get(viewer.getUniqueId());
        // Returns early when nothing is hidden, unless an untracking call still has handovers to
        // drop.
        if (st == null || (st.hiddenCount == 0 && (!untrack || !waypoints.anyHandover()))) return;
        List<Entity> mine = new ArrayList<>(st.hiddenCount);
        st.tracks.forEachValue(t -> {
            if (t.hidden != null) {
                if (t.waypoint != null && t.hidden instanceof Player p) {
                    releaseWaypoint(viewer, t, p, untrack || vanishedFor(viewer, t.hidden));
                }
                mine.add(t.hidden);
                t.hidden = null;
            } else if (untrack) {
                dropHandover(viewer, t);
            }
        });
        st.hiddenCount = 0;
        for (Entity target : mine) {
            if (vanishedFor(viewer, target)) continue;
            if (target instanceof Player player) {
                viewer.showPlayer(plugin, player);
                fixTab(viewer, player);
            } else {
                viewer.showEntity(plugin, target);
            }
        }
    }

    /**
     * Runs every 200 ticks. Tracks whose hidden entity is no longer valid are cleared, through
     * show when the viewer is online and directly otherwise. Timestamps older than 60 seconds, and
     * forced windows that have expired, are reset to 0. A track left with no state and no pending
     * handover is removed.
     */
    private void cleanup() {
        long now = Clock.millis();
        // spawnPass is cleared as a whole once it passes 1000 keys, so entries left unused by
        // holdSpawn do not pile up.
        if (spawnPass.size() > 1000) spawnPass.clear();
        for (Map.Entry<UUID, ViewerState> entry : viewers.entrySet()) {
            Player viewer = plugin.getServer().getPlayer(entry.getKey());
            ViewerState st = entry.getValue();
            // Iterates over a snapshot of the keys, so tracks can be removed during the loop.
            for (int id : st.tracks.keySnapshot()) {
                Track t = st.tracks.get(id);
                if (t.hidden != null && !t.hidden.isValid()) {
                    if (viewer != null) {
                        show(viewer, st, t, t.hidden);
                    } else {
                        t.hidden = null;
                        st.hiddenCount--;
                    }
                }
                if (now - t.visibleSince > 60_000L) t.visibleSince = 0L;
                if (now - t.lastCheck > 60_000L) t.lastCheck = 0L;
                if (now > t.forcedUntil) t.forcedUntil = 0L;
                if (t.hidden == null && t.visibleSince == 0L && t.lastCheck == 0L
                        && t.forcedUntil == 0L && (t.waypoint == null || !t.waypoint.handover())) {
                    st.tracks.remove(id);
                }
            }
        }
        for (int id : motion.keySnapshot()) {
            // Motion samples not refreshed for over 200 ticks are dropped. A returning entity then
            // starts again from its first-sample rule.
            if (tickCounter - motion.get(id)[3] > 200) motion.remove(id);
        }
        // Keeps a voxel cache only while the server still returns that same World instance for its
        // UID.
        voxels.keySet().removeIf(world -> plugin.getServer().getWorld(world.getUID()) != world);
    }

    /**
     * Used when the feature is disabled. It shows everything with untrack for each online viewer,
     * then clears all viewer state, suppression keys and waypoint records.
     */
    public void showAll() {
        for (Player viewer : plugin.getServer().getOnlinePlayers()) showEverything(viewer, true);
        viewers.clear();
        suppressTabRemove.clear();
        waypoints.clear();
    }

    /**
     * Skips cancelled events. For a projectile, the shooter counts as the attacker. The attacker
     * is then shown to the victim and forced visible for 3 seconds, so mustShow keeps it visible
     * through later checks.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity damager = event.getDamager();
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            damager = shooter;
        }
        ViewerState st = state(victim.getUniqueId());
        Track t = st.track(damager.getEntityId());
        t.forcedUntil = Clock.millis() + 3000L;
        show(victim, st, t, damager);
    }

    /**
     * Runs at LOWEST. Every viewer hiding the quitting player clears the track, releases the
     * waypoint with untrack and shows the player unless vanished. Other viewers drop any handover.
     * The quitter's own hidden targets are shown, its state is removed, suppression keys naming it
     * as viewer or target are deleted, and the filter forgets it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        Player quitting = event.getPlayer();
        UUID q = quitting.getUniqueId();
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            ViewerState st = viewers.get(viewer.getUniqueId());
            Track t = st == null ? null : st.tracks.get(quitting.getEntityId());
            if (t != null && t.hidden != null) {
                t.hidden = null;
                st.hiddenCount--;
                if (t.waypoint != null) releaseWaypoint(viewer, t, quitting, true);
                if (!vanishedFor(viewer, quitting)) viewer.showPlayer(plugin, quitting);
            } else {
                dropHandover(viewer, t);
            }
        }
        showEverything(quitting);
        viewers.remove(q);
        suppressTabRemove.removeIf(key -> key.startsWith(q.toString()) || key.endsWith(q.toString()));
        waypoints.forget(q);
    }

    /**
     * Drops the viewer's state and waypoint records without showing anything, so entities hidden
     * through that state are not re-shown here.
     */
    public void forget(UUID uuid) {
        viewers.remove(uuid);
        waypoints.forget(uuid);
    }
}
