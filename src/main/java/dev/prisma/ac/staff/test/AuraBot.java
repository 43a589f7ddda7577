package dev.prisma.ac.staff.test;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHurtAnimation;

import dev.prisma.ac.check.combat.AuraBotCheck;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Il bot: un'entita' mandata solo via pacchetti. Tiene la storia delle
 * posizioni mandate, cosi' il check puo' giudicare se un colpo l'ha preso,
 * e manda l'animazione di colpo quando viene toccato.
 */
public final class AuraBot implements AuraBotCheck.Bot {

    // -----------------------------------------------------------------
    // Registro globale: il bot attivo per ogni bersaglio.
    // -----------------------------------------------------------------

    private static final Map<UUID, AuraBot> ACTIVE = new ConcurrentHashMap<>();

    /** Il bot sul bersaglio, null se non c'e'. */
    public static AuraBot of(UUID target) {
        // A null target returns null before reaching the map, because ConcurrentHashMap rejects
        // null keys.
        return target == null || ACTIVE.isEmpty() ? null : ACTIVE.get(target);
    }

    static void register(UUID target, AuraBot bot) {
        ACTIVE.put(target, bot);
    }

    static void unregister(UUID target, AuraBot bot) {
        // The two-argument remove only removes the entry if it still maps to this bot. A late
        // unregister cannot evict a newer bot.
        ACTIVE.remove(target, bot);
    }

    /** Larghezza e altezza della hitbox del bot. */
    public static final double WIDTH = 0.6;
    /**
     * The box is 0.6 wide and centred on x and z. It runs from the feet at y up to y + 1.8.
     */
    public static final double HEIGHT = 1.8;

    /** Posizioni mandate tenute in memoria. */
    private static final int HISTORY = 60;

    /** Intervallo minimo tra due animazioni di colpo. */
    private static final long HURT_EVERY_MS = 500L;

    private final int entityId;
    private final UUID uuid;
    private final String name;

    private volatile boolean borrowed;

    /** Il primo motivo di conflitto segnalato; i successivi si ignorano. */
    private volatile String conflict;

    public AuraBot(int entityId, UUID uuid, String name) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public int entityId() {
        return entityId;
    }

    public boolean borrowed() {
        return borrowed;
    }

    void setBorrowed(boolean borrowed) {
        this.borrowed = borrowed;
    }

    /** Segna un conflitto: vale solo il primo. */
    public void conflict(String why) {
        if (conflict == null) {
            conflict = why;
        }
    }

    String conflictReason() {
        return conflict;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    /**
     * Segna una posizione mandata, scartando le piu' vecchie oltre lo storico.
     *
     * @param overhead il bot era sopra la testa del bersaglio
     */
    public synchronized void recordSent(double x, double y, double z, float yaw, long millis, boolean overhead) {
        // Each entry holds x, y, z, the time in millis as a double, and an overhead flag of 1 or
        // 0.
        sent.addLast(new double[]{x, y, z, millis, overhead ? 1 : 0});
        while (sent.size() > HISTORY) {
            // At most 60 positions are kept, and the oldest go first.
            sent.pollFirst();
        }
        this.yaw = yaw;
    }

    /**
     * L'inviluppo delle hitbox del bot nella finestra [from, to], compresa
     * l'ultima posizione mandata prima della finestra.
     */
    @Override
    public synchronized List<double[]> boxes(long from, long to) {
        double[] hull = null;
        double[] before = null;
        for (double[] p : sent) {
            // This relies on send order, so before ends as the latest position older than from.
            if (p[3] < from) {
                before = p;
            } else if (p[3] <= to) {
                hull = grow(hull, p);
            }
        }
        // The last position before the window counts, because the client may still show it when
        // the window opens.
        if (before != null) {
            hull = grow(hull, before);
        }
        var out = new ArrayList<double[]>(1);
        if (hull != null) {
            out.add(hull);
        }
        // The result holds at most one box, the union of all matching positions. It is empty if
        // nothing was sent up to to.
        return out;
    }

    private static double[] grow(double[] hull, double[] p) {
        double[] b = box(p[0], p[1], p[2]);
        if (hull == null) {
            return b;
        }
        for (int i = 0; i < 3; i++) {
            // The hull holds the minimum x, y and z in slots 0 to 2 and the maximum in slots 3 to
            // 5.
            hull[i] = Math.min(hull[i], b[i]);
            hull[i + 3] = Math.max(hull[i + 3], b[i + 3]);
        }
        return hull;
    }

    /** Vero se nella finestra (e subito prima) il bot e' stato solo sopra la
     *  testa del bersaglio. */
    @Override
    public synchronized boolean overheadOnly(long from, long to) {
        double[] before = null;
        for (double[] p : sent) {
            if (p[3] < from) {
                before = p;
            } else if (p[3] <= to && p[4] < .5) {
                return false;
            }
        }
        // With no position before the window and none inside it, the result is true.
        return before == null || before[4] >= .5;
    }

    /** Vero se una posizione mandata negli ultimi windowMs era abbastanza
     *  vicina a (x, y, z). */
    public synchronized boolean mayPush(double x, double y, double z, long now, long windowMs) {
        for (double[] p : sent) {
            if (now - p[3] > windowMs) {
                continue;
            }
            // The tolerances are 1.2 blocks on each horizontal axis and 2.1 blocks vertically.
            if (Math.abs(p[0] - x) < 1.2 && Math.abs(p[2] - z) < 1.2 && Math.abs(p[1] - y) < 2.1) {
                return true;
            }
        }
        return false;
    }

    /** Le altre hitbox impostate dalla prova; volatile perche' lette e
     *  scritte da thread diversi. */
    private volatile List<double[]> others = new ArrayList<>();

    @Override
    public List<double[]> others() {
        return others;
    }

    void setOthers(List<double[]> others) {
        // The list is swapped as a whole, so readers always get one complete list.
        this.others = others;
    }

    /** Il bot e' stato colpito: manda l'animazione, al massimo ogni HURT_EVERY_MS. */
    @Override
    public void onHit(User user, long now) {
        // lastHurt starts at 0, so the first hit passes.
        if (user == null || now - lastHurt < HURT_EVERY_MS) {
            return;
        }
        lastHurt = now;
        try {
            user.sendPacketSilently(new WrapperPlayServerHurtAnimation(entityId, yaw));
        } catch (Throwable ignored) {
        }
    }

    private final ArrayDeque<double[]> sent = new ArrayDeque<>();
    private volatile float yaw;
    private volatile long lastHurt;

    public static double[] box(double x, double y, double z) {
        return new double[]{x - WIDTH / 2, y, z - WIDTH / 2,
                x + WIDTH / 2, y + HEIGHT, z + WIDTH / 2};
    }

    /**
     * Un passo d'angolo verso il voluto, mai oltre maxStep gradi.
     */
    public static double orbitStep(double current, double wanted, double maxStep) {
        double diff = wrap(wanted - current);
        // For example, current 170 and wanted -170 wrap to a diff of 20. With maxStep 5 the result
        // is 175.
        return Math.abs(diff) <= maxStep ? wanted : current + Math.signum(diff) * maxStep;
    }

    /**
     * Il punto sull'orbita attorno a (cx, cy, cz) all'angolo, al raggio e
     * all'altezza dati.
     */
    public static double[] at(double cx, double cy, double cz, double angle, double radius, double height) {
        double rad = Math.toRadians(angle);
        // Angle 0 gives z + radius, and angle 90 gives x - radius.
        return new double[]{cx - Math.sin(rad) * radius, cy + height, cz + Math.cos(rad) * radius};
    }

    /**
     * Anticipa lo yaw in base alla velocita' di rotazione e al ping (piu'
     * 150 ms di riserva), limitato a 180 gradi.
     */
    public static double leadYaw(double yaw, double rate, int ping) {
        // Ping 50 gives (50 + 150) / 50 = 4 ticks. A rate of 10 degrees then leads by 40. A
        // negative ping counts as 0.
        double lead = rate * (Math.max(0, ping) + 150.0) / 50.0;
        return yaw + Math.max(-180.0, Math.min(180.0, lead));
    }

    /**
     * Anticipa la posizione del giocatore con lo stesso anticipo dello yaw,
     * limitato a 3 blocchi.
     */
    public static double[] leadPosition(double x, double z, double vx, double vz, int ping) {
        double ticks = (Math.max(0, ping) + 150.0) / 50.0;
        double dx = vx * ticks, dz = vz * ticks;
        double len = Math.hypot(dx, dz);
        // Ping 100 gives 5 ticks. A velocity of 1 on x gives 5 blocks, which is scaled back to 3
        // in the same direction.
        if (len > 3.0) {
            dx *= 3.0 / len;
            dz *= 3.0 / len;
        }
        return new double[]{x + dx, z + dz};
    }

    public static double wrap(double degrees) {
        // The result lies in [-180, 180). For example, 190 becomes -170, -190 becomes 170, and 540
        // becomes -180.
        double d = degrees % 360;
        if (d >= 180) {
            d -= 360;
        } else if (d < -180) {
            d += 360;
        }
        return d;
    }
}
