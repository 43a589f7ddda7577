/*
 * Reads the Bukkit world and player state around each player and writes it into that player's
 * MovementContext and collision snapshot for the movement predictor. sampleTick runs cheap block
 * probes (support, body cells, blocks below, friction, ceiling, walls) at the server location, at
 * recent positions and at the packet position. It OR-combines or min/max-combines the results,
 * then updates the riptide state and rebuilds the collision snapshot. sampleSlow reads attributes,
 * effects, held items, food and flight state, smoothing most values through per-player HeldValue
 * holders kept in the holds map. Either sampling method creates a player's Holds entry on first
 * use, and only forget removes it.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.compat.Compat;
import dev.prisma.ac.compat.ItemReach;
import dev.prisma.ac.compat.ItemUseSpeed;
import dev.prisma.ac.data.HeldValue;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.NearbySpecials;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.StateSync;
import dev.prisma.ac.data.TransactionTracker;
import dev.prisma.ac.physics.BukkitBlocks;
import dev.prisma.ac.physics.CollisionSnapshot;
import dev.prisma.ac.physics.RiptideForce;
import dev.prisma.ac.prediction.MovementPredictor;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Samples the world around the player once per tick and writes the results into the
 * movement context.
 */
public final class WorldSampler {

    /** How far below the feet to probe for a support block. */
    private static final double SUPPORT_DEPTH = 0.05;

    /** Per-player held attribute values, recently seen use speeds and weather state. */
    private static final class Holds {
        /**
         * Each holder starts at the value sampleSlow falls back to when the attribute is absent.
         * The Min and Max members of each pair differ only in the boolean flag, and sampleSlow
         * feeds both members the same reading.
         */
        final HeldValue speed = new HeldValue(0.1, true);
        final HeldValue speedMin = new HeldValue(0.1, false);
        final HeldValue sneak = new HeldValue(0.3, true);
        final HeldValue jump = new HeldValue(0.42, true);
        final HeldValue gravityMin = new HeldValue(0.08, false);
        final HeldValue gravityMax = new HeldValue(0.08, true);
        final HeldValue step = new HeldValue(0.6, true);
        /**
         * range, entityRange and both item reach holders are updated without the Confirm callback;
         * every other holder gets it.
         */
        final HeldValue range = new HeldValue(4.5, true);
        final HeldValue jumpBoost = new HeldValue(0.0, true);
        final HeldValue entityRange = new HeldValue(3.0, true);
        final HeldValue itemReach = new HeldValue(0.0, true);
        final HeldValue itemReachMargin = new HeldValue(0.0, true);
        final HeldValue scale = new HeldValue(1.0, true);
        final HeldValue waterEffMin = new HeldValue(0.0, false);
        final HeldValue waterEffMax = new HeldValue(0.0, true);
        final HeldValue moveEffMin = new HeldValue(0.0, false);
        final HeldValue moveEffMax = new HeldValue(0.0, true);
        final HeldValue frictionModMin = new HeldValue(1.0, false);
        final HeldValue frictionModMax = new HeldValue(1.0, true);
        final HeldValue airDragModMin = new HeldValue(1.0, false);
        final HeldValue airDragModMax = new HeldValue(1.0, true);
        final HeldValue bouncinessMin = new HeldValue(0.0, false);
        final HeldValue bouncinessMax = new HeldValue(0.0, true);
        /** Use speeds seen on the main/off hand, with the time they were last seen. */
        final Map<Float, Long> useSeen = new HashMap<>();

        /**
         * Stamped by sampleSlow whenever flight is allowed or active, or the game mode is creative
         * or spectator.
         */
        long lastCanFlyAt;
        /**
         * Last seen world storm flag, player weather override flag and world id. sampleRiptide
         * compares the current values against these three to detect a weather change.
         */
        boolean weatherStorm;
        boolean weatherPlayer;
        UUID weatherWorld;
        /**
         * Count of sampleRiptide calls since the last weather change, capped at 100.
         * weatherSettledAt is the time the count first reached 100 and is reset to 0 on every
         * change.
         */
        int weatherTicks;
        long weatherSettledAt;
        /**
         * Snapshot center from the previous sampleTick that got past its early return, used to
         * derive the movement handed to the riptide snapshot; null before the first such sample.
         */
        double[] lastCenter;
    }

    /**
     * Keyed by player UUID. The ConcurrentHashMap makes computeIfAbsent and remove atomic per key,
     * but the fields inside each Holds are plain, unsynchronized fields.
     */
    private final Map<UUID, Holds> holds = new ConcurrentHashMap<>();

    /**
     * Drops held values, use speeds, weather counters and the last snapshot center; the next
     * sample creates a fresh Holds, so every held value restarts from its default.
     */
    public void forget(UUID uuid) {
        holds.remove(uuid);
    }

    /**
     * Per-tick surroundings sample: ground support, surrounding blocks, pose and
     * state flags, the riptide context and the collision snapshot. Attributes and
     * the rest of the inventory are read in {@link #sampleSlow(Player, PlayerData)}.
     */
    public void sampleTick(Player player, PlayerData data) {
        MovementContext c = data.getContext();

        World world = player.getWorld();
        // Recomputed on every tick that is sampled, before the early return, so it is updated even
        // when no position is loaded.
        c.fastLava = fastLava(world);
        long now = Clock.millis();
        Location loc = player.getLocation();
        // The current bounding box size is applied to every sampled position, including older
        // recent positions.
        org.bukkit.util.BoundingBox bb = player.getBoundingBox();
        double width = bb.getWidthX();
        double height = bb.getHeight();
        // Read from the inventory each tick for the support probe; the context's leatherBoots flag
        // is written separately by sampleSlow.
        boolean leatherBoots = wearing(player.getInventory().getBoots(), "LEATHER_BOOTS");

        // Check the server position, every recent position near it and the raw packet
        // position, each only where the surrounding chunks are loaded. Support counts if
        // any of them saw it.
        List<double[]> positions = new ArrayList<>(4);
        if (areaLoaded(world, loc.getX(), loc.getZ())) {
            // The server position is stamped with now; recent positions already carry their own
            // time in index 3.
            positions.add(new double[] {loc.getX(), loc.getY(), loc.getZ(), now});
        }
        for (double[] p : data.drainRecentPositions()) {
            // 64 is 8 squared, so recent positions more than 8 blocks from the server location are
            // dropped, as is a packet position that far away.
            if (distanceSq(p, loc) < 64.0 && areaLoaded(world, p[0], p[2])) {
                positions.add(p);
            }
        }
        double[] pkt = data.getPacketPosition();
        if (pkt != null && distanceSq(pkt, loc) < 64.0
                && areaLoaded(world, pkt[0], pkt[2])) {
            // The packet position is stamped with now, like the server position.
            positions.add(new double[] {pkt[0], pkt[1], pkt[2], now});
        }
        if (positions.isEmpty()) {
            // Returning here leaves every context field, sampledAt, the riptide state, lastCenter
            // and the collision snapshot as they were.
            return; // nothing loaded near the server position: keep last context
        }

        boolean blockSupport = false;
        boolean entitySupport = false;
        boolean softSupport = false;
        // Newest timestamp of a sampled position that had support.
        long supportedAt = 0;
        Scan scan = new Scan();
        // Sentinels: the minimum starts at MAX_VALUE and the maximum at 0, so the first reading
        // replaces both.
        double frictionMin = Double.MAX_VALUE;
        double frictionMax = 0.0;
        boolean ceiling = false;
        boolean wall = false;
        String below = "";
        // A feature seen at any one position counts. For example, two positions over floors of
        // different friction contribute the lower value to frictionMin and the higher one to
        // frictionMax.
        for (int i = 0; i < positions.size(); i++) {
            double[] p = positions.get(i);
            int support = support(world, p[0], p[1], p[2], width, leatherBoots);
            if (support != SUPPORT_NONE) {
                // For a recent position this is its own stored time, and for the other positions
                // it is now. The newest supported sample therefore wins.
                supportedAt = Math.max(supportedAt, (long) p[3]);
            }
            blockSupport |= support == SUPPORT_BLOCK;
            entitySupport |= support == SUPPORT_ENTITY;
            softSupport |= support == SUPPORT_SOFT;
            scanBody(world, p[0], p[1], p[2], width, height, scan);
            scanBelow(world, p[0], p[1], p[2], width, scan);
            double[] f = friction(world, p[0], p[1], p[2], width);
            frictionMin = Math.min(frictionMin, f[0]);
            frictionMax = Math.max(frictionMax, f[1]);
            ceiling |= hasCeiling(world, p[0], p[1], p[2], width, height);
            wall |= touchingWall(world, p[0], p[1], p[2], width, height);
            // The block name is read from the first position only. That is the server location
            // when its area is loaded, otherwise the first recent or packet position.
            if (i == 0) {
                below = blockNameAt(world, p[0], p[1] - 0.1, p[2]);
            }
        }

        boolean supported = blockSupport || softSupport || entitySupport;
        c.supportedByBlock = supported;
        // lastSupportedAt only moves forward, so an older recent position cannot pull it back.
        if (supported && supportedAt > c.lastSupportedAt) {
            c.lastSupportedAt = supportedAt;
        }
        // Entity support is stamped only when no position found a block collision; soft support
        // below is stamped even alongside block support.
        if (entitySupport && !blockSupport) {
            c.lastEntitySupportAt = now;
        }
        if (softSupport) {
            c.lastSoftSupportAt = now;
        }
        // 0.6 replaces a sentinel left untouched: a minimum still at MAX_VALUE or a maximum still
        // at 0.
        c.frictionMin = frictionMin == Double.MAX_VALUE ? 0.6 : frictionMin;
        c.frictionMax = frictionMax == 0.0 ? 0.6 : frictionMax;
        c.blockBelowName = below;

        c.waterBelow = scan.waterBelow;

        Pose pose = player.getPose();
        // The swimming pose outside water and lava counts as crawling. Each flip of that flag
        // restarts crawlChangedAt.
        boolean crawl = pose == Pose.SWIMMING && !scan.water && !scan.lava;
        if (crawl != c.crawling) {
            c.crawling = crawl;
            c.crawlChangedAt = now;
        }
        // lowPose covers every pose except standing, sneaking and crawling, for example gliding or
        // spin attack. lowPoseNotSwimming then removes the swimming pose seen in water or lava.
        c.lowPose = pose != Pose.STANDING && pose != Pose.SNEAKING && !crawl;
        c.spinPose = pose == Pose.SPIN_ATTACK;
        c.lowPoseNotSwimming = c.lowPose && pose != Pose.SWIMMING;

        boolean swimming = player.isSwimming();
        // The zero check stamps the time on the first sample even if the flag did not change.
        if (swimming != c.serverSwimming || c.serverSwimChangedAt == 0) {
            c.serverSwimming = swimming;
            c.serverSwimChangedAt = now;
        }
        PotionEffect levitation = player.getPotionEffect(PotionEffectType.LEVITATION);
        // The amplifier is clamped to 0..255, so 300 is passed as 255 and a negative amplifier as
        // 0. Without levitation both the amplifier and the duration are -1.
        c.sampleVerticalEffects(levitation == null ? -1 : Math.max(0, Math.min(255, levitation.getAmplifier())),
                player.hasPotionEffect(PotionEffectType.SLOW_FALLING),
                levitation == null ? -1 : levitation.getDuration(), now);

        // Each last*At stamp is refreshed only while its flag is set, so it keeps the last time
        // that block was seen. The in* flags below follow the current sample exactly.
        if (scan.water) {
            c.lastWaterAt = now;
        }
        if (scan.lava) {
            c.lastLavaAt = now;
        }
        if (scan.climbable) {
            c.lastClimbableAt = now;
        }
        if (scan.web) {
            c.lastWebAt = now;
        }
        if (scan.powderSnow) {
            c.lastPowderSnowAt = now;
        }
        if (scan.berryBush) {
            c.lastBerryBushAt = now;
        }
        if (scan.bubble) {
            c.lastBubbleAt = now;
        }
        if (scan.honey) {
            c.lastHoneyAt = now;
        }
        if (scan.bounce) {
            c.lastBounceAt = now;
        }
        if (scan.geyser) {
            c.lastGeyserAt = now;
        }
        if (scan.soul) {
            c.lastSoulSandAt = now;
        }
        c.inWeb = scan.web;
        c.inPowderSnow = scan.powderSnow;
        c.inBubbleColumn = scan.bubble;
        c.inBerryBush = scan.berryBush;

        // Like the block stamps, ceiling and wall contact keep the last time they were seen at any
        // sampled position.
        if (ceiling) {
            c.ceilingAt = now;
        }
        if (wall) {
            c.lastWallAt = now;
        }
        // Set only past the early return, so it marks the last tick that actually read blocks.
        c.sampledAt = now;

        // Collision snapshot around the freshest position: the packet position when it is
        // near and loaded, otherwise the server location.
        double sx, sy, sz;
        // Same three conditions as for the packet candidate above, so the snapshot center is the
        // packet position whenever that candidate was used.
        if (pkt != null && distanceSq(pkt, loc) < 64.0 && areaLoaded(world, pkt[0], pkt[2])) {
            sx = pkt[0]; sy = pkt[1]; sz = pkt[2];
        } else {
            sx = loc.getX(); sy = loc.getY(); sz = loc.getZ();
        }
        // sampleRiptide is the left operand, so its hand, weather, rain and nearby-entity updates
        // run every sampled tick even when the exact engine's riptide model is off.
        boolean riptideWide = sampleRiptide(player, c, world, new double[] {sx, sy, sz}, bb, now)
                && data.getExactEngine().riptideModel();
        // While a riptide launch is plausible the snapshot is built along the movement since the last sample.
        Holds h = holds.computeIfAbsent(player.getUniqueId(), k -> new Holds());
        double[] last = h.lastCenter;
        // lastCenter is replaced before the branch, so it tracks the latest center even on ticks
        // that build the plain snapshot.
        h.lastCenter = new double[] {sx, sy, sz};
        if (riptideWide) {
            // Movement since the last sample is only used when it is shorter than 8 blocks.
            double mx = last == null ? 0.0 : sx - last[0];
            double my = last == null ? 0.0 : sy - last[1];
            double mz = last == null ? 0.0 : sz - last[2];
            // For example, a move of (3, 4, 5) gives 50, below 64, and is passed on, while (6, 0,
            // 6) gives 72 and is replaced by zero movement.
            boolean honest = mx * mx + my * my + mz * mz < 64.0;
            // Only the riptide builder gets yaw, pitch and the movement. Both builders also
            // receive the previous snapshot from PlayerData.
            data.setCollisionSnapshot(CollisionSnapshot.buildRiptide(new BukkitBlocks(world), sx, sy, sz,
                    loc.getYaw(), loc.getPitch(), honest ? mx : 0.0, honest ? my : 0.0, honest ? mz : 0.0, now,
                    data.getCollisionSnapshot()));
        } else {
            data.setCollisionSnapshot(CollisionSnapshot.build(new BukkitBlocks(world), sx, sy, sz, now,
                    data.getCollisionSnapshot()));
        }
        // Uses the server location rather than the snapshot center, with specialCell as the
        // per-cell lookup.
        NearbySpecials.maintain(c, data.millisSinceMove(), loc.getX(), loc.getY(), loc.getZ(), now,
                (bx, by, bz) -> specialCell(world, bx, by, bz));
    }

    /** Updates the held-trident state, the weather counters and the rain grid. Returns whether a
     * riptide launch is plausible now. */
    private boolean sampleRiptide(Player player, MovementContext c, World world, double[] center,
                                   org.bukkit.util.BoundingBox bb, long now) {
        // The same entry sampleTick uses, created here when sampleRiptide runs first for a new
        // player.
        Holds h = holds.computeIfAbsent(player.getUniqueId(), k -> new Holds());
        MovementContext.RiptideHands hands;
        // Per hand, records whether a trident is held, its riptide force and whether the next
        // damage breaks it. The result is chained through the previous RiptideHands via next.
        try {
            org.bukkit.inventory.PlayerInventory inv = player.getInventory();
            org.bukkit.inventory.ItemStack main = inv.getItemInMainHand();
            org.bukkit.inventory.ItemStack off = inv.getItemInOffHand();
            boolean mainT = main != null && main.getType() == org.bukkit.Material.TRIDENT;
            boolean offT = off != null && off.getType() == org.bukkit.Material.TRIDENT;
            // Force and the break flag are read only for a hand holding a trident; otherwise they
            // are 0 and false.
            hands = c.riptideHands.next(mainT, mainT ? riptideForce(main) : 0f,
                    mainT && nextDamageBreaks(main),
                    offT, offT ? riptideForce(off) : 0f,
                    offT && nextDamageBreaks(off), now);
        } catch (Throwable api) {
            // Inventory unreadable: assume tridents in both hands with unknown force.
            hands = c.riptideHands.next(true, Float.NaN, true, true, Float.NaN, true, now);
        }
        c.riptideHands = hands;
        // getPlayerWeather is non-null whenever a per-player weather override is set, whatever
        // weather that override is.
        boolean stormedWorld = world.hasStorm();
        boolean stormedPlayer = player.getPlayerWeather() != null;
        UUID wid = world.getUID();
        if (stormedWorld != h.weatherStorm || stormedPlayer != h.weatherPlayer || !wid.equals(h.weatherWorld)) {
            // Any change of storm, player weather or world restarts the settle counter.
            h.weatherStorm = stormedWorld;
            h.weatherPlayer = stormedPlayer;
            h.weatherWorld = wid;
            h.weatherTicks = 0;
            h.weatherSettledAt = 0;
        } else if (h.weatherTicks < 100) {
            h.weatherTicks++;
        }
        // Stamped once per settled period and kept until the next change clears it.
        if (h.weatherTicks >= 100 && h.weatherSettledAt == 0) {
            h.weatherSettledAt = now;
        }
        // 5x5 heightmap around the player, only while a launch in a storm is possible.
        int px = floor(center[0]);
        int pz = floor(center[2]);
        int[] grid = null;
        // The grid is built only when the world storms, there is no player weather override and a
        // hand may launch; otherwise RainGrid.sample receives null.
        if (stormedWorld && !stormedPlayer && hands.mayLaunch()) {
            int size = 5;
            grid = new int[size * size];
            for (int dx = 0; dx < size; dx++) {
                for (int dz = 0; dz < size; dz++) {
                    // dx and dz run from 0 to 4, covering px-2..px+2 and pz-2..pz+2. Cells are
                    // stored at index dx*5+dz, so the player's own column is index 12.
                    int x = px - 2 + dx;
                    int z = pz - 2 + dz;
                    // x >> 4 gives the chunk coordinate, also for negative x, for example -1 >> 4
                    // is -1. Unloaded columns are marked with Integer.MIN_VALUE.
                    grid[dx * size + dz] = world.isChunkLoaded(x >> 4, z >> 4)
                            ? world.getHighestBlockYAt(x, z, org.bukkit.HeightMap.MOTION_BLOCKING)
                            : Integer.MIN_VALUE;
                }
            }
        }
        c.rain = MovementContext.RainGrid.sample(c.rain, stormedWorld, stormedPlayer,
                h.weatherSettledAt, px, pz, grid, now);
        // Note living entities within 8 blocks while a riptide is possible or active.
        if (hands.mayLaunch() || c.riptiding || c.spinPose) {
            // The clone leaves the player's box unchanged; expand grows the copy by 8 on every
            // side.
            org.bukkit.util.BoundingBox near = bb.clone().expand(8.0);
            if (!world.getNearbyEntities(near, e -> e instanceof LivingEntity && !e.equals(player)).isEmpty()) {
                c.livingNearAt = now;
            }
        }
        // Plausible when already riptiding or in the spin pose, or when a hand may launch and
        // there is world or player weather, water contact, or water within the last second.
        // lastWaterAt was already refreshed by this tick's body scan.
        return c.riptiding || c.spinPose
                || (hands.mayLaunch() && (stormedWorld || stormedPlayer || c.inWater
                || MovementContext.recent(c.lastWaterAt, 1000)));
    }

    /** Riptide force of a held trident; NaN when it carries a non-vanilla enchantment or cannot be read. */
    private static float riptideForce(org.bukkit.inventory.ItemStack trident) {
        try {
            // Any enchantment outside the minecraft namespace makes the force NaN before the
            // riptide level is read.
            for (org.bukkit.enchantments.Enchantment e : trident.getEnchantments().keySet()) {
                if (!"minecraft".equals(e.getKey().getNamespace())) return Float.NaN;
            }
            return RiptideForce.force(
                    trident.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.RIPTIDE));
        } catch (Throwable unknown) {
            return Float.NaN;
        }
    }

    /** Whether the next point of damage breaks the item; true when the metadata cannot be read. */
    private static boolean nextDamageBreaks(org.bukkit.inventory.ItemStack itemStack) {
        try {
            org.bukkit.inventory.meta.ItemMeta meta = itemStack.getItemMeta();
            // No meta, unbreakable, or meta that is not Damageable means no break; a read failure
            // returns true instead.
            if (meta == null || meta.isUnbreakable() || !(meta instanceof org.bukkit.inventory.meta.Damageable damage)) {
                return false;
            }
            // For example, with a maximum of 250, damage 249 satisfies 249 >= 249, so the next
            // point breaks, while damage 248 does not. A maximum of 0 never counts as breaking.
            int maximum = damage.hasMaxDamage() ? damage.getMaxDamage()
                    : itemStack.getType().getMaxDurability();
            return maximum > 0 && damage.getDamage() >= maximum - 1;
        } catch (Throwable unknown) {
            return true;
        }
    }

    /** Lunge level of the item; -1 when the API has no lunge enchantment. */
    private static int lungeLevel(org.bukkit.inventory.ItemStack is) {
        try {
            // On an API without LUNGE the lookup throws, and the catch returns -1. sampleSlow
            // treats -1 as a lunge because it tests for a nonzero level.
            return is.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.LUNGE);
        } catch (Throwable noSuchEnchantment) {
            return -1;
        }
    }

    /** Whether a material's block data is Waterlogged, memoized by material. */
    private static final java.util.Map<org.bukkit.Material, Boolean> WATERLOGGABLE
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Codes returned by support(); sampleTick turns each code into its own flag.
     */
    private static final int SUPPORT_NONE = 0;
    private static final int SUPPORT_BLOCK = 1;
    private static final int SUPPORT_ENTITY = 2;
    private static final int SUPPORT_SOFT = 3;

    /** Whether this cell holds a special block (by name) or a waterlogged block. Cells outside the
     * world height or in unloaded chunks read as not special. */
    static boolean specialCell(World world, int bx, int by, int bz) {
        // The height range is half-open: the cell at getMaxHeight itself is out of range.
        if (by < world.getMinHeight() || by >= world.getMaxHeight()
                || !world.isChunkLoaded(bx >> 4, bz >> 4)) {
            return false;
        }
        org.bukkit.Material m = world.getType(bx, by, bz);
        if (m.isAir()) {
            return false;
        }
        // A name match by NearbySpecials wins before any block data is read.
        if (NearbySpecials.specialName(m.name())) {
            return true;
        }
        // The Waterlogged test is cached per material. Only materials whose default block data is
        // Waterlogged go on to read this cell's data, and materials that cannot create block data
        // cache false.
        if (!WATERLOGGABLE.computeIfAbsent(m, mat -> {
            try {
                return mat.isBlock() && mat.createBlockData() instanceof org.bukkit.block.data.Waterlogged;
            } catch (Throwable ignored) {
                return false;
            }
        })) {
            return false;
        }
        org.bukkit.block.data.BlockData data = world.getBlockData(bx, by, bz);
        return data instanceof org.bukkit.block.data.Waterlogged w && w.isWaterlogged();
    }

    /** Slower sample of attributes, held items, effects, food and flight state. */
    public void sampleSlow(Player player, PlayerData data) {
        MovementContext c = data.getContext();
        long now = Clock.millis();
        Holds h = holds.computeIfAbsent(player.getUniqueId(), k -> new Holds());
        // Held values stay valid for the transaction ping plus 300 ms.
        long hold = Math.max(0, data.getTransactionPing()) + 300L;
        StateSync sync = data.getStateSync();
        TransactionTracker tx = data.getTransactions();
        // The holders that get this callback ask StateSync about a change time, using the
        // tracker's acknowledged sequence and working flag.
        HeldValue.Confirm confirm = changedAt -> sync.status(changedAt, tx.ackedSeq(), tx.isWorking());
        // Walking speed recomputed from the base value without the sprint modifier.
        double speedBase = speedWithoutSprint(player.getAttribute(Attribute.MOVEMENT_SPEED), 0.1);
        // The same walking speed feeds speed and speedMin, which differ only in their constructor
        // flag.
        h.speed.update(speedBase, hold, confirm);
        h.speedMin.update(speedBase, hold, confirm);
        h.sneak.update(value(player.getAttribute(Attribute.SNEAKING_SPEED), 0.3), hold, confirm);
        h.jump.update(value(player.getAttribute(Attribute.JUMP_STRENGTH), 0.42), hold, confirm);
        double gravity = value(player.getAttribute(Attribute.GRAVITY), 0.08);
        h.gravityMin.update(gravity, hold, confirm);
        h.gravityMax.update(gravity, hold, confirm);
        h.step.update(value(player.getAttribute(Attribute.STEP_HEIGHT), 0.6), hold, confirm);
        h.range.update(value(player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE), 4.5), hold);
        h.jumpBoost.update(amplifier(player, PotionEffectType.JUMP_BOOST), hold, confirm);
        // Reads follow the updates and use the same hold window, so each context value reflects
        // this sample's reading.
        c.attrSpeed = h.speed.get(hold);
        c.attrSpeedMin = h.speedMin.get(hold);
        c.attrSneak = h.sneak.get(hold);
        c.attrJump = h.jump.get(hold);
        c.attrGravityMin = h.gravityMin.get(hold);
        c.attrGravityMax = h.gravityMax.get(hold);
        c.attrStep = h.step.get(hold);
        c.attrBlockRange = h.range.get(hold);
        // Scale is updated and read as one step, outside the earlier group.
        h.scale.update(value(player.getAttribute(Attribute.SCALE), 1.0), hold, confirm);
        c.attrScale = h.scale.get(hold);
        double waterEff = value(player.getAttribute(Attribute.WATER_MOVEMENT_EFFICIENCY), 0.0);
        double moveEff = value(player.getAttribute(Attribute.MOVEMENT_EFFICIENCY), 0.0);
        h.waterEffMin.update(waterEff, hold, confirm);
        h.waterEffMax.update(waterEff, hold, confirm);
        h.moveEffMin.update(moveEff, hold, confirm);
        h.moveEffMax.update(moveEff, hold, confirm);
        c.attrWaterEffMin = h.waterEffMin.get(hold);
        c.attrWaterEffMax = h.waterEffMax.get(hold);
        c.attrMoveEffMin = h.moveEffMin.get(hold);
        c.attrMoveEffMax = h.moveEffMax.get(hold);
        // Friction, air drag and bounciness attributes; neutral values where the API lacks them.
        double frictionMod = value(attributeInstance(player, FRICTION_MODIFIER), 1.0);
        double airDragMod = value(attributeInstance(player, AIR_DRAG_MODIFIER), 1.0);
        double bounciness = value(attributeInstance(player, BOUNCINESS), 0.0);
        h.frictionModMin.update(frictionMod, hold, confirm);
        h.frictionModMax.update(frictionMod, hold, confirm);
        h.airDragModMin.update(airDragMod, hold, confirm);
        h.airDragModMax.update(airDragMod, hold, confirm);
        h.bouncinessMin.update(bounciness, hold, confirm);
        h.bouncinessMax.update(bounciness, hold, confirm);
        c.attrFrictionModMin = h.frictionModMin.get(hold);
        c.attrFrictionModMax = h.frictionModMax.get(hold);
        c.attrAirDragModMin = h.airDragModMin.get(hold);
        c.attrAirDragModMax = h.airDragModMax.get(hold);
        c.attrBouncinessMin = h.bouncinessMin.get(hold);
        c.attrBouncinessMax = h.bouncinessMax.get(hold);
        org.bukkit.inventory.ItemStack boots = player.getInventory().getBoots();
        // Written only for the context; sampleTick reads the boots itself for its support probe.
        c.leatherBoots = boots != null && boots.getType() == Material.LEATHER_BOOTS;
        c.soulSpeed = boots != null
                && boots.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.SOUL_SPEED) > 0;
        h.entityRange.update(value(player.getAttribute(Attribute.ENTITY_INTERACTION_RANGE), 3.0), hold);
        c.attrEntityRange = h.entityRange.get(hold);
        // Attack values are copied directly, without a hold.
        c.attrAttackSpeed = value(player.getAttribute(Attribute.ATTACK_SPEED), 4.0);
        c.attrAttackDamage = value(player.getAttribute(Attribute.ATTACK_DAMAGE), 1.0);
        c.attrAttackKnockback = value(player.getAttribute(Attribute.ATTACK_KNOCKBACK), 0.0);
        // Main-hand knockback level, spear state, item reach and held item type.
        try {
            org.bukkit.inventory.ItemStack mainStack = player.getInventory().getItemInMainHand();
            c.heldKnockbackLevel = mainStack == null ? 0
                    : mainStack.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.KNOCKBACK);
            c.heldSpear = mainStack != null && mainStack.getType().name().endsWith("SPEAR");
            c.heldSpearLunge = false;
            // heldSpearLunge is cleared first, so it is false for every non-spear item. For a
            // spear, spearSeenAt is refreshed on every slow sample.
            if (c.heldSpear) {
                c.heldSpearLunge = lungeLevel(mainStack) != 0;
                c.spearSeenAt = Clock.millis();
            }
            double[] reach = ItemReach.of(mainStack); // null: no item reach, neutral values
            // reach[0] is the reach value and reach[1] its margin, each held separately.
            h.itemReach.update(reach == null ? 0.0 : reach[0], hold);
            h.itemReachMargin.update(reach == null ? 0.0 : reach[1], hold);
            c.itemReach = h.itemReach.get(hold);
            c.itemReachMargin = h.itemReachMargin.get(hold);
            String heldType = mainStack == null ? "AIR" : mainStack.getType().name();
            // Only a change of material type counts, so switching between two stacks of the same
            // type leaves heldItemChangedAt alone.
            if (!heldType.equals(c.heldItemType)) {
                c.heldItemType = heldType;
                c.heldItemChangedAt = now;
            }
        } catch (Throwable ignored) {
            c.heldKnockbackLevel = 0;
        }
        // Use speeds of both hands; every value seen within the hold window stays allowed.
        try {
            org.bukkit.inventory.PlayerInventory inv = player.getInventory();
            // Keys are float use speeds, so equal speeds from both hands share one entry. If the
            // inventory read fails, 0.2 is recorded instead.
            h.useSeen.put(ItemUseSpeed.of(inv.getItemInMainHand()), now);
            h.useSeen.put(ItemUseSpeed.of(inv.getItemInOffHand()), now);
        } catch (Throwable ignored) {
            h.useSeen.put(0.2f, now);
        }
        // For example, with a 420 ms hold a speed last seen 500 ms ago is dropped. The entries put
        // on this call are stamped now, so at least one speed always remains.
        h.useSeen.values().removeIf(t -> now - t > hold);
        float[] speeds = new float[h.useSeen.size()];
        int i = 0;
        for (float v : h.useSeen.keySet()) {
            speeds[i++] = v;
        }
        // Sorting makes the comparison independent of HashMap order. c.useSpeeds is replaced only
        // when the contents differ, so the previous array instance is kept otherwise.
        java.util.Arrays.sort(speeds);
        if (!java.util.Arrays.equals(speeds, c.useSpeeds)) {
            c.useSpeeds = speeds;
        }
        // jumpBoost holds amplifier+1, so the stored value is the level rather than the raw
        // amplifier. Jump Boost with amplifier 1 gives 2, and no effect gives 0.
        c.jumpBoostAmplifier = (int) Math.round(h.jumpBoost.get(hold));
        // Set on every slow sample; nothing here clears it.
        c.attributesKnown = true;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            c.lastLevitationAt = now;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            c.lastSlowFallingAt = now;
        }
        c.blind = player.hasPotionEffect(PotionEffectType.BLINDNESS);
        // For example, food dropping to 6 at time T stamps T, staying at 4 keeps T, and rising to
        // 7 clears it to 0.
        int food = player.getFoodLevel();
        c.foodLevel = food;
        // Time since the food level first dropped to 6 or below.
        if (food <= 6) {
            if (c.lowFoodSince == 0) c.lowFoodSince = now;
        } else {
            c.lowFoodSince = 0;
        }
        c.elytraWorn = canGlide(player);
        // Bit mask of hotbar slots holding an axe.
        int axes = 0;
        // For example, axes in slots 0 and 3 give 1 | 8 = 9.
        for (int s = 0; s < 9; s++) {
            org.bukkit.inventory.ItemStack item = player.getInventory().getItem(s);
            if (item != null && item.getType().name().endsWith("_AXE")) {
                axes |= 1 << s;
            }
        }
        c.hotbarAxes = axes;
        if (c.elytraWorn) {
            c.lastElytraWornAt = now;
        }
        if (player.isGliding()) {
            c.lastGlideAt = now;
        }
        // Spectator counts as creative here, so it also counts as able to fly below.
        c.creative = player.getGameMode() == org.bukkit.GameMode.CREATIVE
                || player.getGameMode() == org.bukkit.GameMode.SPECTATOR;
        // Each sample where this holds stamps lastCanFlyAt and marks PlayerData with the same
        // time.
        boolean canFlyHard = player.getAllowFlight() || player.isFlying() || c.creative;
        if (canFlyHard) {
            h.lastCanFlyAt = now;
            data.markCouldFly(now);
        }
    }

    /**
     * What holds the body up at this position: a block collision box just below the feet
     * ({@code SUPPORT_BLOCK}), the top face of scaffolding or of powder snow with leather boots
     * ({@code SUPPORT_SOFT}), any other collision such as an entity ({@code SUPPORT_ENTITY}),
     * or nothing ({@code SUPPORT_NONE}).
     */
    static int support(World world, double x, double y, double z, double width, boolean leatherBoots) {
        // half is shrunk by 1e-7 so a box exactly touching a neighbouring block's side does not
        // count that block. For example, width 0.6 spans x-0.2999999 to x+0.2999999.
        double half = width / 2 - 1e-7;
        double minX = x - half;
        double maxX = x + half;
        double minZ = z - half;
        double maxZ = z + half;
        // The probe box runs from 0.05 below the feet to 0.001 above, so only something right
        // under the feet counts.
        double minY = y - SUPPORT_DEPTH;
        double maxY = y + 0.001;

        int x0 = floor(minX);
        int x1 = floor(maxX);
        int z0 = floor(minZ);
        int z1 = floor(maxZ);
        // One extra cell down, so collision boxes that rise above their own cell into the probe
        // are tested as well.
        int y0 = floor(minY) - 1;
        int y1 = floor(maxY);
        boolean soft = false;
        for (int bx = x0; bx <= x1; bx++) {
            for (int bz = z0; bz <= z1; bz++) {
                for (int by = y0; by <= y1; by++) {
                    org.bukkit.block.Block block = world.getBlockAt(bx, by, bz);
                    Material type = block.getType();
                    if (type.isAir()) {
                        continue;
                    }
                    String name = type.name();
                    if (name.equals("SCAFFOLDING") || (leatherBoots && name.equals("POWDER_SNOW"))) {
                        double top = by + 1.0; // only the top face supports
                        // For example, with feet at y=64.0 over scaffolding at by=63, top 64 lies
                        // within [63.95, 64.002], so support is soft. Feet at 64.2 give minY 64.15
                        // and no soft support.
                        if (top >= minY && top <= maxY + 0.001) {
                            soft = true;
                        }
                        continue;
                    }
                    // Collision shapes are block-relative, so the block coordinates are added. A
                    // strict overlap returns block support at once, ahead of any soft support
                    // found earlier.
                    for (org.bukkit.util.BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
                        if (shape.getMinX() + bx < maxX && shape.getMaxX() + bx > minX
                                && shape.getMinY() + by < maxY && shape.getMaxY() + by > minY
                                && shape.getMinZ() + bz < maxZ && shape.getMaxZ() + bz > minZ) {
                            return SUPPORT_BLOCK;
                        }
                    }
                }
            }
        }
        // Soft support ranks above the collision check, which runs only when neither block nor
        // soft support was found.
        if (soft) {
            return SUPPORT_SOFT;
        }
        // Any other collision Compat.hasCollisions reports for the probe box is classed as entity
        // support.
        if (Compat.hasCollisions(world, new org.bukkit.util.BoundingBox(minX, minY, minZ, maxX, maxY, maxZ))) {
            return SUPPORT_ENTITY;
        }
        return SUPPORT_NONE;
    }

    /** Scan output: flags accumulated over all sampled positions. */
    static final class Scan {
        /**
         * scanBody sets water, lava, climbable, web, powderSnow, berryBush, bubble and honey;
         * scanBelow sets bounce, soul, waterBelow and geyser.
         */
        boolean water;
        boolean lava;
        boolean climbable;
        boolean web;
        boolean powderSnow;
        boolean berryBush;
        boolean bubble;
        boolean honey;
        boolean bounce;
        boolean soul;
        boolean waterBelow;
        boolean geyser;
    }

    /** Whether this server knows the POTENT_SULFUR material. */
    private static final boolean GEYSERS = Material.matchMaterial("POTENT_SULFUR") != null;

    /** Whether potent sulfur lies up to 25 blocks below, reached through passable blocks only. */
    private static boolean geyserBelow(World world, int x, double y, int z) {
        // Walks down at most 26 cells, starting with the one holding y; for example, y=70.5 tests
        // cells 70 down to 45. Potent sulfur is tested before passability, and the first other
        // non-passable block ends the search.
        int cellY = floor(y);
        for (int by = cellY; by >= cellY - 25; by--) {
            org.bukkit.block.Block block = world.getBlockAt(x, by, z);
            if (block.getType().name().equals("POTENT_SULFUR")) {
                return true;
            }
            if (!block.isPassable()) {
                return false;
            }
        }
        return false;
    }

    static void scanBody(World world, double x, double y, double z, double width, double height, Scan scan) {
        // The box is shrunk by 0.001 on each side so an edge lying exactly on a block boundary
        // does not pull in the next cell. For example, y=64.0 with height 1.8 covers y cells 64
        // and 65.
        double half = width / 2 - 0.001;
        int x0 = floor(x - half);
        int x1 = floor(x + half);
        int y0 = floor(y + 0.001);
        int y1 = floor(y + height - 0.001);
        int z0 = floor(z - half);
        int z1 = floor(z + half);

        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    org.bukkit.block.Block block = world.getBlockAt(bx, by, bz);
                    Material type = block.getType();
                    if (type.isAir()) {
                        continue;
                    }
                    switch (type.name()) {
                        case "WATER", "KELP", "KELP_PLANT", "SEAGRASS", "TALL_SEAGRASS" -> scan.water = true;
                        case "BUBBLE_COLUMN" -> {
                            scan.water = true;
                            scan.bubble = true;
                        }
                        case "LAVA" -> scan.lava = true;
                        case "COBWEB" -> scan.web = true;
                        case "POWDER_SNOW" -> scan.powderSnow = true;
                        case "SWEET_BERRY_BUSH" -> scan.berryBush = true;
                        case "HONEY_BLOCK" -> scan.honey = true;
                        // Any other non-air block counts as water only when its block data is
                        // waterlogged.
                        default -> {
                            org.bukkit.block.data.BlockData data = block.getBlockData();
                            if (data instanceof org.bukkit.block.data.Waterlogged water && water.isWaterlogged()) {
                                scan.water = true;
                            }
                        }
                    }
                }
            }
        }

        // Climbing is judged from the single cell at the feet center, not from the whole body.
        org.bukkit.block.Block feet = world.getBlockAt(floor(x), floor(y), floor(z));
        String feetName = feet.getType().name();
        if (isClimbable(feetName)) {
            scan.climbable = true;
        } else if (feetName.contains("TRAPDOOR")) {
            // An open trapdoor above a ladder is climbable.
            org.bukkit.block.data.BlockData trapdoor = feet.getBlockData();
            boolean open = trapdoor instanceof org.bukkit.block.data.Openable od && od.isOpen();
            if (open && world.getBlockAt(floor(x), floor(y) - 1, floor(z)).getType().name().equals("LADDER")) {
                scan.climbable = true;
            }
        }
    }

    /**
     * Reads under the four corners of the body: geyser below, bounce blocks and soul
     * sand/soil at 0.2 and 0.5 below the feet, and water 0.1 below the feet.
     */
    static void scanBelow(World world, double x, double y, double z, double width, Scan scan) {
        double half = width / 2 - 0.001;
        double[] probeDepths = { 0.2, 0.5 };
        // Four corner columns are read; with width 0.6 at x=10.5 both x corners fall in column 10,
        // so corners can share a column.
        for (double ox : new double[] {-half, half}) {
            for (double oz : new double[] {-half, half}) {
                int bx = floor(x + ox);
                int bz = floor(z + oz);
                // Starting 0.001 below the feet makes a body standing exactly on a block top begin
                // in that block, for example y=64.0 starts at cell 63.
                if (GEYSERS && geyserBelow(world, bx, y - 0.001, bz)) {
                    scan.geyser = true;
                }
                // For example, feet at 64.0 read cells 63 and 63 (the same block), while feet at
                // 64.4 read 64 and 63.
                for (double d : probeDepths) {
                    String name = world.getBlockAt(bx, floor(y - d), bz).getType().name();
                    if (name.equals("SLIME_BLOCK") || name.endsWith("_BED")
                            || name.equals("HONEY_BLOCK") || name.equals("SHELF_MUSHROOM")) {
                        scan.bounce = true;
                    }
                    if (name.equals("SOUL_SAND")
                            || name.equals("SOUL_SOIL")) {
                        scan.soul = true;
                    }
                }
                // Only plain water and bubble columns count here; waterlogged blocks do not set
                // waterBelow.
                String nameAt = world.getBlockAt(bx, floor(y - 0.1), bz).getType().name();
                if (nameAt.equals("WATER") || nameAt.equals("BUBBLE_COLUMN")) {
                    scan.waterBelow = true;
                }
            }
        }
    }

    /**
     * Lowest and highest friction of the floor blocks 0.5 below the feet, read at the
     * center and the four corners of the body.
     */
    static double[] friction(World world, double x, double y, double z, double width) {
        double half = width / 2 - 0.001;
        double min = Double.MAX_VALUE;
        double max = 0;
        // A body standing on a block top at y=64.0 reads cell 63, and one at y=63.5 reads cell 62.
        int by = floor(y - 0.500001);
        // The center plus four corners; a cell read twice leaves the min and max unchanged.
        double[][] spans = { {0, 0}, {-half, -half}, {-half, half}, {half, -half}, {half, half} };
        for (double[] o : spans) {
            String name = world.getBlockAt(floor(x + o[0]), by, floor(z + o[1])).getType().name();
            // Friction is looked up by block name through the predictor.
            double f = MovementPredictor.frictionOf(name);
            min = Math.min(min, f);
            max = Math.max(max, f);
        }
        return new double[] { min, max };
    }

    /** Whether anything collides within 1.3 blocks above the head. */
    static boolean hasCeiling(World world, double x, double y, double z, double width, double height) {
        // The box starts at the top of the body and reaches 1.3 up, narrowed by 0.001 on each
        // side.
        double half = width / 2 - 0.001;
        return Compat.hasCollisions(world,
                new org.bukkit.util.BoundingBox(x - half, y + height, z - half, x + half, y + height + 1.3, z + half));
    }

    /**
     * Horizontal wall contact: any solid block touching the body's side faces.
     * Four thin probes flush against the ±X/±Z walls over mid-body height.
     */
    static boolean touchingWall(World world, double x, double y, double z, double width, double height) {
        // For example, width 0.6 at x=10 gives a +X probe spanning x 10.3 to 10.36 and z from
        // z-0.29 to z+0.29.
        double half = width / 2;
        double depth = 0.06;
        double shrink = 0.01; // keeps the probes off the body's corners, floor and top
        double lo = y + shrink;
        double hi = y + height - shrink;
        // Checks are short-circuited, so the first probe that finds a collision ends the test.
        return Compat.hasCollisions(world, new org.bukkit.util.BoundingBox(x + half, lo, z - half + shrink, x + half + depth, hi, z + half - shrink))
                || Compat.hasCollisions(world, new org.bukkit.util.BoundingBox(x - half - depth, lo, z - half + shrink, x - half, hi, z + half - shrink))
                || Compat.hasCollisions(world, new org.bukkit.util.BoundingBox(x - half + shrink, lo, z + half, x + half - shrink, hi, z + half + depth))
                || Compat.hasCollisions(world, new org.bukkit.util.BoundingBox(x - half + shrink, lo, z - half - depth, x + half - shrink, hi, z - half));
    }

    /**
     * SCAFFOLDING counts as climbable here and as soft support in support(); the prefixes also
     * match the plant variants of each vine.
     */
    private static boolean isClimbable(String name) {
        return name.equals("LADDER") || name.equals("VINE") || name.equals("SCAFFOLDING")
                || name.startsWith("CAVE_VINES") || name.startsWith("TWISTING_VINES")
                || name.startsWith("WEEPING_VINES");
    }

    private static String blockNameAt(World world, double x, double y, double z) {
        // Used only for blockNameAt below the first sampled position.
        return world.getBlockAt(floor(x), floor(y), floor(z)).getType().name();
    }

    /** Whether every chunk within 2 blocks of {@code (x, z)} is loaded on {@code world}. */
    static boolean areaLoaded(World world, double x, double z) {
        // For example, x=15.5 covers blocks 13 to 17, which lie in chunks 0 and 1, so both must be
        // loaded.
        int minX = floor(x - 2.0) >> 4;
        int maxX = floor(x + 2.0) >> 4;
        int minZ = floor(z - 2.0) >> 4;
        int maxZ = floor(z + 2.0) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                if (!world.isChunkLoaded(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether any worn armor piece lets the player glide. */
    static boolean canGlide(Player player) {
        // The first armor piece for which Compat.canGlide answers true ends the loop.
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getArmorContents()) {
            if (Compat.canGlide(item)) {
                return true;
            }
        }
        return false;
    }

    /** 1 when lava flows fast in this world (ultra-warm, or the nether where that flag is
     * unavailable), 0 for the overworld and the end, -1 when unknown. */
    static int fastLava(World world) {
        if (world == null) return -1;
        org.bukkit.World.Environment env = world.getEnvironment();
        // inferred marks environments that read 0. An ultra-warm flag overrides it, so an
        // ultra-warm overworld still reads 1.
        boolean inferred = env == org.bukkit.World.Environment.NORMAL
                || env == org.bukkit.World.Environment.THE_END;
        try {
            return world.isUltraWarm() ? 1 : inferred ? 0 : -1;
        } catch (NoSuchMethodError | UnsupportedOperationException noNativeFlag) {
            // Without isUltraWarm the environment alone decides: nether gives 1, overworld and end
            // give 0, anything else -1.
            return env == org.bukkit.World.Environment.NETHER ? 1 : inferred ? 0 : -1;
        }
    }

    private static boolean wearing(org.bukkit.inventory.ItemStack item, String material) {
        // Compares material names, so it matches only the exact name given.
        return item != null && item.getType() != null && item.getType().name().equals(material);
    }

    private static int floor(double value) {
        // Math.floor before the cast rounds negatives down, so -0.5 gives -1 where a plain cast
        // would give 0.
        return (int) Math.floor(value);
    }

    /** Squared distance between a raw position and the tracked location. */
    static double distanceSq(double[] p, Location loc) {
        // Callers compare the result against 64, which is 8 blocks squared.
        double dx = p[0] - loc.getX();
        double dy = p[1] - loc.getY();
        double dz = p[2] - loc.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static double value(org.bukkit.attribute.AttributeInstance instance, double fallback) {
        // A null instance means the player has no such attribute, and the fallback is used.
        return instance == null ? fallback : instance.getValue();
    }

    /** Movement speed recomputed from the base value and all modifiers except sprinting;
     * modifiers with other operations are ignored. */
    static double speedWithoutSprint(org.bukkit.attribute.AttributeInstance instance, double fallback) {
        if (instance == null) return fallback;
        // Additions go to the base, all ADD_SCALAR amounts are summed once, and each
        // MULTIPLY_SCALAR_1 multiplies. For example, base 0.1 with +0.02, +0.2 scalar and ×1.5
        // gives 0.12 × 1.2 × 1.5 = 0.216.
        double base = instance.getBaseValue();
        double add = 0;
        double scalarBase = 0;
        double scalarTotal = 1;
        for (org.bukkit.attribute.AttributeModifier modifier : instance.getModifiers()) {
            if (isSprintModifier(modifier)) continue;
            switch (modifier.getOperation()) {
                case ADD_NUMBER -> add += modifier.getAmount();
                case ADD_SCALAR -> scalarBase += modifier.getAmount();
                case MULTIPLY_SCALAR_1 -> scalarTotal *= 1.0 + modifier.getAmount();
                default -> {
                }
            }
        }
        // Clamped at 0, so a large negative modifier yields 0 rather than a negative speed.
        return Math.max(0.0, (base + add) * (1.0 + scalarBase) * scalarTotal);
    }

    private static boolean isSprintModifier(org.bukkit.attribute.AttributeModifier modifier) {
        try {
            // Matches the key path first. When getKey throws or the key is not "sprinting", the
            // name is checked for "sprint", ignoring case.
            if (modifier.getKey() != null && "sprinting".equals(modifier.getKey().getKey())) return true;
        } catch (Throwable ignored) {
            // No modifier key on this API; fall back to the name.
        }
        String name = modifier.getName();
        return name != null && name.toLowerCase(java.util.Locale.ROOT).contains("sprint");
    }

    // Null where the server's attribute registry lacks these keys.
    private static final org.bukkit.attribute.Attribute FRICTION_MODIFIER = attributeByKey("friction_modifier");
    /**
     * Resolved once when the class loads, like the other two registry lookups here.
     */
    private static final org.bukkit.attribute.Attribute AIR_DRAG_MODIFIER = attributeByKey("air_drag_modifier");
    private static final org.bukkit.attribute.Attribute BOUNCINESS = attributeByKey("bounciness");

    private static org.bukkit.attribute.Attribute attributeByKey(String key) {
        try {
            // An absent key gives null from the registry, and a lookup that throws also gives
            // null.
            return org.bukkit.Registry.ATTRIBUTE.get(org.bukkit.NamespacedKey.minecraft(key));
        } catch (Throwable absent) {
            return null;
        }
    }

    private static org.bukkit.attribute.AttributeInstance attributeInstance(
            Player player, org.bukkit.attribute.Attribute attribute) {
        // A null attribute short-circuits to null without querying the player.
        return attribute == null ? null : player.getAttribute(attribute);
    }

    private static double amplifier(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        // Level I (amplifier 0) gives 1, and no effect gives 0.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }
}
