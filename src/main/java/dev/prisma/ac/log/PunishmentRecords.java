package dev.prisma.ac.log;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.staff.PunishReason;
import dev.prisma.ac.util.Durations;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Cronologia punizioni persistita su punishment-history.yml: per ogni
 * chiave (UUID del player se noto, altrimenti "name-<nomelowercase>"),
 * l'elenco di tutte le punizioni date — id motivo, durata usata, staff,
 * data (ms) e se e' stata poi revocata.
 * Viene scritto anche punishments.log in append-only (una riga per azione).
 */
public final class PunishmentRecords {

    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Una riga della cronologia di un player. */
    public record Entry(long when, String staff, String type, String duration,
                        String reasonId, String reason, boolean revoked) {
    }

    private final File reasonsFile;
    private final File historyFile;
    private final File logFile;
    private final Logger logger;

    /**
     * Either the parsed punishments.yml or a copy of the defaults. The copy keeps later edits from
     * reaching the defaults map.
     */
    private Map<String, Object> options = new LinkedHashMap<>();
    private Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * The whole history tree. set() mutates it in place, and saveHistory() dumps all of it.
     */
    private Map<String, Object> history = new LinkedHashMap<>();
    private final Map<String, PunishReason> reasons = new LinkedHashMap<>();

    /** true se history era rotta all'ultimo caricamento: in quel caso NON si
     *  sovrascrive il file su disco. */
    private boolean historyReadOnly;

    public PunishmentRecords(File dataDir, Logger logger) {
        this.reasonsFile = DataFiles.pick(dataDir, "punishments.yml");
        this.historyFile = DataFiles.pick(dataDir, "punishment-history.yml");
        this.logFile = new File(dataDir, "punishments.log");
        this.logger = logger;
    }

    // ── caricamento ────────────────────────────────────────────────────────

    public void load(InputStream bundledDefaults) {
        // A null stream keeps the previous defaults. A parse failure resets them to empty.
        if (bundledDefaults != null) {
            try (Reader r = new InputStreamReader(bundledDefaults, StandardCharsets.UTF_8)) {
                defaults = asMap(yaml().<Object>load(r));
            } catch (Exception e) {
                defaults = new LinkedHashMap<>();
            }
        }
        // null both when the file is absent and when read() failed; both cases fall back to a copy
        // of the defaults.
        Map<String, Object> user = reasonsFile.isFile()
                ? read(reasonsFile, DataFiles.Kind.REASONS) : null;
        // File presente ma illeggibile: riparto dai default senza toccare
        // niente (il backup .broken-* e' gia stato salvato da read()).
        options = user != null ? user : new LinkedHashMap<>(defaults);

        reasons.clear();
        // A missing or empty reasons section is replaced wholesale by the bundled one, not merged
        // per id.
        Map<String, Object> section = asMap(get(options, "reasons"));
        if (section.isEmpty()) {
            section = asMap(get(defaults, "reasons"));
        }
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            Map<String, Object> node = asMap(entry.getValue());
            if (node.isEmpty()) {
                continue;
            }
            String id = entry.getKey();
            // Ids are lowercased, so keys differing only in case collapse and the last one wins. A
            // missing reason text falls back to name, and a missing name falls back to the id.
            PunishReason reason = new PunishReason(
                    id.toLowerCase(Locale.ROOT),
                    text(node, "name", id),
                    PunishReason.Type.parse(text(node, "type", "BAN")),
                    text(node, "durations", ""),
                    text(node, "reason", text(node, "name", id)),
                    text(node, "icon", "PAPER"));
            if (reason.hasInvalidDurations()) {
                logger.warning(reasonsFile.getName() + Lang.t(": il motivo '", ": the reason '")
                        + id + Lang.t("' ha durate non valide: uso 7d, 30d, perm finche' non le correggi.",
                        "' has invalid durations: using 7d, 30d, perm until you fix them."));
            }
            reasons.put(reason.getId(), reason);
        }

        if (historyFile.isFile()) {
            Map<String, Object> loaded = read(historyFile, DataFiles.Kind.HISTORY);
            // Only a failed read makes history read-only. A missing file starts empty and
            // writable, and the flag lasts until the next load().
            historyReadOnly = loaded == null;
            history = loaded != null ? loaded : new LinkedHashMap<>();
        } else {
            historyReadOnly = false;
            history = new LinkedHashMap<>();
        }
    }

    /** Legge + migra; mette da parte il file se e' rotto
     *  e ritorna null (il chiamante decide come ripartire senza perderlo). */
    private Map<String, Object> read(File file, DataFiles.Kind kind) {
        try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = yaml().load(r);
            if (loaded instanceof Map<?, ?> map) {
                DataFiles.upgrade(kind, map);
            }
            // An empty document loads as null and becomes an empty map, not a broken file.
            return loaded != null ? asMap(loaded) : new LinkedHashMap<>();
        } catch (Exception e) {
            // Copia del file rotto + avviso netto in console.
            File backup = new File(file.getParentFile(), file.getName() + ".broken-"
                    + System.currentTimeMillis());
            try {
                // A failed copy is ignored: the errors are still logged and null is still
                // returned.
                Files.copy(file.toPath(), backup.toPath());
            } catch (IOException ignored) {
            }
            logger.severe(Lang.t("Non riesco a leggere ", "Cannot read ") + file.getName()
                    + ": " + e.getMessage());
            logger.severe(Lang.t("Il file NON verra' riscritto finche' non lo correggi (copia: ",
                    "The file will NOT be rewritten until you fix it (copy: ") + backup.getName() + ").");
            return null;
        }
    }

    /** Salva punishment-history.yml. Non sovrascrive un file che non siamo
     *  riusciti a leggere (avvisa in console). */
    private void saveHistory() {
        if (historyReadOnly) {
            logger.warning(historyFile.getName() + Lang.t(" non salvato: al caricamento era rotto (vedi sopra).",
                    " not saved: it was broken when loaded (see above)."));
            return;
        }
        // Rewrites the whole file from the in-memory tree.
        try (Writer w = Files.newBufferedWriter(historyFile.toPath(), StandardCharsets.UTF_8)) {
            yaml().dump(history, w);
        } catch (IOException e) {
            logger.warning(Lang.t("Non riesco a salvare ", "Cannot save ") + historyFile.getName()
                    + ": " + e.getMessage());
        }
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        // Width 4096 stops long values from being folded onto several lines.
        dump.setWidth(4096);
        // Built fresh per call. SafeConstructor limits loaded objects to plain YAML types (maps,
        // lists, scalars).
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    // ── motivi ──────────────────────────────────────────────────────────────

    public Collection<PunishReason> reasons() {
        // A live view. load() clears and refills the same map, so holders see reloaded reasons.
        return Collections.unmodifiableCollection(reasons.values());
    }

    public PunishReason reason(String id) {
        return PunishReason.find(reasons, id);
    }

    // ── messaggi / config ──────────────────────────────────────────────────

    public String message(String key) {
        // The key is split on '.', so a dotted key walks nested maps. Missing in both sources
        // gives "".
        Object value = get(options, "messages." + key);
        if (value == null) {
            value = get(defaults, "messages." + key);
        }
        return value == null ? "" : String.valueOf(value);
    }

    public boolean isPublicBroadcast() {
        return bool("public-broadcast");
    }

    /** external-commands.enabled in punishments.yml (o nei default). */
    public boolean isExternalCommands() {
        return bool("external-commands.enabled");
    }

    /** Template del comando esterno: punishments.yml, poi
     *  default bundled. Stringa vuota se la sezione manca. */
    public String externalCommand(String key) {
        Object value = get(options, "external-commands." + key);
        if (value == null) {
            value = get(defaults, "external-commands." + key);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** Lettura booleana tollerante (YAML "true" o stringa "true"). */
    private boolean bool(String path) {
        Object value = get(options, path);
        if (value == null) {
            value = get(defaults, path);
        }
        // true, "TRUE" and "True" all count. A missing value becomes "null" and reads false.
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /** Rende la schermata di ban: message + "||" + appeal-message con
     *  placeholder %reason% %duration% %expires% %staff%; "|" diventa a capo. */
    public String banScreen(String reason, String duration, long expiresAt, String staff) {
        // Line breaks are applied after substitution, so a "|" inside reason or staff also becomes
        // a newline. "||" before the appeal leaves one blank line.
        String text = message("ban-screen")
                .replace("%reason%", reason)
                .replace("%duration%", duration)
                .replace("%expires%", expiresAt > 0 ? Durations.date(expiresAt) : Lang.t("mai", "never"))
                .replace("%staff%", staff);
        String appeal = message("appeal");
        if (!appeal.isBlank()) {
            text = text + "||" + appeal;
        }
        return text.replace("|", "\n");
    }

    // ── cronologia ─────────────────────────────────────────────────────────

    /** Chiave cronologia di un player: l'UUID se online (o gia' noto per quel
     *  nome), altrimenti una chiave-nome che verra' "adottata" quando entra. */
    public String key(String name, UUID online) {
        if (online != null) {
            // remember() may skip tracking, but _names is still set here in memory; it reaches
            // disk with the next save.
            remember(name, online);
            set(history, "_names." + nameKey(name), online.toString());
            return online.toString();
        }
        Object known = get(history, "_names." + nameKey(name));
        // Lookup only: an unknown offline name gets "name-<key>" and nothing is created.
        return known != null ? String.valueOf(known) : "name-" + nameKey(name);
    }

    /** UUID memorizzato per un nome (null se mai visto online o non valido). */
    public java.util.UUID knownUuid(String name) {
        Object known = get(history, "_names." + nameKey(name));
        if (known == null) return null;
        try {
            // The stored value may be any text, so a non-UUID yields null.
            return java.util.UUID.fromString(String.valueOf(known));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Memorizza il nome→UUID di un player online (_names) se c'e' gia' uno
     * storico. Le voci salvate sotto "name-<nome>" (chiave creata mentre era
     * offline) vengono spostate sotto il suo UUID. Salva appena cambia.
     */
    public void remember(String name, UUID uuid) {
        String nameKey = nameKey(name);
        String value = uuid.toString();
        Object old = get(history, "_names." + nameKey);
        // Already mapped to this UUID: no change and no save.
        if (value.equals(old)) {
            return;
        }
        // Se non c'è storico vero (né sotto UUID né sotto chiave-nome) e il
        // nome non era noto, non si traccia nulla.
        boolean hasOwn = get(history, "players." + value) != null;
        boolean hasOrphan = get(history, "players.name-" + nameKey) != null;
        // A first-seen name with no history leaves the tree and the file untouched.
        if (old == null && !hasOwn && !hasOrphan) {
            return;
        }
        set(history, "_names." + nameKey, value);
        List<Object> pending = asList(get(history, "players.name-" + nameKey + ".entries"));
        if (!pending.isEmpty()) {
            // Orphan entries go after the UUID's own entries, so the list is not re-sorted by
            // time.
            List<Object> merged = new ArrayList<>(
                    asList(get(history, "players." + value + ".entries")));
            merged.addAll(pending);
            set(history, "players." + value + ".entries", merged);
            // asMap hands back the live players map here, so the removal reaches the history tree.
            asMap(history.get("players")).remove("name-" + nameKey);
        }
        // NON creare una entry players.<uuid> vuota: solo se c'era storico.
        if (hasOwn || hasOrphan) {
            set(history, "players." + value + ".name", name);
        }
        // Saves whenever _names changed, even when no entries moved.
        saveHistory();
    }

    public List<Entry> history(String key) {
        List<Entry> out = new ArrayList<>();
        for (Object raw : asList(get(history, "players." + key + ".entries"))) {
            Map<String, Object> map = asMap(raw);
            Object when = map.get("when");
            // Missing fields become the text "null", and a non-numeric when becomes 0.
            out.add(new Entry(
                    when instanceof Number n ? n.longValue() : 0L,
                    String.valueOf(map.get("staff")),
                    String.valueOf(map.get("type")),
                    String.valueOf(map.get("duration")),
                    String.valueOf(map.get("reasonId")),
                    String.valueOf(map.get("reason")),
                    Boolean.TRUE.equals(map.get("revoked"))));
        }
        return out;
    }

    /** Quante volte e' stato punito col motivo {@code reasonId} (revocate
     *  escluse). Questo conteggio alimenta la graduazione delle durate. */
    public int countFor(String key, String reasonId) {
        int count = 0;
        for (Entry entry : history(key)) {
            // Reason ids match ignoring case. Revoked entries no longer count toward repeat
            // offences.
            if (!entry.revoked() && reasonId.equalsIgnoreCase(entry.reasonId())) {
                count++;
            }
        }
        return count;
    }

    /** Prossima durata per quel motivo, in base alla recidiva. */
    public long nextDuration(String key, PunishReason reason) {
        // Counted before the new punishment is recorded, so a first offence passes 0.
        return reason.durationFor(countFor(key, reason.getId()));
    }

    // ── registrazione ──────────────────────────────────────────────────────

    public void record(String key, String name, String staff, String type,
                       String duration, String reasonId, String reason) {
        List<Object> entries = new ArrayList<>(
                asList(get(history, "players." + key + ".entries")));
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("when", System.currentTimeMillis());
        entry.put("staff", staff);
        entry.put("type", type);
        entry.put("duration", duration);
        // A null reason id is stored as "custom", which no configured reason id will match unless
        // one is named so.
        entry.put("reasonId", reasonId == null ? "custom" : reasonId);
        entry.put("reason", reason);
        entries.add(entry);
        set(history, "players." + key + ".name", name);
        set(history, "players." + key + ".entries", entries);
        saveHistory();
        // The log line is written even when saveHistory() refused a read-only file.
        appendLog(LocalDateTime.now().format(STAMP) + " | " + name + " | " + type
                + " " + duration + " | " + reason + " | staff=" + staff);
    }

    /**
     * Marca l'ultimo BAN non revocato come revocato: non pesa piu' per la
     * recidiva.
     */
    public void revokeLastBan(String key) {
        String listPath = "players." + key + ".entries";
        List<Object> entries = new ArrayList<>(asList(get(history, listPath)));
        // Scans newest first and revokes only one ban. With no open BAN nothing is saved.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map<String, Object> map = asMap(entries.get(i));
            if ("BAN".equals(String.valueOf(map.get("type")))
                    && !Boolean.TRUE.equals(map.get("revoked"))) {
                // The entry is replaced by an updated copy rather than edited in place.
                Map<String, Object> updated = new LinkedHashMap<>(map);
                updated.put("revoked", true);
                entries.set(i, updated);
                set(history, listPath, entries);
                saveHistory();
                return;
            }
        }
    }

    private void appendLog(String line) {
        try {
            // CREATE plus APPEND creates the file on first use and never truncates it. Failures
            // are only warned.
            Files.writeString(logFile.toPath(), line + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warning(Lang.t("Non riesco a scrivere punishments.log: ", "Cannot write punishments.log: ")
                    + e.getMessage());
        }
    }

    // ── utilita' interne ───────────────────────────────────────────────────

    /** Il punto separa i percorsi: nei nomi i "." diventano "_". */
    static String nameKey(String name) {
        // "Ab.Cd" becomes "ab_cd", so names differing only in case or '.' versus '_' share one
        // key.
        return name.toLowerCase(Locale.ROOT).replace('.', '_');
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> root, String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            // Any non-map along the path ends the walk with null.
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void set(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            // A non-map value in the middle of the path is overwritten by a new empty map.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    private static Map<String, Object> asMap(Object o) {
        if (o instanceof Map<?, ?>) {
            // The copy is returned only when some key is not a String; writes to it do not reach
            // the original.
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                out.put(String.valueOf(e.getKey()), e.getValue());
            }
            // Se le chiavi sono gia' Stringa si restituisce la mappa stessa
            // (cast diretto), cosi' le modifiche restano nell'originale.
            return ((Map<?, ?>) o).keySet().stream()
                    .allMatch(k -> k instanceof String) ? (Map<String, Object>) o : out;
        }
        // A non-map gives a fresh empty map, so writes to it are lost.
        return new LinkedHashMap<>();
    }

    private static List<Object> asList(Object o) {
        // Always a copy: callers must set() the list back for changes to stick.
        return o instanceof List<?> ? new ArrayList<>((List<?>) o) : new ArrayList<>();
    }

    private static String text(Map<String, Object> map, String key, String fallback) {
        Object value = map.get(key);
        return value == null ? fallback : String.valueOf(value);
    }
}
