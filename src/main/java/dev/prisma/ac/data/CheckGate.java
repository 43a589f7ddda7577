package dev.prisma.ac.data;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decide se un check del giocatore va saltato: per un'esenzione a tempo
 * (per check, per categoria o per tutti) o perché il giocatore si trova in una
 * zona che disattiva alcune regole, o ne è appena uscito.
 * <p>
 * Questa classe conta i millisecondi ma non li legge mai: li riceve come
 * argomento.
 */
public final class CheckGate {
    /** Il nome che indica tutti i check. */
    public static final String ALL = "*";

    /**
     * Per quanti millisecondi le regole di una zona restano disattivate dopo
     * che il giocatore ne è uscito.
     */
    public static volatile long graceMs = 2000L;

    /**
     * Keys are normalized by key(); values are absolute expiry times in milliseconds, not
     * durations.
     */
    private final Map<String, Long> exemptions = new ConcurrentHashMap<>();
    /** La scadenza più lontana fra le esenzioni registrate. */
    private volatile long exemptUntil;

    /** Le regole disattivate dalla zona in cui si trova il giocatore. */
    private volatile Set<String> zone = Set.of();
    private volatile String zoneLabel = "";

    /** Le regole dell'ultima zona lasciata, e quando è stata lasciata. */
    private volatile Set<String> leftZone = Set.of();
    private volatile long leftZoneAt;

    /**
     * Normalizza il nome di un check o di una categoria. Null, vuoto, "all" e
     * "tutti" diventano {@link #ALL}.
     */
    public static String key(String what) {
        if (what == null) return ALL;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String k = what.trim().toLowerCase(Locale.ROOT);
        return k.isEmpty() || k.equals("all") || k.equals("tutti") ? ALL : k;
    }

    public void exempt(String what, long millis, long now) {
        // A non-positive duration is ignored; it neither shortens nor removes an existing
        // exemption.
        if (millis <= 0L) return;
        long until = now + millis;
        // A shorter exemption never cuts a longer one: until 5000, then until 3000, stays 5000.
        exemptions.merge(key(what), until, Math::max);
        // This only grows, except in unexempt(ALL). Single removals and prune leave it alone, so
        // it is only an upper bound, and blocks() still checks the map.
        if (until > exemptUntil) exemptUntil = until;
    }

    public void unexempt(String what) {
        String k = key(what);
        if (k.equals(ALL)) {
            exemptions.clear();
            exemptUntil = 0L;
        } else {
            exemptions.remove(k);
        }
    }

    public Map<String, Long> activeExemptions(long now) {
        Map<String, Long> active = new TreeMap<>();
        for (var e : exemptions.entrySet()) {
            // The returned values are remaining milliseconds, sorted by key: until 5000 at now
            // 3200 gives 1800.
            if (e.getValue() > now) active.put(e.getKey(), e.getValue() - now);
        }
        return active;
    }

    public void prune(long now) {
        // Removes only expired entries and leaves exemptUntil unchanged.
        exemptions.values().removeIf(until -> until <= now);
    }

    /**
     * Registra le regole disattivate dalla zona attuale e la sua etichetta.
     * Se le regole cambiano, quelle precedenti restano valide per
     * {@link #graceMs}.
     */
    public void setZone(Set<String> disabled, String label, long now) {
        // Stores an immutable copy, so later changes to the caller's set have no effect.
        Set<String> next = disabled == null || disabled.isEmpty() ? Set.of() : Set.copyOf(disabled);
        Set<String> current = this.zone;
        if (!current.equals(next)) {
            // Moving from no zone into a zone keeps the previous leftZone, so its grace period
            // continues.
            if (!current.isEmpty()) {
                leftZone = current;
                leftZoneAt = now;
            }
            this.zone = next;
        }
        // The label is replaced even when the rules are unchanged.
        this.zoneLabel = label == null ? "" : label;
    }

    public Set<String> getZone() {
        return zone;
    }

    public String getZoneLabel() {
        return zoneLabel;
    }

    /**
     * Vero se un'esenzione attiva, la zona attuale o quella appena lasciata
     * coprono il check, la sua categoria o {@link #ALL}.
     */
    public boolean blocks(String check, String category, long now) {
        boolean exempt = exemptUntil > now;
        Set<String> inside = this.zone;
        Set<String> left = this.leftZone;
        // With graceMs 2000 and a zone left at 10000, the grace period lasts while now is below
        // 12000.
        boolean grace = !left.isEmpty() && now - leftZoneAt < graceMs;
        // Fast path: with no exemption, zone or grace period, no lookups are done.
        if (!exempt && inside.isEmpty() && !grace) return false;
        // The category is lowercased but not trimmed. The check name is used exactly as given, so
        // it must already be normalized to match.
        String cat = category == null ? "" : category.toLowerCase(Locale.ROOT);

        if (exempt) {
            if (valid(ALL, now) || valid(check, now) || valid(cat, now)) return true;
        }
        if (matches(inside, check, cat)) return true;
        return grace && matches(left, check, cat);
    }

    private boolean valid(String key, long now) {
        Long until = exemptions.get(key);
        return until != null && until > now;
    }

    private static boolean matches(Set<String> set, String check, String category) {
        return !set.isEmpty()
                && (set.contains(ALL) || set.contains(check) || set.contains(category));
    }
}
