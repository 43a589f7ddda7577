package dev.prisma.ac.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Portare una configurazione al traguardo 6.3: i valori italiani diventano inglesi.
 */
public final class ConfigUpgrade {

    /** Dove sta la scala nella configurazione. */
    public static final String LADDER = "punish.ladder";

    /** La causa di un gradino. */
    public static final String STEP_REASON = "reasonId";

    /** Il vecchio nome italiano di {@link #STEP_REASON}, ancora accettato in lettura. */
    public static final String OLD_STEP_REASON = "motivo";

    private ConfigUpgrade() {}

    /* ------------------------------------------------------------------ */
    /*  La scala                                                          */
    /* ------------------------------------------------------------------ */

    /** Gli id italiani della scala e il loro posto in inglese; si rinomina solo se l'id inglese non c'e' gia'. */
    private static final String[][] LADDER_IDS = {
        {"avviso", "warning"},
        {"espulsione", "kick"},
        {"ban-temporaneo", "tempban"},
    };

    /* ------------------------------------------------------------------ */
    /*  I valori, in inglese                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Vecchio → nuovo, in minuscolo.
     */
    private static final String[][] THEMES = {{"scuro", "dark"}, {"classico", "classic"}};

    /**
     * Matched against the trimmed, lowercased value, so every old entry here must be lowercase;
     * the new value is written exactly as listed.
     */
    private static final String[][] BRAND_MODES = {{"osserva", "observe"}, {"avvisa", "alert"}, {"spento", "off"}};

    private static final String MODCHECK_KEYS = "checks.modcheck.keys";

    /** Il prefisso italiano nelle chiavi di modcheck, e quello che ne prende il posto. */
    private static final String OLD_NOTICE = "avviso:";

    /**
     * Replaces OLD_NOTICE in place; the old prefix matches in any case, but the new one is always
     * written in lowercase.
     */
    private static final String NOTICE = "notice:";

    /* ------------------------------------------------------------------ */
    /*  L'ingresso unico                                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Trasporta {@code config} al traguardo 6.3.
     *
     * @return quante cose ha toccato.
     */
    public static int to63(ConfigurationSection config) {
        int changed = 0;

        // Each ladder rename and each moved reason field counts once, so a renamed step that also
        // carried its reason under the old name adds 2.
        changed += ladder(config);

        changed += value(config, "gui.theme", THEMES);
        changed += value(config, "client-brand.mode", BRAND_MODES);

        // Si rinomina solo il prefisso; il resto della riga resta esattamente com'e' stato scritto.
        List<?> keys = config.getList(MODCHECK_KEYS);
        // Null when the path is missing or does not hold a list; then the modcheck keys are left
        // alone.
        if (keys != null) {
            List<Object> fresh = new ArrayList<>(keys.size());
            int renamed = 0;
            for (Object o : keys) {
                // Entries that are not strings, or that carry no old prefix, go into the new list
                // unchanged and in the same position.
                String id = o instanceof String s ? noticeKey(s) : null;
                if (id != null) renamed++;
                fresh.add(id != null ? id : o);
            }
            // The list is written back only when at least one entry changed, so an already
            // upgraded file adds 0 here.
            if (renamed > 0) {
                config.set(MODCHECK_KEYS, fresh);
                changed += renamed;
            }
        }
        // Zero means the section was not modified at all.
        return changed;
    }

    /**
     * Aggiunge al file solo le chiavi mancanti.
     *
     * @return quante chiavi ha aggiunto.
     */
    public static int addMissing(ConfigurationSection config, ConfigurationSection defaults) {
        // Scala propria dell'operatore: non si rimettono i gradini del prodotto accanto ai suoi.
        boolean ownLadder = config.get(LADDER, null) instanceof ConfigurationSection;
        // Only leaf paths are copied, so a section that already exists in the file still gets its
        // missing children.
        int added = 0;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) continue;
            if (config.isSet(key)) continue;
            // When the file has its own ladder, every default under it is skipped, including steps
            // the file does not have.
            if (ownLadder && key.startsWith(LADDER + '.')) continue;
            config.set(key, defaults.get(key));
            added++;
        }
        return added;
    }

    /* ------------------------------------------------------------------ */
    /*  Lettura                                                           */
    /* ------------------------------------------------------------------ */

    /** La causa del gradino; in mancanza, quella scritta col vecchio nome italiano. */
    public static String stepReasonId(ConfigurationSection step) {
        if (step == null) return "";
        String id = step.getString(STEP_REASON, null);
        // reasonId wins when both names are present; with neither, the result is the empty string
        // and never null, as for a null step.
        return id != null ? id : step.getString(OLD_STEP_REASON, "");
    }

    /**
     * Il nome della sonda con la chiave inglese: stessa riga, rinominato il solo prefisso.
     *
     * @return la riga nuova, oppure {@code null} se la chiave non e' italiana.
     */
    static String noticeKey(String line) {
        int eq = line.indexOf('=');
        int start = eq + 1;
        while (start < line.length() && line.charAt(start) == ' ') start++;
        // Rejects a line with no '=' or one that starts with '='. The prefix is compared, ignoring
        // case, after the spaces that follow '='; a line too short to hold it does not match.
        if (eq <= 0 || !line.regionMatches(true, start, OLD_NOTICE, 0, OLD_NOTICE.length())) return null;
        // "x = Avviso:foo" becomes "x = notice:foo": the key, the '=' and the spaces stay as
        // written.
        return line.substring(0, start) + NOTICE + line.substring(start + OLD_NOTICE.length());
    }

    /* ------------------------------------------------------------------ */
    /*  Mezzi                                                             */
    /* ------------------------------------------------------------------ */

    /** I gradini con id italiani diventano inglesi, e il resto resta intatto. */
    private static int ladder(ConfigurationSection config) {
        ConfigurationSection ladder = config.get(LADDER, null) instanceof ConfigurationSection s ? s : null;
        if (ladder == null) return 0;
        // Tutto col nome nuovo; i gradini italiani portano con se' il resto della loro voce.
        List<String> ids = new ArrayList<>(ladder.getKeys(false));
        // The ids are read once, before any rename. So "avviso" stays as it is when "warning" is
        // also a key, and both steps survive. Insertion order keeps every step, renamed or not, in
        // its original position.
        Map<String, Object> steps = new LinkedHashMap<>();
        int changed = 0;
        for (String id : ids) {
            Object value = ladder.get(id);
            String target = id;
            for (String[] pair : LADDER_IDS) {
                if (pair[0].equals(id) && !ids.contains(pair[1])) {
                    target = pair[1];
                    changed++;
                }
            }
            if (value instanceof ConfigurationSection step) {
                Map<String, Object> copy = new LinkedHashMap<>();
                for (String key : step.getKeys(false)) {
                    Object v = step.get(key);
                    // Il nome vecchio passa a quello nuovo solo se quello nuovo manca.
                    if (key.equals(OLD_STEP_REASON) && step.get(STEP_REASON, null) == null) {
                        copy.put(STEP_REASON, v);
                        changed++;
                        continue;
                    }
                    // When both reason names are present, the old one is copied under its own
                    // name. Nested sections become plain maps because the original ladder is
                    // removed below before this copy is written back.
                    copy.put(key, v instanceof ConfigurationSection s ? toMap(s) : v);
                }
                value = copy;
            }
            steps.put(target, value);
        }
        // An untouched ladder is never rewritten.
        if (changed > 0) {
            // Cleared first so that no step stays under its old id next to its renamed copy.
            config.set(LADDER, null);
            config.createSection(LADDER, steps);
        }
        return changed;
    }

    /**
     * Deep copy of a section into nested maps that keep key order; leaf values are put as get
     * returns them.
     */
    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object v = section.get(key);
            out.put(key, v instanceof ConfigurationSection s ? toMap(s) : v);
        }
        return out;
    }

    /** Riscrive in inglese un valore italiano, senza badare a maiuscole e spazi. */
    private static int value(ConfigurationSection config, String path, String[][] pairs) {
        // Only string values are considered; a number or a list at the path is left as it is.
        String current = config.isString(path) ? config.getString(path) : null;
        if (current == null) return 0;
        // Locale.ROOT keeps the lowercasing independent of the server locale. Example: "  Scuro "
        // becomes "scuro" and is rewritten to "dark".
        String text = current.trim().toLowerCase(Locale.ROOT);
        for (String[] pair : pairs) {
            if (pair[0].equals(text)) {
                config.set(path, pair[1]);
                return 1;
            }
        }
        return 0;
    }
}
