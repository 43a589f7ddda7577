/*
 * Stores each player's flags on disk as one tab-separated line per flag and keeps a
 * case-insensitive name-to-UUID mapping in memory and in a names file. Callers on any thread use
 * record and remember, which only add to concurrent queues. The flush, query, start and shutdown
 * work all runs as tasks on one daemon thread, so file reads, writes and pruning never overlap. A
 * query flushes first, so its page includes flags still queued. start loads names and then prunes
 * with the keepDays and line cap in effect when its task runs, so configure should come first.
 */
package dev.prisma.ac.log;

import dev.prisma.ac.gui.Lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Registro persistente, per giocatore, dei flag.
 *
 * <p>Una riga (TSV) per flag, nella sottocartella {@code flags/}.</p>
 * <p>Layout:</p>
 * <ul>
 *   <li>{@code names.txt} — mapping {@code nome→uuid}. Serve per cercare
 *       l'UUID di un nome e per mostrare il nome di un UUID.</li>
 *   <li>{@code <uuid>.log} — file append-only, una riga per flag in
 *       ordine cronologico, codificata con {@link #encode}.</li>
 * </ul>
 *
 * <p>Retention: alla partenza si scorrono i file, si cancellano quelli
 * più vecchi di {@code keepDays} e si rimuovono le righe più vecchie.
 * Le linee oltre {@code maxLinesPerPlayer} vengono potate
 * mantenendo le più recenti.</p>
 *
 * <p>Scrittura e lettura: asincrone su un executor single-thread; i flag
 * accodati via {@link #record} vengono scritti su disco al flush.</p>
 */
public final class FlagLog {

    /** Una riga di flag persistito. */
    public record Entry(long time, String check, String category,
                        double vl, int ping, String world, String info) {}

    /** Una pagina di risultati per giocatore + filtro per check. */
    public record Page(String name, UUID uuid, List<Entry> entries,
                       int total, int page, int pages,
                       Map<String, Integer> perCheck,
                       long first, long last) {}

    private final File folder;
    private final Logger logger;

    /**
     * The single worker runs tasks in submission order. A daemon thread does not keep the JVM
     * alive on its own.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PrismaAC-flaglog");
        t.setDaemon(true);
        return t;
    });

    /**
     * Any thread can add to this queue; only flush on the worker thread drains it.
     */
    private final Queue<Pending> pending = new ConcurrentLinkedQueue<>();
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    private final Map<UUID, String> nameOf = new ConcurrentHashMap<>();
    /**
     * Holds "name<TAB>uuid" lines waiting to be appended to the names file. Only new or changed
     * names are queued.
     */
    private final Queue<String> newNames = new ConcurrentLinkedQueue<>();

    private volatile boolean enabled = true;
    private volatile int keepDays = 30;
    private volatile int maxLinesPerPlayer = 20000;

    public FlagLog(File dataFolder, Logger logger) {
        this.folder = new File(dataFolder, "flags");
        this.logger = logger;
    }

    public void configure(boolean enabled, int keepDays, int maxLinesPerPlayer) {
        this.enabled = enabled;
        // A keepDays of 0 turns off age-based pruning, because prune then uses Long.MIN_VALUE as
        // the cutoff. The line cap is raised to at least 100, so 50 becomes 100.
        this.keepDays = Math.max(0, keepDays);
        this.maxLinesPerPlayer = Math.max(100, maxLinesPerPlayer);
    }

    public boolean isEnabled() { return enabled; }

    /** Avvia: carica il mapping dei nomi, fa il prune iniziale. */
    public void start() {
        io.execute(() -> {
            loadNames();
            prune(System.currentTimeMillis());
        });
    }

    /** Accoda un flag. No-op se disabilitato. */
    public void record(UUID uuid, String name, Entry entry) {
        // The entry is encoded on the caller's thread, so the worker only writes finished lines.
        if (!enabled || uuid == null) return;
        remember(uuid, name);
        pending.add(new Pending(uuid, encode(entry)));
    }

    /** Ricorda il nome↔uuid. */
    public void remember(UUID uuid, String name) {
        if (uuid == null || name == null) return;
        // put returns the previous name, so remembering the same name twice queues nothing. A
        // renamed player's old lowercase key stays in byName.
        String prev = nameOf.put(uuid, name);
        if (!name.equals(prev)) {
            byName.put(name.toLowerCase(Locale.ROOT), uuid);
            newNames.add(name + "\t" + uuid);
        }
    }

    public UUID uuidOf(String name) {
        // Keys are lowercased, so "Steve" and "steve" find the same UUID.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public String nameOf(UUID uuid) { return nameOf.get(uuid); }

    /** Scarica la coda su disco in modo asincrono. */
    public void flushAsync() {
        // Pre-condizione cheap: solo accoda il lavoro se c'è qualcosa da scrivere.
        if (pending.isEmpty() && newNames.isEmpty()) return;
        // flush repeats this emptiness check because the queues may be drained before the task
        // runs.
        io.execute(this::flush);
    }

    /** Cerca {@code playerUuid}: flush, poi pagina di risultati. Thread-safe. */
    public CompletableFuture<Page> query(UUID playerUuid, String checkFilter,
                                         int page, int pageSize) {
        CompletableFuture<Page> f = new CompletableFuture<>();
        io.execute(() -> {
            try {
                flush();
                f.complete(read(playerUuid, checkFilter, page, pageSize));
            } catch (Throwable t) {
                // Throwable is caught so the future always completes, including when read throws
                // an IOException.
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    /** Flush finale + chiusura executor. Bloccante breve. */
    public void shutdown() {
        // The flush is submitted before shutdown, so it still runs. awaitTermination waits at most
        // 5 seconds, and an interrupt is re-asserted.
        io.execute(this::flush);
        io.shutdown();
        try { io.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void flush() {
        if (pending.isEmpty() && newNames.isEmpty()) return;
        if (!folder.exists() && !folder.mkdirs()) {
            logger.warning(Lang.t("Registro dei flag: impossibile creare ", "Flag log: unable to create ") + folder.getAbsolutePath());
            // If the folder cannot be created, queued flag lines are dropped but queued names stay
            // for a later flush.
            pending.clear();
            return;
        }
        // Groups lines per player so each log gets one write. Each player's lines keep their queue
        // order.
        Map<UUID, StringBuilder> byPlayer = new java.util.LinkedHashMap<>();
        for (Pending p; (p = pending.poll()) != null; ) {
            byPlayer.computeIfAbsent(p.uuid, u -> new StringBuilder()).append(p.line).append('\n');
        }
        for (var e : byPlayer.entrySet()) {
            append(new File(folder, e.getKey() + ".log"), e.getValue().toString());
        }
        StringBuilder names = new StringBuilder();
        for (String n; (n = newNames.poll()) != null; ) names.append(n).append('\n');
        // The names file is only ever appended to, so one UUID or name can appear on several
        // lines. loadNames keeps the last of them.
        if (names.length() > 0) append(DataFiles.pick(folder, "names.txt"), names.toString());
    }

    private void append(File file, String text) {
        try {
            // CREATE plus APPEND creates the file or adds to its end. On IOException the text is
            // already polled from the queues, so it is only logged.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warning(Lang.t("Registro dei flag: scrittura fallita su ", "Flag log: write failed on ") + file.getName() + ": " + e.getMessage());
        }
    }

    private void loadNames() {
        File f = DataFiles.pick(folder, "names.txt");
        if (!f.exists()) return;
        try {
            Map<String, UUID> newByName = new HashMap<>();
            Map<UUID, String> newNameOf = new HashMap<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Skips lines with no tab or with an empty name.
                if (tab <= 0) continue;
                try {
                    // A malformed UUID throws IllegalArgumentException, and that line is skipped.
                    UUID u = UUID.fromString(line.substring(tab + 1).trim());
                    String name = line.substring(0, tab);
                    // Later lines overwrite earlier ones for the same key, so the newest mapping
                    // in the file wins.
                    newByName.put(name.toLowerCase(Locale.ROOT), u);
                    newNameOf.put(u, name);
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Mantiene le entry già in memoria sopra quelle appena caricate.
            newByName.forEach(byName::putIfAbsent);
            // putIfAbsent keeps names remembered before this load ran, for example by a record
            // call made before the start task.
            newNameOf.forEach(nameOf::putIfAbsent);
        } catch (IOException e) {
            logger.warning(Lang.t("Registro dei flag: ", "Flag log: ") + f.getName() + Lang.t(" non letto: ", " not read: ") + e.getMessage());
        }
    }

    private Page read(UUID uuid, String checkFilter, int page, int pageSize) throws IOException {
        File f = new File(folder, uuid + ".log");
        List<Entry> all = new ArrayList<>();
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                // Lines that fail to decode are left out of both the counts and the results.
                Entry e = decode(line);
                if (e != null) all.add(e);
            }
        }
        // perCheck sull'INTERO log, prima del filtro.
        Map<String, Integer> perCheck = new HashMap<>();
        long first = 0, last = 0;
        for (Entry e : all) {
            perCheck.merge(e.check(), 1, Integer::sum);
            // Zero means "not set yet". With times 100, 50 and 200, first is 50 and last is 200.
            // An empty log gives 0 for both.
            first = first == 0 ? e.time() : Math.min(first, e.time());
            last = Math.max(last, e.time());
        }
        List<Entry> filtered = new ArrayList<>();
        // Filtro lowercase: match anche per categoria.
        String lc = checkFilter == null ? null : checkFilter.toLowerCase(Locale.ROOT);
        for (Entry e : all) {
            // A null filter keeps every entry. Otherwise the entry is kept if its check or its
            // category matches, ignoring case.
            if (lc != null && !e.check().equalsIgnoreCase(lc) && !e.category().equalsIgnoreCase(lc)) continue;
            filtered.add(e);
        }
        // Lines are appended in time order, so reversing puts the newest first.
        Collections.reverse(filtered); // più recenti prima
        int size = Math.max(1, pageSize);
        // This is ceiling division. For 45 entries with size 20, (45+19)/20 gives 3 pages. No
        // entries still gives 1 page.
        int pages = Math.max(1, (filtered.size() + size - 1) / size);
        // Clamps the requested page, so 7 becomes 2 and -1 becomes 0. For page 2 of 45 entries,
        // from is 40 and to is min(45, 60) = 45.
        int p = Math.max(0, Math.min(page, pages - 1));
        int from = Math.min(filtered.size(), p * size);
        int to = Math.min(filtered.size(), p * size + size);
        Map<String, Integer> sortedPerCheck = new LinkedHashMap<>();
        // Sorted by count, highest first. Ties keep HashMap iteration order.
        perCheck.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .forEach(en -> sortedPerCheck.put(en.getKey(), en.getValue()));
        // The name falls back to the UUID string. The sublist is copied so the Page does not hold
        // a view of the list.
        return new Page(nameOf.getOrDefault(uuid, uuid.toString()), uuid,
                new ArrayList<>(filtered.subList(from, to)), filtered.size(), p, pages,
                sortedPerCheck, first, last);
    }

    /** Pulizia dei file oltre la retention + il cap per giocatore. */
    void prune(long now) {
        // Only files named with a canonical UUID plus ".log" are selected, so names.txt is never
        // pruned. listFiles returns null when the folder is missing.
        File[] files = folder.listFiles((d, n) -> isPlayerLog(n));
        if (files == null) return;
        // The multiplication is done in long. For example, 30 days gives 2,592,000,000 ms.
        // Long.MIN_VALUE keeps every decodable line.
        long cutoff = keepDays > 0 ? now - keepDays * 86_400_000L : Long.MIN_VALUE;
        int removedFiles = 0;
        for (File f : files) {
            try {
                // Veloce: file più vecchi di keepDays → cancellati per intero.
                if (keepDays > 0 && f.lastModified() < cutoff) {
                    if (f.delete()) removedFiles++;
                    continue;
                }
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                List<String> kept = new ArrayList<>(lines.size());
                for (String l : lines) {
                    Entry e = decode(l);
                    // Lines that fail to decode are dropped here as well.
                    if (e != null && e.time() >= cutoff) kept.add(l);
                }
                if (kept.size() > maxLinesPerPlayer) {
                    // Keeps only the newest lines. With 20,500 kept lines and a cap of 20,000, the
                    // first 500 are dropped.
                    kept = new ArrayList<>(kept.subList(kept.size() - maxLinesPerPlayer, kept.size()));
                }
                // The file is rewritten only if something was removed. Files.write with no options
                // truncates the file before writing.
                if (kept.size() != lines.size()) {
                    Files.write(f.toPath(), kept, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                logger.warning(Lang.t("Registro dei flag: pulizia di ", "Flag log: cleanup of ") + f.getName() + Lang.t(" fallita: ", " failed: ") + e.getMessage());
            }
        }
        if (removedFiles > 0) {
            logger.info(Lang.t("Registro dei flag: ", "Flag log: ") + removedFiles + Lang.t(" file piu' vecchi di ", " files older than ") + keepDays + Lang.t(" giorni cancellati.", " days deleted."));
        }
    }

    private static boolean isPlayerLog(String fileName) {
        if (!fileName.endsWith(".log")) return false;
        String base = fileName.substring(0, fileName.length() - 4);
        try {
            // The round trip rejects names that UUID.fromString would accept but that do not match
            // the canonical form, ignoring case.
            return UUID.fromString(base).toString().equalsIgnoreCase(base);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String encode(Entry e) {
        // Writes seven tab-separated fields. vl is formatted with Locale.ROOT to one decimal with
        // a '.', so 3.456 becomes "3.5".
        return e.time() + "\t" + clean(e.check()) + "\t" + clean(e.category()) + "\t"
                + String.format(Locale.ROOT, "%.1f", e.vl()) + "\t" + e.ping() + "\t"
                + clean(e.world()) + "\t" + clean(e.info());
    }

    static Entry decode(String line) {
        if (line == null || line.isEmpty()) return null;
        // A limit of 7 keeps any tabs after the sixth separator inside the info field. Fewer than
        // seven fields returns null.
        String[] p = line.split("\t", 7);
        if (p.length < 7) return null;
        try {
            return new Entry(Long.parseLong(p[0]), p[1], p[2],
                    Double.parseDouble(p[3]), Integer.parseInt(p[4]), p[5], p[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String clean(String s) {
        // A null field is stored as "-", so a decoded entry has "-" where null was recorded.
        if (s == null) return "-";
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    private record Pending(UUID uuid, String line) {}
}
