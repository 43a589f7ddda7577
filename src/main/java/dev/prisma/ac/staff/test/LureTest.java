package dev.prisma.ac.staff.test;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.ClientEntityView;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.math.MathUtil;
import dev.prisma.ac.util.Clock;

import io.github.retrooper.packetevents.util.SpigotReflectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class LureTest extends ActiveTest {

    private final PlayerData data;
    private final long durationMs;
    private final double distance, jitter, minGap;
    private final int holdTicks;

    private User user;
    private UUID world;
    private int entityId;
    // l*: ultima posizione inviata al client; a*: punto d'ancoraggio (piedi del mob); r*: spostamento
    // dall'occhio al punto d'ancoraggio; u*: direzione laterale orizzontale dei salti.
    private double lx, ly, lz, ax, ay, az, rx, ry, rz, ux, uz;
    private int phantomId; // traccia gemella con id negativo, mai inviata al client
    private double offset;

    private long endsAt;
    private int segment, holdLeft;
    private double lastEyeX = Double.NaN, lastEyeY, lastEyeZ; // occhio dell'ultimo tick, per la lead
    private int blocked; // segmenti con un muro davanti

    private boolean spawned;

    LureTest(PrismaPlugin plugin, Player target, PlayerData data, UUID issuer, boolean auto) {
        super(plugin, target, issuer, auto);
        this.data = data;
        // secondi totali, distanza davanti al mirino, ampiezza del salto, tick per posizione e separazione
        // minima oltre la portata.
        this.durationMs = (long) (Math.max(2.0, Math.min(30.0, value("seconds", 8.0))) * 1000.0);
        this.distance = Math.max(3.6, Math.min(6.0, value("distance", 4.0)));
        this.jitter = Math.max(0.1, Math.min(1.5, value("jitter", 0.8)));
        this.holdTicks = (int) Math.max(2.0, Math.min(20.0, value("holdTicks", 6.0)));
        this.minGap = Math.max(0.3, Math.min(2.0, value("minGap", 0.6)));
    }

    private double value(String key, double fallback) {
        return plugin.getSettings().getCheckValue("lure", key, fallback);
    }

    @Override
    String name() {
        return "lure";
    }

    String launch() {
        GameMode gm = target.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return Lang.t("e' in ", "is in ") + gm.name().toLowerCase(Locale.ROOT);
        if (target.isDead() || target.isInsideVehicle()) return target.isDead() ? Lang.t("e' morto", "is dead") : Lang.t("e' su un veicolo", "is in a vehicle");
        if (data.isBedrockClient()) return Lang.t("gioca da Bedrock (Geyser)", "plays from Bedrock (Geyser)");
        // The test relies on tick ends and acknowledged transactions to know what the client has
        // drawn.
        if (!data.hasTickClock() || !data.getEntityView().isAcking()) return Lang.t("client senza fine tick o transazioni", "client without tick end or transactions");
        // un solo bot o esca per volta sullo stesso player
        if (AuraBot.of(target.getUniqueId()) != null || data.getLureCheck().getLureId() != Integer.MIN_VALUE)
            return Lang.t("ha gia' un bot o un'esca addosso", "already has a bot or a decoy on them");
        this.user = PacketEvents.getAPI().getPlayerManager().getUser(target);
        if (user == null) return Lang.t("non e' ancora connesso del tutto", "is not fully connected yet");
        this.world = target.getWorld().getUID();

        if (!anchor(target.getEyeLocation())) return Lang.t("davanti al mirino non c'e' spazio libero", "there is no free space in front of the crosshair");

        this.entityId = nextEntityId();
        this.lx = ax;
        this.ly = ay;
        this.lz = az;
        user.sendPacketSilently(new WrapperPlayServerSpawnEntity(entityId, Optional.of(UUID.randomUUID()), EntityTypes.ZOMBIE, new Vector3d(lx, ly, lz), 0f, 0f, 0f, 0, Optional.of(new Vector3d(0, 0, 0))));
        List<EntityData<?>> meta = new ArrayList<>();
        meta.add(new EntityData<>(0, EntityDataTypes.BYTE, (byte) 0x20)); // invisibile
        meta.add(new EntityData<>(4, EntityDataTypes.BOOLEAN, true)); // silenzioso
        meta.add(new EntityData<>(5, EntityDataTypes.BOOLEAN, true)); // niente gravità
        user.sendPacketSilently(new WrapperPlayServerEntityMetadata(entityId, meta));
        spawned = true;
        // dimensioni dello zombie per la vista delle entità lato client
        ClientEntityView.noteMobDimensions(entityId, 0.6, 1.95, Clock.millis());
        // Spawn and moves are tagged with the last sent transaction, so the view can tell when the
        // client has applied them.
        long sentAt = data.getTransactions().lastSentSeq();
        data.getEntityView().onSpawn(entityId, lx, ly, lz, sentAt, false);
        // la traccia gemella parte dallo stesso punto del mob, con offset laterale nullo
        this.phantomId = -entityId - 1;
        this.offset = 0;
        data.getEntityView().onSpawn(phantomId, lx, ly, lz, sentAt, false);
        data.getLureCheck().beginTest(entityId, phantomId, lz);
        this.segment = 0;
        // The first tick drops holdLeft to 0 and starts segment 1 at once; after that each segment
        // lasts holdTicks ticks.
        this.holdLeft = 1; // si cambia posizione al primo giro
        this.endsAt = Clock.millis() + durationMs;
        if (!automatic) report(Lang.t("&7Prova esca su &f", "&7Lure test on &f") + target.getName() + Lang.t("&7: un'esca invisibile davanti al mirino per ", "&7: an invisible decoy in front of the crosshair for ") + (durationMs / 1000) + Lang.t(" s. Funziona mentre combatte e clicca.", " s. It works while they fight and click."));
        return null;
    }

    @Override
    boolean tick(long now) {
        GameMode gm = target.getGameMode();
        // Any of these changes ends the test, removes the decoy and closes the check without a
        // verdict.
        if (target.isDead() || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR || target.isInsideVehicle() || !target.getWorld().getUID().equals(world)) {
            abort(Lang.t("stato cambiato", "state changed"));
            if (!automatic) report(Lang.t("&7Prova esca su &f", "&7Lure test on &f") + target.getName() + Lang.t(" &7annullata: e' morto, ha cambiato mondo o modalita' o e' salito su un veicolo.", " &7cancelled: they died, changed world or game mode, or got into a vehicle."));
            return true;
        }
        if (now >= endsAt) {
            finish();
            return true;
        }
        Location eye = target.getEyeLocation();
        // lead: spostamento dell'occhio nell'ultimo tick, raddoppiato e limitato a ±1 blocco per asse,
        // così l'esca resta davanti al mirino anche mentre il player si muove.
        double velX = 0, velY = 0, velZ = 0;
        if (!Double.isNaN(lastEyeX)) {
            // Moving 0.3 blocks per tick gives a lead of 0.6; anything over 0.5 per tick is capped
            // at 1.
            velX = Math.max(-1.0, Math.min(1.0, 2.0 * (eye.getX() - lastEyeX)));
            velY = Math.max(-1.0, Math.min(1.0, 2.0 * (eye.getY() - lastEyeY)));
            velZ = Math.max(-1.0, Math.min(1.0, 2.0 * (eye.getZ() - lastEyeZ)));
        }
        lastEyeX = eye.getX();
        lastEyeY = eye.getY();
        lastEyeZ = eye.getZ();
        if (--holdLeft > 0) {
            // si mantiene l'offset laterale del segmento in corso
            moveTo(eye.getX() + rx + ux * offset + velX, eye.getY() + ry + velY, eye.getZ() + rz + uz * offset + velZ, Double.NaN);
        } else {
            holdLeft = holdTicks;
            // si riancora davanti al mirino attuale; se c'è un muro si tiene l'ancoraggio precedente
            if (!anchor(eye)) blocked++;
            double next = ThreadLocalRandom.current().nextGaussian() * jitter;
            // With jitter 0.8 the side jump stays within ±1.6 blocks.
            next = Math.max(-2.0 * jitter, Math.min(2.0 * jitter, next)); // niente code lunghe
            data.getLureCheck().onSegment(++segment, next);
            moveTo(eye.getX() + rx + ux * next + velX, eye.getY() + ry + velY, eye.getZ() + rz + uz * next + velZ, next);
        }
        // fine anticipata quando l'esca, dove il client la disegna, entra nella portata più parte del gap
        double[] drawn = data.getEntityView().displayCenter(entityId);
        // Without a drawn position, the lead is taken back off the last sent feet and 0.975 is
        // added to reach the box centre; otherwise the nearer of the two returned positions
        // counts.
        double near = drawn == null
                ? nearest(eye, lx - velX, ly - velY + 0.975, lz - velZ)
                : Math.min(nearest(eye, drawn[0], drawn[1] + 0.975, drawn[2]),
                        nearest(eye, drawn[4], drawn[5] + 0.975, drawn[6]));
        // With reach 3 and minGap 0.6 the test ends below 3.36, which is below the 3.6 required
        // when anchoring.
        double stopAt = reach() + minGap * 0.6;
        if (near < stopAt) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Cerca un punto libero davanti al mirino: si parte da {@link #distance} (o dalla portata più il gap,
     * se maggiore) e ci si allontana a passi di mezzo blocco finché il box del mob non è oltre portata
     * più gap. Il punto va scartato se la vista è ostruita o se il corpo del mob sta in un blocco solido.
     */
    private boolean anchor(Location eye) {
        World w = eye.getWorld();
        if (w == null) return false;
        double reach = reach();
        // Pitch is clamped to ±60°, so the horizontal part of the direction never falls below cos
        // 60° = 0.5.
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(Math.max(-60, Math.min(60, eye.getPitch())));
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // The starting distance is at least reach plus gap plus this margin: with reach 3 and
        // minGap 0.6 that is 4.05, which beats the default distance of 4.0.
        double need = reach + minGap + 0.44999999999999996;
        double d = Math.max(distance, need);
        double x = 0, y = 0, z = 0;
        // At most six tries, so the point moves out by up to 2.5 blocks beyond the starting
        // distance before the search gives up.
        for (int attempt = 0; attempt < 6; attempt++) {
            x = eye.getX() + dx * d;
            y = eye.getY() + dy * d;
            z = eye.getZ() + dz * d;
            if (nearest(eye, x, y, z) >= reach + minGap) break;
            d += 0.5;
        }
        if (nearest(eye, x, y, z) < reach + minGap) return false; // nessun punto abbastanza lontano
        // The found point is the centre of the 1.95-tall box, so the feet sit half a height,
        // 0.975, below it.
        double footY = y - 0.975;
        Vector delta = new Vector(x - eye.getX(), y - eye.getY(), z - eye.getZ());
        // The ray runs 0.6 past the centre and skips passable blocks, so only a solid block
        // between eye and decoy rejects the point.
        if (w.rayTraceBlocks(eye, delta.clone().normalize(), delta.length() + 0.6, FluidCollisionMode.NEVER, true) != null) return false;
        // il corpo del mob deve stare in blocchi attraversabili
        for (double probeY = footY; probeY <= footY + 1.95; probeY += 0.9) {
            if (!w.getBlockAt((int) Math.floor(x), (int) Math.floor(probeY), (int) Math.floor(z)).isPassable()) return false;
        }
        double horiz = Math.max(1e-6, Math.hypot(dx, dz));
        ax = x;
        ay = footY;
        az = z;
        rx = x - eye.getX();
        ry = footY - eye.getY();
        rz = z - eye.getZ();
        // Unit vector at right angles to the horizontal look: at yaw 0 the look is (0, 1) in x/z
        // and the side vector is (1, 0).
        ux = dz / horiz;
        uz = -dx / horiz; // laterale orizzontale
        return true;
    }

    /** Distanza dall'occhio al box 0.6×1.95 centrato in (cx, centerY, cz). */
    private static double nearest(Location eye, double cx, double centerY, double cz) {
        double hx = Math.max(cx - 0.3, Math.min(cx + 0.3, eye.getX()));
        double hy = Math.max(centerY - 0.975, Math.min(centerY + 0.975, eye.getY()));
        double hz = Math.max(cz - 0.3, Math.min(cz + 0.3, eye.getZ()));
        return Math.sqrt((hx - eye.getX()) * (hx - eye.getX()) + (hy - eye.getY()) * (hy - eye.getY())
                + (hz - eye.getZ()) * (hz - eye.getZ()));
    }

    /** La portata d'interazione del target (entity_interaction_range), mai sotto 3. */
    private double reach() {
        try {
            Attribute a = Registry.ATTRIBUTE
                    .get(NamespacedKey.minecraft("entity_interaction_range"));
            if (a == null) return 3.0;
            AttributeInstance inst = target.getAttribute(a);
            // Below 3 is never used, and any lookup failure also falls back to 3.
            return inst == null ? 3.0 : Math.max(3.0, inst.getValue());
        } catch (Throwable ignored) {
            return 3.0;
        }
    }

    /** Muove il mob con un relative move quantizzato e, a inizio segmento, sposta anche la traccia gemella. */
    private void moveTo(double nx, double ny, double nz, double nextOffset) {
        // Relative moves are in 1/4096 of a block; rounding here is what the client receives.
        long dxL = Math.round((nx - lx) * 4096.0), dyL = Math.round((ny - ly) * 4096.0), dzL = Math.round((nz - lz) * 4096.0);
        // 32000 units is about 7.81 blocks, just under the short range of a relative move.
        if (Math.abs(dxL) > 32000 || Math.abs(dyL) > 32000 || Math.abs(dzL) > 32000) { // oltre i ~7.8 blocchi un relative move non basta
            // tick() sees now >= endsAt on its next call and runs finish().
            endsAt = 0; // il test si chiude al prossimo tick
            return;
        }
        boolean newSegment = !Double.isNaN(nextOffset);
        // Only holding moves with no change are skipped; a segment start always sends a packet so
        // the view and the check stay in step.
        if (!newSegment && dxL == 0 && dyL == 0 && dzL == 0) return; // nessuno spostamento da inviare
        // lx/ly/lz advance by the rounded step, so they match the client exactly and rounding
        // never piles up.
        double adx = dxL / 4096.0, ady = dyL / 4096.0, adz = dzL / 4096.0;
        lx += adx;
        ly += ady;
        lz += adz;
        user.sendPacketSilently(new WrapperPlayServerEntityRelativeMove(entityId, adx, ady, adz, false));
        long sentAt = data.getTransactions().lastSentSeq();
        data.getEntityView().onRelativeMove(entityId, adx, ady, adz, sentAt);
        if (!newSegment) return; // i moveTo di mantenimento non avanzano la traccia
        // la traccia riceve il cambio di offset laterale, quantizzato come il mob
        double stepTo = Math.round((nextOffset - offset) * 4096.0) / 4096.0;
        offset += stepTo;
        data.getEntityView().onRelativeMove(phantomId, stepTo, 0.0, 1.0, sentAt);
    }

    @Override
    void abort(String reason) {
        despawn();
        data.getLureCheck().endTest();
    }

    private void finish() {
        despawn();
        // The verdict uses endTest's result array: r[0] gain, r[1] z, r[2] judged segments, r[3]
        // count including earlier tests, r[4] hits.
        double[] r = data.getLureCheck().endTest();
        double gain = r[0];
        int ticks = (int) r[2];
        int hits = (int) r[4];
        boolean suspicious = hits > 0 || r[5] > 0; // un colpo sull'esca, o r[5] positivo
        String who = "&f" + target.getName();
        String body = Lang.t(" &8(segue l'esca al ", " &8(follows the decoy at ") + (Double.isNaN(gain) ? "-" : Math.round(gain * 100) + "%")
                + ", z " + (Double.isNaN(r[1]) ? "-" : String.valueOf(MathUtil.round(r[1], 1)))
                + Lang.t(", segmenti giudicati ", ", judged segments ") + ticks + Lang.t(" (con le prove prima ", " (with the earlier tests ") + (int) r[3] + ")"
                + Lang.t(", colpi sull'esca ", ", hits on the decoy ") + hits
                + (blocked > 0 ? Lang.t(", tick con un muro davanti ", ", ticks with a wall in front ") + blocked : "") + ")";
        String verdict;
        if (suspicious) {
            verdict = Lang.t("&c&lSOSPETTO &7Prova esca su ", "&c&lSUSPICIOUS &7Lure test on ") + who
                    + ((hits > 0)
                            ? Lang.t("&7: ha colpito l'esca invisibile oltre la portata", "&7: hit the invisible decoy beyond reach")
                            : Lang.t("&7: la mira segue un'esca che non puo' vedere", "&7: the aim follows a decoy they cannot see"));
        } else if (ticks < 8) {
            verdict = Lang.t("&7Prova esca su ", "&7Lure test on ") + who + Lang.t("&7: troppo pochi segmenti giudicabili, ripetila mentre combatte", "&7: too few judgeable segments, repeat it while they fight");
        } else {
            verdict = Lang.t("&a&lNORMALE &7Prova esca su ", "&a&lNORMAL &7Lure test on ") + who + Lang.t("&7: la mira non segue l'esca", "&7: the aim does not follow the decoy");
        }
        // Automatic runs report only when suspicious.
        if (!automatic || suspicious) report(verdict + body);
    }

    private void despawn() {
        // Both abort() and finish() call this; the flag makes sure the destroy is sent only once.
        if (!spawned) return;
        spawned = false;
        data.getEntityView().onDestroy(new int[]{entityId, phantomId});
        if (user != null) try { user.sendPacketSilently(new WrapperPlayServerDestroyEntities(entityId)); } catch (Throwable ignored) {}
    }

    /**
     * The server's own id counter is tried first; the random fallback picks from 850,000,000 up to
     * 889,999,999.
     */
    private static int nextEntityId() {
        try {
            return SpigotReflectionUtil.generateEntityId();
        } catch (Throwable ignored) {}
        try {
            Object unsafe = Bukkit.getUnsafe();
            return (Integer) unsafe.getClass().getMethod("nextEntityId").invoke(unsafe);
        } catch (Throwable ignored) {}
        return 850_000_000 + ThreadLocalRandom.current().nextInt(40_000_000);
    }
}
