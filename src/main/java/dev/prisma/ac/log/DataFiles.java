package dev.prisma.ac.log;

import dev.prisma.ac.gui.Lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** The names of the data files (and of a few other files), and the old to new renaming. */
public final class DataFiles {

    /** The data files whose name or keys are migrated, with their old name if they had one. */
    public enum Kind {
        /** The punishment reasons (messages, external commands included). */
        REASONS(PUNISHMENTS, "punizioni.yml"),
        /** The punishment history. */
        HISTORY(PUNISHMENT_HISTORY, "storico.yml"),
        /** The players under observation. */
        WATCHED(WATCHLIST, "sorvegliati.yml"),
        /** The banwave queue. */
        WAVE(BANWAVE, null),
        /** The accounts seen per fingerprint. */
        ALT_ACCOUNTS(ALTS, null);

        private final String fileName;
        /**
         * This is null for WAVE and ALT_ACCOUNTS. Only REASONS, HISTORY and WATCHED reach the code
         * that builds a File from it.
         */
        private final String oldName;

        Kind(String fileName, String oldName) {
            this.fileName = fileName;
            this.oldName = oldName;
        }

        public String fileName() {
            return fileName;
        }

        public String oldName() {
            return oldName;
        }
    }

    /** The data files of today. */
    public static final String PUNISHMENTS = "punishments.yml";
    public static final String PUNISHMENT_HISTORY = "punishment-history.yml";
    public static final String WATCHLIST = "watchlist.yml";
    public static final String BANWAVE = "banwave.yml";
    public static final String ALTS = "account-ip.yml";

    /** The other files of the plugin, moved from their old names the same way. */
    public static final String CHANNELS_LOG = "channels.log";
    public static final String CHANNEL_STATS = "channel-stats.txt";
    public static final String FLAGS = "flags";
    public static final String FLAG_NAMES = "names.txt";
    public static final String VERDICTS = "verdicts.log";
    public static final String FALSE_POSITIVES = "false-positives.log";
    public static final String REPORTS = "reports.log";
    public static final String CONFIG_CHANGES = "config-changes.log";
    public static final String STAFF_ACTIONS = "staff-actions.log";

    /** The label of a watched player, and its old Italian form. */
    public static final String WATCHED_LABEL = "watched";
    public static final String OLD_WATCHED_LABEL = "sorvegliato";

    /** Marker in the name of a broken file set aside. */
    public static final String BROKEN = ".broken-";

    /** The reason id of a punishment without a registered reason. */
    public static final String CUSTOM_REASON = "custom";
    /** The old id of {@link #CUSTOM_REASON}, translated in old histories. */
    public static final String OLD_CUSTOM_REASON = "personalizzato";

    private static final Map<String, String> OLD_NAMES = new LinkedHashMap<>();

    static {
        // Old names to fall back on while a file has not been migrated yet.
        for (Kind kind : Kind.values()) {
            // Only kinds with an old name are added; WAVE and ALT_ACCOUNTS kept their name.
            if (kind.oldName != null) {
                OLD_NAMES.put(kind.fileName, kind.oldName);
            }
        }
    }

    /** Other files moved from their old path to the new one: the old name is read until the move. */
    private static final String[][] MOVES = {
            {"canali.log", CHANNELS_LOG},
            {"canali.log.1", CHANNELS_LOG + ".1"},
            {"canali-statistiche.txt", CHANNEL_STATS},
            {"flags/nomi.txt", "flags/" + FLAG_NAMES},
            {"flags/verdetti.log", "flags/" + VERDICTS},
            {"flags/falsi-positivi.log", "flags/" + FALSE_POSITIVES},
            {"flags/segnalazioni.log", "flags/" + REPORTS},
            {"modifiche-config.log", CONFIG_CHANGES},
            {"staff-azioni.log", STAFF_ACTIONS},
    };
    static {
        for (String[] move : MOVES) {
            // The key is the bare file name, since pick() is given a folder and a name. For
            // example, "flags/verdetti.log" gives "verdicts.log" -> "verdetti.log", and
            // "canali.log.1" gives "channels.log.1" -> "canali.log.1".
            OLD_NAMES.put(move[1].substring(move[1].lastIndexOf('/') + 1), move[0].substring(move[0].lastIndexOf('/') + 1));
        }
    }

    /** The keys that change name, per place in the file: pairs of old name and new name. */
    private static final String[] REASONS_TOP = {"motivi", "reasons", "messaggi", "messages",
            "annuncio-pubblico", "public-broadcast", "comandi-esterni", "external-commands"};
    /**
     * "durate" and "durata" both become "durations"; rename() decides which one wins when both are
     * present.
     */
    private static final String[] REASON_FIELDS = {"nome", "name", "tipo", "type",
            "durate", "durations", "durata", "durations", "motivo", "reason", "icona", "icon"};
    private static final String[] MESSAGES = {"schermata-ban", "ban-screen", "schermata-kick", "kick-screen",
            "avviso", "warning", "ricorso", "appeal", "pubblico", "public"};
    private static final String[] EXTERNAL_COMMANDS = {"attivi", "enabled"};
    private static final String[] HISTORY_TOP = {"_nomi", "_names", "giocatori", "players"};
    private static final String[] HISTORY_PLAYER = {"nome", "name", "voci", "entries"};
    private static final String[] HISTORY_ENTRY = {"quando", "when", "tipo", "type", "durata", "duration",
            "motivoId", "reasonId", "motivo", "reason", "annullato", "revoked"};
    // Prefix of history player keys that are a name instead of an id, old and new.
    private static final String OLD_ORPHAN = "nome-";
    public static final String ORPHAN = "name-";
    private static final String[] WAVE_TOP = {"prossima", "next", "ogni", "everyMinutes",
            "accesa", "enabled", "coda", "queue"};
    private static final String[] WAVE_ENTRY = {"nome", "name", "tipo", "kind", "motivo", "reasonId",
            "testo", "text", "durata", "duration", "comando", "command", "da", "by", "quando", "when"};
    private static final String[] WATCHED_TOP = {"sorvegliati", "watched", "esclusi", "dismissed"};
    private static final String[] WATCHED_ENTRY = {"nome", "name", "da", "by", "motivo", "reason", "dal", "since"};
    private static final String[] ALTS_TOP = {"sale", "salt", "impronte", "fingerprints"};
    private static final String[] ALTS_ACCOUNT = {"nome", "name", "visto", "seen"};

    /** Signs of an old header, a key line, and the old warning type value. */
    private static final Pattern OLD_HEADER = Pattern.compile("\\b(motivi|durate|icona|storico\\.yml)\\b");
    private static final Pattern KEY_LINE = Pattern.compile("^(\\s*)([A-Za-z0-9_][A-Za-z0-9_.-]*):((?:\\s.*)?)$");
    /**
     * This matches an optional quote, "avviso" in any case, an optional quote and a trailing
     * comment. For example, '  "Avviso" # x' becomes '  "WARNING" # x'.
     */
    private static final Pattern WARNING_VALUE = Pattern.compile("^(\\s*[\"']?)(?i:avviso)([\"']?\\s*(?:#.*)?)$");

    private DataFiles() {
    }

    /**
     * The file to use: today's name, or the old name while only the old file exists.
     */
    public static File pick(File folder, String name) {
        File file = new File(folder, name);
        String oldName = OLD_NAMES.get(name);
        // The old name is used only while the new file is absent. When both exist, the new one
        // wins, as in leave().
        if (oldName != null && !file.exists()) {
            File old = new File(folder, oldName);
            if (old.exists()) {
                return old;
            }
        }
        return file;
    }

    /**
     * Moves the data files to their new names and translates the old Italian keys and values.
     * Returns what changed, for the log (empty when there is nothing to migrate).
     */
    public static List<String> migrate(File folder, Logger logger) {
        List<String> done = new ArrayList<>();
        // A null or missing folder gives an empty list, and nothing is logged.
        if (folder == null || !folder.isDirectory()) {
            return done;
        }
        // The reasons try to keep their comments.
        reasons(folder, logger, done);
        renamed(folder, Kind.HISTORY, logger, done);
        renamed(folder, Kind.WATCHED, logger, done);
        // The files keeping their name: only the old keys and values are translated.
        inPlace(folder, Kind.WAVE, logger, done);
        inPlace(folder, Kind.ALT_ACCOUNTS, logger, done);
        for (String[] move : MOVES) {
            move(folder, move[0], move[1], logger, done);
        }
        if (!done.isEmpty()) {
            logger.info(Lang.t("File dei dati con i nomi nuovi (inglesi): ", "Data files under their new (English) names: ")
                    + String.join(", ", done));
        }
        return done;
    }

    /**
     * Migrates the punishments file: the keys are renamed line by line so the comments stay; when that
     * cannot be trusted the file is rewritten from the loaded tree, without comments. The old file is kept as a copy.
     */
    private static void reasons(File folder, Logger logger, List<String> done) {
        File old = new File(folder, Kind.REASONS.oldName);
        File target = new File(folder, Kind.REASONS.fileName);
        if (!old.isFile() || leave(old, target, logger)) {
            return;
        }
        String text;
        Object root;
        try {
            text = Files.readString(old.toPath(), StandardCharsets.UTF_8);
            root = yaml().load(text);
        } catch (IOException | RuntimeException unreadable) {
            unreadable(old, unreadable, logger);
            return;
        }
        // The header of the bundled punishments file replaces an old one. It is null when the
        // resource is missing, and then the old header is kept.
        String upgraded = upgradeReasonsText(text, jarHeader(PUNISHMENTS));
        boolean comments = upgraded != null;
        if (upgraded == null) {
            // Reached only when the line-by-line text failed its check. A root that is not a map
            // is migrated as an empty map.
            Map<Object, Object> map = root instanceof Map ? cast(root) : new LinkedHashMap<>();
            upgrade(Kind.REASONS, map);
            upgraded = yaml().dump(map);
        }
        // The new file is written before the old one is moved aside. If writing fails, the old
        // file stays and pick() keeps reading it.
        String backup = write(target, upgraded, old, logger);
        if (backup == null) {
            return;
        }
        done.add(old.getName() + " -> " + target.getName() + " (" + Lang.t("copia: ", "copy: ") + backup + ")");
        if (!comments) {
            logger.warning(target.getName() + Lang.t(": riscritto senza i commenti di ", ": written without the comments of ")
                    + old.getName() + Lang.t(" (sono in ", " (they are in ") + backup + ").");
        }
    }

    /** Moves a file to its new name, translating its keys if needed. */
    private static void renamed(File folder, Kind kind, Logger logger, List<String> done) {
        File old = new File(folder, kind.oldName);
        File target = new File(folder, kind.fileName);
        if (!old.isFile() || leave(old, target, logger)) {
            return;
        }
        String text;
        Object root;
        try {
            text = Files.readString(old.toPath(), StandardCharsets.UTF_8);
            root = yaml().load(text);
        } catch (IOException | RuntimeException unreadable) {
            unreadable(old, unreadable, logger);
            return;
        }
        // The text is kept as it is unless keys had to be translated.
        if (root instanceof Map) {
            Map<Object, Object> map = cast(root);
            if (upgrade(kind, map)) {
                text = yaml().dump(map);
            }
        }
        String backup = write(target, text, old, logger);
        if (backup != null) {
            done.add(old.getName() + " -> " + target.getName() + " (" + Lang.t("copia: ", "copy: ") + backup + ")");
        }
    }

    /** Translates the keys and values of a file that keeps its name, after copying it aside. */
    private static void inPlace(File folder, Kind kind, Logger logger, List<String> done) {
        File file = new File(folder, kind.fileName);
        if (!file.isFile()) {
            return;
        }
        Map<Object, Object> map;
        try {
            // An unreadable file, or one whose root is not a map, is left as it is without a
            // warning.
            Object root = yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (!(root instanceof Map)) {
                return;
            }
            map = cast(root);
        } catch (IOException | RuntimeException unreadable) {
            return; // left as it is
        }
        if (!upgrade(kind, map)) {
            return;
        }
        // The original is copied, not moved, since the file keeps its name. Without the copy, the
        // file is not overwritten.
        File copy = backupFile(file);
        try {
            Files.copy(file.toPath(), copy.toPath());
        } catch (IOException failed) {
            logger.warning(Lang.t("Non riesco a copiare ", "Cannot copy ") + file.getName()
                    + Lang.t(" prima di aggiornarlo: resta com'e' (", " before updating it: it stays as it is (")
                    + failed.getMessage() + ").");
            return;
        }
        if (replace(file, yaml().dump(map), logger)) {
            done.add(file.getName() + " (" + Lang.t("chiavi nuove, copia: ", "new keys, copy: ") + copy.getName() + ")");
        }
    }

    private static void move(File folder, String oldPath, String newPath, Logger logger, List<String> done) {
        File old = new File(folder, oldPath);
        File target = new File(folder, newPath);
        if (!old.exists() || leave(old, target, logger)) {
            return;
        }
        try {
            // There is no REPLACE_EXISTING here: leave() has checked that the target is absent. If
            // the target appears meanwhile, the move fails and the old file stays in use.
            Files.move(old.toPath(), target.toPath());
            done.add(oldPath + " -> " + newPath);
        } catch (IOException failed) {
            logger.warning(Lang.t("Non riesco a rinominare ", "Cannot rename ") + oldPath + " -> " + newPath
                    + ": " + failed.getMessage() + Lang.t(" (si continua a usare il vecchio)", " (the old one stays in use)"));
        }
    }

    private static boolean leave(File old, File target, Logger logger) {
        // The file already under the new name wins; the old one is neither read nor changed.
        if (!target.exists()) {
            return false;
        }
        logger.warning(Lang.t("Ci sono sia ", "Both ") + old.getName() + Lang.t(" che ", " and ")
                + target.getName() + Lang.t(": uso ", " exist: using ") + target.getName()
                + Lang.t(", l'altro resta com'e'.", ", the other one stays as it is."));
        return true;
    }

    private static void unreadable(File old, Exception error, Logger logger) {
        logger.warning(old.getName() + Lang.t(" illeggibile, resta com'e' e si legge col suo nome: ",
                " unreadable: it stays as it is and is read under its name: ") + error.getMessage());
    }

    /** Writes the new file and moves the old one aside; returns the name of the copy, or {@code null} if writing failed. */
    private static String write(File target, String text, File old, Logger logger) {
        if (!replace(target, text, logger)) {
            return null;
        }
        File copy = backupFile(old);
        try {
            Files.move(old.toPath(), copy.toPath());
            return copy.getName();
        } catch (IOException failed) {
            logger.warning(Lang.t("Non riesco a rinominare ", "Cannot rename ") + old.getName()
                    + " -> " + copy.getName() + ": " + failed.getMessage());
            // The old file could not be moved, so it is reported as the copy still holding the old
            // content. On the next start, leave() keeps the new file and leaves this one alone.
            return old.getName();
        }
    }

    /** Replaces the file's content with a temporary file plus a move: a read is either the old or the new one. */
    private static boolean replace(File file, String text, Logger logger) {
        // The temporary file is in the same folder, so the move is a rename within one file
        // system. When an atomic move is refused, it falls back to a plain replace.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException noAtomic) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException failed) {
            logger.warning(Lang.t("Non riesco a scrivere ", "Cannot write ") + file.getName() + ": " + failed.getMessage());
            // A temporary file left by a failed write or move is removed.
            tmp.delete();
            return false;
        }
    }

    private static File backupFile(File file) {
        File copy = new File(file.getParentFile(), file.getName() + ".old");
        // An existing ".old" is never overwritten. A second copy gets ".old-" followed by the
        // current time in milliseconds.
        return copy.exists() ? new File(file.getParentFile(), file.getName() + ".old-" + System.currentTimeMillis()) : copy;
    }

    /**
     * The leading comment block of a resource in the jar, or {@code null} if it is missing or unreadable.
     */
    private static String jarHeader(String resource) {
        try (java.io.InputStream in = DataFiles.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            // The -1 keeps trailing empty strings. The header ends at the first line that is
            // neither blank nor a comment.
            String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n", -1);
            int end = 0;
            while (end < lines.length && (lines[end].isBlank() || lines[end].trim().startsWith("#"))) {
                end++;
            }
            // Joined with "\n", the separator upgradeReasonsText() splits it on.
            return String.join("\n", java.util.Arrays.asList(lines).subList(0, end));
        } catch (IOException | RuntimeException broken) {
            return null;
        }
    }

    // ----- In memory -----

    /** @return the upgraded content, or {@code null} if there was nothing to change (or the content is not a readable YAML map) */
    public static String upgradeText(Kind kind, String text) {
        Object root;
        try {
            // A changed text is a fresh dump, so its comments are lost. Null covers unreadable,
            // non-map and unchanged content alike.
            root = yaml().load(text);
        } catch (RuntimeException unreadable) {
            return null;
        }
        if (!(root instanceof Map)) {
            return null;
        }
        Map<Object, Object> map = cast(root);
        return upgrade(kind, map) ? yaml().dump(map) : null;
    }

    /** Translates the old Italian keys and values of a loaded tree. @return {@code true} if it changed */
    public static boolean upgrade(Kind kind, Map<?, ?> rawRoot) {
        Map<Object, Object> root = cast(rawRoot);
        boolean changed = false;
        switch (kind) {
            case REASONS -> {
                // The top keys are renamed first so the lookups below use the new names.
                changed |= rename(root, REASONS_TOP);
                for (Map<Object, Object> reason : maps(root.get("reasons"))) {
                    changed |= rename(reason, REASON_FIELDS);
                    changed |= value(reason, "type", "AVVISO", "WARNING");
                }
                Object messages = root.get("messages");
                if (messages instanceof Map) {
                    changed |= rename(cast(messages), MESSAGES);
                }
                Object external = root.get("external-commands");
                if (external instanceof Map) {
                    changed |= rename(cast(external), EXTERNAL_COMMANDS);
                }
            }
            case HISTORY -> {
                changed |= rename(root, HISTORY_TOP);
                Object players = root.get("players");
                if (players instanceof Map) {
                    Map<Object, Object> byKey = cast(players);
                    changed |= orphans(byKey);
                    // Only the values are visited. The player keys stay as they are, apart from
                    // the old prefix handled just above.
                    for (Map<Object, Object> player : maps(byKey)) {
                        changed |= rename(player, HISTORY_PLAYER);
                        Object entries = player.get("entries");
                        if (entries instanceof List) {
                            for (Object item : (List<?>) entries) {
                                if (item instanceof Map) {
                                    Map<Object, Object> entry = cast(item);
                                    changed |= rename(entry, HISTORY_ENTRY);
                                    changed |= value(entry, "type", "AVVISO", "WARNING");
                                    changed |= value(entry, "reasonId", "personalizzato", "custom");
                                }
                            }
                        }
                    }
                }
            }
            case WATCHED -> {
                changed |= rename(root, WATCHED_TOP);
                for (Map<Object, Object> entry : maps(root.get("watched"))) {
                    changed |= rename(entry, WATCHED_ENTRY);
                    changed |= value(entry, "by", "segnalazioni", "reports");
                }
            }
            case WAVE -> {
                changed |= rename(root, WAVE_TOP);
                for (Map<Object, Object> entry : maps(root.get("queue"))) {
                    changed |= rename(entry, WAVE_ENTRY);
                    // At most one of the two can match, since the first one has already replaced
                    // the value.
                    changed |= value(entry, "kind", "MOTIVO", "REASON");
                    changed |= value(entry, "kind", "COMANDO", "COMMAND");
                }
            }
            case ALT_ACCOUNTS -> {
                changed |= rename(root, ALTS_TOP);
                // Each fingerprint holds a map of accounts, and each account is a map of its own
                // fields.
                for (Map<Object, Object> accounts : maps(root.get("fingerprints"))) {
                    for (Map<Object, Object> account : maps(accounts)) {
                        changed |= rename(account, ALTS_ACCOUNT);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Renames the player keys with the old prefix to the new prefix.
     */
    private static boolean orphans(Map<Object, Object> players) {
        List<String> pairs = new ArrayList<>();
        for (Object key : players.keySet()) {
            // For example, "nome-abc" becomes "name-abc". Keys that are not Strings are skipped.
            if (key instanceof String s && s.startsWith(OLD_ORPHAN)) {
                pairs.add(s);
                pairs.add(ORPHAN + s.substring(OLD_ORPHAN.length()));
            }
        }
        // rename() still refuses a new key that already exists, so this can return false even when
        // pairs were found.
        return !pairs.isEmpty() && rename(players, pairs.toArray(new String[0]));
    }

    private static boolean rename(Map<Object, Object> map, String... pairs) {
        boolean any = false;
        for (int i = 0; i < pairs.length; i += 2) {
            // This first pass only checks whether any pair applies. When none does, the map is
            // left untouched and false is returned. An old key whose new name already exists is
            // never renamed, so both stay.
            if (map.containsKey(pairs[i]) && !map.containsKey(pairs[i + 1])) {
                any = true;
                break;
            }
        }
        if (!any) {
            return false;
        }
        // The map is rebuilt in its original order, so a renamed key keeps its place instead of
        // moving to the end.
        Map<Object, Object> copy = new LinkedHashMap<>(map);
        map.clear();
        for (Map.Entry<Object, Object> e : copy.entrySet()) {
            Object key = e.getKey();
            for (int i = 0; i < pairs.length; i += 2) {
                // A key is renamed only if its new name is free both in the original and in what
                // has been rebuilt so far. "durate" and "durata" both map to "durations", so when
                // both are present only the first in file order is renamed and the other keeps its
                // old name.
                if (pairs[i].equals(key) && !copy.containsKey(pairs[i + 1]) && !map.containsKey(pairs[i + 1])) {
                    key = pairs[i + 1];
                    break;
                }
            }
            map.put(key, e.getValue());
        }
        return true;
    }

    private static boolean value(Map<Object, Object> map, String key, String oldValue, String newValue) {
        // Only a String value matches, after trimming and ignoring case. It is replaced by the new
        // value without its spacing.
        if (map.get(key) instanceof String s && s.trim().equalsIgnoreCase(oldValue)) {
            map.put(key, newValue);
            return true;
        }
        return false;
    }

    /** Direct value children that are maps. */
    private static List<Map<Object, Object>> maps(Object section) {
        List<Map<Object, Object>> out = new ArrayList<>();
        if (section instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                if (value instanceof Map) {
                    out.add(cast(value));
                }
            }
        }
        return out;
    }

    /**
     * Renames the keys of the reasons file line by line, so everything else the admin wrote stays as it is;
     * an old header is replaced by {@code newHeader}, and an old warning type value under a reason becomes WARNING.
     * The position of a key in the path decides its new name.
     *
     * @return the upgraded text, or {@code null} if the result does not load to the same tree as the translated original
     */
    static String upgradeReasonsText(String text, String newHeader) {
        // A single CRLF anywhere makes every line end in CRLF. The split with -1 keeps a trailing
        // empty element, so a final newline survives the join.
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = text.split("\r?\n", -1);
        List<String> out = new ArrayList<>();
        int body = 0;
        while (body < lines.length && (lines[body].isBlank() || lines[body].trim().startsWith("#"))) {
            body++;
        }
        String head = String.join("\n", java.util.Arrays.asList(lines).subList(0, body));
        // The header is swapped only when the file has a body after it and the header mentions an
        // old key or the old history name. A null header from the jar keeps the old one.
        if (newHeader != null && body < lines.length && OLD_HEADER.matcher(head).find()) {
            // An old header is replaced by the current one from the jar.
            out.addAll(java.util.Arrays.asList(newHeader.split("\n", -1)));
        } else {
            out.addAll(java.util.Arrays.asList(lines).subList(0, body));
        }
        List<Integer> indents = new ArrayList<>();
        List<String> path = new ArrayList<>();
        for (int n = body; n < lines.length; n++) {
            String line = lines[n];
            Matcher m = KEY_LINE.matcher(line);
            // Lines that are not a plain "key:" line (list items, quoted keys, continuations) are
            // copied as they are and leave the path unchanged. Anything they should have changed
            // shows up in the check below.
            if (line.isBlank() || line.trim().startsWith("#") || !m.matches()) {
                out.add(line);
                continue;
            }
            int indent = m.group(1).length();
            // Entries at the same or a deeper indent are closed. With "reasons:" at 0, "  spam:"
            // at 2 and "    tipo: AVVISO" at 4, the path for "tipo" is [reasons, spam], which is
            // depth 2.
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                path.remove(path.size() - 1);
            }
            // The path holds the translated names, so newKey() compares against new names such as
            // "messages".
            String key = newKey(path, m.group(2));
            String rest = m.group(3);
            // The old warning type value is translated only under reasons.<id>.
            if (key.equals("type") && path.size() == 2 && path.get(0).equals("reasons")) {
                Matcher v = WARNING_VALUE.matcher(rest);
                if (v.matches()) {
                    rest = v.group(1) + "WARNING" + v.group(2);
                }
            }
            indents.add(indent);
            path.add(key);
            // The rest of the line, values and inline comments included, is kept verbatim.
            out.add(m.group(1) + key + ":" + rest);
        }
        String result = String.join(eol, out);
        // The result must load to the same tree as the original with its keys translated.
        try {
            Object before = yaml().load(text);
            Object after = yaml().load(result);
            // A root that is not a map (an empty text loads as null) counts as an empty map on
            // both sides.
            Map<Object, Object> expected = before instanceof Map ? cast(before) : new LinkedHashMap<>();
            upgrade(Kind.REASONS, expected);
            Map<Object, Object> got = after instanceof Map ? cast(after) : new LinkedHashMap<>();
            return expected.equals(got) ? result : null;
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * The new name of a key of the reasons file, by where it sits:
     * 0 parents = top level, 1 = under messages or external-commands, 2 = property of a single reason.
     */
    private static String newKey(List<String> parents, String key) {
        String[] table = switch (parents.size()) {
            case 0 -> REASONS_TOP;
            case 1 -> parents.get(0).equals("messages") ? MESSAGES
                    : parents.get(0).equals("external-commands") ? EXTERNAL_COMMANDS : null;
            case 2 -> parents.get(0).equals("reasons") ? REASON_FIELDS : null;
            default -> null;
        };
        if (table != null) {
            for (int i = 0; i < table.length; i += 2) {
                if (table[i].equals(key)) {
                    return table[i + 1];
                }
            }
        }
        return key;
    }

    /** Unchecked cast of a loaded YAML map. */
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> cast(Object map) {
        return (Map<Object, Object>) map;
    }

    private static Yaml yaml() {
        // A new Yaml is made per call. Block style, indent 2 and width 4096 keep long values on
        // one line. SafeConstructor loads only standard YAML types.
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(d), d);
    }
}
