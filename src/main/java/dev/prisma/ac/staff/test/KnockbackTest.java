package dev.prisma.ac.staff.test;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.check.Check;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Knockback test: pushes the target with a known velocity and compares how far
 * they moved along it and how high they rose against a simulated vanilla
 * trajectory (friction 0.546 on the ground / 0.91 in air, gravity 0.08/tick).
 * Flags raised by the {@code velocity} check during the test are reported too.
 */
final class KnockbackTest extends ActiveTest {

    /**
     * The vertical launch speed is fixed; the strength argument only scales the horizontal part.
     */
    private static final double VERTICAL = 0.4;

    private final PlayerData data;
    private final double strength;
    private Location start;
    private Vector direction;
    private double expectedHorizontal;
    private double expectedVertical;
    private double maxAlong;
    private double maxRise;
    private int ticks;
    private int limitTicks;
    private double velocityFlagsBefore;

    KnockbackTest(PrismaPlugin plugin, Player target, PlayerData data, UUID staff,
                  boolean automatic, double strength) {
        super(plugin, target, staff, automatic);
        this.data = data;
        this.strength = strength;
    }

    @Override
    String name() { return "knockback"; }

    String launch() {
        GameMode mode = target.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            return Lang.t("e' in ", "is in ") + mode.name().toLowerCase();
        }
        if (target.isFlying() || target.isGliding() || target.isInsideVehicle()
                || target.isSwimming() || target.isDead()) {
            return Lang.t("sta volando, planando, nuotando o e' su un veicolo",
                    "is flying, gliding, swimming or in a vehicle");
        }
        Location loc = target.getLocation();
        // Sampling 0.2 below the feet picks the block the player stands on.
        Block under = loc.clone().subtract(0, 0.2, 0).getBlock();
        if (!under.getType().isSolid()) {
            return Lang.t("non e' appoggiato a terra", "is not standing on the ground");
        }
        // the simulated friction assumes a normal floor: slippery, sticky or
        // harmful floors make the displacement meaningless
        if (!safeFloor(under)) {
            return Lang.t("e' su un blocco che cambia il movimento (",
                    "is on a block that changes movement (")
                    + under.getType().name().toLowerCase() + ")";
        }

        // needs room to be pushed in one of eight directions
        Vector dir = freeDirection(loc);
        if (dir == null) {
            return Lang.t("non ha intorno 3 blocchi liberi con il pavimento pieno e sicuro",
                    "does not have 3 free blocks around with a full, safe floor")
                    + Lang.t(" (muri, soffitto, ragnatele, acqua, lava o un bordo): spostalo in campo aperto",
                    " (walls, ceiling, cobwebs, water, lava or an edge): move them to open ground");
        }

        start = loc.clone();
        direction = dir;
        simulate();
        // watch longer for players with high ping, up to 80 ticks
        int trackPing = Math.max(0, target.getPing()) / 50;
        limitTicks = Math.min(80, 25 + trackPing * 2);

        // Baseline, so only velocity flags raised after the push are reported.
        velocityFlagsBefore = velocityFlags();
        target.setVelocity(new Vector(dir.getX() * strength, VERTICAL, dir.getZ() * strength));
        return null;
    }

    @Override
    boolean tick(long now) {
        ticks++;
        Location loc = target.getLocation();
        World w = loc.getWorld();
        // 400 is 20 blocks squared.
        if (w == null || !w.equals(start.getWorld()) || loc.distanceSquared(start) > 400) {
            report(Lang.t("&7Prova knockback su &f", "&7Knockback test on &f") + target.getName()
                    + Lang.t(" &7annullata: si e' teletrasportato.", " &7cancelled: they teleported."));
            return true;
        }
        // Dot product with the unit push direction gives displacement along the push; moving
        // backwards gives a negative value.
        double along = (loc.getX() - start.getX()) * direction.getX()
                + (loc.getZ() - start.getZ()) * direction.getZ();
        // The peak is kept, so walking back later does not lower the result.
        maxAlong = Math.max(maxAlong, along);
        maxRise = Math.max(maxRise, loc.getY() - start.getY());

        if (ticks < limitTicks) return false;
        finish();
        return true;
    }

    private void finish() {
        // A non-positive expectation yields a ratio of 0 instead of a division by zero.
        double ratioH = expectedHorizontal <= 0 ? 0 : maxAlong / expectedHorizontal;
        double ratioV = expectedVertical <= 0 ? 0 : maxRise / expectedVertical;

        // show both the percentages and the absolute numbers
        String detail = Lang.t(" &8(orizzontale ", " &8(horizontal ")
                + String.format(Locale.ROOT, "%.2f", maxAlong) + "/"
                + String.format(Locale.ROOT, "%.2f", expectedHorizontal)
                + Lang.t(" blocchi = ", " blocks = ") + Math.round(ratioH * 100) + "%"
                + Lang.t(", salita ", ", rise ")
                + String.format(Locale.ROOT, "%.2f", maxRise) + "/"
                + String.format(Locale.ROOT, "%.2f", expectedVertical)
                + " = " + Math.round(ratioV * 100) + "%)";

        String who = "&f" + target.getName();
        String verdict;
        // Both ratios low gives SUSPICIOUS, one low gives DOUBTFUL. Horizontal below 30% and rise
        // below 35% are the cutoffs.
        if (ratioH < 0.30 && ratioV < 0.35) {
            verdict = Lang.t("&c&lSOSPETTO &7Prova knockback su ", "&c&lSUSPICIOUS &7Knockback test on ") + who
                    + Lang.t("&7: la spinta non l'ha quasi mosso (antiknockback)",
                    "&7: the push barely moved them (antiknockback)");
        } else if (ratioH < 0.30) {
            verdict = Lang.t("&6&lDUBBIO &7Prova knockback su ", "&6&lDOUBTFUL &7Knockback test on ") + who
                    + Lang.t("&7: poca spinta orizzontale. Puo' averla contrastata coi tasti: ripeti la prova",
                    "&7: little horizontal push. They may have countered it with their keys: repeat the test");
        } else if (ratioV < 0.35) {
            verdict = Lang.t("&6&lDUBBIO &7Prova knockback su ", "&6&lDOUBTFUL &7Knockback test on ") + who
                    + Lang.t("&7: non e' salito come dovrebbe", "&7: did not rise as expected");
        } else {
            verdict = Lang.t("&a&lNORMALE &7Prova knockback su ", "&a&lNORMAL &7Knockback test on ") + who
                    + Lang.t("&7: ha preso la spinta", "&7: took the push");
        }

        // flags the velocity check raised while the test was running
        double velocityFlagsDuring = velocityFlags() - velocityFlagsBefore;
        String velNote = velocityFlagsDuring > 0
                ? " &c[check velocity: +" + (int) velocityFlagsDuring
                + Lang.t(" segnalazioni]", " flags]") : "";
        if (disturbed) velNote += Lang.t(" &8(e' stato colpito durante la prova: risultato meno affidabile)",
                " &8(was hit during the test: less reliable result)");
        report(verdict + detail + velNote);
    }

    @Override
    void abort(String reason) {
        // nothing to restore: the shove is momentum, not state
    }

    /** per-tick replay of the push: integrate, then apply friction based on the
     *  previous tick's grounding */
    private void simulate() {
        // Units are blocks and blocks per tick from a zero origin, so the result can be compared
        // with the real offsets from start.
        double vx = strength;
        double vy = VERTICAL;
        double x = 0, y = 0;
        double maxY = 0;
        boolean wasGround = true;
        // The loop is capped at 60 ticks (3 s) even if the horizontal speed never decays.
        for (int i = 0; i < 60; i++) {
            x += vx;
            y += vy;
            boolean onGround = false;
            // Landing clamps the height and zeroes the vertical speed, so the rise never goes
            // below the start.
            if (y <= 0) { y = 0; vy = 0; onGround = true; }
            maxY = Math.max(maxY, y);
            // Friction uses the previous tick's grounding. The first tick therefore applies 0.546,
            // since the push starts on the ground.
            vx *= wasGround ? 0.546 : 0.91;
            // With VERTICAL 0.4 the height runs 0.40, 0.71, 0.94, 1.09, 1.15, then falls, so
            // expectedVertical is about 1.15.
            if (!onGround) vy = (vy - 0.08) * 0.98;
            wasGround = onGround;
            // The simulation stops once landed and nearly still.
            if (onGround && vx < 0.003) break;
        }
        expectedHorizontal = x;
        expectedVertical = maxY;
    }

    /** blocks along the push path that hurt or hold the player */
    private static final Set<String> HAZARDS = Set.of(
            "LAVA", "WATER", "FIRE", "SOUL_FIRE", "COBWEB", "POWDER_SNOW",
            "SWEET_BERRY_BUSH", "LADDER", "SCAFFOLDING", "BUBBLE_COLUMN",
            "WITHER_ROSE", "NETHER_PORTAL", "END_PORTAL", "END_GATEWAY",
            "POINTED_DRIPSTONE", "HONEY_BLOCK", "SLIME_BLOCK");

    /** floors that throw the friction model off: prolonged sliding, slow walking or damage */
    private static final Set<String> BAD_FLOORS = Set.of(
            "MAGMA_BLOCK", "CACTUS", "CAMPFIRE", "SOUL_CAMPFIRE", "SLIME_BLOCK",
            "HONEY_BLOCK", "POWDER_SNOW", "SOUL_SAND", "ICE", "PACKED_ICE",
            "BLUE_ICE", "FROSTED_ICE", "POINTED_DRIPSTONE");

    static boolean clear(Block block) {
        // Air is always free.
        if (block.getType().isAir()) return true;
        String type = block.getType().name();
        // passable blocks such as tall grass count as free; only the ones
        // that hurt or hold the player do not
        return block.isPassable()
                && !block.isLiquid()
                && !HAZARDS.contains(type)
                && !type.endsWith("VINES")
                && !type.endsWith("VINE")
                && !type.contains("CARPET")
                && !type.endsWith("_PRESSURE_PLATE")
                && !type.equals("TRIPWIRE");
    }

    /** the floor must be solid AND not among those that throw the model off */
    static boolean safeFloor(Block floor) {
        return floor.getType().isSolid() && !BAD_FLOORS.contains(floor.getType().name());
    }

    /** one of the eight cardinal/diagonal directions with 3 free blocks in front */
    private static Vector freeDirection(Location loc) {
        World w = loc.getWorld();
        if (w == null) return null;
        // Checks the feet block and the three above it.
        for (int h = 0; h <= 3; h++) {
            if (!clear(loc.clone().add(0, h, 0).getBlock())) {
                return null; // head clearance is not negotiable
            }
        }
        List<Vector> candidates = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Multiples of 45 degrees. The -sin/cos form follows the Minecraft yaw convention, so
            // i = 0 points toward +Z.
            double a = Math.toRadians(i * 45);
            candidates.add(new Vector(-Math.sin(a), 0, Math.cos(a)).normalize());
        }
        // Shuffled, so repeated tests do not always push the same way.
        Collections.shuffle(candidates);
        for (Vector dir : candidates) {
            boolean free = true;
            // Seven samples, from 0.5 to 3.5 blocks out; each also needs four clear blocks of
            // height.
            for (double d = 0.5; d <= 3.5 && free; d += 0.5) {
                Location p = loc.clone().add(dir.clone().multiply(d));
                for (int h = 0; h <= 3; h++) {
                    if (!clear(p.clone().add(0, h, 0).getBlock())) {
                        free = false;
                        break;
                    }
                }
                // every step needs a safe floor below it
                if (free && !safeFloor(p.clone().add(0, -0.5, 0).getBlock())) free = false;
            }
            if (free) return dir;
        }
        return null;
    }

    private double velocityFlags() {
        for (Check c : data.getChecks()) {
            // The first check named "velocity" is used. Without one this returns 0, so no flags
            // are reported.
            if (c.getName().equals("velocity")) return c.getViolations();
        }
        return 0;
    }
}
