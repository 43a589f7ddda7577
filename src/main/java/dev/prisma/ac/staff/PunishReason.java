package dev.prisma.ac.staff;

import dev.prisma.ac.gui.Lang;
import dev.prisma.ac.util.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A punishment reason staffers can apply. The type says what to do; the durations are the
 * escalation ladder: the nth repeat offence takes the nth duration.
 */
public final class PunishReason {

    public enum Type {
        BAN("Ban", "Ban", "&c"),
        KICK("Espulsione", "Kick", "&6"),
        WARNING("Avviso", "Warning", "&e");

        public final String label;
        public final String labelEnglish;
        public final String color;

        Type(String label, String labelEnglish, String color) { this.label = label; this.labelEnglish = labelEnglish; this.color = color; }

        public String label() { return Lang.t(label, labelEnglish); }

        /**
         * Cycles in declaration order: BAN, KICK, WARNING, then back to BAN.
         */
        public Type next() { return values()[(ordinal() + 1) % values().length]; }

        /**
         * Null or unrecognised input falls back to BAN rather than failing.
         */
        public static Type parse(String raw) {
            if (raw == null) return BAN;
            String t = raw.trim().toUpperCase(Locale.ROOT);
            // Accept the short and Italian forms, not only the enum name.
            if (t.equals("WARN") || t.equals("AVVISO")) return WARNING;
            if (t.equals("ESPULSIONE")) return KICK;
            for (Type type : values()) if (type.name().equals(t)) return type;
            return BAN;
        }
    }

    /** Pairs of Italian and English ids that name the same reason. */
    private static final String[][] ID_ALIASES = {
            {"movimento", "movement"},
            {"abuso", "bug-abuse"},
            {"espulsione", "kick"},
            {"avviso", "warning"}
    };

    /** The other id this reason is known by, or null if there is none. */
    public static String aliasOf(String id) {
        if (id == null) return null;
        String k = id.toLowerCase(Locale.ROOT);
        // The match works in both directions, so either language's id gives the other one. Input
        // is lowercased, but the table entries are compared as written.
        for (String[] pair : ID_ALIASES) {
            if (pair[0].equals(k)) return pair[1];
            if (pair[1].equals(k)) return pair[0];
        }
        return null;
    }

    /** Resolve a reason by id, falling back to the other language's id for the same reason. */
    public static PunishReason find(Map<String, PunishReason> byId, String id) {
        if (id == null) return null;
        // Only lowercase map keys can match, because the id is lowercased before the lookup.
        PunishReason direct = byId.get(id.toLowerCase(Locale.ROOT));
        if (direct != null) return direct;
        String alias = aliasOf(id);
        return alias == null ? null : byId.get(alias);
    }

    private final String id;
    private String name;
    private Type type;
    private List<Long> durations = new ArrayList<>();
    private String durationsText = "";
    private String reason;
    private String icon;
    /** Set when the config's durations could not be read and the defaults were used in their place. */
    private boolean invalidDurations;

    public PunishReason(String id, String name, Type type, String durations, String reason, String icon) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.reason = reason;
        this.icon = icon;
        // Unreadable durations, or a ban without any, fall back to the defaults and are flagged.
        boolean ok = setDurations(durations);
        // KICK and WARNING may have an empty list. A BAN always ends up with at least one
        // duration.
        if (!ok || (type == Type.BAN && this.durations.isEmpty())) {
            invalidDurations = true;
            setDurations("7d, 30d, perm");
        }
    }

    /** Parses a comma or semicolon separated list of durations; returns false and keeps the old list on bad input. */
    public boolean setDurations(String raw) {
        List<Long> parsed = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split("[,;]")) {
                if (part.isBlank()) continue;
                long ms = Durations.parse(part);
                // Negative means unparseable; positive durations must be at least one minute.
                if (ms < 0 || (ms > 0 && ms < 60_000)) return false;
                parsed.add(ms);
            }
        }
        // The list and its display text are replaced only after every part has parsed.
        this.durations = parsed;
        List<String> shown = new ArrayList<>();
        for (long ms : parsed) shown.add(Durations.shortForm(ms));
        this.durationsText = String.join(", ", shown);
        return true;
    }

    /** True when the config's durations were broken and the defaults were substituted. */
    public boolean hasInvalidDurations() { return invalidDurations; }

    /** nth repeat offence -> that duration; past the end of the list the last one repeats. */
    public long durationFor(int nthRepeat) {
        // For example, with durations 7d, 30d and perm, repeat 0 gives 7d, repeat 1 gives 30d, and
        // repeat 5 gives perm. An empty list gives 0.
        if (durations.isEmpty()) return 0L;
        return durations.get(Math.min(nthRepeat, durations.size() - 1));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Long> getDurations() { return durations; }
    public String getDurationsText() { return durationsText; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
}
