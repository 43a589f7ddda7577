package dev.prisma.ac.gui;

import dev.prisma.ac.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stile dei menu. Di default il tema e' "dark": vetro nero, accento viola e nomi con la
 * freccia. "gui.theme: classic" riporta lo stile classico.
 *
 * Il tema si legge a ogni costruzione di menu, cosi' un cambio del config si vede dal
 * prossimo menu aperto.
 */
public final class Theme {

    private Theme() {}

    public static boolean dark() {
        // With no running platform the default dark theme is used.
        if (!Platform.running()) return true;
        return isDark(Platform.get().config().getString("gui.theme", "dark"));
    }

    /** Il valore di "gui.theme": si riconosce "classic"/"classico", tutto il resto e' dark. */
    public static boolean isDark(String theme) {
        String t = theme == null ? "" : theme.trim();
        // Null or blank values count as dark, as does any unrecognised value.
        return !t.equalsIgnoreCase("classic") && !t.equalsIgnoreCase("classico");
    }

    private static final String STAR = "✦";
    private static final String BAR = "┃";
    private static final String POINTER = "▸";
    private static final String DOT = "●";
    private static final String GUILLEMET = "»";
    private static final String BACK_ARROW = "◂";
    private static final String CROSS = "✖";
    private static final String SEPARATOR = "&8" + "─".repeat(18);

    /** Per i riempitivi e le cornici. */
    public static String border() {
        return dark() ? "BLACK_STAINED_GLASS_PANE" : "GRAY_STAINED_GLASS_PANE";
    }

    /** Per l'accento dei titoli nel dark. */
    public static String accent() {
        return "PURPLE_STAINED_GLASS_PANE";
    }

    /**
     * Il titolo dei menu. Nel dark monta l'intestazione: il nome PrismaAC davanti, poi "┃" e la
     * sezione in grigio. Da un titolo "PrismaAC - X" o "PrismaAC X" si tiene solo la sezione.
     */
    public static String title(String raw) {
        // Classic titles and null titles come back unchanged.
        if (!dark() || raw == null) return raw;
        String rest = raw;
        String plain = strip(rest).trim();
        // The prefix check runs on the text without colour codes, but the cut happens on the raw
        // text at its first "-". For example, "&8PrismaAC - Checks" becomes "&8✦ &5PrismaAC &8┃
        // &8Checks".
        if (plain.startsWith("PrismaAC")) {
            int dash = rest.indexOf('-');
            rest = dash >= 0
                    ? rest.substring(dash + 1).trim()
                    : rest.replaceFirst("PrismaAC", "").trim();
        }
        // Grey section text is darkened so it sits below the PrismaAC name.
        rest = rest.replace("&7", "&8");
        if (!rest.startsWith("&")) rest = "&8" + rest;
        return "&8" + STAR + " &5PrismaAC &8" + BAR + " " + rest;
    }

    /**
     * Un nome di pulsante: nel dark ha la freccia in viola davanti; nel classic e' il nome
     * invariato.
     */
    public static String name(String name) {
        if (name == null || !dark() || strip(name).trim().isEmpty()) return name;
        // Dopo i codici colore il primo carattere visibile deve essere lettera o cifra: un
        // nome che comincia con una freccia o altra punteggiatura va lasciato stare.
        if (!Character.isLetterOrDigit(strip(name).trim().charAt(0))) return name;
        // A leading aqua code is replaced by white after the pointer.
        if (name.startsWith("&b")) return "&5" + POINTER + " &f" + name.substring(2);
        return "&5" + POINTER + " " + name;
    }

    /**
     * Il dettaglio dell'oggetto nel dark: il separatore in alto, i "Click:"/"Sinistro:"/"Q:" uno
     * per rigo col "»", e gli stati acceso/spento col pallino. Nel classic la lore resta com'e';
     * una lore vuota o fatta solo di righe vuote non cambia.
     */
    public static List<String> lore(List<String> lines) {
        // When nothing changes, the very list passed in is returned, not a copy.
        if (!dark() || lines.isEmpty()) return lines;
        boolean any = false;
        for (String line : lines) {
            if (line != null && !strip(line).trim().isEmpty()) { any = true; break; }
        }
        if (!any) return lines;

        // The extra 2 leaves room for the separator.
        List<String> out = new ArrayList<>(lines.size() + 2);
        out.add(SEPARATOR);
        for (String line : lines) {
            if (line == null) continue;
            if (isHint(line)) {
                // Due suggerimenti sulla stessa riga si staccano, uno per rigo.
                for (String part : HINT_SPLIT.split(line)) out.add(hint(part));
            } else {
                out.add(status(line));
            }
        }
        return out;
    }

    /** Lo stato acceso/spento di una voce: col pallino nel dark, in grassetto nel classic. */
    public static String toggleLine(boolean on) {
        if (!dark()) return on ? Lang.t("&a&lACCESO", "&a&lON") : Lang.t("&c&lSPENTO", "&c&lOFF");
        return on ? "&a" + DOT + Lang.t(" &aAcceso", " &aOn") : "&c" + DOT + Lang.t(" &7Spento", " &7Off");
    }

    /** Il nome traducibile di "torna indietro": con la freccia solo nel dark. */
    public static String backName() {
        String back = Lang.t("Indietro", "Back");
        return dark() ? "&7" + BACK_ARROW + " " + back : "&7" + back;
    }

    /** Il nome traducibile di "chiudi": con la croce solo nel dark. */
    public static String closeName() {
        String close = Lang.t("Chiudi", "Close");
        return dark() ? "&c" + CROSS + " " + close : "&c" + close;
    }

    /**
     * The pattern is anchored and is tested on text without colour codes, so "Value: 3" is not a
     * hint.
     */
    private static final Pattern HINT = Pattern.compile(
            "^(Click|Sinistro|Destro|Left|Right|Shift\\+click|Shift|Q)\\s*[:»]\\s*(.*)$");
    // Due suggerimenti affiancati sono separati da tre o piu' spazi prima di un codice colore.
    private static final Pattern HINT_SPLIT = Pattern.compile("\\s{3,}(?=&)");
    // Gli stati vengono colorati per parola, non per rigo: una voce puo' mescolarne due.
    private static final Pattern ON = Pattern.compile("&a(ACCESO|ATTIVO|acces[oaie]|attiv[oaie]|SI|ON|YES|enabled)\\b");
    private static final Pattern OFF = Pattern.compile("&c(SPENTO|spent[oaie]|NO|OFF|disabled)\\b");
    // Un codice colore: "&" piu' una cifra, una lettera da a a f, da k a o oppure r.
    private static final Pattern CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR]");

    /** Via i codici colore. */
    static String strip(String text) {
        return text == null ? "" : CODE.matcher(text).replaceAll("");
    }

    private static boolean isHint(String line) {
        return HINT.matcher(strip(line).trim()).matches();
    }

    private static String hint(String part) {
        Matcher m = HINT.matcher(strip(part).trim());
        // A piece that no longer reads as a hint after splitting still gets its on/off words
        // marked.
        if (!m.matches()) return status(part);
        String action = m.group(2).trim();
        return "&8" + GUILLEMET + " &7" + m.group(1) + (action.isEmpty() ? "" : ": &f" + action);
    }

    private static String status(String line) {
        // "&aON" becomes "&a● ON", and the colour code is kept.
        String out = ON.matcher(line).replaceAll("&a" + DOT + " $1");
        return OFF.matcher(out).replaceAll("&c" + DOT + " $1");
    }
}
