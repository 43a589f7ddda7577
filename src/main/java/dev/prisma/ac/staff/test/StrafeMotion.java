package dev.prisma.ac.staff.test;

import dev.prisma.ac.platform.BlockWorld;

import java.util.Random;

/**
 * Moto di strafe di un bersaglio attorno al suo owner, calcolato su un
 * {@link BlockWorld}: {@link #spawn} sceglie il punto di partenza e {@link #tick},
 * una volta al tick, avanza posizione e salti. Nessuna dipendenza da Bukkit.
 */
public final class StrafeMotion {

    // Velocità di strafe in blocchi per tick.
    public static final double SLOW = 0.15;
    public static final double NORMAL = 0.22;
    public static final double FAST = 0.28;
    // Fascia di distanza dall'owner e distanza di spawn.
    public static final double MIN_DISTANCE = 2.5;
    public static final double MAX_DISTANCE = 3.2;
    public static final double SPAWN_DISTANCE = 2.8;
    // Intervallo tra inversioni di direzione, in tick.
    public static final int MIN_TURN = 6;
    public static final int MAX_TURN = 30;
    // Fisica verticale.
    public static final double JUMP = 0.42;
    public static final double GRAVITY = 0.08;
    public static final double DRAG = 0.98;
    // Step-up e discesa ammessi, e metà larghezza / altezza del target.
    public static final double STEP = 0.6;
    public static final double MAX_DROP = 1.25;
    public static final double HALF_WIDTH = 0.3;
    public static final double HEIGHT = 1.95;
    // Frizione a terra e probabilità di salto (1 su JUMP_ODDS).
    static final double FRICTION = 0.546;
    static final int JUMP_ODDS = 40;
    // Probabilità (1 su TAP_ODDS) e durata in tick di un tap di strafe.
    static final int TAP_ODDS = 50;
    static final int TAP_MIN = 3;
    static final int TAP_MAX = 6;
    static final double MARGIN = 0.1;
    private static final double EPSILON = 1e-6;

    private double x, y, z;
    private double vy;
    private boolean onGround = true;
    /** Piede dell'ultimo appoggio: ancora della discesa (vedi {@link #MAX_DROP}). */
    private double groundY;
    private int dir;        // +1 / -1
    /** Velocità lungo il cerchio, limitata dalla velocità di strafe. */
    private double along;
    private int turnIn;
    /** Raggio scelto per il lato corrente di strafe (riscelto a ogni inversione). */
    private double wanted;
    private int tapTicks;      // tick rimasti del tap di strafe
    private int tapSign;       // -1 verso l'interno, +1 verso l'esterno
    private double speed;

    public StrafeMotion(double x, double y, double z, double speed, Random random) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.groundY = y;
        this.speed = speed;
        this.dir = random.nextBoolean() ? 1 : -1;
        this.turnIn = interval(random);
        this.wanted = drawDistance(random);
    }

    /**
     * Un punto libero a {@link #SPAWN_DISTANCE} dall'owner, partendo dalla direzione
     * in cui guarda e alternando a passi di 30° ai due lati. Null se nessuno dei 12
     * tentativi trova un appoggio libero.
     */
    public static StrafeMotion spawn(
            BlockWorld world, double px, double py, double pz, float yaw, double speed, Random random) {
        // Bukkit yaw 0 faces +Z, and the sin/cos pair below matches that convention, so i = 0
        // lands straight in front of the owner.
        double face = Math.toRadians(yaw);
        for (int i = 0; i < 12; i++) {
            // k runs 0, 1, -1, 2, -2, … 5, -5, 6, so the 12 tries cover 0°, ±30° up to ±150°, and
            // 180° once.
            int k = (i + 1) / 2 * (i % 2 == 0 ? -1 : 1);
            double angle = face + Math.toRadians(30.0 * k);
            double nx = px - Math.sin(angle) * SPAWN_DISTANCE;
            double nz = pz + Math.cos(angle) * SPAWN_DISTANCE;
            // A spawn spot may sit up to 1.25 below or 0.6 above the owner's feet. The lower bound
            // is exclusive and the upper one inclusive.
            double ground = maxTop(world, nx, nz, py - MAX_DROP, py + STEP + EPSILON);
            if (Double.isNaN(ground)) continue;
            if (free(world, nx, ground, nz)) {
                return new StrafeMotion(nx, ground, nz, speed, random);
            }
        }
        return null;
    }

    /**
     * Un tick di moto attorno all'owner. No-op se una colonna sotto il footprint
     * non è caricata.
     */
    public void tick(BlockWorld world, double ownerX, double ownerZ, Random random) {
        if (!loaded(world, x, z)) return;
        // Reversing also draws a new radius, so each strafe side orbits at its own distance.
        if (--turnIn <= 0) turn(random);
        // Ogni tanto, solo a terra e mai mentre un tap è aperto, un breve tap
        // verso l'interno o l'esterno del cerchio.
        if (tapTicks == 0 && onGround && random.nextInt(TAP_ODDS) == 0) {
            // Gives 3 to 6 ticks inclusive, because nextInt(4) adds 0 to 3.
            tapTicks = TAP_MIN + random.nextInt(TAP_MAX - TAP_MIN + 1);
            tapSign = random.nextBoolean() ? -1 : 1;
        }
        boolean tapping = tapTicks > 0;
        if (tapping) tapTicks--;
        // Decided before vertical() runs, so it uses this tick's ground state. On the ground that
        // is about 1 tick in 40.
        boolean jump = onGround && random.nextInt(JUMP_ODDS) == 0;
        if (onGround) {
            // A terra la velocità tangenziale tende a quella di strafe; in aria resta.
            double target = dir * speed * (tapping ? 0.5 : 1.0);
            // Each grounded tick keeps 54.6% of the old value. Starting from rest at speed 0.22,
            // the first tick gives 0.22 × 0.454 ≈ 0.0999.
            along = along * FRICTION + target * (1.0 - FRICTION);
        }
        double dx = x - ownerX;
        double dz = z - ownerZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Durante un tap si punta appena dentro o fuori la fascia, altrimenti al raggio scelto.
        double goal = tapping
                ? (tapSign < 0 ? MIN_DISTANCE + 0.05 : MAX_DISTANCE - 0.05)
                : wanted;
        // Dentro la fascia e senza tap la correzione radiale è dimezzata; la
        // tangenziale usa la velocità che resta.
        boolean outside = distance < MIN_DISTANCE || distance > MAX_DISTANCE;
        // The radial step and the tangential speed together stay within speed. Example: speed 0.22
        // inside the band caps the step at 0.11, leaving room = sqrt(0.0484 − 0.0121) ≈ 0.19.
        double step = radial(distance, goal, !outside && !tapping ? speed * 0.5 : speed);
        double room = Math.sqrt(Math.max(0.0, speed * speed - step * step));
        along = Math.max(-room, Math.min(room, along));
        // Horizontal runs first, so vertical() checks support at the new column.
        horizontal(world, ownerX, ownerZ, step, random);
        vertical(world, jump);
    }

    /**
     * Prova il passo completo, poi solo quello tangenziale, poi gli stessi
     * all'indietro invertendo il lato. Se nessuno è percorribile si ferma.
     */
    private void horizontal(BlockWorld world, double ox, double oz, double step, Random random) {
        // Order: full step forward, tangential only forward, full step backward, tangential only
        // backward. Only a backward success flips the side; wanted is kept.
        for (int i = 0; i < 4; i++) {
            boolean back = i >= 2;
            double[] target = orbit(ox, oz, x, z, back ? -along : along, i % 2 == 0 ? step : 0.0);
            double level = enter(world, target[0], target[1]);
            if (Double.isNaN(level)) continue;
            if (back) {
                along = -along;
                dir = -dir;
                turnIn = interval(random);
            }
            // enter() returns a higher level only on a step-up, which also grounds the target.
            // Otherwise y is left to vertical().
            if (level > y) {
                y = level;
                vy = 0.0;
                onGround = true;
                groundY = level;
            }
            x = target[0];
            z = target[1];
            return;
        }
        // Nothing is passable, so the target stays put and restarts its tangential speed from 0.
        along = 0.0;
    }

    /**
     * Quota di arrivo in un punto, o NaN se non vi si può entrare. Alla quota
     * corrente serve un appoggio entro {@link #MAX_DROP}; a terra si sale anche
     * fino a {@link #STEP}, in aria no.
     */
    private double enter(BlockWorld world, double tx, double tz) {
        if (free(world, tx, y, tz)) {
            // The footing must lie in (groundY − 1.25, y]. Walking off a ledge deeper than that
            // counts as blocked, even mid-air.
            double ground = maxTop(world, tx, tz, groundY - MAX_DROP, y + EPSILON);
            return Double.isNaN(ground) ? Double.NaN : y;
        }
        if (!onGround) return Double.NaN;
        // Lo step-up deve liberare il corpo sia nel punto nuovo sia in quello attuale.
        double up = maxTop(world, tx, tz, y + EPSILON, y + STEP + EPSILON);
        return !Double.isNaN(up) && free(world, tx, up, tz) && free(world, x, up, z)
                ? up : Double.NaN;
    }

    /** Salto, caduta e atterraggio. */
    private void vertical(BlockWorld world, boolean jump) {
        if (onGround) {
            if (jump) {
                vy = JUMP;
                onGround = false;
            } else if (!Double.isNaN(maxTop(world, x, z, y - EPSILON, y + EPSILON))) {
                return;
            } else {
                // Nessun appoggio sotto: inizia a cadere.
                vy = fall(0.0);
                onGround = false;
            }
        }
        if (vy > 0.0) {
            // A ceiling zeroes the rise, and fall() then starts the drop at −0.0784. A jump goes
            // 0.42, then (0.42 − 0.08) × 0.98 ≈ 0.333.
            if (free(world, x, y + vy, z)) y += vy;
            else vy = 0.0;
            vy = fall(vy);
            return;
        }
        // Searches tops between the next and the current feet height, so a fast fall still stops
        // on a floor it would pass.
        double landing = maxTop(world, x, z, y + vy - EPSILON, y + EPSILON);
        if (Double.isNaN(landing)) {
            y += vy;
            vy = fall(vy);
        } else {
            y = landing;
            vy = 0.0;
            onGround = true;
            groundY = landing;
        }
    }

    private void turn(Random random) {
        dir = -dir;
        turnIn = interval(random);
        wanted = drawDistance(random);
    }

    /** Raggio per un lato di strafe, fra 2.6 e circa 3.1 blocchi. */
    private static double drawDistance(Random random) {
        // Draws in [2.6, about 3.1), inside the 2.5–3.2 band.
        return 2.6 + random.nextDouble() * 0.5000000000000002;
    }

    /** Tick fino alla prossima inversione, fra {@link #MIN_TURN} e {@link #MAX_TURN}. */
    public static int interval(Random random) {
        // nextInt(25) makes the range 6 to 30 inclusive.
        return MIN_TURN + random.nextInt(MAX_TURN - MIN_TURN + 1);
    }

    /** Un tick di gravità e attrito dell'aria. */
    public static double fall(double vy) {
        return (vy - GRAVITY) * DRAG;
    }

    /** Correzione radiale verso {@code wanted}, limitata a ±{@code speed}. */
    public static double radial(double distance, double wanted, double speed) {
        // Example: distance 4.0, wanted 2.8 and speed 0.22 give −0.22.
        return Math.max(-speed, Math.min(speed, wanted - distance));
    }

    /**
     * Nuovo punto attorno al centro: spostamento radiale di {@code radial} e arco
     * di {@code along} misurato sulla media geometrica dei due raggi.
     */
    public static double[] orbit(double ox, double oz, double wx, double wz, double along, double radial) {
        double wax = wx - ox;
        double waz = wz - oz;
        double ra = Math.sqrt(wax * wax + waz * waz);
        // Sul centro l'angolo non è definito: si parte da 0.
        double wa = ra < 1e-6 ? 0.0 : Math.atan2(waz, wax);
        // Clamped at 0 so a large inward step cannot cross the centre.
        double rb = Math.max(0.0, ra + radial);
        // Arc length is converted to radians. Example: ra 2.8 and rb 3.0 give about 2.90, so along
        // 0.2 turns about 0.069 rad. The 0.5 floor bounds the turn near the centre.
        double meanRadius = Math.max(Math.sqrt(ra * rb), 0.5);
        wa += along / meanRadius;
        return new double[]{ox + rb * Math.cos(wa), oz + rb * Math.sin(wa)};
    }

    /**
     * Returns {yaw, pitch} in degrees from (ex, ey, ez) toward (owner, eye, ownerZ). Pitch is
     * negative when the point is higher.
     */
    public static float[] look(double ex, double ey, double ez, double owner, double eye, double ownerZ) {
        double dx = owner - ex;
        double dy = eye - ey;
        double dz = ownerZ - ez;
        // Yaw Bukkit: angolo dal +Z verso il +X, negato sull'asse X.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        return new float[]{yaw, pitch};
    }

    /**
     * Body box 0.6 wide and 1.95 tall, standing on y.
     */
    public static boolean free(BlockWorld world, double x, double y, double z) {
        return !world.collides(new double[]{x - HALF_WIDTH, y, z - HALF_WIDTH,
                x + HALF_WIDTH, y + HEIGHT, z + HALF_WIDTH});
    }

    /**
     * Faccia superiore più alta dei box di collisione che toccano il footprint del
     * target con quota tra {@code lo} (esclusa) e {@code hi} (inclusa); NaN se non
     * ce ne sono o se un chunk non è caricato.
     */
    public static double maxTop(BlockWorld world, double x, double z, double lo, double hi) {
        double minX = x - HALF_WIDTH;
        double maxX = x + HALF_WIDTH;
        double minZ = z - HALF_WIDTH;
        double maxZ = z + HALF_WIDTH;
        double best = Double.NaN;
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX); bx++) {
            for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ); bz++) {
                // An unloaded chunk returns NaN, the same value as no footing, so callers treat it
                // as blocked or falling. The >> 4 floors negative coordinates correctly.
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) return Double.NaN;
                // Anche la cella sotto: i suoi box possono sporgere sopra il blocco.
                for (int by = (int) Math.floor(lo) - 1; by <= (int) Math.floor(hi); by++) {
                    for (double[] p : world.collisionBoxes(bx, by, bz)) {
                        // Boxes that only touch the footprint edge are skipped.
                        if (p[0] >= maxX || p[3] <= minX || p[2] >= maxZ || p[5] <= minZ) continue;
                        if (p[4] > lo && p[4] <= hi && (Double.isNaN(best) || p[4] > best)) best = p[4];
                    }
                }
            }
        }
        return best;
    }

    /** Tutte le colonne sotto il footprint caricate. */
    private static boolean loaded(BlockWorld world, double x, double z) {
        for (int bx = (int) Math.floor(x - HALF_WIDTH); bx <= (int) Math.floor(x + HALF_WIDTH); bx++) {
            for (int bz = (int) Math.floor(z - HALF_WIDTH); bz <= (int) Math.floor(z + HALF_WIDTH); bz++) {
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) return false;
            }
        }
        return true;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public boolean onGround() {
        return onGround;
    }

    /** Lato corrente di strafe (±1). */
    public int dir() {
        return dir;
    }

    public double speed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
