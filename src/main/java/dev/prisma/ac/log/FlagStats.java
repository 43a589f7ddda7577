package dev.prisma.ac.log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Statistiche di prevalenza dei flag (quanti giocatori fanno scattare un
 * check) e di precisione (verdetti dello staff).
 *
 * <p>Prevalenza: si contano i flag e i giocatori unici per check, in
 * bucket da {@value #BUCKET_MS}ms tenuti per circa 24 ore, solo in
 * memoria. Su disco si appendono soltanto i verdetti.</p>
 *
 * <p>I verdetti si leggono sia nel formato attuale (con {@code V}/{@code F})
 * sia nel vecchio formato dei soli falsi positivi. Ogni verdetto conta
 * anche per il segnale dell'informazione dell'alert, chiesta via
 * {@link #lastInfo}.</p>
 */
public final class FlagStats {

    /** Ampiezza di un bucket della prevalenza. */
    public static final long BUCKET_MS = 5 * 60_000L;
    /** 24 ore a 5 minuti sono 288 bucket, più uno di margine. */
    private static final int BUCKETS = 24 * 60 / 5 + 1;
    private static final long DAY_MS = 24 * 3600_000L;

    /** Due voti sullo stesso alert entro questo intervallo: il secondo sostituisce o viene scartato. */
    private static final long SAME_ALERT_MS = 60_000L;

    public record Row(String check, String category, int flags, int players,
                      int online, int fpWindow, int fpTotal, int tpWindow, int tpTotal) {
        /** Percentuale di giocatori unici toccati dal check. */
        public double percent() {
            // For example, 3 flagged players out of 40 online give 7.5.
            return online <= 0 ? 0 : players * 100.0 / online;
        }

        /** Precisione (verdetti veri / verdetti totali), NaN senza verdetti. */
        public double precision() {
            int votes = tpTotal + fpTotal;
            return votes == 0 ? Double.NaN : (double) tpTotal / votes;
        }
    }

    /** Un verdetto dello staff su un alert, con l'informazione del flag. */
    public record Vote(long time, String staff, String player, String check, String info, boolean right) {}

    /** precision(check) oppure precision(check, segnale): (giuste, sbagliate) + ratio. */
    public record Precision(String check, String signal, int right, int wrong) {
        public int votes() {
            return right + wrong;
        }

        public double value() {
            return votes() == 0 ? Double.NaN : (double) right / votes();
        }
    }

    private static final class Bucket {
        final long start;
        final Map<String, int[]> flags = new HashMap<>();           // check -> [0]
        final Map<String, Set<UUID>> players = new HashMap<>();     // check -> unici
        final Set<UUID> online = new HashSet<>();                   // giocatori campionati

        Bucket(long start) {
            this.start = start;
        }
    }

    private final Deque<Bucket> buckets = new ArrayDeque<>();
    private final Map<String, String> categories = new HashMap<>();
    private final Map<String, int[]> totals = new HashMap<>();   // check -> [veri, FP], per sempre
    /** check\tsegnale -> [veri, FP]. */
    private final Map<String, int[]> signals = new HashMap<>();
    private final List<Vote> recent = new ArrayList<>();          // ultime 24h, per la precisione in finestra
    /** Ultima informazione dell'alert per player e check. */
    private final Map<UUID, Map<String, String>> lastInfo = new HashMap<>();
    private final File fpFile;
    private final File votesFile;
    private long startedAt;

    public FlagStats(File fpFile) {
        this.fpFile = fpFile;
        // I nuovi verdetti si scrivono in un file accanto a quello dei FP.
        this.votesFile = fpFile == null ? null
                : DataFiles.pick(fpFile.getParentFile(), "verdicts.log");
    }

    /** Legge i voti (entrambi i formati) e ricostruisce i totali storici. */
    public void load(long now) {
        this.startedAt = now;
        totals.clear();
        signals.clear();
        recent.clear();
        // I voti si applicano in ordine cronologico.
        List<Vote> all = new ArrayList<>();
        for (File file : new File[] {fpFile, votesFile}) {
            if (file == null || !file.exists()) continue;
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    Vote v = decode(line);
                    if (v != null) all.add(v);
                }
            } catch (IOException ignored) {
                // un log illeggibile si salta
            }
        }
        // sameAlert scans recent from the end and stops at the first vote older than 60 s. The two
        // files are merged here, so replaying in time order is required for replacements to match
        // live behaviour.
        all.sort(Comparator.comparingLong(Vote::time));
        for (Vote v : all) apply(v);
        // Replay keeps all-time totals, but recent is trimmed to the last 24 hours.
        recent.removeIf(v -> now - v.time() > DAY_MS);
    }

    /** Conta un flag e ricorda l'ultima informazione dell'alert. */
    public void onFlag(String check, String category, UUID player, String info, long now) {
        Bucket b = current(now);
        b.flags.computeIfAbsent(check, k -> new int[1])[0]++;
        b.players.computeIfAbsent(check, k -> new HashSet<>()).add(player);
        // The flagged player is also counted as online, so within one window players never exceed
        // online and percent stays at most 100.
        b.online.add(player);
        categories.put(check, category);
        lastInfo.computeIfAbsent(player, k -> new HashMap<>()).put(check, info);
    }

    /** Campiona i giocatori online, base del 'percent' della tabella. */
    public void sampleOnline(Iterable<UUID> online, long now) {
        Bucket b = current(now);
        for (UUID uuid : online) b.online.add(uuid);
    }

    /** Dimentica le ultime informazioni degli alert del giocatore. */
    public void forget(UUID player) {
        lastInfo.remove(player);
    }

    /** L'ultima informazione dell'alert per player e check, o null. */
    public String lastInfo(UUID player, String check) {
        Map<String, String> map = lastInfo.get(player);
        return map == null ? null : map.get(check);
    }

    /** Segna un falso positivo; restituisce la riga da appendere, o null se il voto è un doppione. */
    public String markFalsePositive(String staff, String player, String check, String info, long now) {
        return vote(staff, player, check, info, false, now);
    }

    /** Segna un vero positivo; restituisce la riga da appendere, o null se il voto è un doppione. */
    public String markTrue(String staff, String player, String check, String info, long now) {
        return vote(staff, player, check, info, true, now);
    }

    /** Core del voto: scarta i doppioni, applica il voto e restituisce la riga codificata. */
    public String vote(String staff, String player, String check, String info, boolean right, long now) {
        Vote previous = sameAlert(staff, player, check, now);
        // Re-marking the same verdict within 60 s returns null, so the caller appends nothing. An
        // opposite verdict goes through and replaces the earlier one.
        if (previous != null && previous.right() == right) return null; // è già stata segnata
        // The check is lowercased here and in decode, so totals keys match the lowercased lookups
        // in falsePositives and truePositives.
        Vote vote = new Vote(now, clean(staff), clean(player), clean(check).toLowerCase(Locale.ROOT),
                info == null ? "-" : clean(info), right);
        apply(vote);
        return encode(vote);
    }

    /** Applica un voto: un voto opposto sullo stesso alert sostituisce il precedente. */
    private void apply(Vote v) {
        Vote previous = sameAlert(v.staff(), v.player(), v.check(), v.time());
        if (previous != null) {
            if (previous.right() == v.right()) return; // quella marcatura è già stata applicata
            recent.remove(previous);
            count(previous, -1);
        }
        recent.add(v);
        count(v, 1);
    }

    /** Il voto dello stesso staff sullo stesso giocatore e check nell'arco di {@link #SAME_ALERT_MS}, se c'è. */
    private Vote sameAlert(String staff, String player, String check, long now) {
        for (int i = recent.size() - 1; i >= 0; i--) {
            Vote v = recent.get(i);
            // This early break relies on recent being ordered by time.
            if (now - v.time() > SAME_ALERT_MS) break;
            // Staff must match exactly, while player and check match ignoring case.
            if (v.staff().equals(staff) && v.player().equalsIgnoreCase(player)
                    && v.check().equalsIgnoreCase(check)) return v;
        }
        return null;
    }

    /** Aggiorna i totali vivi; la cifra negativa toglie la marca vecchia prima della nuova. */
    private void count(Vote v, int delta) {
        int slot = v.right() ? 0 : 1;
        // A delta of -1 removes the replaced opposite vote, so one alert counts once in both
        // totals and signals. Slot 0 holds true votes and slot 1 false positives.
        totals.computeIfAbsent(v.check(), k -> new int[2])[slot] += delta;
        // signal never contains a tab and clean strips tabs from check, so the prefix split in
        // signals() is unambiguous.
        String key = v.check() + "\t" + signal(v.info());
        signals.computeIfAbsent(key, k -> new int[2])[slot] += delta;
    }

    /**
     * Il segnale dell'informazione: la parola prima dei ':' (al più 16
     * caratteri, solo lettere, cifre, '_' o '-'), altrimenti "-".
     */
    public static String signal(String info) {
        if (info == null) return "-";
        String t = info.trim();
        int colon = t.indexOf(':');
        // The colon must be at index 1 to 16. For example, "reach: 3.4" gives "reach". "my reach:
        // 3" gives "-" because of the inner space, and ": x" gives "-" because the colon is at
        // index 0.
        if (colon > 0 && colon <= 16) {
            String word = t.substring(0, colon).trim();
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && c != '-') return "-";
            }
            return word.isEmpty() ? "-" : word;
        }
        return "-";
    }

    /** Appende una riga al registro dei verdetti. */
    public void append(String line) {
        if (votesFile == null || line == null) return;
        try {
            File parent = votesFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            // Write errors are ignored, and the vote stays counted in memory.
            Files.write(votesFile.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /** La tabella su una finestra, ordinata per numero di flag. */
    public List<Row> rows(long windowMs, long now) {
        prune(now);
        long from = now - windowMs;
        Map<String, Integer> flags = new HashMap<>();
        Map<String, Set<UUID>> players = new HashMap<>();
        Set<UUID> online = new HashSet<>();
        for (Bucket b : buckets) {
            // A bucket is included when any part of it lies inside the window, so the window can
            // reach up to one bucket further back.
            if (b.start + BUCKET_MS <= from) continue;
            online.addAll(b.online);
            for (var e : b.flags.entrySet()) flags.merge(e.getKey(), e.getValue()[0], Integer::sum);
            for (var e : b.players.entrySet()) {
                players.computeIfAbsent(e.getKey(), k -> new HashSet<>()).addAll(e.getValue());
            }
        }
        Map<String, int[]> window = new HashMap<>();
        for (Vote v : recent) {
            // Window counts come from recent, which holds only the last 24 hours of votes.
            if (v.time() >= from) window.computeIfAbsent(v.check(), k -> new int[2])[v.right() ? 0 : 1]++;
        }
        Set<String> names = new HashSet<>(flags.keySet());
        names.addAll(window.keySet());
        List<Row> rows = new ArrayList<>();
        for (String name : names) {
            int[] w = window.getOrDefault(name, new int[2]);
            int[] t = totals.getOrDefault(name, new int[2]);
            // Row takes false positives from slot 1 and true positives from slot 0, in window then
            // total order.
            rows.add(new Row(name, categories.getOrDefault(name, "?"),
                    flags.getOrDefault(name, 0), players.getOrDefault(name, Set.of()).size(),
                    online.size(), w[1], t[1], w[0], t[0]));
        }
        rows.sort((a, b) -> a.flags() != b.flags() ? Integer.compare(b.flags(), a.flags())
                : a.check().compareTo(b.check()));
        return rows;
    }

    /** Precisione per moduli con ≥1 voto, dal peggiore. */
    public List<Precision> precision() {
        List<Precision> out = new ArrayList<>();
        for (var e : totals.entrySet()) {
            if (e.getValue()[0] + e.getValue()[1] > 0)
                out.add(new Precision(e.getKey(), null, e.getValue()[0], e.getValue()[1]));
        }
        // Only checks with votes are listed, so value is never NaN here. The list runs from lowest
        // precision up, with ties broken by check name.
        out.sort(Comparator.comparingDouble(Precision::value).thenComparing(Precision::check));
        return out;
    }

    /** Precisione di un singolo modulo scomposta per segnale, dai più falsi positivi. */
    public List<Precision> signals(String check) {
        Map<String, Precision> out = new TreeMap<>();
        String prefix = check.toLowerCase(Locale.ROOT) + "\t";
        for (var e : signals.entrySet()) {
            if (!e.getKey().startsWith(prefix) || e.getValue()[0] + e.getValue()[1] <= 0) continue;
            String s = e.getKey().substring(prefix.length());
            out.put(s, new Precision(check, s, e.getValue()[0], e.getValue()[1]));
        }
        List<Precision> list = new ArrayList<>(out.values());
        // The list is sorted by most false positives first, with ties broken by signal name.
        list.sort((a, b) -> b.wrong() != a.wrong() ? Integer.compare(b.wrong(), a.wrong())
                : a.signal().compareTo(b.signal()));
        return list;
    }

    /** Quanto della finestra richiesta è effettivamente percorso. */
    public long coveredMs(long windowMs, long now) {
        // The window is limited to the time since load. For example, a 1 h window 10 minutes after
        // load gives 600,000.
        return Math.min(windowMs, Math.max(0, now - startedAt));
    }

    /** Falsi positivi segnati sul modulo da sempre. */
    public int falsePositives(String check) {
        int[] t = totals.get(check.toLowerCase(Locale.ROOT));
        return t == null ? 0 : t[1];
    }

    /** Veri positivi segnati sul modulo da sempre. */
    public int truePositives(String check) {
        int[] t = totals.get(check.toLowerCase(Locale.ROOT));
        return t == null ? 0 : t[0];
    }

    private Bucket current(long now) {
        // floorMod also keeps negative times aligned. For example, now = 1,000,123,456 gives start
        // 999,900,000.
        long start = now - Math.floorMod(now, BUCKET_MS);
        Bucket last = buckets.peekLast();
        if (last == null || last.start != start) {
            last = new Bucket(start);
            buckets.addLast(last);
            prune(now);
        }
        return last;
    }

    private void prune(long now) {
        // Cap sul numero di bucket e sulla loro età.
        while (buckets.size() > BUCKETS
                || (!buckets.isEmpty() && buckets.peekFirst().start + BUCKET_MS * BUCKETS < now)) {
            buckets.removeFirst();
        }
        recent.removeIf(v -> now - v.time() > DAY_MS);
    }

    // attuale: tempo <tab> staff <tab> player <tab> check <tab> V|F <tab> info
    // vecchio: tempo <tab> staff <tab> player <tab> check <tab> info
    static String encode(Vote vote) {
        return vote.time() + "\t" + clean(vote.staff()) + "\t" + clean(vote.player())
                + "\t" + clean(vote.check()) + "\t" + (vote.right() ? "V" : "F")
                + "\t" + clean(vote.info());
    }

    static Vote decode(String line) {
        String[] p = line == null ? new String[0] : line.split("\t", 6);
        if (p.length < 5) return null;
        try {
            long time = Long.parseLong(p[0]);
            // Only a line of six fields whose fifth is exactly V or F is read as the current
            // format.
            if (p.length == 6 && (p[4].equals("V") || p[4].equals("F"))) {
                return new Vote(time, p[1], p[2], p[3].toLowerCase(Locale.ROOT), p[5], p[4].equals("V"));
            }
            // Formato vecchio: la marcatura è sempre un falso positivo.
            String info = p.length == 6 ? p[4] + " " + p[5] : p[4];
            return new Vote(time, p[1], p[2], p[3].toLowerCase(Locale.ROOT), info, false);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String clean(String s) {
        return s == null ? "-" : s.replace('\t', ' ').replace('\n', ' ');
    }
}
