package dev.prisma.ac.gui;

import dev.prisma.ac.platform.ConfigView;
import dev.prisma.ac.platform.Platform;
import dev.prisma.ac.platform.YamlConfigView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lingua del menu, scelta con gui.language (italiano o inglese). I testi dei
 * controlli e dei loro parametri stanno nelle risorse lang/it.yml e lang/en.yml.
 */
public final class Lang {

    /** Sceglie il testo nella lingua attiva. */
    public static String t(String italian, String english) {
        // Both texts are built by the caller every time. The choice follows the language at the
        // moment of the call.
        return english() ? english : italian;
    }

    /** Cosa fa un parametro e l'effetto di alzarlo o abbassarlo. */
    public record Param(String what, String up, String down) {}

    /**
     * One parsed file per language code, kept until clearCache.
     */
    private static final Map<String, YamlConfigView> FILES = new ConcurrentHashMap<>();

    /** Lingua effettiva, riletta al massimo una volta al secondo. */
    private static volatile String cachedCode;
    private static volatile long cachedAt;

    private Lang() {
    }

    /** La lingua della GUI, ridotta a "it" o "en". */
    public static String code() {
        Platform plugin = Platform.get();
        if (plugin == null) {
            // With no Platform, only the exact property value "en" selects English; anything else,
            // including unset, gives Italian.
            return "en".equals(System.getProperty("prisma.lang")) ? "en" : "it";
        }
        long now = System.currentTimeMillis();
        String cached = cachedCode;
        // The cache is valid for 1000 ms, so a change to gui.language shows within about a second.
        if (cached != null && now - cachedAt < 1000) return cached;
        // A missing key means English.
        String value = plugin.config().getString("gui.language", "en");
        String code = value != null && value.trim().toLowerCase(java.util.Locale.ROOT).startsWith("it")
                ? "it" : "en"; // "italiano", "it-IT", "IT" -> italiano; ogni altro -> inglese
        cachedCode = code;
        cachedAt = now;
        return code;
    }

    public static boolean english() {
        return "en".equals(code());
    }

    /** Il file lang/<code>.yml, caricato una volta e tenuto in cache. */
    public static YamlConfigView file(String code) {
        // computeIfAbsent loads each code at most once. A missing or broken resource is cached as
        // an empty file until clearCache.
        return FILES.computeIfAbsent(code, c -> {
            YamlConfigView yaml = YamlConfigView.empty();
            try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + c + ".yml")) {
                if (in != null) yaml = YamlConfigView.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception broken) {
                // Un file di testi rotto non deve spegnere la GUI: si usa un file vuoto.
                Platform plugin = Platform.get();
                if (plugin != null) plugin.logger().warning(
                        "GUI: lang/" + c + t(".yml illeggibile: ", ".yml unreadable: ") + broken);
            }
            return yaml;
        });
    }

    /** La descrizione di un controllo, nella lingua attiva. */
    public static List<String> checkWhat(String check) {
        return checkWhat(code(), check);
    }

    /** "what" puo' essere scritto come elenco oppure come stringa singola. */
    public static List<String> checkWhat(String code, String check) {
        YamlConfigView yaml = file(code);
        String path = "checks." + check + ".what";
        // The list form returns a mutable copy; the single-string and empty results are immutable
        // lists.
        if (yaml.isList(path)) return new ArrayList<>(yaml.getStringList(path));
        String single = yaml.getString(path);
        return single == null || single.isBlank() ? Collections.emptyList() : List.of(single);
    }

    /** Testi di un parametro del controllo, nella lingua attiva. */
    public static Param param(String check, String key) {
        return param(code(), check, key);
    }

    public static Param param(String code, String check, String key) {
        ConfigView section = file(code).section("checks." + check + ".params." + key);
        if (section == null) return null;
        String what = section.getString("what", "");
        String up = section.getString("up", "");
        String down = section.getString("down", "");
        // Callers get null both for a missing section and for one whose three texts are all blank.
        if (what.isBlank() && up.isBlank() && down.isBlank()) return null;
        return new Param(what, up, down);
    }

    /**
     * Le righe descrittive di un parametro: cosa fa, poi l'effetto alzandolo e
     * abbassandolo. Per una casella le due righe diventano acceso/spento.
     */
    public static List<String> paramLines(Param param, boolean toggle) {
        List<String> lines = new ArrayList<>();
        // Blank parts are left out, so a Param whose texts are all blank yields an empty list.
        if (!param.what().isBlank()) lines.add("&7" + param.what());
        if (!param.up().isBlank()) {
            // Example: with up "more false flags" and toggle false, the line is "&a▲ &fHigher&7:
            // more false flags".
            lines.add(toggle
                    ? "&a● &f" + t("Acceso", "On") + "&7: " + param.up()
                    : "&a▲ &f" + t("Alzando", "Higher") + "&7: " + param.up());
        }
        if (!param.down().isBlank()) {
            lines.add(toggle
                    ? "&c● &f" + t("Spento", "Off") + "&7: " + param.down()
                    : "&c▼ &f" + t("Abbassando", "Lower") + "&7: " + param.down());
        }
        return lines;
    }

    /** Svuota la cache dei file di lingua, che vengono ricaricati al prossimo uso. */
    public static void clearCache() {
        FILES.clear();
    }
}
