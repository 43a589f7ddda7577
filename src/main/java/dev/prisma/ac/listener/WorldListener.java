/*
 * Turns server-side world events into inputs for per-player checks. Each handler looks the player
 * up in the DataManager and returns when there is no entry. It then rebuilds the geometry of that
 * moment (candidate eye heights, block or entity boxes, and ray casts through the one shared
 * HitRaycast) and passes the results to that player's check objects. Right-click and placement
 * handling are linked through lastClick, which carries the verdict and the exact click point from
 * PlayerInteractEvent into the BlockPlaceEvent that follows. Placements whose verdicts are not
 * ready wait in pending and are re-judged by a timer that runs only while that list is non-empty.
 * This class only cancels through-wall block clicks and attacks, and never for holders of
 * prisma.bypass.
 */
package dev.prisma.ac.listener;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.CrawlPose;
import dev.prisma.ac.check.combat.HitRaycast;
import dev.prisma.ac.check.combat.HitboxMath;
import dev.prisma.ac.check.combat.HitboxResolver;
import dev.prisma.ac.check.combat.ReachCheck;
import dev.prisma.ac.check.world.AirPlaceCheck;
import dev.prisma.ac.check.world.AutoFishCheck;
import dev.prisma.ac.check.world.NukerCheck;
import dev.prisma.ac.check.world.ScaffoldCheck;
import dev.prisma.ac.compat.BukkitBlockWorld;
import dev.prisma.ac.compat.BukkitPlayerHandle;
import dev.prisma.ac.compat.Compat;
import dev.prisma.ac.data.AttackInfo;
import dev.prisma.ac.data.DataManager;
import dev.prisma.ac.data.MovementContext;
import dev.prisma.ac.data.PlaceInfo;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.data.TickTape;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * The world side of the checks: placements, breaks, block clicks, melee hits, totem pops, deaths
 * and fishing, as the server saw them. Each event is measured against the world (ray casts, boxes,
 * the lag window) and handed to the checks, which may ask for the hit or the click to be cancelled.
 */
public final class WorldListener implements Listener {

    /** Ticks a placement waits for its click tick to close before the judgement is forced. */
    private static final int FORCE_TICKS = 10;
    /** Past this a placement is dropped: the forced judgement grants at most 16 more waits. */
    private static final int GIVE_UP_TICKS = 40;
    /** Looser hitbox margin for the aim miss; the exact miss uses the vanilla hitbox. */
    private static final double HITBOX_SLACK = 0.03;

    /** The immediate-respawn rule; null where this server names it otherwise. */
    private static final GameRule<Boolean> IMMEDIATE_RESPAWN;

    static {
        // Reading the constant inside the try turns a linkage error, raised when this server's
        // GameRule class lacks the field, into a null rule instead of a failed class load.
        GameRule<Boolean> rule;
        try {
            rule = GameRule.DO_IMMEDIATE_RESPAWN;
        } catch (Throwable missing) {
            rule = null;
        }
        IMMEDIATE_RESPAWN = rule;
    }

    /**
     * Per-player state; every handler returns early when it holds no entry for the player.
     */
    private final DataManager dataManager;
    /** Main thread only: the last blocker is read right after each test. */
    private final HitRaycast raycast = new HitRaycast();
    /** Placements whose click rotations or click tick have not closed yet. */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Non-null exactly while the per-tick judging timer runs: onPlace starts it and judgePending
     * cancels and clears it once pending is empty.
     */
    private BukkitTask judgeTask;
    /**
     * The last right-click on a block. Its BlockPlaceEvent follows on the same call stack, and
     * the off-hand repeat of the same click follows right after it, so one slot is enough.
     */
    private Click lastClick;
    /** The click stamp the last placement was graded on; a second placement from it is exempt. */
    private TickTape.UseStamp lastPlaceTape;

    public WorldListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * One right-click on a block: the clicker, the block cell, the exact interaction point or
     * null, the time in milliseconds and the through-wall verdict given to it.
     */
    private record Click(UUID player, int x, int y, int z, double[] point, long at, boolean blocked) {
        /**
         * Counts as the same click only for the same player and block cell, at most 50 ms later,
         * with an identical point, or with both points null; for example, at=1000 matches now=1050
         * but not now=1051.
         */
        boolean same(UUID who, Block block, double[] where, long now) {
            return player.equals(who) && x == block.getX() && y == block.getY() && z == block.getZ()
                    && now - at <= 50L && (point == null ? where == null
                    : where != null && point[0] == where[0] && point[1] == where[1] && point[2] == where[2]);
        }
    }

    /**
     * A placement awaiting its verdicts; ticks counts judgePending passes and is compared with
     * FORCE_TICKS and GIVE_UP_TICKS.
     */
    private static final class Pending {
        final PlayerData data;
        final PlaceInfo info;
        int ticks;

        Pending(PlayerData data, PlaceInfo info) {
            this.data = data;
            this.info = info;
        }
    }

    // ---- block clicks --------------------------------------------------------------------------

    /**
     * LOW, so a click through a wall is denied before most plugins act on it. Without
     * ignoreCancelled: a click another plugin denied was still sent by the client.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onClick(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are not judged here.
        if (block == null) return;
        Player player = event.getPlayer();
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;

        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // A dig start while the server still sees an item in use (B).
            MovementContext c = data.getContext();
            data.getMultiActionCheck().onDigStart(player.isHandRaised(), c.usingSince,
                    data.getLastUseItemAt(), Clock.millis(), BukkitPlayerHandle.itemInUse(player));
            // Left clicks end here; only RIGHT_CLICK_BLOCK goes on to the wall test.
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // The point may be null; the click then stores a null point, and same() matches it only
        // with another pointless click.
        Location point = Compat.interactionPoint(event);
        double[] at = point == null ? null : new double[]{point.getX(), point.getY(), point.getZ()};
        long now = Clock.millis();
        Click previous = lastClick;
        boolean blocked;
        if (previous != null && previous.same(player.getUniqueId(), block, at, now)) {
            // The off-hand repeat of a click already judged: same verdict, counted once.
            blocked = previous.blocked;
        } else {
            blocked = judgeInteract(player, data, block, event.getBlockFace(), at);
        }
        // Replaced even for a repeat, which refreshes the timestamp, so a further repeat is
        // measured from the previous click rather than the first judged one.
        lastClick = new Click(player.getUniqueId(), block.getX(), block.getY(), block.getZ(), at, now, blocked);

        // The verdict is always recorded by judgeInteract; only the cancelling is skipped for
        // bypass holders or when the check does not cancel through walls.
        if (blocked && !player.hasPermission("prisma.bypass")
                && data.getHandNoClipCheck().cancelsThroughWalls()) {
            // Deny both the block use and the item use, then resync the client's hand.
            event.setUseInteractedBlock(Event.Result.DENY);
            event.setUseItemInHand(Event.Result.DENY);
            event.setCancelled(true);
            // The hand is resynced on the next tick, after this event finishes, and only if the
            // player is still online.
            Bukkit.getScheduler().runTask(PrismaPlugin.getInstance(), () -> {
                if (player.isOnline()) player.updateInventory();
            });
        }
    }

    /** HandNoClip B: can any point of the clicked face be seen from the eyes? True when not. */
    private boolean judgeInteract(Player player, PlayerData data, Block block, BlockFace face, double[] at) {
        Location feet = player.getLocation();
        double[] eyes = eyes(player, data);
        int[] target = BukkitBlockWorld.coords(block);
        // A missing face is passed to facePoints as a zero normal.
        List<double[]> points = HitRaycast.facePoints(target[0], target[1], target[2],
                face == null ? 0 : face.getModX(), face == null ? 0 : face.getModY(),
                face == null ? 0 : face.getModZ());
        // Casts from each eye height above the feet toward the face points; the shared raycast's
        // last blocker is read right after, before any other test can overwrite it.
        HitRaycast.Result seen = raycast.testBlock(new BukkitBlockWorld(block.getWorld()),
                feet.getX(), feet.getY(), feet.getZ(), eyes, target, points);
        // Nothing could be tested (every eye inside a block): no verdict either way.
        if (seen == HitRaycast.Result.UNKNOWN) return false;
        boolean blocked = seen == HitRaycast.Result.BLOCKED;
        String blocker = blocked ? blockName(block.getWorld(), raycast.getLastBlocker()) : "";
        // From the eye to the clicked point, or to the block's centre when the point is unknown.
        double[] aim = at != null ? at : new double[]{target[0] + 0.5, target[1] + 0.5, target[2] + 0.5};
        // Only eyes[0] is used for the distance. For example, feet at (0,64,0) with eye 1.62 and
        // aim at (3,65.62,4) give sqrt(9+0+16) = 5.
        double distance = Math.sqrt(square(aim[0] - feet.getX()) + square(aim[1] - (feet.getY() + eyes[0]))
                + square(aim[2] - feet.getZ()));
        // The blocker name is empty whenever the face was visible.
        data.getHandNoClipCheck().onBlockInteract(blocked, block.getType().name(), blocker, distance);
        return blocked;
    }

    // ---- placements ----------------------------------------------------------------------------

    /**
     * MONITOR: the placement is only read. Without ignoreCancelled, so a placement another plugin
     * refused is still judged as the client made it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        Block placed = event.getBlockPlaced();
        Block against = event.getBlockAgainst();
        // Without a clicked block there is no direction to grade, so nothing is recorded.
        if (against == null) return;
        World world = placed.getWorld();
        // Offset from the clicked block to the new one; placing on top of a block gives (0,1,0).
        int dx = placed.getX() - against.getX(), dy = placed.getY() - against.getY(),
                dz = placed.getZ() - against.getZ();

        // Scaffolding on either side keeps a non-adjacent placement from counting as placed
        // against nothing.
        boolean scaffolding = placed.getType().name().equals("SCAFFOLDING")
                || against.getType().name().equals("SCAFFOLDING");

        // AirPlace: against air, or against a block the new one does not even touch (scaffolding
        // alone is placed along its column, away from the clicked block).
        int bucket = AirPlaceCheck.bucketClick(dx, dy, dz);
        String againstName = against.getType().name().toLowerCase(Locale.ROOT);
        // && binds tighter than ||: the flag is set when the placement is non-adjacent without
        // scaffolding, or adjacent to a clicked block that is air.
        boolean againstNothing = bucket < 0 && !scaffolding || bucket == 1 && against.getType().isAir();
        // A non-adjacent placement gets the localised phrase from Lang.t with the material name in
        // brackets; otherwise the check gets the lower-case name alone.
        data.getAirPlaceCheck().onPlace(againstNothing, bucket < 0
                ? Lang.t("un blocco non adiacente (", "a block that is not adjacent (") + againstName + ")"
                : againstName);

        Location feet = player.getLocation();
        MovementContext c = data.getContext();
        double[] eyes = eyes(player, data);
        // The clicked face points from the clicked block to the new one; none when it replaced it.
        boolean adjacent = bucket == 1;
        BoundingBox bounds = against.getBoundingBox();
        // Null when the clicked block's bounding box has no volume.
        double[] box = bounds.getVolume() > 0 ? new double[]{bounds.getMinX(), bounds.getMinY(),
                bounds.getMinZ(), bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ()} : null;
        List<double[]> shape = new BukkitBlockWorld(world).collisionBoxes(against.getX(), against.getY(), against.getZ());
        // A full cube is exactly one collision box spanning more than 0.999 on every axis, read
        // from the {minX,minY,minZ,maxX,maxY,maxZ} layout.
        boolean fullCube = shape.size() == 1 && shape.get(0)[3] - shape.get(0)[0] > 0.999
                && shape.get(0)[4] - shape.get(0)[1] > 0.999 && shape.get(0)[5] - shape.get(0)[2] > 0.999;
        Click click = lastClick;
        // The click point relative to the clicked block's corner, used only when lastClick is this
        // player's click on this very block and has a point. For example, (10.5,65.0,-3.2) against
        // block (10,64,-4) gives (0.5,1.0,0.8).
        double[] cursor = click != null && click.player.equals(player.getUniqueId()) && click.point != null
                && click.x == against.getX() && click.y == against.getY() && click.z == against.getZ()
                ? new double[]{click.point[0] - against.getX(), click.point[1] - against.getY(),
                click.point[2] - against.getZ()} : null;
        int hand = event.getHand() == EquipmentSlot.OFF_HAND ? TickTape.OFF_HAND : TickTape.MAIN_HAND;
        // The tape is asked for the use stamp of this block and hand; it may be null.
        TickTape.UseStamp tape = data.getTickTape().pollUseStamp(against.getX(), against.getY(), against.getZ(), hand);
        // The order of a click's packets is graded once, even if the click placed twice.
        boolean orderExempt = tape != null && tape == lastPlaceTape;
        // The field holds the stamp of the last placement by any player, so only a placement
        // directly after one graded on the same stamp object is exempt.
        lastPlaceTape = tape;
        ItemStack item = event.getItemInHand();

        // The fourth flag is true when takeoff was at most 1000 ms ago. Non-adjacent placements
        // pass a zero face offset. The tall flag marks a clicked box reaching more than one block
        // above the block's y. Block range falls back to 4.5 when the attribute is not set.
        PlaceInfo info = new PlaceInfo(lookAngle(feet, eyes[0], against),
                player.isSprinting(), player.isSneaking() || c.packetSneaking,
                data.getMillisSinceTakeoff() <= 1000L, data.isMovingHorizontally(), onSneakBorder(player))
                .withGeometry(feet.getX(), feet.getY(), feet.getZ(), eyes, box,
                        adjacent ? dx : 0, adjacent ? dy : 0, adjacent ? dz : 0, cursor,
                        box != null && box[4] - against.getY() > 1.0,
                        c.attrBlockRange > 0 ? c.attrBlockRange : 4.5,
                        player.getVelocity().getX(), player.getVelocity().getZ(), feet.getYaw(), scaffolding)
                .withFullCube(fullCube)
                .withIrregularShape(shape.size() > 1)
                .withTape(tape, orderExempt)
                .withBlockItem(item != null && item.getType().isBlock());
        ScaffoldCheck scaffold = data.getScaffoldCheck();
        // The click's packet stamp first: the cursor checks of the place hook read it.
        scaffold.stamp(info, against.getX(), against.getY(), against.getZ(), tape);
        // Hands the placement to the player's place checks after stamping, in that order.
        data.handleBlockPlace(info);
        // When either verdict is still open the placement is queued, and the single shared timer
        // starts if it is not running, first firing one tick later.
        if (!judge(data, info, false)) {
            pending.add(new Pending(data, info));
            if (judgeTask == null) {
                judgeTask = Bukkit.getScheduler().runTaskTimer(PrismaPlugin.getInstance(), this::judgePending, 1L, 1L);
            }
        }
    }

    /** The click's rotations and its packet order; true once both verdicts are made. */
    private static boolean judge(PlayerData data, PlaceInfo info, boolean force) {
        ScaffoldCheck scaffold = data.getScaffoldCheck();
        // Called on its own line so it always runs; inlined after the &&, it would be skipped
        // whenever judgeOrder returned false.
        boolean rotation = scaffold.checkRotation(info, force);
        return scaffold.judgeOrder(info, force) && rotation;
    }

    /** Every tick while placements wait; forced after FORCE_TICKS, stops itself when none are left. */
    private void judgePending() {
        // Removal goes through the iterator so the list can shrink while it is walked.
        for (Iterator<Pending> it = pending.iterator(); it.hasNext(); ) {
            Pending p = it.next();
            p.ticks++;
            // A player who left (or rejoined with new data) has nothing left to judge.
            if (dataManager.get(p.data.getUuid()) != p.data || p.ticks > GIVE_UP_TICKS
                    || judge(p.data, p.info, p.ticks >= FORCE_TICKS)) {
                it.remove();
            }
        }
        // Stopping the timer here lets the next queued placement start a fresh one.
        if (pending.isEmpty() && judgeTask != null) {
            judgeTask.cancel();
            judgeTask = null;
        }
    }

    /** Degrees between the look and the direction from the eye to the clicked block's centre. */
    private static double lookAngle(Location feet, double eye, Block block) {
        // The look vector from yaw and pitch; the cosine below divides only by the target length,
        // so it is a true cosine only when this vector has unit length.
        double[] look = HitboxMath.look(feet.getYaw(), feet.getPitch());
        double x = block.getX() + 0.5 - feet.getX(), y = block.getY() + 0.5 - (feet.getY() + eye),
                z = block.getZ() + 0.5 - feet.getZ();
        double length = Math.sqrt(x * x + y * y + z * z);
        // An eye exactly at the block's centre has no direction, and the angle is reported as 0.
        if (length < 1e-9) return 0;
        double cos = (look[0] * x + look[1] * y + look[2] * z) / length;
        // The clamp keeps rounding from pushing the cosine past ±1, where acos would return NaN;
        // looking straight at the centre gives 0°, and at right angles 90°.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    /**
     * Standing on ground held only by the outer part of the feet: nothing solid under the middle
     * third of the box, so one more step outwards falls unless sneaking stops it.
     */
    private static boolean onSneakBorder(Player player) {
        // Only a grounded player can stand on a border.
        if (!player.isOnGround()) return false;
        BoundingBox b = player.getBoundingBox();
        World world = player.getWorld();
        // For a 0.6-wide box, third is 0.1, so the centre square is 0.2 wide, the middle third of
        // the feet.
        double y = b.getMinY(), third = b.getWidthX() / 6.0;
        double cx = (b.getMinX() + b.getMaxX()) / 2.0, cz = (b.getMinZ() + b.getMaxZ()) / 2.0;
        // Both probes are thin slabs from 0.1 to 0.01 below the feet: support must touch the full
        // footprint but miss the centre square.
        return Compat.blockCollisions(world, new BoundingBox(b.getMinX(), y - 0.1, b.getMinZ(), b.getMaxX(), y - 0.01, b.getMaxZ()))
                && !Compat.blockCollisions(world, new BoundingBox(cx - third, y - 0.1, cz - third, cx + third, y - 0.01, cz + third));
    }

    // ---- breaks --------------------------------------------------------------------------------

    /** MONITOR without ignoreCancelled: a break the client made is judged even if refused. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        Block block = event.getBlock();
        int x = block.getX(), y = block.getY(), z = block.getZ();
        Location feet = player.getLocation();
        MovementContext c = data.getContext();
        double[] eyes = eyes(player, data);
        // Block range falls back to 4.5 when the attribute is not set.
        double range = c.attrBlockRange > 0 ? c.attrBlockRange : 4.5;

        // The dig packet that finished (or instantly broke) this block, and where the client
        // stood when sending it; the server's position when the packet did not carry one.
        NukerCheck nuker = data.getNukerCheck();
        // Only indices 3, 4 and 6 of the stamp are read here, for the rotation lookup and for
        // faceHidden.
        long[] stamp = nuker.findStamp(x, y, z);
        double[] from = NukerCheck.stampPosition(stamp);
        if (from == null) from = new double[]{feet.getX(), feet.getY(), feet.getZ()};

        // Breaking: distance from the eye to the block's cube, against the block range (D).
        List<double[]> cube = new ArrayList<>(1);
        // The whole block cell is measured, not the block's real shape.
        cube.add(new double[]{x, y, z, x + 1.0, y + 1.0, z + 1.0});
        data.getBreakCheck().onBreak(x, y, z, distance(from[0], from[1], from[2], eyes, cube), range);

        // Nuker: the rays of that dig packet's rotations.
        if (stamp != null) {
            List<float[]> rotations = data.rotationsForAction((int) stamp[3], stamp[4]);
            BukkitBlockWorld world = new BukkitBlockWorld(block.getWorld());
            // Rays reach one block past the block range.
            HitRaycast.Result look = rotations.isEmpty() ? HitRaycast.Result.UNKNOWN
                    : raycast.testLook(world, from[0], from[1], from[2], eyes, new int[]{x, y, z}, rotations, range + 1.0);
            // Unknown only counts as a miss when a ray could have been cast: rotations known and
            // an eye outside blocks.
            boolean judgeable = look != HitRaycast.Result.UNKNOWN
                    || !rotations.isEmpty() && eyeFree(world, from, eyes);
            String blocker = look == HitRaycast.Result.BLOCKED
                    ? blockName(block.getWorld(), raycast.getLastBlocker()).toLowerCase(Locale.ROOT) : null;
            // The lowest and highest candidate eyes bound faceHidden's test, with a 0.03 margin.
            double minEye = Double.MAX_VALUE, maxEye = -Double.MAX_VALUE;
            for (double eye : eyes) {
                minEye = Math.min(minEye, eye);
                maxEye = Math.max(maxEye, eye);
            }
            boolean faceHidden = NukerCheck.faceHidden((int) stamp[6], x, y, z, from[0], from[1], from[2],
                    minEye, maxEye, 0.03);
            // An unjudgeable break is passed as visible, so it is never counted against the
            // player.
            nuker.onBreakJudged(!judgeable || look == HitRaycast.Result.VISIBLE,
                    look == HitRaycast.Result.BLOCKED, blocker, faceHidden, x, y, z);
        }
        // Every break is counted, with or without a stamp.
        nuker.onBreakCounted();
    }

    /**
     * True when at least one candidate eye lies in a block cell that is not solid; coordinates are
     * floored to cells.
     */
    private static boolean eyeFree(BukkitBlockWorld world, double[] feet, double[] eyes) {
        for (double eye : eyes) {
            if (!world.isSolid((int) Math.floor(feet[0]), (int) Math.floor(feet[1] + eye), (int) Math.floor(feet[2]))) {
                return true;
            }
        }
        return false;
    }

    // ---- melee hits ----------------------------------------------------------------------------

    /**
     * HIGH, so a cancel lands before the MONITOR readers. Only direct melee hits of a player: sweep
     * hits and projectiles were not aimed at this entity.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        Entity target = event.getEntity();
        long now = Clock.millis();
        // The transaction ping is preferred; the server's ping is used when it is zero or below.
        int ping = data.getTransactionPing() > 0 ? data.getTransactionPing() : player.getPing();
        Location feet = player.getLocation();
        double fx = feet.getX(), fy = feet.getY(), fz = feet.getZ();
        double[] eyes = eyes(player, data);
        MovementContext c = data.getContext();

        // The target where the client may have seen it: the boxes recorded inside the lag window
        // around the attack packet's arrival, or its box now when none were recorded.
        List<double[]> current = new ArrayList<>(1);
        current.add(box(target.getBoundingBox()));
        // The stored attack time is used only when it was for this entity and is at most 1000 ms
        // old; otherwise the window is centred on now.
        long arrivedAt = data.getLastAttackedEntityId() == target.getEntityId()
                && now - data.getLastAttack() <= 1000L ? data.getLastAttack() : now;
        long[] window = HitboxResolver.window(arrivedAt, ping);
        PrismaPlugin plugin = PrismaPlugin.getInstance();
        List<double[]> boxes = plugin == null ? current
                : plugin.getEntityHistory().boxesBetween(target.getEntityId(), window[0], window[1]);
        // Both an unavailable plugin and an empty history fall back to the target's box now.
        if (boxes.isEmpty()) boxes = current;

        HitRaycast.Result seen = raycast.testEntity(new BukkitBlockWorld(player.getWorld()), fx, fy, fz, eyes,
                boxes, feet.getYaw(), feet.getPitch());
        String blocker = seen == HitRaycast.Result.BLOCKED ? blockName(player.getWorld(), raycast.getLastBlocker()) : "";
        // Reach over the lag-window boxes, then over the current box alone; only BLOCKED removes
        // line of sight, so UNKNOWN counts as seen.
        AttackInfo info = new AttackInfo(distance(fx, fy, fz, eyes, boxes), distance(fx, fy, fz, eyes, current),
                seen != HitRaycast.Result.BLOCKED, ping, seen.name(), blocker);
        info.setCritical(Compat.critical(event));
        // 1.8 clients have their hitbox judged by Reach B at tick end, so not twice here.
        if (!data.isLegacyCombatClient()) {
            List<float[]> rotations = recentRotations(data);
            if (!rotations.isEmpty()) {
                // Range is the larger of the entity range (3.0 when unset) and the item's reach;
                // the item margin applies only when the item has reach. With no item and 3.0
                // range, the loose miss uses a 0.03 margin and 3.03 range, and the exact one 0 and
                // 3.0.
                double range = Math.max(c.attrEntityRange > 0 ? c.attrEntityRange : 3.0, c.itemReach);
                double grow = c.itemReach > 0 ? c.itemReachMargin : 0.0;
                info.setHitboxMiss(
                        HitboxResolver.miss(fx, fy, fz, eyes, rotations, boxes, grow + HITBOX_SLACK,
                                range + grow + HITBOX_SLACK),
                        HitboxResolver.miss(fx, fy, fz, eyes, rotations, boxes, grow, range + grow));
            }
        }
        data.handleAttackContext(info);
        // A mace smash is judged against the server's fall; a faked one takes the real fall.
        double legitFall = data.getMaceCheck().judgeSmash(target.getEntityId(), player.getFallDistance());
        // NaN means no correction; otherwise the server's fall distance is overwritten with the
        // returned value.
        if (!Double.isNaN(legitFall)) player.setFallDistance((float) legitFall);

        boolean cancel = data.getMultiActionCheck().onAttack(player.isHandRaised(), c.usingSince,
                data.getLastUseItemAt(), now, BukkitPlayerHandle.itemInUse(player));
        // Through-wall hits are cancelled only when the check is set to cancel them.
        if (!info.hasLineOfSight() && data.getHandNoClipCheck().cancelsThroughWalls()) cancel = true;
        if (cancel && !player.hasPermission("prisma.bypass")) event.setCancelled(true);
    }

    /** The three newest packet rotations, oldest first, as {yaw, pitch}. */
    private static List<float[]> recentRotations(PlayerData data) {
        PlayerData.Rot[] recent = data.getRecentRotations();
        List<float[]> out = new ArrayList<>(3);
        // Walks indices 2, 1, 0 (fewer when the array is shorter), so the list is oldest first
        // when index 0 holds the newest rotation.
        for (int i = Math.min(3, recent.length) - 1; i >= 0; i--) {
            out.add(new float[]{recent[i].yaw, recent[i].pitch});
        }
        return out;
    }

    // ---- totems, deaths, fishing ---------------------------------------------------------------

    /**
     * A lethal hit with no totem in hand comes cancelled. While the AutoTotem test holds the
     * player's totem in another slot, that totem is spent and the player lives as if holding it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLethal(EntityResurrectEvent event) {
        // Only already-cancelled events are touched; reviving one lets the MONITOR handler below,
        // which skips cancelled events, see the pop.
        if (!event.isCancelled() || !(event.getEntity() instanceof Player player)) return;
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data != null && data.getAutoTotemCheck().protectFromDeath()) event.setCancelled(false);
    }

    /** MONITOR with ignoreCancelled: only a totem that really popped starts the refill timer. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTotemPop(EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data != null) data.getAutoTotemCheck().onTotemPop();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        // Cleared again by the respawn packet.
        data.getContext().dead = true;
        // Null unless the rule was read; Boolean.TRUE.equals then treats null as false, meaning a
        // death screen.
        Boolean immediate = null;
        try {
            if (IMMEDIATE_RESPAWN != null) immediate = player.getWorld().getGameRuleValue(IMMEDIATE_RESPAWN);
        } catch (Throwable ignored) {
            // rule unreadable here: a death screen is assumed
        }
        data.getAutoRespawnCheck().onDeath(Boolean.TRUE.equals(immediate));
    }

    /** MONITOR with ignoreCancelled: a cancelled bite never reached the client. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        PlayerData data = dataManager.get(player.getUniqueId());
        if (data == null) return;
        AutoFishCheck fish = data.getAutoFishCheck();
        switch (event.getState()) {
            case BITE -> {
                // When the check wants no bite, no marker is sent.
                if (!fish.wantsBite()) return;
                // The marker goes out with the bite; its ack is when the client saw the bobber dip.
                fish.onBite(data.getTransactions().sendMarker(),
                        isRod(player.getInventory().getItemInMainHand()),
                        isRod(player.getInventory().getItemInOffHand()));
            }
            case LURED -> fish.onLured();
            // The bite ran out without a reel-in.
            case FAILED_ATTEMPT -> fish.onMissed();
            // Reeled in with nothing on the hook: early if a fish was on its way.
            case REEL_IN -> fish.onReelIn();
            // A cast, a catch, the hook in the ground or an entity: the line starts over.
            default -> fish.onFishingOver();
        }
    }

    private static boolean isRod(ItemStack item) {
        // Matched by material name.
        return item != null && item.getType().name().equals("FISHING_ROD");
    }

    // ---- shared --------------------------------------------------------------------------------

    /**
     * Eye heights the client may have used: the pose the server knows, both standing and sneaking
     * while the sneak state is unsettled, the crawl eye as CrawlPose says, scaled by the player's
     * size.
     */
    private static double[] eyes(Player player, PlayerData data) {
        MovementContext c = data.getContext();
        // Scale falls back to 1.0 when the attribute is not set.
        double scale = c.attrScale > 0 ? c.attrScale : 1.0;
        // The sneaking eye is 1.54 for legacy combat clients and 1.27 otherwise.
        double sneak = data.isLegacyCombatClient() ? 1.54 : 1.27;
        boolean sneaking = player.isSneaking();
        // When the server's and the packet's sneak states agree, one eye is returned; otherwise
        // both. For example, at scale 1.0, server sneaking and packet not gives {1.62, 1.27}.
        double[] upright = sneaking == c.packetSneaking
                ? new double[]{(sneaking ? sneak : 1.62) * scale}
                : new double[]{1.62 * scale, sneak * scale};
        if (c.lowPose && !c.crawling) {
            // Swimming or gliding: the low eye, next to the upright ones while the pose changes.
            upright = Arrays.copyOf(upright, upright.length + 1);
            upright[upright.length - 1] = CrawlPose.EYE * scale;
        }
        // CrawlPose.eyes receives the upright set and the scale and produces the final list.
        return CrawlPose.eyes(data, upright, scale);
    }

    /** The shortest distance from any eye to any of the boxes. */
    private static double distance(double x, double y, double z, double[] eyes, List<double[]> boxes) {
        // Stays Double.MAX_VALUE when there are no eyes or no boxes.
        double best = Double.MAX_VALUE;
        for (double eye : eyes) {
            double ey = y + eye;
            for (double[] b : boxes) best = Math.min(best, ReachCheck.distanceToBox(x, ey, z, b, 0.0));
        }
        return best;
    }

    /**
     * Same {minX,minY,minZ,maxX,maxY,maxZ} layout as the history boxes and collision boxes.
     */
    private static double[] box(BoundingBox b) {
        return new double[]{b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
    }

    /** Material name of the block at the coordinates, empty when there are none. */
    private static String blockName(World world, int[] at) {
        // An unresolvable position gives an empty name.
        Block block = BukkitBlockWorld.blockAt(world, at);
        return block == null ? "" : block.getType().name();
    }

    private static double square(double v) {
        return v * v;
    }
}
