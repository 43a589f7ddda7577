/*
 * Holds pending punishments keyed by player UUID, in the order they were added, with at most one
 * entry per UUID and per case-insensitive name. Entries are built through the Entry factories,
 * passed to add, looked up or removed by UUID or name, and read back as a copied list through
 * snapshot. save writes every entry under queue.<uuid> in a YAML file and load rebuilds a queue
 * from that same layout, so the two must agree on keys. Static helpers classify console commands,
 * schedule the next wave and derive name-based UUIDs.
 */
package dev.prisma.ac.staff;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BanwaveQueue {

    public enum Kind {
        REASON, BAN, COMMAND;

        /**
         * Null, blank or unknown text falls back to BAN, so an entry saved without a kind loads as
         * a plain ban; for example "comando" becomes COMMAND and "tempban" becomes BAN.
         */
        static Kind parse(String raw) {
            String t = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
            // Spanish aliases
            if (t.equals("MOTIVO")) return REASON;
            if (t.equals("COMANDO")) return COMMAND;
            try { return Kind.valueOf(t); } catch (IllegalArgumentException e) { return BAN; }
        }
    }

    /** One queued punishment. Immutable. */
    public static final class Entry {
        private final UUID uuid;
        private final String name;
        private final Kind kind;
        private final String reasonId;   // REASON: id of the banwave reason
        private final String text;       // REASON/BAN: ban reason text
        private final long duration;     // REASON/BAN: ban duration, never negative
        private final String command;    // COMMAND: command to run
        private final String source;     // who queued it
        private final long added;        // when it was queued

        public Entry(UUID uuid, String name, Kind kind, String reasonId, String text, long duration,
                     String command, String source, long added) {
            // Null text fields become empty strings and a negative duration becomes 0, which lets
            // save test isEmpty and duration > 0 without null checks; uuid, name and kind are
            // stored as given and are checked only by add.
            this.uuid = uuid;
            this.name = name;
            this.kind = kind;
            this.reasonId = reasonId == null ? "" : reasonId;
            this.text = text == null ? "" : text;
            this.duration = Math.max(0L, duration);
            this.command = command == null ? "" : command;
            this.source = source == null ? "" : source;
            this.added = added;
        }

        /**
         * Each factory fills only the fields its kind uses and blanks the rest, so command entries
         * always carry duration 0.
         */
        public static Entry reason(UUID u, String name, String reasonId, String bannishReason,
                                   long duration, String source, long now) {
            return new Entry(u, name, Kind.REASON, reasonId, bannishReason, duration, "", source, now);
        }

        public static Entry ban(UUID u, String name, String reason, long duration,
                                String source, long now) {
            return new Entry(u, name, Kind.BAN, "", reason, duration, "", source, now);
        }

        public static Entry command(UUID u, String name, String command, String source, long now) {
            return new Entry(u, name, Kind.COMMAND, "", "", 0L, command, source, now);
        }

        public UUID uuid() { return uuid; }
        public String name() { return name; }
        public Kind kind() { return kind; }
        public String reasonId() { return reasonId; }
        public String text() { return text; }
        public long duration() { return duration; }
        public String command() { return command; }
        public String source() { return source; }
        public long added() { return added; }
    }

    /**
     * LinkedHashMap keeps insertion order, so snapshot and save list entries oldest first; each
     * key is the entry's own UUID.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();

    /** Adds an entry; rejects nulls, blank names and names/UUIDs already queued (names case-insensitive). */
    public boolean add(Entry entry) {
        if (entry == null || entry.uuid() == null || entry.name() == null || entry.name().isBlank()) {
            return false;
        }
        if (entries.containsKey(entry.uuid()) || findByName(entry.name()) != null) return false;
        entries.put(entry.uuid(), entry);
        return true;
    }

    public Entry get(UUID uuid) {
        return uuid == null ? null : entries.get(uuid);
    }

    /**
     * Linear search in queue order that returns the first case-insensitive match; add forbids
     * duplicate names, so there is at most one.
     */
    public Entry findByName(String name) {
        if (name == null) return null;
        for (Entry e : entries.values()) {
            if (e.name().equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    /**
     * True if either key matches, even when the UUID and the name belong to different entries.
     */
    public boolean contains(UUID uuid, String name) {
        return get(uuid) != null || findByName(name) != null;
    }

    /** Removes by UUID (preferred) or by name (fallback). Returns the entry or null. */
    public Entry remove(UUID uuid, String name) {
        // A null UUID or one not in the queue falls through to the name lookup, whose match is
        // then removed under its own stored UUID.
        Entry e = uuid == null ? null : entries.remove(uuid);
        if (e == null) {
            Entry byName = findByName(name);
            if (byName != null) e = entries.remove(byName.uuid());
        }
        return e;
    }

    public List<Entry> snapshot() {
        // Copies the values so callers can iterate while the queue changes, and wraps the copy so
        // it cannot be edited.
        return Collections.unmodifiableList(new ArrayList<>(entries.values()));
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    /** Persists the queue under the {@code queue:} section of the given YAML. */
    public void save(YamlConfiguration yml) {
        // Clearing the section first drops entries removed since the last save; otherwise their
        // old keys would stay in the file.
        yml.set("queue", null);
        for (Entry e : entries.values()) {
            String base = "queue." + e.uuid();
            yml.set(base + ".name", e.name());
            yml.set(base + ".kind", e.kind().name());
            // Empty strings and zero durations are not written; load reads the missing keys as
            // null or 0, which the Entry constructor turns back into the same values.
            if (!e.reasonId().isEmpty()) yml.set(base + ".reasonId", e.reasonId());
            if (!e.text().isEmpty()) yml.set(base + ".text", e.text());
            if (e.duration() > 0L) yml.set(base + ".duration", e.duration());
            if (!e.command().isEmpty()) yml.set(base + ".command", e.command());
            yml.set(base + ".by", e.source());
            yml.set(base + ".when", e.added());
        }
    }

    /** Rebuilds a queue from the {@code queue:} section; malformed entries are skipped. */
    public static BanwaveQueue load(ConfigurationSection root) {
        BanwaveQueue queue = new BanwaveQueue();
        ConfigurationSection section = root == null ? null : root.getConfigurationSection("queue");
        if (section == null) return queue;
        // Keys that are not sections or not valid UUIDs are skipped, and add drops entries with a
        // missing or blank name or a name already loaded.
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                continue;
            }
            queue.add(new Entry(
                    uuid,
                    s.getString("name"),
                    Kind.parse(s.getString("kind")),
                    s.getString("reasonId"),
                    s.getString("text"),
                    s.getLong("duration", 0L),
                    s.getString("command"),
                    s.getString("by"),
                    s.getLong("when", 0L)));
        }
        return queue;
    }

    /**
     * Best-effort guess of whether a console command most likely bans: its base label
     * (namespace stripped, lower-cased) contains "ban" but not "unban" and is not one of
     * the known pardon/heuristic false positives.
     */
    public static boolean looksLikeBan(String command) {
        // Example: "/essentials:TempBan Steve 7d" loses the slash, keeps the first word
        // lower-cased as "essentials:tempban", then drops the namespace to "tempban", which
        // contains "ban" and passes every exclusion, giving true; "/unban Steve" and "banlist"
        // give false.
        if (command == null || command.isBlank()) return false;
        String label = command.trim();
        if (label.startsWith("/")) label = label.substring(1);
        label = label.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Strip namespace (e.g. "essentials:ban" -> "ban").
        int colon = label.indexOf(':');
        if (colon >= 0) label = label.substring(colon + 1);
        return label.contains("ban")
                && !label.contains("unban")
                && !label.startsWith("pardon")
                && !label.startsWith("banwave")
                && !label.equals("banlist");
    }

    /** Computes the next automatic wave run timestamp from {@code now}. */
    public static long nextRun(long now, int everyMinutes) {
        // A non-positive interval disables scheduling and returns 0; otherwise the product is
        // computed as long, so now=1000 with 5 minutes gives 301000 without int overflow.
        return everyMinutes <= 0 ? 0L : now + everyMinutes * 60_000L;
    }

    /** Name-based UUID derived from the lower-cased player name. */
    public static UUID offlineKey(String name) {
        // Lower-casing makes "Steve" and "steve" map to the same UUID; name must not be null,
        // since toLowerCase is called on it directly.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8));
    }
}
