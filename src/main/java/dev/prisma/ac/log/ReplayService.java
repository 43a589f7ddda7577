/*
 * Saves a player's recent movement replay to a text file as evidence when a ban, or optionally a
 * kick, is reported to onPunish. load reads the settings, sets the shared buffer length and queues
 * a cleanup of old files. onQuit keeps a departed player's buffer in a map so that a later
 * punishment can still save it, and tick expires those entries and the dedup timestamps. save
 * looks up live player data first and retained buffers second, takes a snapshot on the caller's
 * thread and hands rendering and writing to one background I/O thread. render builds the file: a
 * summary header, highlighted flags, then CSV-like event and tick sections.
 */
package dev.prisma.ac.log;

import dev.prisma.ac.PrismaPlugin;
import dev.prisma.ac.data.PlayerData;
import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Clock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Registrazioni di movimento come prova: salva gli ultimi N secondi del replay
 * quando un giocatore viene bannato (o kickato, se attivato), in un file testuale.
 * I buffer sono tenuti per un tempo configurabile anche dopo l'uscita.
 */
public final class ReplayService {

    /** Metadati del giocatore al salvataggio, scritti come intestazione del file. */
    public record Meta(String name, UUID uuid, String reason, String by,
                       long savedAt, String client, int protocol, int ping, double tps) {}

    /**
     * Holds the buffer of a player who has left, with the name and the wall-clock time of leaving;
     * tick drops it once keepAfterQuitMs has passed.
     */
    private record Recent(ReplayBuffer buffer, String name, long quitAt) {}

    /**
     * The stamp is always 15 characters (8 digits, dash, 6 digits), which the pattern in list
     * matches exactly; changing one format means changing the other.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final PrismaPlugin plugin;
    private final File folder;
    /** Singolo thread daemon per la scrittura dei file. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PrismaAC-replay");
        t.setDaemon(true);
        return t;
    });

    /**
     * Keyed by UUID: onQuit fills it, save reads it and tick empties it.
     */
    private final Map<UUID, Recent> recent = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last save per UUID, for the 30 s dedup in onPunish; tick drops
     * entries after 60 s, which is longer than the window, so a dedup is never cut short.
     */
    private final Map<UUID, Long> lastSaved = new ConcurrentHashMap<>();

    /**
     * Volatile because prune reads keepDays on the I/O thread while load may write it.
     */
    private volatile boolean enabled = true;
    private volatile boolean onBan = true;
    private volatile boolean onKick = false;
    private volatile long keepAfterQuitMs = 10L * 60_000L;
    /**
     * Zero means saved files are kept forever; prune returns at once.
     */
    private volatile int keepDays = 0;

    public ReplayService(PrismaPlugin plugin, File dataFolder) {
        this.plugin = plugin;
        this.folder = new File(dataFolder, "replay");
    }

    public void load(FileConfiguration cfg) {
        enabled = cfg.getBoolean("replay.enabled", true);
        onBan = cfg.getBoolean("replay.onBan", true);
        onKick = cfg.getBoolean("replay.onKick", false);
        // The length is clamped to 5..300 seconds, so 0 becomes 5 and 600 becomes 300; the field
        // is static, so every buffer shares it.
        ReplayBuffer.seconds = Math.max(5, Math.min(300, cfg.getInt("replay.seconds", 60)));
        // A negative value becomes 0; the int is multiplied by a long, so 10 gives 600000 ms
        // without overflow.
        keepAfterQuitMs = Math.max(0, cfg.getInt("replay.keepAfterQuitMinutes", 10)) * 60_000L;
        keepDays = Math.max(0, cfg.getInt("replay.keepDays", 0));
        // Pruning runs on the I/O thread after each load, so scanning the folder does not block
        // the caller.
        io.execute(this::prune);
    }

    public boolean isEnabled() { return enabled; }

    /** Registra l'uscita: tiene il buffer per salvare la prova dopo il quit. */
    public void onQuit(PlayerData data) {
        // With retention at 0, nothing is stored, so save for a player who has left finds no
        // buffer and returns null.
        if (!enabled || keepAfterQuitMs <= 0) return;
        recent.put(data.getUuid(), new Recent(data.getReplay(), data.getName(), System.currentTimeMillis()));
    }

    /** Pulizia periodica: scarta i buffer dei quit scaduti e i vecchi salvataggi recenti. */
    public void tick() {
        long now = System.currentTimeMillis();
        // With a 10-minute retention, a quit at time 0 is dropped at any tick after 600000 ms.
        recent.values().removeIf(r -> now - r.quitAt() > keepAfterQuitMs);
        lastSaved.values().removeIf(t -> now - t > 60_000L);
    }

    /**
     * Punto d'ingresso automatico: legato a un ban (o a un kick, se attivato). Salva
     * una SOLA prova per caso: dedup per (uuid, 30s).
     */
    public void onPunish(UUID uuid, String name, String reason, String by, boolean ban) {
        if (!enabled) return;
        // The ban flag chooses which setting gates the save: onBan for bans, onKick otherwise.
        if (ban ? !onBan : !onKick) return;
        // A null UUID skips the dedup. After a save at time T, a call at T+20 s returns here,
        // while one at T+31 s saves again.
        Long last = uuid == null ? null : lastSaved.get(uuid);
        if (last != null && System.currentTimeMillis() - last < 30_000L) return;
        // save records lastSaved before the write has finished, so a second call just after is
        // already caught.
        String file = save(uuid, name, reason, by);
        // A null name means there was nothing to save, so no log line is written.
        if (file != null) {
            plugin.getLogger().info(Lang.t("Replay di ", "Replay of ") + name
                    + Lang.t(" salvato come prova: replay/", " saved as evidence: replay/") + file);
            // Traccia il salvataggio del replay anche nel log delle sanzioni.
            if (plugin.getPunishments() != null) {
                plugin.getPunishments().log(LocalDateTime.now().format(HUMAN)
                        + " | " + name + Lang.t(" | replay salvato: replay/"," | replay saved: replay/") + file);
            }
        }
    }

    /**
     * Salva l'ultimo replay del giocatore su file (ritorna il nome file, o null se
     * non c'e' materiale o i replay sono disattivati). Copia il buffer in sync e
     * scrive in I/O asincrono.
     */
    public String save(UUID uuid, String name, String reason, String by) {
        if (!enabled) return null;
        // Lookup order: live data by UUID, live data by name (ignoring case), retained buffer by
        // UUID, retained buffer by name; the first match wins.
        PlayerData data = uuid == null ? null : plugin.getDataManager().get(uuid);
        if (data == null && name != null) {
            // online ma senza uuid: cerca per nome
            for (PlayerData candidate : plugin.getDataManager().all()) {
                if (candidate.getName().equalsIgnoreCase(name)) { data = candidate; break; }
            }
        }
        // Protocol and ping stay -1 for a player who has left, and render prints them as "?".
        ReplayBuffer buffer; String realName; int proto = -1; int ping = -1; UUID realUuid = uuid;
        if (data != null) {
            buffer = data.getReplay(); realName = data.getName();
            proto = data.getClientProtocol(); ping = data.getTransactionPing();
            realUuid = data.getUuid();
        } else {
            // uscito: usa il buffer tenuto dopo il quit
            Recent r = uuid == null ? null : recent.get(uuid);
            if (r == null && name != null) {
                for (Map.Entry<UUID, Recent> e : recent.entrySet()) {
                    // The UUID comes from the map key, so the dedup and the client lookup work
                    // even when the caller passed only a name.
                    if (e.getValue().name().equalsIgnoreCase(name)) { r = e.getValue(); realUuid = e.getKey(); break; }
                }
            }
            if (r == null) return null;
            buffer = r.buffer(); realName = r.name();
        }

        long now = Clock.millis();
        // The window reaches seconds × 1000 ms back from now, e.g. 60 gives 60000 ms. The snapshot
        // is taken here, so the I/O thread renders only the snapshot.
        ReplayBuffer.Snapshot snap = buffer.snapshot(now, ReplayBuffer.seconds * 1000L);
        // An empty window gives null: no file is written and no dedup timestamp is stored.
        if (snap.rows().isEmpty() && snap.events().isEmpty()) return null;

        String client = "?"; double tps = 20.0;
        // Without the staff component, the header shows client "?" and TPS 20.0.
        if (plugin.getStaff() != null && realUuid != null) {
            client = plugin.getStaff().getBrands().brand(realUuid);
            tps = plugin.getStaff().getTps();
        }
        Meta meta = new Meta(realName, realUuid,
                reason == null ? "-" : reason, by == null ? "-" : by,
                System.currentTimeMillis(), client, proto, ping, tps);
        // The name is sanitised with safe, which list also uses to find the player's own files.
        String fileName = safe(realName) + "_" + LocalDateTime.now().format(FILE_STAMP) + ".txt";
        File target = new File(folder, fileName);
        if (realUuid != null) lastSaved.put(realUuid, System.currentTimeMillis());

        // The file name is returned before the write runs; an IOException is only logged, so
        // callers may get a name whose file was never written.
        io.execute(() -> {
            try { write(snap, meta, target); }
            catch (IOException ex) { plugin.getLogger().warning(
                    Lang.t("Replay di ", "Replay of ") + realName + Lang.t(" non salvato: ", " not saved: ") + ex.getMessage()); }
        });
        return fileName;
    }

    /** Replay salvati di un giocatore (file testuali), piu' recenti prima. */
    public List<File> list(String name) {
        // The name is quoted so dots match literally; "Bob" matches "Bob_" followed by the stamp
        // and ".txt", but not "Bobby_…".
        Pattern own = Pattern.compile(Pattern.quote(safe(name)) + "_\\d{8}-\\d{6}\\.txt",
                Pattern.CASE_INSENSITIVE);
        File[] fs = folder.listFiles((dir, n) -> own.matcher(n).matches());
        // listFiles gives null when the folder does not exist yet, which yields an empty list.
        List<File> res = fs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fs));
        // All names share the prefix and a fixed-width stamp, so reverse name order puts the
        // newest first.
        res.sort(Comparator.comparing(File::getName).reversed());
        return res;
    }

    /** Attende fino a 5 secondi i salvataggi in volo. */
    public void shutdown() {
        io.shutdown();
        // Restores the interrupt flag so the caller can still see the interruption.
        try { io.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /** Cancella i replay piu' vecchi del periodo di retention (se impostato). */
    private void prune() {
        int days = keepDays;
        if (days <= 0) return;
        File[] fs = folder.listFiles((dir, n) -> n.endsWith(".txt"));
        if (fs == null) return;
        // The multiply is done in long; 7 days gives a cutoff 604800000 ms before now.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        for (File f : fs) {
            // Only files older than the cutoff are deleted; a failed delete is logged at fine
            // level and the loop goes on.
            if (f.lastModified() < cutoff && !f.delete())
                plugin.getLogger().fine(Lang.t("Replay vecchio non cancellato: ", "Old replay not deleted: ") + f.getName());
        }
    }

    /**
     * Every character other than letters, digits, '_', '.' and '-' becomes '_', so "a b" gives
     * "a_b"; null gives "?".
     */
    static String safe(String s) { return s == null ? "?" : s.replaceAll("[^A-Za-z0-9_.-]", "_"); }

    // ---------- serializzazione testuale ----------

    /** Scrive un replay (snapshot + metadati) su file testuale. */
    public static void write(ReplayBuffer.Snapshot snap, Meta meta, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException(Lang.t("impossibile creare ", "cannot create ") + parent.getAbsolutePath());
        // The whole text is built in memory and written in one call, which replaces any existing
        // file with the same name.
        Files.write(target.toPath(), render(snap, meta).getBytes(StandardCharsets.UTF_8));
    }

    public static String render(ReplayBuffer.Snapshot snap, Meta meta) {
        // The initial capacity assumes about 64 characters per line, plus 30 lines for the header.
        StringBuilder out = new StringBuilder(64 * (snap.rows().size() + snap.events().size() + 30));
        // Every time in the file is written relative to the snapshot's takenAt.
        long t0 = snap.takenAt();
        List<ReplayBuffer.Row> rows = snap.rows();

        // riepilogo per capire a colpo d'occhio perche' la prova e' stata salvata
        int totSwing = 0, totAttack = 0; double maxSpeed = 0;
        for (int i = 0; i < rows.size(); i++) {
            ReplayBuffer.Row r = rows.get(i);
            totSwing += r.swings();
            totAttack += r.attacks();
            if (i > 0) {
                ReplayBuffer.Row p = rows.get(i - 1);
                // This is the horizontal distance between consecutive rows, e.g. dx 3 and dz 4
                // give 5; steps of 10 or more are left out of the maximum.
                double h = Math.hypot(r.x() - p.x(), r.z() - p.z());
                if (h < 10) maxSpeed = Math.max(maxSpeed, h); // salta teletrasporti/respawn
            }
        }
        out.append(Lang.t("# PrismaAC - prova registrata (replay)\n", "# PrismaAC - recorded evidence (replay)\n"));
        out.append(Lang.t("# giocatore: ", "# player: ")).append(meta.name())
           .append(" (").append(meta.uuid()).append(")\n");
        out.append(Lang.t("# motivo: ", "# reason: ")).append(meta.reason())
           .append(Lang.t("  -  da: ", "  -  by: ")).append(meta.by()).append('\n');
        out.append(Lang.t("# salvato: ", "# saved: ")).append(Instant.ofEpochMilli(meta.savedAt())
                .atZone(ZoneId.systemDefault()).toLocalDateTime().format(HUMAN)).append('\n');
        out.append("# client: ").append(meta.client())
           .append(Lang.t(", protocollo ", ", protocol ")).append(meta.protocol() < 0 ? "?" : String.valueOf(meta.protocol()))
           .append(", ping ").append(meta.ping() < 0 ? "?" : meta.ping() + " ms")
           .append(", TPS ").append(String.format(Locale.ROOT, "%.1f", meta.tps())).append('\n');
        out.append(Lang.t("# durata: ", "# duration: ")).append(String.format(Locale.ROOT, "%.1f", snap.durationMs() / 1000.0))
           .append(" s, ").append(rows.size()).append(Lang.t(" pacchetti di movimento, ", " movement packets, "))
           .append(snap.countEvents("FLAG")).append(Lang.t(" flag, ", " flags, "))
           .append(totAttack).append(Lang.t(" colpi, ", " hits, "))
           .append(totSwing).append(Lang.t(" click (swing), CPS max ", " clicks (swing), CPS max "))
           .append(maxCps(rows)).append(Lang.t(", velocita' orizzontale max ", ", max horizontal speed "))
           .append(String.format(Locale.ROOT, "%.3f", maxSpeed)).append(Lang.t(" blocchi/pacchetto", " blocks/packet")).append('\n');
        // i flag sono gia' negli EVENTI (riga FLAG,...): qui li evidenziamo a inizio file.
        out.append(Lang.t("#\n# FLAG (secondi prima del salvataggio)\n", "#\n# FLAG (seconds before saving)\n"));
        boolean anyFlag = false;
        for (ReplayBuffer.Event e : snap.events()) {
            // Only events starting with "FLAG," are listed here, and the 5-character prefix is cut
            // off when appended.
            if (e.text().startsWith("FLAG,")) { anyFlag = true;
                // An event 2500 ms before takenAt prints as -2.50 s.
                out.append("#  ").append(String.format(Locale.ROOT, "%8.2f s  ", (e.time() - t0) / 1000.0))
                   .append(e.text(), 5, e.text().length()).append('\n'); }
        }
        if (!anyFlag) out.append(Lang.t("#  (nessun flag in questa finestra)\n", "#  (no flags in this window)\n"));
        out.append(Lang.t("#\n# EVENTI: t_ms,tipo,dettaglio\n", "#\n# EVENTS: t_ms,type,detail\n"));
        for (ReplayBuffer.Event e : snap.events()) {
            // Newlines are turned into spaces so that each event stays on one line.
            out.append(e.time() - t0).append(',').append(e.text().replace('\n', ' ')).append('\n');
        }
        out.append(Lang.t("#\n# TICK: t_ms,tickClient,x,y,z,yaw,pitch,aTerra,sprint,sneak,usaOggetto,veicolo,click,colpi,scartoPredizione\n",
                "#\n# TICK: t_ms,clientTick,x,y,z,yaw,pitch,onGround,sprint,sneak,usingItem,vehicle,clicks,hits,predictionOffset\n"));
        for (ReplayBuffer.Row r : rows) {
            // Bits 1, 2, 4, 8 and 16 fill, in that order, the five flag columns named in the TICK
            // header line, each written as 0 or 1.
            byte s = r.state();
            out.append(r.time() - t0).append(',').append(r.clientTick()).append(',')
               .append(String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.2f,%.2f", r.x(), r.y(), r.z(), r.yaw(), r.pitch()))
               .append(',').append((s & 1) != 0 ? 1 : 0).append(',')
               .append((s & 2) != 0 ? 1 : 0).append(',')
               .append((s & 4) != 0 ? 1 : 0).append(',')
               .append((s & 8) != 0 ? 1 : 0).append(',')
               .append((s & 16) != 0 ? 1 : 0).append(',')
               .append(r.swings()).append(',').append(r.attacks()).append(',')
               .append(Float.isNaN(r.offset()) ? "" : String.format(Locale.ROOT, "%.4f", r.offset()))
               .append('\n');
        }
        return out.toString();
    }

    /** CPS max (swing) in una finestra mobile di 1 secondo. */
    static int maxCps(List<ReplayBuffer.Row> rows) {
        // A two-pointer sliding window: i adds each row's swings and j removes rows that fall out
        // of the window.
        int best = 0, sum = 0, j = 0;
        for (int i = 0; i < rows.size(); i++) {
            sum += rows.get(i).swings();
            while (rows.get(i).time() - rows.get(j).time() >= 1000) sum -= rows.get(j++).swings();
            best = Math.max(best, sum);
        }
        return best;
    }
}
